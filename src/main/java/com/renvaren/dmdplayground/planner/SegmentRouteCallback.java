/*
 * Receives the router's answer for one stroke segment and hands it back to the planner through
 * runAction. A route is passed to planner.routeSegment along with the endpoints, anchors, index,
 * length and sample indices held here, plus the done consumer. An error is logged and done
 * receives null, so the caller learns of success and failure through the same consumer.
 */
package com.renvaren.dmdplayground.planner;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;

import java.util.List;
import java.util.function.Consumer;

class SegmentRouteCallback implements BRouterClient.RouteCallback {
    private final GpxPoint from;
    private final GpxPoint to;
    private final List anchors;
    private final int index;
    private final double length;
    private final int[] sampleIndices;
    private final int sampleCount;
    private final Consumer done;

    SegmentRouteCallback(RoutePlanner planner, GpxPoint from, GpxPoint to, List anchors, int index, double length, int[] sampleIndices, int sampleCount, Consumer done) {
        this.from = from;
        this.to = to;
        this.anchors = anchors;
        this.index = index;
        this.length = length;
        this.sampleIndices = sampleIndices;
        this.sampleCount = sampleCount;
        this.done = done;
        this.planner = planner;
    }

    private final RoutePlanner planner;
    
    @Override
    public void onRoute(List<GpxPoint> points, List<RouteInstruction> waypoints) {
        // Only the routed points reach routeSegment; the instruction list in waypoints is not
        // passed on.
        planner.runAction(() -> planner.routeSegment(from, to, anchors, index, length,
                sampleIndices, sampleCount, points, done));
    }

    @Override
    public void onError(String message) {
        planner.runAction(() -> {
            Log.w("PlannerModule", "Stroke segment not routed: " + message);
            done.accept(null);
        });
    }
}
