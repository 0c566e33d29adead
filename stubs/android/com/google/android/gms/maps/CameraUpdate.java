// Stand-in for Google Maps' CameraUpdate: a camera move, turning the map's camera (and view size) into the next one.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition camera, View mapView);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
