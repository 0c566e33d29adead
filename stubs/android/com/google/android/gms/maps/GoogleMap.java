// Stand-in for Google Maps' GoogleMap: keeps camera, map type, listeners and shapes; draws nothing (see the note below).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Each marker, polyline and polygon added is a zero-size child view of the map view (the
 * SupportMapFragment's FrameLayout), tagged with the object; a marker's view has the title as
 * content description, and clicking it is a tap on the marker. Clicking the map view itself is a
 * tap on the map at the camera target. A shown info window is a child view too. Camera moves take
 * effect at once; the camera change listener hears of each on the main looper.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final FrameLayout mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private View infoWindow;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        mapView.setOnClickListener(v -> {
            hideInfoWindow();
            if (onMapClickListener != null) {
                onMapClickListener.onMapClick(cameraPosition.target);
            }
        });
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void clear() {
        mapView.removeAllViews();
        infoWindow = null;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        this.mapType = type;
    }

    /**
     * Only stores the flag; Google Maps throws SecurityException here when the app lacks location
     * permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public final void moveCamera(CameraUpdate update) {
        final CameraPosition moved = update.move.apply(cameraPosition, mapView);
        cameraPosition = moved;
        handler.post(() -> {
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(moved);
            }
        });
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public final Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, this::showInfoWindow);
        addShapeView(marker, marker.getTitle()).setOnClickListener(v -> clickMarker(marker));
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        addShapeView(polyline, null);
        return polyline;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        addShapeView(polygon, null);
        return polygon;
    }

    private View addShapeView(Object shape, CharSequence description) {
        View shapeView = new View(mapView.getContext());
        shapeView.setTag(shape);
        shapeView.setContentDescription(description);
        mapView.addView(shapeView, 0, 0);
        return shapeView;
    }

    /** Unless the app's listener takes the click, centres on the marker and shows its info window. */
    private void clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    /** The adapter's window, else its contents, else the title and snippet as text. */
    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                // Contents are added bare, whereas Google Maps wraps the view from getInfoContents
                // in its default info window frame.
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(mapView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle()
                    : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        if (window != null) {
            infoWindow = window;
            // The window is a live child view here, so views inside it can take clicks; Google
            // Maps draws an info window as a still image.
            mapView.addView(window, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
            infoWindow = null;
        }
    }
}
