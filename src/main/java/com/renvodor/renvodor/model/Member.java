/*
 * Pairs a group id with a user id, read by Gson from the groupid and userid keys.
 */
package com.renvodor.renvodor.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Member {
    public String getGroupId() {
        return groupId;
    }

    @SerializedName("groupid")
    @Expose
    private String groupId;

    public String getUserId() {
        return userId;
    }

    @SerializedName("userid")
    @Expose
    private String userId;

    @Override
    public String toString() {
        // Prints JSON, e.g. {"groupid":"g1","userid":"u1"}, and drops null fields.
        return new Gson().toJson(this);
    }
}
