/*
 * Edits the username. The field is prefilled from preferences and the soft keyboard is forced
 * open. OK validates the trimmed text and checks the network, then posts the username and user id
 * to the change-username endpoint. A result containing "updated" stores the new name locally and
 * returns to the previous screen. Cancel and the back icon both return without saving.
 */
package com.renvodor.renvodor.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUsernameFragment extends BaseFragment {
    EditText usernameInput;
    /**
     * Holds the "result" string from the last response, and is read right after parsing.
     */
    String resultMessage;
    TextView cancelText, okText;
    ImageView backButton;
    com.renvodor.renvodor.Utility.SmsHelper apiConfig = new com.renvodor.renvodor.Utility.SmsHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_username, null, false);
        backButton=(ImageView)view.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        usernameInput = (EditText) view.findViewById(R.id.et_username);
        // Prefilled with the stored name, with select-all-on-focus so typing replaces it instead
        // of appending.
        usernameInput.setText(com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getUsername());
        usernameInput.setSelectAllOnFocus(true);
        usernameInput.requestFocus();
        cancelText = (TextView) view.findViewById(R.id.tv_cancel);
        okText = (TextView) view.findViewById(R.id.tv_ok);
        cancelText.setOnClickListener(this);
        okText.setOnClickListener(this);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard as soon as the screen opens; the touch listener below hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Unless the inflated root is itself an EditText, touching it hides the keyboard;
        // returning false lets the touch continue to other handlers.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppHelper.hideKeyboard(getActivity());
                    return false;
                }
            });

        }
        return view;

    }

    private void changeUsername() {
        String url = apiConfig.getBaseUrl() + "/login/change-username";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null && isAdded()) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        // A malformed response shows an error toast and returns before any local
                        // state changes.
                        resultMessage = jsonObject.getString("result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Substring match on "updated"; any other result is dropped silently and the
                    // screen stays open.
                    if (resultMessage.contains("updated")) {
                        // The local copy is the untrimmed field text, while the server was sent
                        // the trimmed value, so " bob " is sent as "bob" but stored as " bob ".
                        com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).setUsername(usernameInput.getText().toString());
                        goBack();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The trimmed username goes with the stored user id, which is how the server knows
                // which account to update.
                params.put("username", usernameInput.getText().toString().trim());
                params.put("userId", com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId());
                return params;

            }
        };
        com.renvodor.renvodor.Utility.RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                Log.d("username", usernameInput.getText().toString().trim());
                Log.d("userId", com.renvodor.renvodor.Utility.PrefsManager.getInstance(getActivity()).getId());
                // matches("") is true only for an empty string, so after the trim, input of only
                // spaces such as "   " is rejected.
                if (usernameInput.getText().toString().trim().matches("")) {
                    usernameInput.setError("Username can't  be empty!");
                    usernameInput.requestFocus();
                } else {
                    if (isNetworkAvailable()) {
                        changeUsername();
                    }
                    else {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.img_back:
                // The back icon hides the keyboard before leaving; cancel goes back directly.
                hideSoftKeyboard();
                goBack();
                break;
            case R.id.tv_cancel:
                goBack();
                break;
        }

    }
    /**
     * Accepts a connecting network as well as a connected one.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
