// Stand-in for Google Maps' Polyline: a line drawn on a GoogleMap through its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;
    private boolean clickable;

    /** Made by the stand-in GoogleMap's addPolyline. */
    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.geodesic = options.geodesic;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
