/*
 * Sets a new password as the last step of a phone-based reset, for the phone number passed in
 * through the fragment arguments. The Next button and the keyboard send action do the same thing:
 * compare the trimmed password with the trimmed confirmation, check for an active network, and
 * call submitNewPassword. submitNewPassword checks the length and then posts the phone and
 * password. A result containing "updated" finishes the current activity and starts
 * activity_login_signup again. The login and forgot-password links unwind the screen with three
 * goBack calls.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires its arguments to hold a "phone" string and its host activity to be an
 * activity_login_signup. The casts and getArguments in onCreateView depend on both.
 */
public class CreatePasswordFragment extends BaseFragment {

    EditText passwordField, confirmPasswordField;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    ProgressDialog progressDialog;
    /**
     * phone is set once from the arguments and sent with the new password. result holds the last
     * "result" value parsed from the server reply.
     */
    String phone, result;
    SmsHelper apiUrls = new SmsHelper();
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    LinearLayout loginLayout, forgotPasswordLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot_password_create_password, null, false);

        Button nextButton = (Button) view.findViewById(R.id.but_next);
        loginLayout = (LinearLayout) view.findViewById(R.id.lay_login);
        forgotPasswordLayout = (LinearLayout) view.findViewById(R.id.lay_forgot_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.et_confirm_password);
        passwordField = (EditText) view.findViewById(R.id.et_password);

        nextButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        forgotPasswordLayout.setOnClickListener(this);

        fragmentManager = getActivity().getSupportFragmentManager();

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a first snapshot of the network state. Each action reads getActiveNetworkInfo again
        // before sending, so a connection that dropped after the view was created is still caught.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        passwordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // Both sides are trimmed before comparing, so "secret1 " and "secret1" count
                    // as a match. The trimmed value is also what getParams sends.
                    if (passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            submitNewPassword();
                            // Returning true consumes the send action, so the keyboard does no
                            // default handling after the request starts.
                            return true;
                        }
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        return true;
                    } else {
                        confirmPasswordField.setError("Password not match");
                        confirmPasswordField.requestFocus();
                        return true;
                    }
                }
                // Any IME action other than send returns false, so the editor's default behaviour
                // still applies.
                return false;
            }
        });

        // The listener hides the keyboard on any touch that reaches the root view. It returns
        // false so the touch keeps its normal dispatch.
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

        //GetPhone Number passed from OTPFragment
        Bundle bundle = getArguments();
        // getArguments() must be non-null and carry "phone". A missing bundle would throw a
        // NullPointerException here.
        phone = bundle.getString("phone");

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_forgot_password:
                // The three goBack calls unwind the reset screens before ForgotPasswordFragment is
                // placed, with its own back-stack entry, in frame_container_login_signup.
                goBack();
                goBack();
                goBack();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_login_signup, new ForgotPasswordFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.lay_login:
                goBack();
                goBack();
                goBack();
                break;

            case R.id.but_next:

                // Same check-then-send sequence as the keyboard send action. A mismatch marks the
                // confirmation field and moves focus there.
                if (passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        submitNewPassword();
                    } else {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    confirmPasswordField.setError("Passwords don't match");
                    confirmPasswordField.requestFocus();
                }
                break;
        }
    }

    private void submitNewPassword() {
        // matches("") is true only for an empty string, so this guard fires only when nothing at
        // all was typed.
        if (passwordField.getText().toString().matches("")) {
            passwordField.setError("Password can't be empty");
            passwordField.requestFocus();
            return;
        }
        // A 5-character password such as "abc12" stops here. "abc123" passes and the request is
        // built.
        if (passwordField.getText().toString().length() < 6) {
            passwordField.setError("Minimum number of characters should be 6!");
            passwordField.requestFocus();
            return;
        }
        // Each submit creates a new dialog and stores it in progressDialog. The success callback
        // dismisses the stored one.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        String url = apiUrls.getBaseUrl() + "/forgotpassword/changepassword";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply can arrive after the fragment was detached. Without this
                        // guard, getActivity() would be null in the Toast and finish calls below.
                        if(getActivity()!=null && isAdded()) {
                            progressDialog.dismiss();
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                result = jsonObject.getString("result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only a result containing "updated" moves on. Any other parsed result
                            // dismisses the dialog without a message.
                            if (result.contains("updated")) {
                                showMessage("Password has been reset successfully!");
                                // The current activity is finished first, and then a fresh
                                // activity_login_signup is started from it, so the user lands on a
                                // new login screen.
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), activity_login_signup.class);
                                startActivity(intent);

                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getActivity()!=null && isAdded()) {
                            Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            // Volley calls getParams when it builds the form-encoded POST body. The password field
            // is therefore read at send time, trimmed, and paired with the phone from the
            // arguments.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("password", passwordField.getText().toString().trim());
                return params;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

}
