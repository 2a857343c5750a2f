package com.renvaren.dmdplayground.hub.liveevent;

/**
 * Auto-end finish arming, fed by live GPS. A fix farther than {@link #ARM_M} from the finish arms;
 * an armed fix within {@link #ARRIVED_M} of the finish, while riding and not manually stopped,
 * fires the end once and disarms.
 *
 * Pure and unit-testable: instantiate with the persisted seed and feed fixes from the location feed.
 */
public final class LiveEventFinish {

    // Arming boundary — a fix beyond this distance from the event's finish arms the auto-end.
    public static final double ARM_M = 1000;

    // Arrival boundary — well inside ARM_M, so arm and fire have real hysteresis.
    public static final double ARRIVED_M = 150;

    /**
     * The caller persists this flag and passes it back in as the seed.
     */
    private boolean armed;

    /** @param armedSeed the persisted arm flag. */
    public LiveEventFinish(boolean armedSeed) {
        armed = armedSeed;
    }

    /** The current arm flag. */
    public boolean isArmed() {
        return armed;
    }

    /**
     * Feed one location fix (NaN lat,lon = no fix).
     *
     * @param posLat        fix latitude, or NaN when there's no fix yet
     * @param posLon        fix longitude, or NaN when there's no fix yet
     * @param finishLat     the event's finish latitude (NaN = unknown — the arm ring can never form)
     * @param finishLon     the event's finish longitude (NaN = unknown)
     * @param state         the current live-event state (only ACTIVE / BREAK qualify)
     * @param manualStopped the user's explicit-stop guard — never auto-end what they stopped
     * @return true exactly once, on the armed fix that arrives at the finish: fire the end.
     */
    public boolean onFix(double posLat, double posLon, double finishLat, double finishLon,
                         LiveState state, boolean manualStopped) {
        // Any missing coordinate leaves the arm state unchanged.
        if (Double.isNaN(posLat) || Double.isNaN(posLon)
                || Double.isNaN(finishLat) || Double.isNaN(finishLon)) return false;
        double dist = LiveEventAlerts.haversineM(finishLat, finishLon, posLat, posLon);

        // Every fix beyond 1000 m arms. Starting at the finish does not arm until the rider has
        // been more than 1 km away.
        if (dist > ARM_M) {
            armed = true;
            return false;
        }

        // Inside ARRIVED_M: fire only when mid-ride and the user hasn't explicitly stopped.
        if (armed && !(dist > ARRIVED_M) && !manualStopped
                && (state == LiveState.ACTIVE || state == LiveState.BREAK)) {
            // Disarming makes the end fire once. Firing again needs another fix beyond ARM_M, or a
            // rearm.
            armed = false;
            return true;
        }
        // Fixes between 150 m and 1000 m leave the arm state as it is. That band is the
        // hysteresis.
        return false;
    }

    /** Re-arm. */
    public void rearm() {
        armed = true;
    }

    /** A clean slate for the next run. */
    public void reset() {
        armed = false;
    }
}
