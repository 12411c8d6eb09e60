/*
 * Lists the rows of an edit screen for the shared workingItem, with one of four row layouts for
 * each EditInfoRow type. getItemViewType returns the layout resource id itself, which
 * onCreateViewHolder uses to pick the binding to inflate and onBindViewHolder uses to cast the
 * holder back. Detail and image rows pass taps to the EditInfoTouchListener. Rating and switch
 * rows write new values straight into workingItem under the field's column name.
 */
package com.elnedex.music.info

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ItemEditInfoImagesRowBinding
import com.elnedex.music.databinding.ItemRightDetailBinding
import com.elnedex.music.databinding.ItemStarRatingRowBinding
import com.elnedex.music.databinding.ItemSwitchRowBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.EditInfoRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.toBool
import com.elnedex.music.helper.toInt
import com.elnedex.music.helper.workingItem

class EditInfoRecyclerAdapter(
    var items: List<EditInfoRow>,
    var listener: EditInfoTouchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType is a layout id from getItemViewType; any id other than the three named here,
        // item_right_detail included, gets the right-detail row.
        return when (viewType) {
            R.layout.item_edit_info_images_row -> {
                val binding = ItemEditInfoImagesRowBinding.inflate(LayoutInflater.from(parent.context),
                    parent, false)
                ImagesViewHolder(binding)
            }
            R.layout.item_switch_row -> {
                val binding = ItemSwitchRowBinding.inflate(LayoutInflater.from(parent.context),
                    parent, false)
                SwitchViewHolder(binding)
            }
            R.layout.item_star_rating_row -> {
                val binding = ItemStarRatingRowBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                StarRatingViewHolder(binding)
            }
            else ->  {
            val binding = ItemRightDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            DetailViewHolder(binding)
            }
        }
    }

    /**
     * Every row type except the image row needs a non-null field, because the !! operator throws
     * on null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            R.layout.item_edit_info_images_row -> (holder as ImagesViewHolder).bind()
            R.layout.item_switch_row ->(holder as SwitchViewHolder).bind(items[position].field!!)
            R.layout.item_star_rating_row -> (holder as StarRatingViewHolder).bind(items[position].field!!)
            else -> (holder as DetailViewHolder).bind(items[position].field!!)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Using the layout id as the view type lets one value choose both the holder and the binding;
     * any row type other than image, switch and rating falls back to the detail layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            EditInfoRowType.IMAGE_CELL -> R.layout.item_edit_info_images_row
            EditInfoRowType.SWITCH_CELL -> R.layout.item_switch_row
            EditInfoRowType.RATING_CELL -> R.layout.item_star_rating_row
            else -> {
                R.layout.item_right_detail
            }
        }
    }


    ////// Views holders

    inner class DetailViewHolder(val binding: ItemRightDetailBinding): RecyclerView.ViewHolder(binding.root) {


        /**
         * Clicks and long presses report the FieldItem bound most recently, since each bind
         * replaces both listeners of a recycled row.
         */
        fun bind(fieldItem: FieldItem) {
            binding.tvTitleItemRightDetail.text = fieldItem.fieldName
            binding.tvDetailItemRightDetail.text = Format.detailLabelString(workingItem, fieldItem, false)
            binding.root.setOnClickListener {
                listener.detailRowSelected(fieldItem)
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            binding.root.setOnLongClickListener {
                listener.detailRowLongTouched(fieldItem)
                true
            }
        }

    }


    inner class ImagesViewHolder(val binding: ItemEditInfoImagesRowBinding): RecyclerView.ViewHolder(binding.root) {

        fun bind() {

            // Slots 1 to 4 pair the workingItem keys image_url_1 to image_url_4 with the
            // ImageViews tagged "1" to "4" in the row's layout; for example, i = 3 loads
            // image_url_3 into the view tagged "3".
            for (i in 1..4) {
                val imageUrl = workingItem["image_url_$i"].asString()
                val imageView = binding.root.findViewWithTag<ImageView>(i.toString())
                Config.glideLoadImage(imageUrl, itemView.context).into(imageView)
            }
            // The whole row reports the tap, not any single image.
            binding.root.setOnClickListener {
                listener.imageRowSelected()
            }
        }
    }


    /**
     * Nested rather than inner, so it cannot reach the adapter's listener and writes ratings
     * straight into workingItem.
     */
    class StarRatingViewHolder(val binding: ItemStarRatingRowBinding): RecyclerView.ViewHolder(binding.root) {
        fun bind(fieldItem: FieldItem) {
            binding.textviewTitle.text = fieldItem.fieldName
            // A missing value counts as 0, and the stored value is parsed through its string form,
            // so 4, 4.0 and "4" all give 4.0f.
            val storedRating = (workingItem[fieldItem.columnName] ?: 0).toString().toFloat()
            // The listener of the row this holder showed before must not hear the new rating.
            binding.ratingBar.onRatingBarChangeListener = null
            binding.ratingBar.rating = storedRating
            // Any later change to the bar, made by the user or not, stores the new Float rating
            // under this row's column.
            binding.ratingBar.setOnRatingBarChangeListener { _: RatingBar, rating: Float, fromUser: Boolean ->
                workingItem[fieldItem.columnName] = rating
            }
        }
    }


    /**
     * Nested like the rating holder, it writes the switch state straight into workingItem.
     */
    class SwitchViewHolder(val binding: ItemSwitchRowBinding): RecyclerView.ViewHolder(binding.root) {

        fun bind(fieldItem: FieldItem) {
            binding.swSwitch.text = fieldItem.fieldName
            // The stored value goes through its string form before toBool, so a missing column
            // arrives as the string "null".
            binding.swSwitch.isChecked = workingItem[fieldItem.columnName].toString().toBool()
            // Setting isChecked above can still fire the listener left by this row's previous
            // binding; the isPressed check lets only changes the user touched write to
            // workingItem.
            binding.swSwitch.setOnCheckedChangeListener {
                buttonView, isChecked ->
                if (buttonView.isPressed) {
                    // let it be an integer
                    workingItem[fieldItem.columnName] = isChecked.toInt()
                }
            }
        }

    }


}
