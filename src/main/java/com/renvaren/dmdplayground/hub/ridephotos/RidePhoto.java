package com.renvaren.dmdplayground.hub.ridephotos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ride photo waiting on the phone: its id, the time it was taken and, when a usable fix was
 * around, where. Stored as an entry of {@code queue.json} next to its image file.
 */
public final class RidePhoto {

    /** Client-generated UUID; names the file on disk. */
    public final String id;

    /** When the photo was taken, ms since the epoch. */
    public final long takenAt;

    /** Position at capture, both NaN when there was none or it was out of range. */
    public final double lat;
    public final double lon;

    /** Failed upload attempts, persisted in the queue file. */
    public int attempts;

    /** Last failure message. */
    public String lastError;

    public RidePhoto(String id, long takenAt, double lat, double lon) {
        this.id = id;
        this.takenAt = takenAt;
        // Both coordinates become NaN if either is NaN or out of range, so a half-valid pair is
        // never kept. For example, lat 91 with lon 10 gives no location at all.
        boolean locationOk = !Double.isNaN(lat) && !Double.isNaN(lon)
                && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
        this.lat = locationOk ? lat : Double.NaN;
        this.lon = locationOk ? lon : Double.NaN;
    }

    public boolean hasLocation() {
        return !Double.isNaN(lat) && !Double.isNaN(lon);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("taken_at", takenAt);
        // Without a location the keys are left out, and fromJson reads a missing key back as NaN.
        if (hasLocation()) {
            o.put("lat", lat);
            o.put("lon", lon);
        }
        o.put("attempts", attempts);
        if (lastError != null) o.put("last_error", lastError);
        return o;
    }

    public static RidePhoto fromJson(JSONObject o) {
        if (o == null) return null;
        String id = o.optString("id", "");
        long takenAt = o.optLong("taken_at", 0L);
        // The id also names the image file, so an id failing isValidId, or a missing or zero time,
        // drops the whole entry.
        if (!isValidId(id) || takenAt <= 0) return null; // unusable entry
        double lat = o.has("lat") ? o.optDouble("lat", Double.NaN) : Double.NaN;
        double lon = o.has("lon") ? o.optDouble("lon", Double.NaN) : Double.NaN;
        RidePhoto p = new RidePhoto(id, takenAt, lat, lon);
        // A negative stored count reads back as 0.
        p.attempts = Math.max(0, o.optInt("attempts", 0));
        String err = o.optString("last_error", "");
        // An empty message reads back as null, matching toJson, which writes no key for null.
        p.lastError = err.isEmpty() ? null : err;
        return p;
    }

    /** Letters, digits and dashes only, at most 64 characters. */
    public static boolean isValidId(String id) {
        return id != null && !id.isEmpty() && id.length() <= 64 && id.matches("[A-Za-z0-9-]+");
    }

    /**
     * Default filename for the photo ("Photo yyyy-MM-dd HH.mm.ss.jpg") in the default time zone.
     */
    public String defaultFileName() {
        return fileName(TimeZone.getDefault());
    }

    public String fileName(TimeZone zone) {
        // The formatter is built per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the digits and separators fixed.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        fmt.setTimeZone(zone);
        return "Photo " + fmt.format(new Date(takenAt)) + ".jpg";
    }
}
