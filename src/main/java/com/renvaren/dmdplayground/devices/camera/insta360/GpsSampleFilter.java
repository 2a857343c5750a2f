/*
 * Prepares location fixes for sending. Static helpers validate a fix into an immutable GpsSample,
 * shift or round its time and pack it into a 53-byte little-endian record, while each instance
 * tracks the last sent sample and stops after repeated failures. isNewSample compares against the
 * timestamp that only update(sample, true) stores, so after a failed update the same sample still
 * counts as new; reset() restores the initial state.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GpsSampleFilter {

    private static final long MAX_OFFSET = 10_000L;
    private static final long OFFSET_STEP = 500L;
    private static final int  STOP_THRESHOLD = 5;

    public static long roundToSecond(long timestampMs) {
        // Rounds half up to whole seconds: 1499 gives 1 and 1500 gives 2; floorDiv keeps negatives
        // consistent, so -501 gives -1.
        return Math.floorDiv(timestampMs + 500L, 1000L);
    }

    public static long quantizeOffset(long offsetMs) {
        long clamped = Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, offsetMs));
        // Clamps to plus or minus 10 s, then snaps to a multiple of 500: 1249 gives 1000, 1250
        // gives 1500, and Math.round sends -1250 up to -1000.
        return Math.round((double) clamped / OFFSET_STEP) * OFFSET_STEP;
    }

    public static long offsetIfValid(long baseMs, long offsetMs, long fallbackMs) {
        if (baseMs <= 0L || offsetMs < 0L || offsetMs > 10L * 60L * 1000L) return fallbackMs;
        return baseMs + offsetMs;
    }

    public static long[] offsetSteps() {
        // 2 × 10000 / 500 + 1 = 41 steps, from -10000 to 10000 in 500 ms increments, which covers
        // every value quantizeOffset can return.
        int count = (int)((2 * MAX_OFFSET) / OFFSET_STEP) + 1;
        long[] out = new long[count];
        for (int i = 0; i < count; i++) out[i] = -MAX_OFFSET + i * OFFSET_STEP;
        return out;
    }

    /** Milliseconds remaining until the next whole second (0 when already on the boundary). */
    public static long msToNextSecond(long timeMs) {
        long mod = Math.floorMod(timeMs, 1000L);
        return mod == 0L ? 0L : 1000L - mod;
    }

    public static byte[] toBytes(GpsSample s) {
        // 53 bytes: seconds (8), milliseconds (2), a fixed 'A' byte, latitude magnitude (8) and
        // hemisphere letter, longitude magnitude (8) and hemisphere letter, then speed, bearing
        // and altitude (8 each).
        ByteBuffer buf = ByteBuffer.allocate(53).order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(s.timestamp / 1000L);
        buf.putShort((short)(s.timestamp % 1000L));
        buf.put((byte)'A');
        buf.putDouble(Math.abs(s.latitude));
        buf.put((byte)(s.latitude  >= 0 ? 'N' : 'S'));
        buf.putDouble(Math.abs(s.longitude));
        buf.put((byte)(s.longitude >= 0 ? 'E' : 'W'));
        buf.putDouble(s.speed);
        buf.putDouble(s.bearing);
        buf.putDouble(s.altitude);
        return buf.array();
    }

    public static GpsSample createSample(double lat, double lng, Double altMeters,
                                          long locationTimeMs, long ageMs,
                                          Double speedMs, Double bearingDeg) {
        // Every rejection returns null: NaN or out-of-range coordinates, the exact 0,0 point, a
        // non-positive fix time, or an age that is negative or above 5000 ms.
        if (Double.isNaN(lat) || Double.isNaN(lng)) return null;
        if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) return null;
        if (lat == 0.0 && lng == 0.0) return null;
        if (locationTimeMs <= 0L) return null;

        if (ageMs < 0L || ageMs > 5000L) return null;

        double alt   = (altMeters   != null && !Double.isNaN(altMeters)   && !Double.isInfinite(altMeters))   ? altMeters   : 0.0;
        double speed = (speedMs     != null && speedMs  >  0              && !Double.isInfinite(speedMs))    ? speedMs     : 0.0;
        double brng  = 0.0;
        if (bearingDeg != null && !Double.isNaN(bearingDeg) && !Double.isInfinite(bearingDeg)) {
            // % keeps the sign of its left operand, so -90 becomes 270 after the correction and
            // 720 becomes 0, giving a bearing in [0, 360).
            brng = bearingDeg % 360.0;
            if (brng < 0.0) brng += 360.0;
        }

        return new GpsSample(lat, lng, alt, locationTimeMs, speed, brng);
    }

    public static GpsSample shiftTime(GpsSample sample, long offsetMs) {
        if (sample == null || offsetMs == 0L) return sample;
        long shifted = sample.timestamp + offsetMs;
        // A shift that would leave the time at or below zero is dropped, and the original sample
        // comes back unchanged.
        return shifted > 0 ? new GpsSample(sample.latitude, sample.longitude, sample.altitude, shifted, sample.speed, sample.bearing) : sample;
    }

    public long lastTimestamp = Long.MIN_VALUE;
    public int  repeatCount   = 0;
    public boolean stopped    = false;

    public boolean isStopped() { return stopped; }

    /**
     * Records the outcome for a GPS sample.
     *
     * @param sample the GPS sample
     * @param sendFirst true on success: remembers the sample's timestamp and clears the failure count;
     *                  false counts a failure, and after {@code STOP_THRESHOLD} failures in a row the filter stops
     * @return false once the filter has stopped
     */
    public boolean update(GpsSample sample, boolean sendFirst) {
        if (sendFirst) {
            lastTimestamp = sample.timestamp;
            repeatCount   = 0;
            return !stopped;
        }
        // Failures must come in a row, since a success resets the count; a success never clears
        // stopped, only reset() does.
        if (++repeatCount >= STOP_THRESHOLD) stopped = true;
        return !stopped;
    }

    public void reset() {
        lastTimestamp = Long.MIN_VALUE;
        repeatCount   = 0;
        stopped       = false;
    }

    public boolean isNewSample(GpsSample sample) {
        return !stopped
                && sample != null
                && sample.timestamp != lastTimestamp;
    }

    public static final class GpsSample {
        public final double latitude;
        public final double longitude;
        public final double altitude;
        public final long   timestamp;
        public final double speed;
        public final double bearing;

        public GpsSample(double latitude, double longitude, double altitude,
                         long timestamp, double speed, double bearing) {
            this.latitude  = latitude;
            this.longitude = longitude;
            this.altitude  = altitude;
            this.timestamp = timestamp;
            this.speed     = speed;
            this.bearing   = bearing;
        }
    }
}
