/*
 * Settings screen that places MainSettingsFragment in the navigation drawer layout provided by the
 * base class and enables the action bar's up button.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.MainSettingsFragment;
import com.github.browep.dsdi.DependencySupplier;

public class SettingsActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((DependencySupplier.CanInject)getApplicationContext()).inject(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so adding it again would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainSettingsFragment())
                    .commit();
        }
    }
}
