package com.elnedex.music.dbsearch

/**
 * Receives the raw catalog entry of the tapped search result.
 */
interface ItemSelectListener {
    fun itemSelected(item: Map<String, Any?>)
}
