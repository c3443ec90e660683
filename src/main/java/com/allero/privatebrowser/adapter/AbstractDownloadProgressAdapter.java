package com.allero.privatebrowser.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.allero.privatebrowser.R;
import com.allero.privatebrowser.util.Utils;

import java.text.MessageFormat;

import org.joda.time.DateTimeUtils;

import timber.log.Timber;

/**
 * Shows download progress from parallel arrays indexed by adapter position. Every array must have
 * at least getItemCount() entries.
 */
public abstract class AbstractDownloadProgressAdapter<VH extends AbstractDownloadProgressAdapter.DownloadProgressViewHolder> extends RecyclerView.Adapter<VH> {

    protected String[] originUrls;

    protected long[] fileSizes;

    protected String[] titles;

    protected long[] startTimeArray;

    String[] urls;

    long[] downloadedByteCounts;

    public AbstractDownloadProgressAdapter(String[] urls, long[] downloadedByteCounts, long[] totalFileSizes, String[] originUrls, String[] titles, long[] startTimeArray) {
        this.urls = urls;
        this.downloadedByteCounts = downloadedByteCounts;

        fileSizes = totalFileSizes;
        this.originUrls = originUrls;
        this.titles = titles;
        this.startTimeArray = startTimeArray;
    }


    /**
     * Only urls and downloadedByteCounts bound the count. The other arrays are assumed to be at
     * least as long.
     */
    @Override
    public int getItemCount() {
        return Math.min(urls.length, downloadedByteCounts.length);
    }

    /**
     * Replaces all arrays together so they stay aligned by position, then redraws every row.
     */
    public void update(String[] urls, long[] downloadedByteCounts, long[] totalFileSizes, String[] originUrls, String[] titles, long[] startTimeArray) {

        this.urls = urls;
        this.downloadedByteCounts = downloadedByteCounts;
        fileSizes = totalFileSizes;
        this.originUrls = originUrls;
        this.titles = titles;
        this.startTimeArray = startTimeArray;

        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        // Any failure here, such as an index past the end of a shorter array, falls back to a
        // title of "download N", where N is the 1-based position.
        try {
            String title = titles[position];

            // Title falls back to the origin URL's host, then to the download URL's host.
            if (TextUtils.isEmpty(title)) {
                title = Utils.getHostOrNull(originUrls[position]);

                if (TextUtils.isEmpty(title)) title = Utils.getHostOrNull(urls[position]);
            }

            long now = DateTimeUtils.currentTimeMillis();
            long durationMs = now - startTimeArray[position];

            long downloadedByteCount = downloadedByteCounts[position];

            try {
                // Whole seconds only: under 1000 ms the divisor is 0 and the ArithmeticException
                // below blanks the speed. Example: 3,000,000 bytes in 2,500 ms gives 3,000,000 / 2
                // = 1,500,000 B/s, which is 1464 KB/s.
                long speedInBytesPerSec = downloadedByteCount / (durationMs / 1000);

                long speedInKBytesPerSec = speedInBytesPerSec / 1024;

                String speedText;
                // From 2000 KB/s up, the speed is shown in MB using 1000, not 1024. For example,
                // 2500 KB/s shows as "2.5 MB/s".
                if (speedInKBytesPerSec < 2000) {
                    speedText = speedInKBytesPerSec + " KB/s";
                } else {
                    speedText = speedInKBytesPerSec / 1000F + " MB/s";
                }
                holder.downloadSpeedTextview.setText(speedText);
            } catch (ArithmeticException e) {
                // leave it blank unknown
                holder.downloadSpeedTextview.setText("");
            }

            holder.titleTextView.setText(title);
        } catch (Exception e) {
            holder.titleTextView.setText(MessageFormat.format(holder.itemView.getContext().getString(R.string.download_count), position+1));
            Timber.e(e);
        }

        // Percent of the total size. For example, 512 of 2048 bytes gives 25. This runs outside
        // the try blocks.
        holder.progressBar.setProgress((int) (downloadedByteCounts[position] / (double) fileSizes[position] * 100));
    }


    public static class DownloadProgressViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.url)
        TextView titleTextView;

        @Bind(R.id.download_speed)
        TextView downloadSpeedTextview;

        @Bind(com.allero.privatebrowser.mobile.R.id.progress_bar)
        ProgressBar progressBar;

        public DownloadProgressViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
