/*
 * Runs one two-person chat screen. It loads the whole thread from the server, sends new messages
 * optimistically, and refetches the thread whenever a local "single_chat_event" broadcast arrives.
 * Both requests post the same users JSON, which is built from the other party's id and the
 * logged-in user's id, and they share one Volley tag. An emoticon popup sits over the keyboard
 * area. A global-layout listener measures the keyboard so that an empty footer can match its
 * height, and it closes the popup when the keyboard shrinks. Picking an emoticon inserts an inline
 * image span at the cursor, and its bitmap is cached by emoticon number.
 */
package com.renvodor.renvodor.messanger;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.model.ChatMessage2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity implements EmoticonAdapter.EmoticonListener {
    private ListView chatList;
    private EditText chatInput;
    private LinearLayout listParent, emoticonsFooter;
    private PopupWindow emoticonsPopup;
    private boolean keyboardVisible;
    /**
     * Height in pixels given to the footer and to the popup when it is created; it only changes
     * through setFooterHeight.
     */
    private int popupHeight;
    private View emoticonsPopupView;
    /**
     * Cache of decoded emoticon bitmaps, indexed by the emoticon's number minus one, so "1.png"
     * goes in slot 0 and "54.png" in slot 53.
     */
    private Bitmap[] emoticonBitmaps;
    /**
     * After the first successful fetch this is the same list object the adapter holds, so clearing
     * and refilling it here changes what the adapter shows.
     */
    private ArrayList<ChatMessage2> messages;
    private ChatAdapter chatAdapter;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    String messageText, chatId, userPhone;
    String[] userIds;
    private ProgressDialog progressDialog;
    /**
     * Built once by buildUsersJson and posted as the "users" parameter by both the fetch and the
     * send requests.
     */
    JSONArray usersJson;
    String userName;
    private String lastSeen = "";
    ImageView backButton;
    private TextView chatUserName, lastSeenView;
    /**
     * Both the fetch and the send requests are tagged with this value in the shared RequestManager
     * queue.
     */
    String requestTag = "createMessageRequest";


    private String userId;

    /**
     * Heights of 100 px or less are ignored, so a closed keyboard never shrinks the footer; a
     * larger height is stored for the popup and applied to the footer at full width.
     */
    private void setFooterHeight(int height) {
        if (height > 100) {
            popupHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.popupHeight);
            emoticonsFooter.setLayoutParams(params);
        }
    }

    /**
     * Keyboard height from the previous layout pass, used to spot a keyboard that is closing.
     */
    int lastKeyboardHeight = 0;

    private void listenForKeyboard(final View rootView) {

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard height is the root view height minus the bottom of the visible
                // frame. With a 1920 px root and a visible bottom of 1100, that is 820, so the
                // keyboard counts as visible and the footer becomes 820 px.
                Rect visibleFrame = new Rect();
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = rootView.getRootView().getHeight();
                int keyboardHeight = screenHeight - visibleFrame.bottom;
                // A drop of more than 50 px since the last pass, such as going from 820 to 0,
                // means the keyboard is closing, so the emoticon popup is dismissed with it.
                int diff = lastKeyboardHeight - keyboardHeight;
                if (diff > 50) {
                    emoticonsPopup.dismiss();
                }
                lastKeyboardHeight = keyboardHeight;
                if (keyboardHeight > 100) {
                    keyboardVisible = true;
                    setFooterHeight(keyboardHeight);
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    private void setUpClickListeners() {

        chatInput = findViewById(R.id.chat_content);
        chatInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (emoticonsPopup.isShowing()) {
                    emoticonsPopup.dismiss();
                }
            }
        });

        /*
        on click of send message
         */
        LinearLayout sendButton = findViewById(R.id.post_message);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is ignored before the network check, so no
                // request or toast is produced for it.
                if (chatInput.getText().toString().trim().length() > 0) {
                    chatInput.getText();
                    if (isNetworkAvailable()) {
                        sendMessage();
                    }else{
                        Toast.makeText(MessageActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        emoticonsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is made visible only when no keyboard is showing, so the popup that
                // opens at the bottom covers the footer's space instead of the list.
                emoticonsFooter.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
                emoticonsPopup.showAtLocation(listParent, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    /*
    Fetching chat messages of this chat thread
     */
    private void fetchChatMessages() {


        // Posts the users JSON and expects a JSON array of message objects. Each object needs
        // "message", "username" and "senderid", while "timestamp" is optional and defaults to an
        // empty string. The progress dialog is dismissed on both success and error.
        StringRequest post = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/create-chat/get-chat-details",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Chat_Application", response);
                        progressDialog.dismiss();
                        try {
                            // The list is cleared before parsing, so each fetch replaces the whole
                            // thread instead of adding to it.
                            messages.clear();
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String timestamp = jsonObject.optString("timestamp", "");

                                // A missing key throws JSONException here, which skips the
                                // remaining entries and the setMessages call below.
                                String message = jsonObject.getString("message");
                                String senderName = jsonObject.getString("username");
                                String senderId = jsonObject.getString("senderid");
                                ChatMessage2 chatMessage = new ChatMessage2(userIds, message, timestamp, senderName, senderId);
                                messages.add(chatMessage);
                            }
                            // Hands the activity's list to the adapter, which from then on shares
                            // it with this activity.
                            chatAdapter.setMessages(messages);

                            Log.d("Useradapter45566", messages.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Chat_Application", "Error: " + error.getMessage());
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("users", usersJson.toString());
                return params;
            }
        };
        post.setTag(requestTag);
        RequestManager.getInstance(this).addToRequestQueue(post);
    }

    /*
    building senders and receivers id in form of array of Json Objects
     */
    private void buildUsersJson() {
        // For userIds {"A", "B"} this produces [{"userid":"A"},{"userid":"B"}]; it must run after
        // userIds is filled.
        usersJson = new JSONArray();
        for (int i = 0; i < userIds.length; i++) {
            JSONObject userEntry = new JSONObject();
            try {
                userEntry.put("userid", userIds[i]);
                usersJson.put(userEntry);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("JsonArray", usersJson.toString());
    }

    /*
    Sending chat messages to the selected person
     */
    private void sendMessage() {
        Log.d("test11", usersJson.toString());
        messageText = chatInput.getText().toString().trim();
        if (messageText.equalsIgnoreCase("")) {
            return;
        }

        // The new message is built from the stored username and id and stamped with the current
        // epoch seconds before any network call.
        String senderName = com.renvodor.renvodor.Utility.PrefsManager.getInstance(MessageActivity.this).getUsername();
        final String timestamp = currentTimestamp();
        String senderId = PrefsManager.getInstance(MessageActivity.this).getId();

        final ChatMessage2 chatMessage = new ChatMessage2(userIds, messageText, timestamp, senderName, senderId);
        // The message is cleared from the input and added to the list at once. If the request
        // fails, the error listener removes that same object, so the list returns to how it was.
        chatInput.setText("");
        chatAdapter.addMessage(chatMessage);
        StringRequest post = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/create-chat",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("HELLO11", response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // The only thing read from a successful send is "chatid", which is
                            // stored in chatId.
                            chatId = jsonResponse.getString("chatid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d("Chat_Application", "ABC: SEND MESSAGE VOLLEY IS NOT CALLED");
                chatAdapter.removeMessage(chatMessage);
                Toast.makeText(MessageActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the request body, so it reads messageText as
                // it is then, not necessarily the value captured when this send started.
                params.put("senderid", PrefsManager.getInstance(MessageActivity.this).getId());
                params.put("message", messageText);
                params.put("username", com.renvodor.renvodor.Utility.PrefsManager.getInstance(MessageActivity.this).getUsername());
                params.put("senderphone", com.renvodor.renvodor.Utility.PrefsManager.getInstance(MessageActivity.this).getPhone());
                params.put("timestamp", timestamp);
                params.put("users", usersJson.toString());
                params.put("receiver_id", userId);
                Log.d("users", usersJson.toString());

                return params;
            }
        };
        post.setTag(requestTag);
        RequestManager.getInstance(this).addToRequestQueue(post);
        post.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1.0F));
    }

    /**
     * Creates the emoticon pager and the popup that holds it, and wires up its backspace and
     * dismiss behaviour. The popup takes popupHeight at construction, so setFooterHeight has to
     * run first.
     */
    private void setUpEmoticonsPopup() {
        ViewPager emoticonsPager = emoticonsPopupView.findViewById(R.id.emoticons_pager_popUp);
        // With 54 emoticons and 20 per page there are 3 pages, so a limit of 3 keeps every page
        // alive once it has been built.
        emoticonsPager.setOffscreenPageLimit(3);
        ArrayList<String> emoticons = new ArrayList<String>();
        emoticonBitmaps = new Bitmap[54];
        // The names "1.png" through "54.png" must match both the asset files and the number
        // parsing in onEmoticonSelected.
        for (short i = 1; i <= 54; i++) {
            emoticons.add(i + ".png");
        }
        EmoticonPagerAdapter pagerAdapter = new EmoticonPagerAdapter(this, emoticons, this);
        emoticonsPager.setAdapter(pagerAdapter);
        // The popup is created non-focusable, so key input keeps going to the chat field while the
        // emoticons show.
        emoticonsPopup = new PopupWindow(emoticonsPopupView, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, false);

        TextView backspaceButton = emoticonsPopupView.findViewById(R.id.emoticons_back);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic delete-key press sent to the input removes the character or emoticon
                // span just before the cursor.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                chatInput.dispatchKeyEvent(event);
            }
        });

        emoticonsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hiding the footer on dismiss gives the list back the bottom space the footer was
                // holding.
                emoticonsFooter.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onEmoticonSelected(final String emoticonName) {
        // The getter ignores its source argument and decodes the captured emoticon name instead.
        // For "7.png" the tokenizer yields "7", so the cache slot is 6, and the bitmap is loaded
        // only on first use.
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                StringTokenizer tokenizer = new StringTokenizer(emoticonName, ".");
                int i = Integer.parseInt(tokenizer.nextToken()) - 1;
                if (emoticonBitmaps[i] == null) {
                    emoticonBitmaps[i] = EmoticonAdapter.loadBitmap(MessageActivity.this, emoticonName);
                }
                Drawable d = new BitmapDrawable(getResources(), emoticonBitmaps[i]);
                // Bounds are set to the bitmap's own size, because a Drawable with empty bounds
                // would not draw inside the text span.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };
        Spanned emoticon = Html.fromHtml("<img src ='" + emoticonName + "'/>", imageGetter, null);
        int cursorPosition = chatInput.getSelectionStart();
        // The emoticon is inserted at the selection start, not appended, so it lands where the
        // cursor is.
        chatInput.getText().insert(cursorPosition, emoticon);
    }

    /**
     * If the CALL_PHONE permission is missing, it requests it with code 400 and returns without
     * dialing. The call only starts on a tap made after the permission has been granted.
     */
    public void callOnClick(View v) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + userPhone));
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 400);
            return;
        }
        startActivity(intent);

    }

    /*
    function to check for availability of Internet connection
     */
    protected boolean isNetworkAvailable() {
        // Returns true for a network that is connected or still connecting, and false when there
        // is no active network.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /*
    BroadcastReceiver to receive the broadcast data
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // The "id" extra is read, but its value is discarded.
            intent.getIntExtra("id", 0);
            Log.d("receiver", "Got message: " + message);
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app has posted, not only the one for this chat.
            notificationManager.cancelAll();


            // This check uses the network state captured once in onCreate, not the current state.
            if (networkInfo != null && networkInfo.isConnected()) {
                fetchChatMessages();
            } else {
                Toast.makeText(MessageActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Returns epoch seconds as a string; for example, 1700000000123 ms becomes "1700000000".
     */
    public String currentTimestamp() {
        long millisec = System.currentTimeMillis();
        long epoch = millisec / 1000;
        return epoch + "";
    }

    /**
     * Set only when the launching intent carried "notificationid"; it decides where the back
     * action goes.
     */
    private boolean openedFromNotification;

    @Override
    public void onBackPressed() {

        // If the chat was opened from a notification, MainActivity is started with CLEAR_TOP and
        // the "opennotificationalert" extra before this screen finishes; otherwise it only
        // finishes.
        if (openedFromNotification) {
            Intent intent = new Intent(MessageActivity.this, MainActivity.class);
            intent.putExtra("opennotificationalert", "opennotificationalert");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_chat);

        // The notification path reads the same three extras but not "lastseen", so lastSeen stays
        // an empty string there.
        if (getIntent().hasExtra("notificationid")) {
            userPhone = getIntent().getStringExtra("UserPhone");
            userId = getIntent().getStringExtra("UserId");
            userName = getIntent().getStringExtra("UserName");
            Log.d("UserPhonedsgdg", userPhone);
            Log.d("UserIdsdggddg", userId);
            Log.d("UserNamesgg", userName);
            openedFromNotification = true;
        } else {
            userPhone = getIntent().getStringExtra("UserPhone");
            userId = getIntent().getStringExtra("UserId");
            userName = getIntent().getStringExtra("UserName");
            lastSeen = getIntent().getStringExtra("lastseen");
        }
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network state is taken once here. Both the initial fetch below and every later broadcast
        // refetch decide based on this snapshot.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // Receiving the broadcast data
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("single_chat_event"));

        lastSeenView = findViewById(R.id.tv_last_seen);
        lastSeenView.setText(lastSeen);
        // Slot 0 holds the other party's id and slot 1 the logged-in user's id; buildUsersJson
        // reads this array, so it must run after both slots are set.
        userIds = new String[2];
        userIds[0] = userId;

        userIds[1] = PrefsManager.getInstance(MessageActivity.this).getId();
        buildUsersJson();

        chatUserName = findViewById(R.id.chat_user_name);
        chatUserName.setText(userName);

        backButton = findViewById(R.id.iv_backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        chatList = findViewById(R.id.chat_list);
        listParent = findViewById(R.id.list_parent);
        emoticonsFooter = findViewById(R.id.footer_for_emoticons);

        emoticonsPopupView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        // The dialog is shown before the fetch and is dismissed in either of the fetch's response
        // listeners.
        progressDialog.show();

        messages = new ArrayList<>();
        // The adapter starts with its own empty list; the first successful fetch replaces it with
        // the activity's messages list.
        chatAdapter = new ChatAdapter(this, new ArrayList<ChatMessage2>(), userIds);

        chatList.setAdapter(chatAdapter);
        chatList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list closes the emoticon popup, and returning false lets the list
                // still scroll.
                if (emoticonsPopup.isShowing()) {
                    emoticonsPopup.dismiss();
                }
                return false;
            }
        });
        if (messages != null) {
            if (networkInfo != null && networkInfo.isConnected()) {
                fetchChatMessages();
            } else {
                Toast.makeText(MessageActivity.this, "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
            }
            Log.w("Chat_Application", "Fetch message method has been called");
        }
        else {
            Log.w("Chat_Application", "Send message method has been called");

        }

        // This must run before setUpEmoticonsPopup, because the popup copies popupHeight when it
        // is built. A dimension of 100 px or less is ignored here, leaving popupHeight at 0.
        setFooterHeight((int) getResources().getDimension(R.dimen.keyboard_height));
        setUpEmoticonsPopup();
        // The keyboard listener and the click handlers both use emoticonsPopup, so they are
        // attached only after the popup exists.
        listenForKeyboard(listParent);
        setUpClickListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // A history request that answers later then finds the dialog already dismissed.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the popup is showing, any key press only closes it and returns without reaching
        // super.onKeyDown.
        if (emoticonsPopup.isShowing()) {
            emoticonsPopup.dismiss();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
