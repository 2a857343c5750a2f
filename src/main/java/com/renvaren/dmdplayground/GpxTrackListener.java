/*
 * Handles settings events for the single GpxTrack fixed at construction; most events carry a
 * position that indexes tracks.getRoutes(). The position-based handlers check 0 <= position <
 * route count and do nothing otherwise. The exceptions are onHighlightChanged, onRemoveRequested
 * and onOptionsRequested, which pass the position on unchecked. Route edits are followed by screen
 * calls that save, refresh or persist the track. Some of them also refresh the route panel or the
 * settings view when those exist.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.RouteSession;
import com.renvaren.dmdplayground.map.views.TrackSettingsView;

import java.util.Collections;
import java.util.List;

/**
 * TrackSettingsListener adapter for the selected track — forwards events
 * to the owner's selection handlers.
 */
public class GpxTrackListener implements TrackSettingsView.TrackSettingsListener {

    private final GpxTrack tracks;

    private final MapScreen screen;

    public GpxTrackListener(MapScreen screen, GpxTrack tracks) {
        this.tracks = tracks;
        this.screen = screen;
    }

    @Override public void onPrimaryClick() {
        screen.primaryAction(screen);
    }

    @Override public void onDismissRequested() {
        // The settings view is looked up inside the runnable because it may be gone by the time
        // the runnable runs.
        screen.runOnSettings(screen, () -> {
            if (screen.trackSettings(screen) != null) screen.trackSettings(screen).setUseOriginal(false);
        });
    }

    @Override public void onOpenRequested() {
        screen.runOnSettingsOriginal(screen, () -> {
            if (screen.trackSettings(screen) != null) screen.trackSettings(screen).setTrackName("original");
        });
    }

    @Override public void onHighlightChanged(int position, boolean highlight) {
        screen.setTrackHighlight(screen, tracks, position, highlight);
    }

    @Override public void onEditRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) screen.editRoute(screen, tracks, tracks.getRoutes().get(position), position);
    }

    @Override public void onFitRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // Uses the route key as the title when it is non-empty; a null or empty key falls back
            // to the filterFilter string.
            String snapTitle = (r.getRouteKey() != null && r.getRouteKey().length() > 0) ? r.getRouteKey() : screen.contextOf(screen).getString(ResourceIds2.filterFilter);
            screen.showRouteOnMap(screen, tracks, false, position, snapTitle, false);
        }
    }

    @Override public void onCloseRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // Same title rule as onFitRequested, but an empty key falls back to the track's
            // getName2 instead.
            String title = (r.getRouteKey() != null && r.getRouteKey().length() > 0) ? r.getRouteKey() : tracks.getName2();
            screen.selectRoute(screen, tracks, position);
            screen.showCloseDialog(screen, title, screen.routeColor(r));
        }
    }

    @Override public void onResetRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // Prefers the route points when there are at least two, otherwise the raw points. The
            // first and last of the chosen list become origin and destination, so with 5 route
            // points they are indexes 0 and 4.
            List<GpxPoint> resetPts = (r.getRoutePoints() != null && r.getRoutePoints().size() >= 2) ? r.getRoutePoints() : r.getPoints();
            // If neither list has two points, nothing happens.
            if (resetPts != null && resetPts.size() >= 2) {
                GpxPoint newOrigin = resetPts.get(0);
                GpxPoint newDest = resetPts.get(resetPts.size() - 1);

                // Hands the track's HUB id and signature track id to the screen before the segment
                // is shown.
                screen.setRouteHubId(screen, tracks != null ? tracks.getHubGpxId() : null);
                screen.setRouteSignatureId(screen, tracks != null ? tracks.getSignatureTrackId() : null);
                screen.showRouteSegment(screen, resetPts, newOrigin, newDest);
            }
        }
    }

    @Override public void onColorNameChanged(String name) {
        // Applies the name to every route of the track.
        if (name == null || name.isEmpty()) return;
        // A track with no routes returns before any refresh. Otherwise every route gets the same
        // note and the whole panel is refreshed, whereas onColorSelected refreshes only one row.
        List<RouteSession> routes = tracks.getRoutes();
        if (routes.isEmpty()) return;
        for (RouteSession r : routes) r.setNote(name);
        screen.refreshTrack(screen, tracks);
        if (screen.isPanelOpen(screen) && screen.routePanel(screen) != null) screen.routePanel(screen).refreshPanel();
    }

    @Override public void onRemoveRequested(int position) {
        screen.removeRoute(screen, tracks, position);
    }

    @Override public void onExtraRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // The follow-up steps run only when restoreOriginal returns true; false leaves
            // everything untouched.
            if (r.restoreOriginal()) {
                screen.saveTrackEdits(screen, tracks);
                screen.refreshTrack(screen, tracks);
                // isRemovableTrack is tested first, so a non-removable track keeps its
                // pending-delete entry. Because remove returns true only when the id was pending,
                // the files are deleted at most once per pending entry.
                if (screen.isRemovableTrack(screen, tracks) && screen.pendingDeletes(screen).remove(tracks.getId())) screen.deleteTrackFiles(screen, tracks);
                screen.updateTrackListUi(screen);
                if (screen.trackSettings(screen) != null) screen.trackSettings(screen).refreshVisibility();
                screen.finishEdit(screen);
                screen.showToast(screen.contextOf(screen).getString(ResourceIds2.filterFrame));
            }
        }
    }

    @Override public void onSummaryRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) screen.showRouteSummary(screen, tracks, position);
    }

    @Override public void onLabelRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) screen.toggleLabel(screen, tracks, position);
    }

    @Override public void onSwitchChanged(int position, boolean swap) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // The raw points are reversed in place and the route points and waypoints are cleared,
            // so only the reversed points remain. The track is then saved, refreshed and
            // persisted, in that order.
            r.setRoundTrip(swap);
            Collections.reverse(r.getPoints());
            r.setRoutePoints(null);
            r.setWaypoints(null);
            screen.saveTrackEdits(screen, tracks);
            screen.refreshTrack(screen, tracks);
            screen.persistTrack(screen, tracks);
        }
    }

    @Override public void onActionRequested(int position) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // The toast and the deferred refresh happen only for a route that is both dirty and
            // needs recalculation; any other route is ignored.
            if (r.isDirty() && r.needsRecalculation()) {
                screen.showToast(screen.contextOf(screen).getString(ResourceIds2.hubLowMem0));
                screen.runAfterLoad(screen, tracks, () -> {
                    if (screen.trackSettings(screen) != null) screen.trackSettings(screen).refreshVisibility();
                    screen.finishEdit(screen);
                });
            }
        }
    }

    @Override public void onOptionsRequested(int position) {
        screen.selectRoute(screen, tracks, position);
    }

    @Override public void onColorSelected(int position, String color) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            // The selected color is stored as the route's note, the same field onColorNameChanged
            // writes for every route.
            r.setNote(color);
            screen.refreshTrack(screen, tracks);
            if (screen.isPanelOpen(screen) && screen.routePanel(screen) != null) screen.routePanel(screen).refreshRow(position);
        }
    }

    @Override public void onSecondarySwitchChanged(int position, boolean enabled) {
        if (position >= 0 && position < tracks.getRoutes().size()) {
            RouteSession r = tracks.getRoutes().get(position);
            screen.applyTrackSwitch(screen, tracks, enabled, false, r.getRouteKey(), true);
        }
    }
}
