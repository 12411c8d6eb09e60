/*
 * Callback through which FirstDrillDownAdapter passes a long-pressed row to its owner.
 */
package com.elnedex.music.infoeditviews.drilldown

import com.elnedex.music.helper.AudioRow

interface FirstDrillDownTouchListener {
    fun itemLongTouched(item: AudioRow)
}
