/*
 * Shows a sort screen whose rows come from listItems. Each row's layout id doubles as its view
 * type, and the holder keeps its binding as Any, so binding dispatches on the binding's class.
 * Taps write Config.dbSortAscending and Config.dbSortColumn directly and then redraw the affected
 * rows.
 */
package com.elnedex.music.dbsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.ListRow
import com.elnedex.music.helper.RowType

/**
 * Header rows, one direction row (a tap flips ascending/descending) and one checked cell per
 * sortable field. Every choice is written to Config at once; the activity only reports 2016.
 */
class DatabaseSortRecyclerAdapter(private val listItems: List<ListRow>) :
    RecyclerView.Adapter<DatabaseSortRecyclerAdapter.ViewHolder>() {

    /**
     * The binding is typed Any, so a new layout needs both a branch in onCreateViewHolder and a
     * matching case in onBindViewHolder.
     */
    class ViewHolder(val binding: Any, view: View) : RecyclerView.ViewHolder(view)

    /**
     * Any row type other than HEADER and SORT_DIRECTION gets the checkbox layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (listItems[position].type) {
            RowType.HEADER -> R.layout.item_group_header
            RowType.SORT_DIRECTION -> R.layout.item_simple_text
            else -> R.layout.item_single_select_row
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            R.layout.item_group_header -> ItemGroupHeaderBinding.inflate(inflater, parent, false).let { ViewHolder(it, it.root) }
            R.layout.item_simple_text -> ItemSimpleTextBinding.inflate(inflater, parent, false).let { ViewHolder(it, it.root) }
            else -> ItemSingleSelectRowBinding.inflate(inflater, parent, false).let { ViewHolder(it, it.root) }
        }
    }

    override fun getItemCount(): Int = listItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val binding = holder.binding) {
            is ItemGroupHeaderBinding -> {
                binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
                // The text depends on position: only a header at position 0 reads "Sort
                // Direction", so the list must start with that header, and every later header
                // reads "Sort By".
                binding.tvTitleItemGroupedHeader.text = if (position == 0) "Sort Direction" else "Sort By"
            }
            is ItemSimpleTextBinding -> {
                binding.itemSimpleTextTvTitle.text = if (Config.dbSortAscending) "Ascending" else "Descending"
                binding.root.setOnClickListener {
                    Config.dbSortAscending = !Config.dbSortAscending
                    // The position is read when the click happens, not taken from the bind, so it
                    // stays correct after rows move.
                    notifyItemChanged(holder.adapterPosition)
                }
            }
            is ItemSingleSelectRowBinding -> {
                val field = listItems[position].field ?: return
                binding.cbSingleSelect.text = field.fieldName
                binding.cbSingleSelect.isChecked = field.columnName == Config.dbSortColumn
                // Rebinding every row keeps exactly one box checked, the tapped one included.
                binding.cbSingleSelect.setOnClickListener {
                    Config.dbSortColumn = field.columnName
                    notifyDataSetChanged()
                }
            }
        }
    }
}
