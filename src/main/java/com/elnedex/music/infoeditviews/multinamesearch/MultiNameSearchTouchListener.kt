/*
 * Callbacks for a tap or a long press on a name row, identified by its list position.
 */
package com.elnedex.music.infoeditviews.multinamesearch

interface MultiNameSearchTouchListener {
    fun itemSelected(position: Int)
    fun itemLongTouched(position: Int)
}
