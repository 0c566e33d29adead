/*
 * Callbacks on the adapter side that apply one drag step, or remove a row, by its list position.
 */
package com.renvodor.renvodor.Utility.touch;

/**
 * An adapter whose rows can be moved by dragging.
 */
public interface ItemMoveListener {

    /**
     * A dragged row passed over its neighbour; returns whether the row moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
