/*
 * Base for pro-upgrade screens: onCreate injects BillingManager and Tracker, then records that the
 * pager opened. Each button handler tracks an event and then prompts a purchase, grants the
 * upgrade manually, opens the store listing, or closes the screen. Screens change by swapping
 * fragments through transition, and the ProUpgradeDelegate callback moves to the congrats fragment
 * after a purchase.
 */
package com.allero.privatebrowser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.allero.privatebrowser.BillingManager
import com.allero.privatebrowser.R
import com.allero.privatebrowser.domain.Tracker
import com.allero.privatebrowser.fragment.ProUpgradeCongratsFragment
import com.allero.privatebrowser.fragment.ProUpgradeDelegate
import com.allero.privatebrowser.fragment.ProUpgradeProgressFragment
import com.allero.privatebrowser.util.UiUtils
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.snackbar.Snackbar
import javax.inject.Inject

@DependencySupplier.HasInjectees
abstract class BaseProUpgradeActivity : AppCompatActivity(), View.OnClickListener, ProUpgradeDelegate {

    @Inject
    lateinit var billingManager: BillingManager
    @Inject
    lateinit var tracker: Tracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (applicationContext as DependencySupplier.CanInject).inject(this)
        // This call relies on the injection just above it, because reading a lateinit field before
        // it is set throws.
        tracker.trackEvent("pro_upgrade", "open_pro_pager")
    }

    fun transition(fragment: Fragment) {
        UiUtils.fragmentTransition(supportFragmentManager, fragment)
    }

    override fun onProUpgradeBought() {
        transition(ProUpgradeCongratsFragment())
    }

    fun openBuyClick() {
        tracker.trackEvent("pro_upgrade", "open_buy_click")
        // On a false result the error is logged and a Snackbar is shown, anchored to
        // free_upgrade_btn, which the subclass layout must contain.
        val success = billingManager.promptPurchase(this, BillingManager.PurchasableProduct.PRO_UPGRADE)

        if (!success) {
            UpgradeActivity.logger.error("error prompting for pro_upgrade")
            Snackbar.make(findViewById<Button>(R.id.free_upgrade_btn), R.string.pro_upgrade_error, Snackbar.LENGTH_LONG).show()
        }
    }

    fun freeUpgradeClick() {
        tracker.trackEvent("pro_upgrade", "free_upgrade_click")
        // The progress fragment shows first. manualPurchase records the upgrade, and after
        // UPGRADE_DELAY_MILLIS the congrats fragment replaces the progress one.
        transition(ProUpgradeProgressFragment())
        billingManager.manualPurchase(BillingManager.PurchasableProduct.PRO_UPGRADE)
        Handler().postDelayed({ transition(ProUpgradeCongratsFragment()) }, UpgradeActivity.UPGRADE_DELAY_MILLIS)
    }

    open fun rateAppClick() {
        tracker.trackEvent("pro_upgrade", "rate_app_click")
        val marketLink = Uri.parse("market://details?id=com.allero.privatebrowser.mobile")
        startActivity(Intent(Intent.ACTION_VIEW, marketLink))
        finish()
    }

    open fun dontRateApp() {
        tracker.trackEvent("pro_upgrade", "dont_rate_app_click")
        // The result is set before finish so the calling activity receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
