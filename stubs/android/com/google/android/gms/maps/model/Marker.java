// Stand-in for Google Maps' Marker: a marker on a GoogleMap, with its icon, title, snippet and tag.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private final Consumer<Marker> infoWindowShower;

    /** Made by the stand-in GoogleMap's addMarker, which shows the info window. */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        this.icon = iconDescriptor;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
