/*
 * Hides the loading dialog, then shows a fixed thank-you alert for an unlocked purchase.
 */
package com.elnedex.music.main

import com.elnedex.music.helper.Helper

fun MainActivity.showUnlockedAlert() {
    loadingDialog.dismissDialog()
    Helper.showSimpleAlert(
        "You're Unlocked!", "Thank you for being a loyal customer.",
        this
    );
}
