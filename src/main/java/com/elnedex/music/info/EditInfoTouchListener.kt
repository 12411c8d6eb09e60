/*
 * Callbacks for taps on the image row and for taps or long presses on detail rows.
 */
package com.elnedex.music.info

import com.elnedex.music.helper.FieldItem

interface EditInfoTouchListener {

    fun imageRowSelected()
    fun detailRowSelected(fieldItem: FieldItem)
    fun detailRowLongTouched(fieldItem: FieldItem)
}
