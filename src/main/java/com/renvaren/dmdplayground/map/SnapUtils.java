package com.renvaren.dmdplayground.map;

import android.content.Context;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Position snapping for map overlay cards, switched on and off by a
 * stored preference. The snap step is 12 dp.
 */
public abstract class SnapUtils {
    /**
     * Null until first read with a non-null context. After that, isSnapEnabled returns it for the
     * whole process without reading preferences, until setSnapEnabled changes it.
     */
    public static Boolean enabledCache;

    /** Snap step in pixels (12 dp). */
    public static int getSnapStep() {
        return DisplayUtils.getScaledPx(12);
    }

    /**
     * Is snap enabled? Reads from SharedPreferences (cached).
     * Default: disabled.
     *
     * @param context used for SharedPreferences lookup; null counts as disabled
     */
    public static boolean isSnapEnabled(Context context) {
        if (enabledCache != null) return enabledCache;
        boolean enabled = context != null && context.getApplicationContext()
            .getSharedPreferences("map_placement", Context.MODE_PRIVATE)
            .getBoolean("snap_enabled", false);
        if (context != null) enabledCache = enabled;
        return enabled;
    }

    /**
     * Snap a single value to nearest snap step. Call from any overlay card.
     * No-op when snap disabled.
     */
    public static float snapIfEnabled(Context context, float value) {
        if (isSnapEnabled(context)) {
            return roundToStep(value, getSnapStep());
        }
        return value;
    }

    /**
     * Snap value to a multiple of the snap step scaled by refW / refH,
     * kept within [minValue, maxValue]. No-op when snap disabled.
     */
    public static float snapToRange(Context context, float value, float refW,
                                     float refH, float minValue, float maxValue) {
        if (!isSnapEnabled(context)) return value;
        return snapToScaledStep(value, refW, refH, getSnapStep(), minValue, maxValue);
    }

    /**
     * Snap x so that the matching value on the line through
     * (topOffset, topW) and (bottomOffset, bottomW) lands on a snap step.
     * No-op when snap disabled.
     */
    public static float snapAlongLine(Context context, float x,
                                       float topOffset, float topW,
                                       float bottomOffset, float bottomW,
                                       float minX, float maxX) {
        if (!isSnapEnabled(context)) return x;
        return snapAlongSlope(x, topOffset, topW, bottomOffset, bottomW, getSnapStep(), minX, maxX);
    }

    /**
     * Set snap enabled state. Updates cache + persistent preference.
     * @param context Android context to write SharedPreferences
     */
    public static void setSnapEnabled(Context context, boolean enabled) {
        enabledCache = enabled;
        if (context != null) {
            context.getApplicationContext()
                .getSharedPreferences("map_placement", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("snap_enabled", enabled)
                .apply();
        }
    }

    /**
     * Round value to nearest step. No-op if step <= 0.
     */
    public static float roundToStep(float value, float step) {
        if (step <= 0) return value;
        // Math.round rounds halves up. With step 12: 29 gives 24, 18 gives 24, and -18 gives -12.
        return Math.round(value / step) * step;
    }

    // ──── Snap algorithms ───────────────────────────────────────

    /**
     * Snap to the nearest multiple of stride = step * (refW / refH), at least 1x.
     * Steps down while above maxValue (min 1x) and up while below minValue;
     * if the result still exceeds maxValue, value is clamped to the range instead.
     */
    public static float snapToScaledStep(float value, float refW, float refH,
                                          float step, float minValue, float maxValue) {
        if (step <= 0 || refH <= 0 || refW <= 0) return Math.max(minValue, Math.min(maxValue, value));
        // Example with step 12, refW 200, refH 100: snapSize is 24, and value 60 rounds to 3x =
        // 72. With maxValue 70 it steps down to 48; with minValue 50 it steps back up to 72, which
        // is still over the max, so 60 is returned clamped.
        float snapSize = step * refW / refH;
        // At least 1x, so values under half a stride still snap up to one full stride.
        int mult = Math.max(1, Math.round(value / snapSize));
        // Step 1x (small multipliers) until inside max range, min 1x
        while (mult * snapSize > maxValue && mult > 1) mult--;
        // Step UP if below min range
        while (mult * snapSize < minValue) mult++;
        float snapped = mult * snapSize;
        if (snapped > maxValue) {
            return Math.max(minValue, Math.min(maxValue, value));
        }
        return snapped;
    }

    /**
     * Snap x along the line through (topOffset, topW) and (bottomOffset, bottomW):
     * the line's value at x is rounded to a multiple of step and x is solved
     * back from it, kept within [minX, maxX]. Falls back to
     * {@link #snapToScaledStep} for invalid input or a non-rising line, and to
     * clamping x when no step fits the range.
     */
    public static float snapAlongSlope(float x, float topOffset, float topW,
                                        float bottomOffset, float bottomW,
                                        float step, float minX, float maxX) {
        if (step <= 0 || topW <= 0 || bottomW <= 0) {
            return snapToScaledStep(x, topOffset, topW, step, minX, maxX);
        }
        float dx = bottomOffset - topOffset;
        // A near-zero span would make the slope huge or divide by zero.
        if (Math.abs(dx) < 0.02f) {
            return snapToScaledStep(x, topOffset, topW, step, minX, maxX);
        }

        float slope = (bottomW - topW) / dx;
        if (slope <= 0) {
            return snapToScaledStep(x, topOffset, topW, step, minX, maxX);
        }

        // Example: top (0, 100), bottom (100, 200), step 12 gives slope 1 and intercept 100. x =
        // 30 gives 130, which rounds to 11 steps = 132, so x becomes 32.
        float intercept = topW - slope * topOffset;

        // Snap the line's value at x to the nearest step level
        int yMult = Math.max(1, Math.round((slope * x + intercept) / step));

        // Step down while the matching x is past maxX, then up while below minX
        for (int i = 0; i < 1000 && yMult > 1 && (yMult * step - intercept) / slope > maxX; i++) {
            yMult--;
        }
        for (int i = 0; i < 1000 && (yMult * step - intercept) / slope < minX; i++) {
            yMult++;
        }

        // x on the line at the snapped level
        float xSnapped = (yMult * step - intercept) / slope;
        // No step level landed inside the range, so x is clamped without snapping.
        if (xSnapped < minX || xSnapped > maxX) {
            return Math.max(minX, Math.min(maxX, x));
        }
        return xSnapped;
    }
}
