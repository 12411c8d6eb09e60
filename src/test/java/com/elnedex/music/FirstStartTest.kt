/*
 * Drives the first start step by step rather than through startWith, so each stage can be checked:
 * MainActivity starts the collection select, picking a type creates an anonymous account, and the
 * intent the select screen then starts is delivered back to MainActivity. The test then steps
 * through the coach marks, confirms the notifications dialog and checks that the permission is
 * requested, and finally starts MainActivity again to see it skip the select screen and keep the
 * same user. A second test checks the warning the select screen shows when offline.
 */
package com.elnedex.music

import android.Manifest
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.User
import com.elnedex.music.login.CollectionSelectActivity
import com.elnedex.music.main.MainActivity
import com.getkeepsafe.taptargetview.TapTargetView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FirstStartTest : AppTest() {
    @Test
    fun firstStartListsTypesMakesAnAnonymousAccountAndShowsTheMainScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val select = next(main.get(), CollectionSelectActivity::class.java).get()
        val rv = select.findViewById<RecyclerView>(R.id.rv_collection_select)
        waitUntil("collection list") { rv.adapter != null }
        val rows = rows(rv)
        // Every row except the last is a type, in alphabetical order; the last row has no icon
        // view yet still shows some text.
        assertEquals(listOf("Books", "Comic Books", "Movies", "Music", "Video Games"), rows.dropLast(1).map { texts(it).first() })
        assertTrue(rows.last().findViewById<android.widget.ImageView?>(android.R.id.icon) == null && texts(rows.last()).isNotEmpty())

        rows.first { texts(it).contains("Music") }.performClick()
        // peekNextStartedActivity leaves the intent queued, so it can still be taken and delivered
        // to MainActivity below.
        waitUntil("account") { shadowOf(select).peekNextStartedActivity() != null }
        assertTrue(User.getUser().endsWith("@random.com"))
        deliver(main, shadowOf(select).nextStartedActivity)
        val activity = main.get()
        waitUntil("main screen") { activity.supportActionBar?.title == "Music" }
        // The drawer texts are filtered to these three entries so other entries do not affect the
        // check; a new account starts with an empty collection list.
        assertEquals(listOf("Music", "Wishlist", "Switch"), texts(activity.binding.navView).filter { it in listOf("Music", "Wishlist", "Switch") })
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_collection).adapter!!.itemCount)

        // First arrival: the coach marks run, and their end shows the notifications dialog whose OK asks for the permission.
        waitUntil("coach marks") { findTapTarget(activity) != null }
        // At most four coach marks are clicked: steps++ compares the old value, so 0 through 3
        // pass and the fifth check ends the loop even if a mark keeps showing.
        var steps = 0
        while (findTapTarget(activity) != null && steps++ < 4) {
            clickCoachMark(findTapTarget(activity)!!)
        }
        waitUntil("notifications dialog") { latestDialogTexts().contains(activity.getString(R.string.notifications_title)) }
        // The dialog's positive button is the OK that should lead to the POST_NOTIFICATIONS
        // request checked next.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("permission request") { shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS) == true }

        // A later start goes straight to the main screen with the same user.
        val user = User.getUser()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("second start") { again.get().supportActionBar?.title == "Music" }
        // Drains every intent the second start queued; none of them may be for the collection
        // select.
        assertTrue(generateSequence { shadowOf(again.get()).nextStartedActivity }.none { it.component?.className == CollectionSelectActivity::class.java.name })
        assertEquals(user, User.getUser())
    }

    @Test
    fun offlineCollectionSelectShowsTheWarning() {
        goOffline()
        val select = Robolectric.buildActivity(CollectionSelectActivity::class.java).setup().get()
        waitUntil("offline warning") { latestDialogTexts().contains(select.getString(R.string.offline_collection_select_title)) }
    }

    /**
     * Looks only at the decor view's direct children and returns the first TapTargetView, or null
     * when none is shown.
     */
    private fun findTapTarget(activity: MainActivity): TapTargetView? {
        val decor = activity.window.decorView as android.view.ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<TapTargetView>().firstOrNull()
    }

    private fun clickCoachMark(view: TapTargetView) {
        // Two seconds of main-looper time pass before and after the tap so the view's delayed work
        // runs first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // targetBounds is private, so it is read by reflection; a down event at the target's
        // centre is sent before performClick so the click is tied to that point.
        val field = TapTargetView::class.java.getDeclaredField("targetBounds").apply { isAccessible = true }
        val bounds = field.get(view) as android.graphics.Rect
        val down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, bounds.exactCenterX(), bounds.exactCenterY(), 0)
        view.dispatchTouchEvent(down)
        view.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }
}
