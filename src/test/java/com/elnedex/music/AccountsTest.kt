/*
 * Robolectric tests of the account screens reached from the drawer. AccountSteps holds helpers
 * shared with the purchase tests: filling the e-mail form, finding a showing alert by its text,
 * starting screens for a result, and saving items once the collection has loaded. The tests create
 * an account, log out and back in, ask for password resets, and reset the app, with the stub
 * server's answers set per test. Each step waits for the UI state it expects before asserting.
 */
package com.elnedex.music

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.User
import com.elnedex.music.login.CollectionSelectActivity
import com.elnedex.music.login.CreateUserActivity
import com.elnedex.music.login.ForgotLoginActivity
import com.elnedex.music.login.LearnMoreActivity
import com.elnedex.music.login.LoginActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.account.AccountInfoActivity
import io.paperdb.Paper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Steps the account and purchase tests share: results between screens, forms, alerts, saved items. */
abstract class AccountSteps : AppTest() {
    /**
     * Every text in the navigation drawer's rows, flattened into one list, for checks such as
     * whether Account appears.
     */
    fun drawerTexts(main: ActivityController<MainActivity>) = rows(main.get().binding.navLV).flatMap { texts(it) }

    /**
     * Sets the e-mail, sets the password only when one is given, then taps submit. The
     * forgot-password form passes no password.
     */
    fun fill(screen: Activity, email: String, password: String? = null) {
        screen.findViewById<EditText>(R.id.et_email).setText(email)
        password?.let { screen.findViewById<EditText>(R.id.et_password).setText(it) }
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
    }

    /** Waits for a shown dialog with this text (a loading dialog may have come and gone after it). */
    fun waitForAlert(title: String) = waitUntil("alert $title") { alert(title) != null }

    /**
     * Returns the newest dialog that is still showing and whose view contains the title. The cast
     * yields null when none matches.
     */
    fun alert(title: String) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).contains(title) } as AlertDialog?

    /** Started for a result, as Android records the caller. */
    fun <T : Activity> nextForResult(from: Activity, type: Class<T>): T =
        next(from, type).get().also { shadowOf(it).setCallingActivity(from.componentName) }

    /** Saves items once the collection has loaded (its load would replace what is stored meanwhile). */
    fun saveItems(main: ActivityController<MainActivity>, vararg titles: String) {
        // A moment with no dialog showing is taken as the load being finished.
        waitUntil("collection loaded") { ShadowDialog.getShownDialogs().none { it.isShowing } }
        // runBlocking waits for every save to finish before the list is reloaded.
        runBlocking { titles.forEach { CollectionData.saveItem(mutableMapOf("title" to it), main.get()) } }
        main.get().reloadRecyclerView()
    }
}

/** J19: accounts from the drawer: create, log out, log in, forgot password, reset. */
class AccountsTest : AccountSteps() {
    /**
     * Texts of the collection list's rows, used to tell whether saved items are on screen.
     */
    private fun titles(main: ActivityController<MainActivity>) =
        rows(main.get().findViewById<RecyclerView>(R.id.rv_collection)).flatMap { texts(it) }

    private fun withTwoItems(): ActivityController<MainActivity> {
        val main = startWith("Music")
        saveItems(main, "Abbey Road", "Blue Train")
        return main
    }

    /** Drawer -> Log In / Cloud Sync -> Log In: the learn-more screen and the login screen on it. */
    private fun openLogin(main: ActivityController<MainActivity>): Pair<LearnMoreActivity, LoginActivity> {
        drawer(main.get(), "Log In / Cloud Sync")
        val learnMore = next(main.get(), LearnMoreActivity::class.java).get()
        learnMore.findViewById<android.view.View>(R.id.tv_login).performClick()
        return learnMore to next(learnMore, LoginActivity::class.java).get()
    }

    /** Drawer -> Log In / Cloud Sync -> Create Account with this e-mail, back to the main screen. */
    private fun createAccount(main: ActivityController<MainActivity>, email: String, checks: (CreateUserActivity) -> Unit = {}) {
        drawer(main.get(), "Log In / Cloud Sync")
        val learnMore = next(main.get(), LearnMoreActivity::class.java).get()
        learnMore.findViewById<android.view.View>(R.id.btn_create).performClick()
        val create = nextForResult(learnMore, CreateUserActivity::class.java)
        checks(create)
        fill(create, email, "secret1")
        // Each screen returns to the one that started it: the create screen to learn more, then
        // learn more to main.
        returnTo(learnMore, create)
        returnTo(main.get(), learnMore)
        // Done once the drawer shows Account, the entry that appears only when logged in.
        waitUntil("logged-in drawer") { "Account" in drawerTexts(main) }
    }

    @Test
    fun createAccountKeepsTheItemsAndShowsTheLoggedInDrawer() {
        val main = withTwoItems()
        // Kept so the test can check that creating an account keeps the same user id.
        val anonymous = User.user_id
        // The stub server knows one address already, which triggers the Account Exists case below.
        server("create_user.php", "user_id" to 999, "user" to "taken@example.com", "password" to "secret1")
        createAccount(main, "me@example.com") { create ->
            val email = create.findViewById<EditText>(R.id.et_email)
            val password = create.findViewById<EditText>(R.id.et_password)
            // Empty and incomplete addresses set an e-mail error.
            fill(create, "", "secret1")
            assertNotNull(email.error)
            fill(create, "me@example", "secret1")
            assertNotNull(email.error)
            // A valid address with a short password sets only the password error.
            fill(create, "me@example.com", "short")
            assertNull(email.error)
            assertNotNull(password.error)
            // A taken address shows an alert, keeps the screen open and leaves the random
            // anonymous user in place.
            fill(create, "taken@example.com", "secret1")
            waitForAlert("Account Exists")
            assertFalse(create.isFinishing)
            assertTrue(User.getUser().endsWith("@random.com"))
        }
        assertEquals("me@example.com", User.getUser())
        // The user id from before the account is kept, so the items saved anonymously belong to
        // the account.
        assertEquals(anonymous, User.user_id)
        assertTrue(drawerTexts(main).contains("Logged in as me@example.com"))
        assertFalse(drawerTexts(main).contains("Log In / Cloud Sync"))
        waitUntil("items kept") { titles(main).containsAll(listOf("Abbey Road", "Blue Train")) }
    }

    @Test
    fun logOutThenLogInBringsTheItemsBackFromTheServer() {
        val main = withTwoItems()
        createAccount(main, "me@example.com")

        drawer(main.get(), "Account")
        val account = next(main.get(), AccountInfoActivity::class.java).get()
        assertTrue(texts(account).contains("me@example.com"))
        account.findViewById<android.view.View>(R.id.btn_log_out).performClick()
        returnTo(main.get(), account)
        // Waits both for the logged-out drawer and for every dialog to close before checking the
        // state.
        waitUntil("reloaded logged out") { "Log In / Cloud Sync" in drawerTexts(main) && ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertFalse(User.isLoggedIn())
        assertTrue(User.getUser().endsWith("@random.com"))
        // After logging out, no items are left on the device.
        assertEquals(0, CollectionData.getCollectionCount())

        val (learnMore, login) = openLogin(main)
        // A wrong password shows an alert and the user stays logged out.
        fill(login, "me@example.com", "wrong-password")
        waitForAlert("Log In Failed")
        assertFalse(User.isLoggedIn())
        fill(login, "me@example.com", "secret1")
        returnTo(learnMore, login)
        returnTo(main.get(), learnMore)
        assertEquals("me@example.com", User.getUser())
        // The saved items come back from the server after the login.
        waitUntil("items back") { titles(main).containsAll(listOf("Abbey Road", "Blue Train")) }
        // After logging in, an alert about logging out other devices is shown.
        waitForAlert(context.getString(R.string.login_log_out_other_devices))
        assertTrue("Account" in drawerTexts(main))
    }

    @Test
    fun forgotPasswordTellsAKnownAndAnUnknownAddress() {
        val main = startWith("Music")
        // Only this address is known to the stub server, so a reset for it succeeds and another
        // address gets Email Not Found.
        server("create_user.php", "user" to "me@example.com", "password" to "secret1")
        val (_, login) = openLogin(main)
        login.findViewById<android.view.View>(R.id.tv_forgot_password).performClick()
        val forgot = next(login, ForgotLoginActivity::class.java).get()
        // An invalid address is rejected on the form with an error before anything is sent.
        fill(forgot, "not-an-address")
        assertNotNull(forgot.findViewById<EditText>(R.id.et_email).error)
        fill(forgot, "me@example.com")
        waitForAlert("Password Reset Link Sent")
        fill(forgot, "nobody@example.com")
        waitForAlert("Email Not Found")
    }

    @Test
    fun resetFromAccountInfoLandsOnTheCollectionSelect() {
        val main = withTwoItems()
        createAccount(main, "me@example.com")
        drawer(main.get(), "Account")
        val account = next(main.get(), AccountInfoActivity::class.java).get()
        account.findViewById<android.view.View>(R.id.btn_reset_app).performClick()
        val ask = alert("Reset App")!!
        assertFalse(account.isFinishing)
        // Confirming empties the user and the items, clears the saved launch count and deletes the
        // collection's database file. It also leads main to the collection select screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        returnTo(main.get(), account)
        next(main.get(), CollectionSelectActivity::class.java)
        assertEquals("", User.getUser())
        assertEquals(0, CollectionData.getCollectionCount())
        assertFalse(Paper.book("achievements").contains("launchCount"))
        assertFalse(context.getDatabasePath("Music_db").exists())
    }
}
