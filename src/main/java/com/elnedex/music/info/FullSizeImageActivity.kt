/*
 * Shows the image at the "url" extra full screen through Config.glideLoadImage, using an empty URL
 * when the extra is absent. Any menu item other than Up sends that same URL to Item.reportImage
 * while a loading dialog is shown, but only when Network.onlineCheck passes. The dialog is
 * dismissed either way.
 */
package com.elnedex.music.info

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityFullSizeImageBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Item
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FullSizeImageActivity : BaseActivity() {

    private lateinit var binding: ActivityFullSizeImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullSizeImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_full_size_image)
        val url = intent.getStringExtra("url") ?: ""
        Config.glideLoadImage(url, this).into(binding.fullSizeImageView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.full_size_image_menu,  menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up goes straight to the base class, so it never triggers a report.
        if (item.itemId == android.R.id.home) return super.onOptionsItemSelected(item)
        // The item stays disabled until the coroutine finishes plus half a second, so repeated
        // taps cannot start overlapping reports.
        item.isEnabled = false
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("")
        // The main dispatcher lets the dialog and the menu item be changed after the network steps
        // finish.
        CoroutineScope(Dispatchers.Main).launch {
            if (Network.onlineCheck(this@FullSizeImageActivity)) {
                val url = intent.getStringExtra("url") ?: ""
                Item.reportImage(url, this@FullSizeImageActivity)
            }
            loadingDialog.dismissDialog()
            delay(500L)
            item.isEnabled = true
        }

        return super.onOptionsItemSelected(item)
    }

}
