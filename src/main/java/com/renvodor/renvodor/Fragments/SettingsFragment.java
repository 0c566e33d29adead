/*
 * Builds the settings screen: the stored username and phone, a profile image loaded from the
 * server, rows that open sub-screens, and a distance-unit row. The field distanceUnit (0 for
 * kilometres, any other value for miles) is the shared state. fetchDistanceUnit sets it from the
 * server when the view is created, the distance dialog changes it, and updateMiles sends it back.
 * Each unit choice also writes the value as a string under the key "miles" in the "Renvodor"
 * SharedPreferences file and updates the label. Both requests are Volley POSTs whose form fields
 * are read from PrefsManager.
 */
package com.renvodor.renvodor.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {
    LinearLayout profileLayout;
    LinearLayout privacyLayout;
    LinearLayout deleteAccountLayout;
    LinearLayout notificationsLayout;
    LinearLayout helpLayout;
    LinearLayout distanceLayout;
    TextView usernameText;
    TextView phoneText;
    TextView distanceText;
    RadioButton milesRadio;
    RadioButton kmRadio;
    CircleImageView profileImage;
    ProgressBar progressBar;
    Context context;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    /**
     * 0 means kilometres and any other value means miles. It stays 0, and so shows kilometres in
     * the dialog, until the fetch succeeds or the user picks a unit.
     */
    int distanceUnit;
    /**
     * Receives the unit string read back from SharedPreferences in fetchDistanceUnit, defaulting
     * to "0" when nothing has been saved.
     */
    String storedDistanceUnit;
    /**
     * Mode passed to getSharedPreferences; 0 is Context.MODE_PRIVATE.
     */
    int prefsModeValue = 0;

    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    /**
     * Supplies the base URL for both requests and for the profile image path.
     */
    SmsHelper serverConfig = new SmsHelper();


    /**
     * Asks the server for this user's distance unit, identified by the stored phone. The call
     * returns at once; the label is set later, on the main thread, by the response listener.
     */
    public void fetchDistanceUnit(Context context) {
        StringRequest request = new StringRequest(Request.Method.POST, serverConfig.getBaseUrl() + "/creategroup/fetch-country-code",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("111111" , response);

                        // The reply can arrive after the fragment has been detached. Returning
                        // here avoids using a null activity and views that are no longer shown.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        try {

                            JSONObject jObject = new JSONObject(response);

                            // The reply must be a JSON object with an integer "miles". A missing
                            // key or a non-JSON body ends in the catch, which leaves the label
                            // unchanged. Example: {"miles":0} shows Kilometres, and {"miles":1}
                            // shows Miles.
                            distanceUnit = jObject.getInt("miles");
                            SharedPreferences pref=getActivity().getSharedPreferences("Renvodor", prefsModeValue);
                            storedDistanceUnit = pref.getString("miles", "0");
                            Log.d("sdasnklshjkahskdahs", storedDistanceUnit);
                            if (distanceUnit==0){
                                distanceText.setText("Kilometres");
                            }
                            else {
                                distanceText.setText("Miles");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Network errors show a toast only while the fragment is still attached.
                if (getActivity() == null || !isAdded()) {
                    return;
                } else {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the phone is read from
                // PrefsManager at send time, not when the request is queued.
                Map<String, String> params = new HashMap<String, String>();

                String phone = PrefsManager.getInstance(getActivity()).getPhone();
                params.put("phone", phone);
                Log.d("phonessafsfa", PrefsManager.getInstance(getActivity()).getPhone());

                return params;
            }};

        // The tag lets cancelAll below drop an earlier request still pending for the same
        // endpoint, so repeated calls leave only the newest one in the queue.
        request.setTag("creategroup/fetch-country-code");
        int socketTimeout = 0;
        // Sets an initial timeout of 0 ms, one retry and Volley's default backoff multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("creategroup/fetch-country-code");
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. It gates
     * both the initial fetch and every unit change.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available activeNetwork will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

            return true;
        }
        else
            return false;
    }

    /**
     * Sends the current distanceUnit for this user to the server. Callers set the field and save
     * it locally first, so the on-screen choice stands whatever the server replies.
     */
    public void updateMiles (){
        StringRequest request = new StringRequest(Request.Method.POST, serverConfig.getBaseUrl() + "/login/change-miles",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("dlslslsls", response);

                        // Uses the same detached-fragment guard as fetchDistanceUnit.
                        if (getActivity() == null || !isAdded()) {
                            return;
                        }
                        try {

                            JSONObject jObject = new JSONObject(response);
                            // Only the "result" string is read. A reply without it lands in the
                            // catch and changes nothing on screen.
                            String result = jObject.getString("result");

                            if (result.equals("updated")) {

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (getActivity() == null || !isAdded()) {
                    return;
                } else {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The unit is sent as its decimal string, for example 1 becomes "1", along with
                // the phone and userId from PrefsManager.
                params.put("miles",""+distanceUnit);
                params.put("phone", PrefsManager.getInstance(getActivity()).getPhone());
                params.put("userId", PrefsManager.getInstance(getActivity()).getId());

                Log.d("milesssssss" , ""+distanceUnit);
                Log.d("1111111phone" , PrefsManager.getInstance(getActivity()).getPhone());
                Log.d("userId" , PrefsManager.getInstance(getActivity()).getId());

                return params;
            }};
        // A tag-based cancel drops a pending update when another unit is picked quickly, so only
        // the latest choice is sent.
        request.setTag("login/change-miles");
        int socketTimeout = 0;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll("login/change-miles");
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_profile_detail, null, false);
        context = getActivity();

        privacyLayout = (LinearLayout) view.findViewById(R.id.lay_privacy);
        deleteAccountLayout = (LinearLayout) view.findViewById(R.id.lay_delete_my_account);
        notificationsLayout = (LinearLayout) view.findViewById(R.id.lay_notifications);
        helpLayout = (LinearLayout) view.findViewById(R.id.lay_help);
        helpLayout.setOnClickListener(this);
        distanceLayout=(LinearLayout)view.findViewById(R.id.lay_distance);
        distanceLayout.setOnClickListener(this);
        profileLayout = (LinearLayout) view.findViewById(R.id.lay_profile);

        privacyLayout.setOnClickListener(this);
        distanceText=(TextView)view.findViewById(R.id.textdistance);
        deleteAccountLayout.setOnClickListener(this);
        notificationsLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);

        usernameText = (TextView) view.findViewById(R.id.tv_profile_username);
        phoneText = (TextView) view.findViewById(R.id.tv_profile_phone);

        // Name and phone come from PrefsManager rather than the server, so they show what is
        // stored locally.
        usernameText.setText(PrefsManager.getInstance(getActivity()).getUsername());
        phoneText.setText(PrefsManager.getInstance(getActivity()).getPhone());
        profileImage = (CircleImageView) view.findViewById(R.id.img_self);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        connectivityManager = (ConnectivityManager)getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // Without a network the label keeps its layout text and distanceUnit stays 0 until a unit
        // is chosen.
        if(isNetworkAvailable()){
            fetchDistanceUnit(context);
        }
        else {
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
        }

        // The image path is built from the stored user id. For example, id 42 gives the base URL
        // followed by /images/42-self-profile-image.jpg.
        String imageUrl = serverConfig.getBaseUrl() + "/images/" + PrefsManager.getInstance(getActivity()).getId()+"-self-profile-image.jpg";

        AppHelper.loadImage(getActivity(), profileImage, imageUrl);

        // Cached here for onClick, which uses it for every navigation, so clicks must come after
        // the view has been created.
        fragmentManager = getActivity().getSupportFragmentManager();

        return view;
    }

    @Override
    public void onClick(View view) {
        // Every row except distance replaces frame_container with a sub-screen and adds the swap
        // to the back stack, so Back returns to settings.
        switch (view.getId()) {
            case R.id.lay_delete_my_account:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new DeleteAccountFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_help:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new HelpFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_notifications:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new NotificationSettingFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_profile:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new EditProfileFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_privacy:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, new fragment_privicy_setting()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_distance:
                // A new dialog is built on each tap. It is final so the listeners below can
                // dismiss it.
                final Dialog distanceDialog = new Dialog(getActivity());
                distanceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                distanceDialog.setCancelable(true);
                distanceDialog.setContentView(R.layout.enterknmiles);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(distanceDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                LinearLayout kilometresLayout = distanceDialog.findViewById(R.id.lay_killometer);
                LinearLayout milesLayout = distanceDialog.findViewById(R.id.miles);
                kmRadio=(RadioButton)distanceDialog.findViewById(R.id.radiokm);
                milesRadio=(RadioButton)distanceDialog.findViewById(R.id.radiomiles);
                // The radios are preset from distanceUnit before their change listeners are
                // attached, so opening the dialog does not itself trigger a save or a server
                // update.
                if (distanceUnit==0){
                    kmRadio.setChecked(true);
                }else {
                    milesRadio.setChecked(true);
                }

                // Tapping a whole row and toggling its radio button run the same steps in order:
                // set distanceUnit, update the label, close the dialog, save the value, then call
                // updateMiles so the request body carries the new value. With no network nothing
                // changes and the dialog stays open.
                kilometresLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isNetworkAvailable()){
                            distanceUnit = 0;
                            distanceText.setText("Kilometres");
                            distanceDialog.dismiss();
                            String distanceUnitText = String.valueOf(distanceUnit);
                            SharedPreferences pref = getActivity().getSharedPreferences("Renvodor", prefsModeValue);
                            SharedPreferences.Editor editor = pref.edit();
                            // Stored as "0" or "1" under the same key that fetchDistanceUnit reads
                            // back with the default "0".
                            editor.putString("miles",distanceUnitText);
                            editor.apply();
                            updateMiles();
                        }
                        else {
                            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

                        }


                    }
                });
                milesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isNetworkAvailable()){
                            distanceUnit = 1;
                            distanceText.setText("Miles");
                            distanceDialog.dismiss();
                            String distanceUnitText = String.valueOf(distanceUnit);
                            SharedPreferences pref = getActivity().getSharedPreferences("Renvodor", prefsModeValue);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("miles", distanceUnitText);
                            editor.apply();
                            updateMiles();
                        }
                        else {
                            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

                        }

                    }
                });
                // The checked flag is not consulted, so any change of this button's state,
                // checking or unchecking, selects kilometres and dismisses the dialog.
                kmRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(isNetworkAvailable()){
                            distanceUnit = 0;
                            distanceText.setText("Kilometres");
                            distanceDialog.dismiss();
                            String distanceUnitText = String.valueOf(distanceUnit);
                            SharedPreferences pref = getActivity().getSharedPreferences("Renvodor", prefsModeValue);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("miles",distanceUnitText);
                            editor.apply();
                            updateMiles();
                        }
                        else {
                            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

                        }
                    }
                });
                // Mirrors the kilometres listener, with distanceUnit set to 1 and the label set to
                // Miles.
                milesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(isNetworkAvailable()){
                            distanceUnit = 1;
                            distanceText.setText("Miles");
                            distanceDialog.dismiss();
                            String distanceUnitText = String.valueOf(distanceUnit);
                            SharedPreferences pref = getActivity().getSharedPreferences("Renvodor", prefsModeValue);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("miles",distanceUnitText);
                            editor.apply();
                            updateMiles();
                        }
                        else {
                            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

                        }
                    }
                });

                // The dialog is shown only after all four listeners are in place.
                distanceDialog.show();

        }
    }
}
