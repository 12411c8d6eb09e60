package com.elnedex.music.wishlist

import com.elnedex.music.helper.CollectionData
import com.elnedex.music.main.MainFragment

/**
 * The wishlist tab: the collection tab's list over the wishlist rows.
 */
class WishlistFragment : MainFragment() {
    override fun displayItems() = CollectionData.getWishlistDisplayItems()

    override fun listUpdated() = (activity as WishlistReloadListener).wishlistUpdated()

    fun reloadWishlist(scrollToTop: Boolean) = reloadCollection(scrollToTop)
}
