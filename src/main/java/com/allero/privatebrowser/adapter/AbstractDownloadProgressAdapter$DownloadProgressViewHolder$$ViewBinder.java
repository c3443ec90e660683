package com.allero.privatebrowser.adapter;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.allero.privatebrowser.R;

/**
 * Binds the title, speed and progress views of a download row. All three are required, and the
 * progress bar id comes from the mobile R class.
 */
public class AbstractDownloadProgressAdapter$DownloadProgressViewHolder$$ViewBinder<T extends AbstractDownloadProgressAdapter.DownloadProgressViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.url, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.url, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.download_speed, "field 'downloadSpeedTextview'");
    target.downloadSpeedTextview = finder.castView(view, R.id.download_speed, "field 'downloadSpeedTextview'");
    view = finder.findRequiredView(source, com.allero.privatebrowser.mobile.R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, com.allero.privatebrowser.mobile.R.id.progress_bar, "field 'progressBar'");
  }

  /**
   * Clears all three view references on unbind.
   */
  @Override
  public void unbind(T target) {
    target.titleTextView = null;
    target.downloadSpeedTextview = null;
    target.progressBar = null;
  }
}
