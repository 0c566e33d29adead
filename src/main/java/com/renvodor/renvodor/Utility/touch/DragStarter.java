/*
 * The callback through which a row asks for its own view holder to be dragged.
 */
package com.renvodor.renvodor.Utility.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Starts dragging a row of a list, for example when the row is long-pressed.
 */
public interface DragStarter {
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
