package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Key of a route line for {@link RouteCandidate}'s cache: its two ends, rounded as
 * {@link RouteCandidate#formatCoord} rounds them. Simplifying a line keeps its ends, so an
 * original line and its simplified copy share the key; a line with other ends does not.
 */
public final class TripHubPanel {
    private TripHubPanel() {}

    /** The key of {@code points} (GpxPoints), or "" when there are fewer than two. */
    public static String prefs(List points) {
        if (points == null || points.size() < 2) return "";
        GpxPoint first = (GpxPoint) points.get(0);
        GpxPoint last = (GpxPoint) points.get(points.size() - 1);
        return RouteCandidate.formatCoord(first.getLatitude()) + "," + RouteCandidate.formatCoord(first.getLongitude())
                + ";" + RouteCandidate.formatCoord(last.getLatitude()) + "," + RouteCandidate.formatCoord(last.getLongitude());
    }
}
