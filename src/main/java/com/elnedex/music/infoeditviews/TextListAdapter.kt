/*
 * Shows history strings as plain text rows and forwards taps and long presses to a
 * TextListTouchListener as adapter positions. The items list is held by reference, so the caller
 * changes it and then notifies this adapter.
 */
package com.elnedex.music.infoeditviews

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSimpleTextBinding

class TextListAdapter(
    private val items: List<String>,
    private val listener : TextListTouchListener) : RecyclerView.Adapter<TextListAdapter.ViewHolder>()
{
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSimpleTextBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    inner class ViewHolder(
        private val binding: ItemSimpleTextBinding
        ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(value: String) {
            binding.itemSimpleTextTvTitle.text = value
            // adapterPosition is read when the click happens, not at bind time, so it stays
            // correct after earlier rows are removed.
            itemView.setOnClickListener {
                listener.itemSelected(adapterPosition)
            }

            itemView.setOnLongClickListener {
                listener.itemLongTouch(adapterPosition)
                // Returning true consumes the long press, so a normal click does not also fire.
                true
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
