/*
 * Turns a parsed Gpx document into a GpxFile made of GpxTrack, GpxRoute and GpxWaypoint objects,
 * pairing each element with a database entity stored under the file's path. convertGpxFile first
 * rewrites the parsed Gpx in place: it moves routes with unsuitable point counts into the track
 * list, then reverses track, segment, point and route order when the file is flagged as reverted.
 * The three generate methods then look up a stored entity by a per-file id, building and inserting
 * a new one when none matches. The generating loops return what they have built so far once the
 * map instance reports that its GPX manager is not initiated.
 */
package com.renvaren.dmd2launcher.Map.GpxManager;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Route;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.RoutePoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Track;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxRoute;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxTrack;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLoadedGPX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.oscim.core.GeoPoint;

public class GpxConverter {

    /**
     * Order matters here: the stored entity lists are loaded once and shared by the generators,
     * and route conversion runs before reversal so converted routes are reversed along with the
     * other tracks. gpxFileReady is called only after all three lists are filled, and only then is
     * the file handed to the GPX manager.
     */
    public static void convertGpxFile(MapInstance mapInstance, EntityLoadedGPX entityLoadedGPX, Gpx gpx, GpxFile.gpxType type, boolean zoomToBounding) {

        // Entities already stored for this path; the waypoint entity list goes to track and route
        // generation as well as to waypoint generation.
        List<EntityGpxTrack> entityGpxTrackForFile = mapInstance.getDatabase().daoEntityGpxTracks().getAllForPath(entityLoadedGPX.getPath());
        List<EntityGpxRoute> entityGpxRouteForFile = mapInstance.getDatabase().daoEntityRoutes().getAllForPath(entityLoadedGPX.getPath());
        List<EntityGpxWaypoint> entityGpxWaypointForFile = mapInstance.getDatabase().daoEntityGpxWaypoints().getAllForPath(entityLoadedGPX.getPath());

        //Routes with more than 200 or fewer than 2 points become tracks
        if (!gpx.getRoutes().isEmpty()) {
            // Matched routes are removed in one removeAll after the loop, not while the for-each
            // is still iterating over the same list.
            List<Route> routesToRemove = new ArrayList<>();
            for (Route currentRoute : gpx.getRoutes()) {
                // When the manager is not ready the loop stops, so any routes not yet checked stay
                // routes.
                if (mapInstance != null && mapInstance.isGpxManagerInitiated() && mapInstance.VTMMapView != null) {
                    if (currentRoute.getRoutePoints() != null && !currentRoute.getRoutePoints().isEmpty()) {
                        // The list is known to be non-empty here, so only single-point routes and
                        // routes of 201 or more points are converted; a 150-point route stays a
                        // route, while a 250-point route becomes a track.
                        if (currentRoute.getRoutePoints().size() > 200 || currentRoute.getRoutePoints().size() < 2) {
                            List<TrackPoint> points = new ArrayList<>();
                            for (RoutePoint currentRoutePoint : currentRoute.getRoutePoints()) {
                                // Only latitude and longitude are copied; no other route point
                                // values reach the new track points.
                                points.add(new TrackPoint(new TrackPoint.Builder().setLatitude(currentRoutePoint.getLatitude()).setLongitude(currentRoutePoint.getLongitude())));
                            }
                            // The whole route becomes the single segment of a new track that keeps
                            // the route's comment, description, name and any extensions.
                            TrackSegment trackSegment = new TrackSegment(new TrackSegment.Builder().setTrackPoints(points));
                            List<TrackSegment> trackSegments = new ArrayList<>();
                            trackSegments.add(trackSegment);
                            Track.Builder trBuilder = new Track.Builder()
                                    .setTrackCmt(currentRoute.getRouteCmt())
                                    .setTrackDesc(currentRoute.getRouteDesc())
                                    .setTrackName(currentRoute.getRouteName())
                                    .setTrackSegments(trackSegments);

                            if (currentRoute.getExtensions() != null) {
                                trBuilder.setExtensions(currentRoute.getExtensions());
                            }

                            Track newTrack = new Track(trBuilder);
                            // Appended after the existing tracks, so it gets the highest track
                            // index unless the sort in generateTracks moves it.
                            gpx.getTracks().add(newTrack);
                            routesToRemove.add(currentRoute);
                        }
                    }
                } else {
                    break;
                }
            }
            gpx.getRoutes().removeAll(routesToRemove);
        }

        // For a reverted file the track list, each track's segment list and each segment's point
        // list are all reversed in place, so the last point of the last track comes first.
        if (entityLoadedGPX.getReverted() && gpx.getTracks() != null && !gpx.getTracks().isEmpty()) {
            Collections.reverse(gpx.getTracks());

            for(Track currentTrack: gpx.getTracks()) {
                if (currentTrack.getTrackSegments() != null && !currentTrack.getTrackSegments().isEmpty()) {
                    Collections.reverse(currentTrack.getTrackSegments());
                    for(TrackSegment currentSegment: currentTrack.getTrackSegments()) {
                        if (currentSegment.getTrackPoints() != null && !currentSegment.getTrackPoints().isEmpty()) {
                            Collections.reverse(currentSegment.getTrackPoints());
                        }
                    }
                }
            }
        }

        // Routes that remain after conversion get the same treatment: the route list and each
        // route's points are reversed.
        if (entityLoadedGPX.getReverted() && gpx.getRoutes() != null && !gpx.getRoutes().isEmpty()) {
            Collections.reverse(gpx.getRoutes());

            for(Route currentRoute: gpx.getRoutes()) {
                if (currentRoute.getRoutePoints() != null && !currentRoute.getRoutePoints().isEmpty()) {
                    Collections.reverse(currentRoute.getRoutePoints());
                }
            }
        }

        GpxFile gpxFile = new GpxFile(mapInstance, entityLoadedGPX, type);
        if (zoomToBounding) {
            gpxFile.zoomToBoundWhenDone();
        }
        // Each generator gets the parsed elements together with the stored entities, and its
        // result is appended to the GpxFile's own list.
        gpxFile.getTracks().addAll(generateTracks(gpxFile, mapInstance, entityGpxTrackForFile, entityLoadedGPX.getPath(), gpx.getTracks(), entityGpxWaypointForFile));
        gpxFile.getRoutes().addAll(generateRoutes(gpxFile, mapInstance, entityGpxRouteForFile, entityLoadedGPX.getPath(), gpx.getRoutes(), entityGpxWaypointForFile));
        gpxFile.getWaypoints().addAll(generateWaypoints(mapInstance, entityGpxWaypointForFile, entityLoadedGPX.getPath(), gpx.getWayPoints(), type));
        gpxFile.gpxFileReady();

        mapInstance.getGpxManager().addGeneratedGpx(gpxFile);
    }

    /**
     * Builds one GpxTrack for each single-segment track and one for each segment of a
     * multi-segment track, in the order of the sorted list. currentTrackIndex counts every track
     * reached while the manager is initiated, including tracks with no segments, so an id stays
     * tied to a track's position in the list.
     */
    private static List<GpxTrack> generateTracks(GpxFile gpxFile, MapInstance mapInstance, List<EntityGpxTrack> entityGpxTrackForFile, String gpxPath, List<Track> tracks, List<EntityGpxWaypoint> entityGpxWaypointForFile) {
        List<GpxTrack> resultGpxTrackList = new ArrayList<>();

        if (tracks != null && !tracks.isEmpty()) {
            // Both flags start true and are cleared by the first track that lacks a name or a
            // number; the scan stops once both are cleared.
            boolean hasName = true;
            boolean hasNumber = true;

            for(Track currentTrack: tracks) {
                if (currentTrack.getTrackName() == null || currentTrack.getTrackName().isEmpty()) {
                    hasName = false;
                }
                if (currentTrack.getTrackNumber() == null) {
                    hasNumber = false;
                }

                if (!hasName && !hasNumber) {
                    break;
                }
            }

            // Number wins over name. The number comparator never meets a null, because hasNumber
            // can stay true only if the scan checked every track without finding one. This sort
            // runs after the reversal in convertGpxFile, so for numbered or fully named tracks it
            // replaces the reversed track order, while the points inside each track stay reversed.
            if (hasNumber) {
                tracks.sort(Comparator.comparing(Track::getTrackNumber));
            } else if (hasName) {
                tracks.sort(Comparator.comparing(Track::getTrackName));
            }

            int currentTrackIndex = 0;
            for(Track currentTrack: tracks) {
                if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                    // A track with no segments adds nothing but still advances currentTrackIndex
                    // further down.
                    if (!currentTrack.getTrackSegments().isEmpty()) {
                        if (currentTrack.getTrackSegments().size() > 1){

                            //Create a track for each segment
                            int segmentCount = 0;
                            for(TrackSegment currentSegment: currentTrack.getTrackSegments()) {
                                // The id is the text 9990 followed by the track index and the
                                // segment index, parsed as a number: track 2, segment 1 gives
                                // "999021", which becomes 999021.
                                int trackId = Integer.parseInt("999"+"0"+currentTrackIndex+segmentCount);
                                //Search track
                                EntityGpxTrack entityGpxTrack = null;
                                // A stored entity with this id is reused; otherwise a new one is
                                // built and inserted.
                                if (entityGpxTrackForFile != null && !entityGpxTrackForFile.isEmpty()) {
                                    for (EntityGpxTrack currentTrackInDb : entityGpxTrackForFile) {
                                        if (currentTrackInDb.getId() == trackId) {
                                            entityGpxTrack = currentTrackInDb;
                                            break;
                                        }
                                    }
                                }

                                if (entityGpxTrack == null) {
                                    entityGpxTrack = new EntityGpxTrack(gpxPath+"_"+currentTrackIndex+"_"+segmentCount);
                                    entityGpxTrack.setPath(gpxPath);
                                    entityGpxTrack.setId(trackId);
                                    // New segment entities sort after the track count: with 3
                                    // tracks, segment 0 gets sort order 4 and segment 1 gets 5.
                                    entityGpxTrack.setSortorder(tracks.size()+1+segmentCount);
                                    entityGpxTrack.setComment(currentTrack.getTrackCmt());
                                    entityGpxTrack.setShow(true);

                                    if (currentTrack.getTrackName() != null && !currentTrack.getTrackName().isEmpty()) {
                                        // Segment titles start with " - " and carry the segment
                                        // number, for example " - River (Seg #1)".
                                        entityGpxTrack.setTitle(" - " + currentTrack.getTrackName() + " (Seg #" + segmentCount + ")");
                                    } else {
                                        entityGpxTrack.setTitle(" - Track " + currentTrackIndex + " (Seg #" + segmentCount + ")");
                                    }

                                    // The description falls back from the track's desc to its
                                    // comment, and then to an empty string.
                                    if (currentTrack.getTrackDesc() != null && !currentTrack.getTrackDesc().isEmpty()) {
                                        entityGpxTrack.setDescription(currentTrack.getTrackDesc());
                                    } else if (currentTrack.getTrackCmt() != null && !currentTrack.getTrackCmt().isEmpty()) {
                                        entityGpxTrack.setDescription(currentTrack.getTrackCmt());
                                    } else {
                                        entityGpxTrack.setDescription("");
                                    }

                                    entityGpxTrack.setColor(currentTrack.getTrackColor());

                                    mapInstance.getDatabase().daoEntityGpxTracks().insert(entityGpxTrack);
                                }

                                List<TrackSegment> segments = new ArrayList<>();
                                segments.add(currentSegment);

                                // Each segment is wrapped in a one-element list, and its color
                                // comes from the entity, so a reused entity's stored color is used
                                // rather than the file's color.
                                GpxTrack gpxTrack = new GpxTrack(gpxFile, mapInstance, entityGpxTrack, entityGpxTrack.getColor(), segments, entityGpxWaypointForFile);
                                resultGpxTrackList.add(gpxTrack);
                                segmentCount++;
                            }
                        } else {

                            if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                                //Search track
                                EntityGpxTrack entityGpxTrack = null;
                                if (entityGpxTrackForFile != null && !entityGpxTrackForFile.isEmpty()) {
                                    for (EntityGpxTrack currentTrackInDb : entityGpxTrackForFile) {
                                        if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                                            // Single-segment tracks use the plain track index as
                                            // their id.
                                            if (currentTrackInDb.getId() == currentTrackIndex) {
                                                entityGpxTrack = currentTrackInDb;
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }

                                if (entityGpxTrack == null) {
                                    entityGpxTrack = new EntityGpxTrack(gpxPath + "_" + currentTrackIndex);
                                    entityGpxTrack.setPath(gpxPath);
                                    entityGpxTrack.setId(currentTrackIndex);
                                    entityGpxTrack.setShow(true);
                                    // The sort order equals the index; the entity's color is
                                    // stored as "notset", while the GpxTrack below still receives
                                    // the track's own color.
                                    entityGpxTrack.setSortorder(currentTrackIndex);

                                    if (currentTrack.getTrackName() != null && !currentTrack.getTrackName().isEmpty()) {
                                        // replace acts on each pair of spaces only once, so "A
                                        // B" with four spaces becomes "A  B" with two, not one.
                                        entityGpxTrack.setTitle(currentTrack.getTrackName().replace("  ", " "));
                                    } else {
                                        entityGpxTrack.setTitle("Track " + currentTrackIndex);
                                    }

                                    if (currentTrack.getTrackDesc() != null && !currentTrack.getTrackDesc().isEmpty()) {
                                        entityGpxTrack.setDescription(currentTrack.getTrackDesc());
                                    } else if (currentTrack.getTrackCmt() != null && !currentTrack.getTrackCmt().isEmpty()) {
                                        entityGpxTrack.setDescription(currentTrack.getTrackCmt().replace("  ", " "));
                                    } else {
                                        entityGpxTrack.setDescription("");
                                    }

                                    entityGpxTrack.setColor("notset");

                                    mapInstance.getDatabase().daoEntityGpxTracks().insert(entityGpxTrack);
                                }

                                // The segment list is passed whole and holds exactly one segment
                                // here, since it is non-empty and not larger than one.
                                GpxTrack gpxTrack = new GpxTrack(gpxFile, mapInstance, entityGpxTrack, currentTrack.getTrackColor(), currentTrack.getTrackSegments(), entityGpxWaypointForFile);
                                resultGpxTrackList.add(gpxTrack);
                            } else {
                                return resultGpxTrackList;
                            }
                        }
                    }
                    currentTrackIndex++;
                } else {
                    // Returning here leaves out the tracks not yet reached.
                    return resultGpxTrackList;
                }
            }
        }
        return resultGpxTrackList;
    }

    /**
     * Works like generateTracks but for routes: each route with points gives one GpxRoute whose id
     * is the route's index in the sorted list, and a new entity also stores a routing profile.
     */
    private static List<GpxRoute> generateRoutes(GpxFile gpxFile, MapInstance mapInstance, List<EntityGpxRoute> entityGpxRouteForFile, String gpxPath, List<Route> routes, List<EntityGpxWaypoint> entityGpxWaypointForFile) {
        List<GpxRoute> resultGpxRouteList = new ArrayList<>();

        if (routes != null && !routes.isEmpty()) {
            boolean hasName = true;
            boolean hasNumber = true;

            // Routes are counted in the name and number scan only while the manager is initiated,
            // and the scan stops early once both flags are false.
            for(Route currentRoute: routes) {
                if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                    if (currentRoute.getRouteName() == null || currentRoute.getRouteName().isEmpty()) {
                        hasName = false;
                    }
                    if (currentRoute.getRouteNumber() == null) {
                        hasNumber = false;
                    }

                    if (!hasName && !hasNumber) {
                        break;
                    }
                }
            }

            // A number on every route sorts by number; otherwise a non-empty name on every route
            // sorts by name; otherwise the current order, possibly reversed, stays.
            if (hasNumber) {
                routes.sort(Comparator.comparing(Route::getRouteNumber));
            } else if (hasName) {
                routes.sort(Comparator.comparing(Route::getRouteName));
            }

            int currentRouteIndex = 0;
            for(Route currentRoute: routes) {
                if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                    // Routes without points produce nothing but still advance currentRouteIndex.
                    if (!currentRoute.getRoutePoints().isEmpty()) {
                        //Search route
                        EntityGpxRoute entityGpxRoute = null;
                        if (entityGpxRouteForFile != null && !entityGpxRouteForFile.isEmpty()) {
                            for (EntityGpxRoute currentRouteInDb : entityGpxRouteForFile) {
                                if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                                    if (currentRouteInDb.getId() == currentRouteIndex) {
                                        entityGpxRoute = currentRouteInDb;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }

                        if (entityGpxRoute == null) {
                            // The profile file defaults to road-fast-all.brf; a route profile
                            // "trekking" becomes "trekking.brf".
                            String routeProfile = "road-fast-all.brf";
                            if (currentRoute.getRouteProfile() != null && !currentRoute.getRouteProfile().isEmpty()) {
                                routeProfile = currentRoute.getRouteProfile() + ".brf";
                            }
                            entityGpxRoute = new EntityGpxRoute(gpxPath + "_" + currentRouteIndex);
                            entityGpxRoute.setPath(gpxPath);
                            entityGpxRoute.setId(currentRouteIndex);
                            entityGpxRoute.setShow(true);
                            entityGpxRoute.setSortorder(currentRouteIndex);
                            entityGpxRoute.setComment(currentRoute.getRouteCmt());
                            entityGpxRoute.setProfile(routeProfile);

                            if (currentRoute.getRouteName() != null && !currentRoute.getRouteName().isEmpty()) {
                                entityGpxRoute.setTitle(currentRoute.getRouteName().replace("  ", " "));
                            } else {
                                entityGpxRoute.setTitle("Route " + currentRouteIndex);
                            }

                            if (currentRoute.getRouteDesc() != null && !currentRoute.getRouteDesc().isEmpty()) {
                                entityGpxRoute.setDescription(currentRoute.getRouteDesc());
                            } else if (currentRoute.getRouteCmt() != null && !currentRoute.getRouteCmt().isEmpty()) {
                                entityGpxRoute.setDescription(currentRoute.getRouteCmt().replace("  ", " "));
                            } else {
                                entityGpxRoute.setDescription("");
                            }

                            // Unlike tracks, a new route entity keeps the route's own color and
                            // falls back to "notset" only when none is given.
                            if (currentRoute.getRouteColor() != null && !currentRoute.getRouteColor().isEmpty()) {
                                entityGpxRoute.setColor(currentRoute.getRouteColor());
                            } else {
                                entityGpxRoute.setColor("notset");
                            }

                            mapInstance.getDatabase().daoEntityRoutes().insert(entityGpxRoute);
                        }

                        // The GpxRoute gets the parsed route color rather than the entity's color.
                        GpxRoute gpxRoute = new GpxRoute(gpxFile, mapInstance, entityGpxRoute, currentRoute.getRouteColor(), currentRoute.getRoutePoints(), entityGpxWaypointForFile);
                        resultGpxRouteList.add(gpxRoute);
                    }
                    currentRouteIndex++;
                } else {
                    return resultGpxRouteList;
                }
            }
        }

        return resultGpxRouteList;
    }

    /**
     * Creates one GpxWaypoint per parsed waypoint, in file order with no sorting, so each waypoint
     * reached uses its list position as its id. Each one gets the map instance and the given
     * gpxType.
     */
    private static List<GpxWaypoint> generateWaypoints(MapInstance mapInstance, List<EntityGpxWaypoint> entityGpxWaypointForFile, String gpxPath, List<WayPoint> wayPoints, GpxFile.gpxType type) {
        List<GpxWaypoint> resultGpxWaypointList = new ArrayList<>();
        int currentWayPointIndex = 0;
        for(WayPoint currentWayPoint: wayPoints) {
            if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                //Search waypoint
                EntityGpxWaypoint entityGpxWaypoint = null;
                if (entityGpxWaypointForFile != null && !entityGpxWaypointForFile.isEmpty()) {
                    // This search does not break on a match, so if several stored entities share
                    // the id, the last one in the list is used.
                    for (EntityGpxWaypoint currentWaypointInDb : entityGpxWaypointForFile) {
                        if (mapInstance != null && mapInstance.isGpxManagerInitiated()) {
                            if (currentWaypointInDb.getId() == currentWayPointIndex) {
                                entityGpxWaypoint = currentWaypointInDb;
                            }
                        } else {
                            break;
                        }
                    }
                }

                if (entityGpxWaypoint == null) {
                    // New entities take the index as both id and sort order, the name or "Waypoint
                    // n" as title, and the description with its double spaces collapsed once.
                    entityGpxWaypoint = new EntityGpxWaypoint(gpxPath + "_" + currentWayPointIndex);
                    entityGpxWaypoint.setPath(gpxPath);
                    entityGpxWaypoint.setId(currentWayPointIndex);
                    entityGpxWaypoint.setShow(true);
                    entityGpxWaypoint.setSortorder(currentWayPointIndex);

                    if (currentWayPoint.getName() != null && !currentWayPoint.getName().isEmpty()) {
                        entityGpxWaypoint.setTitle(currentWayPoint.getName());
                    } else {
                        entityGpxWaypoint.setTitle("Waypoint " + currentWayPointIndex);
                    }

                    if (currentWayPoint.getDesc() != null && !currentWayPoint.getDesc().isEmpty()) {
                        entityGpxWaypoint.setDescription(currentWayPoint.getDesc().replace("  ", " "));
                    } else {
                        entityGpxWaypoint.setDescription("");
                    }

                    // The sym value becomes the icon name, with "Default" when it is missing or
                    // empty.
                    String icon = currentWayPoint.getSym();
                    if (icon == null || icon.isEmpty()) {
                        icon = "Default";
                    }

                    entityGpxWaypoint.setIcon(icon);

                    mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
                }

                // The position always comes from the parsed file, even when a stored entity is
                // reused.
                GpxWaypoint gpxWaypoint = new GpxWaypoint(mapInstance, entityGpxWaypoint, new GeoPoint(currentWayPoint.getLatitude(), currentWayPoint.getLongitude()), type);
                resultGpxWaypointList.add(gpxWaypoint);
                currentWayPointIndex++;
            } else {
                return resultGpxWaypointList;
            }
        }

        return resultGpxWaypointList;
    }
}
