/*
 * Builds the settings screen from a JSON asset chosen by Config.configType, turns each entry into
 * a SettingsRow and hands the list to SettingsRecyclerView with this activity as the
 * InterfaceListener. The adapter calls switchChanged when a toggle flips. That method writes the
 * value to Paper storage and mirrors it into Config. The adapter calls itemSelected when a text
 * row is tapped, which opens the matching screen. Some toggles, and sub-screens launched through
 * activityForResult that return RESULT_OK, call onFinished, which sets RESULT_OK so the screen
 * that opened settings can react.
 */
package com.elnedex.music.menu

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.customcollection.CustomizeFieldsActivity
import com.elnedex.music.databinding.ActivitySettingsBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.SettingsRow
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.getSettingsRowType
import com.elnedex.music.settings.CellDataActivity
import com.elnedex.music.settings.CustomizeDataFieldsActivity
import com.elnedex.music.settings.DefaultFieldDataActivity
import com.elnedex.music.settings.SwitchTabSettingsActivity
import com.elnedex.music.settings.ThemesActivity
import com.elnedex.music.settings.TitleFormatActivity
import io.paperdb.Paper
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : BaseActivity(), InterfaceListener {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Filled in onCreate before the adapter is built, and stays empty if the asset is missing.
     * itemSelected indexes into it by adapter position, so it must be the same list the adapter
     * shows.
     */
    var listItems: List<SettingsRow> = listOf()

    /**
     * Registered at construction, since the result API needs registration before the activity
     * starts. A child that returns RESULT_OK makes this screen's own result OK too, so the change
     * reaches whoever opened settings.
     */
    private val activityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            onFinished()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar(R.id.tb_settings, getString(R.string.toolbar_settings))

        // Each config type has its own asset; for example "book" loads book_settings.json, and any
        // other value falls back to settings.json.
        val fileName = when (Config.configType) {
            "movie" -> "movie_settings.json"
            "book" -> "book_settings.json"
            "videogame" -> "videogame_settings.json"
            "custom" -> "custom_settings.json"
            else -> "settings.json"
        }

        // Only FileNotFoundException is caught. In that case listItems stays empty, the support
        // dialog is shown, and the empty list is still attached below.
        try {
            val input = assets.open(fileName)
            val mapper = ObjectMapper()
            val typeReference = object : TypeReference<List<Map<String, Any>>>() {}
            val data = mapper.readValue(InputStreamReader(input, Charsets.UTF_8), typeReference)
            // Each JSON object becomes one row. Its "type" value, read through asString with
            // "text" as the argument, picks the SettingsRowType, and the whole map is passed on to
            // SettingsRow.
            listItems = data.map { entry -> SettingsRow(entry["type"].asString("text").getSettingsRowType(), entry) }
        }
        catch (e: FileNotFoundException) {
            Helper.showSupportDialog("Error", "There was an error in your settings file. Please contact support for help with this error.", "Settings File Not Found", context = this)
        }

        val recyclerView = binding.settingsRecyclerView
        recyclerView.addDivider()
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Passing this activity as the listener routes adapter taps and toggles back to
        // itemSelected and switchChanged.
        recyclerView.adapter = SettingsRecyclerView(listItems, this)
    }

    override fun switchChanged(id: String, isOn: Boolean) {
        // Every toggle is written to Paper under its row id first, so ids with no case below are
        // only stored.
        Paper.book().write(id, isOn)

        when (id) {
            "section_counts" -> {
                Config.showSectionCounts = isOn
                onFinished()
            }
            "tab_bar_badges" -> {
                Config.showTabBarBadges = isOn
                onFinished()
            }
            "round_image_corners" -> {
                Config.roundImageCorners = isOn
                onFinished()
            }
            "last_name_first" -> {
                Config.lastNameFirst = isOn
                // The coroutine runs on the main dispatcher, so the dialog and onFinished stay on
                // the UI thread, and the dialog is dismissed only after applyFilters returns.
                CoroutineScope(Dispatchers.Main).launch {
                    val dialog = LoadingDialog(this@SettingsActivity)
                    dialog.showLoadingDialog("Applying Setting...")
                    CollectionData.applyFilters(CollectionData.isWishlist, this@SettingsActivity)
                    onFinished()
                    dialog.dismissDialog()
                }
            }
            "group_series" -> {
                Config.groupSeries = isOn
                // The dialog is shown before the IO coroutine starts and is dismissed only from
                // the main context, after both sort values and filters are rebuilt.
                val dialog = LoadingDialog(this@SettingsActivity)
                dialog.showLoadingDialog("Applying Setting...")
                // Re-sort and re-filter off the main thread, then update the UI on it
                CoroutineScope(Dispatchers.IO).launch {
                    // Sort values are recomputed before applyFilters runs, so filtering works on
                    // the updated values.
                    CollectionData.updateSortValues(this@SettingsActivity)
                    CollectionData.applyFilters(CollectionData.isWishlist, this@SettingsActivity)

                    withContext(Dispatchers.Main) {
                        onFinished()
                        dialog.dismissDialog()
                        // The explanation alert appears only when grouping is turned on, with the
                        // config's singular and plural names filled into the message.
                        if (isOn) {
                            val title = resources.getString(R.string.title_group_series)
                            val message = resources.getString(R.string.message_group_series, Config.singularName, Config.pluralName)
                            Helper.showSimpleAlert(title, message, this@SettingsActivity)
                        }
                    }
                }
            }
            "shake_to_select" -> Config.shakeToSelect = isOn
            "save_images_locally" -> {
                // This case and shake_to_select do not call onFinished, so they leave the activity
                // result unchanged.
                Config.saveImagesLocally = isOn
                if (!isOn) {
                    // Drop the cached images when local saving is turned off
                    val destPath = this.cacheDir.absolutePath + "/picasso-cache"
                    val imageDir = File(destPath)
                    Helper.deleteDirectoryTree(imageDir)
                }
            }
        }
    }

    override fun itemSelected(position: Int) {
        // Dispatch uses the row id from the JSON, and ids with no case here do nothing. Screens
        // opened through activityForResult can mark settings as changed when they return, but
        // screens opened with startActivity cannot.
        when (listItems[position].id) {
            "themes" -> {
                startActivity(Intent(this, ThemesActivity::class.java))
            }
            "switch_tab" -> {
                startActivity(Intent(this, SwitchTabSettingsActivity::class.java))
            }
            "title_format" -> {
                val intent = Intent(this, TitleFormatActivity::class.java)
                activityForResult.launch(intent)
            }
            "customize_cell_data" -> {
                val intent = Intent(this, CellDataActivity::class.java)
                activityForResult.launch(intent)
            }
            "default_field_data" -> {
                startActivity(Intent(this, DefaultFieldDataActivity::class.java))
            }
            "customize_data_fields" -> {
                val intent: Intent
                // Custom collections open a different field editor from the built-in config types.
                if (Config.configType == "custom") {
                    intent = Intent(this, CustomizeFieldsActivity::class.java)
                }
                else {
                    intent = Intent(this, CustomizeDataFieldsActivity::class.java)
                }
                activityForResult.launch(intent)
            }
        }
    }

    // Tells the calling screen that settings changed
    fun onFinished() {
        // Only sets the result and leaves the activity open. Calling it again replaces the same
        // result, so several changes in one visit still report OK once, with a request extra of
        // 2023 in the result intent.
        val intent = Intent()
        intent.putExtra("request", 2023)
        setResult(Activity.RESULT_OK, intent)
    }
}
