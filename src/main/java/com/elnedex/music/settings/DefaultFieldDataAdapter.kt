/*
 * Shows each DefaultDataRow as a RecyclerView row in one of three layouts, picked by the row's
 * type, and fills it from the data map using the field's column name as the key. getItemViewType
 * returns a layout resource id, and onCreateViewHolder and onBindViewHolder both branch on that
 * same id, so the three must stay in step or the casts fail. Switch flips, rating changes and taps
 * on detail rows all go to the shared DefaultFieldDataListener with the row's FieldItem, and the
 * adapter only reads data.
 */
package com.elnedex.music.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemRightDetailBinding
import com.elnedex.music.databinding.ItemStarRatingRowBinding
import com.elnedex.music.databinding.ItemSwitchRowBinding
import com.elnedex.music.helper.DefaultDataRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.toBool
import com.elnedex.music.helper.toInt

/**
 * items sets the order and kind of rows, and data holds the current values; in switch and rating
 * rows a missing key counts as 0.
 */
class DefaultFieldDataAdapter(
    val items: List<DefaultDataRow>,
    val data: Map<String, Any>,
    val listener: DefaultFieldDataListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is the layout id from getItemViewType, and any id other than the switch or rating
     * layout falls through to the detail holder, matching the else branch there.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_switch_row) {
            val binding =
                ItemSwitchRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            SwitchViewHolder(binding)
        } else if (viewType == R.layout.item_star_rating_row) {
            val binding =
                ItemStarRatingRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            StarRatingViewHolder(binding)
        } else {
            val binding =
                ItemRightDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            DetailViewHolder(binding)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Because the layout id itself is the view type, each type is distinct; only SWITCH_CELL
        // and RATING_CELL get their own layouts, and every other EditInfoRowType shares the detail
        // layout.
        return when (items[position].type) {
            EditInfoRowType.SWITCH_CELL -> R.layout.item_switch_row
            EditInfoRowType.RATING_CELL -> R.layout.item_star_rating_row
            else -> R.layout.item_right_detail
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // holder.itemViewType is the value getItemViewType gave when this holder was created, so
        // each cast matches the class built in onCreateViewHolder.
        when (holder.itemViewType) {
            R.layout.item_switch_row -> (holder as SwitchViewHolder).bind(items[position].field)
            R.layout.item_star_rating_row -> (holder as StarRatingViewHolder).bind(items[position].field)
            else -> (holder as DetailViewHolder).bind(items[position].field)
        }
    }

    inner class SwitchViewHolder(private val binding: ItemSwitchRowBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(fieldItem: FieldItem) {
            binding.swSwitch.text = fieldItem.fieldName
            // The value goes through its string form, so it must read as a whole number. For
            // example 1 becomes "1", then 1. A stored "1.0" would make toInt throw
            // NumberFormatException. The listener of the row this holder showed before must not
            // hear the new state.
            binding.swSwitch.setOnCheckedChangeListener(null)
            binding.swSwitch.isChecked =
                (data[fieldItem.columnName] ?: 0).toString().toInt().toBool()
            binding.swSwitch.setOnCheckedChangeListener { _, isChecked ->
                listener.switchToggled(
                    fieldItem,
                    isChecked.toInt()
                )
            }
        }
    }

    inner class StarRatingViewHolder(private val binding: ItemStarRatingRowBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(fieldItem: FieldItem) {
            binding.textviewTitle.text = fieldItem.fieldName
            // Going through toString accepts a number or a numeric string, for example 4 gives "4"
            // and then 4.0f, while a missing key gives 0 and an empty bar; text that isn't a
            // number throws NumberFormatException.
            val rating = (data[fieldItem.columnName] ?: 0).toString().toFloat()
            // The listener of the row this holder showed before must not hear the new rating.
            binding.ratingBar.onRatingBarChangeListener = null
            binding.ratingBar.rating = rating
            // The bar reports a float, and toInt cuts it down before the listener sees it, so a
            // rating of 3.5 arrives as 3.
            binding.ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
                listener.ratingChanged(
                    fieldItem,
                    rating.toInt()
                )
            }
        }
    }

    inner class DetailViewHolder(private val binding: ItemRightDetailBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(fieldItem: FieldItem) {
            binding.tvTitleItemRightDetail.text = fieldItem.fieldName

            binding.tvDetailItemRightDetail.text = Format.detailLabelString(data, fieldItem)

            // The click is set on the whole row view, not on the text views, and what a selection
            // does is left to the listener.
            itemView.setOnClickListener {
                listener.itemSelected(fieldItem)
            }
        }
    }
}
