/*
 * Lets the user pick a location on a map and saves it to the server as a new place, as changes to
 * an existing one, or deletes it. A location comes from the first device fix, from the place
 * autocomplete picker, or from a "place" JSON extra when editing. Each choice runs through
 * showAddress, which fills the title and address fields and stores the LatLng as the address
 * field's tag for addPlace and editPlace to read. onCreate builds the API client and settings
 * request before checking settings. onStart connects, onConnected starts updates, and the first
 * fix moves the camera and stops updates. Whether placeId is null decides between add and edit.
 */
package com.renvodor.renvodor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.model.NotificationItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the listener for API client connection and location updates and as the callback for the
 * settings check; its overrides are wired to these by buildGoogleApiClient and
 * checkLocationSettings.
 */
public class GeoTaggingActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap googleMap;
    /**
     * Set just before the camera is moved to an existing place, so that the camera change this
     * causes is skipped once rather than recentring and geocoding again.
     */
    private boolean ignoreCameraChange;
    /**
     * Holds the most recent fix passed to onLocationChanged.
     */
    private Location lastLocation2;

    private LocationRequest locationRequest2;

    private final int mapType = 1;

    /**
     * Static, so one value is shared by every instance; the camera listener clears it after one
     * recentre.
     */
    public static boolean pendingMapCenter = false;

    private LocationSettingsRequest settingsRequest2;
    private EditText titleField;
    private EditText addressField;
    /**
     * True after a place is chosen in the picker, which keeps later device fixes from replacing
     * that choice.
     */
    private boolean placeSelected = false;

    /**
     * placeId is assigned in onCreate from the "id" extra and stays null for a new place;
     * onOptionsItemSelected checks it to choose between addPlace and editPlace.
     */
    String groupId, placeId="",adminOfGroup;

    private GoogleApiClient apiClient;

    /**
     * Runs on every camera change. It may recentre and geocode once, and it switches the map style
     * according to zoom.
     */
    private final  GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition position) {

            // Only when a recentre is pending and the change is not the skipped programmatic move.
            // In that case the camera is moved to its own target, the address is fetched, and both
            // flags are cleared so this runs once.
            if (pendingMapCenter && !ignoreCameraChange) {
                LatLng target = googleMap.getCameraPosition().target;
                moveCamera(target);
                fetchAddress(target);
                pendingMapCenter = false;
                placeSelected = false;
            } else {
                // Consumes the skip, so only the first camera change after the flag is set is
                // ignored.
                ignoreCameraChange = false;
            }

            // 16.2 is the threshold for both checks. A zoom of 17 gives map type 2 (satellite) and
            // a zoom of 14 gives type 1 (normal). Each check changes the type only when it differs
            // from the current one.
            if (position.zoom > 16.2 && googleMap.getMapType() != 2)
                googleMap.setMapType(2);

            if (position.zoom <= 16.2 && googleMap.getMapType() != 1)
                googleMap.setMapType(1);
        }


    };

    // fetchaddress in googleapi string....
    private void fetchAddress(final LatLng latLng) {

        // Reverse-geocodes the point by putting it into the latlng query parameter as
        // "latitude,longitude".
        String url = SmsHelper.getMapsApiUrl() + "/maps/api/geocode/json?key=YOUR_GOOGLE_API_KEY&latlng=" + latLng.latitude + "," + latLng.longitude + "&sensor=true";

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("StreetAddressResponse", "StreetAddressResponse    " + response);
                try {

                    JSONObject responseObj = new JSONObject(response);
                    JSONArray results = responseObj.optJSONArray("results");
                    // When there are no results the method returns early and the address and title
                    // fields keep their previous text.
                    if (results == null || results.length() == 0)
                        return;
                    JSONObject firstItem = results.optJSONObject(0);
                    // Only the first result is used, trimmed of surrounding whitespace, and the
                    // title is cleared by passing an empty string.
                    String streetAddress = firstItem.optString("formatted_address").trim();
                    showAddress(streetAddress, latLng, "");

                } catch (Exception e) {

                    // A malformed body is only logged, so the fields stay as they were.
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            // Network failures are ignored, so the user sees no change.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Gives a 20000 ms timeout and one retry. Volley adds timeout times multiplier on a retry,
        // so with 1f the second attempt waits 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        RequestManager.getInstance(this)
                .addToRequestQueue(request);
    }

    // display address in edittext title edittext address....
    private void showAddress(String streetAddress, LatLng latLng, String title) {

        // Does nothing until onMapReady has stored the map, so no tag is set before then.
        if (googleMap != null) {
            Log.d("address",streetAddress);
            addressField.setText(streetAddress);
            titleField.setText(title);
            // The tag is the only place the chosen coordinates are kept; addPlace and editPlace
            // refuse to save without it.
            addressField.setTag(latLng);
        }
    }

    //smoothly change currentposition to select lat long...
    private void moveCamera(LatLng latLng) {
        if (googleMap != null) {
            // Clears anything drawn on the map, then jumps to the point at the current zoom
            // without animating.
            googleMap.clear();
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng));
        }
    }

    // bydefault startlocation update for location back....
    private void startLocationUpdates() {
        // Without fine location permission no updates are requested and the call returns silently.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest2, this);
            } else {  LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest2, this);}
        }
    }


    // create method for show delete popup...
    private void showDeleteConfirmation() {
        // "Yes" is attached to the negative button and runs deletePlace, and "No" only dismisses.
        // Because the dialog can't be cancelled, one of the two must be pressed.
        new AlertDialog.Builder(this)
                .setMessage("Do you want to delete this place?").setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deletePlace();
            }
        })
                .setPositiveButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show();
    }

    @Override

    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored even when the map is not moved.
        lastLocation2 = location;
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The map follows the device only when it is ready, no place came from the picker, and no
        // existing place was passed in. This keeps the device location from overwriting a chosen
        // or edited place.
        if (googleMap != null && !placeSelected &&
                !getIntent().hasExtra("place")) {
            googleMap.clear();
            // Animates to zoom 14. That is at or below the 16.2 threshold, so the camera listener
            // keeps the normal map type.
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 14f));
            fetchAddress(latLng);
        }
        // Stops after the first fix, so each start of updates handles at most one location.
        stopLocationUpdates();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only once the client is connected; onResume covers later restarts.
        startLocationUpdates();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onResult(com.google.android.gms.location.LocationSettingsResult result) {
        Log.d("GeoMYTAGgingActivity", "onResult LocationSettingsResult");
        final Status status = result.getStatus();
        // Only logs the outcome, except when the user must resolve the settings.
        switch (status.getStatusCode()) {
            // settings satisfied
            case LocationSettingsStatusCodes.SUCCESS:

                Log.i("GeoMYTAGgingActivity", "All location settings are satisfied.");
                break;
            // resolution required
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i("GeoMYTAGgingActivity", "Location settings are not satisfied. Show the user a dialog to" + "upgrade location settings ");

                try {
                    // Uses request code 1, the same code as the place picker, so the result of the
                    // settings dialog also arrives in the requestCode 1 branch of
                    // onActivityResult.
                    status.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    Log.i("GeoMYTAGgingActivity", "PendingIntent unable to execute request.");
                }
                break;
            // settings change unavailable
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i("GeoMYTAGgingActivity", "Location settings are inadequate, and cannot be fixed here. Dialog " + "not created.");
                break;
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Without either location permission the method returns before the camera listener is
        // attached and before any passed-in place is shown.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;

        }
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.setOnCameraChangeListener(cameraChangeListener);
        // The "place" extra means an existing place is being edited.
        if(getIntent().hasExtra("place")) {
            try {
                String placeJson = getIntent().getStringExtra("place");
                NotificationItem  item = new com.google.gson.Gson().fromJson(placeJson, NotificationItem.class);
                Log.d("GeoMYTAGgingActivity","GeoMYTAGgingActivity   "+item.toJson());
                // Set before animating so that the camera change caused by the animation does not
                // trigger a recentre and geocode.
                ignoreCameraChange = true;
                String latLong = item.getLatLong();
                String[] split = latLong.split(",");
                // latLong is expected as "lat,lng". For example, "12.5,77.3" splits into 12.5 and
                // 77.3 to give LatLng(12.5, 77.3).
                LatLng lat = new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
                googleMap.clear();
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(lat, 14f));
                // The stored name goes into the address field and the stored title into the title
                // field.
                showAddress(item.getName(), lat, item.getTitle());

            } catch (Exception e) {
                e.printStackTrace();
                // On a parse failure the skip flag is reset so later camera changes behave
                // normally.
                ignoreCameraChange = false;
            }
        }
    }


    /**
     * Posts a new place. It needs a tagged LatLng and a non-empty title; the address may be empty.
     */
    public void addPlace(){

        final String title = titleField.getText().toString().trim();
        final String address = addressField.getText().toString().trim();

        LatLng latLng = (LatLng) addressField.getTag();
        if (latLng == null) {
            Toast.makeText(GeoTaggingActivity.this, "Error occurred. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // Serialised as "latitude,longitude", the same form onMapReady splits when reading a place
        // back.
        final String latLong = latLng.latitude+","+latLng.longitude;
        if(TextUtils.isEmpty(title)){
            Toast.makeText(GeoTaggingActivity.this, "Please Enter Place Title", Toast.LENGTH_LONG).show();
            return;
        }

        // The response body is not inspected, so any successful HTTP reply counts as added and
        // opens MyPlacesActivity with the same group and admin extras.
        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/storelocation/addplaces", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Toast.makeText(GeoTaggingActivity.this, "Place has been added.", Toast.LENGTH_LONG).show();
                Intent myPlacesIntent = new Intent(GeoTaggingActivity.this, MyPlacesActivity.class);
                myPlacesIntent.putExtra("groupId", groupId);
                myPlacesIntent.putExtra("admin_of_group", adminOfGroup);
                startActivity(myPlacesIntent);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(GeoTaggingActivity.this, "Error occurred. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("place_title", title);
                params.put("place_name", address);
                params.put("latlong", latLong);
                // The user id is read from PrefsManager when the body is built.
                params.put("userid", PrefsManager.getInstance(GeoTaggingActivity.this).getId());
                params.put("groupid", groupId);
                Log.d("place_title",title);
                Log.d("place_name",address);
                Log.d("latlong",latLong);
                Log.d("userid",PrefsManager.getInstance(GeoTaggingActivity.this).getId());
                Log.d("groupid",groupId);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        RequestManager.getInstance(this)
                .addToRequestQueue(request);
    }

    // for edit place....
    public void editPlace(){

        final String title = titleField.getText().toString().trim();
        final String address = addressField.getText().toString().trim();

        LatLng latLng = (LatLng) addressField.getTag();
        if (latLng == null) {
            Toast.makeText(GeoTaggingActivity.this, "Error occurred. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        final String latLong = latLng.latitude+","+latLng.longitude;
        if(TextUtils.isEmpty(title)){
            Toast.makeText(GeoTaggingActivity.this, "Please Enter Place Title", Toast.LENGTH_LONG).show();
            return;
        }

        // As with adding, success is assumed from any successful reply without reading the body.
        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/storelocation/editplaces", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Toast.makeText(GeoTaggingActivity.this, "Place has been saved.", Toast.LENGTH_LONG).show();
                Intent myPlacesIntent = new Intent(GeoTaggingActivity.this, MyPlacesActivity.class);
                myPlacesIntent.putExtra("groupId", groupId);
                myPlacesIntent.putExtra("admin_of_group", adminOfGroup);
                startActivity(myPlacesIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(GeoTaggingActivity.this, "Error occurred. Please try again.", Toast.LENGTH_LONG).show();

            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("place_title", title);
                params.put("place_name", address);
                params.put("latlong", latLong);
                params.put("userid", PrefsManager.getInstance(GeoTaggingActivity.this).getId());
                params.put("groupid", groupId);
                // Identifies which stored place the server should update.
                params.put("placeid", placeId);

                Log.d("place_title",title);
                Log.d("place_name",address);
                Log.d("latlong",latLong);
                Log.d("userid",PrefsManager.getInstance(GeoTaggingActivity.this).getId());
                Log.d("groupid",groupId);
                Log.d("placeid",placeId);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));

        RequestManager.getInstance(this)
                .addToRequestQueue(request);
    }

    // for delete places...
    public void deletePlace(){

        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/storelocation/deleteplaces", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("bjkdsfjksfdhksdh",response);
                // A toast is shown only when the reply contains "removed", but the screen closes
                // and MyPlacesActivity opens whatever the reply is.
                if (response.contains("removed")) {
                    Toast.makeText(GeoTaggingActivity.this,"Place has been removed successfully.",Toast.LENGTH_LONG).show();

                }

                // Leaves this screen before opening the list, so this screen is closed when the
                // list opens.
                onBackPressed();
                Intent myPlacesIntent = new Intent(GeoTaggingActivity.this, MyPlacesActivity.class);
                myPlacesIntent.putExtra("groupId", groupId);
                myPlacesIntent.putExtra("admin_of_group", adminOfGroup);
                startActivity(myPlacesIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure a toast with empty text is shown and the screen stays open.
                Toast.makeText(GeoTaggingActivity.this,"",Toast.LENGTH_LONG).show();

            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("placeid", placeId);
                Log.d("placeid",placeId);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        RequestManager.getInstance(this)
                .addToRequestQueue(request);
    }

    @Override
    protected synchronized void buildGoogleApiClient() {
        Log.i("GeoMYTAGgingActivity", "Building GoogleApiClient");
        // Registers this activity for connection callbacks and failures, so onConnected and
        // onConnectionFailed receive the events.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The location request must exist before buildLocationSettingsRequest runs, because that
        // method reads locationRequest2.
        createLocationRequest();
    }

    @Override
    protected void createLocationRequest() {
        locationRequest2 = new LocationRequest();
        // Asks for a fix about every 4000 ms and accepts them as often as every 2000 ms. In
        // practice onLocationChanged stops updates after the first one.
        locationRequest2.setInterval(4000L);
        locationRequest2.setFastestInterval(2000L);
        // balanced power accuracy
        locationRequest2.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    @Override
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Checks whether the device settings can satisfy exactly the request that
        // startLocationUpdates will use.
        builder.addLocationRequest(locationRequest2);
        settingsRequest2 = builder.build();
    }

    @Override
    protected void checkLocationSettings() {
        // Needs both apiClient and settingsRequest2, which is why onCreate builds them first; the
        // outcome is delivered to onResult.
        LocationServices.SettingsApi.checkLocationSettings(apiClient, settingsRequest2).setResultCallback(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       try{
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {

               com.google.android.gms.location.places.Place place = com.google.android.gms.location.places.ui.PlaceAutocomplete.getPlace(this, data);
               Log.i("GeoMYTAGgingActivity", "Place: " + place.getName());
               // Marks a picker choice so that later device fixes don't move the map away from it.
               placeSelected=true;
               // groupId is read from the intent again, overwriting any value set in onCreate with
               // the same extra.
               groupId=getIntent().getStringExtra("groupId");
               // Moves the camera, then fills the fields and stores the picked coordinates as the
               // address field's tag.
               moveCamera(place.getLatLng());
               showAddress(place.getAddress().toString(),place.getLatLng(),place.getName().toString());

            } else if (resultCode == 2) {
                // place picker reported an error
                Status status = com.google.android.gms.location.places.ui.PlaceAutocomplete.getStatus(this, data);
                Log.i("GeoMYTAGgingActivity", status.getStatusMessage());
                // After a picker error or cancel the flag is cleared, so the next device fix may
                // recentre the map again.
                placeSelected = false;

            } else if (resultCode == RESULT_CANCELED) {
                placeSelected = false;

            }
        }
   }catch(Exception e){
       // Any failure while reading the result, such as a missing place, is only logged.
       e.printStackTrace();
   }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_tagging);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Manage places");
        toolbar.setTitleTextColor(Color.WHITE);
        // These extras carry the group, the place being edited, and the admin flag that are passed
        // on to MyPlacesActivity after saving or deleting.
        groupId = getIntent().getStringExtra("groupId");
        // A missing "id" leaves placeId null, which means this screen is adding a new place.
        placeId = getIntent().getStringExtra("id");
        adminOfGroup = getIntent().getStringExtra("admin_of_group");
        Log.d("admin_of_group", adminOfGroup);
        titleField = (EditText) findViewById(R.id.edit_title);
        addressField = (EditText) findViewById(R.id.edit_address);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then showAddress and moveCamera do nothing.
        mapFragment.getMapAsync(this);
        // Builds the client and settings request only once per instance, before
        // checkLocationSettings reads them.
        if (apiClient == null){
            buildGoogleApiClient();
            buildLocationSettingsRequest();
        }
        checkLocationSettings();
        addressField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // full screen place picker
                    Intent intent = new com.google.android.gms.location.places.ui.PlaceAutocomplete.IntentBuilder(1).build(GeoTaggingActivity.this);
                    // The picked place comes back in onActivityResult under request code 1.
                    startActivityForResult(intent, 1);
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException | com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                    // Play services unavailable, the picker is not shown
                }
            }
        });


    }


   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Shows the items at positions 11 and 12 of the inflated menu, so these positions must
        // match the order of items in that menu resource.
        menu.getItem(11).setVisible(true);
        menu.getItem(12).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The separate if checks don't return early, so the superclass is still called after each
        // action.
        if (id ==android.R.id.home)
        {
            onBackPressed();
        }

        if(item.getItemId() == R.id.actionsaveplaces){
            // A null placeId means there is no stored place yet, so saving creates one instead of
            // editing.
            if (placeId==null){
                addPlace();
            }
            else
            {
                editPlace();

            }
        }
        if(item.getItemId() == R.id.action_deleteplace){
            // Deleting needs an existing place id; without one only a toast is shown.
            if (placeId==null){
                Toast.makeText(getApplicationContext(),"You dont have place",Toast.LENGTH_LONG).show();
            }
            else {
                showDeleteConfirmation();

            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing updates needs a connected client, so the call is skipped while it is
        // disconnected.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts updates after a pause only when already connected. The first start comes from
        // onConnected.
        if (apiClient.isConnected()) {
            startLocationUpdates();
        }
    }

@Override
    protected void onStart() {

        // Connects on each start. This leads to onConnected, which requests location updates.
        apiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnects on stop, so onResume after restart waits for onConnected to request updates
        // again.
        apiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void stopLocationUpdates() {
        // Removes this activity as the listener; it is called both from onPause and after the
        // first fix in onLocationChanged.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

}
