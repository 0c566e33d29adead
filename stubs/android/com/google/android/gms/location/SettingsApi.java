// Stand-in for Play services' SettingsApi: checks LocationManager's providers against the requests (no settings dialog to offer).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    /** High accuracy needs GPS on; any other priority needs GPS or network on. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest locationSettingsRequest) {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean satisfied = true;
        for (LocationRequest request : locationSettingsRequest.locationRequests) {
            if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? !gps : !(gps || network)) {
                satisfied = false;
            }
        }
        int code = satisfied ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
