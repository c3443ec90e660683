package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: nothing is reported, what it gets is written to android.util.Log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
