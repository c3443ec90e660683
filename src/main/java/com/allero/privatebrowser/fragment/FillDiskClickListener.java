/*
 * Click handler that passes the drawer fragment's host activity to AdminUtils.fillDisk; it holds
 * the fragment only for that lookup.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;

import com.allero.privatebrowser.util.AdminUtils;

class FillDiskClickListener implements View.OnClickListener {

    final NavDrawerFragment fragment;

    FillDiskClickListener(NavDrawerFragment navDrawerFragment) {
        fragment = navDrawerFragment;
    }

    @Override
    public void onClick(View v) {
        AdminUtils.fillDisk(fragment.getActivity());
    }
}
