/*
 * Makes static decisions about which route a RouteSession shows: whether its candidate may be used
 * for rerouting, which source to apply, and whether the alternate-route list still matches the
 * active points. Every acceptance test goes through RouteComparison.isAcceptable. A median-spacing
 * check tells densely sampled GPX point lists apart from sparse ones.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RouteUpdateHelper {

    /**
     * When requireMarkers is true, a candidate without markers is rejected. When it is false,
     * markers are not checked.
     */
    public static boolean canReroute(RouteSession session, List visiblePoints,
                                     boolean requireMarkers) {
        if (session == null) {
            return false;
        }
        RouteCandidate candidate = session.getTrackInfo();
        if (candidate == null || !candidate.hasPoints()) {
            return false;
        }
        if (requireMarkers && !candidate.hasMarkers()) {
            return false;
        }
        // Compatibility is checked before the more general acceptance test on the candidate's
        // points.
        if (!candidate.isCompatible(visiblePoints, session.getDetail())) {
            return false;
        }
        return RouteComparison.isAcceptable(candidate.getPoints(), visiblePoints);
    }

    /**
     * Returns 0 when nothing is applied or the session is null, 1 when the cache is applied, 2
     * when the candidate is applied, and 3 when a calculated route with points already exists.
     * Sources are tried in that priority, and the cache counts only if applyCache returns true.
     */
    public static int updateRouteState(RouteSession session, List visiblePoints) {
        if (session == null) {
            return 0;
        }
        if (session.isCalculated() && session.hasPoints()) {
            return 3;
        }
        List cached = session.getCachedRoute();
        if (cached != null
                && RouteComparison.isAcceptable(cached, session.getCachedVisiblePoints())
                && session.applyCache()) {
            return 1;
        }
        RouteCandidate candidate = session.getTrackInfo();
        if (candidate == null || !candidate.hasProfile() || !candidate.hasPoints()
                || candidate.isSubmatch(visiblePoints)
                || !RouteComparison.isAcceptable(candidate.getPoints(), visiblePoints)) {
            return 0;
        }
        session.setRoutePoints(candidate.getPoints());
        session.setWaypoints(candidate.getMarkers());
        session.setCalculated(true);
        return 2;
    }

    /**
     * Returns true when there is nothing to sync, when the alternate routes are already the same
     * list instance, or when the route is accepted and stored. Otherwise it returns false and
     * leaves the alternate routes unchanged.
     */
    public static boolean syncTrack(RouteSession session) {
        if (session == null || !session.hasPoints()) {
            return true;
        }
        List route = session.getRoutePoints();
        if (session.getAltRoutes() == route) {
            return true;
        }
        if (RouteComparison.isAcceptable(route, session.getActivePoints())) {
            session.setAltRoutes(route);
            return true;
        }
        return false;
    }

    /**
     * Needs more than 10 points. With 11 points there are 10 gaps, and the sorted gap at index 5
     * (the upper median) must be at most 250 m.
     */
    public static boolean isSampledDensely(List points) {
        if (points == null || points.size() <= 10) {
            return false;
        }
        List gaps = new ArrayList(points.size() - 1);
        for (int i = 1; i < points.size(); i++) {
            gaps.add(Double.valueOf(equirectangularDistance(
                    (GpxPoint) points.get(i - 1), (GpxPoint) points.get(i))));
        }
        Collections.sort(gaps);
        return ((Double) gaps.get(gaps.size() / 2)).doubleValue() <= 250.0;
    }

    /**
     * Equirectangular approximation: longitude difference scaled by the cosine of the mean
     * latitude, on a 6371000 m sphere.
     */
    public static double equirectangularDistance(GpxPoint a, GpxPoint b) {
        double earthRadius = 6371000.0;
        double averageLat = Math.toRadians((a.getLatitude() + b.getLatitude()) / 2.0);
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        dLon *= Math.cos(averageLat);
        return earthRadius * Math.sqrt(dLat * dLat + dLon * dLon);
    }
}
