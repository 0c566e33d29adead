/*
 * ListView for use inside a scrolling bottom sheet. It claims every touch from its own children
 * and, while its content is not at the top, stops its parent from intercepting the gesture, so the
 * list scrolls instead of the sheet. At the top the parent may take the drag.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Returns true unless the list is scrolled to its very top.
    public boolean isScrolledDown(AbsListView listView) {
        // isAtBottom can only be true when scrolledDown already is, so the result always equals
        // scrolledDown; a null or childless list returns false.
        boolean scrolledDown = false;
        if(listView != null && listView.getChildCount() > 0) {
            boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
            scrolledDown = !firstItemVisible || !topOfFirstItemVisible;
            boolean isAtBottom = scrolledDown && getLastVisiblePosition() == listView.getChildCount();
            if (scrolledDown) {
                return true;
            } else if (isAtBottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Intercepting every event routes all touches to this view's onTouchEvent rather than to the
     * row child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    // While the list is not at its top, keep the parents from
    // intercepting this touch event.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrolledDown(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
