/*
 * Lets the user turn notifications on or off and choose a notification tone, keeping both in
 * PrefsManager. onCreateView fills the screen from the stored values: an empty stored tone name
 * shows "Default", and the switch mirrors getStatus. Tapping the tone row launches the system
 * ringtone picker with request code 1. onActivityResult then stores the picked URI and its title
 * and updates the label. The back image calls goBack.
 */
package com.renvodor.renvodor.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;

public class NotificationSettingFragment extends BaseFragment {

    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    private Switch notificationSwitch;
    private ImageView backButton;
    private LinearLayout toneLayout;
    private TextView toneNameText;
    private Uri toneUri;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_setting, null, false);
        backButton = (ImageView) view.findViewById(R.id.img_back);
        toneLayout = (LinearLayout) view.findViewById(R.id.layNotificationTone);
        notificationSwitch = (Switch) view.findViewById(R.id.switchButton);
        toneNameText = (TextView) view.findViewById(R.id.toneName);
        context = getActivity();

        if (PrefsManager.getInstance(getActivity()).getRingtoneName().matches("")) {
            toneNameText.setText("Default");
        } else {
            toneNameText.setText(PrefsManager.getInstance(getActivity()).getRingtoneName());
        }

        // Restores the switch before its listener is attached below, so this initial setChecked
        // does not write the status back.
        if (PrefsManager.getInstance(getActivity()).getStatus()) {
            notificationSwitch.setChecked(true);
        } else {
            notificationSwitch.setChecked(false);
        }
        connectivityManager = (ConnectivityManager)getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is saved to PrefsManager immediately; there is no separate save
                // step.
                if(isChecked){
                    PrefsManager.getInstance(getActivity()).setStatus(true);
                }else {
                    PrefsManager.getInstance(getActivity()).setStatus(false);
                }
            }
        });

        backButton.setOnClickListener(this);
        toneLayout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                goBack();
                break;
            case R.id.layNotificationTone:
                // TYPE_RINGTONE limits the picker to ringtones. Request code 1 must match the case
                // handled in onActivityResult.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Ringtone");
                startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String title;
        // A cancelled pick, meaning any result other than RESULT_OK, leaves the stored tone and
        // the label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    toneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, toneUri);
                    title = ringtone.getTitle(context);
                    logDebug("title" + title);
                    // The picker can return a null URI, for example when a silent option is
                    // chosen. In that case nothing is stored and the label keeps its previous
                    // text.
                    if (toneUri != null) {
                        // The URI is stored in its string form, alongside the title that this
                        // screen reads back as the tone name on its next creation.
                        PrefsManager.getInstance(getActivity()).setRingtone(toneUri.toString());
                        PrefsManager.getInstance(getActivity()).setRingtoneName(title);
                        toneNameText.setText(title);
                    }
                    break;
            }
        }
    }
}
