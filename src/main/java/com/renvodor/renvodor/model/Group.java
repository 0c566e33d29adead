/*
 * List entry for a chat group. The constructor sets the id, name, admin, last chat, image and a
 * users string, while the unread count, mute flag, sort order and group count are set afterwards
 * through setters. toString prints the text fields for logging.
 */
package com.renvodor.renvodor.model;

public class Group {

    /**
     * users is one string rather than a list. time is read only by toString.
     */
    String name, lastChat, time, adminOfGroup, groupImage,  groupId,users;
    private boolean muted;

    /**
     * These counters start at 0 and change only through their setters.
     */
    int unreadCount;
    int sortOrder;
    int groupCount;

    /**
     * The admin argument fills adminOfGroup. Unread count, mute flag, sort order and group count
     * keep their defaults until set.
     */
    public Group(String groupId, String name, String admin, String lastChat, String groupImage,String users) {
        this.groupId=groupId;
        this.name = name;
        this.lastChat = lastChat;
        this.adminOfGroup = admin;
        this.groupImage = groupImage;
        this.users=users;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUsers() {
        return users;
    }

    public String getGroupName() {
        return name;
    }

    public String getLastChat() {
        return lastChat;
    }

    public String getImage() {
        return groupImage;
    }

    public String getAdminOfGroup() {
        return adminOfGroup;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The place the user gave the group in the list; lower comes first.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * How many groups the list this group came with holds.
     */
    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public String getGroupCount() {
        // Returned as decimal text, e.g. 12 gives "12", and "0" before setGroupCount runs.
        return String.valueOf(groupCount);
    }

    @Override
    public String toString() {
        // Leaves out the unread count, mute state, sort order and group count.
        return "GroupModel{" +
                "name='" + name + '\'' +
                ", lastChat='" + lastChat + '\'' +
                ", time='" + time + '\'' +
                ", admin_of_group='" + adminOfGroup + '\'' +
                ", groupImage='" + groupImage + '\'' +
                ", users='" + users + '\'' +
                ", groupId='" + groupId + '\'' +
                '}';
    }
}
