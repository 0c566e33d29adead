/*
 * Verifies the one-time code for sign-up and handles resending it. onCreateView reads email, code,
 * phone, username and country_code from the required arguments, then starts a 60-second countdown
 * that hides the resend row until it finishes. verifyOtp compares the typed code with the code
 * from the arguments and, on a match, replaces this fragment with CreateAccountPasswordFragment
 * and passes the same details along. resendOtp sends that same code again through a URL chosen by
 * country code, and each resend tap also restarts the countdown. The lifecycle overrides only log
 * and pass through to super.
 */
package com.renvodor.renvodor.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;

public class CreateAccountOtpFragment extends BaseFragment {
    android.support.v4.app.FragmentManager fragmentManager;
    android.support.v4.app.FragmentTransaction fragmentTransaction;
    TextView timertext;
    EditText otpField;
    /**
     * The expected code, received in the arguments; it is used both for local comparison and as
     * the value that gets resent.
     */
    String code;
    String email;
    String phone;
    String username;
    String countryCode;
    /**
     * Both are set in resendOtp each time a resend runs.
     */
    String fullnumber,otpUrl;
    ConnectivityManager cm;
    Context context;
    NetworkInfo activeNetwork;
    LinearLayout login_layout;
    LinearLayout forgotpass_layout;
    SmsHelper apiHelper = new SmsHelper();
    /**
     * Holds the most recently started countdown; the resend handler replaces it with a new timer.
     */
    CountDownTimer cTimer;
    LinearLayout lay_next;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account_otp, null, false);
        TextView next = (TextView) view.findViewById(R.id.but_next);
        // Kept so the error callback can still build a toast.
        context = getActivity();
        otpField = view.findViewById(R.id.et_otp);
        login_layout = (LinearLayout) view.findViewById(R.id.lay_login);
        forgotpass_layout = (LinearLayout) view.findViewById(R.id.lay_forgot_password);
        next.setOnClickListener(this);
        login_layout.setOnClickListener(this);
        forgotpass_layout.setOnClickListener(this);
        fragmentManager = getActivity().getSupportFragmentManager();
        lay_next = (LinearLayout) view.findViewById(R.id.lay_next);
        timertext = (TextView) view.findViewById(R.id.timertext);


        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        // The arguments bundle is required, and a missing bundle throws here; missing keys give
        // null strings.
        Bundle arguments = getArguments();
        email = arguments.getString("email");
        code = arguments.getString("code");
        phone = arguments.getString("phone");
        username = arguments.getString("username");
        countryCode = arguments.getString("country_code");


        // The countdown runs 60000 ms with one tick per 1000 ms, and the shown seconds use integer
        // division, so 42700 ms remaining displays as 42.
        cTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timertext.setText("Wait for " + millisUntilFinished / 1000 + " seconds for resending OTP ");
                // The resend row is hidden on every tick and only shown again in onFinish, so it
                // cannot be tapped while a countdown is running.
                lay_next.setVisibility(View.GONE);
            }

            @Override
            public void onFinish() {
                timertext.setText("");

                lay_next.setVisibility(View.VISIBLE);

            }
        }.start();

        // Because the row is visible only after a countdown ends, a tap here always follows a
        // finished timer before the next one starts.
        lay_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    // The same code from the arguments is resent; no new code is generated here.
                    resendOtp(code);
                } else
                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();


                // The countdown restarts whether or not the resend went out, so the user waits
                // another 60 seconds in either case.
                cTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        timertext.setText("Wait for " + millisUntilFinished / 1000 + " seconds for resending OTP ");
                        lay_next.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFinish() {
                        timertext.setText("");

                        lay_next.setVisibility(View.VISIBLE);

                    }
                }.start();

            }

        });
        // The keyboard's send action verifies the code directly, without going through onClick.
        otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled=false;
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    verifyOtp();
                    handled=true;
                }
                return handled;
            }
        });
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    ((activity_login_signup) getActivity()).hideKeyboard(v);

                    return false;
                }

            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Each lifecycle override only logs its name under the tag "TAGSTART" and then delegates
        // to super.
        Log.d("TAGSTART", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("TAGSTART", "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("TAGSTART", "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d("TAGSTART", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("TAGSTART", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("TAGSTART", "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d("TAGSTART", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("TAGSTART", "onResume");

        super.onResume();
    }

    @Override
    public void onStart() {
        Log.d("TAGSTART", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("TAGSTART", "onStop");
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_next: {
                verifyOtp();
                }

                break;
            // The login row only calls resetState and opens no screen from here.
            case R.id.lay_login:
                resetState();
                resetState();
                resetState();
                resetState();
                break;
            case R.id.lay_forgot_password:
                resetState();
                resetState();
                resetState();
                resetState();
                fragmentTransaction = fragmentManager.beginTransaction();
                // The forgot-password screen goes on the back stack, so Back returns to this code
                // entry.
                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * The code matches only when the trimmed input equals the expected code exactly, so a null
     * code from missing arguments never matches and shows "Wrong otp!". Any exception thrown
     * during the transition is swallowed silently.
     */
    private void verifyOtp() {
        try {
            String enteredOtp = otpField.getText().toString().trim();
            if (enteredOtp.equals(code)) {
                CreateAccountPasswordFragment createAccountPasswordFragment = new CreateAccountPasswordFragment();
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                bundle.putString("phone", phone);
                bundle.putString("username", username);
                bundle.putString("country_code", countryCode);
                createAccountPasswordFragment.setArguments(bundle);
                fragmentTransaction = fragmentManager.beginTransaction();
                // This replacement is not added to the back stack, so Back does not undo it.
                fragmentTransaction.replace(R.id.frame_container_login_signup, createAccountPasswordFragment);
                fragmentTransaction.commit();
            } else {
                otpField.setError("Wrong otp!");
                otpField.requestFocus();
            }
        } catch (Exception e) {
        }
    }

    /**
     * For "+91" the bare phone number goes to buildSmsUrl. For any other code, the leading
     * character is dropped and the code is prefixed to the number, so "+1" with "5550100" becomes
     * "15550100" for buildAlternateSmsUrl. A null country code throws here.
     */
    private void resendOtp(String otp) {
        if(countryCode.equals("+91")){
            otpUrl = apiHelper.buildSmsUrl(phone,otp);
        }else {
            fullnumber=  countryCode.substring(1)+phone;
            otpUrl = apiHelper.buildAlternateSmsUrl(fullnumber,otp);
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, otpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The raw response body is logged before it is checked.
                Log.d("sahgdjhsdjhsag", s);
                if (getActivity() != null && isAdded()) {
                    // Only a body containing "success" or "Success" counts as a successful resend;
                    // every other body shows "error!".
                    if (s.contains("success") || s.contains("Success")) {
                        showMessage("OTP has been resent");
                    } else showMessage("error!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(context, "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

                }


            }
        });
        // A maxNumRetries value of 1 allows Volley one retry, so there are at most two attempts.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }
}
