package com.renvaren.dmdplayground.hub.groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Per-member state for the TOO_FAR, OFFLINE and BACK_ONLINE group alerts:
 *
 *   inRange     member was within the radius            -> TOO_FAR may fire once they leave it
 *   tooFarSent  TOO_FAR sent; cleared once back within TOO_FAR_EXIT_FRAC (0.8x radius)
 *   wasOnline   seen with a fix younger than offlineMs  -> OFFLINE may fire once silent
 *   offlineSent OFFLINE sent; cleared (with BACK_ONLINE) once the member is live again
 *
 * Head-on is NOT computed here — {@link GroupTracker} owns the inference and its de-dup.
 */
public final class GroupAlertEngine {

    /** Fraction of the radius a member must come back within before TOO_FAR can fire again. */
    private static final double TOO_FAR_EXIT_FRAC  = 0.8;

    public enum AlertType { TOO_FAR, OFFLINE, BACK_ONLINE, HEAD_ON }

    public enum Bearing { AHEAD, BEHIND, UNKNOWN }

    public static final class Alert {
        public final AlertType type;
        public final GroupMember member;
        /** Distance in metres for TOO_FAR and HEAD_ON; {@link Double#NaN} for OFFLINE / BACK_ONLINE. */
        public final double value;
        public final Bearing bearing;
        public final long timestamp;
        /** HEAD_ON only: time-to-impact in SECONDS. {@link Double#NaN} for all other types. */
        public final double extra;

        public Alert(AlertType type, GroupMember member, double value, Bearing bearing, long timestamp) {
            this(type, member, value, bearing, timestamp, Double.NaN);
        }

        public Alert(AlertType type, GroupMember member, double value, Bearing bearing, long timestamp, double extra) {
            this.type = type; this.member = member; this.value = value; this.bearing = bearing;
            this.timestamp = timestamp; this.extra = extra;
        }
    }

    /** Alert settings. */
    public static final class Settings2 {
        public final boolean isActive;
        public final double maxDistance;
        public final boolean onlineEnabled;
        public final long offlineMs;

        public Settings2(boolean isActive, double maxDistance, boolean onlineEnabled, long offlineMs) {
            this.isActive = isActive; this.maxDistance = maxDistance;
            this.onlineEnabled = onlineEnabled; this.offlineMs = offlineMs;
        }

        /**
         * The engine runs when either TOO_FAR or online alerts are enabled; each check is then
         * gated by its own flag.
         */
        public boolean isActive() { return isActive || onlineEnabled; }
    }

    // per-tracked-member state; pruned when a member leaves the roster.
    public final Set<String> inRange     = new HashSet<>();   // was within the radius
    public final Set<String> tooFarSent  = new HashSet<>();   // TOO_FAR already sent
    public final Set<String> wasOnline   = new HashSet<>();   // seen with a fresh fix
    public final Set<String> offlineSent = new HashSet<>();   // OFFLINE already sent

    /** Bearing of {@code o} from {@code s} in degrees [0,360). */
    public static double bearing(double sLat, double sLon, double oLat, double oLon) {
        double p1 = Math.toRadians(sLat), p2 = Math.toRadians(oLat);
        double dl = Math.toRadians(oLon - sLon);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // This is the initial great-circle bearing. atan2 returns (-180,180], and +360 % 360 maps
        // it to [0,360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Signed angle a-b in degrees, within [-180,180]. */
    public static double angleDiff(double a, double b) {
        // Java's % keeps the sign of a-b, so d lies in (-360,360) before folding. For a=350, b=10:
        // 340 becomes -20.
        double d = (a - b) % 360;
        if (d > 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static Bearing relativeBearing(double sLat, double sLon, Double selfHeading, double oLat, double oLon) {
        // Without a heading the relative side is unknowable.
        if (selfHeading == null || selfHeading.isNaN()) return Bearing.UNKNOWN;
        double diff = Math.abs(angleDiff(bearing(sLat, sLon, oLat, oLon), selfHeading));
        if (diff <= 60) return Bearing.AHEAD;
        if (diff >= 120) return Bearing.BEHIND;
        return Bearing.UNKNOWN;
    }

    /** Returns the de-duplicated alerts fired this tick. */
    public List<Alert> update(long now, Double mLat, Double mLon, Double selfHeading,
                               List<GroupMember> members, String ownUserId, Set<String> excluded,
                               Settings2 groups) {
        // Turning both features off drops all state, so re-enabling starts unarmed and cannot fire
        // stale alerts.
        if (members == null || groups == null || !groups.isActive()) { reset(); return java.util.Collections.emptyList(); }
        List<Alert> out = new java.util.ArrayList<>();
        Set<String> present = new HashSet<>();

        for (GroupMember m : members) {
            if (m == null) continue;
            String id = m.getUserId();
            if (id == null || id.isEmpty() || id.equals(ownUserId)) continue;
            // Excluded members get no alerts and are not kept in `present`, so their state is pruned below.
            if (excluded != null && excluded.contains(id)) continue;
            // Members not sharing location are left out of `present`, so their state is pruned and
            // they start unarmed when sharing resumes.
            if (!m.isSharingLocation()) continue; // not sharing location: contribute no alerts
            present.add(id);

            long live = m.getAgeMs(now);

            // ---- offline / back-online -------------------------------------------------------------
            if (groups.onlineEnabled) {
                // The online check runs before the distance check. A member marked OFFLINE this
                // tick already skips TOO_FAR, and one coming BACK_ONLINE is distance-checked in
                // the same tick.
                checkOnline(m, id, live, groups.offlineMs, out);
            }

            // ---- too-far distance state machine (skipped for members marked offline) ---------------
            if (groups.isActive && !offlineSent.contains(id))
                checkTooFar(m, id, live, mLat, mLon, selfHeading, groups.maxDistance, out);
        }

        // prune state for members no longer present.
        inRange.retainAll(present);
        tooFarSent.retainAll(present);
        wasOnline.retainAll(present);
        offlineSent.retainAll(present);
        if (!groups.onlineEnabled) { wasOnline.clear(); offlineSent.clear(); }
        if (!groups.isActive) { inRange.clear(); tooFarSent.clear(); }
        return out;
    }

    /** Distance state machine: within the radius arms, leaving it sends TOO_FAR once. */
    public void checkTooFar(GroupMember m, String id, long live, Double mLat, Double mLon, Double selfHeading,
                            double maxDistance, List<Alert> out) {
        // Only fixes younger than 60 s are used; older or negative ages leave the state untouched.
        if (mLat == null || mLon == null || live < 0 || live >= 60_000L) return;
        Double oLat = m.getLatitude(), oLon = m.getLongitude();
        if (oLat == null || oLon == null) return;
        double dist = GroupMovementDetector.distanceM(mLat, mLon, oLat, oLon);

        // Within the radius: arm; back within 0.8*radius re-allows a later TOO_FAR.
        if (dist <= maxDistance) {
            inRange.add(id);
            // This is hysteresis. With a 1000 m radius, TOO_FAR fires beyond 1000 m and is
            // re-allowed only below 800 m. Between 800 and 1000 m the state is kept.
            if (dist <= maxDistance * TOO_FAR_EXIT_FRAC) tooFarSent.remove(id);
            return;
        }
        // Outside the radius after having been within it: fire TOO_FAR once.
        if (inRange.contains(id) && tooFarSent.add(id)) {
            out.add(new Alert(AlertType.TOO_FAR, m, dist,
                    relativeBearing(mLat, mLon, selfHeading, oLat, oLon), live));
        }
    }

    /** Online state machine: OFFLINE once a previously live member is silent for offlineMs, BACK_ONLINE when live again. */
    public void checkOnline(GroupMember m, String id, long live, long offlineMs, List<Alert> out) {
        // A negative age matches neither branch and changes nothing.
        if (live >= 0 && live < offlineMs) {
            wasOnline.add(id);
            if (offlineSent.remove(id))
                out.add(new Alert(AlertType.BACK_ONLINE, m, Double.NaN, Bearing.UNKNOWN, live));
        } else if (live >= offlineMs) {
            // OFFLINE needs a prior live sighting, so a member silent since first seen never
            // triggers it.
            if (wasOnline.contains(id) && offlineSent.add(id))
                out.add(new Alert(AlertType.OFFLINE, m, Double.NaN, Bearing.UNKNOWN, live));
        }
    }

    /** Clear all state. */
    public void reset() {
        inRange.clear(); tooFarSent.clear(); wasOnline.clear(); offlineSent.clear();
    }
}
