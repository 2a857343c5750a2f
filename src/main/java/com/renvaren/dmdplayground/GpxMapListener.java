/*
 * Forwards GPX summary-panel actions to MapScreen so it appends either a selected route or track,
 * or a whole GPX file. After each append it runs the caller's callback and then posts the
 * file-level summary (no track, index -1) to the main handler.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteSession;
import com.renvaren.dmdplayground.map.views.GpxSummaryPanel;

public class GpxMapListener implements GpxSummaryPanel.TrackActionListener {
   private final MapScreen screen;
   public GpxMapListener(MapScreen screen) { this.screen = screen; }
      @Override public void onRouteAction(GpxFile group, RouteSession hub, int rwgpsId, Runnable onUnload) {
         // The id supplied as rwgpsId goes into the route id slot, with a null track and index -1.
         MapScreen.appendGpxSelection(screen, group, null, -1, hub, rwgpsId, () -> {
            if (onUnload != null) onUnload.run();
            // Even for a route action, the summary shown is the group's own summary with a null
            // track and -1, not a route summary.
            MapScreen.getMainHandler(screen).post(() -> MapScreen.showGpxTrackSummary(screen, group, null, -1));
         });
      }
      @Override public void onTrackAction(GpxFile group, GpxTrack hub, int rwgpsId, Runnable onUnload) {
         // Here the same parameter name is passed in the track-index slot, with a null route and
         // -1.
         MapScreen.appendGpxSelection(screen, group, hub, rwgpsId, null, -1, () -> {
            if (onUnload != null) onUnload.run();
            MapScreen.getMainHandler(screen).post(() -> MapScreen.showGpxTrackSummary(screen, group, null, -1));
         });
      }
      @Override public void performAction(GpxFile hub, Runnable onDone) {
         // A whole-file action appends the entire GPX file instead of one selection and then shows
         // that file's summary.
         MapScreen.appendGpxFile(screen, hub, () -> {
            if (onDone != null) onDone.run();
            MapScreen.getMainHandler(screen).post(() -> MapScreen.showGpxTrackSummary(screen, hub, null, -1));
         });
      }
   }
