/*
 * Uploads the device's position about once a minute while a user is signed in with sharing turned
 * on. setAlarm schedules a repeating wake-up broadcast to this receiver, and onReceive checks the
 * preferences and takes the last known location. fetchStreetAndUpload asks the geocoding API for
 * an address, and uploadLocation posts the position, street, battery, network and time to
 * storelocation/insert. The two requests are chained through callbacks, so the upload always
 * follows the geocode attempt, whether it succeeds or fails. Nothing is kept between alarms.
 */
package com.renvodor.renvodor.Services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.NetworkUtils;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the signed-in user's location in the background: each time the alarm fires, the
 * device's position goes to the backend with the battery, network and street that the tracking
 * screens show.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";
    /**
     * One minute; since Android 4.4 repeating alarms are inexact, so the system may batch and
     * shift these deliveries.
     */
    private static final long INTERVAL_MS = 60 * 1000;

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        // Request code 0 with the same explicit intent gives the same PendingIntent on every call,
        // and FLAG_UPDATE_CURRENT reuses it, so a repeat call replaces the schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first trigger time is now, so the first upload follows login almost at once.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL_MS, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PrefsManager prefs = PrefsManager.getInstance(context);
        // Checked on every alarm, so signing out or turning sharing off stops the uploads, while
        // the alarm itself keeps firing.
        if (!prefs.isLoggedIn() || !prefs.isLocationEnabled()) {
            return;
        }
        Location location = lastKnownLocation(context);
        if (location != null) {
            // The application context is passed on because the requests finish after onReceive has
            // returned.
            fetchStreetAndUpload(context.getApplicationContext(), location);
        }
    }

    /**
     * The device's last known position, from GPS or else the network; null without the location
     * permission or a fix.
     */
    static Location lastKnownLocation(Context context) {
        // Only fine location is checked, so with coarse permission alone this returns null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix is preferred even when it is older than the network's, since no age check is
        // made.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Looks up the street of the position, then uploads it; the position goes up even when the
     * street can't be had.
     */
    private void fetchStreetAndUpload(final Context context, final Location location) {
        // Example: latitude 12.5 and longitude 77.25 give latlng=12.5,77.25, because string
        // concatenation of a double never uses locale formatting.
        String url = SmsHelper.getMapsApiUrl() + "/maps/api/geocode/json?latlng="
                + location.getLatitude() + "," + location.getLongitude() + "&sensor=true";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String street = "";
                try {
                    // Takes the first result's formatted_address; an empty results array throws
                    // and leaves the street empty.
                    street = new JSONObject(response).getJSONArray("results").getJSONObject(0).getString("formatted_address");
                } catch (JSONException e) {
                    Log.d(TAG, "no street for " + location);
                }
                // Called on both outcomes, so a failed geocode never loses the position.
                uploadLocation(context, location, street);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                uploadLocation(context, location, "");
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(request);
    }

    private void uploadLocation(final Context context, final Location location, final String street) {
        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/storelocation/insert",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "upload failed " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Registering a null receiver reads the sticky battery intent once, without
                // registering anything.
                Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Percent is level × 100 ÷ scale, e.g. level 37 of scale 50 gives 74; scale
                // defaults to 100 and is kept at least 1, so it never divides by zero.
                int level = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                        / Math.max(battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100), 1);
                int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                Map<String, String> params = new HashMap<>();
                params.put("userid", PrefsManager.getInstance(context).getId());
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
                params.put("battery_value", String.valueOf(level));
                // Any nonzero plugged value, whether AC, USB or wireless, counts as charging and
                // is sent as "1".
                params.put("battery_status", plugged != 0 ? "1" : "0");
                // Wi-Fi wins when both networks report connected.
                params.put("network_type", NetworkUtils.isWifiConnected(context) ? "WiFi" : NetworkUtils.isMobileConnected(context) ? "Mobile" : "None");
                params.put("streetname", street);
                // The params are built when Volley sends the request, so battery, network and time
                // reflect the send time rather than the alarm time.
                params.put("date_time", AppHelper.currentTimestamp());
                return params;
            }
        };
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
