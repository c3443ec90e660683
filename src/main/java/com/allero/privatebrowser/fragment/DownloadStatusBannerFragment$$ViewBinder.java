/*
 * Wires the banner fragment to its layout. bind looks up the required label view and stores it in
 * the fragment's label field. It also attaches a debounced click listener to the banner that calls
 * onCallToAction. unbind clears the label reference.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.allero.privatebrowser.R;

public class DownloadStatusBannerFragment$$ViewBinder<T extends DownloadStatusBannerFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.label, "field 'label'");
    target.label = finder.castView(view, R.id.label, "field 'label'");
    view = finder.findRequiredView(source, R.id.download_status_banner, "method 'onCallToAction'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCallToAction();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.label = null;
  }
}
