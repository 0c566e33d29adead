/*
 * Builds the list of people for a new group. It reads phone numbers from the device address book,
 * normalizes them to international form and posts them to the server, which says which ones belong
 * to registered users. Once the country code is known, control runs fetchCountryCode, then
 * collectContacts, then uploadContacts, then buildContactList. Shared preferences cache the server
 * answer and the number list, so a later opening can skip straight to buildContactList through
 * requestDummyProgress. All results land in the static allContacts list, which the adapter, the
 * search watcher and the create-group button all read.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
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

public class ContactGroupFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance. onCreateView first loads it from preferences, and
     * a successful fetchCountryCode response replaces it before collectContacts reads it.
     */
    public static String countryCode;
    LinearLayout newGroupLayout;
    /**
     * Static and final, so one list serves every instance. onCreateView clears it and
     * buildContactList refills it, putting registered users first and then unmatched address-book
     * entries before sorting everything by name.
     */
    public static final ArrayList<Contact> allContacts = new ArrayList<>();
    EditText searchEdit;
    ImageView backImage;
    ListView contactList;
    Cursor
            cursor;
    JSONObject
            response;
    String
            result;
    Context
            context;
    String
            rawNumber,
            normalizedNumber,
            validPhone,
            displayName,
            dialingCode,
            contactName,
            contactPhone,
            contactId;
    /**
     * seenPhones holds every normalized number already put into phoneArray, so an address-book
     * number that appears more than once is sent only once.
     */
    ArrayList<String>
            names,
            seenPhones;
    ConnectivityManager
            connectivityManager;
    ProgressDialog
            progressDialog;
    NetworkInfo
            networkInfo;
    SmsHelper
            helper = new SmsHelper();
    UserListAdapter
            adapter;
    TextView
            totalMembers;
    Button
            addGroupButton;
    /**
     * Refilled on every search keystroke with the contacts whose names contain the search text.
     */
    public ArrayList<Contact> filteredContacts = new ArrayList<>();
    FragmentManager
            fragmentManager;
    FragmentTransaction
            fragmentTransaction;
    ProgressBar
            progressBar;
    PrefsManager
            session;
    /**
     * Tag of the upload request. uploadContacts uses it to cancel any pending upload before it
     * queues a new one, and onStop cancels by it as well.
     */
    String requestTag = "createGroupRequest";
    Object lock = new Object();
    private Object syncLock = new Object();
    /**
     * Entries of the form {"phone","name"} built by collectContacts or restored from preferences.
     * It is sent as the phoneArray parameter and later supplies the unregistered entries in
     * buildContactList.
     */
    JSONArray
            phoneArray = new JSONArray();
    /**
     * Server answer listing registered users. Each entry has a "name" and a "data" array whose
     * first object carries "phone" and "_id".
     */
    JSONArray
            finalContacts = new JSONArray();
/**
 * Parsed from the "dontrunfull" preference. uploadContacts stores 1 there after a successful
 * upload, so a value of 0 means no cached data exists yet.
 */
int dontRunFull;
    public int
            prefMode = Context.MODE_PRIVATE;
    /**
     * Set to 2 only after a successful upload has built the list.
     */
    int
            prefModeRead = Context.MODE_PRIVATE,
            stage = 0;
    public ContactGroupFragment() {
    }

    /**
     * Filters by case-insensitive substring match on contact names, using the search text with its
     * surrounding spaces trimmed. Each change installs a fresh adapter over either the filtered
     * list or the full list.
     */
    public TextWatcher
            searchWatcher = new TextWatcher() {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared first, so each keystroke filters the full list again instead of narrowing
            // the previous result.
            filteredContacts.clear();
            String searchString = s + "";

            UserListAdapter adapter;
            if (searchString.trim().length() >= 1) {
                Log.d("skhfjhf", "onTextChanged");
                for (int i = 0; i < allContacts.size(); i++) {
                    String contactName = allContacts.get(i).getName().toString();

                    // A name shorter than the query cannot contain it, so the contains check is
                    // skipped for such names.
                    if (searchString.trim().length() <= contactName.length()) {
                        Log.d("inside loop contact", "" + i);
                        if (contactName.toLowerCase().contains(searchString.trim().toLowerCase())) {
                            Log.d("nsaksajksa", "skjkjfs");
                            filteredContacts.add(allContacts.get(i));

                        }
                    }

                }
                contactList.invalidate();
                Log.d("sjkfjjkd", "jaskjfdskjd");
                adapter = new UserListAdapter(getActivity(), filteredContacts);
            } else {
                // An empty or all-space query restores the full list and hides the keyboard.
                AppHelper.hideKeyboard(getActivity());
                contactList.invalidate();
                adapter = new UserListAdapter(getActivity(), allContacts);
            }
            // The new adapter is also kept in the field, so onItemClick toggles positions in
            // whatever list is currently shown.
            ContactGroupFragment.this.adapter = adapter;
            contactList.setAdapter(ContactGroupFragment.this.adapter);
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.d("skhfjhf", "aftertextChanged");
        }
    };

    /**
     * Parses a number in "+<code>..." form with no default region and returns "+" plus its country
     * calling code, for example "+15551234567" gives "+1". On a parse failure it returns whatever
     * dialingCode held from an earlier call.
     */
    private String getCallingCode(String raw) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            int countryCode = phoneNumberUtil.parse(raw, "").getCountryCode();
            dialingCode = "+" + Integer.toString(countryCode);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return dialingCode;
    }

    /**
     * Posts the user's own phone to the server and reads "countrycode" from the JSON reply. A
     * successful reply starts collectContacts, so the number normalization there always sees the
     * country code from the server.
     */
    public void fetchCountryCode(final Context context) {

        StringRequest
                requestCountryCode = new StringRequest
                (Request.Method.POST, helper.getBaseUrl() + "/creategroup/fetch-country-code", new Response
                        .Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("111111", response);
                        // The reply can arrive after the fragment has left its activity. Returning
                        // early keeps the code below from calling getActivity() on a detached
                        // fragment.
                        if (getActivity() == null || !isAdded()) return;
                        try {
                            JSONObject
                                    jsonObject = new JSONObject(response);
                            ContactGroupFragment.countryCode = jsonObject.getString("countrycode");
                            Log.d("countrycode", ContactGroupFragment.countryCode);
                            collectContacts();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null || !isAdded()) return;
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley sends these as form parameters. The only one is the user's own phone from
            // PrefsManager.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>
                        map = new HashMap<>();
                map.put("phone", PrefsManager.getInstance(getActivity()).getPhone());

                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());

                return map;
            }

        };
        requestCountryCode.setTag("creategroup/fetch-country-code");
        // The arguments are a timeout of 0, one retry and a backoff multiplier of 1.
        requestCountryCode.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));

        // Cancelling by the same tag before adding means at most one country-code request is
        // pending at a time.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(requestCountryCode);


    }

    /**
     * Used on the cached path. The reply body is ignored, and any successful response only
     * triggers buildContactList from the finalContacts and phoneArray already restored from
     * preferences.
     */
    public void requestDummyProgress(final Context context) {


        StringRequest
                requestBuildList = new StringRequest(Request.Method.POST, helper.getBaseUrl() + "/creategroup/dummy_progress_bar", new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("111111", response);
                if (getActivity() == null || !isAdded()) return;
                try {
                    buildContactList();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null || !isAdded()) return;

                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>
                        map = new HashMap<>();
                map.put("phone", PrefsManager.getInstance(getActivity()).getPhone());

                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());
                return map;
            }


        };
        requestBuildList.setTag("creategroup/dummy_progress_bar");
        requestBuildList.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));

        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/dummy_progress_bar");
        RequestManager.getInstance(getActivity()).addToRequestQueue(requestBuildList);


    }

    /**
     * Reads every phone row from the contacts provider and normalizes each number to "+<country
     * code><national number>". Numbers that fail the checks are dropped, the rest are deduplicated
     * through seenPhones and appended to phoneArray, and then the upload starts. countryCode must
     * already be set, because it is dereferenced for every row.
     */
    public void collectContacts() {
        Log.d("StartArray1", "Percheck1");
        try {
            cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        } catch (SecurityException e) {
            cursor = null;
        }
        // The cursor is null when the query throws SecurityException, for example when the
        // contacts permission is missing. The dialog is then hidden and nothing is uploaded.
        if (cursor == null) {
            hideProgressDialog(progressDialog);
            return;
        }
        Log.d("cursor_count", cursor.getCount() + "");
        int i = 0;

        while (cursor.moveToNext()) {
            i++;
            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            rawNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes spaces, dashes, parentheses and dots, so "(555) 123-4567" becomes
            // "5551234567".
            normalizedNumber = rawNumber.replaceAll("[\\s\\-()\\.]", "");

            // Per-country prefixes. Matching toll-free style numbers become empty, and an
            // international access prefix is replaced by "+".
            if (countryCode.equals("+91")) {
                if (normalizedNumber.startsWith(AppHelper.tollFreePrefix) || normalizedNumber.startsWith(AppHelper.tollFreePrefixAlt) || normalizedNumber.startsWith("000")) {
                    normalizedNumber = "";
                } else if (normalizedNumber.startsWith(AppHelper.intlAccessCodeShort)) {
                    // Drops the two-character access prefix and puts "+" in its place.
                    normalizedNumber = "+" + normalizedNumber.substring(2);
                }
            } else if (countryCode.equals("+1")) {
                if (normalizedNumber.startsWith(AppHelper.tollFreePrefixDefault) || normalizedNumber.startsWith("00")) {
                    normalizedNumber = "";
                } else if (normalizedNumber.startsWith(AppHelper.intlAccessCode)) {
                    // The access prefix here is three characters long, so substring(3) removes it
                    // before "+" is added.
                    normalizedNumber = "+" + normalizedNumber.substring(3);
                }

            }
            // strip leading 0s and 1s while the number is still longer than a local number
            boolean
                    completed = false;
            // Repeats while the number is longer than a national number. A pass that removes
            // leading ones runs again, and a pass that does not start with "1" after the zeros are
            // gone ends the loop.
            for (;
                 !completed && normalizedNumber.length() > AppHelper.nationalNumberLength;

                 ) {
                if (normalizedNumber.startsWith("0")) {
                    // The (?!$) lookahead keeps the last character, so "0001234" becomes "1234"
                    // but "000" becomes "0" instead of an empty string.
                    normalizedNumber = normalizedNumber.replaceFirst("^0+(?!$)", "");
                }
                if (normalizedNumber.startsWith("1")) {
                    normalizedNumber = normalizedNumber.replaceFirst("^1+(?!$)", "");
                } else {
                    completed = true;
                }

            }
            // A number without "+" is taken as national and gets the country code prefixed. A
            // number that already has "+" keeps its own code.
            if (!normalizedNumber.startsWith("+")) {
                normalizedNumber = countryCode + normalizedNumber;
            }
            // Everything after the first character, normally the "+", must be digits. Any other
            // character, such as "*" or "#", empties validPhone.
            String
                    subscriberNumber = normalizedNumber.substring(1);

            if (subscriberNumber.matches("[0-9]+")) {
                validPhone = normalizedNumber;
            } else validPhone = "";
            // Length bounds on the whole string, "+" included. Anything outside them is dropped
            // before parsing.
            if (validPhone.length() > AppHelper.maxPhoneDigits + 1 || (validPhone.length() < AppHelper.nationalNumberLength + 2)) {
                validPhone = "";
            }
            if (validPhone != "") {
                Log.d("phone", validPhone);
                PhoneNumberUtil
                        phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    // libphonenumber separates the calling code. The national part is whatever
                    // follows the "+" and that code, so "+15551234567" gives "1" and "5551234567".
                    String
                            callingCode = Integer.toString(phoneNumberUtil.parse(validPhone, "").getCountryCode());
                    String
                            phone = validPhone.substring(callingCode.length() + 1);
                    // The national part must have exactly nationalNumberLength digits and must not
                    // start with 0 or 1.
                    if (phone.length() != AppHelper.nationalNumberLength || phone.startsWith("0") || (phone.startsWith("1"))) {
                        validPhone = "";
                    }
                    // Extra prefix blocklists apply only to country code 91, and the next one only
                    // to country code 1.
                    if (callingCode.equals("91") && (phone.startsWith(AppHelper.option1) || phone.startsWith(AppHelper.option2) || phone.startsWith(AppHelper.option3) || phone.startsWith(AppHelper.option4) || phone.startsWith(AppHelper.option5) || phone.startsWith(AppHelper.option6))) {
                        validPhone = "";
                    }
                    if (callingCode.equals("1") && (phone.startsWith(AppHelper.option1Alt))) {
                        validPhone = "";
                    }

                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
            // Only numbers that passed every check and have a display name are kept. The first
            // name seen for a number wins.
            if (validPhone != null && validPhone != "" && displayName != null) {
                if (!seenPhones.contains(validPhone)) {
                    seenPhones.add(validPhone);

                    try {
                        JSONObject
                                jsonObject = new JSONObject();
                        jsonObject.put("phone", validPhone);
                        jsonObject.put("name", displayName);

                        Log.d("phone", validPhone);
                        Log.d("name", displayName);
                        phoneArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

        }
        Log.d("contacts_processed", i + "");
        cursor.close();
        Log.d("endArray1", "Percheck1");
        // Called at the end of the scan, so phoneArray is complete before the request reads it in
        // getParams.
        uploadContacts();
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult. When the system says a rationale
     * should be shown, only a message appears and no request is made.
     */
    public void checkContactsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            showMessage("CONTACTS permission allows us to Access CONTACTS app");
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    /**
     * Posts the collected numbers and the user's phone. A reply whose "result" contains "found"
     * supplies finalContacts. Both arrays are then cached in preferences with dontrunfull set to 1
     * before the list is built.
     */
    public void uploadContacts() {
        Log.d("startcheckphone", "Percheck2");
        StringRequest
                stringRequest = new StringRequest(Request.Method.POST, helper.getBaseUrl() + "/checkcontactlist", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("ddkdkdslsdldsd", response);

                try {
                    // The reply is kept in fields. A malformed body hides the dialog, shows a
                    // toast and stops.
                    ContactGroupFragment.this.response = new JSONObject(response);
                    ContactGroupFragment.this.result = ContactGroupFragment.this.response.getString("result");
                    Log.d("result", ContactGroupFragment.this.result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgressDialog(progressDialog);
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                    return;
                }


                // Any other result text falls through without building the list or hiding the
                // dialog.
                if (ContactGroupFragment.this.result.contains("found")) {
                    Log.d("123", "456");

                    try {
                        finalContacts = ContactGroupFragment.this.response.getJSONArray("finalContact");
                        Log.d("finalContact", finalContacts + "");
                        Log.d("Endcheckphone", "Percheck2");
                        String dontRunFullString = String.valueOf(1);

                        // These keys are what onCreateView reads on the cached path. Setting
                        // "dontrunfull" to 1 is what lets later openings skip the address-book
                        // scan.
                        SharedPreferences.Editor shpEditor = getActivity().getSharedPreferences("Renvodor", prefMode).edit();
                        shpEditor.putString("finalContact", finalContacts.toString());
                        shpEditor.putString("phoneArray", phoneArray.toString());
                        shpEditor.putString("dontrunfull", dontRunFullString);
                        shpEditor.apply();
                        buildContactList();
                        stage = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before the attachment check, so the dialog closes even when the
                // fragment has been detached.
                progressDialog.dismiss();
                if (getActivity() == null || !isAdded()) return;

                hideProgressDialog(progressDialog);
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

            }
        }) {
            // phoneArray is serialized here, when Volley builds the request, so it must not be
            // emptied before the request is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>
                        map = new HashMap<>();
                map.put("phoneArray", phoneArray.toString());
                map.put("userphone", session.getPhone());
                Log.d("phoneArray", phoneArray.toString());
                Log.d("userphone", session.getPhone());


                return map;
            }


        };


        // The retry policy matches the other requests, and the cancelAll below leaves only this
        // upload pending under requestTag.
        stringRequest.setTag(requestTag);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1));
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);


    }

    /**
     * Merges the two sources into allContacts, sorts the result and hands it to the adapter. The
     * user's own entry is left out of both parts. Any JSON error skips the sort but still
     * dismisses the dialog and updates the count.
     */
    public void buildContactList() {
        Log.d("startcreategroup", "Percheck3");
        contactList.setVisibility(View.VISIBLE);

        try {
            Log.d("finalContacts.length", finalContacts.length() + "");
            // Registered users from the server come first. An entry whose "_id" equals the
            // signed-in user's id is skipped.
            for (int
                 i = 0;
                 i < finalContacts.length();
                 i++) {
                JSONObject
                        jsonObject = finalContacts.getJSONObject(i);
                JSONArray
                        dataArray = jsonObject.getJSONArray("data");
                JSONObject
                        dataObject = dataArray.getJSONObject(0);


                contactName = jsonObject.getString("name");

                contactPhone = dataObject.getString("phone");
                Log.d("phone 2 CheckPhone", contactPhone);
                contactId = dataObject.getString("_id");
                Log.d("jdjddjd", finalContacts.length() + "");

                if (!contactId.equals(session.getUserId())) {
                    allContacts.add(new Contact(contactName, contactPhone, contactId));

                }

            }
            Log.d("jsonArray.length()", phoneArray.length() + "");
            // Each collected number has its dialing code removed, for example "+15551234567"
            // becomes "5551234567", and is added as an unregistered contact unless a contact
            // already holds that local form.
            for (int j = 0; j < phoneArray.length(); j++) {
                JSONObject
                        jsonObject = phoneArray.getJSONObject(j);
                String
                        phone = jsonObject.getString("phone");
                dialingCode = getCallingCode(phone);
                // String.replace removes every occurrence of the dialing code, not only the
                // leading one.
                String
                        localPhone = phone.replace(dialingCode, "");
                Log.d("phone  ContactList", phone);
                String
                        contactName = jsonObject.getString("name");
                boolean
                        found = false;
                // A linear scan over allContacts, so this merge is quadratic in the number of
                // contacts.
                for (Contact
                     contact : allContacts) {
                    if (contact.getPhone().equalsIgnoreCase(localPhone)) {
                        found = true;
                        break;
                    }
                }

                try {
                    // Also skips the user's own number. Any exception here is swallowed, so one
                    // bad entry does not stop the rest.
                    if (!found && !(localPhone.equalsIgnoreCase(PrefsManager.getInstance(getActivity()).getPhone()))) {
                        allContacts.add(new Contact(contactName, phone, false, null));
                    }
                } catch (Exception e) {
                }

            }
            // A raw Comparator. The Object overload casts and delegates to the typed one, which
            // compares lowercased names, so the order ignores case.
            Collections.sort(allContacts, new Comparator() {
                public int compare(Contact contact1, Contact contact2) {
                    return contact1.getName().toLowerCase().compareTo(contact2.getName().toLowerCase());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compare((Contact) o1, (Contact) o2);
                }


            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSON error above. Exceptions from the UI updates are swallowed.
        try {
            progressDialog.dismiss();
            hideProgressDialog(progressDialog);
            this.adapter.setUsers(allContacts);
            totalMembers.setText(allContacts.size() + " People");

            Log.e("contactList ", "contactList  " + allContacts.size());
            Log.d("Endcreategroup", "Percheck3");
        } catch (Exception e) {
        }


    }

    @Override
    public void onClick(View v) {
        // Only the back image is handled here. Other views registered with this listener, such as
        // newGroupLayout, have no case.
        switch (v.getId()) {


            case R.id.img_back:
                goBack();
                break;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are found by position, so the menu must have at least ten items.
        menu.getItem(1).setVisible(true);
        menu.getItem(8).setVisible(true);
        menu.getItem(9).setVisible(true);


    }

    /**
     * Sets up the views, clears the shared list and chooses the data path. With no cached upload,
     * or when "refresh" is true, the full scan runs through fetchCountryCode. Otherwise the cached
     * arrays are restored and requestDummyProgress rebuilds the list from them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View
                view = inflater.inflate(R.layout.fragment_create_group, null, false);
        context = getActivity();
        session = new PrefsManager(getActivity());

        totalMembers = view.findViewById(R.id.tv_total_members);
        backImage = view.findViewById(R.id.img_back);
        contactList = view.findViewById(R.id.list_contacts);
        progressBar = view.findViewById(R.id.progressBar);
        addGroupButton = view.findViewById(R.id.add_group);
        backImage.setOnClickListener(this);
        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(searchWatcher);
        newGroupLayout = view.findViewById(R.id.lay_plus_new_group);
        names = new ArrayList<>();
        seenPhones = new ArrayList<>();
        // Shown before any request starts. buildContactList, a failed upload or a missing cursor
        // hides it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        fragmentManager = getActivity().getSupportFragmentManager();

        // Cleared so the static list does not keep entries from an earlier instance.
        allContacts.clear();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Renvodor", prefMode);

        countryCode = sharedPreferences.getString("countrycode", "");
        String dontRunFullString = sharedPreferences.getString("dontrunfull", "0");
        String refresh = sharedPreferences.getString("refresh", "true");

        // A value that is not a number leaves dontRunFull at 0, which forces the full path.
        try {
            dontRunFull = Integer.valueOf(dontRunFullString);
        } catch (NumberFormatException e) {

        }

        // Starts with an empty adapter. buildContactList later calls setUsers on this same field.
        adapter = new UserListAdapter(getActivity(), new ArrayList<Contact>());
        contactList.setAdapter(adapter);
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Contact>
                        contacts = new ArrayList<>();
                // Installs a new adapter over the full list and reads its selected users.
                adapter = new UserListAdapter(getActivity(), allContacts);
                contactList.setAdapter(ContactGroupFragment.this.adapter);
                contacts = adapter.getSelectedUsers();

                if (contacts != null && !contacts.isEmpty()) {

                    // The signed-in user is appended, so the group always includes its creator.
                    contacts.add(new Contact(session.getName(), session.getPhone(), session.getUserId()));

                    CreateGroupNameFragment
                            createGroupFragment = new CreateGroupNameFragment();

                    Bundle
                            args = new Bundle();
                    // CreateGroupNameFragment receives the members under "contactList". The
                    // transaction goes on the back stack, so Back returns here.
                    args.putParcelableArrayList("contactList", contacts);
                    createGroupFragment.setArguments(args);

                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, createGroupFragment).addToBackStack(null);
                    fragmentTransaction.commit();

                } else {
                    showMessage("No contacts selected");
                }

            }
        });
        boolean
                refreshSwitch = Boolean.valueOf(refresh);
        // Full path. Without a connection only a toast appears, and "refresh" is still reset to
        // false below.
        if (dontRunFull == 0 || refreshSwitch) {
            if (networkInfo != null && networkInfo.isConnected()) {
                fetchCountryCode(context);
            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
            SharedPreferences.Editor shpEditor = getActivity().getSharedPreferences("Renvodor", prefMode).edit();
            shpEditor.putString("refresh", String.valueOf(false));
            shpEditor.apply();

        } else if (dontRunFull == 1 || !refreshSwitch) {

            // Reached only when "refresh" is false, so the else-if condition always holds. A
            // missing cache is an empty string, which fails to parse and leaves the arrays
            // unchanged.
            sharedPreferences = getActivity().getSharedPreferences("Renvodor", prefModeRead);

            String finalContactJson = sharedPreferences.getString("finalContact", "");
            try {
                finalContacts = new JSONArray(finalContactJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String phoneArrayJson = sharedPreferences.getString("phoneArray", "");
            try {
                phoneArray = new JSONArray(phoneArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("finalContactspref", finalContacts + "");
            Log.d("phoneArraypref", phoneArray + "");
            // Even the cached path needs the network, because the list is built only from the
            // server's reply.
            if (networkInfo != null && networkInfo.isConnected()) {
                requestDummyProgress(context);
            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }

        // Runs after the requests are queued, so the first scan can start before the permission is
        // granted and then find a null cursor.
        checkContactsPermission();
        contactList.setOnItemClickListener(this);

        newGroupLayout.setOnClickListener(this);
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("fragmentCalling2", "onDestroy called");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("fragmentCalling2", "onDestroyView called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("fragmentCalling2", "onDetach called");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // The position refers to whichever adapter is current, filtered or full.
        adapter.toggleUser(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int
                id = item.getItemId();

        // Opens a new instance of this fragment on the back stack.
        if (id == R.id.action_create_group) {
            getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            ContactGroupFragment
                    createGroupFragment = new ContactGroupFragment();

            fragmentTransaction.replace(R.id.frame_container, createGroupFragment).addToBackStack(null);
            fragmentTransaction.commit();

            return true;

        } else if (id == R.id.action_Refreshtext) {
            // Sets "refresh" to true and opens a new instance, so that instance's onCreateView
            // takes the full scan path.
            goBack();
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Renvodor", prefMode).edit();
            editor.putString("refresh", String.valueOf(true));
            editor.apply();
            getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            ContactGroupFragment
                    frag2 = new ContactGroupFragment();
            fragmentTransaction.replace(R.id.frame_container, frag2).addToBackStack(null);
            fragmentTransaction.commit();
            return false;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("fragmentCalling2", "onPause called");

    }

    /**
     * Only reports the outcome. Contacts are not scanned again when the permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showMessage("Permission Granted, Now your application can access CONTACTS.");
                } else {
                    showMessage("Permission Canceled, Now your application cannot access CONTACTS.");
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("fragmentCalling2", "onResume called");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("fragmentCalling2", "onStart called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("fragmentCalling2", "onStop called");

        // Cancels a pending upload by tag, then empties phoneArray. Removing from the last index
        // down keeps each index valid while elements shift.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        for (int i = phoneArray.length() - 1; i >= 0; i--) {
            phoneArray.remove(i);
            Log.d("fgdsggfd", phoneArray.length() + "");
        }


    }
}
