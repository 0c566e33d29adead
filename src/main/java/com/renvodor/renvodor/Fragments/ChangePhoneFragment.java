/*
 * Replaces the stored phone number after verifying it with a one-time code sent by SMS.
 * onCreateView asks the server for the country code linked to the current phone and puts it in the
 * country code field, which the picker dialog can also set. Requesting an OTP validates the
 * number, makes a six-digit code locally and sends it through an SMS URL from SmsHelper. The otp,
 * phone and countryCode fields written at that point are what later checks and the change request
 * use. Typing a matching code, or pressing submit, posts the change, and a result containing
 * "updated" saves the phone in PrefsManager and leaves.
 */
package com.renvodor.renvodor.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.renvodor.renvodor.adapter.CountryCodeAdapter;
import com.renvodor.renvodor.model.Country;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneFragment extends BaseFragment {

    ImageView backButton;
    EditText phoneField,otpField;
    TextView cancelView, requestOtpView, submitView;

    SmsHelper api = new SmsHelper();
    String result;

    ConnectivityManager cm;
    NetworkInfo activeNetwork;
    ArrayList<Country> countries = new ArrayList<>();
    Context context;
    ProgressBar progressBar;
    /**
     * otp is null until the first request, and phone and countryCode are overwritten by
     * requestOtp, so the change request always sends the number the code went to.
     */
    String otp,otpUrl, phone,countryCode,fullNumber;
    Country countryModel;
    private EditText countryCodeField;
    private CountryCodeAdapter countryAdapter;
    /**
     * Last country code returned by fetchCountryCode; it is copied into both the field and
     * countryCode.
     */
    String fetchedCountryCode;

    @Override
    public void onStart() {
        Log.d("TAGSTART","onStart");
        super.onStart();
    }

    /**
     * Lets the user skip the submit button: the change is posted as soon as the field holds
     * exactly the six generated characters.
     */
    TextWatcher otpWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String otpTyped = ""+s;
            // Before any OTP is requested, otp is null and equalsIgnoreCase(null) is false, so
            // typing cannot trigger a request. Any text longer than six characters also fails the
            // length test, while deleting and retyping the last digit submits again.
            if(otpTyped.length()==6 && otpTyped.equalsIgnoreCase(otp)){
                AppHelper.hideKeyboard(getActivity());
                submitPhoneChange();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Called from both the OTP watcher and the submit button; it relies on requestOtp having set
     * phone and countryCode first.
     */
    private void submitPhoneChange(){
        String changePhoneUrl = api.getBaseUrl()+"/login/change-phone";
        StringRequest postRequest = new StringRequest(Request.Method.POST, changePhoneUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("usernemgd",response);
                // Stops when the fragment is detached, since the toast, PrefsManager and goBack
                // all need the host activity.
                if(getActivity() == null || !isAdded()){
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    result = jsonObject.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
                    return;
                }
                // A result containing "updated" is the only success signal; the stored phone then
                // becomes the number captured by requestOtp, without the country code.
                if(result.contains("updated")){
                    showMessage(AppHelper.phoneUpdatedMessage);
                    PrefsManager.getInstance(getActivity()).setPhone(phone);
                    goBack();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
            }
        }){
            // phone and countryCode here are the values captured by requestOtp, while the logged
            // field text is read live and may differ if the field was edited since.
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("phone",phone);
                params.put("userId", PrefsManager.getInstance(getActivity()).getId());
                params.put("countrycode",""+countryCode);
                Log.d("countrycode",countryCode);
                Log.d("userId", PrefsManager.getInstance(getActivity()).getId());
                Log.d("phone", phoneField.getText().toString().trim());
                return params;
            }
        };
        // Allows 30 seconds and no retry, so each call sends the change request once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * The otp argument is the code just made by generateOtp; the same value stays in the otp field
     * for the checks in the watcher and onClick.
     */
    private void requestOtp(String otp){
        // Reading both fields here fixes what the later change request sends; the country code in
        // the field at this moment replaces any value set by fetchCountryCode or the picker.
        phone = phoneField.getText().toString().trim();
        countryCode = countryCodeField.getText().toString().trim();
        // +91 numbers use the primary SMS URL, others the alternate one with the full number
        if(countryCode.equals("+91")){
            otpUrl = api.buildSmsUrl(phone, otp);

        }else{
            // substring(1) drops the leading character of the code, so "+44" and "12345" give
            // "4412345".
            fullNumber = countryCode.substring(1)+phone;
            otpUrl = api.buildAlternateSmsUrl(fullNumber,otp);

        }
        final StringRequest request = new StringRequest(Request.Method.POST, otpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("otpsent",response);
                if(getActivity() == null || !isAdded()){
                    return;
                }

                // Success is judged by substring in either letter case, and only such a reply
                // hides the progress bar and reports the code as sent.
                if(response.contains("success") || response.contains("Success")){
                    progressBar.setVisibility(View.GONE);
                    showMessage("OTP sent");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                // On failure the bar is hidden, but otp keeps the new code even though it may not
                // have been delivered.
                progressBar.setVisibility(View.GONE);
                showMessage("Check your internet connection and try again.");
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    // six digits taken from a random int
    private String generateOtp(){
        // nextInt(9000000) gives 0 to 8999999, so the sum is always a seven-digit number from
        // 1000000 to 9999999. Dropping the first digit leaves six, which may start with zero; for
        // example, 1034567 becomes "034567".
        String generated = String.valueOf(1000000 + new SecureRandom().nextInt(9000000));
        return generated.substring(1,7);
    }

    private void showCountryPicker() {
        // The list is re-read and re-sorted every time the picker opens.
        final ArrayList<Country> countryList = AppHelper
                .readCountryCodes(getActivity());

        // Sorted by name with String.compareTo, so the order is case-sensitive and follows
        // character codes.
        Collections.sort(countryList, new Comparator<Country>() {
            public int compare(Country first, Country second) {
                return first.getName().compareTo(second.getName());
            }
        });

        countryAdapter = new CountryCodeAdapter(getActivity(), countryList);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.country_code_layout);
        ListView listView = (ListView) dialog
                .findViewById(R.id.listView_country_code);

        final SearchView searchView = (SearchView) dialog
                .findViewById(R.id.search_view);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);

        listView.setAdapter(countryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,

                                    int position, long id) {

                // The field takes the code for the tapped row from the adapter, and requestOtp
                // later reads it back from there.
                countryCodeField.setText(countryAdapter.getCode(position));
                if (position < countryAdapter.getCount()) {
                    // The dial code comes from the sorted countryList at the tapped position;
                    // because requestOtp rereads the field, the field text is what is finally
                    // sent.
                    countryCode =
                            countryList.get(position).getDialCode();
                    Log.d("pdkdl", countryCode);
                }
                dialog.dismiss();

            }
        });
        // Keeps the search box expanded so it can be typed into at once.
        searchView.setIconifiedByDefault(false);
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Both typing and submitting narrow the list; returning false leaves the
                        // SearchView's default handling in place.
                        countryAdapter.filter(newText);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        countryAdapter.filter(newText);
                        return false;
                    }
                });
        ImageView closeButton = (ImageView) searchView
                .findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchView.setQuery("", false);

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * The server answers with the country code it has for the phone stored in PrefsManager. A good
     * reply fills both the field and countryCode, while a bad reply is only printed.
     */
    public void  fetchCountryCode(Context context){
        String countryCodeUrl = api.getBaseUrl() + "/creategroup/fetch-country-code";
        StringRequest postRequest = new StringRequest(Request.Method.POST, countryCodeUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("111111",response);
                if(getActivity() == null || !isAdded()){
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    fetchedCountryCode = jsonObject.getString("countrycode");
                    countryCodeField.setText(fetchedCountryCode);
                    countryCode = fetchedCountryCode;
                    Log.d("countrycode",fetchedCountryCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("phone", PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());
                return  params;
            }
        };
        // Tagging and cancelling first keeps at most one of these lookups queued, so a newer
        // lookup replaces an older pending one.
        postRequest.setTag("creategroup/fetch-country-code");
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Unlike the isConnected checks on the other screens, a network that is still connecting
        // counts as available here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
                AppHelper.hideKeyboard(getActivity());
                goBack();
                break;
            case R.id.tv_cancel:
                goBack();
                break;
            case R.id.tv_submit:
                // The trimmed input is compared ignoring case; with no OTP requested yet, otp is
                // null and this always reports an invalid code.
                if(otpField.getText().toString().trim().equalsIgnoreCase(otp)){
                    if(!isNetworkAvailable()){
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                        return;
                    }
                    submitPhoneChange();
                }else{
                    showMessage("Invalid Otp.");
                }
                break;
            case R.id.tv_request_otp:
                // Checks run in order: empty, isValidPhone, same as the stored phone, then a
                // non-empty country code; the first failure stops the request.
                if (phoneField.getText().toString().trim().matches("")) {
                    phoneField.setError("phone can't be empty");
                    phoneField.requestFocus();
                }
                else if (!isValidPhone(phoneField.getText().toString().trim())) {
                    // When the number fails a check, the request button is made visible again so
                    // another attempt can be made.
                    requestOtpView.setVisibility(View.VISIBLE);
                    phoneField.setError("Enter correct phone");
                    phoneField.requestFocus();
                }  else if (phoneField.getText().toString().trim().matches(PrefsManager.getInstance(getActivity()).getPhone())) {
                    requestOtpView.setVisibility(View.VISIBLE);
                    phoneField.setError("Enter different phone number or press cancel");
                    phoneField.requestFocus();
                } else {
                    if(!countryCodeField.getText().toString().trim().matches("")){
                        progressBar.setVisibility(View.VISIBLE);
                        // A fresh code replaces the previous one on every request, so only the
                        // latest SMS can be matched.
                        otp = generateOtp();
                        requestOtp(otp);
                    }else{
                        showMessage("Please Enter Country Code");
                        countryCodeField.requestFocus();
                    }

                }
                break;
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_phone_number,null,false);
        context = getActivity();
        backButton = (ImageView)view.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        otpField = (EditText) view.findViewById(R.id.edit_otp);
        otpField.addTextChangedListener(otpWatcher);
        phoneField = (EditText)view.findViewById(R.id.et_phone);
        // Read before the user types, so phone holds the layout's initial text until requestOtp
        // overwrites it.
        phone = phoneField.getText().toString().trim();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        countryModel = new Country();
        phoneField.setSelectAllOnFocus(true);
        phoneField.requestFocus();


        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        requestOtpView = (TextView) view.findViewById(R.id.tv_request_otp);
        submitView = (TextView) view.findViewById(R.id.tv_submit);

        countryCodeField = (EditText) view.findViewById(R.id.edit_country_code);
        // The lookup runs only with a network; without one the field stays empty, and the user
        // must pick or type a code before requesting an OTP.
        if(isNetworkAvailable()){
            fetchCountryCode(context);
        }else{
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }

        // Tapping the country code field opens the picker, so a code can be chosen from the list
        // as well as typed.
        countryCodeField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();

        submitView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        requestOtpView.setOnClickListener(this);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        AppHelper.hideKeyboard(getActivity());
        return view;
    }
}
