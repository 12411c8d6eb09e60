/*
 * Callbacks for a name edit and for requests to pick a style or type.
 */
package com.elnedex.music.customcollection

interface TouchListener {
    fun nameChanged(name: String)
    fun styleSelected()
    fun typeSelected()
}
