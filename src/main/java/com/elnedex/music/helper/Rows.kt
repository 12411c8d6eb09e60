/*
 * Declares the row kinds and small row holders that the list adapters bind. It also has String
 * extensions that turn an asset row's "type" string into a row kind. The asset-backed rows (menu
 * drawer, settings, in-app) copy their values out of a parsed JSON map in the constructor. A
 * missing key therefore gives the conversion's default instead of an exception.
 */
package com.elnedex.music.helper

enum class RowType { HEADER, FOOTER, SORT_DIRECTION, CHECKED_CELL, STRING_CELL, SECTION_HEADER, IMAGE_CELL, FAQ_ROW }
enum class EditInfoRowType { IMAGE_CELL, SWITCH_CELL, RATING_CELL, DETAIL_CELL }
enum class SettingsRowType { SWITCH_CELL, HEADER_CELL, TEXT_CELL }
enum class InAppRowType { SWITCH_CELL, HEADER_CELL, TEXT_CELL }

// Asset row "type" strings; anything unknown (including the default "text") is a plain text row.
fun String.getMenuDrawerRowType(): RowType = when (this) {
    "header" -> RowType.HEADER
    "footer" -> RowType.FOOTER
    else -> RowType.STRING_CELL
}

/**
 * Only "header" and "switch" are recognised; any other string, including an empty one, becomes a
 * text row.
 */
fun String.getSettingsRowType(): SettingsRowType = when (this) {
    "header" -> SettingsRowType.HEADER_CELL
    "switch" -> SettingsRowType.SWITCH_CELL
    else -> SettingsRowType.TEXT_CELL
}

/**
 * Same mapping as the settings rows, onto the in-app row kinds.
 */
fun String.getInAppRowType(): InAppRowType = when (this) {
    "header" -> InAppRowType.HEADER_CELL
    "switch" -> InAppRowType.SWITCH_CELL
    else -> InAppRowType.TEXT_CELL
}

class ListRow(val type: RowType, val string: String = "", val field: FieldItem? = null)

/**
 * isChecked is a var, so the tick state can change after the row is built. field defaults to a
 * blank FieldItem(), so rows without a field still hold one.
 */
class CheckRow(val type: RowType, val string: String = "", val field: FieldItem = FieldItem(), var isChecked: Boolean = false)

class AudioRow(val type: RowType, val language: String, val format: String = "")

class EditInfoRow(val type: EditInfoRowType, val field: FieldItem? = null)

class FaqRow(val type: RowType, val question: String, val answer: String)

/** A drawer row built from an asset object with keys id, title and detail. */
class MenuDrawerRow(val type: RowType, map: Map<String, Any?>) {
    val id = map["id"].asString()
    val title = map["title"].asString()
    val detail = map["detail"].asString()
}

class SettingsRow(val type: SettingsRowType, map: Map<String, Any?>) {
    val id = map["id"].asString()
    val title = map["title"].asString()
    val detail = map["detail"].asString()
}

/** A row of in_app_purchases.json; title and detail are rewritten with prices and purchase state. */
class InAppRow(val type: InAppRowType, map: Map<String, Any?>) {
    val id = map["id"].asString()
    /**
     * title and detail are vars, unlike in the other asset rows, so they can be replaced after the
     * row is built.
     */
    var title = map["title"].asString()
    var detail = map["detail"].asString()
    val purchaseName = map["purchase_name"].asString()
    val config = map["config"].asString()
    val configID = map["config_id"].asInt()
}

class CollectionRow(
    val rowType: RowType,
    val itemId: String = "",
    val jsonString: String = "",
    val headerTitle: String = "",
    val count: Int = 0
)

class CollectionSelectRow(val type: RowType, val displayName: String = "", val iconName: String = "")

class DbSearchItemSelectRow(
    val type: RowType,
    val item: Map<String, Any?> = emptyMap(),
    val headerTitle: String = "",
    val field: FieldItem? = null
)

class DefaultDataRow(val type: EditInfoRowType, val field: FieldItem)

class SwitchTabRow(val type: RowType, val displayName: String = "", val iconName: String = "", val isCustom: Boolean = false)
