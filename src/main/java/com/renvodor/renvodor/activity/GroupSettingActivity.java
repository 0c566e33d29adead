/*
 * Shows four per-group settings (geotag, nearby, battery and location sharing) as check boxes,
 * loads their current values from the server when the screen opens, and posts each change back.
 * Every tap follows the same path. The handler reverts the box's automatic toggle, shows the
 * shared progress dialog and sends the wanted value in a form POST. The success listener then sets
 * the box to that value, while the error listener sets it to the opposite and shows a toast.
 * onCreate must assign activity and groupId before fetchSettings runs, because every request reads
 * them when its params are built.
 */
package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.model.NotificationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupSettingActivity extends BaseActivity {
    /**
     * Single dialog shared by the initial fetch and all four updates; it is created in onCreate
     * and is null until then, which is why show and dismiss check for null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set to this in onCreate; request params read the user id through it, so no request may be
     * built before that assignment.
     */
    private Activity activity = null;
    @BindView(R.id.switch_geoTag)
    CheckBox switch_geoTag;
    @BindView(R.id.battery_status_alert)
    CheckBox battery_status_alert;
    @BindView(R.id.switch_nearBy)
    CheckBox switch_nearBy;
    @BindView(R.id.switch_location_sharing)
    CheckBox switch_location_sharing;
    private ArrayList<NotificationItem> groups = new ArrayList<>();
    /**
     * Read from the groupId intent extra and sent as groupid in every request; it stays null when
     * the extra is missing.
     */
    private String groupId;
    private ProgressBar progressBar;
    LinearLayout addPlacesLayout;
    TextView addPlacesText;
    /**
     * Passed unchanged to MyPlacesActivity; it is read only when the groupId extra is present.
     */
    String adminOfGroup;

    /**
     * Posts the wanted battery alert value. checkBox is captured by both the params override and
     * the listeners, so the value sent and the value shown afterward always match; "" + checkBox
     * yields the string true or false.
     */
    private void updateBatteryAlert(final boolean checkBox) {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/batteryalert",
                createMyReqSuccessListener(checkBox),
                createMyReqErrorListener(checkBox)) {
            // Volley calls this when it builds the form-encoded body, not at construction, so
            // groupId and the user id are read at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("groupid", groupId);
                params.put("userid", PrefsManager.getInstance(activity).getId());
                params.put("battery_alert", "" + checkBox);
                Log.d("battery_alert", "" + checkBox);
                return params;
            }
        };
        // 40-second timeout with Volley's default retry count and backoff multiplier; a timed-out
        // POST can be sent to the server again.
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request runs asynchronously; the box keeps its pre-tap state until one of the
        // listeners fires.
        RequestManager.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Same flow as updateBatteryAlert against the nearby endpoint; the listeners numbered 1 drive
     * switch_nearBy.
     */
    private void updateNearbyAlert(final boolean checkBox) {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/nearbyalert",
                createMyReqSuccessListener1(checkBox),
                createMyReqErrorListener1(checkBox)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("groupid", groupId);
                params.put("userid", PrefsManager.getInstance(activity).getId());
                params.put("nearby_alert", "" + checkBox);
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Same flow against the geotag endpoint; the listeners numbered 2 drive switch_geoTag.
     */
    private void updateGeoTagAlert(final boolean checkBox) {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/geotagalert",
                createMyReqSuccessListener2(checkBox),
                createMyReqErrorListener2(checkBox)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("groupid", groupId);
                params.put("userid", PrefsManager.getInstance(activity).getId());
                params.put("geotag_alert", "" + checkBox);
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Same flow against the location share endpoint; the listeners numbered 3 drive
     * switch_location_sharing.
     */
    private void updateLocationShare(final boolean checkBox) {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/locationshare",
                createMyReqSuccessListener3(checkBox),
                createMyReqErrorListener3(checkBox)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("groupid", groupId);
                params.put("userid", PrefsManager.getInstance(activity).getId());
                params.put("location_share", "" + checkBox);
                Log.d("location_share", "" + checkBox);
                return params;
            }
        };
        myReq.setRetryPolicy(new DefaultRetryPolicy(
                40000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Any non-error HTTP response counts as success: the body is only logged, never parsed, and
     * the box is set to the value that was sent.
     */
    private Response.Listener<String> createMyReqSuccessListener(final boolean checkBox) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("responseeee", "" + response);
                dismissProgressDialog();
                battery_status_alert.setChecked(checkBox);
            }
        };
    }

    /**
     * Sets the box to the opposite of the value sent, which is the state it had before the tap.
     * Example: the box is unchecked, the user taps, checkBox is true, the request fails, and
     * setChecked(false) restores the unchecked box.
     */
    private Response.ErrorListener createMyReqErrorListener(final boolean checkBox) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                battery_status_alert.setChecked(!checkBox);
                showToast("Error occurred, try again.");
            }
        };
    }

    private Response.Listener<String> createMyReqSuccessListener1(final boolean checkBox) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                switch_nearBy.setChecked(checkBox);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener1(final boolean checkBox) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                switch_nearBy.setChecked(!checkBox);
                showToast("Error occurred, try again.");
            }
        };
    }

    private Response.Listener<String> createMyReqSuccessListener2(final boolean checkBox) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                switch_geoTag.setChecked(checkBox);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener2(final boolean checkBox) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                switch_geoTag.setChecked(!checkBox);
                showToast("Error occurred, try again.");
            }
        };
    }

    private Response.Listener<String> createMyReqSuccessListener3(final boolean checkBox) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                switch_location_sharing.setChecked(checkBox);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener3(final boolean checkBox) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                switch_location_sharing.setChecked(!checkBox);
                showToast("Error occurred, try again.");
            }
        };
    }

    /**
     * Loads all four values for this group and user. It is called once from onCreate without
     * showing the dialog first, so the dismiss in its listeners acts only if the dialog happens to
     * be showing.
     */
    private void fetchSettings() {
        StringRequest myReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/fetch-group-setting",
                createMyReqSuccessListener5(),
                createMyReqErrorListener5()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("groupid", groupId);
                params.put("userid", PrefsManager.getInstance(activity).getId());
                return params;
            }

            ;
        };
        // Same 40-second timeout and default retry settings as the update requests.
        myReq.setRetryPolicy(new DefaultRetryPolicy(40000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(this).addToRequestQueue(myReq);
    }

    /**
     * Applies the settings before dismissing the dialog, so the boxes already hold the server
     * values when the dialog goes away.
     */
    private Response.Listener<String> createMyReqSuccessListener5() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                logMessage(response);
                applySettings(response);
                dismissProgressDialog();
            }
        };
    }

    /**
     * On failure the boxes keep their layout defaults and only a toast is shown.
     */
    private Response.ErrorListener createMyReqErrorListener5() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showToast("Error occurred, try again.");
            }
        };
    }


    /**
     * Checks both that the dialog exists and that it is showing, because several listeners call
     * this whether or not a dialog was opened.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    private void showProgressDialog() {
        if (progressDialog != null)
            progressDialog.show();
    }

    /**
     * A CheckBox flips its own state before this handler runs, so after the toggle back
     * isChecked() is the pre-tap state and its negation is the value the user wants. Example: a
     * checked box is tapped and becomes unchecked, is toggled back to checked, and false is sent.
     */
    @OnClick(R.id.battery_status_alert)
    public void batteryStatusAlertSetting(View v) {
        // Undo the click's toggle; the box is set once the server answers
        battery_status_alert.toggle();
        showProgressDialog();
        updateBatteryAlert(!battery_status_alert.isChecked());
    }

    /**
     * Expects a JSON array whose first element holds a users object with four boolean keys. For
     * example, [{"users":{"geotag_alert":true}}] checks geoTag and unchecks the other three
     * through the false defaults. An empty array or a missing users object leaves every box
     * unchanged, and a parse error is printed with nothing changed. setChecked does not fire click
     * listeners, so applying the fetched values sends no update requests.
     */
    public void applySettings(String response) {
        try {
            JSONArray array = new JSONArray(response);
            JSONObject object = array.optJSONObject(0);
            if (object != null) {
                JSONObject users = object.optJSONObject("users");
                if (users != null) {
                    switch_geoTag.setChecked(users.optBoolean("geotag_alert", false));
                    switch_nearBy.setChecked(users.optBoolean("nearby_alert", false));
                    battery_status_alert.setChecked(users.optBoolean("battery_alert", false));
                    switch_location_sharing.setChecked(users.optBoolean("location_share", false));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same revert-then-send pattern as batteryStatusAlertSetting, for the geotag box.
     */
    @OnClick(R.id.switch_geoTag)
    public void geoTagSetting(View v) {
        switch_geoTag.toggle();
        showProgressDialog();
        updateGeoTagAlert(!switch_geoTag.isChecked());
    }

    @OnClick(R.id.switch_location_sharing)
    public void locationSharingSetting(View v) {
        switch_location_sharing.toggle();
        showProgressDialog();
        updateLocationShare(!switch_location_sharing.isChecked());
    }

    @OnClick(R.id.switch_nearBy)
    public void nearbySetting(View v) {
        switch_nearBy.toggle();
        showProgressDialog();
        updateNearbyAlert(!switch_nearBy.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_setting);
        // Binding must come before any use of the four boxes; it also wires their click handlers.
        ButterKnife.bind(this);
        activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Group Settings");
        progressBar = (ProgressBar) findViewById(R.id.progress);
        addPlacesText = findViewById(R.id.addplacestext);
        addPlacesLayout = findViewById(R.id.addplaceslayout);
        // Both extras are read only when groupId is present; otherwise groupId and adminOfGroup
        // stay null and are sent as such.
        if (getIntent().hasExtra("groupId")) {
            groupId = getIntent().getStringExtra("groupId");
            adminOfGroup = getIntent().getStringExtra("admin_of_group");
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        // Outside touches cannot close the dialog, but the back key still can, since only
        // outside-touch cancelling is turned off.
        progressDialog.setCanceledOnTouchOutside(false);
        // Forwards the same group id and admin value to MyPlacesActivity.
        addPlacesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myintent = new Intent(GroupSettingActivity.this, MyPlacesActivity.class);
                myintent.putExtra("groupId",groupId);
                myintent.putExtra("admin_of_group",adminOfGroup);
                startActivity(myintent);
            }
        });
        // Runs last so that activity, groupId and the dialog are all set before the request is
        // built.
        fetchSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() closes the screen, and the call still falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
