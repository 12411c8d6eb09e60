/*
 * Callbacks for edit, delete, move and share actions, a tapped image URL and a tapped field.
 */
package com.elnedex.music.info

import com.elnedex.music.helper.FieldItem

interface ClickInterfaceListener {

    fun clickedEdit()
    fun clickedDelete()
    fun clickedMove()
    fun clickedShare()
    fun clickedImage(url: String)
    fun clickedItem(fieldItem: FieldItem)

}
