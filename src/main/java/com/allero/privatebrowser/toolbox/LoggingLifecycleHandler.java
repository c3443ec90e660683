/*
 * Logs every activity lifecycle callback at verbose level through Timber, with the callback name
 * and the activity's toString in each message. It keeps no state and changes nothing, so it can be
 * registered with the Application alongside other callbacks.
 */
package com.allero.privatebrowser.toolbox;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import timber.log.Timber;

public class LoggingLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Timber.v("onActivityCreated: " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Timber.v("onActivityStarted: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Timber.v("onActivityResumed: " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.v("onActivityPaused: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.v("onActivityStopped: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Only the activity is logged, not the contents of the saved bundle.
        Timber.v("onActivitySaveInstanceState: " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Timber.v("onActivityDestroyed: " + activity);
    }
}
