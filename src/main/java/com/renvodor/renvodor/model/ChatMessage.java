/*
 * Chat message holding an array of user ids, the text, a time stamp, the sender's name and id, and
 * a group id. The getters read the text, time, name and sender id.
 */
package com.renvodor.renvodor.model;

import java.util.Arrays;

public class ChatMessage {

    private String[] users;
    private String message;
    private String timeStamp;
    private String name;
    private String userId;
    private String groupId;

    /**
     * Keeps the users array itself rather than a copy, so later changes to the caller's array show
     * up in this message.
     */
    public ChatMessage(String[] users, String message, String timeStamp,
                        String name,  String userid, String groupid) {
        this.users = users;
        this.message = message;
        this.timeStamp = timeStamp;
        this.name = name;
        this.userId = userid;
        this.groupId=groupid;
    }

    public String getText() {
        return message;
    }

    public String getTime() {
        return timeStamp;
    }

    public String getUserName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // Labels itself GroupMessageModel and prints users through Arrays.toString, so {"a","b"}
        // prints as [a, b]. groupId has no getter, so this string is the only place it is read.
        return "GroupMessageModel{" +
                "users=" + Arrays.toString(users) +
                ", message='" + message + '\'' +
                ", time_stamp='" + timeStamp + '\'' +
                ", name='" + name + '\'' +
                ", groupId='" + groupId + '\'' +
                ", userid='" + userId + '\'' +
                '}';
    }
}
