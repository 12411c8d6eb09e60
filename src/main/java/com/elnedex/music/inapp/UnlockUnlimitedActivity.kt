/*
 * Sells unlimited access through RevenueCat, either for the current config type or for every type
 * at once, and records the purchase with the server. onCreate fills the feature list and footer,
 * then setUpPurchaseButtons picks a buy-all tier from how many entries User.purchases holds, loads
 * the offerings and labels the buttons with prices. A button tap buys the loaded package; when the
 * matching entitlement is active, unlockUser raises the stored tier, posts it to the server, and
 * saves the new purchases JSON on User only after the server answers PASS. The restore menu item
 * reaches unlockUser through the same entitlement checks.
 */
package com.elnedex.music.inapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityUnlockUnlimitedBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Constants
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.setVisible
import com.elnedex.music.login.CreateUserActivity
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnlockUnlimitedActivity : BaseActivity() {

    private lateinit var binding: ActivityUnlockUnlimitedBinding
    /**
     * Shown with "Loading..." in onCreate and dismissed when the offerings request succeeds or
     * fails; unlockUser and restore use their own dialogs.
     */
    private val loadingDialog = LoadingDialog(this)

    /**
     * Both packages stay null until the offerings callback finds a non-empty offering, so a tap
     * before then, or with no such offering, does nothing.
     */
    private var singlePackage: Package? = null
    private var allPackage: Package? = null
    /**
     * Holds "high", "middle" or "low" once setUpPurchaseButtons runs; it names both the buy-all
     * offering and its entitlement, "everything_<id>".
     */
    private var buyAllId = ""
    private var buySinglePrice = ""
    private var buyAllPrice = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityUnlockUnlimitedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar(R.id.tb_unlock_unlimited)

        binding.tvHeader1.text = getString(
            R.string.unlock_header_1,
            Config.freeItemCount,
            Config.singularName
        )

        // Populate bulleted features recycler view
        loadingDialog.showLoadingDialog("Loading...")

        val featuresStr = getString(R.string.unlock_features)
        // The resource is split on exactly ", ", so each comma-plus-space yields one bullet; a
        // feature text that itself contains ", " would become two rows.
        val features = featuresStr.split(", ")
        val recyclerView = binding.rvUnlockUnlimited
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = UnlockUnlimitedRecyclerAdapter(features)
        recyclerView.adapter = adapter

        val mapper = ObjectMapper()
        // User.purchases is a JSON object, and the number of its entries decides the footer: none
        // keeps the layout's text, one or several pick a different string.
        val registered: MutableMap<String, Any> = mapper.readValue(
            User.purchases, object : TypeReference<MutableMap<String, Any>>() {})

        val productKey = if (registered.isEmpty()) {
            "${Constants}.IN_APP_PREFIX.all.high"
        } else if (registered.count() == 1) {
            binding.tvFooter.text = getString(R.string.unlock_footer_single_purchase)
            "${Constants}.IN_APP_PREFIX.all"
        } else {
            binding.tvFooter.text = getString(R.string.unlock_footer_multiple_purchases)
            "${Constants}.IN_APP_PREFIX.all.low"
        }

        binding.btnPurchaseSingle.setOnClickListener {
            clickedBuySingle()
        }

        binding.btnPurchaseAll.setOnClickListener {
            clickedBuyAll()
        }

        setUpPurchaseButtons()

    }

    private fun setUpPurchaseButtons() {
        // Logs the RevenueCat customer in under the app's user id; the success result is ignored
        // and the offerings request below starts right away.
        Purchases.sharedInstance.logInWith(
            User.user_id.toString(),
            onSuccess = { customerInfo, created -> })

        // Find out which "Buy All" option is valid for the user
        val mapper = ObjectMapper()
        val registered: MutableMap<String, Any> = mapper.readValue(
            User.purchases, object : TypeReference<MutableMap<String, Any>>() {})

        // Fewer prior purchases mean a higher buy-all tier; for example {"a":1,"b":2} has two
        // entries, giving "low" and the offering "everything_low".
        buyAllId = if (registered.isEmpty()) {
            "high"
        } else if (registered.count() == 1) {
            "middle"
        } else {
            "low"
        }

        // On error the loading dialog is dismissed and the SDK's message shown; on success each
        // package is looked up only if its offering has at least one available package.
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error: PurchasesError ->
                loadingDialog.dismissDialog()
                Helper.showSimpleAlert(
                    "Error",
                    error.message,
                    this,
                )
            },
            onSuccess = { offerings ->

            // This is the Single Purchase and Buyout Unlimited Purchase offerings
            offerings[Config.configType]?.availablePackages?.ifEmpty { null }?.let { active_packages ->
                singlePackage = offerings.getOffering(Config.configType)?.getPackage(Config.configType)
                // If no single package was found, buySinglePrice stays empty and the button reads
                // "Unlimited <Name> ()".
                singlePackage?.product?.price?.formatted?.let {
                    this.buySinglePrice = String.format("%s", it)
                }
            }

            offerings["everything_${buyAllId}"]?.availablePackages?.ifEmpty { null }?.let { active_packages ->
                allPackage = offerings.getOffering("everything_${buyAllId}")?.getPackage("everything_${buyAllId}")
                allPackage?.product?.price?.formatted?.let {
                    this.buyAllPrice = String.format("%s", it)
                }
            }

            val capitalizedName = Config.pluralName.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            val buyButtonText = "Unlimited ${capitalizedName} (${buySinglePrice})"
            binding.btnPurchaseSingle.text = buyButtonText


            if (getString(R.string.app_type) != "Everything") {
                // The buy-all button is hidden unless the app_type string is exactly "Everything",
                // so in other builds allPackage is loaded but cannot be bought from this screen.
                binding.btnPurchaseAll.setVisible(false)
            } else {
                binding.btnPurchaseAll.text = getString(R.string.unlock_button_all, buyAllPrice)
            }

            loadingDialog.dismissDialog()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.unlock_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Buys the package for the current config type; unlocking needs the entitlement keyed by
     * Config.configType to be active in the returned customer info.
     */
    private fun clickedBuySingle() {
        singlePackage?.let { it ->

            val purchaseParams = PurchaseParams.Builder(this@UnlockUnlimitedActivity, it).build()

            if (purchaseParams != null) {
                Purchases.sharedInstance.purchaseWith(
                    purchaseParams,
                    onError = { error, userCancelled ->
                        loadingDialog.dismissDialog()
                        if (userCancelled == false) {
                            // A user cancel closes the dialog silently; any other error shows the
                            // SDK message.
                            Helper.showSimpleAlert("Error", error.message, this)
                        }
                    },
                    onSuccess = { transaction, customerInfo ->
                        if (customerInfo.entitlements[Config.configType]?.isActive == true) {
                            this@UnlockUnlimitedActivity.unlockUser(false)
                        }
                    })
            }
        }
    }

    /**
     * Checks the entitlement "everything_<buyAllId>", so it relies on buyAllId chosen in
     * setUpPurchaseButtons matching the offering the package came from.
     */
    private fun clickedBuyAll() {
        allPackage?.let {

            val purchaseParams = PurchaseParams.Builder(this@UnlockUnlimitedActivity, it).build()

            if (purchaseParams != null) {
                Purchases.sharedInstance.purchaseWith(
                    purchaseParams,
                    onError = { error, userCancelled ->
                        loadingDialog.dismissDialog()
                        if (userCancelled == false) {
                            Helper.showSimpleAlert("Error", error.message, this)
                        }
                    },
                    onSuccess = { transaction, customerInfo ->
                        if (customerInfo.entitlements["everything_${buyAllId}"]?.isActive == true) {
                            this@UnlockUnlimitedActivity.unlockUser(true)
                        }
                    }
                )
            }
        }
    }

    /**
     * Re-reads User.purchases instead of caching it, bumps the tier for the current config, and
     * for buy-all writes that tier under every config's table_prefix. For example, with configType
     * "x" and {"x":1}, the server receives tier 2 and the stored JSON becomes {"x":2}.
     */
    private fun unlockUser(isBuyAll: Boolean) {
        // This local dialog shadows the field, so each dismiss in this method closes only the
        // "Saving..." dialog.
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Saving...")

        // Update the purchases string for the user
        val mapper = ObjectMapper()
        val purchases: MutableMap<String, Any> = mapper.readValue(
            User.purchases, object : TypeReference<MutableMap<String, Any>>() {})
        var currentTier = purchases[Config.configType].asInt()
        // Prefix increment leaves currentTier holding the new value, which the buy-all loop
        // reuses.
        purchases[Config.configType] = ++currentTier

        if (isBuyAll) {
            Config.allConfigs.forEach {
                // Configs with an empty table_prefix get no entry.
                if (it["table_prefix"].asString().isNotEmpty()) {
                    purchases[it["table_prefix"].asString()] = currentTier
                }
            }
        }

        // Send the server the updated user information
        val dataToSend = mutableMapOf(
            "user_id" to User.user_id,
            "config_type_id" to Config.configId,
            "tier" to purchases[Config.configType],
            "discount" to 0,
            "buy_all" to (if (isBuyAll) 1 else 0)
        )

        // The network call runs on the IO dispatcher; every dialog change below is posted back to
        // Main because views may only be touched there.
        CoroutineScope(Dispatchers.IO).launch {
            val responseData = Network.callServer(
                "https://www.collectorapp.example/mobile/save_user_tier.php", dataToSend
            )
            // A missing result prints as "null", which also fails this test; on failure
            // User.purchases is left as it was.
            if (responseData["result"].toString() == "PASS") {
                // Store the updated purchases on the user
                val mapper2 = ObjectMapper()
                val newPurchaseValue = mapper2.writeValueAsString(purchases)
                // Local state is written only after the server confirms, so the app and the server
                // stay on the same tier.
                User.purchases = newPurchaseValue

                if (isBuyAll) {
                    User.unlimited = true
                }

                // Users whose id ends with "@random.com" are asked to make an account; OK closes
                // this screen and opens CreateUserActivity.
                if (User.user.endsWith("@random.com")) {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()

                        Helper.showDialog("Enable Cloud Sync", "Now that you've made a purchase, please create a free Cloud Sync account to backup your collection and purchases. This will allow you to sync them to any current and future devices that also have this app installed.", "OK", null, this@UnlockUnlimitedActivity,
                            { _ ->
                                finish()
                                val intent = Intent(this@UnlockUnlimitedActivity, CreateUserActivity::class.java)
                                startActivity(intent)
                            }
                        )
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()

                        Helper.showDialog("You're Unlocked!", "Thank you for being a loyal customer.", "OK", null, this@UnlockUnlimitedActivity,
                            { _ ->
                                finish()
                            }
                        )
                    }
                }
            } else {
                // The purchase already succeeded with the store here; only the server save failed,
                // and restore can run unlockUser again.
                CoroutineScope(Dispatchers.Main).launch {
                    loadingDialog.dismissDialog()

                    Helper.showSimpleAlert("Error", "We encountered an error trying to save your purchase to the server. Please contact us if this continues to happen.",
                        this@UnlockUnlimitedActivity
                    )
                }
            }
        }
    }

    /**
     * Restore checks the buy-all entitlement first, so a user holding both is unlocked for
     * everything. It returns at once, and the outcome arrives later in the callback.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_restore -> {

            val loadingDialog = LoadingDialog(this)
            loadingDialog.showLoadingDialog("Restoring...")

            Purchases.sharedInstance.restorePurchasesWith(
                onSuccess = { customerInfo ->
                    if (customerInfo.entitlements["everything_${buyAllId}"]?.isActive == true) {
                        // unlockUser shows its own "Saving..." dialog, so the dismiss below only
                        // closes the "Restoring..." one.
                        unlockUser(true)
                    } else if (customerInfo.entitlements[Config.configType]?.isActive == true) {
                        unlockUser(false)
                    } else {
                        // Reached when neither entitlement is active; no onError is passed, so
                        // this handler does not show restore failures.
                        Helper.showSimpleAlert("No Purchases", "You have no purchases to restore for this collectible type with this Google Play account. (P4)",
                            this@UnlockUnlimitedActivity
                        )
                    }
                    loadingDialog.dismissDialog()
                }
            )

            super.onOptionsItemSelected(item)
        }
        else -> super.onOptionsItemSelected(item)
    }
}
