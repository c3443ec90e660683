/*
 * Timber tree sending each log call to Crashlytics as a line prefixed with level name and tag;
 * throwables become exceptions at ERROR and above, or per-frame log lines from DEBUG up.
 */
package com.allero.privatebrowser.toolbox;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class CrashReportingTree extends Timber.DebugTree {
    /**
     * Indexed by Android priority, VERBOSE 2 through ASSERT 7.
     */
    public static String[] LOG_LEVELS = {null, null, "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {

        if (priority < 0 || priority > LOG_LEVELS.length - 1)
            return;

        String tagString = "[" + LOG_LEVELS[priority] + "] " + tag + ": ";
        Crashlytics.log(tagString + message);
        // E.g. WARN (5) with a throwable logs each stack frame instead.
        if (priority >= Log.ERROR && throwable != null) {
            Crashlytics.logException(throwable);
        } else if (priority >= Log.DEBUG && throwable != null) {
            Crashlytics.log(message);
            for (StackTraceElement trace : throwable.getStackTrace()) {
                Crashlytics.log(tagString + trace.toString());
            }
        }
    }
}
