// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
// here serves: a small working replacement with only the members the app uses.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The items of one row's menu, in order. */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    /**
     * The context is dropped here; the library's SwipeMenu keeps it.
     */
    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
