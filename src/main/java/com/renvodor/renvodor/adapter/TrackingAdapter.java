/*
 * Lists Contacts for group tracking, with each row showing a name, a profile picture, a selection
 * checkbox, how long ago the contact was last seen, and where. Selection is stored on each Contact
 * object, so it survives row recycling and is shared with the caller's list. toggleSelection and
 * setAllSelected change the selection and redraw, and getSelected collects the chosen contacts.
 * getView only copies the stored flag into the checkbox and attaches no listener to it.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TrackingAdapter extends BaseAdapter {

	private ArrayList<Contact> contacts;

	private Context context;

	/**
	 * Overwritten on each bind with that row's last-seen value, so it holds nothing per row.
	 */
	String lastUpdate;

	SmsHelper serverConfig = new SmsHelper();


	public TrackingAdapter(Context context, ArrayList<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;

	}

	/**
	 * Builds a new list of the selected contacts in display order. The list is empty when none are
	 * selected.
	 */
	public ArrayList<Contact> getSelected() {
		ArrayList<Contact> selected = new ArrayList<Contact>();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.get(i);
			if (contact.isSelected()) {
				selected.add(contact);
			}
		}
		return selected;
	}

	/**
	 * Flips the flag of the contact at position. The position must be within the list, or get
	 * throws.
	 */
	public void toggleSelection(int position) {
		if (!contacts.get(position).isSelected()) {
			contacts.get(position).setSelected(true);
		} else {
			contacts.get(position).setSelected(false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets the same flag on every contact, then a single redraw updates all checkboxes.
	 */
	public void setAllSelected(boolean selected) {

		if (selected) {
			for (Contact c: contacts) {
				c.setSelected(true);
			}
		} else {
			for (Contact c: contacts) {
				c.setSelected(false);
			}
		}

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

		TrackingRowHolder holder = null;
		if (convertView == null) {
			holder = new TrackingRowHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.group_tracking_row, null);

			holder.name = convertView
					.findViewById(R.id.tv_contact_name);
			holder.lastSeen = convertView
					.findViewById(R.id.tv_last_seen);
			holder.checkBox = convertView
					.findViewById(R.id.checked_select_user);
			holder.profileImage = convertView.findViewById(R.id.img_self);
			holder.lastLocation = convertView.findViewById(R.id.tv_last_location);

			convertView.setTag(holder);
		} else {
			holder = (TrackingRowHolder) convertView.getTag();
		}
		holder.name.setText(contacts.get(position).getName());
		holder.checkBox.setChecked(contacts.get(position).isSelected());
		AppHelper.loadImage(context,holder.profileImage,serverConfig.getBaseUrl()+"/images/"+contacts.get(position).getUserId()+"-self-profile-image.jpg");

        lastUpdate = contacts.get(position).getLastSeen();
        // An empty result counts as 0, and 0 or less shows "Last seen 0 sec. ago". Otherwise the
        // relative time from timeAgo follows "Last seen".
        String elapsedText = AppHelper.elapsedSeconds(context, lastUpdate);
        Integer elapsed = elapsedText.isEmpty() ? 0 : Integer.valueOf(elapsedText);
        Log.d("datetime", elapsed+"");
        holder.lastSeen.setText(elapsed <= 0 ? "Last seen 0 sec. ago" : "Last seen " + AppHelper.timeAgo(context, contacts.get(position).getLastSeen()));

		// TextUtils.isEmpty treats null and "" alike, so either one shows "Near unknown".
		if (!TextUtils.isEmpty(contacts.get(position).getLastLocation())) {
			holder.lastLocation.setText("Near " + contacts.get(position).getLastLocation());
		} else {
			holder.lastLocation.setText("Near unknown");
		}

		return convertView;
	}

	/**
	 * Caches one row's views in the row's tag, so recycled rows skip findViewById.
	 */
	private class TrackingRowHolder {
		TextView name;
		TextView lastSeen;
		TextView lastLocation;
		CheckBox checkBox;
		private CircleImageView profileImage;

	}


}
