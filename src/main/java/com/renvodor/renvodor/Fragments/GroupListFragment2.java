/*
 * Shows the signed-in user's groups in a searchable list, fetched from the server, and routes a
 * tap on a group by the user's membership status in that group. onCreateView builds the views,
 * attaches a swipe/drag helper and asks the server for a country code, while onResume (and the
 * error snackbar's Retry) calls loadGroups to fill the shared groups list. The search watcher
 * builds filteredGroups from groups and swaps in a new adapter, so positions delivered to the
 * click handlers always index whichever list the current adapter holds. Taps lead to the group
 * map, a group detail screen, or an Allow/Deny dialog that calls updateUserStatus or
 * removeGroupMember.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.Utility.touch.DragStarter;
import com.renvodor.renvodor.Utility.touch.SwipeCallback;
import com.renvodor.renvodor.activity.MapTrackGroupActivity;
import com.renvodor.renvodor.adapter.GroupListAdapter;
import com.renvodor.renvodor.listeners.AllowedUserListener;
import com.renvodor.renvodor.listeners.ItemClickListener;
import com.renvodor.renvodor.model.Group;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as the DragStarter, the ItemClickListener and the View.OnClickListener for its
 * tab bar, so it passes itself to the adapter and to each tab layout.
 */
public class GroupListFragment2 extends BaseFragment implements DragStarter, ItemClickListener{

    /**
     * Filled once in onCreateView; isNetworkConnected asks for a fresh ConnectivityManager on each
     * call and does not read this field.
     */
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    ProgressBar progressBar;
    LinearLayout firstGroupLayout;
    LinearLayout createGroupLayout;
    LinearLayout contactLayout;
    LinearLayout networkLayout;
    LinearLayout groupLayout;
    TextView contactText;
    TextView networkText;
    TextView groupCountText;
    private RelativeLayout parentLayout;
    RecyclerView recyclerView;
    /**
     * Supplies the base URL that every request below adds its path to.
     */
    SmsHelper apiUrls = new SmsHelper();
    /**
     * Rebuilds the visible list on every keystroke. There is no debounce, so each character causes
     * a full scan of groups and a new adapter.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The same filteredGroups instance is reused, so it is cleared first; without this,
            // matches from the previous keystroke would stay in the results.
            filteredGroups.clear();
            // Whitespace-only input counts as no search. For example, "   " trims to length 0 and
            // falls through to the else branch, which shows the full groups list again.
            final boolean isSearch = ("" + charSequence).trim().length() >= 1;

            if (isSearch) {
                Log.d("SearchResults-SSSS", "adapterList-SSSS " + groups.toString());
                // The filter text is read untrimmed from the EditText, so a query like " fam" only
                // matches names that contain a space before "fam".
                final String searchText = "" + searchBar.getText().toString();

                int searchLength = searchText.length();
                if (searchText.length() > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                } else {
                    searchCancelButton.setVisibility(View.GONE);
                }

                // Case-insensitive substring match over the full list. For example, the query
                // "FAM" lower-cases to "fam" and matches "Family Trip" but not "Friends".
                for(int k = 0; k<groups.size(); k++)
                {
                    String name = groups.get(k).getGroupName().toString();
                    // A name shorter than the query cannot contain it, so it is skipped without
                    // calling contains.
                    if(searchLength > name.length()) {
                    }else{
                        if(name.toLowerCase().contains(searchText.toLowerCase()))
                        {
                            filteredGroups.add(groups.get(k));
                        }
                    }
                }

                Log.d("SearchResults-SSSS", "SearchResults-SSSS " + filteredGroups.toString());

                recyclerView.invalidate();
                // A new adapter is built around filteredGroups instead of updating the existing
                // one. Later taps therefore get positions relative to the filtered list, and
                // openGroupMap and the click handlers read adapter.getGroups() so they stay
                // consistent with it.
                adapter = new GroupListAdapter(getActivity(), filteredGroups, GroupListFragment2.this, GroupListFragment2.this,itemClickListener);
            } else {
                searchCancelButton.setVisibility(View.GONE);
                recyclerView.invalidate();
                // Empty query: the adapter goes back to the full groups list that loadGroups
                // filled.
                adapter = new GroupListAdapter(getActivity(), groups, GroupListFragment2.this, GroupListFragment2.this,itemClickListener);
            }
            recyclerView.setAdapter(adapter);


        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    EditText searchBar;
    private Button searchCancelButton;
    /**
     * Full, sorted group list from the last successful loadGroups. The search and the cancel
     * button both rebuild the adapter from it.
     */
    ArrayList<Group> groups = new ArrayList<>();
    ArrayList<Group> allGroups = new ArrayList<>();
    /**
     * Holds the current search matches. It is cleared and refilled on each text change.
     */
    private ArrayList<Group> filteredGroups=new ArrayList<>();
    GroupListAdapter adapter;


    private ItemTouchHelper itemTouchHelper;
    private String groupTitle;
    /**
     * Shared by the load and click paths. loadGroups leaves it at the last group parsed, and each
     * tap sets it to the tapped group. updateUserStatus and removeGroupMember read it when their
     * request parameters are built.
     */
    private String groupId;
    String adminOfGroup;
    private ProgressDialog progressDialog;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    String groupName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the menu inflated by the host has at least nine items. With fewer, getItem
        // throws IndexOutOfBoundsException.
        menu.getItem(1).setVisible(true);
        menu.getItem(8).setVisible(true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens only when the container is not already showing SettingsFragment, so
        // repeated taps do not stack copies on the back stack.
        if (id == R.id.action_settings
                && !(getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment)) {
            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new SettingsFragment()).addToBackStack(null);
            fragmentTransaction.commit();
            return true;

        }else if( id == R.id.action_create_group)
        {
            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            // The spinner is shown just before this fragment is replaced by the contact-picking
            // screen for a new group.
            progressBar.setVisibility(View.VISIBLE);
            fragmentTransaction.replace(R.id.frame_container, new ContactGroupFragment()).addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root and attachToRoot false, so the layout's own root parameters
        // are not applied against the container.
        View view = inflater.inflate(R.layout.fragment_group_list, null, false);

        fragmentManager = getActivity().getSupportFragmentManager();
        context = getActivity();

        progressBar = view.findViewById(R.id.progressBar);
        firstGroupLayout = view.findViewById(R.id.lay_first_group);
        createGroupLayout = view.findViewById(R.id.lay_create_new_group);
        contactText = view.findViewById(R.id.tv_contact);
        contactLayout = view.findViewById(R.id.contact);
        networkLayout = view.findViewById(R.id.network);
        groupLayout = view.findViewById(R.id.group);
        // The group tab is disabled because this screen is already the group list. A disabled view
        // does not run its click listener, so the group case in onClick is not reached from this
        // layout.
        groupLayout.setEnabled(false);

        contactText = view.findViewById(R.id.tv_contact);
        networkText = view.findViewById(R.id.tv_network);
        groupCountText = view.findViewById(R.id.tv_group);
        parentLayout = view.findViewById(R.id.parent_layout);

        connectivityManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();



        contactLayout.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);

        searchBar = view.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(searchWatcher);
        searchCancelButton = view.findViewById(R.id.searchBoxCancel);

        recyclerView = view.findViewById(R.id.list_groups);
        // Starts with an empty list. loadGroups later fills it through setGroups, which happens
        // from onResume after this view exists.
        adapter = new GroupListAdapter(getActivity(), new ArrayList<Group>(), this, GroupListFragment2.this,itemClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The swipe callback and ItemTouchHelper are bound to this first adapter. startDrag
        // forwards drag requests from rows to this helper.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        createGroupLayout.setClickable(true);
        createGroupLayout.setOnClickListener(this);

        setupSearchCancel();

        // Only the country code is fetched here. The group list itself is loaded in onResume,
        // which runs after onCreateView on every return to this screen.
        if (isNetworkConnected()) {
            fetchCountryCode(context);
        } else
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

        return view;
    }


    /**
     * Posts the user's id, the current groupId field and the local date-time. Only the exact reply
     * "updated" opens the map for the given position. Any other reply does nothing, and a network
     * error shows a toast.
     */
    private void updateUserStatus(final int position){
        String url = apiUrls.getBaseUrl() + "/creategroup/change-groupuser-status";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley replies can arrive after the fragment has been detached, so the UI is
                // touched only while it is still added to an activity.
                if (getActivity() != null && GroupListFragment2.this.isAdded()) {
                    if (response.equals("updated")) {
                        openGroupMap(position);
                    }                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() != null && GroupListFragment2.this.isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> user = new HashMap<>();

                user.put("userid", PrefsManager.getInstance(getActivity()).getId());
                user.put("groupId", groupId);

                // Formatted with the device's default locale and time zone, so the text sent
                // varies by device setting.
                String date = DateFormat.getDateTimeInstance().format(new Date());
                user.put("datetime", date);
                return user;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    /**
     * The position indexes adapter.getGroups(), which is the list the user is looking at, full or
     * filtered. The local variable hides the groups field.
     */
    private void openGroupMap(int position) {
        ArrayList<Group> groups = adapter.getGroups();

        // The map opens only if the app's own location switch in PrefsManager is on. Otherwise the
        // user gets a message and nothing is started.
        if (PrefsManager.getInstance(getActivity()).isLocationEnabled()) {
            Intent intent = new Intent(getContext(), MapTrackGroupActivity.class);
            // The member list goes to the map screen as the raw users string taken from the server
            // JSON.
            intent.putExtra("users", groups.get(position).getUsers());
            intent.putExtra("admin_of_group", groups.get(position).getAdminOfGroup());
            intent.putExtra("groupId", groups.get(position).getGroupId());
            intent.putExtra("group_name", groups.get(position).getGroupName());
            startActivity(intent);
        } else
            showMessage("Please turn on your master location setting in Renvodor.");
    }

    /**
     * Fetches every group for the stored user id. The reply "not" means there are no groups, and
     * any other reply is parsed as a JSON array that replaces groups, is sorted by name and is
     * handed to the adapter.
     */
    private void loadGroups() {
        progressBar.setVisibility(View.VISIBLE);

        String url = apiUrls.getBaseUrl() + "/get-all-groups-list";
        Log.d("jsdnfjbsdjkfn", "Getting into group list");

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("groupresponse", response);
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    // Exact match on the text "not": the first-group prompt replaces the list. The
                    // adapter keeps whatever it held before.
                    if (response.equals("not")) {
                        firstGroupLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);

                        JSONObject jsonObject;
                        JSONArray jsonArray;

                        try {
                            jsonArray = new JSONArray(response);
                            // Cleared only after the JSON array has parsed, so a malformed reply
                            // leaves the previous list in place.
                            groups.clear();
                            Log.d("jsonarraygrouplist", ""+jsonArray.length());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                // Each object must have _id, group_name, admin_of_group,
                                // group_image and users. A missing key throws JSONException part
                                // way through, so groups is left partly filled and setGroups is
                                // never reached.
                                Group group = new Group(jsonObject.getString("_id"),
                                        jsonObject.getString("group_name"),
                                        jsonObject.getString("admin_of_group"), "N/A",
                                        jsonObject.getString("group_image"),
                                        jsonObject.getString("users"));
                                // Every group stores the total size of the reply. For 3 objects,
                                // each Group gets a count of 3.
                                group.setGroupCount(jsonArray.length());
                                groups.add(group);

                                // Rewritten on every pass, so after the loop the label shows the
                                // final total, for example "(3)" for three groups.
                                String groupCount = "" + groups.size();
                                groupCount = "(" + groupCount + ")";
                                groupCountText.setText(groupCount);
                                groupCountText.setVisibility(View.VISIBLE);
                                // These fields are overwritten each pass and end up holding the
                                // last object's values until a tap replaces them.
                                groupTitle=jsonObject.getString("group_name");
                                groupId=jsonObject.getString("_id");
                                adminOfGroup=jsonObject.getString("admin_of_group");

                                Bundle bundle = new Bundle();
                                GroupChatFragment chatFragment = new GroupChatFragment();
                                bundle.putString("group_name", groupTitle);
                                chatFragment.setArguments(bundle);
                            }

                            // Sorted by lower-cased name so case does not affect order. For
                            // example, "beta" and "Alpha" sort as Alpha, beta, while a plain
                            // compareTo would put "Alpha" first only by its capital letter.
                            Collections.sort(groups, new Comparator() {
                                public int compare(Object obj1, Object obj2) {
                                    // Note: this comparison is case insensitive
                                    return ((Group) obj1).getGroupName().toLowerCase().compareTo(((Group) obj2).getGroupName().toLowerCase());
                                }
                            });

                            adapter.setGroups(groups);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                    // Besides the toast, an indefinite snackbar offers a Retry that calls
                    // loadGroups again.
                    showErrorSnackbar();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> user = new HashMap<>();
                user.put("userId", PrefsManager.getInstance(getActivity()).getId());
                return user;
            }
        };
        // Volley policy: 40000 ms initial timeout, up to 5 retries after the first attempt, and a
        // backoff multiplier of 1.0.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 5, (float) 1.0));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Clearing the text also fires the search watcher with an empty string. This handler then sets
     * an adapter over the full list directly.
     */
    private void setupSearchCancel() {
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCancelButton.setVisibility(View.GONE);
                searchBar.setText("");
                adapter = new GroupListAdapter(getActivity(), groups, GroupListFragment2.this, GroupListFragment2.this,itemClickListener);
                recyclerView.setAdapter(adapter);
            }
        });
    }
    /**
     * Click path for group details. The tapped group's users JSON is scanned for the signed-in
     * user. The admin and accepted members go to GroupDetailFragment, and a declined non-admin
     * gets the Allow/Deny/Group Details dialog. Any other status does nothing.
     */
    AllowedUserListener itemClickListener = new AllowedUserListener() {
        @Override
        public void onItemClick(final int position, View v) {
            try {
                // The position indexes the adapter's current list, which may be the filtered
                // search results.
                Group group = adapter.getGroups().get(position);
                adminOfGroup = group.getAdminOfGroup();
                groupId = group.getGroupId();
                groupName = group.getGroupName();
                JSONArray jsonArray = new JSONArray(group.getUsers());
                // The loop does not stop at the first match. If the user id appears more than once
                // in users, each matching entry runs its own branch.
                for (int k = 0; k < jsonArray.length(); k++) {
                    JSONObject member = jsonArray.getJSONObject(k);
                    final String status = member.getString("status");
                    // User ids are compared case-insensitively. If the user is also the admin,
                    // details open whatever their status is.
                    if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                            && member.getString("userId").equalsIgnoreCase(adminOfGroup)) {

                        Bundle bundle = new Bundle();
                        GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
                        bundle.putString("admin_of_group", adminOfGroup);
                        bundle.putString("groupId", groupId);
                        bundle.putString("status", status);
                        groupDetailFragment.setArguments(bundle);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container,
                                groupDetailFragment).addToBackStack(null);
                        fragmentTransaction.commit();

                    } else if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                            && member.getString("status").equalsIgnoreCase("accept")&&!member.getString("userId").equalsIgnoreCase(adminOfGroup))
                    {

                            Bundle bundle = new Bundle();
                            GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
                            bundle.putString("admin_of_group", adminOfGroup);
                            bundle.putString("groupId", groupId);
                            bundle.putString("status", status);
                            groupDetailFragment.setArguments(bundle);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container,
                                    groupDetailFragment).addToBackStack(null);
                            fragmentTransaction.commit();

                    }
                    else if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                            && member.getString("status").equalsIgnoreCase("decline") &&!member.getString("userId").equalsIgnoreCase(adminOfGroup)) {

                        new AlertDialog.Builder(GroupListFragment2.this.getActivity())
                                .setTitle("Renvodor")
                                .setMessage(AppHelper.groupTrackingPrompt)
                                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // This dialog was opened from the details path, but Allow
                                        // still ends in openGroupMap once the server replies
                                        // "updated".
                                        updateUserStatus(position);
                                    }
                                })
                                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // Both id and name come from PrefsManager, so the member
                                        // removed is always the signed-in user.
                                        removeGroupMember(PrefsManager.getInstance(getActivity()).getId(),groupId,groupName, PrefsManager.getInstance(getActivity()).getName());
                                    }
                                })
                                .setNeutralButton("Group Details", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Bundle bundle = new Bundle();
                                        GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
                                        bundle.putString("admin_of_group", adminOfGroup);
                                        bundle.putString("groupId", groupId);
                                        bundle.putString("status", status);
                                        groupDetailFragment.setArguments(bundle);
                                        fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.frame_container,
                                                groupDetailFragment).addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                }).create().show();
                    }
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Click path for tracking. For the signed-in user's own entry, status "accept" opens the map,
     * "decline" asks whether to allow tracking, and "pause" only shows a message. Being the admin
     * makes no difference here.
     */
    @Override
    public void onItemClick(final int position, View v) {
        try {
            // The new empty list is replaced straight away by the adapter's list, so positions
            // match what is shown.
            ArrayList<Group> groups = new ArrayList<Group>();
            groups = adapter.getGroups();
            adminOfGroup = groups.get(position).getAdminOfGroup();
            groupId = groups.get(position).getGroupId();
            groupName = groups.get(position).getGroupName();
            // users is stored as a JSON array string. Malformed text throws JSONException, which
            // is caught below, and the tap does nothing.
            JSONArray jsonArray = new JSONArray(groups.get(position).getUsers());
            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject member = jsonArray.getJSONObject(k);
                final String status = member.getString("status");
                if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                        && member.getString("status").equalsIgnoreCase("accept")) {

                    openGroupMap(position);

                }
                else if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                        && member.getString("status").equalsIgnoreCase("decline")) {

                    // Same three choices as the details path. Here Deny also confirms the decline
                    // with a toast before the removal request finishes.
                    new AlertDialog.Builder(GroupListFragment2.this.getActivity())
                            .setTitle("Renvodor")
                            .setMessage("Allow group members to track you")
                            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    updateUserStatus(position);
                                }
                            })
                            .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    // groupId and groupName were set from the tapped group at the
                                    // top of this method, so they refer to that group when the
                                    // dialog is answered.
                                    removeGroupMember(PrefsManager.getInstance(getActivity()).getId(),groupId,groupName, PrefsManager.getInstance(getActivity()).getName());
                                    Toast.makeText(getActivity(), "You have declined the group invitation", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNeutralButton("Group Details", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Bundle bundle = new Bundle();
                                    GroupDetailFragment groupDetailFragment = new GroupDetailFragment();
                                    bundle.putString("admin_of_group", adminOfGroup);
                                    bundle.putString("groupId", groupId);
                                    bundle.putString("status", status);
                                    groupDetailFragment.setArguments(bundle);
                                    fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.frame_container,
                                            groupDetailFragment).addToBackStack(null);
                                    fragmentTransaction.commit();
                                }
                            }).create().show();
                } else if (member.getString("userId").equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getId())
                        && member.getString("status").equalsIgnoreCase("pause")) {
                    showMessage("You have paused group tracking.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the stored phone number and, on success, sets countryCode from the reply's countrycode
     * key. Parse failures are only logged, and errors show a message.
     */
    public void fetchCountryCode(final Context context) {

        String url = apiUrls.getBaseUrl() + "/creategroup/fetch-country-code";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("111111", response);
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        countryCode = jsonObject.getString("countrycode");
                        Log.d("countrycode", countryCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> user = new HashMap<String, String>();

                user.put("phone", PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());
                return user;
            }
        };
        // The tag lets cancelAll below drop an earlier country-code request that is still pending,
        // so only the newest one delivers a reply.
        postRequest.setTag("creategroup/fetch-country-code");

        // Volley policy with a 0 ms initial timeout and one retry. A 0 timeout is passed to the
        // connection as is.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, (float) 1.0));

        // cancel any pending request with the same tag before queueing this one
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Rows ask for a manual drag through this method. It forwards to the ItemTouchHelper attached
     * to the recycler in onCreateView.
     */
    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Runs on first display and on each return, for example back from the map or a detail screen,
     * so the list is reloaded every time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isNetworkConnected()) {
            loadGroups();
        } else
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a cancelable progress dialog and posts a removal request. The member is sent as a JSON
     * object string {"memberId": ...} together with the group id, member name, group name and Type
     * "1".
     */
    public void removeGroupMember(final String memberId, final String groupId, final String groupName, String memberName) {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();

        JSONObject member=new JSONObject();
        try {
            // put with a String key and value should not fail here. The catch only satisfies the
            // checked exception.
            member.put("memberId", memberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = apiUrls.getBaseUrl() + "/creategroup/delete-member2";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("jhGAJGJSDGGSSGD",response);
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    progressDialog.dismiss();

                    // Any reply containing "removed" counts as success. If this list is still the
                    // fragment in the container, detaching and reattaching it rebuilds its view
                    // from onCreateView so the removed group disappears.
                    if (response.contains("removed")) {
                        progressDialog.dismiss();
                        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
                        if (fragment instanceof GroupListFragment2) {
                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.detach(fragment);
                            fragmentTransaction.attach(fragment);
                            fragmentTransaction.commit();
                        }        }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The dialog is dismissed before the attachment check, so it closes even if the
                // fragment has gone. The snackbar needs parentLayout and is shown only while
                // attached.
                dismissDialog(progressDialog);
                if (GroupListFragment2.this.getActivity() != null && GroupListFragment2.this.isAdded()) {
                    showErrorSnackbar();
                }

                showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> user = new HashMap<>();
                // The member JSON built above is sent as a single string field instead of separate
                // parameters.
                user.put("member", member.toString ());
                user.put("groupId",groupId);
                user.put("member_name",memberName);
                user.put("group_name",groupName);
                user.put("Type","1");
                Log.d("member",member.toString ());
                Log.d("groupId",groupId);
                Log.d("member_name",memberName);
                Log.d("group_name",groupName);
                return user;
            }
        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a progress dialog from a pending removal so it does not outlive this view's
        // window. The field may still be null if removeGroupMember was never called.
        dismissDialog(progressDialog);
    }

    @Override
    protected void showErrorSnackbar() {
        // LENGTH_INDEFINITE keeps the bar on screen until Retry is tapped or it is dismissed.
        final Snackbar snackbar = Snackbar.make(parentLayout, "Error occurred, Retry", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Retry", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Retry tap can come after the fragment is detached. The check avoids calling
                // getActivity-dependent code, including isNetworkConnected, on a missing activity.
                if (GroupListFragment2.this.isAdded() && GroupListFragment2.this.getActivity() != null) {
                    if (isNetworkConnected()) {
                        loadGroups();
                    } else
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
        snackbar.show();

    }

    /**
     * Counts a network as usable while it is still connecting as well as once connected. It needs
     * an attached activity to reach the system service.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Tab bar and create-group handler. Each tab disables itself, enables the other two and
     * replaces the container with a new fragment on the back stack.
     */
    @Override
    public void onClick(View view) {

        // Read fresh here because the field may still hold the manager from a menu action or from
        // onCreateView.
        fragmentManager = getActivity().getSupportFragmentManager();

        switch (view.getId()) {
            case R.id.contact:
                contactLayout.setEnabled(false);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(true);

                resetTabs();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new ContactListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.network:
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(false);
                groupLayout.setEnabled(true);
                resetTabs();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new NetworkListFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.group:
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(false);
                resetTabs();
                fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces this list with a new instance of itself. The tab is disabled in
                // onCreateView, so this case is not reached from this layout.
                fragmentTransaction.replace(R.id.frame_container, new GroupListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            // The empty-state "create group" prompt opens the same contact-picking screen as the
            // menu item, but without showing the progress bar.
            case R.id.lay_create_new_group:
                resetTabs();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new ContactGroupFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

}
