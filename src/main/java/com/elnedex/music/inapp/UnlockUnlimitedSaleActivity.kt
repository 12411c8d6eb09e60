/*
 * Sells a discounted "unlock everything" purchase through RevenueCat and records it on the server.
 * On create, the activity fills a feature list from a string resource and loads the
 * "everything_middle" offering, which sets both the package and the price shown on the purchase
 * button. Buying that package, or restoring any of three entitlements from the menu, leads to
 * unlockUserBuyAll. That method raises the tier count in the user's stored purchases JSON and
 * posts it to the server on an IO coroutine. The User fields are written only after the server
 * answers PASS, and every dialog is shown from a Main-dispatcher coroutine.
 */
package com.elnedex.music.inapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityUnlockUnlimitedSaleBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Constants
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asString
import com.elnedex.music.login.CreateUserActivity
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.logInWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnlockUnlimitedSaleActivity : BaseActivity() {
    private lateinit var binding: ActivityUnlockUnlimitedSaleBinding
    /**
     * Stays null until the offerings callback finds the package, so clickedBuyAll does nothing
     * while it is null.
     */
    private var allPackage: Package? = null
    /**
     * Stays empty when the offering has no packages, so the button label is then formatted with an
     * empty price.
     */
    private var buyAllPrice: String = ""

    /**
     * Only dismissed here, by the offerings error and success callbacks and by purchase errors;
     * unlockUserBuyAll and the restore handler create their own local dialogs.
     */
    private val loadingDialog = LoadingDialog(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityUnlockUnlimitedSaleBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setupToolbar(R.id.tb_unlock_unlimited)

        binding.tvHeader1.text = getString(R.string.limited_time_25_discount)
        val unlockFeaturesString = getString(R.string.unlock_features_sale)
        // Splits only on a comma followed by one space, so "A, B,C" gives two items, "A" and
        // "B,C".
        var unlockUnlimitedFeatures = unlockFeaturesString.split(", ")
        val recyclerView = binding.rvUnlockUnlimited
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = UnlockUnlimitedSaleRecyclerAdapter(unlockUnlimitedFeatures)

        val allConfigIds = "$Constants.IN_APP_PREFIX.all"

        binding.btnPurchaseAll.setOnClickListener { clickedBuyAll() }
        // Runs after the click listener is set, so a tap before the offerings arrive finds
        // allPackage null and is ignored.
        setUpPurchaseButtons()
    }

    private fun setUpPurchaseButtons() {
        // The login result is ignored, and fetching the offerings does not wait for the login to
        // finish.
        Purchases.sharedInstance.logInWith(User.user_id.toString(), onSuccess = { _, _ -> })
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                loadingDialog.dismissDialog()
                Helper.showSimpleAlert("Error", error.message, this)
            },
            onSuccess = { offerings ->
                val offering = offerings["everything_middle"]
                if (!offering?.availablePackages.isNullOrEmpty()){
                    // The package is looked up by the identifier "everything_middle", so if the
                    // offering has packages but none with that identifier, allPackage stays null.
                    allPackage = offerings.getOffering("everything_middle")?.getPackage("everything_middle")
                    // The "%s" format returns the store's localized price string unchanged.
                    allPackage?.product?.price?.let { price -> buyAllPrice = String.format("%s", price.formatted)}
                }
                binding.btnPurchaseAll.text = getString(R.string.unlock_button_all, buyAllPrice)
                loadingDialog.dismissDialog()
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.unlock_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun clickedBuyAll() {
        allPackage?.let { it1 ->
            PurchaseParams.Builder(this, it1)
                .build()
                ?.let { it2 ->
                    Purchases.sharedInstance.purchaseWith(it2,
                        onError = { error, userCancelled ->
                            loadingDialog.dismissDialog()
                            if (!userCancelled) {
                                // A purchase the user cancelled only closes the dialog, with no
                                // alert.
                                Helper.showSimpleAlert("Error", error.message, this)
                            }
                        },
                        onSuccess = { _, customerInfo ->
                            // successful purchase
                            if (customerInfo.entitlements["everything_middle"]?.isActive == true) {
                                // Only an active "everything_middle" entitlement unlocks anything;
                                // if it is not active after the purchase, nothing is shown.
                                unlockUserBuyAll()
                            }
                        }
                    )
                }
        }
    }

    private fun unlockUserBuyAll() {
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showLoadingDialog("Saving...")

        val mapper = ObjectMapper()
        // Parses the stored purchases JSON object into a mutable copy, so the User field is left
        // untouched until the server confirms.
        val existingPurchases = mapper.readValue<Map<String, Any>>(User.purchases).toMutableMap()
        var newCount = existingPurchases[Config.configType].asInt()
        // Pre-increments and stores the new count, so a stored tier of 2 becomes 3 and newCount is
        // also 3.
        existingPurchases[Config.configType] = ++newCount

        // mark every collectible type as unlocked with the same tier
        for (config in Config.allConfigs) {
            val tablePrefix = config["table_prefix"].asString()
            if (tablePrefix.isNotEmpty()) {
                // Every config with a non-empty table_prefix gets the same tier. For example,
                // prefixes "a" and "b" with newCount 3 both become 3, and configs with an empty
                // prefix are skipped.
                existingPurchases[tablePrefix] = newCount
            }
        }

        // The tier value is read back from the map and so equals newCount. The flags mark this as
        // a full unlock with no discount.
        val params = mutableMapOf(
            "user_id" to User.user_id,
            "config_type_id" to Config.configId,
            "tier" to existingPurchases[Config.configType],
            "discount" to 0,
            "buy_all" to 1
        )

        // The server call runs on the IO dispatcher, so every dialog below switches to Main before
        // touching the UI.
        CoroutineScope(Dispatchers.IO).launch {
            val network = Network
            val url = "https://api.vault-catalog.example/mobile/save_user_tier.php"

            val response = network.callServer(url, params)

            // Only the exact string "PASS" counts as success. Any other result leaves User
            // unchanged, so the incremented map is discarded.
            if (response["result"].toString() == "PASS") {
                User.purchases = mapper.writeValueAsString(existingPurchases)
                User.unlimited = true
                // Users whose identifier ends in this domain are asked to create an account before
                // the screen closes.
                if (User.user.endsWith("@random.com")) {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()
                        Helper.showDialog(
                            "Enable Cloud Sync",
                            "Now that you've made a purchase, please create a free Cloud Sync account to backup your collection and purchases. This will allow you to sync them to any current and future devices that also have this app installed.",
                            "OK",
                            null,
                            this@UnlockUnlimitedSaleActivity
                        ) {
                            // Finishes this screen first, then opens account creation from the
                            // finishing activity.
                            this@UnlockUnlimitedSaleActivity.finish()
                            startActivity(Intent(this@UnlockUnlimitedSaleActivity, CreateUserActivity::class.java))
                        }
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()
                        Helper.showDialog("You're Unlocked!", "Thank you for being a loyal customer.", "OK", null, this@UnlockUnlimitedSaleActivity) { _ ->
                            this@UnlockUnlimitedSaleActivity.finish()
                        }
                    }
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    loadingDialog.dismissDialog()
                    Helper.showSimpleAlert(
                        "Error",
                        "We encountered an error trying to save your purchase to the server. Please contact us if this continues to happen.",
                    this@UnlockUnlimitedSaleActivity
                    )
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_restore -> {
                val loadingDialog = LoadingDialog(this)
                loadingDialog.showLoadingDialog("Restoring...")

                Purchases.sharedInstance.restorePurchasesWith(
                    onSuccess = { restorePurchases ->
                        if (restorePurchases.entitlements["everything_high"]?.isActive == true) {
                            unlockUserBuyAll()
                        } else if (restorePurchases.entitlements["everything_middle"]?.isActive == true) {
                            unlockUserBuyAll()                        } else if (restorePurchases.entitlements["everything_low"]?.isActive == true) {
                            unlockUserBuyAll()
                        } else {
                            // Shown when none of the three entitlements is active.
                            Helper.showSimpleAlert("No Purchases", "You have no purchases to restore for this collectible type with this Google Play account. (P4)", this)
                        }

                        loadingDialog.dismissDialog()
                    }
                )

            }
        }

        // Returns the superclass result even after the restore item has been handled.
        return super.onOptionsItemSelected(item)
    }

}
