package com.elnedex.music.helper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.elnedex.music.R
import com.elnedex.music.inapp.UnlockUnlimitedSaleActivity

/** Sets the reminders again after a reboot (MainActivity also sets them at each start) and posts each one when its alarm goes off. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> scheduleNotifications(context)
            REMINDER -> postReminder(context)
        }
    }

    /**
     * Reminders 3 and 7 days from now post a notification that opens the sale screen. Each has a fixed
     * request code, so a later call replaces them rather than adding more; with unlimited access they are cancelled.
     */
    fun scheduleNotifications(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        listOf(3, 7).forEachIndexed { requestCode, days ->
            val intent = Intent(context, BootReceiver::class.java).setAction(REMINDER)
            val reminder = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (User.unlimited) alarmManager.cancel(reminder)
            else alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + days * AlarmManager.INTERVAL_DAY, reminder)
        }
    }

    private fun postReminder(context: Context) {
        // A user who became unlimited after the alarms were set gets no reminder.
        if (User.unlimited) return
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(REMINDER, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Offers").build())
        val sale = Intent(context, UnlockUnlimitedSaleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = NotificationCompat.Builder(context, REMINDER)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.limited_time_25_discount))
            .setContentText(context.getString(R.string.unlock_features_sale))
            .setContentIntent(PendingIntent.getActivity(context, 0, sale, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        manager.notify(1, notification)
    }

    companion object {
        const val REMINDER = "com.elnedex.music.REMINDER"
    }
}
