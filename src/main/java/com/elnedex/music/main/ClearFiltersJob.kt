/*
 * Shows a loading dialog, clears the filters for the current wishlist mode, reloads the list, then
 * dismisses the dialog.
 */
package com.elnedex.music.main

import com.elnedex.music.R
import com.elnedex.music.helper.CollectionData

suspend fun MainActivity.clearFiltersJob() {
    loadingDialog.showLoadingDialog(
        getString(
            R.string.loading_dialog_clearing_filters
        )
    )
    CollectionData.clearFilters(this, CollectionData.isWishlist)
    reloadRecyclerView()
    loadingDialog.dismissDialog()
}
