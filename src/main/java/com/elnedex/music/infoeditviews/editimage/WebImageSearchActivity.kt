/*
 * Looks up web images for the working item's title and lets the user pick one. onCreate sets up a
 * two-column grid bound to images, shows a loading dialog and starts one server call on the main
 * dispatcher. When the reply arrives, the dialog is dismissed, the image urls are appended to
 * images and the grid is refreshed. A tap on an image sets a RESULT_OK intent with request 2008
 * and the url under "image_url", then finishes.
 */
package com.elnedex.music.infoeditviews.editimage

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityWebImageSearchBinding
import com.elnedex.music.databinding.ItemImageSelectBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.asStringList
import com.elnedex.music.helper.workingItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Searches the web images for the working item's title. A tap returns the image's url (2008).
 */
class WebImageSearchActivity : BaseActivity() {

    private lateinit var binding: ActivityWebImageSearchBinding
    /**
     * The adapter keeps a reference to this list, so filling it after the reply and calling
     * notifyDataSetChanged is enough to show the results.
     */
    private val images = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebImageSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_web_image_search, "Web Images")

        binding.rvWebImageSearch.layoutManager = GridLayoutManager(this, 2)
        binding.rvWebImageSearch.adapter = WebImageAdapter(images) { url ->
            val intent = Intent()
            intent.putExtra("request", 2008)
            intent.putExtra("image_url", url)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Searching...")
        // The coroutine runs on Dispatchers.Main, so the list and view updates after callServer
        // happen on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            // The only parameter is "query", holding the working item's "title" as a string.
            val result = Network.callServer("https://www.app-host.example/mobile/image_search.php",
                mapOf("query" to workingItem["title"].asString()))
            loadingDialog.dismissDialog()
            images.addAll(result["images"].asStringList())
            binding.rvWebImageSearch.adapter!!.notifyDataSetChanged()
            // With no results the activity stays open behind the alert, so the user leaves with
            // back and no result is set.
            if (images.isEmpty()) {
                Helper.showSimpleAlert("No Images Found", "No images were found for this item.", this@WebImageSearchActivity)
            }
        }
    }

    /**
     * Shows one cover per url and reports the tapped url through selected. The adapter does not
     * copy urls, so it follows changes to the list it was given.
     */
    class WebImageAdapter(private val urls: List<String>, private val selected: (String) -> Unit) :
        RecyclerView.Adapter<WebImageAdapter.ViewHolder>() {

        inner class ViewHolder(val binding: ItemImageSelectBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ItemImageSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount(): Int = urls.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val url = urls[position]
            // Config.glideLoadImage returns a load request for the url that is pointed at this
            // row's image view.
            Config.glideLoadImage(url, holder.itemView.context).into(holder.binding.ivCover)
            // The listener is set again on every bind, so a recycled view always reports the url
            // of its current position.
            holder.binding.ivCover.setOnClickListener { selected(url) }
        }
    }
}
