/*
 * Fetches the current user's panic contacts from the server and shows them in a list, and offers a
 * button that opens Activity_panicalert. The POST body carries the phone number kept in
 * PrefsManager. The reply is parsed as a JSON array into PanicContact objects in a shared list,
 * which a PanicAdapter then displays. Loading runs in onCreate and again in every onResume.
 */
package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.PanicAdapter;
import com.renvodor.renvodor.model.PanicContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_addcontact extends BaseActivity {
    Button addButton;
    PanicAdapter adapter;
    Context context;
    RecyclerView contactList;
    private Activity activity;
    /**
     * Shared by every load: each response refills this same list, and each new adapter is built
     * over it.
     */
    ArrayList<PanicContact> panicContacts = new ArrayList<>();

    /**
     * Expects the reply to be a JSON array of objects, each with a required mobile and an optional
     * name.
     */
    public void loadPanicContacts() {
        showProgress(true);
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/login/get-panic-contacts", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                showProgress(false);
                // Cleared before parsing so a reload replaces the entries rather than appending;
                // two replies of three contacts each still leave three.
                panicContacts.clear();
                Log.d("ksdhfsjkdhsfdjl", response);
                try {
                    JSONArray jsonarray = new JSONArray(response);
                    for (int i = 0; i < jsonarray.length(); i++) {
                        JSONObject jsonobject = jsonarray.getJSONObject(i);
                        Log.d("iiii", String.valueOf(i));
                        PanicContact contact = new PanicContact();
                        Log.d("panicarraylist", String.valueOf(panicContacts));
                        // A missing name becomes an empty string through optString, but a missing
                        // mobile makes getString throw, which ends the loop; contacts parsed
                        // before that stay in the list.
                        contact.setName(jsonobject.optString("name"));
                        contact.setMobile(jsonobject.getString("mobile"));
                        panicContacts.add(contact);
                        // For an empty array this body never runs, so no new adapter or layout
                        // manager is attached during that load.
                        adapter = new PanicAdapter(context,R.layout.custompanic,panicContacts);

                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);

                        contactList.setLayoutManager(mLayoutManager);
                        contactList.setHasFixedSize(true);
                        contactList.setAdapter(adapter);
                    }
                } catch ( JSONException e ) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress indicator; the list keeps whatever it
                // held before.
                showProgress(false);

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The phone number is read from PrefsManager when the request builds its body, not
                // when loadPanicContacts is called.
                params.put("phone", PrefsManager.getInstance(activity).getPhone());
                Log.d("phone123456", PrefsManager.getInstance(activity).getPhone());

                return params;
            }
        };

        // Queued through the RequestManager singleton; the listeners above run later, after this
        // method has returned.
        RequestManager.getInstance(this).addToRequestQueue(request);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addcontact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;
        // Both fields point to this instance and are read later by the request callbacks and by
        // getParams.
        activity = this;

        addButton = (Button)findViewById(R.id.btnaddnumber);
        contactList = (RecyclerView)findViewById(R.id.list_paniccontacts);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_addcontact.this, Activity_panicalert.class);
                startActivity(intent);
            }
        });
        loadPanicContacts();
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, and again whenever this screen returns to the
        // foreground, such as after the activity started by the button closes.
        loadPanicContacts();
        super.onResume();

    }

}
