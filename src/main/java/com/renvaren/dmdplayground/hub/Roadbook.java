/*
 * Holds one roadbook entry from the server, filled from either of two JSON shapes. fromJson reads
 * the track form, with its id under "roadbook_id" or "_id", and fromPdfJson reads the PDF form
 * with its id under "id". Only the PDF form fills size, version and eventId. Both use readString,
 * so a missing or JSON-null text field becomes "". The availability fields are seconds, compared
 * against the time passed to isAvailableAt and isExpiredAt. getFolderId supplies the folder key
 * that FolderTree groups roadbooks by.
 */
package com.renvaren.dmdplayground.hub;

import org.json.JSONObject;

public class Roadbook {

    public String id;
    public String title;
    public String description;
    public String tags;
    public String file;
    public String filePath;
    public double lengthKm;
    public int waypointsCount;
    public long created;
    public long modified;
    public String shareToken = "";
    public String ownerName = "";
    public boolean availableNow = true;
    public boolean shared = false;
    public long availableFrom = 0;   // 0 = no lower bound
    public long accessExpires = 0;   // 0 = never
    /**
     * Set to true only by fromPdfJson or setPdf; it changes the cache key prefix.
     */
    public boolean pdf = false;
    public long size = 0;            // pdf byte size
    public long version = 0;         // pdf version
    /**
     * Filled only by fromPdfJson; getEventId guards against a null set later.
     */
    public String eventId = "";
    public String folderId = "";     // organiser folder; empty/null = unfiled

    /**
     * pdf stays false, and size, version and eventId keep their defaults because this shape does
     * not carry them.
     */
    public static Roadbook fromJson(JSONObject json) {
        Roadbook rb = new Roadbook();
        rb.id = readString(json, "roadbook_id");
        // A record without "roadbook_id" falls back to "_id"; if both are absent the id is "".
        if (rb.id.isEmpty()) rb.id = readString(json, "_id");
        rb.title = readString(json, "title");
        rb.description = readString(json, "description");
        rb.tags = readString(json, "tags");
        rb.file = readString(json, "file");
        rb.filePath = readString(json, "file_path");
        rb.lengthKm = json.optDouble("length_km", 0.0);
        rb.waypointsCount = json.optInt("waypoints_count", 0);
        rb.created = json.optLong("created", 0);
        rb.modified = json.optLong("modified", 0);
        rb.shareToken = readString(json, "share_token");
        rb.ownerName = readString(json, "owner_name");
        // available_now defaults to true when missing.
        rb.availableNow = json.optBoolean("available_now", true);
        // A roadbook is marked shared if either "shared" or "locked" is true.
        rb.shared = json.optBoolean("shared", false) || json.optBoolean("locked", false);
        rb.availableFrom = json.optLong("available_from", 0);
        rb.accessExpires = json.optLong("access_expires", 0);
        rb.folderId = readString(json, "folder_id");
        return rb;
    }

    /**
     * The track-only text fields are set to "" so none of them is null; lengthKm and
     * waypointsCount stay 0.
     */
    public static Roadbook fromPdfJson(JSONObject json) {
        Roadbook rb = new Roadbook();
        rb.pdf = true;
        rb.id = readString(json, "id");
        rb.title = readString(json, "title");
        rb.description = "";
        rb.tags = "";
        rb.file = "";
        rb.filePath = "";
        rb.size = json.optLong("size", 0);
        rb.version = json.optLong("version", 0);
        rb.created = json.optLong("created", 0);
        rb.modified = json.optLong("modified", 0);
        rb.shareToken = readString(json, "share_token");
        rb.ownerName = readString(json, "owner_name");
        rb.availableNow = json.optBoolean("available_now", true);
        rb.shared = json.optBoolean("shared", false) || json.optBoolean("locked", false);
        rb.availableFrom = json.optLong("available_from", 0);
        rb.accessExpires = json.optLong("access_expires", 0);
        rb.eventId = readString(json, "event_id");
        rb.folderId = readString(json, "folder_id");
        return rb;
    }

    /**
     * A null json object or a JSON-null value yields "" without going through optString. Unlike
     * Attachment.readString, the value is not trimmed.
     */
    public static String readString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public void setTitle(String title) { this.title = title; }

    /** Organiser folder id, or "" when unfiled. Never null. */
    public String getFolderId() { return folderId != null ? folderId : ""; }

    public double getLengthKm() { return lengthKm; }
    public long getModified() { return modified; }

    public String getShareToken() { return shareToken != null ? shareToken : ""; }
    public void setShareToken(String shareToken) { this.shareToken = shareToken; }

    public String getOwnerName() { return ownerName != null ? ownerName : ""; }
    public void setOwnerName(String ownerName) { this.ownerName = ownerName; }

    public boolean isPdf() { return pdf; }
    public void setPdf(boolean pdf) { this.pdf = pdf; }

    public boolean isShared() { return shared; }
    public void setShared(boolean shared) { this.shared = shared; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }

    public long getAvailableFrom() { return availableFrom; }
    public void setAvailableFrom(long availableFrom) { this.availableFrom = availableFrom; }

    public long getAccessExpires() { return accessExpires; }
    public void setAccessExpires(long accessExpires) { this.accessExpires = accessExpires; }

    public String getEventId() { return eventId != null ? eventId : ""; }

    /** Whether this roadbook is accessible at the given time. */
    public boolean isAvailableAt(long nowSeconds) {
        // A zero bound is ignored. With availableFrom=1000 and accessExpires=2000, times 999 and
        // 2000 are unavailable, while 1000 and 1999 are available. The availableNow flag is not
        // consulted here.
        if (availableFrom > 0 && nowSeconds < availableFrom) return false;
        if (accessExpires > 0 && nowSeconds >= accessExpires) return false;
        return true;
    }

    /** Whether access has expired at the given time. */
    public boolean isExpiredAt(long nowSeconds) {
        // Uses the same boundary as isAvailableAt's upper check, so an expired roadbook is also
        // unavailable; a roadbook that has not started yet is not expired.
        return accessExpires > 0 && nowSeconds >= accessExpires;
    }

    /** Key prefixed with "pdf:" for PDF roadbooks. */
    public String getCacheKey() {
        // The prefix keeps a PDF and a track roadbook that share an id from using the same cache
        // key.
        return pdf ? "pdf:" + id : id;
    }

    public String getDisplayTitle() {
        // Only a null or empty title falls back; a title of spaces is shown as it is, because
        // readString does not trim.
        if (title != null && !title.isEmpty()) {
            return title;
        }
        return "Untitled roadbook";
    }
}
