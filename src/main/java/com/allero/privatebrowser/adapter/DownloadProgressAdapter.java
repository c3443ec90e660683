/*
 * Shows a list of download statuses as RecyclerView rows, each with a title, a host, a progress
 * bar, speed and size text, and cancel and play buttons. update swaps in a new list and chooses
 * between rebinding a range at the top and a full refresh, using the sum of all state values as a
 * cheap change signal. onBindViewHolder renders one row according to its state. Both buttons carry
 * their status and holder as tags, so the one shared onClick can change that row and pass the
 * status to the clear handler given at construction.
 */
package com.allero.privatebrowser.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.toolbox.DownloadStatus;
import com.allero.privatebrowser.util.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.text.MessageFormat;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTimeUtils;

public class DownloadProgressAdapter extends RecyclerView.Adapter<DownloadProgressAdapter.ViewHolder>
        implements View.OnClickListener {
    private static final String TAG = DownloadProgressAdapter.class.getCanonicalName();
    /**
     * Assigned straight from the constructor or update, not copied, and replaced on every update.
     */
    private List<DownloadStatus> downloadStatuses;
    private DownloadStatusClearClickHandler downloadStatusClearClickHandler;
    /**
     * Sum of state values from the previous update, starting at 0, so update can tell whether any
     * state changed.
     */
    private int lastOrdinalSum = 0;

    public DownloadProgressAdapter(@NonNull final List<DownloadStatus> downloadStatuses,
                                   @NonNull final DownloadStatusClearClickHandler downloadStatusClearClickHandler) {
        this.downloadStatuses = downloadStatuses;
        this.downloadStatusClearClickHandler = downloadStatusClearClickHandler;
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged by getItemId
        // rather than by position.
        setHasStableIds(true);
    }

    /**
     * Adds every state value, so states [2, 3, 1] give 6; an empty list gives 0.
     */
    private int getOrdinalSum(@NonNull final List<DownloadStatus> downloadStatuses) {
        int result = 0;
        for (DownloadStatus status : downloadStatuses) {
            result += status.state;
        }
        return result;
    }

    /**
     * Used for both the cancel and the play button. Rebinding overwrites both tags, so a recycled
     * holder's button always points at the status it currently shows.
     */
    private void setupButton(final View stopButton, final ViewHolder holder, final DownloadStatus status) {
        stopButton.setOnClickListener(this);
        stopButton.setTag(status);
        stopButton.setTag(R.id.holder, holder);
    }

    @Override
    public int getItemCount() {
        return downloadStatuses.size();
    }

    @Override
    public void onClick(final View view) {
        // Reads back the status and holder that setupButton stored under the default tag and the
        // R.id.holder key.
        final DownloadStatus status = (DownloadStatus) view.getTag();
        final ViewHolder holder = (ViewHolder) view.getTag(R.id.holder);
        // A queued or running row is marked cancelled right away and loses its cancel button; a
        // cancelled or failed row is hidden. A finished row, reached through the play button,
        // falls to default and keeps its look.
        switch (status.state) {
            case DownloadStatus.QUEUED:
            case DownloadStatus.IN_PROGRESS:
                holder.downloadSpeedTextView.setText(R.string.cancelled_titlecase);
                holder.downloadSizeTextView.setText(null);
                holder.cancelButton.setVisibility(View.INVISIBLE);

                Snackbar.make(view, R.string.download_cancelled, Snackbar.LENGTH_SHORT).show();

                break;
            case DownloadStatus.CANCELLED:
            case DownloadStatus.FAILED:
                holder.itemView.setVisibility(View.GONE);

                break;
            default:
                break;
        }

        // Runs for every state, so a click on the play button of a finished row also reaches the
        // handler.
        downloadStatusClearClickHandler.onClick(status);
    }

    public void update(@NonNull final List<DownloadStatus> downloadStatuses) {
        final int ordinalSum = getOrdinalSum(downloadStatuses);
        // The ranged path needs an unchanged size and a changed sum; a different size, or a sum
        // equal to the last one, takes the full refresh below.
        if (downloadStatuses.size() == this.downloadStatuses.size() && ordinalSum != lastOrdinalSum) {
            this.downloadStatuses = downloadStatuses;
            int removalCount = 0;
            int updateCount = 0;
            // Counting stops at the first queued item. The range runs from the first row through the
            // running ones, so a row that just stopped is rebound too. For example, states
            // [2, 3, 1, 0, 1] give the first 3 rows.
            for (DownloadStatus status : downloadStatuses) {
                if (DownloadStatus.QUEUED == status.state) {
                    break;
                } else if (DownloadStatus.FINISHED == status.state || DownloadStatus.FAILED == status.state
                        || DownloadStatus.CANCELLED == status.state) {
                    // might as well be finished
                    removalCount++;
                } else if (DownloadStatus.IN_PROGRESS == status.state) {
                    updateCount++;
                }
            }

            // Rows after the first queued item are not rebound here; if the first item is queued,
            // the count is 0 and no row is rebound.
            notifyItemRangeChanged(0, removalCount + updateCount);
        } else {
            this.downloadStatuses = downloadStatuses;
            // Rebinds every row; stable ids keep RecyclerView's row matching tied to each status.
            notifyDataSetChanged();
        }

        // Recorded on both paths, so the next update compares against this list.
        lastOrdinalSum = ordinalSum;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final DownloadStatus status = downloadStatuses.get(position);

        // Undoes the GONE that onClick may have set on a holder that is now being reused.
        holder.itemView.setVisibility(View.VISIBLE);

        try {
            String title = status.title;
            // An empty title falls back to the host of the download URL.
            if (TextUtils.isEmpty(title)) {
                title = Utils.getHostOrNull(status.downloadUrl);
                if (TextUtils.isEmpty(title)) {
                    title = Utils.getHostOrNull(status.downloadUrl);
                }
            }

            final long downloadTimeMillis = DateTimeUtils.currentTimeMillis() - status.startTime;
            final long updatedDownloadedBytes = status.downloadedBytes;
            try {
                // A running download whose URL extension matches Constants.M3U8 shows raw counts
                // and no speed.
                if (status.state == DownloadStatus.IN_PROGRESS && Constants.M3U8.equals(FilenameUtils.getExtension(status.downloadUrl))) {
                    holder.downloadSizeTextView.setText(status.downloadedBytes + " / " + status.totalSizeInBytes);
                    holder.downloadSpeedTextView.setText(null);
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.INVISIBLE);
                } else if (status.state == DownloadStatus.IN_PROGRESS) {
                    // Set before the speed, whose division can throw below.
                    holder.downloadSizeTextView.setText(Utils.formatBytes(updatedDownloadedBytes) + " / "
                            + Utils.formatBytes(status.totalSizeInBytes));
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.INVISIBLE);
                    // Whole seconds are used, e.g. 10,485,760 bytes after 5,000 ms give 10485760 /
                    // 5 / 1024 = 2048 KB/s. Under 1,000 ms the divisor is 0 and an
                    // ArithmeticException is thrown.
                    final long speedKbPerSec = (updatedDownloadedBytes / (downloadTimeMillis / 1000)) / 1024;
                    String downloadSpeedText;
                    if (speedKbPerSec < 2_000) {
                        downloadSpeedText = speedKbPerSec + " KB/s";
                    } else {
                        // Divides by 1000, not 1024, so 2048 KB/s shows as 2.048 MB/s.
                        downloadSpeedText = (speedKbPerSec / 1000f) + " MB/s";
                    }
                    long remainingBytes = status.totalSizeInBytes - status.downloadedBytes;
                    long remainingKb = remainingBytes / 1024;
                    // A speed of 0 KB/s throws here; otherwise 4,096 KB left at 2048 KB/s gives 2
                    // sec.
                    long estSec = remainingKb / speedKbPerSec;
                    // Minutes are truncated, so 150 seconds show as 2 min.
                    if (estSec > 60) {
                        downloadSpeedText += " ~ " + (estSec / 60) + " min";
                    } else {
                        downloadSpeedText += " ~ " + estSec + " sec";
                    }
                    holder.downloadSpeedTextView.setText(downloadSpeedText);
                } else {
                    if (status.state == DownloadStatus.QUEUED) {
                        holder.downloadSpeedTextView.setText(R.string.queued_titlecase);
                        holder.downloadSizeTextView.setText("");
                        holder.cancelButton.setVisibility(View.VISIBLE);
                        holder.playButton.setVisibility(View.INVISIBLE);
                    } else if (status.state == DownloadStatus.FINISHED) {
                        holder.downloadSpeedTextView.setText(R.string.finished_titlecase);
                        holder.downloadSizeTextView.setText("");
                        holder.cancelButton.setVisibility(View.INVISIBLE);
                        holder.playButton.setVisibility(View.VISIBLE);
                    } else if (status.state == DownloadStatus.CANCELLED) {
                        holder.downloadSpeedTextView.setText(R.string.cancelled_titlecase);
                        holder.downloadSizeTextView.setText("");
                        holder.cancelButton.setVisibility(View.INVISIBLE);
                        holder.playButton.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (ArithmeticException ignored) {
                holder.downloadSpeedTextView.setText("");
            }
            holder.titleTextView.setText(title);
            String hostName = Utils.getHostOrNull(status.pageUrl);
            holder.hostNameTextView.setText(TextUtils.isEmpty(hostName) ? "" : hostName);
            setupButton(holder.cancelButton, holder, status);
            setupButton(holder.playButton, holder, status);
        } catch (Exception e) {
            holder.titleTextView.setText(MessageFormat.format(holder.itemView.getContext()
                    .getString(R.string.download_count), position + 1));
            Log.e(TAG, e.getMessage(), e);
        }

        // Computed outside both try blocks, in double, e.g. 512 of 2,048 bytes gives 25. A total
        // of 0 with 0 downloaded gives NaN, which the int cast turns into 0.
        final double updatedDownloadedBytes = status.downloadedBytes;
        final double progress = (updatedDownloadedBytes / status.totalSizeInBytes) * 100;
        holder.progressBar.setProgress((int) progress);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Inflating with the parent gives correct layout params; false leaves attaching to
        // RecyclerView.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_progress, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(final int position) {
        // The download's own identity, so an id stays with its item when rows move.
        return downloadStatuses.get(position).hashCode();
    }

    /**
     * Receives the clicked row's status after onClick has already changed the row's views.
     */
    public interface DownloadStatusClearClickHandler {
        void onClick(@NonNull DownloadStatus downloadStatus);
    }

    /**
     * The fields are not private, so the binder in this package can assign them directly.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.title)
        TextView titleTextView;
        @Bind(R.id.hostname)
        TextView hostNameTextView;
        @Bind(com.allero.privatebrowser.mobile.R.id.progress_bar)
        ProgressBar progressBar;
        @Bind(R.id.download_speed)
        TextView downloadSpeedTextView;
        @Bind(R.id.download_size)
        TextView downloadSizeTextView;
        @Bind(R.id.cancel)
        ImageButton cancelButton;
        @Bind(R.id.play)
        ImageButton playButton;

        public ViewHolder(@NonNull final View itemView) {
            super(itemView);
            // Fills every @Bind field from itemView once, when the holder is created.
            ButterKnife.bind(this, itemView);
        }
    }
}
