/*
 * Tests the side drawer of MainActivity and the screens and actions behind its rows: launched
 * activities, alerts, view and share intents, the feedback email, and rows that change with login.
 * Other tests cover the collection value totals, CSV export, the import screen, the FAQ and its
 * achievement, the scheduled reminder alarms, and the network callback. drawer opens the menu
 * through the home item and returns the drawer rows; tap clicks a row by its exact title; started
 * and chosen pull the next intent that was launched. store writes items straight into the
 * database, so those tests first wait for MainActivity's own load to finish.
 */
package com.elnedex.music

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.achievements.AchievementDisplayActivity
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.ItemEntity
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.inapp.UnlockUnlimitedSaleActivity
import com.elnedex.music.login.LearnMoreActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.ExportActivity
import com.elnedex.music.menu.FaqActivity
import com.elnedex.music.menu.FaqAnswerActivity
import com.elnedex.music.menu.ImportActivity
import com.elnedex.music.menu.InAppListActivity
import com.elnedex.music.menu.LayoutActivity
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.menu.account.AccountInfoActivity
import com.elnedex.music.menu.filter.FilterActivity
import com.elnedex.music.menu.sort.SortTypeActivity
import com.fasterxml.jackson.databind.ObjectMapper
import java.text.NumberFormat
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class MenuTest : AppTest() {
    /**
     * Tests here can switch the network off; this turns it back on so later tests run online.
     */
    @After
    fun backOnline() = Network.setInternetConnected(true)

    private fun drawer(main: MainActivity): List<View> {
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        return rows(main.binding.navLV)
    }

    /**
     * Only a row with a click listener whose single text is the title qualifies, so headers and
     * the footer are skipped; first() throws if no row has that title.
     */
    private fun tap(main: MainActivity, title: String) = drawer(main).first { it.hasOnClickListeners() && texts(it) == listOf(title) }.performClick()

    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    /**
     * Asserts that the next launch is a chooser and returns the intent wrapped inside it.
     */
    private fun chosen(a: Activity): Intent = started(a).also { assertEquals(Intent.ACTION_CHOOSER, it.action) }.getParcelableExtra(Intent.EXTRA_INTENT)!!
    private fun banners(a: Activity) = texts(a).filter { it.startsWith("Achievement Unlocked") }

    /**
     * Each item gets its index as item_id, and a wishlist flag taken from its map.
     */
    private fun store(vararg items: Map<String, Any?>) = items.forEachIndexed { i, item ->
        AppDataBase.getInstance(context).itemDao().insert(ItemEntity("$i", item["wishlist"] == true, ObjectMapper().writeValueAsString(item)))
    }

    @Test
    fun drawerRowsFollowTheLoginStateAndEachRowDoesItsJob() {
        val controller = startWith()
        val main = controller.get()
        val screens = mapOf("Sort" to SortTypeActivity::class, "Filter" to FilterActivity::class, "Layout" to LayoutActivity::class,
            "Settings" to SettingsActivity::class, "Export" to ExportActivity::class, "Import" to ImportActivity::class,
            "Log In / Cloud Sync" to LearnMoreActivity::class, "In-App Purchases" to InAppListActivity::class,
            "Achievements" to AchievementDisplayActivity::class, "FAQ" to FaqActivity::class)
        val alerts = mapOf("Collection Value" to "None of your items have an estimated value yet.",
            "Desktop App" to "Then just purchase it and you're in!", "Restore Purchases" to "No Purchases")
        val views = mapOf("Privacy and Terms" to "https://www.app-site.example/privacy.php",
            "Follow Us" to "https://twitter.com/ExampleSupport", "Like Us" to "https://www.facebook.com/ExamplePage/")
        val shares = mapOf("Share Collection" to "/${User.user_id}/music_Music/main/title/",
            "Share Wishlist" to "/${User.user_id}/music_Music/wishlist/title/", "Share This App" to "id=com.elnedex.music")
        val rest = listOf("Contact Us", "Reload Collection", "Rate This App")
        val rowTitles = drawer(main).filter { it.hasOnClickListeners() }.map { texts(it).single() }
        // The clickable rows must be exactly these titles, no more and no fewer.
        assertEquals((screens.keys + alerts.keys + views.keys + shares.keys + rest).sorted(), rowTitles.sorted())

        screens.forEach { (title, screen) ->
            tap(main, title)
            val intent = started(main)
            assertEquals(title, screen.java.name, intent.component?.className)
            // The Filter row must also pass a fromActivity extra with the value 2046.
            if (title == "Filter") assertEquals(2046, intent.getIntExtra("fromActivity", 0))
        }
        alerts.forEach { (title, text) ->
            tap(main, title)
            // Each of these rows shows a dialog whose text ends with the given sentence.
            waitUntil(title) { latestDialogTexts().any { it.endsWith(text) } }
        }
        views.forEach { (title, url) ->
            tap(main, title)
            assertEquals(url, started(main).also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        }
        // Pausing and resuming after the visits to the two follow links earns their achievements
        // and shows an achievement banner.
        controller.pause().resume()
        assertTrue(Achievements.isEarned("followed_on_twitter") && Achievements.isEarned("liked_on_facebook"))
        waitUntil("banner") { banners(main).isNotEmpty() }
        shares.forEach { (title, text) ->
            tap(main, title)
            // The share texts end with a path that contains the user id, or with the app's package
            // id.
            assertTrue(title, chosen(main).getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(text))
        }
        // The subject names the device as the device-names library's database has it.
        ShadowBuild.setDevice("dreamlte")
        ShadowBuild.setModel("SM-G950F")
        tap(main, "Contact Us")
        chosen(main).let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            val subject = it.getStringExtra(Intent.EXTRA_SUBJECT)!!
            // The subject carries the device's market name and the current user.
            assertTrue(subject, subject.contains("Feedback (Galaxy S8 : ") && subject.contains(User.getUser()))
        }
        // This only has to run without throwing.
        tap(main, "Rate This App")

        // Logged in: Account instead of Log In, and the footer names the user.
        User.setUser("me@example.com")
        // Once logged in, Account replaces the login row and the footer names the user.
        val titles = drawer(main).flatMap { texts(it) }
        assertTrue(titles.contains("Account") && !titles.contains("Log In / Cloud Sync") && titles.contains("Logged in as me@example.com"))
        tap(main, "Account")
        assertEquals(AccountInfoActivity::class.java.name, started(main).component?.className)
    }

    @Test
    fun collectionValueTotalsEachCurrencyCountingQuantities() {
        val main = startWith().get()
        // Its load would replace what is stored meanwhile.
        waitUntil("collection loaded") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        store(mapOf("title" to "A", "estimated_value" to "en-US 1999", "quantity" to 2), mapOf("title" to "B", "estimated_value" to "en-US 500", "quantity" to "1.0"),
            mapOf("title" to "C", "estimated_value" to "de-DE 1000", "quantity" to "3"), mapOf("title" to "D", "estimated_value" to "de-DE 250", "quantity" to ""),
            mapOf("title" to "E"), mapOf("title" to "F", "estimated_value" to "en-US 99900", "wishlist" to true))
        tap(main, "Collection Value")
        val euros = NumberFormat.getCurrencyInstance(Locale.GERMANY).format(32.5)
        // Wishlist item F and item E, which has no value, are left out. Dollars: 1999×2 + 500×1
        // ("1.0") = 4498 cents over 3 items. Euros: 1000×3 + 250×1 (an empty quantity counts as 1)
        // = 3250, which is 32.50 over 4 items.
        waitUntil("totals") { latestDialogTexts().contains("\$44.98 (3 items)\n\n$euros (4 items)") }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second later the "Calculating..." dialog must be gone.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && texts(it.window!!.decorView).contains("Calculating...") })
    }

    @Test
    fun exportSharesACsvOfTheCheckedFieldsAndAnEmptyCollectionGetsAnAlert() {
        val main = startWith().get()
        waitUntil("collection loaded") { ShadowDialog.getShownDialogs().none { it.isShowing } } // its load would replace what is stored
        tap(main, "Export")
        val export = next(main, ExportActivity::class.java).get()
        val button = export.findViewById<View>(R.id.export_button)
        button.performClick()
        // Exporting an empty collection shows this alert instead of sharing.
        waitUntil("empty alert") { latestDialogTexts().contains("You have no items in your collection.") }

        // The items are stored after the screen opened; the export reads them when the button is
        // clicked.
        store(mapOf("title" to "Blue Train", "format" to "Vinyl", "discs" to "1"), mapOf("title" to "12\" Singles Box", "format" to "CD", "year" to 1969),
            mapOf("title" to "Kind of Blue", "wishlist" to true))
        val rows = rows(export.findViewById(R.id.export_recycler_view))
        // Checks these three field boxes, so the CSV has these columns plus Collection/Wishlist.
        listOf("Title", "Format", "Discs").forEach { f -> rows.mapNotNull { it as? CheckBox }.first { it.text == f }.performClick() }
        button.performClick()
        lateinit var share: Intent
        waitUntil("share") { shadowOf(export).nextStartedActivity?.also { share = it } != null }
        val csv = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals("text/csv", it.type)
            export.contentResolver.openInputStream(it.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.reader().readText()
        }
        // Rows are sorted by title, the wishlist item is left out, a missing value becomes "", an
        // inner quote is doubled, and the unchecked year does not appear.
        assertEquals("Title,Format,Discs,Collection/Wishlist\n\"12\"\" Singles Box\",\"CD\",\"\",Collection\n\"Blue Train\",\"Vinyl\",\"1\",Collection\n", csv)
    }

    @Test
    fun importOffersAnAccountOnlyWhenLoggedOut() {
        val main = startWith().get()
        tap(main, "Import")
        val import = next(main, ImportActivity::class.java).get()
        import.findViewById<View>(R.id.btn_create_account_import).apply { assertTrue(isShown) }.performClick()
        assertEquals(LearnMoreActivity::class.java.name, started(import).component?.className)
        User.setUser("me@example.com")
        tap(main, "Import")
        // After login the button is hidden.
        assertFalse(next(main, ImportActivity::class.java).get().findViewById<View>(R.id.btn_create_account_import).isShown)
    }

    @Test
    fun faqAnswersAndReadingItShowsItsBannerOnceAndMarksItInTheList() {
        val main = startWith().get()
        tap(main, "FAQ")
        val first = next(main, FaqActivity::class.java).get()
        // The first visit to the FAQ earns Studious and shows its banner.
        waitUntil("banner") { banners(first) == listOf("Achievement Unlocked: Studious") }
        val questions = rows(first.findViewById<RecyclerView>(R.id.faq_recycler_view))
        assertEquals("How do I add an item?", texts(questions[0]).single())
        // The third question opens an answer screen with that question and its answer.
        questions[2].performClick()
        assertTrue(texts(next(first, FaqAnswerActivity::class.java).get()).containsAll(listOf("What is the Wishlist?", "The Wishlist tab keeps " +
            "the items you want but don't have yet. From an item's screen you can move it between your collection and your wishlist.")))
        tap(main, "FAQ")
        val second = next(main, FaqActivity::class.java).get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A second visit shows no banner.
        assertEquals(emptyList<String>(), banners(second))
        tap(main, "Achievements")
        val list = next(main, AchievementDisplayActivity::class.java).get()
        val rows = rows(list.findViewById(R.id.rv_achievements)).map { texts(it).first() }
        // Studious has a check mark, and Picky, which was not earned, has none.
        assertTrue(rows.contains("Studious ✓") && rows.contains("Picky") && rows.none { it.startsWith("Picky ✓") })
    }

    @Test
    fun remindersAreScheduledOnceAtEachStartAndAtBootAndPostANotificationThatOpensTheSale() {
        startWith()
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The days until each alarm fires, rounded to whole days and sorted.
        fun reminders() = alarms.scheduledAlarms.map { Math.round((it.triggerAtTime - System.currentTimeMillis()).toDouble() / AlarmManager.INTERVAL_DAY) }.sorted()
        assertEquals(listOf(3L, 7L), reminders())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second start leaves the same two alarms rather than adding more.
        assertEquals(listOf(3L, 7L), reminders())
        User.unlimited = true
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With unlimited set, a start leaves no reminders.
        assertEquals(0, reminders().size)
        User.unlimited = false
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // A boot broadcast schedules both again.
        assertEquals(listOf(3L, 7L), reminders())

        alarms.scheduledAlarms.first().operation!!.send()
        idle()
        val notifications = context.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(notifications).allNotifications.single()
        // The notification from the fired alarm opens UnlockUnlimitedSaleActivity.
        assertEquals(UnlockUnlimitedSaleActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        // Unlimited bought after the alarms were set: the 7-day reminder posts nothing.
        notifications.cancelAll()
        User.unlimited = true
        alarms.scheduledAlarms.last().operation!!.send()
        idle()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun networkListenerKeepsTheOnlineState() {
        startWith()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbacks = shadowOf(cm).networkCallbacks
        assertTrue(callbacks.isNotEmpty())
        // Losing the network marks the app offline after the main looper idles, and a new network
        // marks it online again.
        callbacks.forEach { it.onLost(cm.activeNetwork!!) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(Config.isOnline())
        callbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Config.isOnline())
    }
}
