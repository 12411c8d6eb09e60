/*
 * Shows each ListRow's string as a plain text row and reports taps to SecondDrillDownListener with
 * that string; all rows share one view type.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.helper.ListRow

class SecondDrillDownAdapter(val items: List<ListRow>, val listener: SecondDrillDownListener
                             ) : RecyclerView.Adapter<SecondDrillDownAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSimpleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int  = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position].string)
    }

    inner class ViewHolder(private val binding: ItemSimpleTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String) {
            // Set on every bind so a recycled view reports the title it now shows, not the one it
            // showed before.
            itemView.setOnClickListener{
                listener.itemSelected(title)
            }
            binding.itemSimpleTextTvTitle.text = title
        }
    }

}
