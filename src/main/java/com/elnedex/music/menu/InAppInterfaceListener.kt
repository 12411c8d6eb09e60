/*
 * Callback for reporting the adapter position of a tapped in-app purchase row.
 */
package com.elnedex.music.menu

interface InAppInterfaceListener {
    fun itemSelected(position: Int)
}
