/*
 * Converts a routed road stretch from the routing client into map GeoPoints and hands it to the
 * avoid-shape toolbar's RoadCallback through screen.mainHandler. Both outcomes deliver a result to
 * the callback, the error path delivering null, and then run whenDone, so the caller's completion
 * step follows every outcome.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.views.AvoidShapeToolbar;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

public class AvoidRoadCallback implements BRouterClient.RouteListener {

    public AvoidRoadCallback(MapScreen screen, AvoidShapeToolbar.RoadCallback callback, Runnable whenDone) {
        this.callback = callback;
        this.whenDone = whenDone;
        this.screen = screen;
    }

    private final AvoidShapeToolbar.RoadCallback callback;
    private final Runnable whenDone;
    private final MapScreen screen;

    @Override
    public void onPoints(List points) {
        try {
            // A null points list yields an empty road rather than null, so only the error path
            // reports null to the callback.
            List<GeoPoint> road = new ArrayList<>(points != null ? points.size() : 0);
            if (points != null) {
                for (GpxPoint point : (List<GpxPoint>) points) {
                    road.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
            }
            screen.mainHandler.post(() -> callback.onResult(road));
        } finally {
            // In finally so whenDone still runs if the conversion throws, for example a
            // ClassCastException from an element that is not a GpxPoint.
            whenDone.run();
        }
    }

    @Override
    public void onError(String message) {
        try {
            Log.w("MyAvoids", "road stretch not routed: " + message);
            screen.mainHandler.post(() -> callback.onResult(null));
        } finally {
            whenDone.run();
        }
    }
}
