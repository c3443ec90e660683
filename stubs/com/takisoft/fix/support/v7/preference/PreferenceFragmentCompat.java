package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

/**
 * Working replacement for the Takisoft preference fix's PreferenceFragmentCompat, written from this
 * app's callers: the androidx PreferenceFragmentCompat (1.0.0 falls back to PreferenceThemeOverlay
 * itself) handing onCreatePreferences on to onCreatePreferencesFix.
 */
public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
