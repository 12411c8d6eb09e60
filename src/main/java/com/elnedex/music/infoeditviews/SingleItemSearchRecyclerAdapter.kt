/*
 * Shows a list of strings as simple text rows and reports taps and long presses to a listener by
 * adapter position. The count and each bind read the list it was given, so the caller's changes to
 * that list appear after a notify call.
 */
package com.elnedex.music.infoeditviews

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSimpleTextBinding

class SingleItemSearchRecyclerAdapter(
    private val items: List<String>,
    val listener: SingleItemSearchTouchListener
    ) : RecyclerView.Adapter<SingleItemSearchRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSimpleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Declared inner so the holder can reach the adapter's listener.
     */
    inner class ViewHolder(private val binding: ItemSimpleTextBinding) :

        RecyclerView.ViewHolder(binding.root) {

            fun bind(item: String) {
                binding.itemSimpleTextTvTitle.text = item

                // Both listeners read adapterPosition when the touch happens instead of capturing
                // the bound index, so the reported position follows the holder's current place.
                binding.root.setOnClickListener {
                    listener.itemSelected(adapterPosition)
                }

                binding.root.setOnLongClickListener {
                    listener.itemLongTouch(adapterPosition)
                    // Returning true consumes the long press so it is not also handled as a normal
                    // click.
                    true
                }
            }
        }

}
