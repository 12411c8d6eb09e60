package com.elnedex.music.helper

import android.content.Context
import io.paperdb.Paper

/** Lists of strings kept on the device (in Paper) under a key. */
object Prefs {
    fun getArrayList(key: String, context: Context): ArrayList<String> = Paper.book().read(key, ArrayList<String>()) ?: ArrayList()

    fun saveArrayList(list: ArrayList<String>, key: String, context: Context) {
        Paper.book().write(key, list)
    }
}
