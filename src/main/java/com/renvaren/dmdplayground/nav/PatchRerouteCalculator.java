package com.renvaren.dmdplayground.nav;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.GpxWriter;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.planner.RouteGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Patch reroute: instead of re-planning the whole route after a miss, route only from the
 * rider to a rejoin point further along the current route and graft that onto it.
 *
 * <h2>Retry ladder</h2>
 * Each rung multiplies the rejoin search window by four; from rung 2 on no patch is offered
 * and a full reroute is expected instead (see {@link #getRung}).
 */
public final class PatchRerouteCalculator {

    /** Below this remaining distance a full reroute is cheap enough. */
    private static final double MIN_PATCH_REMAINING_M = 40_000.0;

    /** Beyond this the rider is not missing a turn, they are somewhere else: route change. */
    private static final double MAX_PATCH_OFFROUTE_M = 30_000.0;

    /** Minimum search window ahead of the rider. */
    private static final double MIN_PATCH_SEARCH_WINDOW_M = 3_000.0;

    /** After this long since the last attempt the rung starts again from 0. */
    private static final long PATCH_STATE_EXPIRY_MS = 600_000L;

    /** Past this heading–bearing gap the rider is heading away from the rejoin point. */
    private static final double FORWARD_HEADING_MAX_DELTA_DEG = 120.0;

    /** Attempt counter; an attempt is current while its number equals this. */
    public int attempts = 0;

    /** Escalation rung for the current off-route episode. */
    public int rung = 0;

    /** Time of the last patch attempt, 0 when none. */
    public long lastAttemptTime = 0L;

    /** Starts a new attempt and returns its number. */
    public int nextRung() {
        // Pre-increment: the first call returns 1. attempts is never reset here, so numbers stay
        // unique.
        return ++attempts;
    }

    public void incrementAttempts() {
        // Advancing without handing out a number makes any number given out earlier fail
        // isCurrentAttempt.
        attempts++;
    }

    public void incrementRung() {
        rung++;
    }

    public void resetRung() {
        rung = 0;
    }

    public void setLastAttempt(long attemptTime) {
        this.lastAttemptTime = attemptTime;
    }

    public void reset() {
        // attempts is left alone, so attempt numbers handed out before a reset stay comparable.
        rung = 0;
        lastAttemptTime = 0L;
    }

    public int getRung() {
        return rung;
    }

    public boolean isCurrentAttempt(int attempt) {
        return attempt == attempts;
    }

    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing from point 1 to point 2, clockwise from north; (0,0) to
        // (0,1) gives 90.
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
                - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        // atan2 gives (-180, 180]; adding 360 and taking the remainder maps -90 to 270, so the
        // result is in [0, 360).
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Absolute angular difference between two compass bearings, in [0, 180]. */
    public static double angleDifference(double a, double b) {
        // 350 and 10 give 340, folded to 20.
        double diff = Math.abs(a - b) % 360.0;
        return diff > 180.0 ? 360.0 - diff : diff;
    }

    /**
     * For each of {@code waypoints}, the index of the nearest {@code route} point, scanning
     * forward only so that each match lies at or after the previous one.
     *
     * @return index into {@code route} per waypoint, {@code -1} when nothing is within 25 m
     */
    @NonNull
    public static int[] matchIndices(@NonNull List<InstructionPoint> waypoints,
                              @NonNull List<GpxPoint> route) {
        int[] out = new int[waypoints.size()];
        int from = 0;
        for (int i = 0; i < waypoints.size(); i++) {
            InstructionPoint ins = waypoints.get(i);
            double best = Double.MAX_VALUE;
            int bestIdx = -1;
            // The scan restarts at the previous match, so two waypoints can map to the same index.
            for (int j = from; j < route.size(); j++) {
                GpxPoint rp = route.get(j);
                double d = RouteGeometry.haversineMeters(
                        ins.getStartOffset(), ins.getEndOffset(), rp.getLat(), rp.getLon());
                if (d < best) {
                    best = d;
                    bestIdx = j;
                } else if (bestIdx >= 0 && d > best + 2_000.0) {
                    break;
                }
            }
            // An unmatched waypoint does not advance the scan start; an empty route gives -1 for
            // every waypoint.
            if (bestIdx < 0 || best > 25.0) {
                out[i] = -1;
                continue;
            }
            out[i] = bestIdx;
            from = bestIdx;
        }
        return out;
    }

    /**
     * A patch found by {@link #tryPatch}. {@code null} from there means a full reroute is
     * preferred.
     */
    public static final class PatchResult {
        public final int rejoinIndex;
        @NonNull public final GpxPoint rejoinPoint;
        /** Stored route points the rejoin index refers to. */
        @NonNull public final List<GpxPoint> route;
        /** Fraction of the route still ahead of the rejoin point. */
        public final double remainingFraction;
        public final double riderAlong;
        public final double remaining;
        public final double offRouteMeters;
        /** Route distance at the moment the patch was chosen. */
        public final double sourceDistance;
        /** Distance along the route to the rejoin point. */
        public final double rejoinAlong;

        public PatchResult(int rejoinIndex, @NonNull List<GpxPoint> route, @NonNull double[] cum,
                    double riderAlong, double remaining, double offRouteMeters, double sourceDistanceMeters) {
            this.rejoinIndex = rejoinIndex;
            this.rejoinPoint = route.get(rejoinIndex);
            this.route = route;
            // max(1.0, …) avoids dividing by zero on a zero-length route. A total of 50,000 m with
            // the rejoin at 20,000 m gives 0.6. cum must have one entry per route point.
            this.remainingFraction = (cum[cum.length - 1] - cum[rejoinIndex]) / Math.max(1.0, cum[cum.length - 1]);
            this.riderAlong = riderAlong;
            this.remaining = remaining;
            this.offRouteMeters = offRouteMeters;
            this.sourceDistance = sourceDistanceMeters;
            this.rejoinAlong = cum[rejoinIndex];
        }
    }

    /**
     * Index of the first route point at least {@code targetDistance} metres along the route,
     * moved forward to the first matched waypoint at or after it when that one lies within
     * 5 km further and is not the last point.
     *
     * @return the rejoin index, or {@code -1} when none is left before the route end
     */
    public static int findRejoinIndex(@NonNull List<GpxPoint> route,
                                @NonNull double[] cum,
                                @Nullable List<InstructionPoint> waypoints,
                                double targetDistance) {
        // A target at or past the route end gives -1.
        if (cum[cum.length - 1] <= targetDistance) return -1;

        int nearest = -1;
        for (int i = 0; i < route.size(); i++) {
            if (cum[i] >= targetDistance) { nearest = i; break; }
        }
        // The last point is never chosen, so at least one segment stays after the rejoin.
        if (nearest < 0 || nearest >= route.size() - 1) return -1;

        if (waypoints != null && !waypoints.isEmpty()) {
            int[] wpIndex = matchIndices(waypoints, route);
            double limit = targetDistance + 5_000.0;
            for (int i = 0; i < wpIndex.length; i++) {
                int j = wpIndex[i];
                // Unmatched waypoints (-1) always fall below nearest, which is at least 0, and are
                // skipped with those behind it.
                if (j < nearest) continue;
                // Only the first waypoint at or after nearest decides; a target of 12,000 m gives
                // a limit of 17,000 m.
                if (cum[j] > limit) return nearest;
                if (j >= route.size() - 1) return nearest;
                return j;
            }
        }
        return nearest;
    }

    /**
     * Looks for a patch reroute for the rider at ({@code lat}, {@code lon}).
     *
     * @return the patch, or {@code null} when a full reroute should be done instead
     */
    @Nullable
    public PatchResult tryPatch(@NonNull GpxRoute route, @Nullable String navProfile,
                                double lat, double lon, boolean hasHeading, float heading,
                                double speed, long now) {
        List<GpxPoint> vias = route.getPoints();
        // Up to two vias are accepted; more means stops a rejoin chosen by distance could jump
        // over.
        if (vias != null && vias.size() > 2) {
            Log.d("NAV",
                    "Patch reroute skipped \u2014 multi-stop nav (" + vias.size()
                    + " vias); a distance-chosen rejoin could skip a stop");
            return null;
        }
        long last = this.lastAttemptTime;
        // A zero time never resets the rung. This method does not record the attempt time;
        // setLastAttempt does.
        if (last > 0L && now - last > PATCH_STATE_EXPIRY_MS) {
            rung = 0;
        }
        // From rung 2 on the result is always null.
        if (rung >= 2) {
            Log.d("NAV", "Patch reroute: rung " + rung + " \u2014 rider has changed corridor, doing a full reroute");
            return null;
        }
        String routeProfile = route.getRoutingProfile();
        // Profiles are compared only when both are known.
        if (routeProfile != null && navProfile != null && !routeProfile.equals(navProfile)) {
            Log.d("NAV",
                    "Patch reroute skipped \u2014 route profile '" + routeProfile + "' != nav profile '" + navProfile
                    + "'; tail would be stale");
            return null;
        }
        List<GpxPoint> points = route.getCalculatedPoints();
        // Fewer than four points, or none, gives null.
        if (points != null && points.size() >= 4) {
            double[] cum = RouteGeometry.cumulativeDistances(points);
            double riderAlong = GpxWriter.distanceAlongRoute(lat, lon, points, cum);
            // A negative along-route distance ends the attempt without a log line.
            if (riderAlong < 0.0) {
                return null;
            }
            double remaining = cum[cum.length - 1] - riderAlong;
            if (remaining < MIN_PATCH_REMAINING_M) {
                Log.d("NAV",
                        "Patch reroute skipped \u2014 only " + (int) (remaining / 1000.0)
                        + " km remaining, a full reroute is cheap here");
                return null;
            }
            double offRoute = RouteGeometry.distanceToRoute(lat, lon, points);
            if (offRoute > MAX_PATCH_OFFROUTE_M) {
                Log.d("NAV",
                        "Patch reroute skipped \u2014 " + (int) (offRoute / 1000.0)
                        + " km off route; that is a new corridor, not a missed turn");
                return null;
            }
            // The window grows with the distance off route and the speed, and by 4x per rung.
            double window = Math.max(MIN_PATCH_SEARCH_WINDOW_M,
                    Math.max(offRoute * 2.0, (speed > 0.0 ? speed : 0.0) * 90.0)) * Math.pow(4.0, rung);
            // 2,000 m off route at speed 30 gives max(3,000, 4,000, 2,700) = 4,000 m at rung 0 and
            // 16,000 m at rung 1. A negative speed counts as 0.
            int rejoin = findRejoinIndex(points, cum, route.getInstructionPoints(), riderAlong + window);
            if (rejoin < 0) {
                return null;
            }
            // Checked only at rung 0. Heading more than 120° away from the rejoin raises the
            // stored rung to 1, even if no rejoin is then found.
            if (hasHeading && rung < 1) {
                GpxPoint target = points.get(rejoin);
                if (angleDifference(heading, bearingDegrees(lat, lon, target.getLat(), target.getLon()))
                        > FORWARD_HEADING_MAX_DELTA_DEG) {
                    rung++;
                    // window was computed at rung 0, so window × 4 equals the rung-1 window.
                    rejoin = findRejoinIndex(points, cum, route.getInstructionPoints(), window * 4.0 + riderAlong);
                    Log.d("NAV", "Patch reroute: heading is away from the rejoin \u2014 skipping to rung " + rung);
                    if (rejoin < 0) {
                        return null;
                    }
                }
            }
            // sourceDistance holds the route distance before any merge.
            return new PatchResult(rejoin, points, cum, riderAlong, remaining, offRoute, route.getDistance());
        }
        return null;
    }

    /**
     * Replaces the points of {@code route} with {@code prefix} followed by the points of
     * {@code tailPatch} after {@code rejoinIndex}, combines the waypoints of both, and updates
     * the distance and the first via point. Returns the new point list.
     */
    @NonNull
    public static List<GpxPoint> mergeRouteTail(@NonNull GpxRoute route,
                                         @NonNull List<GpxPoint> tailPatch,
                                         @NonNull List<GpxPoint> prefix,
                                         @Nullable List<InstructionPoint> oldWaypoints,
                                         int rejoinIndex,
                                         double prefixRemaining,
                                         double tailPatchDistance,
                                         double detourFactor) {
        // The rejoin point itself is not copied from tailPatch; only the points after it follow
        // the prefix.
        List<GpxPoint> merged = new ArrayList<>(prefix.size() + (tailPatch.size() - rejoinIndex));
        merged.addAll(prefix);
        for (int j = rejoinIndex + 1; j < tailPatch.size(); j++) {
            merged.add(tailPatch.get(j));
        }
        // Read before setWaypoints below replaces them; tail matching relies on the old list.
        List<InstructionPoint> routeWaypoints = route.getInstructionPoints();
        List<InstructionPoint> waypoints = new ArrayList<>();
        if (oldWaypoints != null) {
            for (int i = 0; i < oldWaypoints.size(); i++) {
                // Only the last old waypoint can be dropped. Locale.US lowercasing keeps the match
                // independent of the device locale.
                InstructionPoint ins = oldWaypoints.get(i);
                // A final "destination" instruction only marks the rejoin point; drop it.
                if (i != oldWaypoints.size() - 1 || ins.getInstruction() == null
                        || !ins.getInstruction().toLowerCase(Locale.US).contains("destination")) {
                    waypoints.add(ins);
                }
            }
        }
        if (routeWaypoints != null && !routeWaypoints.isEmpty()) {
            // Matched against tailPatch, not the merged list. Unmatched (-1) waypoints and those
            // before rejoinIndex are dropped, and old waypoints come first.
            int[] wpIndex = matchIndices(routeWaypoints, tailPatch);
            for (int i = 0; i < wpIndex.length; i++) {
                if (wpIndex[i] >= rejoinIndex) waypoints.add(routeWaypoints.get(i));
            }
        }
        route.setCalculatedPoints(merged);
        route.setInstructionPoints(waypoints);

        // 8,000 + 50,000 × 1.1 = 63,000 m. If either part is zero or negative, -1 is stored.
        if (prefixRemaining > 0 && tailPatchDistance > 0) route.setDistance(
            prefixRemaining
            + tailPatchDistance * detourFactor);
        else route.setDistance(-1);

        // Move the first via point to the start of the new prefix.
        List<GpxPoint> vias = route.getPoints();
        if (vias != null && vias.size() >= 2 && !prefix.isEmpty()) {
            GpxPoint rp = prefix.get(0);
            // Sets the list in place, which needs a modifiable via list; skipped with fewer than
            // two vias or an empty prefix.
            vias.set(0, new GpxPoint(rp.getLat(), rp.getLon()));
        }
        return merged;
    }
}
