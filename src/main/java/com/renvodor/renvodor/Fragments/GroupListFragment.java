/*
 * Shows the signed-in user's groups in a searchable list, and lets the user toggle their own
 * status in a group by tapping it. onCreateView wires the views and, when a network is connected,
 * starts loadGroups. Its POST reply is parsed into Group objects, sorted by name and handed to the
 * adapter. The search watcher and the cancel button swap in a new adapter over either the filtered
 * matches or the full groups list. A tap reads the user's entry from that group's members JSON and
 * sends the next status through updateGroupStatus; on success, refreshFragment detaches and
 * reattaches the fragment so onCreateView runs again and reloads everything.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.GroupListAdapter;
import com.renvodor.renvodor.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListFragment extends BaseFragment {

    FragmentManager fragmentManager;

    RecyclerView groupsList;
    GroupListAdapter adapter;
    ProgressBar progressBar;
    /**
     * Master list that loadGroups fills and that search and cancel read from; onCreateView
     * replaces it with a fresh empty list each time the view is built, so entries from an earlier
     * load are not carried into the new view.
     */
    ArrayList<Group> groups = new ArrayList<>();
    ArrayList<Group> allGroups = new ArrayList<>();
    LinearLayout firstGroupLayout;
    String lastGroupValue;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    SmsHelper apiUrls = new SmsHelper();
    EditText searchBar;

    /**
     * Set by onGroupClick before updateGroupStatus is called; the request's getParams reads it
     * when the body is built, so it must already hold the tapped group's id.
     */
    private String selectedGroupId;
    private ProgressDialog progressDialog;
    private ArrayList<Group> filteredGroups = new ArrayList<>();
    private Button searchCancelButton;

    /**
     * Shows the progress bar, posts the user's id to the group-list endpoint and fills groups from
     * the reply. A reply of exactly "not" shows the first-group layout in place of the list;
     * anything else is parsed as a JSON array of group objects. Volley delivers the reply later on
     * the main thread, so the listener uses whatever list is in the groups field at that moment.
     */
    private void loadGroups() {

        progressBar.setVisibility(View.VISIBLE);

        String groupsUrl = apiUrls.getBaseUrl() + "/get-all-groups-list";

        StringRequest req = new StringRequest(Request.Method.POST, groupsUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The fragment may have been detached while the request was in flight, and
                // touching its views then would fail, so the callback returns early.
                if(getActivity() == null || isAdded() == false) {
                    return;
                }

                progressBar.setVisibility(View.GONE);

                if (response.equals("not")) {
                    firstGroupLayout.setVisibility(View.VISIBLE);
                    groupsList.setVisibility(View.GONE);
                } else {

                    groupsList.setVisibility(View.VISIBLE);

                    try {
                        JSONArray responseArray = new JSONArray(response);

                        Log.d("jsonarraygrouplist", responseArray.toString());


                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject groupObj = responseArray.getJSONObject(i);


                            // Each object must carry _id, group_name, admin_of_group, group_image
                            // and users; a missing key throws JSONException, which stops the loop
                            // and skips the sort and the adapter update. The users value is kept
                            // as raw JSON text so onGroupClick can parse it later.
                            Group group = new Group(groupObj.getString("_id"),
                                    groupObj.getString("group_name"),
                                    groupObj.getString("admin_of_group"),
                                    "N/A",
                                    groupObj.getString("group_image"),
                                    groupObj.getString("users"));



                            // Every group gets the total size of the reply rather than its own
                            // position, e.g. 4 for each group in a four-element array.
                            group.setGroupCount(responseArray.length());

                            JSONArray usersArray = groupObj.optJSONArray("users");

                            lastGroupValue = group.getGroupCount();


                            groups.add(group);

                             String count = groups.size() + "";

                        }

                        // sort groups by name, ignoring case
                        Collections.sort(groups, new Comparator() {
                            // Both names are lowercased, so "alpha" sorts before "Beta" even
                            // though 'B' comes before 'a' in plain string order.
                            public int compareByName(Group o1, Group o2) {
                                return o1.getGroupName().toLowerCase().compareTo(o2.getGroupName().toLowerCase());
                            }

                            // The raw Comparator passes Objects; the cast holds because groups
                            // only ever receives Group instances.
                            public int compare(Object o1, Object o2) {
                                return compareByName((Group) o1, (Group) o2);
                            }
                        });

                        // Hands the sorted list to the adapter created in onCreateView; until this
                        // runs, that adapter shows its own empty list.
                        adapter.setGroups(groups);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || isAdded() == false) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when Volley builds the request body, not when the request object
                // is created, so the id is read from PrefsManager at send time.
                params.put("userId", PrefsManager.getInstance(getActivity()).getId());

                return params;
            }

        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(req);

    }


    /**
     * Filters on every text change by building a new adapter rather than updating the current one.
     * Text that is empty or only spaces shows the full groups list and hides the cancel button.
     * Otherwise, each group whose name contains the typed text, compared in lower case, goes into
     * filteredGroups; typing "ab", for example, keeps "Tab Club" and "ABC" but drops "Xyz".
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // filteredGroups is reused across keystrokes, so it is emptied before each new round
            // of matching.
            filteredGroups.clear();
            String query = ""+s;

            if(query.trim().length()>=1) {

                Log.d("SearchResults-SSSS", "adapterList-SSSS "+groups.toString());

                // The untrimmed text is what gets matched: " ab" only matches names containing "
                // ab". Trimming only decides which branch runs.
                String searchString = searchBar.getText().toString();
                int textLength = searchString.length();

                if (textLength > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                } else {
                    searchCancelButton.setVisibility(View.GONE);

                }

                for (int i = 0; i < groups.size(); i++) {

                    String groupName = groups.get(i).getGroupName().toString();
                    // A name shorter than the query cannot contain it, so this only skips the
                    // substring test; the matches are the same without it.
                    if (textLength <= groupName.length()) {
                        if (groupName.toLowerCase().contains(searchString.toLowerCase()))
                            filteredGroups.add(groups.get(i));
                    }


                }

                Log.d("SearchResults-SSSS", "SearchResults-SSSS "+filteredGroups.toString());

                groupsList.invalidate();
                adapter = new GroupListAdapter(getActivity(),filteredGroups,GroupListFragment.this);
            }else {

                searchCancelButton.setVisibility(View.GONE);
                groupsList.invalidate();
                adapter = new GroupListAdapter(getActivity(),groups,GroupListFragment.this);

            }
            // Both branches build a new adapter, so the list is rebound here in either case.
            groupsList.setAdapter(adapter);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Clears the query and binds a fresh adapter over the full groups list. Setting the text to ""
     * also fires searchWatcher, which takes its empty-text branch and rebinds once more.
     */
    private void setupCancelButton() {

        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCancelButton.setVisibility(View.GONE);
                searchBar.setText("");
                adapter = new GroupListAdapter(getActivity(),groups,GroupListFragment.this);
                groupsList.setAdapter(adapter);
            }
        });
    }

    /**
     * Posts the user id, selectedGroupId and the new status to the status endpoint. Only a
     * successful reply leads to refreshFragment, which reloads the list so the new status shows;
     * an error is only logged.
     */
    private void updateGroupStatus(final String status) {

        String statusUrl = apiUrls.getBaseUrl() + "/creategroup/change-groupuser-coming-status";

        StringRequest req = new StringRequest(Request.Method.POST, statusUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if(getActivity() == null || isAdded() == false) {
                    return;
                }
                logMessage("HELLO1234"+response);
                refreshFragment();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || isAdded() == false) {
                    return;
                }
                logMessage("Fragment_group_listSEND MESSAGE NOTIFICATION VOLLEY IS NOT CALLED");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", PrefsManager.getInstance(getActivity()).getId());
                params.put("groupid", selectedGroupId);
                params.put("status", status);
                Log.d("status",status);
                return params;
            }

        };


        RequestManager.getInstance(getActivity()).addToRequestQueue(req);

        // The retry policy is applied after the request is queued; its arguments are an initial
        // timeout of 0 ms, one retry and a backoff multiplier of 1.0.
        req.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));


    }

    // reloads this fragment if it is the one currently shown in the container
    private void refreshFragment() {

        // Only the fragment currently in frame_container is reloaded; if another screen has
        // replaced this one, the instanceof check fails and nothing happens.
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (currentFragment instanceof GroupListFragment) {
            FragmentTransaction fragTransaction =   (getActivity()).getSupportFragmentManager().beginTransaction();

            // Detaching and attaching in one transaction tears down and rebuilds this fragment's
            // view, so onCreateView runs again and starts loadGroups with an empty groups list.
            fragTransaction.detach(currentFragment);
            fragTransaction.attach(currentFragment);
            fragTransaction.commit();
        }
    }

    /**
     * Reads the tapped group from the adapter's current list, which may be the filtered one, so
     * the position matches what is on screen. It scans the group's users JSON for the entry whose
     * userId equals the stored id, comparing without case. It then sends the next status: accept
     * becomes pause, while decline and pause both become accept. Any other status, or no matching
     * entry, sends nothing.
     */
    @Override
    public void onGroupClick(int position, View v) {

        try {
            JSONArray members = new JSONArray(adapter.getGroups().get(position).getUsers());
            selectedGroupId = adapter.getGroups().get(position).getGroupId();

            for(int i = 0 ; i < members.length() ; i++) {

                JSONObject obj = members.getJSONObject(i);
                String status = obj.getString("status");
                String userId = obj.getString("userId");

                if (userId.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId()) && status.equalsIgnoreCase("accept")) {
                    if(isNetworkAvailable() == true) {
                        status = "pause";
                        updateGroupStatus(status);
                    } else {
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                    }
                    // Only the first entry matching this user is acted on, even if offline, so at
                    // most one request is sent per tap.
                    break;
                } else if(userId.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId()) && status.equalsIgnoreCase("decline")) {
                    if(isNetworkAvailable() == true) {
                        status = "accept";
                        updateGroupStatus(status);
                    } else {
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                    }
                    break;
                } else if(userId.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId()) && status.equalsIgnoreCase("pause")) {
                    if(isNetworkAvailable() == true) {
                        status = "accept";
                        updateGroupStatus(status);
                    } else {
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                    }
                    break;
                }

            }




        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Treats a network that is still connecting as available, which is looser than the isConnected
     * test in onCreateView.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();


        return(activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting());


    }


    @Override
    public void onClick(View v) {

        fragmentManager = getActivity().getSupportFragmentManager();
        switch (v.getId()){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_allowed_group,null,false);
        fragmentManager = getActivity().getSupportFragmentManager();

        progressBar = view.findViewById(R.id.progressBar);
        firstGroupLayout = view.findViewById(R.id.lay_first_group);

        searchBar = view.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(searchWatcher);
        searchCancelButton = view.findViewById(R.id.searchBoxCancel);

        connectivityManager=(ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        networkInfo=connectivityManager.getActiveNetworkInfo();


        // loadGroups starts before groupsList, groups and the adapter are set up below. This works
        // because Volley delivers the reply only after onCreateView has returned, by which time
        // all of them exist.
        if (networkInfo != null && networkInfo.isConnected()) {
            loadGroups();
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }

        groupsList = view.findViewById(R.id.list_groups);
        // allGroups is always empty at this point, so groups starts as a new empty list on every
        // view creation.
        allGroups.clear();
        groups = new ArrayList<>(allGroups);
        // The adapter starts with its own empty list; the parsed groups arrive later through
        // setGroups.
        adapter = new GroupListAdapter(getActivity(),new ArrayList<Group>(), this);
        groupsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        groupsList.setHasFixedSize(true);
        groupsList.setAdapter(adapter);
        setupCancelButton();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialog(progressDialog);
    }
}
