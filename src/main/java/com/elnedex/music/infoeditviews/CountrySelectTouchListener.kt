/*
 * Callback receiving the adapter position of the tapped country row.
 */
package com.elnedex.music.infoeditviews

interface CountrySelectTouchListener {
    fun itemSelected(position: Int)
}
