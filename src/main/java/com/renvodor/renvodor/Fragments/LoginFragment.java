/*
 * Signs a user in. submitLogin checks the email through the host activity_login_signup, requires a
 * non-empty password and a network captured when the view was created, then posts both to
 * check-password. On a "found" result, the returned account fields go into PrefsManager, the user
 * is marked logged in, the repeating location alarm starts and MainActivity replaces the login
 * activity. Any other result marks the password field. The signup and forgot-password rows swap in
 * other fragments within the same container, with a back stack entry, and the host must be
 * activity_login_signup because the activity is cast to it.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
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
import com.renvodor.renvodor.Services.AlarmManagerBroadcastReceiver;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.activity_login_signup;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in: the email and password are checked by the backend, which answers with the account.
 */
public class LoginFragment extends BaseFragment {
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    EditText emailField, passwordField;
    LinearLayout signupLayout, forgotPasswordLayout;
    ProgressDialog progressDialog;
    SmsHelper apiHelper = new SmsHelper();
    ConnectivityManager cm;
    /**
     * Captured once in onCreateView, so submitLogin checks the network as it was at that moment,
     * not at submit time.
     */
    NetworkInfo activeNetwork;

    /**
     * Created only after a successful login, in order to start the alarm.
     */
    private AlarmManagerBroadcastReceiver alarmReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, null, false);
        emailField = (EditText) view.findViewById(R.id.et_email);
        passwordField = (EditText) view.findViewById(R.id.et_password);
        Button button = (Button) view.findViewById(R.id.but_login);
        signupLayout = (LinearLayout) view.findViewById(R.id.lay_signup);
        forgotPasswordLayout = (LinearLayout) view.findViewById(R.id.lay_forgot_password);
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        fragmentManager = getActivity().getSupportFragmentManager();

        button.setOnClickListener(this);
        signupLayout.setOnClickListener(this);
        forgotPasswordLayout.setOnClickListener(this);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Send action submits; returning false for other actions lets
                // their default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitLogin();
                    return true;
                }
                return false;
            }
        });

        if (!(view instanceof EditText)) {

            // Touches that reach the root hide the keyboard, and returning false lets them
            // continue to normal handling.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_signup:
                // A fresh transaction each time, because a committed transaction cannot be reused.
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_login_signup, new CreateAccountEmailFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_forgot_password:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.but_login:
                submitLogin();
                break;
        }
    }

    private void submitLogin() {
        // Final so that getParams and the success handler can read it, and the success handler
        // stores it as the account email.
        final String email = emailField.getText().toString().trim();
        if (!((activity_login_signup) getActivity()).isValidEmail(email)) {
            emailField.setError("Enter Correct Email ID");
            emailField.requestFocus();
            return;
        }
        // matches("") is true only for the empty string, so after trim a password made only of
        // spaces is rejected.
        if (passwordField.getText().toString().trim().matches("")) {
            passwordField.setError("Password can't be empty");
            passwordField.requestFocus();
            return;
        }
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // A new dialog for each attempt; it is cancelable, so the user can close it while the
        // request keeps running.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        String url = apiHelper.getBaseUrl() + "/login/check-password";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (getActivity() != null && isAdded()) {
                    progressDialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(s);
                        // Only the exact result "found" signs the user in, and any other value is
                        // shown as a wrong password; a missing result key throws and shows the
                        // generic error.
                        if (object.getString("result").equals("found")) {
                            // Every field except locationsetting is required: a missing one throws
                            // after the earlier fields are stored, and setLoggedIn is never
                            // reached.
                            PrefsManager.getInstance(getActivity()).setUsername(object.getString("username"));
                            PrefsManager.getInstance(getActivity()).setPhone(object.getString("phone"));
                            PrefsManager.getInstance(getActivity()).setId(object.getString("_id"));
                            PrefsManager.getInstance(getActivity()).setCountryCode(object.getString("countrycode"));
                            PrefsManager.getInstance(getActivity()).setEmail(email);
                            // Location sharing defaults to on when the reply has no
                            // locationsetting.
                            PrefsManager.getInstance(getActivity()).setLocationStatus(object.optBoolean("locationsetting", true));
                            // Set after the account fields and before the alarm, whose receiver
                            // does nothing while the user is logged out.
                            PrefsManager.getInstance(getActivity()).setLoggedIn(true);
                            alarmReceiver = new AlarmManagerBroadcastReceiver();
                            // setAlarm reuses the same PendingIntent on every call, so a later
                            // login replaces the existing schedule rather than adding a second
                            // one.
                            alarmReceiver.setAlarm(getActivity());
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            // The login activity is finished so that Back from MainActivity does
                            // not return to it.
                            getActivity().finish();
                            startActivity(i);
                        } else {
                            passwordField.setError("Wrong email or password");
                            passwordField.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() != null && isAdded()) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", passwordField.getText().toString().trim());
                return params;
            }
        };
        // A 20000 ms timeout with 0 retries means a slow server fails once after 20 seconds
        // instead of the login being posted again.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }
}
