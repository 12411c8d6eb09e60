/*
 * Adapter that shows SettingsRow entries in three layouts: switch rows, group headers, and plain
 * text rows for every other type. The layout resource id doubles as the view type, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder must map the same ids to the same
 * holder classes. User actions go to the InterfaceListener: taps on text rows report the adapter
 * position, and switches report the row id and the new state.
 */
package com.elnedex.music.menu

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.databinding.ItemSwitchDetailRowBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.SettingsRow
import com.elnedex.music.helper.SettingsRowType

class SettingsRecyclerView(val items: List<SettingsRow> = listOf(), val listener: InterfaceListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the layout id returned by getItemViewType, so any other value falls through
        // to the plain text holder.
        return when (viewType) {
            R.layout.item_switch_detail_row -> {
                val binding = ItemSwitchDetailRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SwitchItemViewHolder(binding)
            }
            R.layout.item_group_header -> {
                val binding = ItemGroupHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }
            else -> {
                val binding = ItemSimpleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ListItemViewHolder(binding)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when(items[position].type) {
            SettingsRowType.SWITCH_CELL -> R.layout.item_switch_detail_row
            SettingsRowType.HEADER_CELL -> R.layout.item_group_header
            else -> R.layout.item_simple_text
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            R.layout.item_switch_detail_row -> (holder as SwitchItemViewHolder).bind(items[position])
            R.layout.item_group_header -> (holder as HeaderViewHolder).bind()
            else -> onBindTextCell(holder as ListItemViewHolder, items[position])
        }
    }

    private fun onBindTextCell(holder: ListItemViewHolder, item: SettingsRow) {
        with(holder) {
            binding.itemSimpleTextTvTitle.text = item.title

            // adapterPosition is read at click time, not captured at bind time, so the reported
            // index follows the row's current place in the list the activity also indexes.
            itemView.setOnClickListener {
                listener.itemSelected(adapterPosition)
            }
        }
    }

    /**
     * Plain text row holder; the adapter's onBindTextCell fills it in.
     */
    inner class ListItemViewHolder(val binding: ItemSimpleTextBinding): RecyclerView.ViewHolder(binding.root)

    inner class HeaderViewHolder(val binding: ItemGroupHeaderBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind() {
        }
    }

    inner class SwitchItemViewHolder(val binding: ItemSwitchDetailRowBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(item: SettingsRow) {
            with (binding) {
                // The checked state comes from Config.settingsToggleStatus for this row id.
                // Toggling the switch reports that same id to switchChanged; the listener of the row
                // this holder showed before must not hear the new state.
                swSwitchDetailRow.setOnCheckedChangeListener(null)
                swSwitchDetailRow.isChecked = Config.settingsToggleStatus(item.id)
                swSwitchDetailRow.text = item.title
                tvMessageSwitchDetailRow.text = item.detail
                // Attached only after isChecked is set, so restoring the stored state during
                // binding does not call switchChanged.
                swSwitchDetailRow.setOnCheckedChangeListener { _, isChecked ->
                    listener.switchChanged(item.id, isChecked)
                }
            }
        }
    }
}
