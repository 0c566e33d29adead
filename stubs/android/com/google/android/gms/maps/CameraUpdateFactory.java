// Stand-in for Google Maps' CameraUpdateFactory: makes camera moves; zooms are Web Mercator levels (256 dp world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final double MIN_ZOOM = 2.0;
    private static final double MAX_ZOOM = 21.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((camera, mapView) ->
                new CameraPosition.Builder().target(latLng).zoom(camera.zoom).build());
    }

    /**
     * The zoom is stored as given, without the clamp that newLatLngBounds applies; a real
     * GoogleMap clamps every camera zoom to its own minimum and maximum.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((camera, mapView) ->
                new CameraPosition.Builder().target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((camera, mapView) -> cameraPosition);
    }

    /** The highest zoom that shows the bounds inside the map view less padding px on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((camera, mapView) -> {
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double world = 256.0 * mapView.getResources().getDisplayMetrics().density;
            double lngSpan = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360.0 + 360.0) % 360.0 / 360.0;
            double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = Math.min(zoomToFit(mapView.getWidth() - 2 * padding, world, lngSpan),
                    zoomToFit(mapView.getHeight() - 2 * padding, world, latSpan));
            return new CameraPosition.Builder().target(bounds.getCenter()).zoom((float) zoom).build();
        });
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    private static double zoomToFit(int pixels, double world, double span) {
        if (span <= 0) {
            return MAX_ZOOM;
        }
        double zoom = Math.log(Math.max(pixels, 1) / (world * span)) / Math.log(2);
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
