/*
 * Callbacks for a long press and a tap on a TextListAdapter row.
 */
package com.elnedex.music.infoeditviews

interface TextListTouchListener {
    fun itemLongTouch(position: Int)
    fun itemSelected(position: Int)
}
