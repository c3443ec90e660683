/*
 * Binds the seven view fields of a download row holder to views found in its layout, and clears
 * them again. bind looks up each id with findRequiredView, then castView converts the found view
 * to the field's type; the quoted text names the field in the failure message if a view is
 * missing. unbind sets every field back to null so the holder no longer keeps its views. The
 * binder is generic, so it serves the holder or any subclass of it.
 */
package com.allero.privatebrowser.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.allero.privatebrowser.R;

public class DownloadProgressAdapter$ViewHolder$$ViewBinder<T extends DownloadProgressAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.hostname, "field 'hostNameTextView'");
    target.hostNameTextView = finder.castView(view, R.id.hostname, "field 'hostNameTextView'");
    // The progress bar id comes from a different R class than the other ids, and the holder's
    // @Bind uses that same id.
    view = finder.findRequiredView(source, com.allero.privatebrowser.mobile.R.id.progress_bar,
        "field 'progressBar'");
    target.progressBar = finder.castView(view, com.allero.privatebrowser.mobile.R.id.progress_bar,
        "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.download_speed, "field 'downloadSpeedTextView'");
    target.downloadSpeedTextView = finder.castView(view, R.id.download_speed, "field 'downloadSpeedTextView'");
    view = finder.findRequiredView(source, R.id.download_size, "field 'downloadSizeTextView'");
    target.downloadSizeTextView = finder.castView(view, R.id.download_size, "field 'downloadSizeTextView'");
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.cancel, "field 'cancelButton'");
    view = finder.findRequiredView(source, R.id.play, "field 'playButton'");
    target.playButton = finder.castView(view, R.id.play, "field 'playButton'");
  }

  /**
   * Clears exactly the fields that bind fills, so a field added to bind must also be cleared here.
   */
  @Override public void unbind(final T target) {
    target.titleTextView = null;
    target.hostNameTextView = null;
    target.progressBar = null;
    target.downloadSpeedTextView = null;
    target.downloadSizeTextView = null;
    target.cancelButton = null;
    target.playButton = null;
  }
}
