/*
 * Turns one parsed GPX track into map layers and keeps it in sync with its stored row. The
 * constructor removes near-duplicate points, sums distances from the start, computes a bounding
 * box and search sample points, creates the start, end and distance waypoints, and builds three
 * path layers that share one point list. Setters change the stored entity in memory at once and
 * write to the database on the GPX manager's thread. setStateNonSave decides what is visible from
 * the file's state, the track's show flag and the map preferences. The load, remove and reorder
 * methods add, clear or restack the layers.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxTrack;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.PathLayer;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * Track side of GpxPathBase: it reads and writes track fields through the stored entity and
 * overrides the base's protected hooks for colour saving, POI wrapping, removal and state
 * clearing. The layer, waypoint, distance and bounds fields it fills here are inherited from the
 * base.
 */
public class GpxTrack extends GpxPathBase {

    /**
     * Stored row for this track; title, description, sort order, inverted flag, show flag and
     * colour are read from and written to this object.
     */
    private final EntityGpxTrack entityGpxTrack;
    /**
     * The same list the constructor received, reversed in place when the track is inverted, so
     * later readers see the points in display order.
     */
    private final List<TrackSegment> segments;

    public EntityGpxTrack getEntityGpxTrack() {
        return entityGpxTrack;
    }

    public List<TrackSegment> getSegments() {
        return segments;
    }

    @Override
    public String getPathid() {
        return entityGpxTrack.getPathid();
    }

    @Override
    public String getName() {
        return getEntityGpxTrack().getTitle();
    }

    @Override
    public void setName(String name) {
        getEntityGpxTrack().setTitle(name);
        // The entity is updated before the background job, so getName returns the new title right
        // away even though the database write and the list refresh happen later on the GPX thread.
        mapInstance.getGpxManager().runInGPXThread(() -> {
            mapInstance.getDatabase().daoEntityGpxTracks().updateTitle(getEntityGpxTrack().getPathid(), name);
            // The track list dialog is refreshed only while it is showing; otherwise it picks up
            // the title from the database when it next loads.
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();
            }
        });
    }

    @Override
    public String getDescription() {
        return getEntityGpxTrack().getDescription();
    }

    @Override
    public void setDescription(String name) {
        getEntityGpxTrack().setDescription(name);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            mapInstance.getDatabase().daoEntityGpxTracks().updateDescription(getEntityGpxTrack().getPathid(), name);
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxTrackVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxTracks().notifyDataChange();
            }
        });
    }

    @Override
    public int getOrder() {
        return getEntityGpxTrack().getSortorder();
    }

    @Override
    public void setTrackOrder(final int order) {
        // Nothing is stored for a file that is gone, so the in-memory order and the database
        // cannot disagree about a destroyed track.
        if (gpxFile==null || gpxFile.isDestroyed) return;
        getEntityGpxTrack().setSortorder(order);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            // Checked again because the file can be destroyed between queueing this job and
            // running it on the GPX thread.
            if (gpxFile==null || gpxFile.isDestroyed) return;
            mapInstance.getDatabase().daoEntityGpxTracks().updateSortorder(getEntityGpxTrack().getPathid(), order);
        });
    }

    @Override
    public boolean getIsInverted() {
        return getEntityGpxTrack().getIsInverted();
    }

    @Override
    public void setInverted(final boolean status) {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        getEntityGpxTrack().setIsInverted(status);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (gpxFile==null || gpxFile.isDestroyed) return;
            mapInstance.getDatabase().daoEntityGpxTracks().updateInverted(getEntityGpxTrack().getPathid(), status);
            // The in-place reversal runs only when wasInverted is set. It flips both the order of
            // the segments and the points inside each segment, so the old last point becomes the
            // first.
            if (wasInverted) {
                Collections.reverse(segments);
                for (TrackSegment segment : segments) {
                    if (segment.getTrackPoints()!=null && !segment.getTrackPoints().isEmpty()) {
                        Collections.reverse(segment.getTrackPoints());
                    }
                }
            }
            // The old layers and waypoints are taken off the map and their paths cleared before
            // the file reloads this track, so the reload does not draw on top of stale geometry.
            removeTrackFromMap();
            gpxFile.reloadTrack(this);
        });
    }

    @Override
    public String getComment() {
        return getEntityGpxTrack().getComment();
    }

    @Override
    public boolean getState() {
        return getEntityGpxTrack().getShow();
    }

    @Override
    protected void saveColorToDb(String color) {
        // Writes the new colour to this track's row, keyed by its path id; the base class owns the
        // colour handling around it.
        mapInstance.getDatabase().daoEntityGpxTracks().updateColor(entityGpxTrack.getPathid(), color);
    }

    @Override
    protected GpxTrackPOI wrapPOI(PointOfInterest poi) {
        // Wraps a found point of interest so that it refers back to this track; the last argument
        // is left null.
        return new GpxTrackPOI(mapInstance, poi, this, null);
    }

    @Override
    protected void removeFromMapFallback() {
        removeTrackFromMap();
    }

    @Override
    protected void clearTypeSpecificState() {
        // segments is final but could have been passed in as null, so it is checked before being
        // cleared.
        if (segments != null) {
            segments.clear();
        }
    }

    /**
     * Looks up the distance the constructor summed up to the point at this index in the
     * deduplicated point list. It returns 0 when the list was never built or the index is past its
     * end. Example: with stored distances [0, 120, 300], index 2 gives 300 and index 3 gives 0.
     */
    public double getDistanceFromStart(int index) {
        if (trackPointsDistancesFromStart == null || trackPointsDistancesFromStart.isEmpty() || (index >= trackPointsDistancesFromStart.size())) {
            return 0;
        }
        return trackPointsDistancesFromStart.get(index);
    }

    public GpxTrack(GpxFile mGpxFile, MapInstance mapInstance, EntityGpxTrack entityGpxTrack, String gpxDefaultColor, List<TrackSegment> mTrackSegments, List<EntityGpxWaypoint> entityGpxWaypoints) {
        // The base receives both the default colour and the colour stored on the entity, together
        // with the stored waypoints it may reuse.
        super(mGpxFile, mapInstance, gpxDefaultColor, entityGpxTrack.getColor(), entityGpxWaypoints);

        this.entityGpxTrack = entityGpxTrack;

        List<GeoPoint> trackPoints = new ArrayList<>();
        // Reset before summing, because the per-point distances below add trackTotalDistance as an
        // offset for every segment after the first.
        trackTotalDistance=0;
        // Reverses the parsed data only when the stored flag asks for it and it has not been
        // reversed yet, then sets wasInverted, which setInverted checks later.
        if (getIsInverted() && !wasInverted) {
            Collections.reverse(mTrackSegments);
            for (TrackSegment segment : mTrackSegments) {
                if (segment.getTrackPoints() !=null && !segment.getTrackPoints().isEmpty()) {
                    Collections.reverse(segment.getTrackPoints());
                }
            }
           wasInverted=true;
        }
        segments = mTrackSegments;

        // distance label of the last auto generated distance waypoint
        double usedDistance = 0;
        // distance traveled since the last auto generated distance waypoint
        double traveledDistance = 0;
        // Start values chosen so that the first kept point replaces all four bounds.
        double maxlat = -(Double.MAX_VALUE-1);
        double maxlon = -(Double.MAX_VALUE-1);
        double minlat = (Double.MAX_VALUE);
        double minlon = (Double.MAX_VALUE);
        // Remembers the last raw point that survived deduplication; the end waypoint is placed
        // there.
        TrackPoint lastTrackPoint = null;
        for (TrackSegment segment : mTrackSegments) {
            List<GeoPoint> pathPoints = new ArrayList<>();
            GeoPoint tmpPoint = null;
            for (TrackPoint trackP : segment.getTrackPoints()) {
                GeoPoint currentTrackPoint = new GeoPoint(trackP.getLatitude(), trackP.getLongitude());
                // A point is kept only if GeoPoint.distance to the previously kept point is more
                // than 0.00005, so runs of nearly identical fixes collapse to their first point.
                if (tmpPoint == null || tmpPoint.distance(currentTrackPoint) > 0.00005) {
                    pathPoints.add(currentTrackPoint);
                    tmpPoint = currentTrackPoint;
                    lastTrackPoint = trackP;
                }
            }
            // starts above the threshold so the second point of each segment is used for search
            double triggerSearchDistance = 10001;
            // Sums only the steps between kept points of this segment; the gap from one segment's
            // end to the next segment's start is never added.
            double segmentDistance = 0;
            GeoPoint lastSegmentPoint = null;
            for (GeoPoint point : pathPoints) {

                // startWayPoint stays set after its first assignment, so the start flag lands on
                // the first kept point of the first segment that has points.
                if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint()) {
                    if (startWayPoint == null) {
                        EntityGpxWaypoint entityGpxWaypoint = null;
                        if (entityGpxWaypoints != null && !entityGpxWaypoints.isEmpty()) {
                            for (EntityGpxWaypoint waypoint : entityGpxWaypoints) {
                                // If several stored waypoints share this id, the last one in the
                                // list is used.
                                if (waypoint.getId()==100000) {
                                    entityGpxWaypoint = (waypoint);
                                }
                            }
                        }
                        // With no stored start row, a new one is inserted at once, so the next
                        // load finds it by id and reuses it.
                        if (entityGpxWaypoint == null) {
                            entityGpxWaypoint = new EntityGpxWaypoint(entityGpxTrack.getPath() + "_" + 100000);
                            entityGpxWaypoint.setPath(entityGpxTrack.getPath());
                            entityGpxWaypoint.setId(100000);
                            entityGpxWaypoint.setShow(true);
                            entityGpxWaypoint.setTitle(mapInstance.getContext().getString(R.string.gpx_manager_track_start));
                            entityGpxWaypoint.setDescription(mapInstance.getContext().getString(R.string.gpx_manager_track_start));
                            entityGpxWaypoint.setIcon("Flag, Start_End");
                            mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
                        }
                        startWayPoint = new GpxWaypoint(mapInstance, entityGpxWaypoint, point, GpxFile.gpxType.userFile);
                        startWayPoint.setClosestTrack(this);
                        startWayPoint.setIsAutoGenerated(true);
                    }
                }
                if (point.getLongitude() < minlon) {
                    minlon = point.getLongitude();
                }
                if (point.getLongitude() > maxlon) {
                    maxlon = point.getLongitude();
                }
                if (point.getLatitude() > maxlat) {
                    maxlat = point.getLatitude();
                }
                if (point.getLatitude() < minlat) {
                    minlat = point.getLatitude();
                }
                // firstPoint is set once, from the first kept point of the whole track.
                if (firstPoint == null) {
                    firstPoint = point;
                }
                // The first point of each segment has no predecessor and takes the else branch,
                // which adds no distance.
                if (lastSegmentPoint != null) {
                    // Both altitudes are passed as 0.0, so only the horizontal distance between
                    // the two points counts.
                    double calculatedDistance = GpxUtils.Distance(lastSegmentPoint.getLatitude(), lastSegmentPoint.getLongitude(), 0.0, point.getLatitude(), point.getLongitude(), 0.0);
                    segmentDistance += calculatedDistance;
                    double showDistance = 5000;
                    // Maps the interval preference to a spacing; if miles are on, a larger value
                    // is used instead, e.g. case 1 gives 10000 or 16093. Any other preference
                    // value keeps the default of 5000.
                    switch (mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval()) {
                        case 0: {
                            showDistance = 5000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 8046;
                            }
                            break;
                        }
                        case 1: {
                            showDistance = 10000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 16093;
                            }
                            break;
                        }
                        case 2: {
                            showDistance = 25000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 40233;
                            }
                            break;
                        }
                        case 3: {
                            showDistance = 50000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 80467;
                            }
                            break;
                        }
                        case 4: {
                            showDistance = 100000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 160934;
                            }
                            break;
                        }
                        case 5: {
                            showDistance = 250000;
                            if (mapInstance.getPreferencesManagerMap().getUseMiles()) {
                                showDistance = 402336;
                            }
                            break;
                        }
                    }
                    if (mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint()) {
                        // traveledDistance and usedDistance are declared outside the segment loop,
                        // so they carry over between segments. Example with a spacing of 5000 and
                        // steps of 2000: the total goes 2000, 4000, 6000, a waypoint labelled 5000
                        // is made at the third step, and the 1000 overshoot is dropped by the
                        // reset.
                        traveledDistance += calculatedDistance;
                        if (traveledDistance >= showDistance) {
                            usedDistance += showDistance;
                            traveledDistance = 0;
                            if (distanceWayPoints == null) {
                                distanceWayPoints = new ArrayList<>();
                            }
                            EntityGpxWaypoint entityGpxWaypoint = null;
                            if (entityGpxWaypoints != null && !entityGpxWaypoints.isEmpty()) {
                                for (EntityGpxWaypoint waypoint : entityGpxWaypoints) {
                                    // The id is 1000 plus the interval preference plus the count
                                    // of distance waypoints made so far; e.g. with interval 1, the
                                    // second waypoint gets 1000 + 1 + 1 = 1002.
                                    if (waypoint.getId() == 1000 + mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval() + distanceWayPoints.size()) {
                                        entityGpxWaypoint = (waypoint);
                                    }
                                }
                            }
                            // A stored row with that id is deleted and then written again, so its
                            // title follows the current distance and unit settings.
                            if (entityGpxWaypoint != null) {
                                mapInstance.getDatabase().daoEntityGpxWaypoints().deleteById(entityGpxWaypoint.getId());
                            }
                            entityGpxWaypoint = new EntityGpxWaypoint(entityGpxTrack.getPath() + "_" + mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval() + distanceWayPoints.size());
                            entityGpxWaypoint.setPath(entityGpxTrack.getPath());
                            entityGpxWaypoint.setId(1000 + mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval() + distanceWayPoints.size());
                            entityGpxWaypoint.setShow(true);
                            // The formatted distance becomes the title, with any ".0" taken out;
                            // the description keeps the full formatted text.
                            entityGpxWaypoint.setTitle(Conversions.distanceFromMetersToString(usedDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true).replace(".0", ""));
                            entityGpxWaypoint.setDescription(mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_desc) + " " + Conversions.distanceFromMetersToString(usedDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
                            entityGpxWaypoint.setIcon("Flag, Blue");
                            mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
                            GpxWaypoint tmp = new GpxWaypoint(mapInstance, entityGpxWaypoint, point, GpxFile.gpxType.userFile);
                            tmp.setClosestTrack(this);
                            tmp.setIsAutoGenerated(true);
                            distanceWayPoints.add(tmp);
                        }
                    }
                    // Sampling for searches uses the same step distances as the totals; crossing
                    // 10000 records this point and restarts the count.
                    triggerSearchDistance += calculatedDistance;
                    if (triggerSearchDistance > 10000) {
                        triggerSearchDistance = 0;
                        if (pointsForSearch == null) {
                            pointsForSearch = new ArrayList<>();
                        }
                        pointsForSearch.add(point);
                    }
                    trackPoints.add(point);
                    lastPoint = point;
                    // Each entry lines up with the point just added to trackPoints. The two
                    // branches give the same number, since the offset is 0 while the track is
                    // still in its first segment.
                    if (trackTotalDistance==0) {
                        trackPointsDistancesFromStart.add(segmentDistance);
                    } else {
                        trackPointsDistancesFromStart.add(trackTotalDistance + segmentDistance);
                    }
                } else {
                    // The list is created lazily here. Later points can add to it directly because
                    // every segment's first point passes through this branch before any other
                    // point of that segment.
                    if (trackPointsDistancesFromStart == null) {
                        trackPointsDistancesFromStart = new ArrayList<>();
                    }
                    if (trackTotalDistance==0) {
                        trackPointsDistancesFromStart.add(0.0);
                    } else {
                        trackPointsDistancesFromStart.add(trackTotalDistance);
                    }
                    trackPoints.add(point);

                }
                lastSegmentPoint = point;
            }
            // Only after the segment is done does its length join the running total, which serves
            // as the offset for the next segment's entries.
            trackTotalDistance += segmentDistance;
        }
        // lastTrackPoint is null when no point survived, so a track with no kept points gets no
        // end flag.
        if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint() && lastTrackPoint != null) {
            EntityGpxWaypoint entityGpxWaypoint = null;
            if (entityGpxWaypoints != null && !entityGpxWaypoints.isEmpty()) {
                for (EntityGpxWaypoint waypoint : entityGpxWaypoints) {
                    if (waypoint.getId()==100001) {
                        entityGpxWaypoint = (waypoint);
                    }
                }
            }
            if (entityGpxWaypoint == null) {
                entityGpxWaypoint = new EntityGpxWaypoint(entityGpxTrack.getPath() + "_" + 100001);
                entityGpxWaypoint.setPath(entityGpxTrack.getPath());
                entityGpxWaypoint.setId(100001);
                entityGpxWaypoint.setShow(true);
                entityGpxWaypoint.setTitle(mapInstance.getContext().getString(R.string.gpx_manager_track_end));
                entityGpxWaypoint.setDescription(mapInstance.getContext().getString(R.string.gpx_manager_track_end));
                entityGpxWaypoint.setIcon("Flag, Start_End");
                mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
            }
            endWayPoint = new GpxWaypoint(mapInstance, entityGpxWaypoint, new GeoPoint(lastTrackPoint.getLatitude(), lastTrackPoint.getLongitude()), GpxFile.gpxType.userFile);
            endWayPoint.setClosestTrack(this);
            endWayPoint.setIsAutoGenerated(true);
        }

        // The three layers are built only once, and all three get the same point list: a wider
        // backing line, the main line and the arrow pattern.
        if (pathLayer == null) {
            pathLayerBack = getTrackBackPathLayer();
            pathLayerBack.addPoints(trackPoints);
            pathLayer = getTrackPathLayer();
            pathLayer.addPoints(trackPoints);
            pathArrows = getTrackArrowsOnMap();
            pathArrows.addPoints(trackPoints);
        }

        // If no points were kept, the bounds keep their start values, so the box covers the
        // extreme values set above.
        boundingBox = new BoundingBox(minlat, minlon, maxlat, maxlon);
    }

    public void loadTrackToMap() {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        // Each layer is removed before it is added, so a layer already on the map is not added
        // twice and the three end up stacked backing line, main line, arrows.
        if (pathLayerBack != null) {
            mapInstance.getSourceManager().removeLayer(pathLayerBack);
            mapInstance.getSourceManager().addLayer(pathLayerBack);
        }
        if (pathLayer != null) {
            mapInstance.getSourceManager().removeLayer(pathLayer);
            mapInstance.getSourceManager().addLayer(pathLayer);
        }

        if (pathArrows != null) {
            mapInstance.getSourceManager().removeLayer(pathArrows);
            mapInstance.getSourceManager().addLayer(pathArrows);
        }

        // The waypoints are added before the state is applied, so setStateNonSave can show or hide
        // them at once.
        addStartEndWaypoint();
        addDistanceWaypoints();
        setStateNonSave(getState());
    }

    public void removeTrackFromMap() {
        // The paths are cleared as well as detached, so the layers keep no points until the file
        // rebuilds this track.
        if (pathLayerBack != null) {
            mapInstance.getSourceManager().removeLayer(pathLayerBack);
            pathLayerBack.clearPath();
        }
        if (pathLayer != null) {
            mapInstance.getSourceManager().removeLayer(pathLayer);
            pathLayer.clearPath();
        }

        if (pathArrows != null) {
            pathArrows.clearPath();
            mapInstance.getSourceManager().removeLayer(pathArrows);
            pathArrows.clearPath();
        }

        removeDistanceWaypoints();

        removeStartEndWaypoint();

        removePOIs();
    }

    public void setStateAndSave(final boolean state) {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        entityGpxTrack.setShow(state);
        // Unlike the title and description setters, this writes to the database on the caller's
        // thread, then applies the visibility.
        mapInstance.getDatabase().daoEntityGpxTracks().updateShow(entityGpxTrack.getPathid(), state);
        setStateNonSave(state);
    }

    /**
     * Three cases: if the file is hidden, everything is off; if the file is shown and the track
     * preference is on, layers and waypoints follow state; if the track preference is off,
     * everything is off. POIs additionally need the auto-load preference, and the arrows need the
     * arrows preference.
     */
    private void setStateNonSave(final boolean state) {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        if (gpxFile!=null) {
            if (!gpxFile.getState()) {
                // The backing line and the waypoints are switched together with the main line and
                // only when the main line exists, since the constructor builds all three layers
                // together.
                if (pathLayer != null) {
                    pathLayerBack.setEnabled(false);
                    pathLayer.setEnabled(false);
                    if (distanceWayPoints != null) {
                        for (int i = 0; i < distanceWayPoints.size(); i++) {
                            distanceWayPoints.get(i).setState(false);
                        }
                    }
                    if (startWayPoint != null) {
                        startWayPoint.setState(false);
                    }
                    if (endWayPoint != null) {
                        endWayPoint.setState(false);
                    }
                }

                if (pathArrows != null) {
                    // Arrows are disabled here only when they have points; an empty arrow layer is
                    // left as it is.
                    if (!(pathArrows.getPoints()==null || pathArrows.getPoints().isEmpty())) {
                        pathArrows.setEnabled(false);
                    }
                }

                if (poiItemizedMarkers != null) {
                    poiItemizedMarkers.setEnabled(false);
                }
            } else {
                if (mapInstance.getPreferencesManagerMap().getShowTrack()) {
                    if (pathLayer != null) {
                        pathLayerBack.setEnabled(state);
                        pathLayer.setEnabled(state);
                        if (distanceWayPoints != null) {
                            for (int i = 0; i < distanceWayPoints.size(); i++) {
                                distanceWayPoints.get(i).setState(state);
                            }
                        }
                        if (startWayPoint != null) {
                            startWayPoint.setState(state);
                        }
                        if (endWayPoint != null) {
                            endWayPoint.setState(state);
                        }
                    }
                    // The POI markers are enabled only when the track is being shown and POIs are
                    // set to load along tracks; update() then refreshes them on the map.
                    if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && state) {
                        if (poiItemizedMarkers != null) {
                            poiItemizedMarkers.setEnabled(true);
                            poiItemizedMarkers.update();
                        }
                    } else {
                        if (poiItemizedMarkers != null) {
                            poiItemizedMarkers.setEnabled(false);
                        }
                    }
                } else {
                    if (pathLayer != null) {
                        pathLayerBack.setEnabled(false);
                        pathLayer.setEnabled(false);
                        if (distanceWayPoints != null) {
                            for (int i = 0; i < distanceWayPoints.size(); i++) {
                                distanceWayPoints.get(i).setState(false);
                            }
                        }
                        if (startWayPoint != null) {
                            startWayPoint.setState(false);
                        }
                        if (endWayPoint != null) {
                            endWayPoint.setState(false);
                        }
                    }
                    if (poiItemizedMarkers != null) {
                        poiItemizedMarkers.setEnabled(false);
                    }
                }
                // Arrows follow the track state only when both the track and arrows preferences
                // are on.
                if (mapInstance.getPreferencesManagerMap().getShowTrack() && (mapInstance.getPreferencesManagerMap().getShowTrackArrows())) {
                    if (pathArrows != null) {
                        pathArrows.setEnabled(state);
                    }
                } else {
                    if (pathArrows != null) {
                        pathArrows.setEnabled(false);
                    }
                }
            }
            // The requested state is kept on the entity even when the file hides everything, so it
            // applies once the file is shown again; nothing is written to the database here.
            entityGpxTrack.setShow(state);
            // The map is asked to redraw only when the map view exists.
            if (mapInstance.VTMMapView!=null) {
                mapInstance.getMapView().map().updateMap();
            }
        }
    }

    /**
     * Detaches all four layers, then adds them back in a fixed order: backing line, main line,
     * arrows, POIs. Calling it for each track in list order rebuilds the stacking from the sort
     * order.
     */
    public void removeAddForSort() {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        if (pathLayerBack != null) {
            mapInstance.getSourceManager().removeLayer(pathLayerBack);
        }
        if (pathLayer != null) {
            mapInstance.getSourceManager().removeLayer(pathLayer);
        }
        if (pathArrows != null) {
            mapInstance.getSourceManager().removeLayer(pathArrows);
        }
        if (poiItemizedMarkers != null) {
            mapInstance.getSourceManager().removeLayer(poiItemizedMarkers);
        }
        if (pathLayerBack != null) {
            mapInstance.getSourceManager().addLayer(pathLayerBack);
        }
        if (pathLayer != null) {
            mapInstance.getSourceManager().addLayer(pathLayer);
        }
        if (pathArrows != null) {
            mapInstance.getSourceManager().addLayer(pathArrows);
        }
        if (poiItemizedMarkers != null) {
            mapInstance.getSourceManager().addLayer(poiItemizedMarkers);
        }
    }

    public void moveToTop() {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        if (pathLayerBack != null) {
            // Works on the map's layer list directly rather than through the source manager, and
            // skips a track with no points.
            if (!getTrackPoints().isEmpty()) {
                mapInstance.getMapView().map().layers().remove(pathLayerBack);
                mapInstance.getMapView().map().layers().add(pathLayerBack);
            }
        }
        if (pathLayer != null) {
            if (!getTrackPoints().isEmpty()) {
                mapInstance.getMapView().map().layers().remove(pathLayer);
                mapInstance.getMapView().map().layers().add(pathLayer);
            }
        }
        if (pathArrows != null) {
            if (!getTrackPoints().isEmpty()) {
                mapInstance.getMapView().map().layers().remove(pathArrows);
                mapInstance.getMapView().map().layers().add(pathArrows);
            }
        }
    }

    public void movePOIsToTopPOIs() {
        if (gpxFile==null || gpxFile.isDestroyed) return;
        // Moves the POI markers to the end of the map's layer list so they are drawn above layers
        // added before them.
        if (poiItemizedMarkers != null) {
            mapInstance.getMapView().map().layers().remove(poiItemizedMarkers);
            mapInstance.getMapView().map().layers().add(poiItemizedMarkers);
        }
    }

    private PathLayer getTrackBackPathLayer() {
        // The backing line is 1.15 times the set track width, e.g. 10 becomes 11.5, so it shows as
        // an outline around the main line drawn over it.
        return new SafePathLayer(mapInstance.getMapView().map(), getTrackBackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth() * 1.15f, mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                // A tap on the line is used only when both the file and this track are shown;
                // otherwise false lets the tap pass to other layers.
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        if (gpxFile==null) return false;
                        if(gpxFile.getState() && GpxTrack.this.getState()) {
                            GeoPoint geoPoint = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                            // Inside the anonymous layer, this means the layer, so getThis hands
                            // the track itself to the UI manager together with the tapped map
                            // position.
                            mapInstance.getUiManager().TrackTap(gpxFile, getThis(), geoPoint);
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    private PathLayer getTrackPathLayer() {
        // Main line at the plain track width, with the same tap handling as the backing line.
        return new SafePathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        if (gpxFile==null) return false;
                        if(gpxFile.getState() && GpxTrack.this.getState()) {
                            GeoPoint geoPoint = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                            mapInstance.getUiManager().TrackTap(gpxFile, getThis(), geoPoint);
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    private PathLayer getTrackArrowsOnMap(){
        TextureItem textureItem = null;
        // If the chevron image cannot be loaded, the texture stays null and the arrow style is
        // built without it.
        try {
            textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception ignored) {
            //do nothing if texture failed
        }
        // Stipple length and stroke width scale with the arrow size setting and DPIScaled; e.g.
        // size 1 and DPIScaled 2 give a stipple of 150 and a width of 8.
        LineStyle trackArrowsPath = LineStyle.builder()
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int) (mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 75f * MapInstance.DPIScaled))
                .strokeWidth(mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 4f * MapInstance.DPIScaled)
                .fixed(true)
                .texture(textureItem)
                .randomOffset(false)
                .build();
        // Arrow layer with the same tap rules, so tapping an arrow opens the same track action as
        // tapping the line.
        return new SafePathLayer(mapInstance.getMapView().map(), trackArrowsPath) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap) {
                    if (contains(e.getX(), e.getY())) {
                        if (gpxFile==null) return false;
                        if(gpxFile.getState() && GpxTrack.this.getState()) {
                            GeoPoint geoPoint = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                            mapInstance.getUiManager().TrackTap(gpxFile, getThis(),geoPoint);
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Exists so the anonymous layer classes above can pass the enclosing track rather than
     * themselves.
     */
    private GpxTrack getThis() {
        return this;
    }
}
