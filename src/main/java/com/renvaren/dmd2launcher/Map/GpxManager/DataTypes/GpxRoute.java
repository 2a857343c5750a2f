/*
 * Turns a GPX file's route points into a routed track drawn on the map, and keeps that track's
 * visibility, instruction pins and generated waypoints in step with the file and user preferences.
 * calculateRoute reuses a stored "_routing0.gpx" result when one exists. Otherwise it tries
 * WebRoutingService when online and falls back to the local RoutingEngine. Every success path ends
 * in processCalculatedGPX, which parses the result, rebuilds distances, path layers and pins, then
 * queues addRouteToMap on the GPX thread. Entity edits apply in memory at once and are persisted
 * through runInGPXThread, while addedToMap pairs addRouteToMap with removeRouteFromMap.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.DataTypes;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.InstructionIconGenerator;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.GpxParser;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.Gpx;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.RoutePoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackPoint;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.TrackSegment;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxRoute;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityGpxWaypoint;
import com.renvaren.dmd2launcher.Map.Router.CalculatorInterface;
import com.renvaren.dmd2launcher.Map.Router.WebRoutingService;
import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingContext;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.Map.TripPlanner.InitActions;
import com.renvaren.dmd2launcher.Map.TripPlanner.ProfileParameters;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.StorageUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mapsforge.poi.storage.PointOfInterest;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * One route inside a GpxFile. The path layers, POI markers, start/end and distance waypoints are
 * inherited fields; this class adds the instruction pin layer, the route-point waypoints and the
 * routing pipeline that fills them.
 */
public class GpxRoute extends GpxPathBase {

    /**
     * Set false at the start of each calculateRoute. It becomes true only after a result has been
     * processed: synchronously for a reused file, inside the queued GPX-thread task after web
     * routing, or in the engine callback after local routing. Error callbacks and missing segments
     * leave it false.
     */
    public boolean calculatedRouteSuccess = false;

    /**
     * True from the moment a profile file is found until a routing callback finishes or fails. It
     * stays true across the web-to-local fallback, and the reused-file path never sets it.
     */
    private boolean calculatingRoute = false;
    /**
     * Marker layer for turn-instruction icons. It is created lazily by getWaypointInstructions and
     * removed and nulled by clearTypeSpecificState, so most methods check it for null before use.
     */
    private ItemizedLayer pointPin;
    /**
     * Instruction waypoints kept by setInstructionWaypoints. Index i here pairs with index i of
     * waypointToTrackPoint, so the two lists must always be filled and cleared together.
     */
    private List<WayPoint> waypointInstruction;
    /**
     * For each kept instruction, the index of its nearest point in getTrackPoints().
     * updateVisibleInstructions compares these indexes with the current track position.
     */
    private List<Integer> waypointToTrackPoint;
    /**
     * Points the route is calculated through, in routing order. The constructor reverses this list
     * once when the stored route is inverted.
     */
    private List<RoutePoint> routePoints;
    /**
     * Map waypoints for the intermediate route points only, built in calculateRoute; the first and
     * last route points never get one. Stays null until the first intermediate point is processed.
     */
    private List<GpxWaypoint> RouteWaypoints = null;

    // Whether this route's layers are currently added to the map.
    private boolean addedToMap = false;

    /**
     * Database row backing this route. The getters read it directly, and the setters change it in
     * memory before persisting the change.
     */
    private final EntityGpxRoute entityGpxRoute;
    public EntityGpxRoute getEntityGpxRoute() {
        return entityGpxRoute;
    }
    // --- Abstract getter/setter overrides ---

    @Override
    public String getName() { return getEntityGpxRoute().getTitle(); }

    /**
     * Sets the in-memory title first so getName reflects it at once. The database write and the
     * refresh of the route list, if that list is visible, are queued together with runInGPXThread.
     */
    @Override
    public void setName(String name) {
        getEntityGpxRoute().setTitle(name);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            mapInstance.getDatabase().daoEntityRoutes().updateTitle(getEntityGpxRoute().getPathid(), name);
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRouteVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();
            }
        });
    }

    @Override
    public String getDescription() { return getEntityGpxRoute().getDescription(); }

    /**
     * Same pattern as setName: the in-memory value changes first, then a task queued on the GPX
     * thread stores the description and refreshes the visible route list.
     */
    @Override
    public void setDescription(String description) {
        getEntityGpxRoute().setDescription(description);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            mapInstance.getDatabase().daoEntityRoutes().updateDescription(getEntityGpxRoute().getPathid(), description);
            if (mapInstance.getGpxManager().getGpxBoxDialog().isGpxBoxRouteVisible()) {
                mapInstance.getGpxManager().getGpxBoxDialog().getGpxBoxRoutes().notifyDataChange();
            }
        });
    }

    @Override
    public int getOrder() { return getEntityGpxRoute().getSortorder(); }

    /**
     * Only the sort order is persisted here. Unlike setName and setDescription, no list refresh is
     * triggered.
     */
    @Override
    public void setTrackOrder(int order) {
        getEntityGpxRoute().setSortorder(order);
        mapInstance.getGpxManager().runInGPXThread(() -> mapInstance.getDatabase().daoEntityRoutes().updateSortorder(getEntityGpxRoute().getPathid(), order));
    }

    public String getProfile() { return getEntityGpxRoute().getProfile(); }

    @Override
    public boolean getIsInverted() { return getEntityGpxRoute().getIsInverted(); }

    /**
     * Stores the new flag, then the queued task undoes any earlier reversal of routePoints and
     * removes the route with deleteData true, so the cached result file and surface cache are
     * deleted. Only then is the route handed to gpxFile.reloadRoute. Without the deletion, any
     * later calculateRoute would find and reuse the previous result file. The deletion happens
     * only while the route is on the map, because removeRouteFromMap returns early otherwise.
     */
    @Override
    public void setInverted(boolean setInver) {
        getEntityGpxRoute().setIsInverted(setInver);
        mapInstance.getGpxManager().runInGPXThread(() -> {
            // Skips all work if the file was torn down between queuing and running.
            if (gpxFile == null || gpxFile.isDestroyed) return;
            mapInstance.getDatabase().daoEntityRoutes().updateInverted(getEntityGpxRoute().getPathid(), setInver);
            if (wasInverted) {
                Collections.reverse(routePoints);
            }
            removeRouteFromMap(true);
            gpxFile.reloadRoute(getThis());
        });
    }

    @Override
    public String getComment() { return getEntityGpxRoute().getComment(); }

    @Override
    public boolean getState() { return getEntityGpxRoute().getShow(); }

    @Override
    public String getPathid() { return getEntityGpxRoute().getPathid(); }

    /**
     * Runs on whichever thread calls it and writes only the color column of this route's row.
     */
    @Override
    protected void saveColorToDb(String color) {
        mapInstance.getDatabase().daoEntityRoutes().updateColor(entityGpxRoute.getPathid(), color);
    }

    /**
     * POIs found along this route are wrapped with this route as their owner and no waypoint
     * argument.
     */
    @Override
    protected GpxTrackPOI wrapPOI(PointOfInterest poi) {
        return new GpxTrackPOI(mapInstance, poi, null, this);
    }

    /**
     * Only decrements the pending POI-search counter; no layer work is done for a route here.
     */
    @Override
    protected void removeFromMapFallback() {
        pendingPOIsearch--;
    }

    /**
     * Drops the route-waypoint and instruction lists and tears down the pin layer. Each removal
     * has its own try, so a failure while clearing items still lets the layer be removed. pointPin
     * is nulled either way, so getWaypointInstructions builds a fresh layer on next use.
     */
    @Override
    // Route: clear waypoints and instructions
    protected void clearTypeSpecificState() {
        RouteWaypoints = null;
        waypointInstruction = null;
        waypointToTrackPoint = null;
        if (pointPin != null) {
            try {
                pointPin.removeAllItems();
            } catch (Exception e) {
            }
            try {
                mapInstance.getSourceManager().removeLayer(pointPin);
            } catch (Exception e) {
            }
            pointPin = null;
        }
    }

    /**
     * Hiding the file disables pins and route waypoints unconditionally. Showing it enables pins
     * only when instruction icons are on, using the showTrack preference as their value, while
     * route waypoints are shown regardless of showTrack.
     */
    @Override
    // Route: GpxFile state propagates to route waypoints and pointPin
    protected void onGpxFileStateChanged(boolean state) {
        if (!state) {
            if (pointPin != null) {
                pointPin.setEnabled(false);
            }

            if (RouteWaypoints != null) {
                for (GpxWaypoint routePoint : RouteWaypoints) {
                    routePoint.setState(false);
                }
            }
        } else {
            boolean showTrack = mapInstance.getPreferencesManagerMap().getShowTrack();

            if (pointPin != null) {
                if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons())
                    pointPin.setEnabled(showTrack);
                else
                    pointPin.setEnabled(false);
            }
            if (RouteWaypoints != null) {
                for (GpxWaypoint routePoint : RouteWaypoints) {
                    routePoint.setState(true);
                }
            }
        }
    }

    /**
     * Unlike onGpxFileStateChanged, the given value is applied directly to pins and route
     * waypoints, with pins still gated by the instruction-icons preference.
     */
    @Override
    // Route: tracks visibility changes waypoints and pointPin
    protected void onTracksVisibilityChanged(boolean visible) {
        if (pointPin != null) {
            if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons())
                pointPin.setEnabled(visible);
            else
                pointPin.setEnabled(false);
        }
        if (RouteWaypoints != null) {
            for (GpxWaypoint routePoint : RouteWaypoints) {
                routePoint.setState(visible);
            }
        }
    }

    /**
     * Returns the live inherited list, not a copy. resetTrackProcessingState replaces it with a
     * new list, so a caller holding the old reference keeps the previous result's distances.
     */
    public List<Double> getPointsDistancesFromStart(){
        return trackPointsDistancesFromStart;
    }
    /**
     * Lazily creates an empty list so callers never get null. Otherwise it is the same list the
     * constructor received and setInverted reverses.
     */
    public List<RoutePoint> getRoutePoints() {
        if (routePoints == null) {
            routePoints = new ArrayList<>();
        }
        return routePoints;
    }


    /**
     * Starts routing immediately. After the base class is set up, the point list is reversed once
     * if needed, then calculateRoute runs on the constructing thread. That can insert waypoint
     * rows into the database and start web or local routing before the constructor returns.
     */
    public GpxRoute(GpxFile gpxFile, MapInstance mapInstance, EntityGpxRoute entityGpxRoute, String defaultColor, List<RoutePoint> routePoints,List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        super(gpxFile, mapInstance, defaultColor, entityGpxRoute.getColor(), entityGpxWaypointsForFile);
        this.entityGpxRoute = entityGpxRoute;
        this.routePoints = routePoints;

        // wasInverted stops the same list from being reversed twice, and setInverted uses it to
        // undo this reversal.
        if (getIsInverted() && !wasInverted) {
            Collections.reverse(routePoints);
            wasInverted = true;
        }

        calculateRoute(routePoints,entityGpxWaypointsForFile);
    }

    public boolean isCalculatingRoute() {
        return calculatingRoute;
    }

    /**
     * addRouteToMap calls this to add the route-point waypoints to the file's waypoint list. It is
     * skipped when the file is gone or no intermediate points exist.
     */
    public void addRoutePointsWaypoint() {
        if (gpxFile != null && !gpxFile.isDestroyed && RouteWaypoints != null) {
            gpxFile.getWaypoints().addAll(RouteWaypoints);
        }
    }

    /**
     * Counterpart of addRoutePointsWaypoint, used by removeRouteFromMap. removeAll drops every
     * matching element, so entries added more than once are all removed.
     */
    private void removeRoutePointsWaypoint() {
        if (RouteWaypoints != null)
            gpxFile.getWaypoints().removeAll(RouteWaypoints);
    }

    /**
     * Calculates the route through the given route points, reusing a previous
     * routing result on disk when present. For "ReroutedSection" files, two
     * NogoPoints are placed at the previous location and 20 m behind the
     * current position.
     */
    public void calculateRoute(List<RoutePoint> TrackPoints,List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        // A missing or destroyed file leaves nothing to route or draw.
        if (gpxFile == null || gpxFile.isDestroyed) return;

        // Reset before any early return below, so a caller never sees success left over from an
        // earlier run.
        calculatedRouteSuccess = false;

        // Takes the current layers off the map, if they were added, while keeping the result file.
        // This also clears addedToMap, which later lets applyWaypointStatesAndAddToMap queue a
        // fresh addRouteToMap.
        removeRouteFromMap(false);
        // If a routing result for this route is already on disk, reuse it
        // instead of re-running the routing engine.
        if(new File(getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing0.gpx").exists()){
            // Example: a pathid of "/x/Trip.gpx" gives "/x/Trip_routing0.gpx", the same name the
            // routing callbacks read and removeRouteFromMap deletes.
            String GPXname = getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing0.gpx";
            // This path processes the file synchronously, never sets calculatingRoute and builds
            // no route-point waypoints, because it returns before the loop below.
            processCalculatedGPX(GPXname,entityGpxWaypointsForFile);
            calculatedRouteSuccess = true;
            return;
        }


        // Build the waypoint list for the RoutingEngine.
        RoutingContext c = new RoutingContext();

        // One routing waypoint per route point, in list order, with coordinates in the integer
        // encoding of asLongitude and asLatitude.
        List<OsmNodeNamed> wpts = new ArrayList<>();

        // Rerouted sections are recognised only by this substring in the file title. The same
        // check gates the nogo points, the running-time cap and error reporting.
        boolean isReroutedSection = gpxFile.getTitle().contains("ReroutedSection");

        // When recalculating a rerouted section, push a 20m NogoPoint at the
        // user's previous location.
        if (isReroutedSection && mapInstance.prevLocationForNoGo != null) {
            c.nogopoints = new ArrayList<>();

            OsmNodeNamed nogoLastPos = new OsmNodeNamed();
            nogoLastPos.ilon = asLongitude(mapInstance.prevLocationForNoGo.getLongitude());
            nogoLastPos.ilat = asLatitude(mapInstance.prevLocationForNoGo.getLatitude());
            nogoLastPos.name = "nogo20_prev";
            nogoLastPos.radius = 20; // meters
            nogoLastPos.isNogo = true;
            nogoLastPos.nogoWeight = Double.NaN;
            c.nogopoints.add(nogoLastPos);

            // Second NogoPoint 20 m behind the current position, opposite to
            // the current heading.
            double headingRad = Math.toRadians((mapInstance.location.getBearing() + 180.0) % 360.0);
            // 20 m as an angular distance on the Earth's surface
            double theta = 3.1392246115209545e-06;
            // Destination-point formula on a sphere: starting from the current position, move the
            // angular distance theta along headingRad. Example: a bearing of 180 makes headingRad
            // 0, which is due north, so lat2r = lat1r + theta and lon2r = lon1r.
            double lat1r = Math.toRadians(mapInstance.location.getLatitude());
            double lon1r = Math.toRadians(mapInstance.location.getLongitude());
            double lat2r = Math.asin(
                    Math.sin(lat1r) * Math.cos(theta)
                    + Math.cos(lat1r) * Math.sin(theta) * Math.cos(headingRad));
            double lon2r = lon1r + Math.atan2(
                    Math.sin(headingRad) * Math.sin(theta) * Math.cos(lat1r),
                    Math.cos(theta) - Math.sin(lat1r) * Math.sin(lat2r));
            GeoPoint projected = new GeoPoint(Math.toDegrees(lat2r), Math.toDegrees(lon2r));

            // Same radius and flags as the first nogo point; only the position and name differ.
            OsmNodeNamed nogoProjected = new OsmNodeNamed();
            nogoProjected.ilon = asLongitude(projected.getLongitude());
            nogoProjected.ilat = asLatitude(projected.getLatitude());
            nogoProjected.name = "nogo20_back";
            nogoProjected.radius = 20; // meters
            nogoProjected.isNogo = true;
            nogoProjected.nogoWeight = Double.NaN;
            c.nogopoints.add(nogoProjected);
        }

        // Convert RoutePoints to OsmNodeNamed and create waypoints for the
        // intermediate route points.
        int pointCount = 1;
        // pointCount is 1-based. Point 1 is the start and point TrackPoints.size() is the
        // destination, and only points strictly between them become map waypoints. Example with 4
        // points: points 2 and 3 get waypoints with ids 300002 and 300003.
        for (RoutePoint currentPoint : TrackPoints) {
            OsmNodeNamed wpt_local = new OsmNodeNamed();
            wpt_local.name = "Point" + pointCount;
            wpt_local.ilon = asLongitude(currentPoint.getLongitude());
            wpt_local.ilat = asLatitude(currentPoint.getLatitude());
            wpts.add(wpt_local);
            // Created on first use and only appended to here; this method never removes earlier
            // entries.
            if (RouteWaypoints == null){
                RouteWaypoints = new ArrayList<>();
            }
            EntityGpxWaypoint entityGpxWaypoint = null;
            if (entityGpxWaypointsForFile != null && !entityGpxWaypointsForFile.isEmpty())
                for (EntityGpxWaypoint wp : entityGpxWaypointsForFile) {
                    // Searches for a stored waypoint with id 300000 plus the point's position on
                    // this route's path. If one is found it is reused; otherwise a new one is
                    // inserted below.
                    if (wp.getId() == 300000 + pointCount) {
                        // An id match alone is not enough: the stored row must also belong to this
                        // route's path. If several rows match, the last one in the list wins, and
                        // with no match a new row is created below.
                        if (wp.getPath().equals(entityGpxRoute.getPath()))
                            entityGpxWaypoint = wp;
                    }
                }

            // The empty branch means the start and end points get no route-point waypoint.
            if (pointCount == 1 || pointCount == TrackPoints.size()) {

            } else {
                if (entityGpxWaypoint == null) {
                    // New rows are keyed by the route's path plus "_" plus the id, for example
                    // path + "_300002" for point 2. They are inserted on the calling thread.
                    entityGpxWaypoint = new EntityGpxWaypoint(entityGpxRoute.getPath() + "_" + (300000 + pointCount));
                    entityGpxWaypoint.setPath(entityGpxRoute.getPath());
                    entityGpxWaypoint.setId(300000 + pointCount);
                    entityGpxWaypoint.setShow(true);
                    // A missing name falls back to "Route Point N", with N the 1-based index, and
                    // a missing description becomes empty.
                    if (currentPoint.getName() == null)
                        entityGpxWaypoint.setTitle("Route Point " + pointCount);
                    else
                        entityGpxWaypoint.setTitle(currentPoint.getName());

                    if (currentPoint.getDesc() == null)
                        entityGpxWaypoint.setDescription("");
                    else
                        entityGpxWaypoint.setDescription(currentPoint.getDesc());

                    entityGpxWaypoint.setIcon("Route Point");

                    mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
                }
                // Show is forced true even for a reused row whose stored flag was false. Real
                // visibility is applied later through setState calls.
                entityGpxWaypoint.setShow(true);
                GpxWaypoint gpxWaypoint = new GpxWaypoint(mapInstance, entityGpxWaypoint, new GeoPoint(currentPoint.getLatitude(), currentPoint.getLongitude()), GpxFile.gpxType.userFile);
                gpxWaypoint.setIsAutoGenerated(true);
                gpxWaypoint.setClosestRoute(getThis());
                RouteWaypoints.add(gpxWaypoint);
            }
            pointCount++;
        }

        // Routes carry their own profile and parameters; fall back to
        // "road-fast-all" when none is stored.
        String routeProfile = entityGpxRoute.getProfile();
        if (routeProfile == null) routeProfile = "road-fast-all";
        // The profile string yields a base profile, whose file becomes the routing function, and a
        // parameter map. The map goes to the web service and, as keyValues, to the local engine.
        ProfileParameters.ProfileConfig parsedConfig = ProfileParameters.parseProfileString(routeProfile);
        // Re-copy the profiles if the profile file is missing.
        String functionPath = InitActions.getProfilesPath(mapInstance) + parsedConfig.getBaseProfile().getFilename();
        // The copy is attempted once. If the file is still missing afterwards, routing is
        // abandoned in the else branch below.
        if (!new File(functionPath).exists()){
            InitActions.copyProfilesIfNeeded(mapInstance);
        }
        if (new File(functionPath).exists()){
            // Marked busy only once routing is really going to start.
            calculatingRoute = true;
            c.localFunction = functionPath;
            c.keyValues = parsedConfig.getParameters();

            // Request verbose (7) turn instructions
            c.turnInstructionMode = 7;

            // Memory budget: half of the available memory, at least 128 MB.
            c.memoryclass = Math.max(128, mapInstance.getAvailableMemoryMb() / 2);

            // With the memory budget above, 600 MB available gives 300, while 200 MB gives 128,
            // because 200 / 2 = 100 is below the floor. rawTrackPath is cleared so no earlier
            // track is handed to the engine.
            c.rawTrackPath = null;

            // Connectivity is checked only once here. A later web failure falls back to local
            // routing without checking again.
            if(CheckInternetStatus.isConnected(mapInstance.getContext())) {
                // Try web routing first when internet is available
                tryWebRouting(wpts, functionPath, parsedConfig.getParameters(), entityGpxWaypointsForFile, c);
            } else {
                // No internet - use local BRouter immediately
                calculateRouteLocal(wpts, c, entityGpxWaypointsForFile);
            }
        }else {
            // Only logged: calculatedRouteSuccess stays false and routeLoadError is not called.
            Log.e("GpxRoute", "Profile not found");
            calculatingRoute = false;
        }
    }
    /**
     * Try web routing first, fall back to local BRouter on failure.
     */
    private void tryWebRouting(List<OsmNodeNamed> wpts, String functionPath, Map<String, String> profileParams, List<EntityGpxWaypoint> entityGpxWaypointsForFile, RoutingContext c) {
        // A new service is created per call and shut down in every callback branch, so it must not
        // be used after a callback has run.
        WebRoutingService webService = new WebRoutingService(mapInstance.getContext());
        webService.calculateRoute(wpts, functionPath, profileParams, new WebRoutingService.WebRoutingCallback() {
            @Override
            public void onSuccess(List<GeoPoint> trackPoints, List<WebRoutingService.InstructionWaypoint> instructionWaypoints, double routeDistance, int routeDuration) {
                // The file may have been destroyed while the request was in flight. The result is
                // then discarded without writing anything.
                if (gpxFile == null || gpxFile.isDestroyed) {
                    webService.shutdown();
                    return;
                }

                String GPXname = getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing0.gpx";

                // Save web route as GPX file
                boolean saved = saveRouteAsGpx(trackPoints, instructionWaypoints, GPXname);

                // Success is set once the queued processing has given the route its bounds.
                if (saved) {
                    // calculatingRoute is cleared before processing is queued.
                    // calculatedRouteSuccess is set inside the queued task only after
                    // processCalculatedGPX returns, so success is reported only once bounds and
                    // layers exist.
                    calculatingRoute = false;
                    mapInstance.getGpxManager().runInGPXThread(() -> { processCalculatedGPX(GPXname, entityGpxWaypointsForFile); calculatedRouteSuccess = true; });
                } else {
                    // The local fallback is posted to the main thread handler and reuses the same
                    // wpts and RoutingContext, including any nogo points.
                    Log.e("GpxRoute", "Failed to save web route GPX - falling back to local routing");
                    // Fall back to local routing
                    mapInstance.getMainThreadHandler().post(() -> calculateRouteLocal(wpts, c, entityGpxWaypointsForFile));
                }

                // Shut down after the branch above has queued or posted its work.
                webService.shutdown();
            }

            @Override
            public void onFailure(String errorMessage) {
                // calculatingRoute stays true here, because the posted local run clears it when it
                // finishes.
                Log.e("GpxRoute", "Web routing failed: " + errorMessage + " - falling back to local routing");
                webService.shutdown();
                // Fall back to local routing
                mapInstance.getMainThreadHandler().post(() -> calculateRouteLocal(wpts, c, entityGpxWaypointsForFile));
            }
        });
    }

    /**
     * Save web route result as GPX file.
     */
    private boolean saveRouteAsGpx(List<GeoPoint> trackPoints,
                                   List<WebRoutingService.InstructionWaypoint> instructionWaypoints,
                                   String outputPath) {
        // Builds a minimal GPX 1.1 document in memory: instruction waypoints first, then one track
        // with one segment. processCalculatedGPX reads that layout back through the first track.
        try {
            StringBuilder gpx = new StringBuilder();

            // GPX Header
            gpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            gpx.append("<gpx version=\"1.1\" creator=\"DMD2-WebRouting\">\n");

            // Add waypoints from instructions (for navigation)
            if (instructionWaypoints != null) {
                for (WebRoutingService.InstructionWaypoint wpt : instructionWaypoints) {
                    // Locale.US keeps a dot as the decimal separator, so coordinates stay
                    // parseable on devices set to a comma locale. Six decimals are kept, so
                    // 48.1371234 is written as 48.137123.
                    gpx.append(String.format(Locale.US, "  <wpt lat=\"%.6f\" lon=\"%.6f\">\n",
                            wpt.latitude, wpt.longitude));
                    // Names are escaped because they become element text. No locale is needed here
                    // because only a string is formatted.
                    gpx.append(String.format("    <name>%s</name>\n", escapeXml(wpt.name)));
                    gpx.append("  </wpt>\n");
                }
            }

            // Track (the actual route)
            gpx.append("  <trk>\n");
            gpx.append("    <trkseg>\n");

            // Every track point is written, including consecutive duplicates.
            // filterSegmentGeoPoints drops near-duplicates when the file is read back.
            for (GeoPoint point : trackPoints) {
                gpx.append(String.format(Locale.US, "      <trkpt lat=\"%.6f\" lon=\"%.6f\"/>\n",
                        point.getLatitude(), point.getLongitude()));
            }

            gpx.append("    </trkseg>\n");
            gpx.append("  </trk>\n");
            gpx.append("</gpx>\n");

            // Write to file
            try (FileWriter fileWriter = new FileWriter(outputPath)) {
                // try-with-resources closes the writer even if writing fails, and the exception
                // still reaches the outer catch.
                fileWriter.write(gpx.toString());
            }

            // Any failure, including while building the string, returns false, which makes the
            // caller fall back to local routing.
            return true;
        } catch (Exception e) {
            Log.e("GpxRoute", "Failed to save GPX: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Null becomes empty text. "&" is replaced first so the ampersands added by the later
     * replacements are not escaped again. For example, A&B<C becomes A&amp;B&lt;C.
     */
    private String escapeXml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private void calculateRouteLocal(List<OsmNodeNamed> wpts, RoutingContext c, List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        // Engine callbacks. Each one that changes state checks gpxFile.isDestroyed first, so a
        // route torn down during routing does nothing more.
        CalculatorInterface calculator = new CalculatorInterface() {
            @Override
            public void trackReady(boolean isdirty) {
                // Reads the engine's first output, the base name plus "0.gpx", which is also the
                // file calculateRoute looks for on the next run. The isdirty flag is not used.
                if (gpxFile.isDestroyed) return;

                calculatingRoute = false;
                String GPXname = getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing0.gpx";
                // Success is set once the route has its bounds, so the file's gpxFileReady never adds it without them.
                processCalculatedGPX(GPXname,entityGpxWaypointsForFile);
                calculatedRouteSuccess = true;
            }

            @Override
            public void missingSegments() {
                // Missing map segments count as a failure. The user is told through routeLoadError
                // only when the file and the route are shown and the file is not a rerouted
                // section.
                if (gpxFile.isDestroyed) return;
                calculatingRoute = false;
                calculatedRouteSuccess = false;
                if (getGpxFile().getState() && getState() && !gpxFile.getTitle().contains("ReroutedSection")) {
                    mapInstance.getGpxManager().routeLoadError(getThis());
                }
            }

            @Override
            public void calculationError(String error) {
                // Logged before the destroyed check, so errors are recorded even for a torn-down
                // route.
                Log.e("GpxRoute", "Local routing calculation error: " + error);
                if (gpxFile.isDestroyed) return;
                calculatingRoute = false;
                calculatedRouteSuccess = false;
                if (getGpxFile().getState() && getState() && !gpxFile.getTitle().contains("ReroutedSection")) {
                    mapInstance.getGpxManager().routeLoadError(getThis());
                }
            }

            // Left empty; instruction pins are built later from the waypoints found in the parsed
            // result file.
            @Override
            public void getInstructions(OsmTrack track, List<OsmNodeNamed> wpts) {
            }
        };

        // The engine gets the base name without an index, and the callbacks read index 0.
        File segmentDir = InitActions.getSegmentFilePath(mapInstance);
        String GPXname = getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing";

        // Without the segment directory routing cannot start. The failure is reported the same way
        // the engine callbacks report theirs.
        if (!segmentDir.exists() || !segmentDir.isDirectory()) {
            Log.e("GpxRoute", "Segment directory does not exist: " + segmentDir.getAbsolutePath());
            calculatingRoute = false;
            calculatedRouteSuccess = false;
            if (!gpxFile.isDestroyed && getGpxFile().getState() && getState() && !gpxFile.getTitle().contains("ReroutedSection"))
                mapInstance.getGpxManager().routeLoadError(getThis());
            return;
        }

        // Verify lookups.dat lives next to the profile; re-copy the profiles
        // if it is missing.
        File profileDir = new File(c.localFunction).getParentFile();
        // c.localFunction was set in calculateRoute, so lookups.dat is expected in the profile's
        // own folder. Routing goes on even if the re-copy does not restore the file.
        File lookupsFile = new File(profileDir, "lookups.dat");
        if (!lookupsFile.exists()) {
            Log.e("GpxRoute", "lookups.dat missing at: " + lookupsFile.getAbsolutePath()
                    + " - re-copying profiles");
            InitActions.copyProfilesIfNeeded(mapInstance);
        }

        // Delete the previous *_routing*.gpx outputs before the engine
        // writes new ones.
        for (int altIdx = 0; altIdx < 3; altIdx++) {
            // Indices 0 to 2 are deleted so an older result cannot be read as the new one. If this
            // run then fails, calculateRoute's reuse check also finds nothing and routes again
            // next time.
            File staleGpx = new File(GPXname + altIdx + ".gpx");
            if (staleGpx.exists()) {
                staleGpx.delete();
            }
        }

        boolean isReroutedSection = gpxFile.getTitle().contains("ReroutedSection");
        RoutingEngine re;
        try {
            // Built in mode 0 with no second argument. start() launches the engine, which reports
            // back only through the calculator callbacks.
            re = new RoutingEngine(
                    GPXname,
                    null,
                    segmentDir,
                    wpts,
                    c,
                    calculator,
                    0,  // MODE_NORMAL
                    false, // quitAfterTrackPrepared
                    false); // verbose

            // Cap rerouted sections at 30s running time.
            if (isReroutedSection) {
                re.setMaxRunningTime(30_000);
            }

            re.start();
        } catch (Exception e) {
            // A failure to build or start the engine is handled like a callback failure: both
            // flags are cleared, and routeLoadError is called for a visible route that is not a
            // rerouted section.
            Log.e("GpxRoute", "Failed to create RoutingEngine: " + e.getMessage(), e);
            calculatingRoute = false;
            calculatedRouteSuccess = false;
            if (!gpxFile.isDestroyed && getGpxFile().getState() && getState() && !gpxFile.getTitle().contains("ReroutedSection"))
                mapInstance.getGpxManager().routeLoadError(getThis());
        }
    }

    /**
     * Process GPX file from routing calculation.
     */
    private void processCalculatedGPX(String GPXname, List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        // Reached synchronously for a reused file, from the GPX thread after web routing, and from
        // the engine callback after local routing.
        if (gpxFile == null || gpxFile.isDestroyed) return;

        // Parse the GPX file produced by RoutingEngine / WebRoutingService
        Gpx calculatedGPX = parseGpxFile(GPXname);
        // A parse failure skips the rebuild but still applies waypoint states and queues the map
        // add, so the route is re-added with its current layers.
        if (calculatedGPX != null) {
            // Everything derived from a previous result is cleared before the new one is read.
            resetTrackProcessingState();
            TrackProcessingContext ctx = new TrackProcessingContext();
            // Empty unless this is a rerouted section with an original route available. An empty
            // list turns off the rejoin cut in filterSegmentGeoPoints.
            List<GeoPoint> reroutedTrackPoints = collectReroutedTrackPoints();

            // A result without tracks returns here, after the reset. Unlike a parse failure, it
            // never reaches applyWaypointStatesAndAddToMap.
            if (calculatedGPX.getTracks() == null || calculatedGPX.getTracks().isEmpty()) return;

            processAllTrackSegments(calculatedGPX, reroutedTrackPoints, ctx,entityGpxWaypointsForFile);

            // The bounds gathered while walking the points become the route's bounding box.
            buildPathLayersAndInstructions(calculatedGPX, ctx.trackPoints, ctx.mostSouth, ctx.mostWest, ctx.mostNorth, ctx.mostEast);
        }

        applyWaypointStatesAndAddToMap();
    }

    private Gpx parseGpxFile(String GPXname) {
        // Returns null on any failure, including a missing file; the caller treats null as nothing
        // to rebuild.
        Gpx calculatedGPX = null;
        File gpx = new File(GPXname);
        GpxParser gpxParser = new GpxParser();
        try {
            InputStream in;
            // Files.newInputStream needs API level 26, so older devices use FileInputStream. Both
            // are wrapped in buffering.
            if (Build.VERSION.SDK_INT >= 26) {
                in = new DataInputStream(new BufferedInputStream(Files.newInputStream(gpx.toPath())));
            } else {
                in = new DataInputStream(new BufferedInputStream(new FileInputStream(gpx)));
            }
            try {
                calculatedGPX = gpxParser.parse(in);
            } finally {
                // Closed in finally so the stream is released even when parsing throws.
                in.close();
            }
        } catch (Exception e) {
            Log.e("GpxRoute", "GPX parse error: " + e.getMessage());
        }
        return calculatedGPX;
    }

    private void resetTrackProcessingState() {
        // Distances start over from zero on a new list. Paths and pins are cleared in place, so
        // buildPathLayersAndInstructions can reuse the same layer objects.
        trackTotalDistance = 0;
        trackPointsDistancesFromStart = new ArrayList<>();
        if (pointsForSearch != null)
            pointsForSearch.clear();
        if (pathLayer != null)
            pathLayer.clearPath();
        if (pathLayerBack != null)
            pathLayerBack.clearPath();
        if (pathArrows != null)
            pathArrows.clearPath();
        if (pointPin != null) {
            pointPin.removeAllItems();
        }
    }

    // For a "ReroutedSection" file, collect the track points of the original
    // route so the calculated section can be cut where it rejoins it.
    private List<GeoPoint> collectReroutedTrackPoints() {
        List<GeoPoint> reroutedTrackPoints = new ArrayList<>();
        // Either the recalculation manager or its original route may be absent; in both cases the
        // list stays empty.
        if (gpxFile.getTitle().contains("ReroutedSection") && mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager() != null && mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager().getReRoutingOriginalRoute() != null) {
            reroutedTrackPoints.addAll(mapInstance.getGpxManager().getAnalysisManager().getRecalculationManager().getReRoutingOriginalRoute().getTrackPoints());
        }
        return reroutedTrackPoints;
    }

    private List<GeoPoint> filterSegmentGeoPoints(TrackSegment segment, List<GeoPoint> reroutedTrackPoints) {
        // A point is kept only if it lies more than 0.00005 from the last kept point, as measured
        // by GeoPoint.distance. This drops repeated and nearly repeated points.
        List<GeoPoint> filtered = new ArrayList<>();
        GeoPoint prevClean = null;
        for (TrackPoint trkPt : segment.getTrackPoints()) {
            GeoPoint tmp = new GeoPoint(trkPt.getLatitude(), trkPt.getLongitude());
            if (prevClean == null || prevClean.distance(tmp) > 0.00005) {
                filtered.add(tmp);
                // Once a kept point lies within 10 m of the original route, the segment is cut:
                // that point is kept and the rest are dropped, so a rerouted section ends where it
                // rejoins. The check also runs on the first kept point.
                if (!reroutedTrackPoints.isEmpty() && isPointNearPolyline(tmp, reroutedTrackPoints, 10)) break;
                prevClean = tmp;
            }
        }
        return filtered;
    }

    private void processAllTrackSegments(Gpx calculatedGPX, List<GeoPoint> reroutedTrackPoints,
                                         TrackProcessingContext ctx,List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        // Only the first track is read. Its segments are walked in order, with distances carried
        // across segments through trackTotalDistance.
        List<TrackSegment> segments = calculatedGPX.getTracks().get(0).getTrackSegments();
        for (TrackSegment trackSegment : segments) {
            // Checked once per segment, so a teardown stops processing between segments.
            if (gpxFile.isDestroyed) return;
            double segmentDistance = 0;
            GeoPoint prevPoint = null;
            // Starting above 10000 makes the second point of every segment a POI search point.
            // After that, a point is added each time more than 10000 has built up. Example with
            // 4000 steps: the 2nd point is added, then the 5th once 12000 has built up.
            double totalDistanceForPOIS = 10001;

            List<GeoPoint> filteredPoints = filterSegmentGeoPoints(trackSegment, reroutedTrackPoints);

            for (GeoPoint trackPoint : filteredPoints) {
                if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint()) {
                }

                updateBoundingBox(trackPoint, ctx);

                // Assigned only while firstPoint is null.
                if (firstPoint == null) {
                    firstPoint = trackPoint;
                }

                if (prevPoint != null) {
                    // Both altitudes are passed as 0, so elevation does not add to the distance.
                    double distance = GpxUtils.Distance(prevPoint.getLatitude(), prevPoint.getLongitude(), 0, trackPoint.getLatitude(), trackPoint.getLongitude(), 0);
                    segmentDistance += distance;

                    int distanceInt = getAutoWaypointDistanceMeters();

                    // The interval counter lives in ctx, so it runs across segments. On reaching
                    // the interval it resets to 0, dropping any overshoot, and the label total
                    // grows by exactly one interval. Example with 5000: at 4990, a 30 m step gives
                    // 5020, so a waypoint labelled 5000 goes here and the next one needs a further
                    // 5000 from this point.
                    if (mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint()) {
                        ctx.trackAutoWaypoint += distance;
                        if (ctx.trackAutoWaypoint >= distanceInt) {
                            ctx.trackAutoWaypoint = 0;
                            ctx.trackAutoWaypointTotal += distanceInt;
                            createAutoDistanceWaypoint(trackPoint, ctx.trackAutoWaypointTotal,entityGpxWaypointsForFile);
                        }
                    }

                    totalDistanceForPOIS += distance;
                    if (totalDistanceForPOIS > 10000) {
                        if (pointsForSearch == null)
                            pointsForSearch = new ArrayList<>();

                        pointsForSearch.add(trackPoint);
                        totalDistanceForPOIS = 0;
                    }

                    // The point list, the distance list and lastPoint grow together, so
                    // trackPointsDistancesFromStart[i] is the distance from the route start to
                    // trackPoints[i].
                    ctx.trackPoints.add(trackPoint);
                    lastPoint = trackPoint;
                    // Stores the distance from the route start: the earlier segments' total plus
                    // this segment's progress. For example, 80 m into a segment that starts after
                    // 1200 m stores 1280.
                    if (trackTotalDistance == 0) {
                        trackPointsDistancesFromStart.add(segmentDistance);
                    } else {
                        trackPointsDistancesFromStart.add(trackTotalDistance + segmentDistance);
                    }

                } else {
                    // A segment's first point has no step before it. It is stored at the total of
                    // the earlier segments, 0.0 for the very first point, and is never a POI
                    // search point.
                    if (trackPointsDistancesFromStart == null) {
                        trackPointsDistancesFromStart = new ArrayList<>();
                    }
                    if (trackTotalDistance == 0)
                        trackPointsDistancesFromStart.add(0.0);
                    else
                        trackPointsDistancesFromStart.add(trackTotalDistance);
                    ctx.trackPoints.add(trackPoint);
                }
                prevPoint = trackPoint;
            }
            // Added only after the segment, so points inside it use the total from before the
            // segment.
            trackTotalDistance += segmentDistance;
        }
    }

    private void updateBoundingBox(GeoPoint trackPoint, TrackProcessingContext ctx) {
        // TrackProcessingContext starts each bound at the opposite extreme, so the first point
        // sets all four.
        if (trackPoint.getLongitude() < ctx.mostWest) ctx.mostWest = trackPoint.getLongitude();
        if (trackPoint.getLongitude() > ctx.mostEast) ctx.mostEast = trackPoint.getLongitude();
        if (trackPoint.getLatitude() > ctx.mostNorth) ctx.mostNorth = trackPoint.getLatitude();
        if (trackPoint.getLatitude() < ctx.mostSouth) ctx.mostSouth = trackPoint.getLatitude();
    }

    private int getAutoWaypointDistanceMeters() {
        // Maps the interval index from preferences to metres. With miles on, the values are the
        // metre equivalents of 5, 10, 25, 50, 100 and 250 miles. An unknown index gives 5000 in
        // both unit systems.
        switch (mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval()) {
            case 0: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 8046 : 5000;
            case 1: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 16093 : 10000;
            case 2: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 40233 : 25000;
            case 3: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 80467 : 50000;
            case 4: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 160934 : 100000;
            case 5: return mapInstance.getPreferencesManagerMap().getUseMiles() ? 402336 : 250000;
            default: return 5000;
        }
    }

    private void createAutoDistanceWaypoint(GeoPoint trackPoint, double trackAutoWaypointTotal,List<EntityGpxWaypoint> entityGpxWaypointsForFile) {
        if (distanceWayPoints == null)
            distanceWayPoints = new ArrayList<>();
        EntityGpxWaypoint entityGpxWaypoint = null;
        // The n-th waypoint, counting from 0, is matched to a stored row with id 5000 + n on the
        // same path, so rows created on an earlier run are reused in order.
        if (entityGpxWaypointsForFile != null && !entityGpxWaypointsForFile.isEmpty())
            for (EntityGpxWaypoint wp : entityGpxWaypointsForFile) {
                if (wp.getId() == 5000 + distanceWayPoints.size()) {
                    if (wp.getPath().equals(entityGpxRoute.getPath()))
                        entityGpxWaypoint = wp;
                }
            }

        if (entityGpxWaypoint == null) {
            // The new row's key joins the interval index and n as text. For example, interval 1
            // and n 3 give path + "_13".
            entityGpxWaypoint = new EntityGpxWaypoint(entityGpxRoute.getPath() + "_" + mapInstance.getPreferencesManagerMap().getShowAutoDistanceInterval() + distanceWayPoints.size());
            entityGpxWaypoint.setPath(entityGpxRoute.getPath());
            entityGpxWaypoint.setId(5000 + distanceWayPoints.size());
            entityGpxWaypoint.setShow(true);
            // The title is the formatted total with every ".0" removed, so a formatter output of
            // "10.0 km" would show as "10 km". The description keeps the unchanged text.
            entityGpxWaypoint.setTitle(Conversions.distanceFromMetersToString(trackAutoWaypointTotal, mapInstance.getPreferencesManagerMap().getUseMiles(), true).replace(".0", ""));
            entityGpxWaypoint.setDescription(mapInstance.getContext().getString(R.string.gpx_manager_settings_auto_waypoint_distance_desc) + " " + Conversions.distanceFromMetersToString(trackAutoWaypointTotal, mapInstance.getPreferencesManagerMap().getUseMiles(), true));
            entityGpxWaypoint.setIcon("Flag, Blue");
            mapInstance.getDatabase().daoEntityGpxWaypoints().insert(entityGpxWaypoint);
        }
        // As in calculateRoute, show is forced true; real visibility is applied in
        // applyWaypointStatesAndAddToMap.
        entityGpxWaypoint.setShow(true);
        GpxWaypoint gpxWaypoint = new GpxWaypoint(mapInstance, entityGpxWaypoint, trackPoint, GpxFile.gpxType.userFile);
        gpxWaypoint.setIsRouteGenerated();
        gpxWaypoint.setClosestRoute(getThis());
        gpxWaypoint.setIsAutoGenerated(true);
        distanceWayPoints.add(gpxWaypoint);
    }

    private void buildPathLayersAndInstructions(Gpx calculatedGPX, List<GeoPoint> trackPoints,
                                                double mostSouth, double mostWest, double mostNorth, double mostEast) {
        // Returns without touching layers or instructions when the file is destroyed.
        if (gpxFile.isDestroyed) return;

        if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint()) {
        }
        if (gpxFile.isDestroyed) return;

        List<WayPoint> wayPoints = new ArrayList<>();
        // With no track points, no layer is filled and boundingBox keeps its previous value, but
        // the destination waypoint below is still added.
        if (!trackPoints.isEmpty()) {

            // Layers are created on first use and reused afterwards. They are filled in the order
            // back outline, main line, arrows.
            if (pathLayerBack == null) pathLayerBack = getTrackBackPathLayer();
            pathLayerBack.addPoints(trackPoints);

            if (pathLayer == null) pathLayer = getTrackPathLayer();
            pathLayer.addPoints(trackPoints);

            if (pathArrows == null) pathArrows = getTrackArrowsOnMap();
            pathArrows.addPoints(trackPoints);

            // BoundingBox takes its arguments as south, west, north, east.
            boundingBox = new BoundingBox(mostSouth, mostWest, mostNorth, mostEast);

            // Route points become candidate instructions only when the result file already has
            // waypoints. They carry their own names, and those without a name are dropped later as
            // "default".
            if (!calculatedGPX.getWayPoints().isEmpty()) {
                if (pathLayer != null){
                    {
                        wayPoints.addAll(calculatedGPX.getWayPoints());
                        // These new lists are cleared again and refilled by
                        // setInstructionWaypoints.
                        waypointInstruction = new ArrayList<>();
                        waypointToTrackPoint = new ArrayList<>();
                        for (RoutePoint current : getRoutePoints()) {
                            WayPoint wayPoint = new WayPoint.Builder().
                                    setCmt("Route Point").
                                    setDesc(current.getDesc()).
                                    setLatitude(current.getLatitude()).
                                    setLongitude(current.getLongitude()).
                                    setName(current.getName()).
                                    setSym("default").
                                    build();
                            wayPoints.add(wayPoint);
                        }
                    }
                }
            }
        }

        // The destination is always appended at the last route point and named "Route
        // Destination". It becomes a pin with that icon name whenever it lies within 30 m of the
        // track.
        WayPoint wayPoint = new WayPoint.Builder().
                setCmt("Route Point").
                setDesc("Route Destination").
                setLatitude(getRoutePoints().get(getRoutePoints().size()-1).getLatitude()).
                setLongitude(getRoutePoints().get(getRoutePoints().size()-1).getLongitude()).
                setName("Route Destination").
                setSym("default").
                build();
        wayPoints.add(wayPoint);

        // Matches every candidate against the track and builds the pins.
        setInstructionWaypoints(wayPoints);
    }
    private void applyWaypointStatesAndAddToMap() {
        // Every waypoint group gets the same combined flag, visible only when both the file and
        // this route are shown. Start/end and distance waypoints are updated only when their
        // preference is on.
        if (gpxFile.isDestroyed) return;

        if (mapInstance.getPreferencesManagerMap().getShowStartEndWaypoint()) {
            if (startWayPoint != null) startWayPoint.setState(gpxFile.getState() && getState());
            if (endWayPoint != null) endWayPoint.setState(gpxFile.getState() && getState());
        }

        if (RouteWaypoints != null){
            for (GpxWaypoint routePoint : RouteWaypoints) {
                routePoint.setState(gpxFile.getState() && getState());
            }
        }

        if (mapInstance.getPreferencesManagerMap().getShowAutoDistanceWaypoint()) {
            if (distanceWayPoints != null) {
                for (GpxWaypoint distanceWayPoint : distanceWayPoints) {
                    distanceWayPoint.setState(gpxFile.getState() && getState());
                }
            }
        }

        // Add the freshly built layers to the map; the !addedToMap guard
        // avoids adding them twice.
        if (!addedToMap) {
            // Queued on the GPX thread. addRouteToMap checks addedToMap again, so a second queued
            // task does nothing. The file's distances are recalculated after the add.
            mapInstance.getGpxManager().runInGPXThread(() -> {
                addRouteToMap();
                gpxFile.recalculateDistances();
            });
        }
    }

    /**
     * Scratch state for one processCalculatedGPX run: the collected points, the bounds and the
     * auto-waypoint counters.
     */
    private static class TrackProcessingContext {
        final List<GeoPoint> trackPoints = new ArrayList<>();
        double mostEast   = -Double.MAX_VALUE;
        double mostWest   =  Double.MAX_VALUE;
        double mostNorth  = -Double.MAX_VALUE;
        double mostSouth  =  Double.MAX_VALUE;
        double trackAutoWaypoint      = 0;
        double trackAutoWaypointTotal = 0;
    }

    private boolean isPointNearPolyline(GeoPoint point, List<GeoPoint> polyline, double toleranceMeters) {
        // A polyline with fewer than two points has no segment, so no point counts as near it.
        if (polyline == null || polyline.size() < 2) return false;
        GeoPoint prev = null;

        for (GeoPoint current : polyline) {
            if (prev != null) {
                double segmentDistance = GpxUtils.Distance(
                        prev.getLatitude(), prev.getLongitude(),
                        0, current.getLatitude(), current.getLongitude(), 0);

                double d1 = GpxUtils.Distance(prev.getLatitude(), prev.getLongitude(),
                        0, point.getLatitude(), point.getLongitude(), 0);
                double d2 = GpxUtils.Distance(current.getLatitude(), current.getLongitude(),
                        0, point.getLatitude(), point.getLongitude(), 0);

                // A segment of 0.0001 or less is treated as a single point, and only the endpoint
                // distances are checked.
                if (segmentDistance <= 0.0001) {
                    if (Math.min(d1, d2) <= toleranceMeters) return true;
                    prev = current;
                    continue;
                }

                // Heron's formula: s is the semi-perimeter and area holds the squared triangle
                // area, so h1 = 2 * sqrt(area) / base is the point's height above the segment
                // line. h2 is where the foot of that height falls along the segment, as a fraction
                // of the base.
                double s  = (d1 + d2 + segmentDistance) / 2f;
                double area = (s - segmentDistance) * s * (s - d1) * (s - d2);
                double h1 = area > 0 ? Math.sqrt(area) * 2f / segmentDistance : Math.min(d1, d2);
                double h2 = ((d1 * d1) + (segmentDistance * segmentDistance) - (d2 * d2))
                        / (2 * segmentDistance * segmentDistance);

                // A foot outside 0..1 lies beyond an endpoint, so the nearer endpoint's distance
                // is used instead. Example: base 100 and a point 6 m off the midpoint give d1 = d2
                // ≈ 50.36, s ≈ 100.36, area = 90000, h1 = 6.0 and h2 = 0.5, so the point is within
                // a 10 m tolerance.
                if (h2 < 0 || h2 > 1) {
                    h1 = Math.min(d1, d2);
                }
                if (h1 <= toleranceMeters) return true;
            }
            prev = current;
        }
        return false;
    }

    private void setInstructionWaypoints(List<WayPoint> wayPoints) {
        if (gpxFile == null || gpxFile.isDestroyed) return;

        // An existing pin layer loses its old pins and gets its visibility reapplied. Otherwise
        // the layer is created in the loop or by the update call below, so pointPin is never null
        // by the time its visibility is set at the end.
        if (pointPin != null) {
            getWaypointInstructions().removeAllItems();
            if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons()) {
                getWaypointInstructions().setEnabled(getGpxFile().getState() && getState());
            } else {
                getWaypointInstructions().setEnabled(false);
            }
        }

        // Both lists are reused and cleared together to keep their indexes paired.
        if (waypointInstruction != null) {
            waypointInstruction.clear();
        } else {
            waypointInstruction = new ArrayList<>();
        }
        if (waypointToTrackPoint != null) {
            waypointToTrackPoint.clear();
        } else {
            waypointToTrackPoint = new ArrayList<>();
        }

        for (WayPoint givenWayPoint : wayPoints) {
            // The search keeps the nearest track point, stopping early at the first one closer
            // than 0.1 and otherwise scanning the whole track. With an empty track, distance keeps
            // its start value and the waypoint is dropped.
            double distance = 999999999;
            int index = 0;
            int counter = 0;

            // Find the track point closest to the waypoint. If it is more
            // than 30m away, the waypoint is omitted.
            for (GeoPoint currentPoint : getTrackPoints()) {
                double currentDistance = GpxUtils.Distance(currentPoint.getLatitude(), currentPoint.getLongitude(), 0, givenWayPoint.getLatitude(), givenWayPoint.getLongitude(), 0);
                if (currentDistance < distance) {
                    if (currentDistance < 0.1) { // if it's very close, then we can stop looking
                        distance = currentDistance;
                        index = counter;
                        break;
                    } else {
                        distance = currentDistance;
                        index = counter;
                    }
                }
                counter++;
            }

            if (distance < 30) {
                // An unnamed waypoint is renamed "default" in place and then dropped, so only
                // named waypoints produce pins. The name also serves as the icon key for
                // InstructionIconGenerator.
                String iconName = "default";
                if (givenWayPoint.getName() != null && !givenWayPoint.getName().isEmpty())
                    iconName = givenWayPoint.getName();
                else
                    givenWayPoint.setName(iconName);
                if (iconName.equals("default")) {
                    // no instruction name, so drop it
                    continue;
                }

                // Added to both lists at the same position, so waypointToTrackPoint.get(i) is the
                // track index of waypointInstruction.get(i).
                waypointInstruction.add(givenWayPoint);
                waypointToTrackPoint.add(index);

                // Icon size in pixels is 70 scaled by display density and the user's size factor.
                // For example, DPIScaled 2 and a factor of 1.5 give 210.
                Bitmap bitmap = InstructionIconGenerator.getIconBitmap((int) (MapInstance.DPIScaled * 70f * mapInstance.getPreferencesManagerMap().getRouteInstructionSize()), iconName);

                MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
                MarkerItem pin = new MarkerItem(
                        (givenWayPoint.getName() != null) ? givenWayPoint.getName() : "",
                        (givenWayPoint.getDesc() != null) ? givenWayPoint.getDesc() : "",
                        new GeoPoint(givenWayPoint.getLatitude(), givenWayPoint.getLongitude())
                );
                pin.setMarker(symbol);
                getWaypointInstructions().addItem(pin);
            }

        }
        getWaypointInstructions().update();
        if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons()) {
            pointPin.setEnabled(getGpxFile().getState() && getState());
        } else {
            pointPin.setEnabled(false);
        }
    }

    public void changeWaypointSize() {
        // Needs an existing pin layer and at least one instruction. It rebuilds every stored
        // instruction pin at the current size, not just the two shown by
        // updateVisibleInstructions, then forces a map redraw.
        if (gpxFile == null || gpxFile.isDestroyed || pointPin == null) return;
        if (waypointInstruction == null || waypointInstruction.isEmpty()) return;

        pointPin.removeAllItems();

        for (WayPoint wp : waypointInstruction) {
            Bitmap bitmap = InstructionIconGenerator.getIconBitmap((int) (MapInstance.DPIScaled * 70f * mapInstance.getPreferencesManagerMap().getRouteInstructionSize()), wp.getName());
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            MarkerItem pin = new MarkerItem(
                    (wp.getName() != null) ? wp.getName() : "",
                    (wp.getDesc() != null) ? wp.getDesc() : "",
                    new GeoPoint(wp.getLatitude(), wp.getLongitude())
            );
            pin.setMarker(symbol);
            getWaypointInstructions().addItem(pin);
        }
        getWaypointInstructions().update();

        if (mapInstance.VTMMapView != null) {
            mapInstance.VTMMapView.map().updateMap();
        }
    }

    public List<WayPoint> getWaypointInstruction(){
        // Never returns null. The list is the one setInstructionWaypoints clears and refills, so
        // callers see it change when a new result is processed.
        if (waypointInstruction == null) {
            waypointInstruction = new ArrayList<>();
        }
        return waypointInstruction;
    }
    public List<Integer> getWaypointToTrackPoint()
    {
        if (waypointToTrackPoint == null) {
            waypointToTrackPoint = new ArrayList<>();
        }
        return waypointToTrackPoint;
    }
    public ItemizedLayer getWaypointInstructions(){
        // Creates the pin layer on first use with a transparent default symbol, because every pin
        // later gets its own marker. Initial visibility follows the icons preference, the file
        // state and this route's state. The layer is not added to the map here.
        if (pointPin ==null){
            AndroidBitmap symbolb = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)));
            MarkerSymbol symbol = new MarkerSymbol(symbolb, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);

            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, mapInstance.getGpxManager());

            if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons()) {
                if(!gpxFile.getState()) {
                    pointPin.setEnabled(false);
                } else {
                    pointPin.setEnabled(getState());
                }
            } else {
                pointPin.setEnabled(false);
            }
        }
        return pointPin;
    }

    public void updateVisibleInstructions(int actualPos) {
        // Shows at most the next two instructions whose track index is at or after actualPos,
        // taken in list order. Example: indexes [5, 12, 30, 44] with actualPos 13 show the pins at
        // 30 and 44.
        if (pointPin == null || waypointInstruction == null || waypointToTrackPoint == null) return;
        if (waypointInstruction.isEmpty()) return;
        if (gpxFile == null || gpxFile.isDestroyed) return;

        // With icons off the layer is only disabled, and its existing pins are left in place.
        if (!mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons()) {
            pointPin.setEnabled(false);
            return;
        }

        List<WayPoint> visibleWps = new ArrayList<>();
        for (int i = 0; i < waypointToTrackPoint.size() && visibleWps.size() < 2; i++) {
            if (waypointToTrackPoint.get(i) >= actualPos) {
                WayPoint wp = waypointInstruction.get(i);
                if (wp.getName() != null && !wp.getName().equals("default")) {
                    visibleWps.add(wp);
                }
            }
        }

        pointPin.removeAllItems();
        for (WayPoint wp : visibleWps) {
            Bitmap bitmap = InstructionIconGenerator.getIconBitmap((int) (MapInstance.DPIScaled * 70f * mapInstance.getPreferencesManagerMap().getRouteInstructionSize()), wp.getName());
            MarkerSymbol symbol = new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            MarkerItem pin = new MarkerItem(
                    wp.getName() != null ? wp.getName() : "",
                    wp.getDesc() != null ? wp.getDesc() : "",
                    new GeoPoint(wp.getLatitude(), wp.getLongitude())
            );
            pin.setMarker(symbol);
            pointPin.addItem(pin);
        }
        pointPin.update();
        // An empty selection disables the layer, and the map redraw is then skipped.
        pointPin.setEnabled(!visibleWps.isEmpty() && getGpxFile().getState() && getState());
        if (!visibleWps.isEmpty()) {
            mapInstance.getMapView().map().updateMap();
        }
    }

    // --- Map add/remove ---

    public void addRouteToMap() {
        // isCleared and addedToMap make this a no-op after clear() or when the route is already
        // added. The flag is set before any work, so a re-entrant call also returns.
        if (gpxFile == null || gpxFile.isDestroyed || isCleared || addedToMap) return;
        addedToMap = true;

        // Each layer is removed before it is added, so it is never present twice. Layers are added
        // in the order back outline, main line, arrows, pins.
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
        if (pointPin != null) {
            mapInstance.getSourceManager().removeLayer(pointPin);
            mapInstance.getSourceManager().addLayer(pointPin);

        }
        // Waypoints join the file after the layers, and setStateNonSave then applies visibility to
        // everything just added.
        addStartEndWaypoint();
        addRoutePointsWaypoint();
        addDistanceWaypoints();
        setStateNonSave(getState());
    }

    public void removeRouteFromMap(boolean deleteData) {
        // Does nothing while the route is not on the map, including the file deletion requested by
        // deleteData.
        if (!addedToMap) return;
        addedToMap = false;
        // Delete the routing result file if requested
        if (deleteData) {
            // Deleting the cached result makes the next calculateRoute route again instead of
            // reusing it. A failed delete is only logged.
            File routingFile = new File(getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing0.gpx");
            if (routingFile.exists()) {
                if (!routingFile.delete()) {
                    Log.e("GpxRoute", "Failed to delete: " + routingFile.getAbsolutePath());
                }
            }
            SurfaceDataExtractor.deleteSurfaceCache(getEntityGpxRoute().getPathid());
        }
        // Paths are cleared as well as removed, so the layer objects remain for reuse but hold no
        // points.
        if (pathLayerBack != null) {
            mapInstance.getSourceManager().removeLayer(pathLayerBack);
            pathLayerBack.clearPath();
        }
        if (pathLayer != null) {
            mapInstance.getSourceManager().removeLayer(pathLayer);
            pathLayer.clearPath();
        }
        if (pathArrows != null) {
            mapInstance.getSourceManager().removeLayer(pathArrows);
            pathArrows.clearPath();
        }
        if (pointPin != null) {
            pointPin.removeAllItems();
            mapInstance.getSourceManager().removeLayer(pointPin);
        }

        removeDistanceWaypoints();
        removeRoutePointsWaypoint();
        removeStartEndWaypoint();
        removePOIs();
    }

    public void setStateAndSave(boolean state) {
        // Persists the show flag synchronously on the calling thread, unlike the setters that
        // queue through runInGPXThread, and then applies it.
        entityGpxRoute.setShow(state);
        mapInstance.getDatabase().daoEntityRoutes().updateShow(entityGpxRoute.getPathid(), state);
        setStateNonSave(state);
    }

    /**
     * Sets pin visibility directly, without the file, route or preference checks used elsewhere.
     */
    public void setInstructionsState(boolean state) {
        if (pointPin != null) pointPin.setEnabled(state);
    }

    private void setStateNonSave(boolean state) {
        // With the file shown and showTrack off, arrows are not touched in that branch but are
        // disabled by the arrows check that follows, so everything ends up hidden.
        if (gpxFile == null) return;
        // The route renders only when the parent GpxFile is visible, this
        // route is visible and the global showTrack preference is on.
        if (!gpxFile.getState()) {
            // File hidden: routes can never render, regardless of per-route flag.
            if (pathLayerBack != null) pathLayerBack.setEnabled(false);
            if (pathLayer != null) pathLayer.setEnabled(false);
            if (pathArrows != null) pathArrows.setEnabled(false);
            if (distanceWayPoints != null) {
                for (int i = 0; i < distanceWayPoints.size(); i++) {
                    distanceWayPoints.get(i).setState(false);
                }
            }
            if (startWayPoint != null) startWayPoint.setState(false);
            if (endWayPoint != null) endWayPoint.setState(false);
            if (RouteWaypoints != null) {
                for (GpxWaypoint routePoint : RouteWaypoints) {
                    routePoint.setState(false);
                }
            }
            if (pointPin != null) pointPin.setEnabled(false);
            if (poiItemizedMarkers != null) poiItemizedMarkers.setEnabled(false);
        } else {
            if (!mapInstance.getPreferencesManagerMap().getShowTrack()) {
                // Global "show tracks" pref has hidden the whole track set —
                // hide main polyline + everything derived from it.
                if (pathLayerBack != null) pathLayerBack.setEnabled(false);
                if (pathLayer != null) pathLayer.setEnabled(false);
                if (pointPin != null) pointPin.setEnabled(false);
                if (poiItemizedMarkers != null) poiItemizedMarkers.setEnabled(false);
                if (distanceWayPoints != null) {
                    for (int i = 0; i < distanceWayPoints.size(); i++) {
                        distanceWayPoints.get(i).setState(false);
                    }
                }
                if (startWayPoint != null) startWayPoint.setState(false);
                if (endWayPoint != null) endWayPoint.setState(false);
                if (RouteWaypoints != null) {
                    for (GpxWaypoint routePoint : RouteWaypoints) {
                        routePoint.setState(false);
                    }
                }
            } else {
                if (pathLayerBack != null) pathLayerBack.setEnabled(state);
                if (pathLayer != null) pathLayer.setEnabled(state);
                if (pointPin != null) {
                    if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons())
                        pointPin.setEnabled(state);
                    else
                        pointPin.setEnabled(false);
                }

                // With auto POIs on and the route shown, markers are enabled and refreshed. In
                // every other case they follow state, so state true with auto POIs off still
                // enables them.
                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && state) {
                    if (poiItemizedMarkers != null) {
                        poiItemizedMarkers.setEnabled(true);
                        poiItemizedMarkers.update();
                    }
                } else {
                    if (poiItemizedMarkers != null) poiItemizedMarkers.setEnabled(state);
                }
                if (distanceWayPoints != null) {
                    for (int i = 0; i < distanceWayPoints.size(); i++) {
                        distanceWayPoints.get(i).setState(state);
                    }
                }
                if (startWayPoint != null) {
                    startWayPoint.setState(state);
                }
                if (RouteWaypoints != null) {
                    for (GpxWaypoint routePoint : RouteWaypoints) {
                        routePoint.setState(state);
                    }
                }
                if (endWayPoint != null) endWayPoint.setState(state);
            }
            // Arrows are shown only when both the track and the arrows
            // preferences are on.
            if (mapInstance.getPreferencesManagerMap().getShowTrack()
                    && mapInstance.getPreferencesManagerMap().getShowTrackArrows()) {
                if (pathArrows != null) pathArrows.setEnabled(state);
            } else {
                if (pathArrows != null) pathArrows.setEnabled(false);
            }
        }
        // The redraw comes before the in-memory flag update. The flag is changed even when the
        // file is hidden, but it is not persisted here.
        mapInstance.getMapView().map().updateMap();

        entityGpxRoute.setShow(state);
    }



    // Remove and re-add all layers of this route so their drawing order is
    // refreshed.
    public void removeAddForSort() {
        // Everything is removed first and then re-added in one fixed order, POI markers included,
        // through the source manager.
        if (pathLayerBack != null) mapInstance.getSourceManager().removeLayer(pathLayerBack);
        if (pathLayer != null) mapInstance.getSourceManager().removeLayer(pathLayer);
        if (pathArrows != null) mapInstance.getSourceManager().removeLayer(pathArrows);
        if (pointPin != null) mapInstance.getSourceManager().removeLayer(pointPin);
        if (poiItemizedMarkers != null) mapInstance.getSourceManager().removeLayer(poiItemizedMarkers);

        if (pathLayerBack != null) mapInstance.getSourceManager().addLayer(pathLayerBack);
        if (pathLayer != null) mapInstance.getSourceManager().addLayer(pathLayer);
        if (pathArrows != null) mapInstance.getSourceManager().addLayer(pathArrows);
        if (pointPin != null) mapInstance.getSourceManager().addLayer(pointPin);
        if (poiItemizedMarkers != null) mapInstance.getSourceManager().addLayer(poiItemizedMarkers);
    }

    public void moveToTop() {
        // Works on the map's layer list directly instead of through the source manager, and leaves
        // POI markers where they are. Each re-added layer goes to the end of the list.
        if (pathLayerBack != null) {
            mapInstance.getMapView().map().layers().remove(pathLayerBack);
            mapInstance.getMapView().map().layers().add(pathLayerBack);
        }
        if (pathLayer != null) {
            mapInstance.getMapView().map().layers().remove(pathLayer);
            mapInstance.getMapView().map().layers().add(pathLayer);
        }
        if (pathArrows != null) {
            mapInstance.getMapView().map().layers().remove(pathArrows);
            mapInstance.getMapView().map().layers().add(pathArrows);
        }
        if (pointPin != null) {
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
    }

    public void moveToTopPOIs() {
        // Moves only the instruction pins and the POI markers, with the POI markers ending last.
        if (pointPin != null) {
            mapInstance.getMapView().map().layers().remove(pointPin);
            mapInstance.getMapView().map().layers().add(pointPin);
        }
        if (poiItemizedMarkers != null) {
            mapInstance.getMapView().map().layers().remove(poiItemizedMarkers);
            mapInstance.getMapView().map().layers().add(poiItemizedMarkers);
        }
    }

    // --- Layer factories (route-styled) ---

    private PathLayer getTrackBackPathLayer() {
        // The outline is 15% wider than the main line so it shows around it; for example, width 8
        // gives 9.2.
        float backWidth = mapInstance.getPreferencesManagerMap().getTrackWidth() * 1.15f;
        return new SafePathLayer(mapInstance.getMapView().map(), getTrackBackStyle(backWidth, mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
            //TODO show track back Options
        };
    }

    private PathLayer getTrackPathLayer() {
        return new SafePathLayer(mapInstance.getMapView().map(), getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth(), mapInstance.getPreferencesManagerMap().getTrackTransparency())) {
            //TODO show track Options
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                // A tap inside the line opens the route details and consumes the event. Taps on a
                // hidden route or hidden file return false, so other layers can handle them.
                if (g instanceof Gesture.Tap) {
                    if (this.contains(e.getX(), e.getY())) {
                        // Only open the details box for a visible route
                        // (file on, route on).
                        if (gpxFile != null && gpxFile.getState() && getState()) {
                            mapInstance.getGpxManager().getGpxBoxDialog().goToRouteDetails(gpxFile, getThis());
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    private PathLayer getTrackArrowsOnMap() {
        TextureItem arrowTexture =  null;
        // If the chevron asset cannot be loaded, the texture stays null and the style is built
        // without it.
        try{
            arrowTexture = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        } catch (Exception e){
        }

        // Spacing and width scale with the arrow-size preference and density. For example, size 1
        // and DPIScaled 2 give a stipple of 150 and a width of 8.
        LineStyle arrowStyle = LineStyle.builder()
                .stippleColor(ContextCompat.getColor(mapInstance.getContext(), R.color.white))
                .stipple((int)(mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 75f * MapInstance.DPIScaled))
                .strokeWidth(mapInstance.getPreferencesManagerMap().getTrackArrowSize() * 4f * MapInstance.DPIScaled)
                .fixed(true)
                .texture(arrowTexture)
                .randomOffset(false)
                .build();
        return new SafePathLayer(mapInstance.getMapView().map(), arrowStyle);
    }



    // Shows or hides the instruction pins when the zoom level changes; they
    // stay hidden while the file or route is hidden or instruction icons are off.
    public void setOnWaypointsZoomVisible(boolean state) {
        if (pointPin!=null){
            if (getGpxFile().getState() && getState()) {
                if (mapInstance.getPreferencesManagerMap().getShowRoutesInstructionsIcons())
                    pointPin.setEnabled(state);
                else
                    pointPin.setEnabled(false);
            } else {
                pointPin.setEnabled(false);
            }
        }
    }

    // --- Export ---

    public void loadAsTrack() {
        // Runs on the GPX thread. With more than one track point and an existing result file, the
        // route is hidden and saved as hidden, and the result is copied to the Imported folder and
        // loaded as a normal user file. The route stays hidden afterwards.
        mapInstance.getGpxManager().runInGPXThread(() -> {
            if (getTrackPoints().size() > 1) {
                File GPXRoute = new File(getEntityGpxRoute().getPathid().replace(".gpx", "") + "_routing" + "0" + ".gpx");
                // Without a result file nothing happens and no message is shown; the toast covers
                // only the too-few-points case.
                if (GPXRoute.exists()) {

                    boolean wasShown = getState();
                    setStateAndSave(false);

                    // The name is the file title, "_", then the route name. On a clash, "_1", "_2"
                    // and so on are tried until a free name is found, for example Trip_Alps.gpx,
                    // then Trip_Alps_1.gpx.
                    String newGPXRoute = mapInstance.getStorageDir() + "/User/GPX/Imported/" + getGpxFile().getTitle();
                    newGPXRoute += "_" + getName() + ".gpx";
                    File file = new File(newGPXRoute);
                    int i = 1;
                    while (file.exists()) {
                        newGPXRoute = mapInstance.getStorageDir() + "/User/GPX/Imported/" + getGpxFile().getTitle();
                        newGPXRoute += "_" + getName() + "_" + i + ".gpx";
                        newGPXRoute = newGPXRoute.replace("_0", "");
                        file = new File(newGPXRoute);
                        i++;
                    }

                    try {
                        StorageUtil.copy(GPXRoute, file);
                    } catch (Exception e) {
                        Log.e("GpxRoute", "Failed to copy route: " + e.getMessage(), e);
                        // On copy failure the previous visibility is restored and saved, and
                        // nothing is loaded.
                        setStateAndSave(wasShown);
                        return;
                    }

                    mapInstance.getGpxManager().loadGpx(file, GpxFile.gpxType.userFile, true, true);
                }

            } else {
                mapInstance.getMainThreadHandler().post(() -> Toast.makeText(mapInstance.getContext(), "No Route Generated Yet!", Toast.LENGTH_SHORT).show());
            }
        });
    }

    // Mark the route as cleared first so pending callbacks see the teardown
    // before the route-specific state is removed.
    @Override
    public void clear() {
        isCleared = true;
        removeRouteFromMap(false /*deleteData*/);
        addedToMap = false;
        super.clear();
    }

    public static int asLongitude(Double longitude) {
        // Shifts the value into a non-negative range and scales it to micro-degrees, with +0.5
        // rounding to nearest. For example, 13.4 gives 193400000 and -180 gives 0, and null also
        // gives 0. The largest value, 360000000 at 180, fits in an int.
        return longitude != null ? (int) ((longitude + 180.0) * 1000000.0 + 0.5) : 0;
    }
    public static int asLatitude(Double latitude) {
        // Same encoding with an offset of 90, so 52.5 gives 142500000.
        return latitude != null ? (int) ((latitude + 90.0) * 1000000.0 + 0.5) : 0;
    }
    /**
     * Inside the anonymous classes above, "this" would mean the inner object, so they call this
     * method to pass the route itself.
     */
    private GpxRoute getThis() {
        return this;
    }
}
