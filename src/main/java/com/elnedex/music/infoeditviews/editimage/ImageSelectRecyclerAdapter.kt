/*
 * Always shows four cells, one per workingItem key image_url_1 to image_url_4. Each cell loads its
 * image through Config.glideLoadImage and passes taps and long presses to the listener with its
 * zero-based position. The adapter keeps no data of its own, so callers must change workingItem
 * and then notify it for a cell to show the new value.
 */
package com.elnedex.music.infoeditviews.editimage

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.databinding.ItemImageSelectBinding
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem

class ImageSelectRecyclerAdapter(private val listener: ImageSelectListener): RecyclerView.Adapter<ImageSelectRecyclerAdapter.ImageViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(ItemImageSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        // Fixed slot count matching the keys image_url_1 to image_url_4.
        return 4
    }

    inner class ImageViewHolder(private val binding: ItemImageSelectBinding): RecyclerView.ViewHolder(binding.root) {

        fun bind() {
            val url =  workingItem["image_url_${adapterPosition + 1}"].asString()
            Config.glideLoadImage(url, binding.root.context).into(binding.ivCover)

            binding.ivCover.setOnClickListener {
                // This url is captured at bind time, so a slot shows a changed value only after
                // the activity notifies a rebind.
                listener.imageSelected(url, adapterPosition)
            }

            binding.ivCover.setOnLongClickListener {
                listener.imageLongClick(adapterPosition)
                // Returning true consumes the long press, so no click fires when the finger lifts.
                true
            }
        }
    }
}
