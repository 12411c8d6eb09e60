package com.elnedex.music.main

import android.view.MenuItem
import com.elnedex.music.helper.setVisible

/**
 * While the search view is open the add item is hidden and the "searching by" line is shown.
 * addItem is null on the tabs whose menu is cleared.
 */
class SearchExpandListener(private val addItem: MenuItem?, private val activity: MainActivity) : MenuItem.OnActionExpandListener {

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        addItem?.isVisible = false
        activity.setSearchByText()
        activity.binding.tvSearchBy.setVisible(true)
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        addItem?.isVisible = true
        activity.binding.tvSearchBy.setVisible(false)
        // Emptying the query makes MainActivity's query listener redraw the full list.
        activity.mySearchView.setQuery("", false)
        return true
    }
}
