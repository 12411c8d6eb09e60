/*
 * Tests the third bottom tab, which lists collection types and switches between them. It also
 * covers making and re-editing a custom collection, and the Pro tab. switchTab opens that tab and
 * returns one text per row, shows waits for a switch to settle, and icon reads the first tab's
 * icon resource. The custom collection flow goes through the name screen, the fields screen and
 * its type and style screens, then back to main by delivering the started intent. The Pro test
 * sets the user's status from a server reply and from User.isPro, with a logout in between.
 */
package com.elnedex.music

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.customcollection.CustomizeFieldsActivity
import com.elnedex.music.customcollection.FieldTypeActivity
import com.elnedex.music.customcollection.FieldValuesActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.User
import com.elnedex.music.main.MainActivity
import com.elnedex.music.main.MainFragment
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.menu.account.AccountInfoActivity
import com.elnedex.music.pro.ProFragment
import com.elnedex.music.switchtab.CustomTitleActivity
import com.elnedex.music.switchtab.SwitchFragment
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
    /**
     * Before each test the tutorial is marked as shown.
     */
    @Before
    fun seenCoachMarks() = Config.setTutorialShown(true)

    private fun list(a: Activity, id: Int) = rows(a.findViewById<RecyclerView>(id))
    /**
     * A row matches when one of its texts equals the name or begins with it followed by a line
     * break.
     */
    private fun row(a: Activity, id: Int, text: String) = list(a, id).first { texts(it).any { t -> t == text || t.startsWith("$text\n") } }
    private fun tabs(main: MainActivity) = texts(main.binding.navView)
    private fun <T : Activity> open(from: Activity, type: Class<T>, forResult: Boolean = false) = next(from, type, forResult).get()
    /**
     * Reaches the ImageView of the bottom navigation's first item and returns the resource id its
     * drawable was created from.
     */
    private fun icon(main: MainActivity) =
        shadowOf((((main.binding.navView.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable).createdFromResId

    private fun switchTab(main: MainActivity): List<String> {
        main.binding.navView.currentItem = 2
        waitUntil("switch tab") { main.supportFragmentManager.fragments.any { it is SwitchFragment && it.isResumed } }
        // Each row must hold exactly one text, or single throws.
        return list(main, R.id.rv_switch).map { texts(it).single() }
    }

    /**
     * A switch counts as done once the action bar title and Config's display name both give the
     * name and no dialog is showing.
     */
    private fun shows(main: MainActivity, name: String) = waitUntil("$name shown") {
        main.supportActionBar?.title == name && Config.getDisplayName() == name && ShadowDialog.getLatestDialog()?.isShowing != true
    }

    /** On the fields screen: names the field in row [n] and picks its type (and date style) on their screens. */
    private fun field(screen: CustomizeFieldsActivity, n: Int, name: String, type: String, style: String? = null) {
        // Taps the given view in row n, then taps the row showing the text on the screen that
        // opens.
        fun <T : Activity> pick(view: Int, to: Class<T>, list: Int, text: String) {
            list(screen, R.id.rv_custom_fields)[n].findViewById<View>(view).performClick()
            editor(screen, to) { row(it, list, text).performClick() }
        }
        // The field is named first, then given its type and, for a date, its style.
        list(screen, R.id.rv_custom_fields)[n].findViewById<EditText>(R.id.et_field_name).setText(name)
        pick(R.id.tv_field_type, FieldTypeActivity::class.java, R.id.rv_field_type, type)
        style?.let { pick(R.id.tv_field_style, FieldValuesActivity::class.java, R.id.rv_field_style, it) }
    }

    @Test
    fun switchTabListsTheTypesAndSwitchesTheCollection() {
        val main = startWith().get()
        // An item is saved before any switch, and the Music collection holds it when chosen again
        // at the end.
        server("save_item", "item" to mapOf("title" to "Abbey Road"))
        assertEquals(listOf("Books", "Comic Books", "Movies", "Music", "Video Games", "Create Custom Collection"), switchTab(main))
        row(main, R.id.rv_switch, "Movies").performClick()
        shows(main, "Movies")
        // Choosing Movies sets config type movie, selects tab 0 and gives that tab its label and
        // icon.
        assertEquals(listOf("movie", 0, "Movies", R.drawable.ic_movie), listOf(Config.configType, main.binding.navView.currentItem, tabs(main).first(), icon(main)))
        // The Movies database is created and holds nothing.
        assertTrue(context.getDatabasePath("Movies_db").exists() && CollectionData.getCollection().isEmpty())
        switchTab(main)
        row(main, R.id.rv_switch, "Music").performClick()
        shows(main, "Music")
        assertEquals(R.drawable.ic_music, icon(main))
        assertEquals(listOf("Abbey Road"), CollectionData.getCollection().map { it["title"] })
    }

    @Test
    fun aCustomCollectionIsNamedGivenFieldsShownAndEditedAgainFromSettings() {
        val controller = startWith()
        val main = controller.get()
        switchTab(main)
        row(main, R.id.rv_switch, "Create Custom Collection").performClick()
        val title = open(main, CustomTitleActivity::class.java)
        val name = title.findViewById<EditText>(R.id.et_name)
        // "music" is taken by an existing collection, a blank name is refused, and Stamps passes
        // with no error.
        mapOf("music" to "There is already a collection with this name", "  " to "Enter a name for your collection", "Stamps" to null).forEach { (text, error) ->
            name.setText(text)
            title.findViewById<View>(R.id.btn_next).performClick()
            assertEquals(error, name.error)
        }
        val fields = open(title, CustomizeFieldsActivity::class.java)
        fields.onOptionsItemSelected(RoboMenuItem(R.id.save))
        // Saving with no named field is refused with an alert.
        assertTrue(latestDialogTexts().contains("Give at least one field a name."))
        field(fields, 0, "Country", "Country")
        fields.onOptionsItemSelected(RoboMenuItem(R.id.add_field))
        field(fields, 1, "Issued", "Date", "Year")
        fields.onOptionsItemSelected(RoboMenuItem(R.id.save))
        // The intent the fields screen started is handed to main, which then opens Stamps with the
        // custom icon.
        deliver(controller, shadowOf(fields).nextStartedActivity)
        shows(main, "Stamps")
        assertEquals(R.drawable.ic_custom, icon(main))
        // Column names are the lower-case field names, and the view type joins type and style, as
        // in datepickeryear for a Date in style Year.
        assertEquals(listOf("country:countryselect", "issued:datepickeryear"), Config.fieldItems.map { "${it.columnName}:${it.viewType}" })

        // Its settings come from the custom file; its fields open for editing again.
        row(main, R.id.navLV, "Settings").performClick()
        val settings = open(main, SettingsActivity::class.java, true)
        // The custom collection's settings have no Last Name First row.
        assertFalse(list(settings, R.id.settings_recycler_view).flatMap { texts(it) }.contains("Last Name First"))
        row(settings, R.id.settings_recycler_view, "Customize Data Fields").performClick()
        val again = open(settings, CustomizeFieldsActivity::class.java, true)
        // Reopened, each field shows its name, its type and, for the date, its style.
        assertEquals(listOf("Country", "Type: Country", "Issued", "Type: Date", "Date Style: Year"), list(again, R.id.rv_custom_fields).flatMap { texts(it) })
        again.onOptionsItemSelected(RoboMenuItem(R.id.add_field))
        field(again, 2, "Value", "Price")
        again.onOptionsItemSelected(RoboMenuItem(R.id.save))
        // Saving ends the screen with RESULT_OK, and the third field joins the field items.
        waitUntil("saved") { again.isFinishing && shadowOf(again).resultCode == Activity.RESULT_OK }
        assertEquals(listOf("country", "issued", "value"), Config.fieldItems.map { it.columnName })

        // A long press deletes a custom collection (not a built-in one) with its database; the open one is left first.
        switchTab(main)
        // Dialogs are reset so any later dialog can only come from the long presses.
        ShadowDialog.reset()
        row(main, R.id.rv_switch, "Music").performLongClick()
        // Long-pressing a built-in collection opens no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Long-pressing Stamps asks for confirmation. Confirming deletes it, and since it was
        // open, Books, first in the list, is shown instead.
        row(main, R.id.rv_switch, "Stamps").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shows(main, "Books")
        // The database, the custom config and the list row are all gone.
        assertFalse(context.getDatabasePath("Stamps_db").exists() || Config.customConfigs.isNotEmpty() || "Stamps" in switchTab(main))
    }

    @Test
    fun theProTabFollowsTheUsersProStatus() {
        val controller = startWith()
        val main = controller.get()
        // A server reply with pro set to 1 adds the Pro tab.
        User.setFromServer(mapOf("result" to "PASS", "user_id" to User.user_id, "user" to "me@example.com", "purchases" to "{}", "pro" to 1))
        waitUntil("pro tab") { tabs(main).contains("Pro") }
        main.onShowProStatusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        // With the Pro tab there are four tabs, and the Pro screen is at index 3.
        assertEquals(4, main.binding.navView.itemsCount)
        main.binding.navView.currentItem = 3
        waitUntil("pro screen") { main.supportFragmentManager.fragments.any { it is ProFragment && it.isResumed } }
        assertEquals("Pro", main.supportActionBar?.title)

        // Drawer -> Account -> Log Out, the main screen stopped underneath as Android does.
        drawer(main, "Account")
        // Main is paused, saved and stopped before the account screen opens.
        controller.pause().saveInstanceState(Bundle()).stop()
        val account = next(main, AccountInfoActivity::class.java).get()
        account.findViewById<View>(R.id.btn_log_out).performClick()
        returnTo(main, account)
        // Back on main after logout, the Pro tab is gone, leaving three tabs with the first one
        // selected and titled Music.
        controller.restart().resume()
        waitUntil("pro tab gone") { !tabs(main).contains("Pro") && main.binding.navView.itemsCount == 3 && main.binding.navView.currentItem == 0 }
        waitUntil("first tab") { main.supportFragmentManager.fragments.any { it is MainFragment && it.isResumed } }
        assertEquals("Music", main.supportActionBar?.title)

        // A pro user's later start has the tab from the beginning.
        User.isPro = true
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("pro tab at start") { tabs(again).contains("Pro") }
    }
}
