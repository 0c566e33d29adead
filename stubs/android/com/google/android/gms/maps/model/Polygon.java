// Stand-in for Google Maps' Polygon: an area drawn on a GoogleMap, with a tag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<LatLng> points;
    private final boolean geodesic;
    private Object tag;

    /** Made by the stand-in GoogleMap's addPolygon. */
    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<>(options.points);
        this.geodesic = options.geodesic;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
