package com.elnedex.music.main

import com.elnedex.music.helper.FieldItem

// interface to communicate between the CollectionSearchByAdapter and the CollectionSearchByActivity
// to handle when a field is selected to be the search by field
interface CollectionSearchByListener {
    /**
     * Called with the field the user tapped in the list.
     */
    fun itemSelected(item: FieldItem)
}
