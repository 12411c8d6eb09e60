/*
 * Feeds a RecyclerView with two kinds of rows: collection cells with an icon and name, and a
 * footer row. getItemViewType maps each row to a layout id, and onCreateViewHolder picks the
 * holder by that id. Only collection cells get a click listener, which passes the row to
 * CollectionSelectListener. Footer rows are created but never bound.
 */
package com.elnedex.music.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemCollectionSelectBinding
import com.elnedex.music.databinding.ItemCollectionSelectFooterBinding
import com.elnedex.music.helper.CollectionSelectRow
import com.elnedex.music.helper.RowType

/**
 * Collection rows (icon ic_<iconName> and name) and the footer row; only collection rows are tappable.
 */
class CollectionSelectAdapter(private val items: List<CollectionSelectRow>, private val listener: CollectionSelectListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This holder keeps no reference to its binding; the footer layout is shown as inflated.
     */
    class FooterViewHolder(binding: ItemCollectionSelectFooterBinding) : RecyclerView.ViewHolder(binding.root)

    inner class ImageCellViewHolder(val binding: ItemCollectionSelectBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The listener is attached once per holder and reads the row at click time through
            // adapterPosition, so recycled holders report their current row.
            binding.root.setOnClickListener { listener.itemSelected(items[adapterPosition]) }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The layout resource ids serve as view type values, so onCreateViewHolder compares against
     * the same ids.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].type == RowType.FOOTER) R.layout.item_collection_select_footer else R.layout.item_collection_select

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == R.layout.item_collection_select_footer) FooterViewHolder(ItemCollectionSelectFooterBinding.inflate(inflater, parent, false))
        else ImageCellViewHolder(ItemCollectionSelectBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer holders have nothing to bind.
        if (holder !is ImageCellViewHolder) return
        val row = items[position]
        val context = holder.itemView.context
        holder.binding.tvName.text = row.displayName
        // The drawable is looked up by name at run time: an iconName of x resolves to the drawable
        // ic_x in this package.
        holder.binding.ivIcon.setImageResource(context.resources.getIdentifier("ic_${row.iconName}", "drawable", context.packageName))
    }
}
