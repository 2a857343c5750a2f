/*
 * Holds the eight settings for the community-ways overlay as an immutable value and normalises
 * each one in the constructor, so every instance stays within fixed ranges. Each with method
 * builds a copy through that same constructor, so a changed value is normalised again. toJson and
 * fromJson convert to and from a JSON object with short keys. fromJson returns DEFAULTS for blank
 * or unparseable text and uses the default value for any key that is absent. equals compares all
 * fields, and hashCode hashes the JSON text built from those same fields.
 */
package com.renvaren.dmdplayground.map.community;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full set of user-chosen settings for the community-ways overlay.
 *
 * <p>Immutable: every value is normalised in the constructor and the {@code with...} methods
 * return modified copies.</p>
 */
public final class CommunityWaysOptions
{
    /** What the line colour answers. */
    public static final String MODE_DIFFICULTY = "dif";
    public static final String MODE_SUITABILITY = "fit";
    public static final String MODE_RIDERS = "riders";
    public static final String MODE_SURFACE = "surface";

    /** Vehicle selector. {@link #VEH_ANY} means all vehicles. */
    public static final int VEH_ANY = 0xFFFFFFFF; // -1
    public static final int VEH_ENDURO = 0;
    public static final int VEH_ADVENTURE = 1;
    public static final int VEH_ATV = 2;
    public static final int VEH_SSV = 3;
    public static final int VEH_CAR = 4;
    public static final int VEH_VAN = 5;

    /** Surface selector. */
    public static final String SURF_ALL = "all";
    public static final String SURF_UNPAVED = "unpaved";
    public static final String SURF_PAVED = "paved";

    /** Difficulty ceilings, inclusive. {@code 3} is no ceiling. */
    public static final int DMAX_EASY = 1;
    public static final int DMAX_MEDIUM = 2;
    public static final int DMAX_ANY = 3;

    /**
     * These are the bounds the constructor clamps minRiders to; the lowest value means no rider
     * filter.
     */
    public static final int MIN_RIDERS = 3;
    public static final int MAX_RIDERS = 15;

    /**
     * The constructor replaces mode and surf with one of the constants above, so neither field is
     * ever null.
     */
    public final String mode;
    public final int veh;
    public final String surf;
    public final int dmax;
    public final int minRiders;
    public final boolean hideUnsuitable;
    public final boolean showUnrated;
    public final boolean onlyMissing;

    public CommunityWaysOptions(String mode, int veh, String surf, int dmax, int minRiders, boolean hideUnsuitable, boolean showUnrated, boolean onlyMissing)
    {
        // Any other mode, including null or an unknown string such as "xyz", falls back to
        // MODE_RIDERS. Calling equals on the constant keeps a null argument from throwing.
        this.mode = MODE_DIFFICULTY.equals(mode) || MODE_SUITABILITY.equals(mode) || MODE_SURFACE.equals(mode) ?
            mode :
            MODE_RIDERS;
        // Clamps to -1..5, so 9 becomes VEH_VAN and -7 becomes VEH_ANY.
        this.veh = clamp(veh, VEH_ANY, VEH_VAN);
        // A null or unknown surface becomes SURF_ALL.
        this.surf = SURF_UNPAVED.equals(surf) || SURF_PAVED.equals(surf) ? surf : SURF_ALL;
        // For example, 0 becomes DMAX_EASY and 7 becomes DMAX_ANY.
        this.dmax = clamp(dmax, DMAX_EASY, DMAX_ANY);
        // For example, 1 becomes 3 and 20 becomes 15.
        this.minRiders = clamp(minRiders, MIN_RIDERS, MAX_RIDERS);
        this.hideUnsuitable = hideUnsuitable;
        this.showUnrated = showUnrated;
        this.onlyMissing = onlyMissing;
    }

    // --- Modification ------------------------------------------------------

    public CommunityWaysOptions withMode(String m)
    {
        // The argument passes through the constructor's normalisation, so withMode(null) yields
        // MODE_RIDERS.
        return new CommunityWaysOptions(m, this.veh, this.surf, this.dmax, this.minRiders, this.hideUnsuitable, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withVehicle(int v)
    {
        return new CommunityWaysOptions(this.mode, v, this.surf, this.dmax, this.minRiders, this.hideUnsuitable, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withSurface(String s)
    {
        return new CommunityWaysOptions(this.mode, this.veh, s, this.dmax, this.minRiders, this.hideUnsuitable, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withDifficultyUpTo(int d)
    {
        return new CommunityWaysOptions(this.mode, this.veh, this.surf, d, this.minRiders, this.hideUnsuitable, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withMinRiders(int n)
    {
        return new CommunityWaysOptions(this.mode, this.veh, this.surf, this.dmax, n, this.hideUnsuitable, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withHideUnsuitable(boolean b)
    {
        return new CommunityWaysOptions(this.mode, this.veh, this.surf, this.dmax, this.minRiders, b, this.showUnrated, this.onlyMissing);
    }

    public CommunityWaysOptions withShowUnrated(boolean b)
    {
        return new CommunityWaysOptions(this.mode, this.veh, this.surf, this.dmax, this.minRiders, this.hideUnsuitable, b, this.onlyMissing);
    }

    public CommunityWaysOptions withOnlyMissing(boolean b)
    {
        return new CommunityWaysOptions(this.mode, this.veh, this.surf, this.dmax, this.minRiders, this.hideUnsuitable, this.showUnrated, b);
    }

    // --- Serialisation -----------------------------------------------------

    public String toJson()
    {
        try
        {
            // These keys must match the ones read in fromJson, or saved settings come back as
            // defaults.
            return
                new JSONObject()
                    .put("mode", this.mode)
                    .put("veh", this.veh)
                    .put("surf", this.surf)
                    .put("dmax", this.dmax)
                    .put("minr", this.minRiders)
                    .put("hideN", this.hideUnsuitable)
                    .put("showU", this.showUnrated)
                    .put("offOnly", this.onlyMissing)
                    .toString()
                ;
        }
        catch (JSONException e)
        {
            // If the library throws, the result is an empty object, which fromJson reads back as
            // all defaults.
            return "{}";
        }
    }

    public static CommunityWaysOptions fromJson(String json)
    {
        // Null, empty or whitespace-only text means nothing was stored.
        if (json == null || json.trim().isEmpty())
        {
            return DEFAULTS;
        }

        JSONObject o;
        try
        {
            o = new JSONObject(json);
        }
        catch (JSONException e)
        {
            // Malformed text gives the defaults instead of an exception.
            return DEFAULTS;
        }

        CommunityWaysOptions d = DEFAULTS;
        // Each opt call returns the default when its key is absent. Because the values still go
        // through the constructor, stored out-of-range values are corrected; for example,
        // "minr":40 loads as 15.
        return
            new CommunityWaysOptions(
                o.optString("mode", d.mode),
                o.optInt("veh", d.veh),
                o.optString("surf", d.surf),
                o.optInt("dmax", d.dmax),
                o.optInt("minr", d.minRiders),
                o.optBoolean("hideN", d.hideUnsuitable),
                o.optBoolean("showU", d.showUnrated),
                o.optBoolean("offOnly", d.onlyMissing)
            );
    }

    private static int clamp(int v, int lo, int hi)
    {
        // Applies the upper bound first, then the lower one. It expects lo <= hi.
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    public boolean equals(Object o)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof CommunityWaysOptions)) return false;
        CommunityWaysOptions x = (CommunityWaysOptions) o;
        // Both string fields are never null, so these equals calls cannot throw.
        return
                this.mode.equals(x.mode) &&
                this.veh == x.veh &&
                this.surf.equals(x.surf) &&
                this.dmax == x.dmax &&
                this.minRiders == x.minRiders &&
                this.hideUnsuitable == x.hideUnsuitable &&
                this.showUnrated == x.showUnrated &&
                this.onlyMissing == x.onlyMissing
            ;
    }

    @Override
    public int hashCode()
    {
        // Hashes text built from the same eight fields that equals compares, so instances that are
        // equal get the same hash.
        return toJson().hashCode();
    }

    /** Defaults, also used when stored JSON is missing or unreadable. */
    public static final CommunityWaysOptions DEFAULTS = new CommunityWaysOptions(MODE_RIDERS, VEH_ANY, SURF_ALL, DMAX_ANY, MIN_RIDERS, true, true, false);
}
