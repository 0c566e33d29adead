/*
 * Contact record filled by Gson from JSON and passed between screens as a Parcelable. Several
 * constructors set the name, number and id plus one extra field, and plain getters and setters
 * cover the rest. writeToParcel and the protected Parcel constructor must agree on field order,
 * because a parcel holds values without names.
 */
package com.renvodor.renvodor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Contact implements Parcelable {
    /**
     * Parcelable needs this public static CREATOR. createFromParcel hands the parcel to the
     * protected constructor, which reads the fields back in write order.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    /**
     * Gson maps the JSON keys _id, username and phone onto userId, name and number. The other
     * fields use their own names.
     */
    @SerializedName("_id")
    @Expose
    String userId;
    @SerializedName("username")
    @Expose
    String name;
    String email;
    String address;
    @SerializedName("phone")
    @Expose
    String number;
    String status;
    /**
     * Sent through parcels as one byte, 1 for true.
     */
    boolean selected;
    /**
     * Read and written through getState and setState, and parcelled as an int.
     */
    int allowedTracking;
    String photoUrl;
    String avatarUrl;
    /**
     * Defaults to true. Every constructor except the one taking a boolean, and Gson through the
     * no-argument constructor, gives a registered contact unless the JSON sets isUser.
     */
    boolean isUser=true;
    String latitude;
    String longitude;
    String lastSeen;
    String lastLocation;

    public Contact() {
    }

    /**
     * The overloads differ only in the type or place of the extra argument. An int fourth sets
     * allowedTracking, a String fourth sets status, and a boolean third sets isUser.
     */
    public Contact(String name, String number, String userId) {
        this.userId = userId;
        this.name = name;
        this.number = number;
    }

    public Contact(String name, String number, String userId, int allowedTracking) {
        this.userId = userId;
        this.name = name;
        this.number = number;
        this.allowedTracking = allowedTracking;
    }

    public Contact(String name,  String number,  String userId, String status) {
        this.userId = userId;
        this.name = name;
        this.number = number;
        this.status = status;
    }

    public Contact(String name,  String number, boolean isUser,  String userId) {
        this.userId = userId;
        this.name = name;
        this.number = number;
        this.isUser = isUser;
    }

    /**
     * Must read in exactly the order writeToParcel writes: name, number, status, selected,
     * allowedTracking, userId, email, address, isUser, photoUrl, avatarUrl. A mismatch would shift
     * every later value. latitude, longitude, lastSeen and lastLocation are not parcelled, so a
     * contact read back has them null.
     */
    protected Contact(Parcel in) {
        this.name = in.readString();
        this.number = in.readString();
        this.status = in.readString();
        // A byte of 1 becomes true and 0 becomes false, matching writeToParcel.
        this.selected = in.readByte() != 0;
        this.allowedTracking = in.readInt();
        this.userId = in.readString();
        this.email = in.readString();
        this.address = in.readString();
        this.isUser = in.readByte() != 0;
        this.photoUrl = in.readString();
        this.avatarUrl = in.readString();

    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return number;
    }

    public void setPhone(String phone) {
        this.number = phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns allowedTracking under another name.
     */
    public int getState() {
        return allowedTracking;
    }

    public void setState(int allowedTracking) {
        this.allowedTracking = allowedTracking;
    }

    public String getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return "ContactModel{" + "name='" + name + '\'' + ", number='" + number + '\'' + ", status='" + status + '\'' +
                ", isSelected=" + selected + ", isAllowedTracking=" + allowedTracking + ", userId='" + userId + '\'' +
                ", isUser='" + isUser +'\''+
                '}';
    }

    /**
     * Returns isUser, which defaults to true.
     */
    public boolean isRegistered() {
        return isUser;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.number);
        dest.writeString(this.status);
        // Each boolean is written as one byte, the same encoding the protected constructor reads.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.allowedTracking);
        dest.writeString(this.userId);
        dest.writeString(this.email);
        dest.writeString(this.address);
        dest.writeByte(this.isUser ? (byte) 1 : (byte) 0);
        dest.writeString(this.photoUrl);
        dest.writeString(this.avatarUrl);
    }
}
