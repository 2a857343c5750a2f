package com.renvaren.dmd2launcher.Map.GpxManager.Dialogs;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.MapInstance;

/**
 * The GPX manager's dialogs: the file list (root) and the tracks, routes and waypoints boxes of a
 * file, plus the settings box. One box shows at a time; the boxes move between each other
 * through this class.
 */
public class GpxBox implements GpxBoxInterface {
    private final MapInstance mapInstance;
    private GpxBoxRoot gpxBoxRoot;
    private GpxBoxTracks gpxBoxTracks;
    private GpxBoxRoutes gpxBoxRoutes;
    private GpxBoxWaypoints gpxBoxWaypoints;
    private boolean tracksVisible, routesVisible, waypointsVisible;

    public GpxBox(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    public GpxBoxRoot getGpxBoxRoot() {
        if (gpxBoxRoot == null) gpxBoxRoot = new GpxBoxRoot(mapInstance, this);
        return gpxBoxRoot;
    }

    public GpxBoxTracks getGpxBoxTracks() {
        if (gpxBoxTracks == null) gpxBoxTracks = new GpxBoxTracks(mapInstance, this);
        return gpxBoxTracks;
    }

    public GpxBoxRoutes getGpxBoxRoutes() {
        if (gpxBoxRoutes == null) gpxBoxRoutes = new GpxBoxRoutes(mapInstance, this);
        return gpxBoxRoutes;
    }

    public GpxBoxWaypoints getGpxBoxWaypoint() {
        if (gpxBoxWaypoints == null) gpxBoxWaypoints = new GpxBoxWaypoints(mapInstance, this);
        return gpxBoxWaypoints;
    }

    public boolean isGpxBoxRootGenerated() {
        return gpxBoxRoot != null;
    }

    public boolean isGpxBoxRootVisible() {
        return gpxBoxRoot != null && gpxBoxRoot.isVisible;
    }

    public boolean isGpxBoxTrackVisible() {
        return tracksVisible;
    }

    public boolean isGpxBoxRouteVisible() {
        return routesVisible;
    }

    public boolean isGpxBoxWaypointVisible() {
        return waypointsVisible;
    }

    /** Opens the file list, scrolled to the file at path. */
    public void showRoot(int path, boolean force) {
        getGpxBoxRoot().show(path, force);
    }

    public void goToTrackDetails(GpxFile gpxFile, GpxTrack gpxTrack) {
        closeAll();
        tracksVisible = true;
        getGpxBoxTracks().show(gpxFile, gpxTrack, indexOf(gpxFile));
    }

    public void goToRouteDetails(GpxFile gpxFile, GpxRoute gpxRoute) {
        closeAll();
        routesVisible = true;
        getGpxBoxRoutes().show(gpxFile, gpxRoute, indexOf(gpxFile));
    }

    public void goToWaypointDetails(GpxFile gpxFile, GpxWaypoint gpxWaypoint) {
        closeAll();
        waypointsVisible = true;
        getGpxBoxWaypoint().show(gpxFile, gpxWaypoint, indexOf(gpxFile));
    }

    private int indexOf(GpxFile gpxFile) {
        return Math.max(0, mapInstance.getGpxManager().getParsedGPXs().indexOf(gpxFile));
    }

    private void closeAll() {
        if (gpxBoxRoot != null) gpxBoxRoot.closeBox();
        if (tracksVisible) gpxBoxTracks.closeBox();
        if (routesVisible) gpxBoxRoutes.closeBox();
        if (waypointsVisible) gpxBoxWaypoints.closeBox();
    }

    @Override
    public void closeRoot() {
        if (gpxBoxRoot != null) gpxBoxRoot.closeBox();
    }

    @Override
    public void backToRoot(int index) {
        closeBox();
        showRoot(index, true);
    }

    /** Closes whichever box is open (a detail box calls this once it has removed its view). */
    @Override
    public void closeBox() {
        boolean wasDetail = tracksVisible || routesVisible || waypointsVisible;
        tracksVisible = routesVisible = waypointsVisible = false;
        if (!wasDetail) closeRoot();
    }

    @Override
    public void startTracks(GpxFile gpxFile, int index) {
        closeRoot();
        tracksVisible = true;
        getGpxBoxTracks().show(gpxFile, null, index);
    }

    @Override
    public void startWaypoints(GpxFile gpxFile, int index) {
        closeRoot();
        waypointsVisible = true;
        getGpxBoxWaypoint().show(gpxFile, null, index);
    }

    @Override
    public void startRoutes(GpxFile gpxFile, int index) {
        closeRoot();
        routesVisible = true;
        getGpxBoxRoutes().show(gpxFile, null, index);
    }

    @Override
    public void startGpxOptions() {
        closeRoot();
        new GpxBoxSettings(mapInstance, this).show();
    }
}
