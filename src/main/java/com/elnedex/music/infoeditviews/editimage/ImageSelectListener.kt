package com.elnedex.music.infoeditviews.editimage

interface ImageSelectListener {

    /**
     * Index is the zero-based grid position.
     */
    fun imageSelected(url: String, selectedIndex: Int)

    fun imageLongClick(position: Int)

}
