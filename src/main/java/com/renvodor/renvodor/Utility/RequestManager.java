/*
 * Process-wide holder of one Volley RequestQueue, plus a contact-name lookup and two form POSTs to
 * the app's server. getInstance creates the single instance on first use. The queue is built from
 * the application context, but the context from that first call is kept in a static field and
 * later used by getContactName. Every request passes through addToRequestQueue, and URLs are built
 * from endpoints.getBaseUrl().
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {

    JSONObject jsonData = new JSONObject();
    private static RequestManager instance;
    private RequestQueue requestQueue;
    private static Context appContext;
    SmsHelper endpoints = new SmsHelper();

    private RequestManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * synchronized ensures concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Spaces and Unicode punctuation are stripped first (\p{P} covers '-', '(' and ')' but not
     * '+'), then a leading +91 or a single leading 0 is dropped; e.g. "+91 98-7654" becomes
     * "987654". Returns the display name of the first matching contact, or null when nothing
     * matches or the query returns no cursor. The contacts query needs the READ_CONTACTS
     * permission.
     */
    public String getContactName(String phoneNumber) {
        String numberPlain = phoneNumber.replaceAll(" ","");
        String numberWithoutPunctuation = numberPlain.replaceAll("\\p{P}","");
        String contactNumber;
        if (numberWithoutPunctuation.startsWith("+91")){
            contactNumber = numberWithoutPunctuation.substring(3);
        }else if (numberWithoutPunctuation.startsWith("0")){
            contactNumber = numberWithoutPunctuation.substring(1);
        }else{
            contactNumber = numberWithoutPunctuation;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(contactNumber));
        Cursor cursor = appContext.getContentResolver().query(uri,
                new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

        if (cursor == null) {
            return null;
        } else {
            String name = null;
            // Only the first row is used when several contacts share the number.
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                name = cursor.getString(nameIndex);
            }

            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }

            return name;
        }
    }

    /**
     * Adds the specified request to the queue using the default retry policy.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // Overwrites any retry policy already set on req with AppHelper.defaultRetryPolicy.
        req.setRetryPolicy(AppHelper.defaultRetryPolicy);
        getRequestQueue().add(req);
    }

    /**
     * POSTs the push token and the stored user id to /login/insert-token as form fields. On
     * success a local broadcast with action "RegistrationTokenSent" notifies receivers inside this
     * app; an error is only logged and sends no broadcast.
     */
    public void sendRegistrationToken(final String token, final Context context) {

        Log.e("ContentValues", "sendRegistrationToServer");
        StringRequest request = new StringRequest(Request.Method.POST, endpoints.getBaseUrl() + "/login/insert-token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("this is response",""+"this is response"+response);
                Intent registrationSent = new Intent("RegistrationTokenSent");
                LocalBroadcastManager.getInstance(context).sendBroadcast(registrationSent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("this is error",""+"this is error");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("userid", PrefsManager.getInstance(context).getId());
                return params;
            }

        }
                ;
        request.setRetryPolicy(new DefaultRetryPolicy(60000,1,1.0F));
        addToRequestQueue(request);
    }

    /**
     * Sends the nine values as form fields to /notification/add, with parameters serialized by
     * JSONArray.toString. The response and any error are only logged, so the caller gets no result
     * back.
     */
    public void sendNotification(final String userid, final String title, final String message, final String notificationID, final String seenstatus, final String dateTime, final String messageCount, final String groupOrChatId, final JSONArray parameters){

        String url = endpoints.getBaseUrl() + "/notification/add";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("notificationResponse", response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("errorVolley", "" + error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("title", title);
                params.put("message", message);
                params.put("notificationid", notificationID);
                params.put("seenstatus", seenstatus);
                params.put("datetime", dateTime);
                params.put("userid", userid);
                params.put("messagecount", messageCount);
                params.put("grouporchatid", groupOrChatId);
                params.put("parameters",parameters.toString());
                return params;
            }
        };
        addToRequestQueue(request);

    }


}
