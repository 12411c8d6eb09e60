/*
 * Robolectric tests of adding items from the main screen's add action. Each add goes through the
 * Add Item alert: the positive answer leads to barcode scanning and the negative one to catalog
 * search. For a custom collection, the negative answer goes straight to a blank editor. The search
 * test drives the search-by, sort and filter screens and checks the result order. The scan tests
 * deliver codes as the camera's result. Other tests cover the camera permission, an unreachable
 * server, and the free-item limit of a custom collection.
 */
package com.elnedex.music

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.adding.BarcodeScanActivity
import com.elnedex.music.dbsearch.DatabaseSearchActivity
import com.elnedex.music.dbsearch.DatabaseSearchByActivity
import com.elnedex.music.dbsearch.DatabaseSearchSortActivity
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.User
import com.elnedex.music.helper.workingItem
import com.elnedex.music.inapp.UnlockUnlimitedActivity
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.infoeditviews.TextViewActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.filter.FilterItemSelectActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** J09-J11: adding by catalog search or barcode from the main screen's add action, and its limits. */
class AddTest : AccountSteps() {
    /**
     * A custom collection with a single Title field and free_trial_scans of 15, used where the
     * catalog search is not wanted.
     */
    private val stamps = mapOf("id" to 1001, "table_prefix" to "custom", "display_name" to "Stamps", "free_trial_scans" to 15,
        "fields" to listOf(mapOf("field_name" to "Title", "column_name" to "title", "view_type" to "text")))

    private fun tapAdd(main: ActivityController<MainActivity>) {
        // The add action is taken only once no dialog is showing, so no loading dialog is still
        // open.
        waitUntil("loaded") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        main.get().onOptionsItemSelected(RoboMenuItem(R.id.add))
    }

    /** The add action, then "Does your item have a barcode?" answered. */
    private fun add(main: ActivityController<MainActivity>, barcode: Boolean) {
        tapAdd(main)
        // The Add Item alert's positive button means the item has a barcode, and the negative
        // button means it has none.
        button("Add Item", if (barcode) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
    }

    private fun button(title: String, which: Int) {
        waitForAlert(title)
        alert(title)!!.getButton(which).performClick()
        // Runs the main looper so work posted by the click finishes before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun titles() = CollectionData.getCollection().map { it["title"] }
    /**
     * The first text of each search result row.
     */
    private fun results(search: Activity) = rows(search.findViewById(R.id.rv_db_search)).map { texts(it).first() }

    private fun search(search: Activity, query: String, vararg found: String) {
        // Sets the query and submits it as the keyboard's search key would.
        search.findViewById<EditText>(R.id.et_db_search).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        showing(search, *found)
    }

    /** Waits for a search's answer: these results and no "Searching..." left open. */
    private fun showing(search: Activity, vararg found: String) =
        waitUntil("found ${found.toList()}") { results(search) == found.toList() && ShadowDialog.getLatestDialog()?.isShowing != true }

    /** Saves the new item open in the editor; MainActivity gets 2042 and shows it. */
    private fun save(main: ActivityController<MainActivity>, edit: Activity, title: String) {
        edit.onOptionsItemSelected(RoboMenuItem(R.id.save))
        // Saving ends by starting an activity. The test waits for that intent and delivers it to
        // main itself.
        waitUntil("saved") { shadowOf(edit).peekNextStartedActivity() != null }
        val back = shadowOf(edit).nextStartedActivity
        assertEquals(2042, back.getIntExtra("request", 0))
        deliver(main, back)
        waitUntil("$title in the list") { texts(main.get().findViewById<View>(R.id.rv_collection)).contains(title) }
        ShadowDialog.reset() // CLEAR_TOP has closed the editor and its "Saving..." dialog
    }

    private fun deliverCode(scan: Activity, code: String) {
        val camera = shadowOf(scan).nextStartedActivityForResult
        // Answers the scan screen's pending camera request with RESULT_OK and the code in the scan
        // result extra.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
    }

    private fun fields(edit: Activity) = texts(edit.findViewById<View>(R.id.edit_info_recycler_view))

    @Test
    fun addByCatalogSearchWithSearchBySortAndFilter() {
        val main = startWith("Music")
        add(main, barcode = false)
        val search = nextForResult(main.get(), DatabaseSearchActivity::class.java)
        // A search for blue by the default field finds two titles.
        search(search, "blue", "Blue Train", "Kind of Blue")

        search.findViewById<View>(R.id.tv_search_by).performClick()
        val by = nextForResult(search, DatabaseSearchByActivity::class.java)
        clickRow(by.findViewById(R.id.db_search_by_recycler_view), "Artist")
        returnTo(search, by)
        assertTrue(texts(search).contains("You are searching by \"Artist\"  Change"))
        showing(search) // "blue" asked again by Artist: no artist has it
        // A single letter, searched by Artist, finds all four catalog items.
        search(search, "a", "Abbey Road", "Blue Train", "Kind of Blue", "Rumours")

        search.onOptionsItemSelected(RoboMenuItem(R.id.sort))
        val sort = nextForResult(search, DatabaseSearchSortActivity::class.java)
        val sortRows = sort.findViewById<RecyclerView>(R.id.database_sort_recycler_view)
        // Picks Ascending and Year on the sort screen, and the expected order below is what the
        // stub catalog gives.
        clickRow(sortRows, "Ascending")
        clickRow(sortRows, "Year")
        back(search, sort)
        assertEquals(listOf("Rumours", "Abbey Road", "Kind of Blue", "Blue Train"), results(search))

        search.onOptionsItemSelected(RoboMenuItem(R.id.filter))
        waitForAlert("Filter By")
        // Item 2 of the Filter By list opens the value screen, and choosing Vinyl leaves two
        // results.
        alert("Filter By")!!.listView.performItemClick(null, 2, 0)
        val filter = nextForResult(search, FilterItemSelectActivity::class.java)
        val values = filter.findViewById<RecyclerView>(R.id.rv_filter_select)
        waitUntil("format values") { values.adapter != null }
        clickRow(values, "Vinyl")
        back(search, filter)
        assertEquals(listOf("Rumours", "Abbey Road"), results(search))

        clickRow(search.findViewById(R.id.rv_db_search), "Abbey Road")
        val edit = next(search, EditInfoActivity::class.java).get()
        // The editor opens filled from the chosen catalog row.
        assertTrue(fields(edit).containsAll(listOf("Abbey Road", "The Beatles", "Vinyl")))
        save(main, edit, "Abbey Road")
        assertEquals(listOf("Abbey Road"), titles())
        assertFalse(imageCopiesKept()) // its catalog cover was downloaded with Save Images Locally off
    }

    @Test
    fun cantFindAndCustomCollectionsOpenABlankItem() {
        val main = startWith("Music")
        add(main, barcode = false)
        val search = nextForResult(main.get(), DatabaseSearchActivity::class.java)
        search(search, "zzz")
        // When nothing matches, Can't Find opens an empty editor titled No Barcode.
        search.findViewById<View>(R.id.btn_cant_find).performClick()
        val edit = next(search, EditInfoActivity::class.java).get()
        assertEquals("No Barcode", edit.supportActionBar?.title)
        assertTrue(fields(edit).none { it == "Abbey Road" })
        // A cover that can't be downloaded stops the save with an alert and closes "Saving...".
        workingItem["image_url_1"] = context.getString(R.string.server_url) + "/images/gone.png"
        edit.onOptionsItemSelected(RoboMenuItem(R.id.save))
        waitForAlert("Image Error")
        assertNull(alert("Saving..."))
    }

    @Test
    fun aCustomCollectionOpensABlankItemEachTime() {
        // The custom collection is put in the configs before start, so Stamps can be opened.
        Config.customConfigs = mutableListOf(stamps)
        val main = startWith("Stamps")
        add(main, barcode = false)
        val edit = next(main.get(), EditInfoActivity::class.java).get()
        clickRow(edit.findViewById(R.id.edit_info_recycler_view), "Title")
        val text = nextForResult(edit, TextViewActivity::class.java)
        text.findViewById<EditText>(R.id.tv_title_text_view).setText("Penny Black")
        back(edit, text)
        save(main, edit, "Penny Black")

        // A second add must not carry the saved title into the new blank item.
        add(main, barcode = false)
        val again = next(main.get(), EditInfoActivity::class.java).get()
        assertTrue(fields(again).none { it == "Penny Black" })
    }

    @Test
    fun addByBarcodeSavesEachKnownCodeAndReloadsOnBack() {
        val main = startWith("Music")
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        add(main, barcode = true)
        val scan = nextForResult(main.get(), BarcodeScanActivity::class.java)
        // A known code adds one item, and the shorter code that follows gets Not Found and adds
        // nothing.
        deliverCode(scan, "0710131387818")
        waitUntil("added") { texts(scan).contains("Items added: 1") }
        deliverCode(scan, "0710131387")
        waitForAlert("Not Found")
        scan.onBackPressed()
        assertEquals(listOf("Abbey Road"), titles())
        // The store is cleared before returning, so the title found afterwards must come from the
        // reload on back.
        CollectionData.clearCollection()
        returnTo(main.get(), scan)
        waitUntil("reloaded") { titles() == listOf("Abbey Road") }
    }

    @Test
    fun theCameraIsAskedForAndARefusalPointsToTheSettings() {
        val main = startWith("Music")
        add(main, barcode = true)
        // The first add requests the camera permission and nothing else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main.get()).lastRequestedPermission.requestedPermissions.single())
        // After a denial, the positive button of Need Permission opens the app's details settings.
        main.get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        button("Need Permission", DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)

        // Refused before: straight to the settings dialog, no request.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        add(main, barcode = true)
        button("Need Permission", DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main.get()).nextStartedActivity.action)

        // Once the permission is granted, the result goes on to the scan screen.
        main.get().onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        next(main.get(), BarcodeScanActivity::class.java)
    }

    @Test
    fun anUnreachableServerFailsTheSearchAndTheScanAndBackReloadsNothing() {
        val main = startWith("Music")
        add(main, barcode = false)
        val search = nextForResult(main.get(), DatabaseSearchActivity::class.java)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        add(main, barcode = true)
        val scan = nextForResult(main.get(), BarcodeScanActivity::class.java)
        // Both screens are already open when the server stops, so the search and the scan each
        // fail.
        StubServer.stop()
        search.findViewById<EditText>(R.id.et_db_search).apply { setText("abbey"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitForAlert("Search Failed")
        deliverCode(scan, "0710131387818")
        waitForAlert("The server could not be reached. Please try again later.")
        assertTrue(texts(scan).contains("Items added: 0"))
        // Set after the failures, so only the back step could change it.
        User.setDataTimeStamp("7")
        scan.onBackPressed()
        returnTo(main.get(), scan)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("7", User.getDataTimeStamp()) // a reload would start over from "12345"
    }

    @Test
    fun cloudSyncPromptOncePastHalfTheFreeItemsThenTheUnlockScreenUntilBought() {
        Config.customConfigs = mutableListOf(stamps)
        val main = startWith("Stamps")
        // Eight saved items are past half of the 15 free items, so the next add first offers a
        // backup. Declining still leads on to Add Item.
        saveItems(main, *Array(8) { "Stamp $it" })
        tapAdd(main)
        button("Back Up Your Collection", DialogInterface.BUTTON_NEGATIVE)
        waitForAlert("Add Item")
        alert("Add Item")!!.dismiss()
        // The backup prompt is shown only once.
        tapAdd(main)
        waitForAlert("Add Item")
        assertNull(alert("Back Up Your Collection"))
        alert("Add Item")!!.dismiss()

        // Seven more items make 15, the free limit, so the add action opens the unlock screen
        // instead.
        saveItems(main, *Array(7) { "Stamp ${it + 8}" })
        tapAdd(main)
        next(main.get(), UnlockUnlimitedActivity::class.java)
        // With the custom purchase recorded, the add action shows Add Item again.
        User.purchases = """{"custom":1}"""
        tapAdd(main)
        waitForAlert("Add Item")
    }
}
