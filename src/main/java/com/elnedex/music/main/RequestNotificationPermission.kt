/*
 * Suspends while asking the push library for notification permission.
 */
package com.elnedex.music.main

import com.onesignal.OneSignal

suspend fun requestNotificationPermission() {
    OneSignal.Notifications.requestPermission(true)
}
