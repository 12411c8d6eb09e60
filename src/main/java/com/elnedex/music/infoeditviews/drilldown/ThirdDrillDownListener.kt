/*
 * Receives a tapped row's text and its new checked state.
 */
package com.elnedex.music.infoeditviews.drilldown

interface ThirdDrillDownListener {

    fun itemSelected(title: String, isChecked: Boolean)
}
