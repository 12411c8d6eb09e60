/*
 * Reports a tap on a switch tab row by its display name.
 */
package com.elnedex.music.settings

interface SwitchTabSettingsTouchListener {
    fun itemSelected(name: String)
}
