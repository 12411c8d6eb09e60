/*
 * Callback through which SingleSelectAdapter reports the clicked row's position.
 */
package com.elnedex.music.infoeditviews

interface SingleSelectTouchListener {
    fun itemSelected(position: Int)
}
