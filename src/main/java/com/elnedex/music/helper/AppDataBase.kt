/*
 * Stores the current collection's items as ItemEntity rows in one "items" table. getInstance
 * derives the file name from the display name on every call, so after the collection changes, the
 * next call closes the old file and opens the new one. ItemDao reads and writes through whichever
 * helper it was given.
 */
package com.elnedex.music.helper

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** One stored item: its JSON and whether it is on the wishlist. */
data class ItemEntity(val itemId: String, val wishlist: Boolean, val jsonString: String)

/** The items of the current collection: one database file per collection, "<display_name>_db" ("/" -> "-"). */
class AppDataBase private constructor(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // item_id as primary key is what lets insert replace an existing item instead of adding a
        // duplicate.
        db.execSQL("CREATE TABLE items (item_id TEXT PRIMARY KEY, wishlist INTEGER NOT NULL, json_string TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun itemDao() = ItemDao(this)

    companion object {
        private var instance: AppDataBase? = null

        /** The open database of the current collection; another collection's is closed first. */
        @Synchronized
        fun getInstance(context: Context): AppDataBase {
            val name = (Config.getDisplayName() + "_db").replace("/", "-")
            // For example, the display name "Rock/Pop" maps to "Rock-Pop_db"; when the name is
            // unchanged, the open instance is returned.
            instance?.takeIf { it.databaseName == name }?.let { return it }
            // Closing first keeps only one collection's database open at a time.
            instance?.close()
            // The application context keeps the held instance from tying up an activity.
            return AppDataBase(context.applicationContext, name).also { instance = it }
        }

        @Synchronized
        fun destroyInstance() {
            instance?.close()
            instance = null
        }
    }
}

class ItemDao(private val helper: SQLiteOpenHelper) {
    /**
     * Wishlist is stored as 0 or 1, and the selection arguments are strings, hence "0" and "1".
     */
    fun getCollection() = query("wishlist = ?", arrayOf("0"))
    fun getWishlist() = query("wishlist = ?", arrayOf("1"))
    fun getAll() = query(null, null)

    private fun query(where: String?, args: Array<String>?): List<ItemEntity> =
        helper.readableDatabase.query("items", arrayOf("item_id", "wishlist", "json_string"), where, args, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) ItemEntity(cursor.getString(0), cursor.getInt(1) == 1, cursor.getString(2)) else null }.toList()
        }

    /** Adds the item or replaces the one with the same item_id. */
    fun insert(entity: ItemEntity) {
        val values = ContentValues().apply {
            put("item_id", entity.itemId)
            put("wishlist", if (entity.wishlist) 1 else 0)
            put("json_string", entity.jsonString)
        }
        // With REPLACE, saving an existing item_id overwrites the whole row, including its
        // wishlist flag.
        helper.writableDatabase.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(itemId: String) {
        helper.writableDatabase.delete("items", "item_id = ?", arrayOf(itemId))
    }

    fun deleteAll() {
        // A null where clause removes every row but keeps the table.
        helper.writableDatabase.delete("items", null, null)
    }
}
