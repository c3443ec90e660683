package com.allero.privatebrowser.activity;

import android.os.Bundle;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.GalleryListFragment;

/**
 * The album list.
 */
public class GalleryListActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new GalleryListFragment()).commit();
        }
    }
}
