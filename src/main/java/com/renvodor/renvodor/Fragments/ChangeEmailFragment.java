/*
 * Lets the user replace the stored account email. onCreateView fills the field with the email from
 * PrefsManager, shows the keyboard, captures the active network and builds a progress dialog. The
 * OK button in onClick then validates the input and, when a network was present, calls
 * submitEmailChange. That method posts the new email with the user id and, on a result containing
 * "updated", writes the email back to PrefsManager and leaves the screen. The progress dialog and
 * network info set in onCreateView must exist before onClick runs.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailFragment extends BaseFragment {

    EditText emailField;
    ImageView backButton;
    TextView cancelView, okView;
    SmsHelper api = new SmsHelper();
    String result;
    ConnectivityManager cm;
    NetworkInfo activeNetwork;
    /**
     * Created in onCreateView, and submitEmailChange shows it, so that method must not run before
     * the view is built.
     */
    private ProgressDialog progressDialog = null;


    private void submitEmailChange() {
        progressDialog.show();
        String updateEmailUrl = api.getBaseUrl() +"/login/change-email";
        StringRequest request = new StringRequest(Request.Method.POST,updateEmailUrl,new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment has left its activity; returning early
                // keeps getActivity, the dialog and PrefsManager from being used without a host.
                if(getActivity() == null || !isAdded()){
                    return;
                }
                dismissDialog(progressDialog);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    result = jsonObject.getString("result");
                    handleResponse(response);
                    // Success is detected by substring, so any result containing "updated" saves
                    // the typed email and pops the screen; other results only reach
                    // handleResponse.
                    if(result.contains("updated")){
                        PrefsManager.getInstance(getActivity()).setEmail(emailField.getText().toString());
                        goBack();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity() == null || !isAdded()){
                    return;
                }
                Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later",Toast.LENGTH_SHORT).show();
            }
        }){
            // Volley calls getParams when it builds the POST body, so the email sent is the
            // field's text at send time, not at click time.
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("email",emailField.getText().toString());
                params.put("userId", PrefsManager.getInstance(getActivity()).getId());
                return params;
            }
        };
        // Waits up to 20 seconds and makes no retry, so one submit sends the change at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.img_back:
                hideKeyboard();
                goBack();
                break;
            case R.id.tv_cancel:
                goBack();
                break;
            case R.id.tv_ok:
                // Checks run in order: blank, badly formed, then the same as the stored email, and
                // only the first failure is flagged on the field.
                if (emailField.getText().toString().trim().matches("")) {
                    emailField.setError("Email can't be empty");
                    emailField.requestFocus();
                }
                else if (!isValidEmail(emailField.getText().toString().trim())) {
                    emailField.setError("Enter correct email");
                    emailField.requestFocus();
                } else if (emailField.getText().toString().trim().matches(PrefsManager.getInstance(getActivity()).getEmail())) {
                    // An input matching the stored email is refused, so no request is sent for an
                    // unchanged address.
                    emailField.setError("Enter different email or press cancel");
                    emailField.requestFocus();
                } else {

                    // activeNetwork was read once in onCreateView, so this check reflects
                    // connectivity when the screen opened.
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        submitEmailChange();
                    }
                }
                break;

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_email_address,null,false);
        backButton = (ImageView)view.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        emailField = (EditText)view.findViewById(R.id.et_email);
        emailField.setText(PrefsManager.getInstance(getActivity()).getEmail());
        emailField.setSelectAllOnFocus(true);
        emailField.requestFocus();

        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        okView = (TextView) view.findViewById(R.id.tv_ok);

        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the preselected email can be typed over at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);

        if(!(view instanceof EditText)) {

            // Touching the root view hides the keyboard; returning false leaves the touch
            // unconsumed so normal handling goes on.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppHelper.hideKeyboard(getActivity());
                    return false;
                }

            });
        }

        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        progressDialog = new ProgressDialog(getActivity());
        // Cancelable, so the user can dismiss the wait with back.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Please Wait...");

        return view;
    }
}
