/*
 * Binds one checkbox row for each display name, checked when the name is not in
 * Config.hiddenSwitchItems. A click only reports the name to the listener, which does the toggle.
 * The CheckBox flips itself on click, so the shown state matches the stored list as long as the
 * listener toggles exactly that name.
 */
package com.elnedex.music.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemMultiSelectRowBinding
import com.elnedex.music.helper.Config

class SwitchTabSettingsAdapter(val items: List<String>, val listener: SwitchTabSettingsTouchListener): RecyclerView.Adapter<SwitchTabSettingsAdapter.ViewHolder>() {

    inner class ViewHolder(private val binding: ItemMultiSelectRowBinding): RecyclerView.ViewHolder(binding.root) {
        var checkBox: CheckBox = binding.cbMultiSelect
    }

    /**
     * There is only one row layout, so viewType is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMultiSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.checkBox.text = items[position]
        // The list is read from Config at bind time, so a row that scrolls back into view shows
        // the list as it is stored at that moment.
        holder.checkBox.isChecked = !Config.hiddenSwitchItems.contains(items[position])

        holder.checkBox.setOnClickListener {
            listener.itemSelected(items[position])
        }
    }
}
