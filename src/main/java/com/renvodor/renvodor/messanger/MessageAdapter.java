/*
 * Adapter that turns a list of ChatMessage objects into chat rows for a list view, with one layout
 * for the logged-in user's messages and another for everyone else's. getItemViewType picks the
 * layout by comparing each message's user id with the id stored in PrefsManager. getView then
 * inflates or reuses a row, fills its text, user name and relative time, and attaches a long-press
 * copy action. The adapter keeps the caller's list by reference; addMessage appends to it and
 * setMessages replaces it, and both call notifyDataSetChanged so the list redraws.
 */
package com.renvodor.renvodor.messanger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.model.ChatMessage;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    public Context context;
    /**
     * Set to 0 and 1 in the constructor, because view types must lie between 0 and
     * getViewTypeCount() minus 1.
     */
    private final int selfViewType;
    private final int otherViewType;
    /**
     * Only the reference is stored, so later edits the caller makes to this list also show up once
     * notifyDataSetChanged runs.
     */
    private ArrayList<ChatMessage> messages;

    private boolean enabled = false;

    private LayoutInflater inflater;
    public MessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        selfViewType = 0;
        otherViewType = 1;
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);


    }




    // Adds a message to the list and notifies the list of the change
    public void addMessage(ChatMessage message) {
        this.messages.add(message);
        notifyDataSetChanged();
    }


    /**
     * Swaps in a new backing list instead of merging it with the current one.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        Log.d("Addmessage", messages.toString());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are inserted ahead of others.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two distinct values that getItemViewType returns: 0 for own messages and
        // 1 for others.
        return 2;
    }

    // Messages sent by the logged-in user use the own layout, all others the other layout
    @Override
    public int getItemViewType(int position) {

        ChatMessage message = messages.get(position);


        // The stored id is read again on every call, so if the logged-in user changes, rows pick
        // up the new layout as they are rebound.
        if(message.getUserId().equals(PrefsManager.getInstance(context).getId()))
        {

            Log.d("MessageUser1234", message.getUserId());
            Log.d("MessageUserSeession1234", PrefsManager.getInstance(context).getId());
            return selfViewType;

        }
        else if(!message.getUserId().equals(PrefsManager.getInstance(context).getId()))
        {
            return otherViewType;
        }



        return selfViewType;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // The list view only hands back a convertView of the same view type, so a reused row in
        // this branch already has the chat_thread layout and a ViewHolder tag.
        if(getItemViewType(position)==selfViewType) {


            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.chat_thread, parent, false);
                holder = new ViewHolder();
                holder.messageText = row.findViewById(R.id.textViewMessage);
                holder.timeText = row.findViewById(R.id.textViewTime);
                holder.userNameText = row.findViewById(R.id.textViewUserName);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ChatMessage message = messages.get(position);
            Log.d("Loginuser", String.valueOf(messages.get(position)));
            SpannableString spanString = new SpannableString(message.getText());

            holder.messageText.setText(spanString);

            holder.userNameText.setText(message.getUserName());
            holder.timeText.setText(AppHelper.timeAgo(this.context, message.getTime()));

        }

        else if(getItemViewType(position)==otherViewType)
        {


            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.chat_thread_other, parent, false);
                holder = new ViewHolder();
                holder.messageText = row.findViewById(R.id.textViewMessage);
                holder.timeText = row.findViewById(R.id.textViewTime);
                holder.userNameText = row.findViewById(R.id.textViewUserName);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ChatMessage message = messages.get(position);
            Log.d("otheruser", String.valueOf(messages.get(position)));

            holder.messageText.setText(message.getText());
            holder.userNameText.setText(message.getUserName());
            holder.timeText.setText(AppHelper.timeAgo(this.context, message.getTime()));
        }
        // Long press copies the message text to the clipboard
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("copied", messages.get(position).getText());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, "message copied", Toast.LENGTH_SHORT).show();


                return false;
            }
        });




        return row;
    }


    /**
     * Holds the three TextViews found once per inflated row. It is stored as the row's tag so that
     * reused rows skip findViewById.
     */
    public class ViewHolder {
        public TextView messageText;
        public TextView timeText;
        public TextView userNameText;


    }
}
