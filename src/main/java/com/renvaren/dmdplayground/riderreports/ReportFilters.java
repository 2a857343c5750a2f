/*
 * Static helpers that pick out the route-matched rider reports near the rider and test whether an
 * active status has a confirmed blocking report. Each filter builds a new list, returns it empty
 * on null input, and keeps only matches whose alongRoute is at most NEARBY_APPROACH_SLACK_M behind
 * routeOffset.
 */
package com.renvaren.dmdplayground.riderreports;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public abstract class ReportFilters {

    /**
     * Slack behind the rider, in the same units as routeOffset and alongRoute, within which a
     * passed match still counts as nearby.
     */
    public static final double NEARBY_APPROACH_SLACK_M = 150.0;

    public static boolean isActiveStatus(int status) {
        return status == 1 || status == 2;
    }

    public static boolean hasConfirmedMatch(int status, List<RouteGeometry.RouteReportMatch> matches,
                                            Predicate<String> isAvoidingReport) {
        // Only status 2 can yield true; status 1 passes isActiveStatus but returns false here.
        if (status != 2) return false;
        if (matches == null) return false;
        for (RouteGeometry.RouteReportMatch m : matches) {
            RiderReport r = m.report;
            if (!ReportCache.isImpassable(r.type, r.pass, r.depth, r.level)) continue;
            // A null predicate leaves only the confirmed check.
            if ("confirmed".equals(r.conf) || (isAvoidingReport != null && isAvoidingReport.test(r.id))) return true;
        }
        return false;
    }

    /** Filter matches being approached: ahead or just passed, excluding acknowledged/avoiding. */
    public static List<RouteGeometry.RouteReportMatch> filterNearby(
            List<RouteGeometry.RouteReportMatch> matches, double routeOffset,
            Set<Long> acknowledged, Set<Long> avoidingReports) {
        List<RouteGeometry.RouteReportMatch> out = new ArrayList<>();
        if (matches == null) return out;
        // Example: routeOffset 1000 gives behind 850, so a match at 900 is kept and one at 800
        // dropped.
        double behind = routeOffset - NEARBY_APPROACH_SLACK_M;
        for (RouteGeometry.RouteReportMatch m : matches) {
            RiderReport r = m.report;
            if (!ReportCache.isNotEnforcement(r.type)) continue;
            if (m.alongRoute < behind) continue;
            if (acknowledged != null && acknowledged.contains(r.id)) continue;
            if (avoidingReports != null && avoidingReports.contains(r.id)) continue;
            out.add(m);
        }
        return out;
    }

    /** Filter matches whose IDs are in the given set, restricted to ahead or just-passed. */
    public static List<RouteGeometry.RouteReportMatch> filterNearbyInSet(
            List<RouteGeometry.RouteReportMatch> matches, double routeOffset, Set<Long> ids) {
        List<RouteGeometry.RouteReportMatch> out = new ArrayList<>();
        // A null or empty id set can match nothing, so return early.
        if (matches == null || ids == null || ids.isEmpty()) return out;
        double behind = routeOffset - NEARBY_APPROACH_SLACK_M;
        for (RouteGeometry.RouteReportMatch m : matches) {
            if (m.alongRoute < behind) continue;
            if (!ids.contains(m.report.id)) continue;
            out.add(m);
        }
        return out;
    }
}
