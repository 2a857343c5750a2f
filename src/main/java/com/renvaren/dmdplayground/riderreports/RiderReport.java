package com.renvaren.dmdplayground.riderreports;

import org.json.JSONObject;

/**
 * One rider-submitted report decoded from JSON. A report is either a plain hazard
 * (blocked/gate_locked/police/speed_camera/...) or carries a subtype value in one of
 * sub, pass, depth or level. The subtype is kept as raw strings split across four
 * fields, so values this build doesn't recognize are still carried through.
 */
public final class RiderReport {
    /**
     * Required: fromJson() returns null when this is empty.
     */
    public String id;
    public String type;
    public String sub;     // barrier-kind etc.: barrier, fallen_tree, ... (null if absent)
    public String pass;    // no | yes | hard (null if absent)
    public String depth;   // below_boot | above_boot | not_tried (null if absent)
    public String level;   // intermediate | bad | ... (null if absent)
    public double lat;
    public double lon;
    /** Heading in degrees, or -1 if missing. */
    public int heading = -1;
    public long createdAt;
    /** Observation time; defaults to createdAt. */
    public long observedAt;
    /** When a rider last confirmed this report; 0 if missing or null in the JSON. */
    public long lastConfirmedAt;
    public long expiresAt;
    /** Number of confirmations; see riderCount. */
    public int confirmCount;
    /** Number of riders that marked the report as gone. */
    public int goneCount;
    public int riderCount = 1;
    public String conf = "unconfirmed";   // confirmation state
    public String veh = "";               // vehicle type, empty if missing
    public String highway = "";           // road class from the optional `road` JSON object
    public String roadName = "";
    public String ref = "";
    public String smoothness = "";
    public String tracktype = "";
    public String src = "bike";           // report source tag
    public String status;                 // report status; null if missing

    /** Decode one report object; returns null on missing or invalid required fields rather than throwing. */
    public static RiderReport fromJson(JSONObject o) {
        if (o == null) return null;
        RiderReport r = new RiderReport();
        r.id = o.optString("id", "");
        r.type = o.optString("type", "");
        // id and type are checked before anything else is parsed. A report whose type is not in
        // ReportTypes' lists is dropped entirely, not kept with an unknown label.
        if (r.id.isEmpty() || !ReportTypes.isKnownType(r.type)) return null;
        r.sub = optNonEmptyString(o, "sub");
        r.pass = optNonEmptyString(o, "pass");
        r.depth = optNonEmptyString(o, "depth");
        r.level = optNonEmptyString(o, "level");

        // NaN marks a missing coordinate. A default of 0 would be accepted as a real position.
        r.lat = o.optDouble("lat", Double.NaN);
        r.lon = o.optDouble("lon", Double.NaN);
        if (Double.isNaN(r.lat) || Double.isNaN(r.lon)) return null;

        // An explicit JSON null heading is mapped to -1, the same value used when the key is
        // absent.
        r.heading = o.isNull("heading") ? -1 : o.optInt("heading", -1);
        r.createdAt = o.optLong("created", 0);
        // If both keys are missing, observedAt falls back to createdAt, which is itself 0.
        r.observedAt = o.optLong("observed", r.createdAt);
        r.lastConfirmedAt = o.isNull("last_confirmed") ? 0 : o.optLong("last_confirmed", 0);
        r.expiresAt = o.optLong("expires", 0);
        r.confirmCount = o.optInt("confirms", 0);
        // Without "riders", the count is the confirmations plus the reporter, with negative
        // confirms treated as 0. For example, confirms 3 gives 4. The result is never below 1, so
        // "riders": 0 still yields 1.
        r.riderCount = Math.max(1, o.optInt("riders", Math.max(0, r.confirmCount) + 1));
        r.goneCount = o.optInt("gone", 0);
        r.conf = o.optString("conf", "unconfirmed");
        r.veh = o.optString("veh", "");
        JSONObject road = o.optJSONObject("road");
        if (road != null) {
            r.highway = road.optString("highway", "");
            r.roadName = road.optString("name", "");
            r.ref = road.optString("ref", "");
            r.smoothness = road.optString("smoothness", "");
            r.tracktype = road.optString("tracktype", "");
        }
        r.src = o.optString("src", "bike");
        r.status = optNonEmptyString(o, "status");
        return r;
    }

    /** Coerces JSON null / empty string to Java null — org.json's optString otherwise returns "null" for JSONObject.NULL. */
    public static String optNonEmptyString(JSONObject o, String key) {
        // Checking has/isNull first keeps an absent key and a JSON null both as Java null.
        if (!o.has(key) || o.isNull(key)) return null;
        String v = o.optString(key, "");
        return v.isEmpty() ? null : v;
    }

    /** Which of the four sub-type fields is present, or null if this is a plain hazard. */
    public String getKind() {
        // When several subtype fields are set, the first of sub, pass, depth, level wins.
        // getValue() must keep the same order so kind and value stay paired.
        if (sub != null) return "sub";
        if (pass != null) return "pass";
        if (depth != null) return "depth";
        if (level != null) return "level";
        return null;
    }

    /** The first non-null sub-type value (pairs with getKind()), or null for a plain hazard. */
    public String getValue() {
        if (sub != null) return sub;
        if (pass != null) return pass;
        if (depth != null) return depth;
        return level;
    }

    /** True if this is an active, non-expired report as of {@code nowMillis}. */
    public boolean isActiveAt(long nowMillis) {
        // A null status counts as active. A missing expiry (0) makes the report inactive for any
        // positive time.
        return expiresAt > nowMillis && (status == null || "active".equals(status));
    }
}
