/*
 * Builds, once per view, a list of phone-book contacts to invite. The numbers of already matched
 * users saved under "finalContact" are loaded first. Each phone-book row is kept only if its
 * trailing national digits have not been seen, and the result is sorted by name. Taps toggle
 * selection through the adapter, and the send button gathers the selected numbers into one smsto:
 * intent offered through a chooser. Without the contacts permission the list stays empty and the
 * no-result text shows.
 */
package com.renvodor.renvodor.Fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.adapter.InvitationAdapter;
import com.renvodor.renvodor.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the phone-book contacts who are not users yet and invites the selected ones by SMS,
 * with the text and store link the app shares.
 */
public class InviteFragment extends BaseFragment {

    ListView inviteListView;
    TextView noResultView;
    Button sendInviteButton;
    InvitationAdapter adapter;
    ArrayList<Contact> inviteList = new ArrayList<>();
    int prefsMode = Context.MODE_PRIVATE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite, container, false);

        inviteListView = rootView.findViewById(R.id.list_send_multiple_invitation);
        noResultView = rootView.findViewById(R.id.tv_no_result);
        sendInviteButton = rootView.findViewById(R.id.btn_send_invite);

        // Loaded before the adapter is built, because the adapter receives this same list and the
        // empty check below reads it straight away.
        loadInviteList();
        adapter = new InvitationAdapter(getActivity(), inviteList);
        inviteListView.setAdapter(adapter);
        noResultView.setVisibility(inviteList.isEmpty() ? View.VISIBLE : View.GONE);

        inviteListView.setOnItemClickListener(this);
        sendInviteButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Reads the phone book and leaves out the numbers of the users found by the last contact
     * match (saved as "finalContact"), and numbers seen before.
     */
    private void loadInviteList() {
        inviteList.clear();
        // The permission is only checked here, never requested, so without it the list is simply
        // empty.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ArrayList<String> seenNumbers = new ArrayList<>();
        SharedPreferences prefs = getActivity().getSharedPreferences("Renvodor", prefsMode);
        try {
            // A missing key reads as an empty array. A malformed entry ends the loop there,
            // keeping the numbers read before it, and the phone book is still read.
            JSONArray finalContacts = new JSONArray(prefs.getString("finalContact", "[]"));
            for (int i = 0; i < finalContacts.length(); i++) {
                // Each saved entry must carry its phone at data[0].phone.
                seenNumbers.add(nationalNumber(finalContacts.getJSONObject(i).getJSONArray("data").getJSONObject(0).getString("phone")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A null number becomes empty, and the check below then skips the row.
            String national = phone == null ? "" : nationalNumber(phone);
            // Comparing national numbers drops contacts that are already users or already listed,
            // so a person stored twice, once with and once without the country code, appears only
            // once.
            if (name == null || national.isEmpty() || seenNumbers.contains(national)) {
                continue;
            }
            seenNumbers.add(national);
            // The stored number keeps only plus signs and digits, e.g. "+1 (555) 010-2000" becomes
            // "+15550102000".
            inviteList.add(new Contact(name, phone.replaceAll("[^+0-9]", ""), false, ""));
        }
        cursor.close();

        Collections.sort(inviteList, new Comparator<Contact>() {
            @Override
            public int compare(Contact c1, Contact c2) {
                // Case-insensitive because both names are lowercased; null names never reach here
                // because those rows were skipped.
                return c1.getName().toLowerCase().compareTo(c2.getName().toLowerCase());
            }
        });
    }

    /**
     * The last digits of a number (the national number's length), so that one number written
     * with or without its country code or trunk prefix compares equal.
     */
    private String nationalNumber(String phone) {
        // Example with a length of 10: "+1 555-010-2000" gives the 11 digits "15550102000", and
        // the last 10, "5550102000", are kept; shorter numbers are returned whole.
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() > AppHelper.nationalNumberLength ? digits.substring(digits.length() - AppHelper.nationalNumberLength) : digits;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onClick reads isSelected from the contacts in inviteList, so toggling must mark the same
        // objects the adapter was given.
        adapter.toggleSelection(position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_send_invite) {
            return;
        }
        ArrayList<String> numbers = new ArrayList<>();
        for (Contact contact : inviteList) {
            if (contact.isSelected()) {
                numbers.add(contact.getPhone());
            }
        }
        if (numbers.isEmpty()) {
            showMessage("Please select the contacts to invite.");
            return;
        }

        // The numbers are joined with ";" into one address, e.g. "smsto:+1555;+1666", so a single
        // message is addressed to all of them.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", "Location is shared via Renvodor." + "\n"
                + "https://play.google.com/store/apps/details?id=com.renvodor.renvodor&hl=en");
        // The user picks a messaging app, which receives the text and recipients without sending
        // them.
        startActivity(Intent.createChooser(intent, "Invite via"));
    }
}
