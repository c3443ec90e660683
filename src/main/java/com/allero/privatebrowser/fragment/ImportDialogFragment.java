/*
 * Offers two import choices, library and camera, in a panel that slides up from below each time
 * the fragment resumes. Both buttons route to onClick. The library button first launches
 * MediaPickerActivity through the host activity, and every click is then forwarded to the host
 * activity, which must implement View.OnClickListener.
 */
package com.allero.privatebrowser.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.MediaPickerActivity;

/**
 * This fragment shows the user two options for importing images/videos:
 * Import from a "library" (grid list) or import from the phone's camera (take pictures/video
 * directly).
 * The controls animate in from below.
 */

public class ImportDialogFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = ImportDialogFragment.class.getCanonicalName();

    private ViewGroup rootView;

    @Override
    public void onClick(View v) {
        // The library case does its extra step and then continues to the shared forward below, so
        // the activity sees clicks on both buttons.
        if (v.getId() == R.id.import_library) {
            Intent intent = new Intent(getActivity(), MediaPickerActivity.class);
            // Started through the activity, so the result for request code 100 goes to the
            // activity's onActivityResult rather than the fragment's.
            getActivity().startActivityForResult(intent, 100);
        }

        ((View.OnClickListener) getActivity()).onClick(v);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_import_dialog, container, false);
        rootView.findViewById(R.id.import_library).setOnClickListener(this);
        rootView.findViewById(R.id.import_camera).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the panel slides in again after returning from the picker or
        // the camera.
        final ViewGroup controlsContainer = rootView.findViewById(R.id.controls_container);
        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_below);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                controlsContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // The listener, registered as the container's layout-animation listener, makes the
        // container visible when the animation ends.
        controlsContainer.setLayoutAnimationListener(animationListener);
        controlsContainer.startAnimation(slideUp);
    }
}
