package com.elnedex.music.wishlist

// interface notified when the wishlist has been changed
interface WishlistReloadListener {
    fun wishlistUpdated()
}
