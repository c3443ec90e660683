/*
 * Butter Knife binder that wires the skip and setup buttons to skipOnClick and setupOnClick
 * through debouncing listeners, which ignore rapid repeat taps. bind fails if either ID is
 * missing. unbind is empty because no fields are stored.
 */
package com.allero.privatebrowser.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.allero.privatebrowser.R;

// Generated code from Butter Knife. Do not modify!
public class PromptPinSetupActivity$$ViewBinder<T extends com.allero.privatebrowser.activity.PromptPinSetupActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.skip_btn, "method 'skipOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.skipOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.setup_btn, "method 'setupOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.setupOnClick();
        }
      });
  }

  @Override public void unbind(T target) {
  }
}
