package com.renvaren.dmdplayground.license;

import android.os.Build;

/**
 * Decides whether ActivityOptions offers setPendingIntentBackgroundActivityStartMode.
 * The purchase flow is skipped on devices where it is missing.
 */
public abstract class BackgroundStartSupport {

    /**
     * Null until first checked. Concurrent first calls compute the same value, so the
     * unsynchronised write is harmless.
     */
    public static volatile Boolean cachedSupport;

    /** Cached result of {@link #supportsBackgroundStartMode} for this device. */
    public static boolean isBackgroundStartModeSupported() {
        Boolean cached = cachedSupport;
        if (cached == null) {
            Class<?> activityOptions = null;
            try {
                // Looked up by name, so a missing class gives "unsupported" instead of an
                // exception.
                activityOptions = Class.forName("android.app.ActivityOptions");
            } catch (Throwable ignored) {
                // Treated as unsupported below.
            }
            cached = supportsBackgroundStartMode(Build.VERSION.SDK_INT, activityOptions);
            cachedSupport = cached;
        }
        return cached;
    }

    /**
     * Below API 34 always true; from API 34 on, true unless ActivityOptions or
     * its setPendingIntentBackgroundActivityStartMode method is missing.
     */
    public static boolean supportsBackgroundStartMode(int sdkVersion, Class<?> activityOptions) {
        // Below API 34 the background start mode setting does not exist, so there is nothing to
        // require.
        if (sdkVersion < 34) {
            return true;
        }
        if (activityOptions == null) {
            return false;
        }
        try {
            activityOptions.getMethod("setPendingIntentBackgroundActivityStartMode", int.class);
            return true;
        } catch (NoSuchMethodException missing) {
            return false;
        } catch (Throwable unknown) {
            // Any other failure while probing is treated as supported.
            return true;
        }
    }
}
