/*
 * Backs a chat ListView with a list of ChatMessage2 items and draws each one using one of two row
 * layouts, chosen by whether its sender id matches the id stored in PrefsManager. The adapter
 * keeps a reference to the caller's list rather than a copy, so setMessages makes it share a list
 * with the caller. After that, addMessage and removeMessage change that shared list and then call
 * notifyDataSetChanged to redraw. Each row sets its message text and a relative time from
 * AppHelper.timeAgo, and a long press copies the message text to the clipboard.
 */
package com.renvodor.renvodor.messanger;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.renvodor.renvodor.model.ChatMessage2;

import java.util.ArrayList;

    public class ChatAdapter extends BaseAdapter {

        /**
         * Row view-type ids; getViewTypeCount returns 2, so these must stay within 0..1 for
         * ListView recycling.
         */
        private final int viewTypeSent = 0;
        private final int viewTypeReceived = 1;
        private LayoutInflater inflater;
        private ArrayList<ChatMessage2> messages;
        /**
         * Stored from the constructor and not read by any method here.
         */
        private String[] userIds;
        public Context context;



        public ChatAdapter(Context context, ArrayList<ChatMessage2> messages, String[] userIds) {
            this.context = context;
            this.userIds = userIds;
            this.messages = messages;
            this.inflater = LayoutInflater.from(context);
        }

        public void addMessage(ChatMessage2 message) {
            messages.add(message);
            notifyDataSetChanged();
        }

        public void removeMessage(ChatMessage2 message) {
            messages.remove(message);
            notifyDataSetChanged();
        }

        /**
         * Replaces the list reference rather than copying it, so later changes the caller makes to
         * this list show up here after the next notify.
         */
        public void setMessages(ArrayList<ChatMessage2> messages) {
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
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Any message whose sender id equals the logged-in user's id gets the sent layout, and
         * every other message gets the received layout; the final return is only a fallback.
         */
        @Override
        public int getItemViewType(int position) {
            ChatMessage2 userChat = messages.get(position);

            if (userChat.getSenderId().equals(PrefsManager.getInstance(context).getId())) {
                return viewTypeSent;
            } else if (!userChat.getSenderId().equals(PrefsManager.getInstance(context).getId())) {
                return viewTypeReceived;
            }
            return viewTypeSent;
        }

        /**
         * Inflates a row only when the recycled view is null, and otherwise reuses the ViewHolder
         * stored in its tag. Reuse is only correct because getItemViewType keeps sent and received
         * views in separate recycle pools.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (getItemViewType(position) == viewTypeSent) {
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.chat_thread, parent, false);

                    holder = new ViewHolder();
                    holder.messageText = convertView.findViewById(R.id.textViewMessage);
                    holder.timeText = convertView.findViewById(R.id.textViewTime);
                    holder.userNameText = convertView.findViewById(R.id.textViewUserName);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ChatMessage2 message = messages.get(position);
                holder.messageText.setText(message.getMessage());
                holder.timeText.setText(AppHelper.timeAgo(context, message.getTimestamp()));
                // The user-name view is hidden for sent rows, and the received branch below hides
                // it as well.
                holder.userNameText.setVisibility(View.GONE);

            } else if (getItemViewType(position) == viewTypeReceived) {
                if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.chat_thread_other, parent, false);

                    holder = new ViewHolder();
                    holder.messageText = convertView.findViewById(R.id.textViewMessage);
                    holder.timeText = convertView.findViewById(R.id.textViewTime);
                    holder.userNameText = convertView.findViewById(R.id.textViewUserName);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                ChatMessage2 message = messages.get(position);
                holder.messageText.setText(message.getMessage());
                holder.timeText.setText(AppHelper.timeAgo(context, message.getTimestamp()));
                holder.userNameText.setVisibility(View.GONE);
            }
            // A new listener is attached on every bind so that it captures the current position; a
            // recycled view therefore always copies the message it now shows.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("copied", messages.get(position).getMessage());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, "message copied", Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling can still run after the copy.
                    return false;
                }
            });
            return convertView;
        }

        /**
         * Holds the three lookups for a row so that findViewById runs only when the row is first
         * inflated.
         */
        public class ViewHolder {
            public TextView messageText;
            public TextView timeText;
            public TextView userNameText;
        }

    }
