/*
 * Shows a progress dialog titled with the encrypting-media string and keeps it in a field so
 * callers can push progress values into it.
 */
package com.allero.privatebrowser.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.UiUtils;

public class EncryptionProgressDialogFragment extends DialogFragment {

    public static final String TAG = EncryptionProgressDialogFragment.class.getCanonicalName();
    private ProgressDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog = UiUtils.createProgressDialog(getActivity(), getString(R.string.encrypting_media), true);
    }

    public void setProgress(int progress) {
        // Progress set before onCreateDialog has run is dropped, since the dialog does not exist
        // yet.
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

}
