/*
 * Callback through which the FAQ list reports the index of a tapped question.
 */
package com.elnedex.music.menu

interface FaqTouchListener {
    fun itemSelected(position: Int)
}
