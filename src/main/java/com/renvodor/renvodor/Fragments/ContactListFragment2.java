/*
 * Shows the user's device contacts that the server recognises, with search, tracking actions and
 * tab navigation. On a full run, onCreateView starts fetchCountryCode, whose reply sets
 * countryCode and calls loadPhoneContacts. That method reads every phone row from the device,
 * brings each number into "+" plus digits form, filters it, and collects unique numbers with names
 * into phoneArray; uploadContacts then posts the array and receives the matched list in
 * finalContacts. The matched list, the uploaded array and a dontrunfull flag are stored in the
 * "Renvodor" preferences, so later instances rebuild from storage without network calls unless the
 * refresh flag is set. showFinalContacts turns finalContacts into the sorted contactList behind
 * the adapter, which search and item clicks then read.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.Imagefullactivity;
import com.renvodor.renvodor.activity.MapTrackUserActivity;
import com.renvodor.renvodor.adapter.ContactAdapter;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of the three tab layouts, so onClick below handles tab
 * switches for this screen.
 */
public class ContactListFragment2 extends BaseFragment {
    ListView contactsListView;
    ContactAdapter contactAdapter;
    LinearLayout inviteFriendsLayout, contactLinearLayout, contactLayout, networkLayout, groupLayout;
    /**
     * Opened and closed within a single loadPhoneContacts call; it holds no open cursor outside
     * that call.
     */
    Cursor contactsCursor;
    /**
     * Scratch values overwritten for every cursor row or JSON entry, so after a loop they hold
     * only the last item processed.
     */
    String displayName, contactName, normalizedPhone, contactId, contactPhone;
    String rawPhone, phoneArrayJson, finalContactJson, contactResult, validPhone;
    EditText searchBar;
    ConnectivityManager connectivityManager;
    /**
     * Array of {phone, name} objects built by loadPhoneContacts or restored from preferences; it
     * is the body of every upload and is emptied in onStop.
     */
    JSONArray phoneArray = new JSONArray();
    /**
     * Matched contacts from the server; each entry must carry name, data[0].phone and data[0]._id
     * and may carry isallow, as read by showFinalContacts.
     */
    JSONArray finalContacts = new JSONArray();
    /**
     * Both modes are private, so the same "Renvodor" preference file is read and written whichever
     * field is used.
     */
    int contextMode = Context.MODE_PRIVATE;
    int prefsMode = Context.MODE_PRIVATE;
    ProgressDialog progressDialog;
    RelativeLayout parentLayout;
    ArrayList<String> phoneList;
    /**
     * Normalised numbers already placed in phoneArray, so a number that appears under several
     * contact rows is uploaded once, with the first name read for it.
     */
    ArrayList<String> seenPhones;
    /**
     * Unfiltered list shown when the search box is empty; copied from allContacts in onCreateView,
     * then appended to and sorted by showFinalContacts.
     */
    ArrayList<Contact> contactList;
    /**
     * Rebuilt from contactList on every keystroke by searchWatcher; it is never used as the source
     * of a later filter.
     */
    private ArrayList<Contact> filteredContacts = new ArrayList<>();
    /**
     * Static, so it is shared by every instance; onCreateView copies it into contactList rather
     * than using it directly.
     */
    public static final ArrayList<Contact> allContacts = new ArrayList<>();
    NetworkInfo networkInfo;
    TextView selfPhoneView, contactCountView, networkCountView, groupCountView;
    CircleImageView selfImage;
    /**
     * Static and read by loadPhoneContacts; it is compared with values such as "+91" and prepended
     * to numbers, so it carries its leading "+".
     */
    public static String countryCode;

    /**
     * Parsed from the "dontrunfull" preference string; uploadContacts stores 1 after a successful
     * match, and 0 (the default) forces a full fetch.
     */
    int dontRunFullFlag;
    /**
     * Supplies the base URL for every request here and for the profile image.
     */
    SmsHelper serverConfig = new SmsHelper();
    Context context;
    android.support.v4.app.FragmentManager fragmentManager; android.support.v4.app.FragmentTransaction fragmentTransaction;
    private Button searchCancelButton;

    /**
     * Posts the user's own phone number and, on a JSON reply with a countrycode field, stores the
     * code and starts loadPhoneContacts. On this path contacts are therefore never normalised
     * before the code has arrived.
     */
    public void fetchCountryCode(final Context ctx){
        String requestTag = "creategroup/fetch-country-code";

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, serverConfig.getBaseUrl() + "/creategroup/fetch-country-code"
                , new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {


                Log.d("111111", response);
                // The reply can arrive after the fragment has left its activity; returning early
                // avoids touching views or getActivity() on a detached fragment.
                if(getActivity()==null || !isAdded()){
                    return;
                }

                try {
                    JSONObject result = new JSONObject(response);
                    // The local variable shadows the static field, which is why the assignment
                    // below names the class explicitly.
                    String countryCode = result.getString("countrycode");
                    ContactListFragment2.countryCode=countryCode;
                    Log.d("countrycode",countryCode);

                    // Runs the whole contact read and upload inside the response callback.
                    loadPhoneContacts();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if(getActivity()==null || !isAdded()){
                    return;
                }

                showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded POST body.
                Map<String, String> params = new HashMap<>();

                params.put("phone", PrefsManager.getInstance(getActivity()).getPhoneNumber());
                Log.d("phonessafsfa",PrefsManager.getInstance(getActivity()).getPhoneNumber());
                return params;
            }
        };

        // The tag lets cancelAll below drop an earlier pending request of the same kind.
        request.setTag(requestTag);

        // Zero initial timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0,1,1f));
        // Cancelling by tag first keeps at most one country code request queued, so a rapid second
        // call discards the first one's callback.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
        // Adding request to request queue
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);

    }



/**
 * Indefinite snackbar whose Retry action reposts the current phoneArray through uploadContacts,
 * and only while the fragment is still attached.
 */
@Override
protected void showRetrySnackbar() {
        Snackbar snackbar = Snackbar.make(parentLayout, "Error occurred, Retry", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Retry",new View.OnClickListener() {
@Override
public void onClick(View view) {
        // The click can come after the fragment was removed; uploadContacts needs getActivity()
        // for preferences and the request queue.
        if (isAdded() && getActivity() != null) {
        ContactListFragment2.this.uploadContacts();
        }

        Log.d("checkPhone2", phoneArray.toString());
        }
        });

        snackbar.show();
        }

    /**
     * Filters on every change by rebuilding filteredContacts and setting a fresh adapter; the item
     * click handler reads the adapter's own list, so tapped positions match what is shown.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Cleared first so matches from the previous keystroke do not carry over.
            filteredContacts.clear();
            // Concatenating with "" turns the CharSequence into a String and makes a null sequence
            // into "null".
            String name = "" + s;
            name = name.trim();

            // The test uses the trimmed text, so a query of only spaces, such as "   ", takes the
            // else branch and shows the full list.
            if (name.length() >= 1) {

                // Matching uses the untrimmed text, so " ab" only matches names that contain a
                // space followed by "ab".
                String searchText = searchBar.getText().toString();
                int searchLength = searchText.length();
                if (searchLength > 0) {
                    searchCancelButton.setVisibility(View.VISIBLE);
                    // The user's own row is hidden while a search is active and shown again when
                    // it ends.
                    contactLinearLayout.setVisibility(View.GONE);

                } else {
                    contactLinearLayout.setVisibility(View.VISIBLE);
                    searchCancelButton.setVisibility(View.GONE);
                }
                for (int i = 0; i < contactList.size(); i++) {

                    String listedName = contactList.get(i).getName().toString();
                    int listedLength = listedName.length();
                    // A name shorter than the query cannot contain it; for example the query
                    // "anna" skips "Ann" without further checks.
                    if (searchLength > listedLength) {
                        continue;
                    } else {
                        // Both sides are lowercased, so "AN" matches "Dane" through "an".
                        listedName = listedName.toLowerCase();
                        searchText = searchText.toLowerCase();
                        boolean found = listedName.contains(searchText);
                        if (found) {
                            filteredContacts.add(contactList.get(i));
                        }
                    }
                }
                contactsListView.invalidate();
                // A new adapter is built over filteredContacts on each keystroke; the list is then
                // reused and cleared on the next change.
                contactAdapter = new ContactAdapter(getActivity(), filteredContacts);

            } else {
                contactLinearLayout.setVisibility(View.VISIBLE);
                searchCancelButton.setVisibility(View.GONE);
                contactsListView.invalidate();
                // An empty query restores the adapter over the complete contactList.
                contactAdapter = new ContactAdapter(getActivity(), contactList);
            }
            contactsListView.setAdapter(contactAdapter);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };



    /**
     * Reads every phone row from the contacts provider and converts each number to "+" plus digits
     * using countryCode. It drops numbers rejected by the rules below and appends unique
     * survivors, with their display name, to phoneArray, then calls uploadContacts. It runs
     * synchronously on the calling thread, and countryCode must be non-null because it is compared
     * and prepended.
     */
    public void loadPhoneContacts() {
        int count = 0;
        try {
            // The Phone content URI returns one row per phone number, so a contact with two
            // numbers produces two rows; a null projection returns all columns.
            contactsCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        } catch (SecurityException e) {
            contactsCursor = null;
        }
        // Without a cursor there is nothing to upload, so the dialog is closed and uploadContacts
        // is never called.
        if (contactsCursor == null) {
            dismissDialog(progressDialog);
            return;
        }
        Log.d("cursor_count", "" + contactsCursor.getCount());

        while (contactsCursor.moveToNext()) {

            count++;

            displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            rawPhone = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Removes spaces, hyphens, parentheses and dots; for example "(022) 123-45.67" becomes
            // "0221234567".
            normalizedPhone = rawPhone.replaceAll("[\\s\\-()\\.]", "");


            // Prefix rules exist only for "+91" and "+1"; any other code goes straight to the
            // general steps below.
            if (ContactListFragment2.countryCode.equals("+91")) {
                //For Indian numbers, drop toll-free and special prefixes
                if (normalizedPhone.startsWith(AppHelper.tollFreePrefix) || normalizedPhone.startsWith(AppHelper.tollFreePrefixAlt) || normalizedPhone.startsWith("000")) {

                    // An empty string marks the number as dropped for the later steps.
                    normalizedPhone = "";

                } else {
                    //Replace the international access prefix with "+"
                    if (normalizedPhone.startsWith(AppHelper.intlAccessCodeShort)) {
                        // Exactly two characters are cut before "+" is added, so this step depends
                        // on intlAccessCodeShort being two characters long.
                        normalizedPhone = "+" + normalizedPhone.substring(2);
                    }

                }
            }
            else if (ContactListFragment2.countryCode.equals("+1")) {
                //For US numbers, drop toll-free numbers and numbers starting with 00
                if (normalizedPhone.startsWith(AppHelper.tollFreePrefixDefault) || normalizedPhone.startsWith("00")) {

                    normalizedPhone = "";

                } else {
                    //Replace the international access prefix with "+"
                    if (normalizedPhone.startsWith(AppHelper.intlAccessCode)) {
                        // Three characters are cut here, matching the length of intlAccessCode.
                        normalizedPhone = "+" + normalizedPhone.substring(3);
                    }

                }
            }
//----------------------Strip leading zeros and ones------------------
            boolean sentinel = false;
            // Strips leading zeros and ones while the number is longer than nationalNumberLength;
            // a number starting with "+" matches neither and ends the loop at once.
            while (!sentinel && normalizedPhone.length() > AppHelper.nationalNumberLength) {

                if (normalizedPhone.startsWith("0")) {
                    // The (?!$) lookahead keeps the last character, so "000" becomes "0" rather
                    // than an empty string.
                    normalizedPhone = normalizedPhone.replaceFirst(
                            "^0+(?!$)", "");
                }
                // Zeros are stripped first, so "01" followed by digits loses both the zero and the
                // one within a single pass.
                if (normalizedPhone.startsWith("1")) {

                    normalizedPhone = normalizedPhone.replaceFirst(
                            "^1+(?!$)", "");
                } else {
                    // Any other first character ends the loop; the length test is checked again
                    // only after a zero or one was removed.
                    sentinel = true;
                }
            }

            //-----------------Prepend the country code when missing-------------------
            if (!normalizedPhone.startsWith("+")) {
                // Numbers already in "+" form keep their own code; for example "221234567" with
                // countryCode "+91" becomes "+91221234567".
                normalizedPhone = countryCode + normalizedPhone;
            }

            //--------------------Regular expression for valid phone number ---------------
            boolean isAllDigits = normalizedPhone.substring(1).matches("[0-9]+");
            if (isAllDigits) {
                validPhone = normalizedPhone;

            } else {
                validPhone = "";
            }

            //---------------Removing invalid numbers----------------
            if (validPhone.length() > AppHelper.maxPhoneDigits+1 || validPhone.length() < AppHelper.nationalNumberLength+2) {
                validPhone = "";
            }

            //----------Country specific local number removal if given with country code--------
            String callingCode;
            // Only numbers that survived the earlier checks are parsed.
            if (validPhone != "") {
                Log.d("phone", validPhone);
                com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtilInstance = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
                try {
                    // Parsing with an empty region works only because the number starts with "+";
                    // getCountryCode returns digits without the "+", so "+1" numbers give "1" and
                    // the national part starts at index 2.
                    callingCode = Integer.toString(phoneUtilInstance.parse(validPhone, "").getCountryCode());
                    String nationalNumber = validPhone.substring(callingCode.length() + 1);

                    //-------------Reject national numbers of the wrong length or starting with 0 or 1-------------------
                    if (nationalNumber.length() != AppHelper.nationalNumberLength || nationalNumber.startsWith("0") || nationalNumber.startsWith("1")) {
                        validPhone = "";
                    }

                    //--------------Restriction numbers----------------
                    if (callingCode.equals("91")) { //for Indian restricted numbers
                        if (nationalNumber.startsWith(AppHelper.option1) ||
                                nationalNumber.startsWith(AppHelper.option2) ||
                                nationalNumber.startsWith(AppHelper.option3) ||
                                nationalNumber.startsWith(AppHelper.option4) ||
                                nationalNumber.startsWith(AppHelper.option5) ||
                                nationalNumber.startsWith(AppHelper.option6)) {
                            validPhone = "";
                        }
                    }
                    // For calling code 1 a single AppHelper prefix is checked.
                    if (callingCode.equals("1")) { //for US restricted numbers
                        if (nationalNumber.startsWith(AppHelper.option1Alt)) {
                            validPhone = "";
                        }
                    }

                } catch (com.google.i18n.phonenumbers.NumberParseException e) {
                    e.printStackTrace();

                }
            }

            // Discard numbers which are null and repeat between two contacts
            if (validPhone != null && validPhone != "" && displayName !=null) {

                // ArrayList.contains is a linear scan, so this check costs time in proportion to
                // the numbers kept so far.
                if(!seenPhones.contains(validPhone)){
                    seenPhones.add(validPhone);

                    JSONObject userData = new JSONObject();
                    try {
                        userData.put("phone", validPhone);
                        userData.put("name", displayName);
                        Log.d("phone",validPhone);
                        Log.d("name",displayName);
                        phoneArray.put(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        Log.d("contacts_processed", "" + count);
        // The cursor is closed before the network call, since only phoneArray is needed from here
        // on.
        contactsCursor.close();
        uploadContacts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * When a rationale should be shown, only a message appears and no request is made; request
     * code 1 pairs with the case in onRequestPermissionsResult.
     */
    public void requestContactPermission() {

        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
            showMessage("CONTACTS permission allows us to Access CONTACTS app");
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }

    /**
     * Wires views and listeners, then chooses between a full fetch and restoring the stored
     * result. Loading goes on right after the permission request without waiting for the answer;
     * loadPhoneContacts stops on its own when access is denied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_contact_list, null, false);

        fragmentManager = getActivity().getSupportFragmentManager();

        parentLayout = rootView.findViewById(R.id.parent_layout);
        progressDialog = new ProgressDialog(getActivity());
        contactLayout = rootView.findViewById(R.id.contact);
        // This tab is the current screen, so it starts disabled and the other two tabs stay
        // clickable.
        contactLayout.setEnabled(false);
        networkLayout = rootView.findViewById(R.id.network);
        groupLayout = rootView.findViewById(R.id.group);
        contactCountView = rootView.findViewById(R.id.tv_contact);
        networkCountView = rootView.findViewById(R.id.tv_network);
        groupCountView = rootView.findViewById(R.id.tv_group);
        contactLayout.setOnClickListener(this);
        networkLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is sampled once here; later changes do not affect the choice made below.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        contactLinearLayout = rootView.findViewById(R.id.contactlinearlayout);
        selfPhoneView = rootView.findViewById(R.id.selfcontact);
        selfImage = rootView.findViewById(R.id.img_self);
        selfPhoneView.setText(PrefsManager.getInstance(getActivity()).getPhoneNumber());
        // Tapping the user's own row opens the map screen with the user's own number, name and id
        // and the isGroup extra set.
        contactLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MapTrackUserActivity.class);
                intent.putExtra("PhoneNumber", PrefsManager.getInstance(getActivity()).getPhoneNumber());
                intent.putExtra("UserName", PrefsManager.getInstance(getActivity()).getUserName());
                intent.putExtra("userId", PrefsManager.getInstance(getActivity()).getUserId());
                intent.putExtra("isGroup", true);
                startActivity(intent);

            }
        });

        // The profile image URL is derived from the stored user id; the same URL is passed to the
        // full-screen viewer.
        final String imageUrl = serverConfig.getBaseUrl() + "/images/" + PrefsManager.getInstance(getActivity()).getUserId() + "-self-profile-image.jpg";
        com.squareup.picasso.Picasso.with(getActivity()).load(imageUrl).into(selfImage);

        selfImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Imagefullactivity.class);
                intent.putExtra("image_url", imageUrl);
                intent.putExtra("username", PrefsManager.getInstance(getActivity()).getUserName());
                startActivity(intent);
            }
        });

        contactsListView = rootView.findViewById(R.id.list_contacts);
        inviteFriendsLayout = rootView.findViewById(R.id.lay_invite_friends);
        contactCountView = rootView.findViewById(R.id.tv_contact);
        searchBar = rootView.findViewById(R.id.searchBar);
        searchBar.addTextChangedListener(searchWatcher);
        searchCancelButton = rootView.findViewById(R.id.searchBoxCancel);
        phoneList = new ArrayList<>();
        // Created fresh for each view, so de-duplication covers only this instance's read.
        seenPhones = new ArrayList<>();

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestContactPermission();
        }
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            // The dialog is closed by showFinalContacts, the upload response, or a missing cursor;
            // being cancelable, the user can also close it by hand.
            progressDialog.show();

            // A copy, so entries appended later by showFinalContacts do not change the shared
            // static list.
            contactList = new ArrayList(allContacts);
            // The adapter starts empty and is filled through setContacts in showFinalContacts.
            contactAdapter = new ContactAdapter(getActivity(), new ArrayList());
            contactsListView.setAdapter(contactAdapter);
            LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater1.inflate(R.layout.footer_layout_invite_friends, null, false);
            // Added as a list footer, so the invite option shows after the last contact.
            contactsListView.addFooterView(footerView);


            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteFragment fragInvite = new InviteFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragInvite).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            // The contact list stays hidden, and the invite layout shows, until showFinalContacts
            // has processed at least one entry.
            contactsListView.setVisibility(View.GONE);
            inviteFriendsLayout.setVisibility(View.VISIBLE);

            //----------------------Initial Fetch and Upload -------------------------
            // Shared Preferences used to restore the last fetched contacts
            SharedPreferences prefs = getActivity().getSharedPreferences("Renvodor", contextMode);
            // Starts from the stored code, or an empty string when none is stored;
            // fetchCountryCode replaces it on a full run.
            countryCode = prefs.getString("countrycode", "");
            Log.d("countrycode", ContactListFragment2.countryCode);

            // Both flags are stored as strings and parsed below.
            String dontRunFullString = prefs.getString("dontrunfull", "0"); //0 is the default value
            String refresh = prefs.getString("refresh", "true"); //true is the default value

            try {
                // A value that is not a number leaves dontRunFullFlag unchanged, which is 0 on a
                // new instance and so forces a full fetch.
                dontRunFullFlag = Integer.valueOf(dontRunFullString);
            } catch (NumberFormatException e) {
            }

            boolean refreshBool = Boolean.valueOf(refresh);

            // A full run happens when no match list was ever stored or the refresh flag is set.
            if (dontRunFullFlag == 0 || refreshBool) {

                if (networkInfo != null && networkInfo.isConnected()) {
                    fetchCountryCode(context);
                } else {
                    // Offline, only a toast appears; the refresh flag below is still cleared.
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }

                //Setting Refresh State and Shared Preference
                refreshBool = false;
                SharedPreferences.Editor editor_refresh = getActivity().getSharedPreferences("Renvodor", contextMode).edit();
                editor_refresh.putString("refresh", String.valueOf(refreshBool));
                editor_refresh.apply();

            } else if (dontRunFullFlag == 1 || !refreshBool) {
                SharedPreferences prefs_preserve = getActivity().getSharedPreferences("Renvodor", prefsMode);
                finalContactJson = prefs_preserve.getString("finalContact", "");
                try {
                    // When nothing is stored the parse fails, the exception is logged and
                    // finalContacts keeps its current array.
                    finalContacts = new JSONArray(finalContactJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                phoneArrayJson = prefs_preserve.getString("phoneArray", "");
                try {
                    // Restoring phoneArray lets a later retry resend the same numbers without
                    // reading the device again.
                    phoneArray = new JSONArray(phoneArrayJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("finalContactspref", ""+finalContacts);
                Log.d("phoneArraypref", ""+phoneArray);

                showFinalContacts();
            }

            contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                    // Reads the adapter's current list, so during a search the position points
                    // into the filtered results rather than into contactList.
                    final ArrayList<Contact> shownContacts = contactAdapter.getContacts();
                    final String selectedPhone = shownContacts.get(pos).getPhone();
                    final String selectedName = shownContacts.get(pos).getName();
                    final String userID = shownContacts.get(pos).getUserId();
                    int trackingState = shownContacts.get(pos).getState();

                    // The stored state picks the action: state one opens tracking, states two and
                    // three only explain a pause, and any other value offers to send a request.
                    if(trackingState==AppHelper.stateOne){

                        // Tracking opens only when the user's master location setting is on.
                        boolean masterLocation = PrefsManager.getInstance(getActivity()).isMasterLocationEnabled();
                        if (masterLocation) {
                            Intent intent = new Intent(getActivity(), MapTrackUserActivity.class);
                            intent.putExtra("PhoneNumber", selectedPhone);
                            intent.putExtra("UserName", selectedName);
                            intent.putExtra("userId", userID);
                            startActivity(intent);
                        } else {
                            showMessage("Please turn on your master location setting in Pathwise.");
                        }

                        // Returns so no further handling runs after opening tracking or showing
                        // the message.
                        return;
                    } else if(trackingState==AppHelper.stateTwo){
                        showMessage("You paused tracking for him/her.");
                    }else if(trackingState==AppHelper.stateThree){
                        // The name is looked up from the phone number through RequestManager
                        // rather than taken from the row.
                        String message =  RequestManager.getInstance(getActivity()).getContactName(selectedPhone)  + " has paused tracking ";
                        showMessage(message);
                    }else {

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (getActivity())
                                .setTitle("Pathwise")
                                .setMessage("Send Request to Allow Tracking.")
                                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The dialog is dismissed first and the request is sent
                                        // with the selected row's user id.
                                        ContactListFragment2.this.sendTrackingRequest(userID);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                        builder.create().show();
                    }
                }
            });
            // The empty-state layout opens the same invite screen as the list footer.
            inviteFriendsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InviteFragment fragInvite = new InviteFragment();
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, fragInvite).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        // Wired last, after the search bar and list exist.
        setupSearchCancel();
        return rootView;
    }

    /**
     * Posts a tracking request notification for the chosen user id, identifying the sender by user
     * id and phone number; the reply body is read as a boolean.
     */
    private void sendTrackingRequest(final String userID) {
        logDebug("coming in this part+"+userID);

        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST
                , serverConfig.getBaseUrl() + "/firebase/send-individual-accept-tracking-notification"
                , new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The dialog is dismissed before the attachment check.
                dismissDialog(progressDialog);

                if(getActivity()==null || !isAdded()){
                    return;
                }
                Log.d("Fragment_contact_list", "Fragment_contact_list   "+response);
                // Only a body equal to "true", in any letter case, counts as success; "false",
                // JSON or any other text shows the retry message.
                if (Boolean.parseBoolean(response)) {
                    showMessage("Tracking request sent.");
                } else {
                    showMessage("Try later.");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("selectuserid",userID);
                params.put("userid",PrefsManager.getInstance(getActivity()).getUserId());
                params.put("message",PrefsManager.getInstance(getActivity()).getPhoneNumber());
                params.put("title",PrefsManager.getInstance(getActivity()).getPhoneNumber());
                params.put("notificationid", "5");

                Log.d("selectuserid",userID);
                Log.d("userid",PrefsManager.getInstance(getActivity()).getUserId());
                Log.d("message",PrefsManager.getInstance(getActivity()).getPhoneNumber());


                Log.d("sahgdsf", "sahgdsf   "+params.toString());
                return params;
            }
        };

        // This request has no tag and is never cancelled, so repeated taps send separate requests.
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0,1,1f));

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Clears the query and restores the full list. setText("") already makes searchWatcher restore
     * contactList, and the lines after it set one more adapter over the same list.
     */
    private void setupSearchCancel() {
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCancelButton.setVisibility(View.GONE);
                searchBar.setText("");
                contactsListView.invalidate();
                contactAdapter = new ContactAdapter(getActivity(), contactList);
                contactsListView.setAdapter(contactAdapter);
            }
        });
    }


    /**
     * Posts phoneArray with the user's own number; a result containing "found" replaces
     * finalContacts, stores the list, the array and dontrunfull = 1, and shows the contacts.
     */
    public void uploadContacts(){
        String requestTag = "checkcontactlist";
        String url = serverConfig.getBaseUrl() + "/" + requestTag;
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST
                , url
                , new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("27875445", response);

                // Returns before touching the dialog or preferences once the fragment has
                // detached.
                if(getActivity()==null || !isAdded()){
                    return;
                }
                progressDialog.dismiss();

                try {

                    JSONObject result = new JSONObject(response);
                    contactResult = result.getString("result");
                    // Any other result text leaves the list, the preferences and the hidden list
                    // view as they were.
                    if(contactResult.contains("found")){
                        finalContacts = result.getJSONArray("finalContact");

                        // Storing 1 makes the next instance restore from preferences instead of
                        // calling the server, unless refresh is set.
                        int dontRunFull = 1;
                        String dontRunFullString = String.valueOf(dontRunFull);
                        SharedPreferences.Editor editor1 = getActivity().getSharedPreferences("Renvodor", contextMode).edit();
                        editor1.putString("finalContact", finalContacts.toString());
                        // The uploaded array is stored next to the match list so a restore has
                        // both.
                        editor1.putString("phoneArray", phoneArray.toString());
                        editor1.putString("dontrunfull", dontRunFullString);
                        editor1.apply();

                        showFinalContacts();
                    }

                } catch (JSONException e) {
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if(getActivity()==null || !isAdded()){
                    return;
                }
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_LONG).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phoneArray", phoneArray.toString());
                params.put("userphone", PrefsManager.getInstance(getActivity()).getPhoneNumber());
                return params;
            }
        };

        request.setTag(requestTag);
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0,1,1f));

        // Only the newest upload stays queued; an older pending one is dropped without its
        // callback.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("checkcontactlist");
        // Adding request to request queue
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);

    }


    /**
     * Appends one Contact per finalContacts entry to contactList (skipping the user's own id),
     * sorts by name and hands the list to the adapter. contactList is not cleared here, so each
     * call adds to what is already there.
     */
    public void showFinalContacts(){
        JSONArray dataArray = null;
        JSONObject contactObject = null;
        Log.d("finalcontactslength", String.valueOf(finalContacts.length()));


        // Called on both the restore path and the upload path, so the dialog opened in
        // onCreateView closes either way.
        progressDialog.dismiss();
        for (int j = 0; j < finalContacts.length(); j++) {
            try {
                contactObject = finalContacts.getJSONObject(j);
                // A missing isallow becomes 0, which the click handler treats as a contact whose
                // tracking has not been allowed.
                int allowInt = contactObject.optInt("isallow",0);
                dataArray = contactObject.getJSONArray("data");
                // Only the first element of data is read; further elements are ignored.
                JSONObject dataObject = dataArray.getJSONObject(0);
                contactName = contactObject.getString("name");
                contactPhone = dataObject.getString("phone");
                contactId = dataObject.getString("_id");

                // The user's own record is left out of the list.
                if (!contactId.equals(PrefsManager.getInstance(getActivity()).getUserId())) {
                    contactList.add(new Contact(contactName, contactPhone, contactId, allowInt));
                }

            } catch (JSONException e) {
                // A malformed entry is skipped and the loop goes on with the next one.
                e.printStackTrace();
            }

            // These updates sit inside the loop, so an empty finalContacts leaves the list hidden
            // and the invite layout visible.
            contactsListView.setVisibility(View.VISIBLE);
            inviteFriendsLayout.setVisibility(View.GONE);
            String intStr = "" + contactList.size();
            // The count is shown in parentheses, for example "(12)" for twelve contacts.
            contactCountView.setText("(" + intStr + ")");
            contactCountView.setVisibility(View.VISIBLE);
            Log.d("ppppppp", "" + contactList.size());
        }

        // Sorts case-insensitively by name, so "alice" comes before "Bob".
        Collections.sort(contactList, new Comparator<Contact>() {
            public int compareByName(Contact v1, Contact v2) {
                return (v1.getName().toLowerCase().compareTo(v2.getName().toLowerCase()));
            }
            @Override
            public int compare(Contact v1, Contact v2) {
                return compareByName(v1, v2);
            }

        });

        // The adapter keeps this list, so later appends show up on its next refresh.
        contactAdapter.setContacts(contactList);
    }

    /**
     * Only reports the answer; contacts are not reloaded here after access is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                boolean permissionAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                String result = permissionAccepted ? "Permission Granted, Now your application can access CONTACTS."
                        : "Permission Canceled, Now your application cannot access CONTACTS.";
                showMessage(result);

                break;
        }
    }

    /**
     * Tab handler: disables the tapped tab, enables the others and swaps the container fragment.
     * The contact tab replaces without a back stack entry while the others add one, so Back from
     * network or group returns here; unknown ids return before any transaction is committed.
     */
    @Override
    public void onClick(View view) {
        fragmentManager = getActivity().getSupportFragmentManager();
        switch (view.getId()) {
            case R.id.contact:
                contactLayout.setEnabled(false);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(true);
                prepareFragmentSwitch();
                fragmentTransaction = fragmentManager.beginTransaction();
                ContactListFragment2 contactListFragment = new ContactListFragment2();

                fragmentTransaction.replace(R.id.frame_container,contactListFragment);
                break;

            case R.id.network:
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(false);
                groupLayout.setEnabled(true);
                prepareFragmentSwitch();
                fragmentTransaction = fragmentManager.beginTransaction();
                NetworkListFragment networkListFragment = new NetworkListFragment();

                fragmentTransaction.replace(R.id.frame_container, networkListFragment).addToBackStack(null);
                break;

            case R.id.group:
                contactLayout.setEnabled(true);
                networkLayout.setEnabled(true);
                groupLayout.setEnabled(false);
                prepareFragmentSwitch();
                fragmentTransaction = fragmentManager.beginTransaction();
                GroupListFragment2 groupListFragment = new GroupListFragment2();

                fragmentTransaction.replace(R.id.frame_container, groupListFragment).addToBackStack(null);
                break;

            default:
                return;
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // The dialog belongs to the activity window, so it is dismissed and dropped with the view.
        dismissDialog(progressDialog);
        progressDialog = null;
    }

    /**
     * Clears phoneArray; removing from the end keeps every remaining index valid while elements
     * shift.
     */
    @Override
    public void onStop() {
        super.onStop();
        //Clear the collected phone numbers
        for (int i=phoneArray.length()-1; i>=0; i--)
            phoneArray.remove(i);
    }

   /**
    * Makes the items at positions 1, 9 and 10 visible; the menu inflated by the activity must have
    * at least eleven items.
    */
   @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item;
        item = menu.getItem(1);
       item.setVisible(true);
       item = menu.getItem(9);
       item.setVisible(true);
       item = menu.getItem(10);
        item.setVisible(true);
    }
    /**
     * Settings opens only when it is not already the fragment in the container; refresh and invite
     * always replace it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings
                && !(getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment)) {

            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new SettingsFragment()).addToBackStack(null);

            fragmentTransaction.commit();
            return true;
        } else if (id == R.id.action_Refreshtext){
            getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("Renvodor", contextMode).edit();
            // Setting refresh to true makes the new instance below take the full fetch path in
            // onCreateView.
            editor.putString("refresh", String.valueOf(true));
            editor.apply();

            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            // A new instance is used so onCreateView runs again and reads the updated flag.
            fragmentTransaction.replace(R.id.frame_container, new ContactListFragment2()).addToBackStack(null);

            fragmentTransaction.commit();
            return true;

        }
        else if(id == R.id.action_invitefriend){

            Fragment inviteFrag = new InviteFragment();

            fragmentManager = getActivity().getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, inviteFrag).addToBackStack(null);
            fragmentTransaction.commit();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
