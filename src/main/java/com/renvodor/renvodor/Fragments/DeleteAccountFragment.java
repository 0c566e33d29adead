/*
 * Deletes the signed-in user's account after checking the entered phone and password and asking
 * for confirmation. The delete button requires both fields to be non-empty, the phone to pass
 * PhoneValidator and the password to be longer than five characters. A yes in the dialog then
 * calls checkGroupsBeforeDelete. That method asks the server for the user's groups, and only a
 * reply of exactly "not" lets deleteAccount post the entered phone and password. A reply
 * containing "removed" logs the user out and opens the login and signup screen.
 */
package com.renvodor.renvodor.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.activity_login_signup;
import com.renvodor.renvodor.validation.PhoneValidator;

import java.util.HashMap;
import java.util.Map;

public class DeleteAccountFragment extends BaseFragment {

    EditText passwordField, phoneField;
    ImageView backButton;
    Button deleteButton;
    SmsHelper apiConfig = new SmsHelper();

    // The account can only be deleted once the user has left every group
    private void checkGroupsBeforeDelete(){

        // The user is identified by the id stored in preferences, not by the phone typed on this
        // screen.
        String url = apiConfig.getBaseUrl() + "/get-all-groups-list";
        Log.d("jsdnfjbsdjkfn", "Getting into group list");
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.d("groupresponse", response);
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        // Exact equality: any other body, including "not" with extra whitespace,
                        // is treated as the user still being in a group.
                        if(response.equals("not")) {
                            deleteAccount();
                        }else {
                            Toast.makeText(getActivity(), "Please Exit From all Groups First", Toast.LENGTH_LONG).show();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                handleRequestError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userId", PrefsManager.getInstance(getActivity()).getId());
                return params;
            }
        };

        // The timeout is 40 seconds with one retry, so the group list call is tried at most twice
        // before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(40000, 1, 1.0F));
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Sends the typed phone and password; the server's reply decides whether the credentials were
     * right.
     */
    public void deleteAccount() {
        String url = apiConfig.getBaseUrl() + "/deletemyaccount";


        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        if (response.contains("removed")) {

                            showMessage("Account has been deleted !");
                            // The activity is finished first and the logged-in flag is cleared
                            // next. Only then is the login and signup screen started, so back
                            // navigation does not return to the old activity.
                            getActivity().finish();
                            PrefsManager.getInstance(getActivity()).setLoggedIn(false);
                            Intent startApp = new Intent(getActivity(), activity_login_signup.class);
                            startActivity(startApp);
                        }else {
                            // Any reply without "removed" is shown as wrong credentials on both
                            // fields. Focus ends on the password field because it is requested
                            // last.
                            phoneField.setError("Wrong details");
                            phoneField.requestFocus();
                            passwordField.setError("Wrong details");
                            passwordField.requestFocus();

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> delData = new HashMap<>();
                // Sends the raw field text; the validation trimmed the phone only for the
                // PhoneValidator check.
                delData.put("et_phone", phoneField.getText().toString());
                delData.put("et_password", passwordField.getText().toString());

                return delData;
            }
        };
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.but_delete_my_account:
                // matches("") is true only for an empty string, so a field of spaces passes this
                // check.
                if (!phoneField.getText().toString().matches("") && !passwordField.getText().toString().matches("")) {
                    PhoneValidator phoneValidator = new PhoneValidator();
                    if (phoneValidator.isValid(phoneField.getText().toString().trim())) {
                        // Longer than 5 means at least six characters; a five-character password
                        // is rejected.
                        if (passwordField.getText().toString().length() > 5) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Delete account")
                                    .setMessage("Are you sure you want to delete this account?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            checkGroupsBeforeDelete();
                                        }


                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        // No does nothing beyond closing the dialog.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                        }
                                    })

                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();


                        } else {
                            passwordField.setError("Password should be greater than 5 characters!");
                            passwordField.requestFocus();
                        }
                    } else {
                        phoneField.setError("Enter correct phone number");
                        phoneField.requestFocus();
                    }
                } else {
                    // Both fields get an error even if only one is empty, and focus ends on the
                    // password field.
                    phoneField.setError("Phone can't be empty !!");
                    phoneField.requestFocus();
                    passwordField.setError("password can't be empty !!");
                    passwordField.requestFocus();
                }
                break;
            case R.id.img_back:
                goBack();
                break;


        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_delete_my_account, null, false);
        backButton = (ImageView) v.findViewById(R.id.img_back);
        deleteButton = (Button) v.findViewById(R.id.but_delete_my_account);
        passwordField = (EditText) v.findViewById(R.id.et_password);
        phoneField = (EditText) v.findViewById(R.id.et_phone);
        deleteButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        if (!(v instanceof EditText)) {

            // Hides the keyboard on any touch of the background and returns false so the touch is
            // still handled normally.
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppHelper.hideKeyboard(getActivity());
                    return false;
                }
            });
        }


        return v;
    }

}
