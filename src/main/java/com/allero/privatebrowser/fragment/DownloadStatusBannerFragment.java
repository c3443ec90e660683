/*
 * Shows a banner with the number of active downloads, or hides its own view when there are none.
 * On attach it gets its download manager injected from the application context, and once the view
 * exists ButterKnife binds the label and the banner click. While resumed it observes the manager
 * and refreshes at once, so the banner is correct even before any change arrives; on pause it
 * stops observing. Tapping the banner opens the current downloads screen.
 */
package com.allero.privatebrowser.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.CurrentDownloadsActivity;
import com.allero.privatebrowser.toolbox.DownloadManager;
import com.allero.privatebrowser.util.UiUtils;
import com.github.browep.dsdi.DependencySupplier;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

/**
 * Fragment that will monitor the {@link DownloadManager} and either display a banner with the
 * number of active downloads or hide itself, if there are no current downloads.
 */
public class DownloadStatusBannerFragment extends Fragment implements Observer {

    @Inject
    DownloadManager downloadManager;

    @Bind(R.id.label)
    TextView label;

    /**
     * Both attach overloads run the same injection, so the field is filled whichever overload the
     * platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doOnAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        doOnAttach(context);
    }

    /**
     * The application object must implement DependencySupplier.CanInject or this cast throws
     * ClassCastException; downloadManager stays null until this runs.
     */
    private void doOnAttach(Context context) {
        ((DependencySupplier.CanInject) context.getApplicationContext()).inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_status_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ButterKnife.bind(this, view);
    }

    @Override
    public void onResume() {
        super.onResume();

        downloadManager.addObserver(this);
        // Pulls the current count once, since the observer only hears about changes made after it
        // was added.
        update(downloadManager, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        downloadManager.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Treats the observable as a DownloadManager and ignores the data argument; the count is
        // the size of the active downloads list.
        onUpdate(((DownloadManager) observable).getActiveDownloads().size());
    }

    private void onUpdate(int activeDownloadCount) {
        // A count of zero or less hides the whole fragment view; getView() must be non-null here,
        // which the onResume and onPause pairing keeps by only observing while resumed.
        if (activeDownloadCount <= 0) {
            getView().setVisibility(View.GONE);
        } else {
            getView().setVisibility(View.VISIBLE);
            label.setText(UiUtils.getQueueSizeLabel(activeDownloadCount, getResources()));
        }
    }

    @OnClick(R.id.download_status_banner)
    public void onCallToAction() {
        getActivity().startActivity(new Intent(getActivity(), CurrentDownloadsActivity.class));
    }

}
