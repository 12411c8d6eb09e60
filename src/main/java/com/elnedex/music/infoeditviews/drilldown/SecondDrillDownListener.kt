/*
 * Callback carrying the text of a tapped row in SecondDrillDownAdapter.
 */
package com.elnedex.music.infoeditviews.drilldown

interface SecondDrillDownListener {
    fun itemSelected(item: String)
}
