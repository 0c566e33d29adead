/*
 * Shows contacts in a ListView with a checkbox each, for choosing whom to invite. The selection is
 * kept on the Contact objects themselves, so toggleSelection, selectAll and getSelectedJson all
 * work through the same list. The checkboxes are redrawn from that list after each change.
 * getSelectedJson turns the chosen contacts into a JSON string for the caller.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InvitationAdapter extends BaseAdapter{
    public InvitationAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
        // The inflater is fetched once here and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }
    SmsHelper serverConfig = new SmsHelper();
    private Context context;
    private ArrayList<Contact> contacts;
    private final LayoutInflater inflater;
    /**
     * Builds a JSON array with one map per selected contact. The keys are exactly "name" and
     * "mobile". Returns null, not an empty array, when nothing is selected.
     */
    public String getSelectedJson(){
        // Walks the contacts in list order, so the JSON array follows the order shown on screen.
        ArrayList<Map<String, String>> selectedAccounts = new ArrayList<>();
        for(Contact acc : contacts){
            if(acc.isSelected()){
                Map<String,String> data = new HashMap<>();
                data.put("name",acc.getName());
                data.put("mobile", acc.getPhone());
                selectedAccounts.add(data);
            }
        }

        if(selectedAccounts.size() > 0) {
            Gson gson = new Gson();
            // Gson writes each map as a JSON object, so one selected contact gives an array
            // holding a single object with that contact's name and mobile.
            return gson.toJson(selectedAccounts);
        }else{
            return null;
        }
    }


    /**
     * Flips one contact's flag and redraws the whole list; an index outside the list throws.
     */
    public void toggleSelection(int index){
        if(contacts.get(index).isSelected()){
            contacts.get(index).setSelected(false);
        } else{
            contacts.get(index).setSelected(true);
        }
        notifyDataSetChanged();

    }


    public void addContacts(ArrayList<Contact> inviteContacts){
        // Appends into the list object the adapter already holds, which is the caller's own list
        // when it came from the constructor or setContacts.
        this.contacts.addAll(inviteContacts);
        notifyDataSetChanged();
    }
    public void setContacts(ArrayList<Contact> contacts){
        this.contacts = contacts;
        notifyDataSetChanged();
    }
    /**
     * Sets every contact to the same state, then redraws once.
     */
    public void selectAll(boolean isSelected){
        if(isSelected){
            for(Contact acc : contacts){
                acc.setSelected(true);
            }
        }else{
            for(Contact acc : contacts){
                acc.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;
        View v = convertView;
        // A new row is inflated only when there is no view to reuse; reused rows carry their
        // holder in the tag.
        if(convertView == null){
            v = inflater.inflate(R.layout.custom_send_multiple_invitation, null);
            holder = new ContactViewHolder();
            holder.contactName = v.findViewById(R.id.tv_contact_name);
            holder.lastSeen = v.findViewById(R.id.tv_last_seen);
            holder.selectCheckBox = v.findViewById(R.id.checked_select_user);
            v.setTag(holder);
        }else{
            holder = (ContactViewHolder) v.getTag();
        }

        // The second text line shows the phone number.
        holder.lastSeen.setText(contacts.get(position).getPhone());
        // The checkbox is set from the contact on every bind, so a reused row never keeps another
        // contact's tick.
        holder.selectCheckBox.setChecked(contacts.get(position).isSelected());
        holder.contactName.setText(contacts.get(position).getName());


        return v;
    }
    public class ContactViewHolder{
        TextView contactName, lastSeen;
        CheckBox selectCheckBox;
    }

}
