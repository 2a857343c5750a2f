/*
 * Computes, draws and keeps the totals for one leg of a planned trip between two points, either
 * routed along the map network (mode 1) or drawn as a direct line (mode 2). Every build replaces
 * three stacked path layers: a wider dark underlay, the tappable main line and an arrow overlay.
 * It then fills them with geometry and adds the leg's time and length to the owning Section.
 * recalculate subtracts those totals before rebuilding, so the section does not count a leg twice.
 * Routed legs try a web routing service when the device is online and fall back to the on-device
 * RoutingEngine when offline or when the web request fails. createFromCache rebuilds a leg from
 * stored geometry without routing.
 */
package com.renvaren.dmd2launcher.Map.TripPlanner.DataTypes;

import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.CalculatorInterface;
import com.renvaren.dmd2launcher.Map.Router.WebRoutingService;
import com.renvaren.dmd2launcher.Map.Router.core.Formatter;
import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmPathElement;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingContext;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.Map.TripPlanner.InitActions;
import com.renvaren.dmd2launcher.Map.TripPlanner.ProfileParameters;
import com.renvaren.dmd2launcher.Map.TripPlanner.TripPlannerManager;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.map.Layers;

/**
 * A leg is built in one of two ways. The public constructor computes it at once. createFromCache
 * applies stored geometry, totals and style and only routes when that geometry is empty.
 */
public class RoutedPart {

    /**
     * Main line, and the only layer that reacts to taps. It is null until the first build and is
     * replaced by a new instance on every build, so any reference kept from earlier points at a
     * cleared layer.
     */
    private PathLayer pathLayer;
    /**
     * Underlay drawn at 1.2 times the track width. The selection methods also read their points
     * from it, because they clear the main layer before restyling it.
     */
    private PathLayer pathLayerBack;
    /**
     * Arrow overlay holding the same geometry. moveToTop places it last so it is drawn above the
     * other two layers.
     */
    private PathLayer pathLayerArrow;

    /**
     * @return Start Point
     */
    public Point getStartPoint() {
        // May be replaced by changeStartingPoint, which also recomputes the leg.
        return startPoint;
    }

    /**
     * @return End Point
     */
    public Point getEndPoint() {
        return endPoint;
    }

    /**
     * Check if point is the start or end point of this part
     * @param point Point to check
     * @return True/False
     */
    public boolean ContainsPoint (Point point) {
        // A leg with a missing endpoint never matches any point.
        if (startPoint == null || endPoint == null) {
            return false;
        }
        // Compares by reference, so a separate Point with the same coordinates does not count as
        // contained.
        return startPoint == point || endPoint == point;
    }

    /**
     * Endpoints are read when the leg is built, so changing them through the setters below always
     * triggers a recalculation.
     */
    private Point startPoint;
    private Point endPoint;
    /**
     * Length last added to the section's total. recalculate subtracts exactly this value, so it
     * must stay equal to what was added.
     */
    private double length;
    /**
     * Travel time last added to the section's total. It is derived from the router's time or from
     * distance divided by a speed in metres per second, and is clamped at zero.
     */
    private int time;
    /**
     * Only values 1 and 2 build anything. With any other mode the constructor and recalculate
     * leave the leg without layers.
     */
    private int mode; //1 - AutoPlan // 2 - Direct
    /**
     * Time in milliseconds of the previous tap on the line. Zero means no tap is pending, so the
     * next tap starts a new double-tap window instead of completing one.
     */
    private double lastTrackTap=0;
    /**
     * Remembered selection state. Each build checks it at the end and reapplies the selected style
     * to the newly created layers.
     */
    private boolean isSelected=false;
    /**
     * Kept so a repeated trigger closes the earlier dialog before opening a new one, leaving at
     * most one open.
     */
    private DMDDialog distanceTooLongDialog;
    /**
     * Shared by the missing-map, no-road and profile-error dialogs. Each of them closes whichever
     * one is still open before showing its own.
     */
    private DMDDialog errorDialog;
    /**
     * When set, getProfileParameters returns this config's parameters and ignores the values
     * derived from profile. setProfile does not clear it.
     */
    private ProfileParameters.ProfileConfig storedProfileConfig;

    /**
     * @return Part length
     */
    public double getLength() {
        return length;
    }

    /**
     * @return Part time
     */
    public int getTime() {
        return time;
    }

    /**
     * @return Calculation mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Methode om de Mode te zetten
     * @param mode nieuwe mode
     */
    public void setMode(int mode) {
        // Changes the mode without rebuilding. The new mode only takes effect at the next
        // recalculate, and it decides the colour used by setPartNotSelected.
        this.mode = mode;
    }

    /**
     * Methode om de Mode te zetten en het te berekenen
     * @param mode nieuwe mode
     */
    public void setModeAndCalculate(int mode) {
        // Setting the current mode again does nothing, which avoids an unneeded reroute.
        if (mode != this.mode) {
            this.mode = mode;
            recalculate();
        }
    }

    /**
     * Maps the user's choices onto one routingProfiles value without recalculating. When both
     * avoid flags are set, the avoid_both variant wins over either single-avoid variant.
     */
    public void setRoutingProfile(ProfileParameters.ProfileType profileType,
                                  boolean avoidTolls,
                                  boolean avoidMotorways,
                                  ProfileParameters.OffroadDifficulty difficulty) {
        switch (profileType) {
            case OFFROAD:
                // The avoid flags are ignored for off-road profiles. Only the difficulty picks the
                // variant, and an unrecognised difficulty throws.
                switch (difficulty) {
                    case EASY: profile = routingProfiles.off_road_easy; break;
                    case MEDIUM: profile = routingProfiles.off_road_medium; break;
                    case HARD: profile = routingProfiles.off_road_hard; break;
                    default: throw new RuntimeException();
                }
                break;
            case ROAD_FAST:
                if (avoidTolls && avoidMotorways) profile = routingProfiles.road_fast_avoid_both;
                else if (avoidTolls) profile = routingProfiles.road_fast_avoid_tolls;
                else if (avoidMotorways) profile = routingProfiles.road_fast_avoid_motorways;
                else profile = routingProfiles.road_fast_all;
                break;
            case ROAD_FUN:
                if (avoidTolls && avoidMotorways) profile = routingProfiles.road_fun_avoid_both;
                else if (avoidTolls) profile = routingProfiles.road_fun_avoid_tolls;
                else if (avoidMotorways) profile = routingProfiles.road_fun_avoid_motorways;
                else profile = routingProfiles.road_fun_all;
                break;
            case MATCH_ANY:
                // MATCH_ANY maps to not_set. getProfileParameters then returns null and
                // getBaseProfile falls through to its default.
                profile = routingProfiles.not_set;
                break;
            default:
                throw new RuntimeException();
        }
    }

    public void setRoutingProfile(ProfileParameters.ProfileConfig config) {
        // Sets profile first and then stores the config, which getProfileParameters prefers.
        // Neither step reroutes, so the caller must recalculate to see the change.
        setRoutingProfile(config.profileType, config.avoidTolls, config.avoidMotorways, config.difficulty);
        this.storedProfileConfig = config;
    }

    public ProfileParameters.ProfileConfig getStoredProfileConfig() {
        return storedProfileConfig;
    }

    /**
     * Every value belongs to one base profile family, as grouped in getBaseProfile. The family
     * picks the profile file, and the value itself picks the parameter set.
     */
    public enum routingProfiles {
        road_fast_all,
        road_fast_avoid_tolls,
        road_fast_avoid_motorways,
        road_fast_avoid_both,
        road_fun_all,
        road_fun_avoid_tolls,
        road_fun_avoid_motorways,
        road_fun_avoid_both,
        off_road_easy,
        off_road_medium,
        off_road_hard,
        not_set
    }

    /**
     * Current routing profile. It drives the profile file, the parameter set and the travel-time
     * adjustment after routing.
     */
    private routingProfiles profile;

    public routingProfiles getProfile() {
        return profile;
    }

    /**
     * Collapses the variants into their base family. For example, road_fun_avoid_tolls gives
     * ROAD_FUN. Anything not listed, such as not_set, gives MATCH_ANY.
     */
    private ProfileParameters.BaseProfile getBaseProfile(routingProfiles profile) {
        switch (profile) {
            case road_fast_all:
            case road_fast_avoid_tolls:
            case road_fast_avoid_motorways:
            case road_fast_avoid_both:
                return ProfileParameters.BaseProfile.ROAD_FAST;
            case road_fun_all:
            case road_fun_avoid_tolls:
            case road_fun_avoid_motorways:
            case road_fun_avoid_both:
                return ProfileParameters.BaseProfile.ROAD_FUN;
            case off_road_easy:
            case off_road_medium:
            case off_road_hard:
                return ProfileParameters.BaseProfile.OFFROAD;
            default:
                return ProfileParameters.BaseProfile.MATCH_ANY;
        }
    }

    private Map<String, String> getProfileParameters() {
        // An explicit config overrides everything below, including the switch on profile.
        if (storedProfileConfig != null) {
            return storedProfileConfig.getParameters();
        }

        // Reads the user's extra routing preferences from the trip planner manager. When no
        // manager exists, the defaults are: consider town on, avoid tertiary and urban on,
        // everything else off.
        TripPlannerManager tpm = mapInstance.getTripPlannerManager();
        boolean profileConsiderTown = tpm != null ? tpm.getProfileConsiderTown() : true;
        boolean profileConsiderForest = tpm != null ? tpm.getProfileConsiderForest() : false;
        boolean profileConsiderRiver = tpm != null ? tpm.getProfileConsiderRiver() : false;
        boolean profileConsiderNoise = tpm != null ? tpm.getProfileConsiderNoise() : false;
        boolean profileConsiderTraffic = tpm != null ? tpm.getProfileConsiderTraffic() : false;
        boolean profileAvoidPrimary = tpm != null ? tpm.getProfileAvoidPrimary() : false;
        boolean profileAvoidSecondary = tpm != null ? tpm.getProfileAvoidSecondary() : false;
        boolean profileAvoidTertiary = tpm != null ? tpm.getProfileAvoidTertiary() : true;
        boolean profileAvoidUrban = tpm != null ? tpm.getProfileAvoidUrban() : true;

        // The first two RoadFast and RoadFun arguments follow the toll and motorway choice in the
        // variant's name. The numbers passed are fixed per variant and are not user settings.
        switch (profile) {
            case road_fast_all:
                // Fast-road variants only take the fixed values. None of the user preferences read
                // above reach them.
                return new ProfileParameters.RoadFastParams(false, false, 30).toKeyValues();
            case road_fast_avoid_tolls:
                return new ProfileParameters.RoadFastParams(true, false, 30).toKeyValues();
            case road_fast_avoid_motorways:
                return new ProfileParameters.RoadFastParams(false, true, 10).toKeyValues();
            case road_fast_avoid_both:
                return new ProfileParameters.RoadFastParams(true, true, 10).toKeyValues();
            case road_fun_all:
                // Fun-road variants pass every consider and avoid preference on, so changing those
                // settings changes the route for these profiles only after a recalculation.
                return new ProfileParameters.RoadFunParams(false, false, 10, profileConsiderTown, profileConsiderForest, profileConsiderRiver, profileConsiderNoise, profileConsiderTraffic, profileAvoidPrimary, profileAvoidSecondary, profileAvoidTertiary, profileAvoidUrban).toKeyValues();
            case road_fun_avoid_tolls:
                return new ProfileParameters.RoadFunParams(true, false, 10, profileConsiderTown, profileConsiderForest, profileConsiderRiver, profileConsiderNoise, profileConsiderTraffic, profileAvoidPrimary, profileAvoidSecondary, profileAvoidTertiary, profileAvoidUrban).toKeyValues();
            case road_fun_avoid_motorways:
                return new ProfileParameters.RoadFunParams(false, true, 10, profileConsiderTown, profileConsiderForest, profileConsiderRiver, profileConsiderNoise, profileConsiderTraffic, profileAvoidPrimary, profileAvoidSecondary, profileAvoidTertiary, profileAvoidUrban).toKeyValues();
            case road_fun_avoid_both:
                return new ProfileParameters.RoadFunParams(true, true, 10, profileConsiderTown, profileConsiderForest, profileConsiderRiver, profileConsiderNoise, profileConsiderTraffic, profileAvoidPrimary, profileAvoidSecondary, profileAvoidTertiary, profileAvoidUrban).toKeyValues();
            case off_road_easy:
                // The easy off-road variant passes all four avoid preferences from the user.
                return new ProfileParameters.OffroadParams(45, true, 150, 150, 9999, 100, profileAvoidPrimary, profileAvoidSecondary, profileAvoidTertiary, profileAvoidUrban).toKeyValues();
            case off_road_medium:
                // Medium and hard off-road take the user's primary and secondary preferences but
                // always force the last two avoid flags to true.
                return new ProfileParameters.OffroadParams(35, false, 1, 1, 9999, 9999, profileAvoidPrimary, profileAvoidSecondary, true, true).toKeyValues();
            case off_road_hard:
                return new ProfileParameters.OffroadParams(25, false, 1, 1, 1, 9999, profileAvoidPrimary, profileAvoidSecondary, true, true).toKeyValues();
            default:
                // not_set, or any unlisted value, yields no parameters. logProfileParameters then
                // prints "(no parameters)".
                return null;
        }
    }

    /**
     * Joins the profiles directory from InitActions with the base family's file name.
     * calculatePartLocal later requires this file and a lookups.dat in the same folder.
     */
    private String getProfilePath() {
        ProfileParameters.BaseProfile baseProfile = getBaseProfile(profile);
        return InitActions.getProfilesPath(mapInstance) + baseProfile.getFilename();
    }

    /**
     * Writes a boxed debug block with the profile, the path and every parameter. Profile and path
     * fall back to the text "null" so logging never fails on unset values.
     */
    private void logProfileParameters(String profilePath, Map<String, String> parameters) {
        StringBuilder log = new StringBuilder();
        log.append("\n");
        log.append("╔═══════════════════════════════════════════════════════════╗\n");
        log.append("║            ROUTING PROFILE PARAMETERS                        ║\n");
        log.append("╠═══════════════════════════════════════════════════════════╣\n");
        log.append("║ Profile: ").append(profile != null ? profile.name() : "null").append("\n");
        log.append("║ Profile Path: ").append(profilePath != null ? profilePath : "null").append("\n");
        log.append("╠═══════════════════════════════════════════════════════════╣\n");
        log.append("║ Parameters:\n");

        if (parameters != null && !parameters.isEmpty()) {
            // Sort keys alphabetically
            List<String> keys = new ArrayList<>(parameters.keySet());
            // Sorting gives a stable order between runs, so two logs for different profiles can be
            // compared line by line.
            Collections.sort(keys);

            for (String key : keys) {
                String value = parameters.get(key);
                // Keys are left-aligned and padded to 25 characters. For example, key "x" with
                // value "1" prints "assign x" followed by 24 spaces, then " = 1".
                log.append("║   assign ").append(String.format("%-25s", key)).append(" = ").append(value).append("\n");
            }
        } else {
            log.append("║   (no parameters)\n");
        }

        log.append("╚═══════════════════════════════════════════════════════════╝");
        android.util.Log.d("RoutedPart", log.toString());
    }

    /**
     * Changes the profile and always reroutes. A previously stored config keeps supplying the
     * parameters, because this method does not touch storedProfileConfig.
     */
    public void setProfile(routingProfiles profile) {
        this.profile = profile;
        recalculate();
    }

    /**
     * Reference to this leg for use inside the anonymous layer and callback classes below, where a
     * plain this would refer to the anonymous object.
     */
    private final RoutedPart thisRoutedPart;
    private final MapInstance mapInstance;
    private final Section section;

    /**
     * Computes the leg right away, either by routing or by drawing a straight line depending on
     * mode.
     */
    public RoutedPart(MapInstance mapInstance, Section section, Point startPoint, Point endPoint, int mode, routingProfiles startProfile) {
        this(mapInstance, section, startPoint, endPoint, mode, startProfile, false);
    }

    /**
     * The skipCompute flag lets createFromCache build an instance without starting a route before
     * the cached geometry is applied.
     */
    private RoutedPart(MapInstance mapInstance, Section section, Point startPoint, Point endPoint, int mode, routingProfiles startProfile, boolean skipCompute) {
        this.mapInstance=mapInstance;
        this.section=section;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.mode = mode;
        this.profile = startProfile;
        this.thisRoutedPart = this;

        // With skipCompute off, mode 1 routes and mode 2 draws a straight line, while any other
        // mode leaves the leg without layers or totals.
        if (!skipCompute) {
            if (mode == 1) {
                calculatePart();
            } else if (mode == 2) {
                createStraightLine();
            }
        }
    }

    /**
     * Rebuilds a leg from stored geometry and totals. If the geometry list is null or empty,
     * buildFromCachedPath falls back to a full computation for the given mode.
     */
    public static RoutedPart createFromCache(MapInstance mapInstance, Section section, Point startPoint, Point endPoint, int mode, routingProfiles startProfile, List<GeoPoint> geometry, double cachedLength, int cachedTime) {
        RoutedPart part = new RoutedPart(mapInstance, section, startPoint, endPoint, mode, startProfile, true);
        part.buildFromCachedPath(geometry, cachedLength, cachedTime);
        return part;
    }

    public List<GeoPoint> getPathLayerPoints() {
        // Returns null before the first build, so callers must tell "not built yet" apart from an
        // empty path.
        if (pathLayer == null) {
            return null;
        }
        return pathLayer.getPoints();
    }

    public void moveToTop() {
        // An empty or missing main layer means nothing is drawn, so there is nothing to reorder.
        if (pathLayer == null || pathLayer.getPoints().isEmpty()) {
            return;
        }
        // Re-adding in the order underlay, main line, arrow keeps the arrows on top and the dark
        // outline below, the same stacking the build uses.
        moveLayerToTop(pathLayerBack);
        moveLayerToTop(pathLayer);
        moveLayerToTop(pathLayerArrow);
    }

    private void moveLayerToTop(Layer layer) {
        // Skips silently while the map view or its map is not available.
        if (layer == null || mapInstance == null || mapInstance.getMapView() == null || mapInstance.getMapView().map() == null) {
            return;
        }
        try {
            Layers layers = mapInstance.getMapView().map().layers();
            // Locking the layer list keeps the index lookup, removal and re-add together for other
            // code that locks the same list. A layer that is not in the list is left out.
            synchronized (layers) {
                int index = layers.indexOf(layer);
                if (index < 0) {
                    return;
                }
                // Removing and then appending moves the layer to the end of the list, above
                // everything added earlier.
                layers.remove(index);
                layers.add(layer);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Methode om het deel te herberekenen
     */
    public void recalculate() {
        // The old totals are subtracted before they are reset and rebuilt, because every build
        // path adds time and length to the section again. Without this step the section would
        // count the leg twice.
        section.removeTime(time);
        section.removeLength(length);
        time = 0;
        length = 0;

        // Clears and detaches the current layers before a new build creates replacements.
        removePart();
        if (mode == 1) {
            calculatePart();
        } else if (mode == 2) {
            createStraightLine();
        }

    }

    /**
     * Methode om het deel te verwijderen
     */
    public void removePart() {
        // With no layer, or an empty one, the method returns without removing anything, so an
        // empty layer stays in the layer list until the next build replaces it.
        if (pathLayer == null) {
            return;
        }
        if (pathLayer.getPoints().isEmpty()) {
            return;
        }
        // Automatic points of interest along the path are withdrawn unless quick mode is on or the
        // manager suppresses them. The same check guards adding them after each build.
        if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
            mapInstance.getTripPlannerManager().getTripAutoPOI().removePoints(pathLayer.getPoints());
        }
        if (pathLayerBack!=null) {
            pathLayerBack.clearPath();
        }
        pathLayer.clearPath();
        if (pathLayerArrow!=null) {
            pathLayerArrow.clearPath();
        }
        // Any concurrent-modification error from the layer list is swallowed, so removal is best
        // effort.
        try {
            mapInstance.getMapView().map().layers().remove(pathLayerBack);
            mapInstance.getMapView().map().layers().remove(pathLayer);
            mapInstance.getMapView().map().layers().remove(pathLayerArrow);
        } catch (ConcurrentModificationException ex) {
        }
    }

    /**
     * Change Start point
     * @param point
     */
    public void changeStartingPoint(Point point) {
        // Replaces the endpoint and always reroutes, even if the same point is passed again.
        this.startPoint = point;
        recalculate();
    }

    /**
     * Change end point
     * @param point
     */
    public void changeEndPoint(Point point) {
        this.endPoint = point;
        recalculate();
    }

    private void gotTrackDoubleTap(GeoPoint pointDoubleTap) {
        // Clears the active leg and records an undo state before the split, so the split can be
        // undone as one step.
        mapInstance.getTripPlannerManager().setActiveRoutedPart(null);
        mapInstance.getTripPlannerManager().recordUndoState();
        // The Section performs the split at the tapped map position, which replaces this leg.
        section.SplitPart(thisRoutedPart, pointDoubleTap);
    }

    /**
     * Methode om het deel te berekenen
     */
    private void calculatePart() {

        // Straight-line distance between the endpoints. It is used only for the size limit and the
        // log, not as the leg's length. It stays 0 if either endpoint is missing.
        double distance =0;
        if (startPoint!=null && endPoint!=null) {
            distance = GpxUtils.Distance(startPoint.getLocation().getLatitude(), startPoint.getLocation().getLongitude(), 0.0, endPoint.getLocation().getLatitude(), endPoint.getLocation().getLongitude(), 0.0);
        }

        String startInfo = formatPoint(startPoint != null ? startPoint.getLocation() : null);
        String endInfo = formatPoint(endPoint != null ? endPoint.getLocation() : null);
        String profilePathInfo = getProfilePath();
        android.util.Log.v("TripPlannerRoute", "Calculate route: profile=" + profile + " start=" + startInfo + " end=" + endInfo + " distance=" + distance + " profilePath=" + profilePathInfo);

        // Legs longer than 3,000,000 in GpxUtils.Distance units are refused with a dialog. This
        // happens before the calculating flag is set, so the flag is left unchanged.
        if (distance>3000000) {
            distanceTooLongDialog();
            return;
        }
        // Marks the planner as busy. Each success, failure and profile-error path below clears the
        // flag again, except failures that handleAutoPlanRouteFailure takes over.
        mapInstance.getTripPlannerManager().setCalculating(true);

        // Old layers are cleared and removed through the source manager before the replacements
        // are created, so one leg never shows two paths.
        if (pathLayer !=null) {
            if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                mapInstance.getTripPlannerManager().getTripAutoPOI().removePoints(pathLayer.getPoints());
            }
            pathLayer.clearPath();
            mapInstance.getSourceManager().removeLayer(pathLayer);
        }

        if (pathLayerBack!=null) {
            pathLayerBack.clearPath();
            mapInstance.getSourceManager().removeLayer(pathLayerBack);
        }
        if (pathLayerArrow!=null) {
            pathLayerArrow.clearPath();
            mapInstance.getSourceManager().removeLayer(pathLayerArrow);
        }

        // The width preference is raised to at least 0.5. For example, 0.3 becomes 0.5, giving an
        // underlay of 0.6 and a main line of 0.3. A width of 3 gives 3.6 and 2.8.
        float width = mapInstance.getPreferencesManagerMap().getTrackWidth();

        if (width < 0.5f) {
            width = 0.5f;
        }


        // The underlay is 20 percent wider than the track, so a dark edge shows around the thinner
        // main line.
        pathLayerBack = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width*1.2), "AccentDark", 1.0f, false)) {

        };

        // Only the main line overrides onGesture, so only it reacts to taps, and only when the tap
        // hits the drawn path.
        pathLayer = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width-.2), "Accent", 1.0f, false)) {
            @Override
            public boolean onGesture(Gesture g, MotionEvent e) {
                if (g instanceof Gesture.Tap) {

                    if (contains(e.getX(),e.getY())) {
                        // An edit-mode result of 1 means a single tap splits the leg at once,
                        // without selecting it.
                        int result = mapInstance.getTripPlannerManager().getTrackEditMode(thisRoutedPart);

                        if (result == 1) {
                            GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                            gotTrackDoubleTap(pointDoubleTap);
                            return true;
                        }

                        // Otherwise the tap selects this leg first. A second tap within 800 ms
                        // then splits it at the tapped position.
                        setPartSelectedCheck();

                        // lastTrackTap is reset to 0 after a split, so a third quick tap starts a
                        // new window instead of splitting again.
                        if (System.currentTimeMillis() - lastTrackTap < 800) {
                            lastTrackTap=0;
                            GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                            gotTrackDoubleTap(pointDoubleTap);
                        } else {
                            lastTrackTap=System.currentTimeMillis();
                        }

                        return true;
                    }
                }
                return false;
            }
        };

        // Arrow overlay with its own style from the analysis manager and no gesture handling.
        pathLayerArrow = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyleArrow()) {

        };

        // Registered in underlay, main, arrow order. setLayersOrder runs again after the geometry
        // arrives.
        mapInstance.getSourceManager().addLayer(pathLayerBack);
        mapInstance.getSourceManager().addLayer(pathLayer);
        mapInstance.getSourceManager().addLayer(pathLayerArrow);

        // Exactly two waypoints, start then end. The router gets no via points, so any
        // intermediate points must come from splitting the leg into more legs.
        List<OsmNodeNamed> wpList = new ArrayList<>();

        OsmNodeNamed pointStart = new OsmNodeNamed();

        pointStart.name = startPoint.getTitle();
        // Converts degrees into the integer coordinates that OsmNodeNamed uses through GpxRoute's
        // helpers, longitude and latitude each with its own converter.
        pointStart.ilon = GpxRoute.asLongitude(startPoint.getLocation().getLongitude());
        pointStart.ilat = GpxRoute.asLatitude(startPoint.getLocation().getLatitude());
        wpList.add(pointStart);

        OsmNodeNamed pointEnd = new OsmNodeNamed();

        pointEnd.name = endPoint.getTitle();
        pointEnd.ilon = GpxRoute.asLongitude(endPoint.getLocation().getLongitude());
        pointEnd.ilat = GpxRoute.asLatitude(endPoint.getLocation().getLatitude());
        wpList.add(pointEnd);

        // Both web and local routing receive the same profile path and parameter map, so a
        // fallback produces a route for the same settings.
        String localFunction = getProfilePath();
        Map<String, String> profileParameters = getProfileParameters();
        logProfileParameters(localFunction, profileParameters);

        // The connectivity check happens once per calculation. If it passes but the web request
        // later fails, onFailure still switches to local routing.
        if (CheckInternetStatus.isConnected(mapInstance.getContext())) {
            android.util.Log.v("TripPlannerRoute", "Online - attempting web routing first");
            tryWebRouting(wpList, localFunction, profileParameters);
        } else {
            android.util.Log.v("TripPlannerRoute", "Offline - using local routing");
            calculatePartLocal(wpList, localFunction, profileParameters);
        }
    }

    private void tryWebRouting(List<OsmNodeNamed> wpList, String localFunction, Map<String, String> profileParameters) {
        WebRoutingService webService = new WebRoutingService(mapInstance.getContext());
        // The callback runs when the service answers. The layers created above must still be the
        // current ones when it adds its points.
        webService.calculateRoute(wpList, localFunction, profileParameters, new WebRoutingService.WebRoutingCallback() {
            @Override
            public void onSuccess(List<GeoPoint> geometryPoints, List<WebRoutingService.InstructionWaypoint> instructions, double distance, int timeSeconds) {
                android.util.Log.v("TripPlannerRoute", "Web routing successful: " + geometryPoints.size() + " points, " + instructions.size() + " instructions");

                // All layer updates and totals are queued through runInSingleThread_1, the same
                // way local results and straight lines are handled.
                mapInstance.runInSingleThread_1(() -> {
                    int finalTime = timeSeconds;
                    for (GeoPoint point : geometryPoints) {
                        pathLayerBack.addPoint(point);
                        pathLayer.addPoint(point);
                        pathLayerArrow.addPoint(point);
                    }

                    if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                        mapInstance.getTripPlannerManager().getTripAutoPOI().addPoints(pathLayer.getPoints());
                    }
                    mapInstance.getTripPlannerManager().handleAutoPlanRouteSuccess(thisRoutedPart, pathLayer.getPoints());
                    mapInstance.getMapView().map().updateMap();
                    mapInstance.getSourceManager().setLayersOrder();

                    // Adjusts the service's time estimate by profile family. Off-road always uses
                    // a fixed speed, while fun and fast roads only lower the service's time.
                    ProfileParameters.ProfileType pType = ProfileParameters.getProfileTypeFromEnum(getProfile());
                    if (pType == ProfileParameters.ProfileType.OFFROAD) {
                        ProfileParameters.OffroadDifficulty diff = ProfileParameters.getDifficultyFromEnum(getProfile());
                        double targetSpeedKmh;
                        switch (diff) {
                            case EASY: targetSpeedKmh = 40; break;
                            case MEDIUM: targetSpeedKmh = 30; break;
                            case HARD: targetSpeedKmh = 25; break;
                            default: throw new RuntimeException();
                        }
                        // Off-road time is distance divided by a fixed speed. For example, easy is
                        // 40 km/h, about 11.11 m/s, so 10,000 gives 900 seconds and replaces the
                        // service's time.
                        double targetSpeedMs = (targetSpeedKmh * 1000.0) / 3600.0;
                        finalTime = (int)(distance / targetSpeedMs);
                    } else if (pType == ProfileParameters.ProfileType.ROAD_FUN) {
                        // For fun roads, 50 km/h is about 13.89 m/s, so 10,000 gives 720. That
                        // value is used only if it is below the service's time and above 1.
                        double targetSpeedMs = 50.0 / 3.6;
                        int timeCheck = (int)(distance / targetSpeedMs);
                        if (timeCheck < finalTime && timeCheck > 1) {
                            finalTime = timeCheck;
                        }
                    } else if (pType == ProfileParameters.ProfileType.ROAD_FAST) {
                        // For fast roads, 65 km/h is about 18.06 m/s, so 10,000 gives 553, again
                        // used only when lower than the service's time and above 1.
                        double targetSpeedMs = 65.0 / 3.6;
                        int timeCheck = (int)(distance / targetSpeedMs);
                        if (timeCheck < finalTime && timeCheck > 1) {
                            finalTime = timeCheck;
                        }
                    }

                    // A negative time is clamped to 0 before it is added, so the section total
                    // cannot drop because of this leg.
                    time = Math.max(finalTime, 0);
                    section.addTime(time);
                    length = distance;
                    section.addLength(length);

                    // The main layer was just recreated in its normal colour, so a selected leg
                    // needs the selected style applied again.
                    if (isSelected) {
                        setPartSelected();
                    }
                    // The calculating flag is cleared through the main thread handler, matching
                    // the other paths that clear it.
                    mapInstance.getMainThreadHandler().post(() -> {
                        mapInstance.getTripPlannerManager().setCalculating(false);
                    });
                });

                // The service is shut down once its result has been queued, so it handles one
                // request per calculation.
                webService.shutdown();
            }

            @Override
            public void onFailure(String reason) {
                android.util.Log.v("TripPlannerRoute", "Web routing failed: " + reason + " - falling back to local routing");
                // On failure the service is shut down and local routing is started through the
                // main thread handler, reusing the same waypoints, profile path and parameters.
                webService.shutdown();
                mapInstance.getMainThreadHandler().post(() -> {
                    calculatePartLocal(wpList, localFunction, profileParameters);
                });
            }
        });
    }

    /**
     * Runs the on-device router, first copying the bundled profiles and lookups.dat when missing.
     * Any missing piece shows the profile error dialog instead of routing.
     */
    private void calculatePartLocal(List<OsmNodeNamed> wpList, String localFunction, Map<String, String> profileParameters) {
        // Makes sure the bundled profile files exist before the checks below look for them on
        // disk.
        InitActions.copyProfilesIfNeeded(mapInstance);
        RoutingContext rc = new RoutingContext();
        rc.localFunction = localFunction;
        rc.keyValues = profileParameters;

        // Each check below ends with the profile error dialog instead of routing: a blank path, a
        // missing profile file or one that is a directory, no parent folder, or no lookups.dat
        // beside the profile.
        if (localFunction == null || localFunction.trim().isEmpty()) {
            showProfileErrorDialog();
            return;
        }
        File profileFile = new File(localFunction);
        if (!profileFile.exists() || profileFile.isDirectory()) {
            showProfileErrorDialog();
            return;
        }
        File profilesDir = profileFile.getParentFile();
        if (profilesDir == null) {
            showProfileErrorDialog();
            return;
        }
        File lookupsFile = new File(profilesDir, "lookups.dat");
        if (!lookupsFile.exists() || lookupsFile.isDirectory()) {
            showProfileErrorDialog();
            return;
        }

        // Fixed router settings for every local calculation. The memory class comes from what the
        // map instance reports as available.
        rc.turnInstructionMode = 7;
        rc.continueStraight = true;
        rc.memoryclass = mapInstance.getAvailableMemoryMb();
        rc.rawTrackPath = null;

        // Callback from the routing engine. Only getInstructions builds the path; the two failure
        // methods show dialogs, and trackReady only logs.
        CalculatorInterface callback = new CalculatorInterface() {
            @Override
            public void trackReady(boolean isDirty) {
                android.util.Log.v("RoutePointChange", "Got Calculation");
            }

            @Override
            public void missingSegments() {
                android.util.Log.v("TripPlannerRoute", "Missing map segments. profile=" + profile + " start=" + formatPoint(startPoint != null ? startPoint.getLocation() : null) + " end=" + formatPoint(endPoint != null ? endPoint.getLocation() : null) + " profilePath=" + getProfilePath());
                // If the manager handles the failure and returns true, nothing else happens here:
                // no dialog is shown and the calculating flag is not cleared.
                if (mapInstance.getTripPlannerManager().handleAutoPlanRouteFailure(thisRoutedPart, "missing_segments")) {
                    return;
                }
                mapInstance.getMainThreadHandler().post(() -> {
                    // The dialog is skipped when the map instance is gone, not resumed or without
                    // a context.
                    if (mapInstance == null || !mapInstance.isResumed || mapInstance.getContext() == null) {
                        return;
                    }
                    mapInstance.getTripPlannerManager().setCalculating(false);
                    // Any dialog still open from an earlier error is closed first, so only one
                    // error dialog is referenced at a time.
                    if (errorDialog != null) {
                        errorDialog.close();
                        errorDialog = null;
                    }
                    // The button closes the dialog and drops the reference, so the next error
                    // starts from an empty field.
                    dialogOutput output = s -> {
                        if (errorDialog != null) {
                            errorDialog.close();
                            errorDialog = null;
                        }
                    };
                    errorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(output,
                            mapInstance.getContext().getResources().getString(R.string.trip_planner_error_map_file_missing_title),
                            mapInstance.getContext().getResources().getString(R.string.trip_planner_error_map_file_missing_message),
                            mapInstance.getContext().getResources().getString(R.string.ok),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                            true);
                });
            }

            @Override
            public void calculationError(String error) {
                android.util.Log.v("TripPlannerRoute", "Route calculation error: " + error + " profile=" + profile + " start=" + formatPoint(startPoint != null ? startPoint.getLocation() : null) + " end=" + formatPoint(endPoint != null ? endPoint.getLocation() : null) + " profilePath=" + getProfilePath());
                // Same handling as missing segments, but with the no-road title and message and
                // the failure reason "calculation_error".
                if (mapInstance.getTripPlannerManager().handleAutoPlanRouteFailure(thisRoutedPart, "calculation_error")) {
                    return;
                }
                mapInstance.getMainThreadHandler().post(() -> {
                    if (mapInstance == null || !mapInstance.isResumed || mapInstance.getContext() == null) {
                        return;
                    }
                    mapInstance.getTripPlannerManager().setCalculating(false);
                    if (errorDialog != null) {
                        errorDialog.close();
                        errorDialog = null;
                    }
                    dialogOutput output = s -> {
                        if (errorDialog != null) {
                            errorDialog.close();
                            errorDialog = null;
                        }
                    };
                    errorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(output,
                            mapInstance.getContext().getResources().getString(R.string.trip_planner_error_no_road_title),
                            mapInstance.getContext().getResources().getString(R.string.trip_planner_error_no_road_message),
                            mapInstance.getContext().getResources().getString(R.string.ok),
                            AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                            true);
                });
            }

            @Override
            public void getInstructions(OsmTrack track, List<OsmNodeNamed> waypoints) {
                mapInstance.runInSingleThread_1(() -> {

                    // Each track node's integer coordinates are formatted to text and parsed back
                    // to degrees. A new GeoPoint is made for each of the three layers.
                    for (OsmPathElement element : track.nodes) {
                        pathLayerBack.addPoint(new GeoPoint(Double.parseDouble(Formatter.formatILat(element.getILat())), Double.parseDouble(Formatter.formatILon(element.getILon()))));
                        pathLayer.addPoint(new GeoPoint(Double.parseDouble(Formatter.formatILat(element.getILat())), Double.parseDouble(Formatter.formatILon(element.getILon()))));
                        pathLayerArrow.addPoint(new GeoPoint(Double.parseDouble(Formatter.formatILat(element.getILat())), Double.parseDouble(Formatter.formatILon(element.getILon()))));
                    }

                    if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                        mapInstance.getTripPlannerManager().getTripAutoPOI().addPoints(pathLayer.getPoints());
                    }
                    mapInstance.getTripPlannerManager().handleAutoPlanRouteSuccess(thisRoutedPart, pathLayer.getPoints());
                    mapInstance.getMapView().map().updateMap();
                    mapInstance.getSourceManager().setLayersOrder();

                    // The router's base time is read from the last message entry, which must hold
                    // a plain integer. The same profile adjustments as in web routing follow,
                    // based on track.distance.
                    int finalTime = Integer.parseInt(track.messageList.get(track.messageList.size() - 1).trim());
                    ProfileParameters.ProfileType pType = ProfileParameters.getProfileTypeFromEnum(getProfile());
                    if (pType == ProfileParameters.ProfileType.OFFROAD) {
                        ProfileParameters.OffroadDifficulty diff = ProfileParameters.getDifficultyFromEnum(getProfile());
                        double targetSpeedKmh;
                        switch (diff) {
                            case EASY: targetSpeedKmh = 40; break;
                            case MEDIUM: targetSpeedKmh = 30; break;
                            case HARD: targetSpeedKmh = 25; break;
                            default: throw new RuntimeException();
                        }
                        double targetSpeedMs = (targetSpeedKmh * 1000.0) / 3600.0;
                        // Same fixed off-road speeds as for web results. For example, hard is 25
                        // km/h, about 6.94 m/s, so 10,000 gives 1440 seconds.
                        finalTime = (int)(track.distance / targetSpeedMs);
                    } else if (pType == ProfileParameters.ProfileType.ROAD_FUN) {
                        double targetSpeedMs = 50.0 / 3.6;
                        int timeCheck = (int)(track.distance / targetSpeedMs);
                        if (timeCheck < finalTime && timeCheck > 1) {
                            finalTime = timeCheck;
                        }
                    } else if (pType == ProfileParameters.ProfileType.ROAD_FAST) {
                        double targetSpeedMs = 65.0 / 3.6;
                        int timeCheck = (int)(track.distance / targetSpeedMs);
                        if (timeCheck < finalTime && timeCheck > 1) {
                            finalTime = timeCheck;
                        }
                    }

                    // Totals are added only after the path is drawn, so a failed calculation
                    // leaves the section without this leg's time and length.
                    time = Math.max(finalTime, 0);
                    section.addTime(time);
                    length = track.distance;
                    section.addLength(length);

                    if (isSelected) {
                        setPartSelected();
                    }
                    mapInstance.getMainThreadHandler().post(() -> {
                        mapInstance.getTripPlannerManager().setCalculating(false);
                    });
                });
            }
        };


        // The engine's working directory is created when it is missing, and planner_cal inside it
        // is handed to RoutingEngine as its first argument.
        File file = new File(mapInstance.getStorageDir() + "/Router/Planner/");
        if (!file.exists()) {
            file.mkdirs();
        }
        String plannerPath = file.getAbsolutePath() + "/planner_cal";

        try {
            // The engine takes the segment directory, the two waypoints, the context and the
            // callback. start begins the calculation, and results arrive through the callback.
            RoutingEngine cr = new RoutingEngine(plannerPath, null, InitActions.getSegmentFilePath(mapInstance), wpList, rc, callback, 0, false, true);
            cr.start();
        } catch (Throwable error) {
            Log.e("RoutedPart", "RoutingEngine failed: " + error.getMessage(), error);
            showProfileErrorDialog();
        }
    }

    private void showProfileErrorDialog() {
        // The busy flag is cleared at once, while the dialog itself is posted and skipped if the
        // map instance is not resumed or has no context.
        mapInstance.getTripPlannerManager().setCalculating(false);
        mapInstance.getMainThreadHandler().post(() -> {
            if (mapInstance == null || !mapInstance.isResumed || mapInstance.getContext() == null) {
                return;
            }
            if (errorDialog != null) {
                errorDialog.close();
                errorDialog = null;
            }
            dialogOutput output = s -> {
                if (errorDialog != null) {
                    errorDialog.close();
                    errorDialog = null;
                }
            };
            errorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(output,
                    mapInstance.getContext().getResources().getString(R.string.trip_planner_error_profile_missing_title),
                    mapInstance.getContext().getResources().getString(R.string.trip_planner_error_profile_missing_message),
                    mapInstance.getContext().getResources().getString(R.string.ok),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_map_button_trip_planner),
                    true);
        });
    }

    /**
     * Runs immediately on the calling thread with no resumed check. An earlier dialog of this kind
     * is closed first.
     */
    private void distanceTooLongDialog(){
        if (distanceTooLongDialog!=null) {
            distanceTooLongDialog.close();
            distanceTooLongDialog=null;
        }
        dialogOutput cb = s -> {
            if (distanceTooLongDialog!=null) {
                distanceTooLongDialog.close();
                distanceTooLongDialog=null;
            }
        };
        distanceTooLongDialog=mapInstance.getUiManager().getDialogManager().oneButtonDialog(cb,
                mapInstance.getContext().getResources().getString(R.string.trip_planner_distance_too_long_error),
                mapInstance.getContext().getResources().getString(R.string.trip_planner_distance_too_long_error_message),
                mapInstance.getContext().getResources().getString(R.string.ok),
                AppCompatResources.getDrawable(mapInstance.getContext(),R.drawable.ui_map_button_trip_planner),
                true
        );
    }

    /**
     * Create a straight line
     */
    private void createStraightLine() {
        // Rebuilds the three layers the same way as calculatePart, but skips routing and fills
        // them with just the two endpoints.
        mapInstance.runInSingleThread_1(() -> {
            if (pathLayer !=null) {
                if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                    mapInstance.getTripPlannerManager().getTripAutoPOI().removePoints(pathLayer.getPoints());
                }
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }

            if (pathLayerBack !=null) {
                pathLayerBack.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayerBack);
            }

            if (pathLayerArrow!=null) {
                pathLayerArrow.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayerArrow);
            }

            float width = mapInstance.getPreferencesManagerMap().getTrackWidth();

            if (width<0.5f) {
                width = 0.5f;
            }

            pathLayerBack = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width*1.2), "AccentDark", 1.0f, false)) {

            };

            // Direct legs use a green main line, while routed legs use the accent colour.
            // setPartNotSelected restores the matching colour by mode.
            pathLayer = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width-.2), "Green", 1.0f, false)) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap) {

                        if (contains(e.getX(),e.getY())) {
                            int result = mapInstance.getTripPlannerManager().getTrackEditMode(thisRoutedPart);

                            if (result == 1) {
                                GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                                gotTrackDoubleTap(pointDoubleTap);
                                return true;
                            }

                            setPartSelectedCheck();

                            if (System.currentTimeMillis() - lastTrackTap < 800) {
                                lastTrackTap=0;
                                GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                                gotTrackDoubleTap(pointDoubleTap);
                            } else {
                                lastTrackTap=System.currentTimeMillis();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            };

            pathLayerArrow = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyleArrow()) {

            };

            mapInstance.getSourceManager().addLayer(pathLayerBack);
            mapInstance.getSourceManager().addLayer(pathLayer);
            mapInstance.getSourceManager().addLayer(pathLayerArrow);

            // Each layer gets exactly two points, start then end, so the line is straight on the
            // map.
            pathLayerBack.addPoint(startPoint.getLocation());
            pathLayerBack.addPoint(endPoint.getLocation());

            pathLayer.addPoint(startPoint.getLocation());
            pathLayer.addPoint(endPoint.getLocation());

            // Points of interest are added after the main line has its two points, because they
            // are taken from pathLayer.getPoints.
            if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                mapInstance.getTripPlannerManager().getTripAutoPOI().addPoints(pathLayer.getPoints());
            }

            pathLayerArrow.addPoint(startPoint.getLocation());
            pathLayerArrow.addPoint(endPoint.getLocation());

            mapInstance.getMapView().map().updateMap();
            mapInstance.getSourceManager().setLayersOrder();

            double distance = GpxUtils.Distance(startPoint.getLocation().getLatitude(), startPoint.getLocation().getLongitude(), 0.0, endPoint.getLocation().getLatitude(), endPoint.getLocation().getLongitude(), 0.0);
            // For example, a distance of 1000 gives (int)(1000 / 12.5) = 80. The fraction is
            // truncated, so 1010 also gives 80.
            time =(int)(distance / 12.5);   // 45 km/h estimate
            section.addTime(time);
            length =distance;
            section.addLength(distance);

            if (isSelected) {
                setPartSelected();
            }

        });
    }

    /**
     * Build the route from cached geometry; recalculates when no geometry is given.
     */
    private void buildFromCachedPath(List<GeoPoint> geometry, double cachedLength, int cachedTime) {
        // With no cached geometry the leg is computed as if newly created, so cached totals are
        // ignored.
        if (geometry == null || geometry.isEmpty()) {
            if (mode == 1) {
                calculatePart();
            } else if (mode == 2) {
                createStraightLine();
            }
            return;
        }

        mapInstance.runInSingleThread_1(() -> {
            if (pathLayer != null) {
                if (!mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                    mapInstance.getTripPlannerManager().getTripAutoPOI().removePoints(pathLayer.getPoints());
                }
                pathLayer.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayer);
            }

            if (pathLayerBack != null) {
                pathLayerBack.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayerBack);
            }

            if (pathLayerArrow != null) {
                pathLayerArrow.clearPath();
                mapInstance.getSourceManager().removeLayer(pathLayerArrow);
            }

            float width = mapInstance.getPreferencesManagerMap().getTrackWidth();

            if (width < 0.5f) {
                width = 0.5f;
            }

            // Colour is chosen by mode, because cached geometry can belong to either a routed or a
            // direct leg.
            String pathColor = mode == 1 ? "Accent" : "Green";
            pathLayerBack = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width * 1.2), "AccentDark", 1.0f, false)) {

            };

            pathLayer = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width - .2), pathColor, 1.0f, false)) {
                @Override
                public boolean onGesture(Gesture g, MotionEvent e) {
                    if (g instanceof Gesture.Tap) {

                        if (contains(e.getX(), e.getY())) {
                            int result = mapInstance.getTripPlannerManager().getTrackEditMode(thisRoutedPart);

                            if (result == 1) {
                                GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                                gotTrackDoubleTap(pointDoubleTap);
                                return true;
                            }

                            setPartSelectedCheck();

                            if (System.currentTimeMillis() - lastTrackTap < 800) {
                                lastTrackTap = 0;
                                GeoPoint pointDoubleTap = mapInstance.getMapView().map().viewport().fromScreenPoint(e.getX(), e.getY());
                                gotTrackDoubleTap(pointDoubleTap);
                            } else {
                                lastTrackTap = System.currentTimeMillis();
                            }

                            return true;
                        }
                    }
                    return false;
                }
            };

            pathLayerArrow = new SafePathLayer(mapInstance.getMapView().map(), mapInstance.getGpxManager().getAnalysisManager().getCurveStyleArrow()) {

            };

            mapInstance.getSourceManager().addLayer(pathLayerBack);
            mapInstance.getSourceManager().addLayer(pathLayer);
            mapInstance.getSourceManager().addLayer(pathLayerArrow);

            // The whole cached list is set on each layer at once instead of adding points one by
            // one.
            pathLayerBack.setPoints(geometry);
            pathLayer.setPoints(geometry);
            // Here points of interest are added only for routed legs. createStraightLine adds them
            // for direct legs as well.
            if (mode == 1 && !mapInstance.getTripPlannerManager().quickMode && !mapInstance.getTripPlannerManager().shouldSuppressTripAutoPoi()) {
                mapInstance.getTripPlannerManager().getTripAutoPOI().addPoints(pathLayer.getPoints());
            }
            pathLayerArrow.setPoints(geometry);

            mapInstance.getMapView().map().updateMap();
            mapInstance.getSourceManager().setLayersOrder();

            // Cached totals are used as stored, clamped at zero, with no profile speed adjustment.
            time = Math.max(cachedTime, 0);
            section.addTime(time);
            length = Math.max(cachedLength, 0.0);
            section.addLength(length);

            if (isSelected) {
                setPartSelected();
            }
        });
    }

    /**
     * Only records this leg as active. The manager decides whether setPartSelected runs.
     */
    private void setPartSelectedCheck() {
        mapInstance.getTripPlannerManager().setActiveRoutedPart(this);
    }

    /**
     * Methode om dit deel als geselecteerd deel aan te geven
     */
    public void setPartSelected() {
        // The flag is set even when the layers do not exist yet, so the next build applies the
        // selected style once its layers are ready.
        isSelected=true;
        if (pathLayer!=null && pathLayerBack!=null) {

            float width = mapInstance.getPreferencesManagerMap().getTrackWidth();

            if (width<0.5f) {
                width = 0.5f;
            }

            // The selected style uses blue, and its last argument is true, unlike the normal
            // styles.
            pathLayer.setStyle(mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width -.2), "Blue", 1.0f, true));
            // Restyling clears the main line and refills it from the underlay's points, so both
            // layers must hold the same geometry for the line to stay intact.
            pathLayer.clearPath();
            pathLayer.setPoints(pathLayerBack.getPoints());
            pathLayer.map().updateMap();
        }
    }

    /**
     * Methode om dit deel als non-geselecteerd deel aan te geven
     */
    public void setPartNotSelected() {
        // The flag is cleared even without layers, so the next build does not reapply the
        // selection.
        isSelected=false;
        if (pathLayer!=null && pathLayerBack!=null) {

            float width = mapInstance.getPreferencesManagerMap().getTrackWidth();

            if (width<0.5f) {
                width = 0.5f;
            }

            // Restores the colour the build used: accent for routed legs and green for all other
            // modes.
            if (mode==1) {
                pathLayer.setStyle(mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width -.2), "Accent", 1.0f, false));
            } else {
                pathLayer.setStyle(mapInstance.getGpxManager().getAnalysisManager().getCurveStyle((float)(width -.2), "Green", 1.0f, false));
            }
            pathLayer.clearPath();
            pathLayer.setPoints(pathLayerBack.getPoints());
            pathLayer.map().updateMap();
        }
    }

    /**
     * Gives "latitude,longitude" for logs, or the text "null" when the location is missing.
     */
    private static String formatPoint(GeoPoint point) {
        if (point == null) {
            return "null";
        }
        return point.getLatitude() + "," + point.getLongitude();
    }

}
