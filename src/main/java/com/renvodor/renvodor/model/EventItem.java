/*
 * Event that Gson reads from snake_case keys: its name, date and time, the destination text and
 * coordinates (all kept as strings), and an array of Member entries. The getters return the fields
 * as read, with no parsing.
 */
package com.renvodor.renvodor.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventItem {

    public String getDestinationLongitude() {
        return destinationLongitude;
    }

    public String getEventDestination() {
        return eventDestination;
    }

    public Member[] getUsers() {
        return users;
    }

    public String getId() {
        return id;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getDestinationLatitude() {
        return destinationLatitude;
    }

    public String getEventTime() {
        return eventTime;
    }

    public String getEventName() {
        return eventName;
    }

    @SerializedName("destination_longitude")
    @Expose
    private String destinationLongitude;
    @SerializedName("event_destination")
    @Expose
    private String eventDestination;
    @SerializedName("users")
    @Expose
    private Member[] users;
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("event_date")
    @Expose
    private String eventDate;
    @SerializedName("destination_latitude")
    @Expose
    private String destinationLatitude;
    @SerializedName("event_time")
    @Expose
    private String eventTime;
    @SerializedName("eventname")
    @Expose
    private String eventName;


    @Override
    public String toString() {
        // Serializes back to JSON under the same keys: eventName goes under eventname, and each
        // member as an object with groupid and userid. Gson leaves out null fields by default.
        return new Gson().toJson(this);
    }
}
