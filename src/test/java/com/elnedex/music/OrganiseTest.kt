/*
 * Tests the sort, filter and layout screens end to end. Each test seeds the main list with item
 * maps, opens a screen from the drawer, taps rows in its RecyclerView and returns, then polls
 * until the main list's titles show the expected order or subset. The row helpers work on the view
 * tree: views flattens a row, tap clicks its checkbox or else its first clickable view, and boxes
 * reads checkbox labels. Chosen filter values are read straight from Config.filterItems. The last
 * test builds the value-select screen for each field on its own, applies the filters through
 * CollectionData and reads the display items directly.
 */
package com.elnedex.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.RowType
import com.elnedex.music.main.CollectionRecyclerAdapter
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.LayoutActivity
import com.elnedex.music.menu.filter.FilterActivity
import com.elnedex.music.menu.filter.FilterItemSelectActivity
import com.elnedex.music.menu.sort.SortTypeActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OrganiseTest : AppTest() {
    /**
     * Parses each display item's JSON string back into a map, so the last test can read the titles
     * now shown.
     */
    private val mapper = jacksonObjectMapper()

    /**
     * Builds one seed item. Format may be null, and the filter test shows such an item is kept
     * when the N/A value is selected.
     */
    private fun album(title: String, format: String?, year: Int, wishlist: Boolean = false) =
        mapOf("title" to title, "format" to format, "year" to year, "wishlist" to wishlist)

    /**
     * Six seeds: two Vinyl, two CD, one Cassette and one with no format. Kind of Blue and Giant
     * Steps share 1959, so only a secondary title sort decides their order.
     */
    private val six = arrayOf(album("Abbey Road", "Vinyl", 1969), album("Blue Train", "CD", 1957), album("Kind of Blue", "CD", 1959),
        album("Let It Be", "Vinyl", 1970), album("Giant Steps", "Cassette", 1959), album("Nevermind", null, 1991))

    /**
     * Only rows held by a CellViewHolder count, so letter headers are left out. The first text of
     * each cell is its title, listed in display order.
     */
    private fun cells(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rv_collection).let { rv ->
        rows(rv).filter { rv.getChildViewHolder(it) is CollectionRecyclerAdapter.CellViewHolder }.map { texts(it).first() }
    }

    /**
     * Flattens a view tree depth first, with each parent ahead of its children, so first-match
     * searches find the outermost view.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the first (or last) row showing text: its checkbox if it has one, else its clickable view. */
    private fun tap(rv: RecyclerView, text: String, last: Boolean = false) {
        // With last set, the final matching row is used. The sort screen shows Title in more than
        // one row, and the sort test needs the last one for the secondary sort.
        val row = rows(rv).filter { texts(it).contains(text) }.let { if (last) it.last() else it.first() }
        (views(row).firstOrNull { it is CompoundButton } ?: views(row).first { it.hasOnClickListeners() }).performClick()
    }

    /**
     * With checked false every checkbox label is returned; with true, only the ticked ones.
     */
    private fun boxes(rv: RecyclerView, checked: Boolean = false) =
        rows(rv).flatMap { views(it) }.filterIsInstance<CompoundButton>().filter { !checked || it.isChecked }.map { "${it.text}" }

    private fun <T : Activity> open(from: Activity, type: Class<T>) = next(from, type, forResult = true).get()

    /**
     * Waits for the adapter to be attached, since reading rows before then would find none.
     */
    private fun values(select: FilterItemSelectActivity) =
        select.findViewById<RecyclerView>(R.id.rv_filter_select).also { rv -> waitUntil("filter values") { rv.adapter != null } }

    @Test
    fun sortScreenResortsTheListWithASecondarySort() {
        val main = startWithItems(*six).get()
        drawer(main, "Sort")
        val sort = open(main, SortTypeActivity::class.java)
        val rv = sort.findViewById<RecyclerView>(R.id.rv_sort_type)
        // Year descending with Title as secondary gives 1991, 1970, 1969, then the two 1959 albums
        // in title order (Giant Steps before Kind of Blue), then 1957.
        tap(rv, "Year")
        tap(rv, "Descending")
        tap(rv, "Title", last = true)
        back(main, sort)
        // The list is re-sorted only after returning to main, not at once, so the test polls.
        waitUntil("sorted") { cells(main) == listOf("Nevermind", "Let It Be", "Abbey Road", "Giant Steps", "Kind of Blue", "Blue Train") }
        assertTrue(Achievements.isEarned("used_secondary_sort"))
    }

    @Test
    fun filterScreenNarrowsTheListAndTheBannerLinkClearsIt() {
        val main = startWithItems(*six).get()
        drawer(main, "Filter")
        val filter = open(main, FilterActivity::class.java)
        val fields = filter.findViewById<RecyclerView>(R.id.rv_filter)
        tap(fields, "Format")
        val select = open(filter, FilterItemSelectActivity::class.java)
        val values = values(select)
        // Digital and 8-Track are offered though no seed has them, so this list holds the field's
        // known formats, not only those in use. The N/A row carries its explanation as a second
        // text.
        assertEquals(listOf("Select All", "Deselect All", "N/A", context.getString(R.string.filter_item_select_na_message),
            "CD", "Vinyl", "Cassette", "Digital", "8-Track"), rows(values).flatMap { texts(it) })
        tap(values, "Select All")
        // Six ticked boxes: N/A plus the five formats.
        assertEquals(6, boxes(values, true).size)
        tap(values, "Deselect All")
        assertEquals(emptyList<String>(), boxes(values, true))
        // Each tap toggles one box. With CD, Vinyl and N/A kept, only the Cassette album drops
        // out, while the album with no format stays.
        listOf("CD", "Vinyl", "N/A").forEach { tap(values, it) }
        back(filter, select)
        // The Format row on the filter screen now reports 3 chosen values as its second text.
        assertEquals(listOf("Format", "3"), texts(rows(fields).first { texts(it).contains("Format") }))
        back(main, filter)
        waitUntil("filtered") { cells(main) == listOf("Abbey Road", "Blue Train", "Kind of Blue", "Let It Be", "Nevermind") }
        assertTrue(Achievements.isEarned("used_filter"))

        val banner = main.binding.tvFilterSet
        // The banner's text must hold exactly one ClickableSpan, or single throws. Clicking it
        // clears every filter, so all six items return and the banner hides.
        assertEquals(View.VISIBLE, banner.visibility)
        (banner.text as Spanned).getSpans(0, banner.text.length, ClickableSpan::class.java).single().onClick(banner)
        waitUntil("filters cleared") { cells(main).size == 6 && banner.visibility == View.GONE }
        assertTrue(Config.filterItems.isEmpty())
    }

    @Test
    fun onTheWishlistTabLayoutAndFilterActOnTheWishlist() {
        // Two wishlist items join the six, each in a year that none of the six have.
        val main = startWithItems(*six, album("Wish A", "CD", 2001, true), album("Wish B", "Vinyl", 2002, true)).get()
        // Index 1 of the bottom navigation is the wishlist tab.
        main.binding.navView.currentItem = 1
        waitUntil("wishlist tab") { cells(main) == listOf("Wish A", "Wish B") }
        drawer(main, "Layout")
        val layout = open(main, LayoutActivity::class.java)
        tap(layout.findViewById(R.id.layout_recycler_view), "Grid")
        back(main, layout)
        assertTrue(main.findViewById<RecyclerView>(R.id.rv_collection).layoutManager is GridLayoutManager)

        drawer(main, "Filter")
        val filter = open(main, FilterActivity::class.java)
        tap(filter.findViewById(R.id.rv_filter), "Year")
        val select = open(filter, FilterItemSelectActivity::class.java)
        val values = values(select)
        // Only the wishlist's years are offered, plus N/A, so the values come from the items on
        // the tab in view.
        assertEquals(listOf("N/A", "2001", "2002"), boxes(values))
        tap(values, "2002")
        back(filter, select)
        back(main, filter)
        waitUntil("wishlist filtered") { cells(main) == listOf("Wish B") && main.binding.tvFilterSet.visibility == View.VISIBLE }
        // The wishlist filter shows its banner yet leaves Config.filterItems empty.
        assertTrue(Config.filterItems.isEmpty())
    }

    @Test
    fun moreThan25ValuesGetLetterSectionsAndAnIndex() {
        val letters = ('A'..'Z').map { "$it" }
        // Twenty-six titles start with a letter and one starts with a digit, 27 values in all,
        // which is over the 25 named in the test.
        val main = startWithItems(*(letters.map { "$it Side" } + "7 Rings").map { mapOf("title" to it, "wishlist" to false) }.toTypedArray()).get()
        drawer(main, "Filter")
        val filter = open(main, FilterActivity::class.java)
        tap(filter.findViewById(R.id.rv_filter), "Title")
        val select = open(filter, FilterItemSelectActivity::class.java)
        val values = values(select)
        val shown = rows(values).flatMap { texts(it) }
        // drop(4) skips Select All, Deselect All, N/A and its message. The digit title sits under
        // a "#" header, ahead of the letter sections.
        assertEquals(listOf("#", "7 Rings", "A", "A Side", "B", "B Side"), shown.drop(4).take(6))
        // Idles the main looper so the side index is filled before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("#") + letters, texts(select.findViewById<View>(R.id.ib_filter_select)))
        // Select All checks the value rows alone: no header, letter or label becomes a filter value.
        tap(values, "Select All")
        back(filter, select)
        // N/A is stored as "no_data" and listed first. Section headers and labels are not stored.
        assertEquals(listOf("no_data", "7 Rings") + letters.map { "$it Side" }, Config.filterItems["title"])
    }

    @Test
    fun theValuesOfferedForEachKindOfFieldAreTheOnesThatFilter() {
        // The third item has only a title, so it falls under N/A in each column that offers one.
        val main = startWithItems(
            mapOf("title" to "One", "size" to "12 inch", "musicians" to listOf(mapOf("first" to "Ringo", "last" to "Starr")), "signed" to true,
                "year" to 1969, "date_added" to "2024-03-05 10:00:00", "wishlist" to false),
            mapOf("title" to "Two", "size" to "30 cm", "musicians" to listOf(mapOf("first" to "Paul", "last" to "McCartney")), "year" to 1970, "wishlist" to false),
            mapOf("title" to "Three", "wishlist" to false)).get()
        // Reads the titles now in CollectionData's display items, leaving out header rows.
        fun titles() = CollectionData.getDisplayItems().filter { it.rowType != RowType.HEADER }.map { mapper.readValue<Map<String, Any?>>(it.jsonString)["title"] }
        // column, offered values, the one picked, the titles then shown
        listOf(
            listOf("size", listOf("N/A", "inch", "cm"), "inch", listOf("One")),
            listOf("musicians", listOf("N/A", "Paul McCartney", "Ringo Starr"), "Ringo Starr", listOf("One")),
            listOf("signed", listOf("N/A", "Yes", "No"), "No", listOf("Three", "Two")),
            listOf("year", listOf("N/A", "1969", "1970"), "N/A", listOf("Three")),
            listOf("date_added", listOf("Mar 5, 2024"), "Mar 5, 2024", listOf("One"))
        ).forEach { (column, offered, picked, shown) ->
            val field = Config.fieldItems.first { it.columnName == column }
            // The select screen is built directly for each field, with the FieldItem passed as the
            // fieldItem extra, so the main screen's flow plays no part.
            val select = Robolectric.buildActivity(FilterItemSelectActivity::class.java,
                Intent(context, FilterItemSelectActivity::class.java).putExtra("fieldItem", field).putExtra("fromActivity", 2046)).setup().get()
            val values = values(select)
            // Size values are offered by unit alone, so "12 inch" and "30 cm" become inch and cm.
            // Musicians are joined as first then last name. Signed is Yes or No, and an item
            // without it counts as No. date_added is offered only as its formatted date, with no
            // N/A row.
            assertEquals("$column", offered, boxes(values))
            tap(values, picked as String)
            // Going back stores the picked value in Config.filterItems.
            select.onBackPressed()
            // Filters are applied inside runBlocking, so the display items are settled before
            // titles reads them.
            runBlocking { CollectionData.applyFilters(false, main) }
            assertEquals("$column", shown, titles())
            // Resets the filters so each row of the table starts from the whole collection.
            Config.filterItems = HashMap()
        }
    }
}
