package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rules for whether a route's cached calculation belongs to a given set
 * of points, and whether points read as a line.
 */
public final class RouteCalcRules {

    /**
     * Largest median gap between consecutive points for them to still
     * count as a line.
     */
    static final double LINE_MEDIAN_GAP_M = 250.0;

    private RouteCalcRules() {
    }

    /**
     * True when the route's cached calculation has calculated points and
     * is valid for {@code clearPts} with the route's routing profile.
     * Unless {@code instructionsOptional} is set, the cached calculation
     * must also have instructions.
     */
    public static boolean blockIsTheRoute(GpxRoute route, List<GpxPoint> clearPts, boolean instructionsOptional) {
        if (route == null) {
            return false;
        }
        PreRenderedData prd = route.getPreRendered();
        if (prd == null || !prd.hasCalculatedPoints()) {
            return false;
        }
        if (!instructionsOptional && !prd.hasInstructions()) {
            return false;
        }
        return prd.isValidFor(clearPts, route.getRoutingProfile());
    }

    /**
     * True when there are more than 10 points and the median gap between
     * consecutive points is at most {@link #LINE_MEDIAN_GAP_M}.
     */
    public static boolean pointsAreALine(List<GpxPoint> calc) {
        // Ten or fewer points never count as a line, however close together they are.
        if (calc == null || calc.size() <= 10) {
            return false;
        }
        List<Double> gaps = new ArrayList<>(calc.size() - 1);
        for (int i = 1; i < calc.size(); i++) {
            gaps.add(metres(calc.get(i - 1), calc.get(i)));
        }
        Collections.sort(gaps);
        // With an even number of gaps this picks the upper of the two middle values, e.g. 11
        // points give 10 gaps and index 5.
        return gaps.get(gaps.size() / 2) <= LINE_MEDIAN_GAP_M;
    }

    /**
     * Equirectangular distance in metres.
     */
    static double metres(GpxPoint a, GpxPoint b) {
        double midLat = Math.toRadians((a.getLat() + b.getLat()) / 2.0);
        double dLat = Math.toRadians(b.getLat() - a.getLat());
        double dLon = Math.toRadians(b.getLon() - a.getLon()) * Math.cos(midLat);
        // Treats the Earth as flat near the midpoint, which suits short gaps; 0.001 degrees of
        // latitude comes to about 111 m.
        return Math.sqrt(dLon * dLon + dLat * dLat) * 6371000.0;
    }
}
