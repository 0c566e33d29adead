// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage
// (firebase-messaging). Only the members the app uses, plus the real Builder to make one.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    /** The sender of the message, or null. */
    public String getFrom() {
        return from;
    }

    /** The data payload (never null). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null when the message carries only data. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /** @param to the receiver; the message keeps no sender (getFrom() is null). */
        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, data, null);
        }
    }
}
