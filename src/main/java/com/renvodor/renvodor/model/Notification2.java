/*
 * Holds one notification as plain values read back through getters; nothing here parses or checks
 * them. The seen status, time and count stay strings as the backend sends them. The push's data
 * stays a JSONArray for the caller to read. A value passed in as null is stored and returned as
 * null.
 */
package com.renvodor.renvodor.model;

import org.json.JSONArray;

/**
 * One of the user's notifications as the backend keeps it: its type is the push's
 * notificationid, its parameters the push's data.
 */
public class Notification2 {
    private String id;
    private String title;
    private String message;
    private String type;
    private String seenStatus;
    private String dateTime;
    private String messageCount;
    private String groupOrChatId;
    private JSONArray parameters;

    public Notification2(String id, String title, String message, String type, String seenStatus, String dateTime,
                         String messageCount, String groupOrChatId, JSONArray parameters) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.type = type;
        this.seenStatus = seenStatus;
        this.dateTime = dateTime;
        this.messageCount = messageCount;
        this.groupOrChatId = groupOrChatId;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    /**
     * "1" once the user has opened it, else "0".
     */
    public String getSeenStatus() {
        return seenStatus;
    }

    /**
     * Returns the dateTime passed to the constructor, unparsed.
     */
    public String getTime() {
        return dateTime;
    }

    /**
     * Returns the messageCount passed to the constructor.
     */
    public String getCount() {
        return messageCount;
    }

    public JSONArray getParameters() {
        return parameters;
    }
}
