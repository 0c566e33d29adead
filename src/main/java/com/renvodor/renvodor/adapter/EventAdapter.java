/*
 * Feeds a list view with one row per EventItem, filling the name, place, date and time text views.
 * Rows are recycled with an EventViewHolder kept in each view's tag, and items are identified by
 * their position.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.model.EventItem;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<EventItem> events = new ArrayList<EventItem>();

	/**
	 * The list is held by reference, not copied, so the caller must call notifyDataSetChanged
	 * after editing it.
	 */
	public EventAdapter(Context c, ArrayList<EventItem> events) {
		this.context = c;
		this.events = events;

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
	 */
	public EventItem getEvent(int index) {
		return this.events.get(index);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		EventViewHolder holder = null;
		View view = convertView;
		if (convertView == null) {
			holder = new EventViewHolder();
			// Passing parent with attachToRoot false lets the row use the parent's layout
			// parameters without adding it to the parent, since the list view adds the row itself.
			view = inflater.inflate(R.layout.row_event_list, parent, false);

			holder.name = view.findViewById(R.id.tv_event_name);
			holder.place = view.findViewById(R.id.tv_event_place);
			holder.date = view.findViewById(R.id.tv_event_date);
			holder.time = view.findViewById(R.id.tv_event_time);

			view.setTag(holder);
		} else {
			holder = (EventViewHolder) convertView.getTag();
		}

		EventItem event = events.get(position);

		holder.name.setText(event.getEventName());
		holder.place.setText(event.getEventDestination());
		holder.date.setText(event.getEventDate());
		holder.time.setText(event.getEventTime());

		return view;
	}

	private static class EventViewHolder {
		TextView name;
		TextView place;
		TextView time;
		TextView date;
	}

}
