/*
 * Checks the rules the first start depends on, each test beginning from the fresh state the base
 * class sets up. One test calls the server while the server replacement runs and again after it is
 * stopped, then restores the fresh state and cuts the network to see the offline check and its
 * alert. Another follows the user from no account to an anonymous account, then an ordinary
 * address, then logged out. The last puts an item straight into the local database and loads a
 * collection type's config with no network.
 */
package com.elnedex.music

import android.app.Activity
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.ItemEntity
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import stubserver.StubServer

/** The rules the first start rests on: the server calls, the user, the config loading. */
class CoreRulesTest : AppTest() {
    /**
     * Built lazily, so only a test that needs a plain Activity starts one; it serves as the
     * context for account creation, the online check and the config setup.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Test
    fun networkAnswersFromTheServerAndReportsFailureWhenItIsDown() = runBlocking {
        // While the server replacement is running, this call is expected to report PASS even with
        // this host in the URL.
        assertEquals("PASS", Network.callServer("https://any.example/mobile/create_account.php", emptyMap())["result"])
        // With the server stopped, both the raw call and account creation must report failure
        // rather than throw.
        StubServer.stop()
        try {
            assertEquals("ERROR", Network.callServer("https://any.example/mobile/create_account.php", emptyMap())["result"])
            assertFalse(User.createAccount(activity))
        } finally {
            // Restarts and empties the server replacement and resets the stored state, so the rest
            // of this test and later tests run against a live server even when an assertion above
            // fails.
            freshState()
        }
        // With no active network, onlineCheck must return false and also show the No Internet
        // Connection alert, which is waited for on the main looper.
        goOffline()
        assertFalse(Network.onlineCheck(activity))
        waitUntil("offline alert") { latestDialogTexts().contains("No Internet Connection") }
    }

    @Test
    fun userIsKeptAndOnlyARealEmailCountsAsLoggedIn() = runBlocking {
        assertFalse(User.isLoggedIn())
        assertTrue(User.createAccount(activity))
        val made = User.getUser()
        // An anonymous account ends in @random.com, is written to Paper under user, and still does
        // not count as logged in.
        assertTrue(made.endsWith("@random.com"))
        assertFalse(User.isLoggedIn())
        assertEquals(made, io.paperdb.Paper.book().read<String>("user"))
        User.setUser("someone@example.com")
        // Only an ordinary address makes isLoggedIn true; logging out leaves the user as an empty
        // string.
        assertTrue(User.isLoggedIn())
        User.logOut()
        assertEquals("", User.getUser())
    }

    @Test
    fun setupLoadsTheTypeAndItsItemsFromTheDatabaseWhenOffline() = runBlocking {
        // The bundled config holds exactly these five types, compared as a key set so their order
        // does not matter.
        assertEquals(setOf("Music", "Movies", "Books", "Comic Books", "Video Games"), Config.getLocalAppConfig(context).keys)
        Config.setDisplayName("Movies")
        // The row is inserted directly, so once offline setupApp can find it only in the database;
        // a count of 1 shows it was loaded from there, and Movies maps to the movie type.
        AppDataBase.getInstance(context).itemDao().insert(ItemEntity("7", false, """{"item_id":"7","title":"Alien"}"""))
        goOffline()
        Config.setupApp(activity)
        assertEquals("movie", Config.getConfigType())
        assertTrue(Config.fieldItems.any { it.columnName == "title" })
        assertEquals(1, CollectionData.getCollectionCount())
    }
}
