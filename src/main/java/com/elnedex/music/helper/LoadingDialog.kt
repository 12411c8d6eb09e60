/*
 * Shows a spinner and a message in a dialog the user cannot cancel, either at once or after a
 * delay so that short work never shows it. The posted Runnable and the shown dialog are the shared
 * state. dismissDialog cancels a show that is still posted and closes one already on screen, so
 * each show needs a matching dismiss.
 */
package com.elnedex.music.helper

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A small non-cancelable progress dialog. The constructor touches no views, so it can be built
 * as a property initialiser. Main thread only.
 */
class LoadingDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a delayed show is waiting; cleared when it runs or is cancelled.
     */
    private var pending: Runnable? = null

    /** Shows after delay ms, unless dismissDialog comes first. */
    fun showLoadingDialog(message: String, delay: Long = 0L) {
        val show = Runnable {
            pending = null
            // Builds nothing for an activity that is going away.
            if (activity.isFinishing) return@Runnable
            val layout = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(60, 50, 60, 50)
                addView(ProgressBar(activity))
                addView(TextView(activity).apply { text = message; setPadding(40, 0, 0, 0) })
            }
            dialog = MaterialAlertDialogBuilder(activity).setView(layout).setCancelable(false).show()
        }
        if (delay > 0) {
            pending = show
            handler.postDelayed(show, delay)
        } else show.run()
    }

    fun dismissDialog() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
        // Both references are cleared, so a second dismiss does nothing.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }
}
