/*
 * Collects the sign-up email, checks its format, and asks the server whether the address is
 * already registered before moving on to the phone step. onCreateView wires up the views, stores
 * the connectivity manager and fragment manager, and copies any "email" and "user_name" arguments
 * into the form. onClick sends the Next button through the terms checkbox and a fresh connectivity
 * check, then into checkEmail, or swaps in LoginFragment. checkEmail posts the address and, when
 * the reply does not contain "found", replaces this fragment with CreateAccountPhoneFragment and
 * passes along the email and optional user name.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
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

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is itself the click listener for the Next button, the terms checkbox and the
 * already-have-account row, and its onClick switches on the view id.
 */
public class CreateAccountEmailFragment extends BaseFragment {
    private CheckBox termsCheckBox;
    LinearLayout allreadyhaveaccount;
    EditText emailField;
    /**
     * Kept so click handlers can query the network state again at click time.
     */
    ConnectivityManager cm;
    /**
     * Holds the network seen at creation; onClick reads it again before use, so this first value
     * is never relied on.
     */
    NetworkInfo activeNetwork;
    android.support.v4.app.FragmentManager fragmentManager;
    android.support.v4.app.FragmentTransaction fragmentTransaction;
    ProgressDialog progressDialog;
    /**
     * Supplies the base URL that checkEmail builds the check-email endpoint from.
     */
    SmsHelper apiHelper = new SmsHelper();
    String email;
    /**
     * Taken from the "user_name" argument and only forwarded to the phone step when it is
     * non-empty.
     */
    String userName;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account_email,null,false);
        emailField=view.findViewById(R.id.et_email);
        Button button=view.findViewById(R.id.but_next);
        termsCheckBox=view.findViewById(R.id.ch1);
        allreadyhaveaccount=view.findViewById(R.id.allreadyhaveaccount);
        allreadyhaveaccount.setOnClickListener(this);
        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        button.setOnClickListener(this);
        // The checkbox id matches no case in onClick, so a tap only toggles its checked state,
        // which the Next case reads.
        termsCheckBox.setOnClickListener(this);
        TextView termsText = view.findViewById(R.id.t1);
        // Tapping the terms text opens the terms document in whatever app handles ACTION_VIEW for
        // that URL.
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://docs.example/TermsOfUse.pdf";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // LinkMovementMethod lets any link spans inside the text react to taps as well.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView privacyPolicyText = view.findViewById(R.id.t2);
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://docs.example/PrivacyPolicy.pdf";

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);


            }
        });
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        fragmentManager = getActivity().getSupportFragmentManager();

        // The keyboard's send action submits the form through performClick, so it runs the same
        // checkbox and connectivity checks as tapping Next.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled=false;
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    button.performClick();
                    handled=true;
                }
                return handled;
            }
        });
        // The inflated root is a layout rather than an EditText, so touches on the background hide
        // the keyboard; returning false lets the touch continue to other handlers.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    ((activity_login_signup) getActivity()).hideKeyboard(v);

                    return false;
                }

            });
        }
        // When arguments are supplied, the email is prefilled and the user name is kept only to be
        // forwarded.
        if(getArguments()!=null){
            email=getArguments().getString("email");
            userName=getArguments().getString("user_name");
            emailField.setText(email);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.allreadyhaveaccount:
                fragmentTransaction = fragmentManager.beginTransaction();
                // Added to the back stack so Back from the login screen returns to this form.
                fragmentTransaction.replace(R.id.frame_container_login_signup, new LoginFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.but_next:
                // The terms must be accepted before any network call is made.
                if (termsCheckBox.isChecked()) {
                    showMessage("You agree with the Terms and the Privacy Policy");
                    // The network state is read again here because the value from onCreateView may
                    // be out of date.
                    activeNetwork = cm.getActiveNetworkInfo();

                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        checkEmail();
                    } else
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();


                } else
                    showMessage("Please agree with the Terms and the Privacy Policy");

                break;

        }
    }
    private void checkEmail() {
        // The trimmed text is validated through the host activity, so this cast requires the
        // fragment to sit in activity_login_signup.
        if (((activity_login_signup) getActivity()).isValidEmail(emailField.getText().toString().trim())) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait...");
            // Cancelling the dialog only hides it; the request stays queued and its callbacks
            // still run.
            progressDialog.setCancelable(true);
            progressDialog.show();
            String baseUrl = apiHelper.getBaseUrl();
            String url = baseUrl + "/signup/checkemail";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A response can arrive after the fragment has been detached, so UI work is
                    // skipped unless it is still added.
                    if (getActivity() != null && isAdded()) {
                        progressDialog.dismiss();
                        // Any body that contains "found" counts as already registered; every other
                        // body moves on to the phone step.
                        if (response.contains("found")) {
                            emailField.setError("Email already registered!");
                            emailField.requestFocus();
                        } else {
                            CreateAccountPhoneFragment createAccountPhoneFragment = new CreateAccountPhoneFragment();
                            Bundle bundle = new Bundle();
                            // The email passed on is read from the field when the response
                            // arrives, not when Next was tapped.
                            bundle.putString("email", emailField.getText().toString());
                            if(!TextUtils.isEmpty(userName))
                                bundle.putString("user_name", userName);
                            createAccountPhoneFragment.setArguments(bundle);
                            fragmentTransaction = fragmentManager.beginTransaction();
                            // Added to the back stack so Back from the phone step returns to this
                            // email form.
                            fragmentTransaction.replace(R.id.frame_container_login_signup, createAccountPhoneFragment).addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null && isAdded()) {
                        progressDialog.dismiss();
                        // A failed request only shows a toast, and the user can tap Next again to
                        // retry.
                        Toast.makeText(context, "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                    }



                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The server expects the address under the key "et_email", and the field text
                    // is sent without trimming.
                    params.put("et_email", emailField.getText().toString());
                    return params;
                }
            };
            // A maxNumRetries value of 0 means Volley sends this request once and does not retry
            // on failure.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
        } else {
            emailField.setError("Enter Correct Email ID");
            emailField.requestFocus();
        }
    }
}
