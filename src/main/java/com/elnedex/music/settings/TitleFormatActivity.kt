/*
 * Shows two switches tied to Config.theSetting and Config.aSetting, writes each toggle straight
 * into Config and notes that something changed. On back press it re-sorts the collection behind a
 * loading dialog and sets RESULT_OK, but only if a switch was touched, so the caller can tell a
 * re-sort happened.
 */
package com.elnedex.music.settings

import android.app.Activity
import android.os.Bundle
import com.elnedex.music.R
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.databinding.ActivityTitleFormatBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TitleFormatActivity : BaseActivity() {
    private lateinit var binding: ActivityTitleFormatBinding
    /**
     * Once set it stays true, so toggling a switch off and back on still triggers a re-sort.
     */
    private var settingChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTitleFormatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_title_format, getString(R.string.toolbar_title_format))

        val achSetting = "title_format_viewed"
        Achievements.setSettingsItemViewed(achSetting, this)

        // Saved values are applied before the listeners are attached, so loading them does not
        // mark the setting as changed.
        binding.theSwitch.isChecked = Config.theSetting
        binding.aSwitch.isChecked = Config.aSetting

        binding.theSwitch.setOnCheckedChangeListener { _, isChecked ->
            Config.theSetting = isChecked
            settingChanged = true
        }

        binding.aSwitch.setOnCheckedChangeListener { _, isChecked ->
            Config.aSetting = isChecked
            settingChanged = true
        }
    }

    // Re-sorts the collection with the new title format before leaving, if anything changed
    override fun onBackPressed() {
        // super.onBackPressed runs at the end of this block, so the screen closes only after any
        // sort and result are done.
        CoroutineScope(Dispatchers.Main).launch {
            if (settingChanged) {
                val loadDialog = LoadingDialog(this@TitleFormatActivity)
                loadDialog.showLoadingDialog("Applying Changes...")
                CollectionData.sortCollection(CollectionData.isWishlist, context = this@TitleFormatActivity)
                // The result is set before super.onBackPressed finishes the activity, so it is
                // delivered to the caller.
                setResult(Activity.RESULT_OK)
                loadDialog.dismissDialog()
            }
            super.onBackPressed()
        }
    }
}
