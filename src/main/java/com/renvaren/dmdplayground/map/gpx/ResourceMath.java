package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/** Cache-size and track-length arithmetic. */
public abstract class ResourceMath {

    // Configured cache size: a positive value replaces the heap-derived
    // default. Nothing is configured, so this is 0.
    public static int configuredLimit() {
        return 0;
    }

    // True when an entry fits alongside what is already used; when nothing is
    // used yet, anything fits.
    public static boolean fitsWithin(long usedBytes, long entryBytes, int limitMb) {
        // Nothing used yet means the first entry is accepted at any size. A negative entry size
        // counts as 0.
        if (usedBytes <= 0) return true;
        return usedBytes + Math.max(0, entryBytes) <= limitMb;
    }

    // Great-circle length in meters of a polyline; null points are skipped.
    public static double trackLength(List points) {
        if (points == null || points.size() < 2) return 0;
        double meters = 0;
        GpxPoint prev = null;
        for (Object o : points) {
            GpxPoint p = (GpxPoint) o;
            if (p == null) continue;
            if (prev != null) {
                double lat1 = Math.toRadians(prev.getLatitude());
                double lat2 = Math.toRadians(p.getLatitude());
                double dLat = lat2 - lat1;
                double dLon = Math.toRadians(p.getLongitude() - prev.getLongitude());
                double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                        + Math.cos(lat1) * Math.cos(lat2)
                        * Math.sin(dLon / 2) * Math.sin(dLon / 2);
                // Haversine on a 6371 km sphere. min(1, a) keeps the asin argument in range when
                // rounding pushes a just above 1.
                meters += 6371000.0 * 2.0 * Math.asin(Math.sqrt(Math.min(1.0, a)));
            }
            prev = p;
        }
        return meters;
    }

    public static int defaultCacheSize() {
        int configured = configuredLimit();
        return configured > 0 ? configured
                : cacheSizeFor(Runtime.getRuntime().maxMemory());
    }

    // Default cache size: 20% of the heap ceiling in 72-byte units, clamped
    // to [400000, 4000000].
    public static int cacheSizeFor(long maxMemoryBytes) {
        // Example: a 512 MiB heap gives 107374182 / 72 = 1491308, and a 128 MiB heap gives 372827,
        // raised to 400000. The clamp also keeps the int cast in range.
        long raw = (long) (maxMemoryBytes * 0.20) / 72L;
        long clamped = Math.max(400_000L, Math.min(4_000_000L, raw));
        return (int) clamped;
    }

    // Fill level as a rounded percent, capped at 999; 0 unless both values
    // are positive.
    public static int percentUsed(long bytes, int limitMb) {
        if (limitMb <= 0 || bytes <= 0) return 0;
        double pct = 100.0 * bytes / limitMb;
        return (int) Math.min(999, Math.round(pct));
    }

    // Rough size of a cached entry added to baseBytes, in the same 72-byte
    // units as cacheSizeFor: 88 bytes per point, and for a full track also
    // 19 bytes per point plus 256 bytes per retained point, at most one
    // retained point per 40 m of lengthKm.
    public static long estimateBytes(long baseBytes, long points, double lengthKm,
                                     boolean fullTrack) {
        long base = Math.max(0, baseBytes);
        if (points <= 0) return base;
        long bytes = 88L * points;
        if (fullTrack) {
            // Example: a full track of 1000 points over 10 km keeps min(999, 250) = 250 points.
            // That is 88000 + 64000 + 19000 = 171000 bytes, or 2375 units. With a length of 0 or
            // less, the only cap is points − 1.
            long maxRetained = Math.max(0, points - 1);
            long retainedPoints = Math.min(maxRetained,
                    lengthKm > 0.0 ? (long) Math.ceil(lengthKm * 1000.0 / 40.0) : maxRetained);
            bytes += retainedPoints * 256L + points * 19L;
        }
        return base + bytes / 72L;
    }
}
