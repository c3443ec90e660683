/*
 * Holds event names and parameter keys for analytics, plus two logEvent overloads, one for a bare
 * event name and one with string key/value parameters; both bodies are empty, so calls record
 * nothing.
 */
package com.allero.privatebrowser;

import java.util.Map;

public class Analytics {

    public static final String TAG = Analytics.class.getCanonicalName();

    public static final String UPGRADE_PRESSED = "upgradePressed";
    public static final String PURCHASE_COMPLETE = "purchaseComplete";

    public static final String ID = "id";
    public static final String NOTIFICATION_SHOWN = "notificationShown";
    public static final String NOTIFICATION_CLICKED = "notificationClicked";
    public static final String PHOTO_TAKEN = "photoTaken";
    public static final String SETUP_COMPLETE = "setupComplete";
    public static final String NUM_PHOTOS_IMPORTED = "numPhotosImported";
    public static final String COUNT = "count";

    public static void logEvent(final String eventName, Map<String, String> eventBundle) {
    }

    public static void logEvent(String event) {
    }

}
