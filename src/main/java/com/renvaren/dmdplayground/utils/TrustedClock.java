package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

/**
 * Millisecond wall clock derived from trusted anchors and the elapsed-real-time clock.
 *
 * <p>Resolution order:</p>
 *
 * <ol>
 *   <li><b>Server anchor:</b> a server time reading. Yields {@code nowMs = serverAnchorMs +
 *       (elapsedNow - serverAnchorElapsed)}.</li>
 *   <li><b>GPS anchor, only while no server anchor exists:</b> the time of the last GPS
 *       fix plus elapsed time since it. An anchor older than {@link #MAX_GPS_AGE_MS}
 *       is ignored.</li>
 *   <li><b>API level 33+:</b> {@code SystemClock.currentNetworkTimeClock()}.</li>
 *   <li><b>Last resort:</b> the system clock plus the last known server offset.</li>
 * </ol>
 *
 * <p>Server anchors persist their offset across launches. The GPS anchor is kept in
 * memory only.</p>
 */
public final class TrustedClock {

    private static final String PREFS = "trusted_clock";
    private static final String KEY_OFFSET = "server_offset_ms";
    private static final String KEY_HAS_OFFSET = "has_server_offset";

    // Reject server anchors with an implausibly long round trip.
    private static final long MAX_RTT_MS = 20_000L;

    // A GPS anchor older than this (6 h) is treated as "no GPS".
    private static final long MAX_GPS_AGE_MS = 6 * 60 * 60 * 1000L;

    private static final Object lock = new Object();
    private static SharedPreferences prefs;
    private static long offsetMs;                 // server time minus system time
    private static long serverAnchorMs;           // 0 until a server time arrives
    private static long serverAnchorElapsed;
    private static long gpsAnchorMs;              // 0 until a GPS fix arrives
    private static long gpsAnchorElapsed;         // (memory-only, never persisted)
    private static boolean hasOffset;
    private static boolean loaded;

    private TrustedClock() {}

    /** Loads the persisted offset. Safe to call more than once; later calls no-op. */
    public static void init(Context context) {
        synchronized (lock) {
            // A null context leaves loaded false, so a later call with a real context still loads
            // the stored offset.
            if (loaded || context == null) {
                return;
            }
            prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            hasOffset = prefs.getBoolean(KEY_HAS_OFFSET, false);
            offsetMs = prefs.getLong(KEY_OFFSET, 0L);
            loaded = true;
        }
    }

    /**
     * Returns the best available millisecond wall-clock reading. Server anchor
     * beats GPS anchor beats API-33 network time beats the offset-corrected system clock.
     */
    public static long nowMs() {
        return nowMs(SystemClock.elapsedRealtime(), System.currentTimeMillis());
    }

    /** Test seam: deterministic resolution chain for a given elapsed/system pair. */
    static long nowMs(long elapsedNow, long systemNowMs) {
        synchronized (lock) {
            // An elapsed value of 0 means no anchor. Once a server anchor exists it always wins,
            // and GPS fixes are then ignored. Anchors live only in memory, so after a restart only
            // the persisted offset survives.
            if (serverAnchorElapsed > 0) {
                return serverAnchorMs + (elapsedNow - serverAnchorElapsed);
            }
            if (gpsAnchorElapsed > 0
                    && (elapsedNow - gpsAnchorElapsed) <= MAX_GPS_AGE_MS) {
                return gpsAnchorMs + (elapsedNow - gpsAnchorElapsed);
            }
        }
        // Called outside the lock so the lock is not held during the platform call. The call
        // throws when no network time is known, hence the catch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                return SystemClock.currentNetworkTimeClock().millis();
            } catch (Throwable ignored) {
                // Clock not available; fall through to the offset-corrected system clock.
            }
        }
        synchronized (lock) {
            // Without any server reading ever stored, this is the raw system clock.
            return hasOffset ? systemNowMs + offsetMs : systemNowMs;
        }
    }

    /**
     * Records a server wall-clock reading. `requestElapsedMs` and `responseElapsedMs`
     * are {@link SystemClock#elapsedRealtime()} samples bracketing the request that
     * produced `serverTimeMs`. The midpoint of that window anchors the reading,
     * compensating for network latency; readings with a non-positive time or an
     * implausible RTT are dropped.
     */
    public static void onServerTime(long serverTimeMs, long requestElapsedMs,
                                    long responseElapsedMs) {
        onServerTime(serverTimeMs, requestElapsedMs, responseElapsedMs, System.currentTimeMillis());
    }

    /** Test seam: accepts a fixed "now" for `systemNowMs`. */
    static void onServerTime(long serverTimeMs, long requestElapsedMs,
                             long responseElapsedMs, long systemNowMs) {
        // Example: request at 1000 and response at 1400 give rtt 400 and a midpoint of 1200. The
        // server reading is assumed to be taken 200 ms before the response. With systemNow 49_500,
        // systemAtServer is 49_300, and a server time of 50_000 gives an offset of 700.
        long rtt = responseElapsedMs - requestElapsedMs;
        // A negative rtt means the two samples are swapped or were not taken from the same clock.
        if (serverTimeMs <= 0 || rtt < 0 || rtt > MAX_RTT_MS) {
            return;
        }
        long midpointElapsed = requestElapsedMs + (rtt / 2);
        long systemAtServer = systemNowMs - (responseElapsedMs - midpointElapsed);
        synchronized (lock) {
            serverAnchorMs = serverTimeMs;
            serverAnchorElapsed = midpointElapsed;
            offsetMs = serverTimeMs - systemAtServer;
            hasOffset = true;
            // Before init() there are no prefs, so the offset is kept in memory only for this
            // process.
            if (prefs != null) {
                prefs.edit()
                        .putLong(KEY_OFFSET, offsetMs)
                        .putBoolean(KEY_HAS_OFFSET, true)
                        .apply();
            }
        }
    }

    /**
     * Records a GPS-derived wall-clock anchor from a location. A
     * {@link Location#getTime()} of 0 or a non-GPS provider is skipped. The fix
     * time is anchored at the fix's {@link Location#getElapsedRealtimeNanos()},
     * so an older location still anchors correctly.
     */
    public static void onGpsFix(Location location) {
        if (location == null || location.getTime() <= 0
                || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return;
        }
        long fixElapsedMs = location.getElapsedRealtimeNanos() / 1_000_000L;
        // Zero or negative values would collide with the "no anchor" sentinel checked in nowMs.
        if (fixElapsedMs <= 0) {
            return;
        }
        synchronized (lock) {
            gpsAnchorMs = location.getTime();
            gpsAnchorElapsed = fixElapsedMs;
        }
    }

    /** Trusted clock minus the unit's wall clock, in ms (0 = in sync). */
    public static long unitClockErrorMs() {
        // When resolution reaches the last step, this equals the stored offset (or 0 with none).
        // The system clock is read twice, so a few ms of difference can appear.
        return nowMs() - System.currentTimeMillis();
    }

    /** Tests only: clears the server and GPS anchors. */
    static void forgetAnchorsForTest() {
        synchronized (lock) {
            // The offset and the loaded state are kept, so nowMs falls back to network time or the
            // offset-corrected clock.
            gpsAnchorElapsed = 0;
            gpsAnchorMs = 0;
            serverAnchorElapsed = 0;
            serverAnchorMs = 0;
        }
    }

    /** Tests only: returns the singleton to a pristine state. */
    static void resetForTest() {
        synchronized (lock) {
            offsetMs = 0;
            gpsAnchorElapsed = 0;
            gpsAnchorMs = 0;
            serverAnchorElapsed = 0;
            serverAnchorMs = 0;
            hasOffset = false;
            loaded = false;
            prefs = null;
        }
    }
}
