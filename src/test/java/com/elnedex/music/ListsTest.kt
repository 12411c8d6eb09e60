/*
 * Tests the main collection screen through Robolectric: which rows, section headers, count badges
 * and layouts appear, and how the wishlist tab, search, reload, offline start and the sync banner
 * behave. Most tests seed items with startWithItems or putItems and then drive MainActivity,
 * polling with waitUntil until the asynchronous list rebuild settles. The pick helper covers
 * screens that MainActivity opens for a result, and hands that result back before the test goes
 * on. The last test skips the UI: it fills the item database directly and checks CollectionData's
 * sorting, grouping, filtering and search on the rows it produces.
 */
package com.elnedex.music

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.ItemEntity
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.SortOption
import com.elnedex.music.helper.User
import com.elnedex.music.main.CollectionRecyclerAdapter
import com.elnedex.music.main.CollectionSearchByActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.LayoutActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ListsTest : AppTest() {
    private val mapper = jacksonObjectMapper()
    /**
     * Fixtures: abbey and blue belong to the collection and kind to the wishlist; kind has no
     * year, and only abbey has a quantity.
     */
    private val abbey = mapOf("title" to "Abbey Road", "artist" to "The Beatles", "format" to "Vinyl", "year" to 1969, "quantity" to 3, "wishlist" to false)
    private val blue = mapOf("title" to "Blue Train", "artist" to "John Coltrane", "format" to "CD", "year" to 1957, "wishlist" to false)
    private val kind = mapOf("title" to "Kind of Blue", "artist" to "Miles Davis", "format" to "CD", "wishlist" to true)

    /**
     * Saves each map with the server's save_item call and returns the item_id of each reply in
     * argument order, so destructuring takes the first one.
     */
    private fun putItems(vararg items: Map<String, Any?>) = items.map { server("save_item", "item" to it)["item_id"].toString() }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.rv_collection)
    /**
     * Texts of every visible row, section headers included, with one list per row.
     */
    private fun shown(main: MainActivity) = rows(list(main)).map { texts(it) }
    /**
     * Keeps only rows bound to a CellViewHolder, which leaves out the section headers, and takes
     * each row's first text, the title in these tests.
     */
    private fun cells(main: MainActivity) = list(main).let { rv -> rows(rv).filter { rv.getChildViewHolder(it) is CollectionRecyclerAdapter.CellViewHolder }.map { texts(it).first() } }
    /**
     * The nav view's texts, where count badges appear between the tab labels.
     */
    private fun badges(main: MainActivity) = texts(main.binding.navView)

    /** On the screen MainActivity started last for a result, taps a row and hands the result back. */
    private fun <T : Activity> pick(main: MainActivity, screen: Class<T>, list: Int, row: String) {
        // Robolectric removes this launch from its queue, so each pick handles exactly one launch
        // for a result.
        val started = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(screen, started.intent).setup().get()
        clickRow(activity.findViewById(list), row)
        assertTrue(activity.isFinishing)
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        // Idles the main looper so MainActivity has handled the result before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun collectionListShowsItemsWithBadgesSectionsAndLayouts() {
        Config.setDisplayName("Music")
        // Slots 1 to 3 hold title, year and artist: the list layout shows the first two, Grid only
        // the title and Extended List all three, as the checks below show.
        Config.cellData = mapOf(1 to FieldItem(columnName = "title"), 2 to FieldItem(columnName = "year"), 3 to FieldItem(columnName = "artist"))
        Config.showSectionCounts = true
        val main = startWithItems(abbey, blue, kind).get()
        // kind is on the wishlist, so two sections remain, each headed by its letter and, with
        // section counts on, a count of 1.
        assertEquals(listOf(listOf("A", "1"), listOf("Abbey Road", "1969"), listOf("B", "1"), listOf("Blue Train", "1957")), shown(main))
        // The collection badge is 4: abbey's quantity 3 plus 1 for blue. The wishlist badge is 1.
        assertEquals(listOf("4", "Music", "1", "Wishlist", "Switch"), badges(main))
        assertEquals(View.GONE, main.binding.tvNoSync.visibility)

        drawer(main, "Layout")
        pick(main, LayoutActivity::class.java, R.id.layout_recycler_view, "Grid")
        assertTrue(list(main).layoutManager is GridLayoutManager)
        // Index 1 is the first cell, because index 0 is the "A" header.
        assertEquals(listOf("Abbey Road"), shown(main)[1])
        drawer(main, "Layout")
        pick(main, LayoutActivity::class.java, R.id.layout_recycler_view, "Extended List")
        assertEquals(listOf("Abbey Road", "1969", "The Beatles"), shown(main)[1])
    }

    @Test
    fun wishlistTabShowsTheWishlistItems() {
        val main = startWithItems(abbey, blue, kind).get()
        main.binding.navView.currentItem = 1
        // The wait covers both the toolbar title change and the list rebuild for the wishlist.
        waitUntil("wishlist tab") { main.supportActionBar?.title == "Wishlist" && cells(main) == listOf("Kind of Blue") }
        assertEquals(listOf(listOf("K"), listOf("Kind of Blue", "Miles Davis")), shown(main))
        // Switching tabs leaves both badge counts unchanged.
        assertEquals(listOf("4", "Music", "1", "Wishlist", "Switch"), badges(main))
    }

    @Test
    fun searchFiltersByTheSearchByFieldAsTyped() {
        val main = startWithItems(abbey, blue, kind).get()
        val searchItem = main.findViewById<Toolbar>(R.id.tb_main).menu.findItem(R.id.search)
        searchItem.expandActionView()
        val line = main.binding.tvSearchBy
        assertEquals(View.VISIBLE, line.visibility)
        // By default the line names Title as the search-by field, followed by a clickable Change.
        assertEquals("You are searching by \"Title\"  Change", line.text.toString())
        fun search(query: String, vararg titles: String) {
            main.mySearchView.setQuery(query, false)
            // A dialog can be showing while a search runs, so the wait also requires it to be
            // closed.
            waitUntil("search '$query'") { cells(main) == titles.toList() && ShadowDialog.getLatestDialog()?.isShowing != true }
        }
        search("blu", "Blue Train")
        search("blux")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_empty).visibility)
        search("blu", "Blue Train")
        // An empty query brings back the whole collection.
        search("", "Abbey Road", "Blue Train")
        // "coltr" matches only an artist, so a title search finds nothing.
        search("coltr")

        // Search By (2025) runs the query again by the new field.
        (line.text as Spanned).getSpans(0, line.text.length, ClickableSpan::class.java).single().onClick(line)
        // Choosing Artist runs the query "coltr" that is still typed in.
        pick(main, CollectionSearchByActivity::class.java, R.id.rv_collection_search_by, "Artist")
        assertEquals("You are searching by \"Artist\"  Change", line.text.toString())
        waitUntil("search by artist") { cells(main) == listOf("Blue Train") }
        // Collapsing the search view restores the full list and hides the search-by line.
        searchItem.collapseActionView()
        waitUntil("list restored") { cells(main) == listOf("Abbey Road", "Blue Train") }
        assertEquals(View.GONE, line.visibility)
    }

    @Test
    fun reloadFromTheDrawerFetchesEveryItemAgain() {
        val main = startWith("Music").get()
        // The items are saved on the server after MainActivity has started, so only a reload can
        // show them.
        val (abbeyId) = putItems(abbey, blue)
        Config.setSort(false, listOf(SortOption("year")))
        drawer(main, "Reload Collection")
        waitUntil("reloaded") { cells(main) == listOf("Abbey Road", "Blue Train") && ShadowDialog.getLatestDialog()?.isShowing != true }
        // The reload set the sort back from year to title.
        assertEquals(listOf(SortOption("title")), Config.getSort(false))
        // This item is removed on the server only, so it leaves the list at the next reload.
        server("delete_item", "item_id" to abbeyId)
        drawer(main, "Reload Collection")
        waitUntil("deleted item gone") { cells(main) == listOf("Blue Train") }
    }

    @Test
    fun offlineTheListComesFromTheDatabaseAndReloadKeepsEverything() {
        startWithItems(abbey, blue, kind)
        // Giant Steps exists only on the server and was never loaded into the database.
        putItems(mapOf("title" to "Giant Steps", "wishlist" to false))
        goOffline()
        // Clearing the in-memory lists makes the new MainActivity read the database; it finds
        // neither Giant Steps nor the wishlist item kind among the cells.
        CollectionData.clearCollection()
        CollectionData.clearWishlist()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("list from the database") { cells(main) == listOf("Abbey Road", "Blue Train") }
        assertTrue(latestDialogTexts().contains("No Internet Connection"))
        Config.setSort(false, listOf(SortOption("year")))
        // Forgets earlier dialogs, so the next wait sees only the alert raised by the reload.
        ShadowDialog.reset()
        drawer(main, "Reload Collection")
        waitUntil("offline alert") { latestDialogTexts().contains("No Internet Connection") }
        // Offline, the reload changes neither the sort nor the list.
        assertEquals(listOf(SortOption("year")), Config.getSort(false))
        assertEquals(listOf("Abbey Road", "Blue Train"), cells(main))
    }

    @Test
    fun syncBannerAndAchievementPastHalfTheFreeItemsWhenNotLoggedIn() {
        // With 25 items the banner stays hidden and the saved_25_items achievement is earned.
        val main = startWithItems(*(1..25).map { mapOf("title" to "Item $it", "wishlist" to false) }.toTypedArray()).get()
        assertEquals(View.GONE, main.binding.tvNoSync.visibility)
        assertTrue(Achievements.isEarned("saved_25_items"))
        putItems(mapOf("title" to "Item 26", "wishlist" to false))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A new MainActivity with 26 items shows the sync banner.
        waitUntil("26 items") { CollectionData.getCollectionCount() == 26 && again.binding.tvNoSync.visibility == View.VISIBLE }
        User.setUser("someone@example.com")
        Config.showTabBarBadges = false
        // Once logged in the banner is hidden; with tab badges off, only the tab labels remain.
        again.reloadRecyclerView()
        assertEquals(View.GONE, again.binding.tvNoSync.visibility)
        assertEquals(listOf("Music", "Wishlist", "Switch"), badges(again))
    }

    @Test
    fun rowsAreFilteredSortedGroupedAndSearched() {
        // A plain Activity gives setupApp and the database a context without the loading that
        // MainActivity starts.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Config.setDisplayName("Music")
        runBlocking { Config.setupApp(activity) }
        val dao = AppDataBase.getInstance(activity).itemDao()
        // Rows go straight into the DAO: the item_id as key, the wishlist flag, and the whole map
        // as JSON.
        listOf(
            mapOf("item_id" to "1", "title" to "The Wall", "year" to 1979, "format" to "CD", "genre" to listOf("Rock")),
            mapOf("item_id" to "2", "title" to "abbey Road", "year" to 1969, "format" to "Vinyl", "genre" to listOf("Rock")),
            mapOf("item_id" to "3", "title" to "1999", "format" to "CD", "genre" to listOf("Pop")),
            mapOf("item_id" to "4", "title" to "Blue Train", "year" to 1957, "format" to "Vinyl", "genre" to listOf("Jazz", "Bop")),
            mapOf("item_id" to "5", "title" to "Wish", "wishlist" to true)
        ).forEach { dao.insert(ItemEntity(it["item_id"].toString(), it["wishlist"] == true, mapper.writeValueAsString(it))) }
        CollectionData.loadCollection(activity)
        fun rows(wishlist: Boolean = false) = (if (wishlist) CollectionData.getWishlistDisplayItems() else CollectionData.getDisplayItems())
            .map { if (it.rowType == RowType.HEADER) "${it.headerTitle}:${it.count}" else mapper.readValue<Map<String, Any?>>(it.jsonString)["title"] }
        // Titles sort and group without regard to case ("abbey Road" under A), a title that starts
        // with a digit falls under "#", and the wishlist item is left out.
        assertEquals(listOf("#:1", "1999", "A:1", "abbey Road", "B:1", "Blue Train", "T:1", "The Wall"), rows())

        Config.theSetting = true
        // With theSetting on, the recomputed sort values put "The Wall" under W, which moves it to
        // the end.
        runBlocking { CollectionData.updateSortValues(activity) }
        assertEquals(listOf("W:1", "The Wall"), rows().takeLast(2))
        Config.setSort(false, listOf(SortOption("format"), SortOption("title", false)))
        runBlocking { CollectionData.sortCollection(false, activity) }
        // Items group by format, and titles run in descending order within each group.
        assertEquals(listOf("CD:2", "The Wall", "1999", "Vinyl:2", "Blue Train", "abbey Road"), rows())
        Config.setSort(false, listOf(SortOption("year")))
        runBlocking { CollectionData.sortCollection(false, activity) }
        // An item with no year sorts last, under an N/A header.
        assertEquals(listOf("1957:1", "Blue Train", "1969:1", "abbey Road", "1979:1", "The Wall", "N/A:1", "1999"), rows())

        Config.filterItems = hashMapOf("genre" to arrayListOf("Rock"), "format" to arrayListOf("CD"))
        runBlocking { CollectionData.applyFilters(false, activity) }
        // An item must match both keys: abbey Road is Rock but Vinyl, so only The Wall remains.
        assertEquals(listOf("1979:1", "The Wall"), rows())
        // "no_data" selects the items that lack the field, here the one without a year.
        Config.filterItems = hashMapOf("year" to arrayListOf("no_data"))
        runBlocking { CollectionData.applyFilters(false, activity) }
        assertEquals(listOf("N/A:1", "1999"), rows())
        runBlocking { CollectionData.clearFilters(activity, false) }

        // The search finds a substring regardless of case, even one that spans a space.
        runBlocking { CollectionData.searchCollection("EY R", false, activity) }
        assertEquals(listOf("1969:1", "abbey Road"), rows())
        Config.collectionSearchBy = "genre"
        // Searching by genre matches an element of the genre list.
        runBlocking { CollectionData.searchCollection("bop", false, activity) }
        assertEquals(listOf("1957:1", "Blue Train"), rows())
        CollectionData.loadCachedCollection()
        // The cache brings back the full list: 4 headers plus 4 items make 8 rows.
        assertEquals(8, rows().size)
        CollectionData.isWishlist = true
        runBlocking { CollectionData.searchCollection("wis", false, activity) }
        assertEquals(listOf("W:1", "Wish"), rows(true))
        // Searches on the wishlist use the wishlist only, so "bop" finds nothing there and the
        // collection keeps its 8 rows.
        runBlocking { CollectionData.searchCollection("bop", false, activity) }
        assertEquals(emptyList<Any>(), rows(true))
        assertEquals(8, rows().size)
    }
}
