/*
 * Opens each remaining field editor from EditInfoActivity, works it, and checks that the value it
 * hands back lands in workingItem under the field's column. A private content provider answers
 * contact queries with two names for the loaned-to editor. Fields that exist only on other types
 * are reached by switching the collection first, and the drill-down editors are chained three
 * deep, each returning its result to the screen that launched it. The end checks that a rating row
 * rebound to another field writes nothing into the item.
 */
package com.elnedex.music

import android.Manifest
import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.EditInfoRow
import com.elnedex.music.helper.EditInfoRowType
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.workingItem
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.info.EditInfoRecyclerAdapter
import com.elnedex.music.infoeditviews.*
import com.elnedex.music.infoeditviews.drilldown.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** J07: the editors ItemInfoTest leaves out, opened from EditInfoActivity on a type with the field. */
class ItemEditorsTest : AppTest() {
    // Every query returns the same two display names, whatever the uri, projection or selection;
    // writes change nothing and report zero rows.
    private class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(ContactsContract.Contacts.DISPLAY_NAME)).apply { addRow(arrayOf("Ringo")); addRow(arrayOf("George")) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    // The first row whose texts contain the given text is used.
    private fun row(rv: RecyclerView, text: String) = rows(rv).first { texts(it).contains(text) }
    private fun row(e: Activity, name: String) = row((e as EditInfoActivity).binding.editInfoRecyclerView, name)
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    // v holds pairs of picker id and value, so its length must be even; for example
    // R.id.picker_month, 2, R.id.picker_year, 1975 sets two pickers before the positive button
    // commits them.
    private fun pick(e: Activity, name: String, vararg v: Int) {
        row(e, name).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        for (i in v.indices step 2) d.findViewById<NumberPicker>(v[i])!!.value = v[i + 1]
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    // Taps the field's row, which launches its editor for a result, then hands over to the base
    // class's editor to work it and return the result.
    private fun <T : Activity> editor(from: Activity, type: Class<T>, field: String, use: (T) -> Unit = {}) {
        row(from, field).performClick()
        editor(from, type, use)
    }

    @Test
    fun eachEditorReturnsWhatEditInfoStores() {
        // The granted permission and the provider registered under the contacts authority let the
        // loaned-to editor list names from the cursor above.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, Contacts())
        val main = startWith("Music")
        fun open(type: String = "", icon: String = ""): Activity {
            // Switching waits until the config type equals the icon name minus its first three
            // characters, so ic_movie gives movie; with no type the current collection is kept,
            // and a new EditInfoActivity is built over workingItem each time.
            if (type != "") { main.get().switchCollection(type, icon); waitUntil(type) { Config.getConfigType() == icon.drop(3) } }
            return Robolectric.buildActivity(EditInfoActivity::class.java).setup().get()
        }
        // The preset loaned value makes that name show as already checked in the loaned-to editor.
        workingItem = mutableMapOf("loaned" to "Ringo")
        val edit = open()
        editor(edit, MultiLineActivity::class.java, "Notes") { type(it, R.id.the_text_view, "Gatefold") }
        editor(edit, ShortTextViewActivity::class.java, "Discs") { type(it, R.id.et_short_text, "2") }
        editor(edit, TextListActivity::class.java, "Label") { type(it, R.id.et_text_list, "Apple") }
        editor(edit, SingleItemSearchActivity::class.java, "Artist") { type(it, R.id.et_single_item_search, "The Beatles") }
        editor(edit, LoanedToActivity::class.java, "Loaned To") {
            // The names are expected in this order with only the preset one checked; clicking the
            // first row moves the loan to the other name, which the final map expects.
            val names = rows(it.findViewById(R.id.recycler_view)).map { r -> r as CheckBox }
            assertEquals(listOf("George" to false, "Ringo" to true), names.map { c -> c.text.toString() to c.isChecked })
            names[0].performClick()
        }
        pick(edit, "Year", R.id.dialog_number_picker, 1969)
        // Rating and Signed are changed inside their rows with no editor screen; Signed is stored
        // as 1 once clicked.
        row(edit, "Rating").findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        (row(edit, "Signed") as CompoundButton).apply { isPressed = true; performClick() }

        // The first drill-down screen's edit menu opens the second, where a language is picked,
        // and the third takes two formats; each result passes back up the chain before EditInfo
        // stores audio as one language and format map per format.
        editor(open("Movies", "ic_movie"), FirstDrillDownActivity::class.java, "Audio") { first ->
            shadowOf(first).clickMenuItem(R.id.edit)
            editor(first, SecondDrillDownActivity::class.java) { second ->
                row(second.findViewById(R.id.second_drill_down_recycler_view), "English").performClick()
                editor(second, ThirdDrillDownActivity::class.java) { third ->
                    listOf("DTS", "Stereo").forEach { row(third.findViewById(R.id.rv_third_drill_down), it).performClick() }
                }
            }
        }
        // Month value 2 is stored as Mar 1975, so the months count from zero; release month 10 is
        // stored as November.
        pick(open("Comic Books", "ic_comic"), "Cover Date", R.id.picker_month, 2, R.id.picker_year, 1975)
        pick(open("Video Games", "ic_videogame"), "Release Month", R.id.dialog_number_picker, 10)
        // Every edit, across all the type switches, is collected in the single shared workingItem;
        // year is kept as a number and Signed as 1.
        assertEquals(mapOf("notes" to "Gatefold", "discs" to "2", "label" to "Apple", "artist" to "The Beatles", "loaned" to "George",
            "year" to 1969, "rating" to 4f, "signed" to 1, "audio" to listOf("DTS", "Stereo").map { mapOf("language" to "English", "format" to it) },
            "cover_date" to "Mar 1975", "release_month" to "November"), workingItem)

        // A rating row reused for another rating field on scrolling writes nothing into the one it showed.
        val rv = (edit as EditInfoActivity).binding.editInfoRecyclerView
        // Two rating rows replace the adapter, keeping the current listener, so the row showing
        // Sound can be rebound to Cover's position.
        rv.adapter = EditInfoRecyclerAdapter(listOf("Sound", "Cover").map { EditInfoRow(EditInfoRowType.RATING_CELL, FieldItem(it, it, "rating")) }, (rv.adapter as EditInfoRecyclerAdapter).listener)
        workingItem = mutableMapOf("Cover" to 5)
        rebind(rv, "Sound", "Cover")
        // Cover's stored 5 must survive the rebind unchanged.
        assertEquals(mapOf("Cover" to 5), workingItem)
    }
}
