/*
 * Callback an adapter uses to report the tapped row's position.
 */
package com.elnedex.music.dbsearch

interface DatabaseSearchByListener {
    fun itemSelected(position: Int)
}
