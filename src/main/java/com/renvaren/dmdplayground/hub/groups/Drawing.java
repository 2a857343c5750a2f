/*
 * Represents one group map drawing as plain fields that are read from and written back to JSON,
 * and derives revision strings from lists of drawings. fromJson and toJson use the same keys.
 * drawing_data is held as a string in Java and expanded again into a nested object or array on
 * output through parseJsonOrString. The list helpers apply the single-item converters to each
 * element and skip nulls. computeRevision feeds selected fields of each drawing through mixHash to
 * build a count-plus-hash string that changes whenever those fields change.
 */
package com.renvaren.dmdplayground.hub.groups;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group drawing (marker, route polyline, area polygon/rectangle/circle)
 * — JSON-backed POJO.
 */
public class Drawing {

    public String id;

    public String groupId;

    public String userId;

    public String userName;

    public String drawingType;

    /** Shape payload, kept as raw String. */
    public String drawingData;

    public String color;

    public String title;

    public String description;

    /** Icon name for marker drawings. */
    public String icon;

    public String createdAt;

    public String updatedAt;

    public boolean canDelete;

    public boolean canEdit;

    public String getId() { return id; }
    public String getGroupId() { return groupId; }
    public String getDrawingType() { return drawingType; }
    public String getDrawingData() { return drawingData; }
    public String getColor() { return color; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }
    public String getUserName() { return userName; }
    public boolean isCanDelete() { return canDelete; }
    public boolean isCanEdit() { return canEdit; }

    /** Numeric DB id, or -1 when it cannot be parsed. */
    public long getNumericId() {
        try {
            // The id is trimmed first, so " 42 " gives 42. A null or non-numeric id gives -1,
            // which sorts before any positive id.
            return Long.parseLong(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Created timestamp in epoch millis, or 0 when it cannot be parsed. */
    public long getCreatedAtMillis() {
        return parseTimestamp(createdAt);
    }

    public boolean isMarker() {
        return "marker".equals(drawingType);
    }

    /**
     * A missing drawing_type becomes "marker". The id stays a string even if the server sends a
     * number. icon stays null when absent, while the other optional text fields become "".
     */
    public static Drawing fromJson(JSONObject o) {
        if (o == null) return new Drawing();
        Drawing d = new Drawing();
        d.id = o.optString("id", "");
        d.groupId = o.optString("group_id", "");
        d.userId = o.optString("user_id", "");
        d.userName = optStringOrEmpty(o, "user_name");
        d.drawingType = o.optString("drawing_type", "marker");
        // The server may send drawing_data either as encoded text or as a nested object or array;
        // asString flattens both to text.
        d.drawingData = asString(o.opt("drawing_data"));
        d.color = optStringOrEmpty(o, "color");
        d.title = optStringOrEmpty(o, "title");
        d.description = optStringOrEmpty(o, "description");
        d.icon = optStringOrNull(o, "icon");
        d.createdAt = optStringOrEmpty(o, "created_at");
        d.updatedAt = optStringOrEmpty(o, "updated_at");
        d.canDelete = o.optBoolean("can_delete", false);
        d.canEdit = o.optBoolean("can_edit", false);
        return d;
    }

    /**
     * Serialize this drawing back to a JSON object with the same wire shape
     * as {@link #fromJson}.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // These null fallbacks match fromJson's defaults, so a serialized drawing parses back
            // with the same empty values.
            o.put("id", id == null ? "" : id);
            o.put("group_id", groupId == null ? "" : groupId);
            o.put("user_id", userId == null ? "" : userId);
            o.put("user_name", userName == null ? "" : userName);
            o.put("drawing_type", drawingType == null ? "marker" : drawingType);
            // drawing_data is stored as an opaque string carrying encoded JSON
            o.put("drawing_data", parseJsonOrString(drawingData));
            o.put("color", color == null ? "" : color);
            o.put("title", title == null ? "" : title);
            o.put("description", description == null ? "" : description);
            // icon is left out when null, so fromJson reads it back as null and not "".
            if (icon != null) {
                o.put("icon", icon);
            }
            o.put("created_at", createdAt == null ? "" : createdAt);
            o.put("updated_at", updatedAt == null ? "" : updatedAt);
            o.put("can_delete", canDelete);
            o.put("can_edit", canEdit);
        } catch (Exception ignored) { /* never throws on literal keys/values */ }
        return o;
    }

    /**
     * A null list gives an empty array, and null entries are skipped.
     */
    public static JSONArray toJsonArray(List<Drawing> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (Drawing d : list) {
            if (d != null) arr.put(d.toJson());
        }
        return arr;
    }

    public static List<Drawing> listFromJson(JSONArray arr) {
        List<Drawing> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(fromJson(o));
        }
        return out;
    }

    /**
     * Returns a new list with nulls removed and leaves the input untouched. The order comes from
     * the numeric id, not created_at. Ids that fail to parse (-1) sort first, and Collections.sort
     * is stable, so those keep their relative order.
     */
    public static List<Drawing> sortedByCreated(List<Drawing> list) {
        List<Drawing> copy = new ArrayList<>();
        if (list == null) return copy;
        for (Drawing d : list) {
            if (d != null) copy.add(d);
        }
        Collections.sort(copy, (a, b) -> Long.compare(a.getNumericId(), b.getNumericId()));
        return copy;
    }

    public static String revisionWithoutTimes(List<Drawing> list) {
        return computeRevision(list, false);
    }

    public static String revisionWithTimes(List<Drawing> list) {
        return computeRevision(list, true);
    }

    /**
     * Stable content hash (FNV-1a style) as {@code count:hex}. Content fields
     * only by default; with {@code includeTimes} also description, author,
     * timestamps and the edit/delete permission flags.
     */
    public static String computeRevision(List<Drawing> list, boolean includeTimes) {
        // A null or empty list gives "". A list holding only nulls differs: count stays 0 and h
        // stays the seed, giving "0:cbf29ce484222325".
        if (list == null || list.isEmpty()) return "";
        // The seed is the 64-bit FNV offset basis, and 0x100000001b3 below is the 64-bit FNV
        // prime.
        long h = 0xcbf29ce484222325L;
        int count = 0;
        for (Drawing d : list) {
            if (d == null) continue;
            count++;
            // Field order is part of the hash. Reordering or adding fields changes every revision
            // string produced.
            h = mixHash(h, d.id);
            h = mixHash(h, d.drawingType);
            h = mixHash(h, d.drawingData);
            h = mixHash(h, d.color);
            h = mixHash(h, d.icon);
            h = mixHash(h, d.title);
            if (includeTimes) {
                h = mixHash(h, d.description);
                h = mixHash(h, d.userName);
                h = mixHash(h, d.createdAt);
                h = mixHash(h, d.updatedAt);
                h = mixHash(h, d.canEdit ? "e" : "-");
                h = mixHash(h, d.canDelete ? "d" : "-");
            }
        }
        // Long.toHexString treats h as unsigned, so there is never a minus sign. Three drawings
        // give "3:" followed by up to 16 hex digits.
        return count + ":" + Long.toHexString(h);
    }

    /**
     * XORs each character into h and then multiplies. The trailing 0x1f round acts as a field
     * separator, so ("ab","c") and ("a","bc") hash differently. A null value hashes exactly like
     * "": both give (h ^ 0x1f) * prime.
     */
    public static long mixHash(long h, String value) {
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                // The whole 16-bit char is XORed in, not one byte at a time, so non-ASCII text
                // still changes the hash.
                h ^= value.charAt(i);
                h *= 0x100000001b3L;
            }
        }
        h ^= 0x1f;
        h *= 0x100000001b3L;
        return h;
    }

    public static String optStringOrNull(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key, null);
        return (s == null || s.isEmpty()) ? null : s;
    }

    /**
     * Missing keys, JSON null and empty strings all collapse to "".
     */
    public static String optStringOrEmpty(JSONObject o, String key) {
        String s = optStringOrNull(o, key);
        return s != null ? s : "";
    }

    /**
     * Preserve {@code drawing_data} as a raw String (server returns a
     * JSON-encoded string we must parse later, OR a nested object/array
     * which we should serialize as-is).
     */
    public static String asString(Object raw) {
        // Any other type, including numbers, JSON null or absence, becomes "".
        if (raw instanceof String) return (String) raw;
        if (raw instanceof JSONObject || raw instanceof JSONArray) return raw.toString();
        return "";
    }

    /**
     * Trimming is used only to detect a leading bracket. Text that starts otherwise, or that fails
     * to parse (such as "[1,"), comes back as the original untrimmed string. Null becomes "".
     */
    public static Object parseJsonOrString(String data) {
        String text = data == null ? "" : data.trim();
        try {
            if (text.startsWith("[")) return new JSONArray(text);
            if (text.startsWith("{")) return new JSONObject(text);
        } catch (Exception ignored) {
        }
        return data == null ? "" : data;
    }

    /**
     * Unlike the chat message parser, this one trims the input, is strict, and returns 0 instead
     * of the current time.
     */
    public static long parseTimestamp(String value) {
        if (value == null || value.trim().isEmpty()) return 0L;
        String[] patterns = {
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };
        for (String p : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.US);
                // Both the bare pattern and the literal 'Z' pattern carry no parsed zone, so both
                // are read as UTC.
                if (!p.contains("X")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them into the next year.
                sdf.setLenient(false);
                Date d = sdf.parse(value.trim());
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return 0L;
    }
}
