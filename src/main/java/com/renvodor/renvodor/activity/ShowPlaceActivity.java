/*
 * Shows one saved place as a marker on a Google Map. onCreate sets up the toolbar, copies the
 * group extras and requests the map asynchronously. onMapReady then configures the map and calls
 * drawPlace, which parses the place JSON extra, saves the raw text to preferences, adds the marker
 * and zooms to it. The edit menu action opens GeoTaggingActivity with the same extras, but only
 * for the group admin.
 */
package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.CameraZoomListener;
import com.renvodor.renvodor.Utility.CustomInfoWindowAdapter;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.model.NotificationItem;

public class ShowPlaceActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    private Activity activity;
    /**
     * 0 equals Context.MODE_PRIVATE, so only this app can read the Renvodor preferences file.
     */
    int privateMode = 0;
    /**
     * Copied from the launching intent in onCreate and drawPlace, and passed on unchanged to
     * GeoTaggingActivity when editing.
     */
    String place, groupId, id, adminOfGroup;

    /**
     * Draw place if map is ready
     */
    private void drawPlace() {
        // Runs only from onMapReady, so map is already set. Without a place extra nothing is drawn
        // or stored, and place stays null for the edit action.
        if (getIntent().hasExtra("place")) {
            place = getIntent().getStringExtra("place");

            Log.d("place", place);

            //Store place in preferences
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("place", place);
            editor.apply();

            NotificationItem notificationItem = new Gson().fromJson(place, NotificationItem.class);
            // latlong must hold at least two comma-separated numbers, latitude first.
            // "12.97,77.59" splits into "12.97" and "77.59" and gives LatLng(12.97, 77.59).
            // parseDouble trims spaces, so "12.97, 77.59" also works. Fewer parts or non-numbers
            // throw.
            String[] latLong = notificationItem.getLatLong().split(",");
            LatLng latLng = new LatLng(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));

            if (map != null) {
                // The title becomes the marker title and the name its snippet, both shown by the
                // CustomInfoWindowAdapter set in onMapReady.
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(notificationItem.getTitle()).snippet(notificationItem.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_icon));
                map.addMarker(markerOptions).showInfoWindow();
                // Animates from the current camera to zoom level 14, centred on the place.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Clears markers left from earlier map state. The adapter and listener are set before
        // drawPlace so the info window it opens uses them.
        this.map.clear();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
        this.map.setOnCameraChangeListener(new CameraZoomListener(this.map));
        drawPlace();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_place);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;
        toolbar.setTitle("My Place");
        toolbar.setTitleTextColor(Color.WHITE);

        groupId = getIntent().getStringExtra("groupId");
        id = getIntent().getStringExtra("id");
        adminOfGroup = getIntent().getStringExtra("admin_of_group");

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Makes the fourth item of the main menu visible on this screen. The menu needs at least
        // four items or getItem throws.
        menu.getItem(3).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back, but the method carries on, so super still receives the item.
        if (item.getItemId() == android.R.id.home) onBackPressed();

        if (item.getItemId() == R.id.action_edit_places) {

            // Compares the stored user id with the group admin, ignoring case. A missing
            // admin_of_group extra makes equalsIgnoreCase false, so the user only sees the toast.
            if(!PrefsManager.getInstance(activity).getId().equalsIgnoreCase(adminOfGroup)){
                Toast.makeText(getApplicationContext(),"Only Group Admin can Edit Places",Toast.LENGTH_LONG).show();
            }else{

                Intent intent = new Intent(this, GeoTaggingActivity.class);
                intent.putExtra("place", place);
                intent.putExtra("groupId", groupId);
                intent.putExtra("id", id);
                intent.putExtra("admin_of_group", adminOfGroup);
                startActivity(intent);
            }
        }


        return super.onOptionsItemSelected(item);
    }
}
