/*
 * Backs the route planner with MapScreen: the planner asks for editability, location, overlays,
 * touch handling and loading state, and pushes results back through showRoute, drawRoute and
 * clear. showRoute and drawRoute both refresh the track panel and hand routeSession() to the route
 * helper, and clear resets route state before animating the panel content out and calling
 * finishEditing. Panel handling branches on panelHost.isSheetMode(), using the bottom sheet there
 * and LinearLayout weights otherwise.
 */
package com.renvaren.dmdplayground;

import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayers;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.planner.RoutePlanner;
import com.renvaren.dmdplayground.utils.NetworkMonitor;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.util.Collections;

/**
 * Route planner callbacks backed by MapScreen.
 */
public class MapScreenPlannerCallbacks implements RoutePlanner.PlannerCallbacks {

    private final MapScreen screen;

    public MapScreenPlannerCallbacks(MapScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean isEditable() {
        // Routes are only editable while an internet connection is available.
        return NetworkMonitor.hasInternetCached(screen.activity);
    }

    @Override
    public void showMessage(String title, String body) {
        screen.showMessage(title, body);
    }

    @Override
    public double[] getCurrentCenter() {
        // Returns null rather than a fallback point when there is no location source or no fix
        // yet; otherwise the array is {latitude, longitude}.
        if (screen.locationSource == null) return null;
        Location location = screen.locationSource.getLastLocation();
        if (location == null) return null;
        return new double[]{location.getLatitude(), location.getLongitude()};
    }

    @Override
    public void centerOn(double lat, double lon) {
        screen.centerOnPoint(lat, lon);
    }

    @Override
    public void addOverlay(View view) {
        // Uses the shared MapScreen.overlayParams, the same params clearOverlay passes when
        // removing it.
        screen.addOverlayView(view, MapScreen.overlayParams);
    }

    @Override
    public void dismissPanel() {
        screen.dismissRoutePanel();
    }

    @Override
    public void clearOverlay() {
        screen.clearOverlayView(MapScreen.overlayParams);
    }

    @Override
    public void setTouchListener(View.OnTouchListener listener) {
        if (screen.touchHost != null) screen.touchHost.setTouchListener(listener);
    }

    @Override
    public void confirmAction(GpxTrack track, Runnable onConfirmed) {
        // confirmGpxAction takes a list, so the single track is wrapped in a one-element list.
        screen.confirmGpxAction(Collections.singletonList(track), onConfirmed, null);
    }

    @Override
    public void setAnimating(boolean animating) {
        if (screen.animator != null) screen.animator.setAnimating(animating);
    }

    @Override
    public void showRoute(GpxFile file) {
        // The file is added to gpxLayers before the layer host refresh, which reads getLoadedFiles
        // and so includes it.
        screen.gpxLayers.addFile(file);
        if (screen.trackPanel != null) {
            screen.trackPanel.refreshView();
        }
        if (screen.layerHost != null) {
            screen.layerHost.refreshAllLayers(screen.gpxLayers.getLoadedFiles());
        }
        if (screen.routeHelper != null) {
            screen.routeHelper.setRouteDetails(screen.routeSession());
        }
        // Outside map mode the screen switches to the MAP tab and runs its entry step; already in
        // map mode, only the bottom bar's route file is updated.
        if (!screen.isMapMode()) {
            screen.setMode(BottomNavView.Tab.MAP);
            screen.onMapModeEntered();
        } else if (screen.bottomNav != null) {
            screen.bottomNav.setRouteFile(screen.selectedRoute);
        }
        // The pin-number prompt is posted only when a route editor exists and the route cache is
        // ready. The file joins viaPoints whether or not a number is chosen, and only a non-null
        // number becomes its label.
        if (screen.routeEditor != null && screen.routeCache != null && screen.routeCache.isReady()) {
            screen.mainHandler.post(() -> screen.promptPinNumber(number -> {
                if (number != null) {
                    file.setLabel(String.valueOf(number));
                    screen.gpxLayers.refreshTrack(file);
                }
                screen.viaPoints.add(file);
                screen.refreshRouteList();
            }));
        }
    }

    @Override
    public void setLocked(boolean locked) {
        // Without a layer host nothing changes, neither the lock state nor the panels.
        if (screen.layerHost == null) return;
        screen.setRouteLocked(locked);
        // Locking shows the locked panel; unlocking hides the panel only when no panel is open.
        if (locked) {
            screen.showLockedPanel();
        } else if (!screen.isPanelOpen()) {
            screen.hidePanel();
        }
    }

    @Override
    public GpxMapLayers getEditorPane() {
        return screen.layerHost;
    }

    @Override
    public void setLoading(boolean loading) {
        FrameLayout content = screen.panelHost.getContentView();
        if (content == null) return;
        // In sheet mode the content is added to the sheet once, and the peek height is the
        // planner's snap tolerance while loading and 0 otherwise; outside sheet mode the content
        // layout is collapsed instead.
        if (screen.panelHost.isSheetMode()) {
            if (!screen.sheet.containsView(content)) {
                screen.sheet.addView(content);
            }
            screen.sheet.setPeekHeight(loading ? screen.routePlanner.getSnapTolerance() : 0);
        } else {
            screen.collapseLayout(content);
        }
    }

    @Override
    public void drawRoute(GpxFile file) {
        // When checkHubEdit returns true, the file is flagged hub-edit unsynced and clearHubEdit
        // is passed to applyFileChange to run afterwards; otherwise null is passed.
        boolean wasNoId = screen.checkHubEdit(file);
        if (wasNoId) {
            file.setHubEditUnsynced(true);
        }
        screen.updateFileState(file);
        screen.applyFileChange(file, wasNoId ? () -> screen.clearHubEdit(file) : null);
        if (screen.trackPanel != null) {
            screen.trackPanel.refreshView();
        }
        if (screen.routeHelper != null) {
            screen.routeHelper.setRouteDetails(screen.routeSession());
        }
        screen.refreshAfterFile();
    }

    @Override
    public void onClear() {
        FrameLayout content = screen.panelHost.getContentView();
        if (content == null) return;
        // Sheet mode only hides the dialog; otherwise the content gets width 0 and, if its weight
        // was 0, weight 1, so the LinearLayout sizes it by weight.
        if (screen.panelHost.isSheetMode()) {
            if (screen.dialogManager != null) screen.dialogManager.hide();
        } else if (content.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
            layoutParams.width = 0;
            if (layoutParams.weight == 0f) layoutParams.weight = 1f;
            content.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void clear() {
        // pendingPlanner is cleared before any dialog or view is touched.
        screen.pendingPlanner = null;
        View overlay = screen.panelHost.getOverlayView();
        // The dialog is dismissed only when it holds the panel content, so other dialogs stay
        // open.
        if (screen.dialogManager != null && screen.dialogManager.containsView(screen.panelHost.getContentView())) {
            screen.dialogManager.dismiss();
        }
        // In map mode the overlay is made visible again with weight 2.
        if (overlay != null && screen.viewMode == BottomNavView.Tab.MAP) {
            overlay.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) overlay.getLayoutParams()).weight = 2f;
        }
        screen.resetRouteState();
        screen.clearDisplayedRoute();
        screen.refreshRouteTitle();
        screen.updateRouteStatus();
        screen.refreshPanels();

        FrameLayout content = screen.panelHost.getContentView();
        if (content != null) {
            // finishEditing runs on both branches: after the exit animation when content exists,
            // straight away otherwise.
            screen.panelHost.animateOut(content, () -> {
                content.removeAllViews();
                if (!screen.panelHost.isSheetMode() && content.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
                    // Params are rewritten only when they differ from width 0 and weight 1,
                    // avoiding a needless setLayoutParams.
                    if (layoutParams.width != 0 || layoutParams.weight == 0f) {
                        layoutParams.width = 0;
                        layoutParams.weight = 1f;
                        content.setLayoutParams(layoutParams);
                    }
                }
                screen.finishEditing();
            });
        } else {
            screen.finishEditing();
        }
    }

    @Override
    public void showPointInfo(double lat, double lon, String name, String shortDesc, String desc) {
        screen.showPointInfo(lat, lon, name, shortDesc, desc);
    }

    @Override
    public void renameRoute(GpxFile file, String newName) {
        // After the rename, the file is shown again through showRoute.
        screen.renameGpxFile(file, newName, this::showRoute);
    }

    @Override
    public boolean isMatchingPoint(String name, String poiId) {
        // False when the screen has no point searcher.
        return screen.pointSearcher != null && screen.pointSearcher.isMatchingPoint(name, poiId);
    }

}
