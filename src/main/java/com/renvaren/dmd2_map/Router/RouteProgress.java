/*
 * Runs turn-by-turn navigation as a repeating task on a single-thread scheduler. Each tick starts
 * a routing-engine run for the newest queued route request and loads the finished track onto the
 * map. It then matches the current location to that track and posts progress, remaining distance,
 * arrival time and the next instruction to listeners on the main looper, speaking instructions
 * through text-to-speech. The engine reports back through the CalculatorInterface callbacks, which
 * set flags that the next tick consumes or post dialogs. If the user leaves the track, a request
 * from the current location to the last saved destination is queued. setProgressOnRoute does a
 * similar matching for GPX routes, using candidate points computed elsewhere.
 */
package com.renvaren.dmd2_map.Router;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_map.GpxManager.CalculationFileTrackPoint;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.GpxCalculations;
import com.renvaren.dmd2_map.GpxManager.GpxUtils;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2_map.Router.core.RoutingContext;
import com.renvaren.dmd2_map.Router.core.RoutingEngine;
import com.renvaren.dmd2_utils.Conversions;
import com.renvaren.gpxparser.domain.WayPoint;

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

public class RouteProgress implements CalculatorInterface {

    private final MapInstance mapInstance;
    private final TextToSpeech textToSpeech;
    /**
     * Set once arrival has been spoken in setProgressOnRoute, so the arrival phrase is said once.
     * It is cleared as soon as the user is again more than 30 m from the end.
     */
    private boolean lastWasFinish= false;
    /**
     * Queued add and remove requests, created lazily under the object lock and drained at the
     * start of each tick. Listeners are therefore never changed directly by addProgressInterface
     * or removeProgressInterface.
     */
    private List<ProgressInterfaceWrap> pendingProgressInterfaces;
    /**
     * Active listeners; stays null until the first tick that drains a pending request, and every
     * posting loop checks it for null and empty first.
     */
    private List<ProgressInterface> progressInterfaces;
    /**
     * One tick of work; after each successful tick it is rescheduled on the scheduler 1000 ms
     * later, so the loop runs until the scheduler is shut down.
     */
    private Runnable taskCalculations;
    private final Handler mainLooperHandler;
    private ScheduledExecutorService scheduler;
    
    /**
     * Raised by trackReady from the engine's thread and consumed by the next tick, which loads the
     * engine's output file onto the map.
     */
    private boolean trackReadyWaiting =false;
    /**
     * Preview flag from the last trackReady call, passed on to loadTrack when the ready track is
     * loaded.
     */
    private boolean trackReadyWaitingPreview =false;
    
    /**
     * Holds the open missing-segments dialog so that a new report closes the old dialog before it
     * shows another.
     */
    private DMDDialog missingSegmentsDialog=null;
    /**
     * Set when a calculation error arrives while a recalculation is pending; the next tick clears
     * it and queues a fresh recalculation instead of showing an error dialog.
     */
    private boolean bookRecalculation=false;
    
    private DMDDialog calculationErrorDialog=null;
    /**
     * Route matched on the previous setProgressOnRoute call, compared by reference to detect a
     * switch of route or file.
     */
    private GpxRoute lastActiveRoute;
    /**
     * Track point index matched last time; reset to 0 on arrival, which also turns off the jump
     * check in setProgressOnRoute.
     */
    private int lastActiveRoutePointIndex;
    /**
     * Engine of the current or last run; each new request, loaded track or cancel interrupts it.
     */
    private RoutingEngine routingEngine;
    
    /**
     * Match from the previous tick on the calculated track, used to prefer candidates near it. It
     * is cleared when a new request starts, on arrival and when the user goes off track.
     */
    private CalculationRoutingPoint previousReRoutePoint=null;
    /**
     * Location where the last off-track recalculation was requested; later off-track ticks measure
     * how far the user has moved from it.
     */
    private GeoPoint recalculationPoint=null;
    /**
     * Distance from recalculationPoint on the previous off-track tick; -10 means no sample has
     * been taken yet.
     */
    private double previousRecalcDistance=-10;
    /**
     * Net count of off-track ticks on which the distance from recalculationPoint grew by more than
     * 5 m, minus those on which it shrank by more than 5 m. Reaching 4 requests another
     * recalculation.
     */
    private int recalcCounts=0;
    /**
     * Next turn point ahead on the track, or null once only the destination remains.
     */
    public GeoPoint nextWaypoint =null;

    /**
     * Last waypoint announced in each voice band (under 40 m, 40 to 500 m, over 1000 m). These are
     * compared by reference so that each instruction is spoken at most once per band.
     */
    private WayPoint previousWaypointNow=null;
    private WayPoint previousWaypoint500=null;
    private WayPoint previousWaypoint6000=null;
    /**
     * Set by needsRecalculate and cleared by trackReady; calculationError uses it to choose
     * between a silent retry and an error dialog.
     */
    private boolean recalcultedPending=false;
    

    /**
     * Sets up the main-looper handler used for every listener callback, and a TextToSpeech whose
     * language is chosen once initialisation succeeds.
     */
    public RouteProgress(MapInstance mapInstance) {
        this.mapInstance=mapInstance;
        this.mainLooperHandler = new Handler(Looper.getMainLooper());
        this.textToSpeech=new TextToSpeech(mapInstance.getContext(), status -> {
            if (status != TextToSpeech.ERROR) {
                // Each listed tag is turned into its string form and compared with the default
                // locale's language. A language in the list is spoken in the default locale; any
                // other language falls back to US English.
                if(!Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("de")) &&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("ee"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("fi"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("fr"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("nb"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("nl"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("pt"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("da"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("es"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("et"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("sv"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("pl"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("it"))&&
                        !Locale.getDefault().getLanguage().equals(""+ Locale.forLanguageTag("tr")))
                RouteProgress.this.textToSpeech.setLanguage(Locale.US);
                else
                    RouteProgress.this.textToSpeech.setLanguage(Locale.getDefault());
            }
        });
    }

    /**
     * The listener takes effect on the next tick. Adding the same listener twice puts it in the
     * list twice, so it receives every callback twice.
     */
    public synchronized void addProgressInterface(ProgressInterface progressInterface){
        if(pendingProgressInterfaces==null)
            pendingProgressInterfaces=new ArrayList<>();
        pendingProgressInterfaces.add(new ProgressInterfaceWrap(progressInterface,false));
    }

    /**
     * Queued like an add. When drained, List.remove takes out only the first occurrence of a
     * listener that was added twice.
     */
    public synchronized void removeProgressInterface(ProgressInterface progressInterface){
        if(pendingProgressInterfaces==null)
            pendingProgressInterfaces=new ArrayList<>();
        pendingProgressInterfaces.add(new ProgressInterfaceWrap(progressInterface,true));
    }

    public TextToSpeech getTextToSpeech(){
        return textToSpeech;
    }
    
    /**
     * Makes a new single-thread scheduler when there is none or the current one is shut down, so
     * calls after stopCalculation get a working executor.
     */
    public ScheduledExecutorService getExecutor(){
        if(scheduler==null || scheduler.isTerminated() || scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor();
        
        return scheduler;
    }
    
    /**
     * Drops every pending main-looper post, including queued listener updates and earlier
     * restarts. A new loop starts only when no scheduler exists or the old one has terminated.
     * Otherwise the old one is shut down and this method polls every 1500 ms until it has
     * terminated.
     */
    public void startCalculations(){
        mainLooperHandler.removeCallbacksAndMessages(null);
        if(scheduler==null || scheduler.isTerminated()) {
            taskCalculations = () -> {
                // Low priority keeps the once-a-second tick from competing with the UI thread.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    startCalculationsDo();
                }catch (Throwable th){
                    StringBuilder stringBuilder = new StringBuilder(th.getMessage()+"\n");
                    StackTraceElement[] stack = th.getStackTrace();
                    for(StackTraceElement el :stack){
                        stringBuilder.append(el.toString()).append("\n");
                    }
                    mapInstance.getSessionLogger().reportUnexpectedEvent("Route Progress Thread -> Background Thread Exception: "+ stringBuilder);
                    if(scheduler!=null)
                        scheduler.shutdown();
                    // Setting the field to null makes the restarted startCalculations take the
                    // branch that builds a fresh task and scheduler.
                    scheduler=null;
                    if(!MapInstance.DESTROYED)
                    mainLooperHandler.postDelayed(this::startCalculations,1000);
                }
            };
            // getExecutor creates a new scheduler here because the old one is null or terminated.
            getExecutor().execute(taskCalculations);
        }
        else{
            if(scheduler!=null && !scheduler.isShutdown())
                scheduler.shutdown();
            mainLooperHandler.postDelayed(this::startCalculations,1500);
        }
    }
    
    /**
     * Shutting down lets the running tick finish; the check at the end of the tick then sees the
     * shutdown and does not reschedule, so the loop ends.
     */
    public void stopCalculation(){
        mainLooperHandler.removeCallbacksAndMessages(null);
        if(scheduler!=null && !scheduler.isShutdown())
            scheduler.shutdown();
    }

    /**
     * The list must not be empty, since its first entry is taken as the default match. The method
     * corrects that match using the previous call's route and index before it reports progress.
     */
    public void setProgressOnRoute(List<CalculationFileTrackPoint> calculationInformation){
        CalculationFileTrackPoint calculation= calculationInformation.get(0);

        // Distance in track points between this match and the last one; a large value suggests the
        // nearest point lies on another pass of the same track.
        int newIndexTrackPoints=Math.abs(calculation.getClosestPointIndex()-lastActiveRoutePointIndex);
        // Rematch when a previous route exists and the first candidate lies on a different route
        // or file. Also rematch when the previous index is nonzero, the index jumped more than 15
        // points and there are other candidates.
        if(lastActiveRoute!=null && ((lastActiveRoute.getGpxFile()!=calculation.getClosestGpxFile() || lastActiveRoute!=calculation.getClosestGpxRoute())) || ((lastActiveRoutePointIndex!=0 && newIndexTrackPoints>15) && calculationInformation.size()>1)) {
            double minDistance=99999;
            CalculationFileTrackPoint calcX=null;
            // Picks the candidate on the previous route that is within 15 points of the previous
            // index and closest to the first candidate, within 35 m. Example: previous index 100,
            // first candidate at index 240, another at index 108 that is 20 m away; index 108 is
            // chosen.
            for (CalculationFileTrackPoint routingPointCalc : calculationInformation) {

                if (routingPointCalc.getClosestGpxRoute() == lastActiveRoute) {
                    if (Math.abs(routingPointCalc.getClosestPointIndex() - lastActiveRoutePointIndex) < 15) {
                        double distanceNew = GpxUtils.Distance(routingPointCalc.getClosestGeoPoint().getLatitude(), routingPointCalc.getClosestGeoPoint().getLongitude(), 0, calculation.getClosestGeoPoint().getLatitude(), calculation.getClosestGeoPoint().getLongitude(), 0);
                        if (distanceNew < 35)
                            if (calcX == null || distanceNew < minDistance) {
                                minDistance = distanceNew;
                                calcX = routingPointCalc;
                            }
                    }
                }
            }
            if (calcX != null)
                calculation = calcX;
        }

        if(calculation.getClosestGpxRoute()!=null && calculation.getClosestGpxRoute().getTrackPoints()!=null && !calculation.getClosestGpxRoute().getTrackPoints().isEmpty()) {
            // Number of track points after the matched one; 0 means the match is the last point.
            int headRemaining = calculation.getClosestGpxRoute().getTrackPoints().size()-1-calculation.getClosestPointIndex();
            double distanceToStartPoint=GpxUtils.Distance(calculation.getClosestGeoPoint().getLatitude(), calculation.getClosestGeoPoint().getLongitude(), 0, calculation.getClosestGpxRoute().getTrackPoints().get(0).getLatitude(), calculation.getClosestGpxRoute().getTrackPoints().get(0).getLongitude(), 0);
            // Near the end (fewer than 5 points left) or within 30 m of the first point, the match
            // is rebuilt from the route's first geo point. It keeps the distance from the old
            // matched point to the current location.
            if(headRemaining<5 || distanceToStartPoint<30){
                double distanceToPosition=GpxUtils.Distance(calculation.getClosestGeoPoint().getLatitude(), calculation.getClosestGeoPoint().getLongitude(), 0,mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                calculation=new CalculationFileTrackPoint(calculation.getClosestGpxFile(),null,calculation.getClosestGpxRoute(), calculation.getClosestGpxRoute().getFirstGeoPoint(),distanceToPosition,0,false);
            }

            // Only a match on the same route can be marked as going backwards, meaning its index
            // is lower than last time.
            if(lastActiveRoute!=null && calculation.getClosestGpxRoute()==lastActiveRoute)
                calculation.setGoingBackwards(calculation.getClosestPointIndex()<lastActiveRoutePointIndex);

            // When going backwards, a nearby candidate further ahead is preferred. It must be on
            // the same route, more than 3 points past the previous index and within 40 m of the
            // match. Example: previous index 50, match 48, candidate 56 at 12 m away; index 56 is
            // used.
            if(calculation.getIsGoingBackWards()){ // Check first for options forward vs backwards
                if(lastActiveRoute!=null && lastActiveRoute==calculation.getClosestGpxRoute() && calculationInformation.size()>1) {
                    double minDistance=99999;
                    CalculationFileTrackPoint calcX = null;
                    for (CalculationFileTrackPoint routingPointCalc : calculationInformation) {
                        if (routingPointCalc != calculation && routingPointCalc.getClosestGpxRoute() == calculation.getClosestGpxRoute() && (routingPointCalc.getClosestPointIndex()>(lastActiveRoutePointIndex+3))) {
                            double distanceNew = GpxUtils.Distance(routingPointCalc.getClosestGeoPoint().getLatitude(), routingPointCalc.getClosestGeoPoint().getLongitude(), 0, calculation.getClosestGeoPoint().getLatitude(), calculation.getClosestGeoPoint().getLongitude(), 0);
                            if ( distanceNew <= 40)
                                if (calcX == null || distanceNew < minDistance) {
                                    minDistance = distanceNew;
                                    calcX = routingPointCalc;
                                }
                        }
                    }
                    if (calcX != null)
                        calculation = calcX;
                }
            }

            // Cumulative distance to the matched point, read from the route's per-point distance
            // list, so the index must be inside that list.
            double distanceFromStart=calculation.getClosestGpxRoute().getPointsDistancesFromStart().get(calculation.getClosestPointIndex());
            double distanceToEnd=calculation.getClosestGpxRoute().getTrackTotalDistance()-distanceFromStart;

            // Within 30 m of the end counts as arrival: the nav display is hidden with the
            // override flag and no further instruction is computed.
            if(distanceToEnd<=30) {
                lastActiveRoutePointIndex = 0;

                setNavState(false, true);
                if(mapInstance.getPreferencesManagerMap().getNavUseVoice())
                    if(!lastWasFinish){
                        lastWasFinish =true;
                        textToSpeech.speak(mapInstance.getContext().getString(R.string.map_route_planner_instruction_arrived), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                    }
            }
            else {
                // Leaving the arrival zone re-arms the once-only arrival announcement.
                lastWasFinish =false;
                lastActiveRoutePointIndex = calculation.getClosestPointIndex();
                reportDistanceToFinish(distanceToEnd);
                // Share of the route covered, clamped to 0 to 100. Example: 2500 m covered of a
                // 10000 m route gives 25.
                int progressInt=(int)(100.0*distanceFromStart/calculation.getClosestGpxRoute().getTrackTotalDistance());
                if(progressInt<0)
                    progressInt=0;
                if(progressInt>100)
                    progressInt=100;

                // Each listener receives the value through its own post on the main looper;
                // nothing is posted once the map is destroyed.
                if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                    for (ProgressInterface pi : progressInterfaces)
                    if(!MapInstance.DESTROYED) {
                        int finalProgressInt = progressInt;
                        mainLooperHandler.post(() -> {
                            if (pi != null)
                                pi.trackProgress(finalProgressInt);
                        });
                    }
                }
                routeStage2Calculations(calculation, distanceFromStart, progressInt);
            }
            lastActiveRoute=calculation.getClosestGpxRoute();
            lastActiveRoutePointIndex=distanceToEnd<=30 ? 0 : calculation.getClosestPointIndex();

        }
    }

    /**
     * Works out the next turn instruction on a GPX route and posts it, or posts the destination
     * when no turn remains. The turn-point list and the indexed waypoint list are read as parallel
     * lists.
     */
    private void routeStage2Calculations(CalculationFileTrackPoint calculationInformation,double yourDistanceFromStart,int yourProgressInt){
        if(calculationInformation!=null && calculationInformation.getClosestGpxRoute()!=null && calculationInformation.getClosestGpxRoute().getWaypointToTrackPoint()!=null) {
            GeoPoint nextTurnPoint = null;
            GeoPoint previousTurnPoint = null;
            int previousTurnPointPosition = 0;
            int turnPointPosition = 0;
            // Turn points are located by indexOf in the track points. The loop stops at the first
            // turn point at or past the match, so the list is used as if it were ordered along the
            // track. A turn point not found gets position -1 and counts as behind.
            for (GeoPoint point : calculationInformation.getClosestGpxRoute().getWaypointToTrackPoint()) {
                if(MapInstance.DESTROYED)
                    break;
                turnPointPosition = calculationInformation.getClosestGpxRoute().getTrackPoints().indexOf(point);
                if (turnPointPosition < calculationInformation.getClosestPointIndex()) {
                    previousTurnPoint = point;
                    previousTurnPointPosition = turnPointPosition;
                } else {
                    nextTurnPoint = point;
                    break;
                }
            }

            if (!MapInstance.DESTROYED && nextTurnPoint != null) {

                nextWaypoint =nextTurnPoint;
                // Along-track distance to the next turn, taken from the cumulative distances of
                // the turn point and of the user's match.
                double nextInstructionDistance = calculationInformation.getClosestGpxRoute().getPointsDistancesFromStart().get(turnPointPosition) - yourDistanceFromStart;

                String whatToDo = calculationInformation.getClosestGpxRoute().getWaypointIndexed().get(calculationInformation.getClosestGpxRoute().getWaypointToTrackPoint().indexOf(nextTurnPoint)).getName();
                WayPoint nextIndication = calculationInformation.getClosestGpxRoute().getWaypointIndexed().get(calculationInformation.getClosestGpxRoute().getWaypointToTrackPoint().indexOf(nextTurnPoint));
                // meterLevel is 1 under 40 m, 2 under 750 m and 3 otherwise. theDistance is the
                // display text and clippedDistance the rounded text used for speech.
                int meterLevel = 3;
                String theDistance = "";
                String clippedDistance = "";
                if (nextInstructionDistance < 40) {
                    theDistance = mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                    clippedDistance = mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                    meterLevel = 1;
                } else if (nextInstructionDistance < 1000) {
                    theDistance = Conversions.distanceFromMetersToString(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    clippedDistance = Conversions.distanceFromMetersToStringRounded(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    if (nextInstructionDistance < 750)
                        meterLevel = 2;
                    else
                        meterLevel = 3;
                } else {
                    theDistance = Conversions.distanceFromMetersToString(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    clippedDistance = Conversions.distanceFromMetersToStringRounded(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    meterLevel = 3;
                }

                // Percentage of the leg between the previous and the next turn already covered.
                // Example: previous turn at 1000 m, next at 1400 m, user at 1300 m gives (400 -
                // 100) * 100 / 400 = 75. With no usable previous turn, the share of the distance
                // to the first turn is used instead.
                int nextInstructionProgressFromStart;
                if ((turnPointPosition != 0) && previousTurnPoint != null && previousTurnPointPosition != -1) {
                    double turnPointDistance = (calculationInformation.getClosestGpxRoute().getPointsDistancesFromStart().get(turnPointPosition) - calculationInformation.getClosestGpxRoute().getPointsDistancesFromStart().get(previousTurnPointPosition));
                    nextInstructionProgressFromStart = (int) ((turnPointDistance - (calculationInformation.getClosestGpxRoute().getPointsDistancesFromStart().get(turnPointPosition) - yourDistanceFromStart)) * 100 / (turnPointDistance));
                } else {
                    nextInstructionProgressFromStart = (int) ((yourDistanceFromStart * 100) / (calculationInformation.getClosestGpxRoute().getPointsDistancesFromStart().get(turnPointPosition)));
                }
                // A value of zero or below is shown as 100, as is anything above 100 or any turn
                // closer than 30 m.
                if (nextInstructionProgressFromStart <= 0)
                    nextInstructionProgressFromStart = (100);

                if (nextInstructionProgressFromStart > 100)
                    nextInstructionProgressFromStart = (100);

                if (nextInstructionDistance < 30)
                    nextInstructionProgressFromStart = (100);

                Drawable whatToDoDrawable = null;
                String reporting = "";
                // A turn more than 6000 m ahead is shown and spoken as continue instead of its
                // real maneuver.
                if (nextInstructionDistance > 6000) {
                    whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "continue");
                    reporting = RouteCalculator.getIndicationText(mapInstance.getContext(), "continue");
                } else {
                    whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), whatToDo);
                    reporting = RouteCalculator.getIndicationText(mapInstance.getContext(), calculationInformation.getClosestGpxRoute().getWaypointIndexed().get(calculationInformation.getClosestGpxRoute().getWaypointToTrackPoint().indexOf(nextTurnPoint)).getName());
                }

                // Voice and instruction posts happen only while listeners exist, so nothing is
                // spoken without a listener.
                if (progressInterfaces != null && !progressInterfaces.isEmpty() ) {

                    // A turn first seen 3 km ahead is spoken once then. It is spoken again once
                    // below 500 m and once below 40 m, and it stays silent between 500 and 1000 m.
                    if(mapInstance.getPreferencesManagerMap().getNavUseVoice()) {
                        if (nextInstructionDistance < 40) {
                            if (previousWaypointNow == null || (previousWaypointNow != nextIndication)) {
                                // Each listed space-led fragment is removed from the phrase before
                                // the word for now is added; replace removes every occurrence.
                                reporting=reporting.replace(" in","");
                                reporting=reporting.replace(" om","");
                                reporting=reporting.replace(" em","");
                                reporting=reporting.replace(" na","");
                                reporting=reporting.replace(" en","");
                                textToSpeech.speak(reporting + " " + mapInstance.getContext().getString(R.string.map_route_planner_instruction_now), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                previousWaypointNow = nextIndication;
                            }
                        } else if (nextInstructionDistance < 500) {

                            // The unit suffix of the rounded distance is swapped for its spoken
                            // word. If none of the listed suffixes is present, the distance is
                            // left out of the phrase.
                            if (clippedDistance.contains(" m")) {
                                clippedDistance = clippedDistance.replace(" m", " "+mapInstance.getContext().getString(R.string.meters));
                            } else if (clippedDistance.contains(" Km")) {
                                // This band uses the singular kilometer resource, while the
                                // over-1000 m band uses kilometers.
                                clippedDistance = clippedDistance.replace(" Km", " "+mapInstance.getContext().getString(R.string.kilometer));
                            } else if (clippedDistance.contains(" Mi")) {
                                clippedDistance = clippedDistance.replace(" Mi", " "+mapInstance.getContext().getString(R.string.miles));
                            } else if (clippedDistance.contains(" yd")) {
                                clippedDistance = clippedDistance.replace(" yd", " "+mapInstance.getContext().getString(R.string.yards));
                            } else if (clippedDistance.contains(" ft")) {
                                clippedDistance = clippedDistance.replace(" ft", " "+mapInstance.getContext().getString(R.string.feet));
                            }else{
                                clippedDistance="";
                            }
                            if (previousWaypoint500 == null || (previousWaypoint500 != nextIndication)) {
                                textToSpeech.speak(reporting + " " + clippedDistance, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                previousWaypoint500 = nextIndication;
                            }

                        } else if (nextInstructionDistance > 1000) {

                            if (clippedDistance.contains(" m")) {
                                clippedDistance = clippedDistance.replace(" m", " "+mapInstance.getContext().getString(R.string.meters));
                            } else if (clippedDistance.contains(" Km")) {
                                clippedDistance = clippedDistance.replace(" Km", " "+mapInstance.getContext().getString(R.string.kilometers));
                            } else if (clippedDistance.contains(" Mi")) {
                                clippedDistance = clippedDistance.replace(" Mi", " "+mapInstance.getContext().getString(R.string.miles));
                            } else if (clippedDistance.contains(" yd")) {
                                clippedDistance = clippedDistance.replace(" yd", " "+mapInstance.getContext().getString(R.string.yards));
                            } else if (clippedDistance.contains(" ft")) {
                                clippedDistance = clippedDistance.replace(" ft", " "+mapInstance.getContext().getString(R.string.feet));
                            }else{
                                clippedDistance="";
                            }
                            if (previousWaypoint6000 == null || (previousWaypoint6000 != nextIndication)) {
                                textToSpeech.speak(reporting + " " + clippedDistance, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                previousWaypoint6000 = nextIndication;
                            }
                        }
                    }

                    // The displayed text gets the same fragment removal whether or not voice is
                    // on.
                    reporting=reporting.replace(" in","");
                    reporting=reporting.replace(" om","");
                    reporting=reporting.replace(" em","");
                    reporting=reporting.replace(" na","");
                    reporting=reporting.replace(" en","");

                    // Shows the nav panel without the override flag before the instruction posts
                    // are queued.
                    setNavState(true, false);

                    // Copies into effectively final locals so that each posted lambda can capture
                    // them.
                    for (ProgressInterface pi : progressInterfaces) {
                        Drawable finalWhatToDoDrawable = whatToDoDrawable;
                        String finalWhereToGo = reporting;
                        int finalNextInstructionProgressFromStart = nextInstructionProgressFromStart;
                        String finalTheDistance = theDistance;
                        int finalMeterLevel = meterLevel;
                        mainLooperHandler.post(() -> {
                            if (pi != null)
                                pi.nextInstruction(finalWhatToDoDrawable, finalWhereToGo, finalTheDistance, finalNextInstructionProgressFromStart, finalMeterLevel);
                        });
                    }
                }
            } else {

                // With no turn left, the instruction is the destination itself, showing the
                // remaining route distance and the overall progress.
                nextWaypoint =null;
                double destinationDistance = calculationInformation.getClosestGpxRoute().getTrackTotalDistance() - yourDistanceFromStart;
                int meterLevel = 3;
                String theDistance = "";

                if (destinationDistance < 1000) {
                    theDistance = Conversions.distanceFromMetersToString(destinationDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    if (destinationDistance < 750)
                        meterLevel = 2;
                    else
                        meterLevel = 3;
                } else {
                    theDistance = Conversions.distanceFromMetersToString(destinationDistance, mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                    meterLevel = 3;
                }
                Drawable whatToDoDrawable = null;
                String whereToGo = mapInstance.getContext().getString(R.string.map_route_planner_instruction_destination);
                whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "destination");
                if (progressInterfaces != null && !progressInterfaces.isEmpty() ) {
                    setNavState(true, false);
                    for (ProgressInterface pi : progressInterfaces) {
                        Drawable finalWhatToDoDrawable = whatToDoDrawable;
                        String finalTheDistance = theDistance;
                        int finalMeterLevel = meterLevel;
                        mainLooperHandler.post(() -> {
                            if (pi != null)
                                pi.nextInstruction(finalWhatToDoDrawable, whereToGo, finalTheDistance, yourProgressInt, finalMeterLevel);
                        });
                    }
                }
            }
        }
    }
    /**
     * Called by the engine when its output is written. The flags are consumed by the next tick,
     * and clearing recalcultedPending makes later errors show a dialog again.
     */
    @Override
    public void trackReady(boolean preview) {
        recalcultedPending=false;
        this.trackReadyWaiting =true;
        this.trackReadyWaitingPreview=preview;
    }
    /**
     * Runs on the main thread: it closes any open missing-segments dialog, hides the calculating
     * indicator and shows a one-button dialog whose button closes it again.
     */
    @Override
    public void missingSegments() {
        mapInstance.getMainThreadHandler().post(() -> {
            if(missingSegmentsDialog!=null) {
                missingSegmentsDialog.close();
                missingSegmentsDialog=null;
            }
            mapInstance.getUiManager().hideCalculatingRoute();
            dialogOutput dialogOutput1 = v -> {
                if(missingSegmentsDialog!=null) {
                    missingSegmentsDialog.close();
                    missingSegmentsDialog=null;
                }
            };
            missingSegmentsDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutput1, mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_missing_calc_file_title), mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_missing_calc_file_message), mapInstance.getContext().getResources().getString(R.string.ok), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), true);
        });
    }
    /**
     * An error during a recalculation shows no dialog and books another recalculation for the next
     * tick. A failing reroute is therefore retried every tick until one succeeds.
     */
    @Override
    public void calculationError(String message) {
        if(recalcultedPending) {
            recalcultedPending = false;
            bookRecalculation = true;
        }
        else {
            mapInstance.getMainThreadHandler().post(() -> {
                if (calculationErrorDialog != null) {
                    calculationErrorDialog.close();
                    calculationErrorDialog = null;
                }
                mapInstance.getUiManager().hideCalculatingRoute();
                dialogOutput dialogOutput1 = v -> {
                    if (calculationErrorDialog != null) {
                        calculationErrorDialog.close();
                        calculationErrorDialog = null;
                    }
                };
                calculationErrorDialog = mapInstance.getUiManager().getDialogManager().oneButtonDialog(dialogOutput1, mapInstance.getContext().getResources().getString(R.string.map_route_planner_error_other_title), message, mapInstance.getContext().getResources().getString(R.string.ok), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.map_navigation_icon), true);
            });
        }
    }

    /**
     * Stops the current engine run and clears the drawn route; does nothing when no engine has
     * been started yet.
     */
    public void CancelCalculation(){
        if(routingEngine!=null) {
            routingEngine.cleanOnOOM();
            routingEngine.interrupt();
            mapInstance.getRouteCalculator().getMapManager().clearMapElements();
        }
    }
    
    /**
     * One tick, in a fixed order: apply listener changes, queue any booked recalculation, then
     * start the newest request. After that, load a ready track, match the location to the
     * calculated track, and finally reschedule.
     */
    private void startCalculationsDo() {
        // Shares the object lock with addProgressInterface and removeProgressInterface, so
        // requests are not added while the queue is drained.
        synchronized (this) {
        if (pendingProgressInterfaces != null && !pendingProgressInterfaces.isEmpty()) {
            if(progressInterfaces==null)
                progressInterfaces=new ArrayList<>();
            // A copy is iterated so that requests added after the copy stay queued for the next
            // tick.
            List<ProgressInterfaceWrap> pendingClone = new ArrayList<>(pendingProgressInterfaces);
            for(ProgressInterfaceWrap item : pendingClone){
                if(item.getRemove())
                    progressInterfaces.remove(item.getListener());
                else
                    progressInterfaces.add(item.getListener());
            }
            pendingProgressInterfaces.removeAll(pendingClone);
        }
        }

        // The booked recalculation is queued here, before the pending-request block, so it starts
        // in this same tick.
        if(bookRecalculation){
            bookRecalculation=false;
            previousReRoutePoint=null;
            needsRecalculate();
        }
        
                    
        if (mapInstance.getRouteCalculator().getPendingCalculations() != null && !mapInstance.getRouteCalculator().getPendingCalculations().isEmpty() ) {
            // Any running engine is interrupted and the drawn route is cleared before the newest
            // request is handled.
            previousReRoutePoint = null;
            mapInstance.getRouteCalculator().getMapManager().clearMapElements();
            if(routingEngine!=null) {
                routingEngine.cleanOnOOM();
                routingEngine.interrupt();
            }

            PendingCalculation pending=null;
            // Only the newest request is taken. It and all older entries are removed only after
            // the engine starts, and a failed checkFiles leaves the
            // request to be retried on the next tick.
            pending=mapInstance.getRouteCalculator().getPendingCalculations().get(mapInstance.getRouteCalculator().getPendingCalculations().size()-1);

            // Saves the profile number (0, 1 or 2), the avoid flags for road profiles and the
            // destination. needsRecalculate rebuilds an off-track request from these saved values.
            if(pending!=null) {
                if(pending.getCalcProfile()==RouteCalculator.CalcProfile.road_fast){
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(0);
                    mapInstance.getPreferencesManagerMap().setLastAvoidTolls(pending.isAvoidTolls());
                    mapInstance.getPreferencesManagerMap().setLastAvoidMotorways(pending.isAvoidMotorways());
                }
                else if(pending.getCalcProfile()==RouteCalculator.CalcProfile.road_fun){
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(1);
                    mapInstance.getPreferencesManagerMap().setLastAvoidTolls(pending.isAvoidTolls());
                    mapInstance.getPreferencesManagerMap().setLastAvoidMotorways(pending.isAvoidMotorways());
                }
                else if(pending.getCalcProfile()==RouteCalculator.CalcProfile.off_road){
                    mapInstance.getPreferencesManagerMap().setLastCalculatedProfile(2);
                }
                mapInstance.getPreferencesManagerMap().setLastKnownCalculatedLat(pending.getDestinationPoint().getLatitude());
                mapInstance.getPreferencesManagerMap().setLastKnownCalculatedLng(pending.getDestinationPoint().getLongitude());
            }
            // Copies the asset matching the profile and flags over activeprofile.brf. Neither flag
            // gives the all profile; both flags give tolls plus motorways; otherwise the single
            // flag set decides. An off-road difficulty other than 0, 1 or 2 copies nothing, and
            // the previous activeprofile.brf stays in place.
            if(pending!=null) {
                if(pending.getCalcProfile()==RouteCalculator.CalcProfile.road_fast){
                    if(!pending.isAvoidTolls() && !pending.isAvoidMotorways())
                        copyProfile("road-fast-all.brf");
                    else if(pending.isAvoidTolls() && pending.isAvoidMotorways())
                        copyProfile("road-fast-avoid--tolls--motorways.brf");
                    else if(pending.isAvoidMotorways())
                        copyProfile("road-fast-avoid--motorways.brf");
                    else
                        copyProfile("road-fast-avoid--tolls.brf");
                }
                else if(pending.getCalcProfile()==RouteCalculator.CalcProfile.road_fun){
                    if(!pending.isAvoidTolls() && !pending.isAvoidMotorways())
                        copyProfile("road-fun-all.brf");
                    else if(pending.isAvoidTolls() && pending.isAvoidMotorways())
                        copyProfile("road-fun-avoid--tolls--motorways.brf");
                    else if(pending.isAvoidMotorways())
                        copyProfile("road-fun-avoid--motorways.brf");
                    else
                        copyProfile("road-fun-avoid--tolls.brf");
                }
                else if(pending.getCalcProfile()==RouteCalculator.CalcProfile.off_road){
                    if(pending.getOffRoadDifficulty()==0)
                        copyProfile("offroad-easy.brf");
                    else if(pending.getOffRoadDifficulty()==1)
                        copyProfile("offroad-medium.brf");
                    else if(pending.getOffRoadDifficulty()==2)
                        copyProfile("offroad-hard.brf");
                }
                if(checkFiles()) {
                    // The lookup table is copied again on every request, next to the active
                    // profile.
                    copyLookUps();

                    // The output directory is emptied before the run so that the ready step can
                    // take its first file as the new track.
                    String calcPath=mapInstance.getRouteCalculator().getCalculatedDirPath();
                    File[] dirFiles = new File(calcPath).listFiles();
                    if(dirFiles!=null && dirFiles.length>0)
                        for(File fArr:dirFiles)
                            fArr.delete();
                    // A ready flag raised before the emptying names a deleted route; left set, its step would stop the new engine.
                    trackReadyWaiting =false;

                    // Converts each request point into a named engine node, Point1, Point2 and so
                    // on, with integer coordinates from asLongitude and asLatitude.
                    List<OsmNodeNamed> oenm = new ArrayList<>();
                    int iter=1;
                    for(GeoPoint pt:pending.getPoints()) {
                        OsmNodeNamed n = new OsmNodeNamed();
                        n.name = "Point" + iter;
                        n.ilon = asLongitude(pt.getLongitude());
                        n.ilat = asLatitude(pt.getLatitude());
                        oenm.add(n);
                        iter++;
                    }
                    
                    // Engine settings for this run. localFunction names the profile file copied
                    // just above, and memoryclass is half of the memory that mapInstance reports
                    // as available.
                    RoutingContext routingContext = new RoutingContext();
                    routingContext.localFunction = mapInstance.getRouteCalculator().getProfilesPath()+"activeprofile.brf";
                    routingContext.turnInstructionMode=7;
                    routingContext.turnInstructionRoundabouts = true;
                    routingContext.correctMisplacedViaPoints = true;
                    routingContext.correctMisplacedViaPointsDistance = 50;
                    routingContext.waypointCatchingRange = 500000;
                    routingContext.turnInstructionCatchingRange = 4.;
                    routingContext.carMode=true;
                    routingContext.considerTurnRestrictions=true;
                    routingContext.footMode=false;
                    routingContext.showspeed=true;
                    routingContext.memoryclass=(int)(mapInstance.getAvailableMemoryMb()/2);
                    routingContext.rawTrackPath = null;
    
                    // The previous engine is also terminated here before the new one replaces it.
                    if(routingEngine !=null) {
                        routingEngine.cleanOnOOM();
                        routingEngine.terminate();
                        routingEngine.interrupt();
                    }
                    previousReRoutePoint=null;
                    // The engine writes into the calculated directory under the directions name
                    // and reports back to this object.
                    routingEngine = new RoutingEngine(mapInstance.getRouteCalculator().getCalculatedDirPath()+"directions", null,mapInstance.getRouteCalculator().getSegmentFilePath(), oenm, routingContext,this,pending.getShowPreview());
                    routingEngine.start();
                    
                    mapInstance.getRouteCalculator().getPendingCalculations().subList(0, mapInstance.getRouteCalculator().getPendingCalculations().indexOf(pending)+1).clear();
                }
            }
        }
        // Loads the engine's output onto the map and marks navigation active, then stops the
        // engine. If the directory is empty, only the engine is stopped.
        if (trackReadyWaiting) {
            trackReadyWaiting =false;

            String calcPath=mapInstance.getRouteCalculator().getCalculatedDirPath();
            File[] dirFiles = new File(calcPath).listFiles();
            if(dirFiles!=null && dirFiles.length>0) {
                mapInstance.getRouteCalculator().getMapManager().clearMapElements();
                mapInstance.getRouteCalculator().getMapManager().loadTrack(dirFiles[0], this.trackReadyWaitingPreview);
                mapInstance.getRouteCalculator().setNavigationActive(true);
            }
            if(routingEngine !=null){
                routingEngine.cleanOnOOM();
                routingEngine.interrupt();
            }

        }
        // Matching runs only while navigation is on, a location is known and the calculated track
        // has points; otherwise the nav display is hidden.
        if (mapInstance.getRouteCalculator().getNavState() && mapInstance.location!=null && !mapInstance.getRouteCalculator().getMapManager().getTrackPoints().isEmpty()) {
            mapInstance.getGpxManager().getGpxRTCalculator().setShowLineToTrack(false,null);

            // A preference of 50 is raised to 80 m, and 0 turns the off-track test off. Example: a
            // preference of 100 treats a nearest candidate 120 m away as off track.
            int threshold = mapInstance.getPreferencesManagerMap().getRoutingRecalDistance();
            if(threshold==50)
                threshold=80;

            List<CalculationRoutingPoint> routingPointCalculations=GpxCalculations.getBest20RouterPoints(mapInstance.getRouteCalculator().getMapManager().getTrackPoints(),mapInstance.location);
            if (routingPointCalculations != null && !routingPointCalculations.isEmpty() && (threshold==0 || !(routingPointCalculations.get(0).getDistanceToYourLocation()>threshold ))) {

                CalculationRoutingPoint calculation = routingPointCalculations.get(0);

                int newIndexTrackPoints=0;
                if(previousReRoutePoint!=null){
                    newIndexTrackPoints=Math.abs(calculation.getClosestPointIndex()-previousReRoutePoint.getClosestPointIndex());
                }
                // When the match jumps more than 50 points from the last tick, a candidate near
                // the old match is preferred. It must be within 30 points of it and within 15 m of
                // the nearest candidate. Early matches, with an index of 5 or less, are never
                // corrected.
                if(previousReRoutePoint!=null && (previousReRoutePoint.getClosestPointIndex()>5) && (newIndexTrackPoints>50) && (routingPointCalculations.size()>1)) {
                    double minDistance=99999;
                    CalculationRoutingPoint calcX=null;
                    for (CalculationRoutingPoint routingPointCalc : routingPointCalculations) {

                        if (Math.abs(routingPointCalc.getClosestPointIndex() - previousReRoutePoint.getClosestPointIndex()) < 30) {
                            double distanceNew = GpxUtils.Distance(routingPointCalc.getClosestGeoPoint().getLatitude(), routingPointCalc.getClosestGeoPoint().getLongitude(), 0, calculation.getClosestGeoPoint().getLatitude(), calculation.getClosestGeoPoint().getLongitude(), 0);
                            if (distanceNew < 15)
                                if (calcX == null || distanceNew < minDistance) {
                                    minDistance = distanceNew;
                                    calcX = routingPointCalc;
                                }
                        }
                    }
                    if (calcX != null)
                        calculation = calcX;
                }

                // Back within 50 m of the track, all off-track tracking is reset, so a later
                // departure requests a new route at once.
                if(calculation.getDistanceToYourLocation()<50) {
                    recalculationPoint=null;
                    previousRecalcDistance=-10;
                    recalcCounts=0;
                }

                double yourDistanceFromStart = mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(calculation.getClosestPointIndex());
                double distanceToEnd=mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance()-yourDistanceFromStart;

                // Arrival within 30 m posts arrivedDestination and hides the display. Unlike
                // setProgressOnRoute, there is no once-only guard here, so the arrival phrase is
                // spoken on every tick that still reaches this branch.
                if(distanceToEnd<=30){
                    previousReRoutePoint=null;
                    mainLooperHandler.post(() -> mapInstance.getRouteCalculator().arrivedDestination());
                    setNavState(false, true);
                    if(mapInstance.getPreferencesManagerMap().getNavUseVoice())
                        textToSpeech.speak(mapInstance.getContext().getString(R.string.map_route_planner_instruction_arrived), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                }else{
                    previousReRoutePoint=calculation;
                    reportDistanceToFinish(distanceToEnd);
                    int progressInt=(int)(100.*(double)(yourDistanceFromStart)/(double)(mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance()));
                    if(progressInt<0)
                        progressInt=0;
                    if(progressInt>100)
                        progressInt=100;

                    if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                        for (ProgressInterface pi : progressInterfaces)
                            if(!MapInstance.DESTROYED) {
                                int finalProgressInt = progressInt;
                                mainLooperHandler.post(() -> {
                                    if (pi != null)
                                        pi.trackProgress(finalProgressInt);
                                });
                            }
                    }
                    stage2Calculations(calculation,yourDistanceFromStart,progressInt);
                    // The display is shown with the override flag after the instruction has been
                    // queued.
                    setNavState(true, true);
                }

            }else{

                // Already off track: the distance from the point of the last reroute is sampled
                // once per tick. Example: samples of 20, 30, 40, 50 and 60 m raise the count to 4
                // on the fifth sample and trigger another request. Changes of 5 m or less leave
                // the count unchanged.
                if(recalculationPoint!=null) {

                    double recalcDistance = GpxUtils.Distance(recalculationPoint.getLatitude(), recalculationPoint.getLongitude(), 0.0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                    if (previousRecalcDistance == -10) {
                        previousRecalcDistance = recalcDistance;
                    } else {
                        if (recalcDistance < previousRecalcDistance && (previousRecalcDistance-recalcDistance)>5) {
                            recalcCounts--;
                            if (recalcCounts < 0)
                                recalcCounts = 0;
                        } else if (recalcDistance > previousRecalcDistance && (recalcDistance-previousRecalcDistance)>5) {
                            recalcCounts++;
                        }
                        previousRecalcDistance = recalcDistance;
                        if (recalcCounts == 4) {
                            recalculationPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                            previousRecalcDistance=-10;
                            recalcCounts=0;
                            setNavState(false, true);
                            needsRecalculate();
                        }
                    }
                }
                else{
                    // The first tick off track records the location and requests a new route at
                    // once.
                    recalculationPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                    previousRecalcDistance=-10;
                    recalcCounts=0;
                    previousReRoutePoint=null;
                    setNavState(false, true);
                    needsRecalculate();
                }
            }
        }
        else {
            // With navigation off, setNavState hides the display only when no GPX route is active.
            setNavState(false, false);
        }
        // Reschedules only while the scheduler is alive, so stopCalculation or a failure ends the
        // loop.
        if(scheduler!=null && !scheduler.isShutdown()) {
            getExecutor().schedule(taskCalculations, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Computes the next instruction on the calculated track held by the map manager. It uses the
     * same turn search, distance text, voice bands and leg percentage as routeStage2Calculations.
     */
    private void stage2Calculations(CalculationRoutingPoint calculationInformation,double yourDistanceFromStart,int yourProgressInt){
        GeoPoint nextTurnPoint = null;
        GeoPoint previousTurnPoint = null;
        int previousTurnPointPosition = 0;
        int turnPointPosition = 0;
        for (GeoPoint point : mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint()) {
            turnPointPosition = mapInstance.getRouteCalculator().getMapManager().getTrackPoints().indexOf(point);
            if (turnPointPosition < calculationInformation.getClosestPointIndex()) {
                previousTurnPoint = point;
                previousTurnPointPosition = turnPointPosition;
            } else {
                nextTurnPoint = point;
                break;
            }
        }
        if (nextTurnPoint != null) {

            nextWaypoint =nextTurnPoint;
            double nextInstructionDistance = mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(turnPointPosition) - yourDistanceFromStart;

            String whatToDo = mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextTurnPoint)).getName();
            WayPoint nextIndication = mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextTurnPoint));
            int meterLevel = 3;
            String theDistance = "";
            String clippedDistance = "";
            if(nextInstructionDistance<40){
                theDistance= mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                clippedDistance= mapInstance.getContext().getString(R.string.map_route_planner_instruction_now);
                meterLevel=1;
            }else if (nextInstructionDistance < 1000) {
                theDistance= Conversions.distanceFromMetersToString(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                clippedDistance= Conversions.distanceFromMetersToStringRounded(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                if (nextInstructionDistance < 750)
                    meterLevel = 2;
                else
                    meterLevel = 3;
            } else{
                theDistance= Conversions.distanceFromMetersToString(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                clippedDistance= Conversions.distanceFromMetersToStringRounded(nextInstructionDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                meterLevel = 3;
            }


            int nextInstructionProgressFromStart;
            // The leg percentage starts at -1 and stays there if the distance list is empty or
            // either turn position is -1; the rule below then shows it as 100.
            if (turnPointPosition != 0 && previousTurnPoint!=null) {
                nextInstructionProgressFromStart = -1;
                if (mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart()!=null && !mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().isEmpty() && previousTurnPointPosition!=-1 && turnPointPosition!=-1) {
                    double turnPointDistance=(mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(turnPointPosition)-mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(previousTurnPointPosition));
                    nextInstructionProgressFromStart = (int) ((turnPointDistance-(mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(turnPointPosition)-yourDistanceFromStart)) * 100 / (turnPointDistance));
                }
            } else
                nextInstructionProgressFromStart = (int) (((yourDistanceFromStart * 100) / (mapInstance.getRouteCalculator().getMapManager().getPointsDistancesFromStart().get(turnPointPosition))));

            if(nextInstructionProgressFromStart<=0)
                nextInstructionProgressFromStart=100;
            if(nextInstructionProgressFromStart>100)
                nextInstructionProgressFromStart=100;

            if (nextInstructionDistance < 30)
                nextInstructionProgressFromStart = 100;

            Drawable whatToDoDrawable=null;
            String reporting="";
            if(nextInstructionDistance>6000) {
                whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "continue");
                reporting = RouteCalculator.getIndicationText(mapInstance.getContext(), "continue");
            } else {
                whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), whatToDo);
                reporting = RouteCalculator.getIndicationText(mapInstance.getContext(), mapInstance.getRouteCalculator().getMapManager().getWaypointIndexed().get(mapInstance.getRouteCalculator().getMapManager().getWaypointToTrackPoint().indexOf(nextTurnPoint)).getName());
            }

            if (progressInterfaces != null && !progressInterfaces.isEmpty() ){

                if(mapInstance.getPreferencesManagerMap().getNavUseVoice()){
                    if(nextInstructionDistance<40) {
                        if (previousWaypointNow == null || (previousWaypointNow != nextIndication)) {

                            reporting=reporting.replace(" in","");
                            reporting=reporting.replace(" om","");
                            reporting=reporting.replace(" em","");
                            reporting=reporting.replace(" na","");
                            reporting=reporting.replace(" en","");

                            textToSpeech.speak(reporting+" "+ mapInstance.getContext().getString(R.string.map_route_planner_instruction_now), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                            previousWaypointNow = nextIndication;
                        }
                    }else if(nextInstructionDistance<500) {

                        if (clippedDistance.contains(" m")) {
                            clippedDistance = clippedDistance.replace(" m", " "+mapInstance.getContext().getString(R.string.meters));
                        } else if (clippedDistance.contains(" Km")) {
                            clippedDistance = clippedDistance.replace(" Km", " "+mapInstance.getContext().getString(R.string.kilometer));
                        } else if (clippedDistance.contains(" Mi")) {
                            clippedDistance = clippedDistance.replace(" Mi", " "+mapInstance.getContext().getString(R.string.miles));
                        } else if (clippedDistance.contains(" yd")) {
                            clippedDistance = clippedDistance.replace(" yd", " "+mapInstance.getContext().getString(R.string.yards));
                        } else if (clippedDistance.contains(" ft")) {
                            clippedDistance = clippedDistance.replace(" ft", " "+mapInstance.getContext().getString(R.string.feet));
                        }else{
                            clippedDistance="";
                        }

                        if (previousWaypoint500 == null || (previousWaypoint500 != nextIndication)) {
                            textToSpeech.speak(reporting+" "+clippedDistance, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                            previousWaypoint500 = nextIndication;
                        }
                    }else if(nextInstructionDistance>1000) {

                        if (clippedDistance.contains(" m")) {
                            clippedDistance = clippedDistance.replace(" m", " "+mapInstance.getContext().getString(R.string.meters));
                        } else if (clippedDistance.contains(" Km")) {
                            clippedDistance = clippedDistance.replace(" Km", " "+mapInstance.getContext().getString(R.string.kilometers));
                        } else if (clippedDistance.contains(" Mi")) {
                            clippedDistance = clippedDistance.replace(" Mi", " "+mapInstance.getContext().getString(R.string.miles));
                        } else if (clippedDistance.contains(" yd")) {
                            clippedDistance = clippedDistance.replace(" yd", " "+mapInstance.getContext().getString(R.string.yards));
                        } else if (clippedDistance.contains(" ft")) {
                            clippedDistance = clippedDistance.replace(" ft", " "+mapInstance.getContext().getString(R.string.feet));
                        }else{
                            clippedDistance="";
                        }

                        if (previousWaypoint6000 == null || (previousWaypoint6000 != nextIndication)) {
                            textToSpeech.speak(reporting+" "+clippedDistance, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                            previousWaypoint6000 = nextIndication;
                        }
                    }
                }

                reporting=reporting.replace(" in","");
                reporting=reporting.replace(" om","");
                reporting=reporting.replace(" em","");
                reporting=reporting.replace(" na","");
                reporting=reporting.replace(" en","");

                for (ProgressInterface pi : progressInterfaces) {
                    Drawable finalWhatToDoDrawable = whatToDoDrawable;
                    String finalWhereToGo = reporting;
                    int finalNextInstructionProgressFromStart = nextInstructionProgressFromStart;
                    String finalTheDistance = theDistance;
                    int finalMeterLevel = meterLevel;
                    mainLooperHandler.post(() -> {
                        if (pi != null)
                            pi.nextInstruction(finalWhatToDoDrawable, finalWhereToGo, finalTheDistance, finalNextInstructionProgressFromStart, finalMeterLevel);
                    });
                }
            }
        } else {
            // In the destination case nextWaypoint keeps its last value here, unlike in
            // routeStage2Calculations.
            double destinationDistance = mapInstance.getRouteCalculator().getMapManager().getTrackTotalDistance() - yourDistanceFromStart;
            int meterLevel = 3;
            String theDistance="";

            if (destinationDistance < 1000) {
                theDistance=Conversions.distanceFromMetersToString(destinationDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                if (destinationDistance < 750)
                    meterLevel = 2;
                else
                    meterLevel = 3;
            } else {
                theDistance=Conversions.distanceFromMetersToString(destinationDistance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
                meterLevel = 3;
            }
            Drawable whatToDoDrawable=null;
            String whereToGo= mapInstance.getContext().getString(R.string.map_route_planner_instruction_destination);
            whatToDoDrawable = RouteCalculator.getDrawableInstruction(mapInstance.getContext(), "destination");

            if (progressInterfaces != null && !progressInterfaces.isEmpty() ) {
                for (ProgressInterface pi : progressInterfaces) {
                    Drawable finalWhatToDoDrawable = whatToDoDrawable;
                    String finalTheDistance = theDistance;
                    int finalMeterLevel = meterLevel;
                    mainLooperHandler.post(() -> {
                        if (pi != null)
                            pi.nextInstruction(finalWhatToDoDrawable, whereToGo, finalTheDistance, yourProgressInt, finalMeterLevel);
                    });
                }
            }
        }
    }

    /**
     * Showing always reaches every listener. Hiding is posted only when no GPX route is active, so
     * a route still on screen keeps the panel visible.
     */
    private void setNavState(boolean state,boolean overrideTrackActive){

        if(progressInterfaces!=null && !progressInterfaces.isEmpty()) {
            if(state || !mapInstance.getGpxManager().getGpxRTCalculator().getIsRouteActive()) {
                for (ProgressInterface pi : progressInterfaces)
                    mainLooperHandler.post(() -> {
                        if (pi != null)
                            pi.setNavVisibility(state, overrideTrackActive);
                    });
            }
        }
    }

    /**
     * Posts the remaining distance text and the estimated arrival clock time: now plus the travel
     * time that GpxCalculations gives for the distance. Example: 1800 s at 14:05 gives 14:35, or
     * 02:35 PM in 12-hour mode.
     */
    private void reportDistanceToFinish(double distance){
        if(progressInterfaces!=null && !progressInterfaces.isEmpty()) {

            final String distanceToEnd=Conversions.distanceFromMetersToString(distance, mapInstance.getPreferencesManagerMap().getUseMiles(),true);

            double timeToEndSECONDS=GpxCalculations.getTravelTime(distance);
            final Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf;

            if(mapInstance.getPreferencesManagerMap().isClock24h())
                sdf = new SimpleDateFormat("HH:mm", Locale.UK);
            else
                sdf = new SimpleDateFormat("hh:mm a", Locale.UK);

            cal.add(Calendar.SECOND,(int)timeToEndSECONDS);
            // Lower-case am and pm markers from the formatter are turned into upper case.
            final String endString=sdf.format(cal.getTime()).replace("am","AM").replace("pm","PM");

            for(ProgressInterface pi : progressInterfaces)
                mainLooperHandler.post(() -> {
                    if(pi!=null) {
                        pi.distanceToEnd(distanceToEnd);
                        pi.timeToEnd(endString);
                    }
                });
        }
    }

    /**
     * Overwrites activeprofile.brf with the named asset in 1 KB chunks. A failure is only logged,
     * leaving whatever the file held before.
     */
    public void copyProfile(String fileToCopy){

        File dir = new File(mapInstance.getRouteCalculator().getProfilesPath());
        if(!dir.exists())
            dir.mkdirs();

        String toCopy=mapInstance.getRouteCalculator().getProfilesPath()+"activeprofile.brf";

        AssetManager assetManager = mapInstance.getContext().getAssets();
        try (InputStream in = assetManager.open(fileToCopy);
             OutputStream fileOut = new FileOutputStream(toCopy)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                fileOut.write(buffer, 0, len);
            }
            fileOut.flush();
        } catch (Exception e) {
            Log.v("DMD2", "Error Copy Profile " + e.getMessage());
        }
    }
    /**
     * Creates the output and profile directories if needed and returns false when either creation
     * fails. mkdirs is called before the && so both directories are always attempted.
     */
    private boolean checkFiles(){

        boolean result=true;
        File dir = new File(mapInstance.getRouteCalculator().getCalculatedDirPath());
        if(!dir.exists()) {
            result = dir.mkdirs();
        }

        dir = new File(mapInstance.getRouteCalculator().getProfilesPath());
        if(!dir.exists()) {
            result = dir.mkdirs() && result;
        }

        return result;
    }
    /**
     * Copies the lookups.dat asset into the profile directory the same way; a failure is only
     * logged.
     */
    public void copyLookUps(){
        File dir = new File(mapInstance.getRouteCalculator().getProfilesPath());
        if(!dir.exists())
            dir.mkdirs();

        String toCopy=mapInstance.getRouteCalculator().getProfilesPath()+"lookups.dat";

        AssetManager assetManager = mapInstance.getContext().getAssets();
        try (InputStream in = assetManager.open("lookups.dat");
             OutputStream fileOut = new FileOutputStream(toCopy)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int len = in.read(buffer);
                if (len == -1) {
                    break;
                }
                fileOut.write(buffer, 0, len);
            }
            fileOut.flush();
        } catch (Exception e) {
            Log.v("DMD2", "Error Copy lookup File " + e.getMessage());
        }
    }
    /**
     * Shifts longitude to the range 0 to 360 and scales it to micro-degrees, rounding half up
     * because the value is non-negative; null gives 0. Example: 13.405 becomes 193405000.
     */
    public static int asLongitude(Double longitude) {
        return longitude != null ? (int) (0.5d + ((longitude.doubleValue() + 180.) * 1000000.)) : 0;
    }
    /**
     * Same conversion with a shift of 90. Example: 52.52 becomes 142520000; null gives 0.
     */
    public static int asLatitude(Double latitude) {
        return latitude != null ? (int) (0.5d + ((latitude.doubleValue() + 90.) * 1000000.)) : 0;
    }
    
    /**
     * Queues a route from the current location to the saved destination, using the saved profile
     * (road_fast unless 1 or 2 was stored) and the current avoid preferences. It needs
     * mapInstance.location to be set, and the request is started by the pending-request block of a
     * tick.
     */
    public void needsRecalculate(){
        recalcultedPending=true;

        String calcPath=mapInstance.getRouteCalculator().getCalculatedDirPath();
        File[] dirFiles = new File(calcPath).listFiles();
        // Emptying the output directory at once keeps the old track from being loaded while the
        // new run is pending.
        if(dirFiles!=null)
            for(File fArr:dirFiles)
                fArr.delete();

        RouteCalculator.CalcProfile profile=RouteCalculator.CalcProfile.road_fast;
        if(mapInstance.getPreferencesManagerMap().getLastCalculatedProfile()==1)
            profile=RouteCalculator.CalcProfile.road_fun;
        else if(mapInstance.getPreferencesManagerMap().getLastCalculatedProfile()==2)
            profile=RouteCalculator.CalcProfile.off_road;

        List<GeoPoint> points=new ArrayList<>();
        points.add(new GeoPoint(mapInstance.location.getLatitude(),mapInstance.location.getLongitude()));
        points.add(new GeoPoint(mapInstance.getPreferencesManagerMap().getLastKnownCalculatedLat(), mapInstance.getPreferencesManagerMap().getLastKnownCalculatedLng()));
        mapInstance.getRouteCalculator().getPendingCalculations().add(new PendingCalculation(profile, mapInstance.getPreferencesManagerMap().getAvoidTolls(), mapInstance.getPreferencesManagerMap().getAvoidMotorways(), mapInstance.getPreferencesManagerMap().getOffRoadDifficulty(), points,false));
    }
}
