/*
 * Completes sign-up by collecting a password twice and creating the account on the server.
 * onCreateView reads the required email, phone, username and country_code arguments and sets miles
 * to 0 or 1 from the country code. Both the Next button and the confirm field's send action check
 * that the two trimmed passwords match and that a network is connected before calling
 * registerUser. registerUser checks emptiness and length, then posts the account to
 * /signup/insertuser2. On success it stores the profile in PrefsManager, sets the alarm, and
 * replaces the host activity with MainActivity.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class CreateAccountPasswordFragment extends BaseFragment {
    android.support.v4.app.FragmentManager fragmentManager;
    android.support.v4.app.FragmentTransaction fragmentTransaction;
    /**
     * Set to the whole response body, which is then stored as the user id.
     */
    String userId;
    String email;
    String phone;
    String username;
    EditText et_password, et_confirmpass;
    LinearLayout login_layout;
    LinearLayout forgot_pass_layout;
    ProgressDialog progressDialog;

    SmsHelper apiHelper = new SmsHelper();
    ConnectivityManager cm;
    NetworkInfo activeNetwork;
    /**
     * Set to 0 when the country code is "+91" and 1 otherwise, then sent as the "miles" parameter.
     */
    int miles;

    /**
     * Created only after a successful registration, to set the alarm.
     */
    private AlarmManagerBroadcastReceiver alarmReceiver;

    private String countryCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account_password,null,false);
        Button button=view.findViewById(R.id.but_next);
        login_layout = (LinearLayout) view.findViewById(R.id.lay_login);
        forgot_pass_layout = (LinearLayout) view.findViewById(R.id.lay_forgot_password);
        et_password = (EditText) view.findViewById(R.id.et_password);
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();

        button.setOnClickListener(this);
        login_layout.setOnClickListener(this);
        forgot_pass_layout.setOnClickListener(this);
        fragmentManager = getActivity().getSupportFragmentManager();
        // Touches on the root layout hide the keyboard through AppHelper, and returning false lets
        // the touch continue.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppHelper.hideKeyboard(getActivity());

                    return false;
                }

            });
        }
        // The arguments bundle is required, and a null country_code throws at the equals call
        // below.
        Bundle arguments = getArguments();
        email = arguments.getString("email");
        phone = arguments.getString("phone");
        username = arguments.getString("username");
        countryCode = arguments.getString("country_code");
        if(countryCode.equals("+91"))
            miles=0;
        else miles=1;

        et_confirmpass = (EditText) view.findViewById(R.id.et_confirm_password);
        // The send action hides the keyboard and then applies the same checks as Next. It returns
        // true in both branches, so the keyboard's default send handling is suppressed.
        et_confirmpass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    AppHelper.hideKeyboard(getActivity());
                    // The two fields are compared after trimming, so "abc123 " and "abc123" count
                    // as matching.
                    if (et_password.getText().toString().trim().equals(et_confirmpass.getText().toString().trim())) {

                        activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected())
                            registerUser();
                        else
                            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();


                        handled = true;
                    } else {
                        et_confirmpass.setError("Passwords don't match");
                        et_confirmpass.requestFocus();
                        handled = true;
                    }
                }

                return handled;
            }
        });



        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The login row only calls resetState and opens no screen from here.
            case R.id.lay_login:
                resetState();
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
                resetState();
                fragmentTransaction = fragmentManager.beginTransaction();
                // The forgot-password screen goes on the back stack, so Back returns to this
                // password form.
                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.but_next:
                if (et_password.getText().toString().trim().equals(et_confirmpass.getText().toString().trim())) {
                    activeNetwork = cm.getActiveNetworkInfo();
                    // The network is checked only after the passwords match, and registerUser runs
                    // only when a network is connected.
                    if (activeNetwork != null && activeNetwork.isConnected())
                        registerUser();
                    else
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

                } else {
                    et_confirmpass.setError("Password doesn't match");
                    et_confirmpass.requestFocus();
                }

                break;

        }
    }




    /**
     * Checks the untrimmed confirm text. An empty value is rejected, and so is one shorter than 6
     * characters: "abc12" with 5 characters fails, while "abc123" passes and starts the request.
     */
    private void registerUser()
    {
        // matches("") is true only when the text is exactly empty.
        if (et_confirmpass.getText().toString().matches("")) {
            et_confirmpass.setError("Password can't be empty");
            et_confirmpass.requestFocus();

        } else if (et_confirmpass.getText().toString().length() < 6) {
            et_confirmpass.setError("Minimum characters should be 6!");
            et_confirmpass.requestFocus();


        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();
            String baseUrl = apiHelper.getBaseUrl();
            String url = baseUrl + "/signup/insertuser2";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Work is skipped if the fragment was detached while the request was in
                    // flight.
                    if (getActivity() != null && isAdded()) {
                        userId = s;
                        logMessage("id of user   " + userId);
                        // Any body that does not contain "not inserted" counts as success, and the
                        // body itself becomes the stored user id.
                        if (!s.contains("not inserted")) {
                            progressDialog.dismiss();
                            PrefsManager.getInstance(getActivity()).setUsername(username);
                            PrefsManager.getInstance(getActivity()).setPhone(phone);
                            PrefsManager.getInstance(getActivity()).setId(userId);
                            PrefsManager.getInstance(getActivity()).setCountryCode(countryCode);
                            // The email is trimmed here and in the request parameters, so the
                            // stored and sent values agree.
                            PrefsManager.getInstance(getActivity()).setEmail(email.trim());
                            PrefsManager.getInstance(getActivity()).setLocationStatus(true);
                            PrefsManager.getInstance(getActivity()).setLoggedIn(true);
                            alarmReceiver = new AlarmManagerBroadcastReceiver();
                            // The alarm is set with the activity as context before that activity
                            // is finished.
                            alarmReceiver.setAlarm(getActivity());
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            getActivity().finish();
                            startActivity(i);
                        } else {
                            progressDialog.dismiss();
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
                    params.put("email", email.trim());
                    params.put("phone", phone);
                    params.put("username", username);
                    // The confirm field's trimmed text is sent as the password under the key
                    // "et_confirm_password".
                    params.put("et_confirm_password", et_confirmpass.getText().toString().trim());
                    params.put("locationsetting","true");
                    params.put("countrycode",countryCode);
                    // miles is sent as the string "0" or "1", and locationsetting is always
                    // "true", which matches the setLocationStatus(true) stored on success.
                    params.put("miles",miles+"");
                    Log.d("miles",""+miles);


                    return params;
                }
            };

            // Volley waits up to 20000 ms for a reply, and a maxNumRetries of 0 means the request
            // is sent only once.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

        }
    }
}
