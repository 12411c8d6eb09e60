/*
 * Adapter for an in-app purchases list whose InAppRow items are drawn as a header, a
 * title-with-subtitle row or a plain text row. getItemViewType turns each row's InAppRowType into
 * a layout resource ID, and onCreateViewHolder inflates the holder for that ID. onBindViewHolder
 * casts by the same ID before filling the holder. Tappable rows report their adapter position to
 * the InAppListActivity passed in, which receives only the index, not the row itself.
 */
package com.elnedex.music.menu

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemSimpleTextBinding
import com.elnedex.music.databinding.ItemSimpleTextHeaderBinding
import com.elnedex.music.databinding.ItemSubtitleRowBinding
import com.elnedex.music.helper.InAppRow
import com.elnedex.music.helper.InAppRowType

class InAppPurchasesRecyclerView(

    val items: List<InAppRow> = emptyList(),
    val listener: InAppListActivity,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    class ListItemViewHolder(val binding: ItemSimpleTextBinding) : RecyclerView.ViewHolder(binding.root)

    inner class SwitchItemViewHolder(private val binding: ItemSubtitleRowBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: InAppRow) {
            binding.tvTitleInfoSubtitle.text = item.title
            binding.tvDetailInfoSubtitle.text = item.detail
            // adapterPosition is read at tap time rather than captured at bind time, so the index
            // reflects where the row sits when it is tapped.
            itemView.setOnClickListener {
                listener.itemSelected(this.adapterPosition)
            }
        }
    }

    inner class HeaderViewHolder(private val binding: ItemSimpleTextHeaderBinding) : RecyclerView.ViewHolder(
        binding.root
    ) {
        /**
         * Header rows show only the title; the detail field is not used.
         */
        fun bind(item: InAppRow) {
            binding.simpleTextRow.text = item.title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            R.layout.item_subtitle_row -> SwitchItemViewHolder(
                ItemSubtitleRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            R.layout.item_simple_text_header -> HeaderViewHolder(
                ItemSimpleTextHeaderBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> ListItemViewHolder(
                ItemSimpleTextBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }


    override fun getItemCount(): Int = items.size

    /**
     * SWITCH_CELL maps to the subtitle layout and HEADER_CELL to the header layout. Every other
     * InAppRowType becomes a plain text row.
     */
    override fun getItemViewType(position: Int): Int {
        return when(items[position].type) {
            InAppRowType.SWITCH_CELL -> R.layout.item_subtitle_row
            InAppRowType.HEADER_CELL -> R.layout.item_simple_text_header
            else -> R.layout.item_simple_text
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            R.layout.item_subtitle_row -> (holder as SwitchItemViewHolder).bind(items[position])
            R.layout.item_simple_text_header -> (holder as HeaderViewHolder).bind(items[position])
            else -> onBindTextCell(holder, items[position])
        }
    }

    /**
     * Plain text rows are bound here rather than in a holder method, because ListItemViewHolder is
     * a nested class with no access to listener. The cast holds only for the default view type.
     */
    private fun onBindTextCell(holder: RecyclerView.ViewHolder, item: InAppRow) {
        val tempHolder = holder as ListItemViewHolder
        holder.itemView.setOnClickListener {
            listener.itemSelected(tempHolder.adapterPosition)
        }
        tempHolder.binding.itemSimpleTextTvTitle.text = item.title
    }

}
