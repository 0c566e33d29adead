/*
 * Lets the user name a new group made of contacts passed in the fragment arguments, optionally
 * pick a group picture, and create the group on the server. onCreateView splits the contacts into
 * registered users, who have a user id, and new users, who have only a name and phone and go into
 * newUsersJson. It also reads the admin id from preferences. Tapping next trims and checks the
 * name, then buildGroupInfo fills groupInfoJson and createGroup posts it. On success the picture
 * accepted in onActivityResult, if any, is uploaded under the returned group id, and the group
 * chat screen is shown.
 */
package com.renvodor.renvodor.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.adapter.UserListAdapter;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupNameFragment extends BaseFragment {
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    EditText groupNameEdit;
    ArrayList<Contact> contacts = new ArrayList<>();
    ListView contactsList;
    public UserListAdapter contactAdapter;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    ImageView backButton;
    CircleImageView groupImageView;
    LinearLayout nextLayout;
    /**
     * Placeholder sent as group_image when the group is created; the real picture goes up
     * afterwards through uploadGroupImage.
     */
    String groupImagePath = "temp";
    String muteStatus = "NO";
    String adminId;
    String resultStatus;
    JSONArray usersJson;
    CoordinatorLayout coordinatorLayout;
    JSONObject groupInfoJson;
    JSONObject responseJson;
    SmsHelper apiConfig = new SmsHelper();
    JSONArray newUsersJson;
    /**
     * Tag on the create request so that onStop can cancel it with cancelAll.
     */
    String requestTag = "createGroupNameRequest";
    /**
     * Set to 1 only when onActivityResult accepted a decodable picture within the size limit;
     * createGroup uploads the picture only in that case.
     */
    int imageSelected = 0;
    /**
     * Holds one slot per contact, left null for contacts without a user id. Only its length is
     * used afterwards, to set userCount.
     */
    String[] userIds;
    Bitmap groupBitmap;
    String encodedImage;
    String groupId;
    String userCount;

    /**
     * Returns the DATA column of the first row for a content URI. If the resolver gives no cursor,
     * no row or no DATA value, it falls back to the URI's own path.
     */
    private String getPathFromUri(Uri contentUri) {
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
            return path != null ? path : contentUri.getPath();
        }
    }

    /**
     * Rebuilds usersJson and groupInfoJson from scratch on every call, so tapping next twice does
     * not append the same users twice. Only contacts with a user id are listed here; contacts
     * without one travel separately in new_users.
     */
    private void buildGroupInfo() {
        usersJson = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject userJson = new JSONObject();
            try {
                if (contacts.get(i).getUserId() != null) {
                    userJson.put("userId", contacts.get(i).getUserId());
                    userJson.put("username", contacts.get(i).getName());
                    userJson.put("userphone", contacts.get(i).getPhone());
                    // Default alert settings for every member: battery alerts off, nearby, geotag
                    // and location sharing on.
                    userJson.put("battery_alert", false);
                    userJson.put("nearby_alert", true);
                    userJson.put("geotag_alert", true);
                    userJson.put("location_share", true);
                    // The admin joins right away, everyone else has to accept first
                    userJson.put("status", contacts.get(i).getUserId().equals(adminId) ? "accept" : "decline");
                    usersJson.put(userJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.e("users", "users  " + usersJson);
        groupInfoJson = new JSONObject();
        try {
            // Strips leading and trailing whitespace with the same regex as onClick, so "  Trip  "
            // is sent as "Trip", the name that was checked for emptiness.
            groupInfoJson.put("group_name", groupNameEdit.getText().toString().replaceAll("^\\s+|\\s+$", ""));
            groupInfoJson.put("admin_of_group", adminId);
            groupInfoJson.put("group_image", groupImagePath);
            groupInfoJson.put("mute", muteStatus);
            groupInfoJson.put("users", usersJson);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts group_info, new_users and the admin's name and phone from preferences as form fields.
     * getParams is called when Volley builds the body, so it reads the JSON that buildGroupInfo
     * produced just before this call.
     */
    private void createGroup() {
        String groupUrl = apiConfig.getBaseUrl() + "/creategroup";
        StringRequest groupRequest = new StringRequest(
                Request.Method.POST,
                groupUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The reply can arrive after the fragment has left its activity; returning
                        // here avoids touching a null activity or views.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }

                        try {
                            responseJson = new JSONObject(response);
                            resultStatus = responseJson.getString("result");

                            if (isAdded()) {
                                // A result containing "inserted" counts as success, and "_id" in
                                // the same reply carries the new group's id.
                                if (resultStatus.contains("inserted")) {
                                    groupId = responseJson.getString("_id");
                                    // The upload needs the group id because the image path on the
                                    // server is built from it.
                                    if (imageSelected == 1)
                                        uploadGroupImage(groupId);

                                    showMessage("Group has been created !");
                                    Bundle args = new Bundle();
                                    GroupChatFragment groupChatFragment = new GroupChatFragment();
                                    args.putString("admin_of_group", adminId);
                                    args.putString("groupId", groupId);
                                    goBack();
                                    goBack();
                                    // The chat screen gets the admin id and new group id, then
                                    // replaces the contents of frame_container and is added to the
                                    // back stack.
                                    groupChatFragment.setArguments(args);
                                    fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.frame_container, groupChatFragment).addToBackStack(null);
                                    fragmentTransaction.commit();

                                } else if (response.contains("notpresent")) {
                                    groupNameEdit.setError("Group name already present");
                                    groupNameEdit.requestFocus();

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> createData = new HashMap<>();
                createData.put("group_info", groupInfoJson.toString());
                createData.put("new_users", newUsersJson.toString());
                createData.put("admin_name", PrefsManager.getInstance(getActivity()).getUsername());
                createData.put("phone_number", PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("create group", "create group  " + groupInfoJson.toString());
                return createData;
            }
        };
        // With this tag set, onStop cancels the request, and Volley then delivers neither the
        // success nor the error callback.
        groupRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(groupRequest);

    }

    /**
     * Compresses groupBitmap to JPEG at quality 100, Base64-encodes it and posts it together with
     * the group id and target path. A cancelable progress dialog stays up until either callback
     * dismisses it.
     */
    private void uploadGroupImage(final String groupId) {

        // Drops Picasso's cached copy of this group's image URL, so views that load it later fetch
        // the new picture instead of a stale one.
        Picasso.with(getActivity()).invalidate(apiConfig.getBaseUrl() + "/images/" + groupId + "-group-profile-image.jpg");
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Uploading Image...");
        progressDialog.setCancelable(true);
        progressDialog.show();


        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        groupBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bitmapData = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks in the output; the server receives the text as one
        // form field.
        encodedImage = Base64.encodeToString(bitmapData, Base64.DEFAULT);

        String uploadurl = apiConfig.getBaseUrl() + "/uploadimage/group";
        StringRequest uploadRequest = new StringRequest(Request.Method.POST, uploadurl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // A reply containing "success" needs no message; any other reply shows an
                        // upload error.
                        if (response.contains("success")) {


                        } else {
                            showMessage("Image upload error");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                showMessage("Some Thing Has Gone Wrong! Please Try Again Later");

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("image", encodedImage);
                params.put("groupId", groupId);
                // Same path as the URL invalidated in Picasso above, so the cache entry cleared
                // matches the file being replaced.
                params.put("groupImage", "/images/" + groupId + "-group-profile-image.jpg");
                return params;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(uploadRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the gallery pick started from the img_group click.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri selectedFile = data.getData();
            // The file is used only to measure the picture's size; the bitmap itself is decoded
            // from the URI.
            File imageFile = new File(getPathFromUri(selectedFile));

            try {
                // A failed decode leaves groupBitmap null, which the check below rejects.
                groupBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedFile);
            } catch (Exception e) {
                e.printStackTrace();
                groupBitmap = null;
            }

            // Size in KB; images have to stay below about 2 MB
            long fileSizeKb = imageFile.length() / 1024;

            // Integer division makes the real limit 2049 * 1024 = 2,098,176 bytes. A file of
            // 2,098,175 bytes gives 2048 and is accepted; one byte more gives 2049 and is
            // rejected. A picture that could not be decoded is rejected as well.
            if (groupBitmap != null && fileSizeKb < 2049) {

                imageSelected = 1;
                groupImageView.setImageBitmap(groupBitmap);

            } else {
                showMessage(groupBitmap == null ? "Some Thing Has Gone Wrong! Please Try Again Later" : "Image size should be less than 2 MB!");
                // Reset to 0 so a rejected pick is never uploaded, even if an earlier pick had
                // been accepted.
                imageSelected = 0;
            }

        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                goBack();
                break;

            case R.id.lay_next:

                // Trims the same way as buildGroupInfo, so a name of only spaces becomes "" and is
                // rejected.
                String name = groupNameEdit.getText().toString().replaceAll("^\\s+|\\s+$", "");
                if (!name.matches("")) {
                    // networkInfo is read once in onCreateView, so this reflects the connection at
                    // the time the screen was created.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        buildGroupInfo();
                        createGroup();
                    } else {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    groupNameEdit.setError("Group name can't be empty!");
                    groupNameEdit.requestFocus();
                }
                break;
            case R.id.img_group:
                // Opens a picker over external images; the result comes back to onActivityResult
                // with request code 1.
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryIntent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_group_name, null, false);
        contactsList = rootView.findViewById(R.id.list_contacts);
        coordinatorLayout = rootView.findViewById(R.id.coordinatorLayout);
        backButton = rootView.findViewById(R.id.img_back);
        groupImageView = rootView.findViewById(R.id.img_group);
        fragmentManager = getActivity().getSupportFragmentManager();
        backButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        // The arguments must contain "contactList"; this list replaces the empty one the field
        // started with.
        contacts = bundle.getParcelableArrayList("contactList");
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        logDebug("ContactList   " + contacts);
        contactAdapter = new UserListAdapter(getActivity(), contacts);
        contactsList.setAdapter(contactAdapter);
        groupNameEdit = rootView.findViewById(R.id.et_group_name);
        userIds = new String[contacts.size()];
        newUsersJson = new JSONArray();


        // Registered users are referenced by id, everyone else is sent by name and phone
        for (int i = 0; i < contacts.size(); i++) {

            if (contacts.get(i).getUserId() != null) {
                userIds[i] = contacts.get(i).getUserId();
            } else {
                try {
                    JSONObject newUserJson = new JSONObject();
                    newUserJson.put("name", contacts.get(i).getName());
                    newUserJson.put("phone", contacts.get(i).getPhone());

                    newUsersJson.put(newUserJson);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Counts every contact, registered or not. For example, 3 contacts of which 1 has no id
        // give userIds of length 3 with one null slot, so userCount is "3".
        userCount = String.valueOf(userIds.length);
        // buildGroupInfo compares user ids against adminId, so it relies on onCreateView having
        // run first.
        adminId = PrefsManager.getInstance(getActivity()).getId();

        nextLayout = rootView.findViewById(R.id.lay_next);

        if (!(rootView instanceof EditText)) {

            // Hides the keyboard on any touch of the background. Returning false leaves the touch
            // for normal handling.
            rootView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MainActivity) getActivity()).hideKeyboard(v);
                    return false;
                }
            });
        }

        nextLayout.setOnClickListener(this);
        groupImageView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("fragmentCalling", "onStop called");
        // Cancels the pending create request and any requests tagged "sendnotificationforgroup",
        // so no callback reaches this fragment after it stops.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("sendnotificationforgroup");
    }


}
