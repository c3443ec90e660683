package com.allero.privatebrowser.activity;

import android.os.Bundle;

import com.allero.privatebrowser.fragment.AlbumCreateFragment;

/**
 * Hosts the new album screen, which finishes this activity once the album is saved.
 */
public class AlbumCreateActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new AlbumCreateFragment(), AlbumCreateFragment.TAG).commit();
        }
    }
}
