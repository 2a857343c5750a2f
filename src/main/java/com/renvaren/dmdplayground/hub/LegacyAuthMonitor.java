package com.renvaren.dmdplayground.hub;

import android.util.Log;

import com.renvaren.dmdplayground.utils.CrashReporter;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Counts consecutive 403 responses on the legacy server and, once a burst
 * reaches the threshold, reports it and calls
 * {@link HubSessionStore#declareSessionDead(String)} a single time.
 *
 * <p>Any 2xx response zeros the counter and re-arms {@link #burstFired}.
 */
public abstract class LegacyAuthMonitor {

    private static final String TAG = "LegacyAuthMon";

    /** Consecutive 403s on the legacy x-user-token path before the
     *  session is declared dead. */
    private static final int BURST_THRESHOLD = 3;

    /** Process-global counter. Resets on any 2xx or via {@link #reset()}. */
    private static final AtomicInteger burstCount = new AtomicInteger(0);

    /** Once true, further 403s become no-ops — the session-dead signal has
     *  already fired. Cleared by a 2xx or {@link #reset()}. */
    private static volatile boolean burstFired = false;

    /**
     * Records the status code of a legacy-server response.
     *
     * @param httpStatus HTTP response code
     */
    public static void handleStatus(int httpStatus) {
        // Example with threshold 3: the sequence 403, 500, 403, 403 fires on the last 403, because
        // 500 neither counts nor resets.
        if (httpStatus == 403) {
            // The counter keeps rising after firing; only a 2xx or reset zeroes it.
            int n = burstCount.incrementAndGet();
            // The unsynchronized check keeps later 403s off the lock once the signal has fired.
            // The check under the lock lets only one thread fire.
            if (n >= BURST_THRESHOLD && !burstFired) {
                // Double-checked locking so only the first firing emits the
                // session-dead signal.
                synchronized (LegacyAuthMonitor.class) {
                    if (!burstFired) {
                        burstFired = true;
                        Log.w(TAG, "Saw " + n + " consecutive 403s on legacy server —"
                                + " session is server-side-degraded, firing"
                                + " SessionExpiredBus to prompt re-login");
                        // Failures while reporting are swallowed, so declareSessionDead below
                        // still runs.
                        try {
                            CrashReporter.addBreadcrumb(
                                    "hubauth",
                                    "legacy_403_burst: " + n + " consecutive 403s");
                            JSONObject ctx = new JSONObject();
                            ctx.put("path", "legacy_x_user_token");
                            ctx.put("http_code", 403);
                            ctx.put("error_code", "consecutive_403_burst");
                            ctx.put("fired_session_expired", true);
                            CrashReporter.writeHubAuthReport(
                                    "legacy_403_burst", ctx);
                        } catch (Throwable ignore) {}
                        HubSessionStore.declareSessionDead("legacy_403_burst");
                    }
                }
            }
        } else if (httpStatus >= 200 && httpStatus < 300) {
            // Any 2xx resets the streak and re-arms the firing.
            burstCount.set(0);
            burstFired = false;
        }
        // Other codes neither increment nor reset.
    }

    /**
     * Reset the counter and re-arm for another firing. Safe to call from
     * any thread.
     */
    public static void reset() {
        burstCount.set(0);
        burstFired = false;
    }
}
