/*
 * Turns hub event JSON into Event objects and converts an event's date text to epoch milliseconds.
 * fromJson reads each key with a default, and listFromJson maps an array through it.
 * getEventDateMillis parses the stored text on every call instead of caching a number. Only
 * attending and attendanceCount have setters, so those are the fields callers change after
 * parsing.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group event in the hub backend model (community groups).
 */
public class Event {

    public int eventId;
    public String title;
    public String description;
    public String eventDate;
    public String imageUrl;
    public String linkUrl;
    public String createdById;
    public int attendanceCount;
    public boolean attending;
    public String createdAt;

    public Event() {
    }

    public static Event fromJson(JSONObject json) {
        // A null object gives an Event whose strings are null. A parsed object differs: its
        // missing text keys become empty strings.
        if (json == null) {
            return new Event();
        }

        Event event = new Event();
        event.eventId = json.optInt("id", 0);
        event.title = json.optString("title", "");
        event.description = json.optString("description", "");
        event.eventDate = json.optString("event_date", "");
        // Image and link URLs go through optNullableString, so callers test for null rather than
        // for an empty string.
        event.imageUrl = optNullableString(json, "image_url");
        event.linkUrl = optNullableString(json, "link_url");
        event.createdById = json.optString("created_by_id", "");
        event.attendanceCount = json.optInt("attendance_count", 0);
        event.attending = json.optBoolean("is_attending", false);
        event.createdAt = json.optString("created_at", "");
        return event;
    }

    public static List<Event> listFromJson(JSONArray json) {
        List<Event> out = new ArrayList<Event>();
        if (json == null) {
            return out;
        }
        // Elements that are not JSON objects are skipped, so the list can be shorter than the
        // array. A null array gives an empty list.
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj != null) {
                out.add(fromJson(obj));
            }
        }
        return out;
    }

    public static String optNullableString(JSONObject json, String key) {
        // A missing key, a JSON null and an empty string all come back as null.
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Parses an ISO 8601 or "yyyy-MM-dd HH:mm:ss" date into epoch millis; 0 if no pattern matches.
     */
    public static long parseDateMillis(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return 0;
        }
        String[] patterns = new String[]{
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };
        // Patterns are tried in order and the first one that parses wins. SimpleDateFormat.parse
        // may stop before the end of the text, so a later pattern can accept a string that has
        // extra trailing characters.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                // Patterns with no offset field are read as UTC. The others keep the device's
                // default zone for any fields they do not set.
                if (!pattern.contains("X") && !pattern.contains("Z")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = sdf.parse(dateStr);
                if (date != null) {
                    return date.getTime();
                }
            } catch (Exception e) {
                // try the next pattern
            }
        }
        // 0 also means unparseable, so callers cannot tell a failed parse from the epoch itself.
        return 0;
    }

    public int getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getEventDateMillis() {
        return parseDateMillis(eventDate);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getCreatedById() {
        return createdById;
    }

    public int getAttendanceCount() {
        return attendanceCount;
    }

    public boolean isAttending() {
        return attending;
    }

    public void setAttending(boolean attending) {
        this.attending = attending;
    }

    public void setAttendanceCount(int attendanceCount) {
        this.attendanceCount = attendanceCount;
    }
}
