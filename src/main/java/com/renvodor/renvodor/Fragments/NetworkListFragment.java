/*
 * Lists people from the user's groups who are not yet in the device contacts, with a name search
 * and tabs that switch to the contact and group screens. onResume checks the contacts permission,
 * starts fetchMembers and installs an empty adapter. The POST reply then drops the user's own
 * phone and any number found by isNumberInContacts, sorts the rest by name, and fills the adapter
 * and the count label. Search, cancel and focus changes rebuild the adapter over the filtered or
 * the full members list. A failed fetch shows a persistent snackbar whose Retry calls fetchMembers
 * again.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.NetworkListAdapter;
import com.renvodor.renvodor.model.Contact2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkListFragment extends BaseFragment {

    android.support.v4.app.FragmentManager fragmentManager;
    android.support.v4.app.FragmentTransaction fragmentTransaction;

    RecyclerView membersList;
    NetworkListAdapter adapter;
    /**
     * Master list for the screen; onResume replaces it with an empty list after starting the
     * fetch, and fetchMembers clears and refills whichever list is in this field when the reply
     * arrives.
     */
    ArrayList<Contact2> members = new ArrayList<>();
    TextView tvContact,tvNetwork,tvGroup;
    LinearLayout contactLayout,networkLayout,groupLayout;
    ProgressDialog progressDialog;
    SmsHelper apiUrls = new SmsHelper();
    JSONArray jsonArray = new JSONArray();
   EditText searchBar;
    private ArrayList<Contact2> filteredMembers = new ArrayList<>();
    private LinearLayout parentLayout;
    private Button searchCancelButton;
    ConnectivityManager connectivityManager;
    /**
     * Captured once in onCreateView and read again by onResume to decide whether to fetch.
     */
    NetworkInfo networkInfo;

    /**
     * Rebuilds the adapter on each change. Text that is empty or only spaces shows all members and
     * hides the cancel button. Otherwise, members whose username contains the text, ignoring case,
     * are collected; for example "an" keeps "Anna" and "Dan" but not "Bo".
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The same filteredMembers list is reused on every keystroke, so it is emptied before
            // matching again.
            filteredMembers.clear();
            String query = ""+s;

            if(query.trim().length()>=1) {

                Log.d("SearchResults-SSSS", "adapterList-SSSS "+members.toString());

                // Matching uses the untrimmed text, so a leading space stays part of the search;
                // the trim only chooses the branch.
                String searchString = searchBar.getText().toString();
                int textLength = searchString.length();

                if (textLength > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                } else {
                    searchCancelButton.setVisibility(View.GONE);

                }

                for (int i = 0; i < members.size(); i++) {

                    String memberName = members.get(i).getUsername().toString();
                    // Names shorter than the query are skipped without a substring test, since
                    // they cannot contain it.
                    if (textLength <= memberName.length()) {
                        if (memberName.toLowerCase().contains(searchString.toLowerCase()))
                            filteredMembers.add(members.get(i));
                    }


                }

                Log.d("SearchResults-SSSS", "SearchResults-SSSS "+filteredMembers.toString());

                membersList.invalidate();
                adapter = new NetworkListAdapter(getActivity(),filteredMembers);
            }else {

                searchCancelButton.setVisibility(View.GONE);
                membersList.invalidate();
                adapter = new NetworkListAdapter(getActivity(),members);

            }
            membersList.setAdapter(adapter);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs both when the search bar gains focus and when it loses it, and each time clears the
     * query and shows the full members list; clearing the text also triggers searchWatcher's
     * empty-text branch.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            searchBar.setText("");
            membersList.invalidate();
            adapter = new NetworkListAdapter(getActivity(),members);
            membersList.setAdapter(adapter);
        }
    };

    /**
     * Hides itself, empties the search text and rebinds a fresh adapter over the full members
     * list.
     */
    private void setupCancelButton() {

        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCancelButton.setVisibility(View.GONE);
                searchBar.setText("");
                membersList.invalidate();
                adapter = new NetworkListAdapter(getActivity(),members);
                membersList.setAdapter(adapter);
            }
        });
    }

    /**
     * Queries the contacts PhoneLookup filter for the number and reports true if at least one row
     * comes back. It needs READ_CONTACTS, which onResume checks before any fetch can start. The
     * finally block closes the cursor on both return paths.
     */
    public boolean isNumberInContacts(Context context, String phoneNumber) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        final String[] projection = new String[] { ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME, };
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * The snackbar is indefinite, so it stays until the user acts. Retry refetches only if the
     * fragment is still attached.
     */
    @Override
    protected void showErrorSnackbar() {
        Snackbar snackbar = Snackbar
                .make(parentLayout, "Error occurred, Retry", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAdded() && getActivity() != null) {
                    fetchMembers();
                }

            }
        });
        snackbar.show();
    }

    /**
     * Posts the user's id as admin_of_group and expects a JSON array of members with userId,
     * username and userphone; email is optional and defaults to "". Volley gets a 40 s timeout, up
     * to 5 retries and a backoff multiplier of 1.0. Errors show a toast plus the retry snackbar.
     */
    public void fetchMembers() {

        String FETCH_MEMBERS_URL = apiUrls.getBaseUrl() + "/network-list/getgroupsmembers";

        com.android.volley.toolbox.StringRequest req = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, FETCH_MEMBERS_URL, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("888888", response);

                // If the fragment is no longer attached, this returns before touching views or the
                // member list.
                if(isAdded() == false || isDetached() == true) {
                    return;
                }

                // Clearing first means a retry or repeat fetch replaces the previous result
                // instead of appending to it.
                members.clear();

                System.out.println("all group members  "+ response);

                try {
                    JSONArray membersArray = new JSONArray(response);

                    for (int i = 0; i < membersArray.length(); i++) {
                        JSONObject memberObj = membersArray.getJSONObject(i);
                        String userId =  memberObj.getString("userId");
                        Log.d("userId",userId);
                        Log.d("userIdi",""+i);
                        String email = memberObj.optString("email","");
                        String name = memberObj.getString("username");
                        String phone = memberObj.getString("userphone");
                        Log.d("userphone",phone);
                        Log.d("username",name);
                        // The user's own entry is skipped by comparing its phone with the stored
                        // phone, ignoring case.
                        if(phone.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getPhone()))
                        {
                            continue;
                        }
                        if(getActivity() != null && !isNumberInContacts(getActivity(), phone)) {
                            Contact2 member = new Contact2(userId,email, name, phone);
                            members.add(member);
                        }

                    }
                    // sort members by name, ignoring case
                    Collections.sort(members, new Comparator() {
                        public int compareByName(Contact2 o1, Contact2 o2) {
                            // Lowercasing both names makes "bob" sort before "Carl".
                            return o1.getUsername().toLowerCase().compareTo(o2.getUsername().toLowerCase());
                        }
                        public int compare(Object o1, Object o2) {
                            return compareByName((Contact2) o1, (Contact2) o2);
                        }
                    });

                    // The count is taken after the own-phone and contacts filtering, so three
                    // remaining members show as "(3)". A JSONException earlier in the loop skips
                    // this update and leaves the label unchanged.
                    adapter.setNetworks(members);
                    String count = members.size() + "";
                    tvNetwork.setText("("+count+")");
                    tvNetwork.setVisibility(View.VISIBLE);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }



            }

        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if(getActivity() == null || isAdded() == false) {
                    return;
                }
                Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
                showErrorSnackbar();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("admin_of_group", PrefsManager.getInstance(getActivity()).getId());
                return params;
            }

        };

        req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(40000,5,1.0f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(req);

    }

    /**
     * Each tab disables its own layout and enables the other two, so the current tab cannot be
     * tapped again. It then calls beforeFragmentChange and replaces frame_container with a new
     * fragment. Adding the change to the back stack lets Back return to this screen.
     */
    @Override
    public void onClick(View v) {

        fragmentManager = getActivity().getSupportFragmentManager();
        switch (v.getId()){
            case R.id.contact :
                contactLayout.setEnabled(false);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(true);

                beforeFragmentChange();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new ContactListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.group:
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(false);

                beforeFragmentChange();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new GroupListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.network:
                beforeFragmentChange();
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(false);
                groupLayout.setEnabled(true);

                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new NetworkListFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;

        }
    }

    /**
     * Only finds views and wires listeners; loading, the layout manager and the adapter are left
     * to onResume. networkLayout starts disabled because this is the network tab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView", "onCreateView called");
        View v = inflater.inflate(R.layout.fragmet_network_list,null,false);

        progressDialog = new ProgressDialog(getActivity());

        membersList = v.findViewById(R.id.list_network_members);
        contactLayout   =  v.findViewById(R.id.contact);
        networkLayout   =  v.findViewById(R.id.network);
        networkLayout.setEnabled(false);
        groupLayout   =  v.findViewById(R.id.group);
        tvContact = v.findViewById(R.id.tv_contact);
        tvNetwork = v.findViewById(R.id.tv_network);
        tvGroup = v.findViewById(R.id.tv_group);
        parentLayout = v.findViewById(R.id.parent_layout);

        connectivityManager=(ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        networkInfo=connectivityManager.getActiveNetworkInfo();


        contactLayout.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);

        searchBar = v.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(searchWatcher);
        searchCancelButton = v.findViewById(R.id.searchBoxCancel);
        searchBar.setOnFocusChangeListener(focusListener);
        setupCancelButton();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialog(progressDialog);
        // A new dialog is created by every onCreateView, so the old reference is dropped once it
        // has been dismissed.
        progressDialog = null;

    }

    /**
     * Without READ_CONTACTS nothing is fetched and no layout manager or adapter is installed. With
     * it, the fetch starts before members and the adapter are replaced below. That order works
     * because the reply is delivered after onResume returns, so fetchMembers fills the new list
     * and adapter. Every resume starts a new fetch.
     */
    @Override
    public void onResume() {
        Log.d("onResume", "onResume called");
        int hasReadContactsPermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if(hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {


            if (networkInfo != null && networkInfo.isConnected()) {
                fetchMembers();
            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }


            fragmentManager = getActivity().getSupportFragmentManager();



            members = new ArrayList<>();
            adapter = new NetworkListAdapter(getActivity(),new ArrayList<Contact2>());

            membersList.setLayoutManager(new LinearLayoutManager(getActivity()));
            membersList.setAdapter(adapter);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
