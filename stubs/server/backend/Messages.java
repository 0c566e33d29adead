package backend;

import java.util.Map;

/** Chats and notifications (filled in next). */
final class Messages {

    private final Backend b;

    Messages(Backend b) {
        this.b = b;
    }

    void recordPush(String userId, String type, String title, String message, Map<String, ?> data) {
    }

    void dropUser(String userId) {
    }
}
