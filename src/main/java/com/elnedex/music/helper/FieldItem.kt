/*
 * Holds one field definition of a collection type and converts it to and from a map keyed by
 * snake_case names. fromMap reads each key through the asString, asInt, asBool and asStringList
 * conversions, passing the constructor's own defaults. toMap writes the same twenty-one keys back,
 * so both directions agree on naming.
 */
package com.elnedex.music.helper

/**
 * One field of a collection type, as read from the type's "fields" JSON. Passed between screens as
 * a Serializable extra. fieldName and columnName are also reachable as getFieldName()/getColumnName().
 */
class FieldItem(
    @JvmField var fieldName: String = "",
    @JvmField var columnName: String = "",
    var viewType: String = "text",
    var values: List<String> = emptyList(),
    var values0: List<String> = emptyList(),
    var values1: List<String> = emptyList(),
    var appendText: String = "",
    var keyboardType: String = "",
    var maxCharacters: Int = 0,
    var addable: Boolean = false,
    var dbSearchable: Boolean = false,
    var dbCanSort: Boolean = false,
    var isEditable: Boolean = true,
    var shouldShow: Boolean = true,
    var isVisible: Boolean = true,
    var isHidden: Boolean = false,
    var wishlistOnly: Boolean = false,
    var section: String = "",
    var conditionKey: String = "",
    var conditionToShow: String = "",
    var dateStyle: String = ""
) : java.io.Serializable {

    fun getFieldName(): String = fieldName
    fun getColumnName(): String = columnName

    /**
     * Keys are the snake_case names that fromMap reads. Values go in as they are, so the lists
     * stay lists and maxCharacters stays an Int.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "field_name" to fieldName, "column_name" to columnName, "view_type" to viewType,
        "values" to values, "values0" to values0, "values1" to values1, "append_text" to appendText,
        "keyboard_type" to keyboardType, "max_characters" to maxCharacters, "addable" to addable,
        "db_searchable" to dbSearchable, "db_can_sort" to dbCanSort, "is_editable" to isEditable,
        "should_show" to shouldShow, "is_visible" to isVisible, "is_hidden" to isHidden,
        "wishlist_only" to wishlistOnly, "section" to section, "condition_key" to conditionKey,
        "condition_to_show" to conditionToShow, "date_style" to dateStyle
    )

    /**
     * view_type falls back to "text", and is_editable, should_show and is_visible fall back to
     * true. This matches the constructor, so an empty map gives the same values as FieldItem().
     */
    companion object {
        // Missing keys keep the constructor defaults.
        fun fromMap(map: Map<String, Any?>): FieldItem = FieldItem(
            map["field_name"].asString(), map["column_name"].asString(), map["view_type"].asString("text"),
            map["values"].asStringList(), map["values0"].asStringList(), map["values1"].asStringList(),
            map["append_text"].asString(), map["keyboard_type"].asString(), map["max_characters"].asInt(),
            map["addable"].asBool(), map["db_searchable"].asBool(), map["db_can_sort"].asBool(),
            map["is_editable"].asBool(true), map["should_show"].asBool(true), map["is_visible"].asBool(true),
            map["is_hidden"].asBool(), map["wishlist_only"].asBool(), map["section"].asString(),
            map["condition_key"].asString(), map["condition_to_show"].asString(), map["date_style"].asString()
        )
    }
}
