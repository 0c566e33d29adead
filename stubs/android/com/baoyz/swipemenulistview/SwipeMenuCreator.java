// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
// here serves: a small working replacement with only the members the app uses.
package com.baoyz.swipemenulistview;

/** Fills the menu that a swiped row reveals. */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
