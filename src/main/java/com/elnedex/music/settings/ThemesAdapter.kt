/*
 * Shows theme names as checkboxes and checks the one equal to Config.currentTheme. lastChecked and
 * lastCheckedPos hold the checked box and its position. Bind sets them for the current theme's
 * row, and a click on another row unchecks the held box and takes its place. Every click reports
 * the position to the listener, including a click on a row that is already checked.
 */
package com.elnedex.music.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.Config

class ThemesAdapter(val items: List<String>, val listener: ThemesTouchListener): RecyclerView.Adapter<ThemesAdapter.ViewHolder>() {

    inner class ViewHolder(val binding: ItemSingleSelectRowBinding): RecyclerView.ViewHolder(binding.root)

    private var lastChecked: CheckBox? = null
    private var lastCheckedPos: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSingleSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.cbSingleSelect.text = items[position]
        holder.binding.cbSingleSelect.isChecked = items[position] == Config.currentTheme

        // Set initial cb if one is checked
        if (holder.binding.cbSingleSelect.isChecked) {
            lastChecked = holder.binding.cbSingleSelect
            lastCheckedPos = holder.adapterPosition
        }

        holder.binding.cbSingleSelect.setOnClickListener {
            // Clicking the checked row toggled the CheckBox off, so it is checked again here, and
            // a selection can't be cleared this way.
            if (lastCheckedPos != null && lastCheckedPos == holder.adapterPosition) {
                holder.binding.cbSingleSelect.isChecked = true
            } else {
                lastChecked?.isChecked = false
                lastChecked = holder.binding.cbSingleSelect
                lastCheckedPos = holder.adapterPosition
            }

            listener.itemSelected(holder.adapterPosition)
        }
    }
}
