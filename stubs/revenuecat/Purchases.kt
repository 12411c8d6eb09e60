// Stand-in for RevenueCat's Purchases SDK (com.revenuecat.purchases): billing can't be had here, so
// this answers UNPAID — it lists the products of PRICES, holds no active entitlement and refuses
// every purchase with a message.
// Purchases.sharedInstance.backend decides the answers; the production code never assigns it (only
// tests under src/test give it a paid PurchasesBackend).
package com.revenuecat.purchases

import android.app.Activity

class Price(val formatted: String)
class StoreProduct(val price: Price)
class Package(val identifier: String, val product: StoreProduct)

class Offering(val availablePackages: List<Package>) {
    fun getPackage(identifier: String): Package =
        availablePackages.firstOrNull { it.identifier == identifier } ?: throw NoSuchElementException("No package $identifier")
}

class Offerings(val all: Map<String, Offering>) {
    operator fun get(identifier: String): Offering? = all[identifier]
    fun getOffering(identifier: String): Offering? = all[identifier]
}

class EntitlementInfo(val isActive: Boolean)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class CustomerInfo(val entitlements: EntitlementInfos = EntitlementInfos(emptyMap()))
class PurchasesError(val message: String)
class StoreTransaction

class PurchaseParams(val activity: Activity, val packageToPurchase: Package) {
    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build() = PurchaseParams(activity, packageToPurchase)
    }
}

/** The store's products: each offering holds one package of its own identifier. */
private val PRICES = mapOf(
    "music" to "$2.99", "movie" to "$2.99", "book" to "$2.99", "comic" to "$2.99", "videogame" to "$2.99",
    "custom" to "$1.99", "everything_high" to "$9.99", "everything_middle" to "$7.49", "everything_low" to "$4.99"
)

/** The store's answers. The defaults are the unpaid ones. */
interface PurchasesBackend {
    fun offerings(): Offerings =
        Offerings(PRICES.mapValues { (id, price) -> Offering(listOf(Package(id, StoreProduct(Price(price))))) })
    fun customerInfo(): CustomerInfo = CustomerInfo()
    /** The customer info after buying, or null when the purchase is refused. */
    fun purchase(pkg: Package): CustomerInfo? = null
}

class Purchases private constructor() {
    /** Never assigned by the production code; tests under src/test may set a paid backend. */
    var backend: PurchasesBackend = object : PurchasesBackend {}

    companion object {
        val sharedInstance = Purchases()
    }
}

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (CustomerInfo) -> Unit) =
    onSuccess(backend.customerInfo())

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit = {}, onSuccess: (Offerings) -> Unit) =
    onSuccess(backend.offerings())

fun Purchases.logInWith(
    appUserID: String,
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (customerInfo: CustomerInfo, created: Boolean) -> Unit
) = onSuccess(backend.customerInfo(), false)

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
    onSuccess: (purchase: StoreTransaction?, customerInfo: CustomerInfo) -> Unit
) {
    val info = backend.purchase(purchaseParams.packageToPurchase)
    if (info != null) onSuccess(StoreTransaction(), info)
    else onError(PurchasesError("Purchases are not available in this build."), false)
}
