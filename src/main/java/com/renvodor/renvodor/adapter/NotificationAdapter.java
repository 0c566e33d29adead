/*
 * Shows notifications in a ListView and reuses row views through a holder kept in each view's tag.
 * Each bind picks the title, message and colours from the item. Type "2" puts "group : " before
 * the title, and a count above 1 shows the count in place of the message. Seen status "1" gives a
 * white row, and any other value gives a green one. setItems swaps in a new list only when it is
 * non-empty, and times are shown as relative text by AppHelper.timeAgo.
 */
package com.renvodor.renvodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.model.Notification2;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    ArrayList<Notification2> items = new ArrayList<Notification2>();
    private Context context;
    /**
     * Set in the constructor from the system service and used for every new row.
     */
    private LayoutInflater inflater=null;
    ArrayList<Notification2> allItems = new ArrayList<>();
    public NotificationAdapter(ArrayList<Notification2> item, Context context){
        this.items = item;
        this.context = context;
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public ArrayList<Notification2> getItems(){
        return items;
    }
    /**
     * A null or empty argument is ignored, so this cannot empty the list. clear() empties the
     * previous list object itself, which may be a list the caller still holds; the list passed in
     * is never cleared, even when it is the one already shown.
     */
    public void setItems(ArrayList<Notification2> item){
        if(item != null && item.size() > 0){
            if (items != item)
                items.clear();
            items = item;
            notifyDataSetChanged();
        }
    }

    public  class NotificationViewHolder{
        private CardView cardLayout;
        private ImageView notificationIcon;
        private ImageView tickIcon;
        private TextView titleText;
        private TextView timeText;
        private LinearLayout completeBackground;
        private LinearLayout circleBackground;

        private TextView messageText;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) { return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        NotificationViewHolder holder = null;
        if(convertView==null){
            // A new row and holder are made only when the ListView has no view to reuse.
            convertView = inflater.inflate(R.layout.custom_notification_alert, null);
            holder = new NotificationViewHolder();

            holder.cardLayout = convertView.findViewById(R.id.swipeLayout);
            holder.completeBackground = convertView.findViewById(R.id.lay_complete_background);
            holder.circleBackground = convertView.findViewById(R.id.lay_circle_background);
            holder.notificationIcon = convertView.findViewById(R.id.img_notification);
            holder.titleText = convertView.findViewById(R.id.tv_notification_title);
            holder.timeText = convertView.findViewById(R.id.tv_time);
            holder.messageText = convertView.findViewById(R.id.tv_notification_message);
            holder.tickIcon = convertView.findViewById(R.id.tick);
            // The tick is hidden once, when the row is made; the bind below never changes it.
            holder.tickIcon.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        else {
            holder = (NotificationViewHolder) convertView.getTag();
        }


        if((items.get(i).getType()).equals("2")){
            holder.titleText.setText("group : "+items.get(i).getTitle());
        }else {
            holder.titleText.setText(items.get(i).getTitle());
        }

        // The count is a decimal string: "3" shows the text "3" in place of the message, while "1"
        // or "0" shows the message. A value that is not a whole number makes parseInt throw
        // NumberFormatException.
        if(Integer.parseInt(items.get(i).getCount()) > 1){
            holder.messageText.setText(items.get(i).getCount());
            holder.messageText.setTextColor(Color.BLACK);
        }else {
            holder.messageText.setText(items.get(i).getMessage());
        }
        // Set back to visible on every bind.
        holder.messageText.setVisibility(View.VISIBLE);
        String time = items.get(i).getTime();
        // The time string is passed to AppHelper.timeAgo unchanged, together with the context.
        holder.timeText.setText(AppHelper.timeAgo(context, time));
        // Only the exact string "1" counts as seen. Both branches set every colour, background and
        // icon, so a reused row never keeps the other state's style.
        if((items.get(i).getSeenStatus()).equals("1")){
            holder.completeBackground.setBackgroundColor(Color.WHITE);
            holder.circleBackground.setBackgroundResource(R.drawable.black_rounded);
            holder.titleText.setTextColor(Color.parseColor("#383838"));
            holder.messageText.setTextColor(Color.parseColor("#9a9a9a"));
            holder.timeText.setTextColor(Color.parseColor("#434343"));
            holder.notificationIcon.setImageResource(R.drawable.msg_icon);
            holder.messageText.setTextColor(Color.parseColor("#9a9a9a"));

        }
        else{
            // Unseen rows get a green background, a white title and time, a pale green message and
            // the green icon.
            holder.completeBackground.setBackgroundColor(Color.parseColor("#85b64e"));
            holder.circleBackground.setBackgroundResource(R.drawable.white_no_border);
            holder.titleText.setTextColor(Color.WHITE);
            holder.messageText.setTextColor(Color.parseColor("#c7e6a5"));
            holder.timeText.setTextColor(Color.WHITE);
            holder.notificationIcon.setImageResource(R.drawable.msg_icon_green);
            holder.messageText.setTextColor(Color.parseColor("#c7e6a5"));
        }

        return convertView;
    }
}
