package com.allero.privatebrowser.adapter;

/**
 * Receives the drag and swipe events of SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * A finished drag, reported once from its start to its end position.
     */
    void onDrop(int position, int newPosition);
}
