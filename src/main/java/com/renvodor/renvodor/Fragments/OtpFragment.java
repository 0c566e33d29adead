/*
 * Handles the code-entry step of a phone password reset. Its arguments supply the expected code,
 * the phone and the country code. verifyOtp compares what was typed with the expected code and, on
 * a match, swaps in CreatePasswordFragment with the phone. A 60-second countdown hides the resend
 * link and shows the seconds left. Resending sends the same expected code again through the SMS
 * URL builder picked by the prefix of fullPhone, then restarts the countdown.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;

/**
 * Requires arguments holding "code", "phone" and "countrycode", and a host activity of type
 * activity_login_signup.
 */
public class OtpFragment extends BaseFragment {
    /**
     * expectedOtp is the code received from ForgotPasswordFragment. fullPhone is the country code
     * without its first character followed by the phone, and is used only by resendOtp.
     */
    String expectedOtp, phone,countryCode,fullPhone, otpUrl;
    EditText otpField;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    ProgressDialog progressDialog;
    SmsHelper apiUrls = new SmsHelper();
    TextView resendTextView,timerText;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    LinearLayout loginLayout, forgotPasswordLayout,resendLayout;
    Context context;
    /**
     * Replaced with a new countdown each time the resend link is clicked.
     */
    CountDownTimer resendTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot_password_otp, null, false);
        context=getActivity();

        TextView nextButton = (TextView) view.findViewById(R.id.but_next);
        otpField = (EditText) view.findViewById(R.id.et_otp);
        resendTextView = (TextView) view.findViewById(R.id.tv_resend_otp);
        loginLayout = (LinearLayout) view.findViewById(R.id.lay_login);
        forgotPasswordLayout = (LinearLayout) view.findViewById(R.id.lay_forgot_password);

        // The resend action is wired to resendLayout, not this text view, so disabling the text
        // view does not block resending.
        resendTextView.setEnabled(false);
        resendLayout=(LinearLayout)view.findViewById(R.id.lay_next);
        timerText=(TextView)view.findViewById(R.id.timertext);

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // 60,000 ms total with a tick every 1,000 ms. The seconds shown use integer division, so
        // 42,500 ms left displays as 42.
        resendTimer=new CountDownTimer (60000,1000) {

            public void onTick(long millisUntilFinished) {
                timerText.setText("Wait for "+millisUntilFinished / 1000+" seconds for resending OTP ");
                resendLayout.setVisibility(View.GONE);
            }

            public void onFinish() {
                timerText.setText("");
                resendLayout.setVisibility(View.VISIBLE);
            }

        }.start();

        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    // The code resent is the one this fragment received, not a newly generated
                    // one.
                    resendOtp(expectedOtp);
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
                // The countdown restarts whether or not a request was sent. resendLayout is
                // visible only after the previous countdown's onFinish, so this replaces a
                // finished timer.
                resendTimer=new CountDownTimer (60000,1000) {

                    public void onTick(long millisUntilFinished) {
                        timerText.setText("Wait for "+millisUntilFinished / 1000+" seconds for resending OTP ");
                        resendLayout.setVisibility(View.GONE);
                    }

                    public void onFinish() {
                        timerText.setText("");
                        resendLayout.setVisibility(View.VISIBLE);
                    }

                }.start();
            }
        });

        nextButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        forgotPasswordLayout.setOnClickListener(this);

        fragmentManager = getActivity().getSupportFragmentManager();

        progressDialog = new ProgressDialog(getActivity());

        otpField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        verifyOtp();
                        return true;
                    }
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }
        });

        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    ((activity_login_signup)getActivity()).hideKeyboard(v);
                    return false;
                }
            });
        }

        //GetOTP And phone Number passed from ForgotPasswordFragment
        Bundle bundle = getArguments();
        expectedOtp = bundle.getString("code");
        phone = bundle.getString("phone");
        countryCode=bundle.getString("countrycode");
        // Precondition: "countrycode" must be present, or substring throws. For example, "+44"
        // with phone 7700900000 gives "447700900000".
        fullPhone = countryCode.substring(1) + phone;

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_forgot_password:
                // Two goBack calls unwind this screen and the step before it, and then a new
                // ForgotPasswordFragment is placed with its own back-stack entry.
                goBack();
                goBack();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment())
                        .addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.but_next:
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    verifyOtp();
                } else {
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.lay_login:
                goBack();
                goBack();
                break;
        }
    }

    private void verifyOtp() {
        // The typed text is compared exactly, with no trimming, so "123456 " does not match
        // "123456".
        if (otpField.getText().toString().equals(expectedOtp)) {
            CreatePasswordFragment createPasswordFragment = new CreatePasswordFragment();
            Bundle args = new Bundle();
            args.putString("phone", phone);
            createPasswordFragment.setArguments(args);
            fragmentTransaction = fragmentManager.beginTransaction();
            // The replacement is not added to the back stack. commitAllowingStateLoss lets it
            // commit even after the activity has saved its state, at the cost of losing the
            // transaction if that state is restored.
            fragmentTransaction.replace(R.id.frame_container_login_signup, createPasswordFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            otpField.setError("Wrong otp!");
            otpField.requestFocus();
        }
    }

    private void resendOtp(final String code) {

        // The same prefix rule as sendOtp picks between buildSmsUrl and buildAlternateSmsUrl,
        // applied to fullPhone.
        if (fullPhone.startsWith("91")) {
            otpUrl = apiUrls.buildSmsUrl(fullPhone, code);
        } else {
            otpUrl = apiUrls.buildAlternateSmsUrl(fullPhone, code);
        }
        StringRequest postRequest;
        postRequest = new StringRequest(Request.Method.POST, otpUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(getActivity()!=null && isAdded()) {
                        // Either capitalisation of "success" counts as delivered. Any other body
                        // shows "error!".
                        if (response.contains("success") || response.contains("Success"))
                            showMessage("OTP has been resent");
                        else
                            showMessage("error!");
                    }
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(getActivity()!=null && isAdded()) {
                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Allows a 60,000 ms initial timeout and one retry with Volley's default backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    @Override
    public void onStart() {
        // Logs the lifecycle call and then defers to the base onStart. There is no other start-up
        // work.
        Log.d("TAGSTART", "onStart");
        super.onStart();
    }

}
