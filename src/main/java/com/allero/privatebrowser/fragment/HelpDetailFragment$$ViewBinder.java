/*
 * Binds HelpDetailFragment's view fields and click handlers. bind looks up each required view in
 * source, assigns it to the target's field, and wires the video icon and the link to onVideoClick
 * and onLinkClick; unbind clears the fields again. HelpDetailFragment triggers bind from
 * onViewCreated through ButterKnife.bind.
 */
package com.allero.privatebrowser.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.allero.privatebrowser.R;

public class HelpDetailFragment$$ViewBinder<T extends HelpDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the id is not found, so every listed
    // view must exist in the layout.
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = finder.castView(view, R.id.description, "field 'description'");
    view = finder.findRequiredView(source, R.id.video_icon, "field 'videoIcon' and method 'onVideoClick'");
    // The field is a plain View, so no cast is needed.
    target.videoIcon = view;
    // The debouncing listener ignores a click arriving right after another, so a double tap starts
    // only one video.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onVideoClick();
      }
    });
    view = finder.findRequiredView(source, R.id.link, "field 'linkText' and method 'onLinkClick'");
    target.linkText = finder.castView(view, R.id.link, "field 'linkText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLinkClick();
      }
    });
    view = finder.findRequiredView(source, R.id.video_instruction_text, "field 'videoInstructionText'");
    target.videoInstructionText = finder.castView(view, R.id.video_instruction_text, "field 'videoInstructionText'");
  }

  /**
   * Drops the references to the views; the click listeners stay attached to the views themselves.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.description = null;
    target.videoIcon = null;
    target.linkText = null;
    target.videoInstructionText = null;
  }
}
