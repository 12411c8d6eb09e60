package com.elnedex.music.helper

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Display text for stored field values, in the forms the editors write them. */
object Format {

    /** The column's value in item as text for field.viewType; full (the detail screen) puts list entries on their own lines. */
    fun detailLabelString(item: Map<String, Any?>, field: FieldItem, full: Boolean = false): String {
        val value = item[field.columnName]
        val separator = if (full) "\n" else ", "
        val text = when (field.viewType) {
            "multiselect", "multiselectsearch" -> value.asStringList().joinToString(separator)
            "multiplenamesearch" -> value.asMapList().joinToString(separator) { personName(it) }
            "drilldown" -> value.asMapList().joinToString(separator) { audioString(it) }
            "currencypicker" -> currencyString(value.asString())
            "datepicker", "dateadded" -> dateString(value.asString())
            "datepickeryear" -> value.asInt().let { if (it == 0) "" else it.toString() }
            "toggle" -> if (value.asBool()) "Yes" else "No"
            "rating" -> value.asString().toFloatOrNull()?.takeIf { it > 0f }?.let { DecimalFormat("0.#").format(it) } ?: ""
            else -> value.asString()
        }
        return if (text.isEmpty()) "" else "$text${field.appendText}"
    }

    /** A database search section header: the sort column's value formatted like its field. */
    fun headerLabel(headerTitle: String, field: FieldItem?): String {
        val label = if (field == null) headerTitle else detailLabelString(mapOf(field.columnName to headerTitle), field)
        return label.ifEmpty { "N/A" }
    }

    /** "First Middle Last", or "Last, First Middle" with the last-name-first setting. */
    fun personName(person: Map<String, Any?>): String {
        val first = listOf(person["first"].asString(), person["middle"].asString()).filter { it.isNotBlank() }.joinToString(" ")
        val last = person["last"].asString()
        return when {
            last.isBlank() -> first
            first.isBlank() -> last
            Config.lastNameFirst -> "$last, $first"
            else -> "$first $last"
        }
    }

    fun audioString(entry: Map<String, Any?>): String =
        listOf(entry["language"].asString(), entry["format"].asString()).filter { it.isNotEmpty() }.joinToString(" - ")

    /** The day of a date_added value as "yyyy-M-d", so one day's items share a filter value. */
    fun dateAddedForFilter(value: String): String =
        stringToDate(value)?.let { SimpleDateFormat("yyyy-M-d", Locale.US).format(it) } ?: value

    /** A stored date in the locale's medium style; text that is not a date passes through. */
    fun dateString(value: String): String =
        stringToDate(value)?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(it) } ?: value

    /** "<language tag> <hundredths>" (e.g. "en-US 1999" -> "$19.99"); other text (DecimalFormat output) passes through. */
    fun currencyString(value: String): String {
        val parts = value.trim().split(" ")
        val amount = if (parts.size == 2) parts[1].toDoubleOrNull() else null
        return amount?.let { NumberFormat.getCurrencyInstance(Locale.forLanguageTag(parts[0])).format(it / 100) } ?: value
    }

    /** Reads "yyyy-M-d" (time part ignored), "MMM yyyy", "yyyy" or epoch seconds/millis; null when unset or unreadable. */
    fun stringToDate(value: String): Date? {
        val text = value.trim()
        if (text.isEmpty()) return null
        if (text.length >= 9 && text.all { it.isDigit() }) {
            return Date(if (text.length <= 10) text.toLong() * 1000 else text.toLong())
        }
        val formats = listOf(SimpleDateFormat("yyyy-M-d", Locale.US), SimpleDateFormat("MMM yyyy", Locale.getDefault()), SimpleDateFormat("yyyy", Locale.US))
        for (format in formats) {
            try {
                return format.parse(text)
            } catch (e: ParseException) {
            }
        }
        return null
    }
}
