/*
 * Holds one group chat message built from a JSON object, plus static helpers that decode a JSON
 * array of messages. listFromJson passes each object element through fromJson, which fills every
 * field and uses a default for each missing key. The created_at text is stored exactly as received
 * and is turned into epoch millis only when getCreatedMillis calls parseTimestamp, which tries
 * several date patterns in order.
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
 * Group chat message — JSON-backed POJO.
 */
public class ChatMessage {

    public int id;

    public String userName;

    public String userId;

    public String message;

    public String messageType;

    /**
     * Raw timestamp text. Invalid text is kept as is and only affects the value getCreatedMillis
     * returns.
     */
    public String createdAt;

    public boolean mine;

    /** Client-side flag, false by default. */
    public boolean flagged = false;

    /** Avatar from the server, or {@code null} when missing or empty. */
    public String userAvatar;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public void setUserId(String userId) { this.userId = userId; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public boolean isMine() { return mine; }
    public void setMine(boolean mine) { this.mine = mine; }

    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }

    /** Avatar or {@code null} when none is available. */
    public String getUserAvatar() { return userAvatar; }

    /**
     * Parse ISO-8601 timestamp to epoch millis. Handles ±HH:MM, ±HHMM,
     * Z, and the no-timezone form; falls back to the current time.
     */
    public long getCreatedMillis() {
        return parseTimestamp(createdAt);
    }

    /**
     * Returns the first pattern that parses. A null, empty or unmatched value yields the current
     * time, so a bad timestamp reads as "now" instead of throwing.
     */
    public static long parseTimestamp(String value) {
        if (value == null || value.isEmpty()) return System.currentTimeMillis();
        // Offset patterns must come first: parse(String) reads only a leading prefix, so the bare
        // pattern would accept text with a trailing offset and silently drop that offset.
        String[] patterns = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
        };
        for (String p : patterns) {
            try {
                // A fresh formatter is built for each attempt because SimpleDateFormat keeps
                // mutable state and is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                // Only the last two patterns reach this branch; they hold no zone, so they are
                // pinned to UTC to keep results independent of the device zone.
                if (!p.contains("X") && !p.contains("Z")) {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date d = sdf.parse(value);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis();
    }

    /**
     * Missing keys give id 0, empty strings, message_type "text" and is_mine false. A null input
     * instead returns a blank message whose string fields are all null.
     */
    public static ChatMessage fromJson(JSONObject o) {
        if (o == null) return new ChatMessage();
        ChatMessage m = new ChatMessage();
        m.setId(o.optInt("id", 0));
        m.setUserId(o.optString("user_id", ""));
        m.setUserName(o.optString("user_name", ""));
        // An empty avatar string is stored as null, so callers only have to test for null.
        m.userAvatar = optNonEmptyString(o, "user_avatar");
        m.setMessage(o.optString("message", ""));
        m.setMessageType(o.optString("message_type", "text"));
        m.setMine(o.optBoolean("is_mine", false));
        m.setCreatedAt(o.optString("created_at", ""));
        return m;
    }

    /**
     * Defensive optString: returns {@code null} when the key
     * is missing, JSON-null, or empty string.
     */
    public static String optNonEmptyString(JSONObject o, String key) {
        // Non-string values such as numbers come back in their text form through optString.
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key, null);
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * A null array gives an empty list. Elements that are not objects are skipped, so the list can
     * be shorter than the array, but it keeps the array order.
     */
    public static List<ChatMessage> listFromJson(JSONArray arr) {
        List<ChatMessage> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }
}
