/*
 * Shows a single-choice list that mixes section headers and checkbox rows. The row whose text
 * equals the working item's value for the field's column starts checked. Each row picks its layout
 * by view type. Checkbox rows share the last checked box and its position in two adapter fields,
 * so one tap unchecks the previous box. Every tap reports the row's adapter position to the
 * listener.
 */
package com.elnedex.music.infoeditviews

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.ListRow
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class CountrySelectAdapter(val items: List<ListRow>, val fieldItem: FieldItem, val listener : CountrySelectTouchListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These two fields are shared by all row holders and start null, so a first tap with nothing
     * checked unchecks nothing.
     */
    private var lastChecked: CheckBox? = null
    private var lastCheckedPos: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are the layout resource ids returned by getItemViewType, so this check must
        // use the same ids.
        return if (viewType == R.layout.item_group_header) {
            HeaderViewHolder(ItemGroupHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            CheckBoxViewHolder(ItemSingleSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item.type) {
            RowType.SECTION_HEADER -> {
                R.layout.item_group_header
            }
            else -> {
                R.layout.item_single_select_row
            }
        }
    }

    override fun getItemCount() : Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == R.layout.item_group_header) {
            (holder as HeaderViewHolder).bind(items[position].string)
        } else {
            (holder as CheckBoxViewHolder).bind(items[position])
        }
    }

    inner class CheckBoxViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ListRow) {
            binding.cbSingleSelect.text = item.string
            // The box starts checked only when the row text equals the stored value, e.g. row
            // "France" when the column holds "France"; this comes from workingItem, not from
            // lastCheckedPos.
            binding.cbSingleSelect.isChecked = item.string == workingItem[fieldItem.columnName].asString()
            // right padding for the row
            itemView.setPadding(0,0,20,0)
            if (binding.cbSingleSelect.isChecked) {
                // remember the checked box so only one item stays checked
                this@CountrySelectAdapter.lastChecked = binding.cbSingleSelect
                this@CountrySelectAdapter.lastCheckedPos = adapterPosition
            }
            binding.cbSingleSelect.setOnClickListener {
                if (this@CountrySelectAdapter.lastCheckedPos != adapterPosition) {
                    if (this@CountrySelectAdapter.lastChecked != null) {
                        // deselect the previously checked item
                        this@CountrySelectAdapter.lastChecked!!.isChecked = false
                    }
                    this@CountrySelectAdapter.lastChecked = binding.cbSingleSelect
                    this@CountrySelectAdapter.lastCheckedPos = adapterPosition
                } else {
                    // The tap has already unchecked the box, so it is set back on and the current
                    // choice cannot be cleared by tapping it again.
                    binding.cbSingleSelect.isChecked = true
                }
                // The listener is called on every tap, repeat taps on the checked row included.
                this@CountrySelectAdapter.listener.itemSelected(position = adapterPosition)
            }
        }
    }

    inner class HeaderViewHolder(val binding: ItemGroupHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(string: String) {
            binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
            binding.tvTitleItemGroupedHeader.text = string
        }
    }
}
