package com.renvaren.dmdplayground.map.gpx;

import java.util.List;

/**
 * Whether a router's line can stand as a route's line. A refused line is handled as a failed
 * calculation whose message starts with {@link #REFUSED}.
 */
public final class RouteAnalyzer {

    /** The start of a refused line's failure message. */
    public static final String REFUSED = "ROUTE_LINE_REFUSED";

    private RouteAnalyzer() {}

    public static final class RouteQualityResult {
        public final boolean ok;
        public final String reason;

        RouteQualityResult(boolean ok, String reason) {
            this.ok = ok;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return ok ? "ok" : reason;
        }
    }

    /** A line of fewer than two points, or one running through an avoided block, is refused. */
    public static RouteQualityResult analyzeRoute(List points, List avoids) {
        int count = points == null ? 0 : points.size();
        if (count < 2) return new RouteQualityResult(false, "line of " + count + " point(s)");
        if (avoids != null && !avoids.isEmpty() && BRouterClient.routeCrossesBlocks(avoids, points)) {
            return new RouteQualityResult(false, "line runs through an avoided block");
        }
        return new RouteQualityResult(true, null);
    }

    public static boolean isRouteRefused(String message) {
        return message != null && message.startsWith(REFUSED);
    }
}
