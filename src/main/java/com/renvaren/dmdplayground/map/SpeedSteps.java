package com.renvaren.dmdplayground.map;

/**
 * Shared speed-limit step tables for active-speed-limit display.
 */
public abstract class SpeedSteps {

    public static final int[] kmhSteps = {20, 40, 60, 80, 100, 120, 160, 200, 300, 500};
    public static final int[] mphSteps = {10, 25, 35, 50, 60, 75, 100, 125, 150, 200, 300};

    /**
     * Returns the first step strictly greater than {@code kmh}.
     *
     * @param kmh        input speed in km/h
     * @param useMetric  true for km/h steps, false for mph steps converted to km/h
     */
    public static int nextAbove(int kmh, boolean useMetric) {
        int[] steps = getSteps(useMetric);
        for (int step : steps) {
            if (step > kmh) return step;
        }
        // Speeds at or above the top step wrap to the lowest one, e.g. 500 km/h gives 20.
        return steps[0]; // at or above max step → lowest step
    }

    /**
     * Snaps {@code actualKmh} to the nearest step in the chosen unit table.
     *
     * @param actualKmh  speed in km/h to snap
     * @param useMetric  true for km/h steps, false for mph steps converted to km/h
     */
    public static int nearest(int actualKmh, boolean useMetric) {
        int[] steps = getSteps(useMetric);
        int best = steps[0];
        for (int step : steps) {
            // The strict comparison keeps the lower step on ties: 30 km/h gives 20, not 40.
            if (Math.abs(step - actualKmh) < Math.abs(best - actualKmh)) best = step;
        }
        return best;
    }

    /**
     * Returns a copy of the step table in km/h.
     */
    public static int[] getSteps(boolean useMetric) {
        if (useMetric) {
            // Returns a copy, so callers can change the result without touching the shared table.
            return kmhSteps.clone();
        }
        int[] kmhEquiv = new int[mphSteps.length];
        for (int i = 0; i < mphSteps.length; i++) {
            // Rounded km/h equivalents, e.g. 25 mph → 40, 35 → 56, 75 → 121.
            kmhEquiv[i] = (int) Math.round(mphSteps[i] * 1.609344);
        }
        return kmhEquiv;
    }
}
