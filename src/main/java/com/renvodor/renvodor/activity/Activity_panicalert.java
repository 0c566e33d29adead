package com.renvodor.renvodor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.adapter.InvitationAdapter;
import com.renvodor.renvodor.model.ApiResponse;
import com.renvodor.renvodor.model.Contact;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Activity_panicalert extends BaseActivity {
    ConnectivityManager connectivityManager;
    NetworkInfo activeNetworkInfo;

    JSONArray phoneArray = new JSONArray();
    ArrayList<String> contactEntries;
    ArrayList<String> phoneNumbers;
    JSONArray finalContacts; // Array of JSON objects
    JSONObject response;
    String result;
    String name;
    String phone;
    String contactId;
    ListView contactList;
    Button sendByOtherButton;

    String dialingCode;
    String rawNumber;
    String normalizedNumber;
    String validNumber;
    String contactName;
    Cursor cursor;
    public static String countryCode;

    SmsHelper helper = new SmsHelper();

    private Activity activity;
    private TextView noResultView;
    public static final ArrayList<Contact> appContacts = new ArrayList<Contact>();

    public ArrayList<Contact> filteredContacts =  new ArrayList<>();
    public ArrayList<Contact> inviteList =  new ArrayList<>();

    InvitationAdapter adapter;
    private EditText searchEdit;
    private Button closeButton;
    private ProgressBar progressBar;
    private Button retryButton;

    int fullRunFlag;
    String prefContacts,prefPhones;
    Context context;
    int prefMode = 0;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            List<Contact> tempList;
            filteredContacts.clear();
            String key = s + "";

            if (key.trim().length() >= 1) {
                closeButton.setVisibility(View.VISIBLE);
                tempList = inviteList;
                for (int i = 0; i < tempList.size(); i++) {
                    String matcher = tempList.get(i).getName().toString();
                    if (key.trim().length() <= matcher.length() && matcher.toLowerCase().contains(key.trim().toLowerCase())) {
                        filteredContacts.add(inviteList.get(i));
                    }
                }

                contactList.invalidate();
                adapter = new InvitationAdapter(activity, filteredContacts);
            } else {
                AppHelper.hideKeyboard(activity);
                closeButton.setVisibility(View.GONE);
                contactList.invalidate();
                adapter = new InvitationAdapter(activity, inviteList);
            }
            contactList.setAdapter(adapter);

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    private void sendPanicContacts(final String contacts) {

        showProgress(true);

        StringRequest request = new StringRequest(Request.Method.POST, helper.getBaseUrl() + "/login/save-panic-contacts",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("nsahjksksd", response);
                        System.out.println("Multiple invite " + response);
                        showProgress(false);
                        Type listType = new TypeToken<ApiResponse>() {
                        }.getType();
                        ApiResponse res = new Gson().fromJson(response, listType);
                        if (res.getCode() == 200||res.getCode()==0) {

                            finish();
                        } else {
                            showMessage(res.getMessage());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        showMessage("Error in sending invites,Please try again.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("paniccontacts", contacts);
                Log.d("paniccontacts", contacts);
                map.put("phone", PrefsManager.getInstance(activity).getPhone());
                map.put("userId", PrefsManager.getInstance(activity).getId());
                return map;
            }
        };

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private String getDialingCode(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            dialingCode = "+" + Integer.toString(phoneUtil.parse(phone, "").getCountryCode());
        } catch (NumberParseException e) {
            e.printStackTrace();
            dialingCode = "";
        }
        return dialingCode;
    }

    public void loadCountryCode(final Context context) {
        {

            showProgress(true);

            StringRequest request = new StringRequest(Request.Method.POST,
                    helper.getBaseUrl() + "/creategroup/fetch-country-code", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showProgress(false);
                    Log.d("111111", response);
                    if (this != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            countryCode = jsonResponse.optString("countrycode", countryCode);
                            Log.d("countrycode",countryCode);
                            readDeviceContacts();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", PrefsManager.getInstance(context).getPhone());
                    Log.d("phonessafsfa",PrefsManager.getInstance(context).getPhone());
                    return params;
                }
            };
            request.setTag("creategroup/fetch-country-code");
            request.setRetryPolicy(new DefaultRetryPolicy(
                   0,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestManager.getInstance(context).getRequestQueue().cancelAll("creategroup/fetch-country-code");
            RequestManager.getInstance(context).addToRequestQueue(request);
        }

    }

    @Override
    public void showProgress(boolean loader) {
        if (loader) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        } else
            progressBar.setVisibility(View.GONE);
    }

    public void loadCountryCodeOrError(final Context context) {


            showProgress(true);

            StringRequest request = new StringRequest(Request.Method.POST,
                    helper.getBaseUrl() + "/creategroup/fetch-country-code", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showProgress(false);
                    Log.d("111111", response);
                    if (this != null) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            countryCode = jsonResponse.optString("countrycode", countryCode);
                            Log.d("countrycode",countryCode);
                            buildInviteList();


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessage("Some Thing Has Gone Wrong! Please Try Again Later");

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", PrefsManager.getInstance(context).getPhone());
                    Log.d("phonessafsfa",PrefsManager.getInstance(context).getPhone());
                    return params;
                }
            };
            request.setTag("creategroup/fetch-country-code");
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestManager.getInstance(context).getRequestQueue().cancelAll("creategroup/fetch-country-code");
            RequestManager.getInstance(context).addToRequestQueue(request);
        }



    public void readDeviceContacts() {

        Log.d("Start Array1", "Percheck1");

        showProgress(true);

        cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        int i = 0;
        Log.d("cursor_count", cursor.getCount() + "");

        while (cursor.moveToNext()) {
            i++;
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));    //Get name of contact from phone book
            rawNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));  //Get phone number

            normalizedNumber = rawNumber.replaceAll("[\\s\\-()\\.]", "");

            if(countryCode.equals("+91")) {
                if ((normalizedNumber.startsWith(AppHelper.tollFreePrefix))
                        || (normalizedNumber.startsWith(AppHelper.tollFreePrefixAlt))
                        || (normalizedNumber.startsWith("000"))) {
                    normalizedNumber = "";

                } else if (normalizedNumber.startsWith(AppHelper.intlAccessCodeShort)) {
                    normalizedNumber = "+" + normalizedNumber.substring(2);

                }
            }
            else if (countryCode.equals("+1")) {
                if ((normalizedNumber.startsWith(AppHelper.tollFreePrefixDefault))
                        || (normalizedNumber.startsWith("00"))) {
                    normalizedNumber = "";

                } else if (normalizedNumber.startsWith(AppHelper.intlAccessCode)) {
                    normalizedNumber = "+" + normalizedNumber.substring(3);

                }
            }
            // strip leading zeros and ones until no leading one remains
            boolean stripAgain = true;
            while ((normalizedNumber.length() > AppHelper.nationalNumberLength) && stripAgain) {
                stripAgain = false;
                if (normalizedNumber.startsWith("0")) {
                    normalizedNumber = normalizedNumber.replaceFirst("^0+(?!$)", "");
                }
                if (normalizedNumber.startsWith("1")) {
                    normalizedNumber = normalizedNumber.replaceFirst("^1+(?!$)", "");
                    stripAgain = true;
                }
            }
            if (!normalizedNumber.startsWith("+")) {
                normalizedNumber = countryCode + normalizedNumber;
            }
            validNumber = normalizedNumber;

            if (!(normalizedNumber.substring(1).matches("[0-9]+"))) {
                validNumber = "";
            }
            if ((validNumber.length() > (AppHelper.maxPhoneDigits + 1)) || (validNumber.length() < (AppHelper.nationalNumberLength + 2))) {
                validNumber = "";
            }

            if (!(validNumber.equals(""))) {
                Log.d("phone", validNumber);
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                try {
                    String callingCode = Integer.toString(phoneUtil.parse(validNumber, "").getCountryCode());
                    String nationalNumber = validNumber.substring(callingCode.length() + 1);
                    if (((nationalNumber.length() != AppHelper.nationalNumberLength) || (nationalNumber.startsWith("0")) || (nationalNumber.startsWith("1")))) {
                        validNumber = "";
                    } else if ((callingCode.equals("91"))) {
                        if ((nationalNumber.startsWith(AppHelper.option1))
                                || (nationalNumber.startsWith(AppHelper.option2))
                                || (nationalNumber.startsWith(AppHelper.option3))
                                || (nationalNumber.startsWith(AppHelper.option4))
                                || (nationalNumber.startsWith(AppHelper.option5))
                                || (nationalNumber.startsWith(AppHelper.option6))) {
                            validNumber = "";
                        }
                    } else if ((callingCode.equals("1"))) {
                        if (nationalNumber.startsWith(AppHelper.option1Alt)) {
                            validNumber = "";
                        }
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }

            if (!validNumber.equals("") && validNumber != null
                    && (contactName != null) && (!contactEntries.contains(contactName + " : " + validNumber))
                    && !phoneNumbers.contains(validNumber)) {

                contactEntries.add(contactName + " : " + validNumber);
                phoneNumbers.add(validNumber);
                try {
                    JSONObject json = new JSONObject();
                    json.put("phone", validNumber);
                    json.put("name", contactName);
                    Log.d("phone", validNumber);
                    Log.d("name", contactName);
                    phoneArray.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("contacts_processed", i + "");
        cursor.close();     //At the end CLOSE cursor
        Log.d("End Array1", "Percheck1");
        checkContactList();

    }

    public void checkContactList() {

        Log.d("Start Array2", "Percheck2");
        Log.d("checkPhone", phoneArray.toString());

        StringRequest request = new StringRequest(Request.Method.POST, helper.getBaseUrl() + "/checkcontactlist", new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                try {
                    response = new JSONObject(resp);
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "";
                }
                if (result.contains("found")) {
                    try {
                        finalContacts = response.getJSONArray("finalContact");
                        String dontRunFullFlag = String.valueOf(1);
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Renvodor", Context.MODE_PRIVATE).edit();
                        editor.putString("finalContact", finalContacts.toString());
                        editor.putString("phoneArray", phoneArray.toString());
                        editor.putString("dontrunfull", dontRunFullFlag);
                        editor.apply();
                        buildInviteList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showProgress(false);
                    retryButton.setVisibility(View.VISIBLE);
                    Toast.makeText(context, "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                retryButton.setVisibility(View.VISIBLE);
                Toast.makeText(context, "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("phoneArray", phoneArray.toString());
                params.put("userphone", PrefsManager.getInstance(activity).getPhone());
                Log.d("phoneArray", phoneArray.toString());
                return params;
            }
        };
        request.setTag("checkcontactlist");
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(activity).getRequestQueue().cancelAll("checkcontactlist");
        RequestManager.getInstance(activity).addToRequestQueue(request);
        Log.d("End Array2", "Percheck2");

    }

    public void buildInviteList() {

        showProgress(true);

        Log.d("Start Array3", "Percheck3");
        Log.d("finalContacts.length", finalContacts.length() + "");
        Log.d("Phone array length", phoneArray.length() + "");
        try {
            for (int i = 0; i < finalContacts.length(); i++) {
                JSONObject jsonbig = finalContacts.getJSONObject(i);
                JSONArray jArr = jsonbig.getJSONArray("data");
                JSONObject json = jArr.getJSONObject(0);
                name = jsonbig.getString("name");
                phone = json.getString("phone");
                contactId = json.getString("_id");

                appContacts.add(new Contact(name, phone, contactId));
            }

            Log.d("Contactlist length/size", appContacts.size() + "");
            for (int contactpos = 0; contactpos < phoneArray.length(); contactpos++) {
                boolean isAdded = false;
                JSONObject json = phoneArray.getJSONObject(contactpos);
                String phone = json.getString("phone");
                dialingCode = getDialingCode(phone);
                phone = phone.replace(dialingCode, "");
                String inviteName = json.getString("name");
                for (int invitepos = 0; invitepos < appContacts.size(); invitepos++) {
                    if (phone.equals(appContacts.get(invitepos).getPhone())) {
                        isAdded = true;
                        break;
                    }
                }
                if (!isAdded) {
                    filteredContacts.add(new Contact(inviteName, json.getString("phone"), ""));
                    inviteList.add(new Contact(inviteName, json.getString("phone"), ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showProgress(false);

        Log.d("before sorting ", "before sorting");
        // sort the list
        Collections.sort(inviteList, new Comparator() {
            public int compareByName(Contact contact, Contact contact1) {
                return contact.getName().toLowerCase().compareTo(contact1.getName().toLowerCase());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Contact) o1, (Contact) o2);
            }
        });

        Collections.sort(filteredContacts, new Comparator() {
            public int compareByName(Contact contact, Contact contact1) {
                return contact.getName().toLowerCase().compareTo(contact1.getName().toLowerCase());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Contact) o1, (Contact) o2);
            }
        });

        Log.d("after sorting ", "after sorting");
        adapter.setContacts(filteredContacts);
        noResultView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        Log.d("End Array3", "Percheck3");
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic);
        context = this;

        activity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contactList = (ListView) findViewById(R.id.list_send_multiple_invitation);

        adapter = new InvitationAdapter(this, new ArrayList<Contact>());
        contactList.setAdapter(adapter);
        noResultView = (TextView) findViewById(R.id.tv_no_result);
        sendByOtherButton = (Button) findViewById(R.id.btnsendbyother);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        retryButton = (Button) findViewById(R.id.btn_retry);
        closeButton = (Button) findViewById(R.id.btn_close);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(searchWatcher);

        contactEntries = new ArrayList<>();
        phoneNumbers = new ArrayList<>();

        sendByOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendPanicContacts(adapter.getSelectedJson());
            }
        });

        Button sendInviteButton = (Button) findViewById(R.id.btn_send_invite);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        appContacts.clear();


        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryButton.setVisibility(View.GONE);
                readDeviceContacts();
                checkContactList();
                appContacts.clear();
            }
        });

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("Renvodor",prefMode);
        countryCode = sharedpreferences.getString("countrycode", "");
        String dontRunFull = sharedpreferences.getString("dontrunfull", "0");
        String refreshFlag = sharedpreferences.getString("refresh", "true");

        try{
            fullRunFlag = Integer.valueOf(dontRunFull);}
        catch (NumberFormatException e){}
        boolean refresh = Boolean.valueOf(refreshFlag);
        if (fullRunFlag == 0 || refresh) {
        //sync contact (New Contact)

            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                loadCountryCode(context);
            } else
                Toast.makeText(this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("Renvodor", Context.MODE_PRIVATE).edit();
            editor.putString("refresh",String.valueOf(false));
            editor.apply();
        }
        else {
        //Build from sharedpreference
            if(fullRunFlag==1||!refresh){
                SharedPreferences pref = getApplicationContext().getSharedPreferences("Renvodor", prefMode);
                prefContacts = pref.getString("finalContact", "");
                try {
                    finalContacts = new JSONArray(prefContacts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                prefPhones = pref.getString("phoneArray", "");
                try {
                    phoneArray = new JSONArray(prefPhones);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("finalContactspref", finalContacts + "");
                Log.d("phoneArraypref", phoneArray + "");

                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    loadCountryCodeOrError(context);

                } else
                    Toast.makeText(this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.toggleSelection(position);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.hideKeyboard(activity);
                searchEdit.setText("");
                closeButton.setVisibility(View.GONE);
                contactList.invalidate();
                adapter = new InvitationAdapter(activity, inviteList);
                contactList.setAdapter(adapter);
            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu;
        // this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.getItem(8).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
