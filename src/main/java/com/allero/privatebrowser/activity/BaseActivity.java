/*
 * Root activity that applies the secure-window flag through Utils on every creation, and offers an
 * isDestroyed that also answers below API 17.
 */
package com.allero.privatebrowser.activity;

import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.allero.privatebrowser.util.Utils;

/**
 * The root activity for all activities.
 */
public class BaseActivity extends AppCompatActivity {

  public static final String TAG = BaseActivity.class.getCanonicalName();


  private BroadcastReceiver logoutBroadcastReceiver;

  /**
   * Implements backward compatible isDestroyed()
   */
  public boolean isDestroyed() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return super.isDestroyed();
    }
    // Before API 17 the platform has no isDestroyed, so a finishing activity is reported as
    // destroyed.
    return isFinishing();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.setSecureFlag(this);
  }
}
