package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * GPX load budget. It provides:
 * <ul>
 * <li>a device point cap derived from the heap size;</li>
 * <li>a weighted charge for a load that covers draw and slope overhead;</li>
 * <li>small helpers for the load UI (fit check, fill percent, route length).</li>
 * </ul>
 * This class is pure (no Android), so the verdicts are unit-testable.
 */
public final class GpxLoadBudget {
    private GpxLoadBudget() {
    }

    /** Share of the device's maxMemory that the GPX point budget may claim. */
    static final double HEAP_SHARE = 0.20;
    /** Lower bound of the point budget. */
    static final int MIN_POINTS = 400_000;
    /** Upper bound of the point budget. */
    static final int MAX_POINTS = 4_000_000;
    /** Heap bytes assumed per point; converts byte costs into point equivalents. */
    static final int BYTES_PER_POINT = 72;
    /** Draw-side bytes charged per point. */
    static final int DRAW_BYTES_PER_POINT = 88;
    /**
     * Device point budget = {@link #HEAP_SHARE} × maxMemory ÷ {@link #BYTES_PER_POINT}, clamped to
     * [{@link #MIN_POINTS}, {@link #MAX_POINTS}].
     * @param heapMaxBytes {@code Runtime.getRuntime().maxMemory()}.
     */
    public static int maxPoints(long heapMaxBytes) {
        // This holds bytes, not megabytes. With a 128 MiB heap the result is 26,843,545 / 72 =
        // 372,827, which is clamped up to 400,000. A 512 MiB heap gives 1,491,308.
        long blobBudgetMb = (long) (heapMaxBytes * HEAP_SHARE);
        return (int) Math.max(MIN_POINTS,
                Math.min(MAX_POINTS, blobBudgetMb / BYTES_PER_POINT));
    }

    /** {@link #maxPoints(long)} on the live heap, unless the override is armed. */
    public static int maxPoints() {
        int override = debugOverride();
        // Any positive override replaces the heap-derived budget.
        if (override > 0) return override;
        return maxPoints(Runtime.getRuntime().maxMemory());
    }

    static final int SLOPE_BYTES_PER_LINE = 256;   // slope bytes per line stretch
    static final int SLOPE_BYTES_PER_LINE_POINT = 19;
    static final int SLOPE_STRETCH_M = 40;         // slope stretch length in metres

    /**
     * Weighted charge of a load. The base charge {@code blobBytes} (clamped at 0) is increased by
     * the draw bytes of {@code points} and, when slope is expected, by the slope-line bytes. These
     * extra bytes are converted to point equivalents at {@link #BYTES_PER_POINT}.
     *
     * @param slopeHeadroomKm line length in km; &lt;= 0 = one stretch per point pair.
     */
    public static long weighted(long blobBytes, long points, double slopeHeadroomKm, boolean slopeExpected) {
        long bytes = Math.max(0, blobBytes);
        if (points <= 0) return bytes;
        long drawBytes = points * DRAW_BYTES_PER_POINT;
        if (slopeExpected) {
            // stretches = ceil(km*1000/STRETCH_M), bounded by the number of point pairs
            long maxStretches = Math.max(0, points - 1);
            // For example, 10 km gives ceil(10,000 / 40) = 250 stretches, capped at points − 1.
            long stretches = slopeHeadroomKm > 0
                    ? Math.min(maxStretches, (long) Math.ceil(slopeHeadroomKm * 1000.0 / SLOPE_STRETCH_M))
                    : maxStretches;
            // For 1,000 points on 10 km with slope: 88,000 + 250 × 256 + 1,000 × 19 = 171,000
            // bytes, which is 2,375 point equivalents.
            drawBytes += stretches * SLOPE_BYTES_PER_LINE + points * SLOPE_BYTES_PER_LINE_POINT;
        }
        // Integer division drops any remainder under 72 bytes.
        return bytes + drawBytes / BYTES_PER_POINT;
    }

    /**
     * Does the weighted charge fit into the cap on top of what is already loaded? Nothing loaded
     * (&lt;= 0) always fits.
     */
    public static boolean fits(long loadedBytes, long weightedBytes, int capBytes) {
        // The first load always fits, even when it alone exceeds the cap.
        if (loadedBytes <= 0) return true;
        // A negative charge counts as 0. The sum is compared in long, so it cannot overflow int.
        return loadedBytes + Math.max(0, weightedBytes) <= capBytes;
    }

    /** Route length in meters: haversine along the vertex chain, null points skipped. R = 6 371 000 m. */
    public static double lengthMeters(List<GpxPoint> points) {
        double meters = 0d;
        if (points == null || points.size() < 2) return meters;
        GpxPoint prev = null;
        for (GpxPoint p : points) {
            // A null is skipped without resetting prev, so the distance bridges the gap.
            if (p == null) continue;
            if (prev != null) {
                double lat1 = Math.toRadians(prev.getLat());
                double lat2 = Math.toRadians(p.getLat());
                double dLat = lat2 - lat1;
                double dLon = Math.toRadians(p.getLon() - prev.getLon());
                double a = Math.sin(dLat / 2d) * Math.sin(dLat / 2d)
                        + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2d) * Math.sin(dLon / 2d);
                // Clamping at 1 keeps asin defined when rounding pushes sqrt(a) just above 1.
                meters += 2d * 6371000d * Math.asin(Math.min(1d, Math.sqrt(a)));
            }
            prev = p;
        }
        return meters;
    }

    /** Integer percent (capped at 999) of {@code budget} that {@code carriedBytes} occupy; 0 when
     *  either is not positive. */
    public static int percentUsed(long carriedBytes, int budgetBytes) {
        if (budgetBytes <= 0 || carriedBytes <= 0) return 0;
        // The value is rounded half up. For example, 1,500 of 1,000 gives 150.
        return (int) Math.min(999, Math.round(carriedBytes * 100d / budgetBytes));
    }

    /** Rough point count for a blob of {@code blobBytes} bytes (160 bytes per point). */
    public static long estimatePoints(long blobBytes) {
        if (blobBytes <= 0) return 0;
        // This uses a fixed 160 bytes per point, independent of BYTES_PER_POINT.
        return blobBytes / 160L;
    }

    /** Cap override; 0 = normal policy. */
    private static int debugOverride() {
        return 0;
    }
}
