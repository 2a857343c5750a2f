package com.renvaren.dmdplayground.map;

import android.content.Context;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Shared "magnetise to grid" state for the placement/edit mode. The setting lives
 * in SharedPreferences (off by default) and is cached after the first read.
 *
 * Positions move in whole {@link #GRID_DP} steps, and scale factors are snapped
 * so that the size they imply lands on the grid.
 */
public final class PlacementSnap {

    /**
     * Preference file and key must stay unchanged, or a stored choice reads back as off.
     */
    private static final String PREFS = "map_placement";
    private static final String KEY_ENABLED = "snap_enabled";

    /** Snapping grid spacing in dp; converted to physical pixels at drag time. */
    public static final int GRID_DP = 12;

    /**
     * Null until the first isEnabled call with a non-null context. After that, preferences are
     * read only when setEnabled changes the cached value. A null context in isEnabled reads as
     * off, and that off is not cached.
     */
    private static Boolean enabledCache;

    private PlacementSnap() { }

    public static boolean isEnabled(Context context) {
        if (enabledCache != null) return enabledCache;
        boolean on = context != null
                && context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false);
        if (context != null) enabledCache = on;
        return on;
    }

    public static void setEnabled(Context context, boolean enabled) {
        // The cache is updated before the write, so isEnabled returns the new value at once, even
        // when the context is null and nothing is stored.
        enabledCache = enabled;
        if (context == null) return;
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Grid spacing in physical pixels for the current display. */
    public static int gridPx() {
        return DisplayUtils.getScaledPx(GRID_DP);
    }

    /** Quantises a position value to the grid, or returns it untouched when off. */
    public static float position(Context context, float value) {
        return isEnabled(context) ? snap(value, gridPx()) : value;
    }

    /**
     * Quantises a scale factor so that the size it implies lands on the grid.
     *
     * @param scale    the factor the drag produced
     * @param zoom     the zoom level it was produced at
     * @param refScale the source scale its "percentage" is reported against
     * @param minScale the factor floor, in case the snapped size falls under it
     * @return the quantised factor, or {@code scale} untouched when snapping is off
     */
    public static float scale(Context context, float scale, float zoom,
                              float refScale, float minScale, float maxScale) {
        if (!isEnabled(context)) return scale;
        return snapScale(scale, zoom, refScale, gridPx(), minScale, maxScale);
    }

    /**
     * Quantises a scale factor using a linear size model fitted through two
     * (scale, size) samples, so that the implied size lands on the grid.
     *
     * @return the quantised factor, or {@code scale} untouched when snapping is off
     */
    public static float scale(Context context, float scale, float scaleA, float sizeA,
                              float scaleB, float sizeB, float minScale, float maxScale) {
        if (!isEnabled(context)) return scale;
        return snapScaleFitted(scale, scaleA, sizeA, scaleB, sizeB, gridPx(), minScale, maxScale);
    }

    /** Rounds to the nearest multiple of {@code grid}. Pure, for testing. */
    static float snap(float value, float grid) {
        if (grid <= 0f) return value;
        // Example with grid 24: 30 becomes 24 (1.25 rounds to 1), and 36 becomes 48 (1.5 rounds up
        // to 2).
        return Math.round(value / grid) * grid;
    }

    /**
     * Rounds the factor to the nearest integer multiple of
     * {@code gridPx * zoom / refScale}, kept inside [minScale, maxScale].
     * Pure, for testing.
     */
    static float snapScale(float f, float zoom, float refScale, float gridPx,
                           float minScale, float maxScale) {
        if (gridPx <= 0f || refScale <= 0f || zoom <= 0f) {
            return Math.max(minScale, Math.min(maxScale, f));
        }
        // Example: gridPx 36, zoom 1, refScale 360 gives a step of 0.1, so f 0.47 rounds to 5
        // ticks and becomes 0.5.
        float step = gridPx * zoom / refScale;       // factor change that moves one whole tick
        // At least one tick, so a tiny factor never snaps to zero.
        int ticks = Math.max(1, Math.round(f / step));

        // Keep the snapped factor inside range.
        while (ticks * step > maxScale && ticks > 1) ticks--;
        while (ticks * step < minScale) ticks++;

        float snapped = ticks * step;
        if (snapped < minScale || snapped > maxScale) {
            // A step wider than the whole range - fall back to the clamped value.
            return Math.max(minScale, Math.min(maxScale, f));
        }
        return snapped;
    }

    /**
     * Like {@link #snapScale}, but the size is modelled as a line through the
     * samples (scaleA, sizeA) and (scaleB, sizeB). Falls back to
     * {@link #snapScale} when the samples cannot define a rising line.
     * Pure, for testing.
     */
    static float snapScaleFitted(float f, float scaleA, float sizeA, float scaleB, float sizeB,
                                 float gridPx, float minScale, float maxScale) {
        float dScale = scaleB - scaleA;
        // Samples closer than 0.02 in scale would make the slope a division by almost nothing.
        if (gridPx <= 0f || sizeA <= 0f || sizeB <= 0f || Math.abs(dScale) < 0.02f) {
            return snapScale(f, scaleA, sizeA, gridPx, minScale, maxScale);
        }
        float slope = (sizeB - sizeA) / dScale;
        if (slope <= 0f) {
            return snapScale(f, scaleA, sizeA, gridPx, minScale, maxScale);
        }
        // Size is modelled as slope * scale + intercept, so the factor for a given size is (size -
        // intercept) / slope.
        float intercept = sizeA - slope * scaleA;
        // Example: samples (1.0, 100) and (2.0, 200) give slope 100 and intercept 0. With gridPx
        // 36, f 1.5 implies size 150, which is 4.17 ticks. That rounds to 4 ticks, size 144,
        // factor 1.44.
        int ticks = Math.max(1, Math.round((slope * f + intercept) / gridPx));

        // Bounded walks back into range; the factor for a size is (size - intercept) / slope.
        for (int guard = 0; guard < 1000 && ticks > 1
                && (ticks * gridPx - intercept) / slope > maxScale; guard++) ticks--;
        for (int guard = 0; guard < 1000
                && (ticks * gridPx - intercept) / slope < minScale; guard++) ticks++;

        float snapped = (ticks * gridPx - intercept) / slope;
        if (snapped < minScale || snapped > maxScale) {
            return Math.max(minScale, Math.min(maxScale, f));
        }
        return snapped;
    }
}
