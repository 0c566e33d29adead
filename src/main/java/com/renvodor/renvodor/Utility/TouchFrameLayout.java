/*
 * A FrameLayout with only a single-argument constructor, so it cannot be inflated from XML and is
 * built in code.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame that MySupportMapFragment puts its map view in.
 */
public class TouchFrameLayout extends FrameLayout {

    public TouchFrameLayout(Context context) {
        super(context);
    }
}
