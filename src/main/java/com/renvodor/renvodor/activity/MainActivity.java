/*
 * Runs the main drawer screen. It sets up the toolbar, the navigation header, a contacts observer
 * and the fragment container, then loads panic contacts and the country code from the server. When
 * the observer earlier stored a contact-changed flag in shared preferences, the country code
 * response starts syncContacts, which normalizes every device phone number into phoneArray, and
 * then uploadContacts posts that array and stores the server's matches. Notification intents
 * arrive through onCreate or onNewIntent. Group notifications go through fetchGroupDetail, which
 * opens the group chat only if the user accepted, and user notifications go through
 * checkContactList, which opens MessageActivity only for an allowed contact.
 */
package com.renvodor.renvodor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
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
import com.renvodor.renvodor.Fragments.ContactGroupFragment;
import com.renvodor.renvodor.Fragments.ContactListFragment2;
import com.renvodor.renvodor.Fragments.GroupChatFragment;
import com.renvodor.renvodor.Fragments.GroupListFragment2;
import com.renvodor.renvodor.Fragments.HomeFragment;
import com.renvodor.renvodor.Fragments.NotificationAlertFragment;
import com.renvodor.renvodor.Fragments.SettingsFragment;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Services.AlarmManagerBroadcastReceiver;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.model.Contact;
import com.renvodor.renvodor.model.PanicContact;
import com.renvodor.renvodor.messanger.MessageActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static list, so it is shared by every instance of this activity. checkContactList clears it
     * and then adds at most one entry per response, so after a check it holds zero or one contact.
     */
    public static final ArrayList<Contact> matchedContacts = new ArrayList<>();
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    ProgressBar progressBar;
    Cursor contactCursor;
    /**
     * Passed as the mode argument to every getSharedPreferences call here; 0 is
     * Context.MODE_PRIVATE.
     */
    int privateMode = 0;
    /**
     * Null until a fetch-country-code response arrives. syncContacts reads it for every contact,
     * so it must only run after fetchCountryCodeAndSyncContacts has set it.
     */
    String countryCode;
    private ProgressDialog progressDialog;
    /**
     * Written by the fetchGroupDetail success callback and read again in the same callback to pull
     * "data" after "result" is checked.
     */
    private JSONObject response = new JSONObject();
    private String result;
    String normalizedPhone;
    String validPhone;
    String contactName;
    String phone;
    private String notifyUserName;
    private String notifyUserPhone;
    private String notifyUserId;
    private Activity activity = null;
    String tag = "MainActivity";
    /**
     * Request body shared by checkContactList, syncContacts and uploadContacts. checkContactList
     * replaces it with a one-entry array, while syncContacts appends to whatever array is current.
     */
    private JSONArray phoneArray = new JSONArray();
    private JSONArray finalContacts;
    private String contactResult;
    private String matchedName;
    private String matchedPhone;
    String chatId;
    private String matchedId;
    Context appContext;
    PrefsManager session;
    /**
     * Search radius from the fetch-country-code response, stored in preferences as a decimal
     * string under "miles".
     */
    int miles;
    /**
     * Kept as a field because the share-location click listener reads it again after the menu
     * handler returns.
     */
    Location lastLocation;
    DrawerLayout drawerLayout;
    ContactObserver contactObserver;
    String versionName;
    PackageInfo packageInfo;
    JSONObject contactCheckResponse;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    CircleImageView profileImage;
    SmsHelper urlHelper = new SmsHelper();
    /**
     * Created and armed only when the session is logged in.
     */
    private AlarmManagerBroadcastReceiver alarmReceiver;

    /**
     * Shows a blocking dialog and posts the group id and admin to the group-detail endpoint. It
     * then looks for the current user's entry in the returned users list. An "accept" status opens
     * GroupChatFragment with the same two values as arguments. Any other status only shows home,
     * and only when the back stack is empty. If the user is missing from the list, nothing is
     * shown.
     */
    private void fetchGroupDetail(final String groupId, final String admin_of_group) {
        progressDialog.setMessage("Please Wait...");
        // Cancelable, so the user can dismiss the dialog while the request keeps running; the
        // callbacks dismiss it again either way.
        progressDialog.setCancelable(true);
        progressDialog.show();
        final String url = urlHelper.getBaseUrl() + "/get-group-detail";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String jsonStr) {
                        Log.d("ashfjkshsdjhs", jsonStr);
                        progressDialog.dismiss();
                        try {
                            response = new JSONObject(jsonStr);
                            result = response.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This is a substring test, so any result text that contains "false" takes
                        // the error path.
                        if (result.contains("false")) {
                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        } else {
                            try {
                                // The "data" and "users" values are read as strings and parsed
                                // again, so the server must send them either as JSON text or as
                                // nested JSON.
                                String data = response.getString("data");
                                JSONObject jsonObject = new JSONObject(data);
                                String users = jsonObject.getString("users");
                                JSONArray userArr = new JSONArray(users);
                                for (int i = 0; i < userArr.length(); i++) {
                                    JSONObject obj = userArr.getJSONObject(i);
                                    // Matching is by exact string equality with the id stored in
                                    // PrefsManager; entries for other users are skipped.
                                    if (obj.getString("userId").equals(PrefsManager.getInstance(activity).getId())) {
                                        if (obj.getString("status").equals("accept")) {
                                            Bundle data1 = new Bundle();
                                            data1.putString("admin_of_group", admin_of_group);
                                            data1.putString("groupId", groupId);
                                            GroupChatFragment groupChatFragment = new GroupChatFragment();
                                            groupChatFragment.setArguments(data1);
                                            fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.replace(R.id.frame_container, groupChatFragment).addToBackStack(null);
                                            // commitAllowingStateLoss lets the transaction run
                                            // even if the network callback arrives after the
                                            // activity state was saved, where commit would throw.
                                            fragmentTransaction.commitAllowingStateLoss();
                                        } else {
                                            // Falls back to home only when nothing is on the back
                                            // stack, so a screen already open is left in place.
                                            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                                showHomeFragment();
                                            }
                                        }
                                    }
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
                        progressDialog.dismiss();
                        showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as form-encoded POST parameters.
                Map<String, String> params = new HashMap<>();
                params.put("groupId", groupId);
                params.put("admin_of_group", admin_of_group);
                Log.d("groupId", groupId);
                Log.d("admin_of_group", admin_of_group);
                return params;
            }

        };

        RequestManager.getInstance(this).addToRequestQueue(strReq);
    }

    private JSONObject contactResponse;

    /**
     * Checks a single user from a notification against the server. It builds a one-element
     * phoneArray of {phone, name}, clears matchedContacts and posts it with the user's own phone.
     * On a "found" result it takes the first finalContact entry and the first item of its data
     * array. If the first matched contact reports state 1, it opens MessageActivity with the
     * notification's own name, phone and id. Otherwise it shows home when the back stack is empty.
     */
    private void checkContactList(final String phone, final String name, final String userId) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("phone", phone);
            obj.put("name", name);
            // A new array each time, so this request carries only the notification's contact.
            phoneArray = new JSONArray();
            phoneArray.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        matchedContacts.clear();
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/checkcontactlist",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String ressult) {
                        progressDialog.dismiss();
                        try {
                            Log.e("Response ", "Response   " + ressult);
                            contactResponse = new JSONObject(ressult);
                            contactResult = contactResponse.getString("result");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The empty string makes the "found" test below fail instead of
                            // throwing on null.
                            contactResult = "";
                        }
                        if (contactResult.contains("found")) {
                            try {
                                finalContacts = contactResponse.getJSONArray("finalContact");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                // An empty finalContact or data array throws JSONException here,
                                // which is caught, so no contact is added and no screen changes.
                                JSONObject foundContact = finalContacts.getJSONObject(0);
                                // A missing isallow key defaults to 0.
                                int isallow = foundContact.optInt("isallow", 0);
                                JSONObject contactData = foundContact.getJSONArray("data").getJSONObject(0);
                                matchedName = foundContact.getString("name");
                                matchedPhone = contactData.getString("phone");
                                matchedId = contactData.getString("_id");
                                // The user's own id is never added, so a notification about
                                // oneself never opens a chat.
                                if (!matchedId.equals(PrefsManager.getInstance(activity).getId())) {
                                    matchedContacts.add(new Contact(matchedName, matchedPhone, matchedId, isallow));
                                }
                                if (matchedContacts.size() > 0 && matchedContacts.get(0).getState() == 1) {
                                    Intent intent = new Intent(MainActivity.this, MessageActivity.class);
                                    intent.putExtra("UserName", name);
                                    intent.putExtra("UserPhone", phone);
                                    intent.putExtra("UserId", userId);
                                    // The notificationid extra is put as an int here.
                                    intent.putExtra("notificationid", 0);
                                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MessageActivity
                                    // in the task and clears the activities above it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                                    showHomeFragment();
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
                        progressDialog.dismiss();
                        showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        // Unlike the success path, an error always pushes a new HomeFragment,
                        // whatever the back stack holds.
                        showHomeFragment();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phoneArray", phoneArray.toString());
                // The stored phone of the logged-in user identifies whose contact list the check
                // runs against.
                params.put("userphone", PrefsManager.getInstance(activity).getPhone());
                return params;
            }

        };

        strReq.setTag("checkcontactlist");
        // The arguments are a 0 ms initial timeout, one retry and a 1.0 backoff multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));
        // Cancelling by tag before enqueueing drops any earlier check still in the queue, so only
        // the newest response is handled.
        RequestManager.getInstance(this).getRequestQueue().cancelAll("checkcontactlist");
        RequestManager.getInstance(this).addToRequestQueue(strReq);

    }


    /**
     * Clears the logged-in flag before finishing and opens the login/signup screen with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void logout() {
        PrefsManager.getInstance(activity).setLoggedIn(false);
        finish();
        Intent intent = new Intent(this, activity_login_signup.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Each call adds a new HomeFragment to the back stack, so the stack count grows by one;
     * onBackPressed detects home by fragment type, not by stack depth.
     */
    private void showHomeFragment() {
        HomeFragment homeFragment = new HomeFragment();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, homeFragment).addToBackStack(null);
        // Plain commit, so this throws if it runs after onSaveInstanceState.
        fragmentTransaction.commit();
    }

    /**
     * Posts the user's phone and reads "miles" as an int and "countrycode" as a string. Both are
     * saved to preferences as strings and countryCode is also set on the field. A missing or
     * non-numeric miles value throws before anything is saved.
     */
    public void fetchCountryCode(final Context context) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/fetch-country-code",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String mresult) {
                        Log.d("111111", mresult);

                        if (this != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(mresult);
                                miles = jsonObject.getInt("miles");
                                countryCode = jsonObject.getString("countrycode");
                                Log.d("miles", "" + miles);
                                String milesText = String.valueOf(miles);
                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("miles", milesText);
                                editor.putString("countrycode", countryCode);

                                // apply writes asynchronously; the in-memory preferences already
                                // show the values once this returns.
                                editor.apply();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (this != null) {
                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", PrefsManager.getInstance(getApplicationContext()).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(getApplicationContext()).getPhone());
                return params;
            }

        };

        // The same tag is used by fetchCountryCodeAndSyncContacts, so whichever of the two runs
        // later cancels a pending request from the other.
        strReq.setTag("creategroup/fetch-country-code");
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(strReq);


    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean onNavigationItemSelected(MenuItem item) {

        // Refreshed on each selection because the other methods also reuse this field.
        fragmentManager = getSupportFragmentManager();


        int id = item.getItemId();

        if (id == R.id.nav_contact) {

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new ContactListFragment2()).addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();

        } else if (id == R.id.nav_group) {

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new GroupListFragment2()).addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();

        } else if (id == R.id.nav_settings) {

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new SettingsFragment()).addToBackStack(null);
            fragmentTransaction.commit();

        } else if (id == R.id.copyright) {
            // Returns early so the shared closeDrawer call at the end does not undo the open.
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        } else if (id == R.id.nav_share_location) {
            Intent m;
            LocationManager locAdmin = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Uses the last fix cached by the best enabled provider; no new location request is
            // made, so a device with no cached fix takes the toast branch.
            lastLocation = locAdmin.getLastKnownLocation(String.valueOf(locAdmin.getBestProvider(criteria, true)));

            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();
                Log.d("lat22222", "" + lat);
                Log.d("lon2222", "" + lon);
                // The shared text is a map query of the form q=latitude,longitude built from the
                // cached fix.
                final String latLongString = "http://maps.google.com/?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                final TextView tv = new TextView(this);
                tv.setText("Here is my location");
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tv.setText("http://maps.google.com/?q=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());

                    }
                });
                m = new Intent(Intent.ACTION_SEND);
                m.setType("text/plain");
                m.putExtra(Intent.EXTRA_TEXT, "Here is my location" + "\n" + latLongString + "\n"
                        + "Location is shared via Renvodor." + "\n"
                        + "https://play.google.com/store/apps/details?id=com.renvodor.renvodor&hl=en");
                // Wrapping in a chooser makes the system show the app picker every time instead of
                // using a default app.
                m = Intent.createChooser(m, "Share via");
                startActivity(m);
            } else {
                Toast.makeText(activity, "There seems to be a problem with your Location Services, Please check..", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_find_places) {
            Intent intent = new Intent(this, NearByPlacesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_notifications) {

            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_container, new NotificationAlertFragment()).addToBackStack(null);
            fragmentTransaction.commit();


        } else if (id == R.id.nav_logout) {
            // logout finishes the activity; the drawer lookup below still runs against the
            // finishing activity.
            logout();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Posts to the same endpoint as fetchCountryCode but only keeps countrycode. It then calls
     * syncContacts from the success callback, so the sync starts only once countryCode is set.
     * Volley delivers that callback on the main thread, so the contact scan runs there.
     */
    public void fetchCountryCodeAndSyncContacts(final Context context) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/creategroup/fetch-country-code",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String mresult) {
                        Log.d("111111", mresult);
                        if (this != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(mresult);
                                countryCode = jsonObject.getString("countrycode");
                                Log.d("countrycode", countryCode);
                                syncContacts();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Uses the passed context to reach PrefsManager for the user's phone.
                params.put("phone", PrefsManager.getInstance(context).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(context).getPhone());
                return params;
            }

        };

        strReq.setTag("creategroup/fetch-country-code");
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));
        RequestManager.getInstance(context).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(context).addToRequestQueue(strReq);

    }

    /**
     * Reads every phone row from the device contacts and normalizes each number to international
     * form. Rows that fail the country prefix, length or libphonenumber checks are dropped. Valid,
     * unseen numbers with a display name are appended to phoneArray as {phone, name}. The cursor
     * is closed and uploadContacts is called. countryCode must be non-null before this runs.
     */
    public void syncContacts() {
        Log.d("StartArray1", "Percheck1_main");
        String callingCode;
        String nationalNumber;
        int count = 0;
        // Querying Phone.CONTENT_URI gives one row per phone number, so a contact with two numbers
        // is seen twice with the same name.
        contactCursor = getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        Log.d("cursor_count", "" + contactCursor.getCount());
        int phoneIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // Phone rows expose the contact's DISPLAY_NAME column, so the name can be read without a
        // second query.
        int name_index = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        while (contactCursor.moveToNext()) {
            count++;
            contactName = contactCursor.getString(name_index);
            phone = contactCursor.getString(phoneIndex);
            // Removes whitespace, hyphens, parentheses and dots; for example "+1 (555) 010-9999"
            // becomes "+15550109999".
            normalizedPhone = phone.replaceAll("[\\s\\-()\\.]", "");
            // Only "+91" and "+1" get prefix handling; numbers for any other country code go
            // straight to the length loop.
            if (countryCode.equals("+91")) {

                // Numbers with these prefixes are emptied so they fail the later checks.
                if ((normalizedPhone.startsWith(AppHelper.tollFreePrefix)) || (normalizedPhone.startsWith(AppHelper.tollFreePrefixAlt)) || (normalizedPhone.startsWith("000"))) {
                    normalizedPhone = "";
                } else if ((normalizedPhone.startsWith(AppHelper.intlAccessCodeShort))) {
                    // Replaces the first two characters with "+", turning an international dialing
                    // prefix into E.164 form.
                    normalizedPhone = "+" + normalizedPhone.substring(2);
                }

            } else if (countryCode.equals("+1")) {
                if ((normalizedPhone.startsWith(AppHelper.tollFreePrefixDefault)) || (normalizedPhone.startsWith("00"))) {
                    normalizedPhone = "";
                } else if ((normalizedPhone.startsWith(AppHelper.intlAccessCode))) {
                    // Same as above, but drops three characters for the +1 prefix.
                    normalizedPhone = "+" + normalizedPhone.substring(3);
                }

            }

            // Strip leading zeros, then keep stripping leading ones while the number is still too long
            boolean stringValidated = false;
            // Runs only while the number is longer than AppHelper.nationalNumberLength. "^0+(?!$)"
            // removes all leading zeros but keeps a lone "0", for example "0012…" becomes "12…".
            // Stripping ones sets the flag false so the loop checks again. A number starting with
            // "+" is never changed here.
            while (!stringValidated) {
                stringValidated = true;
                if (normalizedPhone.length() > AppHelper.nationalNumberLength) {

                    if (normalizedPhone.startsWith("0")) {
                        normalizedPhone = normalizedPhone.replaceFirst("^0+(?!$)", "");
                    }

                    if (normalizedPhone.startsWith("1")) {
                        normalizedPhone = normalizedPhone.replaceFirst("^1+(?!$)", "");
                        stringValidated = false;
                    }

                }
            }
            // Numbers that did not come in international form get the account's country code
            // prepended.
            if (!normalizedPhone.startsWith("+")) {
                normalizedPhone = countryCode + normalizedPhone;
            }

            // Skips the first character, which is the "+" at this point, and requires every
            // remaining character to be a digit.
            if (normalizedPhone.substring(1).matches(("[0-9]+"))) {
                validPhone = normalizedPhone;
            } else {
                validPhone = "";
            }

            // Keeps only lengths from nationalNumberLength + 2 up to maxPhoneDigits + 1 inclusive,
            // counting the "+".
            if ((validPhone.length() > (AppHelper.maxPhoneDigits + 1)) || (validPhone.length() < (AppHelper.nationalNumberLength + 2))) {
                validPhone = "";
            }
            if (validPhone != "") {

                Log.d("phone", validPhone);
                // Passing an empty region works because the number starts with "+"; libphonenumber
                // then reads the country code from the number itself.
                final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    final int countryCodeInt = phoneNumberUtil.parse(validPhone, "").getCountryCode();

                    callingCode = Integer.toString(countryCodeInt);

                    // Skips the "+" and the calling code digits; for "+15550109999" the calling
                    // code is "1" and the national number is "5550109999".
                    nationalNumber = validPhone.substring(callingCode.length() + 1);

                    // The national part must have exactly AppHelper.nationalNumberLength digits
                    // and must not start with 0 or 1.
                    if ((nationalNumber.length() != AppHelper.nationalNumberLength) || (nationalNumber.startsWith("0")) || (nationalNumber.startsWith("1"))) {
                        validPhone = "";
                    }

                    // For calling code 91, national numbers starting with any of the six AppHelper
                    // option prefixes are also rejected.
                    if (callingCode.equals("91") && ((nationalNumber.startsWith(AppHelper.option1)) || (nationalNumber.startsWith(AppHelper.option2)) || (nationalNumber.startsWith(AppHelper.option3)) || (nationalNumber.startsWith(AppHelper.option4)) || (nationalNumber.startsWith(AppHelper.option5)) || (nationalNumber.startsWith(AppHelper.option6)))) {
                        validPhone = "";
                    }
                    if (callingCode.equals("1") && ((nationalNumber.startsWith(AppHelper.option1Alt)))) {
                        validPhone = "";
                    }

                } catch (NumberParseException e) {
                    e.printStackTrace();
                }

            }
            // phoneList keeps numbers already added during this activity's lifetime, so a number
            // shared by several contacts is sent once, under the first name seen.
            if (validPhone != null && validPhone != "" && contactName != null && !phoneList.contains(validPhone)) {
                phoneList.add(validPhone);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("phone", validPhone);
                    obj.put("name", contactName);
                    Log.d("phone", validPhone);
                    Log.d("name", contactName);
                    phoneArray.put(obj);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        Log.d("contacts_processed", "" + count);
        // Closed before the upload is queued, so the cursor is released whether or not the request
        // succeeds.
        contactCursor.close();
        Log.d("endArray1", "Percheck1_main");
        uploadContacts();
    }

    /**
     * Posts the accumulated phoneArray with the user's phone to the contact-check endpoint. On a
     * "found" result it saves the finalContact array, the sent phoneArray and a "dontrunfull"
     * marker of "1" in preferences for later screens. Error responses are ignored.
     */
    public void uploadContacts() {
        Log.d("startcheckphone", "Percheck2_main");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/checkcontactlist",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String reply) {
                        Log.d("ddkdkdslsdldsd", reply);
                        try {
                            contactCheckResponse = new JSONObject(reply);
                            // On a parse failure the result is set to "" so the "found" test below
                            // is simply false.
                            result = contactCheckResponse.getString("result");
                            Log.d("result", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = "";
                        }
                        if (result.contains("found")) {
                            Log.d("123", "456");
                            try {
                                finalContacts = contactCheckResponse.getJSONArray("finalContact");
                                Log.d("finalContact", "" + String.valueOf(finalContacts));
                                Log.d("Endcheckphone", "Percheck2_main");
                                String dontRunFull = String.valueOf(1);
                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("finalContact", finalContacts.toString());
                                editor.putString("phoneArray", phoneArray.toString());
                                editor.putString("dontrunfull", dontRunFull);

                                editor.apply();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("phoneArray", phoneArray.toString());
                // session is the PrefsManager created in onCreate, so this must not run before
                // onCreate.
                params.put("userphone", session.getPhone());

                Log.d("phoneArray", phoneArray.toString());
                Log.d("userphone", session.getPhone());
                return params;
            }

        };

        // Tagged with the activity tag, so a new upload cancels any still-pending earlier upload.
        strReq.setTag(tag);
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));
        RequestManager.getInstance(getApplicationContext()).getRequestQueue().cancelAll(tag);
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(strReq);

    }

    /**
     * Hides the soft keyboard that belongs to the given view's window; flag 0 applies no extra
     * hide conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows progress, posts the user's phone and expects a bare JSON array of {name, mobile}.
     * panicContacts is cleared when the response arrives and refilled in order. A missing field
     * becomes an empty string through optString. A parse error stops the loop and leaves the
     * entries added so far.
     */
    public void fetchPanicContacts() {
        showProgress(true);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/login/get-panic-contacts",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String jsonStr) {
                        panicContacts.clear();
                        showProgress(false);
                        Log.d("ksdhfsjkdhsfdjl", jsonStr);
                        try {
                            JSONArray jsonArray = new JSONArray(jsonStr);
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                Log.d("iiii", "" + i);
                                PanicContact panicContact = new PanicContact();
                                Log.d("panicarraylist", "" + panicContacts);
                                panicContact.setName(jsonObject.optString("name"));
                                panicContact.setMobile(jsonObject.optString("mobile"));
                                panicContacts.add(panicContact);
                            }

                        } catch (JSONException ignored) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", PrefsManager.getInstance(activity).getPhone());
                Log.d("phone123456", PrefsManager.getInstance(activity).getPhone());
                return params;
            }

        };

        RequestManager.getInstance(this).addToRequestQueue(strReq);
    }

    /**
     * Filled only by fetchPanicContacts; callers see the list replaced each time a response
     * arrives.
     */
    ArrayList<PanicContact> panicContacts = new ArrayList<>();

    /**
     * True for 2000 ms after the first back press on home; a second press in that window finishes
     * the activity.
     */
    boolean exitArmed = false;
    /**
     * Normalized numbers already placed in phoneArray, used by syncContacts to skip duplicates.
     */
    ArrayList<String> phoneList = new ArrayList<String>();

    /**
     * An open drawer is closed first. On HomeFragment the first press arms exit and shows a toast,
     * and a second press within 2000 ms finishes the activity. On any other fragment the back
     * stack is popped when it holds more than one entry; otherwise the activity finishes. For
     * example, Home then Settings gives two entries, so back returns to Home.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment) {
                if (exitArmed) {
                    finish();
                } else {
                    exitArmed = true;
                    Toast.makeText(MainActivity.this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // The delayed reset runs on the main thread's Handler, so it cannot race with
                    // the next back press.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            exitArmed = false;
                        }
                    }, 2000);

                }
            } else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
            }

        }


    }


    /**
     * Builds the UI and, when logged in, arms the alarm. It loads panic contacts and either
     * fetches the country code or, if the contact-changed flag is set, fetches it and syncs
     * contacts. Finally it routes the launch intent. progressDialog and session are created before
     * any request so the callbacks can use them. logout only finishes the activity, so the rest of
     * the setup still runs when not logged in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        appContext = this;
        this.activity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Registering the toggle as the drawer listener keeps the toolbar icon in step with the
        // drawer state.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        session = new PrefsManager(appContext);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
        // The flag is stored as the string "true" or "false" under this key, with "false" as the
        // default.
        String contactChanged = sharedPreferences.getString("contact_chaged", "false");

        progressDialog = new ProgressDialog(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (!PrefsManager.getInstance(activity).isLoggedIn()) {
            logout();
        } else {
            alarmReceiver = new AlarmManagerBroadcastReceiver();
            alarmReceiver.setAlarm(this);
        }
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setItemIconTintList(null);
        try {

            packageInfo = this.getPackageManager()

                    .getPackageInfo(this.getPackageName(), 0);

            versionName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName = packageInfo.versionName;
        Log.d("versioncode", versionName);

        View headerLayout = navigationView.getHeaderView(0);
        TextView nameView = (TextView) headerLayout.findViewById(R.id.tv_user);
        TextView phoneView = (TextView) headerLayout.findViewById(R.id.tv_phone);
        profileImage = (CircleImageView) headerLayout.findViewById(R.id.img_self);
        TextView textView = (TextView) headerLayout.findViewById(R.id.text_view1);
        textView.setText("(Ver:" + versionName + ")");
        LinearLayout headerView = (LinearLayout) headerLayout.findViewById(R.id.lay_nav_header);
        nameView.setText("Hi, " + PrefsManager.getInstance(activity).getUsername());
        contactObserver = new ContactObserver();
        // Watches phone rows and their descendants; onResume replaces this observer with a new
        // one.
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
        phoneView.setText(PrefsManager.getInstance(activity).getPhone());
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is read once here and reused for every online check in onCreate.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Runs on every creation regardless of connectivity; a failure only hides the progress
        // indicator.
        fetchPanicContacts();
        // Boolean.valueOf is true only for "true", ignoring case; any other stored text counts as
        // unchanged.
        boolean contactsChanged = Boolean.valueOf(contactChanged);

        if (!contactsChanged) {
            if (networkInfo != null && networkInfo.isConnected()) {
                fetchCountryCode(appContext);
            } else {
                Toast.makeText(this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        } else if (contactsChanged) {
            if (networkInfo != null && networkInfo.isConnected()) {
                fetchCountryCodeAndSyncContacts(appContext);
            } else {
                Toast.makeText(this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }

            Log.d("sjdldfshsdfjlsd", "shfjdhjlhsfd");
            // The flag is reset right after the sync is queued, before its result is known, so a
            // failed sync is not retried on the next launch.
            String contactChanged1 = String.valueOf(false);
            SharedPreferences sharedPreferences1 = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
            SharedPreferences.Editor changes = sharedPreferences1.edit();
            changes.putString("contact_chaged", contactChanged1);
            changes.apply();

        }

        navigationView.setNavigationItemSelectedListener(this);
        String dp = "/images/";
        final String jpg = "-self-profile-image.jpg";
        // Builds the avatar address from the server base, an images path and the user's id with a
        // fixed file suffix.
        final String url = urlHelper.getBaseUrl() + dp + PrefsManager.getInstance(activity).getId() + jpg;
        AppHelper.loadImage(this, profileImage, url);
        // Tapping the header finishes this activity and starts a new MainActivity, which reruns
        // the whole onCreate.
        headerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // Group extras take priority over user extras. A notificationid extra of "2" goes through
        // the server membership check, and anything else opens the group chat directly.
        if (getIntent().hasExtra("admin_of_group") && (getIntent().hasExtra("groupid"))) {
            Log.d("devlog", "coming2");

            // getStringExtra returns null for a non-string extra, so this test expects
            // notificationid to be a String.
            if (getIntent().hasExtra("notificationid") && getIntent().getStringExtra("notificationid").equals("2")) {
                Log.d("devlog", "coming3");
                final String nadmin_of_group = getIntent().getStringExtra("admin_of_group");
                final String ngroupId = getIntent().getStringExtra("groupid");
                if (networkInfo != null && networkInfo.isConnected()) {
                    fetchGroupDetail(ngroupId, nadmin_of_group);
                } else {
                    Toast.makeText(this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }

                // Stops onCreate here; the group chat or home screen is shown later from
                // fetchGroupDetail's callback.
                return;

            } else if ((getIntent().hasExtra("admin_of_group")) && (getIntent().hasExtra("groupid"))) {
                Log.d("devlog", "coming4");
                final String nadmin_of_group = getIntent().getStringExtra("admin_of_group");
                final String ngroupId = getIntent().getStringExtra("groupid");
                Bundle data = new Bundle();
                data.putString("admin_of_group", nadmin_of_group);
                data.putString("groupId", ngroupId);
                GroupChatFragment groupChatFragment = new GroupChatFragment();
                groupChatFragment.setArguments(data);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, groupChatFragment).addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else if ((getIntent().hasExtra("UserName")) && (getIntent().hasExtra("UserPhone")) && (getIntent().hasExtra("UserId"))) {
            Log.d("devlog", "coming");
            // notificationid "0" means the contact is checked on the server first. Any other value
            // forwards the user straight to MessageActivity below, and no fragment is added.
            if (getIntent().hasExtra("notificationid") && getIntent().getStringExtra("notificationid").equals("0")) {
                if (getIntent().getStringExtra("notificationid").equals("0")) {
                    String notifyUserName = getIntent().getStringExtra("UserName");
                    String notifyUserPhone = getIntent().getStringExtra("UserPhone");
                    String notifyUserId = getIntent().getStringExtra("UserId");
                    chatId = getIntent().getStringExtra("chatid");

                    checkContactList(notifyUserPhone, notifyUserName, notifyUserId);
                }
            } else if ((getIntent().hasExtra("UserName")) && (getIntent().hasExtra("UserPhone")) && (getIntent().hasExtra("UserId"))) {
                String notifyUserName = getIntent().getStringExtra("UserName");
                String notifyUserPhone = getIntent().getStringExtra("UserPhone");
                String notifyUserId = getIntent().getStringExtra("UserId");
                chatId = getIntent().getStringExtra("chatid");
                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtra("UserName", notifyUserName);
                intent.putExtra("UserPhone", notifyUserPhone);
                intent.putExtra("UserId", notifyUserId);
                intent.putExtra("chatid", chatId);
                intent.putExtra("notificationid", 0);
                Log.d("UserNamemmmmm", notifyUserName);
                Log.d("UserPhonemmmm", notifyUserPhone);
                Log.d("UserIdmmmm", notifyUserId);
                startActivity(intent);
            }


        } else {
            Log.d("devlog", "coming5");
            showHomeFragment();
            if (getIntent().hasExtra("opennotificationalert")) {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new NotificationAlertFragment()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        }

    }


    /**
     * Forces the menu item at index 1 visible, which depends on the item order in R.menu.main.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.getItem(1).setVisible(true);
        return true;
    }

    /**
     * Handles notifications delivered to an activity that is already running. "2" rechecks group
     * membership and "0" rechecks the contact. Unlike onCreate, this reads notificationid as a
     * string and does not check for the other extras first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.hasExtra("notificationid")) {
            String notify = intent.getStringExtra("notificationid");
            Log.d("devlog", "000000");
            Log.d("devlog", notify);

            if (notify.equals("2")) {
                final String groupId = intent.getStringExtra("groupid");
                final String admin_of_group = intent.getStringExtra("admin_of_group");
                fetchGroupDetail(groupId, admin_of_group);
            } else if (notify.equals("0")) {
                notifyUserName = intent.getStringExtra("UserName");
                notifyUserPhone = intent.getStringExtra("UserPhone");
                notifyUserId = intent.getStringExtra("UserId");
                Log.d("devlog", "123456");
                checkContactList(notifyUserPhone, notifyUserName, notifyUserId);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // When Settings is already showing, no new copy is pushed and the call falls through
            // to super.
            if (!(getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment)) {
                fragmentManager = getSupportFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new SettingsFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            }
        } else if (id == R.id.action_create_group) {
            // The bar is set and then hidden in the same call, so it is never seen during the
            // transaction.
            progressBar.setProgress(5);
            ContactGroupFragment contactGroupFragment = new ContactGroupFragment();
            // Adds the fragment under its simple class name as tag, so it can be found again with
            // findFragmentByTag.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, contactGroupFragment, contactGroupFragment.getClass().
                    getSimpleName()).addToBackStack(null).commit();
            progressBar.setVisibility(View.GONE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the contact list as changed in preferences, at most once per interval.
     */
    public class ContactObserver extends ContentObserver {
        long lastChangeTime = 0L;
        long lastNotifyTime = 0L;
        long notifyIntervalMs = 1000000l;

        public ContactObserver() {
            // With a null handler, onChange is called directly on a binder thread rather than
            // posted to the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);
            // Every change updates lastChangeTime, but only the throttled branch moves
            // lastNotifyTime forward.
            lastChangeTime = System.currentTimeMillis();
            if ((lastChangeTime - lastNotifyTime) > notifyIntervalMs) {
                Log.d("Contactchanged", "fdhffjg");
                String isChanged = String.valueOf(true);
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("Renvodor", privateMode);
                SharedPreferences.Editor changed = sharedPreferences.edit();
                changed.putString("contact_chaged", isChanged);
                changed.apply();
                lastNotifyTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Unregisters the current observer and registers a fresh one, so only one is ever registered.
     * This also resets the throttle, so the first contact change after each resume is recorded.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
        contactObserver = new ContactObserver();
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
    }

    /**
     * Unregisters whichever observer onResume or onCreate registered last, before the parent tears
     * down.
     */
    @Override
    protected void onDestroy() {
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    /**
     * Only this two-argument overload is replaced; the one-argument onSaveInstanceState is
     * inherited unchanged and still saves fragment state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Persistable state is not saved.
    }

}
