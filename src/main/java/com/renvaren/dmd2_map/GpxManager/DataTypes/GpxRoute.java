/*
 * Loads a planned route and shows it on the map as a line layer, a chevron arrow layer and a layer
 * of instruction markers. The constructor picks the display colour from the file colour, the
 * user's stored colour and the overwrite preferences. It then either parses an already computed
 * "_routing0.gpx" result or starts the routing engine, whose ready callback parses that same file.
 * Parsing resamples the first track, rebuilds cumulative distances, bounds and end points, and
 * fills the layers. Style changes build a new PathLayer and swap it in through the source manager;
 * visibility combines the route's show flag, the parent file's state, the display preferences and
 * hiddenOnSafeMode.
 */
package com.renvaren.dmd2_map.GpxManager.DataTypes;

import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2_map.GpxManager.GpxCalculations;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapAnimator;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.RoomDB.EntityGpxRoute;
import com.renvaren.dmd2_map.Router.CalculatorInterface;
import com.renvaren.dmd2_map.Router.RouteProgress;
import com.renvaren.dmd2_map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2_map.Router.core.RoutingContext;
import com.renvaren.dmd2_map.Router.core.RoutingEngine;
import com.renvaren.dmd2_map.utils.ReadyInterface;
import com.renvaren.dmd2_utils.StorageUtil;
import com.renvaren.gpxparser.GpxParser;
import com.renvaren.gpxparser.domain.Gpx;
import com.renvaren.gpxparser.domain.RoutePoint;
import com.renvaren.gpxparser.domain.Track;
import com.renvaren.gpxparser.domain.TrackPoint;
import com.renvaren.gpxparser.domain.TrackSegment;
import com.renvaren.gpxparser.domain.WayPoint;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.renderer.bucket.TextureItem;

public class GpxRoute {
    //File Metrics
    private double trackTotalDistance;
    /**
     * One entry per point added to the line layer, in the same order. Each entry is the distance
     * from the first point, in the units GpxUtils.Distance returns. The first point of a later
     * segment repeats the running total, so the gap between segments adds nothing. Null until the
     * first parse.
     */
    private List<Double> trackPointsDistancesFromStart;
    /**
     * Built from the smallest and largest coordinates of the resampled points; null until a parse
     * succeeds.
     */
    private BoundingBox boundingBox;
    /**
     * Assigned only while still null, so a re-parse keeps the value set by the first parse.
     */
    private GeoPoint firstPoint;
    /**
     * Updated on every point after the first in each segment; stays null if no segment has two
     * points.
     */
    private GeoPoint lastPoint;
    /**
     * Display density factor; every width and stipple length is multiplied by it to turn
     * preference values into pixels.
     */
    private final float density;
    /**
     * When true, setTracksVisibility turns all three layers off and setArrowsState turns the
     * arrows off, whatever argument they receive.
     */
    public boolean hiddenOnSafeMode=false;

    //Layers
    private ItemizedLayer pointPin;
    /**
     * The main line. Its points feed getTrackPoints, the waypoint snapping and every rebuilt
     * layer. A style change replaces the object rather than changing it.
     */
    private PathLayer pathLayer;
    /**
     * Chevron layer drawn over the same points. Most toggles check that it has a non-empty point
     * list before enabling or disabling it.
     */
    private PathLayer pathArrows;

    //Waypoints
    private List<WayPoint> waypointIndexed;
    /**
     * Parallel to waypointIndexed: index i holds the track point nearest to waypoint i. An entry
     * can be null when the track had no points to search.
     */
    private List<GeoPoint> waypointToTrackPoint;

    //Color
    private String trackColorInFile = "Green";
    private String trackColorByUser = "Green";
    /**
     * The colour string getTrackStyle reads. Every setter compares it with equals before
     * rebuilding, so an unchanged colour causes no layer swap.
     */
    private String currentColor;
    /**
     * True once a stored user colour exists or setUserColor has run; nothing in this class sets it
     * back to false.
     */
    private boolean trackColorSetByUser;
    /**
     * Fixed at construction: true only when the constructor got a non-empty colour argument.
     */
    private final boolean trackColorAvailableInFile;

    //Source Pointers
    private final GpxFile gpxFile;
    /**
     * Persisted row for this route. Its path id is the prefix of the routing output file, and its
     * show flag is what getState reports.
     */
    private final EntityGpxRoute entityGpxRoute;
    /**
     * Points placed for routing. They are the input to the engine and are also turned into extra
     * markers after each parse.
     */
    private List<RoutePoint> routePoints;
    private final MapInstance mapInstance;


    public GpxFile getGpxFile() {
        return gpxFile;
    }

    /**
     * Name, description and comment come from the stored entity, not from the parsed GPX data.
     */
    public String getName() {
        return getEntityGpxRoute().getTitle();
    }

    public String getDescription() {
        return getEntityGpxRoute().getDescription();
    }

    public String getComment() { return getEntityGpxRoute().getComment(); }

    public String getColor() {  return currentColor; }

    /**
     * The route's own visibility flag. setStateNonSave changes it in memory only; setStateAndSave
     * also writes it to the database.
     */
    public boolean getState() {
        return  getEntityGpxRoute().getShow();
    }

    public EntityGpxRoute getEntityGpxRoute() {
        return entityGpxRoute;
    }

    /**
     * The colour is picked in three steps: the file colour, or the default preference when none is
     * given; then a stored user colour if present; then the overwrite preferences. Route
     * computation or parsing starts at the end, so all fields are set before any layer is built.
     */
    public GpxRoute(GpxFile gpxFile,
                    MapInstance mapInstance,
                    EntityGpxRoute entityGpxRoute,
                    String color,
                    List<RoutePoint> routePoints) {

        // Read before anything else because getTrackStyle and the arrow style, reached through
        // calculateRoute, need it.
        density = mapInstance.getContext().getResources().getDisplayMetrics().density;

        this.mapInstance=mapInstance;
        this.entityGpxRoute = entityGpxRoute;
        this.gpxFile = gpxFile;

        // A null or empty colour argument counts as "no colour in the file" and falls back to the
        // default track colour preference.
        if (color!=null && !color.isEmpty()){
            trackColorAvailableInFile = true;
            trackColorInFile = color;
            currentColor = trackColorInFile;

        } else {
            trackColorAvailableInFile = false;
            currentColor = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
        }

        // Null, empty and the literal "notset" all mean the user never picked a colour.
        if (entityGpxRoute.getColor()!=null && !entityGpxRoute.getColor().equals("notset") && !entityGpxRoute.getColor().isEmpty()){
            trackColorSetByUser = true;
            trackColorByUser = entityGpxRoute.getColor();
            currentColor = trackColorByUser;
        } else {
            trackColorSetByUser = false;
        }

        // Example: file "Red", user "Blue". Both overwrites on gives the default. Only the file
        // overwrite on keeps "Blue", because a user colour exists. Only the user overwrite on
        // gives the default, and not "Red", because this branch never restores the file colour.
        if (mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            currentColor = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
        } else if (mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && !mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            if (!trackColorSetByUser) {
                currentColor = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            }
        } else if (!mapInstance.getPreferencesManagerMap().getOverwriteFileColor() && mapInstance.getPreferencesManagerMap().getOverwriteUserColor()){
            if (trackColorSetByUser) {
                currentColor = GpxUtils.getColorString(mapInstance.getPreferencesManagerMap().getDefaultTrackColor());
            }
        }

        this.routePoints = routePoints;

        // Runs last so that the colour, density and entity are set when the parsed points are
        // turned into layers.
        calculateRoute(routePoints);
    }

    /**
     * Before any parse, this returns a fresh empty list that is not stored, so adding to it
     * changes nothing.
     */
    public List<GeoPoint> getWaypointToTrackPoint() {
        if (waypointToTrackPoint == null){
            return new ArrayList<>();
        }
        return waypointToTrackPoint;
    }

    public List<WayPoint> getWaypointIndexed() {
        // Objects.requireNonNullElseGet exists only from API 30; both branches return the stored
        // list or a new, unstored empty one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return Objects.requireNonNullElseGet(waypointIndexed, ArrayList::new);
        } else {
            if (waypointIndexed == null){
                return new ArrayList<>();
            }
            return waypointIndexed;
        }
    }

    /**
     * Gives whatever pathLayer.getPoints() holds. The nearest-point search in processCalculatedGPX
     * depends on this, so the line layer must be filled before waypoints are snapped.
     */
    public List<GeoPoint> getTrackPoints() {
        if (pathLayer == null) {
            return new ArrayList<>();
        }
        return pathLayer.getPoints();
    }

    /**
     * Can be null before the first successful parse; callers must check.
     */
    public List<Double> getPointsDistancesFromStart() {
        return trackPointsDistancesFromStart;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public double getTrackTotalDistance() {
        return trackTotalDistance;
    }

    public GeoPoint getFirstGeoPoint() {
        return firstPoint;
    }

    public GeoPoint getLastGeoPoint() {
        return lastPoint;
    }

    public PathLayer getPathLayer() {
        return pathLayer;
    }

    /**
     * Called from the replace callbacks once the source manager has swapped the new layer in.
     */
    public void setPathLayer(PathLayer pathLayer) {
        this.pathLayer = pathLayer;
    }

    public PathLayer getPathArrows() {
        return pathArrows;
    }

    public void setPathArrows(PathLayer pathArrows) {
        this.pathArrows = pathArrows;
    }

    /**
     * Unlike the waypoint getters, this stores the empty list it creates, so later additions are
     * kept.
     */
    public List<RoutePoint> getRoutePoints() {
        if (routePoints == null){
            routePoints = new ArrayList<>();
        }
        return routePoints;
    }

    /**
     * Copies the named routing profile from the asset root into the profiles directory,
     * overwriting any existing copy. If the name is not among the root assets, or listing them
     * fails, "road-fast-all" is copied under its own name instead. Lookups are copied afterwards
     * whether the profile copy worked or failed.
     */
    public void copyProfile(String profile){
        try {
            File profilesPathFile = new File(mapInstance.getRouteCalculator().getProfilesPath());
            // The result of mkdirs is not checked; a directory that cannot be created shows up as
            // an exception when the output stream opens, which the outer catch logs.
            if (!profilesPathFile.exists()){
                profilesPathFile.mkdirs();
            }
            AssetManager assetManager = mapInstance.getContext().getAssets();

            String targetFile = mapInstance.getRouteCalculator().getProfilesPath()+ "road-fast-all";
            try{
                // list("") returns only the names at the asset root, so a profile stored in a
                // subfolder is not matched.
                List<String> assets = Arrays.asList(mapInstance.getContext().getResources().getAssets().list(""));
                if (assets.contains(profile)){
                    targetFile = mapInstance.getRouteCalculator().getProfilesPath() + profile;
                } else {
                    // Source and target are kept together: when the profile is unknown, both the
                    // asset read and the output file use "road-fast-all".
                    profile = "road-fast-all";
                }
            } catch (Exception ignored){
                profile = "road-fast-all";
            }

            // Both streams are closed by try-with-resources, even when a read or write throws.
            try (InputStream in = assetManager.open(profile);
                 OutputStream out = new FileOutputStream(targetFile)) {
                // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            // Called on both the success path and the catch path, so the lookup files are
            // refreshed even if the profile copy failed.
            mapInstance.getRouteCalculator().getRouteProgress().copyLookUps();
        } catch (Exception exception){
            Log.v("DMD2", "Error Copy Profile "+exception.getMessage());
            mapInstance.getRouteCalculator().getRouteProgress().copyLookUps();
        }
    }

    /**
     * If a computed result for this route's path id already exists, it is parsed directly and no
     * routing runs. Otherwise each route point becomes a named node, "Point1", "Point2" and so on
     * in list order, and the engine is started with the route's profile.
     */
    public void calculateRoute(List<RoutePoint> TrackPoints) {
        if (new File(getEntityGpxRoute().getPathid()+"_routing0.gpx").exists()){
            processCalculatedGPX(getEntityGpxRoute().getPathid()+"_routing0.gpx");
        } else {
            List<OsmNodeNamed> points = new ArrayList<>();
            int i = 1;
            for (RoutePoint point: TrackPoints){
                OsmNodeNamed rp = new OsmNodeNamed();
                rp.name = "Point" + i;
                // Coordinates are converted with RouteProgress into the integer form the routing
                // nodes hold.
                rp.ilon = RouteProgress.asLongitude(point.getLongitude());
                rp.ilat = RouteProgress.asLatitude(point.getLatitude());
                points.add(rp);
                i++;
            }
            RoutingContext rc = new RoutingContext();
            File file = new File(mapInstance.getRouteCalculator().getProfilesPath() + entityGpxRoute.getProfile());

            // Must run before the exists check below so that a newly copied profile is found. If
            // the requested profile is not an asset, only "road-fast-all" is written, and routing
            // starts only if a file with the requested name is already there.
            copyProfile(entityGpxRoute.getProfile());

            if (file.exists()) {
                rc.localFunction = mapInstance.getRouteCalculator().getProfilesPath() + entityGpxRoute.getProfile();

                rc.turnInstructionMode = 7;
                rc.turnInstructionRoundabouts = true;
                rc.correctMisplacedViaPoints = true;
                rc.correctMisplacedViaPointsDistance = 50;
                rc.waypointCatchingRange = 500000;
                rc.turnInstructionCatchingRange = 4;

                rc.carMode = true;
                rc.considerTurnRestrictions = true;
                rc.footMode = false;
                rc.showspeed = true;

                // The engine gets half of the memory figure reported by mapInstance.
                rc.memoryclass = mapInstance.getAvailableMemoryMb() / 2;
                rc.rawTrackPath = null;

                // trackReady ignores its preview flag and always parses pathid + "_routing0.gpx".
                // Missing segments and errors are only logged, so the map keeps whatever layers it
                // already had.
                CalculatorInterface calculatorInterface = new CalculatorInterface() {
                    @Override
                    public void trackReady(boolean preview) {
                        processCalculatedGPX(getEntityGpxRoute().getPathid() + "_routing0.gpx");
                    }

                    @Override
                    public void missingSegments() {
                        Log.v("DMD2", "Missind Segment");
                    }
                    @Override
                    public void calculationError(String error) {
                        Log.v("DMD2", "Error: " + error);
                    }

                };

                // The output base name is pathid + "_routing"; the ready callback and the cache
                // check above both expect the result at this name with "0.gpx" appended.
                RoutingEngine re = new RoutingEngine(getEntityGpxRoute().getPathid() + "_routing", null,
                        mapInstance.getRouteCalculator().getSegmentFilePath(), points, rc, calculatorInterface, false);
                re.start();
            }
        }
    }

    /**
     * Parses the computed file and rebuilds every derived value and layer from it. Any read or
     * parse exception is logged and leaves parsedGpx null, so the current layers and metrics stay
     * untouched.
     */
    private void processCalculatedGPX(String pathById) {
        File gpxFile = new File(pathById);
        GpxParser parser = new GpxParser();
        Gpx parsedGpx = null;

        try {
            InputStream in;
            // Files.newInputStream needs API 26, so older devices open the same file through
            // FileInputStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                in = new DataInputStream(new BufferedInputStream(Files.newInputStream(gpxFile.toPath())));
            } else {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(gpxFile)));
            }
            try {
                parsedGpx = parser.parse(in);
            } finally {
                // Closed in finally so the stream is released even when the parser throws.
                in.close();
            }
        } catch (Exception e) {
            Log.v("GPXRoute", "GPX not parsed!!!!!: " + e.getMessage());
        }

        if (parsedGpx!=null) {
            List<GeoPoint> pointsTemp = new ArrayList<>();

            /*
                TRACKS
             */
            trackTotalDistance = 0;
            // The distance list is replaced on every parse, so a re-parse from setWaypointSize
            // never appends to an old list.
            trackPointsDistancesFromStart = new ArrayList<>();

            // Existing layers are emptied and later refilled rather than recreated, so their
            // registration with the source manager stays valid.
            if (pathLayer != null) {
                pathLayer.clearPath();
            }

            if (pathArrows != null) {
                pathArrows.clearPath();
            }

            if (pointPin != null) {
                pointPin.removeAllItems();
            }

            // Zero is used as the "not set yet" value, so the first point processed sets each
            // bound and later points only widen them.
            double minLat = 0;
            double minLon = 0;

            double maxLat = 0;
            double maxLon = 0;

            // Only the first track of the calculated file is used
            Track track = parsedGpx.getTracks().get(0);
            // Segments are read in file order. The DESTROYED checks stop collecting points once
            // the map has been torn down, which can leave the layers partly filled.
            for (TrackSegment trackSegment : track.getTrackSegments()) {
                if (!MapInstance.DESTROYED) {
                    List<GeoPoint> trackPointsPrev = new ArrayList<>();
                    for (TrackPoint trackPoint : trackSegment.getTrackPoints()) {
                        if (!MapInstance.DESTROYED) {
                            trackPointsPrev.add(new GeoPoint(trackPoint.getLatitude(), trackPoint.getLongitude()));
                        }
                    }

                    // Metrics are taken from the points resampled by pointsProcessedAtDistance
                    // with 10, not from the raw file points, so bounds and distances match what
                    // the layer draws.
                    List<GeoPoint> trackPoints = GpxCalculations.pointsProcessedAtDistance(trackPointsPrev, 10);

                    // Reset for each segment so that no distance is measured across the gap
                    // between two segments.
                    GeoPoint previousTrackPoint = null;
                    double localTempTotalDistance = 0;

                    for (GeoPoint trackPoint : trackPoints) {

                        if (!MapInstance.DESTROYED) {
                            // Example: points at longitudes 5.2, 5.1 and 5.4 give minLon 5.1 and
                            // maxLon 5.4; latitudes are handled the same way.
                            if (minLon == 0) {
                                minLon = trackPoint.getLongitude();
                            } else if (trackPoint.getLongitude() < minLon) {
                                minLon = trackPoint.getLongitude();
                            }

                            if (maxLon == 0) {
                                maxLon = trackPoint.getLongitude();
                            } else if (trackPoint.getLongitude() > maxLon) {
                                maxLon = trackPoint.getLongitude();
                            }

                            if (maxLat == 0) {
                                maxLat = trackPoint.getLatitude();
                            } else if (trackPoint.getLatitude() > maxLat) {
                                maxLat = trackPoint.getLatitude();
                            }

                            if (minLat == 0) {
                                minLat = trackPoint.getLatitude();
                            } else if (trackPoint.getLatitude() < minLat) {
                                minLat = trackPoint.getLatitude();
                            }

                            if (firstPoint == null) {
                                firstPoint = trackPoint;
                            }

                            // Example: segment A has points 0, 100 and 250 along its length, so
                            // the list gets 0, 100, 250 and the total becomes 250. Segment B's
                            // first point then gets 250, and a point 30 further on gets 280.
                            if (previousTrackPoint != null) {
                                localTempTotalDistance += GpxUtils.Distance(
                                        previousTrackPoint.getLatitude(), previousTrackPoint.getLongitude(), 0.0,
                                        trackPoint.getLatitude(), trackPoint.getLongitude(), 0.0
                                );
                                pointsTemp.add(trackPoint);

                                lastPoint = trackPoint;

                                // Both branches give the same value, because the first runs only
                                // while the total is zero; the entry is the earlier segments'
                                // total plus the distance within this segment.
                                if (trackTotalDistance == 0) {
                                    trackPointsDistancesFromStart.add(localTempTotalDistance);
                                } else {
                                    trackPointsDistancesFromStart.add(trackTotalDistance + localTempTotalDistance);
                                }

                                previousTrackPoint = trackPoint;

                            } else {
                                if (trackPointsDistancesFromStart == null) {
                                    trackPointsDistancesFromStart = new ArrayList<>();
                                }

                                // The first point of a segment gets the running total unchanged,
                                // which is 0.0 for the first segment.
                                if (trackTotalDistance == 0) {
                                    trackPointsDistancesFromStart.add(0.0);
                                } else {
                                    trackPointsDistancesFromStart.add(trackTotalDistance);
                                }

                                pointsTemp.add(trackPoint);
                                previousTrackPoint = trackPoint;
                            }
                        }
                    }
                    // Added only after the segment loop, so the entries above use the total of
                    // earlier segments only.
                    trackTotalDistance += localTempTotalDistance;
                }
            }

            // Created on the first parse; getTrackPathLayer reads currentColor, which the
            // constructor sets before calculateRoute is called.
            if (pathLayer == null) {
                pathLayer = getTrackPathLayer();
            }
            pathLayer.addPoints(pointsTemp);

            if (pathArrows == null) {
                pathArrows = getTrackArrowsOnMap();
            }
            // The arrow layer gets the same points as the line, so the two stay aligned.
            pathArrows.addPoints(pointsTemp);

            // Argument order is minimum latitude, minimum longitude, maximum latitude, maximum
            // longitude.
            boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon);

            // Markers are built only when the computed file contains waypoints. Otherwise the
            // route points get no markers either, the pin layer stays empty after the clear above,
            // and the waypoint lists keep their earlier content.
            if (!parsedGpx.getWayPoints().isEmpty()){
                if (waypointToTrackPoint != null){
                    waypointToTrackPoint.clear();
                } else {
                    waypointToTrackPoint = new ArrayList<>();
                }
                if (waypointIndexed != null){
                    waypointIndexed.clear();
                } else {
                    waypointIndexed = new ArrayList<>();
                }

                // Copied so that appending route points does not change the parser's own list.
                List<WayPoint> waypoints = new ArrayList<>(parsedGpx.getWayPoints());

                for (RoutePoint routePoint: getRoutePoints()){
                    // Each route point becomes a WayPoint with symbol "default" and comment "Route
                    // Point". Its name then chooses the icon in the switch below, like any
                    // waypoint from the file.
                    WayPoint waypoint = new WayPoint.Builder()
                            .setLatitude(routePoint.getLatitude())
                            .setLongitude(routePoint.getLongitude())
                            .setName(routePoint.getName())
                            .setDesc(routePoint.getDesc())
                            .setSym("default")
                            .setCmt("Route Point")
                            .build();
                    waypoints.add(waypoint);
                }


                // Nearest-point search is a linear scan over every track point for each waypoint,
                // stopping early once a point is closer than 0.1. The cost grows with waypoints
                // times track points.
                for (WayPoint point: waypoints){
                    // Starts far above any real distance, so the first track point always becomes
                    // the first candidate.
                    double usedDistance = 999999999;
                    GeoPoint closestPoint = null;
                    for (GeoPoint trackPoint: getTrackPoints()){
                        double localDistance = GpxUtils.Distance(trackPoint.getLatitude(),trackPoint.getLongitude(),0,point.getLatitude(),point.getLongitude(),0);
                        if (localDistance<usedDistance){
                            usedDistance = localDistance;
                            closestPoint = trackPoint;
                            if (usedDistance<0.1){
                                break;
                            }
                        }
                    }
                    // Stays null when the track has no points, and is still added so the two lists
                    // keep the same length.
                    waypointToTrackPoint.add(closestPoint);
                    waypointIndexed.add(point);

                    Bitmap bitmap;
                    String bitmapType = "default";

                    // A null or empty name keeps "default", which reaches the default case and
                    // gets the generic route point icon.
                    if (point.getName()!=null && !point.getName().isEmpty()){
                        bitmapType = point.getName();
                    }

                    // Names are matched exactly and with case. For example "Take exit 3" gets the
                    // exit 3 icon, while "take exit 3" or "Take exit 9" gets the route point icon.
                    switch (bitmapType) {
                        case "u-turn":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_u_turn));
                            break;
                        case "sharp left":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_turn_left_sharp));
                            break;
                        case "left":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_turn_left));
                            break;
                        case "slight left":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_slight_turn_left));
                            break;
                        case "keep left":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_keep_left));
                            break;
                        case "straight":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_straight));
                            break;
                        case "keep right":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_keep_right));
                            break;
                        case "slight right":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_slight_turn_right));
                            break;
                        case "right":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_turn_right));
                            break;
                        case "sharp right":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_turn_right_sharp));
                            break;
                        case "Take exit 1":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_1));
                            break;
                        case "Take exit 2":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_2));
                            break;
                        case "Take exit 3":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_3));
                            break;
                        case "Take exit 4":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_4));
                            break;
                        case "Take exit 5":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_5));
                            break;
                        case "Take exit 6":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_6));
                            break;
                        case "Take exit 7":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_7));
                            break;
                        case "Take exit 8":
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_planner_exit_8));
                            break;
                        default:
                            bitmap = AndroidGraphics.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_route_point));
                            break;
                    }


                    float drawableWidth = bitmap.getWidth();
                    float drawableHeight = bitmap.getHeight();

                    // The icon is scaled to 1.5 times the waypoint size preference. For example, a
                    // 48 px wide icon with size 1.0 becomes 72 px; the cast drops any fraction.
                    bitmap.scaleTo((int) (drawableWidth * mapInstance.getPreferencesManagerMap().getWaypointSize() * 1.5), (int) (drawableHeight * mapInstance.getPreferencesManagerMap().getWaypointSize() * 1.5));

                    // Anchored at the bottom centre, so the tip of the icon sits on the waypoint's
                    // coordinates.
                    MarkerSymbol mSysmbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
                    // MarkerItem receives empty strings in place of a null name or description.
                    String name = point.getName();
                    if (point.getName()==null){
                        name = "";
                    }
                    String desc = "";
                    if (point.getDesc()!=null){
                        desc = point.getDesc();
                    }

                    MarkerItem itemtemp = new MarkerItem(name, desc, new GeoPoint(point.getLatitude(), point.getLongitude()));
                    itemtemp.setMarker(mSysmbol);
                    // Added to the pin layer, which is created here on the first call; update is
                    // called after each item so the layer reflects every addition.
                    getWaypointInstructions().addItem(itemtemp);
                    getWaypointInstructions().update();
                    // The pin layer is enabled only while both the parent file and this route are
                    // shown.
                    if (getGpxFile().getState() && getState()){
                        getWaypointInstructions().setEnabled(true);
                    } else {
                        getWaypointInstructions().setEnabled(false);
                    }

                    mapInstance.getSourceManager().moveLayerToTop(getWaypointInstructions());

                    // When the preference is on, markers are switched on only above the router
                    // waypoint zoom threshold; below it the state set just above stays. When off,
                    // they are hidden, but only if the file and route are shown.
                    if (mapInstance.getPreferencesManagerMap().getShowCalcWaypoint()){
                        if(mapInstance.getMapView().map().getMapPosition().getZoom()>MapAnimator.MIN_ROUTER_WAYPOINTS_ELEMENTS) {
                            setOnWaypointsZoomVisible(true);
                        }
                    } else {
                        setOnWaypointsZoomVisible(false);
                    }

                }
            }
        }
    }

    /**
     * Re-parses the whole result file so each marker bitmap is scaled again with the current
     * waypoint size preference. This also rebuilds the line, arrows and distance list.
     */
    public void setWaypointSize(){
        processCalculatedGPX(getEntityGpxRoute().getPathid() + "_routing0.gpx");
    }

    /**
     * Creates the pin layer on first use with a transparent fallback symbol, since every item sets
     * its own marker. The layer starts disabled and is registered with the source manager once.
     */
    public ItemizedLayer getWaypointInstructions() {
        if (pointPin == null){

            android.graphics.Bitmap p = GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), com.renvaren.gpxparser.R.drawable.transparent));
            AndroidBitmap bitmap2 = new AndroidBitmap(p);
            MarkerSymbol mSysmbol2 = new MarkerSymbol(bitmap2, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            pointPin = new ItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>() , mSysmbol2, mapInstance.getUiManager());
            pointPin.setEnabled(false);
            mapInstance.getSourceManager().addLayer(pointPin);
        }
        return pointPin;
    }

    /**
     * Each existing layer is removed before being added again so it appears only once in the map.
     * The pin layer is moved to the top so markers are drawn over the line, and setStateNonSave
     * then applies the current visibility.
     */
    public void generateMapRoutes() {
        if (pathLayer != null) {
            mapInstance.getSourceManager().removeLayer(getPathLayer());
        }
        mapInstance.getSourceManager().addLayer(getPathLayer());

        if (pathArrows != null) {
            mapInstance.getSourceManager().removeLayer(getPathArrows());
        }
        mapInstance.getSourceManager().addLayer(getPathArrows());

        if (pointPin!=null) {
            mapInstance.getSourceManager().removeLayer(getWaypointInstructions());
            mapInstance.getSourceManager().addLayer(getWaypointInstructions());
            mapInstance.getSourceManager().moveLayerToTop(getWaypointInstructions());
        }

        setStateNonSave(getState());
    }

    /**
     * Does nothing unless the pin layer exists and both the file and the route are shown, so zoom
     * changes never reveal a hidden route's markers.
     */
    public void setOnWaypointsZoomVisible(boolean visible) {
        if (pointPin!=null) {
            if (getGpxFile().getState() && getState()) {
                pointPin.setEnabled(visible);
                mapInstance.getMapView().map().updateMap();
            }
        }
    }

    /**
     * Width is in preference units scaled by density; for example, 4 at density 2.5 gives a 10 px
     * stroke. The colour comes from currentColor with the given alpha, and ends are round.
     */
    private Style getTrackStyle(float width, float alpha){
        return Style.builder()
                .strokeWidth(width * density)
                .strokeColor(GpxUtils.GetColorInt(getColor(),alpha))
                .fixed(true)
                .randomOffset(false)
                .generalization(4)
                .cap(Paint.Cap.ROUND)
                .build();
    }

    /**
     * A tap on the line opens the route details only while the route is shown, but the tap is
     * consumed either way; other gestures pass through.
     */
    private PathLayer getTrackPathLayer() {
        return new PathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency())){
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                    if (getState()){
                        // getThis is used because inside this anonymous PathLayer, "this" would be
                        // the layer rather than the route.
                        mapInstance.getUiManager().getGpxBox().goToRouteDetails(gpxFile, getThis());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Builds a new line layer with the new width and the current points, then asks the source
     * manager to swap it in. The ready callback stores the new layer and reapplies visibility on
     * the single-thread executor; until then getPathLayer still returns the old layer. Nothing
     * happens for a route with no points.
     */
    public void setTrackWidth(float newValue) {
        if (gpxFile !=null && pathLayer!=null) {
            if (!getTrackPoints().isEmpty()) {
                PathLayer pathLayerTemp = new PathLayer(mapInstance.getMapView().map(), getTrackStyle(newValue, mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                            if (getState()) {
                                mapInstance.getUiManager().getGpxBox().goToRouteDetails(gpxFile, getThis());
                            }
                            return true;
                        }
                        return false;
                    }
                };
                // The new layer must receive its points before the swap so the map never shows an
                // empty line.
                pathLayerTemp.setPoints(getTrackPoints());
                ReadyInterface ri = () -> mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
                    setPathLayer(pathLayerTemp);
                    setStateNonSave(getState());
                });
                mapInstance.getSourceManager().replaceLayer(ri, getPathLayer(), pathLayerTemp);
            }
        }
    }

    /**
     * Same swap as setTrackWidth, using the new alpha and the width from preferences.
     */
    public void setTrackTransparency(float newValue) {
        if (gpxFile !=null && pathLayer!=null) {
            if (!getTrackPoints().isEmpty()) {
                PathLayer pathLayerTemp = new PathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), newValue)) {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                            if (getState()) {
                                mapInstance.getUiManager().getGpxBox().goToRouteDetails(gpxFile, getThis());
                            }
                            return true;
                        }
                        return false;
                    }
                };
                pathLayerTemp.setPoints(getTrackPoints());

                ReadyInterface ri = () -> mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
                    setPathLayer(pathLayerTemp);
                    setStateNonSave(getState());
                });
                mapInstance.getSourceManager().replaceLayer(ri, getPathLayer(), pathLayerTemp);
            }
        }
    }

    /**
     * Rebuilds the line with currentColor, so callers must update currentColor before calling.
     * Width and transparency come from the preferences, and the swap follows the same callback
     * order as setTrackWidth.
     */
    private void setTrackColor() {
        if (gpxFile!=null && pathLayer!=null) {
            if (!getTrackPoints().isEmpty()) {
                PathLayer pathLayerTemp = new PathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
                    @Override
                    public boolean onGesture(Gesture g, MotionEvent e) {
                        if (g instanceof Gesture.Tap && contains(e.getX(), e.getY())) {
                            if (getState()) {
                                mapInstance.getUiManager().getGpxBox().goToRouteDetails(gpxFile, getThis());
                            }
                            return true;
                        }
                        return false;
                    }
                };
                pathLayerTemp.setPoints(getTrackPoints());

                ReadyInterface ri = () -> mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
                    setPathLayer(pathLayerTemp);
                    setStateNonSave(getState());
                });
                mapInstance.getSourceManager().replaceLayer(ri,getPathLayer(),pathLayerTemp);
            }
        }
    }

    /**
     * Applies the new default only to routes with neither a file colour nor a user colour. A route
     * with a file colour but no user colour goes back to its file colour; a route with a user
     * colour is left alone.
     */
    public void setDefaultTrackColorOnNoColorFile(String newColor) {
        if (!trackColorAvailableInFile && !trackColorSetByUser) {
            if (!currentColor.equals(newColor)){
                currentColor = newColor;
                setTrackColor();
            }
        } else {
            if (!trackColorSetByUser){
               if (!currentColor.equals(trackColorInFile)){
                   currentColor = trackColorInFile;
                   setTrackColor();
               }
            }
        }
    }

    /**
     * Every route without a user colour takes the new colour, even if its file has one;
     * user-coloured routes are set back to their user colour.
     */
    public void setDefaultTrackColorOnAllNonUserSpecified(String newColor) {
        if (!trackColorSetByUser){
            if (!currentColor.equals(newColor)){
                currentColor = newColor;
                setTrackColor();
            }
        } else {
            if (!currentColor.equals(trackColorByUser)){
                currentColor = trackColorByUser;
                setTrackColor();
            }
        }
    }

    /**
     * User-coloured routes take the new colour. The others go back to their file colour if they
     * have one, and routes with neither keep their current colour.
     */
    public void setDefaultTrackColorOnAllUserSpecified(String newColor) {
        if (trackColorSetByUser){
            if (!currentColor.equals(newColor)){
                currentColor = newColor;
                setTrackColor();
            }
        } else {
            if (trackColorAvailableInFile) {
                if (!currentColor.equals(trackColorInFile)) {
                    currentColor = trackColorInFile;
                    setTrackColor();
                }
            }
        }
    }

    /**
     * Every route takes the new colour, whatever its file or user colour.
     */
    public void setDefaultTrackColorOnAll(String newColor) {
        if (!currentColor.equals(newColor)){
            currentColor = newColor;
            setTrackColor();
        }
    }

    /**
     * Runs on the GPX manager's single-thread executor, so it is ordered after any pending layer
     * swaps. The database write is queued on the database executor and can finish before or after
     * the layer rebuild.
     */
    public void setUserColor(String color) {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
            trackColorByUser = color;
            trackColorSetByUser = true;

            mapInstance.getDatabase().databaseWriteExecutor.execute(() -> {
                mapInstance.getDatabase().daoEntityRoutes().updateColor(entityGpxRoute.getPathid(), color);
            });

            if (!currentColor.equals(color)){
                currentColor = color;
                setTrackColor();
            }
        });
    }

    /**
     * Works on the map's layer list directly, not through the source manager. Removing and
     * re-adding in the order line, arrows, pins leaves the markers on top. Arrows are moved only
     * when they have points.
     */
    public void moveToTop() {
        if (pathLayer!=null) {
            mapInstance.getMapView().map().layers().remove(pathLayer);
            mapInstance.getMapView().map().layers().add(pathLayer);
        }
        if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()) {
            mapInstance.getMapView().map().layers().remove(pathArrows);
            mapInstance.getMapView().map().layers().add(pathArrows);
        }
        if (pointPin!=null) {
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
    }

    /**
     * If the chevron asset cannot be loaded, the texture stays null and the style is built without
     * it. Example: arrow size 1.0 at density 2 gives a stipple length of 150 and a stroke width of
     * 8.
     */
    private PathLayer getTrackArrowsOnMap() {
        TextureItem ti = null;
        try {
            ti = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        }catch (Exception ignored){

        }

        Style style = Style.builder()
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int)(75 * mapInstance.getPreferencesManagerMap().getTrackArrowSize() * density))
                .strokeWidth(4 * mapInstance.getPreferencesManagerMap().getTrackArrowSize() * density)
                .generalization(10)
                .fixed(true)
                .texture(ti)
                .randomOffset(false)
                .build();

        return new PathLayer(mapInstance.getMapView().map(), style);
    }

    /**
     * Rebuilds the arrow layer with the current arrow size preference. It runs only when both the
     * line and the arrows already hold points, and it swaps the layer through the same ready
     * callback order as setTrackWidth.
     */
    public void setArrowWidth() {
        if (gpxFile!=null && pathLayer != null) {
            if (!getTrackPoints().isEmpty()) {
                if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                    TextureItem ti = null;
                    try {
                        ti = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
                    }catch (Exception ignored){

                    }

                    Style style = Style.builder()
                            .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                            .stipple((int)(75 * mapInstance.getPreferencesManagerMap().getTrackArrowSize() * density))
                            .strokeWidth(4 * mapInstance.getPreferencesManagerMap().getTrackArrowSize() * density)
                            .generalization(10)
                            .fixed(true)
                            .texture(ti)
                            .randomOffset(false)
                            .build();
                    PathLayer pathLayerTemp = new PathLayer(mapInstance.getMapView().map(), style);
                    pathLayerTemp.setPoints(getTrackPoints());

                    ReadyInterface ri = () -> mapInstance.getGpxManager().getSingleThreadExecutor().execute(() -> {
                        setPathArrows(pathLayerTemp);
                        setStateNonSave(getState());
                    });
                    mapInstance.getSourceManager().replaceLayer(ri,getPathArrows(),pathLayerTemp);
                }
            }
        }
    }

    /**
     * A hidden file turns everything off. A shown file with the show-track preference off turns
     * the line and pins off. Otherwise the line and pins follow state, and the arrows follow state
     * only when both the track and arrow preferences are on. Example: file shown, track on, arrows
     * off, state true gives line and pins on and arrows off.
     */
    private void setStateNonSave(boolean state) {
        if (gpxFile !=null) {
            if (!gpxFile.getState()) {
                if (pathLayer!=null) {
                        pathLayer.setEnabled(false);
                }
                if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()) {
                    pathArrows.setEnabled(false);
                }
                if (pointPin!=null) {
                    pointPin.setEnabled(false);
                }
            } else {
                if (!mapInstance.getPreferencesManagerMap().getShowTrack()) {
                    if (pathLayer != null) {
                        pathLayer.setEnabled(false);
                    }
                    if (pointPin != null) {
                        pointPin.setEnabled(false);
                    }
                } else {
                    if (pathLayer!=null) {
                        pathLayer.setEnabled(state);
                    }
                    if (pointPin != null) {
                        pointPin.setEnabled(state);
                    }
                }

                if (mapInstance.getPreferencesManagerMap().getShowTrack() && mapInstance.getPreferencesManagerMap().getShowTrackArrows()) {
                    if (pathArrows!=null){
                        pathArrows.setEnabled(state);
                    }
                } else {
                    if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()) {
                        pathArrows.setEnabled(false);
                    }
                }
            }
            mapInstance.getMapView().map().updateMap();
            // Only the in-memory entity is updated here; setStateAndSave adds the database write.
            entityGpxRoute.setShow(state);
        }
    }

    /**
     * The visible change is applied first; the database update runs later on the database
     * executor.
     */
    public void setStateAndSave(boolean state) {
        setStateNonSave(state);
        mapInstance.getDatabase().databaseWriteExecutor.execute(() -> mapInstance.getDatabase().daoEntityRoutes().updateShow(entityGpxRoute.getPathid(), state));
    }

    /**
     * Reacts to the parent file being toggled, and does nothing while the route's own flag is off.
     * On show, the line and pins follow the show-track preference. Arrows go off when the track
     * preference is off, on when both preferences are on, and stay as they were otherwise. No map
     * redraw is requested here.
     */
    public void setGpxFileState(boolean state){
        if (!state) {
            if (getState()){
                if (pathLayer!=null) {
                    pathLayer.setEnabled(false);
                }

                if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()) {
                    pathArrows.setEnabled(false);
                }

                if (pointPin!=null) {
                    pointPin.setEnabled(false);
                }
            }
        }
        if (state){
            if (getState()){
                if (pathLayer!=null) {
                    pathLayer.setEnabled(mapInstance.getPreferencesManagerMap().getShowTrack());
                }

                if (pointPin != null) {
                    pointPin.setEnabled(mapInstance.getPreferencesManagerMap().getShowTrack());
                }

                if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                    if (!mapInstance.getPreferencesManagerMap().getShowTrack()){
                        pathArrows.setEnabled(false);
                    } else if (mapInstance.getPreferencesManagerMap().getShowTrackArrows()) {
                        pathArrows.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only while both the route and its file are shown. With hiddenOnSafeMode every layer
     * goes off. Otherwise the line and pins follow visible, and the arrows are on only when
     * visible is true and the arrow preference is on.
     */
    public void setTracksVisibility(boolean visible) {
        if (gpxFile != null){
            if (getState() && gpxFile.getState()){
                if (!hiddenOnSafeMode){
                    if ( pathLayer!=null) {
                        pathLayer.setEnabled(visible);
                    }
                    if (pointPin!=null) {
                        pointPin.setEnabled(visible);
                    }
                    if (visible) {
                        if (mapInstance.getPreferencesManagerMap().getShowTrackArrows()){
                            if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                                pathArrows.setEnabled(getState());
                            }
                        } else {
                            if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                                pathArrows.setEnabled(false);
                            }
                        }
                    } else {
                        if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                            pathArrows.setEnabled(false);
                        }
                    }
                } else {
                    if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                        pathArrows.setEnabled(false);
                    }
                    if ( pathLayer!=null) {
                        pathLayer.setEnabled(false);
                    }
                    if (pointPin!=null) {
                        pointPin.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Acts only while both the route and its file are shown. With hiddenOnSafeMode the arrows go
     * off; otherwise they follow state only when the show-track preference is on, and are left
     * unchanged when it is off.
     */
    public void setArrowsState(boolean state) {
        if (gpxFile != null){
            if (getState() && gpxFile.getState()){
                if (!hiddenOnSafeMode){
                    if (mapInstance.getPreferencesManagerMap().getShowTrack()) {
                        if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()) {
                            pathArrows.setEnabled(state);
                        }
                    }

                } else {
                    if (getPathArrows()!=null && getPathArrows().getPoints()!=null && !getPathArrows().getPoints().isEmpty()){
                        pathArrows.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Runs on the single-thread executor. It needs more than one track point; if the computed file
     * is missing, nothing happens and no message is shown. The route is hidden and saved hidden
     * before the copy, and restored to its previous state if the copy fails.
     */
    public void loadAsTrack() {
        mapInstance.getGpxManager().getSingleThreadExecutor().execute(() ->{
            if (getTrackPoints().size() > 1){
                File testFile = new File(getEntityGpxRoute().getPathid() + "_routing0.gpx");
                if (testFile.exists()) {
                    //Disable Route if active.
                    boolean wasShown = getState();
                    setStateAndSave(false);

                    // Example: file title "Trip" and route name "Day1" give "Trip_Day1". If
                    // "Trip_Day1.gpx" exists, "Trip_Day1_1.gpx" is tried next, then "_2", and so
                    // on.
                    String baseName = fileNamePart(getGpxFile().getTitle()) + "_" + fileNamePart(getName());
                    String filePath = mapInstance.getStorageDir() + "/User/GPX/Imported/" + baseName + ".gpx";
                    File targetFile = new File(filePath);

                    int index = 1;
                    while (targetFile.exists()){
                        filePath = mapInstance.getStorageDir() + "/User/GPX/Imported/" + baseName + "_" + index + ".gpx";
                        filePath.replace("_0","");
                        targetFile = new File(filePath);
                        index++;
                    }
                    try {
                        // If the copy fails the route is shown again as before and nothing is loaded.
                        StorageUtil.copy(testFile, targetFile);
                    } catch (Exception e){
                        Log.e("GpxRoute", "Failed to copy route: " + e.getMessage(), e);
                        setStateAndSave(wasShown);
                        return;
                    }

                    // The copy is loaded as a user file, so it becomes an independent track.
                    mapInstance.getGpxManager().loadGpx(targetFile, GpxFile.gpxType.userFile, true);
                }
            } else{
                // Posted to the main thread handler because this lambda runs on the executor
                // thread, and a Toast must be shown from a thread with a Looper.
                mapInstance.getMainThreadHandler().post(() -> Toast.makeText(mapInstance.getContext(),"No Route Generated Yet!", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Lets the anonymous PathLayer subclasses pass this route, since "this" inside them refers to
     * the layer.
     */
    private GpxRoute getThis() {
        return this;
    }

    /**
     * String.valueOf turns a null title into "null". Forward slashes, backslashes and the platform
     * separator all become underscores, so "A/B\C" gives "A_B_C" and the name cannot reach another
     * directory.
     */
    private static String fileNamePart(String value) {
        return String.valueOf(value).replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }
}
