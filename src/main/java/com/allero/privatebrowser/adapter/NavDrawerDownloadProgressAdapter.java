/*
 * Passes the six per-download arrays unchanged to AbstractDownloadProgressAdapter and only
 * supplies the row layout, item_nav_drawer_download_progress. Each inflated row is wrapped in the
 * base class's DownloadProgressViewHolder.
 */
package com.allero.privatebrowser.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allero.privatebrowser.R;

public class NavDrawerDownloadProgressAdapter extends AbstractDownloadProgressAdapter<AbstractDownloadProgressAdapter.DownloadProgressViewHolder> {
    public static final String TAG = NavDrawerDownloadProgressAdapter.class.getCanonicalName();

    public NavDrawerDownloadProgressAdapter(String[] urls, long[] downloadedByteCounts, long[] totalFileSizes, String [] originUrls, String[] titles, long[] startTimeArray) {
        super(urls, downloadedByteCounts, totalFileSizes, originUrls, titles, startTimeArray);
    }

    @Override
    public DownloadProgressViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching to the parent, because RecyclerView adds the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_nav_drawer_download_progress, viewGroup, false);
        return new DownloadProgressViewHolder(view);
    }
}
