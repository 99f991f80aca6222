/*
 * Carries one shared theme between the app and the Firebase Realtime Database. Its public fields
 * and getters are mapped to database properties, while the empty constructor lets Firebase build
 * instances when reading. Creating one with the full constructor stamps it with a server-side
 * timestamp placeholder, which the database replaces with its own clock value on write.
 */
package com.welnenix.batterybar;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

/**
 * Setup theme items for firebase
 */

public class SharedThemeItem {

    public String id;
    public String theme_name;
    public String theme_creator;
    public String theme_creator_uuid;
    public String theme_hex;
    public String theme_ranges;
    public int theme_likes;
    public int theme_downloads;
    /**
     * Holds a single "timestamp" entry: the placeholder before writing, and a millisecond number
     * after reading back.
     */
    public HashMap<String, Object> timestampCreated;

    /**
     * Needed by Firebase for deserialization; fields stay null or 0 and timestampCreated stays
     * null until the database fills them.
     */
    public SharedThemeItem() {
    }

    public SharedThemeItem(String id, String theme_name, String theme_creator, String theme_creator_uuid, String theme_hex,
                           String theme_ranges, int theme_likes, int theme_downloads) {
        this.id = id;
        this.theme_name = theme_name;
        this.theme_creator = theme_creator;
        this.theme_creator_uuid = theme_creator_uuid;
        this.theme_hex = theme_hex;
        this.theme_ranges = theme_ranges;
        this.theme_likes = theme_likes;
        this.theme_downloads = theme_downloads;

        HashMap<String, Object> timestampNow = new HashMap<>();
        // ServerValue.TIMESTAMP is resolved to the server's epoch milliseconds on write, so items
        // from different devices share one clock.
        timestampNow.put("timestamp", ServerValue.TIMESTAMP);
        this.timestampCreated = timestampNow;
    }

    public HashMap<String, Object> getTimestampCreated() {
        return timestampCreated;
    }

    /**
     * Excluded so this derived value is not written as its own property. Valid only on data read
     * back: on a freshly built item the entry is still the placeholder map and the cast throws
     * ClassCastException, and with no timestampCreated it throws NullPointerException.
     */
    @Exclude
    public long getTimestampCreatedLong() {
        return (long)timestampCreated.get("timestamp");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTheme_name() {
        return theme_name;
    }

    public void setTheme_name(String theme_name) {
        this.theme_name = theme_name;
    }

    public String getTheme_creator() {
        return theme_creator;
    }

    public void setTheme_creator(String theme_creator) {
        this.theme_creator = theme_creator;
    }

    public String getTheme_hex() {
        return theme_hex;
    }

    public void setTheme_hex(String theme_hex) {
        this.theme_hex = theme_hex;
    }

    public String getTheme_ranges() {
        return theme_ranges;
    }

    public void setTheme_ranges(String theme_ranges) {
        this.theme_ranges = theme_ranges;
    }

    public int getTheme_likes() {
        return theme_likes;
    }

    public void setTheme_likes(int theme_likes) {
        this.theme_likes = theme_likes;
    }

    public int getTheme_downloads() {
        return theme_downloads;
    }

    public void setTheme_downloads(int theme_downloads) {
        this.theme_downloads = theme_downloads;
    }

    public String getTheme_creator_uuid() {
        return theme_creator_uuid;
    }

    public void setTheme_creator_uuid(String theme_creator_uuid) {
        this.theme_creator_uuid = theme_creator_uuid;
    }

}
