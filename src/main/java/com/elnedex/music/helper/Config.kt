package com.elnedex.music.helper

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.elnedex.music.R
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.paperdb.Paper
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A sort column and direction. In Config.getSort, index 0 is the primary sort and 1 the secondary. */
data class SortOption(val columnName: String, val ascending: Boolean = true) : java.io.Serializable

/** A value kept in Paper's default book under key(); a missing key reads as a fresh default(). */
internal class Stored<T : Any>(private val key: () -> String, private val default: () -> T) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = Paper.book().read<T>(key()) ?: default()
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        Paper.book().write(key(), value)
    }
}

internal fun <T : Any> stored(key: String, default: T) = Stored({ key }, { default })

/**
 * The current collection type (loaded by setupApp) and the app's settings. Settings live in Paper;
 * those of one collection under keys that start with its display name. Members that are also
 * called as getX()/setX() have renamed JVM accessors.
 */
object Config {
    private val mapper = ObjectMapper()
    private fun <T : Any> perCollection(suffix: String, default: () -> T) = Stored({ getDisplayName() + suffix }, default)

    @get:JvmName("displayNameProp") @set:JvmName("displayNameProp")
    var displayName by stored("displayName", "")
    fun getDisplayName() = displayName
    fun setDisplayName(name: String) { displayName = name }

    @get:JvmName("configTypeProp")
    var configType = ""
        private set
    fun getConfigType() = configType

    @get:JvmName("configIdProp")
    var configId = 0
        private set
    fun getConfigId() = configId

    var singularName = ""
        private set
    var pluralName = ""
        private set

    @get:JvmName("freeItemCountProp")
    var freeItemCount = 0
        private set
    fun getFreeItemCount() = freeItemCount

    @get:JvmName("allConfigsProp")
    val allConfigs: MutableList<Map<String, Any?>> = mutableListOf()
    fun getAllConfigs() = allConfigs

    @get:JvmName("fieldItemsProp")
    var fieldItems: List<FieldItem> = emptyList()
        private set
    fun getFieldItems() = fieldItems
    fun clearFieldItems() { fieldItems = emptyList() }

    // Filters: column name -> accepted values ("no_data" for empty), under the keys MainActivity's reset deletes.
    @get:JvmName("filterItemsProp") @set:JvmName("filterItemsProp")
    var filterItems by perCollection<MutableMap<String, ArrayList<String>>>("_main_filter\"") { HashMap() }
    fun getFilterItems() = filterItems
    fun setFilterItems(items: MutableMap<String, ArrayList<String>>) { filterItems = items }

    @get:JvmName("wishlistFilterItemsProp") @set:JvmName("wishlistFilterItemsProp")
    var wishlistFilterItems by perCollection<MutableMap<String, ArrayList<String>>>("_wishlist_filter\"") { HashMap() }
    fun getWishlistFilterItems() = wishlistFilterItems
    fun setWishlistFilterItems(items: MutableMap<String, ArrayList<String>>) { wishlistFilterItems = items }

    @get:JvmName("collectionSearchByProp") @set:JvmName("collectionSearchByProp")
    var collectionSearchBy by perCollection("_search_by") { "title" }
    fun getCollectionSearchBy() = collectionSearchBy

    @get:JvmName("wishlistSearchByProp") @set:JvmName("wishlistSearchByProp")
    var wishlistSearchBy by perCollection("_wishlist_search_by") { "title" }
    fun getWishlistSearchBy() = wishlistSearchBy

    // Catalog (database) search state, reset when the collection is switched.
    var dbSearchBy = "title"
    var dbSortColumn = "title"
    var dbSortAscending = true
    var dbFilterItems: MutableMap<String, ArrayList<String>> = HashMap()
    var dbCellData: Map<Int, FieldItem> = emptyMap()

    // The settings switches are kept under their settings row ids, as SettingsActivity writes them.
    fun settingsToggleStatus(id: String): Boolean = Paper.book().read(id, id == "tab_bar_badges") ?: false
    var showSectionCounts by stored("section_counts", false)
    @get:JvmName("showTabBarBadgesProp") @set:JvmName("showTabBarBadgesProp")
    var showTabBarBadges by stored("tab_bar_badges", true)
    fun getShowTabBarBadges() = showTabBarBadges
    var roundImageCorners by stored("round_image_corners", false)
    var lastNameFirst by stored("last_name_first", false)
    var groupSeries by stored("group_series", false)
    var shakeToSelect by stored("shake_to_select", false)
    var saveImagesLocally by stored("save_images_locally", false)

    var collectionLayout by stored("collectionLayout", "List")
    var currentTheme by stored("currentTheme", "Blue")
    val themeId: Int
        get() = when (currentTheme) {
            "Red" -> R.style.AppTheme_Red
            "Orange" -> R.style.AppTheme_Orange
            "Yellow" -> R.style.AppTheme_Yellow
            "Green" -> R.style.AppTheme_Green
            "Purple" -> R.style.AppTheme_Purple
            "Pink" -> R.style.AppTheme_Pink
            else -> R.style.AppTheme_Blue
        }
    var hiddenSwitchItems by Stored<MutableList<String>>({ "hiddenSwitchItems" }) { ArrayList() }
    var theSetting by stored("theSetting", false)
    var aSetting by stored("aSetting", false)

    fun getTutorialShown(): Boolean = Paper.book().read("tutorialShown", false) ?: false
    fun setTutorialShown(shown: Boolean) { Paper.book().write("tutorialShown", shown) }
    fun getShowCloudSyncDialog(): Boolean = Paper.book().read("showCloudSyncDialog", true) ?: true
    fun setShowCloudSyncDialog(show: Boolean) { Paper.book().write("showCloudSyncDialog", show) }

    fun isOnline() = Network.isOnline()

    private fun sortKey(isWishlist: Boolean) = getDisplayName() + if (isWishlist) "_wishlist_sort\"" else "_sort\""
    fun getSort(isWishlist: Boolean): MutableList<SortOption> =
        Paper.book().read<ArrayList<SortOption>>(sortKey(isWishlist))?.takeIf { it.isNotEmpty() } ?: mutableListOf(SortOption("title"))
    fun setSort(isWishlist: Boolean, sort: List<SortOption>) { Paper.book().write(sortKey(isWishlist), ArrayList(sort)) }

    private fun firstLines() = fieldItems.filter { it.isVisible }.take(3).withIndex().associate { it.index + 1 to it.value }

    /** List cell lines 1 to 3, kept as column names; by default the type's first three fields. */
    var cellData: Map<Int, FieldItem>
        get() {
            val columns = Paper.book().read<HashMap<Int, String>>(getDisplayName() + "_cell_data") ?: return firstLines()
            return columns.mapNotNull { (line, column) -> fieldItems.find { it.columnName == column }?.let { line to it } }.toMap()
        }
        set(value) { Paper.book().write(getDisplayName() + "_cell_data", HashMap(value.mapValues { it.value.columnName })) }

    /** Values a new item starts with, kept as JSON. */
    var defaultFieldData: MutableMap<String, Any?>
        get() = mapper.readValue(Paper.book().read(getDisplayName() + "_default_data", "{}") ?: "{}")
        set(value) { Paper.book().write(getDisplayName() + "_default_data", mapper.writeValueAsString(value)) }

    fun newItem(): MutableMap<String, Any?> = defaultFieldData

    private fun shownKey() = getDisplayName() + "_fields_shown"
    fun setFieldShown(columnName: String, shown: Boolean) {
        val shownFields = Paper.book().read(shownKey(), HashMap<String, Boolean>()) ?: HashMap()
        shownFields[columnName] = shown
        Paper.book().write(shownKey(), shownFields)
        fieldItems.find { it.columnName == columnName }?.shouldShow = shown
    }

    /** The user's own collection types (table_prefix "custom"), kept as JSON. */
    var customConfigs: MutableList<Map<String, Any?>>
        get() = mapper.readValue(Paper.book().read("custom_configs", "[]") ?: "[]")
        set(value) { Paper.book().write("custom_configs", mapper.writeValueAsString(value)) }

    fun saveCustomConfig(config: Map<String, Any?>) {
        val name = config["display_name"].asString()
        customConfigs = (customConfigs.filterNot { it["display_name"].asString() == name } + config).toMutableList()
        allConfigs.removeAll { it["display_name"].asString() == name }
        allConfigs.add(config)
    }

    fun deleteCustomConfig(displayName: String) {
        customConfigs = customConfigs.filterNot { it["display_name"].asString() == displayName }.toMutableList()
        allConfigs.removeAll { it["table_prefix"] == "custom" && it["display_name"].asString() == displayName }
    }

    /** The server keeps items per config type; each custom collection gets a type of its own. */
    internal fun serverConfigType() = if (configType == "custom") "custom_" + getDisplayName() else configType

    /** An empty url or the "delete" marker shows the placeholder; a local path or web URL the image. */
    fun glideLoadImage(url: String, context: Context): RequestBuilder<Drawable> =
        Glide.with(context).load(if (url.isEmpty() || url == "delete") R.drawable.placeholder else url)
            .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
            .diskCacheStrategy(diskCache())

    /** The disk cache choice of every image load: copies only while Save Images Locally is on. */
    fun diskCache() = if (saveImagesLocally) DiskCacheStrategy.AUTOMATIC else DiskCacheStrategy.NONE

    /** The built-in collection types of assets/collection_types.json, keyed by display name. */
    fun getLocalAppConfig(context: Context): Map<String, Any?> {
        val types: List<Map<String, Any?>> = context.assets.open("collection_types.json").use { mapper.readValue(it) }
        return types.associateBy { it["display_name"].asString() }
    }

    /** Fills allConfigs with the built-in types and the custom ones, only while it is empty. */
    suspend fun getAppConfig(activity: Activity) {
        if (allConfigs.isNotEmpty()) return
        val local = withContext(Dispatchers.IO) { getLocalAppConfig(activity) }
        allConfigs.addAll(local.values.map { asMap(it) } + customConfigs)
    }

    /**
     * Loads the current collection type by display name, then its items: from the server since the
     * stored data timestamp when online, and from the database in any case. Works on any dispatcher.
     */
    suspend fun setupApp(activity: Activity, switched: Boolean = false) {
        getAppConfig(activity)
        val config = allConfigs.find { it["display_name"].asString() == getDisplayName() } ?: return
        configType = config["table_prefix"].asString()
        configId = config["id"].asInt()
        singularName = config["singular_name"].asString(getDisplayName())
        pluralName = config["plural_name"].asString(getDisplayName())
        freeItemCount = config["free_trial_scans"].asInt(15)
        val shownFields = Paper.book().read(shownKey(), HashMap<String, Boolean>()) ?: HashMap()
        fieldItems = config["fields"].asMapList().map { map ->
            FieldItem.fromMap(map).apply { shownFields[columnName]?.let { shouldShow = it } }
        }
        dbCellData = firstLines()
        if (switched) {
            dbSearchBy = "title"
            dbSortColumn = "title"
            dbSortAscending = true
            dbFilterItems = HashMap()
        }
        withContext(Dispatchers.IO) {
            if (Network.isOnline()) loadItemsFromServer(activity)
            CollectionData.loadCollection(activity)
        }
    }

    private suspend fun loadItemsFromServer(context: Context) {
        val timeStamp = User.getDataTimeStamp()
        val reply = Network.callServer("https://www.musicshelf.example/mobile/get_items.php",
            mapOf("user_id" to User.user_id, "config_type" to serverConfigType(), "timestamp" to timeStamp))
        if (reply["result"] != "PASS") return
        val dao = AppDataBase.getInstance(context).itemDao()
        // "12345" asks for every item, so the stored ones are replaced.
        if (timeStamp == "12345") dao.deleteAll()
        reply["items"].asMapList().forEach {
            dao.insert(ItemEntity(it["item_id"].asString(), it["wishlist"].asBool(), mapper.writeValueAsString(it)))
        }
        reply["timestamp"].asString().takeIf { it.isNotEmpty() }?.let { User.setDataTimeStamp(it) }
    }
}
