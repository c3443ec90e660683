/*
 * Butter Knife binder that finds three views in the given source by ID and assigns them to
 * PinActivity's fields, casting each view to the field's type. findRequiredView fails with the
 * quoted field name if an ID is missing. unbind clears all three references.
 */
package com.allero.privatebrowser.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockView;
import com.allero.privatebrowser.R;

// Generated code from Butter Knife. Do not modify!
public class PinActivity$$ViewBinder<T extends com.allero.privatebrowser.activity.PinActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is paired with a cast; the three pairs are independent of one another.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pin_lock_view, "field 'mPinLockView'");
    target.mPinLockView = finder.castView(view, R.id.pin_lock_view, "field 'mPinLockView'");
    view = finder.findRequiredView(source, R.id.indicator_dots, "field 'mIndicatorDots'");
    target.mIndicatorDots = finder.castView(view, R.id.indicator_dots, "field 'mIndicatorDots'");
    view = finder.findRequiredView(source, R.id.text, "field 'textView'");
    target.textView = finder.castView(view, R.id.text, "field 'textView'");
  }

  /**
   * Nulling the fields stops the activity from keeping its views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mPinLockView = null;
    target.mIndicatorDots = null;
    target.textView = null;
  }
}
