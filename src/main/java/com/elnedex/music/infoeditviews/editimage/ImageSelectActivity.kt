/*
 * Shows the item's four image slots from workingItem in a two-column grid. A tap opens
 * EditImageActivity with the slot's url and zero-based index, and the result refreshes either the
 * slot named by "position" or the whole grid when no data comes back. A long press on any slot but
 * the first asks for confirmation, deletes the file at the stored path if it exists on the device,
 * and sets the slot's value to "delete". Back always returns RESULT_OK.
 */
package com.elnedex.music.infoeditviews.editimage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityImageSelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.workingItem
import java.io.File

class ImageSelectActivity: BaseActivity() {

    lateinit var binding: ActivityImageSelectBinding

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity is started.
     */
    private val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            it.data?.let { intent ->
                val position = intent.getIntExtra("position", 0)
                binding.rvSelectImage.adapter!!.notifyItemChanged(position)
            }
                ?: run {
                    binding.rvSelectImage.adapter!!.notifyDataSetChanged()
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_image_select, getString(R.string.toolbar_image_select))

        binding.rvSelectImage.layoutManager = GridLayoutManager(this, 2)
        binding.rvSelectImage.adapter = ImageSelectRecyclerAdapter(object : ImageSelectListener {
            override fun imageSelected(url: String, selectedIndex: Int) {
                val intent = Intent(this@ImageSelectActivity, EditImageActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("image_number", selectedIndex)
                startForResult.launch(intent)
            }

            override fun imageLongClick(position: Int) {
                // Slot 0 holds image_url_1, the main image, which can only be replaced.
                if (position == 0) {
                    Helper.showSimpleAlert("You can't delete this", "You can\'t delete this image, you can only replace it. Every item needs at least one main image. Please touch the image and use the toolbar at the bottom to replace this image.", this@ImageSelectActivity)
                } else {
                    Helper.showDialog("", "Delete this image?", "Yes", "No", this@ImageSelectActivity) { deleteWanted ->
                        if (deleteWanted) {
                            // Positions are zero-based and keys are one-based, so long-pressing
                            // position 2 deletes image_url_3.
                            val url = workingItem["image_url_${position + 1}"].asString()
                            File(url).let {
                                if (it.exists()) {
                                    it.delete()
                                }
                            }
                            // The key keeps a marker value instead of being removed, and the
                            // rebind below then reads that value.
                            workingItem["image_url_${position + 1}"] = "delete"
                            binding.rvSelectImage.adapter!!.notifyItemChanged(position)
                        }
                    }
                }
            }

        })

    }

    override fun onBackPressed() {
        val resultIntent = Intent()
        // Sent with RESULT_OK whether or not any slot changed.
        resultIntent.putExtra("request", 2006)
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
    }
}
