// Stand-in for Play services' FusedLocationProviderApi: location updates from LocationManager's GPS and network providers, on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; in Play services, FusedLocationProviderApi is an interface.
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** Replaces the listener's earlier request; hands it the newest last known fix first, if any. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with " + LocationServices.API);
        }
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        final android.location.LocationListener forward = listener::onLocationChanged;
        listeners.put(listener, forward);
        List<String> available = manager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!available.contains(provider)) {
                continue;
            }
            // Only the request's interval is used; priority, fastest interval and smallest
            // displacement are ignored, and both providers are asked. Play services fuses its
            // sources by priority.
            manager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                newest = known;
            }
        }
        if (newest != null) {
            final Location fix = newest;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listeners.get(listener) == forward) {
                    listener.onLocationChanged(fix);
                }
            });
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
