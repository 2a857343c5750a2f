package com.renvaren.dmdplayground.devices.fuel;

public abstract class PlausibilityCheck {

    /**
     * After 30 s, up to 3 km is accepted; below 10 s the 1 km floor applies. Zero or backward
     * deltas are never plausible, and a non-positive elapsedMs allows 1 km.
     */
    public static boolean isPlausibleJump(double deltaKm, long elapsedMs) {
        if (deltaKm <= 0) return false;
        // Allow up to 100 m/s of travel over the elapsed time, at least 1 km
        double maxPlausibleKm = elapsedMs > 0
                ? Math.max(1.0, (elapsedMs * 0.1) / 1000.0)
                : 1.0;
        return deltaKm <= maxPlausibleKm;
    }
}
