/*
 * Hosts one running map and wires its parts together. The public constructor reads display,
 * preference and install details, opens the Room database and creates six thread pools. It then
 * attaches the map view and UI on the main thread and calls initMap, which waits for a storage
 * directory before loading layers and running the post-init steps that set mapInited. Each manager
 * is built lazily by its getter and receives this instance, so managers reach one another through
 * it. onPauseMap, onResumeMap and onDestroyMap pass the lifecycle on to the managers in a fixed
 * order, guarded by isPaused, resumeCount and the static DESTROYED flag. A second, singleton path
 * serves the legacy launcher: AttachMapView builds a bare view, and the methods at the end move it
 * and keep zoom, tilt and position in shared preferences.
 */
package com.renvaren.dmd2launcher.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.room.Room;

import com.renvaren.dmd2launcher.Map.Downloader.DownloaderManager;
import com.renvaren.dmd2launcher.Map.FiresCheck.FireAlertManager;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxManager;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder.GpxRecorderManager;
import com.renvaren.dmd2launcher.Map.GroupShare.GroupManager;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.KalmanLocation.KalmanLocationManager;
import com.renvaren.dmd2launcher.Map.LocationsManager.LocationsManager;
import com.renvaren.dmd2launcher.Map.RoomDB.DB;
import com.renvaren.dmd2launcher.Map.Router.RouteCalculator;
import com.renvaren.dmd2launcher.Map.TripPlanner.TripPlannerManager;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.CheckForUpdates;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapDownloader.MapDownloaderData;
import com.renvaren.dmd2launcher.Map.utils.LightSensorSwitcher;
import com.renvaren.dmd2launcher.Map.utils.RoadNameListener;
import com.renvaren.dmd2launcher.Map.utils.RoadNameReverse;
import com.renvaren.dmd2launcher.Map.utils.SpeedCameraManager;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.renderer.LocationCallback;

/**
 * The running map: built by Map for ModulesController, it owns the map view and every map manager
 * (UI, controls, animator, sources, GPX, locations, trip planner, routing, group ride, downloads,
 * fire alerts, speed cameras) and hands out the threads they run on.
 */
public class MapInstance implements LocationListener {

    /**
     * Static, so one flag is shared by every instance, the legacy singleton included. The public
     * constructor clears it and onDestroyMap sets it; delayed retries, location fixes, listener
     * calls and speech check it before doing work.
     */
    public static boolean DESTROYED;
    /**
     * Wall-clock milliseconds at which the public constructor ran; a later instance overwrites it.
     */
    public static long MapStartTime;

    public static final int REQUEST_GPX_FILE_LOAD = 201675644;

    /** Screen density (1 = 160 dpi): map markers and line widths are multiplied by it. */
    public static float DPIScaled = 1f;
    /** Density relative to the 320 dpi the trip planner's marker art is drawn for. */
    public static float DPIDiff = 1f;
    public static boolean TOP_STATUS_BAR_VISIBLE = true;
    /** True when the Play Store installed the app (reported with the group position). */
    public static boolean isPlayStoreInstall = false;

    /**
     * Kept only to read heap figures in getAvailableMemoryMb.
     */
    private final Runtime runtime;
    /**
     * Not final: the public constructor takes it from ModulesController, and AttachMapView
     * replaces it with the activity it is given.
     */
    private Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Display width from ModulesController; 0 on the legacy singleton.
     */
    private final int widthPixels;
    /** The VTM view, null until getMapView creates it. */
    public MapView VTMMapView;
    /**
     * Null until ModulesController has a directory. initMap keeps retrying and onLocationChanged
     * drops fixes while it is null.
     */
    private File StorageDir = null;

    /**
     * Set by callMapInitPost when it restored the initial state while the UI existed. The next
     * full resume clears it and loads that state once more, after the view itself has resumed.
     */
    public boolean pendingInitState = false;

    /** True while the map is shown and running (between onResumeMap and onPauseMap). */
    public boolean isResumed = false;

    /** Counts the resumes: a retry left waiting by an earlier resume stops at a newer one. */
    private int resumeCount = 0;

    /**
     * Time of the last road-name lookup, used for the 5-second throttle in onLocationChanged.
     */
    private long lastAddressCheck = 0;

    private KalmanLocationManager kalmanManager;

    private GpxManager gpxManager;

    /**
     * The pools are made in the constructor and stopped in onDestroyMap. Quick has two threads and
     * slow has three, so their tasks may overlap. Each single pool has one thread, so its tasks
     * run one after another in submission order. groupScheduler is a plain fixed pool of two
     * threads.
     */
    private final ScheduledExecutorService slowScheduler;
    private final ScheduledExecutorService quickScheduler;
    private final ScheduledExecutorService singleThread;
    private final ScheduledExecutorService singleThread1;
    private final ScheduledExecutorService singleThread3;
    private final ExecutorService groupScheduler;
    private final Handler mainThreadHandler;
    /**
     * Starts true, so the first onResumeMap goes through and a pause that comes before any resume
     * does nothing.
     */
    private boolean isPaused = true;
    /**
     * Set by the constructor; setLicensed can only turn it on, never off.
     */
    private boolean isLicensed;

    /**
     * Room database named dmd2_map_database, built in the constructor and closed last in
     * onDestroyMap. It is null on the legacy singleton.
     */
    private final DB db;
    private final ModulesController modulesController;
    private final Map map;

    public int getAppGlobalThemeId() {
        return appGlobalThemeId;
    }

    public void setLicensed() {
        this.isLicensed = true;
    }

    public boolean getLicensed() {
        return isLicensed;
    }

    /** The host that answers the map's calls (lock, menus, warnings, file pickers). */
    public Map getCallbacksInterface() {
        return map;
    }

    public ModulesController getModulesController() {
        return modulesController;
    }

    /**
     * Every field is set before getPreferencesManagerMap runs and before the views are made,
     * because the managers built from here read the context, preferences and handler back through
     * this instance.
     */
    public MapInstance(ModulesController modulesController, Map map, ViewGroup mapView, boolean isLicensed){
        Log.v("DMD2", "Map Critical --> Map Instance created!");
        DESTROYED = false;
        runtime = Runtime.getRuntime();
        this.modulesController = modulesController;
        this.map = map;
        this.context = modulesController.getContext();

        this.widthPixels = modulesController.getDisplayWidth();
        this.layoutInflater = modulesController.getInflater();
        this.isLicensed = isLicensed;
        mapUI = mapView;
        globalDialogs = modulesController.getDialogsView();
        this.AppPreferences = modulesController.getPreferencesHelper().getPreferencesProfile();
        this.appGlobalThemeId = modulesController.getPreferencesHelper().getTheme();
        db = Room.databaseBuilder(context, DB.class, "dmd2_map_database").build();

        mainThreadHandler = modulesController.getMainThreadHandler();

        this.quickScheduler = Executors.newScheduledThreadPool(2);
        this.slowScheduler = Executors.newScheduledThreadPool(3);
        singleThread = Executors.newSingleThreadScheduledExecutor();
        singleThread1 = Executors.newSingleThreadScheduledExecutor();
        singleThread3 = Executors.newSingleThreadScheduledExecutor();
        groupScheduler = Executors.newFixedThreadPool(2);

        // Example: a 480 dpi screen gives DPIScaled 3.0 and DPIDiff 480 / 320 = 1.5; a 160 dpi
        // screen gives 1.0 and 0.5.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DPIScaled = metrics.density;
        DPIDiff = metrics.densityDpi / (float) DisplayMetrics.DENSITY_XHIGH;
        try {
            // From Android 11 (API 30) the installer name comes from getInstallSourceInfo; older
            // versions use getInstallerPackageName. A lookup that throws, or a null installer,
            // leaves isPlayStoreInstall false.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : context.getPackageManager().getInstallerPackageName(context.getPackageName());
            isPlayStoreInstall = "com.android.vending".equals(installer);
        } catch (Exception e) {
            isPlayStoreInstall = false;
        }

        MapStartTime = System.currentTimeMillis();
        StorageDir = modulesController.getStorageDir();

        // Built before the view, because getMapView reads the label, POI and map scales from it.
        getPreferencesManagerMap();
        // The views are attached on the main thread. The inner post waits for the UI layout to be
        // queued before starting initMap, so initMap never runs before getMapView and
        // getUiManager have built their views.
        mainThreadHandler.post(() -> {
            mapView.addView(getMapView());
            mapUI.addView(getUiManager().getUiView());
            mapUI.post(() -> {
                // The map starts minimized; only a full-screen resume maximizes it.
                getUiManager().setMinimizedMapMode();
                initMap();
            });
        });
    }

    public File getStorageDir() {
        return StorageDir;
    }

    public void setStorageDir(File storageDir) {
        Log.v("DMD2", "Map Critical --> Map Instance storage path set to: " + storageDir);
        StorageDir = storageDir;
    }

    public Handler getMainThreadHandler(){
        return mainThreadHandler;
    }

    public Context getContext() {
        return context;
    }

    public DB getDatabase(){
        return db;
    }

    /**
     * Heap headroom is the ceiling minus what is in use now. Example: max 256 MB, total 100 MB and
     * free 20 MB give 256 - 80 = 176. The divisions truncate, so less than 1 MB left reads 0.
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

    /** The container the map's UI (buttons, panels) is added to. */
    public ViewGroup getUiContainer() {
        return mapUI;
    }

    /** The launcher's dialogs layer, above every screen. */
    public ViewGroup getDialogsContainer() {
        return globalDialogs;
    }

    /**
     * Runs the task on the given scheduler after delay ms. A task submitted after the scheduler is
     * shut down is dropped (null). Any Throwable is caught and logged with its stack, so one
     * failing task does not end up unseen.
     */
    private Future<?> runOn(ScheduledExecutorService scheduler, Runnable runnable, int delay, int priority, String name){
        if(scheduler.isTerminated() || scheduler.isShutdown()){
            Log.v("DMD2", "Map Critical --> Attempt to use the " + name + " scheduler while it was terminated or shutdown");
            return null;
        }
        // The throwable is caught inside the task, so get() on the returned Future does not report
        // a failure; the log is the only trace of it.
        return scheduler.schedule(() -> {
            // Set on the worker thread before each task. This is how slow and single-3 work drop
            // to MIN_PRIORITY while the other pools run at normal priority.
            Thread.currentThread().setPriority(priority);
            try {
                runnable.run();
            }catch (Throwable e){
                // getMessage can be null, which prints as the text null; the stack frames follow,
                // one per line.
                StringBuilder errorMessage = new StringBuilder(e.getMessage() + "\n");
                StackTraceElement[] stackTrace = e.getStackTrace();
                for(StackTraceElement el : stackTrace){
                    errorMessage.append(el.toString()).append("\n");
                }
                Log.e("DMD2", "Map -> " + name + " Thread Exception: " + errorMessage);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Two threads at normal priority with no delay, so two quick tasks can run at the same time.
     */
    public Future<?> runInBackgroundQuickSingle(Runnable runnable){
        return runOn(quickScheduler, runnable, 0, Thread.NORM_PRIORITY, "Background Quick");
    }

    /**
     * Three threads at minimum priority, so up to three slow tasks run at once, in no fixed order.
     */
    public Future<?> runInBackgroundSlowMulti(Runnable runnable){
        return runOn(slowScheduler, runnable, 0, Thread.MIN_PRIORITY, "Background Slow Multi");
    }

    /**
     * The delay is in milliseconds; initMap and the resume retry use this overload to poll.
     */
    public Future<?> runInBackgroundSlowMulti(Runnable runnable, int delay){
        return runOn(slowScheduler, runnable, delay, Thread.MIN_PRIORITY, "Background Slow Multi Delayed");
    }

    /** The group ride's network calls, on their own pool so they never wait behind map work. */
    public Future<?> runInBackgroundSlowMultiGroup(Runnable runnable){
        // Unlike runOn, this adds no priority, no logging wrapper and no isTerminated check. An
        // exception thrown by the task is held in the returned Future.
        if(groupScheduler.isShutdown()){
            return null;
        }
        return groupScheduler.submit(runnable);
    }

    /** Tasks that must run one at a time, in order (group ride updates, layer edits). */
    public Future<?> runInSingleThread(Runnable runnable){
        return runOn(singleThread, runnable, 0, Thread.NORM_PRIORITY, "Single");
    }

    public Future<?> runInSingleThread(Runnable runnable, int delay){
        // Delayed tasks still share the one thread, so a long task holds back every later one.
        return runOn(singleThread, runnable, delay, Thread.NORM_PRIORITY, "Single");
    }

    /** The serial queue of the locations, POI and trip planner layers. */
    public Future<?> runInSingleThread_1(Runnable runnable){
        return runOn(singleThread1, runnable, 0, Thread.NORM_PRIORITY, "Single 1");
    }

    public Future<?> runInSingleThread_1(Runnable runnable, int delay){
        return runOn(singleThread1, runnable, delay, Thread.NORM_PRIORITY, "Single 1");
    }

    /** The serial queue of the fire alerts and speed cameras checks. */
    public Future<?> runInSingleThread_3(Runnable runnable){
        // Minimum priority; the delayed overload below shares the same single thread.
        return runOn(singleThread3, runnable, 0, Thread.MIN_PRIORITY, "Single 3");
    }

    public Future<?> runInSingleThread_3(Runnable runnable, int delay){
        return runOn(singleThread3, runnable, delay, Thread.MIN_PRIORITY, "Single 3");
    }

    /**
     * The view is made once, and later calls return the same view. The CanvasAdapter values are
     * static VTM settings for the whole process and are written before the view is built, so a
     * change to these scales in preferences shows only in a newly built view.
     */
    public MapView getMapView(){
        if (VTMMapView == null) {
            Log.v("DMD2", "Map Critical --> Creating MapView instance!");

            CanvasAdapter.dpi = getContext().getResources().getDisplayMetrics().densityDpi;
            CanvasAdapter.textScale = getPreferencesManagerMap().getLabelsScale();
            CanvasAdapter.symbolScale = getPreferencesManagerMap().getPoiScale();
            CanvasAdapter.userScale = getPreferencesManagerMap().getMapScale();

            // VTM loads its native library on a background thread, so a missing library (a JVM
            // host) fails there instead of stopping the map's start.
            org.oscim.utils.Parameters.THREADED_INIT = true;
            VTMMapView = new MapView(this);
            // Returning false lets the view still handle the event for its own gestures after
            // MapControls has seen it.
            VTMMapView.setOnTouchListener((view, motionEvent) -> {
                getMapControls().handleTouch(motionEvent);
                return false;
            });
        }

        return VTMMapView;
    }

    /**
     * Runs on the main thread. With no storage directory it asks ModulesController again 500 ms
     * later on the slow pool and posts itself back to the main thread. This repeats until a
     * directory appears or the map is destroyed.
     */
    private void initMap(){
        if(StorageDir != null) {
            Log.v("DMD2", "Map Critical --> Init Map Called! Map Storage Dir: " + getStorageDir());
            getSourceManager().initMapLayers();
            callMapInitPost();
        }else{
            Log.v("DMD2", "Map Critical --> Cannot init map yet since storage is null");
            runInBackgroundSlowMulti(() -> {
                if(!DESTROYED){
                    StorageDir = modulesController.getStorageDir();
                    mainThreadHandler.post(this::initMap);
                }
            },500);
        }

    }


    public void callMapInitPost(){
        Log.v("DMD2", "Map Critical --> Map Init Post Actions");
        // mapInited is set before posting, so key, SOS and address handlers open as soon as this
        // runs. The calls at the end run on the calling thread and may finish before the posted
        // block.
        mapInited = true;
        getMainThreadHandler().post(() -> {
            //Restore the initial map state if the UI already exists
            if(uiManager != null) {
                // Setting pendingInitState makes onResumeMap2 load the initial state a second time
                // once the view has resumed.
                getMapControls().loadInitialState();
                pendingInitState = true;
            }
            //Get notified when an update is available
            CheckForUpdates.MapUpdatesInterface mapUpdatesInterface = new CheckForUpdates.MapUpdatesInterface() {
                @Override
                public void availableMapUpdates(List<MapDownloaderData> serverMapList, int updates) {
                    setMapList(serverMapList);
                    getUiManager().setUpdatesAvailable(updates);
                }

                @Override
                public void pendingDownloadsToResume(List<MapDownloaderData> serverMapList) {
                    setMapList(serverMapList);
                    getDownloaderManager().resumeDownloads(serverMapList);
                }
            };
            new CheckForUpdates(MapInstance.this, mapUpdatesInterface);

        });
        // These load the saved GPX files, resume an unfinished route and put the saved locations
        // on the map. Each getter builds its manager if it does not exist yet.
        getGpxManager().loadAllFilesFromDB();
        getRouteCalculator().checkResumeCalculator();
        getLocationsManager().getMyLocationsManager().loadLocationsToMap();
    }

    /**
     * Set by callMapInitPost and cleared by onDestroyMap. It gates resume, long press, address
     * lookups and every SOS action.
     */
    public boolean mapInited = false;
    /**
     * The profile's SharedPreferences, from ModulesController; null on the legacy singleton.
     */
    private final SharedPreferences AppPreferences;
    private PreferencesManager preferencesManagerMap;
    /**
     * Each manager stays null until its getter first runs, and onDestroyMap calls onDestroy only
     * on those that exist.
     */
    private SourceManager sourceManager;
    private MapControls mapControls;
    private MapAnimator mapAnimator;
    private UiManager uiManager;
    private RouteCalculator routeCalculator;
    private LocationsManager locationsManager;
    private TripPlannerManager tripPlannerManager;
    private DownloaderManager downloaderManager;
    private FireAlertManager fireAlertManager;
    private SpeedCameraManager speedCameraManager;
    private LightSensorSwitcher lightSensorSwitcher;
    private GpxRecorderManager gpxRecorder;
    private final int appGlobalThemeId;

    private final ViewGroup mapUI;
    private final ViewGroup globalDialogs;

    public PreferencesManager getPreferencesManagerMap(){
        if(preferencesManagerMap == null){
            Log.v("DMD2", "Map Instance Critical --> Map Source Preferences Instance Created");
            // The profile name comes from the base preferences and is "1" when none is stored.
            preferencesManagerMap = new PreferencesManager(getContext(), AppPreferences, modulesController.getPreferencesHelper().getPreferencesBase().getString("PREFERENCES_PROFILE_NAME", "1"));
        }
        return preferencesManagerMap;
    }

    public SourceManager getSourceManager(){
        if(sourceManager == null){
            Log.v("DMD2", "Map Instance Critical --> Map Source Manager Instance Created");
            sourceManager = new SourceManager(this);
        }
        return sourceManager;
    }

    public MapControls getMapControls(){
        if(mapControls == null){
            Log.v("DMD2", "Map Instance Critical --> Map Controls Instance Created");
            mapControls = new MapControls(this);
        }
        return mapControls;
    }

    public MapAnimator getMapAnimator() {
        if(mapAnimator == null){
            Log.v("DMD2", "Map Instance Critical --> Map Animator Instance Created");
            mapAnimator = new MapAnimator(this,250);
        }
        return mapAnimator;
    }

    public UiManager getUiManager(){
        if(uiManager == null){
            Log.v("DMD2", "Map Instance Critical --> Map UI Manager Instance Created");
            uiManager = new UiManager(this);
        }
        return uiManager;
    }

    public RouteCalculator getRouteCalculator(){
        if(routeCalculator == null){
            Log.v("DMD2", "Map Instance Critical --> Map Route Calculator Instance Created");
            routeCalculator = new RouteCalculator(this);
        }
        return routeCalculator;
    }

    public LocationsManager getLocationsManager(){
        if(locationsManager == null){
            locationsManager = new LocationsManager(this);
        }
        return locationsManager;
    }

    public TripPlannerManager getTripPlannerManager(){
        if(tripPlannerManager == null){
            tripPlannerManager = new TripPlannerManager(this);
        }
        return tripPlannerManager;
    }

    /** True while the trip planner is open. */
    public boolean getTripPlannerState(){
        // Reads the field without creating the planner, so checking the state never builds one;
        // with no planner it is false.
        return tripPlannerManager != null && tripPlannerManager.getTripPlannerState();
    }

    public DownloaderManager getDownloaderManager(){
        if(downloaderManager == null){
            downloaderManager = new DownloaderManager(this);
        }
        return downloaderManager;
    }

    public FireAlertManager getFireAlertManager(){
        if(fireAlertManager == null){
            fireAlertManager = new FireAlertManager(this);
        }
        return fireAlertManager;
    }

    public SpeedCameraManager getSpeedCameraManager(){
        if(speedCameraManager == null){
            speedCameraManager = new SpeedCameraManager(this);
        }
        return speedCameraManager;
    }

    public LightSensorSwitcher getLightSensorSwitcher(){
        if(lightSensorSwitcher == null){
            lightSensorSwitcher = new LightSensorSwitcher(this);
        }
        return lightSensorSwitcher;
    }

    /** The recorder's track and pins on the map. */
    public GpxRecorderManager getGpxRecorder(){
        if(gpxRecorder == null){
            gpxRecorder = new GpxRecorderManager(this);
        }
        return gpxRecorder;
    }

    /** The launcher's light sensor picked day or night: the map theme follows when set to. */
    public void setIsLightSensorDark(boolean isDark){
        if(VTMMapView != null) {
            // Before the view exists the call is dropped, not stored here.
            getSourceManager().setLightSensorMode(isDark);
        }
    }

    public KalmanLocationManager getKalmanManager(){
        if(kalmanManager == null){
            Log.v("DMD2", "Map Instance Critical --> Map Kalman Filter Instance Created");
            // Built from ModulesController rather than this instance; onPauseMap and onResumeMap
            // remove and request its updates.
            kalmanManager = new KalmanLocationManager(modulesController);
        }
        return kalmanManager;
    }

    /**
     * Public, and filled by getGroupManager on first use.
     */
    public GroupManager groupManager;

    public GroupManager getGroupManager(){
        if(groupManager == null){
            Log.v("DMD2", "Map Instance Critical --> Map Group Manager Instance Created");
            groupManager = new GroupManager(this);
        }
        return groupManager;
    }

    /** The map list last read from the map server (empty until the downloader has read it). */
    private List<MapDownloaderData> serverMapList = new ArrayList<>();

    public List<MapDownloaderData> getServerMapList() {
        return serverMapList;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes to it show here.
     */
    public void setMapList(List<MapDownloaderData> serverMapList) {
        this.serverMapList = serverMapList;
    }

    /**
     * The latest fix from onLocationChanged. The rotation callback and quicklySaveLocation read
     * it.
     */
    public Location location;
    /**
     * The fix at which the last road-name lookup started, used for the 10 m distance check.
     */
    public Location prevLocation;
    /** The fix before the last reroute, kept to avoid the road the rider just left. */
    public Location prevLocationForNoGo;
    /**
     * Written by setMovement; lastMovingTime keeps the last time moving was reported true.
     */
    public boolean moving = false;
    public long lastMovingTime = 0;

    /** Kalman filter's moving state: the time of the last movement is kept. */
    public void setMovement(boolean isMoving){
        moving = isMoving;
        if(isMoving){
            lastMovingTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location){
        if(!DESTROYED && StorageDir != null) {
            if(this.location != null){
                prevLocationForNoGo = this.location;
            }
            this.location = location;
            if (getPreferencesManagerMap().getShowStreetNAme()) {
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
            // Each fix is checked against the loaded speed cameras and, with fire alerts on, the fires near it.
            getSpeedCameraManager().verifyLocation(location);
            if (getPreferencesManagerMap().getFireAlerts()) {
                getFireAlertManager().checkLocation(location);
            }
        }else{
            Log.v("DMD2", "Map Instance Critical --> Got location update but the map was not ready");
        }
    }

    /**
     * Each call returns a new callback that reads the location field live, so rotation follows the
     * latest fix. With no fix, or a fix without a bearing, it reports no rotation and 0.
     */
    public LocationCallback getLocationCallBack(){
        return new LocationCallback() {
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

    /**
     * Checks the field without creating the manager, unlike getGpxManager.
     */
    public boolean isGpxManagerInitiated(){
        return gpxManager != null;
    }

    public boolean isPaused(){
        return isPaused;
    }

    /**
     * Only the first pause after a resume does anything. Both flags are cleared first, so anything
     * checking isResumed stops during the tear-down. The getters used here create any manager that
     * does not exist yet, and the group manager is paused only when a login is saved.
     */
    public void onPauseMap(){
        Log.v("DMDCheck","Map on Pause");
        if(!isPaused) {
            Log.v("DMD2", "Map Critical --> onPauseMap!");
            isPaused = true;
            isResumed = false;
            // Wrapped so that a failure to remove location updates does not skip the rest of the
            // pause.
            try {
                getKalmanManager().removeUpdates(this);
            }catch (Exception e){
                Log.v("DMD2",e.toString());
            }
            if (VTMMapView != null) {
                VTMMapView.onPause();
            }
            getMapAnimator().close();
            getMapControls().onPause();
            if(WebApiManager.gotUserLoginSaved(getPreferencesManagerMap().getAppPreferences())) {
                getGroupManager().onPause();
            }
            getUiManager().onPause();
            getGpxManager().onPause();
            getRouteCalculator().StopRouteProgress();
            getMapControls().exitPanningMode();
        }
    }

    /**
     * Bumps resumeCount and continues only when paused and not destroyed, so two resumes in a row
     * do the work once.
     */
    public void onResumeMap(boolean isWidget){
        Log.v("DMDCheck", "Map Resume Widget: " + isWidget);
        if(isPaused && !DESTROYED) {
            isPaused = false;
            resumeCount++;
            onResumeMap2(isWidget);
        }else{
            Log.v("DMDCheck", "Map Already Resumed!!!!");
        }
    }


    /**
     * Public, and also the retry target. The work runs on the main thread in two steps: first the
     * view resumes and isResumed is set, then the managers resume in a task posted to the view.
     * Location updates are requested last in that task, after the UI, controls, animator, GPX,
     * locations and route have resumed.
     */
    public void onResumeMap2(boolean isWidget) {
        if(!DESTROYED && !isPaused) {
            if (mapInited) {
                Log.v("DMD2", "Map Critical --> onResumeMap!");

                getMainThreadHandler().post(() -> {
                    getMapView().onResume();
                    isResumed = true;
                    getMapView().post(() -> {
                        if (pendingInitState) {
                            pendingInitState = false;
                            getMapControls().loadInitialState();
                        }
                        getUiManager().onResume();
                        getMapControls().onResume();
                        getMapAnimator().run();
                        getGpxManager().onResume();
                        getLocationsManager().onResume();
                        getRouteCalculator().ResumeCalculation();
                        getKalmanManager().requestLocationUpdates(this, this);

                        if (WebApiManager.gotUserLoginSaved(getPreferencesManagerMap().getAppPreferences())) {
                            getGroupManager().onResume();
                        }

                        // In widget mode the map stays minimized; full mode maximizes.
                        if (!isWidget) {
                            getUiManager().setMaximizedMapMode();
                        } else {
                            getUiManager().setMinimizedMapMode();
                        }

                        Log.v("DMD2", "Map Critical --> Map Resume Finished.");
                    });
                });

            }else{//Map is not inited yet
                Log.v("DMD2", "Map Critical --> Map Resume - Delaying since its not resumed yet.");
                // Resume is retried every 1000 ms until callMapInitPost sets mapInited, and stops
                // once the map is destroyed, paused or resumed again (a home widget map opened
                // full screen before it was ready is not shrunk back by the widget's retry).
                final int resume = resumeCount;
                runInBackgroundSlowMulti(() -> {
                    if(!DESTROYED) {
                        mainThreadHandler.post(() -> { if (resume == resumeCount) onResumeMap2(isWidget); });
                    }
                },1000);
            }
        }
    }

    /**
     * Created on the first add. Adding the same listener twice makes it run twice, and remove
     * takes out one entry at a time.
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

    /**
     * At most one lookup thread runs at a time. A request that arrives while it is alive is
     * dropped, not queued. onLocationChanged has already moved prevLocation and the timer by then,
     * so the next try waits for another 10 m and 5 s.
     */
    private Thread addressCheckThread;
    public void addressLocation(final double lat, final double lng) {
        if(mapInited) {
            if(addressCheckThread == null || !addressCheckThread.isAlive()) {
                addressCheckThread = new Thread(() -> {
                    // The lookup runs on its own thread. The result is posted to the main thread,
                    // where it sets the street name and is passed to each listener while the map
                    // is not destroyed.
                    String name = RoadNameReverse.getRoadName(getContext(), getSourceManager().getMapFileTileSources(), lat, lng, false);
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

    /**
     * Speech and the light sensor stop first, then each existing manager, then the view.
     * shutdownNow then interrupts running pool tasks and drops queued ones, so later runOn calls
     * return null. The database closes last.
     */
    public void onDestroyMap() {
        // DESTROYED is set before the view is destroyed, so pending retries stop.
        DESTROYED = true;
        mapInited = false;
        isResumed = false;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        if (lightSensorSwitcher != null) lightSensorSwitcher.stopLightSensor();
        if (gpxManager != null) gpxManager.onDestroy();
        if (uiManager != null) uiManager.onDestroy();
        if (mapControls != null) mapControls.onDestroy();
        if (routeCalculator != null) routeCalculator.onDestroy();
        if (groupManager != null) groupManager.onDestroy();
        if (locationsManager != null) locationsManager.onDestroy();
        if (fireAlertManager != null) fireAlertManager.onDestroy();
        if (speedCameraManager != null) speedCameraManager.onDestroy();
        if (downloaderManager != null) downloaderManager.onDestroy();
        if (kalmanManager != null) kalmanManager.onDestroy();
        if(VTMMapView != null) {
            VTMMapView.onDestroy();
        }
        quickScheduler.shutdownNow();
        slowScheduler.shutdownNow();
        singleThread.shutdownNow();
        singleThread1.shutdownNow();
        singleThread3.shutdownNow();
        groupScheduler.shutdownNow();
        db.close();
    }

    /**
     * Long presses before init are ignored.
     */
    public void mapPress(GeoPoint screenPressPoint){
        if(mapInited) {
            getUiManager().showLongPressScreen(screenPressPoint);
        }
    }

    /** Saves the current position to My Locations under the time of day; false without a fix. */
    public boolean quicklySaveLocation(){
        // The title is the date in the device's date format, a space, then the time in its time
        // format.
        if(location == null){
            return false;
        }
        java.util.Date now = new java.util.Date();
        String title = android.text.format.DateFormat.getDateFormat(getContext()).format(now) + " "
                + android.text.format.DateFormat.getTimeFormat(getContext()).format(now);
        getLocationsManager().getMyLocationsManager().saveMyLocationQuick(location, title);
        return true;
    }

    /**
     * Made by the first ttsSpeak and shut down in onDestroyMap. ttsReady turns true in the
     * engine's init callback.
     */
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private boolean voiceMuted = false;

    public boolean getVoiceMuteState(){
        return voiceMuted;
    }

    public void setVoiceMuteState(boolean muted){
        // Muting also cuts off speech in progress; unmuting does not replay it.
        voiceMuted = muted;
        if(muted && tts != null){
            tts.stop();
        }
    }

    /**
     * Speaks a navigation or warning text unless the voice is muted. The device language is used
     * when the engine has it, else US English. Texts sent before the engine is ready are dropped.
     */
    public void ttsSpeak(String text){
        if(voiceMuted || DESTROYED){
            return;
        }
        if(tts == null){
            // The first text is spoken from the init callback once the engine is up, so it is not
            // lost. The tts null check there skips it if the map was destroyed first. If init
            // fails, tts stays set but never ready, so later texts are dropped.
            tts = new TextToSpeech(getContext(), status -> {
                if(status != TextToSpeech.ERROR && tts != null){
                    int result = tts.setLanguage(Locale.getDefault());
                    if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                        tts.setLanguage(Locale.US);
                    }
                    ttsReady = true;
                    // QUEUE_FLUSH makes each new text cut off whatever is being spoken.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
                }
            });
            return;
        }
        if(ttsReady){
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "DMD2Nav");
        }
    }

    /**
     * Set by startSOS and kept after finishSOS; center, share and navigate act only while it is
     * set.
     */
    public GeoPoint sosLocation;

    /**
     * sosLocation must not be null, because it is dereferenced right away.
     */
    public void startSOS(GeoPoint sosLocation) {
        if (mapInited) {
            this.sosLocation = sosLocation;
            getUiManager().showSOSMenu();
            getUiManager().addSOSPinOnMap("SOS", this.sosLocation.getLatitude(), this.sosLocation.getLongitude());
            centerMapToSOS();
        }
    }

    public void centerMapToSOS(){
        if(mapInited && sosLocation != null) {
            getMapAnimator().animateToLocationAndPause(sosLocation, false);
        }
    }

    public void shareSOS(){
        if(mapInited && sosLocation != null){
            // Builds a Google Maps query link from the decimal latitude and longitude and offers
            // it through the system share chooser.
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
            // The launcher's view model is told to cancel the SOS first; then the menu closes,
            // following resumes and the pin is removed.
            getModulesController().getViewModel().doAction("cancel_sos");
            getUiManager().hideSOSMenu();
            getMapControls().resumeFollowLocationStateOnly();
            getUiManager().removeSOSPin();
        }
    }

    // ---- The legacy launcher's map (MainActivity's map_container, driven by MapFragment) ----

    private static MapInstance instance;

    /** The one map of the legacy launcher; its view comes with AttachMapView. */
    public static MapInstance getInstance() {
        // Created on first call. DestroyMap clears the field, so the next call builds a fresh
        // instance.
        if (instance == null) {
            instance = new MapInstance();
        }
        return instance;
    }

    /**
     * Only the main-looper handler is real here. The controller, pools, database, inflater, views
     * and preference fields are null, and the width is 0; DESTROYED is left as it was.
     */
    private MapInstance() {
        runtime = Runtime.getRuntime();
        modulesController = null;
        map = null;
        layoutInflater = null;
        widthPixels = 0;
        mapUI = null;
        globalDialogs = null;
        AppPreferences = null;
        appGlobalThemeId = 0;
        db = null;
        mainThreadHandler = new Handler(Looper.getMainLooper());
        quickScheduler = slowScheduler = singleThread = singleThread1 = singleThread3 = null;
        groupScheduler = null;
    }

    /** The legacy map's view: the same view as VTMMapView, made by AttachMapView. */
    public MapView mapView;
    /** 0 off, 1 follow the location, 2 follow with the compass (map turned to the heading). */
    public int FollowLocationState = 1;
    public int prevFollowLocationState = 1;
    public boolean pendingFollowLocation = false;
    public boolean LookAround = false;
    public long LookAroundEnterTime = 0;
    /**
     * Set to the current time by every legacy animation.
     */
    public long LastMapAnimate = 0;

    /**
     * setListener keeps a single listener, and SetMapViewVisibility forwards to it; with none set,
     * the call does nothing.
     */
    public interface MapViewListener {
        void SetVisibility(boolean show);
    }

    private MapViewListener mapViewListener;
    private ViewGroup mapViewContainer;

    public void setListener(MapViewListener listener) {
        mapViewListener = listener;
    }

    /** Puts the map view behind the activity's screens; MapFragment shows it while it is open. */
    public void AttachMapView(Activity activity, ViewGroup container) {
        context = activity;
        CanvasAdapter.dpi = activity.getResources().getDisplayMetrics().densityDpi;
        org.oscim.utils.Parameters.THREADED_INIT = true;
        VTMMapView = mapView = new MapView(this);
        mapViewContainer = container;
        container.addView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void SetMapViewVisibility(boolean show) {
        if (mapViewListener != null) {
            mapViewListener.SetVisibility(show);
        }
    }

    /** Restores the last saved position, zoom, tilt and bearing. */
    public void OnCreateActions(Context context) {
        if (mapView == null) return;
        SharedPreferences prefs = PreferencesInstance.getInstance().getPreferences(context);
        MapPosition pos = mapView.map().getMapPosition();
        pos.setPosition(Double.longBitsToDouble(prefs.getLong("MAP_LAT", Double.doubleToLongBits(pos.getLatitude()))),
                Double.longBitsToDouble(prefs.getLong("MAP_LON", Double.doubleToLongBits(pos.getLongitude()))));
        pos.setZoom(prefs.getFloat(FollowLocationState == 2 ? "MAP_ZOOM_COMPASS" : "MAP_ZOOM", 15));
        pos.setTilt(FollowLocationState == 2 ? prefs.getFloat("MAP_TILT", 0) : 0);
        mapView.map().setMapPosition(pos);
    }

    /** Saves the position for the next start and stops drawing. */
    public void PauseMap(Context context) {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        PreferencesInstance.getInstance().getEditor(context)
                .putLong("MAP_LAT", Double.doubleToLongBits(pos.getLatitude()))
                .putLong("MAP_LON", Double.doubleToLongBits(pos.getLongitude())).apply();
        mapView.onPause();
    }

    public void ResumeMap() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * Removes the view and clears the singleton so the next getInstance starts fresh; DESTROYED
     * and the pools are left alone.
     */
    public void DestroyMap() {
        if (mapView != null) {
            mapView.onDestroy();
            if (mapViewContainer != null) mapViewContainer.removeView(mapView);
        }
        VTMMapView = mapView = null;
        mapViewContainer = null;
        mapViewListener = null;
        instance = null;
    }

    /**
     * Every legacy move goes through here as a 300 ms animation. Its callers check mapView for
     * null first.
     */
    private void animateLegacy(MapPosition pos) {
        mapView.map().animator().animateTo(300, pos);
        LastMapAnimate = System.currentTimeMillis();
    }

    /** Centers the map on the fix; in compass mode the map also turns to its bearing. */
    public void AnimateMap(Location location) {
        if (mapView == null || location == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        pos.setPosition(location.getLatitude(), location.getLongitude());
        if (FollowLocationState == 2 && location.hasBearing()) {
            // The heading is negated before use: a heading of 90 becomes a bearing of -90.
            // AnimateMapBearing uses the same sign rule.
            pos.setBearing(-location.getBearing());
        }
        animateLegacy(pos);
    }

    /** Turns the map to the compass heading (compass mode while standing still). */
    public void AnimateMapBearing(float azimuth) {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        pos.setBearing(-azimuth);
        animateLegacy(pos);
    }

    public void ZoomIN() {
        // A scale factor of 2 is one zoom level in; ZoomOUT's 0.5 is one level out.
        if (mapView != null) mapView.map().animator().animateZoom(300, 2, 0, 0);
    }

    public void ZoomOUT() {
        if (mapView != null) mapView.map().animator().animateZoom(300, 0.5, 0, 0);
    }

    /**
     * Moves the centre by a quarter of the view's shorter side and converts that screen point to a
     * map point. Example: a 1080 x 1920 view gives a step of 270, so PanMapRight centres on screen
     * point (810, 960).
     */
    private void panLegacy(float dx, float dy) {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        float step = Math.min(mapView.getWidth(), mapView.getHeight()) / 4f;
        pos.setPosition(mapView.map().viewport().fromScreenPoint(mapView.getWidth() / 2f + dx * step, mapView.getHeight() / 2f + dy * step));
        animateLegacy(pos);
    }

    public void PanMapUp() { panLegacy(0, -1); }

    public void PanMapDown() { panLegacy(0, 1); }

    public void PanMapLeft() { panLegacy(-1, 0); }

    public void PanMapRight() { panLegacy(1, 0); }

    /**
     * Each step is 5 degrees, so from tilt 20 TiltMapUP asks for 25. The value is saved as the
     * compass tilt only while in compass mode.
     */
    private void tiltLegacy(float step) {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        pos.setTilt(pos.getTilt() + step);
        animateLegacy(pos);
        if (context != null && FollowLocationState == 2) {
            PreferencesInstance.getInstance().getEditor(context).putFloat("MAP_TILT", pos.getTilt()).apply();
        }
    }

    public void TiltMapUP() { tiltLegacy(5); }

    public void TiltMapDown() { tiltLegacy(-5); }

    /** Keeps the zoom of the mode being left (compass mode has its own). */
    public void SaveCurrentZoom(boolean compass) {
        if (mapView == null || context == null) return;
        PreferencesInstance.getInstance().getEditor(context)
                .putFloat(compass ? "MAP_ZOOM_COMPASS" : "MAP_ZOOM", (float) mapView.map().getMapPosition().getZoom()).apply();
    }

    /** A pinch while following becomes that mode's zoom. */
    public void CheckForManualZoomAdjust() {
        // Mode 1 stores MAP_ZOOM, mode 2 stores MAP_ZOOM_COMPASS, and mode 0 stores nothing.
        if (FollowLocationState != 0) {
            SaveCurrentZoom(FollowLocationState == 2);
        }
    }

    /** A tilt gesture in compass mode becomes the compass mode's tilt. */
    public void CheckForManualTiltAdjust() {
        if (mapView == null || context == null || FollowLocationState != 2) return;
        PreferencesInstance.getInstance().getEditor(context).putFloat("MAP_TILT", mapView.map().getMapPosition().getTilt()).apply();
    }

    /** Look-around: flat, north up, at its own zoom. */
    public void SetMapPositionLookAround() {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        pos.setBearing(0);
        pos.setTilt(0);
        // Look-around zoom defaults to 12 when none was saved.
        pos.setZoom(PreferencesInstance.getInstance().getPreferences(context).getFloat("MAP_ZOOM_LOOKAROUND", 12));
        animateLegacy(pos);
    }

    /**
     * Uses the context it is given rather than the stored one.
     */
    public void SaveLookAroundZoom(Context context) {
        if (mapView == null) return;
        PreferencesInstance.getInstance().getEditor(context)
                .putFloat("MAP_ZOOM_LOOKAROUND", (float) mapView.map().getMapPosition().getZoom()).apply();
    }

    /** No fix to follow: north up and flat, at the saved zoom. */
    public void ResetMapPosition() {
        if (mapView == null) return;
        MapPosition pos = mapView.map().getMapPosition();
        pos.setBearing(0);
        pos.setTilt(0);
        // Zoom defaults to 15, matching OnCreateActions.
        pos.setZoom(PreferencesInstance.getInstance().getPreferences(context).getFloat("MAP_ZOOM", 15));
        animateLegacy(pos);
    }

    /** Compass mode without a fix: the compass mode's zoom and tilt. */
    public void ResetMapPositionRotate() {
        if (mapView == null) return;
        SharedPreferences prefs = PreferencesInstance.getInstance().getPreferences(context);
        MapPosition pos = mapView.map().getMapPosition();
        // Unlike ResetMapPosition, the bearing is left as it is. Tilt defaults to 0 and zoom to
        // 15.
        pos.setTilt(prefs.getFloat("MAP_TILT", 0));
        pos.setZoom(prefs.getFloat("MAP_ZOOM_COMPASS", 15));
        animateLegacy(pos);
    }
}
