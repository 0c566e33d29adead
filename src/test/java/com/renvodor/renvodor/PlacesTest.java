/*
 * Drives the group map, the places list, the place editor and nearby places from the real screens
 * against the backend. `groupOfThree` first seeds the users, the group, the positions and the
 * places through backend posts, then signs the admin in. `openGroupMap`, `openPlaces` and
 * `openPlace` chain: each one clicks, takes the intent that was started and launches the next
 * activity. From the group map on, a request listener counts queued and finished requests per path
 * into `requests`, and the tests wait on those counts to know when loads have settled.
 */
package com.renvodor.renvodor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renvodor.renvodor.Fragments.SettingsFragment;
import com.renvodor.renvodor.Utility.RequestManager;
import com.renvodor.renvodor.activity.GeoTaggingActivity;
import com.renvodor.renvodor.activity.MainActivity;
import com.renvodor.renvodor.activity.MapTrackGroupActivity;
import com.renvodor.renvodor.activity.MapTrackUserActivity;
import com.renvodor.renvodor.activity.MyPlacesActivity;
import com.renvodor.renvodor.activity.NearByPlacesActivity;
import com.renvodor.renvodor.activity.ShowPlaceActivity;
import com.renvodor.renvodor.model.Contact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group map, group places, adding/editing/deleting a place and nearby places. */
public class PlacesTest extends AppTest {

    /**
     * Static, so the counter keeps growing across tests and every run of `groupOfThree` gets fresh
     * numbers: the first user is 9000000001, the second 9000000002, and so on.
     */
    private static int users;
    /**
     * Kept so that a test can drive the map screen's lifecycle, for example through pause and
     * resume.
     */
    private ActivityController<MapTrackGroupActivity> mapScreen;
    /**
     * Holds the users' phone numbers, in the same order as the names in `groupOfThree`.
     */
    private final String[] phones = new String[3];
    /** The app's requests by path since the group map opened: queued, answered. */
    private final Map<String, AtomicIntegerArray> requests = new ConcurrentHashMap<>();
    /**
     * Set by `groupOfThree`. `me` is the group admin and the user who is signed in.
     */
    private String me, ravi, mira, groupId;

    /**
     * Three users in a group "Trip" that all accepted (asha the admin, who is signed in), two of
     * them with a position, and two places of the group, all through the backend's own paths.
     */
    private void groupOfThree() throws Exception {
        String[] ids = new String[3];
        String[] names = {"asha", "ravi", "mira"};
        JSONArray members = new JSONArray();
        for (int i = 0; i < 3; i++) {
            // The increment comes before the read, so the number is never the bare base value.
            phones[i] = String.valueOf(9000000000L + ++users);
            ids[i] = signUp(names[i], phones[i], phones[i] + "@example.com", "secret1", "+91");
            members.put(new JSONObject().put("userId", ids[i]).put("username", names[i]).put("userphone", phones[i]));
        }
        me = ids[0];
        ravi = ids[1];
        mira = ids[2];
        JSONObject info = new JSONObject().put("group_name", "Trip").put("admin_of_group", me).put("users", members);
        // The id of the new group is the `_id` of the JSON the backend returns.
        groupId = new JSONObject(post("/creategroup", "group_info", info.toString())).getString("_id");
        for (String id : ids) {
            // Every member, the admin included, is marked as accepted, so all three count as group
            // members.
            post("/creategroup/change-groupuser-status", "userid", id, "groupId", groupId, "datetime", "now");
        }
        // Only two of the three users get a position, which is why the map starts with two markers
        // and the third row shows an unknown place.
        post("/storelocation/insert", "userid", me, "latitude", "28.6139", "longitude", "77.2090");
        post("/storelocation/insert", "userid", ravi, "latitude", "28.5355", "longitude", "77.3910");
        // The latlong value is one "latitude,longitude" string.
        post("/storelocation/addplaces", "place_title", "Home", "place_name", "12 Lake Road", "latlong", "28.61,77.2", "userid", me, "groupid", groupId);
        post("/storelocation/addplaces", "place_title", "Office", "place_name", "4 Mill Lane", "latlong", "28.5,77.4", "userid", ravi, "groupid", groupId);
        // Signs in last, after all backend setup, as the admin.
        logIn(me, "asha", phones[0], phones[0] + "@example.com");
    }

    private AtomicIntegerArray requests(String path) {
        // Created on first use as {queued, finished}, both zero, so reading a path that has never
        // been requested gives 0 and not null.
        return requests.computeIfAbsent(path, p -> new AtomicIntegerArray(2));
    }

    private static Intent started(Class<?> type) {
        Intent next;
        // Takes started intents off the queue until one for the given class appears. Intents
        // skipped along the way are used up, and an empty queue fails the test.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " started");
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The markers on the screen's map stand-in (each a child view tagged with its Marker). */
    private static List<View> markers(FragmentActivity activity) {
        // Counts only the map view's children whose tag is a `Marker`, so other child views are
        // not counted.
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add(map.getChildAt(i));
            }
        }
        return markers;
    }

    private static List<String> markerTitles(FragmentActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View marker : markers(activity)) {
            titles.add(((Marker) marker.getTag()).getTitle());
        }
        return titles;
    }

    private static GoogleMap googleMap(FragmentActivity activity) {
        // A one-element array lets the callback hand the map back. The wait keeps going until the
        // callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    private static void deviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the fine location permission and sets a GPS last-known fix stamped with the
        // current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Home screen, groups tab, tap on the group. */
    private MapTrackGroupActivity openGroupMap() {
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, R.id.nav_group);
        waitFor("the group row", () -> main.findViewById(R.id.list_groups) != null
                && ((RecyclerView) main.findViewById(R.id.list_groups)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.list_groups)).getChildAt(0).performClick();
        // The listener is added after the group row is tapped but before the map activity
        // launches, so the counts cover the map screen's requests.
        RequestManager.getInstance(main).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED || event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                // The key is the URL minus the backend base, with any query string dropped:
                // ".../get-group-detail?x=1" becomes "/get-group-detail". Slot 0 counts queued
                // requests and slot 1 finished ones.
                requests(request.getUrl().substring(backend.url().length()).split("\\?")[0]).incrementAndGet(event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 0 : 1);
            }
        });
        mapScreen = launch(MapTrackGroupActivity.class, started(MapTrackGroupActivity.class));
        MapTrackGroupActivity map = mapScreen.get();
        // loaded once when the map is ready and once by the refresh timer's first tick
        waitFor("the group's first loads", () -> requests("/get-group-detail").get(1) == 2);
        // Two markers: one for each member who has a stored position.
        assertEquals(2, markers(map).size());
        return map;
    }

    private MyPlacesActivity openPlaces(MapTrackGroupActivity map) {
        shadowOf(map).clickMenuItem(R.id.action_showplaces);
        MyPlacesActivity places = launch(MyPlacesActivity.class, started(MyPlacesActivity.class)).get();
        // Two rows, one for each place seeded by `groupOfThree`.
        waitFor("the places", () -> ((ListView) places.findViewById(R.id.list_places)).getChildCount() == 2);
        return places;
    }

    private ShowPlaceActivity openPlace(MyPlacesActivity places, int position) {
        ListView list = places.findViewById(R.id.list_places);
        // Passes the position as the row id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        ShowPlaceActivity place = launch(ShowPlaceActivity.class, started(ShowPlaceActivity.class)).get();
        waitFor("the place's marker", () -> markers(place).size() == 1);
        return place;
    }

    private static List<String> places(String groupId, String userId) throws Exception {
        String response = post("/storelocation/getplaces", "userid", userId, "groupid", groupId);
        List<String> places = new ArrayList<>();
        // The backend answers "noplacefound" instead of a JSON array when there are none, and that
        // becomes an empty list.
        JSONArray array = response.equals("noplacefound") ? new JSONArray() : new JSONArray(response);
        for (int i = 0; i < array.length(); i++) {
            // Each entry reads "title: name", for example "Home: 12 Lake Road".
            places.add(array.getJSONObject(i).getString("place_title") + ": " + array.getJSONObject(i).getString("place_name"));
        }
        return places;
    }

    @Test
    public void groupMapShowsEveryAcceptedMemberAndChosenMarkers() throws Exception {
        groupOfThree();
        MapTrackGroupActivity map = openGroupMap();

        assertEquals("Trip", map.getSupportActionBar().getTitle().toString());
        ListView rows = map.findViewById(R.id.listview);
        waitFor("three rows", () -> rows.getChildCount() == 3);
        List<String> shown = texts(rows);
        // Each row gives three texts, so indexes 0–2 are the admin's row, 3–5 the middle row and
        // 6–8 the last. The middle user has no position, hence "Near unknown".
        assertEquals("asha", shown.get(0));
        assertEquals("mira", shown.get(3));
        assertEquals("Near unknown", shown.get(5));
        assertEquals("ravi", shown.get(6));
        assertTrue(shown.get(7), shown.get(7).startsWith("Last seen "));
        assertTrue(shown.get(8), shown.get(8).startsWith("Near ") && !shown.get(8).equals("Near unknown"));

        // The first tap of the switch hides every marker. The camera is then moved far away, and
        // the second tap brings the markers back and re-centres between the two stored positions.
        map.findViewById(R.id.btn_switch).performClick();
        assertEquals(0, markers(map).size());
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3f));
        map.findViewById(R.id.btn_switch).performClick();
        assertEquals(2, markers(map).size());
        LatLng centre = googleMap(map).getCameraPosition().target;
        assertTrue(centre.toString(), centre.latitude > 28.5355 && centre.latitude < 28.6139 && centre.longitude > 77.2090 && centre.longitude < 77.3910);
        // Tapping the first row narrows the map to a single marker.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(1, markers(map).size());

        map.findViewById(R.id.checkedselectedplaces).performClick();
        // Ticking the places box adds the two places' markers to the one member marker: 1 + 2 = 3.
        waitFor("the places' markers", () -> markers(map).size() == 3);
        assertTrue(markerTitles(map).containsAll(List.of("Home", "Office")));

        View raviMarker = markers(map).get(0);
        // A member marker's own tag is a `Contact`, which is how a marker is tied to a user id.
        assertEquals(ravi, ((Contact) ((Marker) raviMarker.getTag()).getTag()).getUserId());
        raviMarker.performClick();
        Intent user = started(MapTrackUserActivity.class);
        assertEquals(ravi, user.getStringExtra("userId"));
        assertEquals("ravi", user.getStringExtra("UserName"));

        // back on the map, the refresh timer's first tick shows every member and the places once
        AtomicIntegerArray places = requests("/storelocation/getplaces");
        // The finished count of place loads is read before the lifecycle restart, so exactly one
        // new load can be checked.
        int placeLoads = places.get(1);
        mapScreen.pause().resume();
        // Waits for the third group load and for no place request to be pending (queued equal to
        // finished).
        waitFor("the tick's loads", () -> requests("/get-group-detail").get(1) == 3 && places.get(0) == places.get(1));
        assertEquals(placeLoads + 1, places.get(1));
        // Both member markers again plus the two places: 2 + 2 = 4.
        assertEquals(4, markers(map).size());
    }

    @Test
    public void groupMapMenuOpensChatSettingsAndPlaces() throws Exception {
        groupOfThree();
        MapTrackGroupActivity map = openGroupMap();
        // The third user's position is stored after the map has loaded, so only the refresh can
        // show it.
        post("/storelocation/insert", "userid", mira, "latitude", "28.4595", "longitude", "77.0266");
        shadowOf(map).clickMenuItem(R.id.action_refresh);
        waitFor("mira's new marker", () -> markers(map).size() == 3);

        shadowOf(map).clickMenuItem(R.id.action_chat);
        Intent chat = started(MainActivity.class);
        assertEquals(groupId, chat.getStringExtra("groupid"));
        assertEquals(me, chat.getStringExtra("admin_of_group"));

        shadowOf(map).clickMenuItem(R.id.actionsettings);
        waitFor("the settings", () -> map.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);

        MyPlacesActivity places = openPlaces(map);
        // Each place row gives its title and then its address.
        assertEquals(List.of("Home", "12 Lake Road", "Office", "4 Mill Lane"), texts(places.findViewById(R.id.list_places)));
    }

    @Test
    public void aPlaceOpensOnItsMapAndOnlyTheAdminEditsIt() throws Exception {
        groupOfThree();
        // Row 1 is the second seeded place, "Office".
        ShowPlaceActivity place = openPlace(openPlaces(openGroupMap()), 1);
        // The place screen's map view holds the place's title and its address as texts.
        assertEquals(List.of("Office", "4 Mill Lane"), texts(place.findViewById(R.id.map)));

        shadowOf(place).clickMenuItem(R.id.action_edit_places);
        Intent edit = started(GeoTaggingActivity.class);
        assertTrue(edit.getStringExtra("place").contains("Office"));
        // without the location permission the map shows no place: saving says so
        GeoTaggingActivity editor = launch(GeoTaggingActivity.class, edit).get();
        shadowOf(editor).clickMenuItem(R.id.actionsaveplaces);
        assertEquals("Error occurred. Please try again.", toast());

        logIn(ravi, "ravi", phones[1], phones[1] + "@example.com");
        // Signed in as a plain member, the same place screen is opened again with the same intent.
        ShowPlaceActivity asMember = launch(ShowPlaceActivity.class, place.getIntent()).get();
        shadowOf(asMember).clickMenuItem(R.id.action_edit_places);
        assertEquals("Only Group Admin can Edit Places", toast());
    }

    @Test
    public void addsAPlaceFromTheDeviceLocationAndRefusesAnEmptyTitle() throws Exception {
        groupOfThree();
        deviceAt(28.6304, 77.2177);
        // Asks the backend's geocode path for the same coordinates as the device fix, giving the
        // address the editor is expected to fill in.
        String address = new JSONObject(post("/maps/api/geocode/json", "latlng", "28.6304,77.2177"))
                .getJSONArray("results").getJSONObject(0).getString("formatted_address");
        MyPlacesActivity places = openPlaces(openGroupMap());
        places.findViewById(R.id.btn_add_place).performClick();
        GeoTaggingActivity editor = launch(GeoTaggingActivity.class, started(GeoTaggingActivity.class)).get();
        EditText addressField = editor.findViewById(R.id.edit_address);
        waitFor("the device's address", () -> addressField.getText().toString().equals(address));

        shadowOf(editor).clickMenuItem(R.id.actionsaveplaces);
        assertEquals("Please Enter Place Title", toast());
        // The refused save added nothing: the count is still the two seeded places.
        assertEquals(2, places(groupId, me).size());

        ((EditText) editor.findViewById(R.id.edit_title)).setText("Gym");
        shadowOf(editor).clickMenuItem(R.id.actionsaveplaces);
        waitFor("the saved place", () -> "Place has been added.".equals(toast()));
        assertEquals(groupId, started(MyPlacesActivity.class).getStringExtra("groupId"));
        // Read as another member, which shows the new place belongs to the group and not just to
        // its creator.
        assertTrue(places(groupId, ravi).contains("Gym: " + address));

        GoogleMap map = googleMap(editor);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(28.6304, 77.2177), 17f));
        // 2 is `GoogleMap.MAP_TYPE_SATELLITE`.
        waitFor("the satellite map", () -> map.getMapType() == 2);

        // without the location permission no address is found: saving says so
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeoTaggingActivity another = launch(GeoTaggingActivity.class, editor.getIntent()).get();
        ((EditText) another.findViewById(R.id.edit_title)).setText("Pool");
        shadowOf(another).clickMenuItem(R.id.actionsaveplaces);
        assertEquals("Error occurred. Please try again.", toast());
        // Three: the two seeded places plus the one saved above. The second save was refused.
        assertEquals(3, places(groupId, me).size());
    }

    @Test
    public void editsAPickedPlaceAndDeletesIt() throws Exception {
        groupOfThree();
        deviceAt(28.6304, 77.2177);
        ShowPlaceActivity place = openPlace(openPlaces(openGroupMap()), 0);
        shadowOf(place).clickMenuItem(R.id.action_edit_places);
        GeoTaggingActivity editor = launch(GeoTaggingActivity.class, started(GeoTaggingActivity.class)).get();
        EditText title = editor.findViewById(R.id.edit_title);
        // The editor is ready once the place's title has been filled in.
        waitFor("the place's fields", () -> title.getText().toString().equals("Home"));

        editor.findViewById(R.id.edit_address).performClick();
        // Tapping the address field starts the place picker for a result and does not edit the
        // text in place.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.ACTION_PICK_PLACE, picker.getAction());
        Place picked = new Place("Lodhi Garden", "Lodhi Road, New Delhi", new LatLng(28.5931, 77.2197));
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(PlaceAutocomplete.EXTRA_PLACE, picked));
        // The picked place's name replaces the title.
        assertEquals("Lodhi Garden", title.getText().toString());
        shadowOf(editor).clickMenuItem(R.id.actionsaveplaces);
        waitFor("the saved place", () -> "Place has been saved.".equals(toast()));
        // The edited place keeps its spot in the list, ahead of the other place.
        assertEquals(List.of("Lodhi Garden: Lodhi Road, New Delhi", "Office: 4 Mill Lane"), places(groupId, me));

        shadowOf(editor).clickMenuItem(R.id.action_deleteplace);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this place?", shadowOf(ask).getMessage().toString());
        // In this dialog the negative button is the one that deletes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the removed place", () -> "Place has been removed successfully.".equals(toast()));
        assertEquals(List.of("Office: 4 Mill Lane"), places(groupId, me));
    }

    @Test
    public void nearbyPlacesFromTheDrawerAroundTheDevice() throws Exception {
        groupOfThree();
        deviceAt(19.0760, 72.8777);
        MainActivity main = launch(MainActivity.class, null).get();
        drawer(main, R.id.nav_find_places);
        NearByPlacesActivity nearby = launch(NearByPlacesActivity.class, started(NearByPlacesActivity.class)).get();

        ListView list = nearby.findViewById(R.id.list_places);
        // Five rows giving ten texts, two per row.
        waitFor("the nearby places", () -> list.getChildCount() == 5);
        List<String> shown = texts(list);
        assertEquals(10, shown.size());
        // The second text ends with the device position rounded to one decimal: 19.0760, 72.8777
        // gives "19.1N 72.9E".
        assertTrue(shown.get(1), shown.get(1).endsWith("19.1N 72.9E"));
        assertTrue(shown.get(0), shown.get(0).endsWith(" Place"));
    }
}
