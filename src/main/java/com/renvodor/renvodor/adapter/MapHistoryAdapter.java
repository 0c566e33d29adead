/*
 * Shows a history of LocationRecord entries in a list, one row per record. Each row has its time,
 * an address line, a last-updated note, an optional distance and a start-to-end duration. Records
 * of type 0 are shown as a place ("Near ..."), and any other type is shown as a trip ("Trip to
 * ..." plus "From ..."). The adapter keeps its own list, filled by setTrackPoints, and recycles
 * rows through MapItemHolder. Distances are formatted with a miles setting read from the
 * "Renvodor" shared preferences when each row holder is made.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.model.TrackHistory.LocationRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MapHistoryAdapter extends BaseAdapter {

	/**
	 * Overwritten on each getView call with the current record's update time, so it keeps no value
	 * per row.
	 */
	String lastUpdate;
	private ArrayList<LocationRecord> trackPoints = new ArrayList<LocationRecord>();
	private LayoutInflater inflater;
	/**
	 * Besides the row's views, also keeps the miles setting read when the row was created, so
	 * recycled rows reuse it without reading the preferences again.
	 */
	public static class MapItemHolder {
		TextView dateTime;
		TextView address;
		TextView duration;
		TextView timeDiff;
		TextView distance;
		TextView destination;
		String miles;
		int milesValue;
		int preferenceMode = Context.MODE_PRIVATE;
	}

	public Context context;

	public MapHistoryAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ArrayList<LocationRecord> getTrackPoints() {
		return trackPoints;
	}

	/**
	 * Copies the given records into the adapter's own list, so later changes to the caller's list
	 * do not show until this is called again.
	 */
	public void setTrackPoints(ArrayList<LocationRecord> trackPoints) {
        this.trackPoints.clear();
        this.trackPoints.addAll(trackPoints);
        notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return trackPoints.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, rather than the record.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		MapItemHolder holder;
		if (rowView == null) {

			rowView = inflater.inflate(R.layout.map_item, null, false);
			holder = new MapItemHolder();
			try {
				SharedPreferences prefs =
						context.getSharedPreferences("Renvodor",
								holder.preferenceMode);
				// A missing key yields "0", which is then parsed to 0 and passed to
				// formatDistance.
				holder.miles = prefs.getString("miles", "0");
				Log.d("miles00000", holder.miles);
			} catch (Exception e) {
			}
			holder.milesValue = Integer.valueOf(holder.miles);
			holder.timeDiff = rowView.findViewById(R.id.time_diff);
			holder.address = rowView.findViewById(R.id.address);
			holder.dateTime = rowView.findViewById(R.id.date_time);
			holder.duration =
					rowView.findViewById(R.id.tv_time_duration);
			holder.distance = rowView.findViewById(R.id.tv_distance);
			holder.destination =
					rowView.findViewById(R.id.address_dest);

			rowView.setTag(holder);
		} else {
			holder = (MapItemHolder) rowView.getTag();
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy hh:mm a");
		LocationRecord item = trackPoints.get(position);
		String updated = ( item.getUpdateTime() != null) ? item.getUpdateTime(): "0";
		String started = ( item.getStartTime() != null) ? item.getStartTime(): "0";
		// Update and start times are text holding seconds, and a null one is read as "0".
		// Multiplying by 1000 gives the milliseconds that Date expects; for example, "90" becomes
		// 90000.
		long updateTime = Long.valueOf( updated)*1000;
		long startTime = Long.valueOf( started)*1000;
		// Addresses are split on commas and at most the first three parts are shown. For "A, B, C,
		// D" the parts are "A", " B", " C" and " D", and a type-0 row reads "Near A, B, C.".
		String[] addressSource = item.getSourceAddress().split(",");
		String[] destinationAddress = (item.getDestinationAddress()!=null) ? item.getDestinationAddress().split(",") : null;

    lastUpdate = trackPoints.get(position).getUpdateTime();
    String elapsedText = AppHelper.elapsedSeconds(context, lastUpdate);
    // An empty result from elapsedSeconds counts as 0 elapsed seconds. Zero or less shows the
    // fixed "Last seen 0 sec. ago" text instead of a relative time.
    Integer elapsed = elapsedText.isEmpty() ? 0 : Integer.valueOf(elapsedText);
    Log.d("datetime", elapsed+"");
    holder.timeDiff.setText(elapsed <= 0 ? "Last seen 0 sec. ago" : "Last updated " + AppHelper.timeAgo(context, item.getUpdateTime()));

		holder.dateTime.setText(format.format(new Date(updateTime)));
		// Both branches set the visibility of the distance and destination views, because a
		// recycled row keeps whatever the last record left.
		if (item.getType() == 0) {
			holder.dateTime.setText(format.format(new Date(updateTime)));
			if (addressSource.length > 2) {
				holder.address.setText("Near " + addressSource[0] + ","
						+ addressSource[1] + "," + addressSource[2] + ".");
			} else if (addressSource.length > 1) {
				holder.address.setText("Near " + addressSource[0] + ","
						+ addressSource[1] + ".");
			} else
				holder.address.setText("Near " + addressSource[0] + ".");
			holder.address.setTextColor(Color.BLUE);
			holder.address.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			holder.distance.setVisibility(View.GONE);
			holder.destination.setVisibility(View.GONE);
		} else {
			holder.dateTime.setText(format.format(new Date(updateTime)));
			holder.destination.setVisibility(View.VISIBLE);
			// Distance is shown only when the record has one, formatted with the miles setting
			// kept in the holder.
			if (item.getDistance() != null) {
				holder.distance.setVisibility(View.VISIBLE);
				holder.distance.setText("Distance" + " - "
						+ AppHelper.formatDistance(item.getDistance(),holder.milesValue));
			} else {
				holder.distance.setVisibility(View.GONE);
			}
			// The destination is optional. When it is null, the address is left empty.
			if (destinationAddress != null) {
				if (destinationAddress.length > 2) {
					holder.address.setText("Trip to " + destinationAddress[0]
							+ ", " + destinationAddress[1] + ","
							+ destinationAddress[2] + ".");
				} else if (destinationAddress.length > 1) {
					holder.address.setText("Trip to " + destinationAddress[0]
							+ ", " + destinationAddress[1] + ".");
				} else if (destinationAddress.length == 1) {
					holder.address.setText("Trip to " + destinationAddress[0]
							+ ".");
				}
				holder.address.setTextColor(Color.RED);
			} else
				holder.address.setText("");

			if (addressSource.length > 2) {
				holder.destination.setText("From " + addressSource[0] + ","
						+ addressSource[1] + "," + addressSource[2] + ".");
			} else if (addressSource.length > 1) {
				holder.destination.setText("From " + addressSource[0] + ","
						+ addressSource[1] + ".");
			} else if (addressSource.length == 1) {
				holder.destination.setText("From " + addressSource[0] + ".");
			}
		}
		holder.address.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		// Equal start and update times mean there is no span to show, so the duration view is
		// hidden.
		if (updateTime != startTime) {
			holder.duration.setVisibility(View.VISIBLE);
			// For a type-0 record in the first row, only the start time is given, as "Since ...".
			// Every other row shows the start and end times with the difference in brackets.
			if ((item.getType() == 0) && (position == 0)) {
				holder.duration.setText("Since " + format.format(new Date(startTime)));
			} else {
				holder.duration
						.setText(format.format(new Date(startTime)) + "  -  "
								+ format.format(new Date(updateTime))
								+ "("
								+ AppHelper.formatTimeDifference(
										context, item.getStartTime(), item.getUpdateTime()) + ")");
			}
		} else {
			holder.duration.setVisibility(View.GONE);
		}
		// The record is kept on the address view, so code holding that view can get the record
		// back.
		holder.address.setTag(item);

		return rowView;
	}
}
