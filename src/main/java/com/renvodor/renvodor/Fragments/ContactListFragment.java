/*
 * Shows which of the phone's contacts are known to the server and lets the user start or stop
 * tracking with each of them. When the view is created it either runs a full sync or rebuilds the
 * list from JSON cached in shared preferences by an earlier sync. A full sync fetches the country
 * code, reads and normalizes every phone number from the contacts provider into phoneArray, and
 * posts that array to the checkcontactlist endpoint. populateContactList turns the server reply
 * into contactItems. Tapping a row picks a server call from the contact's state and replaces that
 * row through the adapter, while a text watcher filters rows by name.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import android.widget.ListView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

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
import com.renvodor.renvodor.adapter.AllowedUsersAdapter;
import com.renvodor.renvodor.listeners.AllowedUserListener;
import com.renvodor.renvodor.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment shows the list of Contacts for tracking.
 */
public class ContactListFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance of this fragment; onCreateView clears it each time
     * a view is built.
     */
    public static final ArrayList<Contact> allContacts = new ArrayList<>();
    /**
     * Starts as the "countrycode" preference (empty if absent) and is replaced by
     * fetchCountryCode's reply just before loadPhoneContacts runs, which prepends it to numbers
     * that lack a leading "+".
     */
    String countryCode;


    FragmentManager fragmentManager;
    FragmentTransaction transaction;
    ListView contactList;
    EditText searchBar;
    String finalContactJson, phoneArrayJson;
    Context context;
    /**
     * Parsed from the "dontrunfull" preference; it stays 0 when that string is not a number, and
     * checkContactList stores "1" after a successful reply, which lets later view creations use
     * the cache.
     */
    int dontRunFull;
    int prefsMode = Context.MODE_PRIVATE;
    JSONObject response;
    String result, contactId;
    AllowedUsersAdapter adapter;
    /**
     * phoneArray collects one {"phone", "name"} object per distinct normalized number; it is sent
     * to checkcontactlist, cached in preferences, and emptied in onStop.
     */
    JSONArray finalContacts, phoneArray = new JSONArray();
    String contactName, contactPhone, phoneNumber, displayName, digits, normalizedPhone;
    /**
     * seenPhones holds the normalized numbers already added to phoneArray, so each number is sent
     * once; onCreateView recreates it.
     */
    ArrayList<String> phoneList, seenPhones;
    ProgressDialog progressDialog;
    /**
     * contactItems is the full sorted list; filteredItems is rebuilt from it on every search
     * keystroke and never replaces it.
     */
    ArrayList<Contact> contactItems = new ArrayList<>();
    private ArrayList<Contact> filteredItems = new ArrayList<>();
    private Button searchCancelButton;
    LinearLayout inviteFriendsLayout;
    SmsHelper helper = new SmsHelper();
    Cursor contactCursor;


    /* Search the Contact List */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared first so each keystroke builds a fresh subset of contactItems instead of
            // adding to the previous matches.
            filteredItems.clear();
            // Blank or whitespace-only text restores the full list with a new adapter and hides
            // the cancel button.
            if ((s + "").trim().length() < 1) {
                searchCancelButton.setVisibility(View.GONE);
                contactList.invalidate();
                adapter = new AllowedUsersAdapter(getActivity(), contactItems, itemClickListener);
                contactList.setAdapter(adapter);
            } else {
                // The key is read from the field untrimmed, so any leading or trailing spaces must
                // also appear in a name for it to match.
                String key = searchBar.getText().toString();
                int searchKeyLength = key.length();

                if (searchKeyLength > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                } else {
                    searchCancelButton.setVisibility(View.GONE);
                }

                for (int i = 0; i < contactItems.size(); i++) {
                    CharSequence name = contactItems.get(i).getName();
                    // Names shorter than the key are skipped because they cannot contain it; the
                    // match is a case-insensitive substring test, so the key "ann" keeps "Joanna".
                    if (searchKeyLength <= name.length()) {
                        if ((name + "").toLowerCase().contains(key.toLowerCase())) {
                            filteredItems.add(contactItems.get(i));
                        }
                    }
                }

                contactList.invalidate();
                // A new adapter over filteredItems is set, so the position later passed to the
                // click listener is an index into the filtered list, not into contactItems.
                adapter = new AllowedUsersAdapter(getActivity(), filteredItems, itemClickListener);
                contactList.setAdapter(adapter);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Handles taps on a contact row depending on its tracking state
    AllowedUserListener itemClickListener = new AllowedUserListener() {
        @Override
        public void onItemClick(int position, View v) {

            // The tapped row's view carries its Contact as the tag; the Contact, not the position,
            // decides which server call is made.
            final Contact contact = (Contact) v.getTag();

            int state = contact.getState();

            // Routing by state: stateTwo or defaultUnset sends a tracking request or re-enables
            // tracking, stateThree only shows a message, and every other state removes the mutual
            // tracking. Both server paths check connectivity first and show a toast when offline.
            if (state == AppHelper.stateTwo || state == AppHelper.defaultUnset) {
                if (isNetworkAvailable()) {
                    sendAcceptNotification(contact, position);
                } else {
                    Toast.makeText(getContext(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            } else if (state == AppHelper.stateThree) {
                showMessage("He/She has paused tracking.");
            } else {
                if (isNetworkAvailable()) {
                    removeAllowedUser(contact.getUserId(), contact, position);
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Sends a tracking request to the contact, or enables tracking again.
     */
    private void sendAcceptNotification(final Contact contact, final int position) {
        // The dialog is shown before queueing, and each listener dismisses it only while the
        // fragment still has an activity.
        progressDialog.show();
        String endPoint = helper.getBaseUrl() + "/firebase/send-individual-accept-tracking-notification";

        StringRequest postRequest = new StringRequest(Request.Method.POST, endPoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley can deliver the reply after the fragment has left its activity;
                        // then nothing is updated and the dialog stays as it was.
                        if (getActivity() != null) {
                            progressDialog.dismiss();
                            handleResponse(response);
                            // The message depends on the state the contact had when tapped. For
                            // defaultUnset the request is reported as sent and the state is left
                            // alone. For stateTwo the contact moves to stateOne, its row is
                            // replaced and the change flag is stored.
                            if (contact.getState() == AppHelper.defaultUnset) {
                                showMessage("Tracking request has been sent.");
                            }
                            if (contact.getState() == AppHelper.stateTwo) {
                                showMessage("Tracking has been enabled.");
                                String contact_chaged = String.valueOf(true);
                                // The flag is stored as the string "true" under "contact_chaged";
                                // code that reads it must use that exact key and a string getter.
                                SharedPreferences preferences = getActivity().getSharedPreferences("Renvodor", prefsMode);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("contact_chaged", contact_chaged);
                                editor.apply();
                                contact.setState(AppHelper.stateOne);
                                adapter.replaceContact(position, contact);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            progressDialog.dismiss();
                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // selectuserid is the tapped contact and userid the current user; message and
                // title both carry the current user's phone, and notificationid is always "5".
                params.put("selectuserid", contact.getUserId());
                params.put("userid", PrefsManager.getInstance(getActivity()).getId());
                params.put("message", PrefsManager.getInstance(getActivity()).getPhone());
                params.put("title", PrefsManager.getInstance(getActivity()).getPhone());
                params.put("notificationid", "5");
                System.out.println("parameters     " + params.toString());
                return params;
            }

        };

        // Timeout 60000 ms with one retry; Volley grows the timeout by the 1.0 multiplier before
        // retrying, so the second attempt waits 120000 ms.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    /**
     * Stops the mutual tracking between the user and the contact.
     */
    private void removeAllowedUser(String senderId, final Contact contact, final int position) {
        // On success the contact is set to stateTwo, so tapping the same row again goes through
        // sendAcceptNotification; the change flag is written the same way as there.
        progressDialog.show();
        String endPoint = helper.getBaseUrl() + "/login/remove-allowed-users";

        StringRequest postRequest = new StringRequest(Request.Method.POST, endPoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike sendAcceptNotification, the reply is also ignored when the
                        // fragment is no longer added.
                        if (getActivity() != null && isAdded()) {
                            progressDialog.dismiss();
                            contact.setState(AppHelper.stateTwo);
                            adapter.replaceContact(position, contact);
                            Log.d("Fragment_contact_list", "Fragment_contact_list   " + response);
                            showMessage("You/" + contact.getName() + " can no longer track each other.");
                            String contact_chaged = String.valueOf(true);
                            SharedPreferences preferences = getActivity().getSharedPreferences("Renvodor", prefsMode);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("contact_chaged", contact_chaged);
                            editor.apply();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null && isAdded()) {
                            progressDialog.dismiss();
                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // senderId is the tapped contact's user id, passed in by the click listener.
                params.put("senderid", senderId);
                params.put("userid", PrefsManager.getInstance(getActivity()).getId());
                return params;
            }

        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }


    /**
     * Clears the search and shows the full list when the X button is pressed
     **/
    private void setupSearchCancelButton() {
        // setText("") fires the search watcher with empty text, which already restores the full
        // list; this handler then installs another adapter over the same contactItems.
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCancelButton.setVisibility(View.GONE);
                searchBar.setText("");
                contactList.invalidate();
                adapter = new AllowedUsersAdapter(getActivity(), contactItems, itemClickListener);
                contactList.setAdapter(adapter);
            }
        });
    }


    /**
     * Posts the user's stored phone number. A parsed reply sets countryCode and starts
     * loadPhoneContacts right away, so numbers are never normalized before the code arrives. A
     * reply that is not valid JSON only logs, and the list stays on the invite layout.
     */
    public void fetchCountryCode(Context applicationContext) {
        String endPoint = helper.getBaseUrl() + "/creategroup/fetch-country-code";

        StringRequest postRequest = new StringRequest(Request.Method.POST, endPoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("111111", response);
                        if (getActivity() != null && isAdded()) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                countryCode = jsonObject.getString("countrycode");
                                Log.d("countrycode", countryCode);

                                loadPhoneContacts();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", (PrefsManager.getInstance(getActivity()).getPhone()));
                Log.d("phonessafsfa", (PrefsManager.getInstance(getActivity()).getPhone()));
                return params;
            }

        };


        // This request uses a timeout value of 0 ms, unlike the 60000 ms used by the other
        // requests here.
        postRequest.setTag("creategroup/fetch-country-code");
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                1.0f));

        // Cancel any pending request with the same tag before queueing this one
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    protected boolean isNetworkAvailable() {
        // getActivity() is dereferenced, so this must only run while the fragment is attached; a
        // network that is still connecting also counts as available.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Fetch All Contacts From phone
     **/
    public void loadPhoneContacts() {

        try {
            // Phone-data rows are queried, so a contact with several numbers gives several rows,
            // each normalized and checked on its own.
            contactCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        } catch (SecurityException e) {
            // Without the contacts permission the query throws; the method then returns before
            // checkContactList, so no request is sent and the invite layout stays visible.
            contactCursor = null;
        }
        if (contactCursor == null) {
            return;
        }
        while (contactCursor.moveToNext()) {
            displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Spaces and every Unicode punctuation character are removed, while "+" is a math
            // symbol, not punctuation, so it survives: "+1 (555) 010-2000" becomes "+15550102000".
            digits = phoneNumber.replaceAll(" ", "");
            digits = digits.replaceAll("\\p{P}", "");

            // Country-specific prefixes: numbers starting with one of the AppHelper prefixes (or
            // "000" for "+91", "00" for "+1") are blanked. An access-code prefix is replaced by
            // "+" after dropping two characters for "+91" or three for "+1". Any other country
            // code skips this step.
            if (countryCode.equals("+91")) {

                if (digits.startsWith(AppHelper.tollFreePrefix) || digits.startsWith(AppHelper.tollFreePrefixAlt) || digits.startsWith("000")) {
                    digits = "";
                } else if (digits.startsWith(AppHelper.intlAccessCodeShort)) {
                    digits = "+" + digits.substring(2);
                }
            } else if (countryCode.equals("+1")) {
                if (digits.startsWith(AppHelper.tollFreePrefixDefault) || digits.startsWith("00")) {
                    digits = "";
                } else if (digits.startsWith(AppHelper.intlAccessCode)) {
                    digits = "+" + digits.substring(3);
                }
            }

            boolean done = false;

            // While the number is longer than AppHelper.nationalNumberLength, leading zeros and
            // then leading ones are stripped; the (?!$) lookahead keeps the last character so the
            // string never becomes empty. A "+" number starts with neither digit, so the loop ends
            // on its first pass.
            while (done == false && digits.length() > AppHelper.nationalNumberLength) {
                if (digits.startsWith("0")) {
                    digits = digits.replaceFirst("^0+(?!$)", ""); // to remove leading 0s
                }
                if (!digits.startsWith("1")) {
                    done = true;
                } else {
                    digits = digits.replaceFirst("^1+(?!$)", ""); // to remove starting 1s if any.
                }
            }
            // Numbers still without "+" get the country code in front, so a local "9876543210"
            // with "+91" becomes "+919876543210".
            if (!digits.startsWith("+")) {
                digits = countryCode + digits;  //appending the digits with our country code
            }

            normalizedPhone = "";
            // substring(1) skips the first character (normally the "+"), and everything after it
            // must be digits or the number is dropped.
            if (digits.substring(1).matches("[0-9]+")) {
                normalizedPhone = digits;
            }
            // The length, counting the "+", must lie between nationalNumberLength + 2 and
            // maxPhoneDigits + 1 inclusive.
            if (normalizedPhone.length() > AppHelper.maxPhoneDigits + 1 || normalizedPhone.length() < AppHelper.nationalNumberLength + 2) {
                normalizedPhone = "";
            }

            if (normalizedPhone != "") {
                Log.d("phone", normalizedPhone);

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // With an empty region, libphonenumber reads the country code from the leading
                    // "+". The national part is what follows "+" and that code, so "+15550102000"
                    // gives code "1" and number "5550102000". That part must be exactly
                    // nationalNumberLength digits and not start with 0 or 1.
                    String country_code = Integer.toString(phoneUtil.parse(normalizedPhone, "").getCountryCode());
                    String number = normalizedPhone.substring(country_code.length() + 1);
                    if (number.length() != AppHelper.nationalNumberLength || number.startsWith("0") || number.startsWith("1")) {
                        normalizedPhone = "";
                    }
                    // For codes 91 and 1 the national number is also blanked when it starts with
                    // one of the listed AppHelper options.
                    if (country_code.equals("91")) {
                        if (number.startsWith(AppHelper.option1) || number.startsWith(AppHelper.option2) || number.startsWith(AppHelper.option3) || number.startsWith(AppHelper.option4) || number.startsWith(AppHelper.option5) || number.startsWith(AppHelper.option6)) {
                            normalizedPhone = "";
                        }
                    }
                    if (country_code.equals("1")) {
                        if (number.startsWith(AppHelper.option1Alt)) {
                            normalizedPhone = "";
                        }
                    }
                } catch (NumberParseException e) {
                    // When parsing fails, the number that passed the earlier checks is still kept.
                    e.printStackTrace();
                }
            }
            // Duplicates are dropped by normalized number, so one number saved under two names
            // keeps the first name the cursor returned; rows without a display name are skipped.
            if (normalizedPhone != null && normalizedPhone != "" && displayName != null && !seenPhones.contains(normalizedPhone)) {
                seenPhones.add(normalizedPhone);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("phone", normalizedPhone);
                    jsonObject.put("name", displayName);

                    phoneArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        contactCursor.close();
        // checkContactList is only reached after the whole cursor has been read, so it always
        // sends the complete array.
        checkContactList();
    }

    /**
     * Asks for the contacts permission, or explains it when the system says so
     **/
    public void requestContactsPermission() {
        // When the system asks for a rationale, only a message is shown and no request is made on
        // this call; the request code 1 matches the case handled in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {

            showMessage("CONTACTS permission allows us to Access CONTACTS app");

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);

        }
    }

    /**
     * Posts the collected numbers with the user's phone. The reply replaces contactItems, and only
     * a "result" containing "found" is applied. Then the finalContact array, phoneArray and
     * dontrunfull "1" are cached, so later views can skip the sync until a refresh is requested.
     */
    public void checkContactList() {


        Log.d("checkPhone", phoneArray.toString());
        progressDialog.show();
        String endPoint = helper.getBaseUrl() + "/checkcontactlist";

        StringRequest postRequest = new StringRequest(Request.Method.POST, endPoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() != null && isAdded()) {
                            progressDialog.dismiss();
                            // contactItems is cleared before parsing because populateContactList
                            // appends to it; without this a second reply would duplicate every
                            // row.
                            contactItems.clear();
                            try {
                                ContactListFragment.this.response = new JSONObject(response);
                                result = ContactListFragment.this.response.getString("result");
                                if (result.contains("found")) {
                                    finalContacts = ContactListFragment.this.response.getJSONArray("finalContact");

                                    /**SHARED PREFERENCES**/
                                    String dontRunFullString = (String.valueOf(1));
                                    SharedPreferences preferences = getActivity().getSharedPreferences("Renvodor", prefsMode);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("finalContact", finalContacts.toString());
                                    editor.putString("phoneArray", phoneArray.toString());
                                    editor.putString("dontrunfull", dontRunFullString);
                                    editor.apply();
                                    populateContactList();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog(progressDialog);
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phoneArray", phoneArray.toString());
                params.put("userphone", PrefsManager.getInstance(getActivity()).getPhone());
                return params;
            }

        };


        postRequest.setTag("checkcontactlist");
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f));

        // Cancel any pending request with the same tag before queueing this one
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("checkcontactlist");
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    /**
     * Builds the sorted contact list from the server result and shows it
     **/
    public void populateContactList() {

        // The list becomes visible and the invite layout is hidden, even when finalContacts yields
        // no rows.
        contactList.setVisibility(View.VISIBLE);
        inviteFriendsLayout.setVisibility(View.GONE);

        for (int i = 0; i < finalContacts.length(); i++) {

            try {

                JSONObject object = finalContacts.getJSONObject(i);
                // A missing "isallow" gives state 0. The phone and id come from the first element
                // of the entry's "data" array, and an entry that fails to parse is skipped while
                // the others are still added.
                int state = object.optInt("isallow", 0);
                JSONArray jsonArray = object.getJSONArray("data");

                JSONObject mainObject = jsonArray.getJSONObject(0);

                contactName = object.getString("name");
                contactPhone = mainObject.getString("phone");
                contactId = mainObject.getString("_id");
                // The current user's own account is left out, so the user never appears in their
                // own list.
                if (!contactId.equals(PrefsManager.getInstance(getActivity()).getId())) {
                    contactItems.add(new Contact(contactName, contactPhone, contactId, state));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Sorted by lower-cased name, so "alice" comes before "Bob"; the adapter receives the
        // sorted contactItems.
        Collections.sort(contactItems, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareByName((Contact) o1, (Contact) o2);
            }

            public int compareByName(Contact a, Contact b) {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            }
        });

        adapter.setContacts(contactItems);
    }

    @Override
    public void onClick(View v) {

        // Handles the tab buttons: the contact tab is already shown and does nothing, and the
        // other two replace the frame without a back-stack entry.
        fragmentManager = getActivity().getSupportFragmentManager();

        switch (v.getId()) {

            case R.id.contact:
                break;
            case R.id.network:
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, new NetworkListFragment());
                transaction.commit();
                break;
            case R.id.group:
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, new GroupListFragment2());
                transaction.commit();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already hold at least ten items, because getItem(9) throws otherwise.
        MenuItem item = menu.getItem(9);
        item.setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_my_tracker_list, null, false);

        fragmentManager = getActivity().getSupportFragmentManager();
        context = getActivity();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        // A cancelable dialog can be dismissed by the user while its request keeps running.
        progressDialog.setCancelable(true);

        contactList = rootView.findViewById(R.id.list_contacts);
        inviteFriendsLayout = rootView.findViewById(R.id.lay_invite_friends);
        searchBar = rootView.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(searchWatcher);
        searchCancelButton = rootView.findViewById(R.id.searchBoxCancel);

        phoneList = new ArrayList<>();
        seenPhones = new ArrayList<>();

        // Starts with an empty adapter and the invite layout shown; populateContactList switches
        // them once contacts exist.
        adapter = new AllowedUsersAdapter(getActivity(), new ArrayList<Contact>(), itemClickListener);
        contactList.setAdapter(adapter);
        contactList.setVisibility(View.GONE);
        inviteFriendsLayout.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getActivity().getSharedPreferences("Renvodor", prefsMode);
        countryCode = prefs.getString("countrycode", "");
        Log.d("countrycode", countryCode);
        String dontRunFullString = prefs.getString("dontrunfull", "0");
        String refresh = prefs.getString("refresh", "true");
        try {
            dontRunFull = Integer.valueOf(dontRunFullString);
        } catch (NumberFormatException nfe) {

        }
        // Boolean.valueOf is true only for "true" in any case. A missing "refresh" preference
        // defaults to "true", so the very first view runs the full sync.
        boolean refresh_ = Boolean.valueOf(refresh);
        // A full sync runs when no sync has succeeded yet or a refresh was asked for. Otherwise
        // the cached JSON is used, so after a successful sync the next view shows the stored list
        // without any network call.
        if (dontRunFull == 0 || refresh_) {

            if (isNetworkAvailable()) {
                fetchCountryCode(context);
            } else {
                Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
            // The refresh flag is reset right after the request is queued, even when offline or if
            // the request later fails; the next view then falls back to the cache once dontrunfull
            // is "1".
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Renvodor", prefsMode).edit();
            editor.putString("refresh", String.valueOf(false));
            editor.apply();

        } else if (dontRunFull == 1 || !refresh_) {

            // Cached path: the stored finalContact and phoneArray strings are parsed back, and
            // populateContactList builds the rows from them.
            SharedPreferences preferences = getActivity().getSharedPreferences("Renvodor", prefsMode);
            finalContactJson = preferences.getString("finalContact", "");
            try {
                finalContacts = new JSONArray(finalContactJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            phoneArrayJson = preferences.getString("phoneArray", "");
            try {
                phoneArray = new JSONArray(phoneArrayJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("finalContactspref", finalContacts + "");
            Log.d("phoneArraypref", phoneArray + "");

            populateContactList();

        }

        allContacts.clear();

        // The permission is checked after the sync has started. Because fetchCountryCode is
        // asynchronous, a grant given in the meantime still lets loadPhoneContacts read the
        // contacts.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestContactsPermission();
        }

            // Tapping the invite layout opens InviteFragment and adds a back-stack entry, so Back
            // returns to this list.
            inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteFragment inviteFragment = new InviteFragment();
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frame_container, inviteFragment).addToBackStack(null);
                    transaction.commit();
                }
            });

        setupSearchCancelButton();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed and dropped with the view. Later callbacks find no activity or
        // an unadded fragment and skip it, except sendAcceptNotification's, which check only
        // getActivity().
        dismissDialog(progressDialog);
        progressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Refresh stores "refresh" as "true" and replaces this fragment with a new instance, whose
        // onCreateView then runs the full sync again.
        if (id == R.id.action_Refreshtext) {

            getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
            String refresh = String.valueOf(true);
            SharedPreferences preferences = getActivity().getSharedPreferences("Renvodor", prefsMode);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("refresh", refresh);
            editor.apply();

            fragmentManager = getActivity().getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.frame_container, new ContactListFragment()).addToBackStack(null);
            transaction.commit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Only request code 1, the contacts request, is handled; either way a message is shown
            // and the contacts are not reloaded here.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted.
                    showMessage("Permission Granted, Now your application can access CONTACTS.");
                } else {
                    // permission denied
                    showMessage("Permission Canceled, Now your application cannot access CONTACTS.");
                }
                return;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // phoneArray is emptied from the last index down so the remaining indices stay valid. The
        // copy cached in preferences is kept, and seenPhones is left as it is.
        for (int i = phoneArray.length() - 1; i >= 0; i--) {
            phoneArray.remove(i);

        }
    }
}
