/*
 * Shows the DownloadManager's downloads in a list and keeps the list up to date by observing the
 * manager while resumed. onResume builds an adapter from the current downloads, registers as an
 * Observer and calls update once; onPause unregisters. Each update refreshes the adapter and posts
 * a change to the handler made in onCreate. That change shows the instructions view and opens the
 * navigation drawer when nothing is listed. The floating button clears the downloads, and a row
 * tap opens a finished download in the gallery or removes any other one.
 */
package com.allero.privatebrowser.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.GalleryPagerActivity;
import com.allero.privatebrowser.adapter.DownloadProgressAdapter;
import com.allero.privatebrowser.adapter.FooterDecoration;
import com.allero.privatebrowser.toolbox.DownloadManager;
import com.allero.privatebrowser.toolbox.DownloadStatus;
import com.allero.privatebrowser.util.NavDrawerUtils;
import com.github.browep.dsdi.DependencySupplier;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

/**
 * Fragment for the Current Downloads adapter that includes recycler view. Observes a DownloadManager.
 */
public class CurrentDownloadsFragment extends Fragment implements Observer, DownloadProgressAdapter.DownloadStatusClearClickHandler {

    /**
     * These fields stay null until ButterKnife.bind runs in onViewCreated.
     */
    @Bind(R.id.recycler_view)
    RecyclerView recyclerView;

    @Bind(R.id.empty_instructions)
    ViewGroup emptyInstructionsView;

    /**
     * doOnAttach fills this field from the application context, before any lifecycle method here
     * uses it.
     */
    @Inject
    DownloadManager downloadManager;

    private DownloadProgressAdapter downloadProgressAdapter;
    /**
     * The handler is bound to the thread that ran onCreate, so update always changes the views
     * there, whatever thread the manager notifies from.
     */
    private Handler handler;


    /**
     * Create a CurrentDownloadsFragment instance.
     */
    public static CurrentDownloadsFragment newInstance() {
        final CurrentDownloadsFragment instance = new CurrentDownloadsFragment();
        final Bundle bundle = new Bundle();
        // The arguments bundle is empty, so a new instance carries no arguments of its own.
        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Both onAttach overloads inject, so downloadManager is set whichever one the platform version
     * calls.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        doOnAttach(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doOnAttach(activity);
    }

    private void doOnAttach(Context context) {
        ((DependencySupplier.CanInject) context.getApplicationContext()).inject(this);
    }

    @Override
    public void onClick(DownloadStatus downloadStatus) {
        // view if finished, remove otherwise
        if (DownloadStatus.FINISHED == downloadStatus.state) {
            // A finished download is opened in the gallery by its uuid; this does not remove it
            // from the list.
            getActivity().startActivity(GalleryPagerActivity.createUuidIntent(getActivity(), downloadStatus.uuid));
        } else {
            // Any state other than FINISHED removes the download, and a short snackbar confirms
            // the removal.
            downloadManager.removeDownload(downloadStatus);
            Snackbar.make(getView(), R.string.download_removed, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_current_downloads, container, false);
    }

    @OnClick(R.id.fab)
    public void onFabClick() {
        downloadManager.clearDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with addObserver in onResume, so a paused fragment gets no updates and the
        // manager stops holding a reference to it.
        downloadManager.deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set adapter to recycler view
        downloadProgressAdapter = new DownloadProgressAdapter(downloadManager.getDownloads(), this);
        recyclerView.setAdapter(downloadProgressAdapter);

        // register observer
        downloadManager.addObserver(this);

        // update the views
        update(downloadManager, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // onViewCreated runs before onResume, so the bound RecyclerView has its layout manager
        // before the adapter is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The footer decoration adds the partial_download_progress_footer layout to the list.
        recyclerView.addItemDecoration(new FooterDecoration(getActivity(), recyclerView, R.layout.partial_download_progress_footer));
    }

    @Override
    public void update(final Observable observable, Object data) {

        final DownloadManager observedManager = (DownloadManager) observable;

        // update adapter
        if (downloadProgressAdapter != null) {
            downloadProgressAdapter.update(observedManager.getDownloads());
        }

        // update views
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The host activity must implement NavDrawerable; here an empty download list
                // opens its drawer from the start edge.
                if (observedManager.isEmpty()) {
                    emptyInstructionsView.setVisibility(View.VISIBLE);

                    // open drawer
                    NavDrawerUtils.NavDrawerable activity = (NavDrawerUtils.NavDrawerable) getActivity();
                    activity.getDrawerLayout().openDrawer(Gravity.START);
                } else {
                    emptyInstructionsView.setVisibility(View.GONE);
                }
            }
        };

        // Posting moves the view changes to the handler's thread, and they run after the current
        // notification has returned.
        handler.post(runnable);
    }

}
