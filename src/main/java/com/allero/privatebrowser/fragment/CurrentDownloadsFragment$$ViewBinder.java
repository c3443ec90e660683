/*
 * Binds CurrentDownloadsFragment's RecyclerView and empty-state view from the inflated layout by
 * id, and routes taps on the floating button to onFabClick. bind fills the two fields, and unbind
 * sets them back to null. Each findRequiredView call fails with its quoted description if that id
 * is missing from the layout.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.allero.privatebrowser.R;

public class CurrentDownloadsFragment$$ViewBinder<T extends com.allero.privatebrowser.fragment.CurrentDownloadsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.empty_instructions, "field 'emptyInstructionsView'");
    target.emptyInstructionsView = finder.castView(view, R.id.empty_instructions, "field 'emptyInstructionsView'");
    // A DebouncingOnClickListener is used, so a burst of rapid taps does not call onFabClick once
    // for each tap.
    view = finder.findRequiredView(source, R.id.fab, "method 'onFabClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View v) {
          target.onFabClick();
        }
      });
  }

  /**
   * Only the fields are cleared here; the click listener stays on the button view.
   */
  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.emptyInstructionsView = null;
  }
}
