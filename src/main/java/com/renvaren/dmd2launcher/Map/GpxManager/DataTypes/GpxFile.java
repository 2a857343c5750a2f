/*
 * Keeps one loaded GPX file in memory, namely its tracks, routes and waypoints, the marker layer
 * for those waypoints, and a combined bounding box and total distance, with a database row behind
 * it that holds the title, visibility, sort order, revert flag and waypoint-line flag.
 * gpxFileReady puts the parsed content on the map: it resets the marker layer, sorts and loads
 * tracks, routes and waypoints, can build one extra track through the waypoints, and then sums
 * distance and bounds. Many setters queue their work through the GPX manager's runInGPXThread,
 * write the change to the database keyed by file path, and refresh this file's row in the GPX box
 * dialog, found by its index in the manager's parsed list. Styling calls start one background task
 * per track and per route. clear takes everything down and marks the object destroyed.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxTrack;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * The dialog row is found with indexOf(this) on the manager's parsed list, and no equals is
 * declared here, so that lookup matches this exact object.
 */
public class GpxFile {
    /**
     * The constructor sets this to false and clear sets it to true as its first step. No method in
     * this class reads it.
     */
    public boolean isDestroyed;
    /**
     * The persisted row for this file. Getters read straight from it, and setters change it and
     * also the stored row, through DAO calls keyed by getFilePath().
     */
    private final EntityLoadedGPX dbEntity;
    private final MapInstance mapInstance;
    /**
     * Fixed at construction and returned by getType. It is kept apart from getFileType, which
     * decodes the integer stored in the row instead.
     */
    private final gpxType type;

    /**
     * Union of the bounding boxes of every track and route. calculateTotalDistance rebuilds it
     * starting from null, so it stays null when none of them has a box.
     */
    private BoundingBox boundingBox;
    /**
     * One-shot request set by zoomToBoundWhenDone. The next calculateTotalDistance clears it and
     * then animates the map to the box.
     */
    private boolean pendingZoomToBound = false;
    /**
     * These three lists are created lazily by their getters, and clear sets them back to null. The
     * fields can therefore be null even though the getters never return null.
     */
    private List<GpxTrack> tracks;
    private List<GpxRoute> routes;
    private List<GpxWaypoint> waypoints;
    /**
     * Created on the first call to getWaypointItemizedMarkers. It is null before that call and
     * again after clear.
     */
    private ItemizedLayer waypointItemizedMarkers;


    /**
     * This path is the key for every DAO call in this class and for this file's track and waypoint
     * rows.
     */
    public String getFilePath() {
        return dbEntity.getPath();
    }

    public boolean getState() {
        return dbEntity.getShow();
    }

    public String getTitle() {
        return dbEntity.getTitle();
    }

    public void setTitle(String title) {
        // The entity change, the dialog refresh and the database write all happen inside the
        // queued task, so getTitle can still return the old title until the GPX thread runs it.
        mapInstance.getGpxManager().runInGPXThread(() -> {
            this.dbEntity.setTitle(title);
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));
            }
            mapInstance.getDatabase().daoEntityLoadedGPX().editTitle(getFilePath(), title);
        });

    }

    public int getSortingOrder() {
        return dbEntity.getSortorder();
    }

    public void setSortingOrder(int order) {
        // Unlike setTitle, the in-memory order changes at once and only the database write is
        // queued.
        dbEntity.setSortorder(order);
        mapInstance.getGpxManager().runInGPXThread(() -> mapInstance.getDatabase().daoEntityLoadedGPX().updateSortorder(getFilePath(), order));
    }

    public boolean getIsReverted() {
        return dbEntity.getReverted();
    }

    public boolean getIsWaypointLines() {
        return dbEntity.getTrackwpt();
    }

    /**
     * Runs entirely on the calling thread, database write included. setWaypointsToLines calls it
     * from inside a GPX-thread task.
     */
    public void setWaypointLines(boolean setVisible) {
        dbEntity.setTrackwpt(setVisible);
        mapInstance.getDatabase().daoEntityLoadedGPX().setTrackWpt(getFilePath(), setVisible);
        if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));
        }
    }

    /**
     * Maps the stored integer to the enum by ordinal, and any value out of range falls back to
     * userFile. For example, 1 gives recording, while -1 or 5 gives userFile.
     */
    public gpxType getFileType() {
        int type = dbEntity.getFiletype();
        gpxType[] values = gpxType.values();
        if (type >= 0 && type < values.length) {
            return values[type];
        } else
            return gpxType.userFile;
    }

    public boolean getIsUserFile() {
        return dbEntity.getUserType();
    }

    /**
     * Lazy creation means callers can add to the returned list at any time, including after clear
     * has set the field to null.
     */
    public List<GpxTrack> getTracks() {
        if (tracks == null)
            tracks = new ArrayList<>();
        return tracks;
    }

    public List<GpxRoute> getRoutes() {
        if (routes == null)
            routes = new ArrayList<>();
        return routes;
    }

    public List<GpxWaypoint> getWaypoints() {
        if (waypoints == null)
            waypoints = new ArrayList<>();
        return waypoints;
    }

    /**
     * getFileType indexes values() with the stored integer, so the order of these constants
     * decides how stored rows are read. Inserting or reordering constants changes the meaning of
     * existing rows.
     */
    public enum gpxType {
        userFile,
        recording,
        communityTrack,
        event,
        group_gpx
    }

    public gpxType getType() {
        return type;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(BoundingBox expandBoundingBox) {
        this.boundingBox = expandBoundingBox;
    }

    /**
     * Does no loading. The lists, the marker layer and the box stay empty until content is added
     * and gpxFileReady runs.
     */
    public GpxFile(MapInstance mapInstance, EntityLoadedGPX dbEntity, gpxType type) {
        this.mapInstance = mapInstance;
        this.dbEntity = dbEntity;
        this.type = type;
        isDestroyed = false;
    }

    public void zoomToBoundWhenDone() {
        pendingZoomToBound = true;
    }

    /**
     * Sum of getTrackTotalDistance over all tracks and routes. calculateTotalDistance recomputes
     * it from zero, and cleanWaypointLine lowers it by the generated track's share.
     */
    private double totalGpxDistance = 0.0;

    public double getTotalDistance() {
        return this.totalGpxDistance;
    }

    /**
     * Builds the marker symbol from the gpx_pin_other drawable, anchored at its bottom centre. The
     * layer starts enabled only when the show-waypoints map preference is on and the file itself
     * is shown. Creating the layer does not put it on the map; gpxFileReady adds it through the
     * source manager.
     */
    public ItemizedLayer getWaypointItemizedMarkers() {
        if (waypointItemizedMarkers == null) {
            Drawable bitmapdrawable = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_other);
            AndroidBitmap androidBitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(bitmapdrawable));
            MarkerSymbol  markerSymbol = new MarkerSymbol(androidBitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            waypointItemizedMarkers = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), markerSymbol,mapInstance.getGpxManager());
            if (mapInstance.getPreferencesManagerMap().getShowWaypoints()) {
                waypointItemizedMarkers.setEnabled(getState());
            } else {
                waypointItemizedMarkers.setEnabled(false);
            }
        }

        return waypointItemizedMarkers;
    }

    /**
     * Call after the lists are filled. The generated waypoint line and the final distance sum come
     * last, so the generated track is counted in the totals and the box.
     */
    public void gpxFileReady() {
        // On a repeat call this removes markers from the earlier load before the waypoints are
        // added again.
        if (waypointItemizedMarkers != null)
            getWaypointItemizedMarkers().removeAllItems();
        // Takes the previous generated track out of tracks, so the loop below does not load it and
        // generateWptLine does not add a second copy.
        cleanWaypointLine();

        mapInstance.getSourceManager().addLayer(getWaypointItemizedMarkers());

        if (tracks != null && !tracks.isEmpty()) {
            // List.sort is stable, so tracks with equal getOrder keep the order in which they were
            // added.
            getTracks().sort(Comparator.comparingInt(GpxTrack::getOrder));
            for (GpxTrack gpxTrack : tracks) {
                gpxTrack.loadTrackToMap();
            }

        }
        if (routes != null && !routes.isEmpty()) {
            getRoutes().sort(Comparator.comparingInt(GpxRoute::getOrder));
            for (GpxRoute gpxRoute : routes) {
                // Only routes whose calculation succeeded are drawn. The others stay in the list
                // and still count in calculateTotalDistance.
                if (gpxRoute.calculatedRouteSuccess) {
                    gpxRoute.addRouteToMap();
                }
            }
        }
        if (waypoints != null && !getWaypoints().isEmpty()) {
            getWaypoints().sort(Comparator.comparingInt(GpxWaypoint::getOrder));
            for (GpxWaypoint waypoint : getWaypoints()) {
               // Waypoints marked as route-generated get no standalone marker. generateWptLine
               // skips them as well.
               if(!waypoint.isRouteGenerated())
                waypoint.loadToMap(this, mapInstance.getPreferencesManagerMap().getShowWaypointsTitles());
            }
        }
        generateWptLine();
        calculateTotalDistance();

    }

    /**
     * Resets the analysis manager's last values first. It always removes the existing line, and
     * rebuilds it only when wptToLines is true.
     */
    public void setWaypointsToLines(boolean wptToLines) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            mapInstance.getGpxManager().getAnalysisManager().resetLastValues();
            setWaypointLines(wptToLines);
            cleanWaypointLine();
            if (wptToLines) {
                generateWptLine();
            }
        });
    }

    /**
     * The single track built from waypoints, if any. It also sits in tracks, so it is drawn,
     * counted in distance and listed in the dialogs like a parsed track.
     */
    private GpxTrack trackFromWayPoint = null;

    /**
     * Subtracts the generated track's distance instead of summing everything again. boundingBox
     * keeps its old value until calculateTotalDistance next runs. When no generated track exists,
     * nothing happens.
     */
    public void cleanWaypointLine() {
        if (trackFromWayPoint != null) {
            trackFromWayPoint.removeTrackFromMap();
            totalGpxDistance = totalGpxDistance - trackFromWayPoint.getTrackTotalDistance();
            getTracks().remove(trackFromWayPoint);
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxWaypointVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxWaypoint().notifyDataChange();
            }
            trackFromWayPoint = null;
        }

    }

    /**
     * Joins the waypoints that are switched on and not route-generated into one segment, in list
     * order, so the order of the waypoint list decides the shape of the line. It needs the line
     * flag on and at least one qualifying waypoint; a single waypoint gives a one-point segment.
     */
    private void generateWptLine() {
        if (getIsWaypointLines() && !getWaypoints().isEmpty()) {
            List<TrackPoint> trackPoints = new ArrayList<>();
            for (GpxWaypoint waypoint : getWaypoints()) {
                if(waypoint.getState() && !waypoint.isRouteGenerated())
                    trackPoints.add(new TrackPoint(new TrackPoint.Builder().setLatitude(waypoint.getLocation().getLatitude()).setLongitude(waypoint.getLocation().getLongitude())));
            }
            if (!trackPoints.isEmpty()) {
                TrackSegment trackSegment = new TrackSegment(new TrackSegment.Builder().setTrackPoints(trackPoints));
                List<TrackSegment> segments = new ArrayList<>();
                segments.add(trackSegment);

                //get or create
                EntityGpxTrack entityGpxTrack = null;
                // This local list of stored rows shadows the tracks field inside this block.
                List<EntityGpxTrack> tracks = mapInstance.getDatabase().daoEntityGpxTracks().getAllForPath(dbEntity.getPath());

                if (tracks != null && !tracks.isEmpty()) {
                    for (EntityGpxTrack track : tracks) {
                        // The generated track uses the id equal to the current track count. With 3
                        // parsed tracks it gets id 3 and the key "<path>_3". cleanWaypointLine
                        // runs first and removes the old generated track, so every rebuild lands
                        // on the same id and finds the stored row again.
                        if (track.getId() == getTracks().size()) {
                            entityGpxTrack = track;
                            break;
                        }
                    }
                }

                // When no row matches, a new one is inserted, shown by default, with sort order
                // equal to the track count so that it sorts after the parsed tracks.
                if (entityGpxTrack == null) {
                    entityGpxTrack = new EntityGpxTrack(getFilePath() + "_" + getTracks().size());
                    entityGpxTrack.setPath(getFilePath());
                    entityGpxTrack.setId(getTracks().size());
                    entityGpxTrack.setSortorder(getTracks().size());
                    entityGpxTrack.setShow(true);
                    entityGpxTrack.setTitle("Generated From Waypoints");
                    entityGpxTrack.setDescription("Track automatically created from waypoints");
                    entityGpxTrack.setColor("notset");
                    mapInstance.getDatabase().daoEntityGpxTracks().insert(entityGpxTrack);
                }
                List<EntityGpxWaypoint> entityGpxWaypoints = mapInstance.getDatabase().daoEntityGpxWaypoints().getAllForPath(dbEntity.getPath());
                trackFromWayPoint = null;
                // "Magenta" is passed as the colour argument, and the waypoint rows stored for
                // this path go with it.
                trackFromWayPoint = new GpxTrack(this, mapInstance, entityGpxTrack, "Magenta", segments, entityGpxWaypoints);
                getTracks().add(trackFromWayPoint);
                // Re-sorts so the generated track takes its place by its stored order, not simply
                // at the end.
                getTracks().sort(Comparator.comparingInt(GpxTrack::getOrder));
                if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
                    mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));

                }
                if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
                    mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();
                }
                // Drawn only after it is in the list and the dialogs have been told. The
                // recomputation that follows includes its distance and box.
                trackFromWayPoint.loadTrackToMap();
                calculateTotalDistance();
            }

        }
    }

    /**
     * Queues the sum on the GPX thread, so getTotalDistance returns the old value until that task
     * has run.
     */
    public void recalculateDistances() {
        mapInstance.getGpxManager().runInGPXThread(this::calculateTotalDistance);
    }

    /**
     * Starts from zero and a null box, then adds every track and route. For example, a 1200 track
     * and an 800 route give 2000 in the same units, and their boxes are merged into one.
     */
    private void calculateTotalDistance() {
        totalGpxDistance = 0.0;
        boundingBox = null;
        if (tracks != null && !tracks.isEmpty()) {
            for (GpxTrack track : tracks) {
                totalGpxDistance = totalGpxDistance + track.getTrackTotalDistance();
                if (track.getBoundingBox() != null) {
                    if (getBoundingBox() == null) {
                        setBoundingBox(track.getBoundingBox());
                    } else {
                        // The result of extendBoundingBox is stored back, so each step widens the
                        // box to also cover the next track.
                        setBoundingBox(getBoundingBox().extendBoundingBox(track.getBoundingBox()));
                    }

                }
            }
        }
        if (routes != null && !routes.isEmpty()) {
            for (GpxRoute route : routes) {
                totalGpxDistance = totalGpxDistance + route.getTrackTotalDistance();
                if (route.getBoundingBox() != null) {
                    if (getBoundingBox() == null) {
                        setBoundingBox(route.getBoundingBox());
                    } else {
                        setBoundingBox(getBoundingBox().extendBoundingBox(route.getBoundingBox()));
                    }

                }

            }
        }
        if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));

        }
        // The flag is cleared before the animation is posted, so each request gives at most one
        // zoom. The animation is run through the main-thread handler, not on the calling thread.
        if (pendingZoomToBound) {
            pendingZoomToBound = false;
            mapInstance.getMainThreadHandler().post(() -> mapInstance.getMapAnimator().animateToBoundingBoxAndPause(getBoundingBox(), false, false));
        }
    }

    /**
     * The marker layer follows visibility only while the show-waypoints preference is on, and
     * otherwise stays disabled. A layer that was never created is left alone here.
     */
    public void setState(boolean visible) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            this.dbEntity.setShow(visible);
            if (mapInstance.getPreferencesManagerMap().getShowWaypoints()) {
                if (waypointItemizedMarkers != null) {
                    waypointItemizedMarkers.setEnabled(visible);
                }
            } else {
                if (waypointItemizedMarkers != null) {
                    waypointItemizedMarkers.setEnabled(false);
                }
            }
            if (getTracks() != null && !getTracks().isEmpty()) {
                for (GpxTrack track : getTracks()) {
                    track.setGpxFileState(visible);
                }
            }
            if (getRoutes() != null && !getRoutes().isEmpty()) {
                for (GpxRoute route : getRoutes()) {
                    route.setGpxFileState(visible);
                }
            }
            mapInstance.getDatabase().daoEntityLoadedGPX().updateLoad(getFilePath(), visible);
            // The redraw is skipped when there is no VTM map view.
            if (mapInstance.VTMMapView != null)
                mapInstance.getMapView().map().updateMap();
            // setLayersOrder is called after the visibility change, so the source manager's layer
            // order is applied again.
            mapInstance.getSourceManager().setLayersOrder();
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().itemDataChanged(mapInstance.getGpxManager().getParsedGPXs().indexOf(this));
            }
        });
    }

    /**
     * Markers change only when the layer exists, the preference is on and the file is shown; when
     * the preference is off they are forced off. Track POIs change only when zoomVisible is true,
     * and only for tracks that are on and whose POIs are ready.
     */
    public void setWaypointVisibilityTracks(boolean visible, boolean zoomVisible) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (waypointItemizedMarkers != null) {
                if (mapInstance.getPreferencesManagerMap().getShowWaypoints()) {
                    if (getState())
                        waypointItemizedMarkers.setEnabled(visible);
                } else {
                    waypointItemizedMarkers.setEnabled(false);
                }
            }
            if (zoomVisible) {
                if (!getTracks().isEmpty()) {
                    for (GpxTrack track : getTracks()) {
                        if (track.getState() && track.isPOIReady) {
                            track.setPOIvisibility(visible);
                        }
                    }
                }
            }

        });

    }


    /**
     * Does nothing unless zoomVisible is true. Each route that is on gets the zoom flag, and its
     * POIs change only when they are ready.
     */
    public void setWaypointVisibilityRoutes(boolean visible, boolean zoomVisible) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (zoomVisible) {
                if (!getRoutes().isEmpty()) {
                    for (GpxRoute route : getRoutes()) {
                        if (route.getState()) {
                            route.setOnWaypointsZoomVisible(visible);
                            if (route.isPOIReady)
                                route.setPOIvisibility(visible);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread. Each waypoint's current marker is removed before the new title
     * flag is passed to it.
     */
    public void setWaypointTitles(boolean show) {
        if (getWaypoints() != null && !getWaypoints().isEmpty()) {
            for (GpxWaypoint waypoint : getWaypoints()) {
                waypoint.removeMarker();
                waypoint.showTitle(show);
            }
        }

    }

    /**
     * Queues one background task per track and per route, then calls updateMap at once without
     * waiting for those tasks.
     */
    public void setTracksVisibility(boolean visible) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setTracksVisibility(visible));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setTracksVisibility(visible));
            }
        }
        if (mapInstance.VTMMapView != null)
            mapInstance.getMapView().map().updateMap();
    }

    /**
     * Removes the marker layer and every track and route from the map but keeps the lists.
     * forRevert is passed only to the routes.
     */
    public void removeFromMap(boolean forRevert) {
        if (waypointItemizedMarkers != null) {
            waypointItemizedMarkers.removeAllItems();
            mapInstance.getSourceManager().removeLayer(waypointItemizedMarkers);
        }
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                track.removeTrackFromMap();
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                route.removeRouteFromMap(forRevert);
            }
        }
    }

    /**
     * From the GPX thread, queues one background task per track and route to set and save its
     * state, so the items are updated independently of each other.
     */
    public void setTracksState(boolean b) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (!getTracks().isEmpty()) {
                for (GpxTrack track : getTracks()) {
                    mapInstance.runInBackgroundSlowMulti(() -> track.setStateAndSave(b));
                }
            }
            if (!getRoutes().isEmpty()) {
                for (GpxRoute route : getRoutes()) {
                    mapInstance.runInBackgroundSlowMulti(() -> route.setStateAndSave(b));
                }
            }
        });
    }

    /**
     * Single-track variant that runs on the GPX thread itself, not as a separate background task.
     */
    public void setTracksState(GpxTrack gpxTrack, boolean b) {
        mapInstance.getGpxManager().runInGPXThread(() -> gpxTrack.setStateAndSave(b));
    }

    public void setRouteState(GpxRoute gpxRoute, boolean b) {
        mapInstance.getGpxManager().runInGPXThread(() -> gpxRoute.setStateAndSave(b));
    }

    /**
     * Unlike the track version, waypoints are updated one after another inside the single
     * GPX-thread task.
     */
    public void setWaypointsState(boolean b) {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (getWaypoints() != null && !getWaypoints().isEmpty()) {
                for (GpxWaypoint wpt : getWaypoints()) {
                    wpt.setState(b);
                }
            }
        });

    }

    /**
     * Arrow visibility, widths, transparency and default colours all use the same pattern: one
     * background task per track and per route, started from the calling thread.
     */
    public void setTracksArrowVisibility(boolean checked) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setArrowsState(checked));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setArrowsState(checked));
            }
        }
    }

    public void setTracksWidth() {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(track::setTrackWidth);
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(route::setTrackWidth);
            }
        }
    }

    public void setArrowsWidth() {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(track::setArrowWidth);
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(route::setArrowWidth);
            }
        }

    }

    /**
     * Applies the size to each waypoint in its own background task. Tracks and routes are not
     * touched.
     */
    public void applyWaypointSize(float value) {
        if (getWaypoints() != null && !getWaypoints().isEmpty()) {
            for (GpxWaypoint wpt : getWaypoints()) {
                mapInstance.runInBackgroundSlowMulti(()->wpt.setWaypointSize(value));
            }
        }
    }

    public void setTracksTransparency() {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(track::setTrackTransparency);
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(route::setTrackTransparency);
            }
        }
    }

    /**
     * The four colour methods differ only in which track and route method they call; which items
     * actually change is decided inside those methods.
     */
    public void setDefaultTrackColorOnNoColorFile(String color) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setDefaultTrackColorOnNoColorFile(color));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setDefaultTrackColorOnNoColorFile(color));
            }
        }
    }

    public void setDefaultTrackColorOnAllNonUserSpecified(String color) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setDefaultTrackColorOnAllNonUserSpecified(color));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setDefaultTrackColorOnAllNonUserSpecified(color));
            }
        }
    }

    public void setDefaultTrackColorOnAllUserSpecified(String color) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setDefaultTrackColorOnAllUserSpecified(color));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setDefaultTrackColorOnAllUserSpecified(color));
            }
        }
    }

    public void setDefaultTrackColorOnAll(String color) {
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                mapInstance.runInBackgroundSlowMulti(() -> track.setDefaultTrackColorOnAll(color));
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                mapInstance.runInBackgroundSlowMulti(() -> route.setDefaultTrackColorOnAll(color));
            }
        }
    }

    /**
     * Walks each list from last to first, moving each item to the top, so the first item ends up
     * on top. For example, [A,B,C] is moved C, then B, then A, leaving A topmost. On newer SDKs
     * the order comes from GpxUtils.reversed, and older SDKs use the index loop.
     */
    public void moveTracksToTop() {
        if (getTracks() != null && !getTracks().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                for (GpxTrack track : GpxUtils.reversed(getTracks())) {
                    track.moveToTop();
                }
            } else {
                for (int i = getTracks().size() - 1; i >= 0; i--) {
                    getTracks().get(i).moveToTop();
                }
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                for (GpxRoute route : GpxUtils.reversed(getRoutes())) {
                    route.moveToTop();
                }
            } else {
                for (int i = getRoutes().size() - 1; i >= 0; i--) {
                    getRoutes().get(i).moveToTop();
                }
            }

        }
    }


    /**
     * Removing and re-adding the layer in the VTM map's layer list puts it last, and VTM draws
     * later layers above earlier ones. This goes directly to the map's layers, not through the
     * source manager.
     */
    public void moveWaypointsToTop() {
        if (waypointItemizedMarkers != null) {
            mapInstance.getMapView().map().layers().remove(waypointItemizedMarkers);
            mapInstance.getMapView().map().layers().add(waypointItemizedMarkers);
        }
        if (getTracks() != null && !getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                if (track.isPOIReady)
                    track.movePOIsToTopPOIs();
            }
        }
        if (getRoutes() != null && !getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                if (route.isPOIReady)
                    route.moveToTopPOIs();
            }
        }

    }

    /**
     * Builds a replacement from the old track's row, colour, segments and waypoint rows, and puts
     * it at min(order, size). An order of 7 with 3 tracks left inserts at index 3, the end. The
     * new track is drawn later, on the GPX thread.
     */
    public void reloadTrack(GpxTrack gpxTrack) {
        GpxTrack newGpxTrack = new GpxTrack(this, mapInstance, gpxTrack.getEntityGpxTrack(), gpxTrack.getColor(), gpxTrack.getSegments(), gpxTrack.getEntityGpxWaypointsForFile());
        getTracks().remove(gpxTrack);
        int order = Math.min(newGpxTrack.getOrder(), getTracks().size());
        getTracks().add(order, newGpxTrack);
        if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();
        }
        mapInstance.getGpxManager().runInGPXThread(newGpxTrack::loadTrackToMap);
    }

    /**
     * Uses the old route's order for the position, with the same clamping as reloadTrack. The
     * dialog's route list is refreshed only when the dialog root has been generated.
     */
    public void reloadRoute(GpxRoute gpxRoute) {
        GpxRoute newGpxRoute = new GpxRoute(this, mapInstance, gpxRoute.getEntityGpxRoute(), gpxRoute.getColor(), gpxRoute.getRoutePoints(), gpxRoute.getEntityGpxWaypointsForFile());
        getRoutes().remove(gpxRoute);
        int order = Math.min(gpxRoute.getOrder(), getRoutes().size());
        getRoutes().add(order, newGpxRoute);
        if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();

        }
    }

    /**
     * Changes POI visibility for tracks only, and only where the POIs are ready. Routes keep their
     * current POI visibility.
     */
    public void setPOIState(boolean visible) {
        if (!getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                if (track.isPOIReady)
                    track.setPOIvisibility(visible);
            }
        }
    }

    /**
     * Tracks and routes whose POIs are not ready yet are flagged so the category check runs later
     * instead of now.
     */
    public void recheckPOICats() {
        if (!getTracks().isEmpty()) {
            for (GpxTrack track : getTracks()) {
                if (track.isPOIReady) {
                    track.recheckPOICats();
                } else {
                    track.setPendingPOIrecalc();
                }
            }
        }
        if (!getRoutes().isEmpty()) {
            for (GpxRoute route : getRoutes()) {
                if (route.isPOIReady) {
                    route.recheckPOICats();
                } else {
                    route.setPendingPOIrecalc();
                }
            }
        }
    }

    /**
     * Saves the flag, takes the content off the map in revert mode, and drops the file from the
     * manager's file collection and parsed list, then loads the path again with the same type.
     */
    public void setReverted(boolean reverted) {
        dbEntity.setReverted(reverted);
        mapInstance.getDatabase().daoEntityLoadedGPX().setReverted(getFilePath(), reverted);
        removeFromMap(true);
        // File equality compares path names, so a new File for the same path removes the existing
        // entry.
        mapInstance.getGpxManager().getGpxFiles().remove(new File(getFilePath()));
        // The index must be read before remove(this), because afterwards indexOf returns -1 and
        // the dialog row could not be found.
        int index = mapInstance.getGpxManager().getParsedGPXs().indexOf(this);
        mapInstance.getGpxManager().getParsedGPXs().remove(this);
        if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRootGenerated()) {
            mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoot().removeItemFromAdapter(index);
        }
        mapInstance.getGpxManager().loadGpx(new File(getFilePath()), getType(), false, false);
    }

    public void reorderTracks() {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            // Each track removes and re-adds itself in list order, which re-stacks them to match
            // the current sorting.
            for (GpxTrack track : getTracks()) {
                track.removeAddForSort();
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();

            }
        });
    }

    public void reorderRoutes() {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            for (GpxRoute route : getRoutes()) {
                route.removeAddForSort();
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRouteVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();

            }
        });
    }

    public void reorderWaypoints() {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            // Re-adds the layer through the source manager only if it already exists, so this
            // never creates a marker layer.
            if (waypointItemizedMarkers != null) {
                mapInstance.getSourceManager().removeLayer(getWaypointItemizedMarkers());
                mapInstance.getSourceManager().addLayer(getWaypointItemizedMarkers());
            }
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxWaypointVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxWaypoint().notifyDataChange();
            }
        });

    }

    public void reorderWaypointTrack() {
        //If waypoints are drawn as a line, rebuild it; otherwise just reorder the markers
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (getIsWaypointLines()) {
                // Clearing first keeps the generated track's id and stored row the same across
                // rebuilds, and the new line follows the current waypoint order.
                cleanWaypointLine();
                generateWptLine();
                if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxWaypointVisible()) {
                    mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxWaypoint().notifyDataChange();
                }
            } else {
                // reorderWaypoints starts its own task through runInGPXThread.
                reorderWaypoints();
            }
        });

    }

    /**
     * Each step has its own try/catch that ignores any Throwable, so one failing step does not
     * stop the later ones. The lists are iterated over copies, so a callback that changes a list
     * does not break the loop. The stored row is not changed, and the getters hand out fresh empty
     * lists afterwards.
     */
    public void clear() {
        mapInstance.getGpxManager().runInGPXThread(() -> {
            try {
                isDestroyed = true;
            } catch (Throwable ignored) {
            }
            try {
                if (trackFromWayPoint != null) {
                    try {
                        trackFromWayPoint.removeTrackFromMap();
                    } catch (Throwable ignored) {
                    }
                    trackFromWayPoint = null;
                }
            } catch (Throwable ignored) {
            }
            try {
                if (waypointItemizedMarkers != null) {
                    try {
                        waypointItemizedMarkers.removeAllItems();
                    } catch (Throwable ignored) {
                    }
                    try {
                        mapInstance.getSourceManager().removeLayer(waypointItemizedMarkers);
                    } catch (Throwable ignored) {
                    }
                    waypointItemizedMarkers = null;
                }
            } catch (Throwable ignored) {
            }
            try {
                if (waypoints != null && !waypoints.isEmpty()) {
                    for (GpxWaypoint wpt : new ArrayList<>(waypoints)) {
                        try {
                            wpt.removeMarker();
                        } catch (Throwable ignored) {
                        }
                    }
                    waypoints.clear();
                }
                waypoints = null;
            } catch (Throwable ignored) {
            }

            try {
                if (tracks != null && !tracks.isEmpty()) {
                    // Tracks get their own clear, while routes below are only taken off the map,
                    // with forRevert false.
                    for (GpxTrack track : new ArrayList<>(tracks)) {
                        try {
                            track.clear();
                        } catch (Throwable ignored) {
                        }
                    }
                    tracks.clear();
                }
                tracks = null;
            } catch (Throwable ignored) {
            }

            try {
                if (routes != null && !routes.isEmpty()) {
                    for (GpxRoute route : new ArrayList<>(routes)) {
                        try {
                            route.removeRouteFromMap(false);
                        } catch (Throwable ignored) {
                        }
                    }
                    routes.clear();
                }
                routes = null;
            } catch (Throwable ignored) {
            }
            try {
                boundingBox = null;
            } catch (Throwable ignored) {
            }
            try {
                pendingZoomToBound = false;
            } catch (Throwable ignored) {
            }
            try {
                totalGpxDistance = 0;
            } catch (Throwable ignored) {
            }
            try {
                // The final redraw shows the removals, and is skipped when there is no VTM map
                // view.
                if (mapInstance.VTMMapView != null)
                    mapInstance.getMapView().map().updateMap();

            } catch (Throwable ignored) {
            }

        });
    }
}
