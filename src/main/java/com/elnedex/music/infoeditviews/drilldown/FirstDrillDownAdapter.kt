/*
 * Turns AudioRow items into two kinds of rows: headers showing the language, and text rows showing
 * the format that report long presses to the listener. Layout resource ids serve as view types, so
 * getItemViewType, onCreateViewHolder and onBindViewHolder agree on which holder each row uses.
 */
package com.elnedex.music.infoeditviews.drilldown

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemGroupHeaderBinding
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.helper.AudioRow
import com.elnedex.music.helper.RowType

class FirstDrillDownAdapter(val items: List<AudioRow>,
                            val listener: FirstDrillDownTouchListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // Any type other than HEADER is drawn as a text row.
        return when (items[position].type){
            RowType.HEADER -> R.layout.item_group_header
            else -> R.layout.item_simple_text
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_group_header) {
            val binding = ItemGroupHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            HeaderViewHolder(binding)
        } else {
            val binding = ItemSimpleTextBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            TextViewHolder(binding)
        }
    }

    override fun getItemCount(): Int  = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because the holder was created from this same view type in
        // onCreateViewHolder.
        if (holder.itemViewType == R.layout.item_group_header) {
            (holder as HeaderViewHolder).bind(items[position].language)
        } else {
            (holder as TextViewHolder).bind()
        }
    }

    inner class HeaderViewHolder(private val binding: ItemGroupHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String) {
            binding.tvTitleItemGroupedHeader.text = title
            binding.tvTitleItemGroupedHeader.visibility = View.VISIBLE
        }
    }

    inner class TextViewHolder(private val binding: ItemSimpleTextBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            // Reads the row through adapterPosition, and the long-press handler repeats the lookup
            // when it fires, so it reports the row at that moment rather than the one bound
            // earlier.
            binding.itemSimpleTextTvTitle.text = items[adapterPosition].format
            itemView.setOnLongClickListener {
                listener.itemLongTouched(items[adapterPosition])
                true
            }
        }
    }

}
