/*
 * Callback that receives the position and view of a clicked item.
 */
package com.renvodor.renvodor.listeners;

import android.view.View;

public interface AllowedUserListener {
    void onItemClick(int pos, View v);
}
