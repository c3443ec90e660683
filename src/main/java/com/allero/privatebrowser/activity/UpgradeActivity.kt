/*
 * Shows a dialog-style upgrade screen with three choices: pay, take the upgrade free, or dismiss.
 * onCreate sizes the window, wires the three buttons and registers with billingManager as an
 * observer, and onDestroy removes it again. The paid path asks billingManager to start a purchase
 * and shows a snackbar if that request returns false. The free path shows a progress view, waits
 * UPGRADE_DELAY_MILLIS, then shows a success view whose two buttons both close the screen and
 * record the upgrade through manualPurchase. update closes the activity once PRO_UPGRADE reports
 * as bought.
 */
package com.allero.privatebrowser.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.allero.privatebrowser.BillingManager
import com.allero.privatebrowser.R
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.snackbar.Snackbar
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import org.slf4j.LoggerFactory

class UpgradeActivity : AppCompatActivity(), Observer
{
    @Inject
    lateinit var billingManager: BillingManager

    companion object
    {
        val logger = LoggerFactory.getLogger(UpgradeActivity::class.java)

        const val UPGRADE_DELAY_MILLIS = 3000L
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        (applicationContext as DependencySupplier.CanInject).inject(this)

        setContentView(R.layout.activity_upgrade)

        // don't allow touching outside to dismiss
        setFinishOnTouchOutside(false)

        val displayMetrics = resources.displayMetrics
        // Width is the screen width minus one horizontal margin on each side, so a 1080 px screen
        // with a 48 px margin gives 984 px; height follows the content.
        window.setLayout(displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<Button>(R.id.free_upgrade_btn).setOnClickListener {
            openFree()
        }

        findViewById<Button>(R.id.pay_upgrade_btn).setOnClickListener {
            openBuy()
        }

        findViewById<Button>(R.id.no_thanks_btn).setOnClickListener {
            finish()
        }

        // Must stay paired with deleteObserver in onDestroy, so the billing manager does not keep
        // calling a destroyed activity.
        billingManager.addObserver(this)
    }

    private fun openBuy() {
        // A false return means no purchase flow was started, so the user only sees the snackbar
        // and the screen stays open.
        if (!billingManager.promptPurchase(this, BillingManager.PurchasableProduct.PRO_UPGRADE)) {
            logger.error("error prompting for pro_upgrade")


            Snackbar
                .make(findViewById<Button>(R.id.free_upgrade_btn), R.string.pro_upgrade_error, Snackbar.LENGTH_LONG)
                .show()
        }
    }

    private fun openFree()
    {
        // show progress dialog for awhile
        layoutInflater.inflate(R.layout.fragment_upgrade_progress, findViewById<FrameLayout>(R.id.container))

        // hide the feature list
        val featureListContainer = findViewById<LinearLayout>(R.id.feature_list_container)
        // INVISIBLE rather than GONE keeps the list's space, so the wrap-content window does not
        // shrink while progress shows.
        featureListContainer.visibility = View.INVISIBLE

        // Handler() with no argument uses the calling thread's looper, which here is the main
        // thread, so run touches views on the UI thread.
        Handler().postDelayed(object: Runnable {
            override fun run() {
                layoutInflater.inflate(R.layout.activity_upgrade_free_success, findViewById<FrameLayout>(R.id.container))
                // The success layout is added to the same container as the progress view, so the
                // progress view has to be hidden by hand.
                findViewById<View>(R.id.progress_container).visibility = View.GONE

                findViewById<Button>(R.id.rate_app_btn).setOnClickListener {
                    // Opens the market details URI with ACTION_VIEW; manualPurchase runs after
                    // finish on both buttons.
                    val uri = Uri.parse("market://details?id=com.allero.privatebrowser.mobile")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    finish()

                    // grant the upgrade without a purchase
                    billingManager.manualPurchase(BillingManager.PurchasableProduct.PRO_UPGRADE)
                }

                findViewById<Button>(R.id.dont_rate_app_btn).setOnClickListener {
                    finish()

                    // grant the upgrade without a purchase
                    billingManager.manualPurchase(BillingManager.PurchasableProduct.PRO_UPGRADE)
                }
            }
        }, UPGRADE_DELAY_MILLIS)
        // Runs right away, before the delay ends and before either button is tapped.
        setResult(Activity.RESULT_OK)
        logger.info("manual pro upgrade")
    }

    override fun onDestroy()
    {
        billingManager.deleteObserver(this)
        super.onDestroy()
    }

    override fun update(observable: Observable?, arg: Any?)
    {
        // The argument is ignored; the bought state is read again on every notification.
        if (billingManager.isBought(BillingManager.PurchasableProduct.PRO_UPGRADE))
        {
            logger.info("pro upgrade is bought.  finishing")
            finish()
        }
    }
}
