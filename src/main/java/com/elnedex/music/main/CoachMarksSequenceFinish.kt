package com.elnedex.music.main

import com.elnedex.music.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs when the coach marks sequence finishes; the notification prompt is requested whatever
 * Boolean is passed.
 */
class CoachMarksSequenceFinish(val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        val showOneSignalPermission = activity.getString(R.string.app_type)
        CoroutineScope(Dispatchers.IO).launch {
            requestNotificationPermission()
        }
    }
}
