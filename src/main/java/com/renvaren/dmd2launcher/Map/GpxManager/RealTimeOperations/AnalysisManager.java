/*
 * Matches the device position against the loaded GPX tracks and routes in a loop that reschedules
 * itself and runs through GpxManager.runInGPXThread. Each cycle finds the closest in-bounds
 * segment. The search leans toward the previous cycle's match so overlapping lines do not flicker.
 * The distance to that segment then picks one outcome: on-track progress, a line drawn to the
 * track, a return or wrong-direction warning, or rerouting through RecalculationManager. On track,
 * the cycle derives remaining distance, ETA, turn instructions, the next waypoint and POIs. State
 * such as previousPoint and the warning counters spans cycles, and every view change is posted to
 * the main-thread handler. startOperations, pauseOperations and onDestroy control the lifecycle.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxTrackPOI;
import com.renvaren.dmd2launcher.Map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.Dialogs.SettingsViews.POIsTypes;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.Map.TripPlanner.Utils;
import com.renvaren.dmd2launcher.Map.utils.TextUnits;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.DoubleToIntFunction;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * Holds what one analysis cycle leaves for the next: the previous match, warning counters,
 * throttling timestamps, drawn map layers and cached instruction data. Map layers are created
 * lazily the first time they are needed.
 */
public class AnalysisManager {

    /**
     * Receives setOnTrack and nextWaypoint calls. Every use checks it for null, since it is unset
     * until setTrackProgressListener is called and onDestroy clears it again.
     */
    private TrackProgressListener trackProgressListener;




    /**
     * Counted in setShowLineToTrack: each call with an off-line point on a rerouted section adds
     * one, so the third such call makes the count reach 3 and triggers clearAndRerouteToOriginal.
     * A call on any other route resets it, and so does a rerouted match within 60 m in
     * doWorkStep3.
     */
    private static final int OFF_REROUTE_TOLERANCE = 3; //Off-reroute hits needed before returning to the original route.




    /**
     * Single source for location, preferences, UI manager, GPX manager, map view and main-thread
     * handler. The class reads mapInstance.location directly each time rather than keeping its own
     * copy of the position.
     */
    private final MapInstance mapInstance;

    /**
     * Created lazily in setShowLineToTrack the first time an off-line route point arrives with
     * route recalculation enabled. It stays null until then, so every other use checks for null
     * first.
     */
    private RecalculationManager recalculationManager;
    /**
     * Shared ETA formatters, picked per call by isClock24h in setTrackProgress and
     * setRouteProgress. Any lowercase am or pm in the result is then uppercased, so 02:30 pm is
     * shown as 02:30 PM.
     */
    private final SimpleDateFormat etaFormat24h = new SimpleDateFormat("HH:mm", Locale.UK);
    private final SimpleDateFormat etaFormat12h = new SimpleDateFormat("hh:mm a", Locale.UK);

    /**
     * Only stores the map instance; no analysis runs until startOperations is called.
     */
    public AnalysisManager(MapInstance mapInstance){
        this.mapInstance = mapInstance;

    }

    /**
     * The current visibility is read on the calling thread, and a change is posted only when it
     * differs, so repeated calls with the same value post nothing; null views are ignored. Because
     * the check comes before the post, two calls made before the first post runs can both post.
     */
    private void setVisibilityOnMainThread(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            this.mapInstance.getMainThreadHandler().post(() -> view.setVisibility(visibility));
        }
    }




    /**
     * Volatile because start and pause may change it from another thread while the cycle and its
     * delayed restart read it on the GPX thread. When it is false, the cycle that finishes next
     * does not schedule another.
     */
    private volatile boolean runOperations = false;
    /**
     * Does nothing while already running. Raising runGeneration before submitting makes any
     * delayed restart queued by an earlier run stale, so a pause followed quickly by a start does
     * not leave two loops running.
     */
    public void startOperations(){
        if (!runOperations) {
            runOperations = true;
            runGeneration++;
            doRunWork();
        }
    }
    /**
     * cancel(false) removes a submitted cycle that has not started yet but lets a running one
     * finish. That cycle then sees runOperations as false and does not reschedule itself.
     */
    public void pauseOperations() {
        if (runOperations) {
            runOperations = false;
            if (runGPXAnalysis != null && !runGPXAnalysis.isCancelled() && !runGPXAnalysis.isDone()){
                runGPXAnalysis.cancel(false);
            }
        }
    }
    /**
     * Future of the most recently submitted cycle. doRunWork checks it so that a new cycle is
     * submitted only when none is pending or running.
     */
    private Future<?> runGPXAnalysis = null;
    /**
     * Generation counter that the delayed restart compares against. Example: a cycle schedules a
     * restart while the generation is 1, then pause and start both run within the delay. The
     * generation becomes 2, the old restart finds 1 != 2 and does nothing, and only the loop begun
     * by startOperations continues.
     */
    private volatile int runGeneration = 0;
    /**
     * Submits a cycle only when there is no previous future or it is done, so startOperations and
     * the delayed restart cannot stack two analysis cycles.
     */
    private void doRunWork() {
        if (runGPXAnalysis == null || runGPXAnalysis.isDone()) {
            runGPXAnalysis = this.mapInstance.getGpxManager().runInGPXThread(this::analyseGpxFiles);
        }
    }


    /**
     * One analysis cycle: collect the in-bounds tracks and routes and hand them to doWorkStep2, or
     * reset all on-track state when none are near. Then, while still running, schedule the next
     * cycle. Any exception is logged and swallowed so the loop still reschedules.
     */
    private void analyseGpxFiles() {
        // Delay before the next cycle in milliseconds. It is raised to 4000 when no track or route
        // is in bounds, so the loop slows down while nothing is nearby.
        int nextRun = 2000;
        try {
            // Copies the manager's list so later changes to it cannot disturb the iteration below.
            List<GpxFile> localParsedGPXs = new ArrayList<>(this.mapInstance.getGpxManager().getParsedGPXs());
            List<GpxTrack> tracks = null;
            List<GpxRoute> routes = null;
            if (this.mapInstance.location != null && !localParsedGPXs.isEmpty()) {

                // Narrows the files to those that GpxCalculations.getInBoundsActiveGpxFiles
                // accepts for the current location; every later step works only on this subset.
                List<GpxFile> boundCheckedFiles = GpxCalculations.getInBoundsActiveGpxFiles(localParsedGPXs, this.mapInstance.location);

                if (!boundCheckedFiles.isEmpty()) {
                    GpxFile reroutePass1 = null;
                    GpxFile rerouteSample = null;
                    // With a locked progress file, look for a file whose title marks it as a
                    // rerouted section and for the active locked file. reroutePass1 ends up as the
                    // rerouted file if there is one, in either order, and otherwise as the locked
                    // file. rerouteSample holds the locked file when that file is active.
                    if (!this.mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty()){

                        for (GpxFile gpxFile : boundCheckedFiles) {
                            // Rerouted files are recognised only by the ReroutedSection substring
                            // in their title; the same test recurs throughout this class.
                            if (gpxFile.getTitle().contains("ReroutedSection")) {
                                reroutePass1 = gpxFile;
                            }else if (gpxFile.getFilePath().equals(this.mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile()) && gpxFile.getState()){
                                if (reroutePass1 == null) {
                                    reroutePass1 = gpxFile;
                                }
                                rerouteSample = gpxFile;

                            }
                        }

                    }



                    // When the search above found a file, only reroutePass1 and rerouteSample are
                    // scanned, so other nearby files cannot compete with a rerouted section or the
                    // locked file. With no lock, every in-bounds file is scanned.
                    for (GpxFile gpxFile : boundCheckedFiles) {
                        if (reroutePass1 != null && reroutePass1 != gpxFile && rerouteSample != gpxFile) {
                            continue;
                        }
                        if (!gpxFile.getRoutes().isEmpty()) {
                            // Routes and tracks are gathered separately because doWorkStep2 scores
                            // them in separate passes. The lists stay null when nothing matches,
                            // and that null is what the check below tests.
                            List<GpxRoute> routesInFile = GpxCalculations.getInBoundsRoute(gpxFile, new GeoPoint(this.mapInstance.location.getLatitude(), this.mapInstance.location.getLongitude()));
                            if (!routesInFile.isEmpty()) {
                                if (routes == null) {
                                    routes = new ArrayList<>();
                                }
                                routes.addAll(routesInFile);
                            }
                        }

                        if (!gpxFile.getTracks().isEmpty()) {
                            List<GpxTrack> tracksInFile = GpxCalculations.getInBoundsTrack(gpxFile, new GeoPoint(this.mapInstance.location.getLatitude(), this.mapInstance.location.getLongitude()));
                            if (!tracksInFile.isEmpty()) {
                                if (tracks == null) {
                                    tracks = new ArrayList<>();
                                }
                                tracks.addAll(tracksInFile);
                            }
                        }
                    }


                }

                // Nothing near: clear every on-track flag, the line overlay and the warnings, and
                // drop any pending recalculation together with the off-reroute count.
                if (tracks == null && routes == null) {
                    nextRun = 4000;
                    previousPoint = null;
                    setShowWrongDirectionTrackWarning(false);
                    wrongDirectionCounts = 0;
                    setShowLineToTrack(null);
                    setShowReturnToTrackWarning(false);
                    setNotOnTrack();
                    hasBeenOnTrack = false;
                    nextWaypointOnTrack = null;
                    if (recalculationManager != null) {
                        recalculationManager.clearRecalculation();
                        offRerouteCounts = 0;
                    }

                }else{


                    doWorkStep2(tracks, routes);
                }
            }else{

                // No location yet or no parsed files: the same reset as above, except that
                // recalculationManager and offRerouteCounts are left as they are and the delay
                // stays at 2000 ms.
                previousPoint = null;
                setShowWrongDirectionTrackWarning(false);
                wrongDirectionCounts = 0;
                setShowLineToTrack(null);
                setShowReturnToTrackWarning(false);
                setNotOnTrack();
                hasBeenOnTrack = false;
                nextWaypointOnTrack = null;
            }
        } catch (Exception e) {
            // Only the message is logged; execution falls through to the rescheduling below.
            Log.v("GPX Analysis", "GPX ANALYSIS Exception: " + e.getMessage());
        }


        // The generation is captured now so the delayed task can tell whether startOperations has
        // begun a newer loop in the meantime.
        int generation = runGeneration;
        if (runOperations){ //check if must restart
            this.mapInstance.getGpxManager().runInGPXThreadDelayed(() -> {
                if (runOperations && generation == runGeneration) {
                    doRunWork();
                }
            }, nextRun);
        }


    }

    /**
     * Returns the match from the last cycle, or null when the device was not matched to any line.
     */
    public ClosestGeoPoint getLastPoint(){
        return previousPoint;
    }

    /**
     * Clears the per-cycle matching state and destroys the turn instruction extractor, so the next
     * cycle starts matching and extraction afresh. Unlike the off-track resets, it keeps
     * hasBeenOnTrack and does not call setNotOnTrack.
     */
    public void resetLastValues(){
        previousPoint = null;
        setShowWrongDirectionTrackWarning(false);
        wrongDirectionCounts = 0;
        offRerouteCounts = 0;
        setShowLineToTrack(null);
        setShowReturnToTrackWarning(false);
        nextWaypointOnTrack = null;

        if (turnInstructionExtractor != null){
            turnInstructionExtractor.onDestroy();
            turnInstructionExtractor = null;
        }
        hideNextInstructions();
    }

    /**
     * Match chosen by the previous cycle. doWorkStep2 uses it to keep priority and index
     * continuity, and doWorkStep3 uses it to detect backward movement. It is null whenever the
     * device was off every line.
     */
    private ClosestGeoPoint previousPoint = null;
    /**
     * Reused output buffer for distanceToLineAndLineStart. Slot 0 is stored as the distance to the
     * segment and slot 1 as the distance from the segment start, before the next segment
     * overwrites both.
     */
    private final double[] distBuf = new double[2];
    /**
     * Scores every segment of the candidate routes, then of the tracks. Each pass keeps its
     * closest segment plus a list of other segments under 200 m. With those alternatives a pass
     * can stay on the previous line, prefer an overlapping part with a nearby index, or prefer a
     * forward index. The route and track winners are then compared, and one goes to doWorkStep3.
     */
    private void doWorkStep2(List<GpxTrack> tracks, List<GpxRoute> routes){
        ClosestGeoPoint closestGeoPointTracks = null;
        ClosestGeoPoint closestGeoPointRoutes = null;
        List<ClosestGeoPoint> closestGeoPointsTemp = new ArrayList<>();
        double myLat = this.mapInstance.location.getLatitude();
        double myLon = this.mapInstance.location.getLongitude();

        GeoPoint myPoint = new GeoPoint(myLat,myLon);


        if (routes != null && !routes.isEmpty()){

            //Make list of routes. Put the previous one first. To keep priority
            if (previousPoint != null && previousPoint.getGpxRoute() != null && previousPoint.getGpxRoute().getGpxFile().getState()){
                // A later segment replaces the best only when it is strictly closer, so moving the
                // previous route to the front makes it win exact distance ties.
                routes.remove(previousPoint.getGpxRoute());
                routes.add(0,previousPoint.getGpxRoute());
            }
            GpxRoute currentSelectedRoute = null;

            // With a locked file and track id, the active route whose path id matches becomes the
            // only one scanned. If none matches, or the match is inactive, all routes are scanned.
            if (!mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty() && !mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack().isEmpty()){
                for (GpxRoute r : routes) {
                    if (r.getEntityGpxRoute().getPathid().equals(mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack())) {
                         if (r.getState()){
                             currentSelectedRoute = r;
                         }
                    }
                }
            }


            for (GpxRoute r : routes) {
                //If we are instructed to use a preferred route go to it
                if (currentSelectedRoute == null || currentSelectedRoute == r) {

                    List<GeoPoint> gpxPoints = r.getTrackPoints();
                    //Find the closest segment on the route
                    if (gpxPoints != null && !gpxPoints.isEmpty()) {
                        // pointsT is the number of segments; a route with a single point yields
                        // none and adds no candidate.
                        int pointsT = gpxPoints.size() - 1;
                        for (int i = 0; i < pointsT; i++) {
                            GeoPoint startPoint = gpxPoints.get(i);
                            GeoPoint endPoint = gpxPoints.get(i + 1);

                            GpxCalculations.distanceToLineAndLineStart(startPoint, endPoint, myPoint, distBuf);

                            if (distBuf[0] <= GpxCalculations.MAX_DISTANCE_FROM_TRACK) { //only segments within the max distance
                                // A segment that loses the best spot stays as an alternative when
                                // it was under 200 m, and so does any other segment under 200 m.
                                // Example: segments at 150 m, 80 m and 120 m give a best of 80 m,
                                // with 150 m and 120 m kept as alternatives.
                                if (closestGeoPointRoutes == null) {
                                    closestGeoPointRoutes = new ClosestGeoPoint(null, r, startPoint, distBuf[0], distBuf[1], i);
                                }else if (distBuf[0] < closestGeoPointRoutes.getDistanceToLine()) {
                                    if (closestGeoPointRoutes.getDistanceToLine() < 200) {
                                        closestGeoPointsTemp.add(closestGeoPointRoutes);
                                    }
                                    closestGeoPointRoutes = new ClosestGeoPoint(null, r, startPoint,  distBuf[0], distBuf[1], i);
                                }else if (distBuf[0] < 200) { //Not the most closest but can be later be handy in case of route issues.
                                    closestGeoPointsTemp.add(new ClosestGeoPoint(null, r, startPoint,  distBuf[0], distBuf[1], i));
                                }

                            }

                        }


                    }
                }


            }

            if (closestGeoPointRoutes != null && !routes.isEmpty()) {
                // Applies only when no route is locked, several routes are in play and the closest
                // lies on a different route than last cycle. The previous route's nearest
                // alternative is kept if it is within 40 m of the new best. Example: previous
                // route at 55 m and new route at 30 m differ by 25 m, so the previous route is
                // kept.
                if (currentSelectedRoute == null && routes.size() > 1 && previousPoint != null && closestGeoPointRoutes.getGpxRoute() != previousPoint.getGpxRoute()) {

                    ClosestGeoPoint currentBest = null;
                    for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                        if (closestGeoPoint.getGpxRoute() == previousPoint.getGpxRoute()) {

                            if (currentBest == null){
                                currentBest = closestGeoPoint;
                            }else if (closestGeoPoint.getDistanceToLine() < currentBest.getDistanceToLine()){
                                currentBest = closestGeoPoint;
                            }
                        }
                    }
                    if (currentBest != null) {

                        if (Math.abs(currentBest.getDistanceToLine() - closestGeoPointRoutes.getDistanceToLine()) < 40.0) {
                            closestGeoPointRoutes = currentBest;
                        }
                    }

                }
                // The continuity checks apply only while still on the same route as last cycle.
                // The first check may replace the result that the second then inspects.
                if (previousPoint != null && previousPoint.getGpxRoute() == closestGeoPointRoutes.getGpxRoute()){
                    // An index jump of more than 20 segments is checked for another pass of the
                    // same route. Example: previous index 100, best at index 150 and 12 m. An
                    // alternative at index 104 and 20 m has an index gap of 4 < 10 and a distance
                    // gap of 8 < 25, so it replaces the best.
                    if (Math.abs(closestGeoPointRoutes.getPointIndex() - previousPoint.getPointIndex()) > 20){
                        //Check to see if instead of a jump index its an overlap of a line on the same route
                        ClosestGeoPoint overlappingLine = null;
                        for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                            if (closestGeoPoint.getGpxRoute() == previousPoint.getGpxRoute()) {
                                if (Math.abs(closestGeoPoint.getPointIndex() - previousPoint.getPointIndex()) < 10) {//Try to keep the same index progression
                                    if (Math.abs(closestGeoPoint.getDistanceToLine() - closestGeoPointRoutes.getDistanceToLine()) < 25.0) { //Not too far away

                                        if (overlappingLine == null){
                                            overlappingLine = closestGeoPoint;
                                        }else if (closestGeoPoint.getDistanceToLine()< overlappingLine.getDistanceToLine()){
                                            overlappingLine = closestGeoPoint;
                                        }

                                    }
                                }

                            }
                        }
                        if (overlappingLine != null) {
                            closestGeoPointRoutes = overlappingLine;
                        }
                    }
                    //Check if we moved backwards on the track and to see if there is a better fit.
                    if (closestGeoPointRoutes.getPointIndex() < previousPoint.getPointIndex()){
                        //Try to see if we have a better fit of a forward index;

                        ClosestGeoPoint overlappingLine = null;
                        // Only alternatives more than one index ahead of last cycle and within 10
                        // m of the current best qualify, and the closest of them wins. Example:
                        // previous index 100, best at 98 and 15 m. An alternative at 103 and 20 m
                        // qualifies because 103 > 101 and 5 < 10.
                        for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                            if (closestGeoPoint.getGpxRoute() == previousPoint.getGpxRoute()) {
                                if (closestGeoPoint.getPointIndex() > previousPoint.getPointIndex() + 1) {//Make sure the index is forward
                                    if (Math.abs(closestGeoPointRoutes.getDistanceToLine() - closestGeoPoint.getDistanceToLine()) < 10.0) { //Not too far away

                                        if (overlappingLine == null){
                                            overlappingLine = closestGeoPoint;
                                        }else if (closestGeoPoint.getDistanceToLine()< overlappingLine.getDistanceToLine()){
                                            overlappingLine = closestGeoPoint;
                                        }

                                    }
                                }

                            }
                        }
                        if (overlappingLine != null) {
                            closestGeoPointRoutes = overlappingLine;
                        }
                    }
                }

            }


        }
        // Fresh list so route alternatives cannot be picked by the track checks below.
        closestGeoPointsTemp = new ArrayList<>();

        if (tracks != null && !tracks.isEmpty()) {

            //Make list of tracks. Put the previous one first. To keep priority
            if (previousPoint != null && previousPoint.getGpxTrack() != null && previousPoint.getGpxTrack().getGpxFile().getState()){
                // Same tie-breaking reason as for routes: the previous track goes first so it wins
                // equal distances.
                tracks.remove(previousPoint.getGpxTrack());
                tracks.add(0,previousPoint.getGpxTrack());
            }

            GpxTrack currentTrack = null;

            // Same lock rule as for routes: the active track whose path id equals
            // getLockedProgressGPXTrack becomes the only one scanned.
            if (!mapInstance.getPreferencesManagerMap().getLockedProgressGPXfile().isEmpty() && !mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack().isEmpty()){
                for (GpxTrack r : tracks) {
                    if (r.getEntityGpxTrack().getPathid().equals(mapInstance.getPreferencesManagerMap().getLockedProgressGPXTrack())) {
                        if (r.getState()) {
                            currentTrack = r;
                        }
                    }
                }
            }


            for (GpxTrack t : tracks) {
                //If we are instructed to use a preferred track go to it
                if (currentTrack == null || currentTrack == t) {

                    List<GeoPoint> gpxPoints = t.getTrackPoints();

                    if (gpxPoints != null && !gpxPoints.isEmpty()) {
                        int pointsT = gpxPoints.size() - 1;
                        for (int i = 0; i < pointsT; i++) {
                            GeoPoint startPoint = gpxPoints.get(i);
                            GeoPoint endPoint = gpxPoints.get(i + 1);

                            GpxCalculations.distanceToLineAndLineStart(startPoint, endPoint, myPoint, distBuf);
                            if (distBuf[0] <= GpxCalculations.MAX_DISTANCE_FROM_TRACK) { //only segments within the max distance
                                // Unlike the route pass, a segment displaced from the best spot is
                                // not kept as an alternative here; only segments that never led
                                // and are under 200 m are added.
                                if (closestGeoPointTracks == null) {
                                    closestGeoPointTracks = new ClosestGeoPoint(t, null, startPoint, distBuf[0], distBuf[1], i);
                                } else if (distBuf[0] < closestGeoPointTracks.getDistanceToLine()) {
                                    closestGeoPointTracks = new ClosestGeoPoint(t, null, startPoint,  distBuf[0], distBuf[1], i);
                                }else if (distBuf[0] < 200) {//Not the most closest but can be later be handy in case of route issues.
                                    closestGeoPointsTemp.add(new ClosestGeoPoint(t, null, startPoint,  distBuf[0], distBuf[1], i));
                                }
                            }


                        }
                    }
                }


            }

            if (closestGeoPointTracks != null && !tracks.isEmpty()) {

                // Same 40 m stickiness as for routes: stay on last cycle's track when its nearest
                // alternative is within 40 m of the new best, with no track locked and more than
                // one track in play.
                if (tracks.size() > 1 && previousPoint != null && currentTrack == null && closestGeoPointTracks.getGpxTrack() != previousPoint.getGpxTrack()) {

                    ClosestGeoPoint currentBest = null;
                    for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                        if (closestGeoPoint.getGpxTrack() == previousPoint.getGpxTrack()) {
                            if (currentBest == null){
                                currentBest = closestGeoPoint;
                            }else if (closestGeoPoint.getDistanceToLine() < currentBest.getDistanceToLine()){
                                currentBest = closestGeoPoint;
                            }



                        }
                    }
                    if (currentBest != null) {
                        if (Math.abs(currentBest.getDistanceToLine() - closestGeoPointTracks.getDistanceToLine()) < 40.0) {
                            closestGeoPointTracks = currentBest;
                        }
                    }

                }

                if (previousPoint != null && previousPoint.getGpxTrack() == closestGeoPointTracks.getGpxTrack()){

                    // Same overlap rule as for routes: after a jump of more than 20 indices,
                    // prefer an alternative on the same track within 10 indices of last cycle and
                    // within 25 m of the best distance.
                    if (Math.abs(closestGeoPointTracks.getPointIndex() - previousPoint.getPointIndex()) > 20){
                        //Check to see if instead of a jump index its an overlap of a line on the same route
                        ClosestGeoPoint overlappingLine = null;
                        for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                            if (closestGeoPoint.getGpxTrack()== previousPoint.getGpxTrack() && (Math.abs(closestGeoPoint.getPointIndex() - previousPoint.getPointIndex()) < 10 && Math.abs(closestGeoPoint.getDistanceToLine() - closestGeoPointTracks.getDistanceToLine()) < 25)) {//Make sure index is close
                                if (overlappingLine == null){
                                    overlappingLine = closestGeoPoint;
                                }else if (closestGeoPoint.getDistanceToLine()< overlappingLine.getDistanceToLine()){
                                    overlappingLine = closestGeoPoint;
                                }

                            }
                        }
                        if (overlappingLine != null) {
                            closestGeoPointTracks = overlappingLine;
                        }
                    }


                    //Check if we moved backwards on the track and to see if there is a better fit.
                    if (closestGeoPointTracks.getPointIndex() < previousPoint.getPointIndex()){
                        //Try to see if we have a better fit of a forward index;
                        ClosestGeoPoint overlappingLine = null;
                        // Same forward preference as for routes: an alternative more than one
                        // index ahead and within 10 m of the best replaces a backward match.
                        for (ClosestGeoPoint closestGeoPoint : closestGeoPointsTemp) {
                            if (closestGeoPoint.getGpxTrack() == previousPoint.getGpxTrack() && (closestGeoPoint.getPointIndex() > previousPoint.getPointIndex() + 1 && Math.abs(closestGeoPointTracks.getDistanceToLine() - closestGeoPoint.getDistanceToLine()) < 10.0)) {//Make sure the index is forward
                                if (overlappingLine == null){
                                    overlappingLine = closestGeoPoint;
                                }else if (closestGeoPoint.getDistanceToLine()< overlappingLine.getDistanceToLine()){
                                    overlappingLine = closestGeoPoint;
                                }

                            }
                        }
                        if (overlappingLine != null) {
                            closestGeoPointTracks = overlappingLine;
                        }
                    }
                }


            }


        }


        // A track beats a route only when it is closer by more than 50 m; otherwise the route
        // wins. Example: track at 30 m and route at 100 m differ by 70 m, so the track is chosen.
        // With the route at 70 m the difference is 40 m, so the route is kept.
        if (closestGeoPointTracks != null && closestGeoPointRoutes != null){

            if (closestGeoPointTracks.getDistanceToLine() < closestGeoPointRoutes.getDistanceToLine()){

                //make a a route drop the track if very far (Likely GPS jump)
                if ((closestGeoPointRoutes.getDistanceToLine()-closestGeoPointTracks.getDistanceToLine()) > 50.0){
                    doWorkStep3(closestGeoPointTracks);
                }else {
                    doWorkStep3(closestGeoPointRoutes);
                }
            }else{
                doWorkStep3(closestGeoPointRoutes);
            }


        }else if (closestGeoPointTracks != null){
            doWorkStep3(closestGeoPointTracks);
        }else if (closestGeoPointRoutes != null){
            doWorkStep3(closestGeoPointRoutes);
        }else{
            previousPoint = null;
            setShowWrongDirectionTrackWarning(false);
            wrongDirectionCounts = 0;
            setShowLineToTrack(null);
            setShowReturnToTrackWarning(false);
            setNotOnTrack();
            hasBeenOnTrack = false;
            nextWaypointOnTrack = null;
            // The three line layers are created together in addLineToMap, so checking two of them
            // also covers the background layer.
            if (lineToTrackPath != null && arrowsToTrackPath != null) {
                lineToTrackPathBackground.clearPath();
                lineToTrackPath.clearPath();
                arrowsToTrackPath.clearPath();
            }

        }


    }

    /**
     * Applies a chosen match. It unloads POIs of a line just left, handles rerouted sections and
     * POI loading, then sorts the distance to the line into bands. Beyond MAX_DISTANCE_FROM_TRACK
     * means off track, over 200 m draws the line to the track, 60 to 200 m adds a return warning,
     * and 60 m or less runs the direction check, progress and instructions. The match is stored as
     * previousPoint at the end.
     */
    private void doWorkStep3(ClosestGeoPoint closestGeoPoint){
        if (closestGeoPoint != null){
            if (previousPoint != null && previousPoint.getGpxTrack() != null){
                // POIs of last cycle's track are removed once the match moves to another track or
                // to a route, but only after they were fully calculated and ready.
                if ((closestGeoPoint.getGpxTrack() == null || previousPoint.getGpxTrack() != closestGeoPoint.getGpxTrack()) && previousPoint.getGpxTrack().isPOIReady && previousPoint.getGpxTrack().poiCalculated){
                    previousPoint.getGpxTrack().removePOIs();
                }
            }
            if (previousPoint != null && previousPoint.getGpxRoute() != null){
                if ((closestGeoPoint.getGpxRoute() == null || previousPoint.getGpxRoute() != closestGeoPoint.getGpxRoute()) && previousPoint.getGpxRoute().isPOIReady && previousPoint.getGpxRoute().poiCalculated){
                    previousPoint.getGpxRoute().removePOIs();
                }
            }

            if (closestGeoPoint.getGpxRoute() != null){
                // On a rerouted section, a match within 60 m resets the off-reroute count, and the
                // recalculation manager is asked areWeBackOnRoute on every such cycle.
                if (closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")){
                    if (closestGeoPoint.getDistanceToLine() < 60.0){
                        offRerouteCounts = 0;
                    }

                    if (recalculationManager != null) {
                        recalculationManager.areWeBackOnRoute();
                    }

                }
            }


            // POIs load only within 500 m of the line and with auto-load enabled. The first time,
            // calculatePOI runs outright. After that it reruns only when a recalculation was
            // requested and the previous one is ready, and the request flag is cleared first.
            if (closestGeoPoint.getDistanceToLine() < 500.0 && closestGeoPoint.getGpxTrack() != null){ //Check if the POI calculation is needed or if still very far away return
                if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()){
                    if (!closestGeoPoint.getGpxTrack().poiCalculated){
                        closestGeoPoint.getGpxTrack().calculatePOI();
                    }else if (closestGeoPoint.getGpxTrack().waitingForPOIrecalc){
                        if (closestGeoPoint.getGpxTrack().isPOIReady){
                            closestGeoPoint.getGpxTrack().waitingForPOIrecalc = false;
                            closestGeoPoint.getGpxTrack().calculatePOI();

                        }
                    }
                }

            }else if (closestGeoPoint.getDistanceToLine() < 500.0 && closestGeoPoint.getGpxRoute() != null){ //Check if the POI calculation is needed or if still very far away return
                // Rerouted sections never load POIs.
                if (!closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")) {
                    if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack()) {
                        if (!closestGeoPoint.getGpxRoute().poiCalculated) {
                            closestGeoPoint.getGpxRoute().calculatePOI();
                        }else if (closestGeoPoint.getGpxRoute().waitingForPOIrecalc) {
                            if (closestGeoPoint.getGpxRoute().isPOIReady){
                                closestGeoPoint.getGpxRoute().waitingForPOIrecalc = false;
                                closestGeoPoint.getGpxRoute().calculatePOI();
                            }
                        }
                    }
                }
            }

            //Too far from the line, check if we have to re-route
            if (closestGeoPoint.getDistanceToLine() > GpxCalculations.MAX_DISTANCE_FROM_TRACK){
                // Beyond the maximum distance, every on-track indicator is cleared.
                wrongDirectionCounts = 0;
                setShowLineToTrack(null);
                setShowWrongDirectionTrackWarning(false);
                setShowReturnToTrackWarning(false);
                setNotOnTrack();
                hasBeenOnTrack = false;
                nextWaypointOnTrack = null;
                // Only route matches trigger rerouting: a rerouted section is dropped immediately,
                // while any other route goes to checkRecalculation. A track match beyond range
                // only clears the display.
                if (recalculationManager != null && mapInstance.getPreferencesManagerMap().getRecalculateRoutes() && closestGeoPoint.getGpxRoute() != null){
                    if (closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")){
                        recalculationManager.clearAndRerouteToOriginal();
                        offRerouteCounts = 0;
                    }else{
                        recalculationManager.checkRecalculation(closestGeoPoint);
                    }
                }

            }else if (closestGeoPoint.getDistanceToLine() > 200){

                // Over 200 m, a line to the track is drawn but no return warning is given. The
                // wrong-direction warning is hidden here only when that warning is disabled in
                // preferences.
                wrongDirectionCounts = 0;

                if (!mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning()){
                    setShowWrongDirectionTrackWarning(false);
                }
                setShowReturnToTrackWarning(false);
                setNotOnTrack();
                setShowLineToTrack(closestGeoPoint);


            }else if (closestGeoPoint.getDistanceToLine() > 60){ //Distance to line is between 60m and 200m
                wrongDirectionCounts = 0;
                // The wrong-direction warning is hidden when the away warning is disabled or the
                // device has not been on track yet. The return warning itself needs
                // hasBeenOnTrack, so approaching a track for the first time raises no alarm.
                if (!mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning() || !hasBeenOnTrack){
                    setShowWrongDirectionTrackWarning(false);
                }


                setShowLineToTrack(closestGeoPoint);
                if (hasBeenOnTrack) {
                    setShowReturnToTrackWarning(true);
                }
                setNotOnTrack();
            }else{

                // Within 60 m counts as on track: this enables future return warnings and removes
                // the line overlay.
                hasBeenOnTrack = true;
                setShowLineToTrack(null);
                //check if we are moving in the wrong direction
                if (previousPoint != null && closestGeoPoint.getPointIndex() < previousPoint.getPointIndex()){

                    // Counts consecutive cycles whose segment index is lower than last cycle's;
                    // any forward or equal index resets the count.
                    wrongDirectionCounts = wrongDirectionCounts + 1;
                }else{
                    wrongDirectionCounts = 0;
                }

                // Three consecutive backward cycles (count 3 > 2) raise the wrong-direction
                // warning and hide instructions. Below that, warnings are cleared and the next
                // instruction is shown.
                if (wrongDirectionCounts > 2){
                    setShowWrongDirectionTrackWarning(true);
                    hideNextInstructions();
                }else{
                    setShowReturnToTrackWarning(false);
                    setShowWrongDirectionTrackWarning(false);
                    getNextTurnInstruction(closestGeoPoint);
                }
                // Progress is computed for whichever line type the match belongs to.
                if (closestGeoPoint.getGpxTrack() != null) {
                    setTrackProgress(closestGeoPoint);
                }else{
                    setRouteProgress(closestGeoPoint);
                }

            }
            // Stored in every band, even off track, so the next cycle's continuity checks compare
            // against this match.
            previousPoint = closestGeoPoint;

        }else{
            // A null match resets everything in the same way as an empty scan.
            previousPoint = null;
            setShowWrongDirectionTrackWarning(false);
            wrongDirectionCounts = 0;
            setShowLineToTrack(null);
            setShowReturnToTrackWarning(false);
            setNotOnTrack();
            hasBeenOnTrack = false;
            nextWaypointOnTrack = null;
        }
    }

    /**
     * Endpoints of the last line drawn to the track, compared in checkAddLineToMap to skip redraws
     * when neither end has moved.
     */
    private GeoPoint lastLineFrom = null;
    private GeoPoint lastLineTo = null;
    /**
     * Cleared through the GPX thread, where checkAddLineToMap reads these fields, so the next call
     * there redraws the line.
     */
    public void resetLastLine(){
        this.mapInstance.getGpxManager().runInGPXThread(() -> {
            lastLineFrom = null;
            lastLineTo = null;
        });
    }

    /**
     * On the GPX thread, redraws the line from the given location to pointForTrack when the
     * preference is on and a target exists. In every other case the three line layers are cleared.
     */
    public void checkAddLineToMap(Location location) {
        if (location != null){
            this.mapInstance.getGpxManager().runInGPXThread(() -> {
                if (this.mapInstance.getPreferencesManagerMap().getShowLineToTrack()) {
                    // pointForTrack is set by setShowLineToTrack; without it there is nothing to
                    // draw towards.
                    if (pointForTrack != null && pointForTrack.getGeoPoint() != null) {
                        GeoPoint fromPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

                        if (lastLineFrom != null && lastLineTo != null){
                            // Skips the redraw when both ends moved no more than 5E-5 in the units
                            // GeoPoint.distance returns; otherwise draws the line and records the
                            // new endpoints.
                            if (!(lastLineFrom.distance(fromPoint)> (5E-5)) && !(pointForTrack.getGeoPoint().distance(lastLineTo)> (5E-5))){
                                return;
                            }
                        }
                        List<GeoPoint> geoPoints = new ArrayList<>();
                        geoPoints.add(fromPoint);
                        geoPoints.add(pointForTrack.getGeoPoint());
                        addLineToMap(geoPoints);
                        lastLineFrom = fromPoint;
                        lastLineTo = pointForTrack.getGeoPoint();
                        return;
                    }
                }
                if (lineToTrackPath != null && arrowsToTrackPath != null) {
                    lineToTrackPathBackground.clearPath();
                    lineToTrackPath.clearPath();
                    arrowsToTrackPath.clearPath();
                }

            });

        }
    }

    /**
     * The first call creates three stacked layers: a black background at 1.1 times the track
     * width, a dashed red line at 0.8 times, and a texture layer showing the distance label. Later
     * calls clear the paths and rebuild only the label style, since the distance text changes. All
     * three layers then receive the same two points. Fewer than two points does nothing.
     */
    private void addLineToMap(List<GeoPoint> points){
        if (points != null && points.size() >= 2){
            // The label text comes from pointForTrack's distance to the line, not from the points
            // passed in.
            String distanceText = Conversions.distanceFromMetersToString(pointForTrack.getDistanceToLine(),mapInstance.getPreferencesManagerMap().getUseMiles(),true);
            if (lineToTrackPath == null){
                float linePathWidth = this.mapInstance.getPreferencesManagerMap().getTrackWidth();

                // Width is floored at 0.5 before the 1.1 and 0.8 multipliers are applied.
                if (linePathWidth < 0.5){
                    linePathWidth = 0.5f;
                }

                lineToTrackPathBackground = new SafePathLayer(this.mapInstance.getMapView().map(), getCurveStyle((float) (linePathWidth*1.1),"Black",1,false)) {};
                lineToTrackPath = new SafePathLayer(this.mapInstance.getMapView().map(), getCurveStyle((float) (linePathWidth*0.8),"Red",1,true)) {};

                // Bearing from the device to the track point. isLocationToRight compares it with
                // the device heading to decide whether the label bitmap is flipped.
                float bearingToTrack = (float) points.get(0).bearingTo(points.get(1));

                // The arrow layer's style depends on the label text and side, so it is built only
                // after the bearing is known.
                arrowsToTrackPath = new SafePathLayer(this.mapInstance.getMapView().map(), getLineArrowStyle(distanceText,22,isLocationToRight(bearingToTrack,this.mapInstance.location))) {};


                this.mapInstance.getSourceManager().addLayer(lineToTrackPathBackground);
                this.mapInstance.getSourceManager().addLayer(lineToTrackPath);
                this.mapInstance.getSourceManager().addLayer(arrowsToTrackPath);

            }else{
                float bearingToTrack = (float) points.get(0).bearingTo(points.get(1));
                if (lineToTrackPathBackground != null){
                    lineToTrackPathBackground.clearPath();
                }
                if (lineToTrackPath != null){
                    lineToTrackPath.clearPath();
                }
                if (arrowsToTrackPath != null){
                    arrowsToTrackPath.clearPath();
                    arrowsToTrackPath.setStyle(getLineArrowStyle(distanceText,22,isLocationToRight(bearingToTrack,this.mapInstance.location)));
                }

            }

            if (lineToTrackPathBackground != null){
                lineToTrackPathBackground.setPoints(points);
            }
            if (lineToTrackPath != null) {
                lineToTrackPath.setPoints(points);
            }
            if (arrowsToTrackPath != null) {
                arrowsToTrackPath.setPoints(points);
            }
        }else{
            return;
        }

    }

    /**
     * Returns whether a target at the given bearing lies to the right of the device heading, with
     * the difference wrapped into -180 to 180. Example: target bearing 10 and heading 350 give
     * -340, wrapped to 20, so right. Target 340 with heading 10 gives 330, wrapped to -30, so
     * left. No position, or a difference of exactly 0, counts as right.
     */
    public static boolean isLocationToRight(float bearingToLocation, Location mPosition) {

        if (mPosition == null){
            return true;
        }

        float currentBearing = mPosition.getBearing();

        float relativeBearing = bearingToLocation - currentBearing;

        while (relativeBearing > 180.0f)
            relativeBearing -= 360.0f;

        while (relativeBearing < -180.0f)
            relativeBearing += 360.0f;

        if (relativeBearing > 0.0f) {
            // Location is to the right
            return true;
        } else if (relativeBearing < 0.0f) {
            // Location is to the left
            return false;
        } else {
            return true;
        }
    }


    /**
     * Created together in addLineToMap and never recreated, so checking lineToTrackPath and
     * arrowsToTrackPath for null also covers the background layer.
     */
    private PathLayer lineToTrackPathBackground;
    private PathLayer lineToTrackPath;
    private PathLayer arrowsToTrackPath;

    /**
     * Builds a round-capped line style with a fixed pixel width. The int cast applies to width
     * alone, so 2.7 becomes 2 before it is multiplied by MapInstance.DPIScaled. The dashed variant
     * adds stipple segments five times that truncated width, in the stripe colour from
     * GpxUtils.GetColorIntStripe.
     */
    public LineStyle getCurveStyle(float width, String colorText, float alfa, boolean dashed){
        if (dashed){
            return (((LineStyle.LineBuilder) (LineStyle.builder()
                    .strokeWidth((int) width * MapInstance.DPIScaled)
                    .color(GpxUtils.GetColorInt(colorText,alfa))).stippleColor(GpxUtils.GetColorIntStripe(colorText,1)))
                    .stipple((int) (5*(int) width*MapInstance.DPIScaled)).stippleWidth((int) width*MapInstance.DPIScaled)
                    .fixed(true)
                    .randomOffset(false))
                    .cap(Paint.Cap.ROUND)
                    .build();
        }else{
            return (((LineStyle.LineBuilder)(((LineStyle.LineBuilder)LineStyle.builder()
                    .strokeWidth((int) width * MapInstance.DPIScaled))
                    .color(GpxUtils.GetColorInt(colorText,alfa))))
                    .fixed(true)
                    .randomOffset(false))
                    .cap(Paint.Cap.ROUND)
                    .build();
        }
    }

    /**
     * Chevron-textured arrow style. The asset is loaded through CanvasAdapter, and if loading
     * throws, the style is built without a texture. Stipple spacing is 80 and stroke width 5, both
     * multiplied by the arrow size preference and DPIScaled.
     */
    public LineStyle getCurveStyleArrow(){
        TextureItem textureItem = null;
        try {
            textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
        }catch (Exception ignore){
        }


        return (LineStyle.builder()
                .stippleColor(ContextCompat.getColor(this.mapInstance.getContext(), R.color.white))
                .stipple((int)(80*this.mapInstance.getPreferencesManagerMap().getTrackArrowSize()*MapInstance.DPIScaled)).strokeWidth(5*this.mapInstance.getPreferencesManagerMap().getTrackArrowSize()*MapInstance.DPIScaled)
                .fixed(true)
                .texture(textureItem)
                .randomOffset(false))
                .build();
    }

    /**
     * Black base line with stipples in secondaryColor every three truncated widths and butt caps,
     * giving a two-colour segmented line.
     */
    public LineStyle getLineTrackStyle(float width, String secondaryColor){
        return (((LineStyle.LineBuilder) (LineStyle.builder()
                .strokeWidth((int) width * MapInstance.DPIScaled)
                .color(GpxUtils.GetColorInt("Black",1))).stippleColor(GpxUtils.GetColorInt(secondaryColor,1)))
                .stipple((int) (3*(int) width*MapInstance.DPIScaled)).stippleWidth((int) width*MapInstance.DPIScaled)
                .fixed(true)
                .randomOffset(false))
                .cap(Paint.Cap.BUTT)
                .build();
    }
    /**
     * Builds the texture style for the line-to-track label. With text, getSafeSubstring cuts the
     * string to 24 and it is rendered at size times DPIScaled, then scaled by
     * GpxUtils.resizeScale. The bitmap is flipped 180 degrees when the target is to the left, and
     * repeated every two bitmap widths on a stroke half the bitmap height. With empty text the
     * chevron asset is used at 55 and 4 times the arrow size.
     */
    public LineStyle getLineArrowStyle(String text, int size, boolean isToRight){
        TextureItem textureItem = null;
        Bitmap bitmapreSized;
        if (!text.isEmpty()) {

            bitmapreSized = GpxUtils.resizeScale(GpxUtils.textAsBitmap(this.mapInstance.getContext(), GpxUtils.getSafeSubstring(text, 24), size * MapInstance.DPIScaled), 0, (int) (2 * this.mapInstance.getPreferencesManagerMap().getTrackArrowSize() * MapInstance.DPIScaled) / 2);
            if (!isToRight) {
                bitmapreSized = RotateBitmap(bitmapreSized, 180);
            }
            // If the texture cannot be built, the error is logged and the style is built with a
            // null texture.
            try {
                textureItem = new TextureItem(new AndroidBitmap(bitmapreSized));
            }catch (Exception e){
                Log.v("GPX Analysis", "Exception: " + e.getMessage());
            }

            return (LineStyle.builder()
                    .stippleColor(ContextCompat.getColor(this.mapInstance.getContext(), R.color.white))
                    .stipple(bitmapreSized.getWidth() * 2).strokeWidth(bitmapreSized.getHeight() / 2f)
                    .fixed(true)
                    .texture(textureItem)
                    .randomOffset(false))
                    .build();
        }else{
            try {
                textureItem = new TextureItem(CanvasAdapter.getBitmapAsset("", "chevron_white.png"));
            }catch (Exception e){
                Log.v("GPX Analysis", "Exception: " + e.getMessage());
            }

            return (LineStyle.builder()
                    .stippleColor(ContextCompat.getColor(this.mapInstance.getContext(), R.color.white))
                    .stipple((int)(55*this.mapInstance.getPreferencesManagerMap().getTrackArrowSize()*MapInstance.DPIScaled)).strokeWidth(4*this.mapInstance.getPreferencesManagerMap().getTrackArrowSize()*MapInstance.DPIScaled)
                    .fixed(true)
                    .texture(textureItem)
                    .randomOffset(false))
                    .build();
        }

    }

    /**
     * Returns a new filtered bitmap rotated by angle through a Matrix; for 180 degrees the size is
     * unchanged.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    //Off route stuff
    public RecalculationManager getRecalculationManager(){
        return recalculationManager;
    }



    private int offRerouteCounts = 0;

    /**
     * Lets callers restart the off-reroute count, so three more off-line rerouted hits are needed
     * before clearAndRerouteToOriginal.
     */
    public void resetOffRerouteCounts(){
        offRerouteCounts = 0;
    }




    //Draw lines and checks for rerouting.

    private ClosestGeoPoint pointForTrack = null;
    /**
     * Stores the point the overlay line targets and, for routes, drives recalculation. A non-null
     * point draws the line when none is shown yet, or clears it when the preference is off. Null
     * clears the layers, forgets the target, refreshes the map and resets the remembered
     * endpoints.
     */
    private void setShowLineToTrack(ClosestGeoPoint closestGeoPoint){
        if (closestGeoPoint != null){
            pointForTrack = closestGeoPoint;

            if (this.mapInstance.getPreferencesManagerMap().getShowLineToTrack()){
                // Only a missing layer or endpoint triggers a draw here; an existing line is left
                // for the next checkAddLineToMap call to move.
                if (lineToTrackPath == null || arrowsToTrackPath == null || lastLineTo == null) {
                    if (this.mapInstance.location != null) {
                        checkAddLineToMap(this.mapInstance.location);
                    }

                }
            }else {
                // With the preference off, any drawn line is cleared, but pointForTrack is still
                // kept and the route recalculation below still runs.
                if (lineToTrackPath != null && arrowsToTrackPath != null) {
                    lineToTrackPathBackground.clearPath();
                    lineToTrackPath.clearPath();
                    arrowsToTrackPath.clearPath();
                }
            }


            if (closestGeoPoint.getGpxRoute() != null){
                if (mapInstance.getPreferencesManagerMap().getRecalculateRoutes()) {
                    if (recalculationManager == null) {
                        recalculationManager = new RecalculationManager(mapInstance);
                    }

                    // On a rerouted section, each off-line call adds one, and reaching
                    // OFF_REROUTE_TOLERANCE calls clearAndRerouteToOriginal. On any other route,
                    // the count restarts and checkRecalculation runs.
                    if (closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")) {
                        offRerouteCounts++;
                        if (offRerouteCounts >= OFF_REROUTE_TOLERANCE) {
                            recalculationManager.clearAndRerouteToOriginal();
                            offRerouteCounts = 0;
                        }
                    } else {
                        offRerouteCounts = 0;
                        recalculationManager.checkRecalculation(closestGeoPoint);
                    }
                    // Being off the line restarts the nullCounts sequence used by
                    // getRouteInstructions.
                    nullCounts = 0;
                }else if (recalculationManager != null) {
                    // Recalculation switched off in preferences: any pending recalculation is
                    // dropped.
                    recalculationManager.clearRecalculation();
                    offRerouteCounts = 0;
                    nullCounts = 0;
                }
            }

        }else{

            if (lineToTrackPath != null && arrowsToTrackPath != null) {
                lineToTrackPathBackground.clearPath();
                lineToTrackPath.clearPath();
                arrowsToTrackPath.clearPath();
            }
            pointForTrack = null;
            // Triggers a map redraw so the cleared layers disappear.
            if (this.mapInstance.VTMMapView != null) {
                this.mapInstance.getMapView().map().updateMap();
            }
            resetLastLine();

        }

    }

    /**
     * Moves each non-empty overlay layer, and the extractor's waypoint layer, to the end of the
     * map's layer list by removing and re-adding it, which places them after any layers added
     * since.
     */
    public void moveLinePathLinesToTop(){
        if (lineToTrackPathBackground != null) {
            if (!lineToTrackPathBackground.getPoints().isEmpty()) {
                this.mapInstance.getMapView().map().layers().remove(lineToTrackPathBackground);
                this.mapInstance.getMapView().map().layers().add(lineToTrackPathBackground);
            }
        }

        if (lineToTrackPath != null) {
            if (!lineToTrackPath.getPoints().isEmpty()) {
                this.mapInstance.getMapView().map().layers().remove(lineToTrackPath);
                this.mapInstance.getMapView().map().layers().add(lineToTrackPath);
            }
        }

        if (arrowsToTrackPath != null) {
            if (!arrowsToTrackPath.getPoints().isEmpty()) {
                this.mapInstance.getMapView().map().layers().remove(arrowsToTrackPath);
                this.mapInstance.getMapView().map().layers().add(arrowsToTrackPath);
            }
        }

        if (nextCurveLine != null) {
            if (!nextCurveLine.getPoints().isEmpty()) {
                this.mapInstance.getMapView().map().layers().remove(nextCurveLine);
                this.mapInstance.getMapView().map().layers().add(nextCurveLine);
            }
        }
        if (nextCurve2Line != null) {
            if (!nextCurve2Line.getPoints().isEmpty()) {
                this.mapInstance.getMapView().map().layers().remove(nextCurve2Line);
                this.mapInstance.getMapView().map().layers().add(nextCurve2Line);
            }
        }

        if (turnInstructionExtractor != null && turnInstructionExtractor.getWaypointLayer() != null) {
            this.mapInstance.getMapView().map().layers().remove(turnInstructionExtractor.getWaypointLayer());
            this.mapInstance.getMapView().map().layers().add(turnInstructionExtractor.getWaypointLayer());
        }
    }


    //Warnings and ui track
    private int wrongDirectionCounts = 0;
    /**
     * Set once the device is within 60 m of a line and cleared whenever it leaves range; it gates
     * the return-to-track warning.
     */
    private boolean hasBeenOnTrack = false;
    /**
     * Timestamps shared by both warning methods, so together they flash at most once per second
     * and speak at most once every three seconds.
     */
    private long lastWarningShowBlink = 0L;
    private long lastWarningVoice = 0L;
    /**
     * Shows or hides the turn-around warning. Showing needs the wrong-direction preference on and
     * isSpeedCameraOn false. The flash and voice are throttled, and the panel, text and icon are
     * updated on the main thread only while the map UI is visible.
     */
    private void setShowWrongDirectionTrackWarning(boolean isWrong){

        if (isWrong){
            if (this.mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning() && !this.mapInstance.getUiManager().isSpeedCameraOn){
                if (this.mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning() && this.mapInstance.getCallbacksInterface() != null) {
                    if (System.currentTimeMillis() - lastWarningShowBlink > 1000) {
                        lastWarningShowBlink = System.currentTimeMillis();
                        this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getCallbacksInterface().showWarningRed());
                    }
                }
                if (this.mapInstance.getPreferencesManagerMap().getPlayVoiceWarning() && System.currentTimeMillis() - lastWarningVoice > 3000) {
                    lastWarningVoice = System.currentTimeMillis();
                    this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_wrong_direction));
                }


                if (this.mapInstance.getUiManager().isMapUiVisible()) {

                    this.mapInstance.getMainThreadHandler().post(() -> {
                        if (this.mapInstance.getUiManager().getWarningUI() != null) {
                            if (this.mapInstance.getUiManager().getWarningUI().getVisibility() != View.VISIBLE) {
                                this.mapInstance.getUiManager().getWarningUI().setVisibility(View.VISIBLE);
                            }
                        }
                        if (this.mapInstance.getUiManager().getWarningText() != null) {
                            if (!this.mapInstance.getUiManager().getWarningText().getText().equals(this.mapInstance.getContext().getString(R.string.gpx_warning_turn_around))) {
                                this.mapInstance.getUiManager().getWarningText().setText(R.string.gpx_warning_turn_around);
                            }
                        }
                        if (this.mapInstance.getUiManager().getWarningIcon() != null) {
                            // The icon's tag holds the drawable id, so the image is reloaded only
                            // when it changes.
                            if (this.mapInstance.getUiManager().getWarningIcon().getTag() ==null || !this.mapInstance.getUiManager().getWarningIcon().getTag().equals(R.drawable.map_warning_turn_around)){
                                this.mapInstance.getUiManager().getWarningIcon().setTag(R.drawable.map_warning_turn_around);
                                this.mapInstance.getUiManager().getWarningIcon().setImageResource(R.drawable.map_warning_turn_around);
                            }
                        }
                        this.mapInstance.getUiManager().adjustWarningsBoxPosition();
                    });

                }else{
                    // With the map UI hidden, only the warnings box position is refreshed.
                    this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().adjustWarningsBoxPosition());
                }

            }

        }else{

            // Hiding always goes through the main thread and re-checks the conditions there. It
            // re-positions the warnings box even when nothing was hidden.
            this.mapInstance.getMainThreadHandler().post(() -> {

                if (this.mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning() && !this.mapInstance.getUiManager().isSpeedCameraOn && this.mapInstance.getUiManager().isMapUiVisible()) {

                    if (this.mapInstance.getUiManager().getWarningUI() != null) {
                        if (this.mapInstance.getUiManager().getWarningUI().getVisibility() != View.GONE) {
                            this.mapInstance.getUiManager().getWarningUI().setVisibility(View.GONE);
                        }
                    }

                }
                this.mapInstance.getUiManager().adjustWarningsBoxPosition();
            });




        }
    }

    /**
     * Return-to-track warning with the same throttles as the wrong-direction warning, but a yellow
     * flash and its own text and icon. Unlike that warning, it ignores isSpeedCameraOn when
     * showing and does not re-position the warnings box.
     */
    private void setShowReturnToTrackWarning(boolean shouldShow){
        if (shouldShow){
            if (this.mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning()){
                if (this.mapInstance.getPreferencesManagerMap().getShowScreenFlashWarning() && this.mapInstance.getCallbacksInterface() != null) {
                    if (System.currentTimeMillis() - lastWarningShowBlink > 1000) {
                        lastWarningShowBlink = System.currentTimeMillis();
                        this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getCallbacksInterface().showWarningYellow());
                    }

                }
                if (this.mapInstance.getPreferencesManagerMap().getPlayVoiceWarning() && System.currentTimeMillis() - lastWarningVoice > 3000){
                    lastWarningVoice = System.currentTimeMillis();
                    this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_away_from_track));
                }


                // Views are updated only while the map UI is visible; the flash and voice fire
                // either way.
                if (this.mapInstance.getUiManager().isMapUiVisible()) {
                    this.mapInstance.getMainThreadHandler().post(() -> {
                        if (this.mapInstance.getUiManager().getWarningUI() != null) {
                            if (this.mapInstance.getUiManager().getWarningUI().getVisibility() != View.VISIBLE) {
                                this.mapInstance.getUiManager().getWarningUI().setVisibility(View.VISIBLE);
                            }
                        }
                        if (this.mapInstance.getUiManager().getWarningText() != null) {
                            if (!this.mapInstance.getUiManager().getWarningText().getText().equals(this.mapInstance.getContext().getString(R.string.gpx_warning_correct_direction))) {
                                this.mapInstance.getUiManager().getWarningText().setText(R.string.gpx_warning_correct_direction);
                            }
                        }
                        if (this.mapInstance.getUiManager().getWarningIcon() != null) {
                            if (this.mapInstance.getUiManager().getWarningIcon().getTag() == null || !this.mapInstance.getUiManager().getWarningIcon().getTag().equals(R.drawable.map_warning_return_to_line)){
                                this.mapInstance.getUiManager().getWarningIcon().setTag(R.drawable.map_warning_return_to_line);
                                this.mapInstance.getUiManager().getWarningIcon().setImageResource(R.drawable.map_warning_return_to_line);
                            }
                        }
                    });
                }
            }

        }else{
            // Visibility is read on the calling thread, and the hide is posted only when the panel
            // is showing and isSpeedCameraOn is false.
            if (this.mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning() && this.mapInstance.getUiManager().isMapUiVisible()) {

                if (this.mapInstance.getUiManager().getWarningUI() != null) {
                    if (this.mapInstance.getUiManager().getWarningUI().getVisibility() != View.GONE) {
                        if (!this.mapInstance.getUiManager().isSpeedCameraOn) {
                            this.mapInstance.getMainThreadHandler().post(() -> {
                                if (this.mapInstance.getUiManager().getWarningUI() != null) {
                                    this.mapInstance.getUiManager().getWarningUI().setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

            }

        }

    }
    /**
     * Hides the stats panel and tells the listener the device is off track, then hides the
     * waypoint, POI and instruction UI.
     */
    private void setNotOnTrack(){
        this.mapInstance.getMainThreadHandler().post(() -> {
            if (this.mapInstance.getUiManager().getTrackStatsPanel() != null && this.mapInstance.getUiManager().getTrackStatsPanel().getVisibility() != View.INVISIBLE) {
                this.mapInstance.getUiManager().getTrackStatsPanel().setVisibility(View.INVISIBLE);
            }
            if (trackProgressListener != null){
                trackProgressListener.setOnTrack(false);
            }

        });

        hideNextWaypointUi();
        hideNextPoiUI();
        hideNextInstructions();

    }

    public void setTrackProgressListener(TrackProgressListener trackProgressListener) {
        this.trackProgressListener = trackProgressListener;
    }

    /**
     * The line for which the near-end announcement was last made, so it is given once per track or
     * route until another line triggers it.
     */
    private GpxTrack lastWarningGpxTrack = null;
    private GpxRoute lastWarningGpxRoute = null;

    /**
     * Updates the stats panel for a track: remaining distance, near-end announcement, progress
     * percentage and ETA. All view changes are posted in one runnable. When progress display is
     * off, the panel is hidden instead. The next waypoint check runs in every case.
     */
    private void setTrackProgress(ClosestGeoPoint closestGeoPoint){



        if (this.mapInstance.getUiManager().getTrackStatsPanel() != null){
            if (this.mapInstance.getPreferencesManagerMap().getShowTrackProgress()){
                // Remaining metres run from the current segment's start to the end, minus what is
                // already covered on the segment. Example: 1500 m from the segment start to the
                // end and 100 m along it leaves 1400 m.
                double distMeters = GpxCalculations.getDistanceToTrackEnd(closestGeoPoint.getGpxTrack(),closestGeoPoint.getPointIndex())- closestGeoPoint.getDistanceToLineStart();

                String remainingDistance = Conversions.distanceFromMetersToString(distMeters,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);


                // Within 400 m of the end, the green flash and voice fire once per track. The
                // flash shares lastInstructionDisplay and needs 1.5 s since the last instruction
                // flash.
                if (this.mapInstance.getPreferencesManagerMap().getShowWaypointTrackProximity() && distMeters <400.0) {
                    if (lastWarningGpxTrack == null || lastWarningGpxTrack != closestGeoPoint.getGpxTrack()) {
                        lastWarningGpxTrack = closestGeoPoint.getGpxTrack();
                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash() && System.currentTimeMillis() - lastInstructionDisplay > 1500) {
                            lastInstructionDisplay = System.currentTimeMillis();

                            this.mapInstance.getCallbacksInterface().showWarningGreen();

                        }
                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                            this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_track_voice));
                        }
                    }
                }

                int trackProgress = GpxCalculations.getTrackProgressPercentage(closestGeoPoint.getGpxTrack(),closestGeoPoint.getPointIndex());

                //get time remaining
                int timeToTravelInSeconds = 0;
                // The track comment is parsed as the total travel time in seconds used below. A
                // missing or non-numeric comment leaves 0, which selects the average-speed
                // estimate.
                try {
                    if (closestGeoPoint.getGpxTrack().getComment() != null && !closestGeoPoint.getGpxTrack().getComment().isEmpty()){
                        timeToTravelInSeconds = Integer.parseInt(closestGeoPoint.getGpxTrack().getComment());
                    }
                }catch (Exception ignore){}

                String estimatedEta;

                // Scales the total time by the remaining share of the distance. Example: 3600 s in
                // total, 10000 m long and 2500 m left gives 0.25, so 900 s, and the ETA is now
                // plus 15 minutes.
                if (timeToTravelInSeconds > 0 && closestGeoPoint.getGpxTrack().getTrackTotalDistance() > 0) {
                    double percentageRemaining = distMeters / closestGeoPoint.getGpxTrack().getTrackTotalDistance();
                    long remainingSeconds = Math.max(0, Math.round(timeToTravelInSeconds * percentageRemaining));

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, (int) remainingSeconds);
                    SimpleDateFormat sdf = mapInstance.getPreferencesManagerMap().isClock24h() ? etaFormat24h : etaFormat12h;
                    estimatedEta = sdf.format(calendar.getTime()).replace("am","AM").replace("pm","PM");

                }else{
                    // Without a usable total time, GpxCalculations.getTravelTime estimates seconds
                    // from the modules controller's average speed and the remaining metres. The
                    // int cast drops any fraction.
                    double travelTime = GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(), distMeters);
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = mapInstance.getPreferencesManagerMap().isClock24h() ? etaFormat24h : etaFormat12h;
                    calendar.add(Calendar.SECOND, (int) travelTime);
                    estimatedEta = sdf.format(calendar.getTime()).replace("am","AM").replace("pm","PM");
                }



                String gpxName = closestGeoPoint.getGpxTrack().getEntityGpxTrack().getTitle();

                // Read here, before posting, and used to pick the title length.
                boolean landscapeShort = this.mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape);

                this.mapInstance.getMainThreadHandler().post(() -> {

                    if (trackProgressListener != null){
                        trackProgressListener.setOnTrack(true);
                    }

                    if (this.mapInstance.getUiManager().getTrackStatsPanel() != null && this.mapInstance.getUiManager().getTrackStatsPanel().getVisibility() != View.VISIBLE){
                        this.mapInstance.getUiManager().getTrackStatsPanel().setVisibility(View.VISIBLE);
                    }
                    if (this.mapInstance.getUiManager().getTrackTitle() != null) {
                        if(!this.mapInstance.getUiManager().getTrackTitle().getText().equals(gpxName)){
                            // Titles are cut by getSafeSubstring to 22, or to 20 in landscape.
                            int byes = 22;
                            if (landscapeShort){
                                byes = 20;
                            }
                            this.mapInstance.getUiManager().getTrackTitle().setText(GpxUtils.getSafeSubstring(gpxName, byes));
                        }

                    }
                    if (this.mapInstance.getUiManager().getTrackDistanceMissing() != null) {
                        if(!this.mapInstance.getUiManager().getTrackDistanceMissing().getText().equals(remainingDistance)){
                            TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getTrackDistanceMissing(),remainingDistance,0.65f);


                        }
                    }

                    if (this.mapInstance.getUiManager().getTrackProgressIndicator() != null) {
                        if (this.mapInstance.getUiManager().getTrackProgressIndicator().getProgress() != trackProgress) {
                            this.mapInstance.getUiManager().getTrackProgressIndicator().setProgress(trackProgress);
                        }
                    }

                    if (this.mapInstance.getUiManager().getTrackETA() != null){
                        if(!this.mapInstance.getUiManager().getTrackETA().getText().equals(estimatedEta)){
                            this.mapInstance.getUiManager().getTrackETA().setText(estimatedEta);
                        }
                    }
                });





            }else{
                setNotOnTrack();
            }



        }

        checkNextWaypointOnTrack(closestGeoPoint);


    }

    /**
     * Route version of setTrackProgress, with the same distance, announcement and ETA rules. It
     * does not call setOnTrack on the listener, cuts titles to 20 and shrinks units to 0.6.
     */
    private void setRouteProgress(ClosestGeoPoint closestGeoPoint){



        if (this.mapInstance.getUiManager().getTrackStatsPanel() != null){
            if (this.mapInstance.getPreferencesManagerMap().getShowTrackProgress()){
                double distMeters = GpxCalculations.getDistanceToRouteEnd(closestGeoPoint.getGpxRoute(),closestGeoPoint.getPointIndex())- closestGeoPoint.getDistanceToLineStart();


                String remainingDistance = Conversions.distanceFromMetersToString(distMeters,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);


                if (this.mapInstance.getPreferencesManagerMap().getShowWaypointTrackProximity() && distMeters <400.0) {
                    if (lastWarningGpxRoute == null || lastWarningGpxRoute != closestGeoPoint.getGpxRoute()) {
                        lastWarningGpxRoute = closestGeoPoint.getGpxRoute();
                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash() && System.currentTimeMillis() - lastInstructionDisplay > 1500) {
                            lastInstructionDisplay = System.currentTimeMillis();

                            this.mapInstance.getCallbacksInterface().showWarningGreen();

                        }
                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                            this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_track_voice));
                        }
                    }
                }


                int trackProgress = GpxCalculations.getRouteProgressPercentage(closestGeoPoint.getGpxRoute(),closestGeoPoint.getPointIndex());

                String estimatedEta;

                //get time remaining
                int timeToTravelInSeconds = 0;
                try {
                    if (closestGeoPoint.getGpxRoute().getComment() != null && !closestGeoPoint.getGpxRoute().getComment().isEmpty()){
                        timeToTravelInSeconds = Integer.parseInt(closestGeoPoint.getGpxRoute().getComment());
                    }
                }catch (Exception ignore){}

                if (timeToTravelInSeconds > 0 && closestGeoPoint.getGpxRoute().getTrackTotalDistance() > 0) {
                    double percentageRemaining = distMeters / closestGeoPoint.getGpxRoute().getTrackTotalDistance();
                    long remainingSeconds = Math.max(0, Math.round(timeToTravelInSeconds * percentageRemaining));

                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, (int) remainingSeconds);
                    SimpleDateFormat sdf = mapInstance.getPreferencesManagerMap().isClock24h() ? etaFormat24h : etaFormat12h;
                    estimatedEta = sdf.format(calendar.getTime()).replace("am","AM").replace("pm","PM");

                }else{
                    double travelTime = GpxCalculations.getTravelTime(mapInstance.getModulesController().getLocationDMD().getAvgSpeed(), distMeters);
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = mapInstance.getPreferencesManagerMap().isClock24h() ? etaFormat24h : etaFormat12h;
                    calendar.add(Calendar.SECOND, (int) travelTime);
                    estimatedEta = sdf.format(calendar.getTime()).replace("am","AM").replace("pm","PM");
                }



                String gpxName = closestGeoPoint.getGpxRoute().getEntityGpxRoute().getTitle();



                this.mapInstance.getMainThreadHandler().post(() -> {

                    if (this.mapInstance.getUiManager().getTrackStatsPanel() != null && this.mapInstance.getUiManager().getTrackStatsPanel().getVisibility() != View.VISIBLE){
                        this.mapInstance.getUiManager().getTrackStatsPanel().setVisibility(View.VISIBLE);
                    }
                    if (this.mapInstance.getUiManager().getTrackTitle() != null) {
                        if(!this.mapInstance.getUiManager().getTrackTitle().getText().equals(gpxName)){
                            this.mapInstance.getUiManager().getTrackTitle().setText(GpxUtils.getSafeSubstring(gpxName, 20));
                        }

                    }
                    if (this.mapInstance.getUiManager().getTrackDistanceMissing() != null) {
                        if(!this.mapInstance.getUiManager().getTrackDistanceMissing().getText().equals(remainingDistance)){
                            TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getTrackDistanceMissing(),remainingDistance,0.6f);

                        }
                    }
                    if (this.mapInstance.getUiManager().getTrackProgressIndicator() != null) {
                        if (this.mapInstance.getUiManager().getTrackProgressIndicator().getProgress() != trackProgress) {
                            this.mapInstance.getUiManager().getTrackProgressIndicator().setProgress(trackProgress);
                        }
                    }

                    if (this.mapInstance.getUiManager().getTrackETA() != null){
                        if(!this.mapInstance.getUiManager().getTrackETA().getText().equals(estimatedEta)){
                            this.mapInstance.getUiManager().getTrackETA().setText(estimatedEta);
                        }
                    }
                });





            }else{
                setNotOnTrack();
            }



        }

        // Runs whether or not the stats panel exists.
        checkNextWaypointOnRoute(closestGeoPoint);
    }

    //Instructions
    private boolean waitingOnCalcResult = false;
    /**
     * Set to false when an extractor run starts and set by the callback when it ends, so while a
     * run is pending the curve fallback is used.
     */
    private boolean gotTurnInstruction = false;
    /**
     * Where the last extractor run started. A new run starts only once the match is 300 m or more
     * from it.
     */
    private GeoPoint lastInstructionPoint = null;


    /**
     * Callback from the extractor: ends the wait and records whether an instruction was produced.
     */
    private final TurnInstructionExtractionInterface instructionExtractionInterface = new TurnInstructionExtractionInterface() {
        @Override
        public void turnInstructionComplete(boolean gotInstruction) {
            waitingOnCalcResult = false;
            gotTurnInstruction = gotInstruction;
        }
    };



    /**
     * Clears instruction state, destroys the extractor and curve layers, and tells the listener
     * the device is off track. It then drops all pending main-thread work before hiding the
     * instruction, waypoint, POI, warning and stats UI.
     */
    public void onDestroy(){
        waitingOnCalcResult = false;
        gotTurnInstruction = false;
        lastInstructionPoint = null;
        lastInstruction = null;
        voiceInstruction1 = "";
        lastInstructionWaypoint = null;
        lastInstructionWaypointWasNow = false;
        if (turnInstructionExtractor != null){
            turnInstructionExtractor.onDestroy();
            turnInstructionExtractor = null;
        }

        if (nextCurveLine != null){
            nextCurveLine.clearPath();
            nextCurveLine = null;
        }
        if (nextCurve2Line != null){
            nextCurve2Line.clearPath();
            nextCurve2Line = null;
        }
        nextCurvesFound = null;
        lastTrackFound = null;
        lastPointFoundIndex = -1;

        if (trackProgressListener != null){

            try {
                trackProgressListener.setOnTrack(false);
            }catch (Exception ignore){}
            trackProgressListener = null;
        }

        if (mapInstance != null && mapInstance.getMainThreadHandler() != null) {
            // removeCallbacksAndMessages(null) removes every pending callback and message on that
            // handler, whoever posted them. Updates queued before this point therefore cannot run
            // after the hides posted below.
            mapInstance.getMainThreadHandler().removeCallbacksAndMessages(null);
        }

        try{
            hideNextInstructions();
            hideNextWaypointUi();
            hideNextPoiUI();
        }catch (Exception ignore){}

        if (mapInstance != null && mapInstance.getUiManager() != null) {
            mapInstance.getMainThreadHandler().post(() -> {
                if (this.mapInstance.getUiManager().getWarningUI() != null) {
                    this.mapInstance.getUiManager().getWarningUI().setVisibility(View.GONE);
                }
                if (this.mapInstance.getUiManager().getTrackStatsPanel() != null) {
                    this.mapInstance.getUiManager().getTrackStatsPanel().setVisibility(View.GONE);
                }
            });
        }



    }

    /**
     * Created lazily for turn-by-turn track instructions; resetLastValues and onDestroy destroy
     * and null it.
     */
    private TurnInstructionExtractor turnInstructionExtractor = null;

    /**
     * Last route instruction text that triggered a green flash, so the same text does not flash
     * twice in a row.
     */
    private String lastInstruction = null;
    /**
     * Shared throttle for instruction and proximity flashes. Route and extractor instructions need
     * 2.5 s since the last flash, proximity notices 1.5 s. Curve instructions update it only for
     * right turns.
     */
    private long lastInstructionDisplay = 0;
    /**
     * Last spoken route instruction text; a new announcement needs a different text or a different
     * waypoint.
     */
    private String voiceInstruction1 = "";
    /**
     * Last instruction waypoint shown, from routes or the extractor, compared by identity to
     * detect a new instruction.
     */
    private WayPoint lastInstructionWaypoint = null;
    /**
     * Whether the current extractor instruction was already spoken as happening now, so it is
     * spoken once when far and once when close.
     */
    private boolean lastInstructionWaypointWasNow = false;

    public WayPoint getLastInstructionWaypoint() {
        return lastInstructionWaypoint;
    }

    /**
     * Chooses the instruction source. Routes use their own waypoint instructions. Tracks use the
     * TurnInstructionExtractor when turn-by-turn is on, and fall back to curve detection when GPX
     * instructions are on. Otherwise the instruction UI is hidden.
     */
    private void getNextTurnInstruction(ClosestGeoPoint closestGeoPoint){
        if (closestGeoPoint.getGpxRoute() != null){
            hideNextInstructions2Only();
            getRouteInstructions(closestGeoPoint);

        }else if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn() || this.mapInstance.getPreferencesManagerMap().getGPXInstructions()){

            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()){
                if (turnInstructionExtractor == null){
                    turnInstructionExtractor = new TurnInstructionExtractor();
                }
                // Entered only when no run is pending and onActiveCalculation returns false for
                // this match; otherwise the last result, if any, is used below.
                if (!waitingOnCalcResult && !turnInstructionExtractor.onActiveCalculation(this.mapInstance, closestGeoPoint)){

                    if (lastInstructionPoint != null){

                        // Still within 300 m of where the last run started: no new run, only curve
                        // instructions or hidden UI.
                        if (GpxUtils.Distance(lastInstructionPoint.getLatitude(),lastInstructionPoint.getLongitude(),0,closestGeoPoint.getGeoPoint().getLatitude(),closestGeoPoint.getGeoPoint().getLongitude(),0) < 300.0){

                            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                                getCurveInstructions(closestGeoPoint);
                            }else {
                                hideNextInstructions();
                            }
                            return;
                        }
                    }


                    // Starts an asynchronous run. Until the callback fires, waitingOnCalcResult
                    // keeps later cycles out of this branch, and gotTurnInstruction being false
                    // sends them to the curve fallback.
                    gotTurnInstruction = false;
                    waitingOnCalcResult = true;
                    turnInstructionExtractor.getInstruction(this.mapInstance, instructionExtractionInterface,closestGeoPoint);
                    lastInstructionPoint = closestGeoPoint.getGeoPoint(); //Remember where the calculation was started.

                    if (!this.mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                        hideNextInstructions();//the first time we hide it.
                    }
                    return;
                }
                if (gotTurnInstruction){

                    turnInstructionExtractor.updateMapPins(this.mapInstance,closestGeoPoint.getPointIndex()); //Make sure we update the map to have the instructions that we are passing.

                    WayPoint nextInstruction = turnInstructionExtractor.getNextWaypoint(closestGeoPoint);
                    double distanceOnLineToWaypoint = 0;
                    if (nextInstruction != null){
                        // The extractor's NextWaypointDistance minus the distance already covered
                        // on the current segment gives the distance still to travel.
                        distanceOnLineToWaypoint = turnInstructionExtractor.NextWaypointDistance - closestGeoPoint.getDistanceToLineStart();
                    }else {
                        if (!this.mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                            hideNextInstructions();
                        }

                    }

                    if (nextInstruction != null) {

                        if (nextCurveLine != null){
                            nextCurveLine.clearPath();
                        }
                        if (nextCurve2Line != null){
                            nextCurve2Line.clearPath();
                        }
                        hideNextInstructions2Only();

                        // Utils.getIndicationText turns the waypoint name into display text; the
                        // name itself stays the icon tag.
                        String instructionText = Utils.getIndicationText(this.mapInstance.getContext(),nextInstruction.getName());

                        String distanceToNextInstruction2;
                        String distanceToNextInstruction2ForVoice;
                        // Closer than getNowDistance switches to the now wording and strips
                        // connecting words from the text. It may also flash green, at most every
                        // 2.5 s.
                        if (distanceOnLineToWaypoint < getNowDistance(this.mapInstance.location)) {


                            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash() && System.currentTimeMillis() - lastInstructionDisplay > 2500) {
                                lastInstructionDisplay = System.currentTimeMillis();
                                this.mapInstance.getCallbacksInterface().showWarningGreen();
                            }

                            distanceToNextInstruction2 = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                            distanceToNextInstruction2ForVoice = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                            // Removes each listed word with its leading space wherever it occurs,
                            // so the text reads as an immediate action next to the now label.
                            instructionText = instructionText.replace(" in","").replace(" om","").replace(" em","").replace(" na","").replace(" en","");
                        }else {
                            distanceToNextInstruction2 =  Conversions.distanceFromMetersToString(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                            distanceToNextInstruction2ForVoice =  Conversions.distanceFromMetersToStringRounded(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);

                        }
                        Bitmap bitmapIcon = Utils.getInstructionBitmap((int) (96*MapInstance.DPIScaled),nextInstruction.getName());
                        String instructionTag = nextInstruction.getName();

                        if (this.mapInstance.getUiManager().getInstruction1Icon() != null) {
                            // The tag holds the instruction name, so the bitmap is replaced only
                            // when the instruction changes.
                            if (this.mapInstance.getUiManager().getInstruction1Icon().getTag() == null || !this.mapInstance.getUiManager().getInstruction1Icon().getTag().equals(instructionTag)) {

                                this.mapInstance.getMainThreadHandler().post(() -> {
                                    this.mapInstance.getUiManager().getInstruction1Icon().setTag(instructionTag);
                                    this.mapInstance.getUiManager().getInstruction1Icon().setImageBitmap(bitmapIcon);
                                });

                            }
                        }
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1Text(),View.VISIBLE);
                        if (!this.mapInstance.getUiManager().getInstruction1Text().getText().equals(instructionText)) {
                            String compText = instructionText;
                            this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction1Text().setText(compText));
                        }
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1(),View.VISIBLE);

                        if (this.mapInstance.getUiManager().getInstruction1Text2() != null) {
                            if (!this.mapInstance.getUiManager().getInstruction1Text2().getText().equals(distanceToNextInstruction2)) {
                                this.mapInstance.getMainThreadHandler().post(() -> TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getInstruction1Text2(),distanceToNextInstruction2,0.65f));

                            }
                        }

                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {

                            if (distanceToNextInstruction2ForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now))) {
                                instructionText = instructionText + " " + distanceToNextInstruction2ForVoice;
                            }

                            if (lastInstructionWaypoint != nextInstruction || (!lastInstructionWaypointWasNow && distanceToNextInstruction2ForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now)))) { //Only announce new instructions or ones if we were far and now we're close.

                                // Distance announcements expand the unit suffix, so 300 m is
                                // spoken with the meters string. Only the first matching suffix in
                                // the chain is replaced.
                                if (!distanceToNextInstruction2ForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now))) {
                                    lastInstructionWaypointWasNow = false;
                                    if (distanceToNextInstruction2ForVoice.contains(" m")) {
                                        distanceToNextInstruction2ForVoice = distanceToNextInstruction2ForVoice.replace(" m", " " + this.mapInstance.getContext().getString(R.string.meters));
                                    } else if (distanceToNextInstruction2ForVoice.contains(" Km")) {
                                        distanceToNextInstruction2ForVoice = distanceToNextInstruction2ForVoice.replace(" Km", " " + this.mapInstance.getContext().getString(R.string.kilometers));
                                    } else if (distanceToNextInstruction2ForVoice.contains(" Mi")) {
                                        distanceToNextInstruction2ForVoice = distanceToNextInstruction2ForVoice.replace(" Mi", " " + this.mapInstance.getContext().getString(R.string.miles));
                                    } else if (distanceToNextInstruction2ForVoice.contains(" yd")) {
                                        distanceToNextInstruction2ForVoice = distanceToNextInstruction2ForVoice.replace(" yd", " " + this.mapInstance.getContext().getString(R.string.yards));
                                    } else if (distanceToNextInstruction2ForVoice.contains(" ft")) {
                                        distanceToNextInstruction2ForVoice = distanceToNextInstruction2ForVoice.replace(" ft", " " + this.mapInstance.getContext().getString(R.string.feet));
                                    }
                                    this.mapInstance.ttsSpeak(instructionText + " " + distanceToNextInstruction2ForVoice);
                                } else {
                                    // Marks the now announcement as made so it is not repeated for
                                    // this waypoint.
                                    lastInstructionWaypointWasNow = true;
                                    this.mapInstance.ttsSpeak(instructionText);
                                }
                            }
                        }


                        // Remembered so the next cycle announces only a different waypoint or the
                        // switch to now.
                        lastInstructionWaypoint = nextInstruction;
                        return;
                    }else {
                        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                            getCurveInstructions(closestGeoPoint);
                        }else {
                            hideNextInstructions();
                        }
                        return;
                    }
                }else {
                    if (this.mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                        getCurveInstructions(closestGeoPoint);
                    }else {
                        hideNextInstructions();
                    }
                    return;

                }

            }else{
                if (this.mapInstance.getPreferencesManagerMap().getGPXInstructions()){
                    getCurveInstructions(closestGeoPoint);
                    return;
                }
            }

        }else{
            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructions()){
                getCurveInstructions(closestGeoPoint);
            }else{
                hideNextInstructions();
            }
        }
    }



    /**
     * Cache of the upcoming curve, with the track and index it was computed for, so findNextCurve
     * runs only when the device passes the curve, moves back or changes track.
     */
    private List<Curve> nextCurvesFound;
    private GpxTrack lastTrackFound;
    private int lastPointFoundIndex = -1;
    /**
     * Two stacked layers for the next curve: a wide black outline and a narrower line coloured by
     * the curve angle.
     */
    private PathLayer nextCurveLine;
    private PathLayer nextCurve2Line;
    /**
     * Timestamp of the last curve computation, used as an id so each curve flashes and speaks at
     * most once per kind of announcement.
     */
    private long curveId = 0;
    /**
     * Curve ids for which the flash, the keep-straight speech, the now speech and the distance
     * speech were last given.
     */
    private long lastBlinkId = 0;
    private long lastKeepStraightId = 0;
    private long lastVoiceNowId = 0;
    private long lastVoiceWithDistanceID = 0;

    /**
     * Draws the upcoming curve, which needs at least two points. An end leg longer than 15 m has
     * its outer point replaced by one that GpxCalculations.computePoint derives from the leg's two
     * points and 10. This changes the curve's own point list.
     */
    private void addOrUpdateCurveToMap(Curve curve){

        if(GpxUtils.Distance(curve.getCurvePoints().get(0).getLatitude(),curve.getCurvePoints().get(0).getLongitude(),0,curve.getCurvePoints().get(1).getLatitude(),curve.getCurvePoints().get(1).getLongitude(),0) > 15.0){

            GeoPoint newPoint = GpxCalculations.computePoint(curve.getCurvePoints().get(1),curve.getCurvePoints().get(0),10);
            curve.getCurvePoints().remove(0);
            curve.getCurvePoints().add(0,newPoint);

        }
        if(GpxUtils.Distance(curve.getCurvePoints().get(curve.getCurvePoints().size()-2).getLatitude(),curve.getCurvePoints().get(curve.getCurvePoints().size()-2).getLongitude(),0,curve.getCurvePoints().get(curve.getCurvePoints().size()-1).getLatitude(),curve.getCurvePoints().get(curve.getCurvePoints().size()-1).getLongitude(),0) > 15.0){

            GeoPoint newPoint = GpxCalculations.computePoint(curve.getCurvePoints().get(curve.getCurvePoints().size()-2),curve.getCurvePoints().get(curve.getCurvePoints().size()-1),10);
            curve.getCurvePoints().remove(curve.getCurvePoints().size()-1);
            curve.getCurvePoints().add(newPoint);

        }

        float linePathWidth = this.mapInstance.getPreferencesManagerMap().getTrackWidth();
        if (linePathWidth < 0.5){
            linePathWidth = 0.5f;
        }
        if (nextCurveLine == null){
            nextCurveLine = new SafePathLayer(this.mapInstance.getMapView().map(), getCurveStyle((float) (linePathWidth*1.3),"Black",1,false)) {};
            nextCurve2Line = new SafePathLayer(this.mapInstance.getMapView().map(), getCurveStyle((float) (linePathWidth-0.4),GpxCalculations.getTextColorFromAngle(curve.getCurveAngle()),1,false)) {};

            this.mapInstance.getSourceManager().addLayer(nextCurveLine);
            this.mapInstance.getSourceManager().addLayer(nextCurve2Line);

        }else{
            nextCurveLine.clearPath();
            nextCurve2Line.clearPath();
            nextCurveLine.setStyle(getCurveStyle((float) (linePathWidth*1.3),"Black",1,false));
            nextCurve2Line.setStyle(getCurveStyle((float) (linePathWidth-0.4),GpxCalculations.getTextColorFromAngle(curve.getCurveAngle()),1,false));

        }
        nextCurveLine.setPoints(curve.getCurvePoints());
        nextCurve2Line.setPoints(curve.getCurvePoints());


        // Keeps the curve on top through the source manager after every update.
        this.mapInstance.getSourceManager().moveLayerToTopCheck(nextCurveLine);
        this.mapInstance.getSourceManager().moveLayerToTopCheck(nextCurve2Line);

    }

    /**
     * Clears the curve layers and hides the instruction panel. When a go route is active, the go
     * route indicator is shown instead of hiding the panel. Extractor waypoint pins are hidden
     * only when turn-by-turn is off.
     */
    private void hideNextInstructions(){
        if (nextCurveLine != null){
            nextCurveLine.clearPath();
        }
        if (nextCurve2Line != null){
            nextCurve2Line.clearPath();
        }
        if (!this.mapInstance.getPreferencesManagerMap().getActiveGoRoute().isEmpty()){
            this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().showGoRouteIndicator());
        }else {
            setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1(),View.INVISIBLE);
        }
        if (this.mapInstance.getUiManager().getInstruction2() != null) {
            // The second instruction panel is hidden only when the first is not already invisible,
            // as checked on this thread before the posted change runs.
            if (this.mapInstance.getUiManager().getInstruction1().getVisibility() != View.INVISIBLE) {
                this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction2().setVisibility(View.INVISIBLE));
            }
        }

        if (turnInstructionExtractor != null && !mapInstance.getPreferencesManagerMap().getGPXInstructionsTurnByTurn()){
            turnInstructionExtractor.hideWaypoints(mapInstance);
        }
    }
    private void hideNextInstructions2Only(){
        setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction2(),View.INVISIBLE);
    }
    /**
     * Shows a left or right curve, with icon and text taken from the supplied functions of the
     * curve angle; an angle of 47.8 shows 47°. Within getNowDistance, the green flash fires once
     * per curveId. Voice speaks once per curveId with the distance, and once more with now when
     * close. Returns the instruction text, which is empty when the text view is missing.
     */
    private String processTurnDirection(Curve curve, double distanceToCurve, DoubleToIntFunction funcIcon, BiFunction<Context, Double,String> funcAngle, boolean updateLastInstructionDisplay ){
        // Update icon if needed
        int iconInst1 = funcIcon.applyAsInt(curve.getCurveAngle());
        String instruction1 = funcAngle.apply(this.mapInstance.getContext(),curve.getCurveAngle());

        if (this.mapInstance.getUiManager().getInstruction1Icon() != null) {
            if (this.mapInstance.getUiManager().getInstruction1Icon().getTag() == null || !this.mapInstance.getUiManager().getInstruction1Icon().getTag().equals(iconInst1)) {
                this.mapInstance.getMainThreadHandler().post(() -> {
                    this.mapInstance.getUiManager().getInstruction1Icon().setTag(iconInst1);
                    this.mapInstance.getUiManager().getInstruction1Icon().setImageResource(iconInst1);
                });
            }
        }


        if (this.mapInstance.getUiManager().getInstruction1Text() != null) {

            String tempText1 = (int) curve.getCurveAngle() + "° " + instruction1;
            if (!this.mapInstance.getPreferencesManagerMap().getGPXAngleText()){
                setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1Text(),View.GONE);
            }else{
                setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1Text(),View.VISIBLE);
                if (!this.mapInstance.getUiManager().getInstruction1Text().getText().equals(tempText1)) {
                    this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction1Text().setText(tempText1));
                }
            }


            //Make sure the user see that the instruction has come into effect if we are close to it.
            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash()) {
                // Only right turns update lastInstructionDisplay, as chosen by the caller's flag.
                if (updateLastInstructionDisplay){
                    lastInstructionDisplay = System.currentTimeMillis();
                }

                if (distanceToCurve < getNowDistance(this.mapInstance.location)) {
                    if (lastBlinkId != curveId){
                        lastBlinkId = curveId;
                        this.mapInstance.getCallbacksInterface().showWarningGreen();

                    }
                }
            }
        }else{
            instruction1 = "";
        }
        if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
            if (distanceToCurve < getNowDistance(this.mapInstance.location)) {
                if (lastVoiceNowId != curveId){
                    lastVoiceNowId = curveId;
                    instruction1 = instruction1 + ", " +this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                    this.mapInstance.ttsSpeak(instruction1);
                    return instruction1;
                }
            } else {
                if (lastVoiceWithDistanceID != curveId){
                    lastVoiceWithDistanceID = curveId;
                    String tempText2 = Conversions.distanceFromMetersToStringRounded(distanceToCurve,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                    String voiceText = instruction1 + " " + this.mapInstance.getContext().getString(R.string.map_gpx_real_time_in) + " " + GpxCalculations.cleanDistanceStringForVoice(this.mapInstance.getContext(),tempText2);
                    this.mapInstance.ttsSpeak(voiceText);
                }
            }

        }
        return instruction1;
    }


    /**
     * Curve-based instructions for tracks. The upcoming curve is recomputed when needed, then its
     * direction, angle and distance are shown. Keep straight is shown when it is over 1000 m away
     * or not a left or right turn.
     */
    private void getCurveInstructions(ClosestGeoPoint closestGeoPoint) {
        int pointIndex = closestGeoPoint.getPointIndex();

        //Make sure we are not at the end of the track or near.
        if (pointIndex <= -1 || pointIndex >= closestGeoPoint.getGpxTrack().getTrackPoints().size() || (closestGeoPoint.getPointIndex() + 4) >= closestGeoPoint.getGpxTrack().getTrackPoints().size()) {
            hideNextInstructions();
            return;
        }

        //calculate if we are passing the next set of curves and must update the instructions

        if (nextCurvesFound == null || lastPointFoundIndex == -1 || closestGeoPoint.getGpxTrack() != lastTrackFound || closestGeoPoint.getPointIndex() < lastPointFoundIndex || (nextCurvesFound.size() > 1 ? (nextCurvesFound.get(1).getCurvePoints().size() > 2 ? closestGeoPoint.getPointIndex() >= closestGeoPoint.getGpxTrack().getTrackPoints().indexOf(nextCurvesFound.get(1).getCurvePoints().get(nextCurvesFound.get(1).getCurvePoints().size() - 2)) : closestGeoPoint.getPointIndex() >= closestGeoPoint.getGpxTrack().getTrackPoints().indexOf(nextCurvesFound.get(1).getCurvePoints().get(nextCurvesFound.get(1).getCurvePoints().size() - 1))) : (nextCurvesFound.get(0).getCurvePoints().size() > 2 ? closestGeoPoint.getPointIndex() >= closestGeoPoint.getGpxTrack().getTrackPoints().indexOf(nextCurvesFound.get(0).getCurvePoints().get(nextCurvesFound.get(0).getCurvePoints().size() - 2)) : closestGeoPoint.getPointIndex() >= closestGeoPoint.getGpxTrack().getTrackPoints().indexOf(nextCurvesFound.get(0).getCurvePoints().get(nextCurvesFound.get(0).getCurvePoints().size() - 1))))) {
            // The index, 30 and 1 are passed to findNextCurve; only the first returned curve is
            // drawn.
            List<Curve> curveList = GpxCalculations.findNextCurve(closestGeoPoint.getGpxTrack().getTrackPoints(), pointIndex, 30, 1);
            if (!curveList.isEmpty()) {
                addOrUpdateCurveToMap(curveList.get(0));

                if (curveList.size() > 1) {
                    //Keep only the next curve.
                    curveList.remove(1);
                }
                nextCurvesFound = curveList;
                lastTrackFound = closestGeoPoint.getGpxTrack();
                lastPointFoundIndex = closestGeoPoint.getPointIndex();

                // A new id for every recomputation, so flash and voice fire again for the new
                // curve.
                curveId = System.currentTimeMillis();
            }
        }

        // Show the next curve, or keep straight if it is far away or not a turn.
        if (nextCurvesFound != null && !nextCurvesFound.isEmpty()) {

            if (nextCurvesFound.size() == 1) {
                double realDistance;
                hideNextInstructions2Only();
                if (nextCurvesFound.get(0).getCurvePoints().size() > 2) {
                    // Straight-line distance from the device to the curve's second point, or to
                    // its first point when the curve has two points or fewer.
                    realDistance = GpxUtils.Distance(this.mapInstance.location.getLatitude(), this.mapInstance.location.getLongitude(), 0, nextCurvesFound.get(0).getCurvePoints().get(1).getLatitude(), nextCurvesFound.get(0).getCurvePoints().get(1).getLongitude(), 0);
                } else {
                    realDistance = GpxUtils.Distance(this.mapInstance.location.getLatitude(), this.mapInstance.location.getLongitude(), 0, nextCurvesFound.get(0).getCurvePoints().get(0).getLatitude(), nextCurvesFound.get(0).getCurvePoints().get(0).getLongitude(), 0);
                }
                setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1(),View.VISIBLE);
                // Update instruction2 (distance text) always
                String newDistance = Conversions.distanceFromMetersToString(realDistance, this.mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                // Inside the now distance, the label shows the now text instead of the distance.
                if (realDistance < getNowDistance(this.mapInstance.location)) {
                    if (this.mapInstance.getUiManager().getInstruction1Text2() != null) {
                        if (!this.mapInstance.getUiManager().getInstruction1Text2().getText().equals(newDistance)) {
                            this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction1Text2().setText(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now)));
                        }
                    }
                } else {
                    if (this.mapInstance.getUiManager().getInstruction1Text2() != null) {
                        if (!this.mapInstance.getUiManager().getInstruction1Text2().getText().equals(newDistance)) {
                            this.mapInstance.getMainThreadHandler().post(() -> TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getInstruction1Text2(),newDistance,0.65f));

                        }
                    }

                }

                String instruction1TxtDefault = "";

                // Left and right curves under 1000 m get the angle-specific icon and text;
                // anything else shows keep straight.
                if (nextCurvesFound.get(0).getTurnDirection().equals("LEFT") && realDistance < 1000) {
                    processTurnDirection(nextCurvesFound.get(0),realDistance,GpxCalculations::getIconLeftFromAngle,GpxCalculations::getTextLeftFromAngle,false);

                } else if (nextCurvesFound.get(0).getTurnDirection().equals("RIGHT") && realDistance < 1000) {
                    processTurnDirection(nextCurvesFound.get(0),realDistance,GpxCalculations::getIconRightFromAngle,GpxCalculations::getTextRightFromAngle,true);
                } else {


                    if (this.mapInstance.getUiManager().getInstruction1Icon() != null) {
                        if (this.mapInstance.getUiManager().getInstruction1Icon().getTag() == null || !this.mapInstance.getUiManager().getInstruction1Icon().getTag().equals(R.drawable.keep_straight)) {
                            this.mapInstance.getMainThreadHandler().post(() -> {
                                this.mapInstance.getUiManager().getInstruction1Icon().setTag(R.drawable.keep_straight);
                                this.mapInstance.getUiManager().getInstruction1Icon().setImageResource(R.drawable.keep_straight);
                            });

                        }
                    }
                    if (this.mapInstance.getUiManager().getInstruction1Text() != null) {
                        instruction1TxtDefault = this.mapInstance.getContext().getString(R.string.map_gpx_real_time_straight);
                        String instruction1Txt = this.mapInstance.getContext().getString(R.string.map_gpx_real_time_straight);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1Text(),View.VISIBLE);
                        if (!this.mapInstance.getUiManager().getInstruction1Text().getText().equals(instruction1Txt)) {
                            this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction1Text().setText(instruction1Txt));

                        }
                    }

                    // Keep straight is spoken once per curveId, with the distance unit expanded as
                    // in the other announcements.
                    if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                        if (lastKeepStraightId != curveId){
                            lastKeepStraightId = curveId;
                            String tempText2 = this.mapInstance.getContext().getString(R.string.map_gpx_real_time_for) + " " + Conversions.distanceFromMetersToStringRounded(realDistance,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);

                            if (tempText2.contains(" m")) {
                                tempText2 = tempText2.replace(" m", " " + this.mapInstance.getContext().getString(R.string.meters));
                            } else if (tempText2.contains(" Km")) {
                                tempText2 = tempText2.replace(" Km", " " + this.mapInstance.getContext().getString(R.string.kilometers));
                            } else if (tempText2.contains(" Mi")) {
                                tempText2 = tempText2.replace(" Mi", " " + this.mapInstance.getContext().getString(R.string.miles));
                            } else if (tempText2.contains(" yd")) {
                                tempText2 = tempText2.replace(" yd", " " + this.mapInstance.getContext().getString(R.string.yards));
                            } else if (tempText2.contains(" ft")) {
                                tempText2 = tempText2.replace(" ft", " " + this.mapInstance.getContext().getString(R.string.feet));
                            }
                            this.mapInstance.ttsSpeak(instruction1TxtDefault +" "+ tempText2);
                        }
                    }
                }
            }
        } else {
            hideNextInstructions();
        }

    }

    /**
     * Distance at which an instruction counts as now: 1.4 times the converted speed, never below
     * 40. Example: if the conversion yields 50 the threshold is 70; if it yields 20, the 28 is
     * raised to 40. No position gives 40.
     */
    public static int getNowDistance(Location mPosition){
        if (mPosition == null){
            return 40;
        }
        return Math.max((int) ((Conversions.speedFromMeters(mPosition.getSpeed(),false) *1.4)),40);
    }

    /**
     * Route instructions: walk forward from the current segment, accumulating distance, until a
     * track point linked to a non-default waypoint instruction. The instruction is shown and
     * spoken in bands: under 80 m as now or arrived, under 1000 m with the distance, and beyond
     * that as keep straight for the distance.
     */
    private void getRouteInstructions(ClosestGeoPoint closestGeoPoint) {
        closestGeoPoint.getGpxRoute().updateVisibleInstructions(closestGeoPoint.getPointIndex());
        // Without instructions or waypoint links it returns, leaving the panel as it was.
        if (closestGeoPoint.getGpxRoute().getWaypointInstruction().isEmpty() || closestGeoPoint.getGpxRoute().getWaypointToTrackPoint().isEmpty()){
            return;
        }
        int startPointIndex = closestGeoPoint.getPointIndex();
        double distanceToNextWaypoint = 0;
        WayPoint nextWaypoint = null;
        // Distance is summed from the current segment's start point onward, so the first point
        // adds nothing.
        for (int i = startPointIndex; i < closestGeoPoint.getGpxRoute().getTrackPoints().size(); ++i) {

            if (i != closestGeoPoint.getPointIndex()) { //don't calculate distance for the first point.
                distanceToNextWaypoint += GpxUtils.Distance(closestGeoPoint.getGpxRoute().getTrackPoints().get(i - 1).getLatitude(), closestGeoPoint.getGpxRoute().getTrackPoints().get(i - 1).getLongitude(), 0, closestGeoPoint.getGpxRoute().getTrackPoints().get(i).getLatitude(), closestGeoPoint.getGpxRoute().getTrackPoints().get(i).getLongitude(), 0);
            }

            int inc = 0;
            // getWaypointToTrackPoint and getWaypointInstruction are parallel lists: inc tracks
            // the position, so entry inc of one links track point p to instruction inc of the
            // other. The break leaves only this inner loop; the check below ends the outer one.
            for (Integer p : closestGeoPoint.getGpxRoute().getWaypointToTrackPoint()) {

                if (p.intValue() == i) { //See if we have the waypoint that corresponds to this point
                    if (closestGeoPoint.getGpxRoute().getWaypointInstruction().size() > inc) { //see if the waypoint is not a default it can also be "Continue"
                        if (!closestGeoPoint.getGpxRoute().getWaypointInstruction().get(inc).getName().equals("default")) {
                            nextWaypoint = closestGeoPoint.getGpxRoute().getWaypointInstruction().get(inc);
                            break;
                        }
                    }
                }
                inc++;


            }
            if (nextWaypoint != null) { //found waypoint no need to continue the loop.

                break;
            }
        }

        if (nextWaypoint != null){
            String indicationText = Utils.getIndicationText(this.mapInstance.getContext(), nextWaypoint.getName());

            double distanceOnLineToWaypoint = distanceToNextWaypoint - closestGeoPoint.getDistanceToLineStart(); //distanceToNextWaypoint already has the distance to the point but not to the line, so need to subtract that.

            if (closestGeoPoint.getGpxRoute() != null && !closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")){

                // nullCounts counts route instruction cycles on a non-rerouted route since the
                // last off-line cycle. On the sixth such cycle (count 5 > 4), when a recalculation
                // manager exists, the recalculation is cleared and the matching state reset.
                if (recalculationManager != null && nullCounts > 4){
                    recalculationManager.clearRecalculation();
                    nullCounts = 0;
                    resetLastValues();
                }
                nullCounts++;

            }
            // On a rerouted section, its destination text is replaced with the back-on-route text.
            if (closestGeoPoint.getGpxRoute() != null && closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection") && indicationText.contains(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_destination))){
                indicationText = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_back_on_route);

            }

            // Within 100 m of a rerouted section's Route Destination, the recalculation is cleared
            // and nothing is shown, so the reroute's arrival is never displayed.
            if (distanceOnLineToWaypoint < 100.0 && nextWaypoint.getName().equals("Route Destination") && (closestGeoPoint.getGpxRoute() != null && closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection"))){

                if (recalculationManager != null) {
                    recalculationManager.clearRecalculation();
                    nullCounts = 0;
                    resetLastValues();
                }
                return; //avoid displaying arriving on reroute.
            }



            if (indicationText.isEmpty()) {
                hideNextInstructions();
                return;
            }

            hideNextInstructions2Only();
            String distString2 = "";
            Bitmap bitmapIcon = Utils.getInstructionBitmap((int) (96*MapInstance.DPIScaled),nextWaypoint.getName());
            String instructionTag = nextWaypoint.getName();
            String distanceForVoice = "";

            if (distanceOnLineToWaypoint < 80.0) {

                // Flashes only when enabled, at least 2.5 s after the last instruction flash, and
                // when the text differs from the last flashed one.
                if (this.mapInstance.getPreferencesManagerMap().getRoutesScreenFlash() && System.currentTimeMillis() - lastInstructionDisplay > 2500) {
                    lastInstructionDisplay = System.currentTimeMillis();

                    if (lastInstruction == null || !lastInstruction.equals(indicationText)) {
                        lastInstruction = indicationText;
                        this.mapInstance.getCallbacksInterface().showWarningGreen();

                    }
                }

                // Arriving at an active go route clears the go route and the locked progress file
                // from preferences, drops any recalculation, hides the indicator and deletes the
                // file on the GPX thread. Otherwise, with the hide-on-finish preference, a
                // non-rerouted route is switched off and saved.
                if (nextWaypoint.getName().equals("Route Destination")) {

                    String selectedGoRoute = this.mapInstance.getPreferencesManagerMap().getActiveGoRoute();
                    if (!selectedGoRoute.isEmpty() && closestGeoPoint.getGpxRoute() != null && closestGeoPoint.getGpxRoute().getGpxFile().getFilePath().equals(selectedGoRoute)) {
                        this.mapInstance.getPreferencesManagerMap().setActiveGoRoute("");
                        this.mapInstance.getPreferencesManagerMap().setLockedProgressGPXfile("");
                        if (recalculationManager != null){
                            recalculationManager.clearRecalculation();
                        }

                        this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().hideGoRouteIndicator());
                        GpxFile gpxFile = closestGeoPoint.getGpxRoute().getGpxFile();
                        this.mapInstance.getGpxManager().runInGPXThread(() -> this.mapInstance.getGpxManager().deleteGpx(gpxFile));


                    }else if (this.mapInstance.getPreferencesManagerMap().getHideRouteOnFinish() && closestGeoPoint.getGpxRoute() != null && !closestGeoPoint.getGpxRoute().getGpxFile().getTitle().contains("ReroutedSection")) {
                        closestGeoPoint.getGpxRoute().setStateAndSave(false);
                    }


                    distString2 = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_route_arrived);
                    distanceForVoice = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_route_arrived);
                } else {
                    distString2 = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                    distanceForVoice = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                }
                // Same connecting-word removal as for extractor instructions.
                indicationText = indicationText.replace(" in", "").replace(" om", "").replace(" em", "").replace(" na", "").replace(" en", "");

            } else if (distanceOnLineToWaypoint < 1000.0) {

                distString2 = Conversions.distanceFromMetersToString(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                distanceForVoice = Conversions.distanceFromMetersToStringRounded(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);

            } else {
                // Beyond 1000 m the waypoint instruction is replaced by keep straight for the
                // distance, with the straight icon.
                instructionTag = "straight";
                bitmapIcon = Utils.getInstructionBitmap((int) (96*MapInstance.DPIScaled),"straight");
                indicationText = this.mapInstance.getContext().getString(R.string.map_gpx_real_time_straight);
                distString2 = this.mapInstance.getContext().getString(R.string.map_gpx_real_time_for) + " " + Conversions.distanceFromMetersToString(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                distanceForVoice = Conversions.distanceFromMetersToStringRounded(distanceOnLineToWaypoint,this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);
            }

            this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().adjustWarningsBoxPosition());

            if (this.mapInstance.getUiManager().getInstruction1Icon() != null) {
                if (this.mapInstance.getUiManager().getInstruction1Icon().getTag() == null || !this.mapInstance.getUiManager().getInstruction1Icon().getTag().equals(instructionTag)) {
                    // Copied into effectively final locals for the lambda, since instructionTag
                    // and bitmapIcon may be reassigned above.
                    String compTag = instructionTag;
                    Bitmap compBitmap = bitmapIcon;
                    this.mapInstance.getMainThreadHandler().post(() -> {
                        this.mapInstance.getUiManager().getInstruction1Icon().setTag(compTag);
                        this.mapInstance.getUiManager().getInstruction1Icon().setImageBitmap(compBitmap);
                    });

                }
            }
            setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1Text(),View.VISIBLE);
            if (!this.mapInstance.getUiManager().getInstruction1Text().getText().equals(indicationText)) {
                String compString = indicationText;
                this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getInstruction1Text().setText(compString));

            }
            if (this.mapInstance.getUiManager().getInstruction1Text2() != null) {
                if (!this.mapInstance.getUiManager().getInstruction1Text2().getText().equals(distString2)) {
                    String compString = distString2;
                    this.mapInstance.getMainThreadHandler().post(() -> TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getInstruction1Text2(),compString,0.65f));

                }
            }


            setVisibilityOnMainThread(this.mapInstance.getUiManager().getInstruction1(),View.VISIBLE);


            // For voice, now is appended to the text, and arrival is spoken as the route-ended
            // text.
            if (this.mapInstance.getPreferencesManagerMap().getRoutesPlayVoice()) {

                if (distanceForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now))) {
                    indicationText = indicationText + " " + distanceForVoice;
                }
                if (distanceForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_route_arrived))) {
                    indicationText = this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_route_ended);
                }


                // Speaks when the text or the waypoint changed since the last announcement.
                // Distances get the unit expanded; now and arrival are spoken as the text alone.
                if (!voiceInstruction1.equals(indicationText) || lastInstructionWaypoint != nextWaypoint) {
                    voiceInstruction1 = indicationText;

                    if (!distanceForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_now)) && !distanceForVoice.equals(this.mapInstance.getContext().getString(R.string.map_route_planner_instruction_route_arrived))) {
                        if (distanceForVoice.contains(" m")) {
                            distanceForVoice = distanceForVoice.replace(" m"," " + this.mapInstance.getContext().getString(R.string.meters));
                        }else if (distanceForVoice.contains(" Km")){
                            distanceForVoice = distanceForVoice.replace(" Km"," " + this.mapInstance.getContext().getString(R.string.kilometers));
                        }else if (distanceForVoice.contains(" Mi")){
                            distanceForVoice = distanceForVoice.replace(" Mi"," " + this.mapInstance.getContext().getString(R.string.miles));
                        }else if (distanceForVoice.contains(" yd")){
                            distanceForVoice = distanceForVoice.replace(" yd"," " + this.mapInstance.getContext().getString(R.string.yards));
                        }else if (distanceForVoice.contains(" ft")){
                            distanceForVoice = distanceForVoice.replace(" ft"," " + this.mapInstance.getContext().getString(R.string.feet));
                        }
                        distanceForVoice = voiceInstruction1 + " " + distanceForVoice;
                        this.mapInstance.ttsSpeak(distanceForVoice);
                    } else {
                        this.mapInstance.ttsSpeak(voiceInstruction1);
                    }
                }
            }

            // Recorded for the waypoint comparison above and for getLastInstructionWaypoint.
            lastInstructionWaypoint = nextWaypoint;
        }else{

            hideNextInstructions();
        }

    }

    //Waypoints

    public GpxWaypoint getNextWaypoint(){
        return nextWaypointOnTrack;
    }


    /**
     * Counter for getRouteInstructions, reset in setShowLineToTrack whenever a route match is off
     * the line.
     */
    private int nullCounts = 0;

    /**
     * Next waypoint along the current line. The track and route waypoint checks set it;
     * hideNextWaypointUi and the off-track resets clear it.
     */
    public GpxWaypoint nextWaypointOnTrack = null;
    /**
     * Waypoint for which the proximity notice was last given, so each waypoint is announced once.
     */
    public GpxWaypoint nextWaypointOnTrackWarning = null;
    /**
     * First upcoming POI of each of the up to three rows shown, exposed through the getters below.
     */
    private GpxTrackPOI nextPoi1 = null;
    private GpxTrackPOI nextPoi2 = null;
    private GpxTrackPOI nextPoi3 = null;

    /**
     * Matches the file's waypoints to the track when the first one is unmatched or GpxCalculations
     * asks for it. It finds the next waypoint and its distance, then posts title, distance, icon
     * and relative bearing to the UI and listener. Within 500 m the proximity notice fires once
     * per waypoint. POIs are checked last in every case.
     */
    private void checkNextWaypointOnTrack(ClosestGeoPoint closestGeoPoint){

        if (!closestGeoPoint.getGpxTrack().getGpxFile().getWaypoints().isEmpty()) {


            if (closestGeoPoint.getGpxTrack().getGpxFile().getWaypoints().get(0).getClosestTrack() == null || GpxCalculations.needsWayPointsCalculatedOnTrack(closestGeoPoint.getGpxTrack().getGpxFile())) {
                GpxCalculations.matchWaypointsToTrack(closestGeoPoint.getGpxTrack().getGpxFile());
            }

            GpxWaypoint nextWaypoint = GpxCalculations.getNextWaypointAndCalcDistToMeOnTrack(closestGeoPoint);
            nextWaypointOnTrack = nextWaypoint;

            if (nextWaypoint != null && nextWaypoint.getLocation() != null) {
                if (this.mapInstance.getPreferencesManagerMap().getShowTrackProgress()) {

                    String distString2 = Conversions.distanceFromMetersToString(nextWaypoint.getCalcDistanceFromMe(),this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);

                    Location currentWaypoint = new Location("none");
                    currentWaypoint.setLatitude(nextWaypoint.getLocation().getLatitude());
                    currentWaypoint.setLongitude(nextWaypoint.getLocation().getLongitude());

                    // Relative bearing, found by subtracting the heading without wrapping.
                    // Example: bearingTo -90 with heading 300 gives -390.
                    float bearingFromLocationToWaypoint = this.mapInstance.location.bearingTo(currentWaypoint) - this.mapInstance.location.getBearing(); //remove user bearing from equation to get real bearing to waypoint.

                    boolean landscapeShort = this.mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape);

                    int iconResourceId = 0;
                    if (nextWaypoint.getIcon() != null) {
                        iconResourceId = GpxUtils.ReturnDrawableWaypointUser(nextWaypoint.getIcon());
                    }


                    int finalIconResourceId = iconResourceId;
                    this.mapInstance.getMainThreadHandler().post(() -> {

                        if (trackProgressListener != null){
                            trackProgressListener.nextWaypoint(nextWaypoint,distString2, bearingFromLocationToWaypoint);
                        }
                        if (this.mapInstance.getUiManager().getNextWaypointTitle() != null) {
                            if (!this.mapInstance.getUiManager().getNextWaypointTitle().getText().equals(nextWaypoint.getTitle())) {
                                // Waypoint titles are cut to 12, or to 25 in landscape.
                                int byes = 12;
                                if (landscapeShort) {
                                    byes = 25;
                                }
                                this.mapInstance.getUiManager().getNextWaypointTitle().setText(GpxUtils.getSafeSubstring(nextWaypoint.getTitle(), byes));
                            }
                        }
                        if (this.mapInstance.getUiManager().getNextDistance() != null) {
                            if (!this.mapInstance.getUiManager().getNextDistance().getText().equals(distString2)) {
                                TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getNextDistance(),distString2,0.65f);
                            }
                        }

                        if (this.mapInstance.getUiManager().getNextWaypointIcon() != null) {
                            // An icon id of 0 leaves the current image in place.
                            if (finalIconResourceId != 0 && (this.mapInstance.getUiManager().getNextWaypointIcon().getTag() == null || !(this.mapInstance.getUiManager().getNextWaypointIcon().getTag().equals(finalIconResourceId)))) {

                                this.mapInstance.getUiManager().getNextWaypointIcon().setImageResource(finalIconResourceId);
                                this.mapInstance.getUiManager().getNextWaypointIcon().setTag(finalIconResourceId);
                            }
                        }

                        if (this.mapInstance.getUiManager().getNextWaypointEmptySpace() != null) {
                            if (this.mapInstance.getUiManager().getNextWaypointEmptySpace().getVisibility() != View.GONE) {
                                this.mapInstance.getUiManager().getNextWaypointEmptySpace().setVisibility(View.GONE);
                            }
                        }

                        if (this.mapInstance.getUiManager().getNextWaypointPanel()!= null) {
                            if (this.mapInstance.getUiManager().getNextWaypointPanel().getVisibility() != View.VISIBLE) {
                                this.mapInstance.getUiManager().getNextWaypointPanel().setVisibility(View.VISIBLE);

                            }
                        }

                        this.mapInstance.getUiManager().adjustWarningsBoxPosition();

                    });


                    if (this.mapInstance.getPreferencesManagerMap().getShowWaypointTrackProximity() && nextWaypoint.getCalcDistanceFromMe() < 500) {
                        if (nextWaypointOnTrackWarning == null || nextWaypoint != nextWaypointOnTrackWarning) {
                            nextWaypointOnTrackWarning = nextWaypoint;
                            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash() && System.currentTimeMillis() - lastInstructionDisplay > 1500) {
                                lastInstructionDisplay = System.currentTimeMillis();

                                this.mapInstance.getCallbacksInterface().showWarningGreen();

                            }
                            if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                                this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_waypoints_voice));
                            }
                        }
                    }

                } else {
                    hideNextWaypointUi();
                }

            } else {
                hideNextWaypointUi();
            }
        } else {
            hideNextWaypointUi();
        }

        checkNextPOI(closestGeoPoint);
    }

    /**
     * Route version of checkNextWaypointOnTrack. It runs only while mapInstance.isResumed, needs a
     * waypoint title and icon, cuts titles to 25 and does not notify the listener. POIs are
     * checked only inside the resumed branch.
     */
    private void checkNextWaypointOnRoute(ClosestGeoPoint closestGeoPoint){

        if (closestGeoPoint != null && this.mapInstance.isResumed) {
            if (!closestGeoPoint.getGpxRoute().getGpxFile().getWaypoints().isEmpty()) {


                if (closestGeoPoint.getGpxRoute().getGpxFile().getWaypoints().get(0).getClosestRoute() == null || GpxCalculations.needsWayPointsCalculatedOnTrack(closestGeoPoint.getGpxRoute().getGpxFile())) {
                    GpxCalculations.matchWaypointsToRoute(closestGeoPoint.getGpxRoute().getGpxFile());
                }

                GpxWaypoint nextWaypoint = GpxCalculations.getNextWaypointAndCalcDistToMeOnRoute(closestGeoPoint);
                nextWaypointOnTrack = nextWaypoint;

                if (nextWaypoint != null && nextWaypoint.getTitle() != null && nextWaypoint.getIcon() != null) {
                    if (this.mapInstance.getPreferencesManagerMap().getShowTrackProgress()) {
                        String distString2 = Conversions.distanceFromMetersToString(nextWaypoint.getCalcDistanceFromMe(),this.mapInstance.getPreferencesManagerMap().getUseMiles(),true);


                        int iconResourceId = GpxUtils.ReturnDrawableWaypointUser(nextWaypoint.getIcon());


                        this.mapInstance.getMainThreadHandler().post(() -> {
                            if (this.mapInstance.getUiManager().getNextWaypointTitle() != null) {
                                if (!this.mapInstance.getUiManager().getNextWaypointTitle().getText().equals(nextWaypoint.getTitle())) {
                                    this.mapInstance.getUiManager().getNextWaypointTitle().setText(GpxUtils.getSafeSubstring(nextWaypoint.getTitle(), 25));
                                }
                            }
                            if (this.mapInstance.getUiManager().getNextDistance() != null) {
                                if (!this.mapInstance.getUiManager().getNextDistance().getText().equals(distString2)) {
                                    TextUnits.setTextWithSmallUnit(this.mapInstance.getUiManager().getNextDistance(),distString2,0.65f);

                                }
                            }

                            if (this.mapInstance.getUiManager().getNextWaypointIcon() != null) {
                                if (this.mapInstance.getUiManager().getNextWaypointIcon().getTag() == null || !(this.mapInstance.getUiManager().getNextWaypointIcon().getTag().equals(iconResourceId))) {

                                    this.mapInstance.getUiManager().getNextWaypointIcon().setImageResource(iconResourceId);
                                    this.mapInstance.getUiManager().getNextWaypointIcon().setTag(iconResourceId);
                                }
                            }

                            if (this.mapInstance.getUiManager().getNextWaypointEmptySpace() != null) {
                                if (this.mapInstance.getUiManager().getNextWaypointEmptySpace().getVisibility() != View.GONE) {
                                    this.mapInstance.getUiManager().getNextWaypointEmptySpace().setVisibility(View.GONE);
                                }
                            }

                            if (this.mapInstance.getUiManager().getNextWaypointPanel() != null) {
                                if (this.mapInstance.getUiManager().getNextWaypointPanel().getVisibility() != View.VISIBLE) {
                                    this.mapInstance.getUiManager().getNextWaypointPanel().setVisibility(View.VISIBLE);

                                }
                            }
                            this.mapInstance.getUiManager().adjustWarningsBoxPosition();
                        });

                        if (this.mapInstance.getPreferencesManagerMap().getShowWaypointTrackProximity() && nextWaypoint.getCalcDistanceFromMe() < 500) {
                            if (nextWaypointOnTrackWarning == null || nextWaypoint != nextWaypointOnTrackWarning) {
                                nextWaypointOnTrackWarning = nextWaypoint;
                                if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsFlash() && System.currentTimeMillis() - lastInstructionDisplay > 1500) {
                                    lastInstructionDisplay = System.currentTimeMillis();

                                    this.mapInstance.getCallbacksInterface().showWarningGreen();

                                }
                                if (this.mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                                    this.mapInstance.ttsSpeak(this.mapInstance.getContext().getString(R.string.gpx_warning_waypoints_voice));
                                }
                            }
                        }

                    } else {
                        hideNextWaypointUi();
                    }

                } else {
                    hideNextWaypointUi();
                }
            } else {
                hideNextWaypointUi();
            }

            checkNextPOI(closestGeoPoint);
        }


    }


    /**
     * Landscape swaps the waypoint panel for an empty spacer; portrait makes the panel invisible
     * and re-positions the warnings box. Either way, the next waypoint is forgotten.
     */
    private void hideNextWaypointUi(){

        if (this.mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextWaypointPanel(),View.GONE);
            setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextWaypointEmptySpace(),View.VISIBLE);
        }else{

            if (this.mapInstance.getUiManager().getNextWaypointPanel()!= null) {
                if (this.mapInstance.getUiManager().getNextWaypointPanel().getVisibility() != View.INVISIBLE) {
                    this.mapInstance.getMainThreadHandler().post(() -> {
                        this.mapInstance.getUiManager().getNextWaypointPanel().setVisibility(View.INVISIBLE);
                        this.mapInstance.getUiManager().adjustWarningsBoxPosition();
                    });
                }
            }

        }
        nextWaypointOnTrack = null;


    }
    public GpxTrackPOI getGpxTrackPoi1() {
        return nextPoi1;
    }
    public GpxTrackPOI getGpxTrackPoi2() {
        return nextPoi2;
    }
    public GpxTrackPOI getGpxTrackPoi3() {
        return nextPoi3;
    }

    /**
     * Once the line's POI calculation is ready, shows up to three POI rows for the first three
     * enabled auto-load POI types, each with that type's nearest two POIs. Otherwise the POI box
     * is hidden.
     */
    private void checkNextPOI(ClosestGeoPoint closestGeoPoint){

        // Readiness comes from the track when the match has one, otherwise from the route.
        boolean poiCalculationReady = closestGeoPoint.getGpxTrack() != null ? closestGeoPoint.getGpxTrack().isPOIReady : closestGeoPoint.getGpxRoute() != null && closestGeoPoint.getGpxRoute().isPOIReady;
        if (mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() && poiCalculationReady) {
            // POIs are matched to the line again only when GpxCalculations.needsPOIcalculation
            // returns true.
            if (GpxCalculations.needsPOIcalculation(closestGeoPoint)) {
                GpxCalculations.matchPOIsToTrack(closestGeoPoint);
            }



            List<POIsTypes> preferredPOIsTypes = new ArrayList<>();
            // Types are taken in the manager's order, stopping after three enabled ones.
            List<POIsTypes> autoLoadPOIs =  mapInstance.getLocationsManager().getPoiSearchManager().getAutoLoadPOIs();
            int sizeAutoLoadPOIs = autoLoadPOIs.size();
            for (int i = 0; i< sizeAutoLoadPOIs;i++) {
                if(autoLoadPOIs.get(i).getState()){
                    preferredPOIsTypes.add(autoLoadPOIs.get(i));
                }
                if (preferredPOIsTypes.size() == 3) {
                    break;
                }
            }

            if (!preferredPOIsTypes.isEmpty()) {

                int currentInc = 1;
                for (POIsTypes type : preferredPOIsTypes) {
                    // Entries 0 and 1 are the next two POIs of the type; a null entry shows a
                    // dash.
                    List<GpxTrackPOI> nextPointOfInterests = GpxCalculations.getNextPOIsForCat(closestGeoPoint,type.getPOICatIds());

                    String distanceText1 = "-";
                    if (nextPointOfInterests.get(0) != null) {
                        distanceText1 = Conversions.distanceMetersOneDecimal((float) nextPointOfInterests.get(0).getCalcDistanceFromMe(),mapInstance.getPreferencesManagerMap().getUseMiles());
                    }
                    String distanceText2 = "-";
                    if (nextPointOfInterests.get(1) != null) {
                        distanceText2 = Conversions.distanceMetersOneDecimal((float) nextPointOfInterests.get(1).getCalcDistanceFromMe(),mapInstance.getPreferencesManagerMap().getUseMiles());
                    }
                    String distanceText = getString(distanceText1, distanceText2);

                    if (currentInc == 1){

                        nextPoi1 = nextPointOfInterests.get(0);
                        if (mapInstance.getUiManager().getPOIicon1() != null) {
                            if (this.mapInstance.getUiManager().getPOIicon1().getTag() == null || !this.mapInstance.getUiManager().getPOIicon1().getTag().equals(type.getIcon())) {
                                this.mapInstance.getMainThreadHandler().post(() -> {
                                    this.mapInstance.getUiManager().getPOIicon1().setTag(type.getIcon());
                                    this.mapInstance.getUiManager().getPOIicon1().setImageDrawable(type.getIcon());
                                });
                            }
                        }
                        if (mapInstance.getUiManager().getPoi1Distance() != null){
                            // Html.fromHtml is built again for the comparison, so the view is
                            // updated only when the formatted text differs.
                            if (!this.mapInstance.getUiManager().getPoi1Distance().getText().equals(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY))) {

                                this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getPoi1Distance().setText(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY)));

                            }
                        }

                    }else if (currentInc == 2) {
                        nextPoi2 = nextPointOfInterests.get(0);

                        if (mapInstance.getUiManager().getPOIicon2() != null) {
                            if (this.mapInstance.getUiManager().getPOIicon2().getTag() == null || !this.mapInstance.getUiManager().getPOIicon2().getTag().equals(type.getIcon())) {
                                this.mapInstance.getMainThreadHandler().post(() -> {
                                    this.mapInstance.getUiManager().getPOIicon2().setTag(type.getIcon());
                                    this.mapInstance.getUiManager().getPOIicon2().setImageDrawable(type.getIcon());
                                });
                            }
                        }
                        if (mapInstance.getUiManager().getPoi2Distance() != null) {
                            if (!this.mapInstance.getUiManager().getPoi2Distance().getText().equals(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY))) {
                                this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getPoi2Distance().setText(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY)));

                            }
                        }

                    }else if (currentInc == 3) {

                        nextPoi3 = nextPointOfInterests.get(0);
                        if (mapInstance.getUiManager().getPOIicon3() != null) {
                            if (this.mapInstance.getUiManager().getPOIicon3().getTag() == null || !this.mapInstance.getUiManager().getPOIicon3().getTag().equals(type.getIcon())) {
                                this.mapInstance.getMainThreadHandler().post(() -> {
                                    this.mapInstance.getUiManager().getPOIicon3().setTag(type.getIcon());
                                    this.mapInstance.getUiManager().getPOIicon3().setImageDrawable(type.getIcon());
                                });

                            }
                        }
                        if (mapInstance.getUiManager().getPoi3Distance() != null) {
                            if (!this.mapInstance.getUiManager().getPoi3Distance().getText().equals(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY))) {
                                this.mapInstance.getMainThreadHandler().post(() -> this.mapInstance.getUiManager().getPoi3Distance().setText(Html.fromHtml(distanceText, Html.FROM_HTML_MODE_LEGACY)));


                            }
                        }
                    }
                    currentInc ++;
                }
                // The row count decides the layout. Three rows hide both spacers, two keep the
                // second spacer, one keeps both, and unused row lines are hidden.
                if (preferredPOIsTypes.size() == 3){
                    setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace1(),View.GONE);
                    setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace2(),View.GONE);
                    setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint1Line(),View.VISIBLE);
                    setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint2Line(),View.VISIBLE);
                    setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint3Line(),View.VISIBLE);
                }else{
                    if (preferredPOIsTypes.size() == 2){
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace1(),View.GONE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace2(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint1Line(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint2Line(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint3Line(),View.GONE);
                    }else if (preferredPOIsTypes.size() == 1) {
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace1(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiSpace2(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint1Line(),View.VISIBLE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint2Line(),View.GONE);
                        setVisibilityOnMainThread(this.mapInstance.getUiManager().getPoint3Line(),View.GONE);
                    }
                }

                showNextPoiUI();

            }else{
                hideNextPoiUI();
            }





        }else{
            hideNextPoiUI();
        }
    }

    /**
     * Builds the HTML for a POI row: the nearer distance in full colour, then the next one smaller
     * after a colon, each followed by Mi or Km. Theme 0 uses white and light grey; any other theme
     * uses black and dark grey.
     */
    private String getString(String distanceText1, String distanceText2) {
        String theUnits = "";
        if (this.mapInstance.getPreferencesManagerMap().getUseMiles()) {
            theUnits = " Mi";
        } else {
            theUnits = " Km";
        }

        String distanceText = "";
        if (this.mapInstance.getAppGlobalThemeId() == 0) {
            distanceText = "<font color=#ffffff>" + distanceText1 + " " + theUnits + " </font>" + "  " + "<font color=#cecece><small>: " + distanceText2 + " " + theUnits + "</small></font>";
        } else {
            distanceText = "<font color=#000000>" + distanceText1 + " " + theUnits + " </font>" + "  " + "<font color=#515151><small>: " + distanceText2 + " " + theUnits + "</small></font>";
        }
        return distanceText;
    }


    /**
     * Shows the POI box and hides its placeholder, re-positioning the warnings box after each
     * change.
     */
    private void showNextPoiUI(){
        if (this.mapInstance.getUiManager().getNext_poi_info_space() != null) {
            if (this.mapInstance.getUiManager().getNext_poi_info_space().getVisibility() != View.GONE) {
                this.mapInstance.getMainThreadHandler().post(() -> {
                    this.mapInstance.getUiManager().getNext_poi_info_space().setVisibility(View.GONE);
                    this.mapInstance.getUiManager().adjustWarningsBoxPosition();

                });

            }
        }
        if (this.mapInstance.getUiManager().getNextPoiBox() != null) {
            if (this.mapInstance.getUiManager().getNextPoiBox().getVisibility() != View.VISIBLE) {
                this.mapInstance.getMainThreadHandler().post(() -> {
                    this.mapInstance.getUiManager().getNextPoiBox().setVisibility(View.VISIBLE);
                    this.mapInstance.getUiManager().adjustWarningsBoxPosition();
                });
            }
        }
    }
    /**
     * Landscape only makes the POI box invisible. Portrait removes it and shows the placeholder
     * instead, re-positioning the warnings box.
     */
    private void hideNextPoiUI(){
        if (this.mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            setVisibilityOnMainThread(this.mapInstance.getUiManager().getNextPoiBox(),View.INVISIBLE);
        }else{
            if (this.mapInstance.getUiManager().getNextPoiBox() != null) {
                if (this.mapInstance.getUiManager().getNextPoiBox().getVisibility() != View.GONE) {
                    this.mapInstance.getMainThreadHandler().post(() -> {
                        this.mapInstance.getUiManager().getNextPoiBox().setVisibility(View.GONE);
                        this.mapInstance.getUiManager().adjustWarningsBoxPosition();
                    });
                }
            }
            if (this.mapInstance.getUiManager().getNext_poi_info_space() != null) {
                if (this.mapInstance.getUiManager().getNext_poi_info_space().getVisibility() != View.VISIBLE) {
                    this.mapInstance.getMainThreadHandler().post(() -> {
                        this.mapInstance.getUiManager().getNext_poi_info_space().setVisibility(View.VISIBLE);
                        this.mapInstance.getUiManager().adjustWarningsBoxPosition();

                    });

                }
            }
        }
    }








}
