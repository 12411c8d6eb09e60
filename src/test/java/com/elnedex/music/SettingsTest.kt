package com.elnedex.music

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.settings.CellDataActivity
import com.elnedex.music.settings.CustomizeDataFieldsActivity
import com.elnedex.music.settings.DefaultFieldDataActivity
import com.elnedex.music.settings.SwitchTabSettingsActivity
import com.elnedex.music.settings.ThemesActivity
import com.elnedex.music.settings.TitleFormatActivity
import com.elnedex.music.switchtab.SwitchFragment
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    /** A later start of a collection whose items were put on the server. */
    private fun startWithItems(collection: String, vararg items: Map<String, Any?>): MainActivity {
        startWith(collection)
        items.forEach { runBlocking { Network.callServer("save_item.php", mapOf("user_id" to User.user_id, "config_type" to Config.configType, "item" to it)) } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("items") { CollectionData.getCollection().size == items.size && ShadowDialog.getLatestDialog()?.isShowing != true }
        return main
    }

    private fun list(a: Activity, id: Int) = rows(a.findViewById<RecyclerView>(id))
    private fun tap(a: Activity, id: Int, text: String, nth: Int = 0) = list(a, id).filter { texts(it).contains(text) }[nth].performClick()
    private fun shown(main: MainActivity) = list(main, R.id.rv_collection).map { texts(it) }

    /** Opens Settings from the drawer. */
    private fun settings(main: MainActivity, use: (SettingsActivity) -> Unit) {
        tap(main, R.id.navLV, "Settings")
        screen(main, SettingsActivity::class.java) { use(it); it.onBackPressed() }
    }

    private fun switch(settings: SettingsActivity, title: String) =
        list(settings, R.id.settings_recycler_view).first { texts(it).contains(title) }.findViewById<CompoundButton>(R.id.sw_switch_detail_row)

    /** Runs the screen [from] started last through [use], then hands its result back as Android would. */
    private fun <T : Activity> screen(from: Activity, type: Class<T>, use: (T) -> Unit) {
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component?.className)
        val activity = Robolectric.buildActivity(type, started.intent).setup().get()
        use(activity)
        waitUntil("${type.simpleName} closed") { activity.isFinishing }
        shadowOf(from).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsRowsComeFromTheTypesFileAndTitleFormatReSortsTheList() {
        val main = startWithItems("Music", mapOf("title" to "The Wall"), mapOf("title" to "Abbey Road"))
        assertEquals(listOf("A", "Abbey Road", "T", "The Wall"), shown(main).flatten())
        settings(main) { settings ->
            val titles = ObjectMapper().readValue(settings.assets.open("settings.json"), List::class.java).mapNotNull { (it as Map<*, *>)["title"] }
            assertEquals(titles, list(settings, R.id.settings_recycler_view).mapNotNull { texts(it).firstOrNull() })
            tap(settings, R.id.settings_recycler_view, "Title Format")
            screen(settings, TitleFormatActivity::class.java) {
                it.findViewById<CompoundButton>(R.id.the_switch).performClick()
                it.onBackPressed()
            }
        }
        assertEquals(listOf("A", "Abbey Road", "W", "The Wall"), shown(main).flatten())
    }

    @Test
    fun switchesAreKeptAndTakeEffectWhereTheCodeReadsThem() {
        val main = startWithItems("Comic Books", mapOf("title" to "Zero Hour", "series" to "Batman"), mapOf("title" to "Catwoman"))
        val cache = File(context.cacheDir, "picasso-cache/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        settings(main) { settings ->
            assertTrue(switch(settings, "Tab Bar Badges").isChecked)
            assertFalse(switch(settings, "Group Series").isChecked)
            switch(settings, "Group Series").performClick()
            waitUntil("group series alert") { latestDialogTexts().contains(context.getString(R.string.title_group_series)) }
            switch(settings, "Last Name First").performClick()
            switch(settings, "Save Images Locally").performClick()
            switch(settings, "Save Images Locally").performClick()
        }
        assertEquals(listOf("B", "Zero Hour", "Batman", "C", "Catwoman"), shown(main).flatten())
        assertEquals("Moore, Alan", Format.personName(mapOf("first" to "Alan", "last" to "Moore")))
        assertFalse(cache.exists())
        settings(main) {
            assertTrue(switch(it, "Group Series").isChecked && switch(it, "Last Name First").isChecked)
            switch(it, "Group Series").performClick()
            waitUntil("regrouped") { !Config.groupSeries && ShadowDialog.getLatestDialog()?.isShowing != true }
        }
        assertEquals(listOf("C", "Catwoman", "Z", "Zero Hour", "Batman"), shown(main).flatten())
    }

    @Test
    fun themesAndTheSwitchTabSettingsApplyToLaterScreens() {
        val main = startWith().get()
        settings(main) { settings ->
            tap(settings, R.id.settings_recycler_view, "Themes")
            val themes = Robolectric.buildActivity(ThemesActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            tap(themes, R.id.rv_theme, "Green")
            tap(settings, R.id.settings_recycler_view, "Switch Tab")
            val switchTab = Robolectric.buildActivity(SwitchTabSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            tap(switchTab, R.id.rv_switch_tab_settings, "Books")
        }
        assertEquals("Green", Config.currentTheme)
        assertTrue(Achievements.isEarned("themes_viewed"))
        val later = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(context.getColor(R.color.green_bar), (later.findViewById<Toolbar>(R.id.tb_settings).background as ColorDrawable).color)

        main.binding.navView.currentItem = 2
        waitUntil("switch tab") { main.supportFragmentManager.fragments.any { it is SwitchFragment && it.isResumed } }
        val names = list(main, R.id.rv_switch).map { texts(it).single() }
        assertEquals(listOf("Comic Books", "Movies", "Music", "Video Games", "Create Custom Collection"), names)
    }

    @Test
    fun cellDataDefaultFieldDataAndShownFieldsReachTheirScreens() {
        val main = startWithItems("Music", mapOf("title" to "Abbey Road", "year" to 1969, "signed_by" to "Paul"))
        settings(main) { settings ->
            tap(settings, R.id.settings_recycler_view, "Customize Cell Data")
            screen(settings, CellDataActivity::class.java) {
                tap(it, R.id.rv_cell_data, "Year", 1)
                it.onBackPressed()
            }
            tap(settings, R.id.settings_recycler_view, "Default Field Data")
            val defaults = Robolectric.buildActivity(DefaultFieldDataActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            tap(defaults, R.id.rv_default_field_data, "Format")
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
            list(defaults, R.id.rv_default_field_data).first { texts(it).contains("Signed") }.findViewById<CompoundButton>(R.id.sw_switch).performClick()
            assertTrue(texts(defaults).contains("Vinyl"))
            tap(settings, R.id.settings_recycler_view, "Customize Data Fields")
            screen(settings, CustomizeDataFieldsActivity::class.java) {
                tap(it, R.id.rv_customize_data_fields, "Signed By")
                it.onBackPressed()
            }
        }
        assertEquals(listOf("Abbey Road", "1969"), shown(main)[1])
        assertEquals(mapOf("format" to "Vinyl", "signed" to 1), Config.newItem())

        // The hidden field stays hidden across starts and is gone from the edit screen.
        Config.clearFieldItems()
        runBlocking { Config.setupApp(main) }
        workingItem = CollectionData.getCollection().single().toMutableMap()
        val edit = Robolectric.buildActivity(EditInfoActivity::class.java).setup().get()
        val fields = list(edit, R.id.edit_info_recycler_view).flatMap { texts(it) }
        assertTrue(fields.contains("Signed") && !fields.contains("Signed By"))
    }
}
