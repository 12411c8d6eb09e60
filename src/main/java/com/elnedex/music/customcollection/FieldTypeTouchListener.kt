/*
 * Callback through which the field type list reports the tapped CustomFieldType.
 */
package com.elnedex.music.customcollection

interface FieldTypeTouchListener {
    fun itemSelected(item: CustomFieldType)
}
