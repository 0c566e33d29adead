/*
 * Runs a background loop that, while the user is signed in and the navigation status is 1, reads
 * the last known location every 30 seconds, hands the intent to AlarmManagerBroadcastReceiver to
 * report it, and ends the navigation on arrival. startFetch packs the destination and target into
 * extras, and onHandleIntent reads them back. The loop's stop condition is the navigation status
 * in PrefsManager, so any writer of that key can end it.
 */
package com.renvodor.renvodor.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.renvodor.renvodor.Utility.PrefsManager;

/**
 * Runs while the user navigates to a tracked user's position (navigation status 1, saved by
 * MapTrackUserActivity.getDirection): it fetches the device's current location every interval and
 * reports it to the backend the way the alarm does, so the tracked user sees the tracker come.
 * Reaching the destination ends the navigation (status 0).
 */
public class FetchCurrentLocationIntentService extends IntentService {

    private static final String TAG = "FetchCurrentLocation";
    private static final long INTERVAL_MS = 30 * 1000;
    private static final float ARRIVAL_METRES = 100;

    public FetchCurrentLocationIntentService() {
        super("FetchCurrentLocationIntentService");
    }

    /**
     * The coordinates travel as strings and onHandleIntent parses them, so they must be numeric
     * text; a missing latitude or longitude extra makes trim throw.
     */
    public static void startFetch(Context context, String targetUserId, String userName, String lat, String lng) {
        Intent intent = new Intent(context, FetchCurrentLocationIntentService.class);
        intent.putExtra("userId", targetUserId);
        intent.putExtra("UserName", userName);
        intent.putExtra("latitude", lat);
        intent.putExtra("longitude", lng);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The destination is parsed once before the loop, so a non-numeric value throws
        // NumberFormatException and nothing is ever reported.
        double destLatitude = Double.parseDouble(intent.getStringExtra("latitude").trim());
        double destLongitude = Double.parseDouble(intent.getStringExtra("longitude").trim());
        Log.d(TAG, "navigating to " + intent.getStringExtra("UserName") + " (" + intent.getStringExtra("userId") + ")");
        PrefsManager prefs = PrefsManager.getInstance(this);
        // Both conditions are re-read from preferences on every pass, so signing out or setting
        // another status ends the loop within one interval. IntentService runs this on its worker
        // thread, and later startFetch intents wait in its queue.
        while (prefs.isLoggedIn() && prefs.getNavigationStatus() == 1) {
            Location location = AlarmManagerBroadcastReceiver.lastKnownLocation(this);
            if (location != null) {
                // The same intent, extras included, goes to the receiver so that it reports the
                // current position.
                new AlarmManagerBroadcastReceiver().onReceive(getApplicationContext(), intent);
                float[] metres = new float[1];
                // distanceBetween writes the distance in metres into metres[0]; for example, 80
                // passes the 100-metre test, while 150 keeps the loop running.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), destLatitude, destLongitude, metres);
                if (metres[0] <= ARRIVAL_METRES) {
                    Log.d(TAG, "arrived");
                    prefs.saveNavigationStatus(0);
                    return;
                }
            }
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
