/*
 * Finds the recycler_view view in the bound source and assigns it to the fragment's
 * navItemRecyclerView field. Unbind clears that field again, so the fragment does not keep a
 * reference to the destroyed view.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.allero.privatebrowser.R;

public class NavDrawerFragment$$ViewBinder<T extends NavDrawerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'navItemRecyclerView'");
    target.navItemRecyclerView = (RecyclerView) finder.castView(view, R.id.recycler_view, "field 'navItemRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.navItemRecyclerView = null;
  }
}
