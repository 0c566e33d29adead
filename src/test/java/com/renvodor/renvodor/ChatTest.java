/*
 * Tests one-to-one and group chat with several users, each signed up through the backend. as()
 * stores a user's session, so the screens launched next act as that user. A test switches users by
 * calling as() again and opening another screen. Messages sent by a screen are checked in its list
 * and in the pushes that the backend records for the receiver. Group tests build the group through
 * the backend and add the group chat fragment to the home activity themselves.
 */
package com.renvodor.renvodor;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renvodor.renvodor.Fragments.GroupChatFragment;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.messanger.MessageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone's screen: the default one leaves the group thread no room under the emoticon footer. */
@Config(qualifiers = "w360dp-h640dp")
public class ChatTest extends AppTest {

    /**
     * Counts the users made so far, so each one gets a new phone number.
     */
    private static int users;

    /** Signs a new user up and returns {id, name, phone}. */
    private static String[] user(String name) {
        // Gives ten digits: the first call makes "9810000000" and the next "9810000001".
        String phone = "98" + (10000000 + users++);
        // The email is built from the phone, and as() rebuilds it the same way.
        return new String[]{signUp(name, phone, phone + "@example.com", "secret1", "+91"), name, phone};
    }

    private static void as(String[] user) {
        logIn(user[0], user[1], user[2], user[2] + "@example.com");
    }

    private static MessageActivity chatWith(String[] other) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("UserName", other[1]).putExtra("UserPhone", other[2]).putExtra("UserId", other[0])
                .putExtra("lastseen", "last seen 5 min ago");
        return launch(MessageActivity.class, intent).get();
    }

    private static void send(View screen, int input, int button, String text) {
        ((EditText) screen.findViewById(input)).setText(text);
        screen.findViewById(button).performClick();
    }

    private static List<String> thread(View screen, int list) {
        // Idles first, so the messages that have arrived are in the list before its texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(screen.findViewById(list));
    }

    private static boolean pushed(String[] user, String type, String text) {
        // Matches a push whose notificationid equals type and whose message contains the text.
        for (Map<String, String> push : backend.pushes(user[0])) {
            if (push.get("notificationid").equals(type) && push.get("message").contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoUsersChatBothWays() {
        String[] asha = user("asha"), ravi = user("ravi");
        // Each user is added to the other's allowed users, in both directions, before the chat
        // starts.
        post("/login/insert-allowed-users", "userid", asha[0], "userid2", ravi[0]);
        post("/login/insert-allowed-users", "userid", ravi[0], "userid2", asha[0]);
        as(asha);
        MessageActivity ashaChat = chatWith(ravi);
        View ashaScreen = ashaChat.getWindow().getDecorView();
        assertTrue(texts(ashaScreen).containsAll(List.of("ravi", "last seen 5 min ago")));

        send(ashaScreen, R.id.chat_content, R.id.post_message, "hello ravi");
        assertTrue(thread(ashaScreen, R.id.chat_list).contains("hello ravi"));
        waitFor("ravi's chat push", () -> pushed(ravi, "0", "hello ravi"));

        as(ravi);
        View raviScreen = chatWith(asha).getWindow().getDecorView();
        waitFor("asha's message at ravi's", () -> thread(raviScreen, R.id.chat_list).contains("hello ravi"));
        // The second text in the thread is the message's age, which must end in " sec. ago".
        assertTrue(thread(raviScreen, R.id.chat_list).get(1).endsWith(" sec. ago"));
        send(raviScreen, R.id.chat_content, R.id.post_message, "hi asha");
        waitFor("asha's chat push", () -> pushed(asha, "0", "hi asha"));

        as(asha);
        // No push reaches this process, so the test sends the app's "single_chat_event" broadcast
        // itself; asha's open screen must then show the reply.
        LocalBroadcastManager.getInstance(ashaChat).sendBroadcast(new Intent("single_chat_event").putExtra("message", "hi asha"));
        waitFor("the reply at asha's", () -> thread(ashaScreen, R.id.chat_list).contains("hi asha"));
        ListView list = ashaScreen.findViewById(R.id.chat_list);
        // A long click on the last row, the reply, copies its text.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        assertEquals("message copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) ashaChat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi asha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // With the backend stopped, the send must fail with the connection toast.
        backend.stop();
        send(ashaScreen, R.id.chat_content, R.id.post_message, "are you there");
        waitFor("the failure", () -> "Check your internet connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Restarts the backend and points the app's addresses at it again.
        startBackend();
        // The failed message must not stay in the thread.
        assertFalse(thread(ashaScreen, R.id.chat_list).contains("are you there"));
    }

    /** A group of asha (admin), ravi (joined) and mira (invited); returns its id. */
    private static String group(String[] admin, String[] joined, String[] invited) throws Exception {
        // Creates the group through the backend with both other users in it and takes the new id
        // from the answer's "_id".
        String id = new JSONObject(post("/creategroup", "group_info", new JSONObject().put("group_name", "Trip")
                .put("admin_of_group", admin[0]).put("users", new JSONArray()
                        .put(new JSONObject().put("userId", joined[0])).put(new JSONObject().put("userId", invited[0])))
                .toString())).getString("_id");
        // Only the joined user's status is changed, so the invited user stays invited.
        post("/creategroup/change-groupuser-status", "userid", joined[0], "groupId", id);
        return id;
    }

    /** MainActivity with the group chat in its frame, as the app adds it. */
    private static GroupChatFragment groupChat(String groupId, String[] admin) {
        MainActivity main = launch(MainActivity.class, null).get();
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        args.putString("admin_of_group", admin[0]);
        GroupChatFragment chat = new GroupChatFragment();
        chat.setArguments(args);
        // Replaces the home activity's frame with the fragment, as the app does, and keeps it on
        // the back stack.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, chat).addToBackStack(null).commit();
        // The header reads "3 members" once the group's details are loaded; the invited user
        // counts as a member too.
        waitFor("the group's header", () -> chat.getView() != null && texts(chat.getView()).contains("3 members"));
        return chat;
    }

    @Test
    public void threeUsersChatInAGroup() throws Exception {
        String[] asha = user("asha"), ravi = user("ravi"), mira = user("mira");
        String id = group(asha, ravi, mira);
        as(asha);
        View ashaScreen = groupChat(id, asha).getView();
        assertTrue(texts(ashaScreen).contains("Trip"));

        send(ashaScreen, R.id.group_Chat_content, R.id.post_Group_Message, "see you at six");
        assertTrue(thread(ashaScreen, R.id.group_Chat_list).contains("see you at six"));
        waitFor("ravi's group push", () -> pushed(ravi, "12", "see you at six"));
        // The invited user gets no group push, so by now mira has received nothing.
        assertFalse(pushed(mira, "12", "see you at six"));

        as(ravi);
        View raviScreen = groupChat(id, asha).getView();
        // Each group message shows with the sender's phone.
        waitFor("asha's message at ravi's", () -> thread(raviScreen, R.id.group_Chat_list).containsAll(List.of(asha[2], "see you at six")));
        send(raviScreen, R.id.group_Chat_content, R.id.post_Group_Message, "on my way");
        waitFor("asha's group push", () -> pushed(asha, "12", "on my way"));
    }

    @Test
    public void emoticonGoesIntoTheMessage() {
        String[] asha = user("asha"), ravi = user("ravi");
        as(asha);
        View screen = chatWith(ravi).getWindow().getDecorView();
        screen.findViewById(R.id.footer_for_emoticons).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Idles so that the popup's emoticon grid is filled before an item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        popup.getContentView().findViewById(R.id.item).performClick();
        EditText input = screen.findViewById(R.id.chat_content);
        ImageSpan[] spans = input.getText().getSpans(0, input.length(), ImageSpan.class);
        // The picked emoticon goes into the text as an image span whose source is "1.png".
        assertEquals("1.png", spans[0].getSource());
    }

    @Test
    public void emptyMessageIsNotSent() {
        String[] asha = user("asha"), ravi = user("ravi");
        as(asha);
        View screen = chatWith(ravi).getWindow().getDecorView();
        // Text of spaces only must add nothing to the thread and send no push.
        send(screen, R.id.chat_content, R.id.post_message, "   ");
        assertTrue(thread(screen, R.id.chat_list).isEmpty());
        assertTrue(backend.pushes(ravi[0]).isEmpty());
    }

    @Test
    public void declinedInviteLeavesTheGroup() throws Exception {
        String[] asha = user("asha"), ravi = user("ravi"), mira = user("mira");
        String id = group(asha, ravi, mira);
        as(mira);
        GroupChatFragment chat = groupChat(id, asha);
        chat.getView().findViewById(R.id.but_decline).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chat to close", () -> chat.getActivity().isFinishing());
        // The backend's group detail must now count 2 members.
        assertTrue(post("/get-group-detail", "groupId", id).contains("\"no_of_members\":\"2\""));
    }
}
