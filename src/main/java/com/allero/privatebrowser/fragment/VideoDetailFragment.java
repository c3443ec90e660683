/*
 * Plays the video named by the media_path argument. onCreateView wires a CustomVideoView to a
 * MediaController, registers this fragment for play and completion events, and hands the path to a
 * DecryptVideoTask behind a progress dialog. The task's result file is kept in fileToDelete so
 * that onDestroyView can remove it. Starting playback applies full-screen flags chosen by
 * orientation, and orientation changes reapply them. At the end of the video, it either opens an
 * ad screen and finishes the activity or tells the ad manager no ad was shown.
 */
package com.allero.privatebrowser.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.AdHolderActivity;
import com.allero.privatebrowser.task.DecryptVideoTask;
import com.allero.privatebrowser.view.CustomVideoView;

import java.io.File;

import timber.log.Timber;

public class VideoDetailFragment extends Fragment implements CustomVideoView.PlayPauseListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = VideoDetailFragment.class.getCanonicalName();

    /**
     * Landscape hides the navigation bar as well as the status bar and lays content out behind it;
     * portrait hides only the status bar. LAYOUT_STABLE keeps the content insets from shifting as
     * the bars toggle.
     */
    public static final int LANDSCAPE_UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    public static final int PORTRAIT_UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Any orientation other than landscape, including undefined, gets the portrait flags.
     */
    private static int getUiOptions(int orientation) {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE_UI_OPTIONS : PORTRAIT_UI_OPTIONS;
    }

    private CustomVideoView videoView;
    private MediaController videoMediaController;
    /**
     * Set by the task's onPostExecute and null until the task delivers its file.
     */
    private File fileToDelete = null;

    private void goFullScreen() {
        if (getActivity() != null &&
                getActivity().getWindow() != null &&
                getActivity().getWindow().getDecorView() != null) {

            // The system clears the hide-navigation flag when the user touches the screen, so this
            // listener reapplies the flags on every visibility change using the current
            // orientation. Each call replaces the previous listener, so repeated plays do not
            // stack listeners.
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (getActivity() != null &&
                                    getActivity().getWindow() != null &&
                                    getActivity().getWindow().getDecorView() != null) {
                                Timber.d("going fullscreen");
                                getActivity().getWindow().getDecorView().
                                        setSystemUiVisibility(getUiOptions(getResources().getConfiguration().orientation));
                            }
                        }
                    });

            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    getUiOptions(getResources().getConfiguration().orientation));
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the ad manager approves, it is notified first, then AdHolderActivity opens with the
        // interstitial unit id and this activity finishes. Otherwise the ad manager is told the ad
        // was skipped.
        if(Application.getAdManager().shouldShowVideoEndInterstitial()) {
            Application.getAdManager().willShowVideoEndInterstitial();
            Intent adIntent = new Intent(getActivity(), AdHolderActivity.class);
            adIntent.putExtra("ad_unit_id", getString(R.string.mopub_video_end_interstitial_ad_unit));
            getActivity().startActivity(adIntent);
            getActivity().finish();
        } else {
            Application.getAdManager().willNotShowVideoEndInterstitial();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null &&
                getActivity().getWindow() != null &&
                getActivity().getWindow().getDecorView() != null) {
            getActivity().getWindow().
                    getDecorView().setSystemUiVisibility(getUiOptions(newConfig.orientation));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String videoPath = getArguments().getString("media_path");

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_detail,
                container, false);

        videoView = rootView.findViewById(R.id.video_player_view);
        videoMediaController = new MediaController(getActivity());
        videoView.setMediaController(videoMediaController);
        videoMediaController.setMediaPlayer(videoView);
        videoView.setPlayPauseListener(this);
        videoView.setOnCompletionListener(this);

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.decrypting_video));
        progressDialog.show();
        // The task receives the activity, video view, path and dialog; the override below only
        // manages the returned file.
        new DecryptVideoTask(getActivity(), videoView, videoPath, progressDialog) {
            @Override
            protected void onPostExecute(File file) {
                // Kept so onDestroyView can delete the decrypted file, or deleted here if the view
                // was destroyed while decrypting.
                if (getView() == null && file != null) {
                    file.delete();
                    return;
                }
                fileToDelete = file;
            }
        }.execute();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        try {
            Timber.d("deleting temp file");
            // Checked because the task may not have finished yet; in that case the file is still
            // null here, and onPostExecute deletes it itself once getView() returns null.
            if(fileToDelete != null && fileToDelete.exists()) {
                fileToDelete.delete();
            }
        } catch (Exception pokemon) {
            // Any failure while deleting is logged rather than thrown, so the super call still
            // tears down the view.
            Timber.e(pokemon);
        }
        super.onDestroyView();
    }

    /**
     * Full-screen flags are applied on every play, while pause and resume do nothing.
     */
    @Override
    public void onVideoPlay() {
        goFullScreen();
    }

    @Override
    public void onVideoPause() {

    }

    @Override
    public void onVideoResume() {

    }
}
