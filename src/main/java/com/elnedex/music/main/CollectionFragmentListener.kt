package com.elnedex.music.main

// interface notified when the collection has been changed
interface CollectionFragmentListener {
    fun collectionUpdated()
    /**
     * Called when an achievement should be displayed.
     */
    fun showAchievement()
}
