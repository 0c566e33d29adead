/*
 * Lets the user switch location sharing on or off and opens the allowed-group and who-tracks-me
 * screens. onCreateView binds the views, sets the switch from PrefsManager and wires the
 * listeners. Flipping the switch checks connectivity, then updateLocationStatus posts the new
 * value through the shared RequestManager queue. Only a reply of "updated" saves the choice to
 * PrefsManager and, when turning on, schedules the alarm receiver. Row taps replace the contents
 * of frame_container and push onto the back stack, using the fragmentManager captured in
 * onCreateView.
 */
package com.renvodor.renvodor.Fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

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

import java.util.HashMap;
import java.util.Map;

public class fragment_privicy_setting extends BaseFragment {


    View rootView;

    FragmentManager fragmentManager;
    android.support.v4.app.FragmentTransaction transaction;
    /**
     * ButterKnife.bind in onCreateView fills this field and switch_location; the other views are
     * looked up by hand.
     */
    @BindView(R.id.layout_allowed_group)
    LinearLayout layout_allowed_group;

    @BindView(R.id.switch_location)
    SwitchCompat switch_location;
    ImageView imgBack;
LinearLayout layWhoTrackMe;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;

    /**
     * Runs on each user toggle and sends one request per flip; with no network it only shows a
     * toast and sends nothing.
     */
    CompoundButton.OnCheckedChangeListener locationChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Skips all work once the fragment is detached, since both branches need the activity.
            if (getActivity() != null) {

if(isNetworkAvailable()) {
    updateLocationStatus(isChecked);
}else{
    Toast.makeText(getActivity(),"Check your internet connection and try again.",Toast.LENGTH_LONG).show();
}

                Log.e("locationsettings", "locationsettings    " + isChecked);

            }
        }
    };

    /**
     * isChecked is final because the response listener and getParams read it later, when the
     * request is sent or answered.
     */
    private void updateLocationStatus(final boolean isChecked) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                SmsHelper.getBaseUrl() + "/login/update-location-status",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The callback can arrive after the fragment has left its activity, so the
                        // activity is checked again before use.
                        if (getActivity() != null) {

                            // Any other body, even with a successful HTTP status, leaves the saved
                            // setting unchanged.
                            if (response.equalsIgnoreCase("updated")) {
                                PrefsManager.getInstance(getActivity()).setLocationStatus(isChecked);
                                Log.d("jjfdjkdsfg", response);

                                // The alarm is only scheduled when enabling; disabling just stores
                                // false.
                                if (isChecked) {
                                    AlarmManagerBroadcastReceiver alarmReceiver = new AlarmManagerBroadcastReceiver();
                                    alarmReceiver.setAlarm(getContext());
                                }


                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Please try again, Error in saving settings", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", PrefsManager.getInstance(getActivity()).getId());
                params.put("locationsetting", isChecked + "");
                Log.d("userid", PrefsManager.getInstance(getActivity()).getId());
                return params;
            }

        };
        // 40000 ms first timeout with one retry; with the default multiplier of 1 the retry waits
        // 80000 ms, so a failure can take about two minutes before the error toast.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available, so a request may be queued
        // before the link is fully up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Depends on onCreateView having run, since fragmentManager is assigned there.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_allowed_group: {
                transaction = fragmentManager.beginTransaction();
                // addToBackStack lets the back button return to this screen.
                transaction.replace(R.id.frame_container, new GroupListFragment()).addToBackStack(null);
                transaction.commit();
                break;
            }
            case R.id.lay_who_track_me :{
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.frame_container, new ContactListFragment()).addToBackStack(null);
                transaction.commit();
                break;
            }
            case R.id.img_back: {

                goBack();


                break;
            }

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_privicy_setting, null, false);
        ButterKnife.bind(this, rootView);
        layout_allowed_group.setOnClickListener(this);

        imgBack = (ImageView) rootView.findViewById(R.id.img_back);
        layWhoTrackMe = (LinearLayout) rootView.findViewById(R.id.lay_who_track_me);

        layWhoTrackMe.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        fragmentManager = getActivity().getSupportFragmentManager();

        // Set before the listener is attached, so loading the saved state does not send a server
        // update.
        switch_location.setChecked(PrefsManager.getInstance(getActivity()).isLocationEnabled());
        switch_location.setOnCheckedChangeListener(locationChangeListener);
        connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        return rootView;
    }
}
