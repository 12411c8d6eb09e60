// Stand-in for OneSignal's SDK (com.onesignal, 5.x): no push service here; only the notification
// permission request, on Android's own permission state, asked through the last resumed Activity.
package com.onesignal

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

object OneSignal {
    private var appContext: Context? = null
    private var resumed = WeakReference<Activity>(null)

    fun initWithContext(context: Context, appId: String) {
        if (appContext === context.applicationContext) return
        appContext = context.applicationContext
        (appContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed = WeakReference(activity) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    val Notifications = NotificationsManager()

    class NotificationsManager {
        /**
         * On Android 13+ asks for POST_NOTIFICATIONS when it is not granted; returns the permission
         * state as it is now (the user's answer reaches the Activity). fallbackToSettings is unused.
         */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean = withContext(Dispatchers.Main) {
            val context = resumed.get() ?: appContext ?: return@withContext false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@withContext NotificationManagerCompat.from(context).areNotificationsEnabled()
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            if (!granted) resumed.get()?.let { ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2100) }
            granted
        }
    }
}
