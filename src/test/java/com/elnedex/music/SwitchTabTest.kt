package com.elnedex.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.customcollection.CustomizeFieldsActivity
import com.elnedex.music.customcollection.FieldTypeActivity
import com.elnedex.music.customcollection.FieldValuesActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.pro.ProFragment
import com.elnedex.music.switchtab.CustomTitleActivity
import com.elnedex.music.switchtab.SwitchFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class SwitchTabTest : AppTest() {
    @Before
    fun seenCoachMarks() = Config.setTutorialShown(true)

    private fun list(a: Activity, id: Int) = rows(a.findViewById<RecyclerView>(id))
    private fun row(a: Activity, id: Int, text: String) = list(a, id).first { texts(it).any { t -> t == text || t.startsWith("$text\n") } }
    private fun tabs(main: MainActivity) = texts(main.binding.navView)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The Switch tab's rows. */
    private fun switchTab(main: MainActivity): List<String> {
        main.binding.navView.currentItem = 2
        waitUntil("switch tab") { main.supportFragmentManager.fragments.any { it is SwitchFragment && it.isResumed } }
        return list(main, R.id.rv_switch).map { texts(it).single() }
    }

    private fun switchTo(main: MainActivity, name: String) {
        switchTab(main)
        row(main, R.id.rv_switch, name).performClick()
        waitUntil("switched to $name") { main.supportActionBar?.title == name && Config.getDisplayName() == name && ShadowDialog.getLatestDialog()?.isShowing != true }
    }

    private fun icon(main: MainActivity) = shadowOf((((main.binding.navView.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable).createdFromResId

    /** On the fields screen: names the field in row [position], then picks its type (and date style). */
    private fun field(screen: CustomizeFieldsActivity, position: Int, name: String, type: String, style: String? = null) {
        fun pick(view: Int, to: Class<out Activity>, list: Int, text: String) {
            list(screen, R.id.rv_custom_fields)[position].findViewById<View>(view).performClick()
            val started = shadowOf(screen).nextStartedActivityForResult
            val picker = Robolectric.buildActivity(to, started.intent).setup().get()
            row(picker, list, text).performClick()
            shadowOf(screen).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            idle()
        }
        list(screen, R.id.rv_custom_fields)[position].findViewById<EditText>(R.id.et_field_name).setText(name)
        pick(R.id.tv_field_type, FieldTypeActivity::class.java, R.id.rv_field_type, type)
        style?.let { pick(R.id.tv_field_style, FieldValuesActivity::class.java, R.id.rv_field_style, it) }
    }

    @Test
    fun switchTabListsTheShownTypesAndSwitchesTheCollection() {
        val main = startWith().get()
        runBlocking { Network.callServer("save_item.php", mapOf("user_id" to User.user_id, "config_type" to "music", "item" to mapOf("title" to "Abbey Road"))) }
        Config.hiddenSwitchItems = mutableListOf("Books")
        assertEquals(listOf("Comic Books", "Movies", "Music", "Video Games", "Create Custom Collection"), switchTab(main))
        switchTo(main, "Movies")
        assertEquals("movie", Config.configType)
        assertEquals(0, main.binding.navView.currentItem)
        assertEquals("Movies", tabs(main).first())
        assertEquals(R.drawable.ic_movie, icon(main))
        assertTrue(context.getDatabasePath("Movies_db").exists())
        assertTrue(CollectionData.getCollection().isEmpty())
        switchTo(main, "Music")
        assertEquals(R.drawable.ic_music, icon(main))
        assertEquals(listOf("Abbey Road"), CollectionData.getCollection().map { it["title"] })
    }

    @Test
    fun aCustomCollectionIsNamedGivenFieldsShownAndEditedAgainFromSettings() {
        val controller = startWith()
        val main = controller.get()
        switchTab(main)
        row(main, R.id.rv_switch, "Create Custom Collection").performClick()
        val title = Robolectric.buildActivity(CustomTitleActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val name = title.findViewById<EditText>(R.id.et_name)
        mapOf("music" to "There is already a collection with this name", "  " to "Enter a name for your collection").forEach { (text, error) ->
            name.setText(text)
            title.findViewById<View>(R.id.btn_next).performClick()
            assertEquals(error, name.error)
            assertEquals(null, shadowOf(title).nextStartedActivity)
        }
        name.setText("Stamps")
        title.findViewById<View>(R.id.btn_next).performClick()
        val fields = Robolectric.buildActivity(CustomizeFieldsActivity::class.java, shadowOf(title).nextStartedActivity).setup().get()
        field(fields, 0, "Country", "Country")
        fields.onOptionsItemSelected(RoboMenuItem(R.id.add_field))
        field(fields, 1, "Issued", "Date", "Year")
        fields.onOptionsItemSelected(RoboMenuItem(R.id.save))
        val back = shadowOf(fields).nextStartedActivity
        assertEquals(2005, back.getIntExtra("request", 0))
        deliver(controller, back)
        waitUntil("Stamps shown") { main.supportActionBar?.title == "Stamps" && Config.configType == "custom" && ShadowDialog.getLatestDialog()?.isShowing != true }
        assertEquals(R.drawable.ic_custom, icon(main))
        assertEquals(listOf("country:countryselect", "issued:datepickeryear"), Config.fieldItems.map { "${it.columnName}:${it.viewType}" })

        // Settings of a custom collection come from its own file; its fields open for editing again.
        row(main, R.id.navLV, "Settings").performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, started.intent).setup().get()
        assertFalse(list(settings, R.id.settings_recycler_view).flatMap { texts(it) }.contains("Last Name First"))
        row(settings, R.id.settings_recycler_view, "Customize Data Fields").performClick()
        val again = Robolectric.buildActivity(CustomizeFieldsActivity::class.java, shadowOf(settings).nextStartedActivityForResult.intent).setup().get()
        assertEquals("Stamps", again.supportActionBar?.title)
        assertEquals(listOf("Country", "Issued"), list(again, R.id.rv_custom_fields).map { it.findViewById<EditText>(R.id.et_field_name).text.toString() })
        assertEquals("Date Style: Year", texts(list(again, R.id.rv_custom_fields)[1]).last())
        again.onOptionsItemSelected(RoboMenuItem(R.id.add_field))
        field(again, 2, "Value", "Price")
        again.onOptionsItemSelected(RoboMenuItem(R.id.save))
        waitUntil("saved") { again.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals(listOf("country", "issued", "value"), Config.fieldItems.map { it.columnName })
    }

    @Test
    fun aCustomCollectionWithoutFieldNamesIsRefusedAndDeletingTheOpenOneSwitchesAway() {
        val main = startWith().get()
        val fields = Robolectric.buildActivity(CustomizeFieldsActivity::class.java,
            Intent(context, CustomizeFieldsActivity::class.java).putExtra("new_collection", true).putExtra("name", "Coins")).setup().get()
        fields.onOptionsItemSelected(RoboMenuItem(R.id.save))
        assertTrue(latestDialogTexts().contains("Give at least one field a name."))
        field(fields, 0, "Metal", "Text")
        fields.onOptionsItemSelected(RoboMenuItem(R.id.save))
        switchTo(main, "Coins")
        assertTrue(context.getDatabasePath("Coins_db").exists())

        switchTab(main)
        ShadowDialog.reset()
        row(main, R.id.rv_switch, "Music").performLongClick()
        assertEquals(null, ShadowDialog.getLatestDialog())
        row(main, R.id.rv_switch, "Coins").performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("switched away") { Config.getDisplayName() == "Books" && ShadowDialog.getLatestDialog()?.isShowing != true }
        assertFalse(context.getDatabasePath("Coins_db").exists())
        assertFalse(Config.allConfigs.any { it["display_name"] == "Coins" } || Config.customConfigs.any { it["display_name"] == "Coins" })
    }

    @Test
    fun theProTabFollowsTheUsersProStatus() {
        val main = startWith().get()
        assertEquals(3, main.binding.navView.itemsCount)
        User.setFromServer(mapOf("result" to "PASS", "user_id" to User.user_id, "user" to "me@example.com", "purchases" to "{}", "pro" to 1))
        waitUntil("pro tab") { tabs(main).contains("Pro") }
        main.onShowProStatusChanged(true)
        idle()
        assertEquals(4, main.binding.navView.itemsCount)
        main.binding.navView.currentItem = 3
        waitUntil("pro screen") { main.supportFragmentManager.fragments.any { it is ProFragment && it.isResumed } }
        assertEquals("Pro", main.supportActionBar?.title)
        User.logOut()
        waitUntil("pro tab gone") { !tabs(main).contains("Pro") }
        assertEquals(3, main.binding.navView.itemsCount)

        // A later start of a pro user has the tab from the beginning.
        User.isPro = true
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("pro tab at start") { tabs(again).contains("Pro") }
    }
}
