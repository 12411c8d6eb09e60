/*
 * Tests the purchase screens against whichever backend Purchases.sharedInstance holds. The backend
 * in place at the start refuses every buy, while paid swaps in a PurchasesBackend that sells each
 * product at $4.99 and keeps a set of what is owned. Tests reach a buy from the unlock screen at
 * the free item limit, the in-app list in the drawer, the sale screen or a restore. They then
 * check the alerts, User's purchases JSON and the account the stub server returns on login. The
 * backend is put back after each test, so a paid store set up in one test is gone in the next.
 */
package com.elnedex.music

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.User
import com.elnedex.music.inapp.UnlockUnlimitedActivity
import com.elnedex.music.inapp.UnlockUnlimitedSaleActivity
import com.elnedex.music.login.CreateUserActivity
import com.elnedex.music.main.MainActivity
import com.elnedex.music.menu.InAppListActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Price
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesBackend
import com.revenuecat.purchases.StoreProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** J20: the purchase screens through the billing stand-in (unpaid), and the paid path with a test-only store. */
class PurchasesTest : AccountSteps() {
    /**
     * JUnit makes a new instance for each test, so this holds the backend in place before the test
     * changes it, and the After method puts it back.
     */
    private val unpaid = Purchases.sharedInstance.backend

    @After
    fun unpaidAgain() { Purchases.sharedInstance.backend = unpaid }

    /** A store that sells every product at $4.99 and already holds the entitlements named. */
    private fun paid(vararg owned: String) {
        // Each id becomes an offering with one package of that identifier, priced at $4.99.
        val ids = listOf("music", "movie", "book", "comic", "videogame", "custom", "everything_high", "everything_middle", "everything_low")
        // Shared by the closures below: purchase adds the bought package's identifier, so later
        // customerInfo reports it. The owned ids seed the set for the restore and already-owned
        // tests.
        val bought = owned.toMutableSet()
        Purchases.sharedInstance.backend = object : PurchasesBackend {
            override fun offerings() = Offerings(ids.associateWith { Offering(listOf(Package(it, StoreProduct(Price("$4.99"))))) })
            override fun customerInfo() = CustomerInfo(EntitlementInfos(bought.associateWith { EntitlementInfo(true) }))
            override fun purchase(pkg: Package): CustomerInfo { bought += pkg.identifier; return customerInfo() }
        }
    }

    private fun atTheLimit(): ActivityController<MainActivity> {
        val main = startWith("Music")
        // Exactly the free item count is saved, so the next add reaches the limit and opens the
        // unlock screen rather than the add dialog.
        saveItems(main, *Array(Config.getFreeItemCount()) { "Album $it" })
        return main
    }

    private fun add(main: ActivityController<MainActivity>) = main.get().onOptionsItemSelected(RoboMenuItem(R.id.add))

    private fun loggedIn(email: String) {
        // The account is made on the stub server before User is set to it, so later purchases are
        // tied to an account the tests can log into.
        server("create_user.php", "user" to email, "password" to "secret1")
        User.setUser(email)
    }

    private fun inAppList(main: ActivityController<MainActivity>): Pair<InAppListActivity, RecyclerView> {
        drawer(main.get(), "In-App Purchases")
        val list = next(main.get(), InAppListActivity::class.java).get()
        val rv = list.findViewById<RecyclerView>(R.id.inapp_recycler_view)
        // Waits until the list shows all nine rows before any are read or tapped.
        waitUntil("in-app rows") { rows(rv).size == 9 }
        return list to rv
    }

    /**
     * Matches a row only when its first text equals the title exactly.
     */
    private fun tap(rv: RecyclerView, title: String) = rows(rv).first { texts(it).firstOrNull() == title }.performClick()

    private fun ok(title: String) {
        // alert gives null when no such alert is shown, and the !! then throws. Idling the looper
        // runs the work the button click posts.
        alert(title)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A buy tap ends in the store's refusal, with no spinner left. */
    private fun refused(buy: () -> Unit) {
        buy()
        ok("Error")
        // After the refusal no dialog may still be showing, so the progress spinner must be gone.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun theUnpaidStoreShowsItsPricesAndRefusesEveryPurchase() {
        val main = atTheLimit()
        add(main)
        val unlock = next(main.get(), UnlockUnlimitedActivity::class.java).get()
        // With the starting backend, the single unlock costs $2.99 and everything costs $9.99.
        assertTrue(texts(unlock).containsAll(listOf("Unlimited Albums ($2.99)", "Unlock Everything ($9.99)")))
        refused { unlock.findViewById<View>(R.id.btn_purchase_single).performClick() }
        refused { unlock.findViewById<View>(R.id.btn_purchase_all).performClick() }
        unlock.onOptionsItemSelected(RoboMenuItem(R.id.menu_restore))
        ok("No Purchases")

        val (_, rv) = inAppList(main)
        // Row 0 shows the price for everything, and row 2 the price per type.
        assertEquals(listOf(listOf("$9.99"), listOf("$2.99 EACH")), listOf(texts(rows(rv)[0]), texts(rows(rv)[2])))
        refused { tap(rv, "Music") }
        refused { tap(rv, "Buy Everything") }

        val sale = Robolectric.buildActivity(UnlockUnlimitedSaleActivity::class.java).setup().get()
        // The sale screen prices everything at $7.49.
        assertTrue(texts(sale).contains("Unlock Everything ($7.49)"))
        refused { sale.findViewById<View>(R.id.btn_purchase_all).performClick() }

        drawer(main.get(), "Restore Purchases")
        waitForAlert("No Purchases")
        // Nothing was bought, so the stored purchases stay an empty JSON object, unlimited stays
        // false, and add still opens the unlock screen.
        assertEquals("{}", User.getPurchases())
        assertFalse(User.unlimited)
        add(main)
        next(main.get(), UnlockUnlimitedActivity::class.java)
    }

    @Test
    fun buyingOneTypeRaisesItsTierOnTheServerAndLiftsTheLimit() {
        paid()
        val main = atTheLimit()
        add(main)
        val unlock = next(main.get(), UnlockUnlimitedActivity::class.java).get()
        assertTrue(texts(unlock).contains("Unlimited Albums ($4.99)"))
        unlock.findViewById<View>(R.id.btn_purchase_single).performClick()
        // An anonymous buyer is asked to make an account.
        waitForAlert("Enable Cloud Sync")
        // The purchase is recorded locally as tier 1 for music before any account exists.
        assertEquals("""{"music":1}""", User.getPurchases())
        ok("Enable Cloud Sync")
        val create = next(unlock, CreateUserActivity::class.java).get()
        fill(create, "me@example.com", "secret1")
        waitUntil("told main") { create.isFinishing }
        // The intent the create screen started is handed to main, which reloads for the new user
        // with all items saved before sign-up still there.
        deliver(main, shadowOf(create).nextStartedActivity)
        waitUntil("reloaded for the user") { CollectionData.getCollectionCount() == Config.getFreeItemCount() }

        val account = server("login.php", "user" to "me@example.com", "password" to "secret1")
        // The server's account carries the same purchases JSON.
        assertEquals("""{"music":1}""", account["purchases"])
        add(main)
        // Past the limit, add now opens the add dialog instead of the unlock screen.
        waitForAlert("Add Item")
    }

    @Test
    fun buyingEverythingSetsUnlimited() {
        paid()
        val main = startWith("Music")
        loggedIn("me@example.com")
        val (_, rv) = inAppList(main)
        assertEquals(listOf("$4.99"), texts(rows(rv)[0]))
        tap(rv, "Buy Everything")
        waitForAlert("You're Unlocked!")
        assertTrue(User.unlimited)
        // The server's account record has unlimited set to 1.
        assertEquals(1, server("login.php", "user" to "me@example.com", "password" to "secret1")["unlimited"])
    }

    @Test
    fun restoreFromTheDrawerUnlocksOrShowsTheServersFailure() {
        paid("music")
        val main = startWith("Music")
        drawer(main.get(), "Restore Purchases")
        waitForAlert("You're Unlocked!")
        // The store already holds music, so restore unlocks it and records it locally.
        assertEquals("""{"music":1}""", User.getPurchases())

        // After the stub server is reset, the same restore ends in an Error alert and leaves the
        // stored purchases as they were.
        StubServer.reset()
        drawer(main.get(), "Restore Purchases")
        waitForAlert("Error")
        assertEquals("""{"music":1}""", User.getPurchases())
    }

    @Test
    fun anItemAlreadyOwnedInTheStoreIsUnlockedAndMainSaysSo() {
        paid("book")
        val main = startWith("Music")
        loggedIn("me@example.com")
        val (list, rv) = inAppList(main)
        // Books is already owned in the store. Tapping it makes the list start an activity for
        // main, which shows Success once it is delivered.
        tap(rv, "Books")
        waitUntil("told main") { shadowOf(list).peekNextStartedActivity() != null }
        deliver(main, shadowOf(list).nextStartedActivity)
        waitForAlert("Success")
        assertEquals("""{"book":1}""", User.getPurchases())
    }
}
