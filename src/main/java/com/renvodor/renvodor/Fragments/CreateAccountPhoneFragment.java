/*
 * Collects the phone number and country dial code for sign-up, checks the number against the
 * server, and passes it on to the username screen. onCreateView wires the Next button, the
 * keyboard send action, the login and forgot-password links, and the country-code field, which
 * opens a searchable dialog. Submitting needs a non-empty country code and a phone number accepted
 * by the host activity's validatePhone. It then posts the number to the checkPhone endpoint and
 * reacts asynchronously. If the reply is not taken as already registered, email, phone, country
 * code and any user name go in a Bundle to CreateAccountUsernameFragment.
 */
package com.renvodor.renvodor.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;
import com.renvodor.renvodor.adapter.CountryCodeAdapter;
import com.renvodor.renvodor.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountPhoneFragment extends BaseFragment {
    EditText phoneField;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    LinearLayout loginLayout, forgotPasswordLayout;
    /**
     * Both come from this fragment's arguments; userName is forwarded only when non-empty.
     */
    String email,userName;
    SmsHelper apiConfig = new SmsHelper();
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    ProgressDialog progressDialog;
    /**
     * Recreated each time the dialog opens, so its filter state never carries over between
     * openings.
     */
    private CountryCodeAdapter countryCodeAdapter;
    private EditText countryCodeField;
    /**
     * Set only from a dialog selection and only logged here; the code forwarded to the next screen
     * is read from countryCodeField instead.
     */
    String countryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.fragment_create_account_phone, null, false);
        Button next=(Button)view.findViewById(R.id.but_next);
        loginLayout =(LinearLayout)view.findViewById(R.id.lay_login);
        forgotPasswordLayout =(LinearLayout)view.findViewById(R.id.lay_forgot_password);
        next.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        forgotPasswordLayout.setOnClickListener(this);
        phoneField = (EditText) view.findViewById(R.id.et_phone);
        countryCodeField = (EditText) view.findViewById(R.id.edit_country_code);
        fragmentManager = getActivity().getSupportFragmentManager();

        // The arguments are dereferenced without a null check, so the fragment must be created
        // with a Bundle.
        Bundle bundle = this.getArguments();
        email = bundle.getString("email");
        userName = bundle.getString("user_name");
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured once when the view is built, so both the send action and the Next button judge
        // connectivity as of that moment, not at tap time.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (networkInfo != null && networkInfo.isConnected()) {
                        submitPhoneNumber();
                        return true;
                    } else {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return false;
            }
        });

        if (!(view instanceof EditText)) {

            // A touch anywhere on the root hides the keyboard through the host activity; returning
            // false lets the touch continue to its normal handlers.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    activity_login_signup loginActivity = (activity_login_signup) getActivity();
                    loginActivity.hideKeyboard(v);
                    return false;
                }

            });
        }
        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCodeDialog();
            }

        });
        return view;

    }

    private void showCountryCodeDialog() {
        // Read fresh on every opening and sorted in place before the adapter is given the list.
        final ArrayList<Country> countries = AppHelper.readCountryCodes(getActivity());

        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                // String.compareTo is case-sensitive, so a name starting "Zb" sorts before one
                // starting "aa".
                return o1.getName().compareTo(o2.getName());
            }
        });

        countryCodeAdapter = new CountryCodeAdapter(getActivity(), countries);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.country_code_layout);

        //  look up the dialog's list, search field and cancel button
        ListView listView = (ListView) dialog.findViewById(R.id.listView_country_code);
        final SearchView searchView = (SearchView) dialog.findViewById(R.id.search_view);
        Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

        listView.setAdapter(countryCodeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter supplies the displayed code for the tapped row, so the field
                // reflects what the user saw even after filtering.
                countryCodeField.setText(countryCodeAdapter.getCode(position));
                // Guards the lookup so a position past the adapter's current count is never used
                // to index the full list.
                if (position < countryCodeAdapter.getCount()) {
                    countryCode = countries.get(position).getDialCode();
                    Log.d("pdkdl", countryCode);
                }
                dialog.dismiss();
            }
        });

        searchView.setIconifiedByDefault(false);
        // Filtering runs on every keystroke and on submit; returning false keeps SearchView's
        // default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                countryCodeAdapter.filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                countryCodeAdapter.filter(s);
                return false;
            }
        });

        final ImageView searchCloseIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        searchCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onQueryTextChange with an empty string, which re-runs
                // the filter on that empty query.
                searchView.setQuery("", false);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_next:
                if (networkInfo != null && networkInfo.isConnected()) {
                    submitPhoneNumber();
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.lay_forgot_password:
                // The login link performs the same two clearBackStack calls but pushes no new
                // fragment.
                clearBackStack();
                clearBackStack();
                fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_login:
                clearBackStack();
                clearBackStack();
                break;
        }
    }

    public void submitPhoneNumber() {
        // Checked before the phone so a missing dial code is reported first and no request is
        // sent.
        String country = countryCodeField.getText().toString().trim();
        if (TextUtils.isEmpty(country)) {
            showMessage("Please select country code");
            return;
        }
        // The trimmed number is validated, but the request and the Bundle below use the untrimmed
        // text.
        boolean validPhone = ((activity_login_signup) getActivity()).validatePhone(phoneField.getText().toString().trim());
        if (validPhone) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            // Cancelable, so the user can dismiss it while the request is still pending.
            progressDialog.show();

            String checkPhoneUrl = apiConfig.getBaseUrl() + "/signup/checkPhone";

            com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, checkPhoneUrl, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The reply may arrive after the fragment has left its activity; returning
                    // early keeps the callback from touching views or the fragment manager.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    progressDialog.dismiss();
                    // A plain substring test: any body containing "found" keeps the user here with
                    // an error on the phone field.
                    if (response.contains("found")) {
                        phoneField.setError("Phone number already registered!");
                        phoneField.requestFocus();
                    } else {
                        // Re-read at reply time, so an edit made while the request was pending is
                        // what gets forwarded.
                        String country = countryCodeField.getText().toString().trim();
                        CreateAccountUsernameFragment createAccountUsernameFragment = new CreateAccountUsernameFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("email", email);
                        bundle.putString("phone", phoneField.getText().toString());
                        bundle.putString("country_code", country);

                        if (!TextUtils.isEmpty(userName)) {
                            bundle.putString("user_name", userName);
                        }
                        createAccountUsernameFragment.setArguments(bundle);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        // Added to the back stack so Back returns to this phone screen.
                        fragmentTransaction.replace(R.id.frame_container_login_signup, createAccountUsernameFragment).addToBackStack(null);
                        fragmentTransaction.commit();

                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Sent as a form field named "et_phone" in the POST body.
                    params.put("et_phone", phoneField.getText().toString());
                    return params;
                }
            };
            RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);

        } else {
            phoneField.setError("Enter correct phone");
            phoneField.requestFocus();
        }
    }

}
