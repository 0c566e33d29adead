/*
 * Shows one group's chat screen. On creation it loads the group's details from the server, decides
 * whether the current user may chat, then loads and shows the message history. The member ids from
 * the details response feed every later request and every ChatMessage, so fetchGroupDetails has to
 * finish before fetchMessages or sendMessage build their parameters. A local broadcast triggers a
 * reload of the messages, and a sent message goes into the adapter at once and is then posted. A
 * non-admin member whose status is "decline" gets accept and decline buttons in place of a working
 * input, and an emoticon popup sized to the measured keyboard height inserts inline images into
 * the text field.
 */
package com.renvodor.renvodor.Fragments;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvodor.renvodor.R;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.model.ChatMessage;
import com.renvodor.renvodor.messanger.EmoticonAdapter;
import com.renvodor.renvodor.messanger.EmoticonPagerAdapter;
import com.renvodor.renvodor.messanger.MessageAdapter;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.SmsHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EmoticonAdapter.EmoticonListener so the emoticon pager can call onEmoticonSelected.
 * The overriding onClick serves both the back arrow and the group header, which are given this
 * fragment as their click listener.
 */
public class GroupChatFragment extends BaseFragment implements EmoticonAdapter.EmoticonListener {


    //variables Declaration
    android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Reused for the details-screen transaction in onClick and for the detach/attach reload after
     * accepting, so it holds whichever transaction was begun last.
     */
    android.support.v4.app.FragmentTransaction fragmentTransaction;
    LinearLayout groupDetailsLayout;
    TextView groupNameView, memberCountView;
    /**
     * groupId and adminOfGroup come from the fragment arguments, and groupName and groupImageUrl
     * from the details response. adminOfGroup is compared with the id from PrefsManager to decide
     * whether the accept/decline check applies.
     */
    String groupName, groupId, adminOfGroup, groupImageUrl;
    ProgressBar progressBar;
    ImageView backButton;
    CircleImageView groupImageView;


    //Chat Window Variables
    private MessageAdapter chatAdapter;
    private LinearLayout emoticonsFooter;
    private ListView chatListView;
    private EditText messageInput;
    private LinearLayout sendButtonLayout;
    /**
     * Pixel height for the emoticon footer and popup. It stays 0 until applyEmoticonsHeight is
     * given a value above 100.
     */
    private int emoticonsHeight;
    private PopupWindow emoticonsPopup;
    /**
     * Index i holds the bitmap loaded from "(i+1).png", so the bitmap for the name n.png sits at n
     * - 1.
     */
    private Bitmap[] emoticonBitmaps;
    private View emoticonsView;
    private LinearLayout chatParentLayout;
    /**
     * Updated on every global layout pass by watchKeyboard. The footer click reads it to decide
     * whether the footer is hidden behind the popup or shown.
     */
    private boolean keyboardVisible;
    private String currentDateTime;
    private ProgressDialog progressDialog;
    private JSONObject responseJson;
    View rootView;
    JSONArray usersArray;
    JSONObject groupData;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    String userId, memberCount, userStatus;
    JSONObject memberJson;
    /**
     * Rebuilt from scratch on every fetchMessages response and then handed to the adapter.
     * Messages sent from this screen go straight to the adapter and are not added here.
     */
    public ArrayList<ChatMessage> messageList;
    /**
     * Gets one {"declineuserid": id} object for each member whose status is "decline" in a details
     * response.
     */
    private JSONArray declinedUsers = new JSONArray();


    /**
     * requestTag groups the history, chat and notification requests under one Volley tag.
     * messageText and timestamp are fields because sendMessage's getParams reads them when Volley
     * builds the request body, after sendMessage has returned.
     */
    String requestTag = "createMessageRequest", messageText, timestamp, chatId;
    /**
     * Member ids in the order of the details response's users array. It is null until
     * fetchGroupDetails succeeds, and both getUsersJson and every ChatMessage depend on it.
     */
    String[] userIds;
    /**
     * Same length and order as userIds, but only the slots of members whose status is "accept" get
     * an id; the other slots stay null.
     */
    String[] acceptedUserIds;


    //variable for Accept Decline Functionality
    LinearLayout acceptDeclineLayout;
    Button declineButton, acceptButton;

    //API base URL
    SmsHelper apiConfig = new SmsHelper();
    String resultStatus, dataString;
    /**
     * Keyboard height measured on the previous layout pass, compared with the new one to detect
     * the keyboard closing.
     */
    int previousKeyboardHeight = 0;
    /**
     * setupAcceptDecline sets this to false for a non-admin member who has declined, and
     * fetchGroupDetails then skips loading messages.
     */
    Boolean canChat = true;


    @Override
    public void onClick(View v) {

        // Dispatches on the view id because this one listener is attached to both the back arrow
        // and the group header.
        switch (v.getId()) {

            case R.id.img_back:
                // With more than one entry on the back stack, popping returns to the previous
                // screen inside the same activity. Otherwise the whole activity is closed.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;

            case R.id.lay_group_details:

                // GroupDetailFragment receives the same two arguments this fragment was created
                // with, under the same keys.
                Bundle args = new Bundle();
                GroupDetailFragment groupDetailFragment = new GroupDetailFragment();

                args.putString("admin_of_group", adminOfGroup);
                args.putString("groupId", groupId);
                groupDetailFragment.setArguments(args);

                fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces the content of frame_container and records the step on the back stack,
                // so going back from the details screen returns to this chat.
                fragmentTransaction.replace(R.id.frame_container, groupDetailFragment).addToBackStack(null);
                fragmentTransaction.commit();
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_chat, null,
                false);

        // The arguments are used without a null check, so the fragment must be created with a
        // Bundle holding groupId and admin_of_group.
        Bundle args = getArguments();

        // The dialog has to exist before fetchGroupDetails runs, because that method shows it
        // immediately.
        progressDialog = new ProgressDialog(getActivity());

        groupId = args.getString("groupId");
        adminOfGroup = args.getString("admin_of_group");

        backButton = rootView.findViewById(R.id.img_back);
        groupImageView =  rootView.findViewById(R.id.img_group);
        backButton.setOnClickListener(this);

        groupDetailsLayout = rootView.findViewById(R.id.lay_group_details);
        groupNameView = rootView.findViewById(R.id.tv_group_name);
        memberCountView = rootView.findViewById(R.id.tv_no_of_members);
        progressBar = rootView.findViewById(R.id.progressBar);
        fragmentManager = getActivity().getSupportFragmentManager();

        chatListView =  rootView.findViewById(R.id.group_Chat_list);

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Details, and through them the messages, are loaded only when a connected network is
        // found at creation. Without one the screen shows only a toast, and userIds stays null.
        if (networkInfo != null && networkInfo.isConnected()) {
            fetchGroupDetails();
        } else
            Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();

        // ADJUST_RESIZE shrinks the window above the soft keyboard, which changes the visible
        // frame that watchKeyboard measures. STATE_VISIBLE asks for the keyboard to show when the
        // screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        groupDetailsLayout.setOnClickListener(this);


        chatParentLayout = rootView.findViewById(R.id.list_groupChatParent);
        emoticonsFooter = rootView.findViewById(R.id.footer_for_emoticons);
        messageInput =  rootView.findViewById(R.id.group_Chat_content);
        sendButtonLayout =  rootView.findViewById(R.id.post_Group_Message);
        // The popup layout is inflated on its own, not into rootView, because it is shown in a
        // separate PopupWindow.
        emoticonsView = getActivity().getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        messageList = new ArrayList<ChatMessage>();

        // Order matters here. emoticonsFooter must be found before applyEmoticonsHeight runs, the
        // height must be set before setupEmoticonsPopup creates the popup with it, and the popup
        // must exist before watchKeyboard's listener can dismiss it.
        applyEmoticonsHeight((int) getResources().getDimension(R.dimen.keyboard_height));
        loadEmoticonBitmaps();
        setupEmoticonsPopup();

        watchKeyboard(chatParentLayout);

        // The adapter starts with its own empty list. messageList reaches it only later, through
        // setMessages, when the history arrives.
        chatAdapter = new MessageAdapter(getActivity(), new ArrayList<ChatMessage>());

        chatListView.setAdapter(chatAdapter);

        // Registered here and unregistered in onDestroy. Each "group_chat_event" broadcast leads
        // to a new fetchMessages.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver,
                new IntentFilter("group_chat_event"));
        setClickListeners();


        return rootView;
    }


    /**
     * Ignores heights of 100 px or less, so a closed keyboard never collapses the footer. For
     * example, 820 makes the footer full width and 820 px tall. Only the footer is resized; the
     * popup keeps the height it was created with.
     */
    private void applyEmoticonsHeight(int keyboardHeight) {
        if (keyboardHeight > 100) {
            emoticonsHeight = keyboardHeight;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, emoticonsHeight);
            emoticonsFooter.setLayoutParams(params);
        }
    }

    private void watchKeyboard(final View rootView) {
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // On each layout pass, the root view's height minus the bottom of the visible
                // frame gives the height covered by the keyboard. For example, a 1920 px root with
                // a visible bottom of 1100 gives 820, which marks the keyboard visible and resizes
                // the footer.
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                int heightDifference = screenHeight - r.bottom;
                // A drop of more than 50 px since the last pass means the keyboard closed or
                // shrank, so the emoticon popup is dismissed with it. For example, 820 followed by
                // 0 dismisses it, while 820 followed by 800 does not.
                if (previousKeyboardHeight - heightDifference > 50) {
                    emoticonsPopup.dismiss();
                }

                previousKeyboardHeight = heightDifference;
                // Differences of 100 px or less count as no keyboard.
                if (heightDifference > 100) {
                    keyboardVisible = true;
                    applyEmoticonsHeight(heightDifference);

                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    private Bitmap loadEmoticon(String emoticon) {
        return EmoticonAdapter.loadBitmap(getActivity(), emoticon);
    }

    /**
     * The first server step. It fetches the group and fills in the name, member count, member ids
     * and the current user's own status, then hands over to setupAcceptDecline and, if chatting is
     * allowed, to fetchMessages.
     */
    private void fetchGroupDetails() {

        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        String url = apiConfig.getBaseUrl() + "/get-group-detail";
        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response can arrive after the fragment is detached, and this check
                        // keeps the callback from touching views or getActivity in that case.
                        if (getActivity() != null && isAdded()) {
                            progressDialog.dismiss();
                            try {
                                responseJson = new JSONObject(response);
                                resultStatus = responseJson.getString("result");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Any result text containing "false" stops processing, so the member
                            // list, accept/decline setup, message load and image load are all
                            // skipped.
                            if (!resultStatus.contains("false")) {
                                try {
                                    // data is read as a string and then parsed again, so the field
                                    // parses whether it holds a nested object or JSON text.
                                    dataString = responseJson.getString("data");
                                    groupData = new JSONObject(dataString);

                                    groupName = groupData.getString("group_name");
                                    groupNameView.setText(groupName);

                                    memberCount = groupData.getString("no_of_members");
                                    groupImageUrl = groupData.getString("group_image");
                                    memberCountView.setText(memberCount + " members");
                                    usersArray = groupData.getJSONArray("users");
                                    // Both arrays are sized to the member count so that index i
                                    // matches users[i]. For example, three members give length 3
                                    // even if only two have accepted.
                                    userIds = new String[usersArray.length()];
                                    acceptedUserIds = new String[usersArray.length()];

                                    for (int i = 0; i < usersArray.length(); i++) {
                                        JSONObject currentObject = usersArray.getJSONObject(i);
                                        userId = currentObject.getString("userId");
                                        String memberStatus=currentObject.getString("status");

                                        // userStatus is taken only from the entry whose userId
                                        // equals the id stored in PrefsManager.
                                        if (userId.equals(PrefsManager.getInstance(getActivity()).getId()))
                                            userStatus = currentObject.getString("status");
                                        userIds[i] = userId;

                                        if(memberStatus.equals("accept")) {
                                            acceptedUserIds[i] = userId;
                                        }else if (memberStatus.equals("decline")){
                                          JSONObject obj = new JSONObject();
                                            obj.put("declineuserid",userId);
                                            declinedUsers.put(obj);
                                        }
                                        Log.d("Users", userId);
                                    }
                                    Log.d("users2",usersArray.toString());
                                    // This must run before the canChat test, because it is the
                                    // call that sets canChat to false for a declined member.
                                    setupAcceptDecline();
                                    if (canChat) {
                                        Log.d("fetchMessages()","fetchMessages() called");
                                        // The dialog was dismissed at the top of this callback, so
                                        // it is shown again for the message load; fetchMessages
                                        // dismisses it.
                                        progressDialog.setMessage("Please Wait...");
                                        progressDialog.show();
                                        fetchMessages();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            // The image URL is the base URL plus the relative path from the
                            // response. Memory and network caching are both turned off and the
                            // cached entry is invalidated, so the group image is fetched fresh
                            // every time.
                            com.squareup.picasso.Picasso.with(getActivity())
                                    .load(apiConfig.getBaseUrl() + groupImageUrl)
                                    .noPlaceholder()
                                    .centerCrop()
                                    .fit()
                                    .noFade()
                                    .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE).networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE)
                                    .into(groupImageView);

                            com.squareup.picasso.Picasso.with(getActivity())
                                    .invalidate(apiConfig.getBaseUrl() + groupImageUrl);
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            // Volley calls getParams when it builds the form body, so groupId and adminOfGroup are
            // read at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("groupId", groupId);
                map.put("admin_of_group", adminOfGroup);
                return map;
            }
        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }



    /**
     * Wires up the text field, the send button and the emoticon footer. It must run after
     * setupEmoticonsPopup, because these listeners use emoticonsPopup.
     */
    private void setClickListeners() {

        messageInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Tapping the text field closes the popup when it is shown above its anchor.
                if (emoticonsPopup.isAboveAnchor()) {
                    emoticonsPopup.dismiss();
                }

            }
        });

        sendButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Input that is only whitespace does nothing. The network check uses
                // isConnectedOrConnecting, which also accepts a connection that is still being set
                // up.
                if (messageInput.getText().toString().trim().length() > 0) {
                    if (isNetworkAvailable()) {
                        sendMessage();
                    } else {
                        Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        emoticonsFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the keyboard is up the footer stays hidden. While it is down, the footer
                // (sized to the last keyboard height) is made visible, so the layout leaves space
                // for the popup.
                emoticonsFooter.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
                // The popup is shown at the bottom of chatParentLayout's window. Its dismiss
                // listener hides the footer again.
                emoticonsPopup.showAtLocation(chatParentLayout, Gravity.BOTTOM, 0, 0);
            }
        });

    }

    /**
     * Posts a request asking the server to notify the group that this user accepted. It is called
     * only after the status change returns "updated".
     */
    private void sendAcceptNotification() {

        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                apiConfig.getBaseUrl() + "/firebase/acceptgroupnotification",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("HELLO1234", response);

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                Toast.makeText(getActivity(), "Error in sending notification to others", Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                // The sender's display name goes as the message text and the group name as the
                // title. The whole users array from the details response is sent unchanged.
                map.put("senderid", PrefsManager.getInstance(getActivity()).getId());
                map.put("message", PrefsManager.getInstance(getActivity()).getDisplayName());
                map.put("users", usersArray.toString());
                map.put("title", groupName);
                map.put("notificationid", "3");
                map.put("admin_of_group",adminOfGroup);

                map.put("groupid", groupId);
                map.put("groupname", groupName);

                Log.d("senderid", PrefsManager.getInstance(getActivity()).getId());
                Log.d("users", usersArray.toString());
                Log.d("title", groupName);

                Log.d("admin_of_group",adminOfGroup);
                Log.d("groupid", groupId);
                Log.d("groupname", groupName);
                return map;
            }
        };
        postRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
        // The DefaultRetryPolicy arguments are an initial timeout of 0, one retry and a backoff
        // multiplier of 1.
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));

    }


    /**
     * Handles "group_chat_event" local broadcasts. The id extra defaults to 0 when it is absent.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");

            int unique_id = intent.getIntExtra("id", 0);
            Log.d("receiver", "Got message: " + message);

            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll clears every notification this app has posted, not only the ones for this
            // group, before the history is reloaded.
            notificationManager.cancelAll();
            // Relies on userIds already being set, because getParams builds the users list from
            // it.
            fetchMessages();


        }
    };


    /**
     * Replaces the whole history. The list is cleared, rebuilt from the server's data array, and
     * given to the adapter in a single setMessages call.
     */
    private void fetchMessages() {

        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                apiConfig.getBaseUrl() + "/create-chat/get-group-chat-details",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Chat_Application", response);
                        if (getActivity() != null && isAdded()) {
                            progressDialog.dismiss();
                            try {
                                messageList.clear();
                                // A plain "not" body, in any letter case, means there is no
                                // history; the method returns after clearing the list and before
                                // setMessages is called.
                                if (response.equalsIgnoreCase("not")) {

                                    return;
                                }
                                JSONObject responseObject = new JSONObject(response);
                                JSONArray messagesArray = responseObject.getJSONArray("data");

                                for (int i = 0; i < messagesArray.length(); i++) {
                                    JSONObject currentObject = messagesArray.getJSONObject(i);
                                    // A missing timestamp becomes an empty string. The other
                                    // fields are required, and a missing one throws and ends the
                                    // loop before setMessages, so nothing from that response is
                                    // shown.
                                    String timestamp = currentObject.optString("timestamp", "");

                                    String message = currentObject.getString("message");
                                    String username = currentObject.getString("username");
                                    String senderId = currentObject.getString("senderid");
                                    JSONArray declinedusers = currentObject.getJSONArray("declineusers");
                                    boolean hiddenFromMe = false;
                                    // A message is hidden when any entry in its declineusers array
                                    // has the PrefsManager id. For example,
                                    // [{"declineuserid":"7"}] hides it only for user 7.
                                    for (int j = 0; j < declinedusers.length(); j++) {
                                        JSONObject declinedUser = declinedusers.getJSONObject(j);
                                        String declinedUserId= declinedUser.getString("declineuserid");
                                        if(declinedUserId.equals(PrefsManager.getInstance(getActivity()).getId())){
                                            hiddenFromMe= true;
                                            break;
                                        }
                                    }

                                       if(!hiddenFromMe) {
                                           // Every message carries the full member id array and
                                           // the group id, whoever the sender is.
                                           ChatMessage chatMessage = new ChatMessage(userIds, message, timestamp, username, senderId, groupId);
                                           messageList.add(chatMessage);
                                       }

                                }
                                chatAdapter.setMessages(messageList);
                                Log.d("Useradapter45566", messageList.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    progressDialog.dismiss();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                // Sends the member list in the [{"userid": ...}] form built by getUsersJson, along
                // with the group id.
                map.put("users", getUsersJson().toString());
                map.put("groupid", groupId);
                return map;
            }
        };

        postRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);

    }


    /**
     * Puts the message into the adapter first and then posts it. Nothing here removes that adapter
     * entry if the request fails.
     */
    private void sendMessage() {


        Log.d("test11",declinedUsers.toString());
        messageText = messageInput.getText().toString().trim();
        // trim has already run, so this also rejects input made only of spaces.
        if (messageText.equalsIgnoreCase(""))
            return;
        // The phone number from PrefsManager serves as the username, both in the local message and
        // in the request.
        String username = PrefsManager.getInstance(getActivity()).getPhone();
        // Seconds since the epoch as text, from integer division; for example, 5999 ms gives "5".
        timestamp = "" + (System.currentTimeMillis() / 1000);
        String senderId = PrefsManager.getInstance(getActivity()).getId();
        ChatMessage chatMessage = new ChatMessage(userIds, messageText, timestamp, username, senderId, groupId);
        messageInput.setText("");
        chatAdapter.addMessage(chatMessage);

        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                apiConfig.getBaseUrl() + "/create-chat/group",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (getActivity() != null && isAdded()) {
                            Log.d("HELLO11", response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // The server's chat id is kept in chatId. If the body isn't JSON
                                // or has no chatid, the exception is only printed.
                                chatId = responseObject.getString("chatid");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                map.put("senderid", PrefsManager.getInstance(getActivity()).getId());
                map.put("message", messageText);
                map.put("username", PrefsManager.getInstance(getActivity()).getPhone());
                map.put("timestamp", timestamp);
                map.put("groupid", groupId);
                map.put("group_name",groupName);
                map.put("admin_of_group",adminOfGroup);

                // The recipient list comes from userIds through getUsersJson, so it includes every
                // member whatever their status.
                map.put("users", getUsersJson().toString());
                return map;
            }
        };

        postRequest.setTag(requestTag);
        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
        postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(0, 1, 1f));

    }


    /**
     * Loads 54 bitmaps named "1.png" to "54.png" into slots 0 to 53, matching the names the pager
     * offers in setupEmoticonsPopup.
     */
    private void loadEmoticonBitmaps() {

        emoticonBitmaps = new Bitmap[54];
        for (short i = 0; i < 54; i++) {
            emoticonBitmaps[i] = loadEmoticon(i + 1 + ".png");
        }
    }

    private void setupEmoticonsPopup() {
        ViewPager pager = emoticonsView.findViewById(R.id.emoticons_pager_popUp);
        // Keeps up to three pages on each side of the visible one alive.
        pager.setOffscreenPageLimit(3);
        List<String> emoticons = new ArrayList<String>();
        for (short i = 1; i <= 54; i++) {
            emoticons.add(i + ".png");

        }
        pager.setAdapter(new EmoticonPagerAdapter(getActivity(), new ArrayList<String>(emoticons), this));

        // The height is whatever emoticonsHeight holds at this moment. The last argument false
        // creates a popup that does not take focus, so typing stays in messageInput.
        emoticonsPopup = new PopupWindow(emoticonsView, ViewGroup.LayoutParams.MATCH_PARENT, emoticonsHeight, false);
        TextView backspace = emoticonsView.findViewById(R.id.emoticons_back);

        backspace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a key-down event for the delete key and dispatches it to the input, so
                // the field handles it like a Delete press at the cursor.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
                messageInput.dispatchKeyEvent(event);
            }
        });

        // Hiding the footer on every dismissal, whatever caused it, keeps it from holding empty
        // space below the chat.
        emoticonsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                emoticonsFooter.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onEmoticonSelected(String emoticonName) {
        // Converts the name to an index: "12.png" becomes "12", and 12 - 1 gives 11, the slot
        // loaded from "12.png". A name outside 1 to 54 would index past the array.
        final Drawable d = new BitmapDrawable(getResources(), emoticonBitmaps[Integer.parseInt(emoticonName.replace(".png", "")) - 1]);
        // The bounds are set to the bitmap's intrinsic size so the span draws at full size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Html.fromHtml turns the img tag into an image span whose drawable comes from the getter,
        // which always returns the prepared d. The result is inserted at the cursor position.
        messageInput.getText().insert(messageInput.getSelectionStart(), Html.fromHtml("<img src ='" + emoticonName + "'/>", new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return d;
            }
        }, null));
    }

    /**
     * Applies only to non-admins whose own status is "decline". It locks the input and the group
     * header, stops the message load and shows the accept and decline buttons.
     */
    private void setupAcceptDecline() {

        currentDateTime = DateFormat.getDateTimeInstance().format(new Date());
        if (!adminOfGroup.equals(PrefsManager.getInstance(getActivity()).getId())) {
            Log.d("comingStatus", userStatus);
            if (userStatus.equals("decline")) {
                sendButtonLayout.setEnabled(false);
                messageInput.setEnabled(false);
                groupDetailsLayout.setEnabled(false);
                // Setting canChat here is what makes fetchGroupDetails skip fetchMessages right
                // after this returns.
                canChat = false;
                acceptDeclineLayout = rootView.findViewById(R.id.lay_accept_decline);
                acceptDeclineLayout.setVisibility(View.VISIBLE);
                declineButton = rootView.findViewById(R.id.but_decline);
                acceptButton = rootView.findViewById(R.id.but_accept);

                declineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new android.support.v7.app.AlertDialog.Builder(getActivity())
                                .setTitle("Delete account")
                                .setMessage("Are you sure? you want to delete this group?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Confirming calls removeMember for the PrefsManager id,
                                        // with the phone number passed as the member name.
                                        removeMember(PrefsManager.getInstance(getActivity()).getId(), groupId, groupName, PrefsManager.getInstance(getActivity()).getPhone());
                                        Toast.makeText(getActivity(), "You are being exited from the group", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ProgressDialog dialog;
                        dialog = new ProgressDialog(getActivity());

                        dialog.setMessage("Please Wait...");
                        dialog.setCancelable(true);
                        dialog.show();

                        // Accepting posts the user id, the group id and the current local date and
                        // time in the default date-time format.
                        String url = apiConfig.getBaseUrl() + "/creategroup/change-groupuser-status";
                        com.android.volley.toolbox.StringRequest acceptRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (getActivity() != null && isAdded()) {
                                    dialog.dismiss();
                                    // Only an exact "updated" body counts as success; any other
                                    // body just closes the dialog.
                                    if (response.equals("updated")) {
                                        sendAcceptNotification();
                                        // Looks up the fragment currently in frame_container so
                                        // that only a GroupChatFragment is rebuilt. The new
                                        // onCreateView fetches the group again, this time with the
                                        // accepted status.
                                        android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_container);
                                        // Detach and re-attach to reload this fragment
                                        if (fragment instanceof GroupChatFragment) {
                                            fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.detach(fragment);
                                            fragmentTransaction.attach(fragment);
                                            fragmentTransaction.commit();

                                        }
                                    }

                                }
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                if (getActivity() != null && isAdded()) {
                                    Toast.makeText(getActivity(), "Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {


                                Map<String, String> map = new HashMap<String, String>();
                                map.put("userid", PrefsManager.getInstance(getActivity()).getId());
                                map.put("groupId", groupId);
                                map.put("datetime", DateFormat.getDateTimeInstance().format(new Date()));
                                return map;
                            }
                        };

                        RequestManager.getInstance(getActivity()).addToRequestQueue(acceptRequest);
                    }
                });
            }
        }
    }



    /**
     * Asks the server to remove memberId from the group. On success the current activity is closed
     * and MainActivity is started.
     */
    public void removeMember(final String memberId, final String groupId, final String groupName, final String memberName) {

        final ProgressDialog dialog;
        dialog = new ProgressDialog(getActivity());

        dialog.setMessage("Please Wait...");
        dialog.setCancelable(true);
        dialog.show();

        // The member is sent as a one-key JSON object, {"memberId": id}, kept in memberJson so
        // getParams can read it later.
        memberJson = new JSONObject();
        try {
            memberJson.put("memberId", memberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = apiConfig.getBaseUrl() + "/creategroup/delete-member2";
        Log.d("deletemember1", "gsgsgska");
        com.android.volley.toolbox.StringRequest postRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("dddsd", response);
                if (getActivity() != null && isAdded()) {
                    dialog.dismiss();
                    // Any body containing "removed" counts as success; other bodies close the
                    // dialog and leave the user on this screen.
                    if (response.contains("removed")) {
                        dialog.dismiss();
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                if (getActivity() != null && isAdded()) {
                    Toast.makeText(getActivity(), "Some Thing Has Gone Wrong! Please Try Again Later", Toast.LENGTH_SHORT).show();

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("member", memberJson.toString());
                map.put("groupId", groupId);
                map.put("member_name", memberName);
                map.put("group_name", groupName);
                map.put("Type", "4");
                Log.d("member", memberJson.toString());
                Log.d("groupId", groupId);
                return map;
            }
        };

        RequestManager.getInstance(getActivity()).addToRequestQueue(postRequest);
    }

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

    /**
     * Builds [{"userid": id}, ...] in userIds order; for example, {"7","9"} gives
     * [{"userid":"7"},{"userid":"9"}]. userIds must already have been set by fetchGroupDetails.
     */
    public JSONArray getUsersJson() {
        JSONArray array = new JSONArray();
        for (int i = 0; i < userIds.length; i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("userid", userIds[i]);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Unregisters the receiver registered in onCreateView, so broadcasts no longer reach this
     * fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        // Unregister since the fragment is being destroyed.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }
}
