/*
 * Callbacks for tapping a collection row, long-pressing one by position, and asking to create a
 * custom collection.
 */
package com.elnedex.music.switchtab

import com.elnedex.music.helper.SwitchTabRow

interface SwitchTouchListener {

    fun collectionSelected(switchRow: SwitchTabRow)

    fun collectionLongTouch(position: Int)

    fun createCustomSelected()
}
