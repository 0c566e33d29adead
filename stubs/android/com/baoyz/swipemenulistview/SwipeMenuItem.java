// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
// here serves: a small working replacement with only the members the app uses.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's menu: a title on a background, of a given width in pixels. */
public class SwipeMenuItem {

    private String title;
    private int titleSize;
    private int titleColor;
    private Drawable background;
    private int width;

    /**
     * The context is dropped here; the library's SwipeMenuItem keeps it to load resources.
     */
    public SwipeMenuItem(Context context) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    /** In sp. */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
