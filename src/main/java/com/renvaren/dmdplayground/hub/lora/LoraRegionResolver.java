package com.renvaren.dmdplayground.hub.lora;

import android.location.Location;

/**
 * Picks the LoRa region from the phone's position using coarse latitude/longitude
 * boxes, and builds the radio config (channel and description) for it.
 */
public class LoraRegionResolver {

    // Bounding boxes: { name, minLat, maxLat, minLon, maxLon }.
    // Checked in order; the first box containing a point wins, so where boxes
    // overlap the earlier one takes precedence.
    public static final RegionBounds[] regions = new RegionBounds[] {
            new RegionBounds("KR920", 33.0, 39.0, 124.0, 132.0),
            new RegionBounds("AS923_JP", 24.0, 46.0, 122.0, 154.0),
            new RegionBounds("IN865", 6.0, 36.0, 68.0, 98.0),
            new RegionBounds("AU915", -48.0, -10.0, 110.0, 180.0),
            new RegionBounds("BR915", -34.0, 6.0, -74.0, -34.0),
            new RegionBounds("US915", 24.0, 72.0, -170.0, -50.0),
            new RegionBounds("RU864", 41.0, 82.0, 40.0, 180.0),
            new RegionBounds("EU868", 35.0, 72.0, -25.0, 45.0),
    };

    // Minimum movement before the region is re-evaluated.
    private static final float REGION_RECHECK_DISTANCE_M = 50000f;

    /**
     * Only advanced when a re-check runs, so throttled fixes add up: the 50 km is measured from
     * the last checked fix.
     */
    public Location lastLocation = null;
    /**
     * May hold "DEFAULT" or a restored name not in the table. buildConfig turns both into the
     * EU868 config.
     */
    public String region = null;
    public String regionHint = null;

    public static RegionBounds findRegion(String name) {
        if (name == null) return null;
        for (RegionBounds entry : regions) {
            if (entry.name.equals(name)) return entry;
        }
        return null;
    }

    public static double latDegreesToKm(double deg) {
        // About 111.32 km per degree of latitude, at any latitude.
        return deg * 111.32;
    }

    public static double lonDegreesToKm(double deg, double atLat) {
        // Shrinks with latitude: at 60° one degree of longitude is about 55.66 km.
        return deg * 111.32 * Math.cos(Math.toRadians(atLat));
    }

    /**
     * Approximate distance in km from a point inside a region box to the box's
     * nearest edge; 0 when the point is outside the box.
     */
    public static double distanceToRegionKm(double lat, double lon, RegionBounds region) {
        // resolveRegion only calls this with the box that contains the point, so the result there
        // is positive or zero at an edge.
        if (!region.contains(lat, lon)) return 0.0;
        double north = region.maxLat - lat;
        double south = lat - region.minLat;
        double west = lon - region.minLon;
        double east = region.maxLon - lon;
        // Example: lat 38.0 in KR920 (maxLat 39) is 111.32 km from the north edge, unless an east
        // or west edge is nearer.
        return Math.min(latDegreesToKm(Math.min(south, north)),
                lonDegreesToKm(Math.min(west, east), lat));
    }

    /**
     * The first known box that contains this coordinate, or "DEFAULT" when none does.
     */
    public static String regionFor(double lat, double lon) {
        for (RegionBounds entry : regions) {
            if (entry.contains(lat, lon)) return entry.name;
        }
        return "DEFAULT";
    }

    /**
     * Region for a coordinate with 30 km of hysteresis: the prior region is kept when
     * the point lies less than 30 km outside the prior box, or less than 30 km inside
     * the edge of the newly picked box. Otherwise the strict pick wins.
     */
    public static String resolveRegion(double lat, double lon, String prior) {
        String pick = regionFor(lat, lon);
        // With no prior region, the strict pick is taken as it is.
        if (prior == null || pick.equals(prior)) return pick;
        RegionBounds priorBox = findRegion(prior);
        // Points inside the prior box measure 0, so they always keep it. Example: prior US915,
        // point at 23.8, -100 lies 0.2° south of the box, about 22 km, so US915 is kept although
        // the strict pick is DEFAULT.
        boolean deepInPrior = priorBox != null && distanceToBoxKm(lat, lon, priorBox) < 30.0;
        if (deepInPrior) return prior;
        RegionBounds pickBox = findRegion(pick);
        // Keeps the prior even when the point is far from the prior box. A DEFAULT pick has no box
        // and skips this check.
        if (pickBox != null && distanceToRegionKm(lat, lon, pickBox) < 30.0) return prior;
        return pick;
    }

    /** Distance [km, approximate] from a point to a box's edge, 0 when inside. */
    public static double distanceToBoxKm(double lat, double lon, RegionBounds box) {
        double dLat = 0.0;
        if (lat < box.minLat) dLat = box.minLat - lat;
        else if (lat > box.maxLat) dLat = lat - box.maxLat;
        double dLon = 0.0;
        if (lon < box.minLon) dLon = box.minLon - lon;
        else if (lon > box.maxLon) dLon = lon - box.maxLon;
        // Takes the larger of the two offsets, not a straight-line distance. Longitude is scaled
        // at the point's own latitude.
        return Math.max(latDegreesToKm(dLat), lonDegreesToKm(dLon, lat));
    }

    /**
     * Picks a channel within the region's range from the seed's hash, so different
     * seeds spread across the band and the same seed always gets the same channel.
     */
    public static int pickChannel(String region, String seedMac) {
        // region must be non-null, since a switch on a null String throws NullPointerException.
        int min;
        int max;
        switch (region) {
            case "KR920":
            case "AS923_JP":
                min = 68; max = 73;
                break;
            case "US915":
            case "AU915":
            case "BR915":
                min = 53; max = 77;
                break;
            case "IN865":
                min = 15; max = 18;
                break;
            default:
                min = 14; max = 22;
                break;
        }
        // Masking the sign bit keeps the remainder non-negative. Example: US915 spans 25 channels,
        // so a hash of 100 gives 53 + 0 = 53.
        return min + ((seedMac.hashCode() & 0x7FFFFFFF) % (max - min + 1));
    }

    public static RegionConfig buildConfig(String region, String seedMac) {
        int channel;
        // Each fixed channel below lies inside the range pickChannel uses for that region.
        if (seedMac != null && !seedMac.isEmpty()) {
            channel = pickChannel(region, seedMac);
        } else {
            // Fixed per-region channel when there is no seed.
            switch (region) {
                case "KR920":
                case "AS923_JP":
                    channel = 70;
                    break;
                case "US915":
                case "AU915":
                case "BR915":
                    channel = 65;
                    break;
                case "IN865":
                    channel = 15;
                    break;
                default:
                    channel = 18;
                    break;
            }
        }
        switch (region) {
            case "US915":
                return new RegionConfig("US915", channel, 0, false, "US/Canada 915MHz");
            case "KR920":
                return new RegionConfig("KR920", channel, 0, false, "Korea 920MHz");
            case "AS923_JP":
                return new RegionConfig("AS923_JP", channel, 0, false, "Japan 920MHz");
            case "IN865":
                return new RegionConfig("IN865", channel, 0, false, "India 865MHz");
            case "AU915":
                return new RegionConfig("AU915", channel, 0, false, "Australia 915MHz");
            case "BR915":
                return new RegionConfig("BR915", channel, 0, false, "Brazil 915MHz");
            case "RU864":
                return new RegionConfig("RU864", channel, 0, false, "Russia 868MHz");
            // Any other name, including DEFAULT, gets the EU868 config and name.
            default:
                return new RegionConfig("EU868", channel, 0, false, "EU 868MHz");
        }
    }

    /**
     * Feed a location fix. Returns a new RegionConfig to apply when distance-based
     * re-check is due and the region changed; otherwise null (no change). A non-null
     * hintRegion that differs from the last one forces a new config even when the
     * region is unchanged; it also seeds the channel choice.
     */
    public RegionConfig update(Location location, String hintRegion) {
        if (location == null) return null;
        // A null hint never forces. It still replaces the stored hint when the region changes.
        boolean forceThis = hintRegion != null && !hintRegion.equals(regionHint);
        // With no earlier fix, the first location is always checked.
        if (!forceThis && lastLocation != null
                && location.distanceTo(lastLocation) < REGION_RECHECK_DISTANCE_M) {
            return null;
        }
        String nextRegion = resolveRegion(location.getLatitude(), location.getLongitude(), region);
        if (!nextRegion.equals(region) || forceThis) {
            region = nextRegion;
            lastLocation = location;
            regionHint = hintRegion;
            return buildConfig(region, hintRegion);
        }
        // Same region: move the reference point but keep the old hint.
        lastLocation = location;
        return null;
    }

    /**
     * Returns the current resolved region config regardless of whether it changed,
     * or null when no region is known yet.
     */
    public RegionConfig getConfig() {
        if (region == null) return null;
        return buildConfig(region, regionHint);
    }

    /**
     * Immediately re-resolve the region for the given location, bypassing the
     * distance throttle.
     */
    public RegionConfig forceUpdate(Location location, String hintRegion) {
        if (location == null) return null;
        // Hysteresis still applies against the current region. Only the distance throttle is
        // skipped, and a config is returned even when nothing changed.
        region = resolveRegion(location.getLatitude(), location.getLongitude(), region);
        lastLocation = location;
        regionHint = hintRegion;
        return buildConfig(region, hintRegion);
    }

    public String getRegion() { return region; }

    /** Sets a saved region when none is known yet, without waiting for a location fix. */
    public void restore(String savedRegion, String savedHint) {
        if (savedRegion != null && !savedRegion.isEmpty() && region == null) {
            // lastLocation stays null, so the next update re-resolves and uses this name as the
            // prior for hysteresis.
            region = savedRegion;
            if (regionHint == null) regionHint = savedHint;
        }
    }

    public static class RegionConfig {
        public final String name;
        public final int channel;
        public final int subBand;
        public final boolean dutyCycled;
        public final String description;

        public RegionConfig(String name, int channel, int subBand, boolean dutyCycled, String description) {
            this.name = name;
            this.channel = channel;
            this.subBand = subBand;
            this.dutyCycled = dutyCycled;
            this.description = description;
        }
    }

    public static final class RegionBounds {
        public final String name;
        public final double minLat, maxLat, minLon, maxLon;

        public RegionBounds(String name, double minLat, double maxLat, double minLon, double maxLon) {
            this.name = name;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
        }

        public boolean contains(double lat, double lon) {
            return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
        }
    }
}
