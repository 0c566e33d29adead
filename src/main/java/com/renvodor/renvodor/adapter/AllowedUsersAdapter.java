/*
 * Feeds a list view with one row per Contact, each showing the contact's name, user id, a
 * server-hosted profile picture and a switch. The switch starts checked only when the contact's
 * state is 1. Tapping anywhere on a row passes the row position and its switch to the
 * AllowedUserListener given at construction. The switch carries its Contact as a tag, so the
 * listener can reach it. replaceContact and setContacts change the backing list and trigger a
 * redraw.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.listeners.AllowedUserListener;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AllowedUsersAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference, as assigned in the constructor and in setContacts, so
     * edits made elsewhere show after the next redraw.
     */
    private ArrayList<Contact> contacts = new ArrayList<Contact>();

    private Context context;
    private AllowedUserListener listener = null;

    SmsHelper serverConfig = new SmsHelper();

    public AllowedUsersAdapter(Context context, ArrayList<Contact> list, AllowedUserListener listener) {
        this.listener = listener;
        this.context = context;
        this.contacts = list;
    }

    /**
     * Swapping by remove then add keeps the list size and the order of the other rows. The
     * position must be from 0 to size minus 1, or the list throws IndexOutOfBoundsException.
     */
    public void replaceContact(int position, Contact contact) {
        contacts.remove(position);
        contacts.add(position, contact);
        notifyDataSetChanged();
    }

    public void setContacts(ArrayList<Contact> aContacts) {

        contacts = aContacts;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so every bind
        // starts from a blank layout.
        View view = inflater.inflate(R.layout.row_allowed_users, null);

        final TextView name = view.findViewById(R.id.tv_contact_name);

        final TextView lastSeen = view
                .findViewById(R.id.tv_last_seen);

        final CircleImageView imageView = view.findViewById(R.id.img_self);


        final SwitchCompat switchDel = view.findViewById(R.id.switch_del);

        // The URL is the base URL, then "/images/", then the user id, then
        // "-self-profile-image.jpg". MemoryPolicy.NO_CACHE skips the memory-cache lookup and
        // NetworkPolicy.NO_CACHE skips the disk cache, so the picture is fetched from the server
        // on each bind.
        Picasso.with(context).load(serverConfig.getBaseUrl() + "/images/" + contacts.get(position).getUserId() + "-self-profile-image.jpg")
                .noPlaceholder()
                .centerInside()
                .fit()
                .noFade()
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(imageView);


        // Drops any memory-cache entry for the same URL, so other Picasso requests for this
        // picture also reload it.
        Picasso.with(context).invalidate(serverConfig.getBaseUrl() + "/images/" + contacts.get(position).getUserId() + "-self-profile-image.jpg");

        name.setText(contacts.get(position).getName());
        lastSeen.setText(contacts.get(position).getUserId());

        if (contacts.get(position).getState() == 1) {
            switchDel.setChecked(true);
        } else {
            switchDel.setChecked(false);
        }

        // The tag lets the listener read which Contact the switch belongs to without looking it up
        // by position.
        switchDel.setTag(contacts.get(position));

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onItemClick(position, switchDel);
            }
        });
        return view;
    }

}
