package com.elnedex.music.helper

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.R

/** The item currently being added or edited. */
var workingItem: MutableMap<String, Any?> = mutableMapOf()

/** Null gives the default; anything else its string form. */
fun Any?.asString(default: String = ""): String = this?.toString() ?: default

/** Numbers and numeric strings ("12", "12.0") give an Int; anything else the default. */
fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: default
    else -> default
}

fun Any?.asBool(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> toBool()
    else -> default
}

fun asMap(value: Any?): Map<String, Any?> =
    (value as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()

/** A list of maps; null entries and null values are dropped, anything that is not a list gives an empty list. */
fun Any?.asMapList(): List<Map<String, Any>> = (this as? List<*>)?.mapNotNull { entry ->
    (entry as? Map<*, *>)?.entries?.filter { it.value != null }?.associate { it.key.toString() to it.value!! }
} ?: emptyList()

fun Any?.asStringList(): List<String> = (this as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

fun Boolean.toInt(): Int = if (this) 1 else 0

/** "1", "true" and "yes" (any case) are true; everything else, "null" included, is false. */
fun String.toBool(): Boolean = lowercase() in listOf("1", "true", "yes")

fun Int.toBool(): Boolean = this != 0

fun String.isInt(): Boolean = toIntOrNull() != null

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun RecyclerView.addDivider() {
    addItemDecoration(DividerItemDecorator(ContextCompat.getDrawable(context, R.drawable.divider)!!))
}
