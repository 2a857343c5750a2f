/*
 * Handles a routing result for one route of a GPX file in a group calculation queue. A result that
 * arrives after the controller switched to another file is dropped, and one that fails the quality
 * check becomes an error. An accepted result is stored on the route and shown if its file is still
 * active. Each onRoute and onError path ends by posting finishRouteCalculation so the queue moves
 * on.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.RouteAnalyzer;

import java.util.Deque;
import java.util.List;

public class RouteCalcCallback implements BRouterClient.RouteCallback {
    public final MapScreen screen;
    public final GpxFile file;
    public final List pending;
    public final Deque queue;
    public final GpxRoute route;

    public RouteCalcCallback(MapScreen screen, GpxRoute gpxRoute, GpxFile gpxFile, List list, Deque deque) {
        this.route = gpxRoute;
        this.file = gpxFile;
        this.pending = list;
        this.queue = deque;
        this.screen = screen;
    }

    @Override
    public void onRoute(final List points, final List waypoints) {
        // A stale result is discarded, but finishRouteCalculation still runs so the queue advances.
        if (MapScreen.getRouteController(this.screen) == null || MapScreen.getRouteController(this.screen).getActiveFile() != this.file) {
            Log.d("RouteCalc", "Group-active callback for stale file '" + this.file.getName2() + "' — discarding result");
            MapScreen.getMainHandler(this.screen).post(() -> MapScreen.finishRouteCalculation(this.screen, this.file, this.queue));
            return;
        }
        // Points are checked against the pending list. A result that is not ok goes through
        // onError, which marks the route dirty and still advances the queue.
        RouteAnalyzer.RouteQualityResult quality = RouteAnalyzer.analyzeRoute(points, this.pending);
        if (!quality.ok) {
            onError("ROUTE_LINE_REFUSED: " + quality);
            return;
        }
        this.route.setRoutePoints(points);
        this.route.setWaypoints(waypoints);
        // Clearing dirty and the subtitle undoes what an earlier onError set.
        this.route.setDirty(false);
        this.route.setSubtitle(null);
        Log.d("RouteCalc", "Group-active route '" + this.route.getRouteKey() + "' calculated (" + points.size() + " pts, " + waypoints.size() + " instr)");
        // The active file is checked again on the main thread because it may have changed since
        // the check above. The file is selected and shown only if it is not already shown.
        MapScreen.getMainHandler(this.screen).post(() -> {   if (MapScreen.getRouteController(this.screen) != null && MapScreen.getRouteController(this.screen).getActiveFile() == this.file) {
            if (!MapScreen.getRouteController(this.screen).isFileShown()) {
               MapScreen.getRouteController(this.screen).selectFile(this.file.getId());
               MapScreen.getRouteController(this.screen).showFile(this.file);
            }
            if (MapScreen.getRouteSummary(this.screen) != null) {
               MapScreen.getRouteSummary(this.screen).updateLeg(MapScreen.getSelectedLeg(this.screen));
            }
       }
        MapScreen.finishRouteCalculation(this.screen, this.file, this.queue);
   });
    }

    @Override
    public void onDistance(double meters) {
        this.route.setDistance(meters);
    }

    @Override
    public void onError(final String message) {
        // The route keeps its previous points, and the message becomes its subtitle.
        Log.w("RouteCalc", "Group-active route '" + this.route.getRouteKey() + "' BRouter failed: " + message);
      this.route.setDirty(true);
      this.route.setSubtitle(message);
        MapScreen.getMainHandler(this.screen).post(() -> MapScreen.finishRouteCalculation(this.screen, this.file, this.queue));
    }
}
