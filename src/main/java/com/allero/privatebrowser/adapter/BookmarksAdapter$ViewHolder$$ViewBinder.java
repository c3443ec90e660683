package com.allero.privatebrowser.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.allero.privatebrowser.R;

/**
 * Binds the icon, title and URL views of a bookmark row. All three are required, so a layout
 * missing one fails at bind time.
 */
public class BookmarksAdapter$ViewHolder$$ViewBinder<T extends BookmarksAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'iconImageView'");
    target.iconImageView = finder.castView(view, R.id.icon, "field 'iconImageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.url, "field 'urlTextView'");
    target.urlTextView = finder.castView(view, R.id.url, "field 'urlTextView'");
  }

  /**
   * Clears the three view references on unbind.
   */
  @Override
  public void unbind(T target) {
    target.iconImageView = null;
    target.titleTextView = null;
    target.urlTextView = null;
  }
}
