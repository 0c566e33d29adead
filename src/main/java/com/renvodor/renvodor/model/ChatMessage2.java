/*
 * Chat message shaped like ChatMessage but without a group id. getMessage, getTimestamp and
 * getSenderId return the text, time stamp and user id.
 */
package com.renvodor.renvodor.model;

import java.util.Arrays;

public class ChatMessage2 {
    private String[] users;
    private String message;
    private String timeStamp;
    private String name;
    private String userId;

    /**
     * Keeps the caller's users array as given. name and users are read only by toString.
     */
    public ChatMessage2(String[] users, String message, String timeStamp,  String name,  String userid) {
        this.users = users;
        this.message = message;
        this.timeStamp = timeStamp;
        this.name = name;
        this.userId = userid;
    }

    public String getMessage() {
        return message;
    }

    public String getTimestamp() {
        return timeStamp;
    }

    public String getSenderId() {
        return userId;
    }

    @Override
    public String toString() {
        // time_stamp is printed without quotes, unlike the other text fields.
        return "Message{" +
                "users=" + Arrays.toString(users) +
                ", message='" + message + '\'' +
                ", time_stamp=" + timeStamp +
                ", name='" + name + '\'' +
                ", userid='" + userId + '\'' +
                '}';
    }
}
