package backend;

import backend.Backend.Req;
import backend.Backend.User;

/** Locations (filled in next). */
final class Locations {

    static final class Fix {
    }

    static final class Record {
    }

    private final Backend b;

    Locations(Backend b) {
        this.b = b;
        b.route("/storelocation/insert-lastseen", this::insertLastSeen);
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
}
