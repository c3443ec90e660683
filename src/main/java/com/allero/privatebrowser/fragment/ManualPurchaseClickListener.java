/*
 * Click handler that calls manualPurchase for the PRO_UPGRADE product on the billing manager. It
 * then restarts at LauncherActivity with a GalleryListActivity intent in the next_intent extra,
 * the same restart path the purchase-clearing listener uses.
 */
package com.allero.privatebrowser.fragment;

import android.content.Intent;
import android.view.View;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.BillingManager;
import com.allero.privatebrowser.activity.GalleryListActivity;
import com.allero.privatebrowser.activity.LauncherActivity;

class ManualPurchaseClickListener implements View.OnClickListener {

    final NavDrawerFragment fragment;

    ManualPurchaseClickListener(NavDrawerFragment navDrawerFragment) {
        fragment = navDrawerFragment;
    }

    @Override
    public void onClick(View v) {
        Application.getBillingManager().manualPurchase(BillingManager.PurchasableProduct.PRO_UPGRADE);
        Intent launcherActivityIntent = new Intent(fragment.getActivity(), LauncherActivity.class);
        launcherActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The nested intent travels as a Parcelable extra under the next_intent key, and it is
        // built against the fragment's current host activity.
        launcherActivityIntent.putExtra("next_intent", new Intent(fragment.getActivity(), GalleryListActivity.class));
        fragment.startActivity(launcherActivityIntent);
    }
}
