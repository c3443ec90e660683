/*
 * Walks the user through a dialog-style wizard that ends by hiding the launcher entry: intro,
 * adding a contact, granting phone permissions, an optional pro upgrade offer, then a final enable
 * screen. Buttons in the hosted fragments all route to the single onClick, which either advances
 * with the inherited transition helper or finishes with a result. Adding the contact and rating
 * the app leave the activity through startActivityForResult, and onActivityResult picks the next
 * fragment by request code. The permission step picks the upgrade intro or the enable screen from
 * the purchase state in billingManager.
 */
package com.allero.privatebrowser.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.allero.privatebrowser.BillingManager
import com.allero.privatebrowser.device.LauncherHider
import com.allero.privatebrowser.fragment.LauncherHiderEnableFragment
import com.allero.privatebrowser.fragment.LauncherHiderIntroFragment
import com.allero.privatebrowser.fragment.LauncherHiderPermissionFragment
import com.allero.privatebrowser.fragment.ProUpgradeIntroFragment
import com.allero.privatebrowser.mobile.R
import com.allero.privatebrowser.util.UiUtils
import com.github.browep.dsdi.DependencySupplier
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LauncherHiderInfoActivity : BaseProUpgradeActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(LauncherHiderInfoActivity::class.java)

        /**
         * Request codes tell onActivityResult which external screen came back; each maps to a
         * fixed next step whatever the resultCode.
         */
        private const val REQUEST_CODE_ADD_TO_CONTACTS = 1005
        private const val REQUEST_CODE_RATE_APP = 1007
    }

    /**
     * Filled by the injection call in onCreate; supplies the contact intent and performs the final
     * hide.
     */
    @Inject lateinit var launcherHider: LauncherHider

    override fun dontRateApp() {
        tracker.trackEvent("pro_upgrade", "dont_rate_app_click")
        // Skipping the rating leads to the same enable screen a return from the store does.
        transition(LauncherHiderEnableFragment())
    }

    override fun rateAppClick() {
        tracker.trackEvent("pro_upgrade", "rate_app_click")
        val uri = Uri.parse("market://details?id=com.allero.privatebrowser.mobile")
        startActivityForResult(Intent(Intent.ACTION_VIEW, uri), REQUEST_CODE_RATE_APP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_ADD_TO_CONTACTS -> {
                // Posting defers the fragment transaction until after onActivityResult returns,
                // since that callback can run before the activity is resumed and committing then
                // risks a state-loss error.
                Handler().post {
                    transition(LauncherHiderPermissionFragment())
                }
            }
            // Coming back from the store in any way, rated or not, moves on to the enable screen.
            REQUEST_CODE_RATE_APP -> {
                Handler().post {
                    transition(LauncherHiderEnableFragment())
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (applicationContext as DependencySupplier.CanInject).inject(this)
        setContentView(R.layout.activity_launcher_hider_info)
        setFinishOnTouchOutside(false)

        // Only a fresh start adds the intro; after recreation the fragment manager restores
        // whichever step was showing, and replacing it would restart the wizard.
        if (savedInstanceState == null) {
            supportFragmentManager!!.beginTransaction()
                .replace(R.id.container, LauncherHiderIntroFragment())
                .commit()
        }
        UiUtils.setupDialogActivityWindow(resources, window)
    }

    // region onclick
    override fun onClick(v: View?) {
        // v is nullable, so a null view falls to the else branch and is only logged.
        when (v?.id) {
            // common
            R.id.button_cancel -> {
                tracker.trackEvent("lch_hide", "cancel_click")
                finish()
            }

            // intro
            R.id.button_add_to_contacts -> onClickAddToContacts()
            // if they already did
            R.id.button_already_added_to_contacts -> onClickAlreadyAddedToContacts()

            // permission
            R.id.button_grant_permissions -> onClickGrantPermissions()

            // launcher enabler
            R.id.button_launcher_enable -> onLauncherEnableClick()

            // rate app
            R.id.no_thanks_btn -> {
                tracker.trackEvent("lch_hide", "no_thanks_click")
                // Declining the upgrade offer ends the wizard as cancelled without hiding the
                // launcher.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.free_upgrade_btn -> freeUpgradeClick()
            R.id.pay_upgrade_btn -> openBuyClick()
            R.id.rate_app_btn -> rateAppClick()
            R.id.dont_rate_app_btn -> dontRateApp()

            else -> logger.error("could not handle click: ${v?.id}")
        }
    }

    private fun onLauncherEnableClick() {
        tracker.trackEvent("lch_hide", "launcher_enable_click")
        // The hide happens only here; RESULT_OK then tells the caller the wizard completed.
        launcherHider.hide()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun onClickGrantPermissions() {
        tracker.trackEvent("lch_hide", "grant_permissions_click")
        val dialogPermissionListener = object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                // A null report or any denied permission leaves the user on the permission screen,
                // tracked as perm_not_grant.
                if (report?.areAllPermissionsGranted() == true) {
                    // check if the user has already bought so we don't show the upgrade screen again
                    if (billingManager.isBought(BillingManager.PurchasableProduct.PRO_UPGRADE)) {
                        tracker.trackEvent("lch_hide", "perm_grant_bought")
                        transition(LauncherHiderEnableFragment())
                    } else {
                        tracker.trackEvent("lch_hide", "perm_grant_not_bought")
                        transition(ProUpgradeIntroFragment())
                    }
                } else {
                    tracker.trackEvent("lch_hide", "perm_not_grant")
                }
            }

            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {}
        }

        // Asks for both phone permissions at once; the listener above gets one combined report.
        Dexter
            .withActivity(this)
            .withPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE)
            .withListener(dialogPermissionListener)
            .check()
    }

    private fun onClickAlreadyAddedToContacts() {
        tracker.trackEvent("lch_hide", "already_added_click")
        // Goes straight to the permission step without opening the contact intent.
        UiUtils.fragmentTransition(supportFragmentManager, LauncherHiderPermissionFragment())
    }

    private fun onClickAddToContacts() {
        tracker.trackEvent("lch_hide", "add_to_contacts_click")
        // Whatever the contact screen returns, onActivityResult moves on to the permission step.
        startActivityForResult(launcherHider.contactIntent, REQUEST_CODE_ADD_TO_CONTACTS)
    }
    // endregion onclick
}
