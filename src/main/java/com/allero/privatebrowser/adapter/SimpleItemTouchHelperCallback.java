/*
 * Connects ItemTouchHelper to an ItemTouchHelperAdapter, with long-press dragging up and down and
 * swiping toward start or end. Each drag step is forwarded at once through onItemMove, and each
 * swipe through onItemDismiss. When the gesture ends, clearView reports a single onDrop with the
 * first source position and the last target position.
 */
package com.allero.privatebrowser.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mAdapter;
    /**
     * -1 in either field means no drag has been recorded since the last clearView.
     */
    int dragFrom = -1;
    int dragTo = -1;

    private void reallyMoved(int from, int to) {
        mAdapter.onDrop(from, to);
    }

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Only the first step records the start, so a drag from 2 through 3 to 4 ends with
        // dragFrom 2 and dragTo 4.
        if (dragFrom == -1) dragFrom = from;
        dragTo = to;
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // A drag that returns to its starting position reports no drop. Both fields are reset
        // after every gesture, swipes included.
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            reallyMoved(dragFrom, dragTo);
        }
        dragTo = -1;
        dragFrom = -1;
    }
}
