package com.elnedex.music

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.User
import com.elnedex.music.info.AdditionalInfoActivity
import com.elnedex.music.info.FullSizeImageActivity
import com.elnedex.music.info.ItemInfoActivity
import com.elnedex.music.main.MainActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ItemInfoTest : AppTest() {
    private val mapper = jacksonObjectMapper()
    private val abbey = mapOf("title" to "Abbey Road", "artist" to "The Beatles", "year" to 1969, "genre" to listOf("Rock", "Pop"), "wishlist" to false)
    private val blue = mapOf("title" to "Blue Train", "artist" to "John Coltrane", "wishlist" to false)

    private fun post(name: String, params: Map<String, Any?>): Map<String, Any?> {
        val c = URL(context.getString(R.string.server_url) + "/mobile/$name.php").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { mapper.writeValue(it, params + mapOf("user_id" to User.user_id, "config_type" to "music")) }
        return c.inputStream.use { mapper.readValue(it) }
    }

    /** The items as the server replacement holds them, by title. */
    private fun onServer() = (post("get_items", mapOf("timestamp" to 0))["items"] as List<Map<String, Any?>>).associateBy { it["title"] }

    private fun startWithItems(vararg items: Map<String, Any?>): ActivityController<MainActivity> {
        startWith("Music")
        items.forEach { post("save_item", mapOf("item" to it)) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("items") { CollectionData.getCollection().size == items.size && ShadowDialog.getLatestDialog()?.isShowing != true }
        return main
    }

    private fun clickRow(rv: RecyclerView, text: String) = rows(rv).first { texts(it).contains(text) }.performClick()
    private fun cells(main: MainActivity) = rows(main.findViewById(R.id.rv_collection)).map { texts(it) }.filter { it.size > 1 }.map { it[0] }

    /** Taps the item's row in MainActivity's list and starts the info screen it opens. */
    private fun openInfo(main: MainActivity, title: String): ItemInfoActivity {
        clickRow(main.findViewById(R.id.rv_collection), title)
        return next(main, ItemInfoActivity::class.java).get()
    }

    /** Waits for the info screen to hand its result code to MainActivity, and delivers it. */
    private fun backToMain(main: ActivityController<MainActivity>, info: Activity, request: Int) {
        waitUntil("result to main") { info.isFinishing }
        val intent = shadowOf(info).nextStartedActivity
        assertEquals(request, intent.getIntExtra("request", 0))
        deliver(main, intent)
    }

    @Test
    fun tappingARowOpensItsInfoWithFieldsImagesShareMoveAndDelete() {
        val main = startWithItems(abbey + ("image_url_1" to "http://127.0.0.1:8484/images/music.png"), blue)
        val info = openInfo(main.get(), "Abbey Road")
        val rv = info.findViewById<RecyclerView>(R.id.rv_item_info)
        assertEquals("Abbey Road", info.supportActionBar?.title)
        assertTrue(texts(info).containsAll(listOf("Artist", "The Beatles", "Year", "1969", "Genre", "Rock, Pop")))

        clickRow(rv, "Genre")
        assertTrue(texts(next(info, AdditionalInfoActivity::class.java).get()).containsAll(listOf("Genre", "Rock\nPop")))

        rows(rv)[0].findViewWithTag<View>("1").performClick()
        val full = next(info, FullSizeImageActivity::class.java).get()
        assertEquals("http://127.0.0.1:8484/images/music.png", full.intent.getStringExtra("url"))
        shadowOf(full).clickMenuItem(R.id.report)
        waitUntil("image reported") { latestDialogTexts().contains("Image Reported") }

        shadowOf(info).clickMenuItem(R.id.share)
        val shared = shadowOf(info).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith("Abbey Road\n") && shared.contains("Artist: The Beatles"))

        shadowOf(info).clickMenuItem(R.id.move)
        backToMain(main, info, 2013)
        assertEquals(listOf("Blue Train"), cells(main.get()))
        assertEquals(listOf("Abbey Road"), CollectionData.getWishlist().map { it["title"] })
        assertEquals(true, onServer()["Abbey Road"]!!["wishlist"])

        val blueInfo = openInfo(main.get(), "Blue Train")
        shadowOf(blueInfo).clickMenuItem(R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        backToMain(main, blueInfo, 2011)
        assertEquals(emptyList<String>(), cells(main.get()))
        assertEquals(setOf("Abbey Road"), onServer().keys)
    }
}
