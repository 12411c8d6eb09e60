/*
 * Hides the loading dialog and shows a fixed alert saying that saving the purchase failed.
 */
package com.elnedex.music.main

import com.elnedex.music.helper.Helper

fun MainActivity.showUnlockError() {
    loadingDialog.dismissDialog()

    Helper.showSimpleAlert(
        "Error",
        "We encountered an error trying to save your purchase to the server. Please contact us if this continues to happen.",
        this
    );
}
