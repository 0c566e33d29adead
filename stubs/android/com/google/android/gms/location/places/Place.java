// Stand-in for Google Places' Place: a picked place (name, address, position), carried in the autocomplete result Intent.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Place implements Serializable {

    private final String name;
    private final String address;
    private final double latitude;
    private final double longitude;

    /** The stand-in's way to make a place, e.g. for PlaceAutocomplete's result Intent. */
    public Place(CharSequence name, CharSequence address, LatLng latLng) {
        this.name = name == null ? null : name.toString();
        this.address = address == null ? null : address.toString();
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
