/*
 * Callback the adapter calls with the position of a tapped row.
 */
package com.elnedex.music.menu

interface LayoutTouchListener {
    fun itemSelected(position: Int)
}
