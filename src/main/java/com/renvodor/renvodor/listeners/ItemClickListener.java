/*
 * Callback that receives the position and view of a clicked list item.
 */
package com.renvodor.renvodor.listeners;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(int pos, View view);
}
