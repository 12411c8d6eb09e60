/*
 * Exercises the item screens end to end against the server replacement: an item's info opened from
 * the collection list, its fields changed through the editor screens, its image slots filled and
 * cleared, and refused saves. Items are put on the server with startWithItems, and the info screen
 * is reached by tapping a list row. Edits go through EditInfoActivity, launched for a result that
 * the info screen then saves. Results meant for MainActivity are read from the intent the
 * finishing info screen starts and delivered as a running main screen would receive them. Checks
 * read the list rows, the server's stored items or workingItem, and the last test calls Format
 * directly.
 */
package com.elnedex.music

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Format
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.AdditionalInfoActivity
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.info.FullSizeImageActivity
import com.elnedex.music.info.ItemInfoActivity
import com.elnedex.music.infoeditviews.*
import com.elnedex.music.infoeditviews.editimage.*
import com.elnedex.music.infoeditviews.multinamesearch.*
import com.elnedex.music.main.MainActivity
import com.yalantis.ucrop.UCropActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Jobs J06-J08: item info, editing, images. Native graphics, so picked and cropped pictures really decode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemInfoTest : AppTest() {
    /**
     * wishlist false keeps the item in the collection rather than the wishlist; genre is a list,
     * so it shows joined.
     */
    private val abbey = mapOf("title" to "Abbey Road", "artist" to "The Beatles", "year" to 1969, "genre" to listOf("Rock", "Pop"), "wishlist" to false)
    /**
     * An image served by the server replacement, used to fill image slots.
     */
    private val png get() = context.getString(R.string.server_url) + "/images/music.png"

    /**
     * Fetches every stored item from timestamp 0 and keys them by title, so a renamed item appears
     * only under its new title; with duplicate titles the last one wins.
     */
    private fun onServer() = (server("get_items", "timestamp" to 0)["items"] as List<Map<String, Any?>>).associateBy { it["title"] }

    /**
     * Counts every dialog shown so far in the test, open or not, that shows this text; the tests
     * wait for counts of 1 and 2 to see each failure exactly once.
     */
    private fun alerts(text: String) = ShadowDialog.getShownDialogs().count { texts(it.window!!.decorView).contains(text) }
    /**
     * Confirms the latest alert and runs the main looper so the work its button starts has
     * finished.
     */
    private fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun shown(rv: RecyclerView) = rows(rv).flatMap { texts(it) }
    /**
     * The first text of each main-list row with more than one text; rows with a single text or
     * none are left out.
     */
    private fun cells(main: ActivityController<MainActivity>) = rows(main.get().findViewById(R.id.rv_collection)).map { texts(it) }.filter { it.size > 1 }.map { it[0] }
    /**
     * Gathers EditTexts depth-first in child order.
     */
    private fun edits(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } } ?: emptyList()
    /**
     * Works on an Activity or a Dialog and pairs fields with strings by position, so extra strings
     * are ignored, extra fields are left alone, and an empty string clears its field.
     */
    private fun type(a: Any, vararg text: String) =
        edits(((a as? Activity)?.window ?: (a as android.app.Dialog).window)!!.decorView).zip(text).forEach { (e, t) -> e.setText(t) }
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { idle() }
    private fun field(edit: EditInfoActivity, name: String) = clickRow(edit.binding.editInfoRecyclerView, name)

    /**
     * Tapping the row makes MainActivity start ItemInfoActivity, which is then built and set up
     * here.
     */
    private fun openInfo(main: ActivityController<MainActivity>, title: String): ItemInfoActivity {
        clickRow(main.get().findViewById(R.id.rv_collection), title)
        return next(main.get(), ItemInfoActivity::class.java).get()
    }


    /**
     * The edit menu starts EditInfoActivity for a result; after use works it, the base class
     * finishes it and hands the result to the info screen.
     */
    private fun edit(info: ItemInfoActivity, use: (EditInfoActivity) -> Unit) {
        shadowOf(info).clickMenuItem(R.id.edit)
        editor(info, EditInfoActivity::class.java, use)
    }

    /**
     * The add button opens EditPersonNameActivity, the names fill its fields in layout order and
     * save-add ends it; the editor is returned so a refused save can be inspected.
     */
    private fun person(multi: Activity, vararg names: String): EditPersonNameActivity {
        shadowOf(multi).clickMenuItem(R.id.btn_add)
        return editor(multi, EditPersonNameActivity::class.java) { type(it, *names); shadowOf(it).clickMenuItem(R.id.btn_save_add) }
    }

    /**
     * The finishing info screen starts an intent for MainActivity whose request extra names the
     * action; in these tests 2013 follows a move and 2011 a delete or a save, and the intent is
     * delivered only after that check.
     */
    private fun backToMain(main: ActivityController<MainActivity>, info: Activity, request: Int) {
        waitUntil("result to main") { info.isFinishing }
        val intent = shadowOf(info).nextStartedActivity
        assertEquals(request, intent.getIntExtra("request", 0))
        deliver(main, intent)
    }

    @Test
    fun tappingARowOpensItsInfoWithFieldsImagesShareMoveAndDelete() {
        // Two items, of which only the first has an image, in slot 1.
        val main = startWithItems(abbey + ("image_url_1" to png), mapOf("title" to "Blue Train", "artist" to "John Coltrane", "wishlist" to false))
        val info = openInfo(main, "Abbey Road")
        val rv = info.findViewById<RecyclerView>(R.id.rv_item_info)
        assertTrue(texts(info).containsAll(listOf("Abbey Road", "Artist", "The Beatles", "Genre", "Rock, Pop")))
        clickRow(rv, "Genre")
        // AdditionalInfo shows a list field one value per line, unlike the comma-joined text on
        // the info screen.
        assertTrue(texts(next(info, AdditionalInfoActivity::class.java).get()).containsAll(listOf("Genre", "Rock\nPop")))
        // Image views are tagged with their slot number and sit in the first row.
        val image = rows(rv)[0].findViewWithTag<View>("1").apply { performClick() }
        val up = next(info, FullSizeImageActivity::class.java).get().apply { shadowOf(this).clickMenuItem(android.R.id.home) }
        // Up closes the full-size image with no dialog left showing.
        assertTrue(up.isFinishing && ShadowDialog.getLatestDialog()?.isShowing != true)
        image.performClick()
        shadowOf(next(info, FullSizeImageActivity::class.java).get()).clickMenuItem(R.id.report)
        // Reporting from the full-size screen must show the Image Reported alert exactly once.
        waitUntil("image reported") { alerts("Image Reported") == 1 }
        shadowOf(info).clickMenuItem(R.id.share)
        // Share starts a chooser, so the shared text sits in the intent wrapped in its
        // EXTRA_INTENT.
        val shared = shadowOf(info).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("Abbey Road\n") && shared.contains("Artist: The Beatles"))

        // The move takes the item out of the list, into the local wishlist and onto the server
        // with wishlist set to true.
        shadowOf(info).clickMenuItem(R.id.move)
        backToMain(main, info, 2013)
        assertEquals(listOf("Blue Train"), cells(main))
        assertEquals(listOf("Abbey Road"), CollectionData.getWishlist().map { it["title"] })
        assertEquals(true, onServer()["Abbey Road"]!!["wishlist"])
        val blue = openInfo(main, "Blue Train")
        // Delete asks first; after yes the item is gone from both the list and the server, leaving
        // only the moved item.
        shadowOf(blue).clickMenuItem(R.id.delete)
        yes()
        backToMain(main, blue, 2011)
        assertEquals(emptyList<String>(), cells(main))
        assertEquals(setOf("Abbey Road"), onServer().keys)
    }

    @Test
    fun editorsChangeTheItemAndBackSavesItOnTheServerAndInTheList() {
        val main = startWithItems(abbey)
        val info = openInfo(main, "Abbey Road")
        // One EditInfo session changes several fields; the info screen saves once its result comes
        // back.
        edit(info) { edit ->
            field(edit, "Title")
            editor(edit, TextViewActivity::class.java) { type(it, "Abbey Road (2019 Mix)") }
            field(edit, "Format")
            // A new format value is added through a dialog and then picked from the list.
            editor(edit, SingleSelectActivity::class.java) { sel ->
                shadowOf(sel).clickMenuItem(R.id.btn_add)
                type(ShadowDialog.getLatestDialog(), "Picture Disc")
                yes()
                clickRow(sel.findViewById(R.id.rv_single_select), "Picture Disc")
            }
            field(edit, "Musicians")
            editor(edit, MultiNameSearchActivity::class.java) { person(it, "John", "", "Lennon"); person(it, "Paul", "", "McCartney") }
            field(edit, "Release Date")
            // Release Date opens a date dialog on the edit screen rather than an editor; month 8
            // is September because DatePicker months count from zero, so it shows as Sep 27, 2019
            // and is stored as 2019-9-27.
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(2019, 8, 27)
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
            idle()
            field(edit, "Estimated Value")
            editor(edit, PriceActivity::class.java) {
                tap(it, R.id.tv_currency_price)
                (ShadowDialog.getLatestDialog() as AlertDialog).listView.apply { performItemClick(null, (0 until count).first { i -> adapter.getItem(i) == "Euro (€)" }, 0) }
                type(it, "19.99")
            }
        }
        val rv = info.findViewById<RecyclerView>(R.id.rv_item_info)
        // Seeing the date shows that the save reached the info list; the price line is taken
        // exactly as shown so the drawer total below can be matched against it.
        waitUntil("saved") { shown(rv).contains("Sep 27, 2019") }
        val euros = shown(rv).single { it.contains("€") && it.contains("19") }
        assertTrue(shown(rv).containsAll(listOf("Abbey Road (2019 Mix)", "Picture Disc", "John Lennon, Paul McCartney")))
        val saved = onServer()["Abbey Road (2019 Mix)"]!!
        // The server keeps the new format, the date without zero padding, and the musicians as
        // maps of name parts.
        assertEquals(listOf("Picture Disc", "2019-9-27", "John"), listOf(saved["format"], saved["release_date"], (saved["musicians"] as List<Map<*, *>>)[0]["first"]))
        info.onBackPressed()
        backToMain(main, info, 2011)
        assertEquals(listOf("Abbey Road (2019 Mix)"), cells(main))
        // The Collection Value entry must show the saved price total followed by the item count.
        drawer(main.get(), "Collection Value")
        waitUntil("euro total") { latestDialogTexts().contains("$euros (1 items)") }
    }

    @Test
    fun imageSlotsTakeWebCroppedCameraAndLibraryPicturesAndASlotIsDeleted() {
        // The same PNG bytes are written for the camera shot and the library pick, so both decode
        // as real pictures.
        val bytes = javaClass.getResourceAsStream("/stubserver/images/music.png")!!.readBytes()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // Slots 1 and 3 start filled; slot 2 is filled in this test and slot 3 is deleted.
        val main = startWithItems(abbey + mapOf("image_url_1" to png, "image_url_3" to png))
        val info = openInfo(main, "Abbey Road")
        // Receives the url extra EditImage is opened with for slot 2, compared later with what the
        // server stores.
        var slot: String? = null
        edit(info) { edit ->
            rows(edit.binding.editInfoRecyclerView)[0].performClick()
            editor(edit, ImageSelectActivity::class.java) { sel ->
                val slots = rows(sel.findViewById(R.id.rv_select_image)).map { it.findViewById<View>(R.id.iv_cover) }
                fun openSlot2() = rows(sel.findViewById(R.id.rv_select_image))[1].findViewById<View>(R.id.iv_cover).performClick()
                slots[1].performClick()
                editor(sel, EditImageActivity::class.java) { image ->
                    var last = image.currentPhotoPath
                    // True only when currentPhotoPath has moved to a non-empty file, and it then
                    // remembers that path, so each source must produce a file of its own.
                    fun newPicture() = (image.currentPhotoPath != last && File(image.currentPhotoPath).length() > 0).also { if (it) last = image.currentPhotoPath }
                    tap(image, R.id.btn_web_search)
                    editor(image, WebImageSearchActivity::class.java) { web ->
                        val rv = web.findViewById<RecyclerView>(R.id.rv_web_image_search)
                        // Web results load in the background; the first result's image is picked.
                        waitUntil("web images") { rows(rv).isNotEmpty() }
                        rows(rv)[0].findViewById<View>(R.id.iv_cover).performClick()
                    }
                    waitUntil("web image", condition = ::newPicture)
                    tap(image, R.id.btn_crop)
                    // The crop screen is only opened and backed out of, yet a new picture file
                    // must still be present afterwards.
                    editor(image, UCropActivity::class.java)
                    assertTrue(newPicture())
                    // The camera itself never runs: the screen already points at a new photo file,
                    // which is filled by hand, and after RESULT_OK it moves on to yet another
                    // file.
                    tap(image, R.id.btn_camera)
                    val shot = shadowOf(image).nextStartedActivityForResult
                    File(image.currentPhotoPath).writeBytes(bytes)
                    assertTrue(newPicture())
                    shadowOf(image).receiveResult(shot.intent, Activity.RESULT_OK, Intent())
                    waitUntil("photo", condition = ::newPicture)
                    tap(image, R.id.btn_photo_library)
                    // The library pick comes back as a file URI in the result data.
                    val picked = Uri.fromFile(File(context.cacheDir, "picked.png").apply { writeBytes(bytes) })
                    shadowOf(image).receiveResult(shadowOf(image).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
                    assertTrue(newPicture())
                    tap(image, R.id.btn_report)
                    waitUntil("reported") { alerts("Image Reported") == 1 }
                }
                openSlot2()
                // Opening slot 2 and cancelling leaves it as it was.
                editor(sel, EditImageActivity::class.java) { shadowOf(it).clickMenuItem(R.id.cancel) }
                // A camera that returns no picture leaves the slot's image in place, also when Edit
                // Image was rebuilt from its saved state while the camera was open.
                for (rebuilt in listOf(false, true)) {
                    openSlot2()
                    // Started by hand so the controller can recreate the screen while the camera
                    // is out.
                    val image = next(sel, EditImageActivity::class.java, forResult = true)
                    slot = image.get().intent.getStringExtra("url")
                    tap(image.get(), R.id.btn_camera)
                    val shot = shadowOf(image.get()).nextStartedActivityForResult
                    val cameraFile = File(image.get().currentPhotoPath)
                    // recreate rebuilds the screen from saved state, and the cancelled result then
                    // goes to the new instance.
                    if (rebuilt) image.recreate()
                    shadowOf(image.get()).receiveResult(shot.intent, Activity.RESULT_CANCELED, null)
                    // Without a rebuild, the empty camera file must be removed when the camera is
                    // cancelled.
                    if (!rebuilt) assertFalse(cameraFile.exists())
                    back(sel, image.get())
                }
                // A long press on slot 3 asks whether to delete it, and yes confirms.
                slots[2].performLongClick()
                yes()
            }
        }
        // A deleted slot is stored on the server as delete; slot 2 holds the url extra EditImage
        // received, which here is a path to a non-empty local file.
        waitUntil("saved") { onServer()["Abbey Road"]!!["image_url_3"] == "delete" }
        assertEquals(slot, onServer()["Abbey Road"]!!["image_url_2"])
        assertTrue(File(slot!!).length() > 0)
        waitUntil("info shows image 2") { rows(info.findViewById(R.id.rv_item_info))[0].findViewWithTag<View>("2").isShown }
        assertFalse(imageCopiesKept()) // web and camera pictures with Save Images Locally off
    }

    @Test
    fun editorsReturnTheShapesEditInfoReadsAndANamelessPersonIsRefused() {
        // Only a started Music collection is needed; EditInfo is built directly over a preset
        // workingItem.
        startWith("Music")
        workingItem = mutableMapOf("tracks" to listOf("Because"), "notes" to "Gatefold")
        val edit = Robolectric.buildActivity(EditInfoActivity::class.java).setup().get()
        field(edit, "Estimated Value")
        editor(edit, PriceActivity::class.java) { type(it, "19.99") }
        field(edit, "Size")
        editor(edit, SegmentActivity::class.java) { type(it, "12") }
        field(edit, "Genre")
        editor(edit, MultiSelectActivity::class.java) { rows(it.findViewById(R.id.rv_multi_select)).first { r -> texts(r) == listOf("Jazz") }.performClick() }
        field(edit, "Country")
        editor(edit, CountrySelectActivity::class.java) { clickRow(it.findViewById(R.id.rv_country_select), "Albania") }
        field(edit, "Tracks")
        editor(edit, MultiItemSearchActivity::class.java) { type(it, "Sun King") }
        field(edit, "Musicians")
        editor(edit, MultiNameSearchActivity::class.java) {
            // A person with no first name is refused with this error and nothing is added, so
            // musicians ends up empty.
            assertEquals("First Name must be filled in", person(it, "", "", "Starr").findViewById<EditText>(R.id.first_name_edit_text).error.toString())
        }
        // A long press on Notes asks whether to clear it; yes stores an empty string.
        rows(edit.binding.editInfoRecyclerView).first { texts(it).contains("Notes") }.performLongClick()
        yes()
        // Values as stored: the price is a locale plus cents, so 19.99 becomes en-US 1999; size
        // gets its unit; the new track is added after the existing one.
        assertEquals(mapOf("estimated_value" to "en-US 1999", "size" to "12 inch", "genre" to listOf("Jazz"), "country" to "Albania",
            "tracks" to listOf("Because", "Sun King"), "musicians" to emptyList<Any>(), "notes" to ""), workingItem)
    }

    @Test
    fun aFailedMoveOrSaveIsShownAndLeavesTheItemAsStored() {
        val main = startWithItems(abbey)
        val info = openInfo(main, "Abbey Road")
        // Once the server replacement is emptied, both the move and the save below are expected to
        // fail with this alert.
        StubServer.reset()
        shadowOf(info).clickMenuItem(R.id.move)
        waitUntil("move refused") { alerts("Your item could not be saved.") == 1 }
        edit(info) { field(it, "Title"); editor(it, TextViewActivity::class.java) { t -> type(t, "Let It Be") } }
        waitUntil("save refused") { alerts("Your item could not be saved.") == 2 }
        // The item stays as stored: workingItem keeps its title and wishlist flag, the info screen
        // stays open, and the list is unchanged.
        assertEquals(listOf("Abbey Road", false), listOf(workingItem["title"], workingItem["wishlist"]))
        assertTrue(!info.isFinishing && shown(info.findViewById(R.id.rv_item_info)).contains("Abbey Road"))
        assertEquals(listOf("Abbey Road"), cells(main))
    }

    @Test
    fun formatShowsEachViewTypeAndReadsTheStoredDates() {
        // Formats a parsed date as year-month-day, or gives null when parsing fails.
        fun day(v: String) = Format.stringToDate(v)?.let { java.text.SimpleDateFormat("yyyy-MM-dd").format(it) }
        // Full timestamps, month and year, and a year alone all parse, falling on the first day
        // where parts are missing; empty and free text give null.
        assertEquals(listOf("2019-09-27", "2019-03-01", "1999-01-01", null, null), listOf("2019-9-27 10:00:00", "Mar 2019", "1999", "", "soon").map(::day))
        // A bare ten-digit number is read as seconds, so 1000000000 becomes 1000000000000 ms.
        assertEquals(1000000000000L, Format.stringToDate("1000000000")?.time)
        val item = mapOf("m" to listOf("Rock", "Pop"), "p" to listOf(mapOf("first" to "John", "last" to "Lennon"), mapOf("first" to "Cher")),
            "c" to "en-US 1999", "dt" to "2019-9-27", "y" to "1969", "z" to 0, "t" to 1, "r" to 3.5)
        // Each label ends with the field's appendText; full asks for the long form.
        fun label(col: String, type: String, full: Boolean = false) = Format.detailLabelString(item, FieldItem(columnName = col, viewType = type, appendText = " x"), full)
        // Lists join with commas, or with new lines in the long form; a name without a last name
        // shows the first alone; en-US 1999 shows as $19.99; a zero year and a text column missing
        // from the item give an empty string; toggle 1 reads Yes and a missing toggle No.
        assertEquals(listOf("Rock, Pop x", "Rock\nPop x", "John Lennon, Cher x", "$19.99 x", "Sep 27, 2019 x", "1969 x", "", "Yes x", "No x", "3.5 x", ""),
            listOf(label("m", "multiselect"), label("m", "multiselectsearch", true), label("p", "multiplenamesearch"), label("c", "currencypicker"),
                label("dt", "datepicker"), label("y", "datepickeryear"), label("z", "datepickeryear"), label("t", "toggle"), label("x", "toggle"), label("r", "rating"), label("x", "text")))
    }
}
