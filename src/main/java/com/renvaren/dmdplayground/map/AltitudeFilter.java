/*
 * Combines barometric and GPS altitude. updateBaro turns pressure into a raw altitude. updateGps
 * keeps accepted GPS readings and, while the barometer is fresh, steers an offset that maps
 * barometer altitude onto GPS altitude. estimate then picks a current source, preferring a fresh
 * barometer. The update and estimate methods synchronize on the instance, and segment rises when
 * the offset is first set or the source switches.
 */
package com.renvaren.dmdplayground.map;

public final class AltitudeFilter {

    /**
     * Long.MIN_VALUE times mean no reading yet; the freshness checks test for it before
     * subtracting, since that subtraction would otherwise overflow.
     */
    public double gpsAltitude = Double.NaN;
    public long gpsTime = Long.MIN_VALUE;

    public double baroAltitude = Double.NaN;
    public long baroTime = Long.MIN_VALUE;
    
    public double offset = Double.NaN;
    public long offsetTime = Long.MIN_VALUE;
    public int segment = 0;
    /**
     * Source of the last non-empty estimate: 0 none yet, 1 GPS, 2 barometer.
     */
    public int lastMode = 0;

    private static final long BARO_TIMEOUT_MS =    10_000;
    private static final long GPS_TIMEOUT_MS =      3_000;
    private static final double OFFSET_RATE =       1.0 / 60.0;
    private static final long MAX_WANDER_WINDOW_MS = 10_000;
    private static final double GPS_ACCURACY_MULTIPLIER = 1.5;
    private static final float GPS_MIN_ACCURACY_M =      10.0f;

    public static final class AltitudeEstimate {
        public final double altitude;

        public final double accuracy;

        public final int segment;

        public final boolean fused;

        public AltitudeEstimate(double altitude, double accuracy, int segment, boolean fused) {
            this.altitude = altitude;
            this.accuracy = accuracy;
            this.segment = segment;
            this.fused = fused;
        }
    }
    
    public synchronized void updateGps(double altitudeM, float altitudeVerticalAccuracyM, float horizontalAccuracyM, long nowRealtimeMs) {
        if (Double.isNaN(altitudeM)) return;
        
        float verticalAccuracy = altitudeVerticalAccuracyM;
        if (Float.isNaN(verticalAccuracy)) {
            verticalAccuracy = !Float.isNaN(horizontalAccuracyM)
                    ? (float) (GPS_ACCURACY_MULTIPLIER * horizontalAccuracyM)
                    : Float.NaN;
        }
        // The negated test also drops NaN accuracy. With no vertical accuracy, a horizontal 6 m
        // becomes 9 m and passes, while 8 m becomes 12 m and fails.
        if (!(verticalAccuracy <= GPS_MIN_ACCURACY_M)) return;
        
        gpsAltitude = altitudeM;
        gpsTime = nowRealtimeMs;

        if (!isBaroFresh(nowRealtimeMs))return;

        // target is the offset that would make the barometer match this reading; the first one is
        // taken at once and starts a new segment.
        double target = altitudeM - baroAltitude;

        if (Double.isNaN(offset)) {
            offset = target;
            offsetTime = nowRealtimeMs;
            segment++;
            return;
        }

        // Let the baro-to-GPS offset drift slowly toward the GPS value, rate-limited
        long dt = Math.min(Math.max(0, nowRealtimeMs - offsetTime), MAX_WANDER_WINDOW_MS);
        offsetTime = nowRealtimeMs;
        double dtSec = dt / 1000.0;

        double follow = Math.min(1.0, dtSec / 300.0);
        double step = (target - offset) * follow;

        // With dt of 1 s, follow is 1/300 and the cap is 1/60 m, so a 3 m gap moves 0.01 m while a
        // 30 m gap is clamped to about 0.017 m.
        double maxStepMeters = dtSec * OFFSET_RATE;
        step = Math.max(-maxStepMeters, Math.min(maxStepMeters, step));
        offset += step;
    }
    
    public synchronized void updateBaro(float pressureHpa, long nowRealtimeMs) {
        // NaN and pressures outside the open range 100 to 1200 hPa are ignored, keeping the last
        // reading.
        if (!(pressureHpa > 100f && pressureHpa < 1200f)) return;
        baroAltitude = pressureToAltitude(pressureHpa);
        baroTime = nowRealtimeMs;
    }

    public synchronized AltitudeEstimate estimate(long nowRealtimeMs) {
        boolean baroFresh = isBaroFresh(nowRealtimeMs);

        double altitude;
        double accuracy;
        int mode;

        if (baroFresh) {
            altitude = baroAltitude + (Double.isNaN(offset) ? 0.0 : offset);
            accuracy = 1.5;
            mode = 2;

        } else if (gpsTime != Long.MIN_VALUE && nowRealtimeMs - gpsTime <= GPS_TIMEOUT_MS) {
            altitude = gpsAltitude;
            accuracy = 4.0;
            mode = 1;

        } else {
            // No fresh source gives a NaN altitude and leaves lastMode untouched, so resuming the
            // same source after a gap keeps the segment.
            return new AltitudeEstimate(Double.NaN, 4.0, segment, false);
        }

        if (mode != lastMode) {
            // The first source ever chosen does not bump segment; later switches between GPS and
            // barometer do.
            if (lastMode != 0) segment++;
            lastMode = mode;
        }
        return new AltitudeEstimate(altitude, accuracy, segment, mode == 2);
    }

    public final boolean isBaroFresh(long nowRealtimeMs) {
        return baroTime != Long.MIN_VALUE
                && nowRealtimeMs - baroTime <= BARO_TIMEOUT_MS;
    }

    /**
     * 1013.25 hPa gives 0 m, and lower pressures give positive heights.
     */
    public static double pressureToAltitude(double hpa) {
        // Barometric formula relative to standard sea-level pressure
        return 44330.0 * (1.0 - Math.pow(hpa / 1013.25, 0.19029495718363465));
    }
}
