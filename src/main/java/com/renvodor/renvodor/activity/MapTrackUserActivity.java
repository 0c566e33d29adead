/*
 * Shows one tracked user's latest position and location history on a Google map, with a
 * bottom-sheet list of past records. onResume fetches the data with a Volley POST and starts a
 * timer that repeats the fetch every 45 seconds, and onPause cancels that timer.
 * handleLocationResponse reads the newest record, which is the last one in the array, into the
 * last-seen, network and battery views and the map marker, then hands the whole array, newest
 * first, to the list adapter. Tapping a list row draws either one marker or a route, and drawing a
 * route stops the timer so a later refresh cannot clear it. googleMap stays null until onMapReady
 * runs, and showLocationMarker draws nothing before then.
 */
package com.renvodor.renvodor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Services.FetchCurrentLocationIntentService;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.BottomSheetListView;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.MapHistoryAdapter;
import com.renvodor.renvodor.messanger.MessageActivity;
import com.renvodor.renvodor.model.TrackHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTrackUserActivity extends BaseActivity implements GoogleMap.OnMapClickListener, OnMapReadyCallback {
    /**
     * Only chooses the wording of the "no data" message, in both the "not" reply and the
     * empty-array case.
     */
    boolean isGroup = false;
    /**
     * Non-null while a periodic fetch is scheduled; startRefreshTimer sets it and stopRefreshTimer
     * cancels it and nulls it.
     */
    private Timer refreshTimer;
    /**
     * Tag put on every fetch request added to the shared request queue.
     */
    String requestTag = "createCurrentLocationRequest";
    /**
     * Raw strings from the newest record; handleLocationResponse parses them into latitude and
     * longitude.
     */
    String lastLatitude;
    String lastLongitude;
    String lastDateTime;
    /**
     * Filled from the newest record's "streetname" and passed to showLocationMarker as its
     * message.
     */
    public String streetName;
    /**
     * Read once in onCreate; isNetworkAvailable makes its own lookup rather than using these.
     */
    ConnectivityManager cm;
    NetworkInfo activeNetworkInfo;
    GoogleMap googleMap;
    /**
     * Decimal text of battery_value, which is "0" when the key is missing, so the parseInt calls
     * on it always succeed.
     */
    String batteryLevel;
    @BindView(R.id.parent_layout)
    CoordinatorLayout parent_layout;
    @BindView(R.id.battery_icon)
    ImageView battery_icon;
    private String userName;
    private TextView batteryTextView;
    private double latitude;
    private double longitude;
    private BottomSheetListView historyListView;
    private ProgressBar progressBar;
    private TextView lastSeenTextView;
    private LinearLayout chatLayout;

    /**
     * After a response, holds the server records newest first; drawRoute and getDirection read
     * their points from it.
     */
    private MapHistoryAdapter historyAdapter;
    private Context context;
    protected String placeholderText;
    private String targetUserId;
    private static final LatLng DEFAULT_LOCATION_1 = new LatLng(40.722543, -73.998585);
    private static final LatLng DEFAULT_LOCATION_2 = new LatLng(40.7057, -73.9964);
    private static final LatLng DEFAULT_LOCATION_3 = new LatLng(40.7064, -74.0094);
    private BottomSheetBehavior bottomSheetBehavior;
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("MapTrackUserActivity", "onMapReady Called");
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.setOnCameraChangeListener(new com.renvodor.renvodor.Utility.CameraZoomListener(this.googleMap));
    }
    private ArrayList<LatLng> locations;
    private TextView nameTextView;

    /**
     * When true, onResumeFragments shows the location-settings dialog once and resets it.
     */
    private boolean pendingPermissionDialog = false;

    @Override
    public void onMapClick(LatLng latLng) {
        // Map clicks are ignored.
    }

    @Override
    public void showProgress(final boolean show) {
        // Posted to the main looper because fetchLocationData, which calls this, also runs on the
        // Timer's background thread.
        new Handler(getMainLooper()).post(new Runnable() {
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.bringToFront();
                } else progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The own user gets the u_location icon with no text. Anyone else gets location_icon with the
     * first letter of userName (no letter for an empty name). The message argument is not
     * read. Nothing is drawn before the map is ready.
     */
    private void showLocationMarker(LatLng location, String message) {
        if (googleMap == null) return;
        // Clearing first removes any route or earlier marker, so only the latest position is left
        // on the map.
        googleMap.clear();
        if (location == null) return;
        MarkerOptions markerOptions = new MarkerOptions()
                .position(location);
        int resId;
        String text;
        // The signed-in user's id is compared with the tracked id, ignoring case, to tell whether
        // this is the user's own location.
        if (PrefsManager.getInstance(MapTrackUserActivity.this).getId().equalsIgnoreCase(targetUserId)) {
            text = "";
            resId = R.drawable.u_location;
        } else {
            text = userName.isEmpty() ? "" : userName.substring(0, 1);
            resId = R.drawable.location_icon;
        }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(AppHelper.drawTextOnBitmap(this, text, resId)));
        googleMap.addMarker(markerOptions);
        // Keeps the user's zoom when it is above 14 and otherwise uses 16: at zoom 12 the camera
        // goes to 16, and at zoom 18 it stays at 18.
        float zoom = 16;
        if (googleMap.getCameraPosition().zoom > 14) {
            zoom = googleMap.getCameraPosition().zoom;
        }
        CameraPosition position = new CameraPosition.Builder().target(location).zoom(zoom).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

        showProgress(false);
    }

    /**
     * Draws one history record as a gray line from its source, through its route points, to its
     * destination, with markers at both ends.
     */
    private void showHistoryRoute(TrackHistory.LocationRecord locationRecord) {
        googleMap.clear();

        PolylineOptions polylineOptions = new PolylineOptions();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng beginLatLng = new LatLng(locationRecord.getSourceLatitude(), locationRecord.getSourceLongitude());
        LatLng endLatLng = new LatLng(locationRecord.getDestLatitude(), locationRecord.getDestLongitude());

        polylineOptions.add(beginLatLng);
        for (int i = 0; i < locationRecord.getRoutePoints().size(); i++) {
            polylineOptions.add(new LatLng(locationRecord.getRoutePoints().get(i).getLatitude(), locationRecord.getRoutePoints().get(i).getLongitude()));
        }
        polylineOptions.add(endLatLng);
        googleMap.addPolyline(polylineOptions
                .width(12.0F)
                .color(Color.GRAY)
                .geodesic(true)).setClickable(true);
        // Only the two endpoints go into the bounds, so route points that bulge outside them can
        // fall outside the fitted view.
        boundsBuilder.include(beginLatLng);
        boundsBuilder.include(endLatLng);

        MarkerOptions startMarker = new MarkerOptions()
                .position(beginLatLng)
                .title("Initial Position");

        MarkerOptions endMarker = new MarkerOptions()
                .position(endLatLng)
                .title("Final Position");
        // Hue 120 gives a green start marker and hue 0 a red end marker.
        startMarker.icon(BitmapDescriptorFactory.defaultMarker(120.0f));
        endMarker.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
        googleMap.addMarker(startMarker);
        googleMap.addMarker(endMarker);

        // Without this, the next periodic fetch would reach showLocationMarker, which clears the
        // map and erases the route.
        stopRefreshTimer();

        // Endpoints within 0.5 miles get a fixed zoom of 12 centred on the start, because fitting
        // such close bounds would zoom in too far.
        boolean sameLocation = AppHelper.distanceMiles(beginLatLng.latitude, beginLatLng.longitude, endLatLng.latitude, endLatLng.longitude) <= 0.5;

        try {
            if (!sameLocation) {
                LatLngBounds bounds = boundsBuilder.build();
                CameraUpdate cameraUpdate;
                int paddingPx = AppHelper.dpToPx(this, 100);
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx);
                googleMap.moveCamera(cameraUpdate);

            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(beginLatLng, 12.0F));
            }
        } catch (Exception e) {
            e.printStackTrace();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(beginLatLng, 14.0F));
        }
    }

    /**
     * Not cancelable, so the user must choose: OK opens the system location settings, and No just
     * closes the dialog.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.app_permission_notice)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Called from onResume, the refresh menu item and the timer; it shows the spinner and posts
     * the user ids as form fields.
     */
    private void fetchLocationData() {

        showProgress(true);
        String sURL = apiUrls.getBaseUrl() + "/storelocation/getdata";
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, sURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        Log.d("dsklhgs", s);
                        showProgress(false);
                        // A body of "not", in any case, means no data; anything else is treated as
                        // JSON.
                        if (s.equalsIgnoreCase("not"))
                            showMessage(isGroup ? "You don't have permission to track this user." : "No Location history available for this User.");
                        else handleLocationResponse(s);
                        Log.d("GET LOCATION ", ":" + s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only hides the spinner, so the map and list keep their
                        // earlier content.
                        showProgress(false);
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // targetUserId comes from the "userId" intent extra, and senderid is the signed-in
                // user's id.
                params.put("userid", targetUserId);
                params.put("senderid", PrefsManager.getInstance(context).getId());
                return params;
            }
        };

        jsonObjectRequest.setTag(requestTag);
        // 30-second timeout with one retry and a backoff multiplier of 1.0, so the retry also
        // waits up to 30 seconds.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        RequestManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Expects {"data":[...]} with the newest record last. An empty array shows the same message as
     * a "not" response. A JSONException, or a record whose numbers Gson can't read, hides the
     * history list. A null coordinate in the newest record leaves it shown, with no marker.
     */
    public void handleLocationResponse(String s) {
        Log.d("mfjfgddfb", s);
        try {
            Log.d("MapTrackUserActivity", "Response  " + s);
            JSONObject jsonObject = new JSONObject(s);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray.length() > 0) {
                int batteryStatus = 0;
                // The newest record is the last array element; the reversal further down puts it
                // first in the list.
                JSONObject currentLocation = jsonArray.getJSONObject(jsonArray.length() - 1);
                // optString gives "0.0" for a missing key, so a record with no destination puts
                // the marker at 0,0.
                lastLatitude = currentLocation.optString("dest_latitude", "0.0");
                lastLongitude = currentLocation.optString("dest_longitude", "0.0");
                batteryLevel = currentLocation.optInt("battery_value", 0) + "";
                batteryStatus = currentLocation.optInt("battery_status", 0);
                lastDateTime = currentLocation.optString("last_date_time", "");
                streetName = currentLocation.optString("streetname", "");
                jsonObject.optString("lastseen", "");
                Log.d("sffsdfsdfsds",lastDateTime);
                // elapsedSeconds returns text; empty text counts as 0, and text that is not an
                // integer throws a NumberFormatException, which the last catch handles.
                String elapsed = AppHelper.elapsedSeconds(this, lastDateTime);
                Integer datetime = elapsed.isEmpty() ? 0 : Integer.valueOf(elapsed);


                Log.d("datetime","" +datetime);
                // Zero or negative seconds, for example a timestamp ahead of the device clock,
                // show "Last seen 0 sec. ago" instead of the timeAgo text.
                if (datetime<=0)
                {
                    lastSeenTextView.setText("Last seen 0" + " sec. " + "ago");
                }
                else {
                    lastSeenTextView.setText("Last seen " + AppHelper.timeAgo(this, lastDateTime));
                }

                String network_type = currentLocation.optString("network_type", "");
                Log.d("network_type",network_type) ;


                TextView textView = (TextView) findViewById(R.id.tv_network);
                textView.setText("Network - "+network_type);

                batteryTextView.setText(batteryLevel + " %");
                // Status 0 picks an icon by level: 75 to 100 gives charged, 50 to 74 charge75, 20
                // to 49 charge50, and below 20 low. Because the branches are checked in order, 75
                // lands in the first band. A level above 100, or a status other than 0 or 1,
                // leaves the icon unchanged.
                if(batteryStatus==0) {

                    if (Integer.parseInt(batteryLevel) <= 100 && Integer.parseInt(batteryLevel) >= 75) {

                        battery_icon.setImageResource(R.drawable.charged);
                    } else if (Integer.parseInt(batteryLevel) <= 75 && Integer.parseInt(batteryLevel) >= 50) {

                        battery_icon.setImageResource(R.drawable.charge75);
                    } else if (Integer.parseInt(batteryLevel) <= 50 && Integer.parseInt(batteryLevel) >= 20) {

                        battery_icon.setImageResource(R.drawable.charge50);
                    } else if (Integer.parseInt(batteryLevel) < 20) {

                        battery_icon.setImageResource(R.drawable.low);

                    }
                }
                else if(batteryStatus==1)
                {
                    battery_icon.setImageResource(R.drawable.charging);
                }

                // Gson reads the whole array again, this time into typed records for the list.
                ArrayList<TrackHistory.LocationRecord> serverHistoryList = new Gson()
                        .fromJson(jsonArray.toString(), new TypeToken<ArrayList<TrackHistory.LocationRecord>>() {
                        }.getType());

                if (serverHistoryList != null && serverHistoryList.size() > 0) {
                    // Reversing puts the newest record at index 0, which getDirection relies on.
                    Collections.reverse(serverHistoryList);
                    historyAdapter.setTrackPoints(serverHistoryList);
                }

                // Parsed after the adapter update, so a null coordinate still leaves the new history
                // list shown.
                latitude = Double.parseDouble(lastLatitude);
                longitude = Double.parseDouble(lastLongitude);

                LatLng latestLocation = new LatLng(latitude, longitude);
                // Runs last, so it also hides the spinner after all the views above are filled.
                showLocationMarker(latestLocation, streetName);

            } else {
                showMessage(isGroup ? "You don't have permission to track this user." : "No Location history available for this User.");
            }

        } catch (JSONException | com.google.gson.JsonSyntaxException err) {
            // Hiding the list here keeps a list of records that could not be parsed out of view.
            err.printStackTrace();
            historyListView.setVisibility(View.GONE);
        } catch (NumberFormatException err) {
            err.printStackTrace();
        }
    }

    /**
     * Nulling refreshTimer makes repeated calls harmless.
     */
    public void stopRefreshTimer() {
        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Collapses the sheet, then joins every record's source point in adapter order with a red line
     * and marks both ends.
     */
    private void drawRoute() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        googleMap.clear();

        PolylineOptions polylineOptions = new PolylineOptions();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        if (historyAdapter.getTrackPoints() != null && historyAdapter.getTrackPoints().size() > 0) {
            // Ends up telling whether the last point lies within 0.5 miles of the first one
            boolean sameLocation = false;
            LatLng firstLatLng = null;
            // Each point extends both the line and the bounds, and is measured against the first
            // point to set sameLocation.
            for (TrackHistory.LocationRecord record : historyAdapter.getTrackPoints()) {
                LatLng latLng = new LatLng(record.getSourceLatitude(), record.getSourceLongitude());
                polylineOptions.add(latLng);
                boundsBuilder.include(latLng);
                if (firstLatLng == null) firstLatLng = latLng;
                // Example: A is the first point at 0 miles, so sameLocation is true; B is 2 miles
                // away, so it is false; C is 0.3 miles away, so it is true. The camera then
                // centres at zoom 12.
                double miles = AppHelper.distanceMiles(firstLatLng.latitude, firstLatLng.longitude, latLng.latitude, latLng.longitude);
                if (miles > 0.5) {
                    sameLocation = false;
                    continue;
                }
                sameLocation = true;
            }

            LatLng endLatLng = new LatLng(historyAdapter.getTrackPoints().get(historyAdapter.getCount() - 1).getSourceLatitude(), historyAdapter.getTrackPoints().get(historyAdapter.getCount() - 1).getSourceLongitude());
            // After the reversal in handleLocationResponse, index 0 is the newest record, so the
            // "Initial Position" marker sits on it.
            LatLng beginLatLng = new LatLng(historyAdapter.getTrackPoints().get(0).getSourceLatitude(), historyAdapter.getTrackPoints().get(0).getSourceLongitude());

            googleMap.addPolyline(polylineOptions
                    .width(10.0F)
                    .color(Color.RED)
                    .geodesic(true)).setClickable(true);

            MarkerOptions startMarker = new MarkerOptions()
                    .position(beginLatLng)
                    .title("Initial Position");

            MarkerOptions endMarker = new MarkerOptions()
                    .position(endLatLng)
                    .title("Final Position");
            googleMap.addMarker(startMarker);
            googleMap.addMarker(endMarker);

            try {
                if (!sameLocation) {
                    LatLngBounds bounds = boundsBuilder.build();
                    CameraUpdate cameraUpdate;
                    int paddingPx = AppHelper.dpToPx(this, 70);
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingPx);
                    googleMap.moveCamera(cameraUpdate);
                } else {
                    // new LatLngBounds throws when begin lies north of end; the catch below then
                    // centres on begin at zoom 14.
                    LatLngBounds bounds = new LatLngBounds(beginLatLng, endLatLng);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 12.0F));
                }
            } catch (Exception e) {
                e.printStackTrace();
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(beginLatLng, 14.0F));
            }
        }
    }

    /**
     * Starts turn-by-turn navigation to the destination of the newest record, using the
     * google.navigation URI scheme restricted to the Google Maps package.
     */
    public void getDirection(View view) {
        if (this.historyAdapter != null && this.historyAdapter.getTrackPoints().size() > 0) {
            String latitude = "" + this.historyAdapter.getTrackPoints().get(0).getDestLatitude();
            String longitude = "" + this.historyAdapter.getTrackPoints().get(0).getDestLongitude();

            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + " , " + longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // Nothing happens if no installed app can handle the intent; the status flag and the
            // fetch service start only after navigation has launched.
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                this.startActivity(mapIntent);
                PrefsManager.getInstance(context).saveNavigationStatus(1);
                FetchCurrentLocationIntentService.startFetch(MapTrackUserActivity.this, this.targetUserId, this.userName, latitude, longitude);
            }
        }
    }

    protected void startRefreshTimer() {
        // A new Timer each call; the delay is 0 and the period is 45000 ms, so the first fetch
        // runs right away on the timer thread and then every 45 seconds.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        fetchLocationData();
                    }
                },
                0,
                45000
        );
    }

    /**
     * Supplies the base URL that fetchLocationData appends its path to.
     */
    private SmsHelper apiUrls = new SmsHelper();

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @OnClick({R.id.layout_user_info, R.id.layout_last_seen})
    void layout_user_infoClick() {
        // Toggles between collapsed and expanded; any other state, such as dragging, goes to
        // collapsed.
        bottomSheetBehavior.setState(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    int retryCount = 0;

    @Override
    public void onBackPressed() {
        // The first back press closes an expanded sheet, and only the next one finishes the
        // activity.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else finish();
    }

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        ButterKnife.bind(this);
        context = this;


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Peek height is 105 dp. The setHideable(false) and setState(-1) calls are kept as written.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet1));
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight(AppHelper.dpToPx(this, 105));
        bottomSheetBehavior.setState(-1);
        // These extras must be set by the caller; a missing UserName would break the toolbar title
        // and marker text.
        phoneNumber = getIntent().getStringExtra("PhoneNumber");
        userName = getIntent().getStringExtra("UserName");
        targetUserId = getIntent().getStringExtra("userId");
        isGroup = getIntent().getBooleanExtra("isGroup", false);
        toolbar.setTitle(userName);

        nameTextView = (TextView) findViewById(R.id.friend_NameTextView);
        nameTextView.setText(userName);

        lastSeenTextView=(TextView)findViewById(R.id.tv_last_seen);

        chatLayout = (LinearLayout) findViewById(R.id.lay_chat);
        // A user tracking themselves gets no chat option.
        if (PrefsManager.getInstance(context).getId().equalsIgnoreCase(targetUserId)) {
            chatLayout.setVisibility(View.GONE);
        }
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = cm.getActiveNetworkInfo();
        chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checked again on click, so the chat screen opens only for another user.
                if (!PrefsManager.getInstance(context).getId().equalsIgnoreCase(targetUserId)) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    intent.putExtra("UserName", userName);
                    intent.putExtra("UserPhone", phoneNumber);
                    intent.putExtra("UserId", targetUserId);
                    // Passes the last-seen text as it is currently shown, so it may be the empty
                    // layout text if no response has arrived yet.
                    intent.putExtra("lastseen",lastSeenTextView.getText().toString());
                    Log.d("UserName",userName);
                    Log.d("UserPhone",phoneNumber);
                    Log.d("UserId",targetUserId);
                    Log.d("lastseen",lastSeenTextView.getText().toString());
                    startActivity(intent);

                }
            }
        });
        locations = new ArrayList<>();
        placeholderText = "";
        batteryTextView=(TextView)findViewById(R.id.battery);




        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // googleMap is assigned later, in onMapReady.
        mapFragment.getMapAsync(this);


        historyListView = (BottomSheetListView) findViewById(R.id.listview);
        historyAdapter = new MapHistoryAdapter(this);

        historyListView.setAdapter(historyAdapter);

        // The record is read from the tag on the row's address view. Type 0 shows a single marker,
        // but only with a network connection; any other type draws its route.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView textView = (TextView) view.findViewById(R.id.address);

                TrackHistory.LocationRecord locationRecord = (TrackHistory.LocationRecord) textView.getTag();

                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                if (locationRecord.getType() == 0) {
                    if (isNetworkAvailable())
                        showLocationMarker(new LatLng(locationRecord.getSourceLatitude(), locationRecord.getSourceLongitude()), locationRecord.getSourceAddress());
                    else Toast.makeText(MapTrackUserActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                } else {
                    showHistoryRoute(locationRecord);
                }
            }
        });

        final Button routeViewBtn = (Button) findViewById(R.id.btn_view_route);
        // Starts hidden; drawRoute runs only when this button is clicked.
        routeViewBtn.setVisibility(View.GONE);
        routeViewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawRoute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_tracking_menu, menu);
        // Items are hidden by position, so reordering group_tracking_menu changes which items stay
        // visible.
        menu.getItem(0).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(3).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("MapTrackActivity   onDestroy called");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back, so it first collapses an expanded sheet.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        if (item.getItemId() == R.id.action_refresh) {
            if (isNetworkAvailable()) fetchLocationData();
            else
                Toast.makeText(MapTrackUserActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stopping the timer here keeps fetches and view updates from running while the activity
        // is not in the foreground.
        super.onPause();
        stopRefreshTimer();
        System.out.println("MapTrackActivity   onPause called");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        System.out.println("MapTrackActivity   onRestoreInstanceState called");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer starts even without a network connection. Its first run is immediate, so with
        // a connection, resuming issues two fetches close together.
        if (isNetworkAvailable())
            fetchLocationData();
        else
            Toast.makeText(MapTrackUserActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        startRefreshTimer();
        System.out.println("MapTrackActivity   onresume called");
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Shown here rather than earlier so the dialog opens once fragments have resumed; the flag
        // is then reset so it appears only once.
        if (pendingPermissionDialog) {
            showLocationPermissionDialog();
            pendingPermissionDialog = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
