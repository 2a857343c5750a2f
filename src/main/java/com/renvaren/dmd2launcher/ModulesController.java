/*
 * Acts as the central hub for the launcher's feature modules. It is built once from the activity's
 * context, main-thread handler, views and preferences, and builds some modules at once: the
 * preferences helper, remote controller, location module, two schedulers, the Room database, the
 * notification manager, the map and the menu. Other modules are built on first use by getters that
 * cache them in fields. Each module receives this controller and reaches the others through its
 * getters. The activity lifecycle calls are passed on to the modules, and onDestroy tears
 * everything down and clears the references, so the controller must not be used after it.
 */
package com.renvaren.dmd2launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.room.Room;

import com.renvaren.dmd2launcher.Apps.AppsView;
import com.renvaren.dmd2launcher.Apps.List.AppsList;
import com.renvaren.dmd2launcher.Dialogs.DialogManager;
import com.renvaren.dmd2launcher.Home.HomeManager;
import com.renvaren.dmd2launcher.Home.Widgets.Indicators.SensorList;
import com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.SystemWidgetManager;
import com.renvaren.dmd2launcher.Libs.PowerBox.PowerBoxManager;
import com.renvaren.dmd2launcher.Libs.TPMS.TPMSmanager;
import com.renvaren.dmd2launcher.LocationHandling.LocationDMD;
import com.renvaren.dmd2launcher.LocationHandling.LocationServiceMode;
import com.renvaren.dmd2launcher.LocationHandling.recorder.RecorderInterface;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2launcher.Map.Map;
import com.renvaren.dmd2launcher.Menu.Menu;
import com.renvaren.dmd2launcher.OBD.ObdServiceManager;
import com.renvaren.dmd2launcher.OBD.ObdView;
import com.renvaren.dmd2launcher.RemoteController.RemoteControllerManager;
import com.renvaren.dmd2launcher.Roadbook.Roadbook;
import com.renvaren.dmd2launcher.RoomDB.DBMain;
import com.renvaren.dmd2launcher.Settings.ItemViewModel;
import com.renvaren.dmd2launcher.Settings.Settings;
import com.renvaren.dmd2launcher.Utility.FileImportHandler;
import com.renvaren.dmd2launcher.Utility.LicenseUtility.LicenseVerifyAPI;
import com.renvaren.dmd2launcher.Utility.NotificationListener.NotificationServiceManager;
import com.renvaren.dmd2launcher.Utility.PreferencesHelper;
import com.renvaren.dmd2launcher.Utility.SDCardUtils;
import com.renvaren.dmd2launcher.Utils.Information;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ModulesController{
    /**
     * Runs one task at a time, in the order submitted. ObdServiceManager and the onStop service
     * timer also use it, so their work is serialized with runSingleThread tasks.
     */
    public final ScheduledExecutorService singleThreadScheduler;
    /**
     * A pool of two threads: tasks submitted here may overlap, so they must not rely on running in
     * any order relative to each other.
     */
    public final ScheduledExecutorService multiThreadScheduler;
    public final LocationDMD locationDMD;

    /**
     * Runs r as soon as possible on the single thread. Any Throwable, including Errors, is caught
     * and logged with its stack trace, so the thread survives and the returned future always
     * completes normally; callers can't learn of a failure through it. Returns null once the
     * scheduler has been shut down by onDestroy, so callers must null-check before cancelling.
     */
    public ScheduledFuture<?> runSingleThread(Runnable r) {
        if (!singleThreadScheduler.isTerminated() && !singleThreadScheduler.isShutdown()) {
            return singleThreadScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    // getMessage() may be null, in which case the logged text begins with the word
                    // "null".
                    StringBuilder msg = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement i : e.getStackTrace()) {
                        msg.append(i.toString()).append("\n");
                    }
                    Log.e("ModulesController", msg.toString());
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
        return null;
    }
    /**
     * Same as the no-delay variant, but r waits delay milliseconds first; e.g. 500 runs it after
     * half a second, and zero or negative runs it at once.
     */
    public ScheduledFuture<?> runSingleThread(Runnable r,int delay) {
        if (!singleThreadScheduler.isTerminated() && !singleThreadScheduler.isShutdown()) {
            return singleThreadScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    StringBuilder msg = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement i : e.getStackTrace()) {
                        msg.append(i.toString()).append("\n");
                    }
                    Log.e("ModulesController", msg.toString());
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Same catch-and-log wrapper as runSingleThread, but on the two-thread pool, so this task may
     * run alongside another one.
     */
    public ScheduledFuture<?> runMultiThread(Runnable r) {
        if (!multiThreadScheduler.isTerminated() && !multiThreadScheduler.isShutdown()) {
            return multiThreadScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    StringBuilder msg = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement i : e.getStackTrace()) {
                        msg.append(i.toString()).append("\n");
                    }
                    Log.e("ModulesController", msg.toString());
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
        return null;
    }
    /**
     * Delayed pool variant; delay is in milliseconds, and it returns null after shutdown just as
     * the others do.
     */
    public ScheduledFuture<?> runMultiThread(Runnable r,int delay) {
        if (!multiThreadScheduler.isTerminated() && !multiThreadScheduler.isShutdown()) {
            return multiThreadScheduler.schedule(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    StringBuilder msg = new StringBuilder(e.getMessage() + "\n");
                    for (StackTraceElement i : e.getStackTrace()) {
                        msg.append(i.toString()).append("\n");
                    }
                    Log.e("ModulesController", msg.toString());
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Cleared in onDestroy, along with the other view and manager references below.
     */
    private Context context;

    private PackageManager packageManager;
    private final Handler mainThreadHandler;
    private final Runtime runtime;
    private final ItemViewModel viewModel;
    private LayoutInflater inflater;

    private View viewsContainer;
    private View mapViewContainer;
    private View mainRoot;
    private FragmentManager fragmentManager;
    private RemoteControllerManager remoteControllerManager;
    /**
     * Passed in by the caller and fixed for the controller's lifetime.
     */
    private final int displayWidth;
    private SharedPreferences preferencesBase;
    private PreferencesHelper preferencesHelper;
    private DBMain DbMain;

    public Context getContext() {
        return context;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }


    public View getViewsContainer() {
        return viewsContainer;
    }

    public View getMapViewContainer() {
        return mapViewContainer;
    }

    public View getMainViewRoot() {
        return mainRoot;
    }

    public ConstraintLayout getDialogsView() {
        return dialogsView;
    }

    private ConstraintLayout dialogsView;
    private DialogManager dialogManager;


    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public RemoteControllerManager getRemoteControllerManager() {
        return remoteControllerManager;
    }

    /**
     * Asks SDCardUtils for the storage root, choosing the SD card or internal storage from the
     * use-SD-card preference. The result may be null, and callers must handle that. This works
     * only before onDestroy, which clears the preferences helper.
     */
    public File getStorageDir()
    {
        File dir = SDCardUtils.getStorageDir(getContext(),getPreferencesHelper().getUseSdCard());
        if(dir==null)
        {
            return null;
        }
            return dir;
    }
    public ItemViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Heap headroom as a percentage of the maximum heap. Used memory is total minus free. Example:
     * max 512 MB, total 200, free 50 gives used 150, headroom 362, and 362*100/512 = 70 after
     * integer truncation. Multiplying before dividing keeps precision, and long arithmetic keeps
     * the product from overflowing.
     */
    public int getAvailableMemoryPercent() {
        final long maxMem =  runtime.maxMemory();
        final long freeMem = maxMem - (runtime.totalMemory() - runtime.freeMemory());
        return (int) ((freeMem * 100) / maxMem);
    }
    /**
     * Returns the maximum heap the VM may grow to, not the device's RAM.
     */
    public long getTotalMemory() {
        final long maxMem =  runtime.maxMemory();

        return maxMem;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public PackageManager getPackageManager() {
        return packageManager;
    }

    public SharedPreferences getPreferencesBase() {
        return preferencesBase;
    }

    public PreferencesHelper getPreferencesHelper() {
        return preferencesHelper;
    }

    public DBMain getDatabase() {return DbMain;}
    /**
     * Public and not final; onDestroy sets it to null.
     */
    public Map map;
    public Map getMap() {
        return map;
    }
    public LocationDMD getLocationDMD() {
        return locationDMD;
    }


    public NotificationServiceManager getNotificationServiceManager() {
        return notificationServiceManager;
    }
    private final NotificationServiceManager notificationServiceManager;

    private final Menu menu;
    public final Menu getMenu() {
        return menu;
    }

    /**
     * Modules created here receive this controller while it is only partly built. At the moment
     * each is created, only the fields assigned above it are set; e.g. RemoteControllerManager and
     * LocationDMD are created before the schedulers, handler, views and database exist.
     */
    public ModulesController (Context context, Handler handler, PackageManager pManager, ItemViewModel viewModel, LayoutInflater inflater, View rootView, FragmentManager fManager, SharedPreferences basePrefs, SharedPreferences prefs, int displayWidth)
    {
        this.context=context;
        this.preferencesBase = basePrefs;
        this.preferencesHelper = new PreferencesHelper(prefs,basePrefs);

        remoteControllerManager=new RemoteControllerManager(this);

        locationDMD=new LocationDMD(this);

        singleThreadScheduler = Executors.newSingleThreadScheduledExecutor();
        multiThreadScheduler = Executors.newScheduledThreadPool(2);

        this.viewModel = viewModel;
        this.packageManager = pManager;
        this.mainThreadHandler = handler;

        runtime = Runtime.getRuntime();


        fragmentManager=fManager;
        this.inflater = inflater;

        this.mainRoot = rootView;

        // All three containers are looked up by id under rootView. If one is missing, findViewById
        // returns null and so does its getter.
        viewsContainer = rootView.findViewById(R.id.views_container);
        mapViewContainer = rootView.findViewById(R.id.map_container);
        dialogsView = rootView.findViewById(R.id.dialogs);

        this.displayWidth = displayWidth;

        // Room database "dmd2_database" with the migration from schema 1 to 2. Room opens it
        // lazily on first access, not at build().
        DbMain = Room.databaseBuilder(getContext(),
                        DBMain.class, "dmd2_database")
                .addMigrations(DBMain.MIGRATION_1_2)
                .build();

        notificationServiceManager=new NotificationServiceManager(this);


        // Marks the controller resumed at construction, so isResumed() is true before the first
        // onResume call.
        isResumed = true;

        // The map is created before the recorder listener because the listener's callbacks call
        // into it. Each callback reads the map field at the time it fires rather than capturing
        // the instance.
        map = new Map(this,(ViewGroup) mapViewContainer);
        // The map draws the live recording: the recorder hands it each point, waypoint pin, state and clear.
        locationDMD.getGpxRecorderManager().interfaceAddRecorderListener(new RecorderInterface() {
            @Override public void addRecordedPoint(EntityRecorderPoint point) {
                map.getMapInstance().getGpxRecorder().addRecordingPoint(point);
                // The point is added on whatever thread the recorder calls from, but the dialog
                // refresh is posted to the map's main-thread handler because view updates must run
                // on the UI thread.
                map.getMapInstance().getMainThreadHandler().post(() -> map.getMapInstance().getUiManager().updateRecorderDialog());
            }
            @Override public void addRecorderWaypoint(String title, String symbol, double latitude, double longitude) {
                map.getMapInstance().getGpxRecorder().addRecorderPinOnMap(title, symbol, latitude, longitude);
            }
            @Override public void setRecorderState(int state) { map.getMapInstance().getUiManager().setRecorderStatus(state); }
            @Override public void errorSavingGPX() { Log.e("GPXRecorder", "Saving the recording failed; it stays in the database"); }
            @Override public void clearRecording() { map.getMapInstance().getGpxRecorder().clearRecording(); }
        });
        // The menu is built over the view with id menu under the main root.
        menu = new Menu(this,(ViewGroup) getMainViewRoot().findViewById(R.id.menu));

        // License checks start only when LicenseVerifyAPI reports they are needed. The instance is
        // created once and released in onDestroy.
        final boolean useLicenceCheck = LicenseVerifyAPI.doWeNeedLicenseChecks(getContext());
        if (useLicenceCheck) {
            if (licenseVerifyAPI == null) {
                licenseVerifyAPI = new LicenseVerifyAPI();
            }
            licenseVerifyAPI.startValidations(this);
        }
    }

    private boolean isResumed = false;
    public boolean isResumed() {
        return isResumed;
    }


    /**
     * A pending delayed start of the background location service. It is non-null from onStop until
     * onResume or onDestroy clears it.
     */
    private ScheduledFuture<?> startServiceTimer = null;

    /**
     * Undoes the backgrounding steps and resumes the modules in turn; it ends by resuming
     * location.
     */
    public void onResume()
    {
        try {
            // cancel(false) stops a start that has not yet run without interrupting one already
            // running. Resetting to null lets a later onStop schedule again, since onStop
            // schedules only when the field is null.
            if (startServiceTimer != null) {
                startServiceTimer.cancel(false);
                startServiceTimer = null;
            }
        }catch (Throwable ignore ){}
        isResumed = true;
        // Refreshes the app list unless a refresh is already in progress.
        if (!getApps().getIsWorking()) {
            getApps().updateAppsList();
        }
        getMap().onResumeActivity();
        // Connects OBD only when the profile has a Bluetooth device chosen or the wonderlinq
        // option is on. The getter creates the OBD manager on first use.
        if(!getPreferencesHelper().getPreferencesProfile().getString("bluetooth_list_preference", "").isEmpty()||getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false))
        {
            getObdServiceManager().connectOBD();
        }
        // TPMS resumes only if it was already created; unlike getTpmSmanager, this check never
        // creates it.
        if (tpmSmanager != null) {
            tpmSmanager.onResume();
        }
        getMenu().onResume();
        if (remoteControllerManager != null) {
            getRemoteControllerManager().onResume();
        }
        // The notification listener is skipped on DMD bike models. onPause unbinds under the same
        // condition, so binds and unbinds stay paired.
        if (!Information.isDMDBikeModel()) {
            getNotificationServiceManager().bindService();
        }
        // If the background location service is running, for example after onStop started it, a
        // STOP action is sent to it, since the launcher is in front again.
        if (isMyServiceRunning(context, LocationServiceMode.class)) {
            try {
                Intent gpsTrackerServiceMode = new Intent(getContext().getApplicationContext(), LocationServiceMode.class);
                gpsTrackerServiceMode.setAction("com.renvaren.dmd2launcher.action.STOP_LOCATION_SERVICE");
                ContextCompat.startForegroundService(getContext().getApplicationContext(), gpsTrackerServiceMode);
            } catch (Throwable ex) {
                Log.v("SendToBackgroundLogic", "Failed to stop LocationServiceMode on resume", ex);
            }
        }
        getLocationDMD().onResume();
    }

    /**
     * Scans the running services for one whose class name matches serviceClass. Since Android 8
     * getRunningServices lists only the caller's own services, which covers this app's service.
     */
    public static boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Mirrors onResume: pauses the map, remote controller, menu and TPMS; closes the OBD and power
     * box connections; pauses location and the notification binding; then clears isResumed.
     */
    public void onPause()
    {


        getMap().onPauseActivity();
        if (remoteControllerManager != null) {
            getRemoteControllerManager().onPause();
        }

        if (menu != null) {
            getMenu().onPause();
        }
        if (tpmSmanager != null) {
            tpmSmanager.onPause();
        }


        // Uses the field rather than the getter, so a manager that was never created is not built
        // here just to disconnect it.
        if(obdServiceManager != null) {
            getObdServiceManager().disconnectOBD();
        }

        if(powerBoxManager != null)
        {
            powerBoxManager.close();
        }

        getLocationDMD().onPause();

        if (!Information.isDMDBikeModel()) {
            getNotificationServiceManager().unbindService();
        }

        isResumed = false;
    }
    /**
     * Runs on the single-thread scheduler two seconds after onStop. It rechecks that the timer was
     * not cancelled in the meantime before sending the START action. Any exception from starting
     * the foreground service is swallowed.
     */
    private void startLocationServiceIfTimerPending() {
        try {
            if (startServiceTimer != null && !startServiceTimer.isCancelled()) {
                Intent gpsTrackerServiceMode = new Intent(getContext().getApplicationContext(), LocationServiceMode.class);
                gpsTrackerServiceMode.setAction("com.renvaren.dmd2launcher.action.START_LOCATION_SERVICE");
                ContextCompat.startForegroundService(getContext().getApplicationContext(), gpsTrackerServiceMode);
            }
        } catch (Exception ignore) {}
    }
    private LicenseVerifyAPI licenseVerifyAPI;

    /**
     * Sent to the background with the run-as-service setting on, the location service takes over
     * after a short wait, unless the launcher comes back first (onResume cancels the timer).
     */
    public void onStop()
    {
        // Schedules only when no timer is set. The field stays set after the task runs, so a new
        // start can be scheduled only after onResume or onDestroy clears it.
        if (getPreferencesHelper().getRunAsService() && startServiceTimer == null) {
            startServiceTimer = singleThreadScheduler.schedule(this::startLocationServiceIfTimerPending, 2, TimeUnit.SECONDS);
        }
    }
    /**
     * Each teardown step is wrapped in its own try, so a module that throws does not stop the
     * rest. The order is: the timer, license, views and feature managers first, then the database,
     * containers and location, then the schedulers and handler, and finally every reference.
     */
    public void onDestroy()
    {
        try {
            if (startServiceTimer != null) {
                startServiceTimer.cancel(false);
                startServiceTimer = null;
            }
        }catch (Throwable ignore){}
        if (licenseVerifyAPI != null) {
            licenseVerifyAPI.onDestroy();
        }
        try {
            if(homeManager != null) {
                homeManager.destroyView();
            }
        }catch (Exception ignore){}
        homeManager=null;
        try{
            if(systemWidgetManager != null)
            {
                getSystemWidgetManager().stopWidgetManager();
            }
        }catch (Exception ignore){}
        systemWidgetManager=null;
        try{
            if(map != null) {
                getMap().onDestroy();
            }
        }catch (Exception ignore){}
        map=null;
        try{
            if(remoteControllerManager != null) {
                getRemoteControllerManager().onDestroy();
            }
        }catch (Exception ignore){}
        try {
            if (appsView != null) {
                appsView.destroyView();
            }
        }catch (Exception ignore){}
        appsView=null;
        try{
            if(roadbook != null) {
                roadbook.destroyView();
            }
        }catch (Exception ignore){}
        roadbook=null;
        try {
            if (apps != null) {
                getApps().onDestroy();
            }
        }catch (Exception ignore){}
        apps=null;
        try{
            if(obdView != null) {
                obdView.onDestroy();
            }
        }catch (Exception ignore){}
        obdView=null;

        // Disconnect and destroy are guarded separately, so onDestroy still runs when
        // disconnecting throws.
        try{
            if(obdServiceManager != null) {
                obdServiceManager.disconnectOBD();
            }
        }catch (Exception ignore){}

        try{
            if(obdServiceManager != null) {
                obdServiceManager.onDestroy();
            }
        }catch (Throwable ignore){}
        obdServiceManager=null;

        try{
            if(menu != null) {
                getMenu().onDestroy();
            }
        }catch (Exception ignore){}


        try{
            if(tpmSmanager != null) {
                getTpmSmanager().onDestroy();
            }
        }catch (Throwable ignore){}
        tpmSmanager =null;

        try{
            if(dialogManager != null) {
                dialogManager.clearAll();
            }
        }catch (Throwable ignore){}
        dialogManager =null;
        try {
            if (this.notificationServiceManager != null) {
                this.notificationServiceManager.onDestroy();
            }
        }catch (Throwable ignore){}

        // The database is closed only after the modules above have been destroyed.
        try{
            if(getDatabase() != null) {
                getDatabase().close();
            }
        }catch (Exception ignore){}

        DbMain=null;


        // Emptying the containers detaches the module views from the activity's layout.
        try{
            if(viewsContainer instanceof ViewGroup) {
                ((ViewGroup) viewsContainer).removeAllViews();
            }
        }catch (Exception ignore){}
        try{
            if(mapViewContainer instanceof ViewGroup) {
                ((ViewGroup) mapViewContainer).removeAllViews();
            }
        }catch (Exception ignore){}
        try{
            if(dialogsView instanceof ViewGroup) {
                ((ViewGroup) dialogsView).removeAllViews();
            }
        }catch (Exception ignore){}

        try{
            if(locationDMD != null) {
                locationDMD.onDestroy();
            }
        }catch (Exception ignore){}
        // shutdown() lets queued tasks finish but rejects new ones. From here on, runSingleThread
        // and runMultiThread return null.
        try{
            if(singleThreadScheduler != null) {
                singleThreadScheduler.shutdown();
            }
        }catch (Exception ignore){}
        try{
            if(multiThreadScheduler != null) {
                multiThreadScheduler.shutdown();
            }
        }catch (Exception ignore){}
        try{
            // Passing null removes every pending callback and message on this handler, including
            // those posted by other modules through getMainThreadHandler.
            if(mainThreadHandler != null) {
                mainThreadHandler.removeCallbacksAndMessages(null);
            }
        }catch (Exception ignore){}

        // Clears the remaining references, including the context; no getter should be called after
        // this.
        licenseVerifyAPI=null;
        remoteControllerManager=null;
        appsView=null;
        roadbook=null;
        apps=null;
        homeManager=null;
        sensorList=null;
        systemWidgetManager=null;
        fileImportHandler=null;
        fragmentManager=null;
        packageManager=null;
        inflater=null;
        viewsContainer=null;
        mapViewContainer=null;
        dialogsView=null;
        mainRoot=null;
        preferencesBase=null;
        preferencesHelper=null;
        context=null;
    }

    /**
     * Checks the permissions a location foreground service needs. Fine or coarse location is
     * required. From Q, background location is also required; from P, FOREGROUND_SERVICE; from
     * Android 14, FOREGROUND_SERVICE_LOCATION; and from Tiramisu, POST_NOTIFICATIONS. Example: on
     * Android 13 with fine and background location granted but notifications denied, the result is
     * false. Any exception also gives false.
     */
    private boolean hasForegroundServicePrereqs() {
        try {
            final Context context = getContext();
            if (context == null)
                return false;

            boolean hasLocation = ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean hasBackgroundLocation = ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED;
                // From Q on, foreground location alone is not enough.
                hasLocation = hasLocation && hasBackgroundLocation;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                   return false;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.FOREGROUND_SERVICE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean hasNotifications = ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED;
                return hasLocation && hasNotifications;
            }

            return hasLocation;
        } catch (Throwable t) {
            Log.w("DMD2", "Permission check failed", t);
            return false;
        }
    }


    private PowerBoxManager powerBoxManager;
    private FileImportHandler fileImportHandler;
    private TPMSmanager tpmSmanager;

    /**
     * Like the other lazy getters below, this creates the module on first call, logs the creation
     * under "ShutdownCheck" and returns the cached instance afterwards.
     */
    public PowerBoxManager getPowerBoxManager()
    {
        if (powerBoxManager == null) {
            Log.v("ShutdownCheck", "getPowerBoxManager");

            powerBoxManager = new PowerBoxManager(this);
        }
        return powerBoxManager;
    }
    public FileImportHandler getFileImportHandler()
    {
        if (fileImportHandler == null)
        {
            Log.v("ShutdownCheck", "fileImportHandler");

            fileImportHandler=new FileImportHandler(this);
        }
        return fileImportHandler;
    }
    public TPMSmanager getTpmSmanager(){
        if (tpmSmanager == null)
        {
            Log.v("ShutdownCheck", "tpmSmanager");

            tpmSmanager=new TPMSmanager(this);
        }
        return tpmSmanager;
    }

    public DialogManager getDialogManager() {
        if (dialogManager == null)
        {
            Log.v("ShutdownCheck", "dialogManager");

            // Built over the inflater and the dialogs container as they are at first use.
            // onDestroy clears the dialogs and drops the manager.
            dialogManager = new DialogManager(getInflater(),getDialogsView());
        }
        return dialogManager;
    }

    public ObdServiceManager getObdServiceManager() {
        if (obdServiceManager == null) {
            Log.v("ShutdownCheck", "obdServiceManager");
            // The OBD manager gets the single-thread scheduler, so its scheduled work runs in
            // order with runSingleThread tasks.
            obdServiceManager = new ObdServiceManager(this,singleThreadScheduler);
        }
        return obdServiceManager;
    }
    public ObdServiceManager obdServiceManager;
    private AppsList apps;
    public AppsList getApps() {
        if (apps == null)
        {
            Log.v("ShutdownCheck", "apps");

            apps = new AppsList(this);
        }
        return apps;
    }
    private SensorList sensorList;
    public SensorList getSensors() {
        if (sensorList == null)
        {
            Log.v("ShutdownCheck", "sensorList");

            sensorList = new SensorList(this);
        }
        return sensorList;
    }
    private SystemWidgetManager systemWidgetManager;
    public SystemWidgetManager getSystemWidgetManager() {
        if (systemWidgetManager == null) {
            systemWidgetManager = new SystemWidgetManager(this);
        }
        return systemWidgetManager;
    }
    private HomeManager homeManager;
    public HomeManager getHomeManager() {
        if (homeManager == null)
        {
            Log.v("ShutdownCheck", "homeManager");

            homeManager = new HomeManager(this);
        }
        return homeManager;
    }
    /**
     * Set to true when the OBD view is first created. onDestroy drops the view but does not reset
     * this flag.
     */
    public boolean obdviewCreated = false;
    private ObdView obdView;
    public ObdView getOBD() {
        if (obdView == null) {
            obdviewCreated=true;
            Log.v("ShutdownCheck", "obdView");

            obdView = new ObdView(this);
        }
        return obdView;
    }
    private AppsView appsView;
    public AppsView getAppsView() {
        if (appsView == null)
        {
            Log.v("ShutdownCheck", "appsView");

            appsView = new AppsView(this);
        }
        return appsView;
    }
    /**
     * Set after the Roadbook is built, so it stays false if that constructor throws.
     */
    public boolean roadbookCreated = false;
    private Roadbook roadbook;
    public Roadbook getRoadbookView() {
        if (roadbook == null)
        {
            Log.v("ShutdownCheck", "roadbook");
            roadbook = new Roadbook(this);
            roadbookCreated=true;
        }
        return roadbook;
    }
    private Settings settingsView;
    public Settings getSettingsView() {
        if (settingsView == null)
        {
            Log.v("ShutdownCheck", "settingsView");
            settingsView = new Settings(this);
        }
        return settingsView;
    }

    /**
     * Asks the home screen, through the ViewModel action "HideBottomSlot", to hide its bottom
     * slot; code observing the ViewModel handles it.
     */
    public void requestHomeHideBottomSlot() {
        getViewModel().doAction("HideBottomSlot");
    }

    /**
     * The counterpart action, "ShowBottomSlot", restores the bottom slot.
     */
    public void requestHomeShowBottomSlot() {
        getViewModel().doAction("ShowBottomSlot");
    }
}
