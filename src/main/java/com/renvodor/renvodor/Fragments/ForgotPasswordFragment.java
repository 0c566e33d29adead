/*
 * Starts a password reset from one field that accepts either an email address or a phone number.
 * requestReset picks the branch. For a valid email it posts the address, a random 8-digit token
 * and a verification link built from the base URL, email and token. For a valid phone it posts the
 * number and a 6-digit code. A phone the server reports as found goes on to fetchCountryCode. Its
 * response stores countryCode and calls sendOtp, which builds the SMS URL and, when the reply
 * reports success, opens OtpFragment with the code, phone and country code. The fields
 * generatedCode, otpCode and countryCode carry state between these asynchronous callbacks, so the
 * steps must run in that order.
 */
package com.renvodor.renvodor.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.activity_login_signup;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires its host activity to be an activity_login_signup. isValidEmail and hideKeyboard are
 * reached through a cast to that class.
 */
public class ForgotPasswordFragment extends BaseFragment {

    EditText emailEdit;
    LinearLayout loginLayout, signupLayout;
    ProgressDialog progressDialog;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * Replaced with a new 6-digit code on every requestReset call, in the email branch as well.
     * The phone branch and sendOtp read whatever value it holds when they run.
     */
    String generatedCode;
    /**
     * phoneCheckResult holds the "result" string from the phone check. countryCode is written by
     * fetchCountryCode and must be set before sendOtp prepends it to the number.
     */
    String phoneCheckResult,countryCode;
    Context context;
    /**
     * Copied from generatedCode once the phone is confirmed, and handed to sendOtp as the code to
     * send.
     */
    String otpCode;
    SmsHelper apiUrls = new SmsHelper();
    Button nextButton;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    /**
     * Holds the SMS URL built by whichever builder sendOtp picks for the number's prefix.
     */
    String requestUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot_password, null, false);
        context=getActivity();
        fragmentManager = getActivity().getSupportFragmentManager();

        emailEdit = (EditText) view.findViewById(R.id.et_email);
        nextButton = (Button) view.findViewById(R.id.but_next);
        loginLayout = (LinearLayout) view.findViewById(R.id.lay_login);
        signupLayout = (LinearLayout) view.findViewById(R.id.lay_signup);
        // One dialog shared by both branches of requestReset. sendOtp replaces it with a new
        // instance before showing its own progress.
        progressDialog = new ProgressDialog(getActivity());
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        emailEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // The network is re-checked here on the keyboard path. The Next button
                        // calls requestReset directly without this check.
                        requestReset();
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

        nextButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        signupLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_signup:
                // goBack runs before CreateAccountEmailFragment replaces the container with its
                // own back-stack entry, so the sign-up screen takes the place of this one.
                goBack();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container_login_signup, new CreateAccountEmailFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.lay_login:
                goBack();
                break;

            case R.id.but_next:
                requestReset();
                break;
        }
    }

    private void requestReset()
    {
        // The code is generated before the input is validated, so even email or invalid input
        // replaces the previous generatedCode.
        generatedCode = generateCode();
        // The trimmed text is tested as an email first. Only when that fails is it tested as a
        // phone number, so input passing both checks takes the email branch.
        if(((activity_login_signup)getActivity()).isValidEmail(emailEdit.getText().toString().trim()))
        {

            // final so the anonymous getParams can capture it. The same token value goes into both
            // the verifycode parameter and the link.
            final String token = generateToken();

            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();

            String url = apiUrls.getBaseUrl() + "/forgotpassword/checkemail";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            if(getActivity()!=null && isAdded()) {
                                Log.d("hhsdjhsdfl", response);
                                progressDialog.dismiss();
                                // This reply is read as plain text, not JSON. "found" is tested
                                // first, so a body containing "found" goes back via goBack even if
                                // it also contains other text.
                                if (response.contains("found")) {
                                    Toast.makeText(getActivity(), "Link sent to Your email address", Toast.LENGTH_LONG).show();
                                    goBack();
                                }

                                else
                                if (response.contains("email not registered"))
                                {
                                    emailEdit.setError("Email is not Registered");
                                    emailEdit.requestFocus();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), "Error in sending Email,Please Try Again Later...", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if(getActivity()!=null && isAdded()) {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            )
            {
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("et_email", emailEdit.getText().toString().trim());
                    params.put("verifycode", token);
                    params.put("code",apiUrls.getBaseUrl() + "/forgotpassword/verifymail/" + emailEdit.getText().toString().trim() + "/" + token);
                    return params;
                }
            };

            RequestManager.getInstance(getActivity()).addToRequestQueue(request);

            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        else if(isValidPhone(emailEdit.getText().toString().trim()))
        {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(true);
            progressDialog.show();

            String url = apiUrls.getBaseUrl() + "/forgotpassword/checkPhone";
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            if(getActivity()!=null && isAdded()) {
                                progressDialog.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Unlike the email check, this reply is parsed as JSON. A
                                    // missing "result" key or a malformed body takes the catch
                                    // path and stops the flow.
                                    phoneCheckResult = jsonObject.getString("result");
                                    Log.d("mmmm", response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                                    return;
                                }
                                if (phoneCheckResult.contains("found")) {
                                    // The code already posted to checkPhone is kept as otpCode, so
                                    // the SMS and the later OtpFragment comparison both use the
                                    // same value.
                                    otpCode = generatedCode;
                                    // The OTP is not sent here. fetchCountryCode must first supply
                                    // countryCode, and its response callback calls sendOtp.
                                    fetchCountryCode(context);
                                } else {
                                    emailEdit.setError("Phone number is not registered");
                                    emailEdit.requestFocus();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            if(getActivity()!=null && isAdded()) {
                                progressDialog.dismiss();
                            }
                            showMessage("Some Thing Has Gone Wrong! Please Try Again Later");
                        }
                    }
            )
            {
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", emailEdit.getText().toString().trim());
                    // generatedCode is read at send time, and the code is posted to the server
                    // along with the phone.
                    params.put("code", generatedCode);
                    Log.d("phone",emailEdit.getText().toString());
                    return params;
                }
            };

            RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        }
        else
        {
            // Reached when the trimmed input is neither a valid email nor a valid phone. A toast
            // and the field error are both shown.
            Toast.makeText(getActivity(),"Enter correct email or phone",Toast.LENGTH_LONG).show();
            emailEdit.setError("Enter correct email or phone");
            emailEdit.requestFocus();

        }
    }

    // 8-digit token for the reset link
    private String generateToken() {
        // SecureRandom draws the value, not the plain Random the variable is typed as.
        Random generator = new SecureRandom();
        int num = generator.nextInt(100000000);
        // nextInt(100000000) yields 0 to 99,999,999, and %08d left-pads with zeros, so 42137
        // becomes "00042137". Locale.US keeps the digits ASCII in every device locale.
        String token = String.format(Locale.US, "%08d", num);
        return token;
    }

    // 6-digit code sent by SMS
    private String generateCode() {
        Random generator = new SecureRandom();
        int num = generator.nextInt(1000000);
        // nextInt(1000000) yields 0 to 999,999, padded to six places, so 4821 becomes "004821".
        String code = String.format(Locale.US, "%06d", num);
        return code;
    }

    private void sendOtp(final String code) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(true);
        progressDialog.show();
        // Drops the first character of countryCode and appends the trimmed phone. For example, a
        // country code of "+44" with phone 7700900000 gives "447700900000". That number does not
        // start with "91", so buildAlternateSmsUrl is used.
        String number = countryCode.substring(1) + emailEdit.getText().toString().trim();
        // The prefix of the joined number decides which SmsHelper builder forms the request URL.
        // Both builders get the same number and code.
        if (number.startsWith("91")) {
            requestUrl = apiUrls.buildSmsUrl(number, code);
        } else {
            requestUrl = apiUrls.buildAlternateSmsUrl(number, code);
        }
        StringRequest postRequest;
        postRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(getActivity()!=null && isAdded()) {
                            progressDialog.dismiss();
                            // Success is detected by either capitalisation of "success" anywhere
                            // in the body. Any other reply dismisses the dialog and does nothing
                            // more.
                            if (response.contains("success") || response.contains("Success")) {
                                showMessage("OTP sent");
                                OtpFragment otpFragment = new OtpFragment();
                                Bundle args = new Bundle();
                                // OtpFragment takes the code from generatedCode. This matches the
                                // code sent by SMS only because otpCode was copied from it before
                                // the country-code request.
                                args.putString("code", generatedCode);
                                args.putString("phone", emailEdit.getText().toString().trim());
                                args.putString("countrycode", countryCode);
                                otpFragment.setArguments(args);
                                fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.frame_container_login_signup, otpFragment)
                                        .addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(getActivity()!=null && isAdded()) {
                            progressDialog.dismiss();
                            Toast.makeText(getActivity(), "Error in sending OTP.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }

    public void fetchCountryCode(Context context)
    {
        String url=apiUrls.getBaseUrl() + "/creategroup/fetch-country-code";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.d("111111", response);
                        if (getActivity() != null && isAdded())
                        {
                        try {

                            JSONObject jsonObject = new JSONObject(response);
                            // countryCode must be stored before sendOtp runs, because sendOtp
                            // calls countryCode.substring(1) straight away.
                            countryCode = jsonObject.getString("countrycode");
                            Log.d("countrycode", countryCode);
                            Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            sendOtp(otpCode);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    };

                    // run() executes the Runnable on the current thread, so sendOtp runs
                    // synchronously inside this response callback.
                    runnable.run();
                        }
                        catch (JSONException e) {
                            // A reply without "countrycode" ends here with only a stack trace. The
                            // progress dialog shown by requestReset is left as it is.
                            e.printStackTrace();
                        }
                    }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (getActivity() != null && isAdded())
                        {
                            Toast.makeText(getActivity(),"Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        )
                {
                    @Override
                    protected Map<String, String> getParams()
                            {
                                Map<String, String> params = new HashMap<>();
                                params.put("phone",emailEdit.getText().toString().trim());
                                Log.d("fetchcodephone",emailEdit.getText().toString().trim());
                                return params;
                            }
                };
        // The tag lets the cancelAll below find any earlier country-code request. After a quick
        // second submit, only the latest request reaches the server.
        request.setTag("creategroup/fetch-country-code");

        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);

    }

}
