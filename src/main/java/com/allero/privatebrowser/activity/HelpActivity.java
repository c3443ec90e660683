/*
 * Hosts the help screens inside the nav-drawer activity. On a fresh start it adds
 * HelpHomeFragment, prefDrilldown pushes deeper help pages onto the back stack, and the drawer
 * opens once, the first time, as recorded by a flag in the default shared preferences.
 */
package com.allero.privatebrowser.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;

import com.allero.privatebrowser.Dao;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.domain.Tracker;
import com.allero.privatebrowser.fragment.HelpHomeFragment;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

public class HelpActivity extends BaseNavDrawerActivity {

    @Inject
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);

        // show home as up in the actionbar
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the help fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new HelpHomeFragment(), "help_fragment")
                    .commit();
        }

        // open the nav drawer the first time
        boolean navDrawerShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Dao.Companion.getNAV_DRAWER_SHOWN(), false);
        // The flag is written right after opening, so later launches keep the drawer closed.
        if (!navDrawerShown) {
            getDrawerLayout().openDrawer(Gravity.START);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Dao.Companion.getNAV_DRAWER_SHOWN(),
                    true).apply();
        }

    }

    /**
     * Replaces the shown page and adds the change to the back stack, so Back returns to the
     * previous page.
     */
    public void prefDrilldown(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack
                (null).commit();
    }
}
