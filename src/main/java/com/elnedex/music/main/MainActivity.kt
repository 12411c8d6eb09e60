/*
 * Runs the app's main screen: a toolbar with search, add and share actions, a bottom bar that
 * swaps the collection, wishlist, switch and optional Pro fragments, a menu drawer built from a
 * JSON asset, and two banners. onCreate builds the views and then loads the data, opens collection
 * selection, or calls completeCreate. Results from launched screens come back through
 * activityForResult into onResult, which dispatches on the "request" extra. onResume also passes
 * the activity's own intent to onResult. State is shared through CollectionData, Config, User and
 * Paper books, and CollectionData.isWishlist decides which list reloads and banners target.
 */
package com.elnedex.music.main

import android.Manifest
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SearchView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elnedex.music.R
import com.elnedex.music.achievements.AchievementDisplayActivity
import com.elnedex.music.achievements.Achievements
import com.elnedex.music.adding.BarcodeScanActivity
import com.elnedex.music.databinding.ActivityMainBinding
import com.elnedex.music.dbsearch.DatabaseSearchActivity
import com.elnedex.music.helper.AppDataBase
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.BootReceiver
import com.elnedex.music.helper.CollectionData
import com.elnedex.music.helper.CollectionRow
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.FieldItem
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.MenuDrawerRow
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.RowType
import com.elnedex.music.helper.User
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.getMenuDrawerRowType
import com.elnedex.music.helper.setVisible
import com.elnedex.music.helper.workingItem
import com.elnedex.music.inapp.UnlockUnlimitedActivity
import com.elnedex.music.info.EditInfoActivity
import com.elnedex.music.login.CollectionSelectActivity
import com.elnedex.music.login.LearnMoreActivity
import com.elnedex.music.menu.ExportActivity
import com.elnedex.music.menu.FaqActivity
import com.elnedex.music.menu.ImportActivity
import com.elnedex.music.menu.InAppListActivity
import com.elnedex.music.menu.LayoutActivity
import com.elnedex.music.menu.SettingsActivity
import com.elnedex.music.menu.account.AccountInfoActivity
import com.elnedex.music.menu.filter.FilterActivity
import com.elnedex.music.menu.sort.SortTypeActivity
import com.elnedex.music.pro.ProFragment
import com.elnedex.music.switchtab.SwitchFragment
import com.elnedex.music.wishlist.WishlistFragment
import com.elnedex.music.wishlist.WishlistReloadListener
import com.jaredrummler.android.device.DeviceName
import com.kknirmale.networkhandler.config.NetworkConfig
import com.kknirmale.networkhandler.listener.NetworkStateListener
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.restorePurchasesWith
import io.paperdb.Paper
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.text.NumberFormat
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the listener for its fragments, network state, drawer touches and the user's Pro
 * status. Because coroutineContext is Dispatchers.IO, a bare launch on this activity runs off the
 * main thread unless it names a dispatcher.
 */
class MainActivity : BaseActivity(),
    SwitchFragment.OnFragmentInteractionListener, WishlistReloadListener,
    CollectionFragmentListener, NetworkStateListener, CoroutineScope, MenuTouchListener, User.UserStatusListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; the non-null assertions there depend
     * on onCreate having set it.
     */
    private var networkConfig: NetworkConfig? = null
    /**
     * One dialog is shared by every loading, searching and saving flow, so a new search dismisses
     * it before starting again.
     */
    val loadingDialog = LoadingDialog(this)
    /**
     * Set when the drawer opens the social page. onResume checks it once, shows the matching
     * achievement banner and resets it, so the banner appears on the first return only.
     */
    private var openedFacebook = false
    private var openedTwitter = false

    /**
     * Only RESULT_OK results are handled. A return from the barcode scanner reloads the collection
     * only when "bulk_count" is above zero; a missing extra reads as -1 and reloads nothing. Any
     * other result that carries an intent goes to onResult.
     */
    private val activityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            // With null data the safe call fails this test and the else branch skips it, so a
            // result with no intent does nothing.
            if (data?.getStringExtra("back_pressed_from") == "BarcodeScanActivity") {
                if (data.getIntExtra("bulk_count", -1) > 0) reloadCollection()
            } else {
                if (data != null) {
                    onResult(data)
                }
            }
        }
    }

    /**
     * Request code for the camera permission. onRequestPermissionsResult compares against it, so
     * the two must stay equal.
     */
    private var requestCamera = 0

    // Main Tab Fragments
    private val mainFragment = MainFragment()
    private val wishlistFragment = WishlistFragment()
    private val switchFragment = SwitchFragment()
    private val proFragment = ProFragment()

    /**
     * Holds the most recent search coroutine. Each query change cancels it before starting a new
     * one. It is assigned in onCreate, before any search callback can run.
     */
    private lateinit var job: Job
    /**
     * Launches in this class that pass Dispatchers.Main override this IO default.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO

    lateinit var binding: ActivityMainBinding
    /**
     * Assigned in onCreateOptionsMenu. onResult checks isInitialized before using it, because a
     * result can arrive before the menu exists.
     */
    lateinit var mySearchView: SearchView
    /**
     * Read without a guard by the tab listener and onPrepareOptionsMenu, so both need
     * onCreateOptionsMenu to have run first.
     */
    private lateinit var mySearchMenuItem: MenuItem

    /**
     * Collapses any open search and invalidates the menu so onPrepareOptionsMenu can rebuild it
     * for the new tab, then swaps the fragment. Tabs 0 and 1 set CollectionData.isWishlist, which
     * later reloads and banners read. Tabs 2 and 3 keep whatever value the last list tab left.
     * Returning true accepts the selection.
     */
    private val onNavigationItemSelectedListener = AHBottomNavigation.OnTabSelectedListener { position, wasSelected ->
        if (mySearchMenuItem.isActionViewExpanded) mySearchMenuItem.collapseActionView()
        invalidateOptionsMenu()
        when(position) {
            // Collection
            0 -> {
                CollectionData.isWishlist = false
                setActionBarTitle(Config.getDisplayName())
                updateBannerView()
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, mainFragment).commit()
            }
            // Wishlist
            1 -> {
                CollectionData.isWishlist = true
                setActionBarTitle(getString(R.string.toolbar_wishlist))
                updateBannerView()
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, wishlistFragment).commit()
            }
            // Switch
            2 -> {
                // Only the "Everything" app type titles the switch tab. The other types leave the
                // title blank, and completeCreate relabels this tab "More" for them.
                val appType = getString(R.string.app_type)
                when (appType) {
                    "Everything" -> setActionBarTitle(getString(R.string.toolbar_switch))
                    else -> setActionBarTitle("")
                }
                // Tabs 2 and 3 hide both banners directly, because updateBannerView runs only for
                // the list tabs.
                binding.tvFilterSet.setVisible(false)
                binding.tvNoSync.setVisible(false)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, switchFragment).commit()
            }
            // Pro
            3 -> {
                setActionBarTitle(getString(R.string.pro))
                binding.tvFilterSet.setVisible(false)
                binding.tvNoSync.setVisible(false)
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, proFragment).commit()
            }
        }
        true
    }

    /**
     * The item count guard keeps repeated calls from adding a second Pro tab. The change waits until
     * the screen is resumed, because it alters views and may commit a tab's fragment.
     */
    private fun enableProTab() {
        lifecycleScope.launchWhenResumed {
            if (binding.navView.itemsCount < 4) {
                val navItem = AHBottomNavigationItem(R.string.pro, R.drawable.ic_star_rating, R.color.red)
                binding.navView.addItem(navItem)
            }
            refreshNav()
        }
    }

    /**
     * The Pro tab is only removed when present at index 3, once the screen is resumed (see enableProTab).
     */
    private fun disableProTab() {
        lifecycleScope.launchWhenResumed {
            if (binding.navView.itemsCount > 3) binding.navView.removeItemAtIndex(3)
            refreshNav()
        }
    }

    /**
     * Called after the Pro tab is added or removed so the bar redraws with its titles visible.
     */
    private fun refreshNav() {
        // Always show the tab titles
        binding.navView.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW)
        binding.navView.refresh()
    }

    /**
     * Replacing the stored intent lets onResume hand the new extras to onResult instead of the
     * launch intent's extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Order matters here. The binding must exist before the toolbar and views are used, the job
     * before any search callback, and the navigation adapter before its items are edited. The Pro
     * tab is removed before it is conditionally re-added. Data loading and the user listener come
     * last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Make sure notifications are still scheduled every launch
        val bootStartedReceiver = BootReceiver()
        bootStartedReceiver.scheduleNotifications(this)

        setupToolbar(R.id.tb_main, Config.getDisplayName())

        // Gives the search callbacks a job to cancel before the first query has run.
        job = Job()

        networkConfig = NetworkConfig.getInstance()
        networkConfig!!.addNetworkConnectivityListener(this@MainActivity)

        setupMenuDrawer()

        setupBannerView()

        CollectionData.isWishlist = false
        // Starts on the collection tab with isWishlist false so the flag matches tab 0.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, mainFragment).commit()

        val adapter = AHBottomNavigationAdapter(this, R.menu.bottom_nav_menu)
        adapter.setupWithBottomNavigation(binding.navView)
        binding.navView.setOnTabSelectedListener(onNavigationItemSelectedListener)

        // A placeholder title; completeCreate and the 2027 result replace it with the collection's
        // display name.
        binding.navView.getItem(0).setTitle("Home")

        // If we have 4 items, make sure to remove the 4th (Pro)
        if (binding.navView.itemsCount > 3) binding.navView.removeItemAtIndex(3)

        // enableProTab defers its work until the screen is resumed. The non-Pro path refreshes at
        // once so the titles still show.
        if (User.isPro) enableProTab()
        else refreshNav()


        // There are four start paths. A single-type app with no saved user loads on IO. A
        // single-type app with a user calls completeCreate(false). Everything with no user opens
        // collection selection, whose result reaches onResult. Everything with a user calls
        // completeCreate(true).
        val appType = getString(R.string.app_type)
        if (appType != "Everything") {
            if (User.getUser().isEmpty()) {
                CoroutineScope(Dispatchers.IO).launch {
                    onCreateLoad(appType, this@MainActivity)
                }
            } else {
                completeCreate(false)
            }
        } else {
            if (User.getUser().isEmpty()) {
                val intent = Intent(this, CollectionSelectActivity::class.java)
                activityForResult.launch(intent)
            } else {
                completeCreate(true)
            }
        }

        // Registered after the tab setup, so onShowProStatusChanged can only add or remove a tab
        // on a bar that already exists.
        User.setListener(this)
    }

    /**
     * Runs on Main behind the loading dialog. It prepares the config, names tab 0 after it, counts
     * launches, tags crash reports and reloads the list. The online check's result is not used, so
     * setup continues even when offline.
     */
    fun completeCreate(everything: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            loadingDialog.showLoadingDialog("Loading...")
            Network.onlineCheck(this@MainActivity)

            Config.setupApp(this@MainActivity)

            // Update the first tab's icon and title
            val iconName = "ic_${Config.getConfigType()}"
            val id = resources.getIdentifier(iconName, "drawable", packageName)
            binding.navView.getItem(0).setDrawable(id)

            binding.navView.getItem(0).setTitle(Config.getDisplayName())

            // Only run this code block for other than Everything
            if (!everything) {
                // Single-type apps reuse the switch tab as "More" with the "arrow" drawable.
                binding.navView.getItem(2).setTitle("More")
                val idMore = resources.getIdentifier("arrow", "drawable", packageName)
                binding.navView.getItem(2).setDrawable(idMore)

                setActionBarTitle(Config.getDisplayName())
            }
            binding.navView.refresh()

            val bookName = "achievements"
            // The launch count is kept in the "achievements" book, defaults to 0 and goes up once
            // per completeCreate. Its banner fires only on exactly the 25th launch.
            var launchCount = Paper.book(bookName).read("launchCount", 0)!!
            launchCount += 1
            Paper.book(bookName).write("launchCount", launchCount)
            if (launchCount == 25) Achievements.showAchievementBanner("opened_25_times", this@MainActivity)

            // Crash reports are tagged with the user id, user name and config type, so reports can
            // be grouped by collection.
            FirebaseCrashlytics.getInstance().setUserId(User.user_id.toString())
            FirebaseCrashlytics.getInstance().setCustomKey("user", User.getUser())
            FirebaseCrashlytics.getInstance().setCustomKey("configType", Config.getConfigType())

            reloadRecyclerView(false)
            loadingDialog.dismissDialog()

            // Prompts a review on launch 5 and on every multiple of 20 (20, 40, 60). Launch 10 or
            // 25 gets no prompt.
            if (launchCount == 5 || launchCount % 20 == 0) promptReview()
        }
    }

    /**
     * Shows a social achievement banner when returning from the social page. Then it handles any
     * "request" in the current intent and removes that extra so later resumes read the default 0,
     * which matches no branch.
     */
    override fun onResume() {
        super.onResume()
        if (openedFacebook) {
            println("back from facebook")
            Achievements.showAchievementBanner("liked_on_facebook", this)
            openedFacebook = false
        }
        if (openedTwitter) {
            println("back from twitter")
            Achievements.showAchievementBanner("followed_on_twitter", this)
            openedTwitter = false
        }

        onResult(intent)

        // Remove this so we're not reusing this
        getIntent().removeExtra("request")

        User.getPurchases()
    }

    /**
     * Unregisters the listener that onCreate added, so the network config stops calling this
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        networkConfig!!.removeNetworkConnectivityListener(this@MainActivity)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The More/Pro tabs (2 and 3) get an empty menu and no drawer button; the list tabs keep
        // the menu and show the drawer indicator.
        when (binding.navView.currentItem) {
            // More or Pro
            2,3 -> {
                menu.clear()
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }
            else -> supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val item = menu.findItem(R.id.add)

        // The expand listener receives the add item, which is looked up before the search wiring.
        mySearchMenuItem.setOnActionExpandListener(SearchExpandListener(item, this))

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Holds the previous query length across text changes so a shorter query can be recognised
        // as a deletion. It resets to 0 each time the menu is prepared.
        var textLength = 0
        // Uses this activity's own searchable info, and opens the view expanded instead of as an
        // icon.
        mySearchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        mySearchView.isIconifiedByDefault = false
        mySearchView.isIconified = false

        mySearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(submitQuery: String): Boolean {
                // Cancelling first means an earlier search still in flight cannot overwrite this
                // one's results. An empty submit only cancels.
                job.cancel()
                loadingDialog.dismissDialog()
                if (submitQuery.isNotEmpty()) {
                    job = launch(Dispatchers.Main) {
                        doSearch(submitQuery, false)
                    }

                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                val query = query ?: ""
                // A deletion is detected by length. Going from "abc" to "ab" gives true, and going
                // from "ab" to "abc" gives false; the flag is passed on to
                // CollectionData.searchCollection.
                val deleted = textLength > query.length
                textLength = query.length
                job.cancel()
                loadingDialog.dismissDialog()
                if (query.isNotEmpty()) {
                    job = launch(Dispatchers.Main) {
                        doSearch(query, deleted)
                    }
                } else {
                    CollectionData.loadCachedCollection()
                    reloadRecyclerView(false)
                }
                return false
            }
        })

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Inflates the action bar and captures the search item and view. onPrepareOptionsMenu and the
     * tab listener depend on these two fields.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_action_bar_menu, menu)

        // The home button shows the menu icon and opens the drawer rather than navigating up.
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu)

        val searchActionView = menu.findItem(R.id.search).actionView
        mySearchView = searchActionView as SearchView

        mySearchMenuItem = menu.findItem(R.id.search)

        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return when (id) {
            android.R.id.home -> {
                // The drawer is rebuilt on every open so its items match the current login state.
                setupMenuDrawer()
                binding.drawerLayout.openDrawer(GravityCompat.START)
                true
            }
            R.id.add -> {
                // The add item is disabled before work starts to block double taps, and
                // reenableOptionsItem turns it back on from a Main coroutine.
                item.isEnabled = false
                addSelected()
                CoroutineScope(Dispatchers.Main).launch {
                    reenableOptionsItem(item)
                }
                true
            }
            R.id.share -> {
                val share = if (CollectionData.isWishlist) "wishlist" else "main"
                // The link is built like launchShareIntent's: user id, config type, display name
                // with spaces turned into hyphens, then "wishlist" or "main" from the current tab.
                val shareString = "https://www.app-site.example/share/" + User.user_id + "/" + Config.getConfigType() + "_" + Config.getDisplayName().replace(" ", "-") + "/" + share + "/title/"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString)
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, null))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Handles only the camera request code. A grant opens the scanner. A denial, or an empty
     * result array from a cancelled request, explains the need and offers to open this app's
     * details page in Settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCamera) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner()
            } else {
                val builder = MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                builder.setTitle("Need Permission")
                builder.setMessage("You have denied access for us to use the camera on this device, which we need to do barcode scanning. Please approve access in the Settings app (in the Applications > Permissions section) on your device. We will attempt to open this for you when you touch the OK button.")
                builder.setPositiveButton("OK") { _, _ ->
                    val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null))
                    startActivity(intent)
                }

                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Dispatches on the "request" extra of a returned or stored intent. A missing extra reads as 0
     * and no branch matches, so nothing happens.
     */
    private fun onResult(data: Intent) {
        when (data.getIntExtra("request", 0)) {
            // Codes 2042, 2011, 2012 and 2014 are handled the same way: a full reload after a
            // login, otherwise just a list reload.
            2042 -> {
                if (data.getBooleanExtra("from_login", false)) {
                    // Only reload the app if the user has logged in
                    reloadAppForLogin()
                } else {
                    reloadRecyclerView(false)
                }
            }
            2011 -> {
                if (data.getBooleanExtra("from_login", false)) {
                    // Only reload the app if the user has logged in
                    reloadAppForLogin()
                } else {
                    reloadRecyclerView(false)
                }
            }
            2012 -> {
                if (data.getBooleanExtra("from_login", false)) {
                    // Only reload the app if the user has logged in
                    reloadAppForLogin()
                } else {
                    reloadRecyclerView(false)
                }
            }
            2014 -> {
                if (data.getBooleanExtra("from_login", false)) {
                    // Only reload the app if the user has logged in
                    reloadAppForLogin()
                } else {
                    reloadRecyclerView(false)
                }
            }
            // Reloads the list, then shows the saved-items achievement for whichever list is
            // current.
            2013 -> {
                reloadRecyclerView(false)
                if (CollectionData.isWishlist) {
                    Achievements.showAchievementBanner(Achievements.savedWishlistItemsAchievement, this)
                } else {
                    Achievements.showAchievementBanner(Achievements.savedItemsAchievement, this)
                }
            }
            2019 -> {   // Items were filtered
                // Passes true so the list scrolls to the top. The filter banner shows only when
                // the current list still has filter items.
                reloadRecyclerView(true)
                val filterItems =
                    if (CollectionData.isWishlist) Config.getWishlistFilterItems() else Config.getFilterItems()
                if (filterItems.isNotEmpty()) Achievements.showAchievementBanner("used_filter", this)
            }
            2023 -> {
                reloadRecyclerView(false)
            }
            2005 -> {
                // Has the switch fragment switch to the current display name using the custom
                // icon.
                switchFragment.performSwitch(Config.getDisplayName(), "ic_custom")
            }
            2018 -> {   // Items were sorted
                // Scrolls to the top after the sort. The achievement banner shows only when
                // Achievements.usedSort() reports true.
                reloadRecyclerView(true)
                if (Achievements.usedSort()) Achievements.showAchievementBanner("used_secondary_sort", this)
            }
            2031 -> {
                Helper.showSimpleAlert("Success", "You already own this item. We've unlocked it for you.", this)
            }
            2025 -> {
                // Refreshes the "searching by" label and restores the cached collection. If the
                // search view exists, it resubmits the current query so results follow the new
                // search field.
                setSearchByText()
                CollectionData.loadCachedCollection()
                if (::mySearchView.isInitialized) {
                    mySearchView.setQuery(mySearchView.query, true)
                }
            }
            2032 -> {   // App Reset. Delete all databases and reload.
                // The books and the database instance are closed before their files are deleted,
                // so nothing keeps the old data in use.
                Paper.book().destroy()
                Paper.book("achievements").destroy()
                AppDataBase.destroyInstance()

                // Loop through all collection display names and delete their databases
                val configs = Config.getAllConfigs()
                val displayNames = ArrayList<String>()
                for (config in configs) {
                    displayNames.add(config["display_name"].asString())
                }
                displayNames.forEach {
                    // The file name is the display name plus "_db" with slashes turned into
                    // hyphens, so "Comics/Manga" becomes "Comics-Manga_db".
                    val name = it + "_db"
                    val databasePath = getDatabasePath(name.replace("/", "-"))
                    if (databasePath.exists()) databasePath.delete()
                }

                // Empty out all of the cached local collections.
                CollectionData.clearCollection()
                CollectionData.clearWishlist()
                Config.setWishlistFilterItems(LinkedHashMap())
                Config.setFilterItems(HashMap())
                // Empty out the field items
                Config.clearFieldItems()
                // Empty out the configs
                Config.getAllConfigs().clear()
                // Reset customer user
                User.setUser("")
                // With the user name emptied and the id at -1, the next load is treated as having
                // no saved user.
                User.user_id = -1

                // Now reload the collection
                reloadRecyclerView(false)
                // Returns to the collection tab.
                binding.navView.currentItem = 0

                val appType = getString(R.string.app_type)
                // The Everything app sends the user back to collection selection. A single-type
                // app reloads its own type only when online, and when offline nothing more
                // happens.
                if (appType == "Everything") {
                    showCollectionSelect()
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (Network.onlineCheck(this@MainActivity)) {
                            User.setDataTimeStamp("12345")
                            // Reset the saved sort and filter prefs for this collection
                            Paper.book().delete(Config.getDisplayName() + "_sort\"")
                            Paper.book().delete(Config.getDisplayName() + "_wishlist_sort\"")
                            Paper.book().delete(Config.getDisplayName() + "_main_filter\"")
                            Paper.book().delete(Config.getDisplayName() + "_wishlist_filter\"")
                            // The display name is reset to the app type so the single-type
                            // collection is the one that reloads.
                            Config.setDisplayName(appType)

                            loadingDialog.showLoadingDialog("Loading...")
                            // With no user the load runs on IO through onResultLoad; otherwise the
                            // config is set up again and the dialog is closed here.
                            if (User.getUser().isEmpty()) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    onResultLoad(appType, this@MainActivity)
                                }
                            } else {
                                Config.setupApp(this@MainActivity)
                                loadingDialog.dismissDialog()
                            }

                        }
                    }
                }
            }
            2026 -> {   // User Logged out
                reloadAppForLogin()
            }
            2027 -> {
                // Reload menu drawer
                setupMenuDrawer()
                setActionBarTitle(Config.getDisplayName())

                val iconName = "ic_${data.getStringExtra("icon_name") ?: "custom"}"
                val id = resources.getIdentifier(iconName, "drawable", packageName)
                binding.navView.getItem(0).setDrawable(id)

                binding.navView.getItem(0).setTitle(Config.getDisplayName())
                binding.navView.refresh()

                loadingDialog.showLoadingDialog("Loading...")
                CoroutineScope(Dispatchers.Main).launch {
                    Config.setupApp(this@MainActivity)
                    reloadRecyclerView(false)
                    loadingDialog.dismissDialog()

                    if (!Config.getTutorialShown()) {
                        val toolbar = findViewById<Toolbar>(R.id.tb_main)
                        // Posting to the toolbar waits until it is laid out, so the coach marks
                        // can find the menu item views. The tutorial flag is set inside the same
                        // post.
                        toolbar.post {
                            showCoachMarks()
                            Config.setTutorialShown(true)
                        }

                    }
                }
            }
            2028 -> {
                // Check for which fragment it was, and if it's still visible, to make sure we need to reload it
                if (CollectionData.isWishlist) {
                    if (wishlistFragment.isVisible) wishlistFragment.setupLayout()
                } else {
                    if (mainFragment.isVisible) mainFragment.setupLayout()
                }
            }
        }
    }

    /**
     * Chooses the field whose column name equals the current list's search-by setting, and falls
     * back to the "title" column. It then writes a label whose "Change" word opens
     * CollectionSearchByActivity.
     */
    fun setSearchByText() {
        val wishlist = CollectionData.isWishlist
        val searchBy = if (wishlist) Config.getWishlistSearchBy() else Config.getCollectionSearchBy()
        var searchByField: FieldItem? = null
        for (fieldItem in Config.getFieldItems()) {
            if (fieldItem.getColumnName() == searchBy) {
                searchByField = fieldItem
                break
            }
        }
        if (searchByField == null) {
            for (fieldItem in Config.getFieldItems()) {
                if (fieldItem.getColumnName() == "title") {
                    searchByField = fieldItem
                    break
                }
            }
        }
        val searchString = "You are searching by \"${searchByField?.getFieldName()}\"  Change"
        val ss = SpannableString(searchString)
        val clickChange: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(this@MainActivity, CollectionSearchByActivity::class.java)
                activityForResult.launch(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.typeface = Typeface.DEFAULT_BOLD
            }
        }
        // The span covers the first "Change" in the string; 6 is that word's length.
        ss.setSpan(clickChange, searchString.indexOf("Change"), searchString.indexOf("Change") + 6,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod is what passes taps on the TextView to the ClickableSpan.
        binding.tvSearchBy.movementMethod = LinkMovementMethod.getInstance()
        binding.tvSearchBy.text = ss
    }

    /**
     * A renamed custom collection gets the new title and the ic_custom icon on tab 0.
     */
    override fun customCollectionNameChanged(newName: String) {
        binding.navView.getItem(0).setTitle(newName)
        val id = resources.getIdentifier("ic_custom", "drawable", packageName)
        binding.navView.getItem(0).setDrawable(id)
        binding.navView.refresh()
    }

    /**
     * Drops the cached database instance before the display name changes. It then returns to tab 0
     * with the new title and icon and reloads on Main behind the loading dialog.
     */
    override fun switchCollection(collectionName: String, iconName: String) {
        AppDataBase.destroyInstance()
        Config.setDisplayName(collectionName)
        binding.navView.currentItem = 0
        binding.navView.getItem(0).setTitle(collectionName)
        val id = resources.getIdentifier(iconName, "drawable", packageName)
        binding.navView.getItem(0).setDrawable(id)
        binding.navView.refresh()

        CoroutineScope(Dispatchers.Main).launch {
            loadingDialog.showLoadingDialog("Loading...")

            Network.onlineCheck(this@MainActivity)

            Config.setupApp(this@MainActivity, true)
            reloadRecyclerView(false)
            loadingDialog.dismissDialog()
        }
    }

    /**
     * Does nothing when Config.isOnline() is false. The checks run in order: first the item limit
     * for users without unlimited, then a one-time cloud-sync offer, then the normal add.
     */
    private fun addSelected() {
        if (Config.isOnline()) {
            when {
                // Reaching Helper.totalAllowedItemCountForConfig() without User.unlimited leads to
                // the unlock screen instead of adding.
                CollectionData.getCollectionCount() >= Helper.totalAllowedItemCountForConfig() && !User.unlimited -> {
                    val intent = Intent(this, UnlockUnlimitedActivity::class.java)
                    startActivity(intent)
                }
                // The offer shows when a logged-out user has more displayed items than half the
                // free count. With a free count of 50, or 51 under integer division, it first
                // shows at 26 items.
                !User.isLoggedIn() && CollectionData.getDisplayItems().size > Config.getFreeItemCount() / 2 && Config.getShowCloudSyncDialog() -> {
                    // The flag is cleared before the dialog opens, so the offer appears only once,
                    // whichever button is pressed.
                    Config.setShowCloudSyncDialog(false)
                    val title = getString(R.string.cloud_sync_dialog_title)
                    val message = getString(R.string.cloud_sync_dialog_message)
                    val positiveButtonTitle = getString(R.string.cloud_sync_dialog_positive_button)
                    val negativeButtonTitle = getString(R.string.cloud_sync_dialog_negative_button)
                    Helper.showDialog(title, message, positiveButtonTitle, negativeButtonTitle, this) { confirm ->
                        if (confirm) {
                            val intent = Intent(this, LearnMoreActivity::class.java)
                            activityForResult.launch(intent)
                        } else {
                            continueAdd()
                        }
                    }
                }
                else -> {
                    continueAdd()
                }
            }
        }
    }

    /**
     * Asks whether the item has a barcode. Yes leads to the scanner once the camera is allowed. No
     * leads to a blank editor for custom configs, or to database search for the other types.
     */
    private fun continueAdd() {
        val builder = MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
        builder.setTitle("Add Item")
        builder.setMessage("Does your item have a barcode?")
        builder.setPositiveButton("Yes") { _, _ ->
            println("Yes Selected")
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    -> when {
                    // If the user denied camera access before, the dialog sends them to Settings;
                    // otherwise the system permission prompt is shown.
                    ActivityCompat.shouldShowRequestPermissionRationale(this as Activity, Manifest.permission.CAMERA)
                        -> {
                        val builder = MaterialAlertDialogBuilder(this, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        builder.setTitle("Need Permission")
                        builder.setMessage("You have denied access for us to use the camera on this device, which we need to do barcode scanning. Please approve access in the Settings app (in the Applications > Permissions section) on your device. We will attempt to open this for you when you touch the OK button.")
                        builder.setPositiveButton("OK") { _, _ ->
                            val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null))
                            startActivity(intent)
                        }

                        val dialog = builder.create()
                        dialog.show()
                    }
                    else -> ActivityCompat.requestPermissions(this as Activity,
                        arrayOf(Manifest.permission.CAMERA), requestCamera)
                }
                else -> startScanner()
            }
        }
        builder.setNegativeButton("No") { _, _ ->
            println("No Selected")
            if (Config.getConfigType() == "custom") {
                // workingItem is set to a fresh item before EditInfoActivity starts with newItem
                // true.
                workingItem = Config.newItem()
                val intent = Intent(this, EditInfoActivity::class.java)
                intent.putExtra("newItem", true)
                activityForResult.launch(intent)
            } else {
                val intent = Intent(this, DatabaseSearchActivity::class.java)
                activityForResult.launch(intent)
            }
        }

        val dialog = builder.create()
        dialog.show()
    }

    private fun startScanner() {
        val intent = Intent(this, BarcodeScanActivity::class.java)
        activityForResult.launch(intent)
    }

    /**
     * Shows the searching dialog while CollectionData.searchCollection filters with the backspace
     * flag, then reloads the current list.
     */
    suspend fun doSearch(query: String, backspace: Boolean) {
        loadingDialog.showLoadingDialog("Searching...")
        CollectionData.searchCollection(query, backspace, this)
        reloadRecyclerView(false)
        loadingDialog.dismissDialog()
    }

    /**
     * Clears both cached lists and reloads at once so no stale items stay visible, and rebuilds
     * the drawer for the new login state. It then sets up the config and reloads again.
     */
    private fun reloadAppForLogin() {
        CollectionData.clearCollection()
        CollectionData.clearWishlist()
        reloadRecyclerView(false)
        setupMenuDrawer()
        CoroutineScope(Dispatchers.Main).launch {
            loadingDialog.showLoadingDialog("Loading...")
            Config.setupApp(this@MainActivity)
            reloadRecyclerView(false)
            loadingDialog.dismissDialog()

            // Show a message to the user if logged in from another device
            val shouldShowDialog = Paper.book().read<Boolean>("after_log_in_show_dialog", false)!!
            if (shouldShowDialog) {
                val message = getString(R.string.login_log_out_other_devices)
                val title = ""
                Helper.showSimpleAlert(title, message, this@MainActivity)
                Paper.book().write("after_log_in_show_dialog", false)
            }
        }
    }

    private fun setupMenuDrawer() {
        // The asset file depends on login state and on whether this is the Everything app, which
        // gives four possible files.
        var drawerFile = if (User.isLoggedIn()) "menu_drawer_logged_in.json" else "menu_drawer_logged_out.json"

        val appType = getString(R.string.app_type)
        if (appType != "Everything") {
            drawerFile = if (User.isLoggedIn()) "menu_drawer_logged_in_single.json" else "menu_drawer_logged_out_single.json"
        }

        try {
            val inputStream = assets.open(drawerFile)
            val mapper = ObjectMapper()
            val items: List<Map<String, Any?>> =
                mapper.readValue(InputStreamReader(inputStream, Charsets.UTF_8), object : TypeReference<List<Map<String, Any>>>() {})
            val dataset = ArrayList<MenuDrawerRow>()
            for (item in items) {
                dataset.add(MenuDrawerRow(item["type"].asString("text").getMenuDrawerRowType(), item))
            }

            binding.navLV.apply {
                addDivider()
                layoutManager = LinearLayoutManager(this@MainActivity)
                adapter = NavigationDrawerRecyclerAdapter(dataset, this@MainActivity)
            }
        } catch (_: FileNotFoundException) {
            Helper.showSupportDialog("Error",
                "There was an error in your settings file. Please contact support for help with this error.",
                "Settings File Not Found", null, this)
        }
    }

    /**
     * Closes the drawer, then acts on the id string that came from the drawer JSON. An id with no
     * branch here does nothing.
     */
    override fun menuItemSelected(id: String) {
        binding.drawerLayout.closeDrawers()
        when (id) {
            "achievements" -> {
                val intent = Intent(this, AchievementDisplayActivity::class.java)
                startActivity(intent)
            }
            "account" -> {
                val intent = Intent(this, AccountInfoActivity::class.java)
                activityForResult.launch(intent)
            }
            "contact_us" -> {
                val version = Build.VERSION.RELEASE
                val deviceName = DeviceName.getDeviceName()
                val appType = getString(R.string.app_type)
                // The feedback subject carries the app type, device name, Android release and both
                // user identifiers.
                val subject = "iCollect $appType 8002 Feedback ($deviceName : $version) - User ID: ${User.getUser()} (${User.user_id})"
                Helper.showEmailChooser(subject, null, this)
            }
            "collection_value" -> {
                // Works on Dispatchers.Default. It reads every stored item and expands each
                // "estimated_value" once per quantity. It then groups values by their locale
                // prefix and shows the totals on Main.
                loadingDialog.showLoadingDialog("Calculating...", 300)
                CoroutineScope(Dispatchers.Default).launch {
                    val allEntities = AppDataBase.getInstance(this@MainActivity).itemDao().getCollection()
                    val convertedEntities: List<String> = allEntities.map { it.jsonString }

                    val totals = mutableMapOf<String, Double>()
                    val counts = mutableMapOf<String, Int>()
                    // Loop through all items in the collection
                    val valueList = mutableListOf<String>()
                    convertedEntities.forEach {
                        val map: Map<String, Any?> = ObjectMapper().readValue(it)
                        // A missing, null, blank or non-numeric quantity counts as 1; a decimal one
                        // counts by its whole part.
                        val quantity = map["quantity"].asInt(1)

                        // Add the value once per quantity to get the correct sum total
                        if (map["estimated_value"] != null) {
                            // Values are expected as "<locale tag> <amount>". An entry without
                            // exactly two parts or with a non-numeric amount is skipped later, in
                            // the totals loop.
                            val value = map["estimated_value"].toString()
                            for (i in 0 until quantity) {
                                valueList.add(value)
                            }
                        }
                    }

                    valueList.forEach { it ->
                        val parts = it.split(" ")
                        if (parts.size == 2) {
                            val amount = parts[1].toDoubleOrNull()
                            if (amount != null) {
                                // Keys use underscores and are turned back into hyphenated tags
                                // for Locale. Two copies of "en-US 1999" give en_US a total of
                                // 3998 and a count of 2, shown as $39.98 (2 items).
                                val localeKey = parts[0].replace("-", "_")
                                totals[localeKey] = (totals[localeKey] ?: 0.0) + amount
                                counts[localeKey] = (counts[localeKey] ?: 0) + 1
                            }
                        }
                    }

                    var result = ""
                    totals.forEach { (key, sum) ->
                        val count = counts[key] ?: return@forEach
                        val languageTag = key.replace("_","-")
                        val locale = Locale.Builder().setLanguageTag(languageTag).build()

                        // The sum is divided by 100 before currency formatting in that locale.
                        val formatted = NumberFormat.getCurrencyInstance(locale).format(sum/100)
                        result += "$formatted ($count items)\n\n"
                    }

                    withContext(Dispatchers.Main) {
                        showValueSummary(this@MainActivity, valueList, result)
                    }
                }
            }
            "desktop" -> {
                val title = "iCollect for your desktop computer"
                val message = "Mac: Search for iCollect Everything in the App Store on your Mac computer.\n\n" +
                        "Windows: Search for iCollect Everything in the Microsoft Store on your Windows computer.\n\n" +
                        "Then just purchase it and you're in!"
                Helper.showSimpleAlert(title, message, this)
            }
            "export" -> {
                val intent = Intent(this, ExportActivity::class.java)
                startActivity(intent)
            }
            "faq" -> {
                val intent = Intent(this, FaqActivity::class.java)
                startActivity(intent)
            }
            "filter" -> {
                val intent = Intent(this, FilterActivity::class.java)
                if (CollectionData.isWishlist) intent.putExtra("fromActivity", 2043)
                else intent.putExtra("fromActivity", 2046)
                activityForResult.launch(intent)
            }
            "follow_on_twitter" -> {
                // Opens the web page by default and switches to the app's URI only when the app is
                // installed and enabled. A missing app throws NameNotFoundException, which keeps
                // the web page.
                var twitter = Uri.parse("https://twitter.com/ExampleSupport")
                try {
                    val twitterInfo: ApplicationInfo = applicationContext.packageManager.getApplicationInfo("com.twitter.android", 0)
                    if (twitterInfo.enabled) {
                        twitter = Uri.parse("twitter://user?user_id=000000000000000000")
                    }
                } catch (_: PackageManager.NameNotFoundException) {}
                startActivity(Intent(Intent.ACTION_VIEW, twitter))

                // Set after the page opens so onResume shows the follow achievement when the user
                // comes back.
                openedTwitter = true
            }
            "layout" -> {
                val intent = Intent(this, LayoutActivity::class.java)
                activityForResult.launch(intent)
            }
            "log_in" -> {
                val intent = Intent(this, LearnMoreActivity::class.java)
                activityForResult.launch(intent)
            }
            "import" -> {
                val intent = Intent(this, ImportActivity::class.java)
                startActivity(intent)
            }
            "like_on_facebook" -> {
                // Same choice as above: the web page unless the app is installed and enabled.
                var facebook = Uri.parse("https://www.facebook.com/ExamplePage/")
                try {
                    val applicationInfo: ApplicationInfo = applicationContext.packageManager.getApplicationInfo("com.facebook.katana", 0)
                    if (applicationInfo.enabled) {
                        facebook = Uri.parse("fb://page/000000000000000")
                    }
                } catch (_: PackageManager.NameNotFoundException) {}
                startActivity(Intent(Intent.ACTION_VIEW, facebook))

                openedFacebook = true
            }
            "share_app" -> {
                // Shares a store link built from this app's package name.
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this app!")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Check out this great app: https://play.google.com/store/apps/details?id=$packageName"
                )
                startActivity(Intent.createChooser(intent, "Share via"))
            }
            "share_collection" -> launchShareIntent("main")
            "share_wishlist" -> launchShareIntent("wishlist")
            "in_app_purchases" -> {
                val intent = Intent(this, InAppListActivity::class.java)
                startActivity(intent)
            }
            "privacy_and_terms" -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://www.app-site.example/privacy.php")
                startActivity(intent)
            }
            "rate_this_app" -> promptReview()
            "reload_collection" -> reloadCollection()
            "restore_purchases" -> restorePurchases()
            "settings" -> {
                val intent = Intent(this, SettingsActivity::class.java)
                activityForResult.launch(intent)
            }
            "sort" -> {
                val intent = Intent(this, SortTypeActivity::class.java)
                activityForResult.launch(intent)
            }
        }
    }

    /**
     * Only when online, it clears this collection's saved sort and filter keys, shows the loading
     * dialog and runs reloadCollectionJob on IO. When offline nothing happens.
     */
    private fun reloadCollection() {
        CoroutineScope(Dispatchers.Main).launch {
            if (Network.onlineCheck(this@MainActivity)) {
                User.setDataTimeStamp("12345")
                // Reset the saved sort and filter prefs for this collection
                Paper.book().delete(Config.getDisplayName() + "_sort\"")
                Paper.book().delete(Config.getDisplayName() + "_wishlist_sort\"")
                Paper.book().delete(Config.getDisplayName() + "_main_filter\"")
                Paper.book().delete(Config.getDisplayName() + "_wishlist_filter\"")
                loadingDialog.showLoadingDialog("Loading...")
                CoroutineScope(Dispatchers.IO).launch { reloadCollectionJob() }
            }
        }
    }

    /**
     * Any of the three "everything_" entitlements unlocks all collections. Otherwise an
     * entitlement named after the config type unlocks only this one. With neither, the dialog
     * closes and an alert says nothing was found.
     */
    private fun restorePurchases() {
        loadingDialog.showLoadingDialog("Restoring...")
        Purchases.sharedInstance.restorePurchasesWith(
            onSuccess = { customerInfo: CustomerInfo ->
                // Process the newly acquired entitlementInfo with the Customer Info
                val allAccess = customerInfo.entitlements["everything_high"]?.isActive == true ||
                        customerInfo.entitlements["everything_middle"]?.isActive == true ||
                        customerInfo.entitlements["everything_low"]?.isActive == true
                if (allAccess) {
                    unlockUser(true)
                }
                else if (customerInfo.entitlements[Config.getConfigType()]?.isActive == true) {
                    unlockUser(false)
                }
                else {
                    loadingDialog.dismissDialog()
                    Helper.showSimpleAlert("No Purchases", "You have no purchases to restore for this collectible type with this Google Play account. (P4)", this)
                }
            }
        )
    }

    /**
     * Swaps the dialog text to "Saving...". It then parses the stored purchase counters, raises
     * this config type's counter by one and sends the new tier to unlockUserJob on IO with the
     * counters.
     */
    private fun unlockUser(buyAll: Boolean) {
        loadingDialog.dismissDialog()
        loadingDialog.showLoadingDialog("Saving...")
        var map: MutableMap<String, Any> = ObjectMapper().readValue<Map<String, Any>>(User.getPurchases()).toMutableMap()
        var puffCounter = map[Config.getConfigType()].asInt()
        puffCounter += 1
        map[Config.getConfigType()] = puffCounter
        // A buy-all copies the new counter to every config with a non-empty table prefix. For
        // example, a counter going from 1 to 2 sets every such prefix to 2.
        if (buyAll) {
            // If Buying All, set all other counters
            for (p in Config.getAllConfigs()) {
                if (p["table_prefix"].asString().isNotEmpty()) {
                    map[p["table_prefix"].asString()] = puffCounter
                }
            }
        }
        // The request carries the user and config ids, the new tier, a zero discount and buy_all
        // as 1 or 0.
        val unlockUserMap = mutableMapOf(
            "user_id" to User.user_id,
            "config_type_id" to Config.getConfigId(),
            "tier" to map[Config.getConfigType()],
            "discount" to 0,
            "buy_all" to if(buyAll) 1 else 0
        )

        CoroutineScope(Dispatchers.IO).launch { unlockUserJob(unlockUserMap, map.toMutableMap<String, Any?>(), buyAll) }
    }

    /**
     * Type is "main" or "wishlist". A display name of "My Records" appears in the link as
     * "My-Records".
     */
    private fun launchShareIntent(type: String = "main") {
        val shareString = "https://www.app-site.example/share/" + User.user_id + "/" + Config.getConfigType() +
                "_" + Config.getDisplayName().replace(" ", "-") + "/" + type + "/title/"
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString)
        shareIntent.type = "text/plain"
        startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * The in-app review flow starts only after the request task succeeds; its completion result is
     * ignored.
     */
    private fun promptReview() {
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                flow.addOnCompleteListener { _ ->
                }
            } else {
                print("no review success")
            }
        }
    }

    /**
     * Tab 0's badge counts copies. Header rows and repeated item ids are dropped, and a quantity
     * above 1 adds that quantity while anything else adds 1, so quantities 3, 1 and 0 give 5. Tab
     * 1's badge counts distinct wishlist rows. An empty string clears a badge, and turning the
     * setting off clears both.
     */
    private fun updateBadges() {
        if (Config.getShowTabBarBadges()) {
            val collectionRows = CollectionData.getDisplayItems().filter { it.rowType != RowType.HEADER }.distinctBy { it.itemId }
            if (collectionRows.isNotEmpty()) {
                val multiItems = arrayListOf<CollectionRow>()
                val singleItems = arrayListOf<CollectionRow>()
                collectionRows.forEach {
                    val map: Map<String, Any?> = ObjectMapper().readValue(it.jsonString)
                    if (map["quantity"].asInt() != 0 && map["quantity"].asInt() > 1) multiItems.add(it)
                    else singleItems.add(it)
                }

                val total = multiItems.sumOf {
                    val map: Map<String, Any?> = ObjectMapper().readValue(it.jsonString)
                    if (map["quantity"].asInt() == 0) 1 else map["quantity"].asInt()
                } + singleItems.size
                binding.navView.setNotification(total.toString(), 0)
            } else {
                binding.navView.setNotification("", 0)
            }

            val wishlistRows = CollectionData.getWishlistDisplayItems().filter { it.rowType != RowType.HEADER }.distinctBy { it.itemId }
            if (wishlistRows.isNotEmpty()) {
                val total = wishlistRows.size
                binding.navView.setNotification(total.toString(), 1)
            } else {
                binding.navView.setNotification("", 1)
            }
        } else {
            binding.navView.setNotification("", 0)
            binding.navView.setNotification("", 1)
        }
    }

    /**
     * Fragments call this after their list changes, so the badges stay current.
     */
    override fun collectionUpdated() {
        updateBadges()
    }
    override fun showAchievement() {
        Achievements.showAchievementBanner("saved_25_items", this)
    }

    override fun wishlistUpdated() {
        updateBadges()
    }

    /**
     * The switch fragment's interaction callback needs no handling here.
     */
    override fun onFragmentInteraction(uri: Uri) {}

    private fun showCollectionSelect() {
        val intent = Intent(this, CollectionSelectActivity::class.java)
        activityForResult.launch(intent)
    }

    /**
     * Copies connectivity changes into Network's shared flag.
     */
    override fun onNetworkStatusChanged(isConnected: Boolean) {
        if (isConnected) {
            Network.setInternetConnected(true)
        }
        else {
            Network.setInternetConnected(false)
        }
    }

    /**
     * Builds tutorial targets for the add, search and share actions and then the drawer icon, and
     * shows them in order without letting the user dismiss them. A target that throws
     * IllegalArgumentException is logged and left out, so the others still appear.
     */
    private fun showCoachMarks() {
        val toolbar = findViewById<Toolbar>(R.id.tb_main)

        val targets = mutableListOf<TapTarget>()

        val coachMarks = listOf(
            Triple(R.id.add, R.string.coach_mark_add_title, R.string.coach_mark_add_message),
            Triple(R.id.search, R.string.coach_mark_search_title, R.string.coach_mark_search_message),
            Triple(R.id.share, R.string.coach_mark_share_title, R.string.coach_mark_share_message)
        )

        for ((menuItemId, titleRes, descriptionRes) in coachMarks) {
            try {
                val target = TapTarget.forToolbarMenuItem(
                    toolbar,
                    menuItemId,
                    getString(titleRes),
                    getString(descriptionRes)
                )
                    .dimColor(R.color.black)
                    .cancelable(false)

                // In night mode the text and target circle switch to white.
                val currentNightMode = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
                if (currentNightMode != null && currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    target.textColor(R.color.white)
                    target.descriptionTextColor(R.color.white)
                    target.titleTextColor(R.color.white)
                    target.targetCircleColor(R.color.white)
                }

                targets.add(target)
            } catch (e: IllegalArgumentException) {
                Log.e("MainActivity", "Unable to add target for menu item: $menuItemId", e)
            }
        }

        try {
            val navIconTarget = TapTarget.forToolbarNavigationIcon(toolbar,
                getString(R.string.coach_mark_menu_title),
                getString(R.string.coach_mark_menu_message))
                .dimColor(R.color.black)
                .cancelable(false)

            val currentNightMode = resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
            if (currentNightMode != null && currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                navIconTarget.textColor(R.color.white)
                navIconTarget.descriptionTextColor(R.color.white)
                navIconTarget.titleTextColor(R.color.white)
                navIconTarget.targetCircleColor(R.color.white)
            }

            targets.add(navIconTarget)
        } catch (e: IllegalArgumentException) {
            Log.e("MainActivity", "Unable to add target for navigation icon", e)
        }

        // Show the coach marks one after another
        val sequence = TapTargetSequence(this)
            .targets(targets)
            .listener(object : TapTargetSequence.Listener {
                // When the sequence ends, a notifications dialog appears and its answer goes to
                // CoachMarksSequenceFinish.
                override fun onSequenceFinish() {
                    Log.d("TapTargetSequence", "Sequence finished")

                    val title = getString(R.string.notifications_title)
                    val message = getString(R.string.notifications_message)
                    // Show an informational dialog when coach marks are finished
                    Helper.showDialog(
                        title,
                        message,
                        "OK",
                        null,
                        this@MainActivity
                    ) { CoachMarksSequenceFinish(this@MainActivity)(it) }
                }

                override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
                    Log.d("TapTargetSequence", "Clicked on ${lastTarget?.id()}")
                }

                override fun onSequenceCanceled(lastTarget: TapTarget?) {
                    Log.d("TapTargetSequence", "Sequence canceled")
                }
            })

        sequence.start()
    }

    /**
     * Both banners get their text and click spans once here; updateBannerView only switches their
     * visibility. Tapping the filter link runs clearFiltersJob on Main, and tapping the sync link
     * opens LearnMoreActivity for a result.
     */
    private fun setupBannerView() {
        val filterSetMessage = getString(R.string.banner_filter_set_message)
        val filterSetLink = getString(R.string.banner_filter_set_link)

        val filterSetString = "$filterSetMessage  $filterSetLink"

        val filterSetSpannable = SpannableString(filterSetString)

        val filterSetClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                CoroutineScope(Dispatchers.Main).launch {
                    clearFiltersJob()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.typeface = Typeface.DEFAULT_BOLD
            }
        }

        // The span starts at the first occurrence of the link text and covers its full length.
        filterSetSpannable.setSpan(filterSetClick, filterSetString.indexOf(filterSetLink), filterSetString.indexOf(filterSetLink) +
                filterSetLink.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.tvFilterSet.movementMethod = LinkMovementMethod.getInstance()
        binding.tvFilterSet.text = filterSetSpannable

        val syncMessage = getString(R.string.banner_cloud_sync_message)
        val syncLink = getString(R.string.banner_cloud_sync_link)

        val syncString = "$syncMessage\n$syncLink"

        val syncSpannable = SpannableString(syncString)

        val clickSync: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val intent = Intent(this@MainActivity, LearnMoreActivity::class.java)
                activityForResult.launch(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.typeface = Typeface.DEFAULT_BOLD
            }
        }
        syncSpannable.setSpan(clickSync, syncString.indexOf(syncLink),
            syncString.indexOf(syncLink) + syncLink.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        binding.tvNoSync.movementMethod = LinkMovementMethod.getInstance()
        binding.tvNoSync.text = syncSpannable
    }

    /**
     * Refreshes badges and banners, then reloads only the fragment for the current list and passes
     * scrollToTop along.
     */
    fun reloadRecyclerView(scrollToTop: Boolean = false) {
        updateBadges()
        updateBannerView()
        if (CollectionData.isWishlist) wishlistFragment.reloadWishlist(scrollToTop)
        else mainFragment.reloadCollection(scrollToTop)
    }

    /**
     * The filter banner shows when the current list has filter items. The sync banner shows for a
     * logged-out user whose collection count is above half the free count; with a free count of
     * 50, 26 items show it and 25 hide it.
     */
    private fun updateBannerView() {
        val wishlist = CollectionData.isWishlist
        if (wishlist) {
            binding.tvFilterSet.setVisible(Config.getWishlistFilterItems().isNotEmpty())
        } else {
            binding.tvFilterSet.setVisible(Config.getFilterItems().isNotEmpty())
        }
        if (!User.isLoggedIn() && CollectionData.getCollectionCount() > Config.getFreeItemCount() / 2) {
            binding.tvNoSync.visibility = View.VISIBLE
        } else {
            binding.tvNoSync.visibility = View.GONE
        }
    }

    /**
     * Speed changes need no handling here.
     */
    override fun onNetworkSpeedChanged(speedType: Int) {
    }

    /**
     * Adds or removes the Pro tab when User reports a change in Pro status.
     */
    override fun onShowProStatusChanged(showPro: Boolean) {
        if (showPro) enableProTab() else disableProTab()
    }
}
