/*
 * True when either the GPS or the network location provider is enabled in system settings; it
 * checks settings only and neither requests nor reads a location.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        return false;
    }
}
