/*
 * Callback contract for a tap or a long press on a list position.
 */
package com.elnedex.music.main

interface MainTouchListener {
    fun itemSelected(position : Int)
    fun itemLongTouched(position : Int)
}
