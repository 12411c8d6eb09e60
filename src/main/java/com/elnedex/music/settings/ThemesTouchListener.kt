/*
 * Reports the adapter position of a tapped theme row, an index into the shown names.
 */
package com.elnedex.music.settings

interface ThemesTouchListener {
    fun itemSelected(position: Int)
}
