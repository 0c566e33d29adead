/*
 * Drives the contacts screens end to end under Robolectric. Each test signs users up, logs one in,
 * installs a phone book and then taps through MainActivity. It checks the shown text, toasts,
 * dialogs, started intents and the pushes recorded for each user. Every helper acts on a view and
 * then idles the main looper, so posted work and fragment changes have run before the next
 * assertion. Answers from the network are awaited through waitFor with a named condition, so a
 * failure names what never arrived.
 */
package com.renvodor.renvodor;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.activity.Activity_addcontact;
import com.renvodor.renvodor.activity.Activity_panicalert;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.MapTrackUserActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ListView only creates child views for rows that fit on screen, and tapRow and switchOf search
 * getChildAt, so a tall screen keeps every row of these short lists laid out.
 */
@Config(qualifiers = "h1000dp")
public class ContactsTest extends AppTest {

    /** Signs up and logs in a new user with this phone book (READ_CONTACTS granted) and opens home. */
    private static MainActivity start(String name, String phone, String... phoneBook) {
        String id = signUp(name, phone, phone + "@example.com", "secret1", "+91");
        logIn(id, name, phone, phone + "@example.com");
        PhoneBook.install(phoneBook);
        // The permission is granted before the launch so the home screen already sees it when it
        // reads the phone book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        return launch(MainActivity.class, null).get();
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void search(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.searchBar)).setText(text);
        // Changing the text fires the screen's text watcher; idling lets the filtered rows be
        // delivered to the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row that shows this text. */
    private static void tapRow(ListView list, String text) {
        // Only laid-out children are scanned, and the child index i is passed on as the item
        // position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                // performItemClick returns false when the list has no item click listener; the
                // row's own click then covers rows that handle taps themselves.
                if (!list.performItemClick(list.getChildAt(i), i, 0)) {
                    list.getChildAt(i).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists every text in the list, so a missing row shows what was there
        // instead.
        throw new AssertionError(text + " not in " + texts(list));
    }

    private static boolean pushed(String userId, String type) {
        // Calling equals on the expected type means a push without a "notificationid" field simply
        // does not match.
        return backend.pushes(userId).stream().anyMatch(p -> type.equals(p.get("notificationid")));
    }

    @Test
    public void contactsTabListsPhoneBookUsersSearchesAndAsksToTrack() {
        // Only two phone book entries belong to signed-up accounts, so the tab must report "(2)".
        // The entries are written as "+91 91234 56780" and "09234567801", yet the assertion below
        // requires both to match the stored numbers 9123456780 and 9234567801.
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        signUp("sita", "9234567801", "sita@example.com", "secret3", "+91");
        MainActivity main = start("mira", "9988776655", "Ravi Kumar", "+91 91234 56780",
                "Sita", "09234567801", "Unknown", "+91 90000 11111");

        drawer(main, R.id.nav_contact);
        View frame = main.findViewById(R.id.frame_container);
        // The count appears in the frame's texts, so waiting for "(2)" waits for the matching
        // answer to be shown.
        waitFor("the matched contacts", () -> texts(frame).contains("(2)"));
        ListView list = main.findViewById(R.id.list_contacts);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("Ravi Kumar") && shown.contains("Sita") && !shown.contains("Unknown"));
        // The logged-in user's own number is shown on the same tab.
        assertTrue(texts(frame).contains("9988776655"));

        search(main, "ravi");
        assertTrue(texts(list).contains("Ravi Kumar") && !texts(list).contains("Sita"));
        search(main, "nobody");
        assertFalse(texts(list).contains("Ravi Kumar") || texts(list).contains("Sita"));
        // Clearing the search restores the full list before a row is tapped.
        search(main, "");

        tapRow(list, "Ravi Kumar");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Send Request to Allow Tracking."));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer must reach the tapped user as a push of type "5" and then confirm
        // itself with a toast.
        waitFor("the tracking request push", () -> pushed(ravi, "5"));
        waitFor("the answer", () -> "Tracking request sent.".equals(ShadowToast.getTextOfLatestToast()));

        tapRow(list, "Ravi Kumar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda below record the result.
        boolean[] answered = new boolean[1];
        // The listener is added to the shared request queue after the second request is queued. It
        // ORs in every finished request, so any answer whose URL names accept-tracking sets the
        // flag. The wait then shows that pressing Back does not stop that request from finishing.
        RequestManager.getInstance(main).getRequestQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().contains("accept-tracking"));
        main.onBackPressed();
        waitFor("the second request answered after Back", () -> answered[0]);
    }

    @Test
    public void aTapFollowsTheTrackingState() {
        String ravi = signUp("ravi", "9123456781", "ravi1@example.com", "secret2", "+91");
        String sita = signUp("sita", "9234567802", "sita1@example.com", "secret3", "+91");
        String tara = signUp("tara", "9345678012", "tara1@example.com", "secret4", "+91");
        MainActivity main = start("mira", "9988776656", "Ravi", "9123456781", "Sita", "9234567802", "Tara", "9345678012");
        String me = PrefsManager.getInstance(main).getId();
        // The logged-in user first allows all three accounts, then one permission is removed in
        // each direction.
        for (String other : new String[]{ravi, sita, tara}) {
            post("/login/insert-allowed-users", "userid", me, "userid2", other);
        }
        // The two removals run in opposite directions: here Sita is the userid with the logged-in
        // user as sender, and below the logged-in user is the userid with Tara as sender. The two
        // different toasts show that the screen tells these apart.
        post("/login/remove-allowed-users", "userid", sita, "senderid", me);
        post("/login/remove-allowed-users", "userid", me, "senderid", tara);

        drawer(main, R.id.nav_contact);
        // All three phone book entries belong to accounts, so the tab counts "(3)".
        waitFor("the matched contacts", () -> texts(main.findViewById(R.id.frame_container)).contains("(3)"));
        ListView list = main.findViewById(R.id.list_contacts);
        tapRow(list, "Sita");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" has paused tracking "));
        tapRow(list, "Tara");
        assertEquals("You paused tracking for him/her.", ShadowToast.getTextOfLatestToast());
        tapRow(list, "Ravi");
        // The one account still allowed both ways opens the map screen, which receives that user's
        // id.
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapTrackUserActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ravi, map.getStringExtra("userId"));
    }

    @Test
    public void withoutThePermissionTheContactsTabAsksForItAndSearchStillWorks() {
        signUp("ravi", "9123456782", "ravi2@example.com", "secret2", "+91");
        MainActivity main = start("mira", "9988776657", "Ravi", "9123456782");
        // The permission is denied after the launch, so the contacts tab itself must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);

        // The last request is recorded first. assertNotSame then proves that opening the tab made
        // a new request rather than leaving the earlier one in place.
        Object asked = shadowOf(main).getLastRequestedPermission();
        drawer(main, R.id.nav_contact);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Searching still filters without the permission, and the phone book user is not listed.
        search(main, "nobody");
        assertFalse(texts(main.findViewById(R.id.list_contacts)).contains("Ravi"));

        click(main, R.id.network);
        search(main, "ravi");
        // No group exists in this test, so the network list stays empty even for a matching
        // search.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.list_network_members)).getAdapter().getItemCount());

        drawer(main, R.id.nav_settings);
        click(main, R.id.lay_privacy);
        // The who-tracks-me screen in privacy settings also asks again, checked the same way as
        // the contacts tab.
        asked = shadowOf(main).getLastRequestedPermission();
        click(main, R.id.lay_who_track_me);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void whoTracksMeRequestsStopsAndResumesTracking() {
        String ravi = signUp("ravi", "9123456783", "ravi3@example.com", "secret2", "+91");
        String sita = signUp("sita", "9234567803", "sita3@example.com", "secret3", "+91");
        MainActivity main = start("mira", "9988776658", "Ravi Kumar", "9123456783", "Sita", "9234567803", "Unknown", "9000011112");
        // Only the first account is allowed, so its switch starts on while the other starts off.
        post("/login/insert-allowed-users", "userid", PrefsManager.getInstance(main).getId(), "userid2", ravi);

        drawer(main, R.id.nav_settings);
        click(main, R.id.lay_privacy);
        click(main, R.id.lay_who_track_me);
        ListView list = main.findViewById(R.id.list_contacts);
        waitFor("the contacts", () -> texts(list).contains("Sita"));
        assertTrue(switchOf(list, "Ravi Kumar").isChecked() && !switchOf(list, "Sita").isChecked());

        // Tapping a row whose switch is off sends a tracking request, which also shows as a type
        // "5" push.
        tapRow(list, "Sita");
        waitFor("the request", () -> "Tracking request has been sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pushed(sita, "5"));
        // Tapping a row whose switch is on turns tracking off, and a second tap turns it back on;
        // each change waits for the switch to flip.
        tapRow(list, "Ravi Kumar");
        waitFor("the switch off", () -> !switchOf(list, "Ravi Kumar").isChecked());
        assertEquals("You/Ravi Kumar can no longer track each other.", ShadowToast.getTextOfLatestToast());
        tapRow(list, "Ravi Kumar");
        waitFor("the switch on", () -> switchOf(list, "Ravi Kumar").isChecked());
        assertEquals("Tracking has been enabled.", ShadowToast.getTextOfLatestToast());

        // After going back, the screen is reopened and searched to check that filtering works
        // there too.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.lay_who_track_me);
        search(main, "ravi");
        List<String> found = texts(main.findViewById(R.id.list_contacts));
        assertTrue(found.toString(), found.contains("Ravi Kumar") && !found.contains("Sita"));

        // With the backend stopped, the tap must fail with the error toast and leave the switch as
        // it was. The finally block restarts the backend even when an assertion fails.
        stopBackend();
        try {
            tapRow(main.findViewById(R.id.list_contacts), "Ravi Kumar");
            waitFor("the error", () -> "Some Thing Has Gone Wrong! Please Try Again Later".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(switchOf(main.findViewById(R.id.list_contacts), "Ravi Kumar").isChecked());
        } finally {
            startBackend();
        }
    }

    private static SwitchCompat switchOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                // The switch is looked up inside the matching row, so each name gets its own row's
                // switch.
                return list.getChildAt(i).findViewById(R.id.switch_del);
            }
        }
        throw new AssertionError(name + " not in " + texts(list));
    }

    @Test
    public void networkListShowsGroupMembersMissingFromThePhoneBook() {
        String ravi = signUp("ravi", "9123456784", "ravi4@example.com", "secret2", "+91");
        String tara = signUp("tara", "9345678014", "tara4@example.com", "secret4", "+91");
        MainActivity main = start("mira", "9988776659", "Ravi Kumar", "9123456784");
        String me = PrefsManager.getInstance(main).getId();
        // The reply is reduced to the value of an "_id" field; the greedy leading ".*" makes this
        // the last "_id" in the reply.
        String group = post("/creategroup", "group_info", "{\"group_name\":\"Family\",\"admin_of_group\":\"" + me
                + "\",\"users\":[{\"userId\":\"" + ravi + "\"},{\"userId\":\"" + tara + "\"}]}").replaceAll(".*\"_id\":\"([^\"]+)\".*", "$1");
        // Both invited members accept, so both count as group members.
        post("/creategroup/change-groupuser-status", "userid", ravi, "groupId", group);
        post("/creategroup/change-groupuser-status", "userid", tara, "groupId", group);

        click(main, R.id.lay_invite_friends);
        click(main, R.id.network);
        View frame = main.findViewById(R.id.frame_container);
        // Only the member missing from the phone book appears in the network list. The logged-in
        // user and the member already saved are both left out, hence "(1)".
        waitFor("the network list", () -> texts(frame).contains("(1)"));
        RecyclerView members = main.findViewById(R.id.list_network_members);
        assertTrue(texts(members).toString(), texts(members).contains("tara") && !texts(members).contains("ravi") && !texts(members).contains("mira"));

        // Tapping that member offers to save them as a contact, with their bare ten-digit number
        // as the phone extra.
        members.getChildAt(0).findViewById(R.id.lay_network_first).performClick();
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("9345678014", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void inviteFriendsOffersThePhoneBookNonUsersBySms() {
        signUp("ravi", "9123456785", "ravi5@example.com", "secret2", "+91");
        MainActivity main = start("mira", "9988776660", "Ravi Kumar", "9123456785", "Unknown", "+91 90000 11113");
        drawer(main, R.id.nav_contact);
        waitFor("the matched contacts", () -> texts(main.findViewById(R.id.frame_container)).contains("(1)"));
        ListView contacts = main.findViewById(R.id.list_contacts);
        // The last laid-out row of the contacts list is the one that leads to the invite screen.
        contacts.getChildAt(contacts.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView invite = main.findViewById(R.id.list_send_multiple_invitation);
        // The invite list holds only phone book entries that have no account.
        assertTrue(texts(invite).toString(), texts(invite).contains("Unknown") && !texts(invite).contains("Ravi Kumar"));
        tapRow(invite, "Unknown");
        click(main, R.id.btn_send_invite);
        // The started activity wraps the SMS intent in EXTRA_INTENT, as a chooser does. The number
        // "+91 90000 11113" arrives with its spaces removed as smsto:+919000011113.
        Intent sms = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("smsto:+919000011113", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("id=com.renvodor.renvodor"));
    }

    @Test
    public void panicContactsAreChosenFromNonUsersSavedListedAndRemoved() {
        signUp("ravi", "9123456786", "ravi6@example.com", "secret2", "+91");
        MainActivity main = start("mira", "9988776661", "Ravi Kumar", "9123456786", "Unknown", "+91 90000 11114", "Neighbour", "90000 11115");
        // as on a first run, before the home screen has stored the country code
        waitFor("the country code", () -> main.getSharedPreferences("Renvodor", 0).getString("countrycode", "").equals("+91"));
        main.getSharedPreferences("Renvodor", 0).edit().remove("countrycode").commit();
        drawer(main, R.id.nav_settings);
        click(main, R.id.lay_help);
        click(main, R.id.lay_panic_contacts);
        // Each activity is launched by hand with the intent the previous one started, since only
        // the main activity runs by itself.
        ActivityController<Activity_addcontact> saved = launch(Activity_addcontact.class,
                shadowOf(main).getNextStartedActivity());
        saved.get().findViewById(R.id.btnaddnumber).performClick();

        Activity_panicalert pick = launch(Activity_panicalert.class,
                shadowOf(saved.get()).getNextStartedActivity()).get();
        ListView choices = pick.findViewById(R.id.list_send_multiple_invitation);
        waitFor("the non-users", () -> texts(choices).contains("Unknown"));
        assertFalse(texts(choices).contains("Ravi Kumar"));
        // The entry saved without a country code, "90000 11115", is still offered; only entries
        // with an account are left out.
        assertTrue(texts(choices).contains("Neighbour"));
        ((EditText) pick.findViewById(R.id.edit_search)).setText("nobody");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(choices).contains("Unknown"));
        ((EditText) pick.findViewById(R.id.edit_search)).setText("unk");
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(choices, "Unknown");
        pick.findViewById(R.id.btnsendbyother).performClick();
        // Choosing a contact finishes the pick screen, which shows the choice has been saved.
        waitFor("the saved choice", pick::isFinishing);

        // Pausing and resuming the saved-contacts screen makes it reload its list.
        saved.pause().resume();
        RecyclerView list = saved.get().findViewById(R.id.list_paniccontacts);
        waitFor("the saved list", () -> texts(list).contains("Unknown"));
        // The saved number is stored with the code and without spaces: "+91 90000 11114" becomes
        // +919000011114.
        assertTrue(texts(list).contains("+919000011114"));
        list.getChildAt(0).findViewById(R.id.deletpaniccontacts).performClick();
        assertEquals("Removed : Unknown", ShadowToast.getTextOfLatestToast());
    }
}
