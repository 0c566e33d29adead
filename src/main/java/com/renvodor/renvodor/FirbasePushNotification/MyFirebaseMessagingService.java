/*
 * Turns Firebase data messages for a logged-in user into system notifications, picking the text,
 * tap target and side effects from the numeric "notificationid" code in the payload.
 * onMessageReceived parses the JSON string under "data" and stores some values in instance fields,
 * which the show methods then read. It then calls one show method for that code. Several show
 * methods also send the text as a local broadcast while the app is in the foreground, and codes 4,
 * 5 and 8 also report to the server through RequestManager. onNewToken sends refreshed tokens to
 * the server, and onTaskRemoved schedules a restart of the service one second later.
 */
package com.renvodor.renvodor.FirbasePushNotification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvodor.renvodor.R;
import com.renvodor.renvodor.Utility.AppHelper;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.SmsHelper;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.messanger.MessageActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every show method builds the same kind of notification on channel "my_channel_01" and differs
 * only in target activity, extras and whether it broadcasts. State passes between
 * onMessageReceived and the show methods through the fields below, so a show method must run after
 * the parse step that fills the fields it reads.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * userName, userPhone, userId and chatId are filled from a code 0 payload and read by
     * showSingleChatNotification. If a key is missing, getString throws, and the fields after it
     * keep the values from the last message that set them.
     */
    String userName;
    String userPhone;
    String userId;
    String chatId;
    /**
     * Set by codes 1 and 2, then passed as intent extras. Code 1 uses getString and code 2 uses
     * optString, so after a code 2 message with a key missing the field holds "" instead of an
     * older value.
     */
    String groupId ;
    String adminOfGroup ;
    String extraInfo ;
    String groupName;
    /**
     * Contact name looked up from the message title on every data message. It is used as the title
     * for codes 0 and 2, and it keeps its previous value if the lookup throws.
     */
    String displayName;
    /**
     * Replaced with an empty array at the start of each data message and given at most one parsed
     * "data" object. postNotificationCheck sends it as the "parameters" form field for codes 4 and
     * 5.
     */
    JSONArray dataPayloads ;

    /**
     * Set to the service itself at the top of onMessageReceived, before the login check reads
     * preferences through it.
     */
    private Context appContext=null;
    /**
     * Seeded once per process from the clock truncated to int, then incremented for every
     * PendingIntent. Equal intents with one request code would resolve to the same PendingIntent
     * and share or overwrite its extras, so distinct codes keep each notification's extras
     * separate. Being static, the counter is shared by all instances in the process.
     */
    private static int pendingIntentRequestCode = (int) System.currentTimeMillis();


    /**
     * Sends eventName as a local broadcast carrying "message" and "id" (the posted notification
     * id), but only while AppForegroundChecker reports the app is not in the background.
     * LocalBroadcastManager delivers only to receivers registered in this process, so screens that
     * are not showing get nothing and rely on the system notification alone.
     */
    private void broadcastMessage(String eventName, int messageId, String message){

        if(!com.renvodor.renvodor.FirbasePushNotification.AppForegroundChecker.isAppInBackground(this, getPackageName())) {
            Intent pushNotifyEvent = new Intent(eventName);
            pushNotifyEvent.putExtra("message", message);
            pushNotifyEvent.putExtra("id", messageId);

            //Notify the Broadcast Manager
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotifyEvent);
        }
    }
    /**
     * Builds the code 5 notification. Tapping it opens MainActivity with the payload's "userid"
     * and the code as extras, so the activity can tell which user and event it came from.
     */
    private void showUserNotification(String messageBody, String title,final String userid,String notificationid) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("notificationid", notificationid);
        intent.putExtra("userid", userid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once, which is enough because
        // setAutoCancel removes the notification on the tap that uses it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound comes from the ringtone URI string kept in PrefsManager, not from the system
        // default looked up above. All notifications share the one channel id below.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 on. Calling this on every notification does not
        // change a channel that already exists, apart from its name and description, so settings
        // the user changed survive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // getStatus in preferences turns vibration on. The pattern alternates off and on in
        // milliseconds starting with a delay: wait 1 s, buzz 1 s, pause 1 s, buzz 1 s, pause 1 s.
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        // The notification id is the clock truncated to int, so each call normally adds a new
        // entry rather than replacing one. Two calls in the same millisecond share an id, and the
        // second replaces the first.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Asks the server whether this event should be recorded, then records it. It POSTs the event
     * to "/notification/checknotification", and only when the body is "not" does it call
     * RequestManager.sendNotification with the signed-in user's id. The call returns at once;
     * Volley runs the callbacks later, so the posted notification never waits on the server.
     */
    private void postNotificationCheck(final String userid, final String notificationid, final String title, final String message, final Context context,
                                       final String groupOrChatId,final JSONArray parameters){

        Log.d("checkUpdateNotification", "done");
        StringRequest request = new StringRequest(Request.Method.POST, SmsHelper.getBaseUrl() + "/notification/checknotification", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("checkUpdateNotification",response);
                // The check is exact and case-sensitive. Any other body, such as "not " or "NOT",
                // skips the sendNotification call.
                if(response.equals("not")

                        ){
                    try{
                        // The sender id is read from preferences when the response arrives, not
                        // when the request was made.
                        String senderUserId = PrefsManager.getInstance(context).getId();
                        String timeStamp = AppHelper.currentTimestamp();
                        // Failures here are swallowed, so the server check can succeed while the
                        // follow-up record is silently lost.
                        RequestManager.getInstance(context).sendNotification(senderUserId, title, message, notificationid,"0",timeStamp,"1",groupOrChatId,parameters );
                    }catch (Exception e){}
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the error's stack trace is logged; a failed check never calls
                // sendNotification, so the event is not recorded.
                Log.d("checkUpdateNotification",Arrays.toString(error.getStackTrace()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()  {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userid);
                params.put("notificationid", notificationid);
                params.put("title", title);
                params.put("message", message);
                // The timestamp is taken when Volley builds the body, which can be later than the
                // call to postNotificationCheck if the queue is busy.
                params.put("datetime",  AppHelper.currentTimestamp());
                params.put("grouporchatid",groupOrChatId);
                // parameters is serialised as a JSON array string, for example "[{...}]" holding
                // the one data object of this message.
                params.put("parameters",parameters.toString());

                return params;
            }

        };
        // Adding request to request queue
        try{
            // The queue is reached through the service, while the response callback uses the
            // context argument; callers pass the service for both.
            RequestManager.getInstance(this).
                    addToRequestQueue(request);
        }catch (Exception e){}

    }
    /**
     * Builds the code 4 notification. Tapping it opens MainActivity with the group id, the
     * "admin_of_group" value and the code as extras.
     */
    private void showGroupMessageNotification(String messageBody, String title,String groupId,String adminOfGroup,String notificationid) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("admin_of_group", adminOfGroup);
        intent.putExtra("notificationid", notificationid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Builds the code 6 notification without a content intent, so tapping it opens nothing. Unlike
     * the other builders it takes no request code from the counter.
     */
    private void showSimpleNotification(String messageBody, String title,String notificationid) {


        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Runs for every incoming FCM message. It drops everything unless the user is logged in, and
     * it only acts on the data map. The "notificationid" string chooses one branch, each of which
     * parses the "data" JSON, stores what later calls need and posts one notification. The
     * branches are separate ifs, but their codes differ, so at most one runs.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(logTag, "From: " + remoteMessage.getFrom());
        appContext=this;


        // A logged-out user gets no notification and no field is changed, because this return
        // comes before any parsing.
        if (!PrefsManager.getInstance(appContext).isLoggedIn())
            return;



        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A message with only a notification part and no data map goes no further.
        if (remoteMessage.getData().size() > 0) {


                // A fresh array per message keeps an earlier message's payload out of this one's
                // "parameters" field.
                dataPayloads= new JSONArray();
                Log.d("firebasedata", remoteMessage.getData().toString());
                String title = remoteMessage.getData().get("title");
            try{
                 // getContactName may throw; the empty catch keeps the old displayName and carries
                 // on.
                 displayName = RequestManager.getInstance(MyFirebaseMessagingService.this).getContactName(title);
            }catch (Exception e){}
                String message = remoteMessage.getData().get("message");


                String notificationid = remoteMessage.getData().get("notificationid");
                Log.d("notificationid",notificationid);
               // Code 0, a one-to-one chat message. The four fields must be set before
               // showSingleChatNotification runs, because it reads them rather than taking them as
               // arguments.
               if(notificationid.equals("0")){
                   String data = remoteMessage.getData().get("data");


                      try {
                         // Malformed JSON throws here and skips every assignment, but the
                         // notification below is still posted with whatever the fields held
                         // before.
                         JSONObject jsonObject = new JSONObject(data);
                     dataPayloads.put(jsonObject);
                          userName = jsonObject.getString("UserName");
                          userPhone = jsonObject.getString("userphone");
                          userId= jsonObject.getString("UserId");
                          chatId= jsonObject.getString("chatid");
                         Log.d("UserNamevvv", userName);
                         Log.d("userphonevvvv", userPhone);
                         Log.d("UserIdvvv", userId);
                         Log.d("chatidvvvv", chatId);

                    } catch (JSONException e) {
                         e.printStackTrace();
                   }
                   // The title is the contact name resolved from the sender's title, not the raw
                   // title.
                   showSingleChatNotification(message, displayName,notificationid);
               }
                // Code 1 stores the group id and admin value in fields and opens MainActivity with
                // them on tap.
                if(notificationid.equals("1")){
                    String data = remoteMessage.getData().get("data");


                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        Log.d("jsjsjsjs",dataPayloads.toString());

                        groupId= jsonObject.getString("groupid");
                        adminOfGroup= jsonObject.getString("admin_of_group");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showGroupInfoNotification(message, title,groupId,adminOfGroup,notificationid);
                }
                // Code 2 uses optString, so missing keys become "" and never abort parsing. The
                // title shown is displayName rather than the raw title.
                if(notificationid.equals("2")){
                    String data = remoteMessage.getData().get("data");


                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                         groupId= jsonObject.optString("groupid");
                         adminOfGroup= jsonObject.optString("admin_of_group");
                         groupName=jsonObject.optString("groupname");
                        Log.d("datarertrert", data);
                        Log.d("groupid", groupId);
                        Log.d("admin_of_group", adminOfGroup);
                        Log.d("groupname", groupName);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showGroupAdminNotification(message, displayName,groupId,adminOfGroup,extraInfo,notificationid);

                }
                // Code 3 keeps its ids in locals that start as "", so a parse failure still posts
                // a notification with empty extras instead of reusing fields from an older
                // message.
                if(notificationid.equals("3")){
                    String data = remoteMessage.getData().get("data");
                    String groupIdfound="";
                    String adminOfGroupFound="";
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        groupIdfound = jsonObject.optString("groupid");
                        adminOfGroupFound = jsonObject.optString("admin_of_group");



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try{
                         RequestManager.getInstance(MyFirebaseMessagingService.this).getContactName(message);
                    }catch (Exception e){}

                    // Tapping opens MainActivity with the found group id and admin value.
                    showGroupUpdateNotification(message, title,groupIdfound,adminOfGroupFound,notificationid);
                }
                // Code 4, a member leaving a restricted area. Locals start as "" for the ids that
                // are passed on, so a parse failure still sends empty strings rather than null.
                if(notificationid.equals("4")){
                    String data = remoteMessage.getData().get("data");
                    String adminOfGroup="";
                    String groupId="";
                    String userid ;
                    String userlat ;
                    String userlong ;String groupname="";
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        groupId = jsonObject.getString("groupid");
                        adminOfGroup = jsonObject.getString("admin_of_group");
                        groupname= jsonObject.getString("groupname");
                        userid= jsonObject.getString("userid");
                        userlat= jsonObject.getString("userlat");
                        userlong= jsonObject.getString("userlong");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The message body is looked up as a contact. If no name is found, the raw
                        // message is used, so a null lookup with message "X" gives "X has moved
                        // outside the restricted area".
                        String userName = RequestManager.getInstance(MyFirebaseMessagingService.this).getContactName(message);
                        userName = userName != null ? userName : message;
                        String userId = PrefsManager.getInstance(MyFirebaseMessagingService.this).getId();
                        String coveringMessage = userName + " has moved outside the restricted area";
                        // The server check starts first and the local notification is posted right
                        // after without waiting for it. Both sit in one try, so an exception in
                        // the lookup skips both.
                        postNotificationCheck(userId,notificationid,groupname,coveringMessage,this,groupId,dataPayloads);
                        showGroupMessageNotification(userName + " has moved outside the restricted area", groupname,groupId,adminOfGroup,notificationid);
                    }catch (Exception e){}


                }
                // Code 5, a tracking invitation from another user. userid starts as "" so the tap
                // extra is never null when parsing fails.
                if(notificationid.equals("5")){

                    String data = remoteMessage.getData().get("data");
                    String userid = "";
                    String username;
                    String userphone;

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        userid = jsonObject.getString("userid");
                        username= jsonObject.getString("username");
                        userphone= jsonObject.getString("userphone");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try{
                    String userName = RequestManager.getInstance(this).getContactName(message);
                    String userId = PrefsManager.getInstance(this).getId();
                    // The same fallback as code 4: a resolved name "A" gives "A wants to track
                    // you", otherwise the raw message takes its place.
                    String coveringMessage = userName != null ? userName + " wants to track you" : message + " wants to track you";
                    // No group or chat applies here, so the group-or-chat id sent to the server is
                    // "".
                    postNotificationCheck(userId,notificationid,"Tracking Invitation",coveringMessage,this,"",dataPayloads);
                        Log.d("akasdsdasdasdasklad",message);
                    // The notification repeats the covering text and opens MainActivity with the
                    // inviter's user id.
                    showUserNotification(userName != null ? userName + " wants to track you" : message + " wants to track you", "Tracking Invitation",userid,notificationid);
                }catch (Exception e){}
                }
                // Code 6, a member leaving a group. The group name is parsed only for logging. The
                // body is the resolved contact name of the message, or the message itself, under a
                // fixed title.
                if(notificationid.equalsIgnoreCase("6")){
                    String data = remoteMessage.getData().get("data");

                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        String groupname = jsonObject.getString("group_name");
                        Log.d("group_name", groupname);


                        System.out.println("MyFirebaseService  " + data);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try{
                    String userName = RequestManager.getInstance(MyFirebaseMessagingService.this).getContactName(message);

                    showSimpleNotification(userName != null ? userName : message, "Member left group",notificationid);
                    }catch (Exception e){}
                }
                // Code 7 reads the group id and name. A missing "members" array or member
                // "username" throws and leaves whatever was read before it.
                if(notificationid.equalsIgnoreCase("7")){
                    String data = remoteMessage.getData().get("data");
                    String groupIdfound="";
                    String groupName="";
                    String memberNames="";
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        dataPayloads.put(jsonObject);

                        groupIdfound = jsonObject.getString("groupid");

                        groupName = jsonObject.getString("groupname");
                        JSONArray users= jsonObject.getJSONArray("members");
                        for(int i=0;i<users.length();i++){
                            JSONObject member = users.getJSONObject(i);
                            String user = member.getString("username");
                            memberNames = user +  ", " + memberNames;

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The notification is posted even when parsing failed, with "" for any id not
                    // yet read.
                    showGroupNameNotification(message, title,groupIdfound,groupName,notificationid);


                }
                // Code 8 posts the notification first and then records the event directly through
                // sendNotification, with no server check. The group id is empty and the parameters
                // array is empty.
                if(notificationid.equalsIgnoreCase("8")){
                    showChatEventNotification(message,title,notificationid);
                    try{
                    RequestManager.getInstance(MyFirebaseMessagingService.this).sendNotification( PrefsManager.getInstance(MyFirebaseMessagingService.this).getId(),title,message,notificationid,"0",
                            AppHelper.currentTimestamp(),"1","",new JSONArray());
                    }catch (Exception e){}
                }
                // Codes 9, 10, 11 and 12 carry no data to parse; title and message go straight to
                // their show methods.
                if(notificationid.equalsIgnoreCase("9")){
                    showMemberNotification(message,title,notificationid);
                }
                if(notificationid.equalsIgnoreCase("10")){
                    showRemovalNotification(message,title,notificationid);
                }
                if(notificationid.equalsIgnoreCase("12")){
                    showGroupChatNotification(message,title,notificationid);
                }
                if(notificationid.equalsIgnoreCase("11")){
                    showLeaveNotification(message,title,notificationid);
                    Log.d("message",message);
                }
                Log.d("hello22", remoteMessage.getData().toString());




        }
    }
    /**
     * Builds the code 12 notification, which opens MainActivity with no extras. It then broadcasts
     * "group_chat_event" with the same id it posted under, so a receiver gets the notification id
     * along with the text.
     */
    public void showGroupChatNotification(String messageBody, String title,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 7 notification with group id, group name and code as extras, and broadcasts
     * "group_chat_event".
     */
    public void showGroupNameNotification(String messageBody, String title,String groupId,String groupName,String notificationid) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("groupname", groupName);
        intent.putExtra("notificationid", notificationid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 2 notification with group id, admin value and code as extras, and broadcasts
     * "group_chat_event".
     */
    public void showGroupAdminNotification(String messageBody, String title,String groupId,String adminOfGroup,String extraInfo,String notificationid) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("admin_of_group", adminOfGroup);
        intent.putExtra("notificationid", notificationid);
        Log.d("groupid", groupId);
        Log.d("admin_of_group", adminOfGroup);
        Log.d("notificationid", notificationid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 0 notification. Tapping it opens MessageActivity with the sender's name,
     * phone and id taken from the fields set by the code 0 parse, so calling it before that parse
     * would send stale values.
     */
    public void showSingleChatNotification(String messageBody, String title,String notificationid) {

        Intent intent = new Intent(this  , MessageActivity.class);
        intent.putExtra("UserName", userName);
        intent.putExtra("UserPhone", userPhone);
        intent.putExtra("UserId", userId);
        intent.putExtra("notificationid", notificationid);
        Log.d("UserName", userName);
        Log.d("UserPhone", userPhone);
        Log.d("UserId", userId);
        Log.d("tracetrace1", notificationid);
        Log.d("chatid", chatId);
        String channelId = getString(R.string.default_notification_channel_id);

        // FLAG_UPDATE_CURRENT is used here instead of FLAG_ONE_SHOT. Because the request code is
        // unique, updating extras cannot touch another notification's PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        new NotificationCompat.Builder(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int messageId = (int) System.currentTimeMillis();
        mNotifyMgr.notify(messageId, notificationBuilder.build());
        // Chat messages use their own "single_chat_event" action, separate from the group events,
        // so receivers can listen for one kind only.
        broadcastMessage("single_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 1 notification with group id, admin value and code as extras. Unlike most
     * show methods it sends no broadcast.
     */
    public void showGroupInfoNotification(String messageBody, String title,String groupId,String adminOfGroup,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("admin_of_group", adminOfGroup);
        intent.putExtra("notificationid", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Builds the code 8 notification, which opens MainActivity with no extras, and broadcasts
     * "group_chat_event".
     */
    public void showChatEventNotification(String messageBody, String title,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 3 notification with group id, admin value and code as extras, and sends no
     * broadcast.
     */
    public void showGroupUpdateNotification(String messageBody, String title,String groupId,String adminOfGroup,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);
        intent.putExtra("groupid", groupId);
        intent.putExtra("admin_of_group", adminOfGroup);
        intent.putExtra("notificationid", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }
    /**
     * Builds the code 9 notification with no extras and broadcasts "group_chat_event".
     */
    public void showMemberNotification(String messageBody, String title,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 11 notification with no extras and broadcasts "group_chat_event".
     */
    public void showLeaveNotification(String messageBody, String title,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * Builds the code 10 notification with no extras and broadcasts "group_chat_event".
     */
    public void showRemovalNotification(String messageBody, String title,String notificationId) {

        Intent intent = new Intent(this  , MainActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String channelId = getString(R.string.default_notification_channel_id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode++, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,"my_channel_01")

                        .setSmallIcon(R.drawable.main_logo)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(Uri.parse(PrefsManager.getInstance(this).getRingtone()))
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (PrefsManager.getInstance(MyFirebaseMessagingService.this).getStatus()) {
            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }
        int messageId = (int) System.currentTimeMillis();
        notificationManager.notify(messageId, notificationBuilder.build());
        broadcastMessage("group_chat_event", messageId, messageBody);
    }
    /**
     * FCM calls this whenever it issues a new registration token, and the token is handed straight
     * to RequestManager so the server can keep addressing this device.
     */
    @Override
    public void onNewToken(String token) {
        RequestManager.getInstance(this).sendRegistrationToken(token, this);
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedule a restart of this service one second after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        // Setting the package keeps the restart intent limited to this app.
        restartServiceIntent.setPackage(getPackageName());

        // The fixed request code 1 gives every restart the same PendingIntent identity, so a
        // second task removal replaces the alarm set by the first instead of adding another.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes. It does not wake the
        // device, so if the device is asleep the restart happens at the next wake-up.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        Log.d("onTaskRemoved"," onTaskRemoved  called");
        // The superclass call comes after the alarm is set, so the restart is already scheduled
        // whatever the base class then does.
        super.onTaskRemoved(rootIntent);
    }
}
