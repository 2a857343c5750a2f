package com.renvaren.dmdplayground.riderreports;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Route report-alert decisions over the projected on-route set ({@link RiderReportGeo#onRoute}): which closure makes a timeout avoid, which
 * on-route reports alert, which avoided reports are still ahead, and the behind-rider suppression for reports already passed.
 */
public final class RiderReportRouteAlert {

    /** Source kind: track. */
    public static final int KIND_TRACK = 0;
    /** Source kind: route. */
    public static final int KIND_ROUTE = 1;
    /** Source kind: navigation. */
    public static final int KIND_NAV = 2;

    /** Behind-rider buffer: a report more than this far behind the rider's along-route position is ignored. */
    public static final double BEHIND_SLACK_M = 150.0;

    private RiderReportRouteAlert() { }

    /** For {@link #KIND_NAV} only: whether any on-route report is a closure ({@code RiderReportAvoid#isClosure}) that is confirmed or accepted
     *  by {@code avoidable}. */
    public static boolean timeoutAvoids(int kind, List<RiderReportGeo.OnRoute> onRoute,
                                        Predicate<String> avoidable) {
        // Only navigation can avoid; other kinds and a null list never do.
        if (kind != KIND_NAV || onRoute == null) {
            return false;
        }
        for (RiderReportGeo.OnRoute r : onRoute) {
            RiderReport x = r.report;
            // "confirmed" avoids without consulting the predicate. Since && binds tighter than ||,
            // a null avoidable means only confirmed closures count.
            if (RiderReportAvoid.isClosure(x.type, x.pass, x.depth, x.level)
                    && ("confirmed".equals(x.conf)
                    || avoidable != null && avoidable.test(x.id))) {
                return true;
            }
        }
        return false;
    }

    /** Reports that may alert: types that alert on the route, not further than {@link #BEHIND_SLACK_M} behind the rider, and in neither
     *  {@code avoidOverrides} nor {@code dismissed}. */
    public static List<RiderReportGeo.OnRoute> toAlert(List<RiderReportGeo.OnRoute> onRoute, double alongRiderM,
                                                       Set<String> avoidOverrides, Set<String> dismissed) {
        List<RiderReportGeo.OnRoute> out = new java.util.ArrayList<>();
        if (onRoute == null) {
            return out;
        }
        for (RiderReportGeo.OnRoute r : onRoute) {
            RiderReport x = r.report;
            if (RiderReportAvoid.alertsOnRoute(x.type)
                    && r.alongM >= alongRiderM - BEHIND_SLACK_M
                    && (avoidOverrides == null || !avoidOverrides.contains(x.id))
                    && (dismissed == null || !dismissed.contains(x.id))) {
                out.add(r);
            }
        }
        return out;
    }

    /** On-route reports in {@code avoids} that are not further than {@link #BEHIND_SLACK_M} behind the rider. */
    public static List<RiderReportGeo.OnRoute> unavoided(List<RiderReportGeo.OnRoute> onRoute, double alongRiderM,
                                                         Set<String> avoids) {
        List<RiderReportGeo.OnRoute> out = new java.util.ArrayList<>();
        // With nothing avoided, the result is always empty.
        if (onRoute == null || avoids == null || avoids.isEmpty()) {
            return out;
        }
        for (RiderReportGeo.OnRoute r : onRoute) {
            if (r.alongM >= alongRiderM - BEHIND_SLACK_M && avoids.contains(r.report.id)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Whether the source kind offers avoiding reports (route and navigation). */
    public static boolean offersAvoid(int kind) {
        return kind == KIND_ROUTE || kind == KIND_NAV;
    }
}
