package com.renvodor.renvodor.Utility;

import com.google.android.gms.maps.c;
import com.google.android.gms.maps.model.CameraPosition;

public class CameraZoomListener implements c.b {

    private c map = null;

    public CameraZoomListener(c map) {
        this.map = map;
    }

    // Switches the map type when the zoom level crosses 16.2.
    @Override
    public void a(CameraPosition cameraPosition) {
        if (cameraPosition.b > 16.2 && this.map.c() != 2) {
            this.map.a(2);
        }
        if (cameraPosition.b <= 16.2 && this.map.c() != 1) {
            this.map.a(1);
        }
    }

}
