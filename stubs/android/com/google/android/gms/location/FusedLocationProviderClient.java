// Stand-in for Play services' FusedLocationProviderClient: the fused location client of an activity (the app calls none of its members).
package com.google.android.gms.location;

import android.app.Activity;

public class FusedLocationProviderClient {

    private final Activity activity;

    FusedLocationProviderClient(Activity activity) {
        this.activity = activity;
    }
}
