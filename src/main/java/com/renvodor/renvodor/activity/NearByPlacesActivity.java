/*
 * Waits for the first location fix delivered to onLocationChanged, stops further updates and sends
 * one nearby search for a 1000-metre radius around that fix to Google's Places web API.
 * PlacesJsonParser turns the JSON reply into maps whose "place_name" and "vicinity" entries fill
 * the two text lines of each row. Location updates, showProgress and showMessage are inherited
 * from BaseActivity.
 */
package com.renvodor.renvodor.activity;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PlacesJsonParser;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places near the device's location, from Google's nearby search, as a list of names and
 * vicinities.
 */
public class NearByPlacesActivity extends BaseActivity {

    private ListView placesList;
    private TextView noPlacesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_by_places);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nearby Places");

        placesList = (ListView) findViewById(R.id.list_places);
        noPlacesText = (TextView) findViewById(R.id.tv_no_places);
    }

    /**
     * The first fix after connecting: search around it.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Updates stop before the search so that later fixes do not each start another request.
        stopLocationUpdates();
        loadNearbyPlaces(location);
    }

    private void loadNearbyPlaces(Location location) {
        showProgress(true);
        // The query is built from the raw doubles, e.g. "location=10.5,20.25&radius=1000", and is
        // also handed to PlacesJsonParser.
        final String query = "location=" + location.getLatitude() + "," + location.getLongitude() + "&radius=1000";
        String url = SmsHelper.getMapsApiUrl() + "/maps/api/place/nearbysearch/json?" + query + "&key=YOUR_GOOGLE_API_KEY";

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgress(false);
                Log.d("NearByPlacesActivity", response);
                try {
                    // If the reply is not valid JSON, the list gets no adapter and the progress
                    // indicator is already hidden.
                    List<HashMap<String, String>> places = new PlacesJsonParser(query).parseResults(new JSONObject(response));
                    // SimpleAdapter binds each map's "place_name" to text1 and "vicinity" to text2
                    // of the built-in two-line row; a missing key shows as blank text.
                    placesList.setAdapter(new SimpleAdapter(NearByPlacesActivity.this, places, android.R.layout.simple_list_item_2,
                            new String[]{"place_name", "vicinity"}, new int[]{android.R.id.text1, android.R.id.text2}));
                    if (places.isEmpty()) {
                        // With no results the text view stays visible with this message; with any
                        // result it is hidden instead.
                        noPlacesText.setText("No places found");
                    } else {
                        noPlacesText.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showMessage("Error occurred. Please try again.");
            }
        });
        // The timeout is 20 seconds with one retry, and Volley grows the retry's timeout to 40
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
