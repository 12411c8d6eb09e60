/*
 * Binds search result rows to a RecyclerView, drawing header rows as section titles and every
 * other row as an item cell with an image and up to three text lines. getItemViewType maps each
 * row type to a layout resource ID, and onCreateViewHolder and onBindViewHolder switch on that ID
 * to choose the holder. Tapping an item cell passes that row's item map to the ItemSelectListener
 * given at construction.
 */
package com.elnedex.music.dbsearch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemDatabaseSearchBinding
import com.elnedex.music.databinding.ItemSectionHeaderBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.DbSearchItemSelectRow
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.asString

class DatabaseItemSelectAdapter(private var items: List<DbSearchItemSelectRow>, val listener:ItemSelectListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>()  {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                R.layout.item_section_header -> HeaderViewHolder(ItemSectionHeaderBinding.inflate(layoutInflater, parent, false))
                else -> DatabaseItemViewHolder(ItemDatabaseSearchBinding.inflate(layoutInflater, parent, false))
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The layout resource ID doubles as the view type, so any row type other than HEADER is
         * shown as an item cell.
         */
        override fun getItemViewType(position: Int): Int {
            return when(items[position].type) {
                RowType.HEADER -> R.layout.item_section_header
                else -> R.layout.item_database_search
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                R.layout.item_section_header -> (holder as HeaderViewHolder).bind(items[position])
                else -> {
                    onBindItemCell(holder as DatabaseItemViewHolder, items[position].item)
                }
            }
        }

        private fun onBindItemCell(holder: DatabaseItemViewHolder, item: Map<String, Any?>) {
            val imageUrl = item["image_url_1"].asString()
            Config.glideLoadImage(imageUrl, holder.binding.root.context)
                    .into(holder.binding.imageView)

            // Each text line shows the item field described by the matching slot of
            // Config.dbCellData; when slot 1, 2 or 3 yields null, that text view is hidden instead
            // of filled.
            Config.dbCellData[1]?.let {
                holder.binding.textView1.text = Format.detailLabelString(item, it, false)
            } ?: holder.apply { binding.textView1.visibility = View.GONE }

            Config.dbCellData[2]?.let {
                holder.binding.textView2.text = Format.detailLabelString(item, it, false)
            } ?: holder.apply { binding.textView2.visibility = View.GONE }

            Config.dbCellData[3]?.let {
                holder.binding.textView3.text = Format.detailLabelString(item, it, false)
            } ?: holder.apply { binding.textView3.visibility = View.GONE }
        }

        /**
         * This holder is inner so the click handler can reach the adapter's items and listener.
         * The position is read when the click happens, so it follows the row's current place in
         * the list.
         */
        inner class DatabaseItemViewHolder(val binding: ItemDatabaseSearchBinding) : RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.setOnClickListener {
                    listener.itemSelected(items[adapterPosition].item)
                }
            }
        }

        class HeaderViewHolder(val binding: ItemSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(item: DbSearchItemSelectRow) {
                binding.tvHeaderTitle.text = Format.headerLabel(item.headerTitle, item.field)
                // Headers in this list never show a count, so the count view is always hidden.
                binding.tvSectionCount.visibility = View.GONE
            }
        }
}
