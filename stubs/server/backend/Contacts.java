// Part of the stand-in for the app's backend (see Backend.java).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend.Allow;
import backend.Backend.Req;
import backend.Backend.User;

/** Phone-book matching and one-to-one tracking permissions. */
final class Contacts {

    private final Backend b;

    Contacts(Backend b) {
        this.b = b;
        b.route("/checkcontactlist", this::checkContactList);
        b.route("/firebase/send-individual-accept-tracking-notification", this::requestTracking);
        b.route("/login/insert-allowed-users", r -> allow(r, 0));
        b.route("/login/insert-time-bound-allowed-users", r -> allow(r, Accounts.parseLong(r.p("endtime"), -1)));
        b.route("/login/remove-allowed-users", this::pause);
    }

    /**
     * phoneArray [{phone, name}] from the caller's phone book, userphone = the caller's phone.
     * Replies {result: "found", finalContact: [{name, isallow, data: [{phone, _id}]}]}, one entry
     * per phone-book number that names a registered user; isallow is the caller's tracking state
     * towards that user (see Backend.allowState).
     */
    private Object checkContactList(Req r) {
        JsonElement parsed = Backend.json(r.p("phoneArray"));
        if (parsed == null || !parsed.isJsonArray()) {
            return Backend.result("error");
        }
        User me = b.userByPhone(r.p("userphone"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (JsonElement e : parsed.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject entry = e.getAsJsonObject();
            String number = Backend.str(entry, "phone");
            List<Map<String, Object>> data = new ArrayList<>();
            User match = null;
            for (User u : b.users.values()) {
                if (Backend.phoneMatches(u, number)) {
                    data.add(Backend.obj("phone", u.phone, "_id", u.id));
                    if (match == null) {
                        match = u;
                    }
                }
            }
            if (match != null) {
                int isallow = me == null ? 0 : b.allowState(me.id, match.id);
                found.add(Backend.obj("name", Backend.str(entry, "name"), "isallow", isallow, "data", data));
            }
        }
        return Backend.obj("result", "found", "finalContact", found);
    }

    /**
     * userid asks selectuserid for tracking. When userid had paused an allowed tracking, this
     * takes the pause back; with no tracking yet it pushes a request (type 5) to selectuserid.
     * Replies "true", or "false" when selectuserid has paused it or is unknown.
     */
    private Object requestTracking(Req r) {
        User me = b.user(r.p("userid"));
        User other = b.user(r.p("selectuserid"));
        if (me == null || other == null || me == other) {
            return "false";
        }
        int state = b.allowState(me.id, other.id);
        if (state == 3) {
            return "false";
        }
        if (state == 2) {
            b.allows.get(Backend.pairKey(me.id, other.id)).pausedBy.remove(me.id);
            return "true";
        }
        if (state == 0) {
            String text = r.p("message").isEmpty() ? me.phone : r.p("message");
            String title = r.p("title").isEmpty() ? text : r.p("title");
            b.push(other.id, "5", title, text,
                    Backend.obj("userid", me.id, "username", me.username, "userphone", me.phone));
        }
        return "true";
    }

    /**
     * userid2 (the one asked) allows userid (the one asking): they may track each other from
     * allowed_start_time on, until endtime (epoch seconds) when given. Replies "updated".
     */
    private Object allow(Req r, long endTime) {
        User asker = b.user(r.p("userid"));
        User me = b.user(r.p("userid2"));
        if (asker == null || me == null || asker == me || endTime < 0) {
            return "not";
        }
        Allow a = new Allow();
        a.startTime = Accounts.parseLong(r.p("allowed_start_time"), Backend.now());
        a.endTime = endTime;
        b.allows.put(Backend.pairKey(asker.id, me.id), a);
        return "updated";
    }

    /** userid pauses the tracking with senderid; either may take his own pause back later. */
    private Object pause(Req r) {
        User me = b.user(r.p("userid"));
        User other = b.user(r.p("senderid"));
        Allow a = me == null || other == null ? null : b.allows.get(Backend.pairKey(me.id, other.id));
        if (a == null || !a.active(Backend.now())) {
            return "not";
        }
        a.pausedBy.add(me.id);
        return "updated";
    }
}
