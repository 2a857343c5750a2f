/*
 * Runs route calculation and turn-by-turn guidance for the map as a repeating background task.
 * startCalculations runs startCalculationsDo on a single-thread executor, and each run queues
 * itself again after 1500 ms while that executor is not shut down. A run first applies queued
 * listener changes, then starts a RoutingEngine for the newest pending calculation, then loads the
 * finished track once the engine has reported trackReady. While navigation is on, the run matches
 * the current location to the track and reports progress, the next instruction, voice prompts,
 * arrival or the need to recalculate. The engine callbacks and needsRecalculate mostly set flags
 * or queue entries that a later run acts on.
 */
package com.renvaren.dmd2launcher.Map.Router;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.AnalysisManager;
import com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations.GpxCalculations;
import com.renvaren.dmd2launcher.Map.GpxManager.gpxparser.domain.WayPoint;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingContext;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.oscim.core.GeoPoint;

/**
 * Passes itself to every RoutingEngine it creates as the CalculatorInterface argument, so results
 * come back through trackReady, missingSegments and calculationError.
 */
public class RouteProgress implements CalculatorInterface {

    /**
     * Source of the route calculator, preferences, current location, UI manager and context used
     * on every tick.
     */
    private final MapInstance mapInstance;
    /**
     * Add and remove requests waiting to be applied. They are guarded by the monitor of this
     * object and drained at the start of the next tick, so a new listener receives nothing until
     * then.
     */
    private List<ProgressInterfaceWrap> pendingProgressInterfaces;
    /**
     * Listeners that receive progress reports. Most reports are posted to the main looper, but
     * setNavState calls them directly on the calling thread.
     */
    private List<ProgressInterface> progressInterfaces;
    /**
     * Track match chosen on the previous tick, used to damp sudden jumps along the track. It is
     * reset to null whenever a new route starts, the destination is reached or a recalculation is
     * requested.
     */
    private CalculationRoutingPoint previousReRoutePoint;
    /**
     * Location where the last off-route recalculation was requested. It is null again once the
     * user is back within 50 m of the track.
     */
    private GeoPoint recalculationPoint;
    /**
     * Distance from recalculationPoint measured on the previous tick; -10 means no distance has
     * been measured since the point was set.
     */
    private double previousRecalcDistance;
    /**
     * Net number of ticks on which the user moved more than 5 m farther from recalculationPoint;
     * reaching 4 requests another recalculation.
     */
    private int recalcCounts;

    /**
     * Last waypoint announced in each voice band ("now", under 500 m, over 1000 m). They are
     * compared by reference, so each band speaks at most once per waypoint object.
     */
    private WayPoint previousWaypointNow;
    private WayPoint previousWaypoint500;
    private WayPoint previousWaypoint6000;

    /**
     * Executor that runs the tick loop. Shutting it down ends the loop after the current tick, and
     * getExecutor creates a new one on demand.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Bound to the main looper, so listener callbacks and restart retries run on the UI thread
     * whichever thread posts them.
     */
    private final Handler mainLooperHandler;
    /**
     * Kept so that each tick can schedule this same runnable again.
     */
    private Runnable taskCalculations;

    /**
     * Engine for the most recently started calculation. It is stopped before a replacement starts
     * and interrupted once its track has been loaded.
     */
    private RoutingEngine routingEngine;


    /**
     * Set by trackReady and consumed by the next tick, which then loads the calculated track;
     * trackReadyWaitingPreview is passed through to loadTrack.
     */
    private boolean trackReadyWaiting = false;
    private boolean trackReadyWaitingPreview = false;

    /**
     * Track point of the instruction waypoint that stage2Calculations last reported as next.
     */
    public GeoPoint nextWaypoint = null;

    /**
     * Handle on the open dialog, so that showing a new one closes the previous one first.
     */
    private DMDDialog missingSegmentsDialog = null;
    /**
     * Set when an automatic recalculation fails; the next tick clears previousReRoutePoint and
     * queues a fresh request through needsRecalculate.
     */
    private boolean bookRecalculation = false;
    private DMDDialog calculationErrorDialog = null;

    /**
     * True once needsRecalculate has queued a request and until trackReady, calculationError or
     * onDestroy clears it.
     */
    private boolean recalcultedPending = false;

    /**
     * Starts nothing by itself; startCalculations must be called to begin the tick loop. The -10
     * sets the no-distance-yet marker used by the off-route counter.
     */
    public RouteProgress(MapInstance mapInstance) {
        mainLooperHandler = new Handler(Looper.getMainLooper());
        this.mapInstance = mapInstance;
        this.previousReRoutePoint = null;
        this.recalculationPoint = null;
        this.previousRecalcDistance = -10;
        this.recalcCounts = 0;
    }

    /**
     * Queues the change through mapInstance.runInSingleThread_1 under the same monitor that
     * startCalculationsDo drains. Adding the same listener twice gives two list entries, and it
     * then receives every report twice.
     */
    public void addProgressInterface(ProgressInterface progressInterface) {
        mapInstance.runInSingleThread_1(() -> {
            synchronized (RouteProgress.this) {
            if (pendingProgressInterfaces == null) {
                pendingProgressInterfaces = new ArrayList<>();
            }
            pendingProgressInterfaces.add(new ProgressInterfaceWrap(progressInterface, false));
            }
        });
    }

    /**
     * Queued in order with the add requests, so an add followed by a remove cancels out;
     * List.remove drops only the first matching entry.
     */
    public void removeProgressInterface(ProgressInterface progressInterface) {
        mapInstance.runInSingleThread_1(() -> {
            synchronized (RouteProgress.this) {
            if (pendingProgressInterfaces == null) {
                pendingProgressInterfaces = new ArrayList<>();
            }
            pendingProgressInterfaces.add(new ProgressInterfaceWrap(progressInterface, true));
            }
        });
    }

    /**
     * Creates a fresh single-thread scheduled executor when none exists or the current one is shut
     * down or terminated; otherwise it returns the existing one.
     */
    public ScheduledExecutorService getExecutor() {
        if (scheduler == null || scheduler.isTerminated() || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }

    /**
     * Prevents two loops from running at once. While an old executor has not terminated, it shuts
     * it down and retries on the main looper every 1500 ms; only a null or terminated executor
     * gets a new loop.
     */
    public void startCalculations() {
        if (scheduler != null && !scheduler.isTerminated()) {
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }
            mainLooperHandler.postDelayed(this::startCalculations, 1500);
        } else {
            taskCalculations = () -> {
                // Minimum priority keeps the tick below UI work on this worker thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    startCalculationsDo();
                } catch (Throwable t3) {
                    // Any failure in a tick is logged with its stack trace. The executor is then
                    // dropped and startCalculations is retried after 1 s, and because scheduler is
                    // null it starts a new loop straight away.
                    StringBuilder stackTrace = new StringBuilder(t3.getMessage() + "\n");
                    for (StackTraceElement element : t3.getStackTrace()) {
                        stackTrace.append(element.toString()).append("\n");
                    }
                    Log.e("DMD2", stackTrace.toString());
                    if (scheduler != null) {
                        scheduler.shutdown();
                    }
                    scheduler = null;
                    mainLooperHandler.postDelayed(this::startCalculations, 1000);
                }
            };
            // getExecutor creates the executor here, because the else branch is reached only when
            // scheduler is null or terminated.
            getExecutor().execute(taskCalculations);
        }
    }


    /**
     * Only shuts the executor down. The tick that is running finishes and then does not reschedule
     * itself, and the routing engine is left running.
     */
    public void stopCalculation() {
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    /**
     * Only records the result. The next tick reads trackReadyWaiting, loads the first file in the
     * calculated directory and marks navigation active. Clearing recalcultedPending means a later
     * error is shown in a dialog again.
     */
    @Override
    public void trackReady(boolean show) {
        recalcultedPending = false;
        trackReadyWaiting = true;
        trackReadyWaitingPreview = show;
    }

    /**
     * Work is posted to the main thread. A dialog that is already open is closed first, so at most
     * one of these dialogs exists, and the calculating indicator is hidden before the dialog
     * appears.
     */
    @Override
    public void missingSegments() {
        mapInstance.getMainThreadHandler().post(() -> {
            if (missingSegmentsDialog != null) {
                missingSegmentsDialog.close();
                missingSegmentsDialog = null;
            }
            mapInstance.getUiManager().hideCalculatingRoute();
            dialogOutput dialogOutputNew = s -> {
                if (missingSegmentsDialog != null) {
                    missingSegmentsDialog.close();
                    missingSegmentsDialog = null;
                }
            };
            missingSegmentsDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutputNew,
                    mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_missing_calc_file_title),
                    mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_missing_calc_file_message),
                    mapInstance.getContext().getResources().getString(R.string.ok),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),
                    true);
        });
    }

    @Override
    public void calculationError(String errorMessage) {
        // While an automatic recalculation is pending, a failure shows no dialog. It books another
        // recalculation for the next tick instead. recalcultedPending is set only by
        // needsRecalculate and cleared only here, in trackReady and in onDestroy.
        if (recalcultedPending) {
            recalcultedPending = false;
            bookRecalculation = true;
            return;
        }
        // For a calculation that is not an automatic recalculation, errorMessage is shown as the
        // body of a one-button dialog that replaces any earlier error dialog.
        mapInstance.getMainThreadHandler().post(() -> {
            if (calculationErrorDialog != null) {
                calculationErrorDialog.close();
                calculationErrorDialog = null;
            }
            mapInstance.getUiManager().hideCalculatingRoute();
            dialogOutput dialogOutputNew = s -> {
                if (calculationErrorDialog != null) {
                    calculationErrorDialog.close();
                    calculationErrorDialog = null;
                }
            };
            calculationErrorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutputNew,
                    mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_other_title),
                    errorMessage,
                    mapInstance.getContext().getResources().getString(R.string.ok),
                    AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon),
                    true);
        });
    }

    /**
     * Has no body; the instructions shown by this class come from the map manager's waypoints in
     * stage2Calculations.
     */
    @Override
    public void getInstructions(OsmTrack osmTrack, List<OsmNodeNamed> waypoints) {

    }

    /**
     * Stops the current engine and clears drawn route elements, but leaves the pending queue
     * untouched, so an entry still queued starts on the next tick.
     */
    public void CancelCalculation() {
        if (routingEngine != null) {
            routingEngine.cleanOnOOM();
            routingEngine.interrupt();
            mapInstance.getRouteCalculator().getMapManager().clearMapElements();
        }
    }

    /**
     * One tick. The order matters: listener changes are applied first so that this tick's reports
     * reach new listeners, a booked recalculation is queued before the pending check so it starts
     * in the same tick, and a finished track is loaded before guidance uses the track points.
     */
    private void startCalculationsDo() {

        // The whole drain holds the monitor used by addProgressInterface and
        // removeProgressInterface. Entries are applied in queue order and only the applied copies
        // are then removed.
        synchronized (this) {
        if (pendingProgressInterfaces != null && !pendingProgressInterfaces.isEmpty()) {
            if (progressInterfaces == null) {
                progressInterfaces = new ArrayList<>();
            }
            List<ProgressInterfaceWrap> wrapListCopy = new ArrayList<>(pendingProgressInterfaces);
            if (!wrapListCopy.isEmpty()) {
                for (ProgressInterfaceWrap progressInterfaceWrap : wrapListCopy) {
                    if (progressInterfaceWrap != null && progressInterfaces != null)
                        if (progressInterfaceWrap.getRemove()) {
                            progressInterfaces.remove(progressInterfaceWrap.getListener());
                        } else {
                            progressInterfaces.add(progressInterfaceWrap.getListener());
                        }
                }
            }
            pendingProgressInterfaces.removeAll(wrapListCopy);
        }
        }

        // needsRecalculate adds to the pending queue, so the check just below picks the request up
        // immediately.
        if (bookRecalculation) {
            bookRecalculation = false;
            previousReRoutePoint = null;
            needsRecalculate();
        }

        // On every tick where the queue is non-empty, drawn elements are cleared and the current
        // engine is interrupted before the newest entry is examined.
        if (mapInstance.getRouteCalculator().getPendingCalculations() != null && !mapInstance.getRouteCalculator().getPendingCalculations().isEmpty()) {
            previousReRoutePoint = null;
            mapInstance.getRouteCalculator().getMapManager().clearMapElements();
            if (routingEngine != null) {
                routingEngine.cleanOnOOM();
                routingEngine.interrupt();
            }

            // Only the newest (last) pending entry is taken. It and all older entries are removed only
            // after its engine has started, so if checkFiles fails it stays queued and is tried again next tick.
            PendingCalculation pendingCalculationIndexed = mapInstance.getRouteCalculator().getPendingCalculations().get(mapInstance.getRouteCalculator().getPendingCalculations().size() - 1);
            // An entry without points or destination is not started.
            if (pendingCalculationIndexed != null && pendingCalculationIndexed.getPoints() != null && pendingCalculationIndexed.getDestinationPoint() != null) {
                // Profile code (0 road_fast, 1 road_fun, 2 off_road) and destination are stored so
                // that needsRecalculate can rebuild a request later from the current location; the
                // avoid flags are stored only for the two road profiles.
                if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.road_fast) {
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(0);
                    mapInstance.getPreferencesManagerMap().setLastAvoidTolls(pendingCalculationIndexed.isAvoidTolls());
                    mapInstance.getPreferencesManagerMap().setLastAvoidMotorways(pendingCalculationIndexed.isAvoidMotorways());
                } else if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.road_fun) {
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(1);
                    mapInstance.getPreferencesManagerMap().setLastAvoidTolls(pendingCalculationIndexed.isAvoidTolls());
                    mapInstance.getPreferencesManagerMap().setLastAvoidMotorways(pendingCalculationIndexed.isAvoidMotorways());
                } else if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.off_road) {
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(2);
                }
                mapInstance.getPreferencesManagerMap().setLastKnownCalculatedLat(pendingCalculationIndexed.getDestinationPoint().getLatitude());
                mapInstance.getPreferencesManagerMap().setLastKnownCalculatedLng(pendingCalculationIndexed.getDestinationPoint().getLongitude());

                // The asset follows the profile and the two avoid flags. For example, road_fast
                // with only avoidMotorways set copies road-fast-avoid--motorways.brf, and the last
                // else covers avoidTolls alone. An off-road difficulty other than 0, 1 or 2 copies
                // nothing, so the previous activeprofile.brf is used.
                if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.road_fast) {
                    if (!pendingCalculationIndexed.isAvoidTolls() && !pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fast-all.brf");
                    } else if (pendingCalculationIndexed.isAvoidTolls() && pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fast-avoid--tolls--motorways.brf");
                    } else if (pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fast-avoid--motorways.brf");
                    } else {
                        copyProfile("road-fast-avoid--tolls.brf");
                    }
                } else if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.road_fun) {
                    if (!pendingCalculationIndexed.isAvoidTolls() && !pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fun-all.brf");
                    } else if (pendingCalculationIndexed.isAvoidTolls() && pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fun-avoid--tolls--motorways.brf");
                    } else if (pendingCalculationIndexed.isAvoidMotorways()) {
                        copyProfile("road-fun-avoid--motorways.brf");
                    } else {
                        copyProfile("road-fun-avoid--tolls.brf");
                    }
                } else if (pendingCalculationIndexed.getCalcProfile() == RouteCalculator.CalcProfile.off_road) {
                    if (pendingCalculationIndexed.getOffRoadDifficulty() == 0) {
                        copyProfile("offroad-easy.brf");
                    } else if (pendingCalculationIndexed.getOffRoadDifficulty() == 1) {
                        copyProfile("offroad-medium.brf");
                    } else if (pendingCalculationIndexed.getOffRoadDifficulty() == 2) {
                        copyProfile("offroad-hard.brf");
                    }
                }

                // The engine starts only when both working directories exist or could be created.
                if (checkFiles()) {
                    // Emptying the calculated directory before the engine starts means that the
                    // later files[0] lookup can only find this engine's output.
                    String calcFilesPath = mapInstance.getRouteCalculator().getCalculatedDirPath();
                    File calcFilesFolder = new File(calcFilesPath);
                    File[] files = calcFilesFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    // A ready flag raised before the emptying names a deleted route; left set, its step would stop the new engine.
                    trackReadyWaiting = false;

                    // Waypoints are named Point1, Point2 and so on in input order, with
                    // coordinates converted to the engine's shifted micro-degree integers.
                    List<OsmNodeNamed> listOsmNode = new ArrayList<>();
                    int inc = 1;
                    for (GeoPoint point : pendingCalculationIndexed.getPoints()) {
                        OsmNodeNamed wayPoint = new OsmNodeNamed();
                        wayPoint.name = "Point" + inc;
                        wayPoint.ilon = asLongitude(point.getLongitude());
                        wayPoint.ilat = asLatitude(point.getLatitude());
                        listOsmNode.add(wayPoint);
                        inc++;
                    }
                    // The engine reads the profile copied above through localFunction, and
                    // memoryclass is half of the available memory in MB.
                    RoutingContext routingContext = new RoutingContext();
                    routingContext.localFunction = mapInstance.getRouteCalculator().getProfilesPath() + "activeprofile.brf";
                    routingContext.turnInstructionMode = 7;
                    routingContext.memoryclass = mapInstance.getAvailableMemoryMb() / 2;
                    routingContext.rawTrackPath = null;

                    // The previous engine is stopped before the new one is built, so only one
                    // calculation writes to the directory at a time.
                    if (routingEngine != null) {
                        routingEngine.cleanOnOOM();
                        routingEngine.terminate();
                        routingEngine.interrupt();
                    }

                    previousReRoutePoint = null;

                    // Output goes into the calculated directory under the name prefix
                    // "directions". The showPreview flag of the entry decides whether trackReady
                    // later asks loadTrack for a preview.
                    routingEngine = new RoutingEngine(
                            mapInstance.getRouteCalculator().getCalculatedDirPath() + "directions",
                            null,
                            mapInstance.getRouteCalculator().getSegmentFilePath(),
                            listOsmNode, routingContext, this, 0,
                            pendingCalculationIndexed.getShowPreview(), false);

                    // Queue entries are cleared only after start, up to and including the chosen
                    // entry as found by indexOf, so entries appended meanwhile survive to the next
                    // tick.
                    routingEngine.start();
                    mapInstance.getRouteCalculator().getPendingCalculations().subList(0, mapInstance.getRouteCalculator().getPendingCalculations().indexOf(pendingCalculationIndexed) + 1).clear();
                }
            }
        }

        // If the directory is empty, no track is loaded but the flag is still consumed. In either
        // case the engine is then interrupted because its work is done.
        if (trackReadyWaiting) {
            trackReadyWaiting = false;

            String calcFilesPath = mapInstance.getRouteCalculator().getCalculatedDirPath();
            File calcFilesFolder = new File(calcFilesPath);
            File[] files = calcFilesFolder.listFiles();
            if (files != null && files.length > 0) {
                mapInstance.getRouteCalculator().getMapManager().clearMapElements();
                mapInstance.getRouteCalculator().getMapManager().loadTrack(files[0], trackReadyWaitingPreview);
                mapInstance.getRouteCalculator().setNavigationActive(true);
            }
            if (routingEngine != null) {
                routingEngine.cleanOnOOM();
                routingEngine.interrupt();
            }
        }

        // Guidance runs only while navigation is on, a location is known and a loaded track has
        // points; otherwise the navigation view is hidden.
        if (mapInstance.getRouteCalculator().getNavState()) {
            if (mapInstance.location != null && !mapInstance.getRouteCalculator().getMapManager().getTrackPoints().isEmpty()) {
                // The user counts as on the route when the best match is no farther than this
                // setting. A stored 50 is widened to 80 m, and 0 turns off-route detection off.
                int recalculateDistanceSetting = mapInstance.getPreferencesManagerMap().getRoutingRecalDistance();
                if (recalculateDistanceSetting == 50) {
                    recalculateDistanceSetting = 80;
                }
                // The first candidate in the returned list is taken as the match.
                List<CalculationRoutingPoint> pointsCalc = GpxCalculations.getBest20RouterPoints(mapInstance.getRouteCalculator().getMapManager().getTrackPoints(), mapInstance.location);
                if (pointsCalc != null && !pointsCalc.isEmpty() && (recalculateDistanceSetting == 0 || !(pointsCalc.get(0).getDistanceToYourLocation() > recalculateDistanceSetting))) {
                    CalculationRoutingPoint yourCalculationPoint = pointsCalc.get(0);
                    int distanceBetweenPoints = 0;
                    // Guards against matching a later pass of a track that runs over the same
                    // ground. For example, if the previous match was index 120 and the first
                    // candidate is index 400, a candidate at index 125 lying 6 m from candidate
                    // 400 is chosen instead. Only candidates within 30 indices of the previous
                    // match and within 15 m of the first candidate qualify, and the nearest of
                    // them wins.
                    if (previousReRoutePoint != null) {
                        distanceBetweenPoints = Math.abs(yourCalculationPoint.getClosestPointIndex() - previousReRoutePoint.getClosestPointIndex());
                    }
                    if (previousReRoutePoint != null && previousReRoutePoint.getClosestPointIndex() > 5 && distanceBetweenPoints > 50 && pointsCalc.size() > 1) {
                        CalculationRoutingPoint yourCalculationPointBetter = null;
                        double distancePreviousPoint = 99999;
                        for (CalculationRoutingPoint point : pointsCalc) {
                            if (Math.abs(point.getClosestPointIndex() - previousReRoutePoint.getClosestPointIndex()) < 30) {
                                double distance = GpxUtils.Distance(point.getClosestGeoPoint().getLatitude(), point.getClosestGeoPoint().getLongitude(), 0, yourCalculationPoint.getClosestGeoPoint().getLatitude(), yourCalculationPoint.getClosestGeoPoint().getLongitude(), 0);
                                if (distance < 15 && (yourCalculationPointBetter == null || distance < distancePreviousPoint)) {
                                    yourCalculationPointBetter = point;
                                    distancePreviousPoint = distance;
                                }
                            }
                        }
                        if (yourCalculationPointBetter != null) {
                            yourCalculationPoint = yourCalculationPointBetter;
                        }
                    }
                    // Being within 50 m of the track resets the off-route tracking state.
                    if (yourCalculationPoint.getDistanceToYourLocation() < 50) {
                        recalculationPoint = null;
                        previousRecalcDistance = -10;
                        recalcCounts = 0;
                    }
                    // The remaining distance comes from the cumulative distances along the track.
                    // Within 30 m of the end, arrival is reported once and the navigation view is
                    // hidden.
                    double yourDistanceFromStart = mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(yourCalculationPoint.getClosestPointIndex());
                    double finishToYourDistance = mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance() - yourDistanceFromStart;
                    if (finishToYourDistance <= 30) {
                        //You have arrived to destination
                        previousReRoutePoint = null;
                        mainLooperHandler.post(() -> mapInstance.getRouteCalculator().arrivedDestination());
                        setNavState(false, true);
                        if (mapInstance.getPreferencesManagerMap().getNavUseVoice()) {
                            mapInstance.ttsSpeak(mapInstance.getContext().getString(R.string.map_route_planner_instruction_arrived));
                        }
                    } else {
                        // Overall progress is distance covered divided by track length, clamped to
                        // 0-100; for example 2500 m of a 10000 m track gives 25.
                        previousReRoutePoint = yourCalculationPoint;
                        reportDistanceToFinish(finishToYourDistance);
                        int percentage = (int) ((yourDistanceFromStart * 100) / mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance());
                        if (percentage < 0) {
                            percentage = 0;
                        }
                        if (percentage > 100) {
                            percentage = 100;
                        }
                        if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                            for (ProgressInterface progressInterface : progressInterfaces) {
                                int percentageF = percentage;
                                mainLooperHandler.post(() -> {
                                    if (progressInterface != null) {
                                        progressInterface.trackProgress(percentageF);
                                    }
                                });
                            }
                        }
                        stage2Calculations(yourCalculationPoint, yourDistanceFromStart, percentage);
                        setNavState(true, true);
                    }
                } else {
                    // A recalculation has already been requested. The counter rises when the user
                    // moves more than 5 m farther from that point and falls, never below 0, when
                    // they move more than 5 m closer. Distances of 20, 30, 40, 50 and 60 m push it
                    // to 4, which requests another recalculation from the current location.
                    if (recalculationPoint != null) {
                        double distanceRecalcAndYou = GpxUtils.Distance(recalculationPoint.getLatitude(), recalculationPoint.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                        if (previousRecalcDistance == -10) {
                            previousRecalcDistance = distanceRecalcAndYou;
                        } else {
                            if (distanceRecalcAndYou < previousRecalcDistance && (previousRecalcDistance - distanceRecalcAndYou) > 5) {
                                recalcCounts--;
                                if (recalcCounts < 0) {
                                    recalcCounts = 0;
                                }
                            } else if (distanceRecalcAndYou > previousRecalcDistance && (distanceRecalcAndYou - previousRecalcDistance) > 5) {
                                recalcCounts++;
                            }
                            previousRecalcDistance = distanceRecalcAndYou;
                            if (recalcCounts == 4) {
                                recalculationPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                                previousRecalcDistance = -10;
                                recalcCounts = 0;
                                setNavState(false, true);
                                needsRecalculate();
                            }
                        }
                    } else {
                        // On the first off-route tick, a recalculation is requested at once and
                        // the current location is remembered for the counter above.
                        recalculationPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                        previousRecalcDistance = -10;
                        recalcCounts = 0;
                        previousReRoutePoint = null;
                        setNavState(false, true);
                        needsRecalculate();
                    }
                }
            } else {
                setNavState(false, false);
            }
        } else {
            setNavState(false, false);
        }

        // Reschedules only while the executor is alive, so stopCalculation takes effect after the
        // tick that is running.
        if (scheduler != null && !scheduler.isShutdown()) {
            getExecutor().schedule(taskCalculations, 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Finds the first waypoint, in getWaypointToTrackPoint order, whose track index is at or past
     * the current match, together with the waypoint before it. The index comes from indexOf on the
     * track points, so the first equal point is used.
     */
    private void stage2Calculations(CalculationRoutingPoint yourCalculationPoint, double yourDistanceFromStart, int percentage) {
        int previousTrackPointIndex = 0;
        int nextTrackPointIndex = 0;
        GeoPoint nextInstructionWaypoint = null;
        GeoPoint previousWaypoint = null;

        for (GeoPoint waypoint : mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint()) {
            nextTrackPointIndex = mapInstance.getRouteCalculator().getMapManager().getTrackPoints().indexOf(waypoint);
            if (nextTrackPointIndex >= yourCalculationPoint.getClosestPointIndex()) {
                nextInstructionWaypoint = waypoint;
                break;
            }
            previousTrackPointIndex = nextTrackPointIndex;
            previousWaypoint = waypoint;
        }

        // The instruction name is read from getWaypointIndexed at the position the waypoint has in
        // getWaypointToTrackPoint, so the two lists must be parallel.
        if (nextInstructionWaypoint != null) {
            nextWaypoint = nextInstructionWaypoint;
            double waypointDistanceStart = mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(nextTrackPointIndex);
            double distanceToNextWaypoint = waypointDistanceStart - yourDistanceFromStart;
            String instruction = mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextInstructionWaypoint)).getName();
            WayPoint currentRealWayPoint = mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextInstructionWaypoint));
            String distanceToWaypoint;
            String distanceToWaypointRounded;
            int instructionSize;
            // Three display bands: below the location-dependent "now" distance from
            // AnalysisManager it shows "now" at size 1. Below 1000 m it uses size 2 under 750 m
            // and size 3 otherwise, so 600 m gives 2 and 800 m gives 3. Beyond that it uses size
            // 3.
            if (distanceToNextWaypoint < AnalysisManager.getNowDistance(mapInstance.location)) {
                distanceToWaypoint = mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                distanceToWaypointRounded = mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                instructionSize = 1;
            } else if (distanceToNextWaypoint < 1000) {
                distanceToWaypoint = Conversions.distanceFromMetersToString(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                distanceToWaypointRounded = Conversions.distanceFromMetersToStringRounded(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                if (distanceToNextWaypoint < 750) {
                    instructionSize = 2;
                } else {
                    instructionSize = 3;
                }
            } else {
                distanceToWaypoint = Conversions.distanceFromMetersToString(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                distanceToWaypointRounded = Conversions.distanceFromMetersToStringRounded(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                instructionSize = 3;
            }

            // Progress from the previous instruction to the next one. With the previous waypoint
            // at 1000 m from the start, the next at 1400 m and the user at 1100 m, the segment is
            // 400 m with 300 m left, which gives 25. With no previous waypoint, distance from the
            // start is used instead.
            int percentageNext;
            if (nextTrackPointIndex == 0 || previousWaypoint == null) {
                percentageNext = (int) ((100 * yourDistanceFromStart) / waypointDistanceStart);
            } else {
                percentageNext = -1;
                if (mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart() != null && !mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().isEmpty() && previousTrackPointIndex != -1 && nextTrackPointIndex != -1) {
                    double segmentToNextInstructionPercentage = mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(nextTrackPointIndex) - mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(previousTrackPointIndex);
                    double percentageSegmentDistance = (100 * (segmentToNextInstructionPercentage - (mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(nextTrackPointIndex) - yourDistanceFromStart)));
                    percentageNext = (int) (percentageSegmentDistance / segmentToNextInstructionPercentage);
                }
            }
            // Results of 0 or less, distances under 30 m and results above 100 all show 100.
            if (percentageNext <= 0) {
                percentageNext = 100;
            }
            if (distanceToNextWaypoint < 30) {
                percentageNext = 100;
            }
            if (percentageNext > 100) {
                percentageNext = 100;
            }
            Drawable instructionDrawable;
            String instructionText;
            // Beyond 6000 m a generic "continue" is shown instead of the actual turn.
            if (distanceToNextWaypoint > 6000) {
                instructionDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "continue");
                instructionText = RouteCalculator.getIndicationText(mapInstance.getContext(), "continue");
            } else {
                instructionDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), instruction);
                instructionText = RouteCalculator.getIndicationText(mapInstance.getContext(), mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextInstructionWaypoint)).getName());
            }

            Drawable instructionDrawableF = instructionDrawable;
            // Speech needs at least one listener and the voice preference. Nothing is spoken
            // between 500 and 1000 m, and each of the three bands speaks only when its remembered
            // waypoint differs from the current one.
            if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                if (mapInstance.getPreferencesManagerMap().getNavUseVoice()) {
                    if (distanceToNextWaypoint < AnalysisManager.getNowDistance(mapInstance.location)) {
                        if (previousWaypointNow == null || previousWaypointNow != currentRealWayPoint) {
                            // The "now" phrase drops these short substrings from the instruction
                            // text before appending the localized "now" string.
                            String instructionTextX = instructionText.replace(" in", "").replace(" om", "").replace(" em", "").replace(" na", "").replace(" en", "");
                            String text = instructionTextX + " " + mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                            mapInstance.ttsSpeak(text);
                            previousWaypointNow = currentRealWayPoint;
                        }
                    } else if (distanceToNextWaypoint < 500) {
                        // The unit suffix of the rounded distance is swapped for a spoken unit
                        // word, with the singular kilometre string in this band. If no suffix
                        // matches, only the instruction is spoken.
                        String distance2tts = "";
                        if (distanceToWaypointRounded.contains(" m")) {
                            distance2tts = distanceToWaypointRounded.replace(" m", " " + mapInstance.getContext().getString(R.string.meters));
                        } else if (distanceToWaypointRounded.contains(" Km")) {
                            distance2tts = distanceToWaypointRounded.replace(" Km", " " + mapInstance.getContext().getString(R.string.kilometer));
                        } else if (distanceToWaypointRounded.contains(" Mi")) {
                            distance2tts = distanceToWaypointRounded.replace(" Mi", " " + mapInstance.getContext().getString(R.string.miles));
                        } else if (distanceToWaypointRounded.contains(" yd")) {
                            distance2tts = distanceToWaypointRounded.replace(" yd", " " + mapInstance.getContext().getString(R.string.yards));
                        } else if (distanceToWaypointRounded.contains(" ft")) {
                            distance2tts = distanceToWaypointRounded.replace(" ft", " " + mapInstance.getContext().getString(R.string.feet));
                        }
                        if (previousWaypoint500 == null || previousWaypoint500 != currentRealWayPoint) {
                            String text = instructionText + " " + distance2tts;
                            mapInstance.ttsSpeak(text);
                            previousWaypoint500 = currentRealWayPoint;
                        }
                    } else if (distanceToNextWaypoint > 1000) {
                        // Same suffix swap as the band below 500 m, but this band uses the plural
                        // kilometres string.
                        String distance2tts = "";
                        if (distanceToWaypointRounded.contains(" m")) {
                            distance2tts = distanceToWaypointRounded.replace(" m", " " + mapInstance.getContext().getString(R.string.meters));
                        } else if (distanceToWaypointRounded.contains(" Km")) {
                            distance2tts = distanceToWaypointRounded.replace(" Km", " " + mapInstance.getContext().getString(R.string.kilometers));
                        } else if (distanceToWaypointRounded.contains(" Mi")) {
                            distance2tts = distanceToWaypointRounded.replace(" Mi", " " + mapInstance.getContext().getString(R.string.miles));
                        } else if (distanceToWaypointRounded.contains(" yd")) {
                            distance2tts = distanceToWaypointRounded.replace(" yd", " " + mapInstance.getContext().getString(R.string.yards));
                        } else if (distanceToWaypointRounded.contains(" ft")) {
                            distance2tts = distanceToWaypointRounded.replace(" ft", " " + mapInstance.getContext().getString(R.string.feet));
                        }
                        if (previousWaypoint6000 == null || previousWaypoint6000 != currentRealWayPoint) {
                            String text = instructionText + " " + distance2tts;
                            mapInstance.ttsSpeak(text);
                            previousWaypoint6000 = currentRealWayPoint;
                        }
                    }
                }
                // The displayed text is stripped of the same substrings as the "now" phrase.
                String instructionTextF = instructionText.replace(" in", "").replace(" om", "").replace(" em", "").replace(" na", "").replace(" en", "");
                int instructionSizeF = instructionSize;
                String distanceToWaypointF = distanceToWaypoint;
                int percentageNextF = percentageNext;
                for (ProgressInterface progressInterface : progressInterfaces) {
                    mainLooperHandler.post(() -> {
                        if (progressInterface != null) {
                            progressInterface.nextInstruction(instructionDrawableF, instructionTextF, distanceToWaypointF, percentageNextF, instructionSizeF);
                        }
                    });
                }
            }

        } else {
            // No instruction waypoint lies ahead, so the destination is shown with the distance to
            // the track end and the overall percentage.
            double waypointDistanceStart = mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance();
            double distanceToNextWaypoint = waypointDistanceStart - yourDistanceFromStart;
            int instructionSize;
            String distanceToWaypoint;
            String instructionText = mapInstance.getContext().getString(R.string.map_route_planner_instruction_destination);
            if (distanceToNextWaypoint < 1000) {
                distanceToWaypoint = Conversions.distanceFromMetersToString(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                if (distanceToNextWaypoint < 750) {
                    instructionSize = 2;
                } else {
                    instructionSize = 3;
                }
            } else {
                distanceToWaypoint = Conversions.distanceFromMetersToString(distanceToNextWaypoint, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                instructionSize = 3;
            }
            Drawable instructionDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "destination");

            Drawable instructionDrawableF = instructionDrawable;
            if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                for (ProgressInterface progressInterface : progressInterfaces) {
                    int instructionSizeF = instructionSize;
                    String distanceToWaypointF = distanceToWaypoint;
                    mainLooperHandler.post(() -> {
                        if (progressInterface != null) {
                            progressInterface.nextInstruction(instructionDrawableF, instructionText, distanceToWaypointF, percentage, instructionSizeF);
                        }
                    });
                }
            }
        }
    }

    /**
     * Calls setNavVisibility on the caller's thread, which during ticks is the executor thread,
     * unlike the other reports that are posted to the main looper.
     */
    private void setNavState(boolean navState, boolean navStart) {
        if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
            for (ProgressInterface progressInterface : progressInterfaces) {
                if (progressInterface != null) {
                    progressInterface.setNavVisibility(navState, navStart);
                }
            }
        }
    }

    /**
     * ETA is now plus the travel time for the remaining distance at the average speed, which is
     * truncated to an int and whose result is added as seconds. For example, 1800 s added at 14:10
     * shows 14:40, or 02:40 PM on the 12-hour setting. A UK locale keeps the digits and markers
     * fixed, and the markers are upper-cased.
     */
    private void reportDistanceToFinish(double distanceToFinish) {
        if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
            String distanceToFinishText = Conversions.distanceFromMetersToString(distanceToFinish, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
            double speedRelative = mapInstance.getModulesController().getLocationDMD().getAvgSpeed();
            double travelTime = GpxCalculations.getTravelTime((int) speedRelative, distanceToFinish);
            Calendar instance = Calendar.getInstance();
            SimpleDateFormat sdf;
            if (mapInstance.getPreferencesManagerMap().isClock24h()) {
                sdf = new SimpleDateFormat("HH:mm", Locale.UK);
            } else {
                sdf = new SimpleDateFormat("hh:mm a", Locale.UK);
            }
            instance.add(Calendar.SECOND, (int) travelTime);
            String timeToFinishText = sdf.format(instance.getTime()).replace("am", "AM").replace("pm", "PM");
            for (ProgressInterface progressInterface : progressInterfaces) {
                mainLooperHandler.post(() -> {
                    if (progressInterface != null) {
                        progressInterface.distanceToEnd(distanceToFinishText);
                        progressInterface.timeToEnd(timeToFinishText);
                    }
                });
            }
        }
    }

    /**
     * Overwrites activeprofile.brf with the named asset. Errors are only logged; because the asset
     * is opened before the output file, a missing asset leaves the previous profile untouched.
     */
    public void copyProfile(String name) {
        File profilesFolder = new File(mapInstance.getRouteCalculator().getProfilesPath());
        if (!profilesFolder.exists()) {
            profilesFolder.mkdirs();
        }

        String dstPath = mapInstance.getRouteCalculator().getProfilesPath() + "activeprofile.brf";
        AssetManager assetManager = mapInstance.getContext().getAssets();

        try (InputStream in = assetManager.open(name);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            Log.v("DMD2", "Error Copy Profile "+e.getMessage());
        }
    }

    /**
     * Creates the calculated and profiles directories if absent, and returns false if either could
     * not be created.
     */
    private boolean checkFiles() {
        File calcFilesFolder = new File(mapInstance.getRouteCalculator().getCalculatedDirPath());
        boolean bOk = true;
        if (!calcFilesFolder.exists()) {
            if (!calcFilesFolder.mkdirs()) {
                bOk = false;
            }
        }
        calcFilesFolder = new File(mapInstance.getRouteCalculator().getProfilesPath());
        if (!calcFilesFolder.exists()) {
            if (!calcFilesFolder.mkdirs()) {
                bOk = false;
            }
        }
        return bOk;
    }

    /**
     * Shifts longitude into 0-360 and scales it to rounded micro-degrees. For example, -3.7038
     * becomes 176.2962, which gives 176296200; null gives 0.
     */
    public static int asLongitude(Double longitude) {
        return longitude != null ? (int) ((longitude + 180.) * 1e6 + 0.5) : 0;
    }

    /**
     * Same scheme shifted by 90; for example, 40.4168 gives 130416800.
     */
    public static int asLatitude(Double latitude) {
        return latitude != null ? (int) ((latitude + 90.) * 1e6 + 0.5) : 0;
    }

    /**
     * Requires a known location. It deletes earlier results so that a stale track cannot be
     * loaded, then queues a request from the current location to the last stored destination. The
     * request uses the stored profile code, where any code other than 1 or 2 means road_fast, and
     * has no preview.
     */
    public void needsRecalculate() {
        recalcultedPending = true;

        String calcFilesPath = mapInstance.getRouteCalculator().getCalculatedDirPath();
        File calcFilesFolder = new File(calcFilesPath);
        File[] files = calcFilesFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        RouteCalculator.CalcProfile calcProfile = RouteCalculator.CalcProfile.road_fast;
        if (mapInstance.getPreferencesManagerMap().getLastCalculatedProfile() == 1) {
            calcProfile = RouteCalculator.CalcProfile.road_fun;
        } else if (mapInstance.getPreferencesManagerMap().getLastCalculatedProfile() == 2) {
            calcProfile = RouteCalculator.CalcProfile.off_road;
        }
        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
        points.add(new GeoPoint(mapInstance.getPreferencesManagerMap().getLastKnownCalculatedLat(), mapInstance.getPreferencesManagerMap().getLastKnownCalculatedLng()));

        mapInstance.getRouteCalculator().getPendingCalculations().add(
                new PendingCalculation(calcProfile,
                        mapInstance.getPreferencesManagerMap().getAvoidTolls(),
                        mapInstance.getPreferencesManagerMap().getAvoidMotorways(),
                        mapInstance.getPreferencesManagerMap().getOffRoadDifficulty(),
                        points, false));

    }

    /**
     * Each teardown step is wrapped on its own, so one failure does not skip the rest;
     * startCalculations can still build a new loop afterwards.
     */
    public void onDestroy() {
        // 1) Stop scheduler first
        try { stopCalculation(); } catch (Throwable ignored) {}

        // 2) Apagar executor
        try {
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.shutdownNow();
            }
        } catch (Throwable ignored) {}
        scheduler = null;

        // 3) Limpiar callbacks/handlers
        try {
            // Passing null drops everything queued on this handler, including pending restart
            // retries and listener updates not yet delivered.
            if (mainLooperHandler != null && taskCalculations != null) {
                mainLooperHandler.removeCallbacksAndMessages(null);
            }
        } catch (Throwable ignored) {}
        taskCalculations = null;

        // 4) Cortar engine de routing
        try {
            if (routingEngine != null) {
                routingEngine.cleanOnOOM();
                routingEngine.terminate();
                routingEngine.interrupt();
            }
        } catch (Throwable ignored) {}
        routingEngine = null;

        // 5) Limpiar map manager
        try {
            if (mapInstance != null && mapInstance.getRouteCalculator() != null
                    && mapInstance.getRouteCalculator().getMapManager() != null) {
                mapInstance.getRouteCalculator().getMapManager().clearMapElements();
            }
        } catch (Throwable ignored) {}

        // 6) Cerrar diálogos/UI en MainThread sin bloquear
        try {
            if (mapInstance != null && mapInstance.getMainThreadHandler() != null) {
                mapInstance.getMainThreadHandler().post(() -> {
                    try {
                        if (missingSegmentsDialog != null) {
                            missingSegmentsDialog.close();
                            missingSegmentsDialog = null;
                        }
                    } catch (Throwable ignored) {}
                    try {
                        if (calculationErrorDialog != null) {
                            calculationErrorDialog.close();
                            calculationErrorDialog = null;
                        }
                    } catch (Throwable ignored) {}
                    try {
                        if (mapInstance.getUiManager() != null) {
                            mapInstance.getUiManager().hideCalculatingRoute();
                        }
                    } catch (Throwable ignored) {}
                });
            }
        } catch (Throwable ignored) {}

        // 7) Ocultar info de nav
        try { setNavState(false, false); } catch (Throwable ignored) {}

        // 8) Limpiar listas y refs
        try { if (progressInterfaces != null) progressInterfaces.clear(); } catch (Throwable ignored) {}
        try { if (pendingProgressInterfaces != null) pendingProgressInterfaces.clear(); } catch (Throwable ignored) {}

        // Restores the tracking state to the constructor values, so a later loop starts with no
        // match history and no off-route count.
        previousReRoutePoint = null;
        recalculationPoint = null;
        previousRecalcDistance = -10;
        recalcCounts = 0;
        nextWaypoint = null;

        previousWaypointNow = null;
        previousWaypoint500 = null;
        previousWaypoint6000 = null;

        trackReadyWaiting = false;
        trackReadyWaitingPreview = false;
        bookRecalculation = false;
        recalcultedPending = false;
    }
}
