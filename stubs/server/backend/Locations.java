// Part of the stand-in for the app's backend (see Backend.java).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Backend.User;

/**
 * Location uploads and history, last seen, group places, and the Google geocoding and
 * nearby-places web APIs (answers computed from the coordinates).
 */
final class Locations {

    /** Uploads closer than this to the last one count as staying put. */
    static final double STILL_METRES = 50;
    /** A place's area, for the "left the area" alert. */
    static final double PLACE_METRES = 200;

    /** One upload. */
    static final class Fix {
        double lat, lng;
        int battery, batteryStatus;
        String network, street;
        long time;
    }

    /** One history record: a stay (is_moving 0) or a trip (is_moving 1) with its route. */
    static final class Record {
        double sourceLat, sourceLng, destLat, destLng, distance;
        long start, last;
        String sourceStreet, destStreet;
        boolean moving;
        final List<double[]> route = new ArrayList<>();
        Fix latest;

        Map<String, Object> json() {
            List<Map<String, Object>> middle = new ArrayList<>();
            for (double[] p : route) {
                middle.add(Backend.obj("lat", p[0], "lang", p[1]));
            }
            return Backend.obj("source_latitude", sourceLat, "source_longitude", sourceLng,
                    "dest_latitude", destLat, "dest_longitude", destLng,
                    "date_time", String.valueOf(start), "last_date_time", String.valueOf(last),
                    "source_street", sourceStreet, "dest_street", destStreet,
                    "total_distance", String.valueOf(Math.round(distance)), "is_moving", moving ? 1 : 0,
                    "middle_latlang", middle, "battery_value", latest.battery, "battery_status", latest.batteryStatus,
                    "streetname", latest.street, "network_type", latest.network);
        }
    }

    static final class Place {
        String id, groupId, userId, title, name;
        double lat, lng;
    }

    private final Map<String, Place> places = new LinkedHashMap<>();
    private final Backend b;

    Locations(Backend b) {
        this.b = b;
        b.route("/storelocation/insert", this::insert);
        b.route("/storelocation/insert-lastseen", this::insertLastSeen);
        b.route("/storelocation/getdata", this::getData);
        b.route("/storelocation/addplaces", r -> savePlace(r, new Place()));
        b.route("/storelocation/editplaces", r -> places.containsKey(r.p("placeid")) ? savePlace(r, places.get(r.p("placeid"))) : "not");
        b.route("/storelocation/deleteplaces", r -> places.remove(r.p("placeid")) != null ? "removed" : "not");
        b.route("/storelocation/getplaces", this::getPlaces);
        b.route("/maps/api/geocode/json", this::geocode);
        b.route("/maps/api/place/nearbysearch/json", this::nearby);
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Epoch seconds from the upload's date_time, else now. */
    private static long time(String s) {
        long t = Accounts.parseLong(s, 0);
        return t <= 0 ? Backend.now() : t;
    }

    /** The user's latest upload: the one his last history record ends with. */
    static Fix lastFix(User u) {
        return u.history.isEmpty() ? null : u.history.get(u.history.size() - 1).latest;
    }

    /**
     * userid, latitude, longitude, battery_value, battery_status, network_type, streetname,
     * date_time. Keeps the latest position and extends the history. "inserted"; not kept while
     * the user's location setting is off.
     */
    private Object insert(Req r) {
        User u = b.user(r.p("userid"));
        double lat = number(r.p("latitude")), lng = number(r.p("longitude"));
        if (u == null || Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return "not";
        }
        if (!u.locationSetting) {
            return "location sharing is off";
        }
        Fix fix = new Fix();
        fix.lat = lat;
        fix.lng = lng;
        double battery = number(r.p("battery_value"));
        fix.battery = Double.isNaN(battery) ? 0 : (int) Math.round(battery);
        fix.batteryStatus = r.p("battery_status").equals("1") ? 1 : 0;
        fix.network = r.p("network_type");
        fix.street = r.p("streetname").isEmpty() ? address(lat, lng) : r.p("streetname");
        fix.time = time(r.p("date_time"));
        Fix previous = lastFix(u);
        u.lastSeen = Math.max(u.lastSeen, fix.time);
        extendHistory(u, fix);
        if (previous != null) {
            alertLeftPlaces(u, previous, fix);
        }
        return "inserted";
    }

    private static void extendHistory(User u, Fix fix) {
        Record last = u.history.isEmpty() ? null : u.history.get(u.history.size() - 1);
        double moved = last == null ? 0 : metres(last.destLat, last.destLng, fix.lat, fix.lng);
        if (last != null && moved <= STILL_METRES && !last.moving) {
            last.last = fix.time;
            last.latest = fix;
            return;
        }
        if (last != null && moved > STILL_METRES && last.moving) {
            last.route.add(new double[]{last.destLat, last.destLng});
            last.destLat = fix.lat;
            last.destLng = fix.lng;
            last.destStreet = fix.street;
            last.distance += moved;
            last.last = fix.time;
            last.latest = fix;
            return;
        }
        Record next = new Record();
        next.latest = fix;
        next.destLat = fix.lat;
        next.destLng = fix.lng;
        next.destStreet = fix.street;
        next.last = fix.time;
        if (last == null || last.moving) {
            // a first stay, or a stop at the end of a trip
            next.sourceLat = fix.lat;
            next.sourceLng = fix.lng;
            next.sourceStreet = fix.street;
            next.start = last == null ? fix.time : last.last;
        } else {
            // leaving a stay: the trip starts where the stay was
            next.moving = true;
            next.sourceLat = last.destLat;
            next.sourceLng = last.destLng;
            next.sourceStreet = last.destStreet;
            next.start = last.last;
            next.distance = moved;
        }
        u.history.add(next);
    }

    /** Push 4 to the members (with the geotag alert on) of each group whose place he just left. */
    private void alertLeftPlaces(User u, Fix before, Fix now) {
        for (Place p : places.values()) {
            Groups.Group g = b.groups.group(p.groupId);
            Groups.Member mine = b.groups.member(g, u.id);
            if (mine == null || !mine.status.equals("accept")
                    || metres(before.lat, before.lng, p.lat, p.lng) > PLACE_METRES
                    || metres(now.lat, now.lng, p.lat, p.lng) <= PLACE_METRES) {
                continue;
            }
            for (Groups.Member m : g.members.values()) {
                if (m.joined() && m.geotagAlert && !m.userId.equals(u.id)) {
                    b.push(m.userId, "4", g.name, u.phone, Backend.obj("groupid", g.id, "admin_of_group", g.adminId,
                            "groupname", g.name, "userid", u.id, "userlat", String.valueOf(now.lat), "userlong", String.valueOf(now.lng)));
                }
            }
        }
    }

    /** Keeps the user's last seen: the time it arrived, and the text as sent. */
    private Object insertLastSeen(Req r) {
        User u = b.user(r.p("userid"));
        if (u == null) {
            return "not";
        }
        u.lastSeen = Backend.now();
        u.lastSeenText = r.p("lastseen");
        return "updated";
    }

    /**
     * userid (tracked), senderid (asking): "not" when senderid may not track userid; else
     * {data: [records, oldest first], lastseen}. One may always see himself, an allowed contact
     * (not paused, not expired), and a member of a shared group where userid shares his location.
     */
    private Object getData(Req r) {
        User target = b.user(r.p("userid"));
        User viewer = b.user(r.p("senderid"));
        if (target == null || viewer == null) {
            return "not";
        }
        boolean may = target == viewer || b.allowState(viewer.id, target.id) == 1 || b.groups.sharesWith(target.id, viewer.id);
        if (!may) {
            return "not";
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Record rec : target.history) {
            data.add(rec.json());
        }
        return Backend.obj("data", data, "lastseen", String.valueOf(target.lastSeen));
    }

    // ---- places ----------------------------------------------------------------------

    /** place_title, place_name, latlong "lat,lng", userid, groupid (and placeid to edit). */
    private Object savePlace(Req r, Place p) {
        double[] ll = latLng(r.p("latlong"));
        Groups.Group g = b.groups.group(r.p("groupid"));
        if (g == null || b.groups.member(g, r.p("userid")) == null || r.p("place_title").isEmpty() || ll == null) {
            return "not";
        }
        boolean isNew = p.id == null;
        if (isNew) {
            p.id = b.newId();
            places.put(p.id, p);
        }
        p.groupId = g.id;
        p.userId = r.p("userid");
        p.title = r.p("place_title");
        p.name = r.p("place_name");
        p.lat = ll[0];
        p.lng = ll[1];
        return isNew ? "inserted" : "updated";
    }

    /** userid, groupid: "noplacefound", or [{_id, place_title, place_name, latlong, groupid, userid}]. */
    private Object getPlaces(Req r) {
        Groups.Group g = b.groups.group(r.p("groupid"));
        List<Map<String, Object>> out = new ArrayList<>();
        if (b.groups.member(g, r.p("userid")) != null) {
            for (Place p : places.values()) {
                if (p.groupId.equals(g.id)) {
                    out.add(Backend.obj("_id", p.id, "place_title", p.title, "place_name", p.name,
                            "latlong", p.lat + "," + p.lng, "groupid", p.groupId, "userid", p.userId));
                }
            }
        }
        return out.isEmpty() ? "noplacefound" : out;
    }

    void dropGroup(String groupId) {
        places.values().removeIf(p -> p.groupId.equals(groupId));
    }

    // ---- Google web APIs -------------------------------------------------------------

    private static final String[] NAMES = {"Maple", "Cedar", "Lake", "Park", "Hill", "Station", "Market", "River",
            "Temple", "Garden", "Mill", "Bridge", "Church", "School", "Palm", "Oak"};
    private static final String[] KINDS = {"Road", "Street", "Lane", "Avenue", "Marg", "Way"};
    private static final String[] AREAS = {"Green Park", "Old Town", "New Colony", "Civil Lines", "Riverside",
            "North End", "Lakeview", "Market Quarter"};

    private static int cell(double degrees, double per) {
        return (int) Math.floorMod((long) Math.floor(degrees * per), 1_000_003L);
    }

    /** A street address computed from the coordinates: the same ~50 m cell, the same address. */
    static String address(double lat, double lng) {
        int house = 1 + (cell(lat, 2000) * 7 + cell(lng, 2000) * 13) % 199;
        String street = NAMES[(cell(lat, 1000) + cell(lng, 1000) * 3) % NAMES.length] + " "
                + KINDS[(cell(lat, 1000) * 5 + cell(lng, 1000)) % KINDS.length];
        String area = AREAS[(cell(lat, 100) + cell(lng, 100)) % AREAS.length] + " Sector " + (1 + (cell(lat, 100) * 3 + cell(lng, 100)) % 60);
        String region = String.format(java.util.Locale.US, "%.1f%s %.1f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
        return house + " " + street + ", " + area + ", " + region;
    }

    private static double[] latLng(String s) {
        String[] ll = s.split(",");
        double lat = ll.length == 2 ? number(ll[0]) : Double.NaN, lng = ll.length == 2 ? number(ll[1]) : Double.NaN;
        return Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 ? null : new double[]{lat, lng};
    }

    /** GET latlng=LAT,LNG: {status, results: [{formatted_address}]}. */
    private Object geocode(Req r) {
        // Only latlng is read and no API key is checked, so every request gets an answer; the real
        // Google Geocoding API needs a key and answers REQUEST_DENIED without one.
        double[] p = latLng(r.p("latlng"));
        if (p == null) {
            return Backend.obj("status", "INVALID_REQUEST", "results", new ArrayList<>());
        }
        // This always gives exactly one made-up result with status OK, even over open sea, built
        // from the coordinate cells by address(). The real reverse geocoder looks up real
        // addresses, usually returns several results with address_components, place_id and types,
        // and gives ZERO_RESULTS when nothing is found.
        return Backend.obj("status", "OK", "results", List.of(Backend.obj("formatted_address", address(p[0], p[1]),
                "geometry", Backend.obj("location", Backend.obj("lat", p[0], "lng", p[1])))));
    }

    /**
     * GET location=LAT,LNG, radius (metres): {status, results: [{name, vicinity,
     * geometry: {location: {lat, lng}}, reference, icon}]}, five places spread within the radius.
     */
    private Object nearby(Req r) {
        double[] p = latLng(r.p("location"));
        if (p == null) {
            return Backend.obj("status", "INVALID_REQUEST", "results", new ArrayList<>());
        }
        double radius = number(r.p("radius"));
        // A missing or non-positive radius falls back to 1000 metres here, whereas the real Nearby
        // Search answers INVALID_REQUEST when radius is missing and rankby=distance is not given.
        // The 50000-metre cap is the same as the real API's maximum.
        radius = Double.isNaN(radius) || radius <= 0 ? 1000 : Math.min(radius, 50000);
        List<Map<String, Object>> results = new ArrayList<>();
        // This always returns exactly five points, spaced 72 degrees apart in bearing and at one
        // to five sixths of the radius, with no next_page_token. Type, keyword and key parameters
        // are ignored. The real Nearby Search returns up to 20 matching places per page, can page
        // through more, and gives ZERO_RESULTS when nothing matches.
        for (int i = 0; i < 5; i++) {
            double bearing = Math.toRadians(72 * i + 15);
            double d = radius * (i + 1) / 6;
            double lat = p[0] + Math.toDegrees(d * Math.cos(bearing) / 6371000);
            double lng = p[1] + Math.toDegrees(d * Math.sin(bearing) / (6371000 * Math.cos(Math.toRadians(p[0]))));
            String addr = address(lat, lng);
            String vicinity = addr.substring(addr.indexOf(' ') + 1);
            results.add(Backend.obj("name", vicinity.split(" ")[0] + " Place", "vicinity", vicinity,
                    "geometry", Backend.obj("location", Backend.obj("lat", lat, "lng", lng)),
                    "reference", String.format(java.util.Locale.US, "place:%.6f,%.6f", lat, lng)));
        }
        return Backend.obj("status", "OK", "results", results);
    }
}
