/*
 * Shows contacts in a list so some can be picked, each row with a name, a phone and a checkbox,
 * and hands back the picked ones. A tap on a row goes through toggleUser, which flips the flag on
 * the Contact and redraws the list. getView then sets each checkbox from that flag. setUsers swaps
 * in another list of contacts, and getSelectedUsers reads the flags over whichever list is
 * current.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.model.Contact;

import java.util.ArrayList;

/**
 * Lists contacts to pick for a group: name, phone and a checkbox. The choice is kept on the
 * Contact objects, so a new adapter over the same contacts sees what was picked.
 */
public class UserListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Contact> users;

    public UserListAdapter(Context context, ArrayList<Contact> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Picks the contact at the position, or drops it when it was picked.
     */
    public void toggleUser(int position) {
        // Assumes position is in range, as the list's item clicks give it; the flag lives on the
        // shared Contact, so every holder of that object sees the change.
        users.get(position).setSelected(!users.get(position).isSelected());
        // Without this call the row keeps its old checkbox state until something else redraws the
        // list.
        notifyDataSetChanged();
    }

    /**
     * The picked contacts, in list order, in a new list.
     */
    public ArrayList<Contact> getSelectedUsers() {
        // A fresh list each call, so the caller may change it without touching the adapter; it is
        // empty when nothing is picked.
        ArrayList<Contact> selected = new ArrayList<>();
        for (Contact user : users) {
            if (user.isSelected()) {
                selected.add(user);
            }
        }
        return selected;
    }

    /**
     * The new list keeps whatever flags its contacts already carry; nothing is cleared here.
     */
    public void setUsers(ArrayList<Contact> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        // Rows are recycled: only a new row is inflated and gets a holder in its tag, and a reused
        // row takes its holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_send_multiple_invitation, parent, false);
            holder = new UserViewHolder();
            holder.name = convertView.findViewById(R.id.tv_contact_name);
            holder.phone = convertView.findViewById(R.id.tv_last_seen);
            holder.checkBox = convertView.findViewById(R.id.checked_select_user);
            // a tap anywhere on the row picks the contact (the list's item click)
            holder.checkBox.setClickable(false);
            // A focusable child would take the row's focus, and the list's item click would then
            // not fire.
            holder.checkBox.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }
        holder.name.setText(users.get(position).getName());
        holder.phone.setText(users.get(position).getPhone());
        // Set on every bind, because a recycled row still shows the checkbox state of the contact
        // it showed before.
        holder.checkBox.setChecked(users.get(position).isSelected());
        return convertView;
    }

    static class UserViewHolder {
        TextView name, phone;
        CheckBox checkBox;
    }
}
