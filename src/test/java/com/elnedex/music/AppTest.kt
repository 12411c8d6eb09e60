package com.elnedex.music

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.main.MainActivity
import io.paperdb.Paper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Base of the app's tests: the server replacement up and empty, a fresh device state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshState() {
        StubServer.start(java.net.URL(context.getString(R.string.server_url)).port)
        StubServer.reset()
        Paper.book().destroy()
        Paper.book("achievements").destroy()
        CollectionData.clearCollection()
        CollectionData.clearWishlist()
        CollectionData.isWishlist = false
        Config.clearFieldItems()
        Config.getAllConfigs().clear()
        Config.dbSearchBy = "title"
        Config.dbSortColumn = "title"
        Config.dbSortAscending = true
        Config.dbFilterItems = HashMap()
    }

    @After
    fun closeDatabase() = AppDataBase.destroyInstance()

    /** Runs the main looper until the condition holds (background work runs meanwhile). */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the screen `from` launched for a result, works it, and hands its result back. */
    fun <T : Activity> editor(from: Activity, type: Class<T>, use: (T) -> Unit = {}): T {
        val screen = next(from, type, forResult = true).get()
        use(screen)
        back(from, screen)
        return screen
    }

    /** Hands a finished screen's result to the screen that launched it for a result. */
    fun returnTo(parent: Activity, child: Activity) {
        waitUntil("${child.javaClass.simpleName} finished") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Finishes a screen (by back unless it finished itself) and hands its result back. */
    fun back(from: Activity, screen: Activity) {
        if (!screen.isFinishing) screen.onBackPressed()
        returnTo(from, screen)
        idle()
    }

    /** The texts of every shown TextView under a view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Lays a RecyclerView out so its rows exist, and returns the row views. */
    fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Binds the row showing [from] to the place of the row showing [to], as a list reuses a row scrolled out of sight. */
    @Suppress("UNCHECKED_CAST")
    fun rebind(rv: RecyclerView, from: String, to: String) = rows(rv).let { rows ->
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(rv.getChildViewHolder(rows.first { texts(it).contains(from) }),
            rv.getChildAdapterPosition(rows.first { texts(it).contains(to) }))
    }

    fun clickRow(rv: RecyclerView, text: String) = rows(rv).first { texts(it).contains(text) }.performClick()

    fun latestDialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Starts the activity the given one started last, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>, forResult: Boolean = false): ActivityController<T> {
        val intent = shadowOf(from).run { if (forResult) nextStartedActivityForResult?.intent else nextStartedActivity } ?: fail("nothing started") as Intent
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Hands an intent to the running MainActivity the way CLEAR_TOP|SINGLE_TOP does. */
    fun deliver(main: ActivityController<MainActivity>, intent: Intent) {
        main.pause().newIntent(intent).resume()
    }

    /** First start: the collection select (shown to [onSelect] once listed), a pick, the anonymous account, the main screen. */
    fun startWith(collection: String = "Music", onSelect: (Activity) -> Unit = {}): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val select = next(main.get(), com.elnedex.music.login.CollectionSelectActivity::class.java).get()
        val rv = select.findViewById<RecyclerView>(R.id.rv_collection_select)
        waitUntil("collection list") { rv.adapter != null }
        onSelect(select)
        clickRow(rv, collection)
        lateinit var back: Intent
        waitUntil("account") { shadowOf(select).nextStartedActivity?.also { back = it } != null }
        deliver(main, back)
        waitUntil("main screen") { main.get().supportActionBar?.title == collection && Config.getDisplayName() == collection }
        return main
    }

    /** Posts to the server replacement as the app's user and collection type (params may override them); returns the reply. */
    fun server(name: String, vararg params: Pair<String, Any?>) =
        runBlocking { Network.callServer(name, mapOf("user_id" to User.user_id, "config_type" to Config.configType, *params)) }

    /** The collection with the items put on the server for its new user, then a later start, which fetches them. */
    fun startWithItems(vararg items: Map<String, Any?>, collection: String = "Music"): ActivityController<MainActivity> {
        startWith(collection)
        items.forEach { server("save_item", "item" to it) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil("items") { CollectionData.getCollection().size + CollectionData.getWishlist().size == items.size && ShadowDialog.getLatestDialog()?.isShowing != true }
        return main
    }

    /** Opens the drawer the way the toolbar button does and taps the row with this title (below a same-named header). */
    fun drawer(main: MainActivity, title: String) {
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        rows(main.binding.navLV).last { texts(it) == listOf(title) }.performClick()
    }

    /** Glide's disk cache, kept only while Save Images Locally is on. */
    val imageCache get() = java.io.File(context.cacheDir, "picasso-cache")

    fun imageCopiesKept() = imageCache.list().orEmpty().any { it.endsWith(".0") }

    fun goOffline() = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    val context get() = RuntimeEnvironment.getApplication()
}
