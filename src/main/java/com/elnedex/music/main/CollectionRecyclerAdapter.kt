/*
 * Binds collection rows to a RecyclerView in two view types: section headers and item cells. Each
 * item cell parses its row's JSON into a map and fills up to three text lines from Config.cellData
 * through Format.detailLabelString. It then loads the cover through Config.glideLoadImage. Taps
 * and long presses on a cell pass the adapter position to the MainTouchListener, and headers take
 * no clicks. The items list is a var that MainFragment replaces before calling
 * notifyDataSetChanged.
 */
package com.elnedex.music.main

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemCollectionCellBinding
import com.elnedex.music.databinding.ItemSectionHeaderBinding
import com.elnedex.music.helper.CollectionRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.setVisible
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * Rows of the collection or wishlist tab in one of the layouts "Grid", "List" or "Extended List".
 * Grid cells show one text line under the image, List two and Extended List three beside it.
 */
class CollectionRecyclerAdapter(
    var items: List<CollectionRow>,
    private val layout: String,
    private val listener: MainTouchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any layout name other than "Grid" or "List" gets three lines, so "Extended List" and unknown
     * names behave alike.
     */
    private val lineCount = when (layout) { "Grid" -> 1; "List" -> 2; else -> 3 }

    override fun getItemCount(): Int = items.size

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can branch on it
     * directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].rowType == RowType.HEADER) R.layout.item_section_header else R.layout.item_collection_cell

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == R.layout.item_section_header) return HeaderViewHolder(ItemSectionHeaderBinding.inflate(inflater, parent, false))
        val binding = ItemCollectionCellBinding.inflate(inflater, parent, false)
        // The layout is fixed per adapter, so switching layouts needs a new adapter, which
        // MainFragment.setupLayout builds.
        if (layout == "Grid") {
            // The grid stacks the text under a full-width image.
            binding.root.orientation = LinearLayout.VERTICAL
            // Doubles the height set in the cell XML; for example, an 80 px cover becomes 160 px
            // tall and as wide as its grid column.
            binding.ivCover.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, binding.ivCover.layoutParams.height * 2)
            binding.llText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        return CellViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position]
        if (holder is HeaderViewHolder) {
            holder.binding.tvHeaderTitle.text = row.headerTitle
            holder.binding.tvSectionCount.text = row.count.toString()
            holder.binding.tvSectionCount.setVisible(Config.showSectionCounts)
        } else {
            val binding = (holder as CellViewHolder).binding
            // A new ObjectMapper parses the row's JSON on every bind.
            val item: Map<String, Any?> = ObjectMapper().readValue(row.jsonString)
            // Lines 1 to 3 come from the cell data setting; a line without a field is hidden.
            listOf(binding.textLine1, binding.textLine2, binding.textLine3).forEachIndexed { i, textView ->
                val field = Config.cellData[i + 1]
                textView.setVisible(i < lineCount && field != null)
                // Text is set whenever a field exists, even on a line that the layout hides.
                if (field != null) textView.text = Format.detailLabelString(item, field, false)
            }
            var request = Config.glideLoadImage(item["image_url_1"].asString(), binding.root.context)
            // Crops the image to the view first, then rounds its corners with a 16 px radius.
            if (Config.roundImageCorners) request = request.transform(CenterCrop(), RoundedCorners(16))
            request.into(binding.ivCover)
        }
    }

    class HeaderViewHolder(val binding: ItemSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * An inner class so it can reach the adapter's listener. The click listeners are set once per
     * holder, and adapterPosition is read at click time, so a recycled holder reports the row it
     * currently shows.
     */
    inner class CellViewHolder(val binding: ItemCollectionCellBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener { listener.itemSelected(adapterPosition) }
            binding.root.setOnLongClickListener {
                listener.itemLongTouched(adapterPosition)
                // Returning true consumes the long press, so no ordinary click follows.
                true
            }
        }
    }
}
