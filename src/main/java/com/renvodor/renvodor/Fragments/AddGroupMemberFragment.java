/*
 * Lets the user pick phone contacts and add them to an existing group, splitting the picks into
 * already registered users and new numbers. onCreateView chooses between two loading paths. A full
 * scan runs fetchCountryCode, then processContacts (reads and normalizes device numbers into
 * phoneArrayJsonList), then checkContactList (server lookup, caches the results in the "Renvodor"
 * preferences), then buildContactList. A cached path restores the saved arrays and calls
 * buildContactList after the loadDummyProgress round trip. The static contactList feeds the search
 * watcher, the adapter and the add button, which fills usersJson and newUsersJson before
 * addMembersToGroup posts them.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.UserListAdapter;
import com.renvodor.renvodor.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGroupMemberFragment extends BaseFragment{

    /**
     * Mode passed to getSharedPreferences; 0 is Context.MODE_PRIVATE.
     */
    int sharedPrefsMode = 0;
    ArrayList<String> selectedNames;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView clears it and
     * buildContactList only appends to it.
     */
    public static final ArrayList<Contact> contactList = new ArrayList<>();
    UserListAdapter contactAdapter;
    String groupId, phoneNumber,resultString,finalContactJson, phoneArrayJson;
    /**
     * Starts as the value stored in preferences and is overwritten by the server response in
     * fetchCountryCode; processContacts prefixes it onto numbers that lack a "+".
     */
    public static String countryCode;
    /**
     * Normalized numbers already added during processContacts, so a number stored under several
     * contacts is kept once, with the first name seen.
     */
    ArrayList<String> seenPhones = new ArrayList<String>();
    String contactName, rawPhone, normalizedPhone, callingCode;
    Cursor contactsCursor;
    /**
     * contactsFlag holds the parsed "dontrunfull" preference; it stays 0 when that value does not
     * parse, which forces the full scan.
     */
    int contactsFlag, prefsMode = 0;
    /**
     * Device contacts as {phone, name} objects, built by processContacts or restored from
     * preferences, sent to the server and emptied in onStop.
     */
    JSONArray phoneArrayJsonList= new JSONArray();
    SmsHelper apiHelper = new SmsHelper();
    /**
     * Filter output of the search watcher; onCreateView may replace it with the "finalContactList"
     * argument, and buildContactList then skips registered contacts whose phone already appears in
     * it.
     */
    public ArrayList<Contact> searchResults  = new ArrayList<>();
    EditText searchEdit;
    ImageView backImage;
    FragmentTransaction fragmentTransaction;
    private JSONArray newUsersJson;
    /**
     * Rebuilds the list adapter on every keystroke instead of notifying the existing one.
     */
    public TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Results are recomputed from the full contactList each time, so deleting characters
            // widens the match again.
            searchResults.clear();

            String text = s + "";

            // Only non-blank queries filter; leading and trailing spaces are ignored.
            if (text.trim().length() >= 1) {

                for (int i = 0; i < contactList.size(); i++) {
                    Log.d("skhfjhf", "sdgskd");
                    String name = contactList.get(i).getName().toString();
                    // A name shorter than the query cannot contain it, so it is skipped early; a
                    // query "ann" never tests the name "Al".
                    if (text.trim().length() <= name.length()) {

                        // Case-insensitive substring match, so "ann" matches "Joanne".
                        if (name
                                .toLowerCase()
                                .contains(text.trim().toLowerCase())) {


                            searchResults.add(contactList.get(i));

                        }

                    }

                }
                contactsListView.invalidate();
                contactAdapter = new UserListAdapter(getActivity(), searchResults);


            } else {
                // A blank query hides the keyboard and restores the unfiltered list.
                AppHelper.hideKeyboard(getActivity());
                contactsListView.invalidate();

                contactAdapter = new UserListAdapter(getActivity(), contactList);
            }

            contactsListView.setAdapter(contactAdapter);
        }

    };
    Context context;
    FragmentManager fragmentManager;
    ProgressBar progressBar;
    View contentView;
    JSONArray finalContactsJson = new JSONArray();
    ListView contactsListView;
    Button addMembersButton;
    LinearLayout newGroupLayout, noContactsLayout;
    String requestTag = "addGroupMemberRequest";
    String finalContactListJson;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    private ArrayList<Contact> pendingContacts = new ArrayList<>();


    public AddGroupMemberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent; the fragment framework attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_add_group_member, null, false);

        context = getActivity();
        noContactsLayout = view.findViewById(R.id.lay_no_contacts);
        backImage = view.findViewById(R.id.img_back);
        // Clears the static list so entries from an earlier instance are not appended to again.
        contactList.clear();
        backImage.setOnClickListener(this);
        contactsListView = view.findViewById(R.id.list_contacts);
        progressBar = view.findViewById(R.id.progressBar);
        addMembersButton = view.findViewById(R.id.add_members);
        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(searchWatcher);
        newGroupLayout = view.findViewById(R.id.lay_plus_new_group);
        // Starts with an empty adapter; buildContactList calls setUsers once data has arrived.
        contactAdapter = new UserListAdapter(getActivity(), new ArrayList<Contact>());
        contactsListView.setAdapter(contactAdapter);
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is sampled once here and decides whether either loading path starts at all.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        final SharedPreferences settings = getActivity().getSharedPreferences("Renvodor", sharedPrefsMode);
        // Empty until fetchCountryCode replaces it.
        countryCode = settings.getString("countrycode","");
        Log.d("countrycode", countryCode);
        String dontRunFullValue = settings.getString("dontrunfull", "0");
        String refreshValue = settings.getString("refresh","true");
        // If "dontrunfull" does not parse, the exception is swallowed and contactsFlag keeps its
        // initial 0.
        try {
            contactsFlag = Integer.valueOf(dontRunFullValue);
        } catch (NumberFormatException n) {

        }
        boolean refresh = Boolean.valueOf(refreshValue);
        // Full scan when the cache was never completed (a missing "dontrunfull" reads as "0") or
        // when the refresh menu item stored "true".
        if (contactsFlag == 0 || refresh) {

            if (networkInfo != null && networkInfo.isConnected()) {
                fetchCountryCode(context);
            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }

            // The refresh flag is reset to "false" even when offline, so the next opening uses the
            // cache unless refresh is chosen again.
            SharedPreferences settingsOfFlag = getActivity().getSharedPreferences("Renvodor", sharedPrefsMode);
            SharedPreferences.Editor editor = settingsOfFlag.edit();
            String refresh1 = String.valueOf(false);
            editor.putString("refresh", refresh1);
            editor.apply();
        }

        else {
            // Reached only when refresh is false, so this test always passes here.
            if(contactsFlag ==1 || !refresh) {
                SharedPreferences settings1 = getActivity().getSharedPreferences("Renvodor",
                        prefsMode);
                // Restores the server lookup saved by checkContactList; if it does not parse, the
                // exception is printed and the field keeps its initial empty array.
                finalContactJson = settings1.getString("finalContact", "");
                try {
                    finalContactsJson = new JSONArray(finalContactJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Restores the normalized device list saved alongside finalContact, with the same
                // fallback on a parse failure.
                phoneArrayJson = settings1.getString("phoneArray", "");
                try {
                    phoneArrayJsonList = new JSONArray(phoneArrayJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("finalContactspref", "" + finalContactsJson);
                Log.d("phoneArraypref", "" + phoneArrayJsonList);
                if (networkInfo != null && networkInfo.isConnected()) {
                    // The list is built from the restored arrays only after this request succeeds.
                    loadDummyProgress(context);
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }

        selectedNames = new ArrayList<>();
        fragmentManager = getActivity().getSupportFragmentManager();
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Replaces the search results with the caller's list, which buildContactList uses to
            // leave out registered contacts whose phone is already in it.
            searchResults = bundle.getParcelableArrayList("finalContactList");
            groupId = bundle.getString("groupId");
        }
        final SharedPreferences settingList = getActivity().getSharedPreferences("Renvodor",
                sharedPrefsMode);

        finalContactListJson = settingList.getString("finalContactList", "");
        // processContacts checks the permission again, because the full scan may start before the
        // user answers this request.
        requestContactsPermission();
        // The anonymous listener set next replaces this one; both toggle the tapped row.
        contactsListView.setOnItemClickListener(this);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                contactAdapter.toggleUser(i);
            }
        });

        addMembersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<Contact> searchResults = new ArrayList<Contact>();
                // Clears any active search filter by showing the full contactList before reading
                // the selection from the adapter.
                contactAdapter = new UserListAdapter(getActivity(), contactList);
                contactsListView.setAdapter(contactAdapter);
                ArrayList<Contact> selectedUsers =contactAdapter.getSelectedUsers();
                // With nothing selected, only a message is shown and no request is sent.
                if (selectedUsers == null || selectedUsers.isEmpty()) {
                    showMessage("No contacts selected");
                    return;
                }

                // Both arrays are recreated on every click, so entries from an earlier click are
                // not sent again.
                usersJson = new JSONArray();
                newUsersJson = new JSONArray();
                for (int i = 0; i < selectedUsers.size(); i++) {

                    JSONObject object = new JSONObject();
                    try {

                        // Registered users are sent with their server id under "users"; others go
                        // under "new_users" with only their name and phone.
                        if(selectedUsers.get(i).isRegistered()){

                            object.put("userId", selectedUsers.get(i).getUserId());
                            object.put("username", selectedUsers.get(i).getName());
                            object.put("number", selectedUsers.get(i).getPhone());

                            usersJson.put(object);

                        } else {

                            object.put("name", selectedUsers.get(i).getName());
                            object.put("phone", selectedUsers.get(i).getPhone());

                            newUsersJson.put(object);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                addMembersToGroup();

            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the back image is routed here.
        switch (v.getId()) {
            case R.id.img_back:
                goBack();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        contactAdapter.toggleUser(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request code 1 matches the one used in requestContactsPermission.
        switch (requestCode) {
            case 1:

                // An empty grantResults array, as when the dialog is dismissed, counts as denied.
                String permissionStatus = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Permission Granted, Now your application can access CONTACTS."
                        : "Permission Canceled, Now your application cannot access CONTACTS.";

                showMessage(permissionStatus);
                break;
        }
    }

    /**
     * When a rationale is due, only the message is shown and no permission request is made;
     * otherwise the system dialog opens with request code 1.
     */
    public void requestContactsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            showMessage("CONTACTS permission allows us to Access CONTACTS app");


        } else {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);


        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The options menu needs at least ten items, because items 1 and 9 are addressed by
        // position.
        menu.getItem(1).setVisible(true);
        menu.getItem(9).setVisible(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Refresh replaces this fragment with a new instance that has the same arguments and
            // sets "refresh" to "true", so the new onCreateView takes the full-scan path.
            case R.id.action_Refreshtext:

                AddGroupMemberFragment fragment = new AddGroupMemberFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("finalContactList", searchResults);
                bundle.putString("groupId", groupId);
                fragment.setArguments(bundle);

                SharedPreferences settings  = getActivity().getSharedPreferences("Renvodor", sharedPrefsMode);
                SharedPreferences.Editor editor = settings.edit();
                String refresh = String.valueOf(true);
                editor.putString("refresh", refresh);
                editor.apply();

                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.findFragmentById(R.id.frame_container);

                fragmentManager = getActivity().getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment).addToBackStack(null);
                fragmentTransaction.commit();

                return true;
        }
        return  super.onOptionsItemSelected(item);
    }

    /**
     * Posts the user's phone and only logs the reply. A successful response builds the list from
     * the restored arrays; an error shows a toast and leaves the list empty.
     */
    public void loadDummyProgress(Context context){
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                apiHelper.getBaseUrl() + "/creategroup/dummy_progress_bar",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("111111", response);
                        // The response can arrive after the fragment is detached, when
                        // getActivity() returns null and the views must not be touched.
                        if (getActivity() == null || !isAdded())
                            return;
                        try {
                            buildContactList();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (getActivity() == null || !isAdded())
                            return;
                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();


                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());
                return params;
            }
        };

        postRequest.setTag("creategroup/dummy_progress_bar");
        // Volley's arguments are initial timeout in milliseconds, retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        // Cancels any pending request with the same tag, so repeated openings do not build the
        // list twice.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/dummy_progress_bar");
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Asks the server for the country code of the user's phone, stores it in the static
     * countryCode, then starts processContacts. A reply without "countrycode" is logged and stops
     * the chain.
     */
    public void fetchCountryCode(Context context){
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                apiHelper.getBaseUrl() + "/creategroup/fetch-country-code",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("111111", response);
                        if (getActivity() == null || !isAdded())
                            return;
                        try {
                            JSONObject object = new JSONObject(response);
                            countryCode = object.getString("countrycode");
                            Log.d("countrycode", countryCode);
                            processContacts();
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (getActivity() == null || !isAdded())
                            return;
                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();


                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());
                return params;
            }
        };

        postRequest.setTag("creategroup/fetch-country-code");
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Reads every phone row from the device contacts and normalizes each number to "+<country
     * code><national number>". It blanks numbers that fail the prefix, length or digit rules,
     * collects the rest into phoneArrayJsonList without duplicates, and then sends them to the
     * server.
     */
    public void processContacts(){
        // Without permission the scan stops with a message, so checkContactList is never reached.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            showMessage("Permission Canceled, Now your application cannot access CONTACTS.");
            return;
        }
        // The query returns one row per phone number, so a contact with two numbers is processed
        // twice.
        contactsCursor = getActivity().getContentResolver().
                query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, null, null, null);

        int cursorCount = contactsCursor.getCount();
        Log.d("cursor_count", cursorCount + "");
        int counter =0;
        while (contactsCursor.moveToNext()) {

            counter++;
            contactName = contactsCursor.getString(contactsCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            rawPhone = contactsCursor.getString(contactsCursor.getColumnIndex
                    (ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes spaces, hyphens, parentheses and dots, so "(022) 555-1234" becomes
            // "0225551234".
            normalizedPhone = rawPhone.replaceAll("[\\s\\-()\\.]", "");
            // Prefix rules exist only for "+91" and "+1"; other country codes go straight to the
            // trimming step.
            if (countryCode.equals("+91")) {
                if (normalizedPhone.startsWith(AppHelper.tollFreePrefix)
                        || normalizedPhone.startsWith(AppHelper.tollFreePrefixAlt)
                        || normalizedPhone.startsWith("000"))
                    normalizedPhone = "";
                else if (normalizedPhone.startsWith(AppHelper.intlAccessCodeShort)) {
                    // Replaces the two-character access prefix with "+", so the number is treated
                    // as already international.
                    normalizedPhone = "+" + normalizedPhone.substring(2);
                }
            } else if (countryCode.equals("+1")) {
                if (normalizedPhone.startsWith(AppHelper.tollFreePrefixDefault)
                        || normalizedPhone.startsWith("00"))
                    normalizedPhone = "";
                else if (normalizedPhone.startsWith(AppHelper.intlAccessCode)) {
                    // Same as above for the three-character access prefix.
                    normalizedPhone = "+" + normalizedPhone.substring(3);
                }
            }
            // Strip leading zeros and ones while the number is still too long
            if (normalizedPhone.length() > AppHelper.nationalNumberLength) {
                boolean zeroTrimmed = false;
                while (!zeroTrimmed && normalizedPhone.length() > AppHelper.nationalNumberLength) {
                    if (normalizedPhone.startsWith("0")) {
                        normalizedPhone = normalizedPhone.replaceFirst("^0+(?!$)", "");
                    }
                    if (normalizedPhone.startsWith("1")) {
                        normalizedPhone = normalizedPhone.replaceFirst("^1+(?!$)", "");
                    } else {
                        zeroTrimmed = true;
                    }
                }
            }
            // Numbers without "+" are treated as national and get the user's country code
            // prefixed.
            if (!normalizedPhone.startsWith("+")) {
                normalizedPhone = countryCode + normalizedPhone;

            }
            phoneNumber = normalizedPhone;
            // Everything after the first character must be digits, so a leftover letter or "+"
            // inside the number rejects it.
            if (!phoneNumber.substring(1).matches("[0-9]+"))
                phoneNumber = "";
            // Bounds are measured with the "+" included: at most maxPhoneDigits digits, and at
            // least one country-code digit plus a full national number.
            if (phoneNumber.length() > AppHelper.maxPhoneDigits + 1
                    || phoneNumber.length() < AppHelper.nationalNumberLength + 2)
                phoneNumber = "";

            if (phoneNumber != "") {
                Log.d("phone", phoneNumber);
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // With an empty region, libphonenumber can only read numbers written with a
                    // leading "+", which the previous step ensures.
                    int parsedCountryCode = phoneUtil.parse(phoneNumber, "").getCountryCode();
                    String parsedCountryCodeText = Integer.toString(parsedCountryCode);
                    // Skips the "+" and the country-code digits: for code 91, substring(3) keeps
                    // the national part.
                    String subscriberNumber = phoneNumber.substring(parsedCountryCodeText.length()+1);
                    // The national part must have exactly nationalNumberLength digits and must not
                    // start with 0 or 1.
                    if (subscriberNumber.length() != AppHelper.nationalNumberLength || subscriberNumber.startsWith("0")
                            || subscriberNumber.startsWith("1"))
                        phoneNumber = "";
                    if (parsedCountryCodeText.equals("91")) {

                        if (subscriberNumber.startsWith(AppHelper.option1)
                                || subscriberNumber.startsWith(AppHelper.option2)
                                || subscriberNumber.startsWith(AppHelper.option3)
                                || subscriberNumber.startsWith(AppHelper.option4)
                                || subscriberNumber.startsWith(AppHelper.option5)
                                || subscriberNumber.startsWith(AppHelper.option6))
                            phoneNumber = "";

                    }
                    if (parsedCountryCodeText.equals("1")) {

                        if (subscriberNumber.startsWith(AppHelper.option1Alt))
                            phoneNumber = "";
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

            }

            // A number is added only if it is non-blank, has a display name and has not been seen
            // in this scan.
            if (phoneNumber != null && phoneNumber != "" && contactName != null
                    && !seenPhones.contains(phoneNumber)) {
                seenPhones.add(phoneNumber);
                try {
                    JSONObject object = new JSONObject();
                    object.put("phone", phoneNumber);
                    object.put("name", contactName);

                    Log.d("phone", phoneNumber);
                    Log.d("name", contactName);

                    phoneArrayJsonList.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        Log.d("contacts_processed", counter + "");
        // The cursor is closed before the network call; checkContactList reads the filled
        // phoneArrayJsonList when Volley builds the request parameters.
        contactsCursor.close();
        checkContactList();

    }

    /**
     * Sends the normalized device list and the user's phone to the server. When the result
     * contains "found", it caches the returned finalContact array together with phoneArray, sets
     * "dontrunfull" to 1 so later openings take the cached path, and builds the list. Any other
     * result only hides the progress bar, and JSON errors are ignored.
     */
    public void checkContactList(){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        String url = apiHelper.getBaseUrl() + "/checkcontactlist";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("checkphone", response);
                        // The response can arrive after the fragment is detached, when
                        // getActivity() returns null and the views must not be touched.
                        if (getActivity() == null || !isAdded())
                            return;

                        progressBar.setVisibility(View.GONE);
                        try {
                            JSONObject json = new JSONObject(response);
                            resultString = json.getString("result");
                            if (resultString.contains("found")) {

                                contactsListView.setVisibility(View.VISIBLE);
                                noContactsLayout.setVisibility(View.GONE);

                                finalContactsJson = json.getJSONArray("finalContact");

                                String updatedFlagValue = String.valueOf(1);
                                SharedPreferences settings  = getActivity().getSharedPreferences("Renvodor",
                                        sharedPrefsMode);

                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("finalContact", finalContactsJson.toString());
                                editor.putString("phoneArray", phoneArrayJsonList.toString());
                                editor.putString("dontrunfull",updatedFlagValue);
                                editor.apply();
                                buildContactList();
                            }
                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (getActivity() == null || !isAdded())
                            return;

                        showMessage("Some Thing Has Gone Wrong! Please Try Again Later");


                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phoneArray", phoneArrayJsonList.toString());
                params.put("userphone", PrefsManager.getInstance(getActivity()).getPhone());
                return params;
            }
        };

        postRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Fills contactList in two passes and then sorts it. The first pass adds registered users from
     * finalContactsJson: the name comes from each entry and the phone and "_id" from the first
     * element of its "data" array. The second pass adds device contacts not matched to a
     * registered phone and not the user's own. Any exception stops the rest, and the adapter is
     * then not updated.
     */
    public void buildContactList() {

        try {
            contactsListView.setVisibility(View.VISIBLE);
            noContactsLayout.setVisibility(View.GONE);
            for (int i = 0; i < finalContactsJson.length(); i++) {
                JSONObject object = finalContactsJson.getJSONObject(i);
                JSONObject subObject = object.getJSONArray("data").getJSONObject(0);
                String name = object.getString("name");
                String phone = subObject.getString("phone");
                Log.d("name222", name);
                Log.d("phone2222", phone);
                String userId = subObject.getString("_id");
                boolean contains = false;
                // Registered users whose phone already appears in the caller's list are left out,
                // comparing the full strings case-insensitively.
                for (int j = 0; j < searchResults.size(); j++) {
                    if (searchResults.get(j).getPhone().equalsIgnoreCase(phone)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains)
                    contactList.add(new Contact(name,phone,userId));
            }


            for (int i = 0; i < phoneArrayJsonList.length(); i++) {

                JSONObject obj = phoneArrayJsonList.getJSONObject(i);
                String name = obj.optString("name", "");
                String phone = obj.optString("phone", "");
                // Falls back to the calling code of the previous number when this one fails to
                // parse.
                callingCode = getCallingCode(phone);
                // Server phones are compared without a calling code: "+919876543210" with "+91"
                // becomes "9876543210".
                String localPhone = phone.replace(callingCode, "");
                boolean contains = false;
                for(int j = 0;j < finalContactsJson.length();++j) {
                    JSONObject object = finalContactsJson.getJSONObject(j);
                    JSONObject subObject = object.getJSONArray("data").getJSONObject(0);
                    String phoneNumber = subObject.getString("phone");
                    if(phoneNumber.equalsIgnoreCase(localPhone)){
                        contains = true;
                        break;

                    }

                }

                // The user's own number is left out by comparing it with the full device number as
                // PrefsManager returns it.
                if(!contains && !phone.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getPhone())) {
                    // Unregistered entries carry no user id and are flagged as not registered,
                    // which routes them to "new_users" on submit.
                    contactList.add(new Contact(name, phone, false, null));
                }
            }


            // Sorts names case-insensitively, so "alice" sorts before "Bob".
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact contact, Contact t1) {
                    return compareContacts(contact, t1);
                }

                public int compareContacts(Contact contact, Contact t1) {

                    return contact.getName().toLowerCase().compareTo(t1.getName()
                            .toLowerCase());

                }
            });



            contactAdapter.setUsers(contactList);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Returns "+" followed by the parsed country code and also stores it in callingCode. On a
     * parse failure it returns the value from the last successful call, which is null if none has
     * succeeded yet.
     */
    private String getCallingCode(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phone, "");
            int code = phoneNumber.getCountryCode();
            callingCode  = "+" + Integer.toString(code);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return callingCode;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes entries from the end, so indices of the remaining items do not shift while the
        // array empties. A later full scan then starts from an empty array instead of appending
        // duplicates.
        for (int i = phoneArrayJsonList.length() - 1; i >= 0; i--) {
            phoneArrayJsonList.remove(i);
        }
    }

    /**
     * Posts the registered users, the new numbers and groupId. Only a response containing
     * "inserted" counts as success: it calls goBack twice and shows a confirmation. Any other
     * response is ignored silently, and any Volley error shows the connectivity message.
     */
    private void addMembersToGroup(){

        String url = apiHelper.getBaseUrl() + "/creategroup/add-member";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                       if(response.contains("inserted")){
                           goBack();
                           goBack();
                           showMessage("member's added in the group");
                       }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showMessage("Check your internet connection and try again.");


                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users", usersJson.toString());
                params.put("new_users", newUsersJson.toString());
                params.put("groupId", groupId);

                return params;
            }
        };

        // Uses the same tag as checkContactList, so cancelling that tag would cancel both
        // requests.
        postRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

}
