/*
 * Lists albums with a thumbnail and title in a drag-sortable list whose item ids are the albums'
 * order numbers. Each constructor fixes one of two click modes. With a plain selection listener
 * the overflow button is hidden. With a delegate, both the row and its overflow menu report back.
 * When dragging is enabled, drags reorder the caller's list in memory. Each drop saves every album
 * on a background thread with its order number set to its new index.
 */
package com.allero.privatebrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.GsonSerialization;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.makeramen.dragsortadapter.DragSortAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class GalleryListAdapter extends DragSortAdapter<GalleryListAdapter.ViewHolder> {
    public static final String TAG = GalleryListAdapter.class.getCanonicalName();

    public interface OnItemSelectedListener {
        void onItemSelected(Album album);
    }

    public interface GalleryDelegate {
        void onItemSelected(Album album);
        void onItemMenuSelected(View view, Album album);
    }

    /**
     * Held by reference, so moves reorder the list the caller passed in.
     */
    List<Album> albums;
    /**
     * Only one of these two is set, depending on the constructor, and binding picks the click mode
     * by checking whether onItemSelectedListener is null.
     */
    private OnItemSelectedListener onItemSelectedListener;
    private GalleryDelegate galleryDelegate;
    private Context context;
    private boolean dragDropable;

    public GalleryListAdapter(RecyclerView dragSortRecycler, Context context, List<Album> albums, OnItemSelectedListener onItemSelectedListener, boolean dragDropable) {
        super(dragSortRecycler);
        this.context = context;
        this.albums = albums;
        this.onItemSelectedListener = onItemSelectedListener;
        this.dragDropable = dragDropable;
    }

    public GalleryListAdapter(RecyclerView dragSortRecycler, Context context, List<Album> albums, GalleryDelegate galleryDelegate, boolean dragDropable) {
        super(dragSortRecycler);
        this.context = context;
        this.albums = albums;
        this.galleryDelegate = galleryDelegate;
        this.dragDropable = dragDropable;
    }

    public int getItemCount() {
        return albums.size();
    }

    @Override
    public long getItemId(int position) {
        // The album's order number serves as its id. Saving changes only serialized copies, so the
        // albums in this list keep their ids while the drag continues.
        return albums.get(position).getOrderNumber();
    }

    @Override
    public int getPositionForId(long id) {
        // Linear scan for the matching order number. When none matches, the method falls back to
        // position 0.
        for (int i=0; i<albums.size(); i++) {
            if (albums.get(i).getOrderNumber() == id) return i;
       }
       return 0;
    }


    @Override
    public boolean move(int from, int to) {
        Timber.d(from + "->" + to + " size: " + albums.size());
        // Moving onto the same index returns false and changes nothing. On [A, B, C], move(0, 2)
        // yields [B, C, A].
        if (from != to) {
            // actually move the item
            Album moving = albums.get(from);
            albums.remove(from);
            albums.add(to, moving);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDrop() {
        // Saving runs on a separate thread, over a copy of the order the list holds at this drop,
        // so later drags do not change it while it is read.
        final List<Album> droppedAlbums = new ArrayList<>(albums);
        new Thread(new Runnable() {
            @Override
            public void run() {
                GsonSerialization gsonSerialization = new GsonSerialization();
                List entities = new LinkedList<NoSQLEntity>();
                for (int i=0; i<droppedAlbums.size(); i++){
                    Album origAlbum = droppedAlbums.get(i);

                    // deep copy through serialization before changing the order number
                    Album savedAlbum = gsonSerialization.deserialize(gsonSerialization.serialize(origAlbum), Album.class);

                    // The saved copy takes its index as its order number, so the third album in
                    // the list is stored with 2.
                    savedAlbum.setOrderNumber(i);

                    // Keyed by the original album's id, so each album's stored record is replaced
                    // rather than duplicated.
                    entities.add(new NoSQLEntity(Application.getBucketId(), origAlbum.getId(), savedAlbum));
                }
                // All albums are saved as one batch, and the observer only logs completion.
                Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
                    public void hasFinished() {
                        Timber.v("albums saving finished");
                    }
                }).save(entities);
            }
        }).start();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        Timber.v("onBindViewHolder: " + i + " dragId: " + getDraggingId());
        final Album album = albums.get(i);
        // The dragged album's row is made INVISIBLE, which keeps its space in the list.
        if (getItemId(i) != getDraggingId()) {
            viewHolder.itemView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(album.getListDisplayName());

            // Thumbnail side length in pixels, taken from the thumb_side dimension resource.
            int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumb_side);
            Utils.fillAlbumPreview(album, thumbSize, viewHolder.imageView);

            if (onItemSelectedListener != null) {
                viewHolder.overflowMenuButton.setVisibility(View.GONE);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemSelectedListener.onItemSelected(album);
                    }
                });
            } else {
                // In delegate mode the overflow button is shown, and it passes itself to the
                // delegate along with the album.
                viewHolder.overflowMenuButton.setVisibility(View.VISIBLE);
                viewHolder.overflowMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        galleryDelegate.onItemMenuSelected(viewHolder.overflowMenuButton, album);
                    }
                });

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        galleryDelegate.onItemSelected(album);
                    }
                });
            }

            viewHolder.itemView.setOnLongClickListener(viewHolder);
        } else {
            viewHolder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.gallery_list_item, viewGroup, false);
        return new ViewHolder(this, view);
    }

    /**
     * A non-static inner class, so it can read the adapter's dragDropable flag. It returns true
     * even when dragging is off, so the long press is always consumed.
     */
    public class ViewHolder extends DragSortAdapter.ViewHolder implements  View.OnLongClickListener {
        ImageView imageView;
        TextView titleView;
        ImageButton overflowMenuButton;


        public ViewHolder(GalleryListAdapter adapter, View itemView) {
            super(adapter, itemView);
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.title);
            overflowMenuButton = itemView.findViewById(R.id.overflow_menu);
        }

        public boolean onLongClick(View v) {
            if (dragDropable) {
                startDrag();
            }
            return true;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
