package com.elnedex.music.login

import com.elnedex.music.helper.CollectionSelectRow

// interface to tell the CollectionSelectActivity which collection was picked
interface CollectionSelectListener {
    fun itemSelected(item: CollectionSelectRow)
}
