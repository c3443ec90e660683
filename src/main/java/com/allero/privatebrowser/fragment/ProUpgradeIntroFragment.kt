/*
 * Shows the pro upgrade offer, whose pay, free and no-thanks buttons pass their clicks to the host
 * activity as a View.OnClickListener. On each resume it asks the injected BillingManager whether
 * PRO_UPGRADE is bought. If it is, it notifies the activity through ProUpgradeDelegate so the
 * upgrade flow can move on.
 */
package com.allero.privatebrowser.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.allero.privatebrowser.BillingManager
import com.allero.privatebrowser.R
import com.github.browep.dsdi.DependencySupplier

import javax.inject.Inject

class ProUpgradeIntroFragment : SimpleLayoutFragment(R.layout.fragment_pro_upgrade_fragment_intro) {

    @Inject private var billingManager: BillingManager? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context != null) {
            (context.applicationContext as DependencySupplier.CanInject).inject(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // A null manager or a false answer leaves this screen in place. The host activity must
        // implement ProUpgradeDelegate.
        if (billingManager?.isBought(BillingManager.PurchasableProduct.PRO_UPGRADE) == true) {
            (activity as ProUpgradeDelegate).onProUpgradeBought()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view!!.findViewById<Button>(R.id.pay_upgrade_btn).setOnClickListener(activity as View.OnClickListener)
        this.view!!.findViewById<Button>(R.id.free_upgrade_btn).setOnClickListener(activity as View.OnClickListener)
        this.view!!.findViewById<Button>(R.id.no_thanks_btn).setOnClickListener(activity as View.OnClickListener)
    }
}
