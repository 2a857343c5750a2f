/*
 * Maps each action from RouteDetailsPanel to a MapScreen helper, mostly one call per action with
 * the track passed through. A few actions add logic. onExport picks its target by orientation, and
 * onClearGroup defers the list refresh. onOpenRoute and onShowHint select the track before opening
 * it, and onNavigate chooses between removing and uploading the track on the hub.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.views.RouteDetailsPanel;

public class RouteItemListener implements RouteDetailsPanel.ActionListener {
    public final MapScreen mapScreen;

    public RouteItemListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public void onBack() { closeRouteDetails(mapScreen); }

    @Override
    public void onEdit(GpxFile track) { mapScreen.openTrackEditor(track); }

    @Override
    public void onToggleFavorite(GpxFile track) { toggleFavoriteTrack(mapScreen, track); }

    @Override
    public void onWaypoints(GpxFile track) { openWaypoints(mapScreen, track); }

    @Override
    public void onExport(GpxFile track) {
        // In portrait the track opens on the map with null and -1; in landscape, or when
        // panelLayout is null, its details open instead.
        if (panelLayout(mapScreen) != null && panelLayout(mapScreen).isPortrait()) {
            openTrackOnMap(mapScreen, track, null, -1);
        } else {
            openTrackDetails(mapScreen, track);
        }
    }

    @Override
    public void onShare(GpxFile track) { startShare(mapScreen); }

    @Override
    public void onStatusClicked(GpxFile track) { showStatusDetails(mapScreen, track); }

    @Override
    public void onSaveTrack(GpxFile track) { saveTrack(mapScreen, track); }

    @Override
    public void onTracksSelected(GpxFile track) { selectTracks(mapScreen, track); }

    @Override
    public void onClearGroup(GpxFile track) {
        clearGroup(mapScreen);
        // The refresh is posted rather than run inline, so it runs on a later pass of the main
        // handler after clearGroup has returned.
        mainHandler(mapScreen).post(() -> refreshGroupList(mapScreen));
    }

    @Override
    public void onRoutes(GpxFile track) { showRoutesList(mapScreen, track); }

    @Override
    public void onRemoveAll(GpxFile track) { confirmRemoveAll(mapScreen, track); }

    @Override
    public void onOptionsChanged(GpxFile track, float distanceMeters, int elevationGain, boolean fromSelection) {
        // distanceMeters and elevationGain are not forwarded; applyRouteOptions receives only the
        // track and fromSelection.
        applyRouteOptions(mapScreen, track, fromSelection);
    }

    @Override
    public void onOpenRoute(GpxFile track) {
        selectTrack(mapScreen, track);
        followRoutes(mapScreen, track);
    }

    @Override
    public void onUpgrade(GpxFile track) {
        startUpgradeFlow(mapScreen, track, true);
        if (routeDetailsPanel(mapScreen) != null) routeDetailsPanel(mapScreen).refresh();
    }

    @Override
    public void onSyncChanged(GpxFile track, boolean highlightOnMap) {
        applyTrackSelection(mapScreen, track, highlightOnMap, true, null, false);
    }

    @Override
    public void onShowHint(GpxFile track) {
        selectTrack(mapScreen, track);
        openRouteByName(mapScreen, track.getName(), trackSignature(track));
    }

    @Override
    public void onNavigate(GpxFile track) {
        // A null track or a missing hub service makes this a no-op before any ids are read.
        if (track == null) return;
        if (hubService(mapScreen) == null) return;
        String hubGpxId = track.getHubGpxId();
        String trackId = track.getId();
        MapScreen.ImproveReport navigateReport = toolbarOverlay(mapScreen);
        // A non-empty hubGpxId leads to removeHubTrack, while a null or empty one leads to
        // uploadTrack. Both run through runHubAction with the toolbar overlay report and finish in
        // onHubTrackRemoved, with hubGpxId or null respectively.
        if (hubGpxId != null && !hubGpxId.isEmpty()) {
            runHubAction(mapScreen, () -> hubService(mapScreen).removeHubTrack(hubGpxId,
                    () -> onHubTrackRemoved(mapScreen, trackId, hubGpxId)), navigateReport);
        } else {
            runHubAction(mapScreen, () -> hubService(mapScreen).uploadTrack(track,
                    () -> onHubTrackRemoved(mapScreen, trackId, null)), navigateReport);
        }
    }
}
