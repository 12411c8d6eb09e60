/*
 * Callback contract that reports a selected menu item by its string id.
 */
package com.elnedex.music.main

interface MenuTouchListener {
    fun menuItemSelected(id : String)
}
