/*
 * Hosts CurrentDownloadsFragment in the drawer base. It inflates a generic toolbar into
 * toolbar_container and installs it as the support action bar before the base class's onPostCreate
 * configures that bar.
 */
package com.allero.privatebrowser.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.CurrentDownloadsFragment;

/**
 * Show the current downloads lists
 */
public class CurrentDownloadsActivity extends BaseNoActionBarDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.partial_generic_toolbar, findViewById(R.id.toolbar_container));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // If we are starting from scratch, create the fragment
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CurrentDownloadsFragment.newInstance())
                    .commit();
        }

    }

}
