package com.renvaren.dmdplayground.map.directline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved direct-line target and its JSON form.
 */

public class DirectLineTarget {

    /** Maximum number of targets. */
    public static final int MAX_TARGETS = 10;

    /** How a target came to exist — display text for GPX/hub targets is re-resolved live. */
    public enum TargetSource {
        /**
         * Constants are stored by name(). Renaming one turns stored entries of that kind into
         * CUSTOM when loaded.
         */
        GPX_WAYPOINT, HUB_LOCATION, CUSTOM;

        /** Missing or unknown names fall back to CUSTOM. */
        public static TargetSource fromName(String name) {
            if (name == null) {
                return CUSTOM;
            }
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return CUSTOM;
            }
        }
    }

    public final String id;           // Stable key across saves
    public final TargetSource source;
    public final String owner;        // routeKey for GPX, hub id for hub, null for custom
    public int wpIndex;               // Display-only waypoint index
    public final double lat;
    public final double lon;
    public String label;              // Last known label; refreshed live for known sources
    public int color;                 // ARGB color for this direct line
    public final long createdAt;      // When this line was created

    public DirectLineTarget(String id, TargetSource source, String owner, int wpIndex,
                            double lat, double lon, String label, int color, long createdAt) {
        this.id = id;
        this.source = source != null ? source : TargetSource.CUSTOM;
        this.owner = owner;
        this.wpIndex = wpIndex;
        this.lat = lat;
        this.lon = lon;
        this.label = label;
        this.color = color;
        this.createdAt = createdAt;
    }

    /** Entries missing or malformed in the stored list come back as null rather than a default. */
    public static DirectLineTarget fromJson(org.json.JSONObject obj) {
        if (obj == null) {
            return null;
        }

        // Coordinates are required. Entries without them, or with non-numeric values, are dropped.
        double lat = obj.optDouble("lat", Double.NaN);
        double lon = obj.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }

        // An entry without a usable id is dropped, because the id keys rendered lines and
        // proximity state.
        String id = obj.optString("id", null);
        if (id == null || id.isEmpty()) {
            return null;
        }

        return new DirectLineTarget(
                id,
                TargetSource.fromName(obj.optString("source", null)),
                obj.has("owner") ? obj.optString("owner", null) : null,
                obj.optInt("wpIndex", -1),
                lat,
                lon,
                obj.has("label") ? obj.optString("label", null) : null,
                obj.optInt("color", 0xFFFF8800),
                obj.optLong("createdAt", 0L));
    }

    public int getColor() {
        return color;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getOwner() {
        return owner;
    }

    public TargetSource getSource() {
        return source;
    }

    public int getWpIndex() {
        return wpIndex;
    }

    /**
     * Targets are coords-only records, so recognising a spot again is coordinate proximity —
     * roughly 1 m at equator, generous enough to absorb float round-trips.
     */
    public boolean isNear(double otherLat, double otherLon) {
        // This is a box test on each axis, not a distance. The longitude span shrinks toward the
        // poles.
        return Math.abs(lat - otherLat) < 0.00001 && Math.abs(lon - otherLon) < 0.00001;
    }

    public void setColor(int newColor) {
        color = newColor;
    }

    /** Only the display label changes; the source record is not touched. */
    public void setLabel(String newLabel) {
        label = newLabel;
    }

    /** Updates only the display index; the target id stays untouched. */
    public void setWpIndex(int newIndex) {
        wpIndex = newIndex;
    }

    /**
     * owner and label are written only when non-null. fromJson reads them back as null when the
     * key is absent.
     */
    public org.json.JSONObject toJson() throws org.json.JSONException {
        org.json.JSONObject obj = new org.json.JSONObject();
        obj.put("id", id);
        obj.put("source", source.name());
        if (owner != null) {
            obj.put("owner", owner);
        }
        obj.put("wpIndex", wpIndex);
        obj.put("lat", lat);
        obj.put("lon", lon);
        if (label != null) {
            obj.put("label", label);
        }
        obj.put("color", color);
        obj.put("createdAt", createdAt);
        return obj;
    }

}
