package com.elnedex.music.inapp

/**
 * The sale screen's feature list: the same bulleted rows as the unlock screen.
 */
class UnlockUnlimitedSaleRecyclerAdapter(features: List<String>) : UnlockUnlimitedRecyclerAdapter(features)
