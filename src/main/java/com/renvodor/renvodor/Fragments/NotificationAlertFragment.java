/*
 * Shows the signed-in user's notifications from the server in a swipeable list and acts on a
 * tapped entry according to its type string. The list is loaded when the view is created. Delete,
 * refresh and most successful server actions call closeFragment, which rebuilds the view and so
 * reloads the list. A tap on an unseen entry first posts a seen-status update and then calls
 * handleNotification. That method opens a direct chat after a contact check for type "0", opens
 * group chat after a membership check for type "2", and for type "5" shows a dialog to grant
 * tracking, either open-ended or until a chosen end time. The notifications list and the adapter's
 * items are shared across these steps, and each step finds its entry by list position.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.NotificationAdapter;
import com.renvodor.renvodor.messanger.MessageActivity;
import com.renvodor.renvodor.model.Contact;
import com.renvodor.renvodor.model.Notification2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAlertFragment extends BaseFragment {


    /**
     * Row index used by the hidden delete button; nothing in this class assigns it, so it stays at
     * its default of 0.
     */
    int selectedIndex;
    ImageView backButton, refreshButton;
    TextView unreadCountView;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    NotificationAdapter notificationAdapter;
    SwipeMenuListView notificationList;
    private ImageView deleteButton;
    /**
     * Details of the sender of a type "0" notification, filled by handleNotification and passed to
     * MessageActivity as extras.
     */
    private String userName, userPhone, userId;
    SmsHelper urlProvider = new SmsHelper();
    /**
     * Entries the fetch accepted for the current user; onItemClick replaces it with the adapter's
     * own list so that positions match the rows on screen.
     */
    ArrayList<Notification2> notifications = new ArrayList<>();
    ArrayList<Notification2> adapterItems = new ArrayList<>();

    /**
     * One-element array of {phone, name} built from a type "0" notification and sent as the
     * phoneArray form field to /checkcontactlist.
     */
    private JSONArray phoneArray = new JSONArray();
    private JSONArray contactArray;
    private JSONObject contactResponse;
    private String contactName;
    private String contactPhone;
    private String contactId;
    /**
     * Holds the "result" string of whichever contact-list or group-detail response arrived last;
     * both handlers write to it.
     */
    private String result;
    private JSONObject groupResponse = new JSONObject();
    ProgressDialog progressDialog;
    private String[] memberIds;
    int seenUpdated;
    /**
     * Tracking limit picked in the type "5" dialog, in epoch seconds; 0 means no limit, which
     * routes the grant to allowUser instead of allowUserForTime.
     */
    private long trackingEndTime = 0L;


    /**
     * Gives every row a single red "Delete" action 100dp wide, converted to pixels for the current
     * screen density.
     */
    SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {


            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(201,
                    201, 206)));


            deleteItem.setWidth(AppHelper.dpToPx(getContext(),100));

            deleteItem.setTitle("Delete");

            deleteItem.setTitleSize(18);
            deleteItem.setTitleColor(Color.WHITE);
            // This second background replaces the grey one set above, so the item is drawn in red.
            deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * Static, so the list is shared by every instance of this fragment; handleNotification clears
     * it and then adds at most one contact.
     */
    public static final ArrayList<Contact> allowedUsers = new ArrayList<>();
    /**
     * Running count of unseen entries during one fetch; it is shown and then reset to 0 so the
     * next fetch counts from zero.
     */
    int unreadCount = 0;


    /**
     * Handles a tap on the swipe menu's Delete item; the delete request is sent only when a
     * network is connected or connecting.
     */
    SwipeMenuListView.OnMenuItemClickListener listener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {


            System.out.println("DELETEITEM     " + position + "index    " + index);


            if (isNetworkAvailable()) {
                deleteNotification(position);

            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }


            // With this list library, returning false lets the swipe menu close after the tap.
            return false;
        }
    };


    /**
     * Posts the id of the entry at the given position and reloads the list when the server replies
     * "removed"; any other reply only dismisses the dialog.
     */
    private void deleteNotification(final int position) {
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlProvider.getBaseUrl() + "/notification/deletenotification", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("kdkdmsmsm",response);
                progressDialog.dismiss();

                // Volley delivers responses on the main thread, possibly after the user has left;
                // this check stops UI work and fragment transactions on a detached fragment.
                if(getActivity()!=null && isAdded()) {
                    if (response.equals("removed")) {

                        closeFragment();


                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(getActivity()!=null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();


            }
        }) {


            // Volley calls getParams when it builds the request body, so the position must still
            // point to the same entry at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("notificationid", notifications.get(position).getId());
                return params;
            }
        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }


    /**
     * Grants an open-ended tracking permission between the current user and the given user. Both
     * directions go as JSON with status "1", alongside a start timestamp. The position argument is
     * not used in the body.
     */
    private void allowUser(final String id, final int position) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", PrefsManager.getInstance(getActivity()).getUserId());
            jsonObject.put("status", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("userid", id);
            jsonObject2.put("status", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A reply of exactly "updated" rebuilds the fragment; other replies and errors are ignored
        // silently.
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlProvider.getBaseUrl() + "/login/insert-allowed-users", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("updated") && getActivity() != null && isAdded()) {
                    Log.d("response000000", response);
                    closeFragment();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();

                // userid is the requester and userid2 is the signed-in user; userobject and
                // userobject2 each carry the other side's id with status "1".
                map.put("userid", id);
                map.put("userid2", PrefsManager.getInstance(getActivity()).getUserId());
                map.put("userobject", jsonObject.toString());
                map.put("userobject2", jsonObject2.toString());
                map.put("allowed_start_time", AppHelper.currentTimestamp());
                Log.d("userid", id);
                Log.d("userid2", PrefsManager.getInstance(getActivity()).getUserId());

                return map;
            }
        };
        // 60-second timeout with no retries, so a grant reaches the server at most once from this
        // call.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    /**
     * Same as allowUser but posts to the time-bound endpoint with endtime in epoch seconds. Its
     * reply is ignored, because the caller rebuilds the fragment right after sending it.
     */
    private void allowUserForTime(final String id, final int position, final long time) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", PrefsManager.getInstance(getActivity()).getUserId());
            jsonObject.put("status", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsonObject2 = new JSONObject();
        try {
            jsonObject2.put("userid", id);
            jsonObject2.put("status", "1");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        StringRequest postRequest = new StringRequest(Request.Method.POST, urlProvider.getBaseUrl() + "/login/insert-time-bound-allowed-users", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();

                map.put("userid", id);
                map.put("userid2", PrefsManager.getInstance(getActivity()).getUserId());
                map.put("userobject", jsonObject.toString());
                map.put("userobject2", jsonObject2.toString());
                // The time is sent as a plain decimal string, for example 1700001800 for a
                // half-hour limit set at 1700000000.
                map.put("endtime", time + "");
                map.put("allowed_start_time", AppHelper.currentTimestamp());
                return map;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    /**
     * Asks the server for a group's members and opens the group chat only when the current user's
     * entry in that list has status "accept".
     */
    private void fetchGroupDetail(final String groupId, final String adminOfGroup) {
        String url = urlProvider.getBaseUrl() + "/get-group-detail";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null && isAdded()) {
                    try {
                        groupResponse = new JSONObject(response);
                        result = groupResponse.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The result string is tested with contains, not equals, so any result that
                    // includes "false" or "error" takes these branches; "false" is tested first.
                    if (result.contains("false")) {
                        showMessage("This Group no longer exist");

                    } else if (result.contains("error")) {
                        showMessage("Please try later, unknown error occurred");

                    } else {
                        try {
                            String data = groupResponse.getString("data");
                            JSONObject jsonObject = new JSONObject(data);
                            String users = jsonObject.getString("users");
                            JSONArray array = new JSONArray(users);
                            // The array is sized to the member count but the loop does not fill
                            // it.
                            memberIds = new String[array.length()];

                            // Only the entry whose userId matches the signed-in user acts; if the
                            // user is not in the list, nothing happens and no message appears.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject userObject = array.getJSONObject(i);
                                String userId = userObject.getString("userId");
                                if (userId.equals(PrefsManager.getInstance(getActivity()).getUserId())) {
                                    String status = userObject.getString("status");
                                    if (status.equals("accept")) {
                                        Bundle bundle = new Bundle();
                                        GroupChatFragment mGroupChatFragment = new GroupChatFragment();
                                        bundle.putString("admin_of_group", adminOfGroup);
                                        bundle.putString("groupId", groupId);
                                        mGroupChatFragment.setArguments(bundle);
                                        // Replaces the content frame with the group chat and adds
                                        // the step to the back stack, so Back returns to this
                                        // list.
                                        fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.frame_container, mGroupChatFragment).addToBackStack(null);
                                        fragmentTransaction.commit();

                                    } else {

                                        // For a status other than "accept", such as a pending or
                                        // declined invite, the list is only rebuilt.
                                        closeFragment();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }) {


            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();
                map.put("groupId", groupId);
                map.put("admin_of_group", adminOfGroup);
                return map;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Dispatches on the trimmed type string: "0" checks the sender is a known contact who allows
     * viewing, "2" checks group membership, and "5" shows the tracking dialog only while the local
     * entry is still unseen. A seen entry of any other type, "5" included, gets the already-viewed
     * message.
     */
    private void handleNotification(final int position) {
        Log.d("kdhls", "jhbdb");
        printLog(notifications.get(position).getType());
        if (notifications.get(position).getType().trim().equals("0")) {
            JSONArray array = notifications.get(position).getParameters();
            JSONObject jsonObject;
            try {

                // Only the first element of the parameters array is read; a missing key throws and
                // is logged, and the request below is still sent.
                jsonObject = array.getJSONObject(0);
                userName = jsonObject.getString("UserName");
                Log.d("UserName", userName);
                // The phone is optional and defaults to an empty string, while a missing UserName
                // or UserId throws.
                userPhone = jsonObject.optString("userphone", "");
                Log.d("userphone", userPhone);
                userId = jsonObject.getString("UserId");


                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("phone", userPhone);
                jsonObject2.put("name", userName);

                phoneArray = new JSONArray();
                phoneArray.put(jsonObject2);

            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The dialog is dismissed in both the success and error handlers, but the success
            // handler dismisses it only while the fragment is still attached.
            progressDialog.show();
            Log.d("sgjksdgksdh", "skhddls");

            // The server matches phoneArray against the signed-in user's contacts and replies with
            // a result and, when matched, a finalContact array.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlProvider.getBaseUrl() + "/checkcontactlist", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("notifiacationname", response);
                    if(getActivity()!=null && isAdded()) {
                        Log.d("response11111", response);
                        progressDialog.dismiss();
                        try {
                            contactResponse = new JSONObject(response);
                            result = contactResponse.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only a result containing "found" continues; any other result just closes
                        // the dialog with no message.
                        if (result.contains("found")) {
                            try {
                                contactArray = contactResponse.getJSONArray("finalContact");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JSONObject jsonObject;
                            JSONArray jsonArray;
                            int isallow;
                            try {
                                // Reads the first matched contact: name from the outer object, and
                                // phone and _id from the first item of its data array.
                                jsonObject = contactArray.getJSONObject(0);
                                // isallow defaults to 0 when absent, and becomes the Contact state
                                // compared with AppHelper.stateOne below.
                                isallow = jsonObject.optInt("isallow", 0);
                                jsonArray = jsonObject.getJSONArray("data");
                                JSONObject dataObject = jsonArray.getJSONObject(0);
                                contactName = jsonObject.getString("name");
                                contactPhone = dataObject.getString("phone");
                                contactId = dataObject.getString("_id");
                                allowedUsers.clear();
                                // A match that is the signed-in user is left out, so the list
                                // stays empty and the "not granted" message is shown.
                                if (!contactId.equals(PrefsManager.getInstance(getActivity()).getUserId()))
                                    allowedUsers.add(new Contact(contactName, contactPhone, contactId, isallow));
                                printLog(allowedUsers.toString() + "llll");


                                // Chat opens only when the first allowed contact's state equals
                                // AppHelper.stateOne; the extras come from the notification, not
                                // from the matched contact.
                                if (allowedUsers.size() > 0 && allowedUsers.get(0).getState() == AppHelper.stateOne) {
                                    Intent intent = new Intent(getActivity(), MessageActivity.class);
                                    intent.putExtra("UserName", userName);
                                    intent.putExtra("UserPhone", userPhone);
                                    intent.putExtra("UserId", userId);
                                    intent.putExtra("notificationid", 0);
                                    // CLEAR_TOP reuses an existing MessageActivity on the back
                                    // stack and closes the activities above it instead of stacking
                                    // another copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    Log.d("UserNamemmjhh", userName);
                                    startActivity(intent);
                                } else {
                                    //not allowed
                                    showMessage("You can't view message as" + userName +
                                            " has not granted permission to track.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }


            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Dismissed before the attach check, so the dialog closes even if the fragment
                    // has already gone.
                    dismissProgress(progressDialog);
                    if(getActivity()!=null && isAdded()) {

                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                    }

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    map.put("phoneArray", phoneArray.toString());
                    map.put("userphone", PrefsManager.getInstance(getActivity()).getUserPhone());

                    Log.d("phoneArray", phoneArray.toString());
                    Log.d("userphone", PrefsManager.getInstance(getActivity()).getUserPhone());
                    return map;
                }
            };

            // Tagged so the cancelAll below drops any earlier contact check still pending, leaving
            // only the latest request live.
            stringRequest.setTag("checkcontactlist");
            // Timeout 0 with one retry; Volley's default backoff multiplier grows the timeout on
            // that retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("checkcontactlist");
            RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);

        }

        // Checked separately from the "0" branch, so a type is handled once; "2" reads
        // admin_of_group and groupid from the first parameter.
        if (notifications.get(position).getType().trim().equals("2")) {

            JSONArray array = notifications.get(position).getParameters();
            JSONObject jsonObject;
            try {

                jsonObject = array.getJSONObject(0);
                String admin_of_group = jsonObject.getString("admin_of_group");
                String groupId = jsonObject.getString("groupid");
                if (isNetworkAvailable()) {
                    fetchGroupDetail(groupId, admin_of_group);
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The seen flag checked here is the local value from the last fetch; after onItemClick's
        // update call it is still "0", so a just-opened type "5" entry shows the dialog.
        if (!notifications.get(position).getSeenStatus().equals("1")) {
            if (notifications.get(position).getType().trim().equals("5")) {
                JSONArray array = notifications.get(position).getParameters();
                JSONObject jsonObject;
                String userId = "";
                try {
                    jsonObject = array.getJSONObject(0);
                    userId = jsonObject.getString("userid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Copied into a final local so the dialog's button listener can capture it; it
                // stays empty if the parameters lacked userid.
                final String id = userId;

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setView(R.layout.tracking_dialog_layout)
                        .setTitle("Locator")
                        .setMessage("Allow to track you")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // A zero end time means "always" or no choice, so the open-ended
                                // grant is sent; otherwise the time-bound grant is sent and the
                                // list rebuilt at once.
                                if (trackingEndTime == 0L) {
                                    allowUser(id, position);
                                } else {
                                    allowUserForTime(id, position, trackingEndTime);
                                    closeFragment();
                                }
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closeFragment();
                            }
                        })
                        .create();
                alertDialog.show();
                // Reset after the dialog is shown, so a limit left over from an earlier dialog
                // never applies; with no radio change the grant is open-ended.
                trackingEndTime = 0;
                // The radio group comes from the custom layout, so it can only be found after
                // show() has inflated the dialog's views.
                RadioGroup trackingDuration = alertDialog.findViewById(R.id.radio_group);
                trackingDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_always:
                                trackingEndTime = 0;
                                break;
                            case R.id.radio_half_hour:
                                // End time is now in epoch seconds plus the offset; if now is
                                // 1700000000, half an hour gives 1700001800, one hour 1700003600
                                // and two hours 1700007200.
                                trackingEndTime = System.currentTimeMillis() / 1000 + 1800L;
                                break;
                            case R.id.radio_one_hour:
                                trackingEndTime = System.currentTimeMillis() / 1000 + 60 * 60L;
                                break;
                            case R.id.radio_two_hour:
                                trackingEndTime = System.currentTimeMillis() / 1000 + 2 * 60 * 60L;
                                break;
                        }
                    }
                });
            }
        } else if (!notifications.get(position).getType().equals("0") && !notifications.get(position).getType().trim().equals("2")) {
            // Reached only for seen entries whose type is neither "0" nor "2"; the "0" test here
            // does not trim, unlike the others.
            showMessage(AppHelper.alreadyViewedMessage);
        }
    }

    /**
     * Clears the local list, posts the user id and rebuilds the list from the JSON array reply; a
     * flag of 0 shows the blocking dialog during the call.
     */
    private void fetchNotifications(final int progressFlag) {

        notifications.clear();
        if (progressFlag == 0) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
        String url = urlProvider.getBaseUrl() + "/notification/fetch";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (progressFlag == 0)
                    progressDialog.dismiss();

                // A reply of "not" means nothing to show; the local list is already cleared but
                // the adapter keeps its old rows.
                if (!response.equals("not")) {
                    if (getActivity() != null && isAdded()) {
                        Log.e("notificationResponse2", response);
                        try {

                            JSONArray array = new JSONArray(response);
                            Log.d("dateParts2", String.valueOf(array.length()));
                            // Each object must have _id, title, message, notificationid, datetime
                            // and parameters; one missing key throws and stops the loop, so that
                            // batch is not passed to the adapter.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                String userid = jsonObject.optString("userid", "");
                                String notiid = jsonObject.getString("_id");
                                String title = jsonObject.getString("title");
                                String message = jsonObject.getString("message");
                                String notificationid = jsonObject.getString("notificationid");
                                // Missing seenstatus counts as unseen ("0") and missing
                                // messagecount counts as "1".
                                String seenstatus = jsonObject.optString("seenstatus", "0");
                                String datetime = jsonObject.getString("datetime");
                                String messageCount = jsonObject.optString("messagecount", "1");
                                JSONArray params = jsonObject.getJSONArray("parameters");
                                String chatId = jsonObject.optString("grouporchatid", "");

                                // Only entries whose userid equals the signed-in user are kept; an
                                // entry without userid gets "" and is dropped.
                                if (userid.equals(PrefsManager.getInstance(getActivity()).getUserId())) {
                                    notifications.add(new Notification2(notiid, title, message, notificationid, seenstatus, datetime,messageCount,chatId, params));
                                    if (seenstatus.equals("0"))
                                        unreadCount += 1;
                                }


                            }
                            // For example, three kept entries with seenstatus "0" show "3", and
                            // the counter then goes back to 0 for the next fetch.
                            String count = String.valueOf(unreadCount);
                            unreadCountView.setText(count);
                            unreadCount = 0;
                            notificationAdapter.setItems(notifications);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity()!=null && isAdded()) {

                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();
                map.put("userid", PrefsManager.getInstance(getActivity()).getUserId());
                return map;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }


    /**
     * Refreshes by detaching and reattaching this fragment when it is the one in the content
     * frame. Reattaching runs onCreateView again, which clears the list and fetches it anew. It
     * needs an attached activity, because getActivity() is used without a null check.
     */
    private void closeFragment() {
        Fragment currentFragment = getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.frame_container);
        // If another fragment now fills the frame, for example after the group chat was opened, no
        // refresh happens.
        if (currentFragment instanceof NotificationAlertFragment) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.detach(currentFragment);
            fragmentTransaction.attach(currentFragment);
            fragmentTransaction.commit();
        }
    }


    /**
     * Treats connecting as available, so a request may still fail and end in the error handlers.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("fragment_alert_Log", "onAttach called");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        Log.d("fragment_alert_Log", "onDetach called");
        super.onDetach();
    }

    @Override
    public void onStart() {
        Log.d("fragment_alert_Log", "onStart called");
        super.onStart();

    }

    @Override
    public void onResume() {
        Log.d("fragment_alert_Log", "onResume called");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d("fragment_alert_Log", "onPause called");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("fragment_alert_Log", "onStop called");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d("fragment_alert_Log", "onDestroyView called");
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        Log.d("fragment_alert_Log", "onDestroy called");
        super.onDestroy();
        // Dismisses the dialog so that it is not left showing after the fragment is destroyed
        // while a request is in progress.
        dismissProgress(progressDialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                goBack();
                break;

            // The refresh icon uses the same detach and reattach rebuild as after a delete.
            case R.id.img_refresh:
                closeFragment();
                break;
            default:
                break;
        }
    }


    /**
     * Builds the view, wires the buttons, the swipe menu and row taps, then starts a fetch when a
     * network is available. Each call, including the one after closeFragment, builds a fresh
     * adapter with an empty list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("fragment_alert_Log", "onCreateView called");
        // Inflated with a null parent and no attach; the fragment manager adds the returned view
        // to the container.
        View view = inflater.inflate(R.layout.fragment_notification_alert, null, false);
        backButton = view.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        refreshButton = view.findViewById(R.id.img_refresh);
        refreshButton.setOnClickListener(this);
        unreadCountView = view.findViewById(R.id.tv_unread_messages);
        deleteButton = view.findViewById(R.id.tv_delete);
        // The bulk delete control is hidden; row deletion goes through the swipe menu instead.
        deleteButton.setVisibility(View.GONE);
        notificationAdapter = new NotificationAdapter(adapterItems, getActivity());
        connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is a snapshot taken when the view is created, so the delete button's check does not
        // follow later changes in connectivity.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (networkInfo != null &&
                        networkInfo.isConnected()) {
                    deleteNotification(selectedIndex);
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }

            }
        });


        // Created once per view build and shared by every request, so a later show() reuses the
        // same dialog.
        progressDialog = new ProgressDialog(getActivity());


        fragmentManager = getActivity().getSupportFragmentManager();

        // Cleared before the fetch so positions never refer to entries from the previous build.
        notifications.clear();

        notificationList = view.findViewById(R.id.notification_list);
        notificationList.setMenuCreator(menuCreator);


        notificationList.setSwipeDirection(SwipeMenuListView.DIRECTION_RIGHT);

        // The second setSwipeDirection call is the one in effect, so rows open their menu with a
        // left swipe.
        notificationList.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        // This adapter replaces the one made above and is the one bound to the list, so later
        // calls to setItems fill the rows on screen.
        notificationAdapter = new NotificationAdapter(new ArrayList<Notification2>(), getActivity());
        notificationList.setAdapter(notificationAdapter);


        notificationList.setOnMenuItemClickListener(listener);

        notificationList.setOnItemClickListener(this);
        // Flag 0 makes the first load show the progress dialog.
        if (isNetworkAvailable()) {
            fetchNotifications(0);
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }

        return view;
    }

    /**
     * Seen entries of type "0", "2" or "5" are handled at once and other seen types only show a
     * toast. Unseen entries are first marked seen on the server, and the tap is handled only after
     * that succeeds.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

        // The adapter's list is taken so that position refers to the tapped row even if the
        // adapter has reordered or replaced its items.
        notifications = notificationAdapter.getItems();
        printLog(notifications.get(position).getType() + "llll");
        if (notifications.get(position).getSeenStatus().equals("1")) {
            if (notifications.get(position).getType().equals("0") ||
                    notifications.get(position).getType().equals("2") || notifications.get(position).getType().equals("5")) {
                if (isNetworkAvailable())
                    handleNotification(position);
                else
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getActivity(), AppHelper.alreadyViewedMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            // On an error the dialog is dismissed and the error logged, but the tap is not handled
            // and no message is shown.
            if (isNetworkAvailable()) {

                progressDialog.setMessage("Please Wait...");
                progressDialog.setCancelable(true);
                progressDialog.show();
                String url = urlProvider.getBaseUrl() + "/notification/updateseenstatus";

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(getActivity()!=null && isAdded()) {
                            progressDialog.dismiss();
                            Log.d("updateseenstatus", response);
                            Log.d("updateseenstatus", response);
                            // Only a reply of exactly "updated" goes on to handle the tap.
                            if (response.equals("updated")) {
                                // Types with no further action only rebuild the list, so their row
                                // refreshes with its new seen state.
                                if (!notifications.get(position).getType().equals("0") &&
                                        !notifications.get(position).getType().equals("2") && !notifications.get(position).getType().equals("5")) {
                                    closeFragment();
                                }

                                // Called for every type; for types other than "0", "2" and "5" it
                                // finds nothing to do, because the local entry is still unseen and
                                // is not type "5".
                                handleNotification(position);


                            }
                            // Set whether or not the reply was "updated", as long as the fragment
                            // is still attached.
                            seenUpdated = 1;
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getActivity()!=null && isAdded()) {

                            dismissProgress(progressDialog);


                            Log.d("errorVolley", error.toString());
                        }
                    }
                }) {


                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The server identifies the entry by the _id from the fetch, read from the
                        // list when the request body is built.
                        params.put("_id", notifications.get(position).getId());
                        return params;
                    }
                };

                RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);

            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }

    }
}
