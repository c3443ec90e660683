/*
 * Shows an album's media files in a drag-sortable grid of square Picasso thumbnails. Video cells
 * get a play icon and a duration label. In SELECT picker mode, clicks toggle files in a selection
 * set. The constructor gives every file its list index as its orderId, and that id is the stable
 * item id the drag library maps back to a position through getPositionForId. A long press starts a
 * drag, move reorders the album's own list in place, and onDrop saves the whole album through the
 * album query builder. Binding stores the position, the file and the holder as view tags so the
 * shared click listener can read them back.
 */
package com.allero.privatebrowser.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.util.UiUtils;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.squareup.picasso.Callback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class GalleryAdapter extends DragSortAdapter<GalleryAdapter.ViewHolder> {

    private static final String TAG = GalleryAdapter.class.getCanonicalName();
    protected final Album album;
    protected Context context;
    /**
     * Files chosen in SELECT mode, filled by clicks and selectAll. As a HashSet, adding a file
     * already present leaves a single entry.
     */
    protected Set<MediaFile> selected = new HashSet<>();
    private boolean extraRow;
    private ItemSelectedListener itemSelectedListener;
    private PickerMode pickerMode;
    /**
     * Read once at construction and used to size thumbnails to a third of the width, so a
     * 1080-pixel screen loads 360x360 images.
     */
    private int screenWidth;
    /**
     * Set by move when an item is dragged past the last index. onDrop posts it and then clears it.
     */
    private Runnable onDropRunnable;

    public GalleryAdapter(Context context, RecyclerView recyclerView, Album album, PickerMode pickerMode, ItemSelectedListener itemSelectedListener) {
        super(recyclerView);
        this.context = context;
        this.album = album;
        this.pickerMode = pickerMode;
        this.itemSelectedListener = itemSelectedListener;
        screenWidth = UiUtils.getScreenWidth(context);

        // Numbers the files by their current index, so three files get 0, 1 and 2. The numbers
        // travel with the files when they are moved, which keeps each item's id the same while
        // positions change.
        for (int i = 0; i < album.getMediaFiles().size(); i++) {
            album.getMediaFiles().get(i).setOrderId(i);
        }
    }

    public int getMediaFileCount() {
        return album.getMediaFiles().size();
    }

    public int getItemCount() {
        return album.getMediaFiles().size();
    }

    @Override
    public long getItemId(int position) {
        // A position past the last file gets -1, which matches no orderId assigned in the
        // constructor.
        if (position < album.getMediaFiles().size()) {
            return album.getMediaFiles().get(position).getOrderId();
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < album.getMediaFiles().size()) {
            MediaFile mf = album.getMediaFiles().get(position);
            // The file path's extension is mapped to a MIME type and then to a UiUtils media type.
            // When UiUtils returns null the cell is treated as an IMAGE. The enum ordinal serves
            // as the RecyclerView view type.
            String extension = MimeTypeMap.getFileExtensionFromUrl(mf.getFilePath());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(extension);
            UiUtils.MediaType mediaType = UiUtils.getMediaTypeFromMime(type);
            if (mediaType == null) mediaType = UiUtils.MediaType.IMAGE;

            return mediaType.ordinal();
        }
        return UiUtils.MediaType.IMAGE.ordinal();
    }

    @Override
    public int getPositionForId(long id) {
        List<MediaFile> files = album.getMediaFiles();
        // Linear scan for the file carrying this orderId. When no file matches, the method falls
        // back to position 0.
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getOrderId() == id) return i;
        }
        return 0;
    }

    public Set<MediaFile> getSelected() {
        // Returns the set itself rather than a copy, so changes made by callers show up at the
        // next bind.
        return selected;
    }

    @Override
    public boolean move(int from, int to) {
        Timber.d(from + "->" + to + " size: " + album.getMediaFiles().size());
        // Handles two cases. In the first, the drop target lies past the end: with 5 files,
        // move(1, 5) removes the file at index 1 and appends it, so it ends at index 4, and the
        // refresh waits until the drop. In the second, both indexes are inside the list: move(3,
        // 1) removes index 3, inserts it at index 1 and refreshes at once. Any other combination
        // changes nothing but still returns true.
        if (to >= album.getMediaFiles().size()) {
            final MediaFile dragged = album.getMediaFiles().get(from);
            album.getMediaFiles().remove(from);
            album.getMediaFiles().add(dragged);

            Timber.d("posting.");
            onDropRunnable = new Runnable() {
                @Override
                public void run() {
                    Timber.d("notifying");
                    notifyDataSetChanged();
                }
            };

        } else if (from < album.getMediaFiles().size() && to < album.getMediaFiles().size()) {
            final MediaFile dragged = album.getMediaFiles().get(from);
            album.getMediaFiles().remove(from);
            album.getMediaFiles().add(to, dragged);
            notifyDataSetChanged();
        }

        // return true to indicate that we moved the data
        return true;
    }

    @Override
    public void onDrop() {
        super.onDrop();
        Timber.v("onDrop");

        // Posting to a Handler on the current thread's looper runs the refresh after onDrop
        // returns. Clearing the field stops a later drop from repeating it.
        if (onDropRunnable != null) {
            new Handler().post(onDropRunnable);
            onDropRunnable = null;
        }

        // Runs on every drop, whether or not a move changed the order.
        persistAlbums();
    }

    protected void persistAlbums() {
        // Saves the album under its id in the application bucket. The observer only logs when the
        // save finishes.
        Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
            public void hasFinished() {
                Timber.v("finished updating album reorder");
            }
        }).save(new NoSQLEntity(Application.getBucketId(), album.getId(), album));
    }

    public void selectAll() {
        // Does not notify the adapter, so cell highlighting changes only when cells are bound
        // again.
        for (MediaFile mf : album.getMediaFiles()) {
            selected.add(mf);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Holders are recycled, so the previous cell's bitmap is cleared before anything else.
        holder.imageView.setImageBitmap(null);
        // Cells past the list, and the cell of the file being dragged, take the blank branch
        // below.
        if (position < album.getMediaFiles().size() && getDraggingId() != getItemId(position)) {
            final MediaFile mediaFile = album.getMediaFiles().get(position);

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);

            if (getItemViewType(position) == UiUtils.MediaType.VIDEO.ordinal()) {
                // Length is in milliseconds: 125000 gives 02:05. Minutes are not capped, so
                // 3600000 gives 60:00. A zero or negative length hides the label.
                if (mediaFile.getVideoLength() > 0) {
                    int minutes = (int) (mediaFile.getVideoLength() / Constants.MILLIS_IN_MINUTE);
                    int seconds = (int) (mediaFile.getVideoLength() % Constants.MILLIS_IN_MINUTE) / 1000;
                    String videoLength = String.format("%02d:%02d", minutes, seconds);
                    holder.videoTime.setText(videoLength);
                    holder.videoTime.setVisibility(View.VISIBLE);
                } else {
                    holder.videoTime.setVisibility(View.INVISIBLE);
                }
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.INVISIBLE);
                holder.videoTime.setVisibility(View.INVISIBLE);
            }

            final Uri uri = Uri.parse(album.getMediaFiles().get(position).getUri().toString());

            // The progress bar is hidden only on success. On error it stays visible and a log line
            // is written.
            Application.getInstance().getPicassoInstance()
                    .load(uri)
                    .resize(screenWidth / 3, screenWidth / 3)
                    .centerCrop()
                    .into(holder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.progressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            Timber.d("error loading: " + uri.toString());
                        }
                    });

            // add this info to the view for the click listener
            holder.itemView.setTag(R.id.position_key, position);
            // The click listener reads the position, the file and the holder back from these tags.
            holder.itemView.setTag(R.id.media_file_key, mediaFile);
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(onClickListener);
            holder.itemView.setOnLongClickListener(holder);

            // A cell shows as selected only in SELECT mode and only when its file is in the set.
            // Every other case clears the state that a recycled view may still carry.
            if (pickerMode == PickerMode.NONE) {
                holder.itemView.setSelected(false);
            } else if (pickerMode == PickerMode.SELECT && selected.contains(mediaFile)) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
        } else {
            holder.itemView.setSelected(false);
            holder.playIcon.setVisibility(View.INVISIBLE);
            holder.videoTime.setVisibility(View.INVISIBLE);
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            // Removing the listeners stops a blank cell from reacting to clicks or starting a
            // drag.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.gallery_item, viewGroup, false);

        // min height and width
        int side = UiUtils.getScreenWidth(context) / context.getResources().getInteger(R.integer.gallery_span_count);
        side -= 8;
        view.setMinimumHeight(side);
        view.setMinimumWidth(side);

        ViewHolder viewHolder = new ViewHolder(this, view);
        view.setOnLongClickListener(viewHolder);
        return viewHolder;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface ItemSelectedListener {
        /**
         * Called on every click in both picker modes, with the adapter position and the file's URI
         * string.
         */
        void onSelected(int position, String uri);
    }

    public enum PickerMode {
        NONE, SELECT
    }

    public static class ViewHolder extends DragSortAdapter.ViewHolder implements View.OnLongClickListener {
        public ImageView imageView;
        private TextView videoTime;
        private final ImageView playIcon;
        private final View progressBar;

        public ViewHolder(DragSortAdapter adapter, View itemView) {
            super(adapter, itemView);
            imageView = itemView.findViewById(R.id.image);
            playIcon = itemView.findViewById(R.id.play_icon);
            progressBar = itemView.findViewById(com.allero.privatebrowser.mobile.R.id.progress_bar);
            videoTime = itemView.findViewById(R.id.video_time);
        }

        /**
         * Starts a drag and returns true to consume the long press.
         */
        public boolean onLongClick(View v) {
            startDrag();
            return true;
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.position_key);
            MediaFile mediaFile = (MediaFile) v.getTag(R.id.media_file_key);
            ViewHolder holder = (ViewHolder) v.getTag();

            String uri = album.getMediaFiles().get(position).getUri().toString();

            // In SELECT mode the click flips the file's membership in the set and the cell's
            // selected state before the listener is told.
            if (pickerMode == PickerMode.SELECT) {
                if (selected.contains(mediaFile)) {
                    selected.remove(mediaFile);
                    holder.itemView.setSelected(false);
                } else {
                    selected.add(album.getMediaFiles().get(position));
                    holder.itemView.setSelected(true);
                }
            }
            itemSelectedListener.onSelected(position, uri);
        }
    };

    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        public static final int ITEM_SPACING = 2;
        int rowLength;

        public DividerItemDecoration(int rowLength) {
            this.rowLength = rowLength;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 1;
            outRect.right = 1;
            outRect.top = ITEM_SPACING;
        }
    }
}
