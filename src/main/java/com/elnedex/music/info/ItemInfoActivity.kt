/*
 * Displays the shared workingItem map as a list: an images row first, then one title/value row for
 * each field that passes the filter in loadRows. Edit, move, share and delete come from the
 * options menu. Edit launches EditInfoActivity and saves to the server only when workingItem
 * differs from the snapshot taken before launch. Saves, moves and deletes run CollectionData calls
 * on an IO coroutine. They then switch to the main thread to dismiss the loading dialog and act on
 * the "success" string. Finished changes go back to MainActivity with a request code through
 * reportToMain.
 */
package com.elnedex.music.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityItemInfoBinding
import com.elnedex.music.databinding.ItemEditInfoImagesRowBinding
import com.elnedex.music.databinding.ItemRightDetailBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asBool
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.setVisible
import com.elnedex.music.helper.workingItem
import com.elnedex.music.main.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the item in workingItem: its images and every visible field that has a value.
 */
class ItemInfoActivity : BaseActivity(), ClickInterfaceListener {

    private lateinit var binding: ActivityItemInfoBinding
    /**
     * Shared with ItemInfoAdapter by reference; loadRows clears and refills this same list, so the
     * adapter never needs replacing.
     */
    private val fields = mutableListOf<FieldItem>()
    /**
     * Created with the activity; no dialog exists until showLoadingDialog is called.
     */
    private val loadingDialog = LoadingDialog(this)
    // Set once an edit was saved, so that back tells MainActivity to reload its list.
    private var changed = false
    /**
     * Copy of workingItem taken in clickedEdit. It is compared with workingItem after editing, and
     * restored when a save fails.
     */
    private var beforeEdit: Map<String, Any?> = emptyMap()

    /**
     * Registered as a property so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val startForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // EditInfoActivity changes workingItem in place and answers 2012; only a real change is saved.
        if (it.resultCode == Activity.RESULT_OK && it.data?.getIntExtra("request", 0) == 2012 && workingItem != beforeEdit) {
            loadingDialog.showLoadingDialog("Saving...")
            CoroutineScope(Dispatchers.IO).launch {
                val result = CollectionData.saveItemToServer(this@ItemInfoActivity)
                withContext(Dispatchers.Main) {
                    loadingDialog.dismissDialog()
                    if (result == "success") {
                        // Takes the stored copy by item_id so the screen shows what CollectionData
                        // now holds; if none is found, the edited workingItem stays.
                        CollectionData.getItem(workingItem["item_id"].asString())?.let { item -> workingItem = item }
                        changed = true
                    } else {
                        // A failed save shows the item as stored, so the next edit is saved in full.
                        workingItem = beforeEdit.toMutableMap()
                    }
                    // Runs on success and on failure, so the rows show either the saved item or
                    // the restored snapshot.
                    loadRows()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityItemInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_item_info, workingItem["title"].asString())
        binding.rvItemInfo.layoutManager = LinearLayoutManager(this)
        // The adapter gets the fields list itself, so loadRows only has to refill it and notify.
        binding.rvItemInfo.adapter = ItemInfoAdapter(fields, this)
        binding.rvItemInfo.addDivider()
        loadRows()
    }

    /**
     * Keeps a field from Config.fieldItems only when three things hold. shouldShow must be set;
     * the field must not be wishlistOnly, unless the item is in the wishlist; and its formatted
     * value must not be blank. For example, a wishlistOnly field on an item whose wishlist flag is
     * false is dropped, even when it has a value.
     */
    private fun loadRows() {
        setActionBarTitle(workingItem["title"].asString())
        val inWishlist = workingItem["wishlist"].asBool()
        fields.clear()
        fields.addAll(Config.fieldItems.filter {
            it.shouldShow && (inWishlist || !it.wishlistOnly) && Format.detailLabelString(workingItem, it).isNotBlank()
        })
        // The list length can change, so every row is refreshed, including the images row at
        // position 0.
        binding.rvItemInfo.adapter!!.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_info_menu, menu)
        // The label names the list the item would move to: a wishlist item offers "Move to
        // Collection".
        menu.findItem(R.id.move).title = if (workingItem["wishlist"].asBool()) "Move to Collection" else "Move to Wishlist"
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit -> clickedEdit()
            R.id.move -> clickedMove()
            R.id.share -> clickedShare()
            R.id.delete -> clickedDelete()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // Only after a saved edit does back route through MainActivity with 2011; otherwise it
        // behaves as usual.
        if (changed) reportToMain(2011) else super.onBackPressed()
    }

    override fun clickedEdit() {
        // toMap makes a copy, so later in-place edits to workingItem do not change the snapshot.
        beforeEdit = workingItem.toMap()
        startForResult.launch(Intent(this, EditInfoActivity::class.java))
    }

    override fun clickedDelete() {
        Helper.showDialog("", "Delete this item?", getString(R.string.button_yes), getString(R.string.button_no), this) { confirmed ->
            if (confirmed) {
                loadingDialog.showLoadingDialog("Deleting...")
                CoroutineScope(Dispatchers.IO).launch {
                    // Uses the item_id of workingItem at the moment the user confirms.
                    val result = CollectionData.deleteItem(workingItem["item_id"].asString(), this@ItemInfoActivity)
                    withContext(Dispatchers.Main) {
                        loadingDialog.dismissDialog()
                        // A failure was already shown by CollectionData.
                        if (result == "success") reportToMain(2011)
                    }
                }
            }
        }
    }

    override fun clickedMove() {
        val wasWishlist = workingItem["wishlist"].asBool()
        // The flag is flipped before saving so the save sends the new list; wasWishlist is kept to
        // undo it on failure.
        workingItem["wishlist"] = !wasWishlist
        loadingDialog.showLoadingDialog("Saving...")
        CoroutineScope(Dispatchers.IO).launch {
            val result = CollectionData.saveItemToServer(this@ItemInfoActivity)
            withContext(Dispatchers.Main) {
                loadingDialog.dismissDialog()
                // A failed save puts the item back in its list.
                if (result == "success") reportToMain(2013) else workingItem["wishlist"] = wasWishlist
            }
        }
    }

    override fun clickedShare() {
        // Builds the title line and then one "name: value" line per shown field, e.g.
        // "Title\nFormat: Vinyl\nYear: 1999".
        val text = (listOf(workingItem["title"].asString()) +
                fields.map { "${it.fieldName}: ${Format.detailLabelString(workingItem, it)}" }).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(intent, null))
    }

    override fun clickedImage(url: String) {
        startActivity(Intent(this, FullSizeImageActivity::class.java).putExtra("url", url))
    }

    override fun clickedItem(fieldItem: FieldItem) {
        // FieldItem is Serializable, so it can travel as an intent extra.
        startActivity(Intent(this, AdditionalInfoActivity::class.java).putExtra("field", fieldItem))
    }

    /**
     * Returns to MainActivity (route of EditInfoActivity's save), which reloads its list for the code.
     */
    private fun reportToMain(request: Int) {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
        // hands this intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The code tells MainActivity what happened: 2011 after a delete or an edited item, 2013
        // after a move.
        intent.putExtra("request", request)
        startActivity(intent)
        finish()
    }

    /**
     * Row 0 holds the images, the other rows the fields (position - 1).
     */
    class ItemInfoAdapter(private val fields: List<FieldItem>, private val listener: ClickInterfaceListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Layout ids double as view types, so onCreateViewHolder picks the binding from them
         * directly.
         */
        override fun getItemViewType(position: Int): Int =
            if (position == 0) R.layout.item_edit_info_images_row else R.layout.item_right_detail

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == R.layout.item_edit_info_images_row) {
                ImagesViewHolder(ItemEditInfoImagesRowBinding.inflate(inflater, parent, false))
            } else {
                DetailViewHolder(ItemRightDetailBinding.inflate(inflater, parent, false))
            }
        }

        /**
         * One extra row for the images, present even when no field is listed.
         */
        override fun getItemCount(): Int = fields.size + 1

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Rows after the first map to fields[position - 1]; e.g. position 3 shows the third
            // field.
            if (holder is ImagesViewHolder) holder.bind() else (holder as DetailViewHolder).bind(fields[position - 1])
        }

        /**
         * inner so bind can reach the adapter's listener.
         */
        inner class ImagesViewHolder(val binding: ItemEditInfoImagesRowBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind() {
                // Slots 1 to 4 match the keys image_url_1 to image_url_4 and the views tagged "1"
                // to "4" in the layout.
                for (i in 1..4) {
                    val url = workingItem["image_url_$i"].asString()
                    val imageView = binding.root.findViewWithTag<ImageView>(i.toString())
                    // Empty slots (and slots marked "delete") are not shown.
                    imageView.setVisible(url.isNotEmpty() && url != "delete")
                    // The load and the click listener are set for each slot, visible or not.
                    Config.glideLoadImage(url, itemView.context).into(imageView)
                    imageView.setOnClickListener { listener.clickedImage(url) }
                }
            }
        }

        inner class DetailViewHolder(val binding: ItemRightDetailBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(fieldItem: FieldItem) {
                binding.tvTitleItemRightDetail.text = fieldItem.fieldName
                // Uses the same formatting that loadRows used to filter, so each listed row has
                // non-blank text.
                binding.tvDetailItemRightDetail.text = Format.detailLabelString(workingItem, fieldItem)
                binding.root.setOnClickListener { listener.clickedItem(fieldItem) }
            }
        }
    }
}
