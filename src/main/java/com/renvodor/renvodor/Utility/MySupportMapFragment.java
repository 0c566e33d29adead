/*
 * Wraps the view made by SupportMapFragment in a TouchFrameLayout and returns the wrapper as the
 * fragment's root. getView is overridden to return the inner map view, so callers of getView get
 * the map while the hierarchy holds the wrapper, which stays reachable through the public
 * container field.
 */
package com.renvodor.renvodor.Utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class MySupportMapFragment extends SupportMapFragment{

    public View mapView;
    public TouchFrameLayout container;

    @Override public View getView() {
        return mapView;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent,Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);
        container = new TouchFrameLayout(getActivity());
        container.addView(mapView);
        return container;
    }


}
