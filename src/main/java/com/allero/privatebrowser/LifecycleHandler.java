/*
 * Shows the PIN prompt when pin lock is on and an activity resumes right after being the last one
 * paused, as when the user leaves the app and returns. Pause records that activity and resume
 * compares against it, while the OVERRIDE extra stops the prompt reopening once it closes.
 */
package com.allero.privatebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allero.privatebrowser.activity.PinPromptActivity;

public class LifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks {

  private static final String TAG = LifecycleHandler.class.getCanonicalName();
  public static final String OVERRIDE = "LifecycleHandler_override";
  Dao dao;

  Activity lastPausedActivity = null;

  public LifecycleHandler(Dao dao) {
    this.dao = dao;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Trace: A pauses and resumes with no extra, so the extra is set and the prompt starts; A
    // pauses under the prompt, then resumes with the extra true, so the else branch clears it and
    // the next return prompts again.
    if (lastPausedActivity == activity
        && dao.getSharedPreferences().getBoolean(activity.getString(R.string.key_use_pin_lock), false)
        && !activity.getIntent().getBooleanExtra(OVERRIDE, false)) {
      activity.getIntent().putExtra(OVERRIDE, true);
      Intent intent = new Intent(activity, PinPromptActivity.class);
      activity.startActivity(intent);
    } else {
      activity.getIntent().removeExtra(OVERRIDE);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    // The prompt's own pause is not recorded, so the activity beneath it still matches when it
    // resumes.
    if (!(activity instanceof PinPromptActivity)) {
      lastPausedActivity = activity;
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {

  }

}
