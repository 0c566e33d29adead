/*
 * Shows a group's places and reloads them from the backend each time the screen resumes, so a
 * place added or changed elsewhere appears on return. The group id and admin flag arrive as intent
 * extras and are passed unchanged to both the place map and the place editor. The screen and its
 * adapter share one list, which each response clears and refills before notifying the adapter.
 */
package com.renvodor.renvodor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.PlaceAdapter;
import com.renvodor.renvodor.model.NotificationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The places of one group. A place opens on its own map; the add button opens the place editor.
 */
public class MyPlacesActivity extends BaseActivity {

    private String groupId, adminOfGroup;
    /**
     * PlaceAdapter gets this same list object, so a refill here is what the list view shows after
     * notifyDataSetChanged, and the click listener indexes it by row position.
     */
    private ArrayList<NotificationItem> places = new ArrayList<>();
    private PlaceAdapter placeAdapter;
    private TextView noPlacesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_places);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("My Places");

        groupId = getIntent().getStringExtra("groupId");
        // getStringExtra gives null for a missing extra, and these values are forwarded to the
        // next screens as they are.
        adminOfGroup = getIntent().getStringExtra("admin_of_group");

        noPlacesText = (TextView) findViewById(R.id.tv_no_places);
        ListView placesList = (ListView) findViewById(R.id.list_places);
        placeAdapter = new PlaceAdapter(this, places);
        placesList.setAdapter(placeAdapter);

        placesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                NotificationItem place = places.get(position);
                Intent intent = new Intent(MyPlacesActivity.this, ShowPlaceActivity.class);
                // The place goes to ShowPlaceActivity as JSON text, with its id as a separate
                // extra.
                intent.putExtra("place", place.toJson());
                intent.putExtra("groupId", groupId);
                intent.putExtra("id", place.getId());
                intent.putExtra("admin_of_group", adminOfGroup);
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_add_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyPlacesActivity.this, GeoTaggingActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("admin_of_group", adminOfGroup);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume instead of onCreate makes both the first launch and every return
        // from ShowPlaceActivity or GeoTaggingActivity fetch afresh.
        loadPlaces();
    }

    /**
     * Fetches the group's places: "noplacefound", or a JSON array of places.
     */
    private void loadPlaces() {
        showProgress(true);
        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/storelocation/getplaces", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                showProgress(false);
                Log.d("MyPlacesActivity", response);
                // The list is cleared first so that a response replaces the rows instead of adding
                // to them; if parsing throws partway, the rows parsed before the error stay and
                // are shown.
                places.clear();
                try {
                    // The marker is matched as a substring anywhere in the body, and this test
                    // runs before any JSON parsing.
                    if (response.contains("noplacefound")) {
                        noPlacesText.setVisibility(View.VISIBLE);
                    } else {
                        noPlacesText.setVisibility(View.GONE);
                        JSONArray jsonArray = new JSONArray(response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each array element is turned back into text and mapped by Gson onto
                            // NotificationItem's fields.
                            places.add(new Gson().fromJson(jsonArray.getJSONObject(i).toString(), NotificationItem.class));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                placeAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list is left as it was, so the previous places stay on screen.
                showProgress(false);
                showMessage("Error occurred. Please try again.");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // These are sent as form fields of the POST; the user id is an empty string when
                // none is stored.
                params.put("userid", PrefsManager.getInstance(MyPlacesActivity.this).getId());
                params.put("groupid", groupId);
                return params;
            }
        };
        // The timeout is 20 seconds with one retry. Volley adds timeout times multiplier before
        // retrying, so the retry waits 40 seconds, and about a minute can pass before the error
        // listener runs.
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
