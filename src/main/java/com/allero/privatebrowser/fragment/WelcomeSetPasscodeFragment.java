/*
 * Welcome step whose passcode button is relabelled when security is already enabled. The Security
 * dependency is injected in onAttach, which runs before onResume reads it.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.security.Security;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

public class WelcomeSetPasscodeFragment extends Fragment {

    @Inject
    Security security;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((DependencySupplier.CanInject) context.getApplicationContext()).inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_second_welcome, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the label follows whatever security.enabled() returns at
        // that moment. getView() is non-null here because onCreateView always returns the inflated
        // layout, and once changed the label is never set back in this class.
        if (security.enabled()) {
            ((Button) getView().findViewById(R.id.set_passcode)).setText(R.string.next_titlecase);
        }
    }
}
