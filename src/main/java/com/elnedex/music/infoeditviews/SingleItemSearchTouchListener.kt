/*
 * Callback that receives the adapter position of a tapped or long-pressed row.
 */
package com.elnedex.music.infoeditviews

interface SingleItemSearchTouchListener {

    fun itemSelected(position: Int)
    fun itemLongTouch(position: Int)
}
