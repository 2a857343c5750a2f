/*
 * Implements the map view's search callbacks by forwarding them to the owning MapScreen, mostly
 * through its static accessors; the screen is its only state. Many paths first dismiss search
 * overlays, then move the camera, drive the navigation controller or change the search panel.
 * startNavigationTo is the largest path: it builds a tag map from a place's fields, wraps it in a
 * point info panel, and puts that panel into the primary or secondary layout depending on
 * collapse, navigation and any pending layout action, attaching one of three panel listeners.
 * setMyPlacesResults feeds matching rows back into addToMyPlaces or startNavigationTo through the
 * hub's duplicate-check callback.
 */
package com.renvaren.dmdplayground;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.navigate.Poi;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import com.renvaren.dmdplayground.map.RouteGeometry;
import com.renvaren.dmdplayground.map.gpx.PointTagLookup;
import com.renvaren.dmdplayground.map.views.MapPointInfoPanel;
import com.renvaren.dmdplayground.map.views.MapView;

import java.util.List;

import org.oscim.core.GeoPoint;

public class MapSearchHandler implements MapView.MapSearchListener {

    /**
     * Set once in the constructor; every callback reads and changes this screen.
     */
    public final MapScreen screen;

    public MapSearchHandler(MapScreen screen) {
        this.screen=screen;
    }

    @Override public void clearSelection() {
        MapScreen.dismissSearchOverlays(screen);
    }

    @Override public void startNavigation() {
        MapScreen.dismissSearchOverlays(screen);
        Location loc = MapScreen.getLocationSource(screen) != null ? MapScreen.getLocationSource(screen).getLastLocation() : null;
        // Without a last known location a message is shown and no route is started.
        if (loc == null) { screen.showMessage(MapScreen.getContext(screen).getString(ResourceIds2.noLocationMessage)); return; }
        // The device's last known coordinates are passed as the route target.
        MapScreen.startRouteTo(screen, loc.getLatitude(), loc.getLongitude());
    }

    @Override public void stopNavigation() {

        // Returns with no change unless a session exists, it is running and offline search is
        // enabled.
        if(MapScreen.getNavigationSession(screen)==null)
        {
            return;
        }

        if(!MapScreen.getNavigationSession(screen).isRunning())
        {
            return;
        }

        if(!screen.isOfflineSearchEnabled())
        {
            return;
        }

        // Captured before the reset calls and written back after them with setNavigationFlag; it
        // also picks resumeNavigation over beginNavigation.
        boolean wasNavigating = MapScreen.isNavigationActive(screen);
        MapScreen.dismissSearchOverlays(screen);
        MapScreen.resetSearchState(screen);
        MapScreen.setSearchOpen(screen, true);
        MapScreen.setNavigationFlag(screen, wasNavigating);
        if (MapScreen.getNavigationController(screen) != null) {
            if (wasNavigating) MapScreen.getNavigationController(screen).resumeNavigation();
            else MapScreen.getNavigationController(screen).beginNavigation();
            MapScreen.getNavigationController(screen).setPanelVisible(true);
        }
        // Overlays are refreshed even when there is no navigation controller.
        MapScreen.refreshMapOverlays(screen);
    }

    @Override public RouteGeometry.RouteProfile currentRoute() {
        // Null when the screen has no track source; otherwise a profile built from the current
        // track.
        return MapScreen.getTrackSource(screen) != null ? RouteGeometry.RouteProfile.fromTrack(MapScreen.getTrackSource(screen).getTrack()) : null;
    }

    @Override public HubApiService hubSource() {
        return MapScreen.getHubSource(screen);
    }

    @Override
    public void addToMyPlaces(double lat, double lon,
                              String name,
                              String category,
                              String phone,
                              String website,
                              String street,
                              String openingHours,
                              String cuisine) {
        MapScreen.setSelectedPlace(screen, name, lat, lon);
        MapScreen.dismissSearchOverlays(screen);
        if (MapScreen.getMapControl(screen) != null) MapScreen.getMapControl(screen).centerOn(lat, lon, 16);

        // LinkedHashMap keeps the tags in insertion order; null fields are left out rather than
        // stored.
        java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
        if (name != null) tags.put("name", name);
        if (category != null) {
            String tag = category;
            // Only the trimmed text before the first slash becomes the amenity tag, e.g. "cafe /
            // bar" gives "cafe"; a category without a slash is used whole.
            if (category.contains("/")) {
                tag = category.substring(0, category.indexOf("/")).trim();
            }
            tags.put("amenity", tag);
        }
        if (cuisine != null) tags.put("cuisine", cuisine);
        if (phone != null) tags.put("phone", phone);
        if (website != null) tags.put("website", website);
        if (street != null) tags.put("addr:street", street);
        if (openingHours != null) tags.put("opening_hours", openingHours);

        MapScreen.saveTaggedPlace(screen, lat, lon, tags);

    }

    @Override
    public boolean hasMyPlaces() {
        // Always reports that My Places is available.
        return true;
    }

    @Override
    public void setMyPlacesResults(List myPlacesResults) {
        // Does nothing without a hub API; a null or empty list clears the hub's search results
        // instead.
        if (MapScreen.getHubApi(screen) == null) return;

        if (myPlacesResults == null || myPlacesResults.isEmpty()) {
            MapScreen.getHubApi(screen).clearSearchResults();
            return;
        }

        // Coordinates are collected in list order, so an index passed back to the callback refers
        // to the same row of myPlacesResults.
        java.util.List<double[]> coords = new java.util.ArrayList<>(myPlacesResults.size());
        // Each element must be a MapView.SearchRow; any other type makes the cast in this loop
        // throw ClassCastException.
        for (MapView.SearchRow r : (java.util.List<MapView.SearchRow>) myPlacesResults) {
            coords.add(new double[]{r.lat, r.lon});
        }

        MapScreen.getHubApi(screen).checkLocationDuplicates(coords, idx -> {
            // Indexes outside the list are ignored.
            if (idx < 0 || idx >= myPlacesResults.size()) return;
            MapView.SearchRow dupRow = (MapView.SearchRow) myPlacesResults.get(idx);

            // Skip if this row is currently selected
            if (MapScreen.getMapView(screen) != null && MapScreen.getMapView(screen).isSelectedRow(dupRow)) return;

            // Collapsed panel or active navigation: add the place directly
            if (MapScreen.getSearchPanel(screen).isCollapsed() || MapScreen.isNavigationActive(screen)) {
                // In collapsed or navigation mode the row is saved directly and no point panel is
                // opened.
                addToMyPlaces(dupRow.lat, dupRow.lon, dupRow.name, dupRow.category,
                    dupRow.phone, dupRow.website, dupRow.street,
                    dupRow.openingHours, dupRow.cuisine);
                return;
            }

            MapScreen.getHubApi(screen).checkGpxKeywords(dupRow.lat, dupRow.lon, dupRow.name);

            if (MapScreen.getMapView(screen) != null) MapScreen.getMapView(screen).highlightLocation(dupRow.lat, dupRow.lon);
            // Otherwise the row is highlighted and opened as a point panel through
            // startNavigationTo.
            startNavigationTo(dupRow.lat, dupRow.lon,
                dupRow.name, dupRow.category, dupRow.phone, dupRow.website,
                dupRow.street, dupRow.openingHours, dupRow.cuisine);
        });
    }

    @Override public void selectPlace(double lat, double lon, String label) {

        // Because && binds tighter than ||, this branch runs when the map view's origin is
        // overridden or when the map control, location source or last location is missing; it
        // centers at zoom 15 only if a map control exists.
        if (MapScreen.getMapView(screen) != null && MapScreen.getMapView(screen).isOriginOverridden()
                || MapScreen.getMapControl(screen) == null || MapScreen.getLocationSource(screen) == null
                || MapScreen.getLocationSource(screen).getLastLocation() == null) {
            if (MapScreen.getMapControl(screen) != null) {
                MapScreen.getMapControl(screen).centerOn(lat, lon, 15);
            }
        } else {
            Location gps = MapScreen.getLocationSource(screen).getLastLocation();
            double gpsLat = gps.getLatitude(), gpsLon = gps.getLongitude();

            // Otherwise the view is fitted to the box spanning the device location and the place.
            double minLat = Math.min(gpsLat, lat), maxLat = Math.max(gpsLat, lat);
            double minLon = Math.min(gpsLon, lon), maxLon = Math.max(gpsLon, lon);

            double padFrac = 0.15;
            // Padding is 15% of each span plus 0.002 degrees, so a place at the device position
            // still gets a small box; a latitude span of 0.1 gives padLat 0.017 on each side.
            double padLat = (maxLat - minLat) * padFrac + 0.002;
            double padLon = (maxLon - minLon) * padFrac + 0.002;

            GeoPoint sw = new GeoPoint(minLat - padLat, minLon - padLon);
            GeoPoint ne = new GeoPoint(maxLat + padLat, maxLon + padLon);
            MapScreen.zoomToBounds(screen, sw, ne);
        }

        // The keyword check runs after either camera branch.
        if (MapScreen.getHubApi(screen) != null) {
            MapScreen.getHubApi(screen).checkGpxKeywords(lat, lon, label);
        }
    }

    @Override public boolean hasRouteBinding() { return MapScreen.getNavigationSession(screen) != null && MapScreen.getNavigationSession(screen).isRunning(); }

    /**
     * Returns false only for a null place or a missing navigation controller; otherwise it selects
     * the place, defers showHubPlace until after selection, and returns true.
     */
    @Override public boolean isHubPlaceSaved(com.renvaren.dmdplayground.hub.Place place) {
        if (place == null || MapScreen.getNavigationController(screen) == null) return false;
        MapScreen.setSelectedPlace(screen, place.getTitle(), place.getLatitude(), place.getLongitude());
        MapScreen.runAfterSelection(screen, () -> MapScreen.getNavigationController(screen).showHubPlace(place));
        return true;
    }

    @Override
    public void navigateToSavedPlace(double lat, double lon, String name) {
        // Zoom 17, closer than the 15 and 16 used by other paths in this class.
        MapScreen.navigateToPoint(screen, lat, lon, 17);
        if (MapScreen.getHubApi(screen) != null) MapScreen.getHubApi(screen).checkGpxKeywords(lat, lon, name);
    }

    @Override public void openFavorites() {
        // Same reset sequence as stopNavigation but without its session and offline-search guards;
        // the favorites view depends on whether navigation was active.
        boolean wasNavigating = MapScreen.isNavigationActive(screen);
        MapScreen.dismissSearchOverlays(screen);
        MapScreen.resetSearchState(screen);
        MapScreen.setSearchOpen(screen, true);
        MapScreen.setNavigationFlag(screen, wasNavigating);
        if (MapScreen.getNavigationController(screen) != null) {
            if (wasNavigating) MapScreen.getNavigationController(screen).showFavoritesAlongRoute();
            else MapScreen.getNavigationController(screen).showFavorites();
            MapScreen.getNavigationController(screen).setPanelVisible(true);
        }
        MapScreen.refreshMapOverlays(screen);
    }

    @Override public void startNavigationTo(double lat, double lon,
                                            String name,
                                            String category,
                                            String phone,
                                            String website,
                                            String street,
                                            String openingHours,
                                            String cuisine) {
        MapScreen.setSelectedPlace(screen, name, lat, lon);

        // Captured now, so after a route the place is reopened with the navigation state from when
        // the panel was opened, not from when the route ends.
        final boolean wasNav = MapScreen.isNavigationActive(screen);
        Runnable afterRoute = () -> MapScreen.reopenPlace(screen, wasNav, lat, lon,
                name, category, phone, website, street, openingHours, cuisine);

        // Same tag mapping as addToMyPlaces, including the cut at the first slash of the category.
        java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
        if (name != null) tags.put("name", name);
        if (category != null) {
            String tag = category;
            if (category.contains("/")) {
                tag = category.substring(0, category.indexOf("/")).trim();
            }
            tags.put("amenity", tag);
        }
        if (cuisine != null) tags.put("cuisine", cuisine);
        if (phone != null) tags.put("phone", phone);
        if (website != null) tags.put("website", website);
        if (street != null) tags.put("addr:street", street);
        if (openingHours != null) tags.put("opening_hours", openingHours);

        // Stays 0 without a last location; otherwise distanceBetween writes meters into
        // results[0], converted to kilometers, e.g. 2500 m becomes 2.5.
        double dist = 0;
        if (MapScreen.getLocationSource(screen) != null && MapScreen.getLocationSource(screen).getLastLocation() != null) {
            Location gps = MapScreen.getLocationSource(screen).getLastLocation();
            float[] results = new float[1];
            android.location.Location.distanceBetween(gps.getLatitude(), gps.getLongitude(), lat, lon, results);
            dist = results[0] / 1000.0;
        }

        // The collapse state is read before restoreSearchLayout runs; the navigation state for the
        // layout choice is read after it.
        boolean collapsed = MapScreen.getSearchPanel(screen).isCollapsed();
        PointTagLookup.GpxPointBuilder gpxPoint = new PointTagLookup.GpxPointBuilder(lat, lon, null, 0, Double.NaN, tags, 0);
        MapPointInfoPanel panel = new MapPointInfoPanel(MapScreen.getContext(screen), gpxPoint, dist, true);
        panel.setUseAlternateLabel(screen.shouldUseAlternateLabel(lat, lon));
        MapScreen.rememberPointPanel(screen, panel);
        panel.selectFirst();
        MapScreen.setPointPanel(screen, panel);
        MapScreen.setPointCardOpen(screen, true);
        MapScreen.restoreSearchLayout(screen);

        // Collapsed mode or active navigation: show panel in the primary layout
        if (collapsed || MapScreen.isNavigationActive(screen)) {
            // Collapsed or navigating: the panel replaces every child of the primary layout and
            // fills it.
            ViewGroup primary = MapScreen.getSearchPanel(screen).getPrimaryLayout();
            final java.util.List<View> origPrimary = new java.util.ArrayList<>();
            for (int i = 0; i < primary.getChildCount(); i++) origPrimary.add(primary.getChildAt(i));

            panel.setListener(new BubbleCloseHandler(this, afterRoute));
            primary.removeAllViews();
            View pv = panel.getView();
            // A view can have only one parent, so the panel view is detached first; addView would
            // otherwise throw IllegalStateException.
            if (pv.getParent() != null) ((ViewGroup) pv.getParent()).removeView(pv);
            primary.addView(pv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            return;
        }

        // Split mode: show panel in secondary layout
        FrameLayout primary = MapScreen.getSearchPanel(screen).getPrimaryLayout();
        FrameLayout secondary = MapScreen.getSearchPanel(screen).getSecondaryLayout();
        // With a pending layout action, the panel replaces the secondary content, and that action
        // becomes the back handler's afterBack.
        if (MapScreen.getPendingLayoutAction(screen) != null) {
            // A pending action is set: replace the secondary layout's content with the panel
            Runnable originalAction = MapScreen.getPendingLayoutAction(screen);
            secondary.removeAllViews();
            View pv = panel.getView();
            if (pv.getParent() != null) ((ViewGroup) pv.getParent()).removeView(pv);
            secondary.addView(pv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            panel.setListener(new BubbleCloseWithActionHandler(this, originalAction, afterRoute));
        } else {
            // Move the secondary layout's content to primary, show the panel in secondary
            final java.util.List<View> origPrimary = new java.util.ArrayList<>();
            // No pending action: the children of both layouts are recorded so restoreFn can put
            // them back.
            for (int i = 0; i < primary.getChildCount(); i++) origPrimary.add(primary.getChildAt(i));
            final java.util.List<View> origSecondary = new java.util.ArrayList<>();
            for (int i = 0; i < secondary.getChildCount(); i++) origSecondary.add(secondary.getChildAt(i));
            // First child of the secondary layout's first view group, if any
            final View sfCloseBtn;
            // Null when the secondary layout is empty, its first child is not a ViewGroup, or that
            // group has no children; its click listener is replaced below and again inside
            // restoreFn.
            View tmpCloseBtn = null;
            if (!origSecondary.isEmpty() && origSecondary.get(0) instanceof ViewGroup) {
                ViewGroup searchRoot = (ViewGroup) origSecondary.get(0);
                if (searchRoot.getChildCount() > 0) tmpCloseBtn = searchRoot.getChildAt(0);
            }
            sfCloseBtn = tmpCloseBtn;
            // The secondary content moves into primary, replacing primary's own views, so that the
            // panel can take the secondary slot; an empty secondary leaves primary unchanged.
            if (!origSecondary.isEmpty()) {
                primary.removeAllViews();
                for (View moved : origSecondary) {
                    if (moved.getParent() != null) ((ViewGroup) moved.getParent()).removeView(moved);
                    primary.addView(moved, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
            // One-element array, so the lambdas and BubbleFlaggedCloseHandler share one mutable
            // flag; once restoreFn, the close button, or navigate or save-favorite sets it,
            // restoreFn returns early on any later call.
            final boolean[] restored = {false};
            final Runnable restoreFn = () -> {
                if (restored[0]) return;
                restored[0] = true;

                if (MapScreen.getMapView(screen) != null) MapScreen.getMapView(screen).clearHighlight();

                // Re-wire the close button to reset and close the map view.
                if (sfCloseBtn != null) {
                    // After a restore the close button resets and closes the map view instead.
                    sfCloseBtn.setOnClickListener(v ->{
                        if (MapScreen.getMapView(screen) != null) MapScreen.getMapView(screen).resetAndClose();
                    });
                }

                secondary.removeAllViews();
                // With no original secondary views, secondary is hidden with weight 0 and the
                // header gets weight 2.
                if (origSecondary.isEmpty()) {
                    // Secondary layout was empty: hide it and give the header its weight back
                    secondary.setVisibility(android.view.View.GONE);
                    LinearLayout.LayoutParams sP =
                            (LinearLayout.LayoutParams) secondary.getLayoutParams();
                    sP.weight = 0f;
                    View header = MapScreen.getSearchPanel(screen).getHeaderView();
                    ((LinearLayout.LayoutParams) header.getLayoutParams()).weight = 2f;
                    header.requestLayout();
                } else {
                    // Otherwise the moved views go back to secondary and the recorded primary
                    // views are re-added, undoing the swap above.
                    primary.removeAllViews();
                    for (View v2 : origSecondary) {
                        if (v2.getParent() != null) ((ViewGroup) v2.getParent()).removeView(v2);
                        secondary.addView(v2, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                    for (View v : origPrimary) {
                        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
                        primary.addView(v, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            };

            // restoreFn is both the screen's pending action and the listener's afterBack; the
            // shared flag makes it run at most once.
            MapScreen.setPendingAction(screen, restoreFn);

            if (sfCloseBtn != null) {
                sfCloseBtn.setOnClickListener(v -> {
                    // The close button's own restore closes the card, clears the pending action,
                    // re-adds the recorded primary views, empties secondary, then resets and
                    // closes the map view.
                    if (!restored[0]) {
                        restored[0] = true;
                        MapScreen.setPointCardOpen(screen, false);
                        MapScreen.setPointPanel(screen, null);
                        MapScreen.restoreSearchLayout(screen);
                        MapScreen.setPendingAction(screen, null);
                        primary.removeAllViews();
                        for (View vv : origPrimary) {
                            if (vv.getParent() != null) ((ViewGroup) vv.getParent()).removeView(vv);
                            primary.addView(vv, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                        }
                        secondary.removeAllViews();
                        if (MapScreen.getMapView(screen) != null) MapScreen.getMapView(screen).resetAndClose();
                    }
                });
            }

            // Sharing restored lets navigate and save-favorite mark the layout as handled.
            panel.setListener(new BubbleFlaggedCloseHandler(this, restoreFn, restored, afterRoute));
            View panelView = panel.getView();
            if (panelView.getParent() != null) ((ViewGroup) panelView.getParent()).removeView(panelView);
            // The panel fills secondary; header and secondary then get equal weight 1.
            secondary.addView(panelView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            ((LinearLayout.LayoutParams) MapScreen.getSearchPanel(screen).getHeaderView().getLayoutParams()).weight = 1f;
            ((LinearLayout.LayoutParams) secondary.getLayoutParams()).weight = 1f;
            MapScreen.getSearchPanel(screen).getHeaderView().requestLayout();
            // showLayout is called only when secondary is not already visible.
            if (secondary.getVisibility() != android.view.View.VISIBLE) {
                MapScreen.getSearchPanel(screen).showLayout(secondary);
            }
        }
    }

    @Override
    public java.util.List loadMyPlacesList() {

        // Without a hub location store an empty, immutable list is returned.
        com.renvaren.dmdplayground.hub.HubLocationStore hubStore = MapScreen.getHubLocationStore(screen);
        if (hubStore != null) {
            return hubStore.getAllLocations();
        } else {
            return java.util.Collections.emptyList();
        }
    }

    @Override
    public boolean isAlongRouteAvailable() {
        return screen.isAlongRouteEnabled();
    }

    @Override
    public void previewPlace(double lat, double lon, String label) {
        MapScreen.dismissSearchOverlays(screen);
        final MapScreen screen = this.screen;
        // The along-route check runs when the posted task executes on the main handler, not at
        // call time.
        MapScreen.getMainHandler(screen).post(() -> {
            if (!screen.isAlongRouteEnabled()) return;
            MapScreen.previewPlaceAt(screen, lat, lon, label);
        });
    }

    @Override
    public boolean isNavigateRowSaved(Poi poi) {
        // Same session and offline-search guards as stopNavigation, plus a null poi or controller
        // check; only when all pass is the POI selected, shown after selection, and true returned.
        if (poi == null || MapScreen.getNavigationController(screen) == null) return false;

        if(MapScreen.getNavigationSession(screen)==null)
        {
            return false;
        }

        if(!MapScreen.getNavigationSession(screen).isRunning())
        {
            return false;
        }

        if(!screen.isOfflineSearchEnabled())
        {
            return false;
        }

        MapScreen.setSelectedPlace(screen, poi.title, poi.latitude, poi.longitude);
        MapScreen.runAfterSelection(screen, () -> MapScreen.getNavigationController(screen).showPoi(poi));
        return true;
    }

    @Override
    public boolean isOfflineSearchAllowed() {
        return screen.isOfflineSearchEnabled();
    }

    @Override public void openDirectionsPicker() {
        // Same guards and reset sequence as stopNavigation; the directions view chosen depends on
        // whether navigation was active.
        if (MapScreen.getNavigationSession(screen) == null || !MapScreen.getNavigationSession(screen).isRunning()) return;
        if (!screen.isOfflineSearchEnabled()) return;
        boolean wasNavigating = MapScreen.isNavigationActive(screen);
        MapScreen.dismissSearchOverlays(screen);
        MapScreen.resetSearchState(screen);
        MapScreen.setSearchOpen(screen, true);
        MapScreen.setNavigationFlag(screen, wasNavigating);
        if (MapScreen.getNavigationController(screen) != null) {
            if (wasNavigating) MapScreen.getNavigationController(screen).openDirectionsAlongRoute();
            else MapScreen.getNavigationController(screen).openDirections();
            MapScreen.getNavigationController(screen).setPanelVisible(true);
        }
        MapScreen.refreshMapOverlays(screen);
    }

    @Override
    public void openMoreCategories() {
        MapScreen.dismissSearchOverlays(screen);
        MapScreen.showMoreCategories(screen);
    }

    @Override
    public boolean isHubRowSaved(Spot spot) {
        // Same flow as isNavigateRowSaved, for a Spot shown with showSpot.
        if (spot == null || MapScreen.getNavigationController(screen) == null) return false;

        if(MapScreen.getNavigationSession(screen)==null)
        {
            return false;
        }

        if(!MapScreen.getNavigationSession(screen).isRunning())
        {
            return false;
        }

        if(!screen.isOfflineSearchEnabled())
        {
            return false;
        }

        MapScreen.setSelectedPlace(screen, spot.title, spot.latitude, spot.longitude);
        MapScreen.runAfterSelection(screen, () -> MapScreen.getNavigationController(screen).showSpot(spot));
        return true;
    }

}
