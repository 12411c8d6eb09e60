/*
 * Receives row actions from DefaultFieldDataAdapter, each with its FieldItem and, for switches and
 * ratings, an Int.
 */
package com.elnedex.music.settings

import com.elnedex.music.helper.FieldItem

// Listener for DefaultFieldDataAdapter
interface DefaultFieldDataListener {
    fun switchToggled(field: FieldItem, value: Int)
    fun ratingChanged(field: FieldItem, value: Int)
    fun itemSelected(fieldItem: FieldItem)
}
