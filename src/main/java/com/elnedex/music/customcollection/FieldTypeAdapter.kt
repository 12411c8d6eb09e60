/*
 * Lists date style names and reports the tapped name through FieldStyleTouchListener. Each row
 * shows the style name and today's date formatted in that style. FieldValuesActivity supplies the
 * fixed names Full, Month and Year, and Year.
 */
package com.elnedex.music.customcollection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemRightDetailBinding
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FieldTypeAdapter(
    val items: List<String>,
    val listener: FieldStyleTouchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            ItemRightDetailBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only creates this class's ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(items[position], listener)
    }

    class ViewHolder(private val binding: ItemRightDetailBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: String,
            listener: FieldStyleTouchListener
        ) {
            binding.tvTitleItemRightDetail.text = item
            // Matching is on exact strings. Any other item leaves the detail text untouched, so a
            // recycled row can keep the previous row's date.
            when (item) {
                "Full" -> {
                    // Full uses the locale's medium date style, while the other two use fixed
                    // patterns: an abbreviated month with a four-digit year, or the year alone.
                    val df: DateFormat =
                        DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
                    binding.tvDetailItemRightDetail.text = df.format(Date())
                }
                "Month and Year" -> {
                    val dfs = SimpleDateFormat("MMM yyyy", Locale.getDefault())
                    binding.tvDetailItemRightDetail.text = dfs.format(Date())
                }
                "Year" -> {
                    val dfs = SimpleDateFormat("yyyy", Locale.getDefault())
                    binding.tvDetailItemRightDetail.text = dfs.format(Date())
                }
            }
            binding.root.setOnClickListener { listener.itemSelected(item) }
        }
    }
}
