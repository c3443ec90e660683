/*
 * Click handler that calls the billing manager's clearAllPurchases and then restarts the app at
 * LauncherActivity, passing it a follow-up intent for GalleryListActivity. It keeps the drawer
 * fragment only to reach its host activity and to start activities.
 */
package com.allero.privatebrowser.fragment;

import android.content.Intent;
import android.view.View;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.activity.GalleryListActivity;
import com.allero.privatebrowser.activity.LauncherActivity;

class ClearPurchasesClickListener implements View.OnClickListener {

    final NavDrawerFragment fragment;

    ClearPurchasesClickListener(NavDrawerFragment navDrawerFragment) {
        fragment = navDrawerFragment;
    }

    @Override
    public void onClick(View v) {
        Application.getBillingManager().clearAllPurchases();
        Intent launcherActivityIntent = new Intent(fragment.getActivity(), LauncherActivity.class);
        // CLEAR_TOP finishes any activities above an existing LauncherActivity in the task instead
        // of stacking another one on top.
        launcherActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launcherActivityIntent.putExtra("next_intent", new Intent(fragment.getActivity(), GalleryListActivity.class));
        fragment.startActivity(launcherActivityIntent);
    }
}
