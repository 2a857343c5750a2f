package com.renvaren.dmdplayground.hub.liveevent;

/** Movement bookkeeping: arms on a jump of more than 1 km from the reference, fires once when
 *  back within 150 m. Pure logic — testable without a View. */
public final class MovementGate {

    private boolean armed;

    MovementGate(boolean armed) {
        this.armed = armed;
    }

    boolean isArmed() {
        return armed;
    }

    /** Re-check against the reference point; true exactly when a message is due. */
    boolean checkMovement(double latitude, double longitude, double referenceLatitude, double referenceLongitude,
                          EventStatus status, boolean allowInitialImmediate) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)
                || Double.isNaN(referenceLatitude) || Double.isNaN(referenceLongitude)) {
            return false;
        }
        double distance = AlertTracker.haversineMeters(referenceLatitude, referenceLongitude, latitude, longitude);
        // A jump beyond 1 km arms the gate but never fires in the same call.
        if (distance > 1000) {
            armed = true;
            return false;
        }
        // Between 150 m and 1 km the armed state is unchanged; allowInitialImmediate blocks firing
        // without disarming.
        if (!armed || distance > 150 || allowInitialImmediate) {
            return false;
        }
        // Outside ACTIVE and BREAK the gate stays armed.
        if (status != EventStatus.ACTIVE && status != EventStatus.BREAK) {
            return false;
        }
        // Disarmed before returning true, so each arming fires at most once.
        armed = false;
        return true;
    }

    void arm() {
        armed = true;
    }

    void disarm() {
        armed = false;
    }
}
