package com.elnedex.music

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.login.CollectionSelectActivity
import com.elnedex.music.main.MainActivity
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts MainActivity with the server
 * replacement up, prints what the collection select and then the main screen show, and writes
 * target/collection_select.png and target/main_screen.png. -Dcollection=<name> picks the collection.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val select = next(main.get(), CollectionSelectActivity::class.java).get()
        waitUntil("collection list") { select.findViewById<RecyclerView>(R.id.rv_collection_select).adapter != null }
        show(select, "collection_select")
        val picked = startWithSelect(main, select, System.getProperty("collection") ?: "Music")
        show(picked, "main_screen")
    }

    private fun startWithSelect(main: org.robolectric.android.controller.ActivityController<MainActivity>, select: Activity, name: String): Activity {
        rows(select.findViewById(R.id.rv_collection_select)).first { texts(it).contains(name) }.performClick()
        waitUntil("account") { shadowOf(select).peekNextStartedActivity() != null }
        deliver(main, shadowOf(select).nextStartedActivity)
        waitUntil("main screen") { main.get().supportActionBar?.title == name }
        return main.get()
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        println("== ${activity.javaClass.simpleName} shows:\n" + texts(root).joinToString("\n") { "  $it" })
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/$name.png")
    }
}
