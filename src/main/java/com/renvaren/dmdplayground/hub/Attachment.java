package com.renvaren.dmdplayground.hub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A PDF or photo attached to a roadbook item, built from the server's
 * JSON by {@link #fromJson}. Optional position fields decode as
 * {@code NaN}/{@code -1}/{@code null}/{@code ""} when missing or invalid.
 */
public final class Attachment {

    public String id = "";
    public String targetType = "";
    public String targetId = "";
    public String kind = "";
    public String name = "";
    public String mimeType = "";
    public long bytes;
    public int width;
    public int height;
    public double lat = Double.NaN;
    public double lon = Double.NaN;
    public long timestamp = -1;
    public double offsetMeters = Double.NaN;
    public String place;
    public String caption = "";
    public int sortOrder;

    /**
     * Strings are trimmed and never null, except place. kind is lower-cased, so "PDF" satisfies
     * isPdf. bytes, width and height are clamped to at least 0, so a negative value becomes 0.
     */
    public static Attachment fromJson(JSONObject json) {
        Attachment attachment = new Attachment();

        attachment.id = readString(json, "id");
        attachment.targetType = readString(json, "target_type");
        attachment.targetId = readString(json, "target_id");
        // Locale.ROOT keeps the case mapping the same on every device locale.
        attachment.kind = readString(json, "kind").toLowerCase(Locale.ROOT);
        attachment.name = readString(json, "name");
        attachment.mimeType = readString(json, "mime");
        attachment.bytes = Math.max(0L, json.optLong("bytes", 0));
        attachment.width = Math.max(0, json.optInt("w", 0));
        attachment.height = Math.max(0, json.optInt("h", 0));

        attachment.lat = readDouble(json, "lat");
        attachment.lon = readDouble(json, "lon");
        // Coordinates are kept or dropped as a pair. If either is missing or out of range, both
        // become NaN, so isGeotagged only needs NaN checks. For example, lat 95 with lon 10 gives
        // NaN for both.
        if (Double.isNaN(attachment.lat) || Double.isNaN(attachment.lon)
                || Math.abs(attachment.lat) > 90.0 || Math.abs(attachment.lon) > 180.0) {
            attachment.lat = Double.NaN;
            attachment.lon = Double.NaN;
        }

        // timestamp stays -1 when "t" is absent or null. A non-numeric value also yields -1.
        if (json.has("t") && !json.isNull("t")) {
            attachment.timestamp = json.optLong("t", -1L);
        }
        // Not range-checked; NaN only when missing, null or infinite.
        attachment.offsetMeters = readDouble(json, "off_m");

        String place = readString(json, "place");
        // An empty place is stored as null, unlike caption, which stays "".
        attachment.place = place.isEmpty() ? null : place;
        attachment.caption = readString(json, "caption");
        attachment.sortOrder = json.optInt("sort", 0);

        return attachment;
    }

    /**
     * Parses an attachments array, skipping entries that are not a
     * {@code pdf}/{@code photo} with a non-empty id. Never returns
     * {@code null}; a missing array yields an empty list.
     */
    public static List<Attachment> parseList(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        List<Attachment> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Attachment attachment = fromJson(item);
            // An id that sanitizes to "" cannot name a cache file, so the entry is dropped. For
            // example, "!!!" sanitizes to "".
            if (attachment.getSafeId().isEmpty()) {
                continue;
            }
            // Any kind other than "pdf" or "photo" is dropped.
            if (!attachment.isPdf() && !attachment.isPhoto()) {
                continue;
            }
            result.add(attachment);
        }
        return result;
    }

    /**
     * Non-string values are turned into text, so a numeric id 17 reads as "17". Unlike
     * Roadbook.readString, the object must be non-null and the result is trimmed.
     */
    public static String readString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return "";
        }
        Object value = json.opt(key);
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /** NaN when the value is missing, null or infinite. */
    public static double readDouble(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return Double.NaN;
        }
        // A non-numeric value gives NaN through the default. Finite values pass unchecked.
        double value = json.optDouble(key, Double.NaN);
        if (Double.isInfinite(value)) {
            return Double.NaN;
        }
        return value;
    }

    // === Accessors ===

    public String getId() { return id; }
    public String getName() { return name; }
    public long getBytes() { return bytes; }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public long getTimestamp() { return timestamp; }
    public String getCaption() { return caption; }

    public boolean isPdf() { return "pdf".equals(kind); }
    public boolean isPhoto() { return "photo".equals(kind); }

    /** A photo with a valid position. */
    public boolean isGeotagged() {
        return isPhoto() && !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    // === File-name helpers ===

    /** The id reduced to characters safe for a file name; "" when nothing is left. */
    public String getSafeId() {
        return sanitizeName(id);
    }

    /**
     * Cache file name: {@code <id>_t.jpg} for a thumbnail,
     * {@code <id>.jpg} for the photo, {@code <id>.pdf} for a PDF.
     */
    public String buildFileName(boolean thumb) {
        // A thumbnail is always ".jpg", even for a PDF.
        if (thumb) {
            return getSafeId() + "_t.jpg";
        }
        return getSafeId() + (isPdf() ? ".pdf" : ".jpg");
    }

    /** Photos from an already-parsed list. */
    public static List<Attachment> filterPhotos(List<Attachment> attachments) {
        List<Attachment> result = new ArrayList<>();
        if (attachments == null) {
            return result;
        }
        for (Attachment attachment : attachments) {
            if (attachment.isPhoto()) {
                result.add(attachment);
            }
        }
        return result;
    }

    /** @see #isGeotagged() — subset of an already-parsed list. */
    public static List<Attachment> filterGeotagged(List<Attachment> attachments) {
        List<Attachment> result = new ArrayList<>();
        if (attachments == null) {
            return result;
        }
        for (Attachment attachment : attachments) {
            if (attachment.isGeotagged()) {
                result.add(attachment);
            }
        }
        return result;
    }

    /** Keeps only [A-Za-z0-9_-], capped at 64. */
    public static String sanitizeName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only ASCII letters, digits, '-' and '_' pass; every other character is removed
            // rather than replaced.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                sb.append(c);
            }
        }
        // The cap is applied after filtering, so ids that agree in their first 64 kept characters
        // produce the same file name.
        if (sb.length() > 64) {
            return sb.substring(0, 64);
        }
        return sb.toString();
    }

    /** URL of an attachment's content, optionally its thumbnail. */
    public static String buildContentUrl(String baseUrl, String id, boolean thumb) {
        // baseUrl must not end with '/', because the path supplies its own.
        return baseUrl + "/gpx-attachment/" + id + "/content" + (thumb ? "?thumb=1" : "");
    }
}
