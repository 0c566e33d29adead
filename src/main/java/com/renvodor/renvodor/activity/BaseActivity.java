/*
 * Keeps a fused-location client running and stores the newest fix in a static field that every
 * subclass shares. onCreate asks for permissions when fine location is missing, then
 * startLocationClient builds the client, the location request and the settings request and checks
 * the device settings, with onResult offering a resolution dialog. onStart connects the client,
 * onConnected and onResume start updates, and onPause removes them. onStop disconnects the client
 * and, for a logged-in user, posts a last-seen time. Subclasses also get small helpers for
 * logging, toasts, alerts and a progress bar.
 */
package com.renvodor.renvodor.activity;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult>, LocationListener {

    /**
     * Latest fix written by onLocationChanged. It is null until the first update arrives, and
     * because it is static, any screen reads whatever value the receiving instance wrote last.
     */
    public static Location lastLocation;
    private final String tag = "BaseActivity";
    /**
     * Created by createLocationRequest inside buildGoogleApiClient. It must exist before
     * buildLocationSettingsRequest adds it, which fixes the call order in startLocationClient.
     */
    private LocationRequest locationRequest;
    /**
     * Null until startLocationClient first runs. The lifecycle methods check for null, so a screen
     * that never starts the client can still pass through onStart, onResume, onPause and onStop.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Built once from locationRequest and reused by every checkLocationSettings call.
     */
    private LocationSettingsRequest settingsRequest;

    /**
     * Sends the current time to the server as the user's last seen time.
     */
    private void sendLastSeen() {

        // Posts the form fields userid and lastseen to the storelocation endpoint on the base URL,
        // and writes the reply only to the debug log.
        String url = SmsHelper.getBaseUrl() + "/storelocation/insert-lastseen";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                logMessage(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are ignored
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", PrefsManager.getInstance(BaseActivity.this).getId());
                // The time is formatted when Volley asks for the body, not when sendLastSeen runs.
                // It uses the device's default locale and time zone, so the text the server gets
                // changes from device to device.
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Date date = new Date();
                params.put("lastseen", dateFormat.format(date));
                return params;
            }
        };
        // 20000 ms timeout, one retry, multiplier 1.0. Volley grows the timeout by timeout times
        // multiplier before retrying, so the second attempt waits 20000 + 20000 = 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                1,
                1.0f));
        RequestManager.getInstance(BaseActivity.this).addToRequestQueue(request);
    }

    /**
     * Requests location updates if the location permission is granted.
     */
    private void startLocationUpdates() {
        // Without fine location the method returns quietly. Updates then start on a later
        // onResume, once the permission is granted while the client is connected.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Fixes go to this activity's onLocationChanged at the rates set in
                // createLocationRequest.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            } else {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }

        }
    }

    /**
     * Asks for the location, SMS and contacts permissions.
     */
    private void askForPermissions() {
        // Below API 23 there are no runtime requests and the permissions come with the install, so
        // nothing is asked. Request code 1000 is what onRequestPermissionsResult checks, and only
        // the fine location result is inspected there, so a refused SMS or contacts permission
        // brings no dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS}, 1000);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Nothing to do
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the shared static on every fix and does nothing else, so readers poll
        // lastLocation rather than being notified.
        lastLocation=location;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Runs once connect() from onStart succeeds, the first point at which requesting updates
        // can work.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Nothing to do
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        // Only RESOLUTION_REQUIRED gets an action. Any other status leaves the activity as it is,
        // and updates still depend on the permission and connection checks.
        Status status = result.getStatus();
        int statusCode = status.getStatusCode();
        switch (statusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Opens the system dialog for the location settings with request code 1. If the
                // intent cannot be sent, no dialog appears and nothing else happens.
                try {
                    // Ask the user to change the location settings
                    status.startResolutionForResult(BaseActivity.this, 1);
                } catch (IntentSender.SendIntentException e) {
                    // ignored
                }
                break;
        }
    }

    /**
     * Debug-level log under the tag BaseActivity. log and the reply handler in sendLastSeen both
     * route through here.
     */
    protected void logMessage(String message) {
        Log.d(tag, message);
    }

    protected void log(String message) {
        logMessage(message);
    }

    /**
     * Public way for other code to show a long toast through this activity.
     */
    public void showMessage(String message) {
        showToast(message);
    }

    /**
     * Shows or hides the screen's progress bar, where its layout has one.
     */
    public void showProgress(boolean show) {
        // Uses GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
        View progress = findViewById(R.id.progressBar);
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setConnected(boolean isConnected) {

    }

    protected void showAlert(String message) {
        try {
            // The dialog is not cancelable, so only OK closes it. Any exception while building or
            // showing it, for instance on a finishing activity, is printed and the alert is
            // skipped.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setTitle("Renvodor")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void showToast(String toastMsg) {
        Toast.makeText(BaseActivity.this, toastMsg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * The client and settings request are built once per activity instance, but the settings check
     * runs again on every call.
     */
    protected void startLocationClient() {
        if (googleApiClient == null) {

            // buildGoogleApiClient also creates locationRequest, which
            // buildLocationSettingsRequest reads, so these two calls must stay in this order.
            buildGoogleApiClient();
            buildLocationSettingsRequest();
        }
        checkLocationSettings();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Synchronized on the activity. It registers this activity for connection callbacks and
        // failures, adds the location API, then creates the location request.
        Log.i(tag, "Building GoogleApiClient");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    public GoogleApiClient getGoogleApiClient() {
        // Null before startLocationClient has run.
        return googleApiClient;
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        // Asks for a fix about every 4000 ms and accepts them as often as every 2000 ms when other
        // requests produce them faster, at balanced power priority.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(4000L);
        locationRequest.setFastestInterval(2000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build
     * a {@link LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        // Only locationRequest is added, so the check covers just that one request's needs.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
    }

    /**
     * Checks if the device's location settings are adequate for the app's needs,
     * with the result delivered to {@link #onResult(LocationSettingsResult)}.
     */
    protected void checkLocationSettings() {
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, settingsRequest);
        result.setResultCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission prompt is asynchronous, so startLocationClient runs at once whatever the
        // answer. Location updates wait for both the grant and a connected client.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askForPermissions();
        }
        startLocationClient();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logMessage("OnDestroy Called");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logMessage("OnPause Called");
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1000 matches askForPermissions. Results for other request codes only reach super.
        if (requestCode == 1000) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            // Checks the live permission rather than grantResults, so a grant made earlier also
            // counts. After a refusal, OK asks again and Cancel leaves the screen through
            // onBackPressed.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                //App does not have permission, have not accepted the permission
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this)
                        .setTitle("Renvodor")
                        .setMessage("Please allow Renvodor to access your location, so that you and your friends can track each other")
                        .setPositiveButton("OK", (dialog, which) -> {
                            dialog.dismiss();
                            askForPermissions();
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                            onBackPressed();
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates are paused in onPause() and resumed here while connected.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    @Override
    protected void onStart() {
        // Connecting before super.onStart and disconnecting before super.onStop ties the client to
        // the screen's visible lifetime. A successful connect leads to onConnected.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onStop();
        logMessage("OnStop Called");
        // Runs on every stop for a logged-in user as PrefsManager reports it, including moves
        // between screens built on this class.
        if(PrefsManager.getInstance(this).isLoggedIn()) {
            sendLastSeen();
        }
        System.gc();
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Called only from onPause while the client is connected. It removes this activity as
        // listener, so lastLocation keeps its last value while paused.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
}
