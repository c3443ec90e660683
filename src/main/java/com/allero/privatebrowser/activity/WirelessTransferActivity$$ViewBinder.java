package com.allero.privatebrowser.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.allero.privatebrowser.R;

/**
 * Binds the toggle and the address text for WirelessTransferActivity. Both views are required, so
 * a layout without either fails at bind time.
 */
public class WirelessTransferActivity$$ViewBinder<T extends WirelessTransferActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toggle, "field 'toggleButton'");
    target.toggleButton = finder.castView(view, R.id.toggle, "field 'toggleButton'");
    view = finder.findRequiredView(source, R.id.ip_addresses, "field 'ipAddressTextView'");
    target.ipAddressTextView = finder.castView(view, R.id.ip_addresses, "field 'ipAddressTextView'");
  }

  /**
   * Drops the view references so the activity no longer holds them after unbinding.
   */
  @Override public void unbind(T target) {
    target.toggleButton = null;
    target.ipAddressTextView = null;
  }
}
