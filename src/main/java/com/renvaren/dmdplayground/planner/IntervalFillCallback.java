/*
 * Handles the router's answer for one interval of a route plan and applies it through the planner.
 * Each callback does its work inside planner.runAction: it first removes its segment from the
 * planner's active strokes, then drops the answer when the editor is closed, the map is not ready,
 * or the planner's request counter no longer equals the token taken for this request. A usable
 * route replaces the segment at the index from countSamples. A missing or too-short route, or an
 * error, clears the provisional segment at that index instead.
 */
package com.renvaren.dmdplayground.planner;

import android.util.Log;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

class IntervalFillCallback implements BRouterClient.RouteListener {
    private final RoutePlanModel.RouteSegment segment;
    private final int token;
    private final GeoPoint start;
    private final GeoPoint end;

    IntervalFillCallback(RoutePlanner planner, RoutePlanModel.RouteSegment segment, int token, GeoPoint start, GeoPoint end) {
        this.segment = segment;
        this.token = token;
        this.start = start;
        this.end = end;
        this.planner = planner;
    }

    private final RoutePlanner planner;

    @Override
    public void onPoints(List<GpxPoint> result) {
        planner.runAction(() -> {
            planner.getActiveStrokes().remove(segment);
            // Comparing the token with the current counter discards answers from older requests,
            // so only the latest request can change the route.
            if (!planner.isEditorActive() || !planner.isMapReady() || token != planner.getRequestCounter().get())
                return;
            // A negative index from countSamples ends the update with nothing changed.
            int left = planner.countSamples(segment);
            if (left < 0) return;
            if (result == null || result.size() < 2) {
                planner.getRouter().clearProvisionalSegment(left);
                return;
            }
            // Pin the route to the interval's endpoints when it starts or ends more than 1 m away.
            List<GpxPoint> pinned = new ArrayList<>(result);
            GpxPoint first = pinned.get(0);
            GpxPoint last = pinned.get(pinned.size() - 1);
            // Working on a copy leaves the router's list untouched. For example, a start 3 m from
            // the first routed point gets prepended, while one 0.5 m away does not.
            if (PlannerTrackMath.haversineMeters(first.getLatitude(), first.getLongitude(), start.getLatitude(), start.getLongitude()) > 1.0) pinned.add(0, new GpxPoint(start.getLatitude(), start.getLongitude(), 0, 0));
            if (PlannerTrackMath.haversineMeters(last.getLatitude(), last.getLongitude(), end.getLatitude(), end.getLongitude()) > 1.0) pinned.add(new GpxPoint(end.getLatitude(), end.getLongitude(), 0, 0));
            if (!planner.getRouter().replaceSegment(left, start, end, pinned)) {
                planner.notifySectionsChanged();
                return;
            }
        });
    }

    @Override
    public void onError(String message) {
        planner.runAction(() -> {
            planner.getActiveStrokes().remove(segment);
            if (!planner.isEditorActive() || !planner.isMapReady() || token != planner.getRequestCounter().get()) return;
            int left = planner.countSamples(segment);
            if (left >= 0) planner.getRouter().clearProvisionalSegment(left);
            // The failure status is sent only while isEditing is false, and setEditing(true) runs
            // before the listener is told.
            if (!planner.isEditing() && planner.getListener() != null) {
                planner.setEditing(true);
                planner.getListener().onStatus(null, planner.getContext().getString(ResourceIds2.interval_fill_failed));
            }
            Log.w("PlannerModule", "Interval fill failed: " + message);
        });
    }
}
