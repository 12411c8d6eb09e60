/*
 * Shows a list of person-name maps as single text rows, each formatted by Format.personName. Taps
 * and long presses on a row are forwarded to a MultiNameSearchTouchListener with the row's list
 * position.
 */
package com.elnedex.music.infoeditviews.multinamesearch

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.helper.Format

class MultiNameSearchRecyclerAdapter(private val items: List<Map<String,Any>>,val listener : MultiNameSearchTouchListener): RecyclerView.Adapter<MultiNameSearchRecyclerAdapter.ViewHolder>(){
    class ViewHolder(val binding: ItemSimpleTextBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemSimpleTextBinding.inflate(inflater,parent,false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.itemSimpleTextTvTitle.text = Format.personName(items[position])

        // The position is the one captured when the row was bound, so the listener gets the index
        // into items at bind time.
        holder.itemView.setOnClickListener {
            listener.itemSelected(position)
        }

        holder.itemView.setOnLongClickListener {
            listener.itemLongTouched(position)
            // Returning true marks the long press as consumed, so no ordinary click follows it.
            true
        }
    }
}
