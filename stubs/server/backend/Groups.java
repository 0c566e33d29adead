// Part of the stand-in for the app's backend (see Backend.java).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import backend.Backend.Req;
import backend.Backend.User;

/**
 * Groups and their members. A member's status is "decline" while invited, "accept" once he
 * joined, "pause" while he pauses his own tracking in the group. The admin joins at once.
 */
final class Groups {

    static final class Group {
        String id, name, adminId, image, mute;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Member {
        String userId, username, userphone, status;
        boolean batteryAlert, nearbyAlert = true, geotagAlert = true, locationShare = true;

        boolean joined() {
            return status.equals("accept") || status.equals("pause");
        }
    }

    final Map<String, Group> all = new LinkedHashMap<>();
    private final Backend b;

    Groups(Backend b) {
        this.b = b;
        b.route("/creategroup", this::create);
        b.route("/creategroup/add-member", this::addMembers);
        b.route("/creategroup/change-groupname", this::rename);
        b.route("/creategroup/change-groupuser-status", this::accept);
        b.route("/creategroup/change-groupuser-coming-status", this::pauseOrResume);
        b.route("/creategroup/delete-member2", this::removeMember);
        b.route("/creategroup/batteryalert", r -> setting(r, "battery_alert"));
        b.route("/creategroup/nearbyalert", r -> setting(r, "nearby_alert"));
        b.route("/creategroup/geotagalert", r -> setting(r, "geotag_alert"));
        b.route("/creategroup/locationshare", r -> setting(r, "location_share"));
        b.route("/creategroup/fetch-group-setting", this::fetchSetting);
        b.route("/get-group-detail", this::detail);
        b.route("/get-all-groups-list", this::list);
        b.route("/firebase/acceptgroupnotification", this::acceptNotification);
        b.route("/network-list/getgroupsmembers", this::network);
    }

    Group group(String id) {
        return id == null ? null : all.get(id.trim());
    }

    Member member(Group g, String userId) {
        return g == null || userId == null ? null : g.members.get(userId.trim());
    }

    /**
     * group_info {group_name, admin_of_group, group_image, mute, users[{userId, username,
     * userphone, battery_alert, nearby_alert, geotag_alert, location_share}]}, new_users
     * [{name, phone}], admin_name, phone_number. Invites every registered user (push 2) and
     * the others by SMS. {result: "inserted", _id}, or "notpresent" when the admin already has a
     * group of that name.
     */
    private Object create(Req r) {
        JsonObject info = r.object("group_info");
        String name = Backend.str(info, "group_name");
        User admin = b.user(Backend.str(info, "admin_of_group"));
        if (admin == null || name.isEmpty()) {
            return Backend.result("error");
        }
        if (nameTaken(admin.id, name, null)) {
            return Backend.result("notpresent");
        }
        Group g = new Group();
        g.id = b.newId();
        g.name = name;
        g.adminId = admin.id;
        g.image = Backend.str(info, "group_image").isEmpty() ? "temp" : Backend.str(info, "group_image");
        g.mute = Backend.str(info, "mute").isEmpty() ? "NO" : Backend.str(info, "mute");
        join(g, admin, admin.username, admin.phone, null).status = "accept";
        List<User> invited = new ArrayList<>();
        for (JsonElement e : users(info)) {
            JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            User u = b.user(Backend.str(entry, "userId"));
            if (u != null && !g.members.containsKey(u.id)) {
                join(g, u, Backend.str(entry, "username"), Backend.str(entry, "userphone"), entry);
                invited.add(u);
            }
        }
        all.put(g.id, g);
        String adminName = r.p("admin_name").isEmpty() ? admin.username : r.p("admin_name");
        for (User u : invited) {
            b.push(u.id, "2", admin.phone, adminName + " invited you to join the group " + g.name,
                    Backend.obj("groupid", g.id, "admin_of_group", g.adminId, "groupname", g.name));
        }
        inviteBySms(r, adminName, g);
        return Backend.obj("result", "inserted", "_id", g.id);
    }

    private static JsonArray users(JsonObject info) {
        return info.has("users") && info.get("users").isJsonArray() ? info.getAsJsonArray("users") : new JsonArray();
    }

    private boolean nameTaken(String adminId, String name, Group except) {
        for (Group other : all.values()) {
            if (other != except && other.adminId.equals(adminId) && other.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Adds an invited member (status "decline"), with the alert settings given or the defaults. */
    private Member join(Group g, User u, String username, String phone, JsonObject settings) {
        Member m = new Member();
        m.userId = u.id;
        m.username = username.isEmpty() ? u.username : username;
        m.userphone = phone.isEmpty() ? u.phone : phone;
        m.status = "decline";
        m.batteryAlert = Backend.bool(settings, "battery_alert", false);
        m.nearbyAlert = Backend.bool(settings, "nearby_alert", true);
        m.geotagAlert = Backend.bool(settings, "geotag_alert", true);
        m.locationShare = Backend.bool(settings, "location_share", true);
        g.members.put(u.id, m);
        return m;
    }

    private int inviteBySms(Req r, String inviter, Group g) {
        int sent = 0;
        for (JsonElement e : r.array("new_users")) {
            JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String phone = Backend.str(entry, "phone");
            if (!phone.isEmpty()) {
                b.sendSms(phone, inviter + " invited you to join the group " + g.name
                        + ". Install the app and sign up with this number to join.");
                sent++;
            }
        }
        return sent;
    }

    /**
     * users [{userId, username, number}], new_users [{name, phone}], groupId. Invites the
     * registered ones (push 2), tells the members (push 9), texts the others. "inserted".
     */
    private Object addMembers(Req r) {
        Group g = group(r.p("groupId"));
        if (g == null) {
            return "no such group";
        }
        User admin = b.user(g.adminId);
        String inviter = admin.username;
        List<String> names = new ArrayList<>();
        for (JsonElement e : r.array("users")) {
            JsonObject entry = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            User u = b.user(Backend.str(entry, "userId"));
            if (u == null || g.members.containsKey(u.id)) {
                continue;
            }
            Member m = join(g, u, Backend.str(entry, "username"), Backend.str(entry, "number"), null);
            names.add(m.username);
            b.push(u.id, "2", admin.phone, inviter + " invited you to join the group " + g.name,
                    Backend.obj("groupid", g.id, "admin_of_group", g.adminId, "groupname", g.name));
        }
        int texted = inviteBySms(r, inviter, g);
        if (names.isEmpty() && texted == 0) {
            return "no new members";
        }
        if (!names.isEmpty()) {
            for (Member m : g.members.values()) {
                if (m.joined() && !m.userId.equals(g.adminId)) {
                    b.push(m.userId, "9", g.name, String.join(", ", names) + " added to the group", null);
                }
            }
        }
        return "inserted";
    }

    /** groupname, groupId: {result: "updated"}; the members hear of it (push 7). */
    private Object rename(Req r) {
        Group g = group(r.p("groupId"));
        String name = r.p("groupname");
        if (g == null || name.isEmpty()) {
            return Backend.result("not");
        }
        if (nameTaken(g.adminId, name, g)) {
            return Backend.result("name already present");
        }
        g.name = name;
        List<Map<String, Object>> members = new ArrayList<>();
        for (Member m : g.members.values()) {
            members.add(Backend.obj("username", m.username));
        }
        for (Member m : g.members.values()) {
            if (m.joined() && !m.userId.equals(g.adminId)) {
                b.push(m.userId, "7", "Group name changed", "The group is now called " + name,
                        Backend.obj("groupid", g.id, "groupname", name, "members", members));
            }
        }
        return Backend.result("updated");
    }

    /** userid, groupId, datetime: an invited member joins; "updated"; the admin hears (push 1). */
    private Object accept(Req r) {
        Group g = group(r.p("groupId"));
        Member m = member(g, r.p("userid"));
        if (m == null) {
            return "not";
        }
        m.status = "accept";
        if (!m.userId.equals(g.adminId)) {
            b.push(g.adminId, "1", g.name, m.username + " has joined the group " + g.name,
                    Backend.obj("groupid", g.id, "admin_of_group", g.adminId));
        }
        return "updated";
    }

    /** userid, groupid, status pause/accept: a member pauses or resumes his tracking. */
    private Object pauseOrResume(Req r) {
        Member m = member(group(r.p("groupid")), r.p("userid"));
        String status = r.p("status");
        if (m == null || !m.joined() || !(status.equals("pause") || status.equals("accept"))) {
            return "not";
        }
        m.status = status;
        return "updated";
    }

    /**
     * member {memberId}, groupId, member_name, group_name, Type. The member leaves (or declines).
     * When the admin leaves, or nobody is left, the group goes (push 10 to the others); a joined
     * member leaving is told to the rest (push 6). "removed".
     */
    private Object removeMember(Req r) {
        Group g = group(r.p("groupId"));
        String memberId = Backend.str(r.object("member"), "memberId");
        Member gone = member(g, memberId);
        if (gone == null) {
            return "not";
        }
        g.members.remove(gone.userId);
        User user = b.user(gone.userId);
        String who = user == null ? gone.userphone : user.phone;
        if (gone.userId.equals(g.adminId) || g.members.isEmpty()) {
            for (Member m : g.members.values()) {
                b.push(m.userId, "10", g.name, "The group " + g.name + " is being deleted.", null);
            }
            deleteGroup(g);
        } else if (gone.joined()) {
            for (Member m : g.members.values()) {
                if (m.joined()) {
                    b.push(m.userId, "6", g.name, who, Backend.obj("group_name", g.name));
                }
            }
        }
        return "removed";
    }

    private void deleteGroup(Group g) {
        all.remove(g.id);
        b.images.remove(g.id + "-group-profile-image.jpg");
        b.messages.dropGroup(g.id);
        b.locations.dropGroup(g.id);
    }

    /** groupid, userid and the setting "true"/"false": the member's own alert setting. */
    private Object setting(Req r, String key) {
        Member m = member(group(r.p("groupid")), r.p("userid"));
        if (m == null || r.p(key).isEmpty()) {
            return "not";
        }
        boolean on = Boolean.parseBoolean(r.p(key));
        switch (key) {
            case "battery_alert": m.batteryAlert = on; break;
            case "nearby_alert": m.nearbyAlert = on; break;
            case "geotag_alert": m.geotagAlert = on; break;
            default: m.locationShare = on; break;
        }
        return "updated";
    }

    /** [{_id, group_name, users: {battery_alert, nearby_alert, geotag_alert, location_share}}]. */
    private Object fetchSetting(Req r) {
        Group g = group(r.p("groupid"));
        Member m = member(g, r.p("userid"));
        List<Object> out = new ArrayList<>();
        if (m != null) {
            out.add(Backend.obj("_id", g.id, "group_name", g.name, "users", Backend.obj(
                    "battery_alert", m.batteryAlert, "nearby_alert", m.nearbyAlert,
                    "geotag_alert", m.geotagAlert, "location_share", m.locationShare)));
        }
        return out;
    }

    private static Map<String, Object> memberJson(Member m) {
        return Backend.obj("userId", m.userId, "username", m.username, "userphone", m.userphone,
                "status", m.status, "battery_alert", m.batteryAlert, "nearby_alert", m.nearbyAlert,
                "geotag_alert", m.geotagAlert, "location_share", m.locationShare);
    }

    /**
     * groupId, admin_of_group: {result: true, data: {_id, group_name, admin_of_group, group_image,
     * no_of_members, users: [member + curr_latitude, curr_longitude, lastseen, last_location]}};
     * {result: false} when the group is gone. Unknown positions are "null".
     */
    private Object detail(Req r) {
        if (r.p("groupId").isEmpty()) {
            return Backend.result("error");
        }
        Group g = group(r.p("groupId"));
        if (g == null) {
            return Backend.obj("result", false);
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (Member m : g.members.values()) {
            Map<String, Object> json = memberJson(m);
            User u = b.user(m.userId);
            Locations.Fix fix = u == null ? null : Locations.lastFix(u);
            json.put("curr_latitude", fix == null ? "null" : String.valueOf(fix.lat));
            json.put("curr_longitude", fix == null ? "null" : String.valueOf(fix.lng));
            json.put("lastseen", u == null ? "null" : String.valueOf(u.lastSeen));
            json.put("last_location", fix == null ? "null" : fix.street);
            users.add(json);
        }
        return Backend.obj("result", true, "data", Backend.obj("_id", g.id, "group_name", g.name,
                "admin_of_group", g.adminId, "group_image", g.image, "mute", g.mute,
                "no_of_members", String.valueOf(g.members.size()), "users", users));
    }

    /** userId: "not", or [{_id, group_name, admin_of_group, group_image, users[...]}] of his groups. */
    private Object list(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Group g : all.values()) {
            if (!g.members.containsKey(r.p("userId"))) {
                continue;
            }
            List<Map<String, Object>> users = new ArrayList<>();
            for (Member m : g.members.values()) {
                users.add(memberJson(m));
            }
            out.add(Backend.obj("_id", g.id, "group_name", g.name, "admin_of_group", g.adminId,
                    "group_image", g.image, "mute", g.mute, "users", users));
        }
        return out.isEmpty() ? "not" : out;
    }

    /** senderid joined groupid: the other joined members hear of it (push 3). */
    private Object acceptNotification(Req r) {
        Group g = group(r.p("groupid"));
        if (g == null || member(g, r.p("senderid")) == null) {
            return "not";
        }
        String title = r.p("title").isEmpty() ? g.name : r.p("title");
        int sent = 0;
        for (Member m : g.members.values()) {
            if (m.joined() && !m.userId.equals(r.p("senderid"))) {
                b.push(m.userId, "3", title, r.p("message"), Backend.obj("groupid", g.id, "admin_of_group", g.adminId));
                sent++;
            }
        }
        return "sent " + sent;
    }

    /** admin_of_group (= my id): the joined members of the groups I joined, each once. */
    private Object network(Req r) {
        String me = r.p("admin_of_group");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Group g : all.values()) {
            Member mine = g.members.get(me);
            if (mine == null || !mine.joined()) {
                continue;
            }
            for (Member m : g.members.values()) {
                User u = b.user(m.userId);
                if (m.joined() && u != null && !out.containsKey(u.id)) {
                    out.put(u.id, Backend.obj("userId", u.id, "email", u.email, "username", u.username, "userphone", u.phone));
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    /** Whether both are joined members of one group where "target" shares his location. */
    boolean sharesWith(String target, String viewer) {
        for (Group g : all.values()) {
            Member t = g.members.get(target);
            Member v = g.members.get(viewer);
            if (t != null && v != null && t.status.equals("accept") && v.joined() && t.locationShare) {
                return true;
            }
        }
        return false;
    }

    void renameMember(User u) {
        for (Group g : all.values()) {
            Member m = g.members.get(u.id);
            if (m != null) {
                m.username = u.username;
            }
        }
    }

    /** Takes a deleted user out of every group; his own groups go. */
    void dropUser(String userId) {
        for (Group g : new ArrayList<>(all.values())) {
            if (g.adminId.equals(userId)) {
                deleteGroup(g);
            } else {
                g.members.remove(userId);
            }
        }
    }

    boolean setImage(String groupId, String path) {
        Group g = group(groupId);
        if (g == null) {
            return false;
        }
        g.image = path;
        return true;
    }
}
