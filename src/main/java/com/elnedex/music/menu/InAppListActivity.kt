/*
 * Lists the app's in-app purchase options, fills in prices and owned state from RevenueCat
 * offerings and the user's stored purchases, and records a finished purchase with the backend.
 * onCreate picks the intro text and buy-all identifier from how many keys User.purchases holds,
 * builds rows from a bundled JSON asset, then calls setUpList, which fetches offerings
 * asynchronously and rewrites row titles and details before refreshing the adapter. A tap reaches
 * itemSelected through InAppInterfaceListener, which records the selection before makePurchase
 * restores or buys. unlockUser then raises the stored tier, posts it to the server and, on PASS,
 * saves User.purchases and either reruns setUpList or opens another screen. User.purchases is a
 * JSON object string that each step parses again, except the purchases field, which is parsed
 * once.
 */
package com.elnedex.music.menu

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.elnedex.music.R
import com.elnedex.music.databinding.ActivityInAppListBinding
import com.elnedex.music.helper.BaseActivity
import com.elnedex.music.helper.Config
import com.elnedex.music.helper.Helper
import com.elnedex.music.helper.InAppRow
import com.elnedex.music.helper.LoadingDialog
import com.elnedex.music.helper.Network
import com.elnedex.music.helper.User
import com.elnedex.music.helper.addDivider
import com.elnedex.music.helper.asInt
import com.elnedex.music.helper.asMap
import com.elnedex.music.helper.asString
import com.elnedex.music.helper.getInAppRowType
import com.elnedex.music.login.CreateUserActivity
import com.elnedex.music.main.MainActivity
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchaseWith
import com.revenuecat.purchases.restorePurchasesWith
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InAppListActivity : BaseActivity(), InAppInterfaceListener {

    lateinit var binding: ActivityInAppListBinding
    /**
     * Set from the tapped row's configID in itemSelected and sent to the server as config_type_id
     * by unlockUser.
     */
    private var selectedConfigID = 0 // used when buying individually
    var listItems: MutableList<InAppRow> = mutableListOf()
    private var prices: List<String> = listOf("0.00", "0.00")
    private var buyAllPrice = ""
    private var buySinglePrice = ""
    /**
     * unlockUser compares this with selectedInAppId to decide buy-all; setUpList sets it from the
     * purchase count, and itemSelected overwrites it with the buy-all identifier or clears it for
     * a single item.
     */
    var buyAllId = ""
    var selectedInAppId = ""
    private var selectedConfigType = ""
    /**
     * itemSelected uses this for the "all" row, so the tier picked in onCreate is the one bought.
     */
    private var inappIdentifierBuyAll = "everything_high" // initial value, changed based on number of purchases
    /**
     * Built with the activity as its argument at construction; shown and dismissed from Main
     * coroutines and from purchase callbacks.
     */
    val loadingDialog = LoadingDialog(this)

    /**
     * Parsed once when the activity is constructed, so only onCreate's message and tier choice use
     * it; setUpList and unlockUser re-read User.purchases to see later saves.
     */
    private val purchases: MutableMap<String, Any> = ObjectMapper()
        .readValue<Map<String, Any>>(User.purchases)
        .toMutableMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInAppListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // set up toolbar
        setupToolbar(R.id.tb_inapp, "In-App Purchases")

        // show message
        val textView = findViewById<TextView>(R.id.textViewInApp)

        // Example: an empty object keeps everything_high, one key gives everything_middle, two or
        // more give everything_low; setUpList repeats the same thresholds for buyAllId.
        if (purchases.isEmpty()) {
            textView.text = getString(R.string.onePurchase)
        } else if (purchases.size == 1) {
            inappIdentifierBuyAll = "everything_middle"
            textView.text = getString(R.string.onePurchaseOne)
        } else {
            inappIdentifierBuyAll = "everything_low"
            textView.text = getString(R.string.multiPurchases)
        }

        // set up recyclerview
        try {
            val inputStream: InputStream = assets.open("in_app_purchases.json")
            val mapper = ObjectMapper()
            // Expects a JSON array of objects; each object becomes one InAppRow whose type comes
            // from the "type" key, with the whole map kept for the row's other fields.
            val rows = mapper.readValue<List<Map<String, Any>>>(InputStreamReader(inputStream, "UTF-8"))

            listItems = rows.map { row ->
                InAppRow(
                    type            = asString(row["type"], "text").getInAppRowType(),
                    map             = row
                )
            }.toMutableList()

            //set up recyclerview
            val recyclerView = binding.inappRecyclerView
            recyclerView.addDivider()
            recyclerView.layoutManager = LinearLayoutManager(this)
            // The adapter gets this same list object, so setUpList's later edits to its rows
            // appear after notifyDataSetChanged.
            val adapter = InAppPurchasesRecyclerView(listItems, this)
            recyclerView.adapter = adapter

        } catch (e: FileNotFoundException) {
            // Only a missing asset is caught; listItems then stays empty and setUpList still runs.
            Helper.showSupportDialog("Error",
                "There was an error in your settings file. Please contact support for help with this error.",
                "Settings File Not Found", null, this)
        }

        setUpList()
    }

    fun setUpList() {
        // The dialog is shown from a Main-dispatcher coroutine and is dismissed in the offerings
        // callbacks below.
        CoroutineScope(Dispatchers.Main).launch {
            loadingDialog.showLoadingDialog("Loading...")
        }

        val configs         = Config.getLocalAppConfig(this)
        // Re-parsed here instead of using the purchases field, so a rerun after unlockUser sees
        // the newly saved tier.
        val elementObject   = ObjectMapper().readValue<Map<String, Any>>(User.purchases)

        buyAllId = when {
            elementObject.isEmpty() -> "everything_high"
            elementObject.size == 1 -> "everything_middle"
            else                    -> "everything_low"
        }

        // Each price lookup uses one string as both offering and package identifier:
        // Config.configType for the single-item price, buyAllId for the buy-all price. If the
        // offering or package is absent, that price keeps its previous value, initially an empty
        // string.
        Purchases.sharedInstance.getOfferingsWith(
            onError = { error ->
                CoroutineScope(Dispatchers.Main).launch {
                    loadingDialog.dismissDialog()
                    Helper.showSimpleAlert("Error", error.message, this@InAppListActivity)
                }
            }
        ) { offerings ->
            val offering = offerings[Config.configType]
            if(offering != null)
            {
                val packages = offering.availablePackages
                if (packages != null) {
                    if (packages.isNotEmpty()) {
                        val myPackage = offerings.getOffering(Config.configType)?.getPackage(Config.configType)
                        myPackage?.product?.let {
                            product -> buySinglePrice = String.format("%s", product.price.formatted)
                        }
                    }
                }
            }

            val offering0 = offerings[buyAllId]
            if(offering0 != null)
            {
                val packages = offering0.availablePackages
                if (packages != null) {
                    if (packages.isNotEmpty()) {
                        val myPackage0 = offerings.getOffering(buyAllId)?.getPackage(buyAllId)
                        myPackage0?.product?.let {
                                product -> buyAllPrice = String.format("%s", product.price.formatted)
                        }
                    }
                }
            }

            prices = listOf(buyAllPrice, buySinglePrice)

            // Order inside each row matters: the config loop may set free-trial text, then the
            // purchase loop can overwrite it with "Purchased", so ownership wins.
            for (item in listItems) {
                if (item.title == "Buy Everything") {
                    item.detail = "Purchased"
                    // The "Buy Everything" row keeps "Purchased" only when the user has at least
                    // as many purchase keys as there are configs, e.g. 3 keys and 3 configs; that
                    // text then makes itemSelected ignore taps on the row.
                    if (elementObject.size < configs.size) {
                        item.detail = "Unlocks all collectible types."
                    } else {
                        // This value becomes the first row's title further down.
                        buyAllPrice = "PURCHASED"
                        findViewById<TextView>(R.id.textViewInApp).text = getString(R.string.thank_you_for_being_a_loyal_customer_with_us)
                    }
                }

                for ((key, value) in configs) {
                    if (key == item.title) {
                        // Local config keys are matched against row titles; a match shows that
                        // config's free_trial_scans value.
                        item.detail = "Free items: ${asMap(value)["free_trial_scans"]}"
                    } else if (item.title == "Custom") {
                        item.detail = "Free items: 15"
                    }
                }

                for ((key, _) in elementObject) {
                    if (item.title != "Buy Everything") {
                        // Substring test: a purchase key marks any row whose purchaseName contains
                        // it.
                        if (item.purchaseName.contains(key)) {
                            item.detail = "Purchased"
                        }
                    }
                }
            }

            // Rows 0 and 2 receive price titles, so the list needs at least three rows; e.g. a
            // formatted single price of 0.99 gives row 2 the title "0.99 EACH".
            val tempItem0 = listItems[0]
            val tempItem2 = listItems[2]

            tempItem0.title = buyAllPrice
            tempItem2.title = "$buySinglePrice EACH"

            listItems.removeAt(0)
            listItems.add(0, tempItem0)

            listItems.removeAt(2)
            listItems.add(2, tempItem2)

            CoroutineScope(Dispatchers.Main).launch {
                // A whole-list refresh, because the title and detail of any row may have changed.
                binding.inappRecyclerView.adapter!!.notifyDataSetChanged()
                loadingDialog.dismissDialog()
            }
        }
    }

    override fun itemSelected(position: Int) {
        // Rows that setUpList marked "Purchased" ignore taps, so an owned item is not offered
        // again.
        if (listItems[position].detail != "Purchased") {
            loadingDialog.showLoadingDialog("Loading...")

            // Any other row id leaves the previous selection in place before makePurchase runs.
            when (listItems[position].id) {
                "all" -> {
                    selectedInAppId = inappIdentifierBuyAll
                    // Making buyAllId equal to the selected identifier is how unlockUser later
                    // recognises a buy-all purchase.
                    buyAllId = selectedInAppId
                }
                "item" -> {
                    selectedInAppId = listItems[position].purchaseName
                    // Cleared so that the comparison in unlockUser treats this as a single
                    // purchase.
                    buyAllId = ""
                    selectedConfigType = listItems[position].config
                    selectedConfigID = listItems[position].configID
                }
            }

            makePurchase(selectedInAppId)
        }
    }

    /**
     * The name serves as entitlement, offering and package identifier alike. Restoring first lets
     * an entitlement already active in the store unlock through unlockUser(true) without a new
     * charge; otherwise the matching package is bought, and unlockUser() runs once the returned
     * entitlement reports active.
     */
    private fun makePurchase(name: String) {
        Purchases.sharedInstance.restorePurchasesWith { customerInfo ->
            if (customerInfo.entitlements[name]?.isActive == true) {
                loadingDialog.dismissDialog()
                unlockUser(true)
            } else {
                Purchases.sharedInstance.getOfferingsWith(
                    onError = { error ->
                        loadingDialog.dismissDialog()
                        Helper.showSimpleAlert("Error", error.message, this)
                    }
                ) { offerings ->
                    val offering = offerings[name]
                    if(offering != null)
                    {
                        val packages = offering.availablePackages
                        if (packages.isNotEmpty()) {
                            val myPackage0 = offerings.getOffering(name)?.getPackage(name)

                            if (myPackage0 != null) {
                                val params = PurchaseParams.Builder(this, myPackage0).build()

                                if (params != null) {
                                    Purchases.sharedInstance.purchaseWith(
                                        params,
                                        onError = { error, userCancelled ->
                                            loadingDialog.dismissDialog()
                                            if (!userCancelled) {
                                                // A purchase the user cancelled closes the dialog
                                                // without an alert.
                                                Helper.showSimpleAlert("Error", error.message, this)
                                            }
                                        },
                                        onSuccess = { _, customerInfo ->
                                            if (customerInfo.entitlements[name]?.isActive == true) {
                                                loadingDialog.dismissDialog()
                                                unlockUser()
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raises the selected config's tier by one and, for a buy-all, gives every config with a
     * non-empty table_prefix that same tier. The result is sent to the server, and User.purchases
     * is written only after the server answers PASS.
     */
    fun unlockUser(alreadyOwned: Boolean = false) {
        CoroutineScope(Dispatchers.Main).launch {
            loadingDialog.showLoadingDialog("Saving...")
        }

        var buy_all = 0
        val elementObject = ObjectMapper().readValue<Map<String, Any>>(User.purchases).toMutableMap()
        // Example: if asInt reads the stored value for selectedConfigType as 1, tier is 2 and that
        // key is set to 2.
        val tier = (asInt(elementObject[selectedConfigType]) + 1)

        elementObject[selectedConfigType] = tier

        if (selectedInAppId == buyAllId) {
            buy_all = 1
            for (item in Config.allConfigs) {
                if (asString(item["table_prefix"]).isNotEmpty()) {
                    // A buy-all copies the same tier onto each prefix key, e.g. 2 on all of them,
                    // and sends buy_all as 1.
                    elementObject[asString(item["table_prefix"])] = tier
                }
            }
        }

        val dataToSend = mutableMapOf<String, Any?>(
            "user_id"       to User.user_id,
            "config_type_id"   to selectedConfigID,
            "tier"          to elementObject[selectedConfigType],
            "discount"      to 0,
            "buy_all"       to buy_all
        )

        // The network call runs on the IO dispatcher; every UI step after it switches back to
        // Main.
        CoroutineScope(Dispatchers.IO).launch {
            val resultArray = Network.callServer("https://www.shop-backend.example/mobile/save_user_tier.php", dataToSend) as Map<*, *>

            if (resultArray["result"].toString() == "PASS") {
                val updated = ObjectMapper().writeValueAsString(elementObject)
                // The new tiers are saved locally only on PASS; any other result leaves
                // User.purchases as it was.
                User.purchases = updated

                if (selectedInAppId == buyAllId) {
                    // unlimited is set only on the buy-all path.
                    User.unlimited = true
                }

                // Users whose stored name ends with this suffix are sent to CreateUserActivity
                // after the dialog; this check comes before alreadyOwned, so it also applies to
                // restored purchases.
                if (User.user.endsWith("@random.com")) {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()
                        setUpList()
                        Helper.showDialog("Enable Cloud Sync",
                            "Now that you've made a purchase, please create a free Cloud Sync account to backup your collection and purchases. This will allow you to sync them to any current and future devices that also have this app installed.",
                            "OK", null, this@InAppListActivity
                        ) {
                            finish()
                            val goSettings: Intent =  Intent(this@InAppListActivity, CreateUserActivity::class.java)
                            startActivity(goSettings)
                        }
                    }
                } else if (alreadyOwned) {
                    // Bought before in the store: MainActivity tells the user (2031).
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()
                        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward with
                        // the request extra instead of stacking a new instance.
                        startActivity(Intent(this@InAppListActivity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("request", 2031))
                    }
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        loadingDialog.dismissDialog()
                        // setUpList runs again so the rows show the new owned state.
                        setUpList()
                        Helper.showSimpleAlert("You're Unlocked!", "Thank you for being a loyal customer.", this@InAppListActivity)
                    }
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    loadingDialog.dismissDialog()
                    Helper.showSimpleAlert("Error", "We encountered an error trying to save your purchase " +
                        "to the server. Please contact us if this continues to happen.", this@InAppListActivity)
                }
            }
        }
    }
}
