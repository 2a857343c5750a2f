package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticky "the hosted Shares site refused this file" flag for uploads.
 *
 * A flag is stored per scope and track uid, together with the version of the
 * file that was refused, so a refused item is not re-uploaded until the file
 * actually changes (a new version no longer matches the stored one).
 *
 * Stored in SharedPreferences; one shared instance per process.
 */
public final class HubUploadRefusals {

    private static final String PREFS_NAME = "dmd_hub_upload_refusals";

    /** One track/folder upload. */
    public static final String UPLOAD = "upload";
    /** A management move/reorder. */
    public static final String MOVE = "move";
    /** A management replace-content. */
    public static final String REPLACE = "replace";

    /** The file cannot fit the host limit. */
    public static final String REASON_TOO_LARGE = "too_large";
    /** A refusal whose reason we could not classify. */
    public static final String REASON_REFUSED = "refused";

    /** HTTP status that is always classified as too large. */
    public static final int STATUS_TOO_LARGE_LOCAL = 413;

    /**
     * Refusal classifier: too large when the size is over the hub limit, the
     * status is 413, or the error message says "too large"; otherwise refused.
     */
    public static String reasonFor(int http, String error, long totalBytes) {
        // The size check runs first, so an oversize file is classed too large whatever status or
        // message the host returned.
        if (HubLimits.isGpxTooLarge(totalBytes) || http == STATUS_TOO_LARGE_LOCAL) {
            return REASON_TOO_LARGE;
        }
        // Lowercasing with Locale.ROOT keeps the match the same on every device locale.
        if (error != null && error.toLowerCase(Locale.ROOT).contains("too large")) {
            return REASON_TOO_LARGE;
        }
        return REASON_REFUSED;
    }

    /**
     * Example: 2 tracks, 0 routes, 5 waypoints, 1200 points and a null name give "T2R0W5P1200N0".
     * An edit that keeps every count and the name's hash the same keeps the version, so the flag
     * still applies.
     */
    public static String versionKey(int trackCount, int routeCount,
                                    int waypointCount, long totalPoints, String name) {
        return "T" + trackCount + "R" + routeCount + "W" + waypointCount
                + "P" + totalPoints + "N" + (name != null ? name.hashCode() : 0);
    }

    /**
     * The file's current refusal-version: track, route and waypoint counts,
     * total points and the name's hash. Empty for a null file.
     */
    public static String versionOf(GpxFile gpx) {
        // A null file gives "", which matches a flag recorded with a null version because both are
        // stored as "".
        if (gpx == null) return "";
        int waypoints = gpx.getWaypoints() != null ? gpx.getWaypoints().size() : 0;
        return versionKey(gpx.getTrackCount(), gpx.getRouteCount(), waypoints,
                gpx.countPoints(), gpx.getName());
    }

    /** Storage seam for the flags. */
    public interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    public static final class Refusal {
        public final String version;
        public final String reason;
        public final int    httpCode;
        public final long   bytes;
        public final long   at;

        Refusal(String version, String reason, int httpCode, long bytes, long at) {
            this.version  = version != null ? version : "";
            this.reason   = reason != null ? reason : REASON_REFUSED;
            this.httpCode = httpCode;
            this.bytes    = bytes;
            this.at       = at;
        }

        public boolean isTooLarge() { return REASON_TOO_LARGE.equals(reason); }
    }

    private final Store store;

    public HubUploadRefusals(Store store) {
        this.store = store;
    }

    /**
     * Volatile is needed so the unlocked fast path in get never sees a half-built instance.
     */
    private static volatile HubUploadRefusals shared;

    public static HubUploadRefusals get(Context ctx) {
        HubUploadRefusals s = shared;
        if (s != null) return s;
        synchronized (HubUploadRefusals.class) {
            if (shared == null) {
                // The application context is used so the process-wide instance does not hold on to
                // an Activity.
                final SharedPreferences prefs = ctx.getApplicationContext()
                        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                shared = new HubUploadRefusals(new Store() {
                    @Override public String get(String key) { return prefs.getString(key, null); }
                    @Override public void put(String key, String value) {
                        // apply() writes to disk asynchronously, but the in-memory prefs are
                        // updated at once, so a following get sees the value.
                        prefs.edit().putString(key, value).apply();
                    }
                    @Override public void remove(String key) { prefs.edit().remove(key).apply(); }
                });
            }
            return shared;
        }
    }

    private static String key(String scope, String trackUid) {
        return scope + ":" + trackUid;
    }

    /**
     * record calls this while holding the same monitor; Java monitors are re-entrant, so that does
     * not deadlock.
     */
    public synchronized Refusal find(String scope, String trackUid) {
        if (scope == null || trackUid == null) return null;
        String raw = store.get(key(scope, trackUid));
        if (raw == null || raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            // Missing fields fall back to defaults, so a blob with only some fields still yields a
            // flag.
            return new Refusal(o.optString("v", ""), o.optString("r", REASON_REFUSED),
                    o.optInt("c", 0), o.optLong("b", 0), o.optLong("t", 0));
        } catch (JSONException corrupt) {
            return null;   // a bad blob must not wedge the gate
        }
    }

    /** The version-matched flag the gate acts on; null when absent or stale. */
    public Refusal findVersion(String scope, String trackUid, String version) {
        Refusal flag = find(scope, trackUid);
        // A stale flag is ignored but stays stored; the next record for this uid overwrites it.
        if (flag == null || version == null || !flag.version.equals(version)) return null;
        return flag;
    }

    public boolean isRefused(String scope, String trackUid, String version) {
        return findVersion(scope, trackUid, version) != null;
    }

    /** Convenience for single-file call sites. */
    public Refusal refusalFor(String scope, GpxFile gpx) {
        if (gpx == null) return null;
        return findVersion(scope, gpx.getId(), versionOf(gpx));
    }

    /**
     * Mark {@code trackUid} refused at this {@code version}. Returns true
     * only when no flag existed or the stored version differs; a re-refusal
     * of the same version returns false. Returns false when nothing could be
     * stored.
     */
    public synchronized boolean record(String scope, String trackUid, String version,
                                       String reason, int httpCode, long bytes, long at) {
        if (scope == null || trackUid == null) return false;
        Refusal prev = find(scope, trackUid);
        // This is computed before the overwrite. A same-version re-refusal still replaces reason,
        // code, bytes and time, but returns false.
        boolean escalation = prev == null
                || !prev.version.equals(version != null ? version : "");
        try {
            JSONObject o = new JSONObject();
            o.put("v", version != null ? version : "");
            o.put("r", reason != null ? reason : REASON_REFUSED);
            o.put("c", httpCode);
            o.put("b", bytes);
            o.put("t", at);
            store.put(key(scope, trackUid), o.toString());
        } catch (JSONException ignored) {
            return false;
        }
        return escalation;
    }

    /** Drop a flag. */
    public synchronized void clear(String scope, String trackUid) {
        if (scope == null || trackUid == null) return;
        // Removing only when present avoids committing an editor for nothing.
        if (store.get(key(scope, trackUid)) != null) {
            store.remove(key(scope, trackUid));
        }
    }

    /**
     * HTTP statuses treated as a definitive refusal: any 4xx except
     * 401, 408 and 429, which may succeed on a later retry.
     */
    public static boolean isFinalStatus(int http) {
        // Examples: 404 and 413 are final, 429 is retried, and no 5xx is ever final.
        return http >= 400 && http <= 499
                && http != 401 && http != 408 && http != 429;
    }
}
