/*
 * Connects hub events to the map screen: the hub controller calls these listener methods and they
 * forward each request or query to the wrapped MapScreen, mostly through its static helpers that
 * take the screen as first argument. Queries fall back to -1, 0, null, false or an empty list when
 * the collaborator they read is not set, so most lookups are null-checked first. Handlers that
 * move the camera share one order: pause or stop following, switch to the map tab, show the map
 * overlay if hidden, call prepareHubAction, then focus. Route changes fan out to the GPX library,
 * map layers, summary, live feed, presence and tracker, and most end with notifyRoutesChanged so
 * the hub can redraw. Disk saves go through the screen's IO executor, and map updates that follow
 * background work are posted to the main handler.
 */
package com.renvaren.dmdplayground;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubController;
import com.renvaren.dmdplayground.hub.ImageLoader;
import com.renvaren.dmdplayground.hub.PendingToggleStore;
import com.renvaren.dmdplayground.hub.Place;
import com.renvaren.dmdplayground.hub.eventday.EventDay;
import com.renvaren.dmdplayground.hub.groups.GroupFile;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.trips.TripShareManager;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayers;
import com.renvaren.dmdplayground.utils.KeyHandler;
import com.renvaren.dmdplayground.utils.NetworkMonitor;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps no state besides the screen reference, and each callback reads collaborators through
 * MapScreen when it runs, so a collaborator the screen has replaced or cleared is what the next
 * callback sees.
 */
public class HubCallbacks implements HubController.HubMapListener {
    /**
     * Set once in the constructor and used by every callback.
     */
    private final MapScreen mapScreen;

    public HubCallbacks(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public String savePhotoBundle(Place place, byte[] fullBytes, byte[] thumbBytes) {
        // Returns whatever storePhotoBundle returns for this place and the two byte arrays,
        // without checking them here.
        return MapScreen.storePhotoBundle(mapScreen, place, fullBytes, thumbBytes);
    }


    @Override
    public boolean canOpenPlace(Place place) {
        return mapScreen.isPlaceAvailable(place);
    }


    @Override
    public boolean canCloseView() {
        return MapScreen.isCloseAllowed(mapScreen);
    }


    @Override
    public void onOpenRoadbook() {
        // The overlay is hidden only when it is showing and no dismissal is under way, so opening
        // the roadbook during a dismissal does not hide it a second time.
        if (!MapScreen.isDismissing(mapScreen) && MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.hideOverlay(mapScreen);
        }
        // The bottom nav may be absent; the roadbook tab is selected before the panel is shown so
        // both agree.
        if (MapScreen.getBottomNav(mapScreen) != null) {
            MapScreen.getBottomNav(mapScreen).selectTab(BottomNavView.Tab.ROADBOOK);
        }
        MapScreen.showRoadbookPanel(mapScreen);
    }

    @Override
    public void onDismiss() {
        // Returns early when nothing is showing, so the dismiss action runs only after an overlay
        // that was visible at call time has been hidden.
        if (!MapScreen.isOverlayShowing(mapScreen)) {
            return;
        }
        // The action is read before hideOverlay so the runnable that runs is the one set while the
        // overlay was still showing; a null action just hides.
        Runnable action = MapScreen.getDismissAction(mapScreen);
        MapScreen.hideOverlay(mapScreen);
        if (action != null) {
            action.run();
        }
    }

    @Override
    public int getLocationCount() {
        // -1 means there is no location store, which keeps it apart from an empty store's count of
        // 0.
        return MapScreen.getLocationStore(mapScreen) != null ? MapScreen.getLocationStore(mapScreen).getCount() : -1;
    }

    @Override
    public int getSelectedRouteCount() {
        // Same convention as getLocationCount: -1 when there is no route selection.
        return MapScreen.getRouteSelection(mapScreen) != null ? MapScreen.getRouteSelection(mapScreen).getSelectedCount() : -1;
    }

    @Override
    public void onRouteIndexChanged(int index) {
        if (MapScreen.getRouteIndex(mapScreen) != null) {
            // Ignored when there is no route index.
            MapScreen.getRouteIndex(mapScreen).markIndex(index);
        }
    }

    @Override
    public String getSelectedHubId() {
        // Null both when there is no group session and when the session returns null.
        return MapScreen.getGroupSession(mapScreen) != null
                ? MapScreen.getGroupSession(mapScreen).getSelectedHubId()
                : null;
    }

    @Override
    public void onRouteReset() {
        if (MapScreen.getHubRouteSync(mapScreen) != null) {
            MapScreen.getHubRouteSync(mapScreen).requestSync();
        }
    }

    @Override
    public boolean hasRoutes() {
        // True only when a session exists and its active group id is neither null nor empty; for
        // example an id of "" gives false.
        return MapScreen.getGroupSession(mapScreen) != null
                && MapScreen.getGroupSession(mapScreen).getActiveGroupId() != null
                && !MapScreen.getGroupSession(mapScreen).getActiveGroupId().isEmpty();
    }
    @Override
    public void onPinDropped(double lat, double lng, String title) {
        // prepareHubAction runs before the pin is shown, in the same order as the other
        // camera-moving handlers.
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.showPinAt(mapScreen, lat, lng, title);
    }

    @Override
    public void onMemberShown(String memberId, String name, String avatarUrl, double lat, double lng) {
        // A selection equal to the name argument is kept; any other selection is cleared before
        // the camera moves.
        if (MapScreen.getSelectedMemberId(mapScreen) != null && !MapScreen.getSelectedMemberId(mapScreen).equals(name)) {
            MapScreen.setSelectedMemberId(mapScreen, null);
        }
        if (MapScreen.getMapPanel(mapScreen) != null && MapScreen.getMapPanel(mapScreen).getFollowManager() != null) {
            // Following is paused with a reason tag before the camera moves, and only when a map
            // panel with a follow manager exists.
            MapScreen.getMapPanel(mapScreen).getFollowManager().pauseFollow("hub-member-show");
        }
        // The tab switch and overlay show happen only when needed, so repeated calls do not set
        // them again.
        if (MapScreen.getCurrentTab(mapScreen) != BottomNavView.Tab.MAP) {
            MapScreen.setCurrentTab(mapScreen, BottomNavView.Tab.MAP);
        }
        if (!MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.showMapOverlay(mapScreen);
        }
        MapScreen.prepareHubAction(mapScreen);
        // Focusing comes last, after the tab, overlay and prepareHubAction are in place.
        MapScreen.focusOn(mapScreen, lat, lng);
    }

    @Override
    public void onMemberSelected(String memberId) {
        MapScreen.selectHubItem(mapScreen, memberId);
    }

    @Override
    public void onRouteSheet(HubGpxFile file) {
        // Same preparation step as the other hub actions before the route sheet opens.
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.showRouteSheet(mapScreen, file);
    }


    @Override
    public void onDeselectMember() {
        MapScreen.setSelectedMemberId(mapScreen, null);
    }

    /**
     * Called by the hub but needs no screen change here.
     */
    @Override
    public void onStateReset() {
        // No-op.
    }


    @Override
    public void onGpxSelected(GpxFile gpxFile) {
        MapScreen.onGpxSelected(mapScreen, gpxFile);
    }

    @Override
    public void onSearchQueryChanged(String query) {
        // A null query is ignored so the previous query stays; an empty string is passed through.
        if (MapScreen.getHubRouteSync(mapScreen) != null && query != null) {
            MapScreen.getHubRouteSync(mapScreen).setSearchQuery(query);
        }
    }


    @Override
    public void onGroupShow(double[] lats, double[] lons) {
        // Unlike onMemberShown, the selection is always cleared because a whole group is shown.
        MapScreen.setSelectedMemberId(mapScreen, null);
        if (MapScreen.getMapPanel(mapScreen) != null && MapScreen.getMapPanel(mapScreen).getFollowManager() != null) {
            MapScreen.getMapPanel(mapScreen).getFollowManager().pauseFollow("hub-group-show");
        }
        if (MapScreen.getCurrentTab(mapScreen) != BottomNavView.Tab.MAP) {
            MapScreen.setCurrentTab(mapScreen, BottomNavView.Tab.MAP);
        }
        if (!MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.showMapOverlay(mapScreen);
        }
        MapScreen.prepareHubAction(mapScreen);
        // The latitude and longitude arrays are forwarded as parallel arrays; their lengths are
        // not checked here.
        MapScreen.showGroupPositions(mapScreen, lats, lons);
    }

    @Override
    public void onResetFocus() {
        MapScreen.resetMapFocus(mapScreen);
    }

    @Override
    public void onPickGpxRequested() {
        // The event name is stored before the picker opens, null when there is no hub controller,
        // and it is stored even when the picker is not launched.
        MapScreen.setCurrentEventName(mapScreen, MapScreen.getHubController(mapScreen) != null
                ? MapScreen.getHubController(mapScreen).getEventName()
                : null);
        // The picker can only be started from MainActivity; any other context returns after
        // storing the name.
        if (!(MapScreen.getActivityContext(mapScreen) instanceof MainActivity)) {
            return;
        }
        ((MainActivity) MapScreen.getActivityContext(mapScreen)).pickGpxFile();
    }

    @Override
    public void onGpxDetailRequested(GpxFile gpxFile) {
        MapScreen.openGpxDetail(mapScreen, gpxFile);
    }

    @Override
    public boolean hasItem(String itemId) {
        // False when there is no place index or the id has no match.
        return MapScreen.getPlaceIndex(mapScreen) != null && MapScreen.getPlaceIndex(mapScreen).find(itemId) != null;
    }

    @Override
    public void onPlanRefresh() {
        // A plan refresh leaves any preview mode the screen is in.
        MapScreen.exitPreview(mapScreen);
    }

    @Override
    public void onKeyHandlerAttached(KeyHandler handler) {
        MapScreen.attachKeyHandler(mapScreen, handler);
    }

    @Override
    public void onKeyHandlerDetached(KeyHandler handler) {
        // Detaches first and then releases, so the screen stops routing keys before the handler is
        // released; handler must not be null since release is called on it.
        MapScreen.detachKeyHandler(mapScreen, handler);
        handler.release();
    }

    @Override
    public void onCenterLocation(double lat, double lng) {
        // prepareHubAction runs even when there is no map panel to center.
        MapScreen.prepareHubAction(mapScreen);
        if (MapScreen.getMapPanel(mapScreen) != null && MapScreen.getMapPanel(mapScreen).getFollowManager() != null) {
            MapScreen.getMapPanel(mapScreen).getFollowManager().pauseFollow("hub-location-center");
        }
        // Centering needs only the panel; it runs even when there is no follow manager to pause.
        if (MapScreen.getMapPanel(mapScreen) != null) {
            MapScreen.getMapPanel(mapScreen).centerOn(lat, lng, 16);
        }
    }

    @Override
    public void onRouteRemoved(String routeId) {
        // Nothing is removed unless there is a library, a non-null id and a library entry for that
        // id.
        if (MapScreen.getGpxLibrary(mapScreen) == null || routeId == null) {
            return;
        }
        GpxFile file = MapScreen.getGpxLibrary(mapScreen).findById(routeId);
        if (file == null) {
            return;
        }
        if (MapScreen.getGpxLayers(mapScreen) != null) {
            // The layer drops the file by id while the library still holds it; setTracks below
            // then rebuilds the layer from the library's remaining list.
            MapScreen.getGpxLayers(mapScreen).removeFileFromMap(routeId);
        }
        MapScreen.getGpxLibrary(mapScreen).remove(routeId);
        if (MapScreen.getGpxLayers(mapScreen) != null) {
            MapScreen.getGpxLayers(mapScreen).setTracks(MapScreen.getGpxLibrary(mapScreen).getAll());
        }
        if (MapScreen.getRouteSummary(mapScreen) != null) {
            // The summary is recomputed from getSummaryData after removal so its totals no longer
            // include this route.
            MapScreen.getRouteSummary(mapScreen).update(MapScreen.getSummaryData(mapScreen));
        }
        // Live feed and presence are both keyed by the same route id and cleaned up only when
        // present.
        if (MapScreen.getLiveFeed(mapScreen) != null) {
            MapScreen.getLiveFeed(mapScreen).remove(routeId);
        }
        if (MapScreen.getPresence(mapScreen) != null) {
            MapScreen.getPresence(mapScreen).remove(routeId);
        }
        MapScreen.refreshUi(mapScreen);
        if (MapScreen.getLocationTracker(mapScreen) != null) {
            // The tracker gets the tracked-route list read after the library change.
            MapScreen.getLocationTracker(mapScreen).update(MapScreen.getTrackedRoutes(mapScreen));
        }
        if (MapScreen.getHubController(mapScreen) != null) {
            // Notified last so the hub sees the library, layers and feeds already updated.
            MapScreen.getHubController(mapScreen).notifyRoutesChanged();
        }
    }

    @Override
    public void onItemRemoved(String itemId) {
        // Places are redrawn from the store's full show-on-map list rather than removing one
        // marker, and only when both layers and store exist.
        if (MapScreen.getGpxLayers(mapScreen) != null && MapScreen.getLocationStore(mapScreen) != null) {
            MapScreen.getGpxLayers(mapScreen).setPlaces(MapScreen.getLocationStore(mapScreen).getShowOnMapLocations());
        }
        if (MapScreen.getHubController(mapScreen) != null) {
            MapScreen.getHubController(mapScreen).notifyPlacesChanged();
        }
        // The favorite entry is removed last and skipped for a null id.
        if (MapScreen.getFavoriteStore(mapScreen) != null && itemId != null) {
            MapScreen.getFavoriteStore(mapScreen).removeFavorite(itemId);
        }
    }

    @Override
    public void onFolderChanged(String folderId, String name) {
        MapScreen.setPendingRegion(mapScreen, folderId, name);
    }

    @Override
    public void onRouteRenamed(String routeId, String folder) {
        // Same guards as onRouteRemoved: no library, null id or unknown id means no change.
        if (MapScreen.getGpxLibrary(mapScreen) == null || routeId == null) {
            return;
        }
        GpxFile gpxFile = MapScreen.getGpxLibrary(mapScreen).findById(routeId);
        if (gpxFile == null) {
            return;
        }
        // The folder is changed in memory at once and written on the IO executor, so
        // notifyRoutesChanged below fires without waiting for the save.
        gpxFile.setFolderId(folder);
        MapScreen.getIoExecutor(mapScreen).execute(() -> MapScreen.getGpxLibrary(mapScreen).saveGpx(gpxFile));
        if (MapScreen.getHubController(mapScreen) != null) {
            MapScreen.getHubController(mapScreen).notifyRoutesChanged();
        }
    }

    /**
     * The count is turned into a string and matched against folder ids; for viewers 3, every
     * library route whose folder id is "3" gets its folder cleared and saved, then selection index
     * 3 is set. Nothing happens without a route selection.
     */
    @Override
    public void onViewersChanged(int viewers) {
        if (MapScreen.getRouteSelection(mapScreen) != null) {
            String viewerId = String.valueOf(viewers);
            if (MapScreen.getGpxLibrary(mapScreen) != null) {
                // getAll is cast so the loop can type its elements as GpxFile.
                for (GpxFile gpxFile : (List<GpxFile>) MapScreen.getGpxLibrary(mapScreen).getAll()) {
                    if (viewerId.equals(gpxFile.getFolderId())) {
                        gpxFile.setFolderId(null);
                        // Each matching file is saved in its own IO task; the lambda captures this
                        // iteration's file.
                        MapScreen.getIoExecutor(mapScreen).execute(() -> MapScreen.getGpxLibrary(mapScreen).saveGpx(gpxFile));
                    }
                }
            }
            // Marks the index equal to viewers as selected, and mirrors it in the route index when
            // present.
            MapScreen.getRouteSelection(mapScreen).setSelected(viewers, true);
            if (MapScreen.getRouteIndex(mapScreen) != null) {
                MapScreen.getRouteIndex(mapScreen).selectIndex(viewers);
            }
            if (MapScreen.getHubController(mapScreen) != null) {
                MapScreen.getHubController(mapScreen).notifyRoutesChanged();
            }
        }
    }

    /**
     * Tears down route and group state in a fixed order: UI panels first, then the group session,
     * the hub panel, map layers, queues and caches, with the tracker turned off last.
     */
    @Override
    public void onRouteStateReset(String routeId, boolean hasActiveGroup) {
        if (MapScreen.getSearchBar(mapScreen) != null) {
            MapScreen.getSearchBar(mapScreen).collapse();
        }
        if (MapScreen.getEventDay(mapScreen) != null) {
            MapScreen.getEventDay(mapScreen).reset();
        }
        if (MapScreen.getRouteFilter(mapScreen) != null) {
            MapScreen.getRouteFilter(mapScreen).clearRoutes();
        }
        if (MapScreen.getFollowState(mapScreen) != null) {
            MapScreen.getFollowState(mapScreen).stop();
        }
        if (MapScreen.getTripPanel(mapScreen) != null) {
            MapScreen.getTripPanel(mapScreen).close();
        }
        // The preview reference is cleared unconditionally, before the planner is released.
        MapScreen.setRoutePreviewRef(mapScreen, null);
        if (MapScreen.getRoutePlanner(mapScreen) != null) {
            // The planner is released and then its reference cleared, as are the search panel and
            // hub panel below, so later callbacks find null instead of a released object.
            MapScreen.getRoutePlanner(mapScreen).release();
            MapScreen.setRoutePlannerRef(mapScreen, null);
        }
        if (MapScreen.getSearchPanel(mapScreen) != null) {
            MapScreen.getSearchPanel(mapScreen).close();
            MapScreen.setSearchPanelRef(mapScreen, null);
        }
        if (MapScreen.getGroupSession(mapScreen) != null) {
            // The session is left and then cleared, the active route id dropped and the hub
            // controller told there is no group.
            MapScreen.getGroupSession(mapScreen).leave();
            MapScreen.getGroupSession(mapScreen).clear();
            MapScreen.setActiveRouteId(mapScreen, null);
            if (MapScreen.getHubController(mapScreen) != null) {
                MapScreen.getHubController(mapScreen).setGroup(null);
            }
        }
        if (MapScreen.getHubPanel(mapScreen) != null) {
            MapScreen.getHubPanel(mapScreen).dismiss();
            MapScreen.setHubPanelRef(mapScreen, null);
        }
        // routeId is used only here, and handleGroupLeft runs only when the caller says a group
        // was active, after panels and session are already closed.
        if (hasActiveGroup) {
            MapScreen.handleGroupLeft(mapScreen, routeId);
        }
        if (MapScreen.getGpxLayers(mapScreen) != null) {
            // Markers, places and layer state are all cleared in one step when layers exist.
            MapScreen.getGpxLayers(mapScreen).clearMarkers();
            MapScreen.getGpxLayers(mapScreen).clearPlaces();
            MapScreen.getGpxLayers(mapScreen).resetState();
        }
        if (MapScreen.getPendingQueue(mapScreen) != null) {
            MapScreen.getPendingQueue(mapScreen).clear();
        }
        // The image loader is a shared instance, so its whole cache is cleared, not just images
        // for this route.
        ImageLoader.getInstance().clearCache();
        if (MapScreen.getLiveFeed(mapScreen) != null) {
            MapScreen.getLiveFeed(mapScreen).clear();
        }
        if (MapScreen.getPresence(mapScreen) != null) {
            MapScreen.getPresence(mapScreen).clear();
        }

        if (MapScreen.getLocationTracker(mapScreen) != null) {
            // Location tracking is turned off last, after every consumer of its updates has been
            // cleared.
            MapScreen.getLocationTracker(mapScreen).setActive(false);
        }
    }

    @Override
    public List getItemsFor(String eventName) {
        // Collections.EMPTY_LIST is a shared immutable list, so callers must not add to the
        // result.
        return MapScreen.getEventDay(mapScreen) != null ? MapScreen.getEventDay(mapScreen).getEventsForEvent(eventName) : Collections.EMPTY_LIST;
    }

    @Override
    public int getCountFor(String eventName) {
        // 0 when there is no route filter.
        return MapScreen.getRouteFilter(mapScreen) != null ? MapScreen.getRouteFilter(mapScreen).countMatches(eventName) : 0;
    }

    @Override
    public void onRouteOpenRequest(HubGpxFile file, String routeId, String routeName) {
        // A null file or a null or empty route id does nothing.
        if (file == null || routeId == null || routeId.isEmpty()) {
            return;
        }
        // The hub group opens only from the callback given to requestRoute, and the hub controller
        // is looked up when that callback runs, not now.
        MapScreen.requestRoute(mapScreen, file, routeId, () -> {
            if (MapScreen.getHubController(mapScreen) != null) {
                MapScreen.getHubController(mapScreen).openGroup(routeId, routeName);
            }
        });
    }

    @Override
    public void onRefresh() {
        mapScreen.refreshRoutes();
    }

    @Override
    public TripShareManager getRouteCalc() {
        return MapScreen.getTripShareManager(mapScreen);
    }

    @Override
    public void onGroupFileOpened(String name, GroupFile file) {
        MapScreen.showGroupFile(mapScreen, name, file);
    }

    @Override
    public void onFolderOpened(String name) {
        MapScreen.openFolder(mapScreen, name);
    }

    @Override
    public void onStopRouteCalc() {
        // Stops the planner but keeps its reference, unlike onRouteStateReset, which releases and
        // clears it.
        if (MapScreen.getRoutePlanner(mapScreen) != null) {
            MapScreen.getRoutePlanner(mapScreen).stop();
        }
    }

    @Override
    public void onRunWhenReady(Runnable runnable, boolean allowPast) {
        if (MapScreen.getEventDay(mapScreen) != null) {
            // Without an event day the runnable is dropped and never runs.
            MapScreen.getEventDay(mapScreen).registerRunnable(runnable, allowPast);
        }
    }

    /**
     * Community routes and other routes take separate paths. To show a route, the code tries in
     * order a local library copy, a cached hub copy, and then the network; failure reverts the
     * file's toggle and shows a toast. Hiding only changes pin state and ownership. file and the
     * GPX library must not be null because both are used without checks.
     */
    @Override
    public void onToggleRoute(HubGpxFile file, boolean show) {
        Log.d("RouteCalc", "Toggle " + (show ? "ON" : "OFF") + ": '" + file.getName() + "' hubId=" + file.getHubId() + " isCommunity=" + file.isCommunity());
        if (file.isCommunity()) {
            if (show) {
                // A local library copy wins: it is pinned, marked busy and opened from the library
                // without any network use.
                GpxFile local = MapScreen.getGpxLibrary(mapScreen).findByHubId(file.getHubId());
                if (local != null) {
                    if (MapScreen.getHubRouteSync(mapScreen) != null) {
                        MapScreen.getHubRouteSync(mapScreen).setPinned(file.getHubId(), true);
                    }
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeLoading));
                    MapScreen.openGpxRoute(mapScreen, local);
                } else if (MapScreen.getHubRouteSync(mapScreen) != null && MapScreen.getHubRouteSync(mapScreen).hasCached(file.getHubId())) {
                    MapScreen.getHubRouteSync(mapScreen).setPinned(file.getHubId(), true);
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeLoading));
                    MapScreen.getHubRouteSync(mapScreen).loadCommunityRoute(file, null, true);
                } else if (!NetworkMonitor.hasInternetCached(MapScreen.getActivityContext(mapScreen))) {
                    file.setToggled(false);
                    mapScreen.showToast(MapScreen.getActivityContext(mapScreen).getString(Res.noInternet));
                } else {
                    // Online with no copy: pinned, marked busy and downloaded, with the
                    // downloading snack instead of the loading one.
                    if (MapScreen.getHubRouteSync(mapScreen) != null) {
                        MapScreen.getHubRouteSync(mapScreen).setPinned(file.getHubId(), true);
                    }
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeDownloading));
                    MapScreen.startRouteDownload(mapScreen, file, true);
                }
            } else {
                // Hiding a community route unpins it in route sync and then on the screen.
                if (MapScreen.getHubRouteSync(mapScreen) != null) {
                    MapScreen.getHubRouteSync(mapScreen).setPinned(file.getHubId(), false);
                }
                MapScreen.unpinRoute(mapScreen, file.getHubId());
            }
        } else {
            // Looked up once before the branch; only the show path reads it.
            GpxFile local = MapScreen.getGpxLibrary(mapScreen).findByHubId(file.getHubId());
            if (show) {
                // The pin is added before a source is chosen, so every show path below starts with
                // the route pinned.
                if (MapScreen.getHubRouteSync(mapScreen) != null) {
                    MapScreen.getHubRouteSync(mapScreen).addPinned(file.getHubId());
                }
                if (local != null) {
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeLoading));
                    MapScreen.openGpxRoute(mapScreen, local);
                    return;
                }
                // The cached copy is used only when the route is not already busy; a cached but
                // busy route falls through to the cloud check below.
                if (MapScreen.getHubRouteSync(mapScreen) != null
                        && MapScreen.getHubRouteSync(mapScreen).hasCached(file.getHubId())
                        && !MapScreen.isRouteBusy(mapScreen, file)) {
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeLoading));
                    // After loading the owned route, the pinned set is refreshed.
                    MapScreen.getHubRouteSync(mapScreen).loadOwnedRoute(file, null);
                    MapScreen.getHubRouteSync(mapScreen).refreshPinned();
                    return;
                }
                // Downloading needs both cloud sync available and a cached online status.
                boolean cloudReady = MapScreen.getCloudSync(mapScreen) != null
                        && MapScreen.getCloudSync(mapScreen).isAvailable();
                boolean online = NetworkMonitor.hasInternetCached(MapScreen.getActivityContext(mapScreen));
                if (cloudReady && online) {
                    MapScreen.markRouteBusy(mapScreen, file.getHubId());
                    MapScreen.showSnack(mapScreen, MapScreen.getActivityContext(mapScreen).getString(Res.routeDownloading));
                    // Starts the group ride and asks route sync for a fresh sync instead of
                    // opening a file directly.
                    MapScreen.startGroupRide(mapScreen);
                    if (MapScreen.getHubRouteSync(mapScreen) != null) {
                        MapScreen.getHubRouteSync(mapScreen).requestSync();
                    }
                    return;
                }
                // Neither cached nor downloadable: the toggle is reverted, the route added to the
                // selection, its pending toggle dropped and the hub notified.
                file.setToggled(false);
                if (MapScreen.getRouteSelection(mapScreen) != null) {
                    MapScreen.getRouteSelection(mapScreen).addRoute(file);
                }
                PendingToggleStore.removeToggle(MapScreen.getActivityContext(mapScreen), file.getHubId());
                if (MapScreen.getHubController(mapScreen) != null) {
                    MapScreen.getHubController(mapScreen).notifyRoutesChanged();
                }
                // A cloud that is not ready takes priority in the message: cloud missing and
                // offline shows cloudUnavailable, cloud ready but offline shows noInternet.
                mapScreen.showToast(MapScreen.getActivityContext(mapScreen).getString(
                        !cloudReady ? Res.cloudUnavailable : Res.noInternet));
            } else {
                // Hiding a non-community route removes the pin and sets the route's ownership to
                // "owned".
                if (MapScreen.getHubRouteSync(mapScreen) != null) {
                    MapScreen.getHubRouteSync(mapScreen).removePinned(file.getHubId());
                }
                MapScreen.setRouteOwnership(mapScreen, file.getHubId(), "owned");
            }
        }
    }

    @Override
    public boolean onInviteAccepted(String hubId, String shareUrl, String mapUrl, String pin) {
        // The invite is applied only when the pin passes isValidToken; otherwise nothing changes
        // and false is returned.
        if (!MapScreen.isValidToken(mapScreen, pin)) {
            return false;
        }
        MapScreen.applyInvite(mapScreen, hubId, shareUrl);
        return true;
    }

    @Override
    public void onNoop() {
        // No-op.
    }

    @Override
    public boolean isPlaceInView(Place place) {
        // A null place is never in view.
        return place != null && mapScreen.isInBounds(place.getLatitude(), place.getLongitude());
    }

    @Override
    public void onHubItemFocused(String itemId, String title, String imageUrl, double lat, double lng) {
        // Following is stopped here rather than paused as in the other focus handlers.
        if (MapScreen.getMapPanel(mapScreen) != null) {
            MapFollowManager followManager = MapScreen.getMapPanel(mapScreen).getFollowManager();
            if (followManager != null) {
                followManager.stopFollow();
            }
        }
        if (MapScreen.getCurrentTab(mapScreen) != BottomNavView.Tab.MAP) {
            MapScreen.setCurrentTab(mapScreen, BottomNavView.Tab.MAP);
        }
        if (!MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.showMapOverlay(mapScreen);
        }
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.focusOn(mapScreen, lat, lng);
        // The title is stored as the selected member id after focusing; isSelectedId compares
        // against this value.
        MapScreen.setSelectedMemberId(mapScreen, title);
    }

    @Override
    public void onGpxSaved(GpxFile file, boolean show) {
        // Nothing happens without a file and a library.
        if (file == null || MapScreen.getGpxLibrary(mapScreen) == null) {
            return;
        }
        // The retry passes show as true and checks isCloudOnly again, so a file that still reports
        // cloud-only requests another sync.
        if (show && file.isCloudOnly()) {
            // Sync first, then apply the change again.
            MapScreen.getGpxLibrary(mapScreen).syncGpx(file, () -> onGpxSaved(file, true));
            return;
        }
        // Visibility is set in memory first; the write to disk runs later on the IO executor.
        file.setVisible(show);
        MapScreen.setBusy(mapScreen, true);
        MapScreen.getIoExecutor(mapScreen).execute(() -> MapScreen.getGpxLibrary(mapScreen).saveGpx(file));
        if (MapScreen.getGpxLayers(mapScreen) != null) {
            // The completion checks layers and library again because either may have been cleared
            // by the time the refresh finishes, then rebuilds all tracks.
            MapScreen.getGpxLayers(mapScreen).refreshFile(file, () -> {
                if (MapScreen.getGpxLayers(mapScreen) != null && MapScreen.getGpxLibrary(mapScreen) != null) {
                    MapScreen.getGpxLayers(mapScreen).setTracks(MapScreen.getGpxLibrary(mapScreen).getAll());
                }
            });
        }
        if (MapScreen.getRouteSummary(mapScreen) != null) {
            MapScreen.getRouteSummary(mapScreen).update(MapScreen.getSummaryData(mapScreen));
        }
        // The summary and overlay refresh run right away, without waiting for the save or the
        // layer refresh.
        MapScreen.refreshOverlay(mapScreen);
    }

    @Override
    public void onGpxStateChanged(GpxFile file, JSONObject state) {
        MapScreen.applyStateFromJson(mapScreen, file, state);
    }

    @Override
    public void onGpxAdded(GpxFile file) {
        // Ignored for a null file, a missing route bridge or a bridge that is busy.
        if (file == null || MapScreen.getRouteBridge(mapScreen) == null || MapScreen.getRouteBridge(mapScreen).isBusy()) {
            return;
        }
        MapScreen.showLoading(mapScreen);
        // Opening is deferred to a later main-thread message, after showLoading has run.
        MapScreen.getMainHandler(mapScreen).post(() -> mapScreen.openGpxFromHub(file));
    }

    @Override
    public void onGpxFavorite(GpxFile gpxFile) {
        MapScreen.toggleGpxPinned(mapScreen, gpxFile);
    }

    @Override
    public void onGpxMenu(GpxFile gpxFile) {
        MapScreen.showGpxMenu(mapScreen, gpxFile);
    }

    @Override
    public void onGpxSyncedState(GpxFile gpxFile) {
        MapScreen.onGpxSynced(mapScreen, gpxFile);
    }

    @Override
    public File[] getPhotoFiles(GpxFile gpxFile) {
        // Null when the file or its id is null.
        if (gpxFile == null || gpxFile.getId() == null) {
            return null;
        }
        // Index 0 is the staged file for true and index 1 for false, the same flag named full in
        // onStagedPhotoRemoved.
        return new File[]{
                mapScreen.stagedPhotoFile(gpxFile.getId(), true),
                mapScreen.stagedPhotoFile(gpxFile.getId(), false)
        };
    }

    @Override
    public void onStagedPhotoRemoved(GpxFile gpxFile, boolean full) {
        if (gpxFile == null) {
            return;
        }
        File cached = mapScreen.stagedPhotoFile(gpxFile.getId(), full);
        // Deletion is attempted only for an existing file; a failed delete is logged as a warning,
        // not thrown, and the UI is refreshed either way.
        if (cached != null && cached.exists() && !cached.delete()) {
            Log.w("ModulesManager", "Could not delete staged photo " + cached);
        }
        MapScreen.refreshUi(mapScreen);
    }

    @Override
    public void onHubGpxUpdated(HubGpxFile hubFile) {
        MapScreen.onRouteOwnershipChanged(mapScreen, hubFile);
    }

    @Override
    public void onHubGpxDeleted(HubGpxFile hubFile) {
        MapScreen.confirmRouteCopy(mapScreen, hubFile);
    }

    @Override
    public boolean isRouteLoaded(HubGpxFile file) {
        // A null file is never loaded.
        return file != null && mapScreen.isRouteLoaded(file.getHubId());
    }

    @Override
    public void onRouteLabelChanged(int index, String label) {
        // The label is applied and announced only when a route selection exists.
        if (MapScreen.getRouteSelection(mapScreen) != null) {
            MapScreen.getRouteSelection(mapScreen).setRouteName(index, label);
            if (MapScreen.getHubController(mapScreen) != null) {
                MapScreen.getHubController(mapScreen).notifyRoutesChanged();
            }
        }
    }

    @Override
    public void onRouteShown(String routeId, List places) {
        // Both guards must pass: the id must match the screen's route and the map must be
        // showable.
        if (!MapScreen.matchesRoute(mapScreen, routeId)) {
            return;
        }
        if (!MapScreen.canShowMap(mapScreen)) {
            return;
        }
        // The overlay is hidden here, unlike the focus handlers, which show it.
        if (MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.setOverlayVisible(mapScreen, false);
        }
        if (MapScreen.getCurrentTab(mapScreen) != BottomNavView.Tab.MAP) {
            MapScreen.setCurrentTab(mapScreen, BottomNavView.Tab.MAP);
        }
        mapScreen.showRouteGroup(routeId, places);
    }

    @Override
    public void onMapCentered(double lat, double lng) {
        // Ignored unless the screen is tracking coordinates; then it stores them, adds a pin and
        // announces the route change.
        if (!MapScreen.isCoordinateTracking(mapScreen)) {
            return;
        }
        MapScreen.setLat(mapScreen, lat);
        MapScreen.setLng(mapScreen, lng);
        if (MapScreen.getGpxLayers(mapScreen) != null) {
            MapScreen.getGpxLayers(mapScreen).addPinAt(lat, lng);
        }
        MapScreen.notifyRouteChanged(mapScreen);
    }

    @Override
    public void onRoadbookOpenedFor(String itemId, String gpxFileName) {
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.openRoadbookFor(mapScreen, itemId, gpxFileName);
    }

    @Override
    public void onPlaceUpdated(Place place) {
        // A null place is ignored; a place with a null id still redraws places and the UI but
        // skips the id-based steps.
        if (place == null) {
            return;
        }
        String itemId = place.getId();
        if (MapScreen.getFavoriteStore(mapScreen) != null && itemId != null) {
            MapScreen.getFavoriteStore(mapScreen).refreshFavorite(itemId);
        }
        // The planner is updated only for places that are not shared.
        if (MapScreen.getRoutePlanner(mapScreen) != null && itemId != null && !place.isShared()) {
            MapScreen.getRoutePlanner(mapScreen).updatePlace(itemId);
        }
        if (MapScreen.getGpxLayers(mapScreen) != null && MapScreen.getLocationStore(mapScreen) != null) {
            MapScreen.getGpxLayers(mapScreen).setPlaces(MapScreen.getLocationStore(mapScreen).getShowOnMapLocations());
        }
        if (MapScreen.getHubController(mapScreen) != null) {
            MapScreen.getHubController(mapScreen).notifyPlacesChanged();
        }
        if (itemId != null) {
            // The place is marked pending before the UI and map pins are refreshed.
            MapScreen.markPending(mapScreen, itemId);
        }
        MapScreen.refreshUi(mapScreen);
        MapScreen.updateMapPins(mapScreen);
    }

    @Override
    public boolean hasActiveRoute(String hubId) {
        // True only when every check passes: bridge, layers, a non-null id, a session whose active
        // group id equals it, and a marker cache on the layers.
        return MapScreen.getRouteBridge(mapScreen) != null
                && MapScreen.getGpxLayers(mapScreen) != null
                && hubId != null
                && MapScreen.getGroupSession(mapScreen) != null
                && hubId.equals(MapScreen.getGroupSession(mapScreen).getActiveGroupId())
                && MapScreen.getGpxLayers(mapScreen).getMarkerCache() != null;
    }

    @Override
    public void onPhotoSaved(GpxFile gpxFile, boolean full, byte[] data) {
        // A null file or null data saves nothing.
        if (gpxFile == null || data == null) {
            return;
        }
        MapScreen.saveRoutePhoto(mapScreen, gpxFile.getId(), full, data);
        MapScreen.refreshUi(mapScreen);
    }

    @Override
    public void onRoadbookItemSelected(EventDay.EventRoadbookItem item) {
        if (MapScreen.getEventDay(mapScreen) != null) {
            // item must not be null; its event id and roadbook path pick the roadbook to open.
            MapScreen.getEventDay(mapScreen).openRoadbookForRider(item.event.id, item.roadbook.path);
        }
    }

    @Override
    public void onPlaceListsChanged(List recent, List favorites, boolean hasMore) {
        MapScreen.applyHubLists(mapScreen, recent, favorites, hasMore);
    }

    @Override
    public void onPlaceOpened(Place place) {
        MapScreen.openPlace(mapScreen, place);
    }

    @Override
    public void onShowCurrentLocation() {
        // Uses the provider's last known location; no provider or no fix shows the unavailable
        // toast.
        Location location = MapScreen.getLocationProvider(mapScreen) != null
                ? MapScreen.getLocationProvider(mapScreen).getLastLocation()
                : null;
        if (location == null) {
            mapScreen.showToast(MapScreen.getActivityContext(mapScreen).getString(Res.locationUnavailable));
            return;
        }
        // The true flag is passed only from here; onUseCurrentLocation opens a hub page instead.
        MapScreen.openCurrentLocation(mapScreen, location.getLatitude(), location.getLongitude(), true);
    }

    @Override
    public void onUseCurrentLocation() {
        Location location = MapScreen.getLocationProvider(mapScreen) != null
                ? MapScreen.getLocationProvider(mapScreen).getLastLocation()
                : null;
        if (location == null) {
            mapScreen.showToast(MapScreen.getActivityContext(mapScreen).getString(Res.locationUnavailable));
            return;
        }
        // The hub controller is checked after the location, so the missing-location toast still
        // shows without a controller.
        if (MapScreen.getHubController(mapScreen) == null) {
            return;
        }
        // Builds a new unsaved, editable place flagged as the current location for the hub's
        // default page.
        Place place = new Place();
        place.setLatitude(location.getLatitude());
        place.setLongitude(location.getLongitude());
        place.setCurrentLocation(true);
        place.setSaved(false);
        place.setEditable(true);
        MapScreen.getHubController(mapScreen).openPageDefault(place);
    }

    @Override
    public void onMapPanned(double lat, double lng) {
        // Panning hides the overlay first so the map is visible while it moves.
        if (MapScreen.isOverlayShowing(mapScreen)) {
            MapScreen.setOverlayVisible(mapScreen, false);
        }
        MapScreen.panTo(mapScreen, lat, lng);
    }

    @Override
    public boolean isOwnedRoute(HubGpxFile file) {
        // Checks run in order: no file or bridge, community or external all give false; an empty
        // owner means owned; otherwise the owner must equal the current user id. For owner "u1"
        // and user "u1" the result is true; with no user session the comparison is against null
        // and gives false.
        if (file == null || MapScreen.getRouteBridge(mapScreen) == null) {
            return false;
        }
        if (file.isCommunity()) {
            return false;
        }
        if (file.isExternal()) {
            return false;
        }
        String owner = file.getOwnerId();
        if (owner == null || owner.isEmpty()) {
            return true;
        }
        return owner.equals(MapScreen.getUserSession(mapScreen) != null
                ? MapScreen.getUserSession(mapScreen).getCurrentUserId()
                : null);
    }

    @Override
    public void onGroupMembersChanged(String groupId, String ownerId, boolean share) {
        // ownerId and share are not read here; the member list always comes from the session.
        if (MapScreen.getGroupSession(mapScreen) == null) {
            return;
        }
        List<GroupMember> members = MapScreen.getGroupSession(mapScreen).getMembers();
        if (members == null || MapScreen.getGpxLayers(mapScreen) == null) {
            return;
        }
        String userId = MapScreen.getUserSession(mapScreen) != null
                ? MapScreen.getUserSession(mapScreen).getCurrentUserId()
                : null;
        if (userId != null) {
            // Removes the current user's own entry and any null members; without a user id the
            // list is used unfiltered.
            ArrayList<GroupMember> filtered = new ArrayList<>(members.size());
            for (GroupMember member : members) {
                if (member != null && !userId.equals(member.getUserId())) {
                    filtered.add(member);
                }
            }
            members = filtered;
        }
        GpxMapLayers layers = MapScreen.getGpxLayers(mapScreen);
        // Members are narrowed to the group by filterMembers, turned into routes and drawn as
        // group markers.
        layers.updateGroupMarkers(
                MapScreen.toRouteList(mapScreen, MapScreen.filterMembers(mapScreen, groupId, members)));
    }

    @Override
    public void onRouteChanged(GpxFile file, boolean refresh) {
        // A refresh re-renders only in the live discover preview mode, passing false; a
        // non-refresh prepares the hub action and shows the preview with true.
        if (refresh) {
            if ("discover_preview_live".equals(MapScreen.getPreviewMode(mapScreen))) {
                MapScreen.showGpxPreview(mapScreen, file, false);
            }
            return;
        }
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.showGpxPreview(mapScreen, file, true);
    }

    @Override
    public void onTripsRefreshed() {
        // Trips refreshing ends only the live discover preview, leaving other modes as they are.
        if ("discover_preview_live".equals(MapScreen.getPreviewMode(mapScreen))) {
            MapScreen.exitPreview(mapScreen);
        }
    }

    @Override
    public void onSync() {
        // Clears the selected index to -1 and the loading flag before the hub is updated.
        MapScreen.setSelectedIndex(mapScreen, -1);
        MapScreen.setLoadingState(mapScreen, false);
        // The hub controller must exist here; follow mode is on when there is no follow state or
        // it is enabled.
        MapScreen.getHubController(mapScreen).setFollowMode(MapScreen.getFollowState(mapScreen) == null || MapScreen.getFollowState(mapScreen).isEnabled());
        // Route state is cleared before the event day starts and the filter resets, with
        // refreshAll last.
        MapScreen.clearRouteState(mapScreen);
        if (MapScreen.getEventDay(mapScreen) != null) {
            MapScreen.getEventDay(mapScreen).start();
        }
        if (MapScreen.getRouteFilter(mapScreen) != null) {
            MapScreen.getRouteFilter(mapScreen).reset();
        }
        mapScreen.refreshAll();
    }

    @Override
    public boolean isSelectedId(String currentSelection) {
        // A null selection never matches.
        return currentSelection != null && currentSelection.equals(MapScreen.getSelectedMemberId(mapScreen));
    }

    @Override
    public void onPlaceShowOnMapChanged(Place place, boolean show) {
        // Places without an id cannot be synced or stored, so they are ignored.
        if (place == null) return;
        if (place.getId() == null || place.getId().isEmpty()) return;

        // 1. Push to cloud
        if (MapScreen.getCloudSync(mapScreen) != null) {
            // One callback object serves either cloud call.
            ShowOnMapPushCallback pushCallback = new ShowOnMapPushCallback(this);
            // The favorite flag takes precedence; a shared place that is not a favorite gets no
            // cloud push but is still updated locally below.
            if (place.isFavorite()) {
                MapScreen.getCloudSync(mapScreen).syncFavorite(place.getId(), show, pushCallback);
            } else if (!place.isShared()) {
                MapScreen.getCloudSync(mapScreen).syncOwned(place.getId(), show, pushCallback);
            }

        }

        // 2. Update local DB state and refresh markers
        if (MapScreen.getLocationStore(mapScreen) != null) {
            // The store and id are captured before the task so the background code uses them
            // directly.
            HubLocationStore locationStore = MapScreen.getLocationStore(mapScreen);
            String placeKey = place.getId();
            // In the background the flag is written, all locations re-read and filtered to those
            // shown on the map.
            locationStore.runInBackground(() -> {
                locationStore.setShowOnMap(placeKey, show);
                List<Place> allPlaces = locationStore.getAllLocations();
                List<Place> mapList = new ArrayList<>();
                if (allPlaces != null) {
                    for (Place p : allPlaces) {
                        if (p.isShownOnMap()) mapList.add(p);
                    }
                }
                // Layers are changed only on the main thread and checked again there; an empty
                // list clears places instead of setting an empty one.
                MapScreen.getMainHandler(mapScreen).post(() -> {
                    if (MapScreen.getGpxLayers(mapScreen) == null) return;
                    if (mapList.isEmpty()) {
                        MapScreen.getGpxLayers(mapScreen).clearPlaces();
                    } else {
                        MapScreen.getGpxLayers(mapScreen).setPlaces(mapList);
                    }
                });
            });
        }
    }

    @Override
    public void onRouteDelete(HubGpxFile hubFile) {
        // Only collected routes can be removed here.
        if (hubFile == null) return;
        if (!hubFile.isCollected()) return;

        // The token serves as the share id; the hub id goes to the callback along with it.
        String shareId = hubFile.getToken();
        String gpxId = hubFile.getHubId();

        Log.d("RouteCalc", "Collected REMOVE requested: '" + hubFile.getName() + "' gpxId=" + gpxId + " token=" + shareId);
        if (MapScreen.getCloudSync(mapScreen) != null) {
            // Without cloud sync nothing is removed.
            MapScreen.getCloudSync(mapScreen).removeCollected(shareId, new RemoveGpxShareCallback(this, gpxId, shareId));
        }
    }

    @Override
    public void onRouteToggled(HubGpxFile hubFile, boolean show) {
        // Sync with cloud
        Log.d("RouteCalc", "Collected toggle " + (show ? "ON" : "OFF") + ": '" + hubFile.getName() + "' gpxId=" + hubFile.getHubId() + " token=" + hubFile.getToken());
        // The cloud toggle runs only for collected routes and is keyed by token.
        if (MapScreen.getCloudSync(mapScreen) != null && hubFile.isCollected()) {
            String shareId = hubFile.getToken();
            MapScreen.getCloudSync(mapScreen).toggleCollected(shareId, show, new CollectedShowOnMapCallback(this, hubFile, show));
        }

        if (MapScreen.getHubRouteSync(mapScreen) != null && hubFile.isCollected()) {
            // Route sync also keys collected routes by the token.
            String hubId = hubFile.getToken();
            MapScreen.getHubRouteSync(mapScreen).setCollectedShown(hubId, show);

            if (show) {
                MapScreen.getHubRouteSync(mapScreen).showCollected(hubId);
            } else {
                MapScreen.getHubRouteSync(mapScreen).hideCollected(hubId);
            }
        }

        // Selection or unpinning uses getHubId and runs for every file, collected or not.
        if (show) {
            MapScreen.setRouteSelected(mapScreen, hubFile.getHubId(), hubFile.getName(), false);
        } else {
            MapScreen.unpinRoute(mapScreen, hubFile.getHubId());
        }
    }

    @Override
    public void onRouteActionRequested(String name, String state) {
        // name is checked as a hub id by hasActiveRoute, which also ensures the route bridge
        // exists before isBusy is called.
        if (!hasActiveRoute(name) || MapScreen.getRouteBridge(mapScreen).isBusy()) {
            return;
        }
        MapScreen.showLoading(mapScreen);
        // The roadbook panel reloads in a later main-thread message, after the loading indicator
        // is shown.
        MapScreen.getMainHandler(mapScreen).post(() -> MapScreen.reloadRoadbookPanel(mapScreen));
    }

    @Override
    public void onRouteFilterChanged(String key, String label) {
        if (MapScreen.getRouteFilter(mapScreen) == null) {
            return;
        }
        // Choosing the key already selected clears the filter: with "a" selected, "a" passes nulls
        // and "b" passes "b" with its label; a null key also passes null.
        boolean reset = key != null && key.equals(MapScreen.getRouteFilter(mapScreen).getSelectedKey());
        MapScreen.updateRouteFilter(mapScreen, reset ? null : key, reset ? null : label);
    }

    @Override
    public boolean onHubRouteTapped(HubGpxFile file) {
        // Returns true, meaning handled, when it cannot act or when a local copy exists.
        if (file == null || MapScreen.getRouteBridge(mapScreen) == null || MapScreen.getGpxLibrary(mapScreen) == null
                || MapScreen.getRouteBridge(mapScreen).isBusy()) {
            return true;
        }
        GpxFile local = MapScreen.getGpxLibrary(mapScreen).findByHubId(file.getHubId());
        if (local != null) {
            MapScreen.showLoading(mapScreen);
            // A local copy opens in a later main-thread message after the loading indicator.
            MapScreen.getMainHandler(mapScreen).post(() -> mapScreen.openGpxFromHub(local));
            return true;
        }
        // A route with no local copy is recorded as pending with an uptime timestamp, and false
        // reports it was not opened.
        MapScreen.setPendingItemId(mapScreen, file.getHubId());
        MapScreen.setPendingTimestamp(mapScreen, SystemClock.uptimeMillis());
        mapScreen.showToast(MapScreen.getActivityContext(mapScreen).getString(Res.routeNotDownloaded));
        return false;
    }

    @Override
    public void onRouteSelectedWithName(String gpxId, String name) {
        if (MapScreen.getHubRouteSync(mapScreen) != null) {
            // Pinned in route sync before selection; the true flag differs from onRouteToggled,
            // which passes false.
            MapScreen.getHubRouteSync(mapScreen).setPinned(gpxId, true);
        }
        MapScreen.setRouteSelected(mapScreen, gpxId, name, true);
    }

    @Override
    public void onCreateRequested() {
        // Same preparation step as other hub actions before the create dialog opens.
        MapScreen.prepareHubAction(mapScreen);
        MapScreen.openCreateDialog(mapScreen);
    }

    @Override
    public void onRoutesUpdated() {
        MapScreen.reloadRoutes(mapScreen);
    }

    @Override
    public void onOpenRequested(String id) {
        mapScreen.openById(id);
    }
}
