package com.allero.privatebrowser.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.fragment.VideoDetailFragment;
import com.allero.privatebrowser.toolbox.AppRater;
import com.github.browep.dsdi.DependencySupplier;

import javax.inject.Inject;

/**
 * Shows one video in a VideoDetailFragment and counts each showing with the app rater.
 */
public class VideoDetailActivity extends BaseActivity {

    public static final String TAG = VideoDetailActivity.class.getCanonicalName();
    public static final String VIDEO_FRAGMENT_TAG = "video_fragment";
    @Inject
    AppRater appRater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((DependencySupplier.CanInject) getApplicationContext()).inject(this);

        setContentView(R.layout.activity_video_detail);

        // Only on first creation; after recreation the fragment manager restores the fragment, so
        // adding again would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new VideoDetailFragment();
            // The fragment reads the same extras this activity was started with.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, VIDEO_FRAGMENT_TAG)
                    .commit();
        }

        // Runs on every onCreate, including recreation.
        appRater.thingHappened("video_shown");

    }
}
