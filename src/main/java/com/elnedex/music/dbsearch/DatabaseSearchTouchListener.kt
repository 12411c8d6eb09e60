/*
 * Callbacks for a can't-find selection and for a tapped row's position.
 */
package com.elnedex.music.dbsearch

interface DatabaseSearchTouchListener {
    fun cantFindSelected()
    fun itemSelected(position: Int)
}
