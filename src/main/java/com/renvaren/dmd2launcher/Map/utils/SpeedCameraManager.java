/*
 * Finds the speed-camera GPX files that sit beside loaded map files, parses the ones whose map
 * bounds contain the current location, and shows nearby cameras as markers with a proximity
 * warning. loadSpeedCameraForMap and removeSpeedCameraForMap add or drop a file together with its
 * map's bounding box. verifyAndLoad parses a file only while the location is inside that box,
 * merging its waypoints by name into allWaypoints. verifyLocation drives the work at runtime: it
 * re-checks the files when bounds membership changes, rebuilds the nearby markers after 5 km of
 * movement and checks for a warning after 50 m. Apart from onDestroy, the lists are changed only
 * inside tasks posted to runInSingleThread_3, and the destroyed flag makes tasks still in the
 * queue return early.
 */
package com.renvaren.dmd2launcher.Map.utils;

import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.GpxParser;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * Speed Camera Manager for VTM
 *
 * Loads the speed camera GPX files belonging to the loaded maps and shows nearby cameras and warnings.
 */
public class SpeedCameraManager {

    private final MapInstance mapInstance;
    /**
     * Marker layer created lazily by getCameraWaypoint; it is null until first used and again
     * after onDestroy.
     */
    private ItemizedLayer pointPin;

    /**
     * Volatile so that executor tasks see the write made by onDestroy on another thread.
     */
    private volatile boolean destroyed = false;
    /**
     * Most recent verifyLocation task; while it is still running, new location fixes are dropped
     * rather than queued.
     */
    private Future<?> verifyLocationTask = null;

    /**
     * Every registered GPX file with its map bounds and URL; isLoaded keeps entries unique by File
     * equality.
     */
    private List<MapFileAndBounding> loadedFiles;
    /**
     * Files whose box contained the location at their last verifyAndLoad; hasBoundedChange
     * compares against this list to detect entering or leaving a map.
     */
    private List<MapFileAndBounding> inBoundsFile;

    /**
     * Waypoints parsed from in-bounds files, with no two sharing a name from different parses.
     */
    private List<WayPoint> allWaypoints;
    /**
     * Subset of allWaypoints within 20 km at the last filter; these are drawn and used for
     * warnings.
     */
    private List<WayPoint> loadedWaypoint;

    /**
     * Anchor for the 5 km re-filter; setting it to null forces a re-filter on the next fix.
     */
    private Location lastLocation;
    /**
     * Anchor for the 50 m warning check, kept separate so warnings update far more often than
     * markers.
     */
    private Location lastLocation2;

    /**
     * Set after the first reload in verifyLocation, so an empty inBoundsFile alone no longer
     * triggers reloads.
     */
    private boolean firstHit = false;
    private WayPoint speed_camera_close = null;
    /**
     * Count of consecutive samples in which speed_camera_close stayed closest and did not move
     * away.
     */
    private int clouseCounts = 0;
    /**
     * The large value acts as "no previous sample", so the next distance always counts as
     * approaching.
     */
    private double previousDistance = 999999.0;

    public SpeedCameraManager(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Linear scan; File.equals compares paths, so two File objects for the same path match.
     */
    private boolean isLoaded(File mapFile){
        if(loadedFiles == null || loadedFiles.isEmpty()){
            return false;
        }
        for(MapFileAndBounding file : loadedFiles){
            if (mapFile.equals(file.getMapFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If several entries match, only the last one found is removed.
     */
    private boolean removeLoaded(File mapFile){
        if(loadedFiles == null || loadedFiles.isEmpty()){
            return false;
        }

        MapFileAndBounding fileBoundsToRemove = null;
        for(MapFileAndBounding file : loadedFiles){
            if (mapFile.equals(file.getMapFile())) {
                fileBoundsToRemove = file;
            }
        }

        if (fileBoundsToRemove != null) {
            loadedFiles.remove(fileBoundsToRemove);
            return true;
        }

        return false;
    }

    /**
     * Registers the camera file for one map and loads it if enabled; the map's URL decides whether
     * camera data exists and which file to use.
     */
    public void loadSpeedCameraForMap(final File mapFile, BoundingBox boundingBox, String URL) {
        if (destroyed) {
            return;
        }

        if (!MapFilesUtils.gotSpeedCamera(URL)) {
            return;
        }

        Log.v("SpeedCameraCheck", "Load for map: " + mapFile.getName());

        // A path ending in "Germany_oam.osm.map" becomes "Germany_speed_camera.gpx" in the same
        // folder; the URL is rewritten the same way.
        String gpxPath = mapFile.getAbsolutePath().replace("_oam.osm.map", "_speed_camera.gpx");
        String gpxURL = URL.replace("_oam.osm.map", "_speed_camera.gpx");

        // Handle special region mappings
        if (URL.contains("/USA/")) {
            // These regions share one camera file per region in the map folder, so several maps
            // resolve to the same file and isLoaded stops duplicates.
            gpxPath = mapInstance.getSourceManager().getMapPath() + "USA_speed_camera.gpx";
            gpxURL = MapFilesUtils.getUSASpeedCameraURL();
        } else if (URL.contains("/Canada/")) {
            gpxPath = mapInstance.getSourceManager().getMapPath() + "Canada_speed_camera.gpx";
            gpxURL = MapFilesUtils.getCanadaSpeedCameraURL();
        } else if (URL.contains("/Oceania/")) {
            gpxPath = mapInstance.getSourceManager().getMapPath() + "Oceania_speed_camera.gpx";
            gpxURL = MapFilesUtils.getOceaniaSpeedCameraURL();
        } else if (URL.contains("/Russia/")) {
            gpxPath = mapInstance.getSourceManager().getMapPath() + "Russia_speed_camera.gpx";
            gpxURL = MapFilesUtils.getRussiaSpeedCameraURL();
        } else if (URL.contains("/SouthAmerica/")) {
            // Other South America maps keep the suffix-derived path.
            if (URL.contains("Brasil")) {
                gpxPath = mapInstance.getSourceManager().getMapPath() + "Brasil_speed_camera.gpx";
                gpxURL = MapFilesUtils.getBrasilSpeedCameraURL();
            }
        }

        // Copied into final locals because the lambda can only capture effectively final
        // variables.
        final String finalGpxPath = gpxPath;
        final String finalGpxURL = gpxURL;

        // Run on single thread executor
        mapInstance.runInSingleThread_3(() -> {
            if (destroyed || boundingBox == null) {
                return;
            }

            if (loadedFiles == null) {
                loadedFiles = new ArrayList<>();
            }

            File gpxFile = new File(finalGpxPath);

            // A file not yet on disk is not registered, so a later call can add it once it exists.
            if (!gpxFile.exists()) {
                return;
            }

            // The file is registered even when cameras are disabled, so enabling them later can
            // use it.
            if (!isLoaded(gpxFile)) {
                MapFileAndBounding fileAndBbox = new MapFileAndBounding(gpxFile, boundingBox, finalGpxURL);
                loadedFiles.add(fileAndBbox);

                if (mapInstance.getPreferencesManagerMap().getSpeedCameras()) {
                    verifyAndLoad(fileAndBbox);
                }
            } else {
                // Already registered: clear the markers and re-check every file. allWaypoints is
                // kept, and processGPX skips names it already holds.
                getCameraWaypoint().removeAllItems();
                getCameraWaypoint().update();
                if (loadedWaypoint != null) loadedWaypoint.clear();
                // Nulling the anchor makes the next verifyLocation rebuild the markers.
                lastLocation = null;

                if (mapInstance.getPreferencesManagerMap().getSpeedCameras()) {
                    if (loadedFiles != null && !loadedFiles.isEmpty()) {
                        for (MapFileAndBounding file : loadedFiles) {
                            verifyAndLoad(file);
                        }
                    }
                }
            }
        });
    }

    public void removeSpeedCameraForMap(final File mapFile) {
        if (destroyed) {
            return;
        }

        mapInstance.runInSingleThread_3(() -> {
            if (destroyed) {
                return;
            }

            // Uses the same suffix substitution as loading to find the file.
            String gpxPath = mapFile.getAbsolutePath().replace("_oam.osm.map", "_speed_camera.gpx");
            File gpxFile = new File(gpxPath);

            if (gpxFile.exists()) {
                if (removeLoaded(gpxFile)) {
                    getCameraWaypoint().removeAllItems();
                    getCameraWaypoint().update();
                    // Cleared here so the remaining in-bounds files rebuild the waypoint set
                    // through verifyAndLoad below.
                    if (allWaypoints != null) allWaypoints.clear();
                    if (loadedWaypoint != null) loadedWaypoint.clear();
                    lastLocation = null;

                    if (mapInstance.getPreferencesManagerMap().getSpeedCameras()) {
                        if (loadedFiles != null && !loadedFiles.isEmpty()) {
                            for (MapFileAndBounding file : loadedFiles) {
                                verifyAndLoad(file);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Tracks bounds membership and parses the file whenever the location is inside its box, even
     * if it was inside before. Without a location fix nothing changes.
     */
    private void verifyAndLoad(MapFileAndBounding file) {
        if (destroyed) {
            return;
        }

        if (mapInstance.location == null) {
            return;
        }

        BoundingBox boundingBox = file.getBoundingBox();
        GeoPoint center = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());

        if (boundingBox.contains(center)) {
            if (inBoundsFile == null) {
                inBoundsFile = new ArrayList<>();
            }
            if (!inBoundsFile.contains(file)) {
                inBoundsFile.add(file);
            }
            loadGPX(file);
        } else {
            // Leaving the box only drops membership; waypoints already merged stay in
            // allWaypoints.
            if (inBoundsFile != null) {
                inBoundsFile.remove(file);
            }
        }
    }

    /**
     * True when any file's containment differs from its in-bounds membership. While inBoundsFile
     * is empty every file counts as out of bounds.
     */
    private boolean hasBoundedChange() {
        if (loadedFiles == null || loadedFiles.isEmpty()) {
            return false;
        }

        if (mapInstance.location == null) {
            return false;
        }

        // Example: the location enters file A's box while A is not in inBoundsFile, so the result
        // is true. It is also true when A is listed but no longer contains the location.
        boolean boundsChagned = false;
        GeoPoint center = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());

        for (MapFileAndBounding file : loadedFiles) {
            BoundingBox boundingBox = file.getBoundingBox();
            boolean contained = boundingBox.contains(center);

            if (contained) {
                if (inBoundsFile == null || !inBoundsFile.contains(file)) {
                    boundsChagned = true;
                }
            } else {
                if (inBoundsFile != null && inBoundsFile.contains(file)) {
                    boundsChagned = true;
                }
            }
        }

        return boundsChagned;
    }

    private void loadGPX(MapFileAndBounding file) {
        if (destroyed) {
            return;
        }

        GpxParser parser = new GpxParser();

        try {
            InputStream input;

            // Files.newInputStream needs API 26; older devices use FileInputStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.getMapFile().toPath())));
            } else {
                input = new DataInputStream(new BufferedInputStream(new FileInputStream(file.getMapFile())));
            }

            Gpx parsedGpx;
            try {
                parsedGpx = parser.parse(input);
            } finally {
                input.close();
            }

            if (parsedGpx != null) {
                processGPX(parsedGpx);
            }
        } catch (Exception e) {
            Log.v("SpeedCameraCheck", "Error Loading GPX: " + e.getMessage());
            Log.v("SpeedCameraCheck", "Adding to Queue: " + file.getFileURL());
        }
    }

    private void processGPX(Gpx parsedGPX) {
        if (destroyed) {
            return;
        }

        if (parsedGPX.getWayPoints() == null) {
            return;
        }

        if (allWaypoints == null) {
            allWaypoints = new ArrayList<>();
        }

        // New names are checked only against stored waypoints, not against each other, so two
        // entries with the same name in one file are both added.
        List<WayPoint> newWaypoints = new ArrayList<>();
        for (WayPoint newWay : parsedGPX.getWayPoints()) {
            boolean contains = false;
            for (WayPoint w : allWaypoints) {
                if (w.getName().equals(newWay.getName())) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                newWaypoints.add(newWay);
            }
        }

        if (!newWaypoints.isEmpty()) {
            allWaypoints.addAll(newWaypoints);
        }
    }

    /**
     * Returns the shared marker layer, creating it and adding it to the map on first call. Its
     * default symbol is a transparent bitmap; each item sets its own marker.
     */
    private ItemizedLayer getCameraWaypoint() {
        if (pointPin == null) {
            android.graphics.Bitmap bitmapPoi = GpxUtils.drawableToBitmap(
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)
            );
            MarkerSymbol symbol = new MarkerSymbol(new AndroidBitmap(bitmapPoi), MarkerSymbol.HotspotPlace.CENTER, true);
            pointPin = new SafeItemizedLayer(
                    mapInstance.getMapView().map(),
                    new ArrayList<>(),
                    symbol,
                    null
            );
            pointPin.setEnabled(true);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    public void setLayerVisibility(boolean visible) {
        if (pointPin != null) {
            pointPin.setEnabled(visible);
        }
    }

    public void moveLayerToTop() {
        if (pointPin != null) {
            // Removing and adding again puts the layer at the end of the list, so it is drawn
            // above the others.
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
    }

    /**
     * Entry point for each location fix. The work runs on the single-thread executor and is
     * skipped while a previous check is still pending or the map view is missing.
     */
    public void verifyLocation(final Location currentLocation) {
        if (destroyed) {
            return;
        }

        if (verifyLocationTask != null && !verifyLocationTask.isDone()) {
            return;
        }

        if (mapInstance.VTMMapView == null) {
            return;
        }

        verifyLocationTask = mapInstance.runInSingleThread_3(() -> {
            if (destroyed) {
                return;
            }

            // Reload the camera files on the first hit or when the location moved in or out of a map's bounds
            if ((!firstHit && (inBoundsFile == null || inBoundsFile.isEmpty())) || hasBoundedChange()) {
                firstHit = true;

                getCameraWaypoint().removeAllItems();
                getCameraWaypoint().update();
                if (loadedWaypoint != null) loadedWaypoint.clear();
                lastLocation = null;

                if (mapInstance.getPreferencesManagerMap().getSpeedCameras()) {
                    if (loadedFiles != null && !loadedFiles.isEmpty()) {
                        for (MapFileAndBounding file : loadedFiles) {
                            verifyAndLoad(file);
                        }
                    }
                }
                return;
            }

            // Nothing parsed yet, so there is nothing to filter or warn about.
            if (allWaypoints == null || allWaypoints.isEmpty()) {
                return;
            }

            // Filter waypoints every 5 km
            if (lastLocation == null || currentLocation.distanceTo(lastLocation) > 5000) {
                lastLocation = currentLocation;
                filterAndLoadWaypoints(currentLocation);
            }

            // Check for speed camera warning every 50m
            if (lastLocation2 == null || currentLocation.distanceTo(lastLocation2) > 50) {
                lastLocation2 = currentLocation;
                checkForWarning(currentLocation);
            }
        });
    }

    /**
     * Updates loadedWaypoint to the cameras within 20 km of the fix and redraws the layer when
     * anything changed. Distances come from GpxUtils.Distance with zero altitude.
     */
    private void filterAndLoadWaypoints(Location current) {
        if (destroyed) {
            return;
        }

        double radius = 20000; // 20km
        boolean cleanMap = false;

        if (loadedWaypoint == null) {
            loadedWaypoint = new ArrayList<>();
        }

        if (pointPin != null) {
            getCameraWaypoint().removeAllItems();
            getCameraWaypoint().update();
            // Once the layer exists it is always cleared, so cleanMap is forced true and the
            // markers are rebuilt on every call.
            cleanMap = true;
        }

        for (WayPoint WayPt : allWaypoints) {
            boolean isNearby = GpxUtils.Distance(
                    current.getLatitude(), current.getLongitude(), 0.0,
                    WayPt.getLatitude(), WayPt.getLongitude(), 0.0
            ) < radius;

            if (isNearby) {
                // contains and remove use WayPoint equality, which decides whether a camera is
                // already loaded.
                if (!loadedWaypoint.contains(WayPt)) {
                    loadedWaypoint.add(WayPt);
                    cleanMap = true;
                }
            } else {
                if (loadedWaypoint.contains(WayPt)) {
                    loadedWaypoint.remove(WayPt);
                    cleanMap = true;
                }
            }
        }

        if (cleanMap) {
            getCameraWaypoint().removeAllItems();
            getCameraWaypoint().update();

            for (WayPoint wayPoint : loadedWaypoint) {
                // A new bitmap is decoded for each waypoint; every item carries its own symbol.
                Bitmap bitmap = AndroidGraphics.drawableToBitmap(
                        Objects.requireNonNull(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.speed_camera))
                );
                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
                MarkerItem item = new MarkerItem(
                        wayPoint.getName(),
                        "",
                        new GeoPoint(wayPoint.getLatitude(), wayPoint.getLongitude())
                );
                item.setMarker(symbol);
                getCameraWaypoint().addItem(item);
            }
        }
    }

    /**
     * Chooses the closest loaded camera within 1200 m and shows the warning only if the fix is
     * within 90 m or has been approaching it steadily.
     */
    private void checkForWarning(Location current) {
        if (destroyed) {
            return;
        }

        if (loadedWaypoint.isEmpty()) {
            hideSpeedCameraWarning();
            return;
        }

        double closestDistance = 9999999.0;
        WayPoint closest = null;

        for (WayPoint wayPoint : loadedWaypoint) {
            double distance = GpxUtils.Distance(
                    current.getLatitude(), current.getLongitude(), 0.0,
                    wayPoint.getLatitude(), wayPoint.getLongitude(), 0.0
            );

            if (distance < 1200) { // 1200m
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = wayPoint;
                }
            }
        }

        // No camera within 1200 m: reset approach tracking and hide.
        if (closest == null) {
            previousDistance = 999999.0;
            clouseCounts = 0;
            speed_camera_close = null;
            hideSpeedCameraWarning();
            return;
        }

        // Within 90 m, warn at once whatever the trend; counts are left unchanged.
        if (closestDistance < 90) { // 90m
            speed_camera_close = closest;
            showSpeedCameraWarning(closest, closestDistance);
            return;
        }

        if (speed_camera_close != null && speed_camera_close == closest) {
            // Distance may rise by up to 10 m and still count as approaching. Example: samples at
            // 800, 790, 700, 550 and 450 m. The first sets the target, the next three raise the
            // count to 3, and the fifth (count > 2, under 600 m) shows the warning.
            if (closestDistance < previousDistance + 10) {
                if (clouseCounts > 2) {
                    if (closestDistance < 600) {
                        showSpeedCameraWarning(closest, closestDistance);
                    }
                }
                clouseCounts++;
                previousDistance = closestDistance;
            } else {
                previousDistance = 999999.0;
                clouseCounts = 0;
                hideSpeedCameraWarning();
                speed_camera_close = null;
            }
        } else {
            // A different camera is now closest: track it from scratch and hide any current
            // warning.
            previousDistance = 999999.0;
            speed_camera_close = closest;
            clouseCounts = 0;
            hideSpeedCameraWarning();
        }
    }

    private void showSpeedCameraWarning(WayPoint point, double distance) {
        // The warning view is handled by the UI manager; only the waypoint is passed on.
        mapInstance.getUiManager().showSpeedCameraWarning(point);
    }

    private void hideSpeedCameraWarning() {
        // Hide the warning view
        mapInstance.getUiManager().hideSpeedCameraWarning();
    }

    /**
     * Clean up all resources. Call this on activity destroy.
     */
    public void onDestroy() {
        // Set first so that queued tasks and executor callbacks return early.
        destroyed = true;

        // Cancel any pending verification task
        try {
            if (verifyLocationTask != null && !verifyLocationTask.isDone() && !verifyLocationTask.isCancelled()) {
                // cancel(false) does not interrupt a running task; that task stops at its next
                // destroyed check.
                verifyLocationTask.cancel(false);
            }
        } catch (Exception ignored) {}
        verifyLocationTask = null;

        // Remove the layer from the map (FIRST)
        try {
            if (pointPin != null) {
                try {
                    pointPin.removeAllItems();
                } catch (Exception ignored) {}
                try {
                    pointPin.update();
                } catch (Exception ignored) {}
                if (mapInstance != null && mapInstance.getMapView() != null) {
                    // The layer is removed directly from the map's layer list.
                    mapInstance.getMapView().map().layers().remove(pointPin);
                }
            }
        } catch (Exception ignored) {}
        pointPin = null;

        // Clear collections safely
        try { if (allWaypoints != null) allWaypoints.clear(); } catch (Exception ignored) {}
        // Lists are set to null after clearing, so each is recreated lazily if used again.
        allWaypoints = null;

        try { if (loadedWaypoint != null) loadedWaypoint.clear(); } catch (Exception ignored) {}
        loadedWaypoint = null;

        try { if (loadedFiles != null) loadedFiles.clear(); } catch (Exception ignored) {}
        loadedFiles = null;

        try { if (inBoundsFile != null) inBoundsFile.clear(); } catch (Exception ignored) {}
        inBoundsFile = null;

        // Reset state
        speed_camera_close = null;
        // Returns the approach state to its initial values.
        previousDistance = 999999.0;
        clouseCounts = 0;
        lastLocation = null;
        lastLocation2 = null;
    }
}
