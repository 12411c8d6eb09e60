package com.elnedex.music.helper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elnedex.music.inapp.UnlockUnlimitedSaleActivity

/** Sets the reminders again after a reboot; MainActivity also sets them at each start. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) scheduleNotifications(context)
    }

    /**
     * Reminders 3 and 7 days from now open the sale screen. Each has a fixed request code, so a
     * later call replaces them rather than adding more; with unlimited access they are cancelled.
     */
    fun scheduleNotifications(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        listOf(3, 7).forEachIndexed { requestCode, days ->
            val intent = Intent(context, UnlockUnlimitedSaleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val reminder = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (User.unlimited) alarmManager.cancel(reminder)
            else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + days * AlarmManager.INTERVAL_DAY, reminder)
        }
    }
}
