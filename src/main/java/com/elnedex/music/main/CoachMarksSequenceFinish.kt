/*
 * Used as a callback: when invoked, it ignores its Boolean and starts a notification permission
 * request on an IO coroutine without waiting for it.
 */
package com.elnedex.music.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CoachMarksSequenceFinish(val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            requestNotificationPermission()
        }
    }
}
