/*
 * Handles route and track actions from the GPX summary panel. Each action passes the selection to
 * MapScreen.appendGpxSelection, and when that finishes it runs the caller's onDone and then posts
 * the matching route or track summary to the main handler.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteSession;
import com.renvaren.dmdplayground.map.views.GpxSummaryPanel;

public class GpxImportListener implements GpxSummaryPanel.TrackActionListener {
   private final MapScreen screen;
   public GpxImportListener(MapScreen screen) { this.screen = screen; }

      @Override public void onRouteAction(GpxFile group, RouteSession hub,
                                           int rwId, Runnable onDone) {
         // A route selection passes a null track with index -1 and puts rwId in the route slot.
         // Track selections fill the other pair the same way.
         MapScreen.appendGpxSelection(screen, group, null, -1, hub, rwId, () -> {
            if (onDone != null) onDone.run();
            // The summary is posted rather than shown inline, so it appears on the main thread
            // after onDone has run.
            MapScreen.getMainHandler(screen).post(
                    () -> MapScreen.showGpxRouteSummary(screen, group, hub, rwId));
         });
      }

      @Override public void onTrackAction(GpxFile group, GpxTrack hub,
                                           int trackIndex, Runnable onDone) {
         MapScreen.appendGpxSelection(screen, group, hub, trackIndex, null, -1, () -> {
            if (onDone != null) onDone.run();
            // The track summary receives the same track and index that were appended.
            MapScreen.getMainHandler(screen).post(
                    () -> MapScreen.showGpxTrackSummary(
                            screen, group, hub, trackIndex));
         });
      }

   }
