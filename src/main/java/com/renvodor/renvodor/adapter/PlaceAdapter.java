/*
 * Feeds a list view with one row per NotificationItem, showing its title and, in the time view,
 * its name. Rows are recycled through a PlaceViewHolder stored as each row's tag, and items are
 * identified by their position.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.model.Notification2;
import com.renvodor.renvodor.model.NotificationItem;

import java.util.ArrayList;

public class PlaceAdapter extends BaseAdapter {

    ArrayList<NotificationItem> notifications;
    ArrayList<Notification2>  places = new ArrayList<>();

    private LayoutInflater inflater = null;


    public class PlaceViewHolder {
        private TextView title;
        private TextView time;

    }


    private Context context;

    /**
     * The notifications list is kept by reference. It must not be null, since getCount calls size
     * on it.
     */
    public PlaceAdapter(Context context, ArrayList<NotificationItem> notifications) {

        this.notifications = notifications;
        this.context = context;
    }


    @Override
    public int getCount() {

        return notifications.size();
    }

    @Override
    public Object getItem(int position) {

        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaceViewHolder holder = null;

        // A new row is inflated and its two text views cached only when no row is offered for
        // reuse. Otherwise the holder is taken from the row's tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.customplace, null);
            holder = new PlaceViewHolder();

            holder.title = convertView
                    .findViewById(R.id.tv_notification_title);

            holder.time = convertView
                    .findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {

            holder = (PlaceViewHolder) convertView.getTag();
        }


        // Text is set on every bind, including for recycled rows, so no value from a previous item
        // remains.
        holder.title.setText(notifications.get(position).getTitle());
        holder.time.setText(notifications.get(position).getName());

        return convertView;
    }

}
