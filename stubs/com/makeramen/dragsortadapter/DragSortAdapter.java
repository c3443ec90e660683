// Working replacement for library DragSortAdapter (com.makeramen.dragsortadapter), written from this app's callers.
package com.makeramen.dragsortadapter;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag reordering on the RecyclerView given to the constructor. ViewHolder.startDrag (the app calls
 * it on a long press) marks the item as dragging (getDraggingId; the app hides that item's cell).
 * While the finger moves, each time it is over another item, move(from, to) is called and, if it
 * returns true, notifyItemMoved; when the finger lifts, dragging ends and onDrop is called. Item
 * ids must be stable: getPositionForId finds the dragged item's current position.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final RecyclerView recyclerView;
    private long draggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        setHasStableIds(true);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (draggingId == RecyclerView.NO_ID) {
                    return false;
                }
                onTouchEvent(rv, e);
                return true;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                onDragTouch(e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                DragSortAdapter.this.onRequestDisallowInterceptTouchEvent(disallowIntercept);
            }
        });
    }

    /** Moves the data of the item at from to to; true if it moved. */
    public abstract boolean move(int from, int to);

    public abstract int getPositionForId(long id);

    /** Called when a dragged item is released. */
    public void onDrop() {
    }

    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /** The id of the item being dragged, or RecyclerView.NO_ID (-1). */
    public long getDraggingId() {
        return draggingId;
    }

    private void startDrag(ViewHolder holder) {
        draggingId = holder.getItemId();
        notifyItemChanged(holder.getAdapterPosition());
    }

    private void onDragTouch(MotionEvent e) {
        if (draggingId == RecyclerView.NO_ID) {
            return;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Positions are only trusted once earlier moves are laid out and animated.
            if (recyclerView.hasPendingAdapterUpdates() || recyclerView.isAnimating()) {
                return;
            }
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            int to = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
            int from = getPositionForId(draggingId);
            if (to != RecyclerView.NO_POSITION && to != from && move(from, to)) {
                notifyItemMoved(from, to);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            draggingId = RecyclerView.NO_ID;
            notifyDataSetChanged();
            onDrop();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final DragSortAdapter<?> adapter;

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        /** Starts dragging this item; the current touch gesture then moves it. */
        public void startDrag() {
            adapter.startDrag(this);
        }
    }
}
