package com.elnedex.music.main

import android.view.MenuItem
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Re-enables the add item 500 ms after it was disabled against repeated taps.
 */
suspend fun reenableOptionsItem(item: MenuItem) {
    delay(500L)
    item.isEnabled = true
}

/**
 * Closes the "Calculating..." dialog and shows the per-currency totals.
 */
fun showValueSummary(activity: MainActivity, valueList: MutableList<String>, result: String) {
    activity.loadingDialog.dismissDialog()
    val message = if (valueList.isEmpty() || result.isEmpty()) "None of your items have an estimated value yet." else result.trim()
    Helper.showSimpleAlert("Collection Value", message, activity)
}

/**
 * Redraws the visible list after the collection was loaded again and closes the loading dialog.
 */
fun MainActivity.reloadCollectionOnMain() {
    reloadRecyclerView(false)
    loadingDialog.dismissDialog()
}

/**
 * App reset in a single-collection build with no user: a new anonymous account, then the
 * collection is loaded. The display name is already set by the caller.
 */
suspend fun onResultLoad(appType: String, activity: MainActivity) {
    if (User.createAccount(activity)) activity.reloadCollectionJob()
    else withContext(Dispatchers.Main) { activity.loadingDialog.dismissDialog() }
}

/**
 * First start of a single-collection build: its one collection gets an anonymous account.
 */
suspend fun onCreateLoad(appType: String, activity: MainActivity) {
    Config.setDisplayName(appType)
    if (User.createAccount(activity)) activity.completeCreate(false)
}
