/*
 * Click handler that passes the drawer fragment's host activity to AdminUtils.sendDiagnosticInfo;
 * the activity is looked up at click time.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;

import com.allero.privatebrowser.util.AdminUtils;

class SendDiagnosticInfoClickListener implements View.OnClickListener {

    final NavDrawerFragment fragment;

    SendDiagnosticInfoClickListener(NavDrawerFragment navDrawerFragment) {
        fragment = navDrawerFragment;
    }

    @Override
    public void onClick(View v) {
        AdminUtils.sendDiagnosticInfo(fragment.getActivity());
    }
}
