/*
 * Turns a geofencing status code from Google Play services into a message from the app's string
 * resources, so callers can show a readable error when a geofence request fails.
 */
package com.renvodor.renvodor.activity;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.GeofenceStatusCodes;
import com.renvodor.renvodor.R;

/**
 * Converts geofencing error codes into readable messages.
 */
public class GeofenceErrors {

    /**
     * Returns the error string for a geofencing error code.
     */
    public static String getGeofenceErrorMessage(
            Context context, int errorCode) {
        // Three known codes each get their own string. Any other code, including success, falls
        // back to the unknown-error string instead of throwing.
        Resources mResources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes
                    .GEOFENCE_NOT_AVAILABLE:
                return mResources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_GEOFENCES:
                return mResources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes
                    .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return mResources.getString(R.string.geofence_too_many_pending_intents);
            default:
                return mResources.getString(R.string.unknown_geofence_error);
        }
    }
}
