/*
 * Camera-change listener that switches the map given to its constructor between map type 2 and
 * MAP_TYPE_NORMAL on either side of zoom 16.2.
 */
package com.renvodor.renvodor.Utility;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

public class CameraZoomListener implements GoogleMap.OnCameraChangeListener {

    private GoogleMap map = null;

    public CameraZoomListener(GoogleMap map) {
        this.map = map;
    }

    // Switches the map type when the zoom level crosses 16.2.
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The getMapType checks stop setMapType from running on every camera move; e.g. zoom 17
        // switches to type 2 once, and later moves that stay above 16.2 change nothing.
        if (cameraPosition.zoom > 16.2 && this.map.getMapType() != 2) {
            this.map.setMapType(2);
        }
        if (cameraPosition.zoom <= 16.2 && this.map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

}
