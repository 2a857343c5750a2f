/*
 * Keeps the most recent GPS altitude and its fix time, mainly shared through INSTANCE. getAltitude
 * feeds a Location into updateAltitude. That method drops fixes from before the last reset, fixes
 * older than the last accepted one, and fixes less accurate than 25 m. getAltitudeAt then returns
 * the stored value only while it is at most 10 s old, and NaN otherwise. All times are
 * elapsed-realtime milliseconds, and the instance monitor guards every field.
 */
package com.renvaren.dmdplayground.map;

import android.location.Location;
import android.os.SystemClock;

import com.renvaren.dmdplayground.utils.MslAltitudeHelper;

public final class GpsAltitudeFilter {
    private static final long MAX_USABLE_VALUE_MS = 10000L;

    public double altitude;
    public long lastFixTime;
    public long resetTime;

    public static final GpsAltitudeFilter INSTANCE = new GpsAltitudeFilter();

    public GpsAltitudeFilter() {
        altitude = Double.NaN;
        // Long.MIN_VALUE marks "no fix yet" here and "never reset" in resetTime.
        lastFixTime = Long.MIN_VALUE;
        resetTime = Long.MIN_VALUE;
    }

    public static GpsAltitudeFilter getInstance() {
        return INSTANCE;
    }

    // Uses 1.5x the horizontal accuracy when no vertical accuracy is given; fixes worse than 25 m are ignored.
    public synchronized void updateAltitude(double altitude, float verticalAccuracy, float horizontalAccuracy, long fixTimeMs) {
        if (!Double.isNaN(altitude)) {
            // A fix at or before the reset instant is dropped, so samples taken before the reset
            // cannot bring back the cleared altitude.
            if (resetTime != Long.MIN_VALUE && fixTimeMs <= resetTime) {
                return;
            }
            float accuracy = verticalAccuracy;
            if (Float.isNaN(verticalAccuracy)) {
                if (!Float.isNaN(horizontalAccuracy)) {
                    accuracy = 1.5F * horizontalAccuracy;
                } else {
                    accuracy = Float.NaN;
                }
            }
            // The negated test also accepts a NaN accuracy, which means neither accuracy was
            // given. For example, a horizontal accuracy of 16 gives 24 and is kept, while 17 gives
            // 25.5 and is ignored.
            if (!(accuracy > 25.0F)) {
                // A fix with the same time as the last one is accepted and overwrites it; only
                // older fixes are dropped.
                if (lastFixTime != Long.MIN_VALUE && fixTimeMs < lastFixTime) {
                    return;
                }
                this.altitude = altitude;
                this.lastFixTime = fixTimeMs;
            }
        }
    }

    public synchronized void reset(long zeroTimeMs) {
        // The reset instant is kept after clearing, so later fixes are still checked against it.
        resetTime = zeroTimeMs;
        altitude = Double.NaN;
        lastFixTime = Long.MIN_VALUE;
    }

    public double getAltitudeAt(long requestTimeMs) {
        synchronized (this) {
            // For example, a fix at 5000 is returned for requests up to 15000 and gives NaN at
            // 15001. A request time before the fix makes the difference negative, and the value is
            // still returned.
            if (lastFixTime != Long.MIN_VALUE && requestTimeMs - lastFixTime <= MAX_USABLE_VALUE_MS) {
                return altitude;
            }
        }

        return Double.NaN;
    }

    public double getAltitude(Location location) {
        long requestTimeMs = SystemClock.elapsedRealtime();
        if (location != null && location.hasAltitude()) {
            // Converts the fix's nanosecond timestamp to milliseconds. If the location has none,
            // it uses the request time, which makes the fix count as fresh.
            long fixTimeMs = location.getElapsedRealtimeNanos() > 0L
                    ? location.getElapsedRealtimeNanos() / 1_000_000L
                    : requestTimeMs;
            updateAltitude(
                    MslAltitudeHelper.getAltitudeMeters(location),
                    location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : Float.NaN,
                    location.hasAccuracy() ? location.getAccuracy() : Float.NaN,
                    fixTimeMs
            );
        }
        return getAltitudeAt(requestTimeMs);
    }

    public double getCurrentAltitude() {
        return getAltitudeAt(SystemClock.elapsedRealtime());
    }
}
