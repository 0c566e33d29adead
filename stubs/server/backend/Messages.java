// Part of the stand-in for the app's backend (see Backend.java).
package backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import backend.Backend.Req;
import backend.Backend.User;

/** One-to-one and group chats, and each user's notification list. */
final class Messages {

    static final class Chat {
        String id, groupId;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static final class Note {
        String id, userId, title, message, type, seen, datetime, chatOrGroupId;
        int count;
        Object parameters;

        Map<String, Object> json() {
            return Backend.obj("userid", userId, "_id", id, "title", title, "message", message,
                    "notificationid", type, "seenstatus", seen, "datetime", datetime,
                    "messagecount", String.valueOf(count), "parameters", parameters, "grouporchatid", chatOrGroupId);
        }
    }

    /** Chats by their members' ids (sorted, comma-joined) or by "group:" + group id. */
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Backend b;

    Messages(Backend b) {
        this.b = b;
        b.route("/create-chat", this::send);
        b.route("/create-chat/get-chat-details", this::history);
        b.route("/create-chat/group", this::sendToGroup);
        b.route("/create-chat/get-group-chat-details", this::groupHistory);
        b.route("/notification/add", this::add);
        b.route("/notification/checknotification", this::check);
        b.route("/notification/fetch", this::fetch);
        b.route("/notification/updateseenstatus", this::seen);
        b.route("/notification/deletenotification", this::delete);
    }

    private static String chatKey(Iterable<String> ids) {
        TreeSet<String> sorted = new TreeSet<>();
        for (String id : ids) {
            if (!id.isEmpty()) {
                sorted.add(id);
            }
        }
        return String.join(",", sorted);
    }

    private static List<String> userIds(Req r) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : r.array("users")) {
            if (e.isJsonObject()) {
                ids.add(Backend.str(e.getAsJsonObject(), "userid"));
            }
        }
        return ids;
    }

    private Chat chat(String key, String groupId) {
        return chats.computeIfAbsent(key, k -> {
            Chat c = new Chat();
            c.id = b.newId();
            c.groupId = groupId;
            return c;
        });
    }

    /**
     * senderid, message, username, senderphone, timestamp, users [{userid}], receiver_id.
     * Keeps the message; each other member gets push 0. {chatid}.
     */
    private Object send(Req r) {
        User sender = b.user(r.p("senderid"));
        List<String> ids = userIds(r);
        ids.add(r.p("senderid"));
        ids.add(r.p("receiver_id"));
        if (sender == null || r.p("message").isEmpty()) {
            return Backend.result("not");
        }
        Chat c = chat(chatKey(ids), null);
        String time = r.p("timestamp").isEmpty() ? String.valueOf(Backend.now()) : r.p("timestamp");
        String name = r.p("username").isEmpty() ? sender.username : r.p("username");
        String phone = r.p("senderphone").isEmpty() ? sender.phone : r.p("senderphone");
        c.messages.add(Backend.obj("timestamp", time, "message", r.p("message"), "username", name, "senderid", sender.id));
        for (String id : new TreeSet<>(ids)) {
            if (!id.isEmpty() && !id.equals(sender.id) && b.user(id) != null) {
                b.push(id, "0", phone, r.p("message"),
                        Backend.obj("UserName", name, "userphone", phone, "UserId", sender.id, "chatid", c.id));
            }
        }
        return Backend.obj("chatid", c.id);
    }

    /** users [{userid}]: [{timestamp, message, username, senderid}], oldest first. */
    private Object history(Req r) {
        Chat c = chats.get(chatKey(userIds(r)));
        return c == null ? new ArrayList<>() : c.messages;
    }

    /**
     * senderid, message, username, timestamp, groupid, group_name, admin_of_group, users.
     * Members still invited when it is sent are its declineusers and never see it; the joined
     * members get push 12. {chatid}.
     */
    private Object sendToGroup(Req r) {
        Groups.Group g = b.groups.group(r.p("groupid"));
        Groups.Member sender = b.groups.member(g, r.p("senderid"));
        if (sender == null || !sender.joined() || r.p("message").isEmpty()) {
            return Backend.result("not");
        }
        Chat c = chat("group:" + g.id, g.id);
        List<Map<String, Object>> declined = new ArrayList<>();
        for (Groups.Member m : g.members.values()) {
            if (m.status.equals("decline")) {
                declined.add(Backend.obj("declineuserid", m.userId));
            }
        }
        String time = r.p("timestamp").isEmpty() ? String.valueOf(Backend.now()) : r.p("timestamp");
        String name = r.p("username").isEmpty() ? sender.userphone : r.p("username");
        c.messages.add(Backend.obj("timestamp", time, "message", r.p("message"), "username", name,
                "senderid", sender.userId, "declineusers", declined));
        for (Groups.Member m : g.members.values()) {
            if (m.joined() && !m.userId.equals(sender.userId)) {
                b.push(m.userId, "12", g.name, sender.username + ": " + r.p("message"), Backend.obj("groupid", g.id));
            }
        }
        return Backend.obj("chatid", c.id);
    }

    /** users, groupid: "not", or {data: [{timestamp, message, username, senderid, declineusers}]}. */
    private Object groupHistory(Req r) {
        Chat c = chats.get("group:" + r.p("groupid"));
        if (c == null || c.messages.isEmpty()) {
            return "not";
        }
        return Backend.obj("data", c.messages);
    }

    // ---- notifications ------------------------------------------------------------------

    /**
     * Pushes the app lists without adding them itself go to the user's notifications; a chat's
     * (0, 12) unseen notification counts its further messages. (The app adds 4, 5 and 8 itself.)
     */
    void recordPush(String userId, String type, String title, String message, Map<String, ?> data) {
        if (type.equals("4") || type.equals("5") || type.equals("8")) {
            return;
        }
        Map<String, ?> d = data == null ? Collections.emptyMap() : data;
        String listTitle = d.containsKey("UserName") ? String.valueOf(d.get("UserName"))
                : d.containsKey("groupname") ? String.valueOf(d.get("groupname")) : title;
        String about = d.containsKey("chatid") ? String.valueOf(d.get("chatid"))
                : d.containsKey("groupid") ? String.valueOf(d.get("groupid")) : "";
        if (type.equals("0") || type.equals("12")) {
            for (Note n : notes) {
                if (n.userId.equals(userId) && n.type.equals(type) && n.seen.equals("0") && n.chatOrGroupId.equals(about)) {
                    n.count++;
                    n.message = message;
                    n.datetime = String.valueOf(Backend.now());
                    return;
                }
            }
        }
        List<Object> parameters = new ArrayList<>();
        if (data != null) {
            parameters.add(data);
        }
        note(userId, listTitle, message, type, "0", String.valueOf(Backend.now()), 1, about, parameters);
    }

    private Note note(String userId, String title, String message, String type, String seen, String datetime,
                      int count, String about, Object parameters) {
        Note n = new Note();
        n.id = b.newId();
        n.userId = userId;
        n.title = title;
        n.message = message;
        n.type = type;
        n.seen = seen.equals("1") ? "1" : "0";
        n.datetime = datetime.isEmpty() ? String.valueOf(Backend.now()) : datetime;
        n.count = Math.max(1, count);
        n.chatOrGroupId = about;
        n.parameters = parameters;
        notes.add(n);
        return n;
    }

    /** title, message, notificationid, seenstatus, datetime, userid, messagecount, grouporchatid, parameters. */
    private Object add(Req r) {
        if (b.user(r.p("userid")) == null || r.p("notificationid").isEmpty()) {
            return "not";
        }
        note(r.p("userid"), r.p("title"), r.p("message"), r.p("notificationid"), r.p("seenstatus"), r.p("datetime"),
                Accounts.parseInt(r.p("messagecount"), 1), r.p("grouporchatid"), r.array("parameters"));
        return "inserted";
    }

    /**
     * The add params less seenstatus and messagecount: an unseen notification of the same kind,
     * about the same thing, is brought up to date ("updated"); "not" when there is none.
     */
    private Object check(Req r) {
        JsonElement parameters = r.array("parameters");
        for (Note n : notes) {
            if (n.userId.equals(r.p("userid")) && n.type.equals(r.p("notificationid")) && n.seen.equals("0")
                    && n.chatOrGroupId.equals(r.p("grouporchatid"))
                    && Backend.GSON.toJsonTree(n.parameters).equals(parameters)) {
                n.title = r.p("title");
                n.message = r.p("message");
                n.datetime = r.p("datetime").isEmpty() ? String.valueOf(Backend.now()) : r.p("datetime");
                n.count++;
                return "updated";
            }
        }
        return "not";
    }

    /** userid: "not", or his notifications, newest first. */
    private Object fetch(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            if (notes.get(i).userId.equals(r.p("userid"))) {
                out.add(notes.get(i).json());
            }
        }
        out.sort((x, y) -> Long.compare(Accounts.parseLong((String) y.get("datetime"), 0), Accounts.parseLong((String) x.get("datetime"), 0)));
        return out.isEmpty() ? "not" : out;
    }

    private Note find(String id) {
        for (Note n : notes) {
            if (n.id.equals(id)) {
                return n;
            }
        }
        return null;
    }

    private Object seen(Req r) {
        Note n = find(r.p("_id"));
        if (n == null) {
            return "not";
        }
        n.seen = "1";
        return "updated";
    }

    private Object delete(Req r) {
        Note n = find(r.p("notificationid"));
        if (n == null) {
            return "not";
        }
        notes.remove(n);
        return "removed";
    }

    void dropUser(String userId) {
        notes.removeIf(n -> n.userId.equals(userId));
    }

    void dropGroup(String groupId) {
        for (Iterator<Chat> it = chats.values().iterator(); it.hasNext(); ) {
            if (groupId.equals(it.next().groupId)) {
                it.remove();
            }
        }
    }
}
