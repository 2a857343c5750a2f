/*
 * Holds the state of one routed stroke until a result list arrives, then passes that list with all
 * ten captured values to the static RoutePlanner.logStrokeRouted.
 */
package com.renvaren.dmdplayground.planner;

import java.util.List;
import java.util.function.Consumer;

import org.oscim.core.GeoPoint;

public final class RouteResultConsumer implements Consumer {
    public final GeoPoint onFailure;
    public final RoutePlanModel.RouteSegment settings;
    public final List points;
    public final int[] indices;
    public final boolean flagged;
    public final RoutePlanner solver;
    public final GeoPoint onSuccess;
    public final long startTime;
    public final double tolerance;
    public final int limit;

    /**
     * Takes settings before limit and onSuccess before onFailure, while logStrokeRouted takes
     * limit before settings; keep both orders in mind when adding a value.
     */
    public RouteResultConsumer(final RoutePlanner solver, final List points, final int[] indices, final long startTime, final double tolerance, final RoutePlanModel.RouteSegment settings, final int limit, final GeoPoint onSuccess, final GeoPoint onFailure, final boolean flagged) {
        this.solver = solver;
        this.points = points;
        this.indices = indices;
        this.startTime = startTime;
        this.tolerance = tolerance;
        this.settings = settings;
        this.limit = limit;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.flagged = flagged;
    }

    @Override
    public final void accept(Object list) {
        // The Object is cast to List without a check, so any other type throws ClassCastException
        // before logStrokeRouted runs.
        RoutePlanner.logStrokeRouted(solver, points, indices, startTime, tolerance, settings, limit, onSuccess,onFailure,flagged, (List) list);
    }
}
