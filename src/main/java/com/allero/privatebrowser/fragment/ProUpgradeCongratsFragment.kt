/*
 * Shows the upgrade congratulations layout and hands its rate and don't-rate button clicks to the
 * host activity, which must implement View.OnClickListener.
 */
package com.allero.privatebrowser.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button

import com.allero.privatebrowser.R

class ProUpgradeCongratsFragment : SimpleLayoutFragment(R.layout.fragment_pro_upgrade_congrats) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Button>(R.id.rate_app_btn).setOnClickListener(activity as View.OnClickListener)
        this.view!!.findViewById<Button>(R.id.dont_rate_app_btn).setOnClickListener(activity as View.OnClickListener)
    }
}
