/*
 * Tests that the settings screens are built as expected and that each choice reaches the screens
 * and helpers that read it. Settings opens from the drawer list, and editor runs a block on the
 * opened screen; deeper screens are opened the same way inside that block. Effects are checked on
 * the main list (flattened by shown into section letters and cell texts), on Config and Format,
 * and on screens built afresh to show what was stored. Rows are rebound between fields to check
 * that a reused row changes neither field.
 */
package com.elnedex.music

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.DefaultDataRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.info.ItemInfoActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.settings.CellDataActivity
import com.elnedex.music.settings.CustomizeDataFieldsActivity
import com.elnedex.music.settings.DefaultFieldDataActivity
import com.elnedex.music.settings.DefaultFieldDataAdapter
import com.elnedex.music.settings.SwitchTabSettingsActivity
import com.elnedex.music.settings.ThemesActivity
import com.elnedex.music.settings.TitleFormatActivity
import com.elnedex.music.switchtab.SwitchFragment
import com.fasterxml.jackson.databind.ObjectMapper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

class SettingsTest : AppTest() {
    /**
     * Rows of the given list, which is the settings list unless another id is passed.
     */
    private fun list(a: Activity, id: Int = R.id.settings_recycler_view) = rows(a.findViewById<RecyclerView>(id))
    /**
     * nth picks among the rows showing the text. Too few matches make the index throw.
     */
    private fun tap(a: Activity, text: String, id: Int = R.id.settings_recycler_view, nth: Int = 0) = list(a, id).filter { texts(it).contains(text) }[nth].performClick()
    private fun <T : Activity> open(from: Activity, type: Class<T>) = next(from, type).get()
    private fun shown(main: MainActivity) = list(main, R.id.rv_collection).flatMap { texts(it) }
    /**
     * Reads the switch of the first row showing the title, found by the row-switch id.
     */
    private fun switch(a: Activity, title: String) = list(a).first { texts(it).contains(title) }.findViewById<CompoundButton>(R.id.sw_switch_detail_row)

    private fun settings(main: MainActivity, use: (SettingsActivity) -> Unit) {
        // Settings is opened from the drawer list, and editor runs the block on the settings
        // screen.
        tap(main, "Settings", R.id.navLV)
        editor(main, SettingsActivity::class.java, use)
    }

    @Test
    fun settingsRowsComeFromTheTypesFileAndTitleFormatReSortsTheList() {
        val main = startWithItems(mapOf("title" to "The Wall"), mapOf("title" to "Abbey Road")).get()
        // Each title is preceded by its section letter in the main list.
        assertEquals(listOf("A", "Abbey Road", "T", "The Wall"), shown(main))
        settings(main) { settings ->
            val titles = ObjectMapper().readValue(settings.assets.open("settings.json"), List::class.java).mapNotNull { (it as Map<*, *>)["title"] }
            // The settings rows must match, in order, the titles of the entries in the
            // settings.json asset.
            assertEquals(titles, list(settings).mapNotNull { texts(it).firstOrNull() })
            tap(settings, "Title Format")
            // Turning on the title format switch moves The Wall under W, so a leading The is set
            // aside when sorting.
            editor(settings, TitleFormatActivity::class.java) { it.findViewById<CompoundButton>(R.id.the_switch).performClick() }
        }
        assertEquals(listOf("A", "Abbey Road", "W", "The Wall"), shown(main))
    }

    @Test
    fun switchesAreKeptAndTakeEffectWhereTheCodeReadsThem() {
        // A Comic Books collection: one item in a series, the other with a cover loaded from the
        // server's images.
        val main = startWithItems(mapOf("title" to "Zero Hour", "series" to "Batman"), mapOf("title" to "Catwoman", "image_url_1" to context.getString(R.string.server_url) + "/images/music.png"), collection = "Comic Books").get()
        // Image copies are kept in picasso-cache only while Save Images Locally is on (off at first).
        waitUntil("cover shown") { main.findViewById<ImageView>(R.id.iv_cover).drawable is BitmapDrawable }
        assertFalse(imageCopiesKept())
        settings(main) { settings ->
            assertTrue(switch(settings, "Tab Bar Badges").isChecked && !switch(settings, "Group Series").isChecked)
            // Tab Bar Badges starts on and Group Series off. Group Series is turned on here.
            switch(settings, "Group Series").performClick()
            // Turning Group Series on brings up an alert carrying its title.
            waitUntil("group series alert") { latestDialogTexts().contains(context.getString(R.string.title_group_series)) }
            switch(settings, "Last Name First").performClick()
            switch(settings, "Save Images Locally").performClick()
            switch(settings, "Round Image Corners").performClick() // a new look loads the cover afresh
            rebind(settings.findViewById(R.id.settings_recycler_view), "Tab Bar Badges", "Shake to Select") // switches neither
        }
        // With Group Series on, Zero Hour sits under B with its series as second text, so the
        // series decides its section.
        assertEquals(listOf("B", "Zero Hour", "Batman", "C", "Catwoman"), shown(main))
        // With Last Name First on, a name map is formatted as the last name, a comma, then the
        // first name.
        assertEquals("Moore, Alan", Format.personName(mapOf("first" to "Alan", "last" to "Moore")))
        // With Save Images Locally on, the cover reloaded for round corners is copied into the
        // cache.
        waitUntil("cover kept") { imageCopiesKept() }
        settings(main) { switch(it, "Save Images Locally").performClick() }
        // Turning the switch off removes the image cache directory itself.
        assertFalse(imageCache.exists())
        // A freshly built settings screen shows the three switches still on, so they are stored
        // and not just held by the screen.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(switch(again, "Group Series").isChecked && switch(again, "Last Name First").isChecked && switch(again, "Tab Bar Badges").isChecked)
    }

    @Test
    fun aShakeOnTheListOpensOneOfItsItemsOnlyWithShakeToSelectOn() {
        val controller = startWithItems(mapOf("title" to "The Wall"), mapOf("title" to "Abbey Road"))
        val main = controller.get()
        // One accelerometer event. opened sends it to the sensor listeners and reports whether
        // ItemInfoActivity was the next activity started.
        val shake = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, 30f, 9.8f)).build()
        val opened = {
            shadowOf(main.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(shake)
            shadowOf(main).nextStartedActivity?.component?.className == ItemInfoActivity::class.java.name
        }
        // Shake to Select is off at first, so the shake opens nothing.
        assertFalse(opened())
        settings(main) { switch(it, "Shake to Select").performClick() }
        // The second shake comes after the switch is on and main is paused and resumed, and this
        // time it opens an item.
        controller.pause().resume()
        // The item opened is one of the two in the list, held as workingItem.
        assertTrue(opened() && workingItem["title"] in listOf("The Wall", "Abbey Road"))
    }

    @Test
    fun themesAndTheSwitchTabSettingsReachLaterScreens() {
        val controller = startWithItems(mapOf("title" to "Abbey Road"), mapOf("title" to "Blue Train"))
        controller.get().binding.navView.currentItem = 1 // changed from the Wishlist tab
        settings(controller.get()) { settings ->
            tap(settings, "Themes")
            // Green is picked on the themes screen, and below it Books on the switch tab settings
            // screen.
            tap(open(settings, ThemesActivity::class.java), "Green", R.id.rv_theme)
            tap(settings, "Switch Tab")
            tap(open(settings, SwitchTabSettingsActivity::class.java), "Books", R.id.rv_switch_tab_settings)
        }
        assertTrue(Achievements.isEarned("themes_viewed"))
        // After a pause and resume, the toolbar has the green bar color.
        controller.pause().resume()
        idle()
        val main = controller.get()
        assertEquals(context.getColor(R.color.green_bar), (main.findViewById<Toolbar>(R.id.tb_main).background as ColorDrawable).color)
        // The new screen shows the collection tab, and search filters that list.
        main.findViewById<Toolbar>(R.id.tb_main).menu.findItem(R.id.search).expandActionView()
        // Only Blue Train matches, shown under its B header.
        main.mySearchView.setQuery("blue", false)
        waitUntil("collection searched") { shown(main) == listOf("B", "Blue Train") }
        main.binding.navView.currentItem = 2
        waitUntil("switch tab") { main.supportFragmentManager.fragments.any { it is SwitchFragment && it.isResumed } }
        // Books, picked on the switch tab settings screen, is absent from the list.
        assertEquals(listOf("Comic Books", "Movies", "Music", "Video Games", "Create Custom Collection"), list(main, R.id.rv_switch).flatMap { texts(it) })
    }

    @Test
    fun cellDataDefaultFieldDataAndShownFieldsReachTheirScreens() {
        val main = startWithItems(mapOf("title" to "Abbey Road", "year" to 1969, "signed_by" to "Paul")).get()
        settings(main) { settings ->
            tap(settings, "Customize Cell Data")
            // The second row showing Year is tapped, and the main cell then shows the year under
            // the title.
            editor(settings, CellDataActivity::class.java) { tap(it, "Year", R.id.rv_cell_data, 1) }
            tap(settings, "Default Field Data")
            val defaults = open(settings, DefaultFieldDataActivity::class.java)
            // Tapping Format opens a dialog list. Item 2 in it is Vinyl, which the defaults screen
            // then shows.
            tap(defaults, "Format", R.id.rv_default_field_data)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
            // Turning Signed on makes new items start with signed set to 1.
            list(defaults, R.id.rv_default_field_data).first { texts(it).contains("Signed") }.findViewById<CompoundButton>(R.id.sw_switch).performClick()
            assertTrue(texts(defaults).contains("Vinyl"))
            // Rows reused for other fields (two ratings, as a custom collection may have) change neither field.
            val rv = defaults.findViewById<RecyclerView>(R.id.rv_default_field_data)
            rebind(rv, "Signed", "Pre-Ordered")
            // Two rating rows, with only Cover preset to 5. Rebinding swaps rows between them, and
            // neither value may change.
            rv.adapter = DefaultFieldDataAdapter(listOf("Sound", "Cover").map { DefaultDataRow(EditInfoRowType.RATING_CELL, FieldItem(it, it, "rating")) }, mapOf("Cover" to 5), defaults)
            rebind(rv, "Sound", "Cover")
            tap(settings, "Customize Data Fields")
            // Tapping Signed By hides that field.
            editor(settings, CustomizeDataFieldsActivity::class.java) { tap(it, "Signed By", R.id.rv_customize_data_fields) }
        }
        assertEquals(listOf("A", "Abbey Road", "1969"), shown(main))
        // New items start with the two defaults chosen here and nothing else.
        assertEquals(mapOf("format" to "Vinyl", "signed" to 1), Config.newItem())

        // The hidden field stays hidden on a later start and is gone from the edit screen.
        Config.clearFieldItems()
        // Setup runs again on the cleared field items, as on a later start.
        runBlocking { Config.setupApp(main) }
        // The only item becomes the one the edit screen opens.
        workingItem = CollectionData.getCollection().single().toMutableMap()
        val fields = list(Robolectric.buildActivity(EditInfoActivity::class.java).setup().get(), R.id.edit_info_recycler_view).flatMap { texts(it) }
        assertTrue(fields.contains("Signed") && !fields.contains("Signed By"))
    }
}
