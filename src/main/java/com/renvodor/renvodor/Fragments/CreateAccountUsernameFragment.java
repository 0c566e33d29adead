/*
 * Takes a username, sends a generated six-digit one-time code by SMS to the phone number passed
 * in, and on success moves to the OTP screen. It reads email, phone, user name and country code
 * from its arguments. The dial code chooses which SmsHelper URL builder makes the request URL. On
 * a reply containing "success", the username, phone, email, country code and generated code are
 * passed in a Bundle to CreateAccountOtpFragment. Login and forgot-password links clear the back
 * stack and replace the container.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateAccountUsernameFragment extends BaseFragment {
    EditText usernameField;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    LinearLayout loginLayout, forgotPasswordLayout, nextLayout;
    String email, phone;
    SmsHelper apiConfig = new SmsHelper();
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    ProgressDialog progressDialog;
    private String userName = "", countryCode="";
    /**
     * Kept in a field because the success callback forwards otpCode rather than the code parameter
     * given to requestOtp.
     */
    String otpCode;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account_username, null, false);
        nextLayout=(LinearLayout)view.findViewById(R.id.lay_next);
        loginLayout =(LinearLayout)view.findViewById(R.id.lay_login);
        forgotPasswordLayout =(LinearLayout)view.findViewById(R.id.lay_forgot_password);
        nextLayout.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        forgotPasswordLayout.setOnClickListener(this);
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        fragmentManager = getActivity().getSupportFragmentManager();

        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    activity_login_signup loginActivity = (activity_login_signup) getActivity();
                    loginActivity.hideKeyboard(v);
                    return false;
                }

            });
        }

        // Arguments are required; country_code must be present because requestOtp calls methods on
        // it.
        Bundle bundle = this.getArguments();
        email = bundle.getString("email");
        phone = bundle.getString("phone");
        userName = bundle.getString("user_name");
        countryCode = bundle.getString("country_code");

        usernameField =(EditText)view.findViewById(R.id.et_username);

        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitUsername();
                    return true;
                }
                return false;
            }
        });

        return view;

    }

    private void submitUsername() {
        // Only a completely empty string fails; a username of just spaces passes.
        if(usernameField.getText().toString().matches("")){
            usernameField.setError("Username Cannot be empty!");
            usernameField.requestFocus();
            return;
        }

        otpCode = generateOtp();
        // Connectivity is re-read on each submit, so the check reflects the current network rather
        // than the one seen when the view was built.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            requestOtp(otpCode);
        } else {
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }
    }

    private String generateOtp() {
        // six random digits
        String otp = "";
        SecureRandom random = new SecureRandom();
        // nextInt(1000000) gives 0 to 999999, and %06d zero-pads with US digits, so 42 becomes
        // "000042" and the code is always six characters.
        otp += String.format(Locale.US, "%06d", random.nextInt(1000000));

        return otp;
    }

    private void requestOtp(final String code) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);

        progressDialog.show();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        final String date = dateFormat.format(calendar.getTime());

        // compose the SMS request URL for the phone number and code
        final String url = countryCode.equals("+91") ? apiConfig.buildSmsUrl(phone, code)
                : apiConfig.buildAlternateSmsUrl(countryCode.substring(1) + phone, code);
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        progressDialog.dismiss();
                        logDebug("OTPRESPONSE " + response);
                        // A substring test on the body; any reply without "success" shows a
                        // generic error and stays on this screen.
                        if (response.contains("success")) {
                            showMessage("OTP sent");

                            CreateAccountOtpFragment createAccountOTP = new CreateAccountOtpFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("email", email);
                            // The generated code travels to the OTP screen under the key "code"
                            // alongside the entered details.
                            bundle.putString("code", otpCode);
                            bundle.putString("phone", phone);
                            bundle.putString("username", usernameField.getText().toString());
                            bundle.putString("country_code", countryCode);
                            createAccountOTP.setArguments(bundle);

                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.frame_container_login_signup, createAccountOTP).addToBackStack(null);
                            fragmentTransaction.commit();
                        } else {
                            showMessage("Unknown server error occurred.");
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                progressDialog.dismiss();
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
            }
        });
        // Replaces Volley's default policy with an initial timeout value of 0 and at most one
        // retry, keeping the default backoff multiplier.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);

    }

    @Override
    public void onClick(View v) {
        // Next runs the same path as the keyboard send action; both links make three
        // clearBackStack calls before pushing their fragment.
        switch (v.getId()) {
            case R.id.lay_next:
                submitUsername();
                break;
            case R.id.lay_forgot_password:
                clearBackStack();
                clearBackStack();
                clearBackStack();

                fragmentTransaction = fragmentManager.beginTransaction();

                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_login:
                clearBackStack();
                clearBackStack();
                clearBackStack();

                fragmentTransaction = fragmentManager.beginTransaction();

                // Unlike the phone screen, the login link here pushes a fresh LoginFragment after
                // clearing.
                fragmentTransaction.replace(R.id.frame_container_login_signup, new LoginFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

}
