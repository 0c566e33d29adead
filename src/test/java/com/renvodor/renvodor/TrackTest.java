/*
 * Drives location sharing and the map of another user's history against the test backend. friends
 * creates Ravi then Asha, stores an allow between them and logs Asha in with location and contacts
 * permission, so most tests call it first. fix and trip then upload Ravi's timed positions, device
 * sets this phone's own position, and track opens the map for a user. shapes and rows read back
 * what the map and lists show once laid out.
 */
package com.renvodor.renvodor;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.renvodor.renvodor.Services.FetchCurrentLocationIntentService;
import com.renvodor.renvodor.Utility.PrefsManager;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.MapTrackUserActivity;
import com.renvodor.renvodor.messanger.MessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackTest extends AppTest {

    /**
     * Counts users across all tests, so each gets a new number: phone(1) is 9876543211.
     */
    private static int users;
    private final Context app = RuntimeEnvironment.getApplication();
    private String asha, ravi;

    /** A new user (own phone); the name is also the first part of the e-mail. */
    private static String user(String name) {
        // users is raised before use, so the first user gets number 1 and the e-mail suffix 1.
        return signUp(name, phone(++users), name + users + "@example.com", "secret1", "+91");
    }

    private static String phone(int n) {
        return "98765" + (43210 + n);
    }

    /** asha and ravi allow each other; this device is asha's unless told otherwise. */
    private void friends() {
        // Ravi is made first, so afterwards his number is phone(users - 1) and Asha's is
        // phone(users).
        ravi = user("ravi");
        asha = user("asha");
        post("/login/insert-allowed-users", "userid", asha, "userid2", ravi);
        logIn(asha, "asha", phone(users), "asha" + users + "@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS);
    }

    /** An upload from the user's own device, hoursAgo old. */
    private static void fix(String id, double lat, double lng, String street, int hoursAgo) {
        // date_time is in epoch seconds, hoursAgo hours back: hoursAgo 2 posts now minus 7200.
        // Battery 64 and WiFi are what the map sheet later shows.
        post("/storelocation/insert", "userid", id, "latitude", "" + lat, "longitude", "" + lng,
                "battery_value", "64", "battery_status", "0", "network_type", "WiFi", "streetname", street,
                "date_time", "" + (System.currentTimeMillis() / 1000 - hoursAgo * 3600));
    }

    /** A stay at Home, a trip by Midway to Office, and a stay at Office. */
    private static void trip(String id) {
        fix(id, 12.9716, 77.5946, "Home", 5);
        fix(id, 12.9816, 77.6046, "Midway", 4);
        // Two Office fixes an hour apart make a stay there, so history reads Near Office, Trip to
        // Office, From Home, newest first.
        fix(id, 12.9916, 77.6146, "Office", 3);
        fix(id, 12.9916, 77.6146, "Office", 2);
    }

    private void device(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Feeds the shadow location manager, so the app's location lookups get this position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private MapTrackUserActivity track(String id, String name) {
        // PhoneNumber is always phone(1), whatever user id is given.
        return launch(MapTrackUserActivity.class, new Intent(app, MapTrackUserActivity.class)
                .putExtra("userId", id).putExtra("UserName", name).putExtra("PhoneNumber", phone(1))).get();
    }

    /** What the map shows: its markers' titles ("" for none) and "line" for each polyline. */
    private static List<String> shapes(MapTrackUserActivity map) {
        // Each shape on the map is a child view of the map fragment tagged with its Marker or
        // Polyline; other children are skipped, and shapes keep child order.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<String> shapes = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            Object shape = view.getChildAt(i).getTag();
            if (shape instanceof Marker) {
                Marker marker = (Marker) shape;
                // An untitled marker is listed by its position, for example 12.9916,77.6146.
                shapes.add(marker.getTitle() == null ? marker.getPosition().latitude + "," + marker.getPosition().longitude : marker.getTitle());
            } else if (shape instanceof Polyline) {
                shapes.add("line");
            }
        }
        return shapes;
    }

    /** The texts of a list's rows, once the next frame has laid them out. */
    private static List<String> rows(View list) {
        // Runs the main looper 20 ms ahead so pending layout of the rows is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return texts(list);
    }

    private static JSONObject data(String of, String asker) throws Exception {
        // Throws a JSONException when the reply is not a JSON object, such as the text not
        // returned while nothing is shared.
        return new JSONObject(post("/storelocation/getdata", "userid", of, "senderid", asker));
    }

    @Test
    public void alarmSharesThePositionAndLeavingPostsLastSeen() throws Exception {
        friends();
        // Ravi logs in on this device instead, so the alarm uploads his position for Asha to see.
        logIn(ravi, "ravi", phone(users - 1), "ravi" + (users - 1) + "@example.com");
        device(12.9716, 77.5946);
        // Sticky battery state: level 42 of scale 100 on AC power, which reaches the backend as
        // battery_value 42 and battery_status 1, with network_type Mobile.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        ActivityController<MainActivity> main = launch(MainActivity.class, null);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the next scheduled alarm, which shares the device position.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor("ravi's position, seen by asha", () -> post("/storelocation/getdata", "userid", ravi, "senderid", asha).contains("12.9716"));
        JSONObject shared = data(ravi, asha).getJSONArray("data").getJSONObject(0);
        assertEquals(77.5946, shared.getDouble("dest_longitude"), 1e-9);
        assertEquals("42 1 Mobile", shared.getInt("battery_value") + " " + shared.getInt("battery_status") + " " + shared.getString("network_type"));

        long seen = data(ravi, asha).getLong("lastseen");
        // lastseen is in whole seconds, so wait for the next second or a new value could not be
        // larger.
        waitFor("the next second", () -> System.currentTimeMillis() / 1000 > seen);
        // Leaving MainActivity posts a new last seen.
        main.pause().stop();
        waitFor("ravi's last seen", () -> {
            try {
                return data(ravi, asha).getLong("lastseen") > seen;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void contactRowShowsTheUserOnTheMapWithHistoryNewestFirst() {
        friends();
        trip(ravi);
        PhoneBook.install("Ravi", "+91 " + phone(users - 1));
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, R.id.nav_contact);
        waitFor("ravi in the contacts", () -> main.findViewById(R.id.list_contacts) != null
                && rows(main.findViewById(R.id.list_contacts)).contains("Ravi"));
        ((ListView) main.findViewById(R.id.list_contacts)).performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapTrackUserActivity.class.getName(), next.getComponent().getClassName());
        MapTrackUserActivity map = launch(MapTrackUserActivity.class, next).get();

        View sheet = map.findViewById(R.id.bottom_sheet1);
        waitFor("ravi's battery", () -> texts(sheet).contains("64 %"));
        List<String> shown = texts(sheet);
        // The third text of the sheet is the last seen from the newest fix, two hours old.
        assertTrue(shown.toString(), shown.contains("Ravi") && shown.contains("Network - WiFi")
                && shown.get(2).startsWith("Last seen 2 hours"));
        // Only rows starting Near, Trip or From are compared, the first three of them.
        assertEquals(Arrays.asList("Near Office.", "Trip to Office.", "From Home."),
                rows(map.findViewById(R.id.listview)).stream().filter(t -> t.matches("(Near|Trip|From) .*")).limit(3).collect(Collectors.toList()));
        // Before any row is picked the map shows one untitled marker at the newest position.
        assertEquals(Arrays.asList("12.9916,77.6146"), shapes(map));

        // Picking row 1, the trip, replaces it with the route line and start and end markers.
        shadowOf((ListView) map.findViewById(R.id.listview)).performItemClick(1);
        assertEquals(Arrays.asList("line", "Initial Position", "Final Position"), shapes(map));
    }

    /** A walk that ends where it began is shown near its start, like any trip of under half a mile. */
    @Test
    public void roundTripShowsItsRouteAtTheCloseZoom() {
        friends();
        fix(ravi, 12.9004, 77.6, "Home", 5);
        fix(ravi, 12.9104, 77.61, "Park", 4);
        fix(ravi, 12.9004, 77.6, "Home", 3);
        MapTrackUserActivity map = track(ravi, "ravi");
        waitFor("ravi's history", () -> rows(map.findViewById(R.id.listview)).contains("Trip to Home."));
        shadowOf((ListView) map.findViewById(R.id.listview)).performItemClick(0);
        // googleMap is a private field, read by reflection to get the camera zoom, which must be
        // exactly 12.
        GoogleMap googleMap = ReflectionHelpers.getField(map, "googleMap");
        assertEquals(12f, googleMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void userWithNoDataShowsItsMessage() {
        friends();
        track(ravi, "ravi");
        // Ravi has no uploads, so the map only shows a toast.
        waitFor("the message", () -> "No Location history available for this User.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chatOpensMessagesForThatUser() {
        friends();
        MapTrackUserActivity map = track(ravi, "ravi");
        map.findViewById(R.id.lay_chat).performClick();
        Intent chat = shadowOf(map).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // Both extras are checked in one string so a failure shows both.
        assertEquals(ravi + " ravi", chat.getStringExtra("UserId") + " " + chat.getStringExtra("UserName"));
    }

    @Test
    public void navigateOpensNavigationThenReportsTheWayThere() throws Exception {
        friends();
        trip(ravi);
        MapTrackUserActivity map = track(ravi, "ravi");
        waitFor("ravi's history", () -> rows(map.findViewById(R.id.listview)).contains("Near Office."));
        // Registers an activity with a view filter for the google.navigation scheme, so the
        // navigation intent resolves and is started.
        ComponentName navigation = new ComponentName("com.google.android.apps.maps", "Navigation");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(navigation);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(navigation, filter);

        withText(map.findViewById(R.id.bottom_sheet1), "Navigate").performClick();
        // The destination is the newest fix, Office, written as lat , lng with spaces.
        assertEquals("google.navigation:q=12.9916 , 77.6146", shadowOf(map).getNextStartedActivity().getData().toString());
        Intent fetch = shadowOf(map).getNextStartedService();
        assertEquals(FetchCurrentLocationIntentService.class.getName(), fetch.getComponent().getClassName());

        // On its own thread as on a device; arriving ends it, else the interrupt does.
        device(12.9915, 77.6145);
        // Built from the intent the map started; onHandleIntent is protected, so it is called by
        // reflection on a separate thread.
        FetchCurrentLocationIntentService service = Robolectric.buildIntentService(FetchCurrentLocationIntentService.class, fetch).create().get();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, fetch)));
        worker.start();
        // Waits up to 10 seconds; the device is 0.0001 degrees from the Office fix, and navigation
        // status must be 0 afterwards.
        worker.join(10000);
        worker.interrupt();
        assertEquals(0, PrefsManager.getInstance(app).getNavigationStatus());
        // The service also uploads Asha's own position for Ravi.
        waitFor("asha's position, seen by ravi", () -> post("/storelocation/getdata", "userid", asha, "senderid", ravi).contains("12.9915"));
    }

    @Test
    public void shareLocationOffersTheMapsLinkOrSaysThereIsNone() {
        friends();
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, R.id.nav_share_location);
        // With no device position set yet, sharing only shows this toast.
        assertEquals("There seems to be a problem with your Location Services, Please check..", ShadowToast.getTextOfLatestToast());

        device(12.5, 77.25);
        drawer(main, R.id.nav_share_location);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text carries the maps link with the device's
        // lat,lng.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Here is my location\nhttp://maps.google.com/?q=12.5,77.25\n"));
    }

    @Test
    public void groupCallerWithoutNameAndRecordWithoutTimeStillShowThePosition() {
        friends();
        trip(ravi);
        // An empty UserName, as a group caller passes.
        MapTrackUserActivity map = track(ravi, "");
        waitFor("ravi's marker", () -> shapes(map).contains("12.9916,77.6146"));

        // A reply with no time field: last seen falls back to 0 sec, and the map shows only the
        // one new marker.
        map.handleLocationResponse("{\"data\":[{\"dest_latitude\":12.5,\"dest_longitude\":77.25,\"source_street\":\"Gate\"}]}");
        assertEquals("Last seen 0 sec. ago", ((TextView) map.findViewById(R.id.tv_last_seen)).getText().toString());
        assertEquals(Arrays.asList("12.5,77.25"), shapes(map));
    }
}
