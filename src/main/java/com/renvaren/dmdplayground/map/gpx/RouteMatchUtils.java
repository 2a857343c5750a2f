package com.renvaren.dmdplayground.map.gpx;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for matching a route to the road network: pick the match profile,
 * find where pending waypoints start, and split legs into index ranges.
 */
public abstract class RouteMatchUtils {

    private static final String MATCH_PROFILE = "match-any";

    // Match profile used for car-class routes so matched chunks keep the vehicle.
    private static final String CAR_MATCH_PROFILE =
            "4x4-match-any--legalmv--nogates--nopermit--nopriv";

    /**
     * GPX match profile: the car match profile for car-class routes,
     * {@code gpx-match-any} otherwise.
     */
    public static String getGpxMatchProfile(@Nullable String routeProfile) {
        return RouteProfileParser.isCarProfile(routeProfile) ? CAR_MATCH_PROFILE : "gpx-match-any";
    }

    /**
     * Match profile that keeps the route's vehicle: the car match profile when
     * {@code ice} is set and the route is car-class, {@code match-any} otherwise.
     */
    public static String getMatchProfile(@Nullable String routeProfile, boolean ice) {
        return (ice && RouteProfileParser.isCarProfile(routeProfile)) ? CAR_MATCH_PROFILE : MATCH_PROFILE;
    }

    /**
     * Index of the first waypoint that is dirty and has no routed points yet,
     * or -1 when there is none.
     */
    public static int findFirstValidIndex(List<GpxRoute> waypoints) {
        if (waypoints == null) return -1;
        for (int i = 0; i < waypoints.size(); i++) {
            GpxRoute w = waypoints.get(i);
            // Null entries are skipped, as is a dirty waypoint that already has routed points.
            if (w != null && w.isCalcFailed() && !w.hasCalculatedRoute()) return i;
        }
        return -1;
    }

    /**
     * Inclusive index ranges of at most {@code legsPerCall} steps that cover
     * indices 0 to {@code legCount - 1}.
     */
    public static List<int[]> buildChunkRanges(int legCount, int legsPerCall) {
        List<int[]> ranges = new ArrayList<>();
        // Fewer than two indices form no leg, so the result is an empty list.
        if (legCount < 2) return ranges;
        // A zero or negative legsPerCall is treated as 1.
        int step = Math.max(1, legsPerCall);
        for (int start = 0; start < legCount - 1; start += step) {
            // Consecutive ranges share an endpoint. For example, legCount 6 and legsPerCall 2 give
            // [0,2], [2,4], [4,5].
            int end = Math.min(start + step, legCount - 1);
            ranges.add(new int[]{start, end});
        }
        return ranges;
    }

    /**
     * Splits the index range [from, to] at its midpoint into two ranges that
     * share the middle index. A range shorter than two steps is reported and
     * yields null.
     */
    public static int[][] splitRange(int from, int to) {
        int span = to - from;
        if (span < 2) {
            android.util.Log.w("RouteMatchUtils", "a single leg does not split");
            return null;
        }
        // For example, from 3 to 8: span 5, mid 5, giving [3,5] and [5,8].
        int mid = span / 2 + from;
        return new int[][]{{from, mid}, {mid, to}};
    }
}
