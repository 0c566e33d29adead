/*
 * Feeds the app's messaging service the pushes the test backend queued for Asha, then checks the
 * notifications Robolectric recorded, the records the backend keeps, and the notification list in
 * MainActivity. Each test starts from twoUsers, so Asha is logged in and Ravi is a known contact.
 * chatFrom, inviteToGroup and trackingRequest make the backend queue pushes, and deliverPushes
 * must run after them to hand those pushes over in order. The delivered counter carries over
 * between deliverPushes calls in one test, so each push reaches the service once.
 */
package com.renvodor.renvodor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.firebase.messaging.RemoteMessage;
import com.renvodor.renvodor.FirbasePushNotification.MyFirebaseMessagingService;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.messanger.MessageActivity;
import com.renvodor.renvodor.model.Notification2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes arriving on the device, and the notification list. */
public class PushTest extends AppTest {

    /**
     * Shared by all tests and raised before each, so every test signs up new numbers and e-mails:
     * the first test uses n = 11, giving Asha 9876543211 and Ravi 9123456711.
     */
    private static int n = 10;
    private String me, other, otherPhone;
    /**
     * Index into backend.pushes(me) of the first push not yet delivered; JUnit builds a new
     * instance per test, so it starts at 0 each time.
     */
    private int delivered;

    /** Asha is logged in on this device; Ravi is in her phone book. */
    @Before
    public void twoUsers() {
        n++;
        otherPhone = "91234567" + n;
        me = signUp("asha", "98765432" + n, "asha" + n + "@example.com", "secret1", "+91");
        other = signUp("ravi", otherPhone, "ravi" + n + "@example.com", "secret2", "+91");
        logIn(me, "asha", "98765432" + n, "asha" + n + "@example.com");
        // Stored with the country code and a space, unlike the bare number Ravi signed up with;
        // the tracking push shows this name in place of his number, as the text Ravi Kumar wants
        // to track you checks.
        PhoneBook.install("Ravi Kumar", "+91 " + otherPhone);
    }

    /**
     * Posts a chat from id to Asha; the users array names both ends of the chat.
     */
    private void chatFrom(String id, String phone, String name, String text) {
        post("/create-chat", "senderid", id, "message", text, "username", name, "senderphone", phone,
                "users", "[{\"userid\":\"" + me + "\"},{\"userid\":\"" + id + "\"}]", "receiver_id", me);
    }

    /**
     * Creates a group with Ravi as admin and Asha as its one member and returns its _id, which the
     * invitation push carries as groupid.
     */
    private String inviteToGroup(String name) throws Exception {
        return new JSONObject(post("/creategroup", "admin_name", "ravi", "group_info", "{\"group_name\":\"" + name
                + "\",\"admin_of_group\":\"" + other + "\",\"users\":[{\"userId\":\"" + me + "\",\"username\":\"asha\"}]}"))
                .getString("_id");
    }

    /**
     * Ravi asks to track Asha: notificationid 5 is the tracking type, and message and title are
     * both Ravi's bare number.
     */
    private void trackingRequest() {
        post("/firebase/send-individual-accept-tracking-notification", "userid", other, "selectuserid", me,
                "message", otherPhone, "title", otherPhone, "notificationid", "5");
    }

    /** Hands the pushes the backend sent to Asha since the last call to the app's service. */
    private void deliverPushes() {
        List<Map<String, String>> pushes = backend.pushes(me);
        // Starts from delivered rather than 0, so pushes handed over by an earlier call in the
        // same test are not delivered twice.
        for (; delivered < pushes.size(); delivered++) {
            deliver(pushes.get(delivered));
        }
        waitFor("the pushes handled", () -> true);
    }

    /**
     * A push arrives a second after the one before, and in a later millisecond of the wall clock,
     * which names each notification the app shows.
     */
    private static void deliver(Map<String, String> data) {
        // The shadow clock moves a second per push; the spin then waits for the real clock's
        // millisecond to change, so no two deliveries share a millisecond and each push gets a
        // notification of its own, as the count of six below needs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; ) {
            Thread.onSpinWait();
        }
        // A fresh service instance per push, called directly; the map becomes the message's data
        // payload.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    private static List<Notification> shown() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the tap intent of the first notification whose body is exactly text, checking on the
     * way that it was posted on channel my_channel_01; no match fails the test.
     */
    private static Intent tapOf(String text) {
        for (Notification notification : shown()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                assertEquals("my_channel_01", notification.getChannelId());
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /**
     * Raw reply of the backend's fetch; it is the text not when Asha has none, as the deletion
     * test relies on.
     */
    private String notes() {
        return post("/notification/fetch", "userid", me);
    }

    /**
     * Returns the first record whose notificationid equals type, such as 5 for a tracking request
     * or 8 for a trip ending.
     */
    private JSONObject note(String type) throws Exception {
        JSONArray notes = new JSONArray(notes());
        for (int i = 0; i < notes.length(); i++) {
            if (notes.getJSONObject(i).getString("notificationid").equals(type)) {
                return notes.getJSONObject(i);
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    private static MainActivity openList() {
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, R.id.nav_notifications);
        waitFor("the list", () -> main.findViewById(R.id.notification_list) != null);
        return main;
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.notification_list);
    }

    private static String unread(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_unread_messages)).getText().toString();
    }

    /**
     * Waits until some row shows title, then clicks the first item whose Notification2 title
     * matches; getChildAt(i) picks a visible child, which lines up with position i only while the
     * list is scrolled to the top.
     */
    private static void tap(MainActivity main, String title) {
        waitFor("a row " + title, () -> texts(list(main)).contains(title));
        ListView list = list(main);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Notification2) list.getItemAtPosition(i)).getTitle().equals(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
    }

    @Test
    public void pushesShowTheirNotificationAndAreRecorded() throws Exception {
        // Four pushes come from the backend and two are built by hand below: a chat, two group
        // invitations, a tracking request, a trip end (8) and a restricted-area alert (4).
        chatFrom(other, otherPhone, "ravi", "Hello asha");
        String hikers = inviteToGroup("Hikers");
        String cyclists = inviteToGroup("Cyclists");
        trackingRequest();
        deliverPushes();
        Map<String, String> event = new HashMap<>();
        event.put("title", "Hikers");
        event.put("message", "ravi ended the trip");
        event.put("notificationid", "8");
        event.put("data", "{}");
        deliver(event);
        // A type 4 push carries a phone number as its message, which the app shows as that number
        // has moved outside the restricted area.
        deliver(Map.of("title", "Hikers", "message", "9000000001", "notificationid", "4", "data", "{}"));

        assertEquals(6, shown().size());
        Intent chat = tapOf("Hello asha");
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(other, chat.getStringExtra("UserId"));
        assertEquals(hikers, tapOf("ravi invited you to join the group Hikers").getStringExtra("groupid"));
        assertEquals(cyclists, tapOf("ravi invited you to join the group Cyclists").getStringExtra("groupid"));
        assertEquals(other, tapOf("Ravi Kumar wants to track you").getStringExtra("userid"));
        assertEquals(MainActivity.class.getName(), tapOf("ravi ended the trip").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), tapOf("9000000001 has moved outside the restricted area").getComponent().getClassName());

        // The tracking and trip-end records are read below, so both must be stored first. The
        // tracking record's title is Tracking Invitation, not the number the push carried, and its
        // parameters hold Ravi's id.
        waitFor("the app's records", () -> notes().contains("wants to track you") && notes().contains("ended the trip"));
        assertEquals("Tracking Invitation", note("5").getString("title"));
        assertEquals(other, note("5").getJSONArray("parameters").getJSONObject(0).getString("userid"));
        assertEquals("Hikers", note("8").getString("title"));
        assertEquals("ravi ended the trip", note("8").getString("message"));
    }

    @Test
    public void chatPushesReachAnOpenChatOnlyInTheForegroundAndNoneShowsLoggedOut() throws Exception {
        List<String> events = new ArrayList<>();
        // Collects action: message for every local broadcast on the two chat actions, in arrival
        // order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction() + ": " + intent.getStringExtra("message"));
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("single_chat_event"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("group_chat_event"));
        // The single running process the app sees for its package; its importance is changed in
        // place below to move the app between foreground and background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        // In the foreground the chat and the group invitation are both broadcast and still shown
        // as notifications, which is why three are shown after the next step.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        chatFrom(other, otherPhone, "ravi", "Hello asha");
        inviteToGroup("Hikers");
        deliverPushes();
        assertEquals(Arrays.asList("single_chat_event: Hello asha",
                "group_chat_event: ravi invited you to join the group Hikers"), events);

        // In the background a chat push is not broadcast: events stays at 2 while the shown count
        // goes from 2 to 3.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        chatFrom(other, otherPhone, "ravi", "Are you there?");
        deliverPushes();
        assertEquals(2, events.size());
        assertEquals(3, shown().size());

        // Logged out, a chat push shows nothing, so the count stays at 3.
        PrefsManager.getInstance(app).setLoggedIn(false);
        chatFrom(other, otherPhone, "ravi", "Bye");
        deliverPushes();
        assertEquals(3, shown().size());
    }

    @Test
    public void newTokenReachesTheBackend() {
        // Called directly with a token unique to this user, which must end up stored on Asha's
        // record in the backend.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-" + me);
        waitFor("the token stored", () -> ("token-" + me).equals(kept(((Map<?, ?>) kept(backend, "users")).get(me), "token")));
    }

    /** A field of what the backend keeps, which its replies don't show. */
    private static Object kept(Object from, String field) {
        try {
            Field f = from.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(from);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listAllowsATrackingRequestForAnHourThenSaysItWasViewed() throws Exception {
        // A tracking request plus a chat make two unread notifications, so the counter reads 2
        // before the answer and 1 once the list reloads.
        trackingRequest();
        chatFrom(other, otherPhone, "ravi", "Hello asha");
        deliverPushes();
        waitFor("the request recorded", () -> notes().contains("wants to track you"));

        MainActivity main = openList();
        tap(main, "Tracking Invitation");
        assertEquals("2", unread(main));
        waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).containsAll(
                Arrays.asList("Allow to track you", "Always", "30 min", "1 hour", "2 hours", "Deny")));
        // Picks one hour before confirming; the backend then stores an allow whose end minus start
        // is 3600 seconds, give or take 2.
        dialog.findViewById(R.id.radio_one_hour).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("Ravi allowed", () -> !post("/storelocation/getdata", "userid", me, "senderid", other).equals("not"));
        waitFor("the list reloaded", () -> unread(main).equals("1"));
        // Allows are keyed by the two user ids joined with |, the smaller id first, so the key
        // does not depend on who asked.
        Object allow = ((Map<?, ?>) kept(backend, "allows")).get(me.compareTo(other) < 0 ? me + "|" + other : other + "|" + me);
        assertEquals(3600, (long) kept(allow, "endTime") - (long) kept(allow, "startTime"), 2);
        // A second tap on the answered request only shows a toast.
        tap(main, "Tracking Invitation");
        assertEquals("You have already viewed this.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingAllowedAlwaysIsAnsweredAfterBackFromTheList() throws Exception {
        trackingRequest();
        deliverPushes();
        waitFor("the request recorded", () -> notes().contains("wants to track you"));

        MainActivity main = openList();
        tap(main, "Tracking Invitation");
        waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array, so the listener lambda can set the flag; it turns true once any
        // finished request's URL ends in the allow endpoint.
        boolean[] answered = new boolean[1];
        RequestManager.getInstance(main).getRequestQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().endsWith("/login/insert-allowed-users"));
        // Back is pressed right after confirming with the default choice; the allow must still be
        // sent and stored.
        main.onBackPressed();
        waitFor("the allow answered after Back", () -> answered[0]);
        assertTrue(!post("/storelocation/getdata", "userid", me, "senderid", other).equals("not"));
    }

    @Test
    public void chatNotificationOpensTheTappedContactsChatOnlyWhenAllowed() {
        // Mira is in the phone book and has an account, but unlike Ravi she has not allowed Asha,
        // so tapping her row only shows a refusal toast.
        String miraPhone = "99887766" + n;
        String mira = signUp("mira", miraPhone, "mira" + n + "@example.com", "secret3", "+91");
        PhoneBook.install("Ravi Kumar", "+91 " + otherPhone, "Mira", "+91 " + miraPhone);
        post("/login/insert-allowed-users", "userid", other, "userid2", me);
        chatFrom(mira, miraPhone, "mira", "Hi from mira");
        chatFrom(other, otherPhone, "ravi", "Hi from ravi");

        MainActivity main = openList();
        tap(main, "mira");
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("mira has not granted"));
        tap(main, "ravi");
        Intent[] chat = new Intent[1];
        // Drains started activities until one is MessageActivity, keeping it in chat[0] for the
        // checks below.
        waitFor("the chat", () -> (chat[0] = shadowOf(main).getNextStartedActivity()) != null
                && new ComponentName(main, MessageActivity.class).equals(chat[0].getComponent()));
        assertEquals(other, chat[0].getStringExtra("UserId"));
        MessageActivity opened = launch(MessageActivity.class, chat[0]).get();
        opened.onBackPressed();
        MainActivity back = launch(MainActivity.class, nextStarted(opened)).get();
        waitFor("the list again", () -> list(back) != null);
    }

    @Test
    public void swipedRowIsDeletedAndRefreshShowsNewOnes() {
        chatFrom(other, otherPhone, "ravi", "Hello asha");
        MainActivity main = launch(MainActivity.class, null).get();
        // Opens the list from the lay_notifications view on the home screen rather than from the
        // drawer.
        main.findViewById(R.id.lay_notifications).performClick();
        waitFor("the row", () -> list(main) != null && texts(list(main)).contains("Hello asha"));

        ((SwipeMenuListView) list(main)).smoothOpenMenu(0);
        // Deleting the only row removes it on the backend too, whose fetch then answers not, and
        // empties the list.
        withText(list(main), "Delete").performClick();
        waitFor("the row deleted", () -> notes().equals("not") && list(main).getCount() == 0);

        chatFrom(other, otherPhone, "ravi", "Still there?");
        main.findViewById(R.id.img_refresh).performClick();
        waitFor("the new row", () -> texts(list(main)).contains("Still there?"));

        chatFrom(other, otherPhone, "ravi", "Hello?");
        main.findViewById(R.id.img_refresh).performClick();
        // The two chats posted since the delete make the row show 2.
        waitFor("the row's count", () -> texts(list(main)).contains("2"));
    }
}
