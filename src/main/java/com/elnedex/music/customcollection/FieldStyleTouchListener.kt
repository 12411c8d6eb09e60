package com.elnedex.music.customcollection

/**
 * Receives the tapped date-style label ("Full", "Month and Year" or "Year").
 */
interface FieldStyleTouchListener {
    fun itemSelected(item: String)
}
