/*
 * Hosts the pro upgrade offer in a dialog-style window that touching outside does not dismiss. It
 * opens on the upgrade intro fragment and routes its buttons to the free upgrade, purchase and
 * rating handlers inherited from BaseProUpgradeActivity, or cancels.
 */
package com.allero.privatebrowser.activity

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.allero.privatebrowser.fragment.ProUpgradeIntroFragment
import com.allero.privatebrowser.mobile.R
import com.allero.privatebrowser.util.UiUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ProUpgradePagerActivity : BaseProUpgradeActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(ProUpgradePagerActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pro_upgrade_pager)
        setFinishOnTouchOutside(false)

        // Added only on first creation; a recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            supportFragmentManager!!.beginTransaction()
                .replace(R.id.container, ProUpgradeIntroFragment())
                .commit()
        }
        UiUtils.setupDialogActivityWindow(resources, window)
    }

    // region onclick
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.no_thanks_btn -> {
                tracker.trackEvent("pro_upgrade", "no_thanks_click")
                // RESULT_CANCELED lets the caller tell that the offer was declined.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            R.id.free_upgrade_btn -> freeUpgradeClick()
            R.id.pay_upgrade_btn -> openBuyClick()
            R.id.rate_app_btn -> rateAppClick()
            R.id.dont_rate_app_btn -> dontRateApp()

            else -> logger.error("could not handle click for ${v?.id}")
        }
    }
    // endregion onclick
}
