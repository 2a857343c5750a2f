package com.renvaren.dmd2_map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.google.android.libraries.places.api.Places;
import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_dialogs.DMDDialog;
import com.renvaren.dmd2_dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2_downloader.DownloadManager;
import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_location.recorder.RecorderInterface;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2_map.GpxManager.GpxManager;
import com.renvaren.dmd2_map.GroupShare.GroupManager;
import com.renvaren.dmd2_map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2_map.KalmanLocation.KalmanLocationManager;
import com.renvaren.dmd2_map.RoomDB.DB;
import com.renvaren.dmd2_map.RoomDB.EntityDownloadedMaps;
import com.renvaren.dmd2_map.RoomDB.Migrations;
import com.renvaren.dmd2_map.Router.RouteCalculator;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_map.UiBoxes.MapLayers.MapDownloader.CheckForUpdates;
import com.renvaren.dmd2_map.utils.RoadNameListener;
import com.renvaren.dmd2_map.utils.RoadNameReverse;
import com.renvaren.dmd2_utils.Controller.ControllerCheck;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2_utils.ControllerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.renderer.LocationCallback;

public class MapInstance implements LocationListener, KeyPressInterface, RecorderInterface {

    /**
     * This is static, so it is shared by every instance. The constructor clears it and
     * onDestroyMap sets it. The delayed retry loops in initMap and onResumeMap2 check it to stop
     * rescheduling themselves.
     */
    public static boolean DESTROYED;
    public static long MapStartTime;

    public static final int REQUEST_GPX_FILE_LOAD = 201675644;

    private final Runtime runtime;
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final int widthPixels;
    private MapView MapView;
    private File StorageDir = null;

    /**
     * This is set by callMapInitPost when the UI already exists. onResumeMap2 then reloads the
     * initial state.
     */
    public boolean pendingInitState = false;


    private long lastAddressCheck = 0;
    private long lastSunUpdate = 0;

    private KalmanLocationManager kalmanManager;

    private GpxManager gpxManager;

    private final ConstraintLayout waypointView;
    private final ConstraintLayout waypointView2;

    private final ScheduledExecutorService slowScheduler;
    private final ScheduledExecutorService quickScheduler;
    private final Handler mainThreadHandler;
    /**
     * This starts true so the first onResumeMap call passes its guard and runs the resume.
     */
    private boolean isPaused = true;
    private final SessionLogger sessionLogger;
    private final DownloadManager downloadManager;
    private final FragmentManager fragmentManager;
    private final CallbacksInterface callbacksInterface;
    private boolean isLicensed;

    private final DB db;

    public int getAppGlobalThemeId() {
        return appGlobalThemeId;
    }

    public View getWaypointView() {
        return waypointView;
    }

    public View getWaypointView2() {
        return waypointView2;
    }

    public void setLicensed() {
        this.isLicensed = true;
    }

    public boolean getLicensed() {
        return isLicensed;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public CallbacksInterface getCallbacksInterface() {
        return callbacksInterface;
    }





    public MapInstance(android.content.Context context, Handler mainHandler, ScheduledExecutorService quickScheduler, ScheduledExecutorService slowScheduler, LayoutInflater layoutInflater, int widthPixels, SessionLogger sessionLogger, DownloadManager downloadManager, FragmentManager fragmentManager, CallbacksInterface callbacksInterface, ConstraintLayout mapView, ConstraintLayout uiView, ConstraintLayout dialogsView, ControllerManager controllerManager, LocationServiceManager locationServiceManager, SharedPreferences AppPreferences, int appGlobalThemeId, ConstraintLayout waypointViewChild, ConstraintLayout waypointViewChild2, boolean isLicensed){
        sessionLogger.logToFile("Map Critical --> Map Instance created!");
        DESTROYED = false;
        runtime = Runtime.getRuntime();
        this.context = context;

        this.widthPixels = widthPixels;
        this.layoutInflater = layoutInflater;
        this.downloadManager = downloadManager;
        this.fragmentManager = fragmentManager;
        this.callbacksInterface = callbacksInterface;
        this.isLicensed = isLicensed;
        mapUI = uiView;
        globalDialogs = dialogsView;
        this.AppPreferences = AppPreferences;
        this.controllerManager = controllerManager;
        this.appGlobalThemeId = appGlobalThemeId;
        // Room applies these steps in sequence to bring an older file up to version 6. If a step
        // is missing from the chain, opening an older database fails.
        db = Room.databaseBuilder(context, DB.class, "dmd2_map_database").addMigrations(Migrations.MIGRATION_1_2).addMigrations(Migrations.MIGRATION_2_3).addMigrations(Migrations.MIGRATION_3_4).addMigrations(Migrations.MIGRATION_4_5).addMigrations(Migrations.MIGRATION_5_6).build();

        mainThreadHandler = mainHandler;
        this.sessionLogger = sessionLogger;

        this.quickScheduler = quickScheduler;
        this.slowScheduler = slowScheduler;

        waypointView = waypointViewChild;
        waypointView2 = waypointViewChild2;

        // The listener setup depends on the number of controller keys. isMap is only set when
        // there are not 4 keys.
        if(ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
             controllerListener = new ControllerListener(ControllerListener.priority.viewRoot, this, false, false, false, true,350,350,350);
        }else{
            controllerListener = new ControllerListener(ControllerListener.priority.viewRoot, this, true, false, true, true,350,350,350);
            controllerListener.isMap = true;
        }

        MapStartTime = System.currentTimeMillis();
        this.locationServiceManager = locationServiceManager;

        getPreferencesManagerMap();
        // The views are attached on the main thread. The inner post waits for the UI layout to be
        // queued before resuming the map view and starting initMap, so initMap never runs before
        // getMapView and getUiManager have built their views.
        mainHandler.post(() -> {
            mapView.addView(getMapView());
            mapUI.addView(getUiManager().getUiView());
            mapUI.post(() -> {
                getMapView().onResume();
                getUiManager().setMinimizedMapMode();
                initMap();
            });
        });
    }

    public File getStorageDir() {
        return StorageDir;
    }

    public void setStorageDir(File storageDir) {
        getSessionLogger().logToFile("Map Critical --> Map Instance storage path set to: " + storageDir);
        StorageDir = storageDir;
    }

    public Handler getMainThreadHandler(){
        return mainThreadHandler;
    }

    public SessionLogger getSessionLogger(){
        return sessionLogger;
    }

    public Context getContext() {
        return context;
    }

    public DB getDatabase(){
        return db;
    }

    public DownloadManager getDownloadManager(){
        return downloadManager;
    }

    public ControllerManager getControllerManager(){
        return controllerManager;
    }


    /**
     * This is the share of the heap limit not yet in use. For example, max 512 MB, total 200 MB
     * and free 50 MB give used 150 MB, available 362 MB, and 362*100/512 = 70 (truncated). The
     * multiply stays in long, so it cannot overflow before the division.
     */
    public int getAvailableMemoryPercent(){
        final long maxMemory = runtime.maxMemory();
        final long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        final long availableMemory = maxMemory - usedMemory;
        return (int)(availableMemory*100/maxMemory);
    }

    /**
     * Integer division truncates, so 362.9 MB reports 362.
     */
    public int getAvailableMemoryMb(){
        final long maxMemory = runtime.maxMemory();
        final long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        final long availableMemory = (maxMemory - usedMemory);
        return (int)(availableMemory/1024/1024);
    }

    public android.view.LayoutInflater getLayoutInflater(){
        return layoutInflater;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public void runInBackgroundQuickSingle(Runnable runnable){
        // A task submitted after the scheduler is shut down is dropped, with only a log line.
        if(!quickScheduler.isTerminated() && !quickScheduler.isShutdown()){
            // Pool threads are reused, so the priority is set on every run. Any Throwable is
            // caught and logged with its stack, so one failing task does not end up unseen. A null
            // message shows as "null" on the first line.
            quickScheduler.execute(() -> {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                try {
                    runnable.run();
                }catch (Throwable e){
                    StringBuilder errorMessage = new StringBuilder(e.getMessage() + "\n");
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for(StackTraceElement el : stackTrace){
                        errorMessage.append(el.toString()).append("\n");
                    }
                    getSessionLogger().reportUnexpectedEvent("Modules Controller -> Background Thread Exception: " + errorMessage);
                }
            });
        }else{
            getSessionLogger().logToFile("Map Critical --> Attempt to get Modules Controller Thread Scheduler while it was terminated or shutdown");
        }
    }

    public void runInBackgroundSlowMulti(Runnable runnable){
        if(!slowScheduler.isTerminated() && !slowScheduler.isShutdown()){
            slowScheduler.execute(() -> {
                // Slow tasks run at minimum priority so they yield to the quick scheduler and the
                // UI.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    runnable.run();
                }catch (Throwable e){
                    StringBuilder errorMessage = new StringBuilder(e.getMessage() + "\n");
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for(StackTraceElement el : stackTrace){
                        errorMessage.append(el.toString()).append("\n");
                    }
                    getSessionLogger().reportUnexpectedEvent("Modules Controller -> Background Slow Multi Thread Exception: " + errorMessage);
                }
            });
        }else{
            getSessionLogger().logToFile("Map Critical --> Attempt to get Modules Controller Thread Scheduler while it was terminated or shutdown");
        }
    }

    public void runInBackgroundSlowMultiDelayed(Runnable runnable, int delay){
        if(!slowScheduler.isTerminated() && !slowScheduler.isShutdown()){
            // The delay is in milliseconds.
            slowScheduler.schedule(() -> {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                try {
                    runnable.run();
                }catch (Throwable e){
                    StringBuilder errorMessage = new StringBuilder(e.getMessage() + "\n");
                    StackTraceElement[] stackTrace = e.getStackTrace();
                    for(StackTraceElement el : stackTrace){
                        errorMessage.append(el.toString()).append("\n");
                    }
                    getSessionLogger().reportUnexpectedEvent("Modules Controller -> Background Slow Multi Delayed Thread Exception: " + errorMessage);
                }
            },delay, TimeUnit.MILLISECONDS);
        }else{
            getSessionLogger().logToFile("Map Critical --> Attempt to get Modules Controller Thread Scheduler while it was terminated or shutdown");
        }
    }


    public MapView getMapView(){
        if (MapView == null) {
            getSessionLogger().logToFile("Map Critical --> Creating MapView instance!");

            // These static canvas settings are set before the MapView is constructed, so the new
            // view is built with the current dpi and the saved label, POI and map scales.
            CanvasAdapter.dpi = getContext().getResources().getDisplayMetrics().densityDpi;
            CanvasAdapter.textScale = getPreferencesManagerMap().getLabelsScale();
            CanvasAdapter.symbolScale = getPreferencesManagerMap().getPoiScale();
            CanvasAdapter.userScale = getPreferencesManagerMap().getMapScale();

            MapView = new MapView(context);
            MapView.setOnTouchListener((view, motionEvent) -> {
                // Returning false leaves the event unconsumed, so the MapView still handles its
                // own gestures after MapControls sees it.
                getMapControls().handleTouch(motionEvent);
                return false;
            });
        }

        return MapView;
    }

    private void initMap(){
        if(StorageDir != null) {
            getSessionLogger().logToFile("Map Critical --> Init Map Called!");
            getSessionLogger().logToFile("Map Critical --> Map Storage Dir: " + getStorageDir());
            Places.initialize(getContext(), "YOUR_PLACES_API_KEY");
            getSourceManager().initMapLayers();
        }else{
            getSessionLogger().logToFile("Map Critical --> Cannot init map yet since storage is null");
            // This retries every 500 ms on the slow scheduler until a storage dir is set or the
            // map is destroyed. A retried initMap runs on the scheduler thread, not the main
            // thread.
            runInBackgroundSlowMultiDelayed(() -> {
                if(!DESTROYED){
                    initMap();
                }
            },500);
        }

    }


    public void callMapInitPost(){
        getSessionLogger().logToFile("Map Critical --> Map Init Post Actions");
        // mapInited is set before posting, so key, recorder, SOS and address handlers open as soon
        // as this runs. The three calls at the end run on the calling thread and may finish before
        // the posted block.
        mapInited = true;
        getMainThreadHandler().post(() -> {
            //Restore the initial map state if the UI already exists
            if(uiManager != null) {
                getMapControls().loadInitialState();
                // This tells onResumeMap2 to apply the initial state again once the map view has
                // resumed.
                pendingInitState = true;
            }
            //Get notified when an update is available
            CheckForUpdates.MapUpdatesInterface mapUpdatesInterface = new CheckForUpdates.MapUpdatesInterface() {
                @Override
                public void availableMapUpdates(int updates) {
                    getUiManager().setUpdatesAvailable(updates);
                }

                @Override
                public void missingCalcFiles(List<String> missingFiles) {

                }
            };
            new CheckForUpdates(MapInstance.this, mapUpdatesInterface);

        });
        getGpxManager().loadAllFilesFromDB();
        getRouteCalculator().checkResumeCalculator();
        getUiManager().getPoiSearch().loadLocationsToMap();
    }

    /**
     * This gates most public entry points. It is set by callMapInitPost and cleared by
     * onDestroyMap.
     */
    public boolean mapInited = false;
    private final SharedPreferences AppPreferences;
    private final ControllerManager controllerManager;
    private PreferencesManager preferencesManagerMap;
    private SourceManager sourceManager;
    private MapControls mapControls;
    private MapAnimator mapAnimator;
    private UiManager uiManager;
    private RouteCalculator routeCalculator;
    private final ControllerListener controllerListener;
    private final int appGlobalThemeId;

    final LocationServiceManager locationServiceManager;

    private final ViewGroup mapUI;
    private final ViewGroup globalDialogs;

    public PreferencesManager getPreferencesManagerMap(){
        if(preferencesManagerMap == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Source Preferences Instance Created");
            preferencesManagerMap = new PreferencesManager(getContext(), AppPreferences);
        }
        return preferencesManagerMap;
    }

    public SourceManager getSourceManager(){
        if(sourceManager == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Source Manager Instance Created");
            sourceManager = new SourceManager(this);
        }
        return sourceManager;
    }

    public MapControls getMapControls(){
        if(mapControls == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Controls Instance Created");
            mapControls = new MapControls(this);
        }
        return mapControls;
    }

    public MapAnimator getMapAnimator() {
        // A new animator thread is created and started whenever the previous one was closed,
        // interrupted or has ended. onPauseMap closes it, so the next call after a resume starts a
        // fresh one.
        if(mapAnimator == null || mapAnimator.isInterrupted() || !mapAnimator.isAlive()){
            getSessionLogger().logToFile("Map Instance Critical --> Map Animator Instance Created");
            mapAnimator = new MapAnimator(this,250);
            mapAnimator.start();
        }
        return mapAnimator;
    }

    public UiManager getUiManager(){
        if(uiManager == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map UI Manager Instance Created");
            uiManager = new UiManager(this, mapUI, globalDialogs);
        }
        return uiManager;
    }

    public RouteCalculator getRouteCalculator(){
        if(routeCalculator == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Route Calculator Instance Created");
            routeCalculator = new RouteCalculator(this);
        }
        return routeCalculator;
    }

    public LocationServiceManager getLocationServiceManager(){
        return locationServiceManager;
    }

    public KalmanLocationManager getKalmanManager(){
        if(kalmanManager == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Kalman Filter Instance Created");
            kalmanManager = new KalmanLocationManager(getLocationServiceManager());
        }
        return kalmanManager;
    }

    public GroupManager groupManager;

    public GroupManager getGroupManager(){
        if(groupManager == null){
            getSessionLogger().logToFile("Map Instance Critical --> Map Group Manager Instance Created");
            groupManager = new GroupManager(this);
        }
        return groupManager;
    }



    public Location location;
    public Location prevLocation;

    @Override
    public void onLocationChanged(android.location.Location location){
        // Fixes are ignored until a storage dir is set and while the map is destroyed.
        if(!DESTROYED && StorageDir != null) {
            this.location = location;
            getGpxManager().checkAddLineToMap(location);
            if (getPreferencesManagerMap().getShowStreetNAme()) {
                // A street name lookup needs both a move of more than 10 m from the last looked-up
                // fix and at least 5 s since the last lookup. prevLocation only advances when a
                // lookup fires, so small moves add up until they pass 10 m.
                if (prevLocation == null || prevLocation.distanceTo(location) > 10) {
                    //Throttle the updates to at most once every 5 seconds
                    if(System.currentTimeMillis() - lastAddressCheck > 5000) {
                        prevLocation = location;
                        lastAddressCheck = System.currentTimeMillis();
                        addressLocation(location.getLatitude(), location.getLongitude());
                    }
                }
            } else {
                getUiManager().hideStreetName();
            }
            // The last known position is saved on every accepted fix.
            getPreferencesManagerMap().setLastKnownLat((location.getLatitude()));
            getPreferencesManagerMap().setLastKnownLng((location.getLongitude()));
            // The sun position is refreshed at most once every 600000 ms, which is 10 minutes.
            if (System.currentTimeMillis() - lastSunUpdate > 600000) {
                lastSunUpdate = System.currentTimeMillis();
                getSourceManager().updateSun();
            }
        }else{
            getSessionLogger().logToFile("Map Instance Critical --> Got location update but the map was not ready");
        }
    }

    public LocationCallback getLocationCallBack(){
        return new LocationCallback() {
            // This reads the field on each call, so the renderer always sees the latest fix.
            // Without a bearing the rotation is 0.
            @Override
            public boolean hasRotation() {
                return location != null && location.hasBearing();
            }

            @Override
            public float getRotation() {
                return location != null && location.hasBearing() ? location.getBearing() : 0;
            }
        };
    }

    public GpxManager getGpxManager(){
        if(gpxManager == null) {
            gpxManager = new GpxManager(this);
        }
        return gpxManager;
    }

    public boolean isPaused(){
        return isPaused;
    }

    public void onPauseMap(){
        Log.v("DMDCheck","Map on Pause");
        // Repeated pause calls do nothing until the map is resumed again.
        if(!isPaused) {
            getMapView().onPause();
            getSessionLogger().logToFile("Map Critical --> onPauseMap!");
            isPaused = true;
            getControllerManager().removeListener(controllerListener);
            getLocationServiceManager().interfaceRemoveRecorderListener(this);
            // A failure while removing location updates is only logged, so the rest of the pause
            // still runs.
            try {
                getKalmanManager().removeUpdates(this);
            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }
            if (MapView != null) {
                MapView.onPause();
            }
            getMapAnimator().close();
            // The group manager is only paused when a login is saved, matching the condition used
            // on resume.
            if(WebApiManager.gotUserLoginSaved(getPreferencesManagerMap().getAppPreferences())) {
                getGroupManager().onPause();
            }
            getUiManager().onPause();
            getGpxManager().getGpxRTCalculator().stopCalculation();
            getRouteCalculator().StopRouteProgress();
            getMapControls().exitPanningMode();
        }
    }

    public void onResumeMap(boolean isWidget, boolean isTopWidgetVisible){
        Log.v("DMDCheck", "Map Resume Widget: " + isWidget);
        if(isPaused && !DESTROYED) {
            // isPaused is flipped before resuming, so a second call made while resume is still
            // pending is ignored.
            isPaused = false;
            onResumeMap2(isWidget, isTopWidgetVisible);
        }else{
            Log.v("DMDCheck", "Map Already Resumed!!!!");
        }
    }


    public void onResumeMap2(boolean isWidget, boolean isTopWidgetVisible) {
        if(!DESTROYED) {
            if (mapInited) {
                getSessionLogger().logToFile("Map Critical --> onResumeMap!");

                // The map view is resumed first. Everything else is posted after it so it runs
                // once the view has handled its resume.
                getMainThreadHandler().post(() -> {
                    getMapView().onResume();
                    getMapView().post(() -> {
                        // The initial state saved by callMapInitPost is applied again here, after
                        // the view has resumed.
                        if (pendingInitState) {
                            getMapControls().loadInitialState();
                        }
                        getUiManager().onResume();
                        getUiManager().mapShowHideWidget(isTopWidgetVisible);
                        getGpxManager().getGpxRTCalculator().startCalculations();
                        getRouteCalculator().ResumeCalculation();
                        getKalmanManager().requestLocationUpdates(this, this);
                        getLocationServiceManager().interfaceAddRecorderListener(this);
                        // In widget mode the map gives up controller keys and stays minimized.
                        // Full mode takes the keys and maximizes.
                        if (!isWidget) {
                            Log.v("DMDCheck", "Map Adding Listener");
                            getControllerManager().addListener(controllerListener);
                        } else {
                            getControllerManager().removeListener(controllerListener);
                        }

                        if (WebApiManager.gotUserLoginSaved(getPreferencesManagerMap().getAppPreferences())) {
                            getGroupManager().onResume();
                        }

                        if (!isWidget) {
                            getUiManager().setMaximizedMapMode();
                            //Check for downloaded maps if no download asked yet and maps are fully visible.
                            getDatabase().databaseWriteExecutor.execute(() -> {
                                if (getUiManager().isButtonsVisible() && !shownMapsDialog) {
                                    shownMapsDialog = true;
                                    List<EntityDownloadedMaps> listEntityDownloadedMaps = getDatabase().daoDownloadedMaps().getAllDownloadedMaps();
                                    if (listEntityDownloadedMaps == null || listEntityDownloadedMaps.isEmpty()) {
                                        mainThreadHandler.post(() -> {
                                            // Any earlier prompt is closed first, so only one is
                                            // ever shown.
                                            if (noMapsDialog != null) {
                                                noMapsDialog.close();
                                                noMapsDialog = null;
                                            }

                                            dialogOutput answer = returnString -> {
                                                if (noMapsDialog != null) {
                                                    noMapsDialog.close();
                                                    noMapsDialog = null;
                                                }
                                                // The answer is matched on the button label, so this
                                                // must stay the same string passed as the first
                                                // button.
                                                if (returnString.equals(getContext().getString(R.string.yes))) {
                                                    getUiManager().callForMapLayers();
                                                }
                                            };
                                            noMapsDialog = getUiManager().getDialogManager().twoButtonDialog(answer, getContext().getResources().getString(R.string.map_first_run_download_maps_title), getContext().getResources().getString(R.string.map_first_run_download_maps_message), getContext().getResources().getString(R.string.yes), getContext().getResources().getString(R.string.later), AppCompatResources.getDrawable(getContext(), R.drawable.map_layers_downloader_download_icon), true);
                                        });
                                    }
                                }
                            });
                        } else {
                            getUiManager().setMinimizedMapMode();
                        }

                        getSessionLogger().logToFile("Map Critical --> Map Resume Finished.");
                    });
                });

            }else{//Map is not inited yet
                getSessionLogger().logToFile("Map Critical --> Map Resume - Delaying since its not resumed yet.");
                // Resume is retried every 1000 ms until callMapInitPost sets mapInited, and stops
                // once the map is destroyed. isPaused is already false here, so a second
                // onResumeMap call cannot start a parallel chain.
                runInBackgroundSlowMultiDelayed(() -> {
                    if(!DESTROYED) {
                        onResumeMap2(isWidget, isTopWidgetVisible);
                    }
                },1000);
            }
        }
    }
    /**
     * This is per instance, so a new MapInstance can show the no-maps prompt again.
     */
    private boolean shownMapsDialog = false;
    private DMDDialog noMapsDialog = null;



    /**
     * The list is created on the first add. Listeners are called on the main thread, and only
     * while the map is not destroyed.
     */
    private List<RoadNameListener> roadNameListeners;
    public void addRoadNameListener(RoadNameListener listener){
        if(roadNameListeners == null){
            roadNameListeners = new ArrayList<>();
        }
        roadNameListeners.add(listener);
    }

    public void removeRoadNameListener(RoadNameListener listener){
        if(roadNameListeners != null){
            roadNameListeners.remove(listener);
        }
    }

    private Thread addressCheckThread;
    private RoadNameReverse roadNameReverse;
    public void addressLocation(final double lat, final double lng) {
        if(mapInited) {
            if(roadNameReverse == null){
                roadNameReverse = new RoadNameReverse();
            }
            // At most one lookup thread runs at a time. A request that arrives while one is still
            // running is dropped, not queued. The caller has already advanced prevLocation and
            // lastAddressCheck, so the next try waits for another 10 m and 5 s.
            if(addressCheckThread == null || !addressCheckThread.isAlive()) {
                // The road name is looked up off the main thread. The UI and listeners are updated
                // back on the main thread.
                addressCheckThread = new Thread(() -> {
                    String name = roadNameReverse.getRoadName(getContext(), getSourceManager().getMapFileTileSources(), lat, lng);
                    getMainThreadHandler().post(() -> {
                        getUiManager().setStreetName(name);
                        if(roadNameListeners != null && !roadNameListeners.isEmpty()) {
                            for (RoadNameListener listener : roadNameListeners) {
                                if(!DESTROYED) {
                                    listener.setRoadName(name);
                                }
                            }
                        }
                    });
                });
                addressCheckThread.start();
            }
        }
    }

    public void onDestroyMap() {
        // Nothing happens if the MapView was never created. DESTROYED is set before the view is
        // destroyed, so pending retries stop.
        if(MapView != null) {
            getGpxManager().shutdownThread();
            DESTROYED = true;
            MapView.onDestroy();
            mapInited = false;
        }
    }



    public void mapPress(GeoPoint screenPressPoint){
        if(mapInited) {
            // When the save-location dialog is visible it takes the press before the recorder
            // waypoint does.
            if (getUiManager().isSaveLocationVisible()) {
                getUiManager().getSaveLocationDialog().setSaveLocation(screenPressPoint);
            } else if (locationServiceManager != null && locationServiceManager.getGpxRecorderManager() != null && getUiManager().isRecorderAddWaypointVisible()) {
                getUiManager().getRecorderAddWaypoint().setWaypointLocation(screenPressPoint);
            }
        }
    }



    @Override
    public void onKeyPress(final ControllerManager.controllerKeys key) {
        // Keys and joystick input are ignored until the map is inited.
        if(mapInited) {
            getMapControls().processKey(key);
        }
    }

    @Override
    public void onJoystick(String value) {
        if(mapInited) {
            getMapControls().processJoy(value);
        }
    }

    @Override
    public void setRecorderState(int newState) {
        if(mapInited) {
            getUiManager().setRecorderStatus(newState);
        }
    }

    @Override
    public void addRecordedPoint(EntityRecorderPoint newPont) {
        if(mapInited) {
            getGpxManager().addRecordingPoint(newPont);
            getMainThreadHandler().post(() -> getUiManager().updateRecorderDialog());
        }
    }

    @Override
    public void clearRecording() {
        if(mapInited) {
            getGpxManager().clearRecording();
        }
    }

    @Override
    public void addRecorderWaypoint(String name, String icon, double latitude, double longitude) {
        if(mapInited) {
            getGpxManager().addRecorderPinOnMap(name, icon, latitude, longitude);
        }
    }

    private DMDDialog errorSavingGPX;
    @Override
    public void errorSavingGPX() {
        // Any open error dialog is replaced, so only one is shown.
        if(errorSavingGPX != null){
            errorSavingGPX.close();
            errorSavingGPX = null;
        }
        dialogOutput answer = returnString -> {
            if(errorSavingGPX != null){
                errorSavingGPX.close();
                errorSavingGPX = null;
            }
            // Only the discard answer resets the recording. The restart answer just closes the
            // dialog.
            if(returnString.equals(getContext().getString(R.string.map_gpx_recorder_saving_error_do_discard))) {
                getLocationServiceManager().getGpxRecorderManager().cancelAndResetRecording();
            }
        };

        errorSavingGPX = getUiManager().getDialogManager().twoButtonDialog(answer, getContext().getResources().getString(R.string.map_gpx_recorder_saving_error_title), getContext().getResources().getString(R.string.map_gpx_recorder_saving_error_message), getContext().getResources().getString(R.string.map_gpx_recorder_saving_error_do_restart), getContext().getResources().getString(R.string.map_gpx_recorder_saving_error_do_discard), AppCompatResources.getDrawable(getContext(), R.drawable.map_recorder_dialog_icon), true);
    }

    public GeoPoint sosLocation;

    /**
     * sosLocation must not be null, because it is dereferenced right away. Widgets are hidden here
     * and shown again by finishSOS.
     */
    public void startSOS(GeoPoint sosLocation) {
        if (mapInited) {
            this.sosLocation = sosLocation;
            getUiManager().showSOSMenu();
            getUiManager().addSOSPinOnMap("SOS", this.sosLocation.getLatitude(), this.sosLocation.getLongitude());
            centerMapToSOS();
            callbacksInterface.setWidgetsVisibility(false);
        }
    }

    public void centerMapToSOS(){
        if(mapInited && sosLocation != null) {
            getMapAnimator().animateToLocationNoZoomChange(sosLocation, false);
        }
    }

    public void shareSOS(){
        if(mapInited && sosLocation != null){
            // The coordinates are joined with a comma as the q query value, formatted by
            // Double.toString.
            String url = "https://maps.google.com/?q=" + sosLocation.getLatitude() + "," + sosLocation.getLongitude();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            sendIntent.setType("text/plain");
            getContext().startActivity(Intent.createChooser(sendIntent,getContext().getResources().getString(R.string.gpx_manager_waypoint_share_app)));
        }
    }

    public void navigateToSOS(){
        if(mapInited && sosLocation != null){
            new NavigateChoiceDialog(this, sosLocation);
        }
    }

    public void finishSOS(){
        if(mapInited) {
            callbacksInterface.cancelSOS();
            getUiManager().hideSOSMenu();
            getMapControls().resumeFollowLocationStateOnly();
            getUiManager().removeSOSPin();
            callbacksInterface.setWidgetsVisibility(true);
        }
    }
}
