/*
 * Extends VideoView so that start, pause and resume each also notify one optional listener, after
 * the base playback call has returned and a debug line has been logged. The listener lives in a
 * single field that each setPlayPauseListener call replaces, and while it is null the three
 * overrides only play and log.
 */
package com.allero.privatebrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import timber.log.Timber;

/**
 * Works the same as VideoView,
 * but allows for a pause/resume and start/stop listener
 */
public class CustomVideoView extends VideoView {

    public static final String TAG = CustomVideoView.class.getCanonicalName();
    /**
     * Only one listener is kept, and setting another drops the previous one. Passing null turns
     * notifications off.
     */
    private PlayPauseListener mListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void pause() {
        // The listener is told only after the base call returns, so it sees the state the player
        // is already in.
        super.pause();
        Timber.d("pause");

        if (mListener != null) {
            mListener.onVideoPause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        Timber.d("resume");

        if (mListener != null) {
            mListener.onVideoResume();
        }
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        Timber.d("start");

        if (mListener != null) {
            mListener.onVideoPlay();
        }
    }

    /**
     * A listener that will be called when the
     * video starts, pauses, and resumes.
     */
    public interface PlayPauseListener {
        public void onVideoPause();

        /**
         * Fired from start(), since the view has no play method.
         */
        public void onVideoPlay();

        public void onVideoResume();
    }


}
