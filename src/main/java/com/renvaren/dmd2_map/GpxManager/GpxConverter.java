/*
 * Turns a parsed GPX document into the app's GpxFile, pairing each track, route and waypoint with
 * a database row stored under the loaded file's path. convertGpxFile reads the existing rows for
 * that path once, rewrites long routes as tracks, reverses order when the loaded entry is flagged
 * as reverted, then hands the lists to getTracks, getRoutes and getWaypoints. Each of those looks
 * for the row whose id matches the item's position, or a derived id for split segments, and
 * inserts a new row with defaults when none exists. The parsed Gpx lists are changed in place:
 * routes are removed, lists reversed and sorted.
 */
package com.renvaren.dmd2_map.GpxManager;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.RoomDB.EntityGpxRoute;
import com.renvaren.dmd2_map.RoomDB.EntityGpxTrack;
import com.renvaren.dmd2_map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2_map.RoomDB.EntityLoadedGPX;
import com.renvaren.gpxparser.domain.Gpx;
import com.renvaren.gpxparser.domain.Route;
import com.renvaren.gpxparser.domain.RoutePoint;
import com.renvaren.gpxparser.domain.Track;
import com.renvaren.gpxparser.domain.TrackPoint;
import com.renvaren.gpxparser.domain.TrackSegment;
import com.renvaren.gpxparser.domain.WayPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.oscim.core.GeoPoint;

public class GpxConverter {

    /**
     * The steps run in a set order. The long-route conversion runs before reversal, so converted
     * routes are reversed as tracks. Both run before getTracks and getRoutes, which assign ids
     * from list positions. The new GpxFile is created first so each GpxTrack and GpxRoute can be
     * given it, and it receives its contents only at the end through setTracks.
     */
    public static GpxFile convertGpxFile(MapInstance mapInstance, EntityLoadedGPX entityLoadedGPX, Gpx gpxFile, GpxFile.gpxType gpxType){

        // The database rows for this path are read once here. Rows inserted later by the helpers
        // are not added to these lists, so lookups only see rows that existed before this call.
        List<EntityGpxTrack> tracksFromDb = mapInstance.getDatabase().daoEntityGpxTracks().getAllForPath(entityLoadedGPX.getPath());
        List<EntityGpxRoute> routesFromDb = mapInstance.getDatabase().daoEntityRoutes().getAllForPath(entityLoadedGPX.getPath());
        List<EntityGpxWaypoint> waypointsFromDb = mapInstance.getDatabase().daoEntityGpxWaypoints().getAllForPath(entityLoadedGPX.getPath());

        // Routes with more than 250 points are converted into tracks
        if (!gpxFile.getRoutes().isEmpty()){
            List<Route> routeToRemove = new ArrayList<>();
            for(Route route : gpxFile.getRoutes()){
                if (route.getRoutePoints()!=null){
                    if (!route.getRoutePoints().isEmpty()){
                        if (route.getRoutePoints().size()>250){
                            List<TrackPoint> trackPoints = new ArrayList<>();
                            for (RoutePoint routePoint : route.getRoutePoints()){
                                // Only latitude and longitude are copied into each track point;
                                // any other data on the route point is dropped.
                                trackPoints.add(new TrackPoint((TrackPoint.Builder) new TrackPoint.Builder().setLatitude(routePoint.getLatitude()).setLongitude(routePoint.getLongitude())));
                            }
                            TrackSegment trackSegment = new TrackSegment(new TrackSegment.Builder().setTrackPoints(trackPoints));
                            List<TrackSegment> trackSegments = new ArrayList<>();
                            trackSegments.add(trackSegment);
                            // The new track goes to the end of the track list with the route's
                            // comment, description and name, and no track number is set on it
                            // here.
                            gpxFile.getTracks().add(new Track(new Track.Builder().setTrackCmt(route.getRouteCmt()).setTrackDesc(route.getRouteDesc()).setTrackName(route.getRouteName()).setTrackSegments(trackSegments)));
                            routeToRemove.add(route);
                        }
                    }
                }
            }
            // Removal happens after the loop because removing from the list while a for-each loop
            // walks it could throw ConcurrentModificationException.
            if (!routeToRemove.isEmpty()){
                gpxFile.getRoutes().removeAll(routeToRemove);
            }
        }

        // Reversal works at every level: the order of tracks, the order of segments inside each
        // track and the order of points inside each segment, so the whole path runs from its last
        // point to its first. For tracks A[s1[p1,p2]] and B[s2], the result is B[s2],
        // A[s1[p2,p1]].
        if (entityLoadedGPX.getReverted()){
            if (gpxFile.getTracks()!=null){
                if (!gpxFile.getTracks().isEmpty()){
                    Collections.reverse(gpxFile.getTracks());
                    for (Track track : gpxFile.getTracks()){
                        if (track.getTrackSegments()!=null){
                            if (!track.getTrackSegments().isEmpty()){
                                Collections.reverse(track.getTrackSegments());
                                for (TrackSegment trackSegment : track.getTrackSegments()){
                                    if (trackSegment.getTrackPoints()!=null){
                                        if (!trackSegment.getTrackPoints().isEmpty()){
                                            Collections.reverse(trackSegment.getTrackPoints());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Routes are reversed the same way: first the route list, then the points of each route.
        if (entityLoadedGPX.getReverted()){
            if (gpxFile.getRoutes()!=null){
                if (!gpxFile.getRoutes().isEmpty()){
                    Collections.reverse(gpxFile.getRoutes());
                    for (Route route : gpxFile.getRoutes()){
                        if (route.getRoutePoints()!=null){
                            if (!route.getRoutePoints().isEmpty()){
                                Collections.reverse(route.getRoutePoints());
                            }
                        }
                    }
                }
            }
        }

        GpxFile usableGPX = new GpxFile(mapInstance,entityLoadedGPX,gpxType);

        // The waypoint rows are passed to every track as well as to getWaypoints.
        Collection<GpxTrack> gpxTracks = getTracks(usableGPX,mapInstance, tracksFromDb, entityLoadedGPX.getPath(), gpxFile.getTracks(),waypointsFromDb);
        Collection<GpxRoute> gpxRoutes = getRoutes(usableGPX,mapInstance, routesFromDb, entityLoadedGPX.getPath(), gpxFile.getRoutes());
        List<GpxWaypoint> gpxWaypoints = getWaypoints(mapInstance, waypointsFromDb, entityLoadedGPX.getPath(), gpxFile.getWayPoints(),gpxType);

        // setTracks receives tracks, routes and waypoints together in one call.
        usableGPX.setTracks(gpxTracks,gpxRoutes,gpxWaypoints);

        return usableGPX;
    }

    /**
     * Returns one GpxTrack per track, or one per segment when a multi-segment track is split. A
     * null or empty list gives an empty result. The list is sorted in place first, and every id,
     * row key and default title below uses a track's position in that sorted list.
     */
    private static Collection<GpxTrack> getTracks(GpxFile gpxFile, MapInstance mapInstance, List<EntityGpxTrack> trackFromDb, String Path, List<Track> gpxTracks, List<EntityGpxWaypoint> waypointsFromDb){
        Collection<GpxTrack> outputTracks = new ArrayList<>();

        if (gpxTracks!=null){
            if (!gpxTracks.isEmpty()){
                // Both flags start true and fall to false as soon as one track lacks a name (null
                // or empty) or a number, so they end up saying whether every track has one. The
                // loop stops early once both are false.
                boolean haveName = true;
                boolean haveNumber = true;
                for (Track track : gpxTracks){
                    if (track.getTrackName()==null){
                        haveName = false;
                    }else{
                        if (track.getTrackName().isEmpty()){
                            haveName=false;
                        }
                    }
                    if (track.getTrackNumber()==null){
                        haveNumber=false;
                    }
                    if (!haveName && !haveNumber) break;
                }
                // Sorting by number takes precedence. Names are used only when some track lacks a
                // number but every track has a non-empty name; with neither, the parsed order is
                // kept.
                if (haveNumber){
                    gpxTracks.sort(Comparator.comparing(Track::getTrackNumber));
                }else{
                    if (haveName){
                        gpxTracks.sort(Comparator.comparing(Track::getTrackName));
                    }
                }
                boolean htmlRendering = false;
                // With more than 200 tracks, multi-segment tracks are not split, and existing rows
                // are matched by their position in the row list rather than by id.
                if (gpxTracks.size()>200) htmlRendering = true;
                for (Track track : gpxTracks){
                    // A track with an empty segment list produces neither a GpxTrack nor a
                    // database row.
                    if (!track.getTrackSegments().isEmpty()){
                        // The split applies only when there is more than one segment and
                        // htmlRendering is off; otherwise the whole track stays one GpxTrack in
                        // the else branch.
                        if(track.getTrackSegments().size()>1 && !htmlRendering){
                            // Each segment becomes its own track, with an id built from "99990" + track index + segment index
                            for (TrackSegment trackSegment :  track.getTrackSegments()){
                                EntityGpxTrack entityGpxTrack = null;
                                // The two indices are joined as digits, so track 2, segment 3
                                // gives 9999023. The result fits an int only while the two indices
                                // together have at most four digits. Track 12, segment 345 gives
                                // 9999012345, which is parsed as a long and narrowed to an int.
                                int id = (int) Long.parseLong("99990"+gpxTracks.indexOf(track)+ track.getTrackSegments().indexOf(trackSegment));
                                if (trackFromDb!=null){
                                    if (!trackFromDb.isEmpty()){
                                        for(EntityGpxTrack trackEntity : trackFromDb){
                                            if (trackEntity.getId() == id){
                                                entityGpxTrack = trackEntity;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (entityGpxTrack==null){
                                    // A new row's key joins the path, track index and segment
                                    // index with underscores, for example path_2_3. The row is
                                    // inserted right away so that later loads find it by its
                                    // numeric id.
                                    entityGpxTrack = new EntityGpxTrack(Path+"_"+gpxTracks.indexOf(track)+"_"+track.getTrackSegments().indexOf(trackSegment));
                                    entityGpxTrack.setPath(Path);
                                    entityGpxTrack.setId(id);
                                    entityGpxTrack.setShow(true);
                                    if (track.getTrackName()!=null){
                                        if (!track.getTrackName().isEmpty()){
                                            // Segment titles begin with " - " and end with the
                                            // segment index, for example " - Ridge (Seg #1)".
                                            // Without a usable name, the track index takes the
                                            // name's place.
                                            entityGpxTrack.setTitle(" - "+track.getTrackName()+" (Seg #"+track.getTrackSegments().indexOf(trackSegment)+")");
                                        }else{
                                            entityGpxTrack.setTitle(" - Track "+gpxTracks.indexOf(track)+" (Seg #"+track.getTrackSegments().indexOf(trackSegment)+")");
                                        }
                                    }else{
                                        entityGpxTrack.setTitle(" - Track "+gpxTracks.indexOf(track)+" (Seg #"+track.getTrackSegments().indexOf(trackSegment)+")");
                                    }
                                    // The description prefers the track description, then the
                                    // comment when the description is null or empty, and otherwise
                                    // falls back to an empty string.
                                    if (track.getTrackDesc()!=null){
                                        if (!track.getTrackDesc().isEmpty()){
                                            entityGpxTrack.setDescription(track.getTrackDesc());
                                        }else{
                                            if (track.getTrackCmt()!=null){
                                                if (!track.getTrackCmt().isEmpty()){
                                                    entityGpxTrack.setDescription(track.getTrackCmt());
                                                }else{
                                                    entityGpxTrack.setDescription("");
                                                }
                                            }else {
                                                entityGpxTrack.setDescription("");
                                            }
                                        }
                                    }else{
                                        if (track.getTrackCmt()!=null){
                                            if (!track.getTrackCmt().isEmpty()){
                                                entityGpxTrack.setDescription(track.getTrackCmt());
                                            }else{
                                                entityGpxTrack.setDescription("");
                                            }
                                        }else {
                                            entityGpxTrack.setDescription("");
                                        }
                                    }
                                    // Segment rows store the parsed track colour, while
                                    // whole-track rows below store "notset".
                                    entityGpxTrack.setColor(track.getTrackColor());
                                    mapInstance.getDatabase().daoEntityGpxTracks().insert(entityGpxTrack);
                                }
                                List<TrackSegment> singleTrackSegment = new ArrayList<>();
                                singleTrackSegment.add(trackSegment);
                                // Each segment is wrapped as a GpxTrack holding a one-element
                                // segment list and coloured from the row, so a colour saved in an
                                // existing row wins over the parsed one.
                                GpxTrack usableTrack = new GpxTrack(gpxFile,mapInstance,entityGpxTrack,entityGpxTrack.getColor(),singleTrackSegment,htmlRendering,waypointsFromDb);
                                outputTracks.add(usableTrack);
                            }
                        }else {
                            EntityGpxTrack entityGpxTrack = null;
                            if (trackFromDb!=null){
                                if (!trackFromDb.isEmpty()){
                                    for(EntityGpxTrack trackEntity : trackFromDb){
                                        // Without htmlRendering, a row matches when its id equals
                                        // the track's index.
                                        if (!htmlRendering){
                                            if (trackEntity.getId() == gpxTracks.indexOf(track)){
                                                entityGpxTrack = trackEntity;
                                                break;
                                            }
                                        }else{
                                            // With htmlRendering, the row at the same position in
                                            // the row list is taken when it exists. With three
                                            // rows, index 2 picks the third row, while index 3
                                            // finds none and a new row is created. The loop makes
                                            // the same pick once for every row.
                                            if (trackFromDb.size()-1>=gpxTracks.indexOf(track)){
                                                entityGpxTrack = trackFromDb.get(gpxTracks.indexOf(track));
                                            }
                                        }
                                    }
                                }
                            }
                            if (entityGpxTrack==null){
                                entityGpxTrack = new EntityGpxTrack(Path+"_"+gpxTracks.indexOf(track));
                                entityGpxTrack.setPath(Path);
                                // Whole-track ids are the plain index (0, 1, 2 and so on), unlike
                                // the 99990-prefixed segment ids.
                                entityGpxTrack.setId(gpxTracks.indexOf(track));
                                entityGpxTrack.setShow(true);
                                if (track.getTrackName()!=null){
                                    if (!track.getTrackName().isEmpty()){
                                        // The replacement of two spaces with one runs once over
                                        // non-overlapping pairs, so four spaces become two, not
                                        // one.
                                        entityGpxTrack.setTitle(track.getTrackName().replace("  ", " "));
                                    }else{
                                        entityGpxTrack.setTitle("Track "+gpxTracks.indexOf(track));
                                    }
                                }else{
                                    entityGpxTrack.setTitle("Track "+gpxTracks.indexOf(track));
                                }
                                if (track.getTrackDesc()!=null){
                                    if (!track.getTrackDesc().isEmpty()){
                                        entityGpxTrack.setDescription(track.getTrackDesc());
                                    }else{
                                        if (track.getTrackCmt()!=null){
                                            if (!track.getTrackCmt().isEmpty()){
                                                entityGpxTrack.setDescription(track.getTrackCmt().replace("  ", " "));
                                            }else{
                                                entityGpxTrack.setDescription("");
                                            }
                                        }else {
                                            entityGpxTrack.setDescription("");
                                        }
                                    }
                                }else{
                                    if (track.getTrackCmt()!=null){
                                        if (!track.getTrackCmt().isEmpty()){
                                            entityGpxTrack.setDescription(track.getTrackCmt().replace("  ", " "));
                                        }else{
                                            entityGpxTrack.setDescription("");
                                        }
                                    }else {
                                        entityGpxTrack.setDescription("");
                                    }
                                }
                                entityGpxTrack.setColor("notset");
                                mapInstance.getDatabase().daoEntityGpxTracks().insert(entityGpxTrack);
                            }
                            // Here the GpxTrack is coloured from the parsed track, not from the
                            // row, and it receives all of the track's segments.
                            GpxTrack usableTrack = new GpxTrack(gpxFile,mapInstance,entityGpxTrack,track.getTrackColor(),track.getTrackSegments(),htmlRendering,waypointsFromDb);
                            outputTracks.add(usableTrack);
                        }
                    }
                }
            }
        }
        return outputTracks;
    }

    /**
     * Builds one GpxRoute for each route with at least one point. It uses the same sort rules as
     * getTracks and matches rows whose id equals the route's index in the sorted list. Unlike
     * tracks, routes have no size-based mode and are never split.
     */
    public static Collection<GpxRoute> getRoutes(GpxFile gpxFile, MapInstance mapInstance, List<EntityGpxRoute> routeFromDb, String Path, List<Route> gpxRoutes){
        Collection<GpxRoute> outputRoutes = new ArrayList<>();
        if (gpxRoutes!=null){
            if (!gpxRoutes.isEmpty()){
                boolean haveName = true;
                boolean haveNumber = true;
                for (Route route : gpxRoutes){
                    if (route.getRouteName()==null){
                        haveName = false;
                    }else{
                        if (route.getRouteName().isEmpty()){
                            haveName=false;
                        }
                    }
                    if (route.getRouteNumber()==null){
                        haveNumber=false;
                    }
                    if (!haveName && !haveNumber) break;
                }
                if (haveNumber){
                    gpxRoutes.sort(Comparator.comparing(Route::getRouteNumber));
                }else{
                    if (haveName){
                        gpxRoutes.sort(Comparator.comparing(Route::getRouteName));
                    }
                }
                for (Route route : gpxRoutes){
                    // A route with no points produces neither a GpxRoute nor a row.
                    if (!route.getRoutePoints().isEmpty()){
                        EntityGpxRoute entityGpxRoute = null;
                        if (routeFromDb!=null){
                            if (!routeFromDb.isEmpty()){
                                for(EntityGpxRoute routeEntity : routeFromDb){
                                    if (routeEntity.getId() == gpxRoutes.indexOf(route)){
                                        entityGpxRoute = routeEntity;
                                        break;
                                    }
                                }
                            }
                        }
                        if (entityGpxRoute == null){
                            // The routing profile name gets ".brf" appended, so a profile "bike"
                            // becomes "bike.brf". A null or empty profile gives
                            // "road-fast-all.brf".
                            String profile;
                            if (route.getRouteProfile()!=null){
                                if (!route.getRouteProfile().isEmpty()){
                                    profile = route.getRouteProfile()+".brf";
                                }else{
                                    profile = "road-fast-all.brf";
                                }
                            }else{
                                profile = "road-fast-all.brf";
                            }
                            entityGpxRoute = new EntityGpxRoute(Path+"_"+gpxRoutes.indexOf(route));
                            entityGpxRoute.setPath(Path);
                            entityGpxRoute.setId(gpxRoutes.indexOf(route));
                            entityGpxRoute.setShow(true);
                            entityGpxRoute.setProfile(profile);
                            if (route.getRouteName()!=null){
                                if (!route.getRouteName().isEmpty()){
                                    entityGpxRoute.setTitle(route.getRouteName().replace("  ", " "));
                                }else{
                                    entityGpxRoute.setTitle("Route "+gpxRoutes.indexOf(route));
                                }
                            }else{
                                entityGpxRoute.setTitle("Route "+gpxRoutes.indexOf(route));
                            }
                            if (route.getRouteDesc()!=null){
                                if (!route.getRouteDesc().isEmpty()){
                                    entityGpxRoute.setDescription(route.getRouteDesc());
                                }else{
                                    if (route.getRouteCmt()!=null){
                                        if (!route.getRouteCmt().isEmpty()){
                                            entityGpxRoute.setDescription(route.getRouteCmt().replace("  ", " "));
                                        }else{
                                            entityGpxRoute.setDescription("");
                                        }
                                    }else {
                                        entityGpxRoute.setDescription("");
                                    }
                                }
                            }else{
                                if (route.getRouteCmt()!=null){
                                    if (!route.getRouteCmt().isEmpty()){
                                        entityGpxRoute.setDescription(route.getRouteCmt().replace("  ", " "));
                                    }else{
                                        entityGpxRoute.setDescription("");
                                    }
                                }else {
                                    entityGpxRoute.setDescription("");
                                }
                            }
                            // The row stores "notset" as its colour, while the GpxRoute built
                            // below is always given "Blue".
                            entityGpxRoute.setColor("notset");
                            mapInstance.getDatabase().daoEntityRoutes().insert(entityGpxRoute);
                        }
                        GpxRoute usableRoute = new GpxRoute(gpxFile,mapInstance,entityGpxRoute,"Blue",route.getRoutePoints());
                        outputRoutes.add(usableRoute);
                    }
                }
            }
        }
        return outputRoutes;
    }

    /**
     * Builds one GpxWaypoint per parsed waypoint, in parsed order, with no sorting and no
     * skipping.
     */
    public static List<GpxWaypoint> getWaypoints(MapInstance mapInstance, List<EntityGpxWaypoint> entityGpxWaypoints, String Path, List<WayPoint> gpxWayPoints, GpxFile.gpxType gpxType){


        List<GpxWaypoint> outputWays = new ArrayList<>();

        for (WayPoint wayPoint : gpxWayPoints){
            EntityGpxWaypoint entityGpxWaypoint = null;
            if (entityGpxWaypoints!=null) {
                if (!entityGpxWaypoints.isEmpty()) {
                    // This loop has no break, so when several rows share the waypoint's index, the
                    // last one wins.
                    for (EntityGpxWaypoint waypoint : entityGpxWaypoints) {
                        if (waypoint.getId() == gpxWayPoints.indexOf(wayPoint)) {
                            entityGpxWaypoint = waypoint;
                        }
                    }
                }
            }

            if (entityGpxWaypoint==null){
                entityGpxWaypoint = new EntityGpxWaypoint(Path+"_"+gpxWayPoints.indexOf(wayPoint));
                entityGpxWaypoint.setPath(Path);
                // The id is the waypoint's position in the parsed list, and the new row is
                // inserted at once.
                entityGpxWaypoint.setId(gpxWayPoints.indexOf(wayPoint));
                entityGpxWaypoint.setShow(true);
                if (wayPoint.getName()!=null){
                    if (!wayPoint.getName().isEmpty()){
                        entityGpxWaypoint.setTitle(wayPoint.getName());
                    }else{
                        entityGpxWaypoint.setTitle("Waypoint "+gpxWayPoints.indexOf(wayPoint));
                    }
                }else{
                    entityGpxWaypoint.setTitle("Waypoint "+gpxWayPoints.indexOf(wayPoint));
                }

                if (wayPoint.getDesc()!=null){
                    if (!wayPoint.getDesc().isEmpty()){
                        entityGpxWaypoint.setDescription(wayPoint.getDesc().replace("  ", " "));
                    }else{
                        entityGpxWaypoint.setDescription("");
                    }
                }else{
                    entityGpxWaypoint.setDescription("");
                }

                // A null or empty symbol is stored in the row as "Default".
                String icon = wayPoint.getSym();
                if (icon==null) icon = "Default";
                if (icon.isEmpty()) icon = "Default";
                entityGpxWaypoint.setIcon(icon);
                mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
            }

            // The GpxWaypoint takes its name, symbol and description straight from the parsed
            // waypoint rather than from the row's title and icon.
            outputWays.add(new GpxWaypoint(mapInstance,entityGpxWaypoint,wayPoint.getName(),wayPoint.getSym(),wayPoint.getDesc(),false,"","",
                    new GeoPoint(wayPoint.getLatitude(),wayPoint.getLongitude()),gpxType));
        }
        return outputWays;
    }
}
