/*
 * Holds the map filter settings as an immutable value whose constructor normalises every input: an
 * unknown mode falls back to riders, an unknown surface to all, and the numbers are clamped into
 * range. As a result, instances built by fromJson and by the with* copiers only ever hold valid
 * values. fromJson reads the short keys and fills any missing one from DEFAULT, and toJson writes
 * the same keys, so its output reads back to an equal filter. equals compares all eight fields,
 * and hashCode hashes the JSON text of those same fields.
 */
package com.renvaren.dmdplayground.map.community;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable map-filter state, stored as JSON.
 *
 * mode selects the colour mapping:
 *   riders  rider count
 *   dif     difficulty of the selected vehicle, or the overall one
 *   fit     rating letter of the selected vehicle, or of all vehicle slots
 *   surface unpaved / off-map vs paved
 *
 * vehicle is a slot index 0..5 or -1 for any vehicle.
 *
 * maxDifficulty (1..3) is a ceiling, 3 lets everything through. minRating (3..15)
 * is the minimum rider count. hideUnrated hides ways the selected vehicle rated 'N'.
 * showUnrated keeps ways without any rating for the chosen scope. offroadOnly keeps
 * only off-map ways.
 */
public final class CommunityFilter {

    /**
     * Riders mode, any vehicle, all surfaces, and a ceiling of 3 and minimum of 3 (both the
     * settings that hide nothing), with hideN and showU on and offOnly off. fromJson also returns
     * this shared instance for null, blank or unparsable input.
     */
    public static final CommunityFilter DEFAULT =
            new CommunityFilter("riders", -1, "all", 3, 3, true, true, false);

    public final String mode;
    public final int vehicle;
    public final String surface;
    public final int maxDifficulty;
    public final int minRating;
    public final boolean hideUnrated;

    public final boolean showUnrated;
    public final boolean offroadOnly;

    public CommunityFilter(String mode, int vehicle, String surface, int maxDifficulty, int minRating,
                           boolean hideUnrated, boolean showUnrated, boolean offroadOnly) {
        // The literals call equals, so a null mode becomes "riders" instead of throwing; the
        // surface check below works the same way.
        this.mode = "dif".equals(mode) || "fit".equals(mode) || "surface".equals(mode) ? mode : "riders";
        // For example, 7 becomes 5 and -4 becomes -1, the value for any vehicle.
        this.vehicle = clamp(vehicle, -1, 5);
        this.surface = "unpaved".equals(surface) || "paved".equals(surface) ? surface : "all";
        this.maxDifficulty = clamp(maxDifficulty, 1, 3);
        // For example, 0 becomes 3 and 20 becomes 15.
        this.minRating = clamp(minRating, 3, 15);
        this.hideUnrated = hideUnrated;
        this.showUnrated = showUnrated;
        this.offroadOnly = offroadOnly;
    }

    /**
     * Expects min <= max; clamp(7, -1, 5) gives min(5, 7) = 5, then max(-1, 5) = 5.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static CommunityFilter fromJson(String json) {
        if (json == null || json.trim().isEmpty()) return DEFAULT;
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            return DEFAULT;
        }
        CommunityFilter d = DEFAULT;
        // A missing key takes the DEFAULT value, and an out-of-range value is clamped by the
        // constructor, so {"dmax":0} yields a ceiling of 1.
        return new CommunityFilter(
                o.optString("mode", d.mode),
                o.optInt("veh", d.vehicle),
                o.optString("surf", d.surface),
                o.optInt("dmax", d.maxDifficulty),
                o.optInt("minr", d.minRating),
                o.optBoolean("hideN", d.hideUnrated),
                o.optBoolean("showU", d.showUnrated),
                o.optBoolean("offOnly", d.offroadOnly));
    }

    /** Stable string form, also the base of {@link #hashCode()}. */
    public String toJson() {
        // Uses the same keys fromJson reads, so fromJson(toJson()) gives a filter equal to this
        // one.
        try {
            return new JSONObject()
                    .put("mode", mode)
                    .put("veh", vehicle)
                    .put("surf", surface)
                    .put("dmax", maxDifficulty)
                    .put("minr", minRating)
                    .put("hideN", hideUnrated)
                    .put("showU", showUnrated)
                    .put("offOnly", offroadOnly)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Each with* copy goes through the constructor, so the new value is normalised as well;
     * withMode("foo") yields riders mode.
     */
    public CommunityFilter withMode(String mode) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withVehicle(int vehicle) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withSurface(String surface) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withMaxDifficulty(int maxDifficulty) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withMinRating(int minRating) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withHideUnrated(boolean hideUnrated) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withShowUnrated(boolean showUnrated) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    public CommunityFilter withOffroadOnly(boolean offroadOnly) {
        return new CommunityFilter(mode, vehicle, surface, maxDifficulty, minRating, hideUnrated, showUnrated, offroadOnly);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals(null) returns false.
        if (!(o instanceof CommunityFilter)) return false;
        CommunityFilter f = (CommunityFilter) o;
        return mode.equals(f.mode) && vehicle == f.vehicle && surface.equals(f.surface)
                && maxDifficulty == f.maxDifficulty && minRating == f.minRating
                && hideUnrated == f.hideUnrated && showUnrated == f.showUnrated
                && offroadOnly == f.offroadOnly;
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }
}
