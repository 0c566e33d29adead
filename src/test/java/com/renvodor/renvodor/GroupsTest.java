/*
 * Exercises the group screens end to end. Tests create groups and accept invitations through the
 * server's routes, as other users' devices would. They then log one user in, open MainActivity at
 * a drawer item and walk the fragments shown in frame_container. shown() idles the main looper
 * before it reads the current fragment, so every helper that reads a view first lets pending
 * transactions run. rows() and details() wait until their RecyclerViews hold rows, and a restart
 * before each test lets the methods sign the same numbers and e-mails up again.
 */
package com.renvodor.renvodor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.renvodor.renvodor.Fragments.ContactGroupFragment;
import com.renvodor.renvodor.Fragments.CreateGroupNameFragment;
import com.renvodor.renvodor.Fragments.GroupChatFragment;
import com.renvodor.renvodor.Fragments.GroupDetailFragment;
import com.renvodor.renvodor.Fragments.GroupListFragment;
import com.renvodor.renvodor.activity.GroupSettingActivity;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.MapTrackGroupActivity;
import com.renvodor.renvodor.activity.MyPlacesActivity;
import com.renvodor.renvodor.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On a phone of common size, so that a group's details show its members below the actions. */
@Config(qualifiers = "w360dp-h640dp")
public class GroupsTest extends AppTest {

    /** Each test has the stand-in to itself: its users sign up anew. */
    @Before
    public void freshBackend() {
        // The backend is stopped before it is started, so each test begins from a fresh start.
        stopBackend();
        startBackend();
    }

    /** A group the admin made on his own device, inviting the members. */
    private static String group(String admin, String name, String... invited) {
        // The builder turns the ids into a JSON array of userId objects, with a comma only between
        // entries. For example, ids a and b give [{"userId":"a"},{"userId":"b"}], and no ids give
        // an empty array.
        StringBuilder users = new StringBuilder();
        for (String id : invited) {
            users.append(users.length() == 0 ? "" : ",").append("{\"userId\":\"").append(id).append("\"}");
        }
        String reply = post("/creategroup", "group_info", "{\"group_name\":\"" + name + "\",\"admin_of_group\":\""
                + admin + "\",\"users\":[" + users + "]}", "new_users", "[]");
        // The first "_id" made of word characters is taken as the group id. If none is found, the
        // assertion fails and shows the whole reply.
        Matcher m = Pattern.compile("\"_id\":\"(\\w+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    /** The member accepts the invitation on his own device. */
    private static void join(String member, String group) {
        post("/creategroup/change-groupuser-status", "userid", member, "groupId", group);
    }

    /** Opens the home screen and the drawer item. */
    private static MainActivity open(int navItem) {
        // The activity is launched with no intent, and the drawer item is opened at once.
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, navItem);
        shown(main);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void click(MainActivity main, int id) {
        // The id is looked up inside the current fragment's view rather than the whole activity,
        // so a view with the same id in a fragment that is no longer shown is not clicked.
        shown(main).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown list of groups, once it holds that many rows. */
    private static RecyclerView rows(MainActivity main, int count) {
        // The condition looks the list up afresh on every try, since the shown fragment can be
        // replaced while waiting. It holds only when the list has exactly that many children.
        waitFor(count + " groups", () -> shown(main).getView() != null
                && ((RecyclerView) shown(main).getView().findViewById(R.id.list_groups)).getChildCount() == count);
        return (RecyclerView) shown(main).getView().findViewById(R.id.list_groups);
    }

    /** The details of the group in that row, from its settings icon. */
    private static View details(MainActivity main, int row) {
        // rows() waits for exactly row + 1 children, so this helper fits only lists of that
        // length. For example, row 0 is used after a filter has left one group.
        rows(main, row + 1).getChildAt(row).findViewById(R.id.img_setting).performClick();
        assertTrue(shown(main) instanceof GroupDetailFragment);
        // The details count as loaded once the member list has at least one row.
        waitFor("the members", () -> ((RecyclerView) shown(main).getView().findViewById(R.id.list_group_members)).getChildCount() > 0);
        return shown(main).getView();
    }

    private static AlertDialog invitation(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the dialog for an invitation that has not been answered carries this text.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Allow group members to track you"));
        return dialog;
    }

    private static void tap(ListView list, String name) {
        // Names are matched through the adapter rather than the laid-out rows, so entries below
        // the screen can still be tapped. The item click passes no view and uses the position as
        // the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Contact) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Picks the contact in the create-group list and goes on to naming the group. */
    private static EditText pick(MainActivity main, String name) {
        // The create-group contact list loads after the fragment opens, so the tap waits for it to
        // have items.
        waitFor("the contacts", () -> ((ListView) main.findViewById(R.id.list_contacts)).getCount() > 0);
        tap((ListView) main.findViewById(R.id.list_contacts), name);
        click(main, R.id.add_group);
        assertTrue(shown(main) instanceof CreateGroupNameFragment);
        return (EditText) main.findViewById(R.id.et_group_name);
    }

    @Test
    public void adminCreatesGroupsFromTheEmptyTabAndTheMenu() throws Exception {
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        logIn(asha, "asha", "9876543210", "asha@example.com");
        PhoneBook.install("Ravi Kumar", "+91 91234 56780", "Neel", "+91 98111 22233");

        MainActivity main = open(R.id.nav_group);
        waitFor("the empty tab", () -> texts(main.findViewById(R.id.frame_container)).contains("Create your first group"));
        click(main, R.id.lay_create_new_group);
        assertTrue(shown(main) instanceof ContactGroupFragment);
        // Both phone book entries are offered, hence "2 People".
        waitFor("the people", () -> texts(main.findViewById(R.id.frame_container)).contains("2 People"));
        EditText name = pick(main, "Ravi Kumar");

        click(main, R.id.img_group);
        // The first picture pick returns a real 8 by 8 PNG file. The second returns a media
        // content URI, and creating the group must still go ahead after both results.
        File picture = File.createTempFile("group", ".png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picture));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        click(main, R.id.img_group);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        click(main, R.id.lay_next);
        assertEquals("Group name can't be empty!", String.valueOf(name.getError()));
        // The name is entered with spaces around it. The push below ends with "the group Trip", so
        // the name has been trimmed.
        name.setText(" Trip ");
        click(main, R.id.lay_next);
        waitFor("the group chat", () -> shown(main) instanceof GroupChatFragment);
        assertEquals("Group has been created !", ShadowToast.getTextOfLatestToast());
        Map<String, String> invite = backend.pushes(ravi).get(0);
        assertEquals("2", invite.get("notificationid"));
        assertTrue(invite.get("message"), invite.get("message").endsWith("the group Trip"));
        // The server's group list names a group profile image once the picture has been uploaded.
        waitFor("the picture", () -> post("/get-all-groups-list", "userId", asha).contains("-group-profile-image.jpg"));

        shadowOf(main).clickMenuItem(R.id.action_create_group);
        assertTrue(shown(main) instanceof ContactGroupFragment);
        EditText again = pick(main, "Neel");
        // "trip" differs from the existing group only in case, yet it is refused as already
        // present. No SMS goes to the second contact's number, +919811122233.
        again.setText("trip");
        click(main, R.id.lay_next);
        waitFor("the refusal", () -> again.getError() != null);
        assertEquals("Group name already present", again.getError().toString());
        assertTrue(backend.sms("+919811122233").isEmpty());
    }

    @Test
    public void groupsTabListsSearchesAndKeepsTheOrder() throws Exception {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        group(asha, "Hike");
        group(asha, "Band");
        group(asha, "Cricket");
        logIn(asha, "asha", "9876543210", "asha@example.com");

        MainActivity main = open(R.id.nav_group);
        RecyclerView list = rows(main, 3);
        // The groups were made in the order Hike, Band, Cricket but are listed alphabetically.
        assertEquals(Arrays.asList("Band", "Cricket", "Hike"), texts(list));
        ((EditText) main.findViewById(R.id.searchBar)).setText("an");
        shown(main);
        // "an" matches only Band.
        assertEquals(Arrays.asList("Band"), texts(list));
        click(main, R.id.searchBoxCancel);

        // Dragging the first row to the third place gives Cricket, Hike, Band.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("Cricket", "Hike", "Band"), texts(list));
        ((EditText) main.findViewById(R.id.searchBar)).setText("an");
        shown(main);
        // With the filter applied, row 0 is Band, and its details open for Band. So a position in
        // the filtered list leads to the right group.
        assertTrue(texts(details(main, 0)).contains("Band"));

        resetSingletons();
        MainActivity again = open(R.id.nav_group);
        // After resetSingletons and a fresh launch, the dragged order is still there, so it has
        // been stored.
        assertEquals(Arrays.asList("Cricket", "Hike", "Band"), texts(rows(again, 3)));
        // Dragging again turns Cricket, Hike, Band into Hike, Band, Cricket, so the first row's
        // details belong to Hike.
        drag(rows(again, 3), 0, 2);
        rows(again, 3).getChildAt(0).findViewById(R.id.img_setting).performClick();
        waitFor("Hike's details", () -> texts(shown(again).getView()).contains("Hike"));
    }

    @Test
    public void invitedMemberSeesPausedDeniesAndAllows() {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        String club = group(asha, "Club", ravi);
        join(ravi, club);
        // Club is joined and then paused. Gym and Trip are left as open invitations, and the list
        // shows Club, Gym, Trip in that order.
        post("/creategroup/change-groupuser-coming-status", "userid", ravi, "groupid", club, "status", "pause");
        String gym = group(asha, "Gym", ravi);
        group(asha, "Trip", ravi);
        logIn(ravi, "ravi", "9123456780", "ravi@example.com");

        MainActivity main = open(R.id.nav_group);
        rows(main, 3).getChildAt(0).performClick();
        assertEquals("You have paused group tracking.", ShadowToast.getTextOfLatestToast());
        // Denying the Gym invitation removes it from the list. Its settings then come back as an
        // empty JSON array.
        invitation(rows(main, 3), 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList("Club", "Trip"), texts(rows(main, 2)));
        assertEquals("[]", post("/creategroup/fetch-group-setting", "groupid", gym, "userid", ravi));

        // The neutral button opens the group's details without answering; the positive button
        // joins and opens the group map.
        invitation(rows(main, 2), 1).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(shown(main) instanceof GroupDetailFragment);
        waitFor("the group's details", () -> texts(shown(main).getView()).contains("Trip"));
        assertTrue(texts(shown(main).getView()).contains("Leave group"));
        click(main, R.id.img_back);
        invitation(rows(main, 2), 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Trip", started(main, MapTrackGroupActivity.class).getStringExtra("group_name"));
        assertEquals("ravi has joined the group Trip", last(backend.pushes(asha)).get("message"));
    }

    @Test
    public void adminRenamesAndAddsAMemberFromAUsPhoneBook() {
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        String mira = signUp("mira", "9988776655", "mira@example.com", "secret3", "+91");
        // The admin's account uses the +1 code. The phone book entry "011 91 99887 76655" must
        // still match the account 9988776655, which the push at the end confirms.
        String asha = signUp("asha", "2025550143", "asha@example.com", "secret1", "+1");
        join(ravi, group(asha, "Trip", ravi));
        logIn(asha, "asha", "2025550143", "asha@example.com");
        PhoneBook.install("Ravi Kumar", "+91 91234 56780", "Mira", "011 91 99887 76655");

        MainActivity main = open(R.id.nav_group);
        assertTrue(texts(details(main, 0)).containsAll(Arrays.asList("Trip", "2 members", "It's Me", "ravi")));
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, pressing OK must leave no dialog showing; the saved network info
        // is then restored.
        shadowOf(network).setActiveNetworkInfo(null);
        click(main, R.id.lay_edit_group_name);
        click(main, R.id.tv_ok);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(network).setActiveNetworkInfo(online);
        click(main, R.id.img_back);
        click(main, R.id.lay_edit_group_name);
        EditText name = (EditText) shown(main).getView().findViewById(R.id.et_group_name);
        assertEquals("Trip", name.getText().toString());
        name.setText("Trek");
        click(main, R.id.tv_ok);
        waitFor("the new name", () -> shown(main) instanceof GroupDetailFragment && texts(shown(main).getView()).contains("Trek"));
        // The rename is pushed to the existing member with type "7".
        assertEquals("7", last(backend.pushes(ravi)).get("notificationid"));

        click(main, R.id.lay_add_member);
        // Without READ_CONTACTS, adding a member ends in this refusal toast.
        waitFor("the refusal", () -> "Permission Canceled, Now your application cannot access CONTACTS."
                .equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(main).clickMenuItem(R.id.action_Refreshtext);
        waitFor("the refreshed contacts", () -> ((ListView) main.findViewById(R.id.list_contacts)).getCount() > 0);
        ListView contacts = (ListView) main.findViewById(R.id.list_contacts);
        // The member already in the group is not offered again, so only one contact is listed.
        assertEquals(1, contacts.getCount());
        tap(contacts, "Mira");
        click(main, R.id.add_members);
        waitFor("the members added", () -> "member's added in the group".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.pushes(mira).get(0).get("message").endsWith("the group Trek"));
    }

    /** The invited member's and the admin's labels stay on their rows while the list scrolls. */
    @Test
    public void membersKeepTheirOwnLabelsWhileScrolling() {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        String[] members = new String[10];
        for (int i = 0; i < members.length; i++) {
            // The phones run from 9123456710 to 9123456719. m0 is invited but never joins, because
            // the joining loop starts at 1.
            members[i] = signUp("m" + i, "91234567" + (10 + i), "m" + i + "@example.com", "secret2", "+91");
        }
        String trip = group(asha, "Trip", members);
        for (int i = 1; i < members.length; i++) {
            join(members[i], trip);
        }
        logIn(asha, "asha", "9876543210", "asha@example.com");

        RecyclerView list = (RecyclerView) details(open(R.id.nav_group), 0).findViewById(R.id.list_group_members);
        for (int i = 0; i < members.length; i++) {
            // Each step scrolls by one row height, so rows are reused. On every laid-out row,
            // "Permission not Granted" must appear exactly when m0 does, and "Group Admin" exactly
            // when "It's Me" does.
            list.scrollBy(0, list.getChildAt(0).getHeight());
            for (int row = 0; row < list.getChildCount(); row++) {
                List<String> shown = texts(list.getChildAt(row));
                assertTrue(shown.toString(), shown.contains("m0") == shown.contains("Permission not Granted")
                        && shown.contains("It's Me") == shown.contains("Group Admin"));
            }
        }
    }

    @Test
    public void adminChangesTheGroupSettings() {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        String trip = group(asha, "Trip");
        logIn(asha, "asha", "9876543210", "asha@example.com");

        MainActivity main = open(R.id.nav_group);
        details(main, 0);
        click(main, R.id.lay_group_setting);
        GroupSettingActivity settings = launch(GroupSettingActivity.class,
                started(main, GroupSettingActivity.class)).get();
        CheckBox battery = (CheckBox) settings.findViewById(R.id.battery_status_alert);
        CheckBox nearby = (CheckBox) settings.findViewById(R.id.switch_nearBy);
        // The nearby switch starts checked and the battery alert unchecked. Waiting for nearby to
        // be checked shows that the settings have loaded.
        waitFor("the settings", nearby::isChecked);
        assertFalse(battery.isChecked());
        battery.performClick();
        waitFor("the battery alert", battery::isChecked);
        // Checking the box must reach the server as battery_alert true.
        assertTrue(post("/creategroup/fetch-group-setting", "groupid", trip, "userid", asha).contains("\"battery_alert\":true"));

        settings.findViewById(R.id.addplaceslayout).performClick();
        assertEquals(trip, started(settings, MyPlacesActivity.class).getStringExtra("groupId"));
    }

    @Test
    public void memberLeavesTheGroup() {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        join(ravi, group(asha, "Trip", ravi));
        logIn(ravi, "ravi", "9123456780", "ravi@example.com");

        MainActivity main = open(R.id.nav_group);
        List<String> shownTexts = texts(details(main, 0));
        assertTrue(shownTexts.contains("Leave group") && !shownTexts.contains("Edit group name"));
        click(main, R.id.lay_leave_group);
        // Leaving restarts MainActivity and finishes the current one. The admin receives a type
        // "6" push.
        started(main, MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("You have left the group", ShadowToast.getTextOfLatestToast());
        assertEquals("6", last(backend.pushes(asha)).get("notificationid"));
        // The server answers "not" once the user belongs to no group.
        assertEquals("not", post("/get-all-groups-list", "userId", ravi));
    }

    @Test
    public void allowedGroupsPauseAndResumeSharing() {
        String asha = signUp("asha", "9876543210", "asha@example.com", "secret1", "+91");
        String ravi = signUp("ravi", "9123456780", "ravi@example.com", "secret2", "+91");
        join(ravi, group(asha, "Trip", ravi));
        group(asha, "Band", ravi);
        logIn(ravi, "ravi", "9123456780", "ravi@example.com");

        MainActivity main = open(R.id.nav_settings);
        click(main, R.id.lay_privacy);
        click(main, R.id.layout_allowed_group);
        assertTrue(shown(main) instanceof GroupListFragment);
        // Trip is joined and Band is only invited; sorted, they are listed as Band, Trip.
        RecyclerView before = rows(main, 2);
        ((EditText) main.findViewById(R.id.searchBar)).setText("tr");
        // Tapping the one filtered row pauses Trip.
        rows(main, 1).getChildAt(0).performClick();
        // The wait holds once a different RecyclerView object shows two rows, meaning the fragment
        // has been rebuilt.
        waitFor("the paused group reloaded", () -> rows(main, 2) != before);
        assertTrue(post("/get-all-groups-list", "userId", ravi).contains("\"status\":\"pause\""));
        // Row 1 is Trip again; tapping it sets the status back to accept.
        rows(main, 2).getChildAt(1).performClick();
        waitFor("sharing resumed", () -> post("/get-all-groups-list", "userId", ravi).contains("\"status\":\"accept\""));
    }

    /** The next screen of that kind that the activity started. */
    private static Intent started(Activity activity, Class<?> screen) {
        final Intent[] next = new Intent[1];
        // Each try takes the next started intent, and intents for other screens are dropped. The
        // one-element array carries the matching intent out of the lambda.
        waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    private static <T> T last(List<T> list) {
        // The list must not be empty.
        return list.get(list.size() - 1);
    }

    /** A long press on a row and a drag down to a lower row's place. */
    private static void drag(RecyclerView list, int from, int to) {
        View row = list.getChildAt(from);
        // The drag starts at the centre of the row. It ends at the target row's top plus three
        // quarters of a row height, so it passes the target's middle. For example, a row at top 0
        // with height 100 dragged to a row at top 200 runs from y 50 to y 275.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        float end = list.getChildAt(to).getTop() + row.getHeight() * 3 / 4f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long press starts the drag, after the down event has set where the touch begins.
        row.performLongClick();
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 20 ms apart, step evenly along the way: in the example, y 72.5, 95 and so
            // on up to 275.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x, end, 0));
        // The one-second idle after the release lets the row settle and the new order be applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
