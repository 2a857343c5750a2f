/*
 * Keeps one GPX file's parsed tracks, routes, waypoints and track POIs together with its stored
 * database entity, and puts them on the map. setTracks stores the parsed collections and, when the
 * entity is marked shown, runs loadGPX, which builds the waypoint marker layer, generates the
 * track and route layers, adds up their distance and merges their bounding boxes. Later calls to
 * setState or setStateNoSave switch the already built layers on or off, and setState also loads on
 * the first show. Bulk style and state changes are passed on to every track and route. Some of
 * that work is queued on the GpxManager single-thread executor, and database writes go to the
 * database write executor; almost every loop stops early once MapInstance.DESTROYED is set.
 */
package com.renvaren.dmd2_map.GpxManager.DataTypes;

import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapAnimator;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.RoomDB.EntityLoadedGPX;
import com.renvaren.gpxparser.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * One instance per file; path, title, show and reverted flags are read from the entity each time
 * rather than copied into fields.
 */
public class GpxFile {


    /**
     * Backing database row; setState and setStateNoSave change its show flag in memory, and
     * setState and setReverted also queue the matching database update.
     */
    private final EntityLoadedGPX dbEntity;

    /**
     * Created on first call to getWaypointItemizedMarkers; loadGPX only calls that getter for
     * userFile and recording files, so for other types it stays null unless the getter is called
     * from outside.
     */
    private ItemizedLayer waypointItemizedMarkers;
    private Collection<GpxTrack> tracks;
    private Collection<GpxRoute> routes;
    private BoundingBox boundingBox;
    /**
     * Lazily created by getTrackPOIs or addTrackPoisToFiles; removeFromMap empties it.
     */
    private List<GpxTrackPOI> trackPOIs;
    /**
     * Queue of tracks whose POIs should be shown, filled by setAutoLoadPoiStateForTrack; this
     * class only appends to it and exposes it through its getter.
     */
    private List<GpxTrack> pendingAddPoiTrack;
    /**
     * Queue of tracks whose POIs should be hidden, filled by setAutoLoadPoiStateForTrack in the
     * same way.
     */
    private List<GpxTrack> pendingRemovePoiTrack;
    private List<GpxWaypoint> waypoints;
    private final gpxType type;

    /**
     * Set at the start of loadGPX; setState checks it so a second show does not rebuild the
     * layers, while setTracks calls loadGPX without checking it.
     */
    private boolean loaded=false;
    /**
     * Passed to each track's generateMapTracks; turned on by setTracks for files with more than
     * 100 tracks and never turned off here.
     */
    private boolean safeMode =false;
    public enum gpxType {
        communityTrack, userFile, recording, event
    }

    /**
     * Running sum of every track and route distance, added to inside loadGPX; stays 0 until the
     * file has been loaded.
     */
    private double totalGpxDistance=0;

    public String getFilePath() {return dbEntity.getPath();}
    public boolean getState() {return dbEntity.getShow();}
    public String getTitle() {return dbEntity.getTitle();}
    public boolean getIsReverted() {return dbEntity.getReverted();}
    public boolean getIsUserFile() {return dbEntity.getUserType();}
    private final MapInstance mapInstance;
    /**
     * Only stores its arguments, so tracks, routes and waypoints are null until setTracks is
     * called.
     */
    public GpxFile(MapInstance mapInstance,EntityLoadedGPX dbEntity,gpxType type) {
        this.mapInstance=mapInstance;
        this.dbEntity=dbEntity;
        this.type=type;
    }

    public Collection<GpxTrack> getTracks() {
        return tracks;
    }
    public Collection<GpxRoute> getRoutes() {
        return routes;
    }
    public List<GpxWaypoint> getWaypoints() {return waypoints;}
    public gpxType getType() {return type;}

    /**
     * tracks must be non-null because its size is read without a check. With 101 tracks safeMode
     * becomes true; with exactly 100 it stays false.
     */
    public void setTracks(Collection<GpxTrack> tracks, Collection<GpxRoute> routes, List<GpxWaypoint> waypoints) {
        this.tracks = tracks;
        this.routes = routes;
        this.waypoints =waypoints;

        if(tracks.size()>100)
        {
            safeMode=true;
        }

        // A hidden file keeps only the data; its map layers are built later, when setState(true)
        // finds loaded still false.
        if(dbEntity.getShow())
        {
            loadGPX();
        }
    }

    /**
     * Builds every map object for the file, in order: waypoint markers, then track and route
     * layers with distance and bounds, then track POIs, then adds the marker layer to the map and
     * refreshes layer visibility.
     */
    private void loadGPX()
    {
        // Set before any work, so even a load cut short by MapInstance.DESTROYED counts as done.
        loaded=true;
        // Only user files and recordings get waypoint markers; the other types skip straight to
        // the track layers.
        if(type==gpxType.userFile||type==gpxType.recording)
        {
            // Creates the marker layer if needed and empties it, so items from an earlier run are
            // not drawn twice.
            getWaypointItemizedMarkers().removeAllItems();

            if((tracks !=null)&&!tracks.isEmpty())
            {
                for(GpxTrack track: tracks)
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }

                    // Distance, start and end waypoints of each track are appended to the same
                    // list passed to setTracks, so that list must be non-null whenever there are
                    // tracks; the null check further down comes too late to protect these calls.
                    if(mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint())
                    {
                        if(track.getDistanceWaypoints()!=null&&(!track.getDistanceWaypoints().isEmpty()))
                        {
                            getWaypoints().addAll(track.getDistanceWaypoints());
                        }
                    }

                    if(track.startWayPoint!=null)
                    {
                        getWaypoints().add(track.startWayPoint);
                    }

                    if(track.endWayPoint!=null)
                    {
                        getWaypoints().add(track.endWayPoint);
                    }

                }
            }

            // The list now also holds the start, end and distance points appended above, so each
            // of them gets a marker too.
            if((getWaypoints()!=null)&&(!getWaypoints().isEmpty()))
            {
                for(GpxWaypoint waypoint: getWaypoints())
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }
                    waypoint.loadToMap(this,mapInstance.getPreferencesManagerMap().getShowWaypointsTitles());
                }
            }
        }

        // Every track builds its layers, adds its distance and widens the file's box. Example: a
        // first track with distance 1200 and a second with 800 leave totalGpxDistance at 2000, and
        // the file box becomes the first track's box extended by the second's.
        if((tracks !=null)&&!tracks.isEmpty())
        {
            for(GpxTrack track: tracks)
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.generateMapTracks(safeMode);
                totalGpxDistance+=track.getTrackTotalDistance();

                if(track.getBoundingBox()!=null)
                {
                    // The first non-null box is taken as it is; later boxes are merged into it
                    // through extendBoundingBox.
                    if(getBoundingBox()==null)
                    {
                        setBoundingBox(track.getBoundingBox());
                    }
                    else
                    {
                        setBoundingBox(getBoundingBox().extendBoundingBox(track.getBoundingBox()));
                    }
                }
            }
        }


        // Routes are handled like tracks, except that they build their layers through
        // generateMapRoutes, with no safe-mode flag.
        if((routes !=null)&&!routes.isEmpty())
        {
            for(GpxRoute route: routes)
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.generateMapRoutes();
                totalGpxDistance+=route.getTrackTotalDistance();

                if(route.getBoundingBox()!=null)
                {
                    if(getBoundingBox()==null)
                    {
                        setBoundingBox(route.getBoundingBox());
                    }
                    else
                    {
                        setBoundingBox(getBoundingBox().extendBoundingBox(route.getBoundingBox()));
                    }
                }
            }
        }


        // POIs already known for this file are drawn; on a first load this list is usually empty,
        // because POIs are added later through addTrackPoisToFiles and loadPOI.
        if((getTrackPOIs()!=null)&&(!getTrackPOIs().isEmpty()))
        {
            for(GpxTrackPOI poi: getTrackPOIs())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                poi.loadToMap(this);
            }
        }


        // The marker layer is only attached when it was created, so community and event files add
        // no waypoint layer here.
        if(waypointItemizedMarkers!=null) {
            mapInstance.getSourceManager().addLayer(waypointItemizedMarkers);
        }

        // Below the waypoint zoom threshold the animator rechecks which layers to show for the
        // current zoom, so the new markers start hidden, and the map is redrawn.
        if(mapInstance.getMapControls().getZoomLevel() < MapAnimator.MIN_ZOOM_WAYPOINTS)
        {
            mapInstance.getMapAnimator().checkShowOrHideLayer(mapInstance.getMapView().map().getMapPosition().zoomLevel);
            mapInstance.getMapView().map().updateMap();
        }
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
    public void setBoundingBox(BoundingBox boundingBox) {this.boundingBox = boundingBox;}

    /**
     * Never returns null; the list is created on first use and shared with addTrackPoisToFiles and
     * removeFromMap.
     */
    public List<GpxTrackPOI> getTrackPOIs() {
        if(trackPOIs ==null)
        {
            trackPOIs =new ArrayList<>();
        }
        return trackPOIs;
    }

    /**
     * Merges new POIs into this file's list, skipping any whose name, latitude and longitude all
     * exactly equal those of a POI already there. Example: with "Spring" at (1.0, 2.0) stored, a
     * new "Spring" at (1.0, 2.0) is skipped and a new "Spring" at (1.0, 2.5) is added.
     */
    public void addTrackPoisToFiles(List<GpxTrackPOI> tpList) {
        if(trackPOIs ==null)
        {
            trackPOIs =new ArrayList<>();
        }


        // When the list starts empty every new POI is copied in as it is, so duplicates inside
        // tpList itself are kept.
        if(trackPOIs.isEmpty())
        {
            trackPOIs.addAll(tpList);

        }
        else
        {
            // Reset to false after each match, so every new POI starts its search unmatched.
            boolean foundInUnique=false;
            for(GpxTrackPOI newtrackDistancePOI:tpList)
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                // The inner scan also sees POIs appended earlier in this call, so in this branch
                // duplicates within tpList are caught too; the append happens after this loop
                // ends, so the list is never changed while it is being iterated.
                for(GpxTrackPOI oldDistancePOI: trackPOIs)
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }

                    // Coordinates are compared with ==, so a value that differs by any rounding
                    // counts as a new POI.
                    if(oldDistancePOI.getPointOfInterest().getName().equals(newtrackDistancePOI.getPointOfInterest().getName()))
                    {
                        if(oldDistancePOI.getPointOfInterest().getLatitude()==newtrackDistancePOI.getPointOfInterest().getLatitude())
                        {
                            if(oldDistancePOI.getPointOfInterest().getLongitude()==newtrackDistancePOI.getPointOfInterest().getLongitude())
                            {
                                foundInUnique=true;
                                break;
                            }
                        }
                    }

                }
                if(!foundInUnique)
                {
                    trackPOIs.add(newtrackDistancePOI);
                }else
                {
                    foundInUnique=false;
                }
            }

        }

    }

    /**
     * Never returns null; created on first use.
     */
    public List<GpxTrack> getPendingAddPoiTrack() {
        if(pendingAddPoiTrack ==null)
        {
            pendingAddPoiTrack =new ArrayList<>();
        }
        return pendingAddPoiTrack;
    }

    /**
     * Shows the POIs of one track: existing POIs for that track only get their markers back, and
     * new ones are calculated only when none exist yet. Tracks with no points, and tracks in safe
     * mode, are skipped.
     */
    public void loadPOI(GpxTrack track)
    {
        if(track.getTrackPoints()==null||(track.getTrackPoints().isEmpty()))
        {
            Log.v("GPXRTcheck","Track is empty");
            return;
        }

        if(!track.getIsSageMode())
        {

            boolean addedPois=false;
            if(getTrackPOIs()!=null)
            {
                for(GpxTrackPOI poi: getTrackPOIs())
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }

                    // POIs are matched to the track by object identity, not by content.
                    if(poi.getGpxTrack()==track)
                    {
                        poi.addMarker();
                        addedPois=true;
                    }
                }
            }
            // Only when no POI in the list belongs to this track is calculatePOI run; the loop
            // after it then loads whatever POIs in the list now refer to the track.
            if(!addedPois)
            {
                track.calculatePOI();
                if((getTrackPOIs()!=null)&&(!getTrackPOIs().isEmpty()))
                {
                    for(GpxTrackPOI poi: getTrackPOIs())
                    {
                        if(MapInstance.DESTROYED) {
                            break;
                        }

                        if(poi.getGpxTrack()==track)
                        {
                            poi.loadToMap(track.getGpxFile());
                        }
                    }
                }
            }

            mapInstance.getMapView().map().updateMap();
        }

    }

    /**
     * Never returns null; created on first use.
     */
    public List<GpxTrack> getPendingRemovePoiTrack() {
        if(pendingRemovePoiTrack ==null)
        {
            pendingRemovePoiTrack =new ArrayList<>();
        }
        return pendingRemovePoiTrack;
    }
    /**
     * Removes only the markers and keeps the POIs in the list, so a later loadPOI for the same
     * track just adds the markers back instead of recalculating.
     */
    public void removePOI(GpxTrack track) {
        if(getTrackPOIs()!=null)
        {
            for(GpxTrackPOI poi: getTrackPOIs())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                if(poi.getGpxTrack()==track)
                {
                    poi.removeMarker();
                }
            }
            mapInstance.getMapView().map().updateMap();
        }

    }

    /**
     * Tracks without points are ignored. A load request is queued only when the auto-load
     * preference is on, while a remove request is always queued; neither list checks for
     * duplicates, so one track can be queued more than once.
     */
    public void setAutoLoadPoiStateForTrack(GpxTrack gpxTrack,boolean load)
    {
        if((gpxTrack.getTrackPoints()==null)|| gpxTrack.getTrackPoints().isEmpty())
        {
            return;
        }

        if(load)
        {
            if(mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack())
            {
                getPendingAddPoiTrack().add(gpxTrack);
            }
        }
        else
        {
            getPendingRemovePoiTrack().add(gpxTrack);
        }

    }

    /**
     * Creates the layer once, with the gpx_pin_other drawable anchored at its bottom centre, and
     * leaves it disabled so it stays hidden until setWaypointVisibility turns it on.
     */
    public ItemizedLayer getWaypointItemizedMarkers() {
        if(waypointItemizedMarkers==null)
        {
            Drawable image = AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_other);
            AndroidBitmap bmp = new AndroidBitmap(GpxUtils.drawableToBitmap(image));

            MarkerSymbol marker= new MarkerSymbol(bmp, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            waypointItemizedMarkers=new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList(), marker, mapInstance.getUiManager());
            waypointItemizedMarkers.setEnabled(false);
        }
        return waypointItemizedMarkers;
    }

    /**
     * Shows or hides the whole file, loads it on the first show, and saves the flag. Waypoints
     * appear only when show is true, the waypoint preference is on and the zoom is strictly above
     * MIN_ZOOM_WAYPOINTS; at a zoom exactly equal to the threshold they stay hidden.
     */
    public void setState(boolean show)
    {

        dbEntity.setShow(show);
        // Runs loadGPX only the first time a file is shown; hiding never unloads layers here.
        if((show)&&!loaded)
        {
            loadGPX();
        }

        if(waypointItemizedMarkers!=null) {
            setWaypointVisibility(show&& mapInstance.getPreferencesManagerMap().getShowWaypoints()&&(mapInstance.getMapView().map().getMapPosition().getZoom()>MapAnimator.MIN_ZOOM_WAYPOINTS));
        }

        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                track.setGpxFileState(show);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setGpxFileState(show);
            }
        }

        // The row is updated off the calling thread on the database write executor, keyed by file
        // path; the redraw below does not wait for it.
        mapInstance.getDatabase().databaseWriteExecutor.execute(() ->
                mapInstance.getDatabase().daoEntityLoadedGPX().updateLoad(getFilePath(),show));

        mapInstance.getMapView().map().updateMap();
    }

    /**
     * Same visibility changes as setState, but it never runs loadGPX and queues no database write,
     * so only the in-memory show flag changes.
     */
    public void setStateNoSave(boolean show) {
        dbEntity.setShow(show);
        if(waypointItemizedMarkers!=null) {
            setWaypointVisibility(show && mapInstance.getPreferencesManagerMap().getShowWaypoints() && (mapInstance.getMapView().map().getMapPosition().getZoom() > MapAnimator.MIN_ZOOM_WAYPOINTS));
        }
        if ((getTracks() != null) && (!getTracks().isEmpty())) {
            for (GpxTrack track : getTracks()) {
                if (MapInstance.DESTROYED) {
                    break;
                }

                track.setGpxFileState(show);
            }
        }

        if ((getRoutes() != null) && (!getRoutes().isEmpty())) {
            for (GpxRoute route : getRoutes()) {
                if (MapInstance.DESTROYED) {
                    break;
                }
                route.setGpxFileState(show);
            }
        }
        mapInstance.getMapView().map().updateMap();
    }

    /**
     * Detaches every layer of the file from the source manager and clears the drawn paths,
     * instruction markers and POI list. loaded is left true, so a later setState(true) does not
     * call loadGPX again.
     */
    public void removeFromMap() {
        if(waypointItemizedMarkers!=null)
        {
            waypointItemizedMarkers.removeAllItems();
            mapInstance.getSourceManager().removeLayer(waypointItemizedMarkers);
        }

        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                if(track.getPathLayer()!=null)
                {
                    track.getPathLayer().clearPath();
                    mapInstance.getSourceManager().removeLayer(track.getPathLayer());
                }
                if(track.getPathArrows()!=null)
                {
                    track.getPathArrows().clearPath();
                    mapInstance.getSourceManager().removeLayer(track.getPathArrows());
                }

            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                if(route.getPathLayer()!=null)
                {
                    route.getPathLayer().clearPath();
                    mapInstance.getSourceManager().removeLayer(route.getPathLayer());
                }
                if(route.getPathArrows()!=null)
                {
                    route.getPathArrows().clearPath();
                    mapInstance.getSourceManager().removeLayer(route.getPathArrows());
                }
                if(route.getWaypointInstructions()!=null)
                {
                    route.getWaypointInstructions().removeAllItems();
                    mapInstance.getSourceManager().removeLayer(route.getWaypointInstructions());
                }
            }
        }


        mapInstance.getMapView().map().updateMap();
        // With the POI list emptied, the next loadPOI for a track finds no POIs and calculates
        // them again.
        getTrackPOIs().clear();

    }

    /**
     * Does nothing until the marker layer exists; when it does, routes must be non-null because
     * getRoutes() is used without a null check, and each route's on-zoom waypoints follow the same
     * flag.
     */
    public void setWaypointVisibility(boolean visibility)
    {
        if(waypointItemizedMarkers!=null)
        {
            waypointItemizedMarkers.setEnabled(visibility);
            if(!getRoutes().isEmpty())
            {
                for(GpxRoute route:getRoutes())
                {
                    route.setOnWaypointsZoomVisible(visibility);
                }
            }

            mapInstance.getMapView().map().updateMap();
        }
    }

    /**
     * Switches the title of every waypoint and redraws only when there is at least one waypoint.
     */
    public void setWaypointTitlesVisibility(boolean visibility)
    {
        if((getWaypoints()!=null)&&(!getWaypoints().isEmpty()))
        {
            for(GpxWaypoint waypoint:getWaypoints())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                waypoint.showTitle(visibility);
            }
            mapInstance.getMapView().map().updateMap();
        }
    }

    /**
     * Passes the flag on to every track and route, then redraws once for all of them.
     */
    public void setTracksVisibility(boolean visibility)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                track.setTracksVisibility(visibility);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setTracksVisibility(visibility);
            }
        }


        mapInstance.getMapView().map().updateMap();
    }

    /**
     * The whole loop runs on the GpxManager single-thread executor, so it runs in submission order
     * with the other tasks queued here, and the final redraw is called from that thread.
     */
    public void setTracksState(boolean state)
    {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
            if ((getTracks() != null) && (!getTracks().isEmpty())) {
                for (GpxTrack track : getTracks()) {
                    if (MapInstance.DESTROYED) {
                        break;
                    }

                    track.setStateAndSave(state);
                }

            }

            if ((getRoutes() != null) && (!getRoutes().isEmpty())) {
                for (GpxRoute route : getRoutes()) {
                    if (MapInstance.DESTROYED) {
                        break;
                    }
                    route.setStateAndSave(state);
                }
            }
            mapInstance.getMapView().map().updateMap();
        });
    }

    /**
     * Queues the change for one track on the same single-thread executor, so it keeps its order
     * relative to whole-file changes.
     */
    public void setTracksState(GpxTrack track,boolean state)
    {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> track.setStateAndSave(state));
    }

    /**
     * Same as the track version, but for one route.
     */
    public void setRouteState(GpxRoute track,boolean state)
    {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> track.setStateAndSave(state));
    }

    /**
     * Waypoints and track POIs are switched in one queued task, with a redraw after each non-empty
     * group.
     */
    public void setWaypointsState(boolean state)
    {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
            if((getWaypoints()!=null)&&(!getWaypoints().isEmpty()))
            {
                for(GpxWaypoint waypoint:getWaypoints())
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }

                    waypoint.setState(state);
                }
                mapInstance.getMapView().map().updateMap();
            }

            if((getTrackPOIs()!=null)&&(!getTrackPOIs().isEmpty()))
            {
                for(GpxTrackPOI poi:getTrackPOIs())
                {
                    if(MapInstance.DESTROYED) {
                        break;
                    }

                    poi.setState(state);
                }
                mapInstance.getMapView().map().updateMap();
            }
        });
    }

    /**
     * Unlike the width and transparency setters below, this one redraws the map itself after
     * updating every track and route.
     */
    public void setTracksArrowVisibility(boolean visibility)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                track.setArrowsState(visibility);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setArrowsState(visibility);
            }
        }

        mapInstance.getMapView().map().updateMap();
    }

    /**
     * Applies the width to every track and route but does not call updateMap itself.
     */
    public void setTracksWidth(float width)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setTrackWidth(width);
            }
        }
        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setTrackWidth(width);
            }
        }
    }

    /**
     * Applies the transparency to every track and route; like setTracksWidth it does not redraw
     * the map.
     */
    public void setTracksTransparency(float transparency)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setTrackTransparency(transparency);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setTrackTransparency(transparency);
            }
        }
    }

    /**
     * Each track and route recalculates its own arrow width; no value is passed in and no redraw
     * is done here.
     */
    public void setArrowsWidth()
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                track.setArrowWidth();
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route: getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                route.setArrowWidth();
            }
        }
    }

    /**
     * Waypoint sizes change at once on the calling thread, while route waypoint sizing is queued
     * on the single-thread executor and finishes later.
     */
    public void applyWaypointSize(float size)
    {
        if((getWaypoints()!=null)&&(!getWaypoints().isEmpty()))
        {
            for(GpxWaypoint waypoint:getWaypoints())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }

                waypoint.setWaypointSize(size);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
                for (GpxRoute route : getRoutes()) {
                    if (MapInstance.DESTROYED) {
                        break;
                    }
                    route.setWaypointSize();
                }
            });
        }


    }

    /**
     * Only filled in by loadGPX, so it reads 0 for a file that has not been shown yet.
     */
    public double getTotalDistance(){return totalGpxDistance;}

    /**
     * Passes the colour to each track and route, which decide for themselves whether it applies.
     */
    public void setDefaultTrackColorOnNoColorFile(String color)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setDefaultTrackColorOnNoColorFile(color);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route:getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setDefaultTrackColorOnNoColorFile(color);
            }
        }
    }
    /**
     * Same delegation as setDefaultTrackColorOnNoColorFile, but calls each item's
     * setDefaultTrackColorOnAllNonUserSpecified.
     */
    public void setDefaultTrackColorOnAllNonUserSpecified(String color)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setDefaultTrackColorOnAllNonUserSpecified(color);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route:getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setDefaultTrackColorOnAllNonUserSpecified(color);
            }
        }
    }
    /**
     * Same delegation, calling each item's setDefaultTrackColorOnAllUserSpecified.
     */
    public void setDefaultTrackColorOnAllUserSpecified(String color)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setDefaultTrackColorOnAllUserSpecified(color);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route:getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setDefaultTrackColorOnAllUserSpecified(color);
            }
        }
    }

    /**
     * Same delegation, calling each item's setDefaultTrackColorOnAll.
     */
    public void setDefaultTrackColorOnAll(String color)
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.setDefaultTrackColorOnAll(color);
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route:getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.setDefaultTrackColorOnAll(color);
            }
        }
    }

    /**
     * Moves every track and route to the top first, then removes and adds the marker layer again
     * so it sits at the end of the map's layer list, after the paths that were just moved.
     */
    public void moveTracksToTop()
    {
        if((getTracks() !=null)&&(!getTracks().isEmpty()))
        {
            for(GpxTrack track: getTracks())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                track.moveToTop();
            }
        }

        if((getRoutes() !=null)&&(!getRoutes().isEmpty()))
        {
            for(GpxRoute route:getRoutes())
            {
                if(MapInstance.DESTROYED) {
                    break;
                }
                route.moveToTop();
            }
        }

        if(waypointItemizedMarkers!=null)
        {
            mapInstance.getMapView().map().layers().remove(waypointItemizedMarkers);
            mapInstance.getMapView().map().layers().add(waypointItemizedMarkers);
        }
    }

    public void setReverted(boolean state)
    {
        // The in-memory entity is updated at once, and the database row on the write executor.
        dbEntity.setReverted(state);
        mapInstance.getDatabase().databaseWriteExecutor.execute(() ->
                mapInstance.getDatabase().daoEntityLoadedGPX().setReverted(getFilePath(),state));
    }

}
