package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

// Pre-flight checks for routing requests, and a short-lived guard so a
// request that recently failed is not sent again. Pure decisions — callers
// perform the routing.
public final class RouteRequestGuard {

    // How long a recorded failure blocks the same request.
    private static final long FAILURE_WINDOW_MS = 7200000L;
    // Most failures remembered at once.
    private static final int MAX_RECENT_FAILURES = 32;
    // Start positions within this distance count as the same request.
    private static final double START_MATCH_METERS = 25000.0;
    // Legs between two different regions count as unreachable from this length on.
    private static final double EASTING_KM = 2000;

    /**
     * Oldest failure first: new ones are appended at the end and trimmed from the front.
     */
    public final ArrayDeque<RecentRequest> recentRequests = new ArrayDeque<>();

    // Failures worth tracking:
    //   - "memory limit reached"
    //   - "timeout after"
    //   - "killed by thread-priority-watchdog"
    //   - "no track found"
    public static boolean isLimitError(String err) {
        // Case-sensitive substring tests. Messages from disconnectedLegError start with "memory
        // limit reached", so they match here and in isMemoryLimitError.
        if (err == null) return false;
        return err.contains("memory limit reached") || err.contains("timeout after")
                || err.contains("killed by thread-priority-watchdog")
                || err.contains("no track found");
    }

    // True when err is the memory-limit guard.
    public static boolean isMemoryLimitError(String err) {
        return err != null && err.contains("memory limit reached");
    }

    // Key of a route request: the profile plus every destination coordinate
    // (waypoints[1..]) to 3 decimals; the start is not part of it. Null for
    // requests with no destinations.
    public static String requestKey(List waypoints, String profile) {
        // Destinations that round to the same 3 decimals share a key. Locale.US keeps a decimal
        // point whatever the device locale.
        if (waypoints == null || waypoints.size() < 2) return null;
        StringBuilder sb = new StringBuilder(profile == null ? "" : profile);
        for (int i = 1; i < waypoints.size(); i++) {
            GpxPoint p = (GpxPoint) waypoints.get(i);
            sb.append('|').append(String.format(Locale.US, "%.3f,%.3f", p.getLatitude(), p.getLongitude()));
        }
        return sb.toString();
    }

    // Coarse region of a position; null at 0,0 or outside every region.
    public static String continentOf(double lat, double lon) {
        // Exactly 0,0 counts as an unknown position. Boxes are tested in order and the first match
        // wins.
        if (lon == 0.0 && lat == 0.0) {
            return null;
        }
        if (lon > -168.0 && lon < -25.0 && lat > -57.0) {
            return "the Americas";
        }
        if (lon >= 112.0 && lon <= 155.0 && lat >= -45.0 && lat <= -11.5) {
            return "Australia";
        }
        if (lon >= 165.0 && lon <= 179.5 && lat >= -48.0 && lat <= -33.0) {
            return "New Zealand";
        }
        if (lon >= -25.0 && lon <= 60.0 && lat >= -36.0 && lat <= 72.0) {
            return "Europe/Africa/Asia";
        }
        if (lon > 60.0 && lon <= 150.0 && lat >= 0.0 && lat <= 78.0) {
            return "Europe/Africa/Asia";
        }
        return null;
    }

    // Error message for the first leg that joins two different regions and is
    // at least EASTING_KM long; null if there is none.
    public static String disconnectedLegError(List waypoints) {
        if (waypoints == null) return null;
        for (int i = 0; i + 1 < waypoints.size(); i++) {
            GpxPoint from = (GpxPoint) waypoints.get(i);
            GpxPoint to = (GpxPoint) waypoints.get(i + 1);
            if (from == null || to == null) continue;
            String fromRegion = continentOf(from.getLatitude(), from.getLongitude());
            String toRegion = continentOf(to.getLatitude(), to.getLongitude());
            // A leg between two known, different regions is rejected only from 2000 km on; shorter
            // legs pass. Waypoint numbers in the message are 1-based.
            if (fromRegion != null && toRegion != null && !fromRegion.equals(toRegion)
                    && !(RouteSegmentUtils.haversineMeters(from.getLatitude(), from.getLongitude(),
                            to.getLatitude(), to.getLongitude()) / 1000.0 < EASTING_KM)) {
                return "memory limit reached (not searched: no land connection between waypoint " + (i + 1)
                        + " in " + fromRegion + " and waypoint " + (i + 2) + " in " + toRegion + ")";
            }
        }
        return null;
    }

    public boolean hasRecentFailure(List waypoints, String profile, long now) {
        // Expired entries are pruned during the search, including entries stamped later than now.
        synchronized (this) {
            String key = requestKey(waypoints, profile);
            if (key == null) return false;
            // A non-null key means at least two waypoints, so index 0 exists.
            GpxPoint start = (GpxPoint) waypoints.get(0);
            Iterator<RecentRequest> i = recentRequests.iterator();
            while (i.hasNext()) {
                RecentRequest r = i.next();
                boolean expired = now - r.time >= FAILURE_WINDOW_MS || now < r.time;
                if (expired) { i.remove(); continue; }
                if (r.key.equals(key) && isNearby(r, start)) return true;
            }
            return false;
        }
    }

    public synchronized void recordFailure(List waypoints, String profile, long now) {
        String key = requestKey(waypoints, profile);
        if (key == null) return;
        GpxPoint start = (GpxPoint) waypoints.get(0);
        Iterator<RecentRequest> i = recentRequests.iterator();
        while (i.hasNext()) {
            RecentRequest r = i.next();
            // A matching earlier failure is removed, so the new one restarts the window instead of
            // appearing twice.
            if (r.key.equals(key) && isNearby(r, start)) i.remove();
        }
        // Beyond MAX_RECENT_FAILURES the oldest entries are dropped.
        recentRequests.addLast(new RecentRequest(key, start.getLatitude(), start.getLongitude(), now));
        while (recentRequests.size() > MAX_RECENT_FAILURES) recentRequests.removeFirst();
    }

    // True when the start lies within START_MATCH_METERS of the recorded start.
    public static boolean isNearby(RecentRequest r, GpxPoint start) {
        // Only the start is compared by distance; destinations are compared through the key.
        return RouteSegmentUtils.haversineMeters(r.lat, r.lon, start.getLatitude(), start.getLongitude())
                <= START_MATCH_METERS;
    }

    public static final class RecentRequest {
        public final String key;
        public final double lat;
        public final double lon;
        public final long time;

        public RecentRequest(String key, double lat, double lon, long time) {
            this.key = key;
            this.lat = lat;
            this.lon = lon;
            this.time = time;
        }
    }
}
