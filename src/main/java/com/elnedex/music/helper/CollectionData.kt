package com.elnedex.music.helper

import android.app.Activity
import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The items of the current collection and wishlist, and the rows shown for them: filtered by the
 * filters in force, sorted by Config.getSort, under HEADER rows, and narrowed by a search.
 */
object CollectionData {
    private val mapper = ObjectMapper()
    private var collection = listOf<Map<String, Any?>>()
    private var wishlist = listOf<Map<String, Any?>>()
    private var displayItems = listOf<CollectionRow>()
    private var wishlistDisplayItems = listOf<CollectionRow>()
    // The rows before any search, which loadCachedCollection restores.
    private var cachedItems = listOf<CollectionRow>()
    private var cachedWishlistItems = listOf<CollectionRow>()

    /** Which list is active (the Wishlist tab). */
    @get:JvmName("isWishlistProp") @set:JvmName("isWishlistProp")
    var isWishlist = false
    fun isWishlist() = isWishlist

    fun getCollection(): List<Map<String, Any?>> = collection
    fun getWishlist(): List<Map<String, Any?>> = wishlist
    fun getCollectionCount() = collection.size
    fun getDisplayItems() = displayItems
    fun getWishlistDisplayItems() = wishlistDisplayItems

    /** A copy of the stored item, to be edited as workingItem. */
    fun getItem(itemId: String): MutableMap<String, Any?>? =
        (collection + wishlist).find { it["item_id"].asString() == itemId }?.toMutableMap()

    fun clearCollection() {
        collection = emptyList()
        displayItems = emptyList()
        cachedItems = emptyList()
    }

    fun clearWishlist() {
        wishlist = emptyList()
        wishlistDisplayItems = emptyList()
        cachedWishlistItems = emptyList()
    }

    fun loadCachedCollection() {
        displayItems = cachedItems
        wishlistDisplayItems = cachedWishlistItems
    }

    /** Reads both lists from the collection's database and rebuilds their rows. Off the main thread. */
    fun loadCollection(context: Context) {
        val dao = AppDataBase.getInstance(context).itemDao()
        collection = dao.getCollection().map { mapper.readValue<Map<String, Any?>>(it.jsonString) }
        wishlist = dao.getWishlist().map { mapper.readValue<Map<String, Any?>>(it.jsonString) }
        build(false)
        build(true)
    }

    /** Rebuilds one list's rows; only those without a search are kept for loadCachedCollection. */
    private fun build(forWishlist: Boolean, query: String = "") {
        val rows = rows(if (forWishlist) wishlist else collection, forWishlist, query)
        if (forWishlist) {
            wishlistDisplayItems = rows
            if (query.isEmpty()) cachedWishlistItems = rows
        } else {
            displayItems = rows
            if (query.isEmpty()) cachedItems = rows
        }
    }

    /** Each search starts from the whole list, so a deletion (backspace) needs nothing special. */
    suspend fun searchCollection(query: String, backspace: Boolean, context: Context) =
        withContext(Dispatchers.Default) { build(isWishlist, query) }

    suspend fun clearFilters(context: Context, isWishlist: Boolean) = withContext(Dispatchers.IO) {
        if (isWishlist) Config.wishlistFilterItems = HashMap() else Config.filterItems = HashMap()
        build(isWishlist)
    }

    suspend fun applyFilters(isWishlist: Boolean, context: Context) = withContext(Dispatchers.IO) { build(isWishlist) }

    suspend fun updateSortValues(context: Context) = withContext(Dispatchers.IO) {
        build(false)
        build(true)
    }

    suspend fun sortCollection(isWishlist: Boolean, context: Context) = withContext(Dispatchers.IO) { build(isWishlist) }

    suspend fun saveItemToServer(activity: Activity): String = saveItem(workingItem, activity)

    /**
     * Saves a new or changed item on the server, then in the database and the lists; its "wishlist"
     * flag (the active tab when missing) decides the list. "success" or the error shown to the user.
     */
    suspend fun saveItem(item: MutableMap<String, Any?>, activity: Activity): String = withContext(Dispatchers.IO) {
        if (item["wishlist"] == null) item["wishlist"] = isWishlist
        if (item["date_added"].asString().isEmpty()) item["date_added"] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val reply = Network.callServer("https://www.musicshelf.example/mobile/save_item.php",
            mapOf("user_id" to User.user_id, "config_type" to Config.serverConfigType(), "item" to item))
        if (reply["result"] != "PASS") return@withContext failed(reply, "Your item could not be saved.", activity)
        item["item_id"] = reply["item_id"].asString(item["item_id"].asString())
        AppDataBase.getInstance(activity).itemDao()
            .insert(ItemEntity(item["item_id"].asString(), item["wishlist"].asBool(), mapper.writeValueAsString(item)))
        loadCollection(activity)
        "success"
    }

    suspend fun deleteItem(itemId: String, activity: Activity): String = withContext(Dispatchers.IO) {
        val reply = Network.callServer("https://www.musicshelf.example/mobile/delete_item.php",
            mapOf("user_id" to User.user_id, "config_type" to Config.serverConfigType(), "item_id" to itemId))
        if (reply["result"] != "PASS") return@withContext failed(reply, "Your item could not be deleted.", activity)
        AppDataBase.getInstance(activity).itemDao().delete(itemId)
        loadCollection(activity)
        "success"
    }

    private fun failed(reply: Map<String, Any?>, fallback: String, context: Context): String {
        val message = reply["message"].asString(fallback)
        Helper.showSimpleAlert("Error", message, context)
        return message
    }

    private fun rows(items: List<Map<String, Any?>>, forWishlist: Boolean, query: String = ""): List<CollectionRow> {
        val fields = Config.fieldItems
        fun field(column: String) = fields.find { it.columnName == column }
        val filters = if (forWishlist) Config.wishlistFilterItems else Config.filterItems
        val searchBy = (if (forWishlist) Config.wishlistSearchBy else Config.collectionSearchBy).ifEmpty { "title" }
        val comic = Config.getDisplayName() == "Comic Books"
        val shown = items.filter { item ->
            filters.all { (column, accepted) -> filterValues(item, field(column) ?: FieldItem(columnName = column), comic).any { it in accepted } } &&
                (query.isEmpty() || (field(searchBy)?.let { Format.detailLabelString(item, it) } ?: item[searchBy].asString()).contains(query, true))
        }

        val ignoreThe = Config.theSetting
        val ignoreA = Config.aSetting
        val series = Config.groupSeries
        fun strip(text: String) = text.trim().let {
            when {
                ignoreThe && it.startsWith("The ", true) -> it.substring(4)
                ignoreA && it.startsWith("A ", true) -> it.substring(2)
                else -> it
            }
        }
        // With groupSeries, an item of a series sorts by the series name, then by its title.
        fun title(item: Map<String, Any?>): String {
            val seriesName = if (series) strip(item["series"].asString()) else ""
            return if (seriesName.isEmpty()) strip(item["title"].asString()) else seriesName + "\u0000" + strip(item["title"].asString())
        }

        val sort = Config.getSort(forWishlist)
        val sortFields = sort.map { field(it.columnName) }
        val sorted = shown.map { item -> item to sort.mapIndexed { i, option -> sortKey(item, option.columnName, sortFields[i], ::title) } }
            .sortedWith { x, y ->
                sort.indices.map { i -> compareKeys(x.second[i], y.second[i]) * (if (sort[i].ascending) 1 else -1) }.firstOrNull { it != 0 } ?: 0
            }

        // Sections: the first letter of the title, or the value of the primary sort column.
        val primary = sort.first().columnName
        fun header(item: Map<String, Any?>): String =
            if (primary == "title") title(item).firstOrNull()?.takeIf { it.isLetter() }?.uppercase() ?: "#"
            else (sortFields[0]?.let { Format.detailLabelString(item, it) } ?: item[primary].asString()).ifEmpty { "N/A" }
        return sorted.groupBy { header(it.first) }.flatMap { (label, group) ->
            listOf(CollectionRow(RowType.HEADER, headerTitle = label, count = group.size)) +
                group.map { (item, _) -> CollectionRow(RowType.IMAGE_CELL, item["item_id"].asString(), mapper.writeValueAsString(item)) }
        }
    }

    /** Numbers (also amounts and dates) as Double, anything else as lowercase text. */
    private fun sortKey(item: Map<String, Any?>, column: String, field: FieldItem?, title: (Map<String, Any?>) -> String): Any {
        if (column == "title") return title(item).lowercase()
        val value = item[column]
        if (value is Number) return value.toDouble()
        val text = if (field == null || value is String) value.asString() else Format.detailLabelString(item, field)
        val number = when (field?.viewType) {
            "currencypicker" -> text.substringAfter(" ").replace(",", "").toDoubleOrNull()
            "datepicker", "dateadded", "datepickermonthyear" -> Format.stringToDate(text)?.time?.toDouble()
            else -> text.toDoubleOrNull()
        }
        return number ?: text.lowercase()
    }

    // Numbers come before text, so empty values sort last.
    private fun compareKeys(x: Any, y: Any): Int = when {
        x is Double && y is Double -> x.compareTo(y)
        x is Double -> -1
        y is Double -> 1
        else -> (x as String).compareTo(y as String)
    }

    /** The values FilterItemSelectActivity offers for this item's field; "no_data" when there are none. */
    private fun filterValues(item: Map<String, Any?>, field: FieldItem, comic: Boolean): List<String> {
        val value = item[field.columnName]
        val values = when {
            field.viewType == "toggle" -> listOf(if (value.asBool()) "Yes" else "No")
            // FilterItemSelectActivity offers a textwithseg field's segments ("12 inch" -> "inch").
            field.viewType == "textwithseg" -> field.values.filter { value.asString().endsWith(" $it") }
            field.values.isNotEmpty() -> if (value is List<*>) value.asStringList() else listOf(value.asString())
            else -> when (field.viewType) {
                "datepickeryear", "shorttext" ->
                    listOf(if (comic && field.fieldName == "Issue Number") value.asString() else value.asInt().toString())
                "drilldown" -> value.asMapList().map { Format.audioString(it) }
                "dateadded" -> listOf(Format.dateAddedForFilter(value.asString()))
                "multiselectsearch" -> value.asStringList()
                "multiplenamesearch" -> value.asMapList().map { Format.personName(it) }
                else -> listOf(value.asString())
            }
        }.filterNot { it.isBlank() || it == "0" }
        return values.ifEmpty { listOf("no_data") }
    }
}
