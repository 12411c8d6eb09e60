/*
 * Lists the searchable fields as checkboxes and keeps one checked. Each bind checks the row whose
 * column matches the wishlist or collection search-by setting, chosen by
 * CollectionData.isWishlist, and remembers that box in lastChecked. A tap unchecks the remembered
 * box, checks the tapped one and passes the field to the listener.
 */
package com.elnedex.music.main

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemSingleSelectRowBinding
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem

/**
 * Single-select list of the searchable fields; the current search-by of the active list is checked.
 */
class CollectionSearchByAdapter(
    private val items: List<FieldItem>,
    private val listener: CollectionSearchByListener
) : RecyclerView.Adapter<CollectionSearchByAdapter.CheckedCellViewHolder>() {
    /**
     * The box of the checked row, so a tap can clear it without a full rebind; it is null until a
     * bound row matches or a row is tapped.
     */
    private var lastChecked: CheckBox? = null

    inner class CheckedCellViewHolder(val binding: ItemSingleSelectRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckedCellViewHolder =
        CheckedCellViewHolder(ItemSingleSelectRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CheckedCellViewHolder, position: Int) {
        val item = items[position]
        val checkBox = holder.binding.cbSingleSelect
        val searchBy = if (CollectionData.isWishlist) Config.wishlistSearchBy else Config.collectionSearchBy
        checkBox.text = item.fieldName
        // Matched by column name, not by display name.
        checkBox.isChecked = item.columnName == searchBy
        if (checkBox.isChecked) lastChecked = checkBox
        checkBox.setOnClickListener {
            // The tapped row stays checked and any other checked row is cleared.
            if (lastChecked != checkBox) lastChecked?.isChecked = false
            checkBox.isChecked = true
            lastChecked = checkBox
            // Reads the holder's position at tap time rather than the bound position, which a
            // recycled holder may no longer show.
            listener.itemSelected(items[holder.adapterPosition])
        }
    }
}
