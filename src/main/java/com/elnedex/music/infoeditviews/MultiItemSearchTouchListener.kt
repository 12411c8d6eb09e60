/*
 * Callback receiving the adapter position of a long-pressed row.
 */
package com.elnedex.music.infoeditviews

interface MultiItemSearchTouchListener {
    fun itemLongTouch(position: Int)
}
