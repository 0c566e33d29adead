/*
 * Shows the home screen: the stored username and five tappable entries, each of which swaps the
 * shared frame_container for another fragment. onCreateView inflates the layout, asks for contacts
 * permission and makes this fragment the click listener of every entry. onClick then maps the
 * tapped view's id to the target screen. Each swap is pushed on the back stack, so Back returns
 * here.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;

public class HomeFragment extends BaseFragment {
    LinearLayout notificationsLayout;
    LinearLayout settingsLayout;
    TextView viewMoreText;
    Context context;
    TextView usernameText;
    ProgressBar progressBar;

    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    @Override
    public void onClick(View view) {
        // The manager is looked up on every click rather than cached at creation, so it is taken
        // from the activity hosting this fragment at the moment of the tap.
        fragmentManager = getActivity().getSupportFragmentManager();
        switch (view.getId()) {
            case R.id.lay_invite_friends:
                fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes whatever fragment sits in frame_container. addToBackStack(null)
                // records the swap, so the Back key restores this home screen instead of leaving
                // the activity. The other cases follow the same pattern.
                fragmentTransaction.replace(R.id.frame_container,new ContactListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_my_group:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new GroupListFragment2()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_notifications:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new NotificationAlertFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.lay_settings:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new SettingsFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.tv_view_more:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.frame_container,new AboutUsFragment()).addToBackStack(null);
                fragmentTransaction.commit();
                break;
            // Clicks from any other view using this listener are ignored.
            default:
                break;
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        // With a null parent the inflated root is not attached here; the framework attaches the
        // returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_main_screen, null, false);

        super.onCreate(savedInstanceState);
        context = getActivity();
        // Runs on every view creation. Because the request goes through the activity, the result
        // arrives in the hosting activity's permission callback under request code 1.
        requestContactsPermission();

        // Clears FLAG_NOT_TOUCHABLE so the activity window accepts touches again if that flag was
        // left set.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // inviteFriendsLayout is declared in BaseFragment
        inviteFriendsLayout = view.findViewById(R.id.lay_invite_friends);
        LinearLayout myGroupLayout = view.findViewById(R.id.lay_my_group);
        notificationsLayout = view.findViewById(R.id.lay_notifications);
        progressBar= view.findViewById(R.id.progress);
        settingsLayout = view.findViewById(R.id.lay_settings);
        viewMoreText=view.findViewById(R.id.tv_view_more);

        inviteFriendsLayout.setOnClickListener(this);
        myGroupLayout.setOnClickListener(this);
        notificationsLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);
        viewMoreText.setOnClickListener(this);

        usernameText=view.findViewById(R.id.tv_username);
        // Shows the name stored in PrefsManager with a comma appended to it.
        usernameText.setText(PrefsManager.getInstance(this.getActivity()).getUsername()+",");

        return  view;
    }

    public void requestContactsPermission() {

        // When the system reports that a rationale should be shown, a message is shown first. Both
        // branches then send the same request with code 1, so the permission prompt is requested
        // either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            showMessage("Please allow Renvodor to access your contact list");
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS}, 1);
        }
    }
}
