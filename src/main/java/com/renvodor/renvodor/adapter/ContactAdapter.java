/*
 * Feeds a list view with one row per Contact, showing the name, the user id, a round avatar loaded
 * from the server and an online or offline background. Rows are recycled through
 * ContactViewHolder. The holder is created along with the inflated layout and kept in the view's
 * tag, so later binds skip the findViewById lookups. Tapping the avatar opens Imagefullactivity
 * with the avatar URL and the contact's name as extras. The backing list is shared with the caller
 * through the constructor, setContacts and getContacts.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.Imagefullactivity;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {

    private ArrayList<Contact> contacts = new ArrayList<Contact>();

    private Context context;

    SmsHelper serverConfig = new SmsHelper();


    public ContactAdapter(Context context,
                          ArrayList<Contact> objects) {
        this.context = context;
        this.contacts = objects;

    }

    /**
     * Returns the live backing list, not a copy, so changes made through it need a
     * notifyDataSetChanged call before they appear.
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
        Log.e("list ", "list " + contacts);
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

        ContactViewHolder holder = null;
        View view = convertView;

        // A null convertView means no row is offered for reuse, so the layout is inflated and its
        // child views are cached in a new holder.
        if (convertView == null) {
            holder = new ContactViewHolder();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.custom_contact_list, null);

            holder.name = view.findViewById(R.id.tv_contact_name);

            holder.lastSeen = view
                    .findViewById(R.id.tv_last_seen);
            holder.avatar = view.findViewById(R.id.img_self);

            holder.statusLayout = view
                    .findViewById(R.id.layout_status);
            view.setTag(holder);
        } else {

            // Reused rows already carry a holder in their tag, put there by the branch above.
            holder = (ContactViewHolder) convertView.getTag();

        }

        // The avatar URL uses the contact's user id. It is final so the click
        // listener below can use it.
        final String imageUrl =serverConfig.getBaseUrl()+"/images/"+contacts.get(position).getUserId()+"-self-profile-image.jpg";
        Log.d("bdshgshdfg",imageUrl);
        AppHelper.loadImage(context,holder.avatar,imageUrl);

        holder.name.setText(contacts.get(position).getName());
        holder.lastSeen.setText(contacts.get(position).getUserId());


        Picasso.with(context).load(imageUrl).into(holder.avatar);

        // The listener is set again on every bind and replaces the one from the row's previous
        // contact, so a recycled avatar opens the right picture. For user id 42, the image_url
        // extra is the base URL followed by /images/42-self-profile-image.jpg.
        holder.avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, Imagefullactivity.class);
                intent.putExtra("image_url", imageUrl);
                intent.putExtra("username", contacts.get(position).getName());
                context.startActivity(intent);
            }
        });

        // State 1 shows the online drawable and any other value shows the offline one. Both
        // branches set the background because a recycled row keeps its last one.
        if (contacts.get(position).getState() == 1) {
            holder.statusLayout.setBackgroundResource(R.drawable.online);
        } else {
            holder.statusLayout.setBackgroundResource(R.drawable.offline);
        }

        return view;
    }

    /**
     * Caches one row's child views. It is stored as the row's tag and read back when the list
     * passes that row in as convertView.
     */
    static class ContactViewHolder {
        TextView name;
        TextView lastSeen;
        CircleImageView avatar;
        LinearLayout statusLayout;

    }

}
