package com.elnedex.music.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.CheckRow
import com.elnedex.music.helper.RowType

/**
 * Sections of checkbox rows, each under a header with its title. Within a section one row is
 * checked; a tap moves the check to the tapped row. Used by the sort and cell data screens.
 */
class SectionSelectAdapter(private val sections: List<Pair<String, List<CheckRow>>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Each row paired with the index of its section
    private val rows = sections.flatMapIndexed { index, (title, items) ->
        (listOf(CheckRow(RowType.HEADER, title)) + items).map { index to it }
    }

    inner class HeaderViewHolder(val binding: ItemGroupHeaderBinding) : RecyclerView.ViewHolder(binding.root)
    inner class CheckedCellViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root)

    // The checked row of a section, or null when none is
    fun selected(section: Int): CheckRow? = sections[section].second.firstOrNull { it.isChecked }

    override fun getItemViewType(position: Int): Int =
        if (rows[position].second.type == RowType.HEADER) R.layout.item_group_header else R.layout.item_single_select_row

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == R.layout.item_group_header) HeaderViewHolder(ItemGroupHeaderBinding.inflate(inflater, parent, false))
        else CheckedCellViewHolder(ItemSingleSelectRowBinding.inflate(inflater, parent, false))
    }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position].second
        if (holder is HeaderViewHolder) {
            holder.binding.tvTitleItemGroupedHeader.text = item.string
            holder.binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
            return
        }
        with((holder as CheckedCellViewHolder).binding.cbSingleSelect) {
            text = item.string
            isChecked = item.isChecked
            setOnClickListener {
                // The click has already toggled the box; the rebind restores it from the rows.
                val (section, tapped) = rows[holder.adapterPosition]
                sections[section].second.forEach { it.isChecked = it === tapped }
                notifyDataSetChanged()
            }
        }
    }
}
