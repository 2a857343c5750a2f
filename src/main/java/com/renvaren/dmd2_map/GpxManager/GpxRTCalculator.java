/*
 * Runs a repeating background loop on a single-thread scheduled executor that first drains work
 * queued on the GPX manager (file reloads, deletions, POI removals and additions, new files,
 * listener changes, route recalculations) and then matches the current location against the loaded
 * tracks and routes. Matching keeps state between cycles (last file, track, point index, backwards
 * count, whether the user was near the track) so it can stay on one track, spot travel in the
 * wrong direction and decide which warnings to give. Results reach registered
 * GpxRTCalculatorInterface listeners through posts to the main looper, and a matched track flows
 * on through calculateStep2, calculateStep3 and calculateStep4 for progress, next waypoint and
 * next POIs. The followed file path, track index and point index are kept in map preferences so
 * they can be restored on a later run. startCalculations begins the loop, stopCalculation ends it,
 * and setInterruptOperation cuts the current cycle short.
 */
package com.renvaren.dmd2_map.GpxManager;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxFile;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxRoute;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrack;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxTrackPOI;
import com.renvaren.dmd2_map.GpxManager.DataTypes.GpxWaypoint;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.GPXBox.SettingsViews.POIsTypes;
import com.renvaren.dmd2_utils.Conversions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.oscim.core.GeoPoint;

public class GpxRTCalculator {
    /**
     * File matched in an earlier cycle. When null, the loop first tries to restore it from the
     * saved path, then lets matching pick one.
     */
    private GpxFile lastActiveGpx=null;
    private GpxTrack lastActiveTrack=null;
    private GeoPoint lastActivePoint=null;
    /**
     * Index into lastActiveTrack's points chosen in the previous cycle. It starts at -1 and is
     * reset to 0 when following is lost. A value of 0 also turns off the jump check in the track
     * branch, which needs it to be non-zero.
     */
    private int previousPointIndex=-1;
    /**
     * True only while a route candidate lies within 300 m of the location. Every other outcome of
     * a cycle sets it back to false.
     */
    private boolean isRouteActive =false;

    /**
     * Nearest POI ahead for each of up to three enabled auto-load categories, filled by
     * calculateStep4 in slot order, or null when that category has nothing ahead.
     */
    private GpxTrackPOI poi1;
    private GpxTrackPOI poi2;
    private GpxTrackPOI poi3;

    /**
     * Set from other threads by setInterruptOperation and read on the worker thread. It makes the
     * cycle skip route reloads, leave POI loading early, skip steps 3 and 4, and reschedule
     * without location matching.
     */
    private boolean interruptOperation = false;

    /**
     * True while queued POI loads for a file are running, so that an interrupt request can show
     * the POI search message.
     */
    private boolean busyLoadingPoi = false;

    /**
     * Position of the last "in X distance" voice announcement. The other field holds the position
     * of the last announcement made close to the turn. Both are compared by reference and by a 30
     * m distance so the same turn is not spoken twice.
     */
    private GeoPoint lastInstructionPoint=null;
    private GeoPoint lastInstructionNow =null;

    /**
     * Time in ms of the last announcement made close to a turn. An "in X distance" announcement is
     * held back for 3000 ms after it.
     */
    private long lastNowInstruction =0;

    private GpxWaypoint nextCalculatedWaypoint;

    /**
     * Number of consecutive cycles judged to be going backwards while within 200 m of the track
     * and past index 5. Voice warnings fire at 2, 4 and 6, and the visual warning shows from 2 on.
     */
    int reverseCounts=0;

    /**
     * True after a cycle ended within 100 m of the track. The away-from-track voice warning plays
     * only when this changes from true, so it is not repeated every cycle.
     */
    private boolean wasOnTrack=false;

    private ScheduledExecutorService scheduler;
    /**
     * The same runnable is scheduled again at the end of every cycle, so the loop keeps going
     * until the executor is shut down.
     */
    private Runnable taskCalculations;
    private final MapInstance mapInstance;
    /**
     * Every listener callback and every delayed restart goes through this handler.
     * removeCallbacksAndMessages(null) in start and stop therefore also drops listener updates
     * that were posted but not yet delivered.
     */
    private final Handler mainLooperHandler;

    /**
     * Active listeners. They change only when queued wrappers are applied inside the loop, and the
     * notifier methods iterate over them on the worker thread.
     */
    private List<GpxRTCalculatorInterface> progressInterfaces;
    /**
     * Queue of pending add and remove requests, filled under the object lock by the public methods
     * and applied in order during the next cycle.
     */
    private List<GpxRTInterfaceWrap> listenersWrapper;

    public GpxRTCalculator(MapInstance mapInstance){
        this.mapInstance=mapInstance;
        mainLooperHandler = new Handler(Looper.getMainLooper());
    }

    public GpxFile getLastActiveGpx() {
        return lastActiveGpx;
    }

    public GpxTrack getLastActiveTrack() {
        return lastActiveTrack;
    }

    public GeoPoint getLastActivePoint() {
        return lastActivePoint;
    }

    /**
     * Path of the last followed file. The empty default means nothing is restored when the loop
     * finds no active file.
     */
    private String lastGPXPath(){
        return mapInstance.getPreferencesManagerMap().getMapPreferences().getString("GPX-RT-Last-Path","");
    }

    private void setLastGPXPath(String path){
        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("GPX-RT-Last-Path",path).apply();
    }

    /**
     * Position of the last followed track in its file's track list. Defaults to 0.
     */
    private int lastTrackID(){
        return mapInstance.getPreferencesManagerMap().getMapPreferences().getInt("GPX-RT-Last-Track",0);
    }

    private void setLastTrackID(int trackID){
        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putInt("GPX-RT-Last-Track",trackID).apply();
    }

    /**
     * Last saved point index within that track. Defaults to 0.
     */
    private int lastPointIndex(){
        return mapInstance.getPreferencesManagerMap().getMapPreferences().getInt("GPX-RT-Last-Point",0);
    }

    private void setLastPointID(int pointID){
        mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putInt("GPX-RT-Last-Point",pointID).apply();
    }

    /**
     * The add is not applied at once: it is queued with remove=false and takes effect in the next
     * cycle. Adding the same listener twice puts it in the list twice, so it gets every callback
     * twice.
     */
    public synchronized void addProgressInterface(GpxRTCalculatorInterface listener){
        //New interface wrapper, let's wait until the GPX instance is free.
        if (listenersWrapper==null){
            listenersWrapper = new ArrayList<>();
        }
        GpxRTInterfaceWrap interfaceWrap = new GpxRTInterfaceWrap(listener,false);
        listenersWrapper.add(interfaceWrap);
    }

    /**
     * Queued with remove=true. When applied, it removes one occurrence of the listener, or does
     * nothing if the listener is absent. An add followed by a remove before the next cycle cancels
     * out.
     */
    public synchronized void removeProgressInterface(GpxRTCalculatorInterface listener){
        //Remove the interface wrapper, let's wait until the GPX instance is free.
        if (listenersWrapper==null){
            listenersWrapper = new ArrayList<>();
        }
        GpxRTInterfaceWrap interfaceWrap = new GpxRTInterfaceWrap(listener,true);
        listenersWrapper.add(interfaceWrap);
    }

    public boolean getIsRouteActive(){
        return isRouteActive;
    }

    /**
     * Creates a new executor when there is none or the current one is shut down or terminated. The
     * reschedule calls run only while the executor is not shut down, so there it returns the
     * existing one.
     */
    private ScheduledExecutorService getExecutor(){
        if (scheduler==null || scheduler.isTerminated() || scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor();
        return scheduler;
    }

    /**
     * Starts the loop only once no executor is left running. Example: two calls in a row. The
     * first creates an executor and runs a cycle. The second finds it not yet terminated, shuts it
     * down and retries after 2000 ms. The running cycle then does not reschedule itself because
     * the executor is shut down. The retry finds it terminated and starts a fresh loop.
     */
    public void startCalculations() {
        mainLooperHandler.removeCallbacksAndMessages(null);
        if (scheduler==null || scheduler.isTerminated()) {
            taskCalculations = () -> {
                // Runs the cycle at the lowest thread priority so the heavy matching gives way to
                // other threads.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    startCalculationsDo();
                }
                catch (Throwable ex){
                    StringBuilder messageToReport=new StringBuilder(ex.getMessage()+"\n");
                    StackTraceElement[] stackTraceElements=ex.getStackTrace();
                    for (StackTraceElement element:stackTraceElements){
                        messageToReport.append(element.toString()).append("\n");
                    }
                    mapInstance.getSessionLogger().reportUnexpectedEvent("GPX Progress Thread -> Background Thread Exception: "+messageToReport);
                    // The executor is dropped and set to null so the retry one second later takes
                    // the branch that builds a new executor and runnable.
                    scheduler.shutdown();
                    scheduler=null;
                    if (!MapInstance.DESTROYED) {
                        mainLooperHandler.postDelayed(this::startCalculations, 1000);
                    }
                }
            };
            getExecutor().execute(taskCalculations);
        } else {
            //Previous loop is still running. Shut it down and retry later to give it time to stop.
            if (scheduler!=null && !scheduler.isShutdown()) {
                scheduler.shutdown();
            }
            mainLooperHandler.postDelayed(this::startCalculations, 2000);
        }
    }

    /**
     * Does not null the executor, so a later startCalculations goes through the 2000 ms retry path
     * until the old executor has terminated.
     */
    public void stopCalculation() {
        mainLooperHandler.removeCallbacksAndMessages(null);
        if (scheduler!=null && !scheduler.isShutdown()) {
            scheduler.shutdown();
        }
    }

    /**
     * The flag is cleared at the start of the POI phase in the next cycle. An interrupt raised
     * before that point only skips the route reloads, while one raised after it stops POI loading
     * and the rest of the cycle.
     */
    public void setInterruptOperation(){
        if (busyLoadingPoi){
            mainLooperHandler.post(() -> mapInstance.getUiManager().showPOISearchMessage());
        }
        interruptOperation=true;
    }

    /**
     * One cycle. Each queue phase copies its pending list, works on the copy, and then removes
     * only the copied items. Entries added by other threads in the meantime stay queued for the
     * next cycle.
     */
    public void startCalculationsDo() {
        if (MapInstance.DESTROYED){
            return;
        }
        if (!mapInstance.getGpxManager().getReloadGPX().isEmpty()){
            List<GpxFile> reloadingGPX = new ArrayList<>(mapInstance.getGpxManager().getReloadGPX());
            for (GpxFile gpxFile:reloadingGPX){
                if (MapInstance.DESTROYED){
                    continue;
                }
                // The reloaded object is about to leave the parsed list, so follow state keyed on
                // its identity is cleared and the track UI is hidden rather than left pointing at
                // a stale file.
                if (lastActiveGpx!=null && gpxFile==lastActiveGpx){
                    lastActiveGpx=null;
                    lastActiveTrack=null;
                    previousPointIndex =0;
                    wasOnTrack=false;
                    setOnTrack(false);
                    showInstruction(false,null);
                    setShowLineToTrack(false,null);
                    reverseCounts=0;
                    lastActivePoint=null;
                }
                gpxFile.removeFromMap();

                // Removes only the first File whose absolute path matches. The break also ends the
                // for-each right after the removal, so iteration does not go on over the changed
                // list.
                List<File> gpxFileAux = mapInstance.getGpxManager().getGpxFiles();
                for (File fileAux : gpxFileAux) {
                    if (MapInstance.DESTROYED){
                        continue;
                    }
                    if (fileAux.getAbsolutePath().equals(gpxFile.getFilePath())) {
                        mapInstance.getGpxManager().getGpxFiles().remove(fileAux);
                        break;
                    }
                }

                // Collects every parsed entry with the same path, so duplicate entries for one
                // path are all removed together.
                List<GpxFile> toRemoveGPXFiles = new ArrayList<>();
                for (int i = 0; i< mapInstance.getGpxManager().getParsedGPXs().size(); i++){
                    if (mapInstance.getGpxManager().getParsedGPXs().get(i).getFilePath().equals(gpxFile.getFilePath())){
                        toRemoveGPXFiles.add(mapInstance.getGpxManager().getParsedGPXs().get(i));
                    }
                }
                mapInstance.getGpxManager().getParsedGPXs().removeAll(toRemoveGPXFiles);

                String path = gpxFile.getFilePath();
                GpxFile.gpxType type = gpxFile.getType();
                // Queued again for loading with zoom-to-bounds false. It is loaded later in this
                // same cycle if the waypoint view has already been measured.
                mapInstance.getGpxManager().getPendingLoadGpx().add(new PendingGPXFiles(new File(path),type,false));
            }
            mapInstance.getGpxManager().getReloadGPX().removeAll(reloadingGPX);
            mapInstance.getGpxManager().finishedReloading();
        }

        if (!mapInstance.getGpxManager().getPendingDeleteGpx().isEmpty()){
            List<GpxFile> deletingGPX = new ArrayList<>(mapInstance.getGpxManager().getPendingDeleteGpx());
            for (GpxFile gpxFile : deletingGPX) {
                if (MapInstance.DESTROYED){
                    continue;
                }
                // Same reset as for a reload, because the deleted object can no longer be matched.
                if (lastActiveGpx!=null && gpxFile==lastActiveGpx){
                    lastActiveGpx=null;
                    lastActiveTrack=null;
                    previousPointIndex =0;
                    wasOnTrack=false;
                    setOnTrack(false);
                    showInstruction(false,null);
                    setShowLineToTrack(false,null);
                    reverseCounts=0;
                    lastActivePoint=null;
                }
                mapInstance.getGpxManager().deleteGpxRTC(gpxFile);
            }
            mapInstance.getGpxManager().getPendingDeleteGpx().removeAll(deletingGPX);
        }

        // Runs the queued POI removals for each parsed file before any new POIs are added further
        // down.
        if (mapInstance.getGpxManager()!=null && mapInstance.getGpxManager().getParsedGPXs()!=null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty()){
            for (GpxFile gpxFiles:mapInstance.getGpxManager().getParsedGPXs()){
                if (MapInstance.DESTROYED){
                    continue;
                }
                List<GpxTrack> gpxTracks = new ArrayList<>(gpxFiles.getPendingRemovePoiTrack());
                if (!gpxTracks.isEmpty()) {
                    for (GpxTrack gpxTrack : gpxTracks) {
                        if (MapInstance.DESTROYED){
                            continue;
                        }
                        gpxFiles.removePOI(gpxTrack);
                    }
                    gpxFiles.getPendingRemovePoiTrack().removeAll(gpxTracks);
                }
            }
        }

        //New GPX to load, let's wait until the WaypointView is visible before processing the files
        if (!mapInstance.getGpxManager().getPendingLoadGpx().isEmpty() && mapInstance.getWaypointView()!=null && mapInstance.getWaypointView().getMeasuredWidth()>0){
            // Loads each queued file. The reload flag is then cleared and the reloading indicator
            // in the GPX box is hidden when that box exists.
            List<PendingGPXFiles> gpxToAdd = new ArrayList<>(mapInstance.getGpxManager().getPendingLoadGpx());
            for (PendingGPXFiles pendingGPXFile:gpxToAdd){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mapInstance.getGpxManager().loadGpxRTC(pendingGPXFile.getFile(),pendingGPXFile.getType(),pendingGPXFile.getZoomToBounding());
            }
            mapInstance.getGpxManager().getPendingLoadGpx().removeAll(gpxToAdd);
            mapInstance.getGpxManager().pendingReload=false;
            if (mapInstance.getUiManager().getGpxBox()!=null && mapInstance.getUiManager().getGpxBox().getGpxBoxRoot()!=null) {
                mapInstance.getUiManager().getGpxBox().getGpxBoxRoot().hideReloading();
            }
        }

        //New GPX progress interface, let's wait until the GPX instance is free.
        synchronized (this) {
        if (listenersWrapper!=null && !listenersWrapper.isEmpty()){
            if (progressInterfaces==null){
                progressInterfaces = new ArrayList<>();
            }
            List<GpxRTInterfaceWrap> listenersCopy = new ArrayList<>(listenersWrapper);
            for (GpxRTInterfaceWrap wrapperInterface:listenersCopy){
                if (MapInstance.DESTROYED){
                    continue;
                }
                if (wrapperInterface.getRemove()){
                    progressInterfaces.remove(wrapperInterface.getListener());
                } else {
                    progressInterfaces.add(wrapperInterface.getListener());
                }
            }
            listenersWrapper.removeAll(listenersCopy);
        }
        }

        // Recomputes and redraws each route waiting for a reload. When an interrupt is pending the
        // list is not cleared, so those routes are handled in a later cycle.
        if (!interruptOperation && mapInstance.getGpxManager()!=null && !mapInstance.getGpxManager().getReloadRoutes().isEmpty()){
            for (GpxRoute route:mapInstance.getGpxManager().getReloadRoutes()){
                route.calculateRoute(route.getRoutePoints());
                route.generateMapRoutes();
            }
            mapInstance.getGpxManager().getReloadRoutes().clear();
        }
        // From here on, only an interrupt raised after this line counts for the rest of the cycle.
        interruptOperation = false;

        //Add POI to track
        if (mapInstance.getGpxManager()!=null && mapInstance.getGpxManager().getParsedGPXs()!=null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty() && mapInstance.getWaypointView()!=null && mapInstance.getWaypointView().getMeasuredWidth()>0) {
            for (GpxFile gpxFiles : mapInstance.getGpxManager().getParsedGPXs()) {
                if (interruptOperation){
                    break;
                }
                if (MapInstance.DESTROYED){
                    continue;
                }
                if (gpxFiles.getPendingAddPoiTrack().isEmpty()){
                    continue;
                }
                // Handles the queue head one track at a time and removes it only after loading. If
                // the loop is interrupted, the unloaded tracks stay queued for a later cycle.
                while (!gpxFiles.getPendingAddPoiTrack().isEmpty()){
                    busyLoadingPoi = true;
                    if (interruptOperation){
                        break;
                    }
                    if (MapInstance.DESTROYED){
                        break;
                    }
                    gpxFiles.loadPOI(gpxFiles.getPendingAddPoiTrack().get(0));
                    gpxFiles.getPendingAddPoiTrack().remove(0);
                }
                // Posted for every file that had queued tracks, including one whose loading was
                // interrupted.
                mainLooperHandler.post(() -> mapInstance.getUiManager().hidePOISearchMessage());
                busyLoadingPoi = false;
            }
        }

        // On interrupt the cycle ends before location matching, and the next cycle is scheduled
        // 1500 ms later unless the executor is shut down.
        if (interruptOperation) {
            if (scheduler!=null && !scheduler.isShutdown()) {
                getExecutor().schedule(taskCalculations,1500, TimeUnit.MILLISECONDS);
            }
            return;
        }

        // Restores the followed file from preferences. If several parsed files share the saved
        // path, the last one wins.
        if (lastActiveGpx==null && mapInstance.getGpxManager()!=null && mapInstance.getGpxManager().getParsedGPXs()!=null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty() && !lastGPXPath().isEmpty()){
            for (GpxFile gpxFiles : mapInstance.getGpxManager().getParsedGPXs()) {
                if (gpxFiles.getFilePath().equals(lastGPXPath())) {
                    lastActiveGpx = gpxFiles;
                }
            }
            if (lastActiveGpx!=null && lastActiveGpx.getTracks()!=null && !lastActiveGpx.getTracks().isEmpty()){
                List<GpxTrack> gpxTracks = new ArrayList<>(lastActiveGpx.getTracks());
                // The saved track index is used only if it is in range. Example: saved index 2
                // with two tracks gives 1 >= 2, false, so no track is set and the point is not
                // restored either.
                if (gpxTracks.size()-1 >= lastTrackID()) {
                    lastActiveTrack = gpxTracks.get(lastTrackID());
                }
            }
            if (lastActiveTrack!=null && lastActiveTrack.getTrackPoints()!=null && !lastActiveTrack.getTrackPoints().isEmpty() && lastActiveTrack.getTrackPoints().size() - 1 >= lastPointIndex()) {
                lastActivePoint = lastActiveTrack.getTrackPoints().get(lastPointIndex());
                previousPointIndex = lastPointIndex();
            }
        }

        // Matching runs only with a known location, while the route calculator is not navigating,
        // with parsed files present and with track display enabled. Otherwise everything is hidden
        // in the final else.
        if (mapInstance.location!=null && (mapInstance.getRouteCalculator() == null || !mapInstance.getRouteCalculator().getNavState()) && mapInstance.getGpxManager()!=null && mapInstance.getGpxManager().getParsedGPXs()!=null && !mapInstance.getGpxManager().getParsedGPXs().isEmpty()  && mapInstance.getPreferencesManagerMap().getShowTrack()){

            // This shared static value is written on every cycle, so it is 2500 m whenever the
            // matching below reads it.
            GpxCalculations.MAX_DISTANCE_FROM_TRACK_LARGE=2500;

            List<GpxFile> gpxFileList = GpxCalculations.getInBoundsActiveGpxFiles(mapInstance.getGpxManager().getParsedGPXs(),mapInstance.location);
            if (gpxFileList.isEmpty()){
                setOnTrack(false);
                showInstruction(false,null);
                setShowLineToTrack(false,null);
                wasOnTrack=false;
                isRouteActive =false;
            } else {
                // When the followed track's file returns false from getState, following is dropped
                // so the track is matched afresh.
                if (lastActiveTrack!=null && lastActiveTrack.getGpxFile()!=null && !lastActiveTrack.getGpxFile().getState()){
                    lastActiveGpx=null;
                    lastActiveTrack=null;
                    previousPointIndex =0;
                    wasOnTrack=false;
                }
                List<CalculationFileTrackPoint> calculationFileTrackPoints = GpxCalculations.getBest20Points(gpxFileList,mapInstance.location);
                if (calculationFileTrackPoints != null && !calculationFileTrackPoints.isEmpty()) {
                    // The first candidate is the default choice. If it is not a route, the loop
                    // below looks for a route candidate, but iteration reaches 10 on the tenth
                    // element and breaks before checking it. Only elements 0 to 8 are examined,
                    // with element 0 checked a second time.
                    CalculationFileTrackPoint trackPointToUse = calculationFileTrackPoints.get(0);
                    int iteration=0;
                    if (trackPointToUse.getClosestGpxRoute()==null) {
                        for (CalculationFileTrackPoint fileTrackPoint : calculationFileTrackPoints) {
                            iteration++;
                            if (iteration==10){
                                break;
                            }
                            if (fileTrackPoint.getClosestGpxRoute() != null) {
                                trackPointToUse = fileTrackPoint;
                                break;
                            }
                        }
                    }
                    // Following a route, so all track-follow state is reset. Below 300 m the route
                    // is active, and the connecting line shows from 80 m. All candidates are
                    // passed on for route progress.
                    if (trackPointToUse.getClosestGpxRoute() != null) {
                        setOnTrack(false);
                        showInstruction(false,null);
                        wasOnTrack=false;
                        previousPointIndex =0;
                        reverseCounts=0;
                        lastActivePoint=null;
                        lastActiveTrack=null;
                        if (trackPointToUse.getDistanceToYourLocation() < 300) {
                            isRouteActive =true;
                            setShowLineToTrack(trackPointToUse.getDistanceToYourLocation()>80,trackPointToUse);
                            //Tell the route handler to match the points to the current route
                            mapInstance.getRouteCalculator().getRouteProgress().setProgressOnRoute(calculationFileTrackPoints);
                        } else {
                            // Beyond 300 m of a route, only a connecting line is shown, and only
                            // while the route is closer than the 2500 m limit.
                            setShowLineToTrack(trackPointToUse.getDistanceToYourLocation() < GpxCalculations.MAX_DISTANCE_FROM_TRACK_LARGE, trackPointToUse);
                            isRouteActive =false;
                        }
                    } else {
                        isRouteActive =false;
                        // Track branch. Following continues only with a previous file, track and
                        // point and more than one candidate. Otherwise track state is reset, but
                        // lastActiveGpx is kept.
                        if (trackPointToUse.getDistanceToYourLocation() < 500) {//Less than 500 meters from track, try to follow it
                            if (lastActiveGpx != null && lastActiveTrack != null && lastActivePoint != null && calculationFileTrackPoints.size() != 1) {
                                int cachedLastTrackPoint = trackPointToUse.getClosestPointIndex();

                                // Jump correction on the same track. Example: previous index 120
                                // and best candidate at index 300, as on a path that passes the
                                // same place twice. A candidate at index 125, under 15 indices
                                // from 120 and within 35 m of the best point, replaces it. The
                                // nearest such candidate wins.
                                int indexDifference = Math.abs(cachedLastTrackPoint - previousPointIndex);
                                if (lastActiveGpx != null && trackPointToUse.getClosestGpxFile() == lastActiveGpx && lastActiveTrack != null && trackPointToUse.getClosestGpxTrack() == lastActiveTrack && previousPointIndex != 0 && indexDifference > 15 && calculationFileTrackPoints.size() > 1) {//Only when the current point is 15+ points from the previous one
                                    CalculationFileTrackPoint bestTrackPoint = null;
                                    double bestDistance = 99999;
                                    for (CalculationFileTrackPoint fileTrackPoint : calculationFileTrackPoints) {//Let's take a look at all the points, we might find a better one if it's close enough for our previous one
                                        if (fileTrackPoint.getClosestGpxFile() == lastActiveGpx && fileTrackPoint.getClosestGpxTrack() == lastActiveTrack && Math.abs(fileTrackPoint.getClosestPointIndex() - previousPointIndex) < 15) {
                                            //Same Gpx File & Same Gpx Track
                                            double distanceBetweenPoints = GpxUtils.Distance(fileTrackPoint.getClosestGeoPoint().getLatitude(), fileTrackPoint.getClosestGeoPoint().getLongitude(), 0, trackPointToUse.getClosestGeoPoint().getLatitude(), trackPointToUse.getClosestGeoPoint().getLongitude(), 0);
                                            if (distanceBetweenPoints < 35 && (bestTrackPoint == null || distanceBetweenPoints < bestDistance)) {
                                                bestDistance = distanceBetweenPoints;
                                                bestTrackPoint = fileTrackPoint;
                                            }
                                        }
                                    }
                                    if (bestTrackPoint != null) {
                                        trackPointToUse = bestTrackPoint;
                                    }
                                }
                            } else {
                                lastActiveTrack = null;
                                previousPointIndex = 0;
                                reverseCounts = 0;
                                lastActivePoint = null;
                                wasOnTrack = false;
                            }
                            //We have more points from the same track, and its close? use that track :)
                            if (lastActiveGpx!=null && lastActiveTrack!=null && lastActiveTrack != trackPointToUse.getClosestGpxTrack() && calculationFileTrackPoints.size()>1 && lastActiveTrack.getTrackPoints().size() - previousPointIndex > 15) {
                                CalculationFileTrackPoint bestTrackPoint=null;
                                double bestDistance=99999;
                                for (CalculationFileTrackPoint fileTrackPoint : calculationFileTrackPoints) {//Let's take a look at all the points, we might find a better one if it's close enough for our previous one
                                    if (fileTrackPoint.getClosestGpxFile() == lastActiveGpx && fileTrackPoint.getClosestGpxTrack() == lastActiveTrack) {
                                        //Same Gpx File & Same Gpx Track
                                        double distanceBetweenPoints = GpxUtils.Distance(fileTrackPoint.getClosestGeoPoint().getLatitude(), fileTrackPoint.getClosestGeoPoint().getLongitude(), 0, trackPointToUse.getClosestGeoPoint().getLatitude(), trackPointToUse.getClosestGeoPoint().getLongitude(), 0);
                                        if (distanceBetweenPoints<40 && (bestTrackPoint==null || distanceBetweenPoints<bestDistance)){
                                            bestDistance = distanceBetweenPoints;
                                            bestTrackPoint=fileTrackPoint;
                                        }
                                    }
                                }
                                if (bestTrackPoint!=null){
                                    trackPointToUse = bestTrackPoint;
                                }
                            }

                            // Counts points, not meters. Example: a 200-point track at index 192
                            // gives 200 - 1 - 192 = 7, which is below 10. The other value is
                            // meters to the track's first point, and under 40 m also triggers the
                            // reset. The candidate is then rebuilt on the first GeoPoint, so a
                            // loop track starts again on the next lap.
                            int distanceToEndOfTrack = trackPointToUse.getClosestGpxTrack().getTrackPoints().size() - 1 - trackPointToUse.getClosestPointIndex();
                            double distanceFirstPointToTrackEnd = GpxUtils.Distance(trackPointToUse.getClosestGeoPoint().getLatitude(),trackPointToUse.getClosestGeoPoint().getLongitude(),0,trackPointToUse.getClosestGpxTrack().getTrackPoints().get(0).getLatitude(),trackPointToUse.getClosestGpxTrack().getTrackPoints().get(0).getLongitude(),0);
                            if (distanceToEndOfTrack < 10 || distanceFirstPointToTrackEnd<40) {//Close to the end or the start? Let's bring us back to the first point
                                reverseCounts = 0;
                                double distanceFromMeToTrack = GpxUtils.Distance(trackPointToUse.getClosestGeoPoint().getLatitude(), trackPointToUse.getClosestGeoPoint().getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                trackPointToUse = new CalculationFileTrackPoint(trackPointToUse.getClosestGpxFile(), trackPointToUse.getClosestGpxTrack(), null, trackPointToUse.getClosestGpxTrack().getFirstGeoPoint(), distanceFromMeToTrack, 0, false);
                            }
                            // Going backwards means a lower index than in the last cycle on the
                            // same file and track. For example, a previous index of 50 and a
                            // current index of 48 counts as backwards.
                            if (lastActiveGpx != null && trackPointToUse.getClosestGpxFile() == lastActiveGpx && lastActiveTrack != null && trackPointToUse.getClosestGpxTrack() == lastActiveTrack) {
                                trackPointToUse.setGoingBackwards(trackPointToUse.getClosestPointIndex() < previousPointIndex);
                            }
                            // Before reporting the wrong direction, looks for another candidate on
                            // the same track more than 3 indices past the previous one and within
                            // 40 m. Example: previous 50, chosen 48, another candidate at 57 that
                            // is 25 m away, so 57 is used.
                            if (trackPointToUse.getIsGoingBackWards() && lastActiveGpx!=null && lastActiveTrack!=null && lastActiveTrack==trackPointToUse.getClosestGpxTrack() && calculationFileTrackPoints.size()>1){
                                CalculationFileTrackPoint bestTrackPoint=null;
                                double bestDistance=99999;
                                for (CalculationFileTrackPoint fileTrackPoint : calculationFileTrackPoints) {//Let's take a look at all the points, we might find a better one if it's close enough for our previous one
                                    if (fileTrackPoint==trackPointToUse){
                                        continue;
                                    }
                                    if (fileTrackPoint.getClosestGpxFile() == trackPointToUse.getClosestGpxFile() && fileTrackPoint.getClosestGpxTrack() == trackPointToUse.getClosestGpxTrack() && fileTrackPoint.getClosestPointIndex() > previousPointIndex+3) {
                                        //Same Gpx File & Same Gpx Track and more than 3 points ahead of the previous point
                                        double distanceBetweenPoints = GpxUtils.Distance(fileTrackPoint.getClosestGeoPoint().getLatitude(), fileTrackPoint.getClosestGeoPoint().getLongitude(), 0, trackPointToUse.getClosestGeoPoint().getLatitude(), trackPointToUse.getClosestGeoPoint().getLongitude(), 0);
                                        if (distanceBetweenPoints<=40 && (bestTrackPoint==null || distanceBetweenPoints<bestDistance)){
                                            bestDistance = distanceBetweenPoints;
                                            bestTrackPoint=fileTrackPoint;
                                        }
                                    }
                                }
                                if (bestTrackPoint!=null){
                                    // A nearby point further ahead on the same track exists,
                                    // use it instead of reporting a wrong direction.
                                    trackPointToUse=bestTrackPoint;
                                }
                            }

                            lastActivePoint = trackPointToUse.getClosestGeoPoint();
                            // previousPointIndex still holds the index from the prior cycle here,
                            // because it is only updated near the end of this branch.
                            setLastPointID(previousPointIndex);

                            // Within 100 m the user counts as on the track, and turn instructions
                            // are worked out when enabled.
                            if (trackPointToUse.getDistanceToYourLocation() < 100) {
                                if (mapInstance.getPreferencesManagerMap().getGPXInstructions()) {
                                    List<GeoPoint> pointsFromClosestPoint = new ArrayList<>();
                                    // Looks at most 500 points ahead. Example: index 1800 on a
                                    // 2000-point track gives endIndex 2300, which is capped to
                                    // 2000, so 200 points are passed in.
                                    int endIndex = trackPointToUse.getClosestPointIndex() + 500;
                                    if (trackPointToUse.getClosestGpxTrack().getTrackPoints().size() < endIndex) {
                                        endIndex = trackPointToUse.getClosestGpxTrack().getTrackPoints().size();
                                    }
                                    for (int i = trackPointToUse.getClosestPointIndex(); i < endIndex; i++) {
                                        pointsFromClosestPoint.add(trackPointToUse.getClosestGpxTrack().getTrackPoints().get(i));
                                    }
                                    GPXInstruction instruction = GpxCalculations.findNextTurnIndex(mapInstance.getContext(), pointsFromClosestPoint);
                                    if (instruction != null) {
                                        showInstruction(true, instruction);
                                        if (mapInstance.getPreferencesManagerMap().getGPXInstructionsVoice()) {
                                            // The "in X distance" announcement needs a turn
                                            // position different from both previous announcements,
                                            // more than 3 s since the last close announcement, and
                                            // a turn more than 200 m away. It is also skipped if
                                            // the turn lies within 30 m of the last announced one.
                                            // The default of 35 lets the first check pass.
                                            if ((lastInstructionPoint == null || lastInstructionPoint != instruction.getPosition()) && (lastInstructionNow == null || lastInstructionNow != instruction.getPosition()) && System.currentTimeMillis() - lastNowInstruction > 3000 && instruction.getDistance() > 200) {
                                                double distanceToLastTurn = 35;
                                                if (lastInstructionPoint != null) {
                                                    distanceToLastTurn = GpxUtils.Distance(lastInstructionPoint.getLatitude(), lastInstructionPoint.getLongitude(), 0, instruction.getPosition().getLatitude(), instruction.getPosition().getLongitude(), 0);
                                                }
                                                if (lastInstructionPoint == null || distanceToLastTurn > 30) {
                                                    String distanceText = Conversions.distanceFromMetersToStringRounded(instruction.getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                                                    // Replaces the first unit abbreviation that matches
                                                    // with its localized word, so text-to-speech reads a
                                                    // full word. Only one of the five checks is applied.
                                                    if (distanceText.contains(" m")) {
                                                        distanceText = distanceText.replace(" m", " " + mapInstance.getContext().getString(R.string.meters));
                                                    } else if (distanceText.contains(" Km")) {
                                                        distanceText = distanceText.replace(" Km", " " + mapInstance.getContext().getString(R.string.kilometers));
                                                    } else if (distanceText.contains(" Mi")) {
                                                        distanceText = distanceText.replace(" Mi", " " + mapInstance.getContext().getString(R.string.miles));
                                                    } else if (distanceText.contains(" yd")) {
                                                        distanceText = distanceText.replace(" yd", " " + mapInstance.getContext().getString(R.string.yards));
                                                    } else if (distanceText.contains(" ft")) {
                                                        distanceText = distanceText.replace(" ft", " " + mapInstance.getContext().getString(R.string.feet));
                                                    }
                                                    // A straight-ahead instruction is spoken as
                                                    // instruction + "for" + distance, and any other as
                                                    // "in" + distance + instruction. QUEUE_FLUSH cuts
                                                    // off any speech in progress.
                                                    if (instruction.getInstruction().equals(mapInstance.getContext().getString(R.string.map_gpx_real_time_straight))) {
                                                        mapInstance.getRouteCalculator().getRouteProgress().getTextToSpeech().speak(instruction.getInstruction() + " " + mapInstance.getContext().getString(R.string.map_gpx_real_time_for) + " " + distanceText, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                                    } else {
                                                        mapInstance.getRouteCalculator().getRouteProgress().getTextToSpeech().speak(mapInstance.getContext().getString(R.string.map_gpx_real_time_in) + " " + distanceText + " " + instruction.getInstruction(), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                                    }
                                                    lastInstructionPoint = instruction.getPosition();
                                                }
                                            } else if (instruction.getDistance() < 160 && (lastInstructionNow == null || lastInstructionNow != instruction.getPosition())) {
                                                double distanceToLastTurn = 35;
                                                if (lastInstructionNow != null) {
                                                    distanceToLastTurn = GpxUtils.Distance(lastInstructionNow.getLatitude(), lastInstructionNow.getLongitude(), 0, instruction.getPosition().getLatitude(), instruction.getPosition().getLongitude(), 0);
                                                }
                                                if (lastInstructionNow == null || distanceToLastTurn > 30) {
                                                    lastNowInstruction = System.currentTimeMillis();
                                                    mapInstance.getRouteCalculator().getRouteProgress().getTextToSpeech().speak(instruction.getInstruction(), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                                    lastInstructionNow = instruction.getPosition();
                                                }
                                            }
                                        }
                                    } else {
                                        showInstruction(false, null);
                                    }
                                }
                                if (trackPointToUse.getDistanceToYourLocation() > 50) {
                                    setShowLineToTrack(true,trackPointToUse);
                                } else {
                                    setShowLineToTrack(trackPointToUse.getDistanceToYourLocation() > 75,trackPointToUse);
                                }
                                setOnTrack(true);
                                wasOnTrack=true;
                                showAwayFromTrack(false);
                            } else if (trackPointToUse.getDistanceToYourLocation() < 200) {
                                setShowLineToTrack(true,trackPointToUse);
                                setOnTrack(true);
                                if (trackPointToUse.getClosestPointIndex()>6) {
                                    if (wasOnTrack && mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning() && mapInstance.getPreferencesManagerMap().getPlayVoiceWarning()) {
                                        mapInstance.getRouteCalculator().getRouteProgress().getTextToSpeech().speak(mapInstance.getContext().getString(R.string.gpx_warning_away_from_track), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                    }
                                    wasOnTrack=false;
                                    showAwayFromTrack(true);
                                }
                            } else {
                                // Between 200 m and 500 m the user is off the track and only the
                                // connecting line is drawn.
                                setShowLineToTrack(true,trackPointToUse);
                                setOnTrack(false);
                                showInstruction(false, null);
                                showAwayFromTrack(false);
                                wasOnTrack=false;
                            }
                            // Example of a run of backwards cycles: counts 0 and 1 do nothing, 2
                            // shows the warning and speaks, 3 keeps it shown, 4 and 6 speak again,
                            // and from 7 on it stays visual only. The count goes up after the
                            // checks. Any forward cycle resets it and hides the warning.
                            if (trackPointToUse.getDistanceToYourLocation() < 200) {
                                if (trackPointToUse.getClosestPointIndex() > 5) {
                                    if (trackPointToUse.getIsGoingBackWards()) {
                                        Log.v("RTCalculator", "Reverse Counts: " + reverseCounts);
                                        if (reverseCounts == 2 || reverseCounts == 4 || reverseCounts == 6) {
                                            if (mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning() && mapInstance.getPreferencesManagerMap().getPlayVoiceWarning()) {
                                                mapInstance.getRouteCalculator().getRouteProgress().getTextToSpeech().speak(mapInstance.getContext().getString(R.string.gpx_warning_wrong_direction), TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                                            }
                                        }
                                        if (reverseCounts>=2) {
                                            showWrongDirection(true);
                                        }
                                        reverseCounts++;
                                    } else {
                                        reverseCounts = 0;
                                        showWrongDirection(false);
                                    }
                                } else {
                                    // Within the first 5 points the count is reset, but the
                                    // warning display is left unchanged.
                                    reverseCounts = 0;
                                }
                            } else {
                                showWrongDirection(false);
                                reverseCounts=0;
                            }

                            // The file must be updated before the track, because the saved track
                            // ID is the track's position in lastActiveGpx's track list.
                            if (lastActiveGpx==null || trackPointToUse.getClosestGpxFile()!=lastActiveGpx){
                                lastActiveGpx = trackPointToUse.getClosestGpxFile();
                                setLastGPXPath(lastActiveGpx.getFilePath());
                            }
                            if (lastActiveTrack==null || trackPointToUse.getClosestGpxTrack()!=lastActiveTrack){
                                lastActiveTrack = trackPointToUse.getClosestGpxTrack();
                                setLastTrackID(new ArrayList<>(lastActiveGpx.getTracks()).indexOf(lastActiveTrack));
                            }

                            // Updated only after every comparison in this cycle that needed the
                            // previous index.
                            previousPointIndex = trackPointToUse.getClosestPointIndex();
                            calculateStep2(trackPointToUse.getClosestGpxFile(),trackPointToUse.getClosestGpxTrack(),trackPointToUse.getClosestPointIndex());
                        } else {
                            // Between 500 m and 2500 m only the line to the track is drawn. The
                            // followed file, track and index are kept so following can resume when
                            // the user gets closer.
                            if (trackPointToUse.getDistanceToYourLocation() < GpxCalculations.MAX_DISTANCE_FROM_TRACK_LARGE) {//Less than 2500m from track
                                showInstruction(false, null);
                                showAwayFromTrack(false);
                                setOnTrack(false);
                                lastActivePoint = trackPointToUse.getClosestGeoPoint();
                                setShowLineToTrack(true,trackPointToUse);
                                showWrongDirection(false);
                                wasOnTrack = false;
                            } else {
                                // Beyond 2500 m all track-follow state is reset and every
                                // indicator is hidden.
                                showInstruction(false, null);
                                lastActiveTrack = null;
                                previousPointIndex = 0;
                                reverseCounts = 0;
                                lastActivePoint = null;
                                wasOnTrack = false;
                                showAwayFromTrack(false);
                                setOnTrack(false);
                                setShowLineToTrack(false,null);
                                showWrongDirection(false);
                            }
                        }
                    }
                } else {
                    // No candidates were returned, so follow state is reset and the track UI is
                    // hidden.
                    isRouteActive =false;
                    showInstruction(false, null);
                    setOnTrack(false);
                    setShowLineToTrack(false,null);
                    lastActiveTrack = null;
                    previousPointIndex = 0;
                    reverseCounts = 0;
                    lastActivePoint = null;
                    wasOnTrack=false;
                }
            }
        } else {
            setOnTrack(false);
            showInstruction(false, null);
            setShowLineToTrack(false,null);
            wasOnTrack=false;
            isRouteActive =false;
        }
        // The delay is counted from the end of the cycle, so cycles are 1.5 s plus the cycle's own
        // run time apart.
        if (scheduler!=null && !scheduler.isShutdown()) {
            getExecutor().schedule(taskCalculations,1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Posts one runnable per listener to the main thread, and skips all of them once the map is
     * destroyed. The same pattern is used by all the notifier methods below.
     */
    private void setOnTrack(boolean onTrack){
        if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
            for (GpxRTCalculatorInterface listener:progressInterfaces){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mainLooperHandler.post(() -> {
                    if (listener != null) {
                        listener.setOnTrack(onTrack);
                    }
                });
            }
        }
    }

    /**
     * Public, so callers outside the loop can also change the line. pointToDraw is null when the
     * line is hidden.
     */
    public void setShowLineToTrack(boolean showLine,CalculationFileTrackPoint pointToDraw){
        if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
            for (GpxRTCalculatorInterface listener:progressInterfaces){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mainLooperHandler.post(() -> {
                    if (listener != null) {
                        listener.showLineToTrack(showLine,pointToDraw);
                    }
                });
            }
        }
    }

    /**
     * When the away-from-track preference is off, nothing is sent, including hide requests, so the
     * indicator keeps its last state.
     */
    private void showAwayFromTrack(boolean show){
        if (mapInstance.getPreferencesManagerMap().getShowAwayFromTrackWarning()){
            if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
                for (GpxRTCalculatorInterface listener:progressInterfaces){
                    if (MapInstance.DESTROYED){
                        continue;
                    }
                    mainLooperHandler.post(() -> {
                        if (listener != null) {
                            listener.showAwayFromTrack(show);
                        }
                    });
                }
            }
        }
    }

    /**
     * Same gate as the away warning, but using the wrong-direction preference.
     */
    private void showWrongDirection(boolean show){
        if (mapInstance.getPreferencesManagerMap().getShowWrongDirectionWarning()) {
            if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                for (GpxRTCalculatorInterface listener : progressInterfaces) {
                    if (MapInstance.DESTROYED){
                        continue;
                    }
                    mainLooperHandler.post(() -> {
                        if (listener != null) {
                            listener.showWrongDirection(show);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends remaining distance, percentage and arrival time to listeners. Example: at 14:05 with
     * 1830 s expected, the 24-hour format gives 14:35 and the 12-hour format gives 02:35 with the
     * AM/PM marker. replace turns lowercase am/pm markers into upper case.
     */
    private void calculateStep2(GpxFile closestGpxFile,GpxTrack closestGpxTrack, int pointIndex){
        double metersLeft = GpxCalculations.getDistanceToTrackEnd(closestGpxTrack,pointIndex);
        String metersLeftString = Conversions.distanceFromMetersToString(metersLeft, mapInstance.getPreferencesManagerMap().getUseMiles(),true);
        int calculatedPercentage = GpxCalculations.getTrackProgressPercentage(closestGpxTrack,pointIndex);
        double expectedTime = GpxCalculations.getTravelTime(metersLeft);
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat;
        if (mapInstance.getPreferencesManagerMap().isClock24h()) {
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.UK);
        } else {
            simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.UK);
        }
        // The cast drops fractional seconds before they are added to the current time.
        calendar.add(Calendar.SECOND, (int) expectedTime); //calculate the time then add it to my current local
        String dateString;

        dateString = simpleDateFormat.format(calendar.getTime()).replace("am","AM").replace("pm","PM");

        if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
            for (GpxRTCalculatorInterface inter:progressInterfaces){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mainLooperHandler.post(() -> {
                    if (inter != null) {
                        inter.setTrackProgress(closestGpxTrack.getName(), calculatedPercentage, metersLeftString, dateString);
                    }
                });
            }
        }

        // Each later step runs only while no interrupt has been raised, so an interrupt stops the
        // chain partway through.
        if (!interruptOperation) {
            calculateStep3(closestGpxFile, closestGpxTrack, pointIndex);
        }
    }

    public GpxWaypoint getNextWaypoint(){
        return nextCalculatedWaypoint;
    }

    /**
     * Waypoints are matched to the track only when GpxCalculations reports that this is needed,
     * and then the next one ahead is found. The bearing sent to listeners is the negated
     * difference between the device bearing and the bearing to the waypoint.
     */
    private void calculateStep3(GpxFile activeGpxFile,GpxTrack closestGpxTrack, int pointIndex){
        if (activeGpxFile.getWaypoints()!=null && !activeGpxFile.getWaypoints().isEmpty()) {
            if (GpxCalculations.needsWayPointsCalculated(activeGpxFile)) {
                GpxCalculations.matchWaypointsToTrack(activeGpxFile);
            }
            GpxWaypoint foundWaypoint;
            foundWaypoint = GpxCalculations.getNextWaypointAndCalcDistToMe(activeGpxFile,closestGpxTrack, pointIndex);
            nextCalculatedWaypoint=foundWaypoint;
            if (foundWaypoint!=null){
                // true is passed on to setNextWaypointPresent, so here it means a waypoint was
                // found.
                setWaypointNotVisible(true);
                String distanceToWaypoint = Conversions.distanceFromMetersToString(foundWaypoint.getCalcDistanceFromMe(), mapInstance.getPreferencesManagerMap().getUseMiles(), true);
                double bearingToWaypoint =  GpxCalculations.getBearingBetweenTwoPoints(mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), foundWaypoint.getLocation().getLatitude(), foundWaypoint.getLocation().getLongitude());
                double calculatedBearing =  -GpxCalculations.getBearingDifference(mapInstance.location.getBearing(),bearingToWaypoint);
                if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
                    for (GpxRTCalculatorInterface inter:progressInterfaces){
                        if (MapInstance.DESTROYED){
                            continue;
                        }
                        mainLooperHandler.post(() -> {
                            if (inter != null) {
                                inter.nextWaypoint(foundWaypoint,distanceToWaypoint,calculatedBearing);
                            }
                        });
                    }
                }
            } else {
                setWaypointNotVisible(false);
                nextCalculatedWaypoint = null;
            }
        } else {
            setWaypointNotVisible(false);
        }
        if (!interruptOperation) {
            calculateStep4(activeGpxFile, closestGpxTrack, pointIndex);
        }
    }

    /**
     * The flag goes straight to setNextWaypointPresent: true means a waypoint exists.
     */
    private void setWaypointNotVisible(boolean visible){
        if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
            for (GpxRTCalculatorInterface inter:progressInterfaces){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mainLooperHandler.post(() -> {
                    if (inter != null) {
                        inter.setNextWaypointPresent(visible);
                    }
                });
            }
        }
    }

    public GpxTrackPOI getNextPOI1(){
        return this.poi1;
    }

    public GpxTrackPOI getNextPOI2(){
        return this.poi2;
    }
    public GpxTrackPOI getNextPOI3(){
        return this.poi3;
    }

    /**
     * Does nothing unless auto-loading is enabled and the file has track POIs. The POIs are
     * matched to the track lazily, like the waypoints.
     */
    private void calculateStep4(GpxFile activeGPX,GpxTrack gpxTrack, int pointIndex) {
        if (!mapInstance.getPreferencesManagerMap().getAutoLoadPoiOnTrack() || activeGPX==null || activeGPX.getTrackPOIs()==null || activeGPX.getTrackPOIs().isEmpty()){
            return;
        }
        if (GpxCalculations.needsPOICalculated(activeGPX)){
            GpxCalculations.matchPOIsToTrack(activeGPX);
        }

        List<POIsTypes> poisToProcess = new ArrayList<>();
        // Takes the first three enabled auto-load categories in list order. Example: with A off
        // and B and C on, slot 1 is B and slot 2 is C. Slot 3 is not touched, so poi3 keeps any
        // value it had before.
        for (int i=0;i<mapInstance.getUiManager().getPoiSearch().getAutoLoadPOIs().size();i++){
            if (MapInstance.DESTROYED){
                continue;
            }
            if (mapInstance.getUiManager().getPoiSearch().getAutoLoadPOIs().get(i).getState()){
                poisToProcess.add(mapInstance.getUiManager().getPoiSearch().getAutoLoadPOIs().get(i));
            }
            if (poisToProcess.size()==3){
                break;
            }
        }

        if (!poisToProcess.isEmpty()) {
            int poiToUpdate = 1;
            for (POIsTypes type : poisToProcess) {
                if (MapInstance.DESTROYED){
                    continue;
                }
                List<GpxTrackPOI> pointsFromPoi = GpxCalculations.getNextTwoPoi(activeGPX, gpxTrack, pointIndex, type.getPOICatIds());
                // "-" stands for a missing distance. The second distance is filled only when at
                // least two POIs are ahead.
                String distance1 = "-";
                String distance2 = "-";
                if (!pointsFromPoi.isEmpty()) {
                    if (poiToUpdate == 1) {
                        poi1 = pointsFromPoi.get(0);
                    } else if (poiToUpdate == 2) {
                        poi2 = pointsFromPoi.get(0);
                    } else if (poiToUpdate == 3) {
                        poi3 = pointsFromPoi.get(0);
                    }

                    distance1 = Conversions.distanceMetersOneDecimal((float) pointsFromPoi.get(0).getCalcDistanceFromMe(), mapInstance.getPreferencesManagerMap().getUseMiles());
                    if (pointsFromPoi.size() > 1) {
                        distance2 = Conversions.distanceMetersOneDecimal((float) pointsFromPoi.get(1).getCalcDistanceFromMe(), mapInstance.getPreferencesManagerMap().getUseMiles());
                    }
                } else {
                    if (poiToUpdate == 1) {
                        poi1 = null;
                    } else if (poiToUpdate == 2) {
                        poi2 = null;
                    } else if (poiToUpdate == 3) {
                        poi3 = null;
                    }
                }
                if (poiToUpdate == 1) {
                    if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                        for (GpxRTCalculatorInterface inter : progressInterfaces) {
                            if (MapInstance.DESTROYED){
                                continue;
                            }
                            // Copies into effectively final locals so the lambdas posted to the
                            // main looper can capture them.
                            String finalDistance1 = distance1;
                            String finalDistance = distance2;
                            mainLooperHandler.post(() -> inter.setNextPOI1(finalDistance1, finalDistance,type.getIcon()));
                        }
                    }
                } else if (poiToUpdate == 2) {
                    if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                        for (GpxRTCalculatorInterface inter : progressInterfaces) {
                            if (MapInstance.DESTROYED){
                                continue;
                            }
                            String finalDistance1 = distance1;
                            String finalDistance = distance2;
                            mainLooperHandler.post(() -> inter.setNextPOI2(finalDistance1, finalDistance,type.getIcon()));
                        }
                    }
                } else if (poiToUpdate == 3) {
                    if (progressInterfaces != null && !progressInterfaces.isEmpty()) {
                        for (GpxRTCalculatorInterface inter : progressInterfaces) {
                            if (MapInstance.DESTROYED){
                                continue;
                            }
                            String finalDistance1 = distance1;
                            String finalDistance = distance2;
                            mainLooperHandler.post(() -> inter.setNextPOI3(finalDistance1, finalDistance,type.getIcon()));
                        }
                    }
                }
                poiToUpdate++;
            }
        }
    }

    /**
     * The map path is drawn or cleared at once on the calling thread, and only the listener calls
     * are posted. show=true needs a non-null instruction, because its points and position are read
     * here.
     */
    private void showInstruction(boolean show,GPXInstruction instruction){
        if (show) {
            mapInstance.getGpxManager().addInstructionPathToMap(instruction.getPoints(), instruction.getPosition(), instruction.getColor());
        } else {
            mapInstance.getGpxManager().addInstructionPathToMap(null, null, null);
        }
        if (progressInterfaces!=null && !progressInterfaces.isEmpty()){
            for (GpxRTCalculatorInterface inter:progressInterfaces){
                if (MapInstance.DESTROYED){
                    continue;
                }
                mainLooperHandler.post(() -> inter.nextInstruction(show,instruction));
            }
        }
    }
}
