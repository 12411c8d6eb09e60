/*
 * Callback receiving the display name of the tapped contact row.
 */
package com.elnedex.music.infoeditviews

interface LoanedToTouchListener {
    fun itemSelected(name: String)
}
