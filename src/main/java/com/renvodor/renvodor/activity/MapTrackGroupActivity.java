/*
 * Shows the members of one group on a Google Map, with a bottom-sheet list for choosing whose
 * markers appear, and optionally the group's saved places on top. The group id, admin flag and
 * name come from the launching Intent; once the map is ready, loadGroupMembers posts to the
 * server, rebuilds the list adapter from the accepted members and calls drawMarkers. drawMarkers
 * clears the whole map, places one marker per selected member and moves the camera at most once
 * per shouldZoom reset. loadPlaces adds place markers without clearing, so every path that redraws
 * members calls it afterwards when the places checkbox is ticked. A Timer started in onResume and
 * cancelled in onPause reloads the members every 45 seconds.
 */
package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renvodor.renvodor.Fragments.SettingsFragment;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.CameraZoomListener;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.TrackingAdapter;
import com.renvodor.renvodor.model.Contact;
import com.renvodor.renvodor.model.NotificationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;

/**
 * Registered as the map-ready callback through getMapAsync in onCreate and as the map-click
 * listener in onMapReady.
 */
public class MapTrackGroupActivity extends BaseActivity implements GoogleMap.OnMapClickListener,OnMapReadyCallback {
    SupportMapFragment mapFragment;
    Location currentLocation;
    int pendingCount = 0;
    Location lastKnownLocation;
    String placeTitle, placeName;
    private String placeLatLong;
    double placeLatitude, placeLongitude;
    private Activity activity;
    boolean pendingLoad = false;
    boolean noPlacesFound = true;
    String lastLocation;

    /**
     * Overwritten for every accepted member while parsing, so after a load they hold the
     * coordinates of the last accepted member in server order, before sorting; drawMarkers centres
     * its widest-spread case there.
     */
    double userLatitude;
    double userLongitude;
    private TrackingAdapter userAdapter;
    /**
     * Degrees from 0 to 359 from the previous to the current location, set by onLocationChanged;
     * bearingValue holds computeBearing's last result.
     */
    Integer bearing = 0;
    Integer bearingValue = 0;
    Location previousLocation;
    private ArrayList<LatLng> polygonPoints = new ArrayList<>();
    private boolean showPermissionDialog = false;
    @BindView(R.id.parent_layout)
    CoordinatorLayout parent_layout;
    protected Boolean mapEnabled;
    protected String emptyText;
    CheckBox selectedPlacesCheckBox;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;

    /**
     * Cleared and refilled by each member response and passed to a new TrackingAdapter, so the
     * adapter is built over this same list instance.
     */
    private ArrayList<Contact> groupMembers = new ArrayList<>();

    /**
     * Gates only showing the spinner when a request starts; every response path hides it
     * regardless.
     */
    private boolean showProgress = true;


    /**
     * Non-null only between startRefreshTimer and stopRefreshTimer.
     */
    private Timer refreshTimer;

    double latitude;
    double longitude;
    GoogleMap googleMap;
    String userName;

    private String groupId;
    private String adminOfGroup;
    private String groupName;
    private String users;
    private SwitchCompat toggleSwitch;
    private ProgressBar progressBar;
    private BottomSheetBehavior bottomSheetBehavior;
    private ListView listView;
    private Context context;
    TextView placeNameView;
    private ArrayList<NotificationItem> places = new ArrayList<>();
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * True means the camera must stay put: drawMarkers moves the camera only while this is false
     * and sets it to true after trying, so only the first draw and draws after the all-members
     * switch flips reposition the view.
     */
    boolean shouldZoom = false;

    @Override
    public void onBackPressed() {
        // An expanded sheet is collapsed first; only a second back press leaves the activity.
        if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_track_group);

        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View bottomSheet = findViewById(R.id.bottom_sheet1);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight( AppHelper.dpToPx(this, 70) );
        bottomSheetBehavior.setState(-1);

        context = this;
        activity = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once here, so the later checks against networkInfo see the connection state at
        // creation, while isNetworkAvailable queries the system again on each call.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        users = getIntent().getStringExtra("users");

        placeNameView = (TextView) findViewById(R.id.tv_placename);
        selectedPlacesCheckBox = (CheckBox) findViewById(R.id.checkedselectedplaces);

        mapEnabled = true;
        groupId = getIntent().getStringExtra("groupId");
        adminOfGroup = getIntent().getStringExtra("admin_of_group");
        groupName = getIntent().getStringExtra("group_name");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(groupName);
        emptyText = "";

        lastKnownLocation = new Location(String.valueOf(context));
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // googleMap stays null until onMapReady runs asynchronously, and that callback starts the
        // first member load.
        mapFragment.getMapAsync(this);

        listView = (ListView)findViewById(R.id.listview);
        toggleSwitch = (SwitchCompat)findViewById(R.id.btn_switch);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("ONITEMCLICK", "ONITEMCLICK  ONITEMCLICK ");
                // Toggling one row changes the adapter's selection and the map is rebuilt from
                // scratch; because drawMarkers clears every marker, places are reloaded afterwards
                // when their checkbox is ticked.
                userAdapter.toggleSelection(position);
                drawMarkers();
                if (selectedPlacesCheckBox.isChecked()) {
                    Log.d("sahjlhl","jshjdfhd");
                    loadPlaces();
                }
            }
        });

        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The adapter exists only after the first successful member load, so flips before
                // that are ignored. Resetting shouldZoom lets this redraw refit the camera to the
                // new selection.
                if(userAdapter != null){
                    userAdapter.setAllSelected(isChecked);
                    shouldZoom = false;
                    Log.d("fjhfdsjhdh","jdsfhjdfs");
                    drawMarkers();
                    if (selectedPlacesCheckBox.isChecked()) {
                        Log.d("sahjlhl","jshjdfhd");
                        loadPlaces();
                    }
                }
            }
        });

        selectedPlacesCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the box has just become checked, control falls through to loadPlaces at the
                // end; when it has become unchecked, the redraw clears the place markers and the
                // early return skips loading.
                if (selectedPlacesCheckBox.isChecked()) {
                    Log.d("dgdsg",""+selectedPlacesCheckBox.isChecked());
                } else {
                    drawMarkers();
                    if (selectedPlacesCheckBox.isChecked()) {
                        Log.d("sahjlhl","jshjdfhd");
                        if (networkInfo != null && networkInfo.isConnected()) {
                            loadPlaces();
                        } else {
                            Toast.makeText(MapTrackGroupActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        }
                    }
                    return;
                }
                loadPlaces();
            }
        });

        bottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between collapsed and expanded; any state other than collapsed ends
                // collapsed.
                bottomSheetBehavior.setState((bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)?
                        BottomSheetBehavior.STATE_EXPANDED: BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }


    /**
     * GoogleMap has been initialised
     *
     * @param map Google Map
     */
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d("MapTrackGroupActivity", "onMapReady Called");

        googleMap = map;
        // Member markers open a per-user screen; see markerClickListener.
        googleMap.setOnMarkerClickListener(markerClickListener);
        googleMap.setOnMapClickListener(MapTrackGroupActivity.this);
        // Set the map type to normal.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setOnCameraChangeListener(new CameraZoomListener(googleMap));

        // Members and places are requested independently. Since drawMarkers clears the map when
        // the member response arrives, place markers added earlier would vanish, which is why the
        // member response also reloads places when the box is ticked.
        if (networkInfo != null && networkInfo.isConnected()) {
            loadGroupMembers();
        } else {
            Toast.makeText(MapTrackGroupActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
        if(selectedPlacesCheckBox.isChecked()){
            Log.d("dgdsg",""+selectedPlacesCheckBox.isChecked());
            if (networkInfo != null && networkInfo.isConnected()) {
                loadPlaces();
            } else {
                Toast.makeText(MapTrackGroupActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Counts a network that is still connecting as available, and checks the current state rather
     * than the one cached in onCreate.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Computes the initial great-circle bearing from l1 to l2 in whole degrees clockwise from
     * north, converting degrees to radians by multiplying by 3.14159 and dividing by 180. Example:
     * from (0,0) to (0,1), dLon is positive and both latitudes are zero, so y = sin(dLon) and x =
     * 0, atan2 gives π/2, and the result is 90 (east).
     */
    private Integer computeBearing(Location l1, Location l2) {
        bearingValue = 0;
        double lat1 = 3.14159 * l1.getLatitude() / 180.0;
        double lon1 = 3.14159 * l1.getLongitude() / 180.0;
        double lat2 = 3.14159 * l2.getLatitude() / 180.0;
        double lon2 = 3.14159 * l2.getLongitude() / 180.0;
        double dLon = lon2 - lon1;
        double y = sin(dLon) * cos(lat2);
        double x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2)
                * cos(dLon);
        double bearing = atan2(y, x);
        try {
            // atan2 returns a value from −π to π, so adding 360 and taking the remainder maps, for
            // example, −90 to 270; the int cast then truncates, so 89.7 becomes 89.
            bearing = (toDegrees(bearing) + 360) % 360;
            Log.d("bearing", "" + bearing);
            bearingValue = (int) bearing;
            Log.d("bearing111", "" + bearingValue);
        } catch (ArithmeticException e) {

        }
        return bearingValue;
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must choose:
     * OK opens the system location-source settings and No only closes it.
     */
    private void showLocationDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.app_permission_notice)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialogInterface.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Keeps the last two fixes; on the first fix there is no predecessor, so bearing stays at its
     * previous value until a second fix arrives.
     */
    @Override
    public void onLocationChanged(Location location) {
        previousLocation = currentLocation;
        currentLocation = location;
        Log.d("currentlocationnnn", "" + currentLocation);
        Log.d("previouslocationnnnn", "" + previousLocation);
        try {
            if (previousLocation != null)
                bearing = computeBearing(previousLocation, currentLocation);
        } catch (ArithmeticException e) {

        }
    }


    /**
     * Create polygon on given points
     **/

    private void createPolygon() {
        // Draws a geodesic polygon tagged "alpha" from the accumulated points when there is at
        // least one. The list is cleared either way, so the next polygon starts empty. A later
        // drawMarkers call clears the map and removes the polygon.
        log(polygonPoints.toString());

        if (polygonPoints != null && polygonPoints.size() > 0) {
            com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions().geodesic(true)
                    .addAll(polygonPoints);
            googleMap.addPolygon(polygonOptions).setTag("alpha");
        }
        polygonPoints.clear();
    }


    /**
     * Only member markers carry a Contact tag, set in drawMarkers; place markers have none and so
     * never navigate. Returning false keeps the map's default marker handling, such as showing the
     * info window.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
            if (marker.getTag() != null) {
                Contact contact = (Contact) marker.getTag();

                Intent intent = new Intent(context, MapTrackUserActivity.class);
                intent.putExtra("PhoneNumber", contact.getPhone());
                intent.putExtra("UserName", contact.getName());
                intent.putExtra("userId", contact.getUserId());
                intent.putExtra("isGroup", true);
                startActivity(intent);
            }

            return false;
        }
    };

    /**
     * Needs both userAdapter and googleMap to be set. Members whose latitude or longitude is
     * exactly 0 get no marker; a server value of "null" is turned into 0 while parsing, so those
     * members are skipped here. The signed-in user gets the u_location icon with no text, and
     * everyone else gets location_icon showing the first letter of their name, or "?" when the
     * name is empty.
     */
    private void drawMarkers() {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng latLng, firstLatLng = null;
        ArrayList<Contact> selectedContacts = userAdapter.getSelected();
        googleMap.clear();
        boolean closeEnough = true;
        for (Contact contact : selectedContacts) {
            latitude = Double.parseDouble(contact.getLatitude());
            longitude = Double.parseDouble(contact.getLongitude());
            if (latitude != 0 && longitude != 0) {
                latLng = new LatLng(latitude, longitude);
                com.google.android.gms.maps.model.Marker userMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng));
                if (firstLatLng == null) {
                    firstLatLng = latLng;
                }
                // Each marker is compared only with the first one placed: markers 0.3 and 0.4
                // miles away on opposite sides of the first still count as close enough, even
                // though they are 0.7 miles apart.
                if ( AppHelper.distanceMiles(firstLatLng.latitude, firstLatLng.longitude, latLng.latitude, latLng.longitude) > .5) {
                    closeEnough = false;
                }

                if (contact.getUserId().equalsIgnoreCase(PrefsManager.getInstance(this).getId())) {
                    userMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(AppHelper
                            .drawTextOnBitmap(this, "", R.drawable.u_location)));

                } else {
                    userMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(AppHelper
                            .drawTextOnBitmap(this, TextUtils.isEmpty(contact.getName()) ? "?"
                                    : contact.getName().substring(0, 1), R.drawable.location_icon)));
                }
                boundsBuilder.include(latLng);

                userMarker.setTag(contact);
            }
        }
        Log.d("shouldZoom", "" + shouldZoom);
        // Three camera cases. When every marker is within half a mile of the first, the view
        // centres on the bounds at zoom 13. When markers are spread out but the horizontal span is
        // under 5000 miles and the vertical span under 7000 (both measured from the southwest
        // corner), the bounds are fitted with 100 dp padding, as for two cities 300 miles apart.
        // Wider spreads go to zoom 1. If no selected member had usable coordinates, build() throws
        // IllegalStateException; the exception is caught and shouldZoom stays false, so the next
        // draw tries again.
        if (selectedContacts.size() > 0 && !shouldZoom) {
            try {
                float zoomLevel = 1.0f;
                if(!closeEnough && !shouldZoom) {
                    LatLngBounds latLngBounds = boundsBuilder.build();
                    CameraPosition cameraPosition;
                    Log.d("latLngBounds",""+latLngBounds);
                    Log.d("1111111", latLngBounds.southwest + "");
                    double lat1 = latLngBounds.southwest.latitude;
                    double lon1 = latLngBounds.southwest.longitude;
                    double lat2 = latLngBounds.northeast.latitude;
                    double lon2 = latLngBounds.northeast.longitude;
                    Log.d("lat111","" +lat1);
                    Log.d("lon1111",""+lon1);
                    Log.d("lat2222",""+lat2);
                    Log.d("lon2",""+lon2);
                    Double Vdistance = AppHelper.distanceMiles(lat1, lon1, lat2, lon1);
                    Double Hdistance = AppHelper.distanceMiles(lat1, lon1, lat1, lon2);
                    Log.d("Hdistance",""+Hdistance);
                    Log.d("Vdistance",""+Vdistance);
                    if (!(Hdistance >= 5000) && !(Vdistance >= 7000)) {
                        com.google.android.gms.maps.CameraUpdate move = CameraUpdateFactory.newLatLngBounds(latLngBounds, AppHelper.dpToPx(this, 100));
                        Log.d("lattlngboumds", String.valueOf(latLngBounds.southwest));
                        Log.d("latLngBounds.southwest",""+latLngBounds.southwest);
                        googleMap.moveCamera(move);
                    } else {
                        // Both moves run in order, so the view ends on userLatitude/userLongitude
                        // at zoom 1 rather than on the bounds centre.
                        cameraPosition = new CameraPosition.Builder().target(boundsBuilder.build().getCenter()).build();
                        Log.d("bearingdfddfdf", "" + bearingValue);
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLatitude,
                                userLongitude), zoomLevel));
                    }
                    Log.d("bearingdfddfdf","firstcondition");
                }
                else if(closeEnough && !shouldZoom){
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(boundsBuilder.build().getCenter()).zoom(13.0F).build();
                    Log.d("bearingdfddfdf", "" + bearingValue);
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

                // Set after any of the camera cases, so later reloads, including the 45-second
                // timer, leave the user's pan and zoom alone.
                shouldZoom = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load all members of group
     **/

    private void loadGroupMembers() {
        // Called from the UI thread and from the refresh timer's thread; Volley delivers the
        // listener callbacks on the main thread, so the response handler can update views
        // directly.
        if (showProgress) {
            showProgress(true);
        }

        String url = SmsHelper.getBaseUrl() + "/get-group-detail";
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("group maemberresponse", response);
                showProgress(false);
                log(response);
                try {
                    groupMembers.clear();
                    JSONObject resp = new JSONObject(response);
                    // When result is false or absent, nothing after the clear runs, so the adapter
                    // is not rebuilt and the map is not redrawn.
                    boolean result = resp.optBoolean("result", false);
                    if (result) {

                        JSONArray array = resp.getJSONObject("data").getJSONArray("users");
                        Contact contact;
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject users = array.getJSONObject(i);
                            contact = new Contact();
                            // A missing status counts as declined; only members who accepted are
                            // listed and mapped.
                            String status = users.optString("status", "decline");
                            if (status.equalsIgnoreCase("accept")) {
                                String id = users.optString("userId", "");
                                contact.setUserId(id);
                                // The server may send the literal text "null"; it becomes "0.0" so
                                // parseDouble succeeds, and drawMarkers then skips the member
                                // because of its zero test.
                                String latitude = users.optString("curr_latitude", "0").equalsIgnoreCase("null") ? "0.0" : users.optString("curr_latitude", "0");
                                contact.setLatitude(latitude);
                                String longitude = users.optString("curr_longitude", "0").equalsIgnoreCase("null") ? "0.0" : users.optString("curr_longitude", "0");
                                contact.setLongitude(longitude);
                                userName = users.optString("username", "");
                                userLatitude = Double.parseDouble(latitude);
                                userLongitude = Double.parseDouble(longitude);

                                Log.d("curr_latitude", "" + userLatitude);
                                Log.d("curr_longitude", "" + userLongitude);

                                String mobileNumber = users.optString("userphone", "");
                                String lastseen = users.optString("lastseen", "0").equalsIgnoreCase("null") ? "0" : users.optString("lastseen", "0");
                                contact.setLastSeen(lastseen);
                                String last_location = users.optString("last_location", "").equalsIgnoreCase("null") ? "" : users.optString("last_location", "");
                                contact.setLastLocation(last_location);
                                lastLocation = users.optString("last_location");
                                Log.d("last_location", lastLocation);
                                // A name stored for this phone number in RequestManager takes
                                // precedence over the server's username.
                                if(RequestManager.getInstance(MapTrackGroupActivity.this).getContactName(mobileNumber) != null){
                                    userName = RequestManager.getInstance(MapTrackGroupActivity.this).getContactName(mobileNumber);
                                }
                                Log.e("Name  ", "Name  " + userName);
                                contact.setName(userName);
                                contact.setPhone(mobileNumber);
                                groupMembers.add(contact);
                            }
                        }
                        // Sorts case-insensitively by the name set above. userName is never null
                        // at this point, because optString falls back to an empty string and the
                        // lookup is used only when it is non-null.
                        Collections.sort(groupMembers, new Comparator() {
                            @Override
                            public int compare(Object p1, Object p2) {
                                return compareByName((Contact) p1, (Contact) p2);
                            }

                            public int compareByName(Contact user1, Contact user2) {
                                return user1.getName().toLowerCase().compareTo(user2.getName()
                                        .toLowerCase());
                            }
                        });

                        // A new adapter is built on each load, so previous row selections are
                        // dropped and everyone is selected again. setChecked(true) fires the
                        // switch listener only if the switch was off; in that case the listener
                        // selects all on the new adapter, resets shouldZoom and redraws with a
                        // camera move, and the redraw below then leaves the camera alone.
                        userAdapter = new TrackingAdapter(context, groupMembers);
                        listView.setAdapter(userAdapter);

                        toggleSwitch.setChecked(true);
                        userAdapter.setAllSelected(true);
                        drawMarkers();

                        if (selectedPlacesCheckBox.isChecked()) {
                            Log.d("sahjlhl","jshjdfhd");
                            loadPlaces();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                showProgress(false);
            }
        }) {
            // Volley calls this when it builds the POST body, which happens when the request is
            // sent, not when it is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("groupId", groupId);
                params.put("admin_of_group", adminOfGroup);
                Log.d("groupId", groupId);
                Log.d("admin_of_group", adminOfGroup);
                return params;
            }

        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Show Place From restApi
     * **/
    private void loadPlaces() {
        // Fetches the group's saved places for the signed-in user and adds one marker per place on
        // top of the current map, without clearing it.
        if (showProgress) {
            showProgress(true);
        }
        String url = SmsHelper.getBaseUrl() + "/storelocation/getplaces";

        com.android.volley.toolbox.StringRequest strRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgress(false);
                Log.d("dsmggfdfhf", response);
                try {

                    // A body containing "noplacefound" means there are no places. Otherwise the
                    // body must be a JSON array of objects with place_title, place_name and
                    // latlong written as "lat,lng"; for example, "10.0,20.0" gives latitude 10.0
                    // and longitude 20.0.
                    if (response.contains("noplacefound")) {
                        noPlacesFound = true;
                    } else {
                        noPlacesFound = false;
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            NotificationItem listItem = new NotificationItem();
                            listItem.setTitle(jsonObject1.getString("place_title"));
                            placeTitle = jsonObject1.getString("place_title");
                            listItem.setName(jsonObject1.getString("place_name"));
                            placeName = jsonObject1.getString("place_name");
                            listItem.setLatLong(jsonObject1.getString("latlong"));
                            placeLatLong = jsonObject1.getString("latlong");
                            // The place fields pass values to addPlaceMarker, which reads them
                            // instead of taking arguments. A number that fails to parse leaves the
                            // previous place's value in the field. A latlong without a comma
                            // throws out of the loop to the outer catch, so no markers are added
                            // for the remaining places.
                            String latlong = placeLatLong;
                            String[] arrayLatlong = latlong.split(",");
                            String latitude = arrayLatlong[0];
                            String longitude = arrayLatlong[1];
                            try {
                                placeLatitude = Double.parseDouble(latitude);
                                placeLongitude = Double.parseDouble(longitude);
                            } catch (NumberFormatException e) {
                            }
                            addPlaceMarker();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                showProgress(false);
                log("error  " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String userid = PrefsManager.getInstance(activity).getId();
                params.put("userid", userid);
                params.put("groupid", groupId);
                Log.d("groupid", groupId);
                return params;
            }
        };

        // 20-second timeout and one retry; the backoff multiplier of 1.0 gives the retry the same
        // timeout.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        RequestManager.getInstance(this).addToRequestQueue(strRequest);
    }

    /**
     * Add Place Add Marker on google map
     * **/
    private void addPlaceMarker() {
        NotificationItem places = new NotificationItem();
        LatLng latLng = new LatLng(placeLatitude, placeLongitude);
        googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).title(placeTitle)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_map_icon)).snippet(placeName));

    }


    @Override
    public void showProgress(final boolean show) {

        // Posts to the main looper so callers on any thread, including the timer thread that runs
        // loadGroupMembers, never touch the progress bar off the UI thread.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.bringToFront();
                } else {
                    progressBar.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Refresh Timer
     */
    protected void startRefreshTimer() {
        // The first run is immediate (delay 0), then runs repeat every 45 seconds at a fixed rate.
        // Each run only enqueues a Volley request, so the timer thread does no network work
        // itself.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadGroupMembers();
            }
        }, 0, 45 * 1000);
    }

    public void stopRefreshTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and onResume builds
        // a new one; the null check makes repeated calls harmless.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_tracking_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        // Each case handles one toolbar item; the toolbar's up arrow reuses the back-press logic,
        // so an expanded sheet collapses before the activity closes.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_chat:
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("groupid", groupId);
                intent.putExtra("admin_of_group", adminOfGroup);
                startActivity(intent);
                break;
            case R.id.action_create_polygon:
                createPolygon();
                break;
            case R.id.action_refresh:

                // The spinner is forced on, and shouldZoom is set so the reload redraws markers
                // without moving the camera. Members are gated by a fresh connectivity check,
                // places by the state captured in onCreate.
                showProgress = true;
                shouldZoom = true;
                if (isNetworkAvailable()) {
                    loadGroupMembers();
                } else {
                    Toast.makeText(MapTrackGroupActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
                if (selectedPlacesCheckBox.isChecked()) {
                    if (networkInfo != null && networkInfo.isConnected()) {
                        loadPlaces();
                    } else {
                        Toast.makeText(MapTrackGroupActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case R.id.actionsettings:
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Shows SettingsFragment in frame_container and adds it to the back stack, so back
                // removes it before leaving the map.
                fragmentTransaction.replace(R.id.frame_container, new SettingsFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.action_showplaces:
                Intent intentplace = new Intent(this, MyPlacesActivity.class);
                intentplace.putExtra("groupId", groupId);
                intentplace.putExtra("admin_of_group", adminOfGroup);
                startActivity(intentplace);
                break;
        }
        // Handled items still go on to the superclass, and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting in onResume keep periodic reloads limited to the time the
        // activity is in the foreground.
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The immediate first timer run means every resume reloads the members right away.
        startRefreshTimer();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The flag is cleared after showing, so the dialog appears once rather than on every
        // resume; waiting for onResumeFragments means the dialog is shown only after fragments
        // have resumed.
        if (showPermissionDialog) {
            showLocationDialog();
            showPermissionDialog = false;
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

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runs after the superclass handling and only asks the VM to collect garbage.
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }
}
