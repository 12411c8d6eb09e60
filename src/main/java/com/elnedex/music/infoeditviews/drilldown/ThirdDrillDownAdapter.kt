/*
 * Shows each CheckRow as a checkbox and reports every tap to the listener. Before reporting, it
 * copies the new state into the row list, so recycled views rebind with what the user ticked.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemMultiSelectRowBinding
import com.elnedex.music.helper.CheckRow

class ThirdDrillDownAdapter(val items: List<CheckRow>, val listener: ThirdDrillDownListener):
    RecyclerView.Adapter<ThirdDrillDownAdapter.CheckViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckViewHolder {
        return CheckViewHolder(ItemMultiSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: CheckViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class CheckViewHolder(private val binding: ItemMultiSelectRowBinding): RecyclerView.ViewHolder(binding.root) {

        fun bind(item:CheckRow){
            binding.cbMultiSelect.text = item.string
            binding.cbMultiSelect.isChecked = item.isChecked
            binding.cbMultiSelect.setOnClickListener {
                // Without this, scrolling a tapped row off and back on would rebind it from the
                // stale isChecked.
                items[adapterPosition].isChecked = binding.cbMultiSelect.isChecked
                listener.itemSelected(item.string, binding.cbMultiSelect.isChecked)
            }
        }
    }
}
