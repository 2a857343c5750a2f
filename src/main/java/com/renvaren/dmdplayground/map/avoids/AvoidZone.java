package com.renvaren.dmdplayground.map.avoids;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * One personal avoid/block zone. Three shapes share one model: a closed ring
 * (area), a point + radius (circle) or an open polyline (road). Coordinates are
 * held internally as two parallel lat/lng arrays; areas keep their ring
 * *without* the closing repeat (the GeoJSON ring adds it back), circles and
 * roads keep their points in order.
 *
 * <p>Immutable value object: mutations (dirty flag, deletion, timestamps)
 * return copies. The JSON form uses GeoJSON-order [lng, lat] pairs; the
 * on-device store file keeps the same format plus the local flags.
 */
public final class AvoidZone {
    public static final String KIND_AREA = "area";
    public static final String KIND_CIRCLE = "circle";
    public static final String KIND_ROAD = "road";
    public static final String MODE_AVOID = "avoid";
    public static final String MODE_BLOCK = "block";
    public static final int MAX_AVOIDS = 200;
    public static final int MIN_RADIUS_M = 10;
    public static final int MAX_RADIUS_M = 50_000;

    @NonNull public final String id;
    @NonNull public final String kind;
    @NonNull public final String name;
    /** Area ring (open) or point/polyline vertices; latitudes. */
    @NonNull public final double[] lats;
    @NonNull public final double[] lngs;
    /** Circle only; 0 for other kinds. */
    public final int radiusM;
    @NonNull public final String mode;
    public final boolean enabled;
    /** 0 = never expires; epoch ms otherwise. */
    public final long until;
    public final long updatedAt;
    /** Tombstone — kept locally until the deletion is acknowledged. */
    public final boolean deleted;
    /** Local change not yet synced. */
    public final boolean dirty;

    /**
     * Copies made by the with/mark methods pass on the same coordinate arrays, so the arrays must
     * never be written after construction.
     */
    public AvoidZone(@NonNull String id, @NonNull String kind, @NonNull String name,
                     @NonNull double[] lats, @NonNull double[] lngs, int radiusM,
                     @NonNull String mode, boolean enabled, long until, long updatedAt,
                     boolean deleted, boolean dirty) {
        this.id = id;
        this.kind = kind;
        this.name = name != null ? name : "";
        this.lats = lats;
        this.lngs = lngs;
        this.radiusM = radiusM;
        // Roads only avoid; unknown modes degrade to avoid rather than to block.
        this.mode = KIND_ROAD.equals(kind) ? MODE_AVOID
                : (MODE_BLOCK.equals(mode) ? MODE_BLOCK : MODE_AVOID);
        this.enabled = enabled;
        this.until = until;
        this.updatedAt = updatedAt;
        this.deleted = deleted;
        this.dirty = dirty;
    }

    /** Areas display and compute as a closed ring (drop an accidental closing repeat). */
    public static AvoidZone createArea(@NonNull String name, @NonNull double[] lats,
                                       @NonNull double[] lngs, @NonNull String mode) {
        int n = lats.length;
        // A ring needs at least 3 corners after the repeat is dropped: a closed 4-point triangle
        // becomes 3 points, while a closed 3-point input stays 3 points.
        if (n > 3 && lats[0] == lats[n - 1] && lngs[0] == lngs[n - 1]) n--;
        if (n < 3) {
            android.util.Log.w("AvoidZone", "an area needs 3 corners");
            return null;
        }
        return new AvoidZone(newId(), KIND_AREA, name,
                copyPrefix(lats, n), copyPrefix(lngs, n), 0, mode, true, 0, 0, false, false);
    }

    public static AvoidZone createCircle(@NonNull String name, double lat, double lng,
                                         int radiusM, @NonNull String mode) {
        // Clamped to 10..50000 m, e.g. 5 becomes 10 and 80000 becomes 50000.
        int radius = Math.max(MIN_RADIUS_M, Math.min(MAX_RADIUS_M, radiusM));
        return new AvoidZone(newId(), KIND_CIRCLE, name,
                new double[]{lat}, new double[]{lng}, radius, mode, true, 0, 0, false, false);
    }

    public static double[] copyPrefix(double[] source, int length) {
        double[] result = new double[length];
        System.arraycopy(source, 0, result, 0, length);
        return result;
    }

    /** Reads a stored item: the JSON form plus the local deleted/dirty flags. */
    public static AvoidZone fromStored(JSONObject json) {
        AvoidZone parsed = fromJson(json);
        if (parsed == null) return null;
        // Rebuilt only to carry the local deleted/dirty flags, which the JSON form always leaves
        // false.
        return new AvoidZone(parsed.id, parsed.kind, parsed.name, parsed.lats, parsed.lngs,
                parsed.radiusM, parsed.mode, parsed.enabled, parsed.until, parsed.updatedAt,
                json.optBoolean("deleted", false), json.optBoolean("dirty", false));
    }

    /** Parses the GeoJSON-based form; returns null for missing ids, unknown kinds or bad geometry. */
    public static AvoidZone fromJson(JSONObject json) {
        if (json == null) return null;
        String id = json.optString("id", "");
        String kind = json.optString("kind", "");
        JSONObject geometry = json.optJSONObject("geometry");
        if (id.isEmpty() || geometry == null) return null;
        double[][] coords;
        try {
            if (KIND_AREA.equals(kind)) {
                JSONArray rings = geometry.optJSONArray("coordinates");
                coords = rings == null ? null : parseCoordinates(rings.optJSONArray(0));
                if (coords != null) {
                    double[] ringLats = coords[0];
                    int n = ringLats.length;
                    // Drop the closing repeat of the GeoJSON ring.
                    if (n > 3 && ringLats[0] == ringLats[n - 1] && coords[1][0] == coords[1][n - 1]) {
                        coords = new double[][]{copyPrefix(ringLats, n - 1), copyPrefix(coords[1], n - 1)};
                    }
                    if (coords[0].length < 3) coords = null;
                }
            } else if (KIND_CIRCLE.equals(kind)) {
                JSONArray point = geometry.optJSONArray("coordinates");
                if (point != null && point.length() >= 2) {
                    // GeoJSON points are [lng, lat], so index 1 is the latitude.
                    coords = new double[][]{{point.getDouble(1)}, {point.getDouble(0)}};
                } else {
                    coords = null;
                }
            } else {
                if (!KIND_ROAD.equals(kind)) return null;
                coords = parseCoordinates(geometry.optJSONArray("coordinates"));
                if (coords != null && coords[0].length < 2) coords = null;
            }
            // Any JSONException from a non-numeric coordinate also ends in null, so callers only
            // ever see a zone or null.
            if (coords == null) return null;
        } catch (JSONException e) {
            return null;
        }
        // A circle without radius_m falls back to 50 m; the value is not clamped here.
        int radius = KIND_CIRCLE.equals(kind) ? json.optInt("radius_m", 50) : 0;
        return new AvoidZone(id, kind, json.optString("name", ""), coords[0], coords[1], radius,
                json.optString("mode", MODE_AVOID), json.optBoolean("enabled", true),
                json.isNull("until") ? 0L : json.optLong("until", 0L),
                json.optLong("updated_at", 0L), false, false);
    }

    public static String newId() {
        // "av_" plus the 32 hex digits of a random UUID with its dashes removed.
        return "av_" + UUID.randomUUID().toString().replace("-", "");
    }

    /** Splits [lng, lat] pairs into {lats, lngs}; null on short pairs or NaN values. */
    public static double[][] parseCoordinates(JSONArray array) throws JSONException {
        if (array == null) return null;
        // Arrays are sized from the JSON length, so an empty array yields two empty arrays rather
        // than null; callers check the minimum point count.
        double[] lats = new double[array.length()];
        double[] lngs = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = array.optJSONArray(i);
            if (pair == null || pair.length() < 2) return null;
            lngs[i] = pair.getDouble(0);
            lats[i] = pair.getDouble(1);
            // getDouble throws on non-numeric entries; NaN is rejected here so it never reaches
            // the geometry.
            if (Double.isNaN(lats[i]) || Double.isNaN(lngs[i])) return null;
        }
        return new double[][]{lats, lngs};
    }

    public static AvoidZone createRoad(@NonNull String name, @NonNull double[] lats,
                                       @NonNull double[] lngs) {
        if (lats.length < 2) {
            android.util.Log.w("AvoidZone", "a road needs 2 points");
            return null;
        }
        return new AvoidZone(newId(), KIND_ROAD, name,
                lats.clone(), lngs.clone(), 0, MODE_AVOID, true, 0, 0, false, false);
    }

    public boolean isBlock() { return MODE_BLOCK.equals(mode); }

    /** Whether the zone is in force at {@code nowMs} (tombstoned/disabled/expired → no). */
    public boolean isExpired(long nowMs) {
        return !deleted && enabled && (until <= 0 || until > nowMs);
    }

    /** The points as GeoJSON-order [lng, lat] pairs. */
    public final JSONArray toCoordinates() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < lats.length; i++) {
            array.put(new JSONArray().put(lngs[i]).put(lats[i]));
        }
        return array;
    }

    public AvoidZone markDeleted(long newUpdatedAt) {
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, mode, enabled, until,
                newUpdatedAt, true, true);
    }

    public AvoidZone cleanCopy() {
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, mode, enabled, until,
                updatedAt, deleted, false);
    }

    /** The stored form: the JSON form plus the local flags when set. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = toWireJson();
        if (deleted) json.put("deleted", true);
        if (dirty) json.put("dirty", true);
        return json;
    }

    public JSONObject toWireJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("kind", kind);
            json.put("name", name);
            JSONObject geometry = new JSONObject();
            if (KIND_AREA.equals(kind)) {
                JSONArray ring = toCoordinates();
                // GeoJSON rings repeat the first point at the end.
                ring.put(new JSONArray().put(lngs[0]).put(lats[0]));
                geometry.put("type", "Polygon").put("coordinates", new JSONArray().put(ring));
            } else if (KIND_CIRCLE.equals(kind)) {
                geometry.put("type", "Point").put("coordinates", new JSONArray().put(lngs[0]).put(lats[0]));
                json.put("radius_m", radiusM);
            } else {
                geometry.put("type", "LineString").put("coordinates", toCoordinates());
            }
            json.put("geometry", geometry);
            json.put("mode", mode);
            json.put("enabled", enabled);
            json.put("until", until > 0L ? Long.valueOf(until) : JSONObject.NULL);
            json.put("updated_at", updatedAt);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public AvoidZone withEnabled(boolean value) {
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, mode, value, until,
                updatedAt, deleted, dirty);
    }

    public AvoidZone withMode(@NonNull String value) {
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, value, enabled, until,
                updatedAt, deleted, dirty);
    }

    public AvoidZone withUntil(long value) {
        // Negative values become 0, so, for example, -5 means never expires rather than already
        // expired.
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, mode, enabled, Math.max(0, value),
                updatedAt, deleted, dirty);
    }

    public AvoidZone withName(@NonNull String value) {
        return new AvoidZone(id, kind, name.equals(value) ? name : value, lats, lngs, radiusM,
                mode, enabled, until, updatedAt, deleted, dirty);
    }

    public AvoidZone withRadius(int value) {
        return new AvoidZone(id, kind, name, lats, lngs, Math.max(MIN_RADIUS_M, Math.min(MAX_RADIUS_M, value)),
                mode, enabled, until, updatedAt, deleted, dirty);
    }

    public AvoidZone withUpdatedAt(long value) {
        // Also clears the tombstone and marks the zone dirty, so re-adding over a deleted id
        // revives it for the next sync.
        return new AvoidZone(id, kind, name, lats, lngs, radiusM, mode, enabled, until, value,
                false, true);
    }

}
