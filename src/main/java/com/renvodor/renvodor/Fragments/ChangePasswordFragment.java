/*
 * Changes the account password in two server round trips. onClick checks the three fields and
 * connectivity, then checkOldPassword posts the stored email with the old password. Only a result
 * of "found" leads to submitPasswordChange, which posts the email with the confirmed new password
 * and, on a result containing "updated", shows a message and goes back. Any other check result
 * marks the old password field instead. The email always comes from PrefsManager, never from this
 * screen.
 */
package com.renvodor.renvodor.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment {

    /**
     * The confirm field's text is what is sent as the new password; onClick has already required
     * it to equal the new password field.
     */
    EditText oldPasswordField,newPasswordField, confirmPasswordField;
    ImageView backButton;
    TextView cancelView, okView;

    SmsHelper api = new SmsHelper();
    /**
     * Holds the last parsed "result" from submitPasswordChange; it is read right after being set,
     * within the same callback.
     */
    String result;
    ConnectivityManager cm;
    /**
     * Refreshed in onClick before each attempt, so the connectivity check uses the state at the
     * time of the tap.
     */
    NetworkInfo activeNetwork;

    public void submitPasswordChange(){
        String passwordChangeURL = api.getBaseUrl()+"/signup/change-password";
        StringRequest request = new StringRequest(Request.Method.POST, passwordChangeURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "result" key or a non-JSON reply throws here, shows the generic
                    // toast and stops before result is read.
                    result = jsonObject.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a result containing "updated" confirms the change; any other value leaves
                // the screen open with no message.
                if(result.contains("updated")){
                    showMessage("Password Changed Successfully");
                    goBack();

                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =  new HashMap<>();
                params.put("email",PrefsManager.getInstance(getActivity()).getEmail());
                params.put("password",confirmPasswordField.getText().toString().trim());
                return params;
            }
        };
        // Tagging lets cancelAll drop any earlier change request still queued, so only the newest
        // one can reach the server.
        request.setTag("checkpassword2");
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Cancelling before adding matters: adding first would cancel this very request, since it
        // carries the same tag.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("checkpassword2");
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);


    }

    // The password is changed only after the server has found the old one for this email.
    public void checkOldPassword(){
        String url = api.getBaseUrl()+"/login/check-password";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply arriving after the fragment is detached is ignored, since the field, the
                // toast and the follow-up request all need the activity.
                if(getActivity()!=null && isAdded()) {
                    try {
                        // The comparison is exact, so "found" is the only value that proceeds; for
                        // example, "not found" marks the old password as wrong.
                        if (new JSONObject(response).getString("result").equals("found")) {
                            submitPasswordChange();
                        } else {
                            oldPasswordField.setError("Wrong Password");
                            oldPasswordField.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity()!=null && isAdded()) {
                    Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params =  new HashMap<>();
                params.put("email",PrefsManager.getInstance(getActivity()).getEmail());
                params.put("password",oldPasswordField.getText().toString().trim());
                return params;
            }
        };
        // No retry policy is set here, so Volley's default applies, and no tag is used, so
        // repeated taps can queue several checks.
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
            // Back and cancel share one case through fall-through, and both leave without sending
            // anything.
            case R.id.tv_cancel:
                goBack();
                break;
            case R.id.tv_ok:
                // Example: an old password of "abc12" is 5 characters and stops at the length
                // check, so the new fields are not examined.
                if(oldPasswordField.getText().toString().trim().matches("")){
                    oldPasswordField.setError("Enter Old Password");
                    oldPasswordField.requestFocus();
                }else if(oldPasswordField.getText().toString().trim().length()<6){
                    oldPasswordField.setError("Password must be greater than 5 chars");
                    oldPasswordField.requestFocus();
                }else if(newPasswordField.getText().toString().trim().matches("")){
                    newPasswordField.setError("Enter New Password");
                    newPasswordField.requestFocus();
                }else if(newPasswordField.getText().toString().trim().length()<6){
                    newPasswordField.setError("Password must be greater than 5 chars");
                    newPasswordField.requestFocus();
                }else if(confirmPasswordField.getText().toString().trim().matches("")){
                    confirmPasswordField.setError("Enter Confirm Password");
                    confirmPasswordField.requestFocus();
                }else if(!newPasswordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())){
                    // The confirm field needs no length check of its own: once it equals the new
                    // password, it has passed the 6-character minimum already applied to that
                    // field.
                    confirmPasswordField.setError("Passwords Don't Match");
                    confirmPasswordField.requestFocus();
                }else{
                    activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
                        return;
                    }
                    checkOldPassword();
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_password,null,false);
        oldPasswordField = (EditText)view.findViewById(R.id.et_old_pass);
        newPasswordField = (EditText)view.findViewById(R.id.et_new_pass);
        confirmPasswordField = (EditText)view.findViewById(R.id.et_confirm_pass);
        okView = (TextView) view.findViewById(R.id.tv_ok);
        cancelView = (TextView)view.findViewById(R.id.tv_cancel);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        oldPasswordField.requestFocus();
        // Kept so onClick can re-query the active network on every OK tap.
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        return view;
    }
}
