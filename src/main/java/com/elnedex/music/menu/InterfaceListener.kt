/*
 * Callback contract for a toggle change keyed by string id, and for a row picked by position.
 */
package com.elnedex.music.menu

interface InterfaceListener {
    fun switchChanged(id: String, isOn: Boolean)
    fun itemSelected(position: Int)
}
