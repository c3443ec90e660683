/*
 * Wraps the Play billing client to track whether each in-app product is owned, and tells observers
 * whenever that may have changed. On construction it connects, and after a successful setup it
 * queries in-app purchases into a cached list. Ownership is taken from two sources: that list, and
 * a boolean stored in shared preferences under the product's SKU. promptPurchase starts the store
 * flow, and the result comes back through onPurchasesUpdated, which queries again. manualPurchase
 * and clearAllPurchases write the local flag directly.
 */
package com.allero.privatebrowser

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponse
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.allero.privatebrowser.domain.Tracker
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Observable

/**
 * Registers itself as the client's listener in init, so results from the billing flow arrive in
 * onPurchasesUpdated. Because it extends java.util.Observable, each notification needs setChanged
 * first, or notifyObservers does nothing.
 */
class BillingManager(context: Context, private val dao: Dao, private val tracker: Tracker) : Observable(), PurchasesUpdatedListener {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(BillingManager::class.java)
    }

    /**
     * getPurchaseStatus returns only BOUGHT or UNBOUGHT.
     */
    enum class PurchaseStatus {
        UNBOUGHT,
        BOUGHT,
        UNKNOWN
    }

    /**
     * The sku is both the store product id and the shared-preferences key for the local ownership
     * flag.
     */
    enum class PurchasableProduct(val sku: String) {
        PRO_UPGRADE("pro_upgrade"),
    }

    private val mBillingClient: BillingClient
    /**
     * Stays null until the first successful query and is set back to null by clearAllPurchases;
     * null counts as nothing purchased.
     */
    private var purchases: List<Purchase>? = null

    init {
        mBillingClient = BillingClient.newBuilder(context).setListener(this).build()

        logger.debug("connecting to billing")
        // Setup runs asynchronously, so status depends only on the local flag until it finishes
        // with OK. A disconnect is only logged.
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                logger.error("onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                logger.debug("onBillingSetupFinished: $billingResponseCode")
                if (billingResponseCode == BillingResponse.OK) {
                    updatePurchases()
                }
            }
        })
    }

    private fun hasBeenPurchased(sku: String): Boolean {
        return purchases?.any { it.sku == sku } ?: false
    }

    private fun logPurchases() {
        logger.debug("purchase count ${purchases?.size ?: 0}")
        purchases?.forEach { logger.debug(it.toString()) }
    }

    /**
     * On a failed query the cached list keeps its earlier value, but observers are still notified.
     */
    private fun updatePurchases() {
        logger.debug("querying purchases")
        val params = SkuDetailsParams.newBuilder()
        val skus = PurchasableProduct.values().map { purchasableProduct -> purchasableProduct.sku }
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)
        // Only this result is used; the params built above are not passed to the client.
        val result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingResponse.OK) {
            purchases = result.purchasesList
            logPurchases()
        } else {
            logger.error("issue getting purchase result: $result")
        }
        setChanged()
        notifyObservers()
    }

    /**
     * Consuming is asynchronous: the cache and local flags are reset at once, and each consume
     * callback sends a further notification when it completes.
     */
    fun clearAllPurchases() {
        val result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        if (result.responseCode == BillingResponse.OK) {
            result.purchasesList.forEach { purchase ->
                logger.info("consuming: ${purchase.sku}")
                mBillingClient.consumeAsync(purchase.purchaseToken) { responseCode, _ ->
                    logger.info("consume response code $responseCode for ${purchase.sku}")
                    setChanged()
                    notifyObservers()
                }
            }
            purchases = null
            dao.sharedPreferences.edit().apply {
                PurchasableProduct.values().forEach { purchase ->
                    putBoolean(purchase.sku, false)
                }
                apply()
            }
        } else {
            logger.error("issue getting purchase result: $result")
        }
        setChanged()
        notifyObservers()
    }

    /**
     * Either source is enough: a flag set by manualPurchase gives BOUGHT even with no store
     * purchase, and a store purchase gives BOUGHT with the flag false.
     */
    fun getPurchaseStatus(purchasableProduct: PurchasableProduct): PurchaseStatus {
        return when {
            hasBeenPurchased(purchasableProduct.sku) || dao.sharedPreferences.getBoolean(purchasableProduct.sku, false) ->
                PurchaseStatus.BOUGHT
            else -> PurchaseStatus.UNBOUGHT
        }
    }

    fun isBought(purchasableProduct: PurchasableProduct) = getPurchaseStatus(purchasableProduct) == PurchaseStatus.BOUGHT

    /**
     * Sets only the local flag; the store is never told, and clearAllPurchases resets it.
     */
    fun manualPurchase(purchasableProduct: PurchasableProduct) {
        dao.sharedPreferences.edit().putBoolean(purchasableProduct.sku, true).apply()
        setChanged()
        notifyObservers()
    }

    /**
     * The list passed in only feeds logging and tracking; the cached field is refreshed by a new
     * query. An event is tracked for each listed purchase whatever the response code.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        logger.info("onPurchasesUpdated: $responseCode -> skus:${purchases?.map { it.sku }?.joinToString(",", "[", "]")}")
        purchases?.forEach { purchase ->
            tracker.trackEvent("billing", "purchase", purchase.sku, 1L)
        }
        updatePurchases()
    }

    fun promptPurchase(activity: Activity, purchasableProduct: PurchasableProduct): Boolean {
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSku(purchasableProduct.sku)
                .setType(BillingClient.SkuType.INAPP)
                .build()
        val responseCode = mBillingClient.launchBillingFlow(activity, billingFlowParams)
        logger.info("response code: $responseCode")
        // True means the flow was launched, not that the product was bought; the outcome comes
        // through onPurchasesUpdated.
        return responseCode == BillingResponse.OK
    }
}
