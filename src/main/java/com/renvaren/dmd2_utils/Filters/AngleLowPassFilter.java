package com.renvaren.dmd2_utils.Filters;

import java.util.ArrayDeque;

/**
 * Smooths an angle in radians over its last readings. The mean is taken on the unit circle (sums of sine
 * and cosine), so readings either side of ±π average to ±π instead of 0.
 */
public class AngleLowPassFilter {
    private static final int LENGTH = 10;

    private final ArrayDeque<Float> readings = new ArrayDeque<>();
    private float sumSin;
    private float sumCos;

    public void add(float radians) {
        sumSin += (float) Math.sin(radians);
        sumCos += (float) Math.cos(radians);
        readings.add(radians);
        if (readings.size() > LENGTH) {
            float old = readings.poll();
            sumSin -= (float) Math.sin(old);
            sumCos -= (float) Math.cos(old);
        }
    }

    /** The mean angle in radians, -π to π. */
    public float average() {
        int size = readings.size();
        return size == 0 ? 0f : (float) Math.atan2(sumSin / size, sumCos / size);
    }
}
