package com.allero.privatebrowser.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.model.Bookmark;
import com.allero.privatebrowser.util.LruBitmapCache;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.mopub.volley.toolbox.ImageLoader;
import com.mopub.volley.toolbox.Volley;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Bookmark list that supports drag to reorder and swipe to delete, persisting order through the
 * bookmark store. Taps are detected from raw touches, not from row click listeners.
 */
public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.ViewHolder> implements View.OnClickListener, ItemTouchHelperAdapter, RecyclerView.OnItemTouchListener {

    public static final String TAG = BookmarksAdapter.class.getCanonicalName();
    private final ImageLoader imageLoader;
    List<Bookmark> bookmarks = null;
    private ItemClickHandler itemClickHandler;
    private Bookmark recentlyClickedBookmark = null;
    private GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (recentlyClickedBookmark != null) {
                itemClickHandler.onClick(recentlyClickedBookmark);
            }

            return false;

        }
    });
    private Context context;

    public BookmarksAdapter(Context c, List<Bookmark> values, ItemClickHandler itemClickHandler) {
        context = c;
        bookmarks = values;
        this.itemClickHandler = itemClickHandler;

        imageLoader = new ImageLoader(Volley.newRequestQueue(c), new LruBitmapCache(10));
    }


    /**
     * Rewrites each bookmark's order to its current index and saves all of them to the "bookmarks"
     * bucket under their ids, so the stored order matches the list.
     */
    private void persistBookmarks() {

        List<NoSQLEntity<Bookmark>> entities = new LinkedList<>();

        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = bookmarks.get(i);
            b.order = i;
            entities.add(new NoSQLEntity<>(Application.BOOKMARK_BUCKET, b.getId(), b));
        }

        Application.getBookmarkQueryBuilder().addObserver(new OperationObserver() {
            @Override
            public void hasFinished() {
                Timber.d("saved bookmarks");
            }
        }).save(entities);
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public void onClick(View view) {

        // Reads the bookmark stored on the row in onBindViewHolder.
        itemClickHandler.onClick((Bookmark) view.getTag(R.id.bookmark_key));
    }

    /**
     * Order is saved once, when the drag ends, not on every intermediate move.
     */
    @Override
    public void onDrop(int position, int newPosition) {
        persistBookmarks();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        // The row under the touch is looked up before the gesture detector sees the event.
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // The bookmark is recorded on ACTION_UP before passing the event on, because onSingleTapUp
        // fires while that same event is handled and reads it. Off the rows there is none.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            recentlyClickedBookmark = child != null ? (Bookmark) child.getTag(R.id.bookmark_key) : null;
        }

        gestureDetector.onTouchEvent(motionEvent);

        // Never intercepts, so scrolling and drag handling still get every event.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Removes the bookmark locally at once. Once the store delete finishes, the remaining
     * bookmarks are saved again with renumbered order.
     */
    @Override
    public void onItemDismiss(final int position) {
        final Bookmark bookmarkToDelete = bookmarks.get(position);
        bookmarks.remove(position);

        Application.getBookmarkQueryBuilder().entityId(bookmarkToDelete.getId()).addObserver(new OperationObserver() {
            @Override
            public void hasFinished() {
                Timber.d("deleted: " + bookmarkToDelete);
                persistBookmarks();
            }
        }).delete();
        notifyItemRemoved(position);
    }

    /**
     * Swaps adjacent items one step at a time so the item moves and the others keep their order.
     * For example, moving 0 to 2 in [A,B,C] gives [B,C,A], not [C,B,A].
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(bookmarks, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(bookmarks, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onBindViewHolder(BookmarksAdapter.ViewHolder holder, int position) {
        Bookmark bookmark = bookmarks.get(position);

        try {
            Uri.parse(bookmark.getUrl());
        } catch (Exception e) {
            Timber.e(e);
        }
        holder.titleTextView.setText(bookmark.getTitle());
        holder.urlTextView.setText(bookmark.getUrl());

        // Touch and click handling read the bookmark back from this tag, so every bound row must
        // carry it.
        holder.itemView.setTag(R.id.bookmark_key, bookmark);

    }

    @Override
    public BookmarksAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_bookmark, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    public interface ItemClickHandler {
        void onClick(Bookmark bookmark);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.icon)
        ImageView iconImageView;

        @Bind(R.id.title)
        TextView titleTextView;

        @Bind(R.id.url)
        TextView urlTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }
}
