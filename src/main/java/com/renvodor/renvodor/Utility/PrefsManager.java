/*
 * Wraps one SharedPreferences file that holds the signed-in user's identity, settings and
 * navigation status, reached through a lazily created shared instance so every caller uses the
 * same store. Getters return fixed defaults when a key is absent: an empty string, false, 0 or the
 * system notification sound. Setters write with apply(), so a read right after a write in this
 * process already sees the new value. Group positions are kept as one int key per group and are
 * read or rewritten by scanning all keys.
 */
package com.renvodor.renvodor.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's session and settings, kept in the app's "Renvodor" preferences.
 */
public class PrefsManager {

    private static final String PREFS_NAME = "Renvodor";
    private static final String KEY_ID = "id";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_COUNTRY_CODE = "countrycode";
    private static final String KEY_LOGGED_IN = "loggedin";
    private static final String KEY_LOCATION = "locationsetting";
    private static final String KEY_STATUS = "notificationstatus";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_RINGTONE_NAME = "ringtonename";
    private static final String KEY_NAVIGATION = "navigationstatus";
    /**
     * A key made of this prefix plus a group id holds that group's position, and both group
     * methods find such keys with startsWith, so no other key may begin with this text.
     */
    private static final String GROUP_ORDER_PREFIX = "grouporder_";

    private static PrefsManager instance;
    private final SharedPreferences preferences;

    public PrefsManager(Context context) {
        // Every instance opens the same file through the application context, whether or not it is
        // the singleton.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * It is synchronized so that two threads calling at once cannot each build an instance; only
     * the first caller's context is ever used.
     */
    public static synchronized PrefsManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsManager(context);
        }
        return instance;
    }

    public String getId() {
        return preferences.getString(KEY_ID, "");
    }

    /**
     * getUserId, getPhoneNumber, getUserPhone, getUserName, getName and getDisplayName only
     * delegate, so each of them reads the same key as its base getter.
     */
    public String getUserId() {
        return getId();
    }

    public void setId(String id) {
        preferences.edit().putString(KEY_ID, id).apply();
    }

    public String getPhone() {
        return preferences.getString(KEY_PHONE, "");
    }

    public String getPhoneNumber() {
        return getPhone();
    }

    public String getUserPhone() {
        return getPhone();
    }

    public void setPhone(String phone) {
        preferences.edit().putString(KEY_PHONE, phone).apply();
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, "");
    }

    public String getUserName() {
        return getUsername();
    }

    public String getName() {
        return getUsername();
    }

    public String getDisplayName() {
        return getUsername();
    }

    public void setUsername(String username) {
        preferences.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    public void setEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public void setCountryCode(String countryCode) {
        preferences.edit().putString(KEY_COUNTRY_CODE, countryCode).apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public void setLocationStatus(boolean enabled) {
        preferences.edit().putBoolean(KEY_LOCATION, enabled).apply();
    }

    public boolean isLocationEnabled() {
        return preferences.getBoolean(KEY_LOCATION, false);
    }

    public boolean isMasterLocationEnabled() {
        return isLocationEnabled();
    }

    /**
     * Whether notifications vibrate.
     */
    public boolean getStatus() {
        return preferences.getBoolean(KEY_STATUS, false);
    }

    public void setStatus(boolean status) {
        preferences.edit().putBoolean(KEY_STATUS, status).apply();
    }

    public String getRingtone() {
        // When no ringtone is stored, this returns the system default notification sound's URI as
        // a string.
        return preferences.getString(KEY_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
    }

    public void setRingtone(String ringtone) {
        preferences.edit().putString(KEY_RINGTONE, ringtone).apply();
    }

    public String getRingtoneName() {
        return preferences.getString(KEY_RINGTONE_NAME, "");
    }

    public void setRingtoneName(String ringtoneName) {
        preferences.edit().putString(KEY_RINGTONE_NAME, ringtoneName).apply();
    }

    /**
     * Status 1 keeps FetchCurrentLocationIntentService looping, and 0 stops it; 0 is also what
     * getNavigationStatus returns when the key was never written.
     */
    public void saveNavigationStatus(int status) {
        preferences.edit().putInt(KEY_NAVIGATION, status).apply();
    }

    public int getNavigationStatus() {
        return preferences.getInt(KEY_NAVIGATION, 0);
    }

    /**
     * The position the user gave each group by dragging it, by group id; null when none was given.
     */
    public Map getGroupOrder() {
        // Each matching value is cast to Integer, as written by putInt. For example, keys
        // grouporder_a=0 and grouporder_b=1 give {a=0, b=1}.
        Map<String, Integer> order = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(GROUP_ORDER_PREFIX)) {
                order.put(entry.getKey().substring(GROUP_ORDER_PREFIX.length()), (Integer) entry.getValue());
            }
        }
        return order.isEmpty() ? null : order;
    }

    /**
     * Stores that the group now sits at the given position. A drag swaps neighbours, so the group
     * that held that position moves one down when this one moved up, and one up otherwise.
     */
    public void updateGroupOrder(String groupId, int position, boolean movedUp) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // equals autoboxes position to Integer, so only int values can match. Trace: when
            // group c moves up to 2 where b sat, b's key becomes 3 and then c's key becomes 2.
            if (entry.getKey().startsWith(GROUP_ORDER_PREFIX) && entry.getValue().equals(position)) {
                editor.putInt(entry.getKey(), movedUp ? position + 1 : position - 1);
            }
        }
        // This put comes last in the same editor, so it wins over any change the loop made to this
        // group's own key.
        editor.putInt(GROUP_ORDER_PREFIX + groupId, position).apply();
    }
}
