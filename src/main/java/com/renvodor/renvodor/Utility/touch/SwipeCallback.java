/*
 * An ItemTouchHelper callback that allows only vertical drags, with no swipes and no long-press
 * start. It forwards each drag step to whatever adapter the list holds at that moment. It calls
 * onItemSelected on a Highlightable row when a drag begins and onItemCleared when ItemTouchHelper
 * clears its view.
 */
package com.renvodor.renvodor.Utility.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets the rows of a list be dragged up and down. A drag starts through DragStarter (the rows
 * start it on a long press), each step is passed to the adapter, and the dragged row is
 * highlighted while it moves.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener adapter;

    public SwipeCallback(ItemMoveListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // the rows start the drag themselves
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only up and down are allowed, and the swipe flags are 0, so no row can be swiped away.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // a search sets a new adapter on the list: move the rows of the one it shows now
        return ((ItemMoveListener) recyclerView.getAdapter()).onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Any non-idle state starts the highlight, but the idle call at the end of a drag does not
        // clear it; clearView does that after super has reset the view.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof Highlightable) {
            ((Highlightable) viewHolder).onItemCleared();
        }
    }
}
