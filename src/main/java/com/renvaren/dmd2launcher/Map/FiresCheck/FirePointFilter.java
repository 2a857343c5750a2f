/*
 * Thins a list of fire detections so that no two kept points lie closer than a given radius,
 * preferring the most confident and then the brightest. dedupeWithinRadius sorts a copy of the
 * input by scoreConfidence and brightness, then walks it greedily and keeps a point only if no
 * already-kept point within the radius sits in the surrounding grid cells. A hash grid of packed
 * cell coordinates limits each haversine check to a 3x3 block of cells.
 */
package com.renvaren.dmd2launcher.Map.FiresCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FirePointFilter {

    /**
     * Fixed 2 km case; a point exactly 2 km from a kept one survives, because the test is strictly
     * less than.
     */
    public static List<FirmsRadiusCache.FirePoint> dedupeWithin2Km(List<FirmsRadiusCache.FirePoint> input) {
        return dedupeWithinRadius(input, 2.0);
    }

    public static List<FirmsRadiusCache.FirePoint> dedupeWithinRadius(List<FirmsRadiusCache.FirePoint> input, double radiusKm) {
        // Null or empty input gives an immutable empty list; any other input gives a new mutable
        // list.
        if (input == null || input.isEmpty()) return Collections.emptyList();

        // 1) Sort by confidence desc
        List<FirmsRadiusCache.FirePoint> sorted = new ArrayList<>(input);
        // Order decides who survives: each point is compared only with points kept before it, so
        // the highest-scoring detection in a cluster wins and weaker neighbors inside the radius
        // are dropped.
        sorted.sort((a, b) -> {
            double ca = scoreConfidence(a);
            double cb = scoreConfidence(b);
            int c = Double.compare(cb, ca);
            if (c != 0) return c;
            // Tie-breakers: brightness desc, then lat/lon for stability
            c = Double.compare(nz(b.brightness), nz(a.brightness));
            if (c != 0) return c;
            c = Double.compare(a.lat, b.lat);
            if (c != 0) return c;
            return Double.compare(a.lon, b.lon);
        });

        // 2) Grid index for neighborhood lookups
        // Approximate lat: 1 deg ~ 111.32 km
        final double dLatDeg = radiusKm / 111.32;

        Map<Long, List<Integer>> grid = new HashMap<>();
        List<FirmsRadiusCache.FirePoint> kept = new ArrayList<>();

        double maxAbsLat = 0.0;
        // A degree of longitude is shortest at the largest absolute latitude, so that latitude
        // sets a cell width that is wide enough for every point.
        for (FirmsRadiusCache.FirePoint q : sorted) maxAbsLat = Math.max(maxAbsLat, Math.abs(q.lat));

        for (int i = 0; i < sorted.size(); i++) {
            FirmsRadiusCache.FirePoint p = sorted.get(i);

            // Choose grid cell using one longitude scaling for all points, taken at the highest latitude
            double cosLat = Math.cos(Math.toRadians(maxAbsLat));
            // At 60 degrees the cosine is 0.5 and a 2 km radius gives cells about 0.036 degrees
            // wide, which covers at least 2 km at every lower latitude and keeps the 3x3 search
            // sufficient; near a pole the width becomes 360, putting all points in one column.
            double dLonDeg = (cosLat < 1e-6) ? 360.0 : (radiusKm / (111.32 * Math.max(1e-6, cosLat)));

            long gx = floorDivKey(p.lon, dLonDeg);
            long gy = floorDivKey(p.lat, dLatDeg);

            // Check 3x3 neighborhood for already-kept points within radiusKm
            boolean duplicate = false;
            for (long nx = gx - 1; nx <= gx + 1 && !duplicate; nx++) {
                for (long ny = gy - 1; ny <= gy + 1 && !duplicate; ny++) {
                    List<Integer> bucket = grid.get(pack(nx, ny));
                    if (bucket == null) continue;
                    for (int idx : bucket) {
                        FirmsRadiusCache.FirePoint q = kept.get(idx);
                        if (haversineKm(p.lat, p.lon, q.lat, q.lon) < radiusKm) {
                            duplicate = true;
                            break;
                        }
                    }
                }
            }
            if (duplicate) continue;

            // Keep this point
            int idx = kept.size();
            kept.add(p);
            grid.computeIfAbsent(pack(gx, gy), k -> new ArrayList<>()).add(idx);
        }

        return kept;
    }

    // -------- helpers --------

    private static double scoreConfidence(FirmsRadiusCache.FirePoint p) {
        // Score on a 0 to 100 scale, tried in order: the stored percent, then digits in the raw
        // text, then a confidence word; anything else scores 0.
        if (p == null) return 0.0;
        if (p.confidencePercent != null) return clamp01(p.confidencePercent);

        // Try to parse numeric confidence (e.g., "72" or "72%")
        double parsed = tryParsePercent(p.confidence);
        if (!Double.isNaN(parsed)) return clamp01(parsed);

        // Confidence words: high, nominal/medium, low
        String c = p.confidence == null ? "" : p.confidence.trim().toLowerCase(Locale.ROOT);
        switch (c) {
            case "medium":
            case "nominal": return 60.0;
            case "low":     return 30.0;
            case "high":    return 90.0;
            default:        return 0.0;
        }
    }

    private static double nz(Double v) { return v == null ? Double.NEGATIVE_INFINITY : v; }

    private static double tryParsePercent(String s) {
        if (s == null) return Double.NaN;
        try {
            // Keeps only digits and dots, so "72%" becomes 72; text with no digits gives NaN, and
            // "1.2.3" fails to parse and also gives NaN.
            String t = s.replaceAll("[^0-9.]", "");
            if (t.isEmpty()) return Double.NaN;
            return Double.parseDouble(t);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static double clamp01(Double p) {
        if (p == null) return 0.0;
        double v = p;
        // Values up to 1 are scaled, so 0.72 becomes 72 and a stored 1 becomes 100; the result is
        // then bounded to 0..100.
        if (v <= 1.0) v *= 100.0; // treat 0..1 as fraction
        if (v < 0) v = 0;
        if (v > 100) v = 100;
        return v;
    }

    private static long floorDivKey(double val, double cellSizeDeg) {
        return (long) Math.floor(val / cellSizeDeg);
    }

    /**
     * x fills the high 32 bits and y the low 32; masking y stops a negative value from
     * sign-extending over x, so (0, -1) packs to 0x00000000ffffffff.
     */
    private static long pack(long x, long y) {
        // Pack signed 32-bit into one long
        return ((x & 0xffffffffL) << 32) | (y & 0xffffffffL);
    }

    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0088; // mean Earth radius (km)
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
