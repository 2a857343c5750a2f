/*
 * Runs a bound Android service that collects positions from the fused provider and the raw GPS
 * provider on a background handler thread, picks one source at a time, screens each fix against
 * rolling accuracy averages, and posts speed, altitude, heading, accuracy and location results to
 * a LocationServiceManager on the main thread. A self-rescheduling one-second timer drives trip,
 * odometer and fuel counters, which are cached in fields and persisted through
 * LocationPreferences. It also restarts location requests when updates stall. When the last client
 * unbinds, the service either stops or moves to the foreground with a notification, depending on
 * startForeground, the exit flags and the granted permissions.
 */
package com.renvaren.dmd2_location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Granularity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_location.EGM96.egm96.Geoid;
import com.renvaren.dmd2_location.recorder.GpxRecorderManager;
import com.renvaren.dmd2_location.roadbook.RoadbookManager;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.List;

public class LocationService extends Service implements LocationListener {

    /**
     * Recovers from a crash on the service thread. It posts to the main thread so that it does not
     * run on the dead looper, and clears mServiceHandler so the next getServiceHandler call starts
     * a fresh HandlerThread. After 4 s it checks whether the timer has run in the last 3 s, and
     * starts OneSecTimer again only if it has not, so a timer that recovered by itself is not
     * doubled.
     */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            if(sessionLogger!=null){
                sessionLogger.reportUnexpectedEvent("Unexpected --> Location Service: Thread Crash: " + throwable.getMessage());
            }
            getInterfaceHandler().post(() -> {
                mServiceHandler = null;
                if (continueTimers) {
                    //Restart timer to avoid location loss
                    getServiceHandler();
                    getServiceHandler().removeCallbacks(OneSecTimer);
                    getServiceHandler().postDelayed(() -> {
                        if ((System.currentTimeMillis() - lastOneSecondTimer) > 3000 && continueTimers) {
                            getServiceHandler().postDelayed(OneSecTimer, 1000);
                        }
                    }, 4000);
                }
            });
        }
    };
    /**
     * Lazily creates the single background looper that hosts every location callback, the timer
     * and the posted preference writes. Each field touched from those posts is meant to be changed
     * only on this thread. The crash handler is attached here so each new thread can recover.
     */
    private Handler getServiceHandler(){
        if(mServiceHandler == null){
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handlerThread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            mServiceHandler = new Handler(handlerThread.getLooper());
        }
        return mServiceHandler;
    }
    private Handler mServiceHandler;
    public static final String TAG = "LocationService";
    public static final String CHANNEL_ID = "dmd2_location_channel";
    public static final int NOTIFICATION_ID = 1;

    private LocationServiceManager serviceManager;
    /**
     * The manager reference is stored at once, but the feature managers are updated on the service
     * thread. If a feature manager does not exist yet, the lazy getter builds it with the new
     * manager. If it exists, it is only handed the new reference.
     */
    public void setLocationServiceManager(LocationServiceManager serviceManager){
        this.serviceManager = serviceManager;
        getServiceHandler().post(()-> {
            if(roadbookManager!=null){
                roadbookManager.setServiceManager(serviceManager);
            }else{
                getRoadbookManager();
            }
            if(recorderManager!=null){
                recorderManager.setServiceManager(serviceManager);
            }else{
                getRecorderManager();
            }
        });
    }

    /* Binder given to clients */
    public IBinder mBinder = new LocalBinder();

    /**
     * Resets both update timestamps before requesting updates, so the 15 s watchdog in
     * oneSecondTimer does not see the gap before the first fix and restart the requests at once.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        logData("Location Service: Service on Bind");
        lastGPSUpdate = System.currentTimeMillis();
        lastFusedUpdate = System.currentTimeMillis();
        getServiceHandler().post(this::startLocationRequest);
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    /**
     * Public switch that clients set to choose what onUnbind does. If it is true, the service
     * tries to stay alive in the foreground after unbinding. If it is false, it stops.
     */
    public boolean startForeground = true;
    private boolean isForeground = false;
    /**
     * Set once requesting GPS_PROVIDER fails with a missing-provider error. After that,
     * startLocationRequest never asks the LocationManager again for the life of this instance.
     */
    private boolean noGPSprovider = false;

    private LocationManager mLocationManager = null;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private long lastGPSUpdate=0;
    private long lastFusedUpdate=0;

    /**
     * Returning true asks the system to call onRebind instead of onBind when a client binds again.
     * Foreground mode needs notificationIntent, because getNotification builds its content
     * PendingIntent from it. API 34 also needs FOREGROUND_SERVICE_LOCATION, and API 28 needs
     * FOREGROUND_SERVICE, plus fine or coarse location in both cases. If the permissions are
     * missing, the service is left running in the background and is not stopped.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logData("Location Service: Service on Unbind - Start Service as Foreground: " + startForeground);

        if(!startForeground || DO_SYSTEM_RESTART || DO_SYSTEM_EXIT){
            logData("Location Service: Service on Unbind - Service is not set for foreground mode, will stop it");
            isForeground = false;
            StopService();
        }else{
            try {
                boolean makeForeground = false;
                if (notificationIntent != null) {
                    if (Build.VERSION.SDK_INT >= 34 && ActivityCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE_LOCATION") == PackageManager.PERMISSION_GRANTED && (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION" ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                        makeForeground = true;
                    } else if (Build.VERSION.SDK_INT >= 28 && ActivityCompat.checkSelfPermission(this,"android.permission.FOREGROUND_SERVICE") == PackageManager.PERMISSION_GRANTED && (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                        makeForeground = true;
                    }
                }
                if (makeForeground) {
                    logData("Location Service: Service on Unbind - Service going to foreground mode");
                    isForeground = true;
                    if (Build.VERSION.SDK_INT >= 29) {
                        // The third argument 8 is the value of
                        // ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, which API 29 and later
                        // accept as the foreground service type.
                        startForeground(NOTIFICATION_ID, getNotification(), 8);
                    } else {
                        startForeground(NOTIFICATION_ID, getNotification());
                    }
                } else {
                    logData("Location Service: Service on Unbind - Service going to foreground mode failed due to permissions");
                    isForeground = false;
                }
            } catch (Exception e) {
                isForeground = false;
                StopService();
            }
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        logData("Location Service: Service on Rebind");
        lastGPSUpdate = System.currentTimeMillis();
        lastFusedUpdate = System.currentTimeMillis();
        isForeground = false;
        stopForeground(NOTIFICATION_ID);
        super.onRebind(intent);
    }

    /**
     * Reports foreground state only while the needed permissions are still granted. A result other
     * than 0 means the permission is not PERMISSION_GRANTED, which is 0. So a permission revoked
     * after onUnbind makes this return false even if isForeground is still true.
     */
    public boolean isForegroundMode() {
        int result1 = ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        if (result1 != 0) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 34) {
            int result2 = ActivityCompat.checkSelfPermission(this, "android.permission.FOREGROUND_SERVICE_LOCATION");
            if (result2 != 0) {
                return false;
            }
        }
        return isForeground;
    }

    public void stopForeground() {
        logData("Location Service: Service Stop Foreground");
        stopForeground(NOTIFICATION_ID);
        StopService();
    }

    @Override
    public void onCreate() {
        logData("Location Service: on Create started");

        PENDING_DESTROY = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // IMPORTANCE_LOW and a null sound keep the permanent foreground notification silent.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "DMD2 LOCATION", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            logData("Location Service: Notification channel set");
        }

        continueTimers = true;
        getServiceHandler().postDelayed(OneSecTimer, 50);

        getServiceHandler().post(()-> {
            // continueTimers is checked because StopService may already have run before this post
            // executes. In that case none of the clients are built.
            if(continueTimers) {
                logData("Location Service: on Create -> on service thread");
                if (Geoid.init()) {
                    logData("Location Service: GeoId initiated successfully");
                } else {
                    logData("Location Service: GeoId failed to start");
                }
                lastGPSUpdate = System.currentTimeMillis();
                lastFusedUpdate = System.currentTimeMillis();

                // The running accuracy averages are seeded from the values saved by the previous
                // StopService. Filtering can then compare against a known figure from the first
                // fix instead of starting from zero.
                averageAccuracy = getLocationPreferences().getAvgLocAcc();
                logData("Location Service: Stored device average location accuracy: " + averageAccuracy);
                averageSpeedAcc = getLocationPreferences().getAvgSpeedAcc();
                logData("Location Service: Stored device average speed accuracy: " + averageSpeedAcc);
                averageAltitudeAcc = getLocationPreferences().getAvgAltitudeAcc();
                logData("Location Service: Stored device average altitude accuracy: " + averageAltitudeAcc);
                averageBearingAcc = getLocationPreferences().getAvgBearingAcc();
                logData("Location Service: Stored device average bearing accuracy: " + averageBearingAcc);

                // Fused results arrive in batches, and only the newest location of each batch goes
                // through the same path as the LocationManager callbacks.
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult.getLastLocation() != null) {
                            onLocationChanged(locationResult.getLastLocation());
                        }
                    }
                };
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                //Seed with the last known location when permitted
                if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // A cached last location is pushed out as unfiltered. Its speed is forced to 0
                    // because a stale fix must not report motion or add to trip counters.
                    mFusedLocationClient.getLastLocation().addOnSuccessListener((Location location) -> {
                        if (location != null) {
                            logData("Location Service: Fused location updating with last known location");
                            notifyAccuracyChange(location.getAccuracy(), false, true);
                            notifyAltitudeChange(egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude()));
                            location.setSpeed(0.0f);
                            sendUnfilteredGPSLocation(location);
                        }
                    });
                }
                int MIN_UPDATE_INTERVAL = 1000;
                // Requests high-accuracy, fine-granularity fixes every 1000 ms with no batching
                // delay and a 1 m minimum displacement. It waits for an accurate first fix, which
                // matches the one-second timer cadence.
                mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, MIN_UPDATE_INTERVAL).setWaitForAccurateLocation(true).setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL).setMaxUpdateDelayMillis(MIN_UPDATE_INTERVAL).setPriority(Priority.PRIORITY_HIGH_ACCURACY).setGranularity(Granularity.GRANULARITY_FINE).setMinUpdateDistanceMeters((float) 1.0D).build();
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // Adds the time the service was stopped to the trip total time, so stop time keeps
                // counting across sessions. Example: stopped 120 s ago with a stored total of 600
                // s gives 720 s. The timestamp is cleared afterwards, so a second onCreate without
                // a StopService in between adds nothing.
                if (getLocationPreferences().getLastSessionTime() != 0) {
                    long time = (int) ((System.currentTimeMillis() - getLocationPreferences().getLastSessionTime()) / 1000) + getLocationPreferences().getTripTotalTime();
                    getLocationPreferences().setTripTotalTime(time);
                    trip_total_time = time;
                    getLocationPreferences().setLastSessionTime(0);
                }
                // Resets the trip when the last timer tick, stamped each second in
                // lastTripTimeStamp, is older than the chosen window. Only 6, 12, 24, 48 and 120
                // hours are handled, and any other stored value does nothing. resetTrip only
                // raises a flag, so the counters are cleared on the next timer tick.
                if (getLocationPreferences().getAutoTripReset()) {
                    logData("Location Service: Checking Auto Trip Reset");
                    int autoResetTime = getLocationPreferences().getAutoTripResetTime();
                    switch (autoResetTime) {
                        case 6:
                            if ((System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp()) > (6 * 60 * 60 * 1000)) {
                                logData("Location Service: Trip Reset - Past defined 6h");
                                resetTrip();
                            }
                            break;
                        case 12:
                            if ((System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp()) > (12 * 60 * 60 * 1000)) {
                                logData("Location Service: Trip Reset - Past defined 12h");
                                resetTrip();
                            }
                            break;
                        case 24:
                            if ((System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp()) > (24 * 60 * 60 * 1000)) {
                                logData("Location Service: Trip Reset - Past defined 24h");
                                resetTrip();
                            }
                            break;
                        case 48:
                            if ((System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp()) > (48 * 60 * 60 * 1000)) {
                                logData("Location Service: Trip Reset - Past defined 48h");
                                resetTrip();
                            }
                            break;
                        case 120:
                            if ((System.currentTimeMillis() - getLocationPreferences().getLastTripTimeStamp()) > (120 * 60 * 60 * 1000)) {
                                logData("Location Service: Trip Reset - Past defined 120h");
                                resetTrip();
                            }
                            break;
                    }
                }
            }
        });

        // Battery Management
        if (powerManager==null){
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }

        // The wake lock is only created here. startLocationRequest acquires it, and StopService or
        // onDestroy releases it. Without reference counting, one release frees it however many
        // times it was acquired.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            try {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.renvaren.dmd2_location::location_service");
                wakeLock.setReferenceCounted(false);
            } catch (Exception ignored) {
            }
        }
    }

    private Runtime runtime;
    /**
     * Converts a WGS84 ellipsoid height to a height above the EGM96 geoid by subtracting the geoid
     * offset at that point. The geoid lookup is skipped when free heap is low. Example: max 256 MB
     * with 160 MB used gives 96*100/256 = 37 percent free, below 41, so the raw altitude is
     * returned unchanged.
     */
    public double egm96Altitude(double wgs84Altitude, double latitude, double longitude){
        if(runtime==null){
            runtime = Runtime.getRuntime();
        }
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        // Skip the geoid correction when less than 41% of the heap is available
        if((int)(100 * (maxMemory - usedMemory) / maxMemory)<41) {
            return wgs84Altitude;
        }
        double offset = Geoid.getOffset(new com.renvaren.dmd2_location.EGM96.Location(latitude, longitude));
        return wgs84Altitude - offset;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logData("Location Service: Service on StartCommand");
        // Indicates that the system should recreate the service, but not use the last intent.
        return START_STICKY;
    }

    // ##############################################################################################
    // ################################# SECTION FOR CUSTOM LOGGING #################################
    // ##############################################################################################

    private SessionLogger sessionLogger;
    private String pendingLogData = "";
    public void setSessionLogger(SessionLogger sessionLogger){
        this.sessionLogger = sessionLogger;
    }

    /**
     * Log lines written before setSessionLogger are queued in pendingLogData, joined by newlines.
     * The whole queue is flushed ahead of the first line logged once a logger exists, so early
     * lifecycle messages keep their order.
     */
    private void logData(String data){
        if(sessionLogger!=null){
            if(!pendingLogData.isEmpty()){
                sessionLogger.logToFile(pendingLogData);
                pendingLogData = "";
            }
            sessionLogger.logToFile(data);
        }else{
            if(pendingLogData.isEmpty()){
                pendingLogData = data;
            }else{
                pendingLogData = pendingLogData + "\n" + data;
            }
        }
    }

    // ##############################################################################################
    // ############################### SECTION FOR TRIP, ODO AND FUEL ###############################
    // ##############################################################################################

    private boolean resetTrip = false;
    private boolean resetOdo = false;

    /**
     * Only raises a flag. The counters are cleared on the service thread in
     * notifyTripOnTimeUpdates at the next timer tick, so this call is safe from any thread and
     * acts within about a second.
     */
    public void resetTrip(){
        resetTrip = true;
    }

    public void resetOdo(){
        resetOdo = true;
    }

    /**
     * Each preference setter logs on the caller's thread and posts the write to the service
     * thread. Reads made there by the timer and the filters therefore see writes in the order they
     * were posted.
     */
    public void setCalculateFuelSettings(boolean use){
        logData("Location Service: Preferences-> Calculate Fuel Level: " + use);
        getServiceHandler().post(()-> getLocationPreferences().setCalculatedFuelLevel(use));
    }

    public void setGPSFilterAccuracy(boolean use){
        logData("Location Service: Preferences-> Filter Location Accuracy: " + use);
        getServiceHandler().post(()-> getLocationPreferences().setFilterAccuracy(use));
    }

    public void setUseMiles(boolean use){
        logData("Location Service: Preferences-> Use Miles: " + use);
        getServiceHandler().post(()-> getLocationPreferences().setUseMiles(use));
    }

    public void setAutoTripReset(boolean use){
        logData("Location Service: Preferences-> Trip Auto Reset: " + use);
        getServiceHandler().post(()-> getLocationPreferences().setAutoTripReset(use));
    }

    public void setAutoTripResetTime(int time){
        logData("Location Service: Preferences-> Trip Reset Time: " + time +"h");
        getServiceHandler().post(()-> getLocationPreferences().setAutoTripResetTime(time));
    }

    // ##############################################################################################
    // ############################### SECTION FOR FEATURE MANAGERS #################################
    // ##############################################################################################

    private RoadbookManager roadbookManager;
    /**
     * Returns null until a LocationServiceManager has been set. Once built, the instance is kept,
     * and the service manager reaches it only through setServiceManager.
     */
    public RoadbookManager getRoadbookManager() {
        if (roadbookManager == null) {
            if(serviceManager!=null){
                logData("Location Service: Roadbook Module Created");
                roadbookManager = new RoadbookManager(this, getServiceHandler(), getInterfaceHandler(), serviceManager);
            }
        }
        return roadbookManager;
    }

    private GpxRecorderManager recorderManager;
    public GpxRecorderManager getRecorderManager() {
        if (recorderManager == null) {
            if(serviceManager!=null){
                logData("Location Service: GPX Recorder Module Created");
                recorderManager = new GpxRecorderManager(this, getServiceHandler(), getInterfaceHandler(), serviceManager);
            }
        }
        return recorderManager;
    }

    private LocationPreferences locationPreferences;
    /**
     * Created on first use from whichever thread asks first. Every trip, odometer, fuel and
     * accuracy value goes through this single instance.
     */
    public LocationPreferences getLocationPreferences() {
        if (locationPreferences == null) {
            logData("Location Service: Location Preferences Module Created");
            locationPreferences = new LocationPreferences(this);
        }
        return locationPreferences;
    }

    private Handler interfaceHandler = null;
    private Handler getInterfaceHandler() {
        if (interfaceHandler == null) {
            interfaceHandler = new Handler(Looper.getMainLooper());
        }
        return interfaceHandler;
    }

    private Intent notificationIntent = null;
    public void setNotificationIntent(Intent intent){
        notificationIntent = intent;
    }

    /**
     * Process-wide flags shared with the rest of the app. DO_SYSTEM_EXIT and DO_SYSTEM_RESTART
     * make onUnbind stop instead of going to the foreground, and make onDestroy end or restart the
     * process. PENDING_DESTROY pauses the timer's work while it is true.
     */
    public static boolean PENDING_DESTROY = false;
    public static boolean DO_SYSTEM_EXIT = false;
    public static boolean DO_SYSTEM_RESTART = false;

    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {
                }
            }
            wakeLock = null;
        }
        logData("Location Service: on Destroy reached");
        mBinder = null;
        continueTimers = false;
        if (mServiceHandler != null) {
            mServiceHandler.getLooper().quitSafely();
        }
        if (DO_SYSTEM_EXIT) {
            Log.v("DMD2Logger", "Location Service: Full App Exit Expected!");
            if (DO_SYSTEM_RESTART) {
                // Builds a fresh task for the app's launcher activity before exiting, so the app
                // comes back on top after System.exit kills the current process.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    Intent intent = Intent.makeRestartActivityTask(launchIntent.getComponent());
                    intent.setPackage(getPackageName());
                    this.startActivity(intent);
                }
            }
            System.exit(0);
        }
        PENDING_DESTROY = false;
        super.onDestroy();
    }

    // Stop Service from binder local callback
    public void StopService() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {
                }
            }
            wakeLock = null;
        }

        getLocationPreferences().setLastSessionTime(System.currentTimeMillis());
        logData("Location Service: Stop Service called");
        stopLocationRequest();
        lastGPSUpdate = System.currentTimeMillis();
        lastFusedUpdate = System.currentTimeMillis();

        // An average of 0 means no qualifying sample was seen in this session. Skipping it keeps
        // the previously stored device average instead of overwriting it with 0.
        if (averageAccuracy != 0) {
            getLocationPreferences().setAvgLocAcc(averageAccuracy);
        }
        if (averageSpeedAcc != 0) {
            getLocationPreferences().setAvgSpeedAcc(averageSpeedAcc);
        }
        if (averageBearingAcc != 0) {
            getLocationPreferences().setAvgBearingAcc(averageBearingAcc);
        }
        if (averageAltitudeAcc != 0) {
            getLocationPreferences().setAvgAltitudeAcc(averageAltitudeAcc);
        }
        if (roadbookManager != null) {
            getRoadbookManager().destroy();
        }
        if (recorderManager != null) {
            getRecorderManager().onDestroy();
        }

        // Clears every queued UI update, so the service manager receives no further notifications
        // after shutdown starts.
        getInterfaceHandler().removeCallbacksAndMessages(null);

        continueTimers = false;
        if(mServiceHandler !=null) {
            try {
                getServiceHandler().removeCallbacks(OneSecTimer);
            }catch (Exception e){
                logData("Location Service: On Destroy - Remove callbacks exceptions: " + e.getMessage());
            }
        }
        try {
            stopSelf();
        }catch (SecurityException ig){
            logData("Location Service: On Destroy - Stop Self Security Exception: " + ig.getMessage());
        }

        mBinder = null;
    }

    /**
     * Builds the ongoing notification required for foreground mode. Tapping it opens
     * notificationIntent. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
     * request code 0, and FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
     * The channel id is set only where channels exist, on API 26 and later.
     */
    private Notification getNotification(){
        //Create the notification
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent broadcastIntent;
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        broadcastIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentText("Location Service Running")
                .setContentTitle("DMD2")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSound(null,null)
                .setSmallIcon(R.drawable.dm_icon_notification)
                .setColor(ContextCompat.getColor(this, R.color.accent_blue))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker("Ticker")
                .setWhen(System.currentTimeMillis())
                .setContentIntent(broadcastIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }

    //Location listener
    private void startLocationRequest(){
        if(wakeLock !=null) {
            wakeLock.acquire(999999999);
        }

        lastFusedUpdate = System.currentTimeMillis();
        lastGPSUpdate = System.currentTimeMillis();

        logData("Location Service: Start location request called");

        if(continueTimers) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                logData("Location Service: Location permission is good");
                try {
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, getServiceHandler().getLooper());
                } catch (Exception e) {
                    if(sessionLogger!=null){
                        sessionLogger.reportUnexpectedEvent("Unexpected --> Location Service: on fused location request " + e.getMessage());
                    }
                }
            }
            if(!noGPSprovider) {
                if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    logData("Location Service: Location Manager (non fused) permissions are good");
                    try {
                        int TIME_UPDATE = 1000;
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME_UPDATE, (float) 1.0, this,getServiceHandler().getLooper());
                    } catch (Exception e) {
                        // A missing GPS provider is recognised only by the exception message text.
                        // Any other failure is reported and retried on the next watchdog restart.
                        if (e.getMessage() != null && (e.getMessage().contains("provider doesn't exist") || e.getMessage().contains("does not exist"))) {
                            logData("Critical --> Location Service: Location Manager (non fused) no GPS provide!");
                            noGPSprovider = true;
                        } else {
                            if(sessionLogger!=null){
                                sessionLogger.reportUnexpectedEvent("Unexpected --> Location Service: on location request (non fused) " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Safe to call before onCreate's posted setup has run: each client is checked for null first,
     * and permission errors are logged instead of thrown.
     */
    private void stopLocationRequest(){
        logData("Location Service: Stop location request called");
        if(mFusedLocationClient!=null) {
            try {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }catch (SecurityException e){
                logData("Location Service: Stop location request fused exception: " + e);
            }
        }
        if(mLocationManager!=null) {
            try {
                mLocationManager.removeUpdates(this);
            }catch (SecurityException e){
                logData("Location Service: Stop location request location manager (non fused) exception: " + e);
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        locationVerifyProviderAndAccuracy(location);
    }

    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {
        // A batch is reduced to its last element, which is taken as the newest fix.
        locationVerifyProviderAndAccuracy(locations.get(locations.size()-1));
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public long getLastGPSUpdateTime(){
        return lastGPSUpdate;
    }
    public long getLastFusedUpdateTime(){
        return lastFusedUpdate;
    }

    /**
     * Chooses one source at a time. Fused fixes are always used. Raw GPS fixes are used only when
     * fused has been silent for more than 2.5 s. Any other provider is used, unfiltered, only when
     * both have been silent for over 5 s. Each source refreshes its own timestamp, which the
     * watchdog and the stopped check read.
     */
    private void locationVerifyProviderAndAccuracy(Location location){
        if(location.getProvider()!=null && !location.getProvider().isEmpty()) {
            if (location.getProvider().equals("fused")) {
                lastFusedUpdate = System.currentTimeMillis();
                locationBuildAccuracyAveraged(location);
            } else if (location.getProvider().equals("gps")) {
                lastGPSUpdate = System.currentTimeMillis();
                if ((System.currentTimeMillis() - lastFusedUpdate) > 2500) {
                    locationBuildAccuracyAveraged(location);
                }
            } else {
                if ((System.currentTimeMillis() - lastFusedUpdate) > 5000 && (System.currentTimeMillis() - lastGPSUpdate) > 5000) {
                    logData("Critical --> Location Service: Provider non fused or gps: " + location.getProvider());
                    notifyAccuracyChange(location.getAccuracy(), false, true);
                    notifyAltitudeChange(egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude()));
                    sendUnfilteredGPSLocation(location);
                }
            }
        }
    }

    /**
     * Passes a fix on without distance or accuracy checks. A speed outside the open range 2.5 to
     * 93 m/s is written back into the location as 0 and reported as not moving.
     * lastFilteredValidSpeed follows the same value, so the timer counts travel time only while
     * the speed is in range.
     */
    private void sendUnfilteredGPSLocation(Location location) {
        if (location.getSpeed() > MIN_SPEED && location.getSpeed() < MAX_SPEED) {
            lastFilteredValidSpeed = location.getSpeed();
            notifySpeedChange(location.getSpeed());
            notifyLocationMovement(true);
        } else {
            lastFilteredValidSpeed = 0;
            location.setSpeed(0);
            notifySpeedChange(0);
            notifyLocationMovement(false);
        }
        notifyUnfilteredLocationUpdate(location);
    }

    // ##############################################################################################
    // ################################ SECTION FOR ACCURACY MANAGER ################################
    // ##############################################################################################

    private ArrayList<Float> averageAccuracyFloat, averageBearingAccuracy, averageSpeedAccuracy, averageAltitudeAccuracy;
    /**
     * Running averages of horizontal, speed, vertical and bearing accuracy. They are loaded from
     * preferences in onCreate, used as filter baselines, and saved again by StopService.
     */
    private float averageAccuracy = 0, averageSpeedAcc = 0, averageAltitudeAcc = 0, averageBearingAcc = 0;
    private long lastVerifiedGLocationUpdate = 0;

    /**
     * Accepts at most one fix per 800 ms from either source, which drops near-duplicate fused and
     * GPS fixes arriving close together. Altitude and accuracy are always sent. The accuracy
     * averages are updated only when the fix is moving within the valid speed range, so stationary
     * jitter does not skew them.
     */
    private void locationBuildAccuracyAveraged(Location location){

        if((System.currentTimeMillis()-lastVerifiedGLocationUpdate)>800){
            lastVerifiedGLocationUpdate = System.currentTimeMillis();

            notifyAltitudeChange(egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude()));
            notifyAccuracyChange(location.getAccuracy(), true, false);

            if(location.getAccuracy()!=0 && location.getSpeed()>MIN_SPEED && location.getSpeed()<MAX_SPEED) {
                // Each window starts with the stored average as its first element and holds at
                // most 61 entries, because the oldest is removed only once the size is over 60,
                // before adding. The horizontal average changes only at 5 or more entries, meaning
                // the seed plus four readings. Example: seed 8 with readings 6, 10, 12 and 4 gives
                // 40/5 = 8.
                if (averageAccuracyFloat == null) {
                    averageAccuracyFloat = new ArrayList<>();
                    averageAccuracyFloat.add(averageAccuracy);
                }
                if(averageAccuracyFloat.size()>60){
                    averageAccuracyFloat.remove(0);
                }
                averageAccuracyFloat.add(location.getAccuracy());
                float averageAcc = 0;
                for (float d : averageAccuracyFloat) {
                    averageAcc += d;
                }

                if(averageAccuracyFloat.size()>4) {
                    averageAccuracy = averageAcc / averageAccuracyFloat.size();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(location.hasSpeedAccuracy()&&location.getSpeedAccuracyMetersPerSecond() != 0 && location.getSpeed()>MIN_SPEED && location.getSpeed()<MAX_SPEED) {
                    if (averageSpeedAccuracy == null) {
                        averageSpeedAccuracy = new ArrayList<>();
                        averageSpeedAccuracy.add(averageSpeedAcc);
                    }
                    if(averageSpeedAccuracy.size()>60){
                        averageSpeedAccuracy.remove(0);
                    }
                    averageSpeedAccuracy.add(location.getSpeedAccuracyMetersPerSecond());
                    float averageAcc = 0;
                    for (float d : averageSpeedAccuracy) {
                        averageAcc += d;
                    }

                    // Speed, vertical and bearing averages change from 4 entries onwards, which is
                    // one fewer reading than the horizontal average needs.
                    if(averageSpeedAccuracy.size()>3) {
                        averageSpeedAcc = averageAcc / averageSpeedAccuracy.size();
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(location.hasVerticalAccuracy()&&location.getVerticalAccuracyMeters() != 0 && location.getSpeed()>MIN_SPEED && location.getSpeed()<MAX_SPEED) {
                    if (averageAltitudeAccuracy == null) {
                        averageAltitudeAccuracy = new ArrayList<>();
                        averageAltitudeAccuracy.add(averageAltitudeAcc);
                    }
                    // The vertical-accuracy average is also saved each time the window is full, so
                    // it survives an unclean shutdown. The other averages are saved only in
                    // StopService.
                    if(averageAltitudeAccuracy.size()>60){
                        averageAltitudeAccuracy.remove(0);
                        getLocationPreferences().setAvgAltitudeAcc(averageAltitudeAcc);
                    }
                    averageAltitudeAccuracy.add(location.getVerticalAccuracyMeters());
                    float averageAcc = 0;
                    for (float d : averageAltitudeAccuracy) {
                        averageAcc += d;
                    }

                    if(averageAltitudeAccuracy.size()>3) {
                        averageAltitudeAcc = averageAcc / averageAltitudeAccuracy.size();
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(location.hasBearingAccuracy()&&location.getBearingAccuracyDegrees() != 0 && location.getSpeed()>MIN_SPEED && location.getSpeed()<MAX_SPEED) {
                    if (averageBearingAccuracy == null) {
                        averageBearingAccuracy = new ArrayList<>();
                        averageBearingAccuracy.add(averageBearingAcc);
                    }
                    if(averageBearingAccuracy.size()>60){
                        averageBearingAccuracy.remove(0);
                    }
                    averageBearingAccuracy.add(location.getBearingAccuracyDegrees());
                    float averageAcc = 0;
                    for (float d : averageBearingAccuracy) {
                        averageAcc += d;
                    }

                    if(averageBearingAccuracy.size()>3) {
                        averageBearingAcc = averageAcc / averageBearingAccuracy.size();
                    }
                }
            }
            validateGPSUpdateOnAccuracy(location, averageAccuracy);
        }
    }
    
    /**
     * Speeds are in m/s: 2.5 m/s is 9 km/h and 93 m/s is about 335 km/h. The distance limits are
     * in metres between consecutive validated fixes, which arrive about one second apart. The
     * accuracy thresholds are the absolute and above-average limits used by
     * processGoodGPSAccuracyUpdate.
     */
    private final double MIN_SPEED = 2.5;
    private final double MAX_SPEED = 93.0;
    private final double MIN_DISTANCE_MEASURE = 2.3;
    private final double MAX_DISTANCE_MEASURE = 83.0;
    private final double MIN_SPEED_ACC = 10;
    private final double MIN_SPEED_ACC_DIFF_AVG = 10;
    
    private final double MIN_ALTITUDE_ACCURACY = 30;
    private final double MIN_ALTITUDE_ACCURACY_DIFF_AVG = 20; 
    
    private final double MIN_BEARING_ACC = 60; 
    private final double MIN_BEARING_ACC_DIFF_AVG = 30; 

    int deviationDo = 0;

    /**
     * With filtering on, horizontal accuracy picks the path. Under 6 m the fix is accepted. From 6
     * to under 30 m it is accepted only if it lies within 10 m of the running average. Example:
     * average 8, reading 15 gives a difference of 7 and is accepted, while reading 25 gives 17 and
     * goes out unfiltered without any speed update. Fixes at 30 m or worse are sent unfiltered.
     */
    private void validateGPSUpdateOnAccuracy(Location location, Float avgAccuracy){
        if (getLocationPreferences().getFilterAccuracy()) {
            if (location.getAccuracy() < 6) {
                processGoodGPSAccuracyUpdate(location);
            } else if (location.getAccuracy() < 30) {
                float accuracy = 0;
                if (location.getAccuracy() < avgAccuracy) {
                    accuracy = avgAccuracy - location.getAccuracy();
                } else if (avgAccuracy < location.getAccuracy()) {
                    accuracy = location.getAccuracy() - avgAccuracy;
                }

                if (accuracy < 10) {
                    processGoodGPSAccuracyUpdate(location);
                } else {
                    notifyUnfilteredLocationUpdate(location);
                }
            } else {
                sendUnfilteredGPSLocation(location);
            }
        } else {
            processGoodGPSAccuracyUpdate(location);
        }
    }

    /**
     * Treats the device as stopped when neither source has delivered a fix for over 3 s. The timer
     * checks this each second.
     */
    private boolean isStoppedBasedOnNoUpdates(){
        return ((System.currentTimeMillis()-getLastGPSUpdateTime()) > 3000 && (System.currentTimeMillis()-getLastFusedUpdateTime()) > 3000);
    }
    
    private Location previousValidatedLocation = null;
    /**
     * The first fix after a rejection, or after startup, only becomes the reference point, because
     * distance checks need a previous fix. With filtering off, every later fix is accepted. With
     * filtering on, a fix is accepted only if its speed is in range, it moved 2.3 to 83 m from the
     * last accepted fix, and each reported accuracy passes. A rejected fix clears the reference,
     * so filtering starts again.
     */
    private void processGoodGPSAccuracyUpdate(Location location) {
        if (previousValidatedLocation == null) {
            //First location after a pause is passed on without filtering
            previousValidatedLocation = location;
            sendUnfilteredGPSLocation(location);
        } else {
            if (!getLocationPreferences().getFilterAccuracy()) {
                lastFilteredValidSpeed = location.getSpeed();
                notifySpeedChange(location.getSpeed());

                double altitudeEGM96 = egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude());
                location.setAltitude(altitudeEGM96);
                notifyAltitudeChange(altitudeEGM96);
                if (location.getBearing() != 0) {
                    notifyHeadingChange(location.getBearing());
                }
                notifyLocationMovement(location.getSpeed() > 3);
                notifyFilteredLocationUpdate(location);
                processFilteredLocationCalculations(location);
                previousValidatedLocation = location;
            } else {
                double distanceMeasure = previousValidatedLocation.distanceTo(location);
                boolean isMeasureDistanceGood = distanceMeasure >= MIN_DISTANCE_MEASURE && distanceMeasure <= MAX_DISTANCE_MEASURE;
                boolean isRealSpeedGood = location.getSpeed() >= MIN_SPEED && location.getSpeed() <= MAX_SPEED;

                int extraSpeedAcc = 0;
                int extraAlt = 0;
                int extraBear = 0;
                // Slow movement, strictly between 2.5 and 11 m/s, loosens each accuracy limit.
                // Example: at 5 m/s the speed-accuracy limit is 10 + 5 = 15, so a reported 12 m/s
                // accuracy passes.
                if (location.getSpeed() > MIN_SPEED && location.getSpeed() < 11) {
                    extraSpeedAcc = 5;
                    extraAlt = 20;
                    extraBear = 30;
                }

                boolean isSpeedAccuracyGood = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) {
                    // A speed accuracy passes if it is within the fixed limit, or no worse than
                    // the running average, or less than the limit above the average. The speed is
                    // stored, and shown only when in range, even if the fix is later rejected for
                    // another reason.
                    if (location.getSpeedAccuracyMetersPerSecond() <= (MIN_SPEED_ACC + extraSpeedAcc) || location.getSpeedAccuracyMetersPerSecond() <= averageSpeedAcc || (location.getSpeedAccuracyMetersPerSecond() - averageSpeedAcc) < (MIN_SPEED_ACC_DIFF_AVG + extraSpeedAcc)) {
                        lastFilteredValidSpeed = location.getSpeed();
                        if (isRealSpeedGood) {
                            notifySpeedChange(location.getSpeed());
                        }
                        isSpeedAccuracyGood = true;
                    } else {
                        isSpeedAccuracyGood = false;
                    }
                } else {
                    lastFilteredValidSpeed = location.getSpeed();
                    if (isRealSpeedGood) {
                        notifySpeedChange(location.getSpeed());
                    }
                    isSpeedAccuracyGood = true;
                }

                boolean isAltitudeAccuracyGood = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                    // Altitude is converted to EGM96 and written into the location before
                    // acceptance, so downstream users of the filtered fix see geoid-relative
                    // height.
                    if (location.getVerticalAccuracyMeters() < (MIN_ALTITUDE_ACCURACY + extraAlt) || location.getVerticalAccuracyMeters() <= averageAltitudeAcc || (location.getVerticalAccuracyMeters() - averageAltitudeAcc) < (MIN_ALTITUDE_ACCURACY_DIFF_AVG + extraAlt)) {
                        double altitudeEGM96 = egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude());
                        notifyAltitudeChange(altitudeEGM96);
                        location.setAltitude(altitudeEGM96);
                        isAltitudeAccuracyGood = true;
                    } else {
                        isAltitudeAccuracyGood = false;
                    }
                } else {
                    double altitudeEGM96 = egm96Altitude(location.getAltitude(), location.getLatitude(), location.getLongitude());
                    notifyAltitudeChange(altitudeEGM96);
                    location.setAltitude(altitudeEGM96);
                    isAltitudeAccuracyGood = true;
                }

                boolean isBearingAccuracyGood = true;
                // Bearing accuracy only vetoes the fix. The heading itself is sent only after
                // every check passes, and only when the bearing is non-zero, because 0 is also
                // what a fix without a bearing reports.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()) {
                    if (location.getBearingAccuracyDegrees() < (MIN_BEARING_ACC + extraBear) || location.getBearingAccuracyDegrees() <= averageBearingAcc || (location.getBearingAccuracyDegrees() - averageBearingAcc) < (MIN_BEARING_ACC_DIFF_AVG + extraBear)) {
                        isBearingAccuracyGood = true;
                    } else {
                        isBearingAccuracyGood = false;
                    }
                }

                if (isRealSpeedGood && isMeasureDistanceGood && isSpeedAccuracyGood && isAltitudeAccuracyGood && isBearingAccuracyGood) {

                    if (location.getBearing() != 0) {
                        notifyHeadingChange(location.getBearing());
                    }
                    notifyLocationMovement(true);
                    notifyFilteredLocationUpdate(location);
                    processFilteredLocationCalculations(location);
                    previousValidatedLocation = location;
                } else {
                    previousValidatedLocation = null;
                    sendUnfilteredGPSLocation(location);
                }
            }
        }
    }

    // ##############################################################################################
    // ################################ SECTION FOR SPEED MANAGER ###################################
    // ##############################################################################################

    private Location previousFilteredLocation = null;
    public Location getLastFilteredLocation(){
        return previousFilteredLocation;
    }

    /**
     * Forwards every accepted fix to the roadbook and the recorder. Trip distance accumulates only
     * between consecutive accepted fixes, so the first accepted fix just sets the starting point.
     */
    private void processFilteredLocationCalculations(Location location){

        if(roadbookManager!=null){
            roadbookManager.updateLocation(location);
        }

        if(recorderManager!=null){
            getRecorderManager().updateLocation(location);
        }

        if(previousFilteredLocation!=null){
            notifyTripOnLocationUpdates(previousFilteredLocation, location);
        }
        previousFilteredLocation = location;
    }

    /**
     * Every notify method hops to the main thread, because the service manager is updated from UI
     * code. The location object is passed as is, after any changes made to it on the service
     * thread.
     */
    private void notifyFilteredLocationUpdate(Location location){
        if(serviceManager!=null){
            getInterfaceHandler().post(()->{
                serviceManager.updateFilteredLocation(location);
            });
        }
    }

    private void notifyUnfilteredLocationUpdate(Location location){
        if(serviceManager!=null){
            getInterfaceHandler().post(()->{
                serviceManager.updateUnFilteredLocation(location);
            });
        }
    }

    private void notifyLocationMovement(boolean moving){
        if(serviceManager!=null){
            getInterfaceHandler().post(()-> serviceManager.updateMovingState(moving));
        }
    }

    /**
     * Filtered and fused accuracy reports are sent with opposite flags. A call with both flags
     * false sends nothing.
     */
    private void notifyAccuracyChange(float accuracy, boolean filtered, boolean fused){
        if(serviceManager!=null){
            if (filtered) {
                getInterfaceHandler().post(() -> serviceManager.notifyAccuracyChange(true, getLocationPreferences().getUseMiles(), accuracy, false));
            } else if(fused){
                getInterfaceHandler().post(() -> serviceManager.notifyAccuracyChange(false, getLocationPreferences().getUseMiles(), accuracy, true));
            }
        }
    }

    private void notifySpeedChange(float meters){
        if(serviceManager!=null) {
            String text = getSpeedText(meters);
            getInterfaceHandler().post(()-> serviceManager.notifySpeedChange(text));
        }
    }

    /**
     * Speeds below 2.5 m/s show as "0", hiding walking-pace and stationary noise. Other speeds go
     * to Conversions in the user's chosen units.
     */
    private String getSpeedText(float meters) {
        if (meters < MIN_SPEED) {
            return "0";
        } else {
            return "" + Conversions.speedFromMeters(meters, getLocationPreferences().getUseMiles());
        }
    }

    // ##############################################################################################
    // ########################## SECTION FOR HEADING AND ALTITUDE MANAGER ##########################
    // ##############################################################################################

    private void notifyHeadingChange(float heading){
        if(serviceManager!=null){
            getInterfaceHandler().post(()-> serviceManager.notifyHeadingChange(heading));
        }
    }

    private void notifyAltitudeChange(double meters){
        if(serviceManager!=null) {
            getInterfaceHandler().post(()-> serviceManager.notifyAltitudeChange(getAltitudeText(meters)));
        }
    }

    /**
     * Truncates toward zero after converting. Example: 100 m shows as "100m", or as 100 * 3.2808 =
     * 328.08, shown as "328ft", when miles are selected.
     */
    private String getAltitudeText(double meters) {
        String text;
        if (getLocationPreferences().getUseMiles()) {
            meters = meters * 3.280839895d;
            text = (int) meters + "ft";
        } else {
            text = (int) meters + "m";
        }
        return text;
    }

    // ##############################################################################################
    // ################################ SECTION FOR ODO MANAGER #####################################
    // ##############################################################################################

    private float odo_total_distance =-1;
    private float trip_total_distance =-1;
    private long trip_total_time = -1;
    private long trip_travel_time =-1;
    private float trip_max_speed=-1;
    private float distanceDoneForFuel = -1;

    public float getOdoDistance() {
        if(odo_total_distance==-1){
            odo_total_distance = getLocationPreferences().getOdoTotal();
        }
        return odo_total_distance;
    }

    private void incrementOdoDistance(float meters) {
        odo_total_distance = getOdoDistance() + meters;
        getLocationPreferences().setOdoDistance(odo_total_distance);
        notifyOdo();
    }

    public void notifyOdo(){
        if(serviceManager!=null) {
            getInterfaceHandler().post(()-> serviceManager.notifyOdoDistance(Conversions.distanceMetersOneDecimal(getOdoDistance(), getLocationPreferences().getUseMiles())));
        }
    }

    public void setOdoDistance(float meters) {
        getServiceHandler().post(()-> {
            odo_total_distance = meters;
            getLocationPreferences().setOdoDistance(odo_total_distance);
            notifyOdo();
        });
    }

    private float getTripTotalDistance(){
        if(trip_total_distance==-1){
            trip_total_distance = getLocationPreferences().getTripTotalDistance();
        }
        return trip_total_distance;
    }

    private void incrementTripTotalDistance(float meters){
        trip_total_distance =getTripTotalDistance() + meters;
        getLocationPreferences().setTripTotalDistance(trip_total_distance);
    }

    private long getTripTotalTime(){
        if(trip_total_time==-1){
            trip_total_time = getLocationPreferences().getTripTotalTime();
        }
        return trip_total_time;
    }

    /**
     * Called once per timer tick, so trip times are counted in whole seconds.
     */
    private void incrementTripTotalTime(){
        trip_total_time = getTripTotalTime() + 1;
        getLocationPreferences().setTripTotalTime(trip_total_time);
    }

    private long getTripTravelTime(){
        if(trip_travel_time==-1){
            trip_travel_time = getLocationPreferences().getTripTravelTime();
        }
        return trip_travel_time;
    }


    private void incrementTripTravelTime(){
        trip_travel_time = getTripTravelTime() + 1;
        getLocationPreferences().setTripTravelTime(trip_travel_time);
    }

    private float getTripMaxSpeed(){
        if(trip_max_speed==-1){
            trip_max_speed = getLocationPreferences().getTripMaxSpeed();
        }
        return trip_max_speed;
    }

    private void setTripMaxSpeed(float meters){
        trip_max_speed = meters;
        getLocationPreferences().setTripMaxSpeed(trip_max_speed);
    }

    public void notifyTripOnRegister(){
        if(serviceManager!=null) {
            getInterfaceHandler().post(() -> serviceManager.notifyTripMaxSpeed(getTripMaxSpeedText()));
            getInterfaceHandler().post(() -> serviceManager.notifyTripDistance(Conversions.distanceMetersOneDecimal(getTripTotalDistance(), getLocationPreferences().getUseMiles())));
        }
    }

    /**
     * Raises the trip maximum only when the fix reports a speed. The same step distance is added
     * to trip, odometer and, when fuel calculation is on, fuel distance.
     */
    private void notifyTripOnLocationUpdates(Location oldLocation, Location newLocation) {
        if (newLocation.hasSpeed() && newLocation.getSpeed() > getTripMaxSpeed()) {
            setTripMaxSpeed(newLocation.getSpeed());
        }
        incrementTripTotalDistance(newLocation.distanceTo(oldLocation));
        incrementOdoDistance(newLocation.distanceTo(oldLocation));
        if (getLocationPreferences().getCalculateFuelLevel()) {
            increaseFuelMileage(newLocation.distanceTo(oldLocation));
        }
        if(serviceManager!=null) {
            getInterfaceHandler().post(() -> serviceManager.notifyTripMaxSpeed(getTripMaxSpeedText()));
            getInterfaceHandler().post(() -> serviceManager.notifyTripDistance(Conversions.distanceMetersOneDecimal(getTripTotalDistance(), getLocationPreferences().getUseMiles())));
        }
    }
    
    private String getTripMaxSpeedText(){
        // A stored maximum under 0.2 m/s, including the initial 0, shows as "0".
        if(getTripMaxSpeed()<0.2){
            return "0";
        }else {
            return "" + Conversions.speedFromMeters(getTripMaxSpeed(), getLocationPreferences().getUseMiles());
        }
    }

    /**
     * Last computed average travel speed in km/h. It is static, so it keeps its value across ticks
     * and service instances, and it is only overwritten when a positive value is computed.
     */
    public static int AVERAGE_SPEED_VALUE;

    /**
     * Runs each second on the service thread. It first applies pending trip or odometer resets,
     * then computes the average speed, then pushes every trip figure to the UI. Trip distance is
     * reset by clearing preferences and setting the field to -1, so the next getter reloads 0.
     */
    private void notifyTripOnTimeUpdates() {
        if(resetTrip){
            resetTrip = false;
            trip_total_distance = -1;
            getLocationPreferences().setTripTotalDistance(0);
            trip_max_speed = 0;
            getLocationPreferences().setTripMaxSpeed(0);
            trip_total_time = 0;
            getLocationPreferences().setTripTotalTime(0);
            trip_travel_time = 0;
            getLocationPreferences().setTripTravelTime(0);
        }

        if(resetOdo){
            resetOdo = false;
            odo_total_distance = 0;
            getLocationPreferences().setOdoDistance(0);
        }

        if (getTripTravelTime() > 0) {
            // Metres per second of travel time, times 3.6, gives km/h. Example: 3600 m over 360 s
            // is 10 m/s, shown as 36. A value over 350 is replaced by 50.
            int average = (int) (getTripTotalDistance() / getTripTravelTime() * 3.6);
            if (average > 0) {
                AVERAGE_SPEED_VALUE = average;
            }
            if (average > 350) {
                AVERAGE_SPEED_VALUE = 50;
            }
            if (average < 0) {
                AVERAGE_SPEED_VALUE = 50;
            }
        }
        if(serviceManager!=null) {
            getInterfaceHandler().post(()-> serviceManager.notifyTripDistance(Conversions.distanceMetersOneDecimal(getTripTotalDistance(), getLocationPreferences().getUseMiles())));
            getInterfaceHandler().post(()-> serviceManager.notifyTripMaxSpeed(getTripMaxSpeedText()));
            notifyOdo();
            notifyFuelRemainingChange();
            getInterfaceHandler().post(()-> serviceManager.setTripTotalTime(Conversions.timeFromSecondsToHourMinuteSecond(getTripTotalTime())));
            getInterfaceHandler().post(()-> serviceManager.setTripTravelTime(Conversions.timeFromSecondsToHourMinuteSecond(getTripTravelTime())));
            // Stop time is total time minus travel time, meaning the seconds counted while the
            // device was not moving above 2.5 m/s.
            getInterfaceHandler().post(()-> serviceManager.setTripStopTime(Conversions.timeFromSecondsToHourMinuteSecond(getTripTotalTime() - getTripTravelTime())));
            if (getTripTravelTime() == 0) {
                getInterfaceHandler().post(()-> serviceManager.setAverageSpeed("0"));
            } else {
                getInterfaceHandler().post(()-> serviceManager.setAverageSpeed(Conversions.speedKmNoLabel(AVERAGE_SPEED_VALUE, getLocationPreferences().getUseMiles())));
            }
        }
    }

    public void notifyFuelRemaining() {
        notifyFuelRemainingChange();
    }

    private void notifyFuelRemainingChange() {
        // Negative fuel distance is clamped to 0. The post is skipped until the main-thread
        // handler exists. The manager is checked again inside the post because it may change
        // before the post runs.
        final float meters = Math.max(getFuelMileage(), 0);
        if (serviceManager != null  && interfaceHandler!=null) {
            getInterfaceHandler().post(()-> {
                if(serviceManager!=null) {
                    serviceManager.notifyFuelRemaining(meters);
                }
            });
        }
    }

    /**
     * Distance driven since the last fuel reset, in metres. It is loaded once from preferences and
     * incremented by accepted fix steps.
     */
    public float getFuelMileage(){
        if(distanceDoneForFuel==-1){
            distanceDoneForFuel = getLocationPreferences().getFuelMileage();
        }
        return distanceDoneForFuel;
    }

    private void increaseFuelMileage(float meters){
        distanceDoneForFuel = getFuelMileage() + meters;
        getLocationPreferences().setFuelMileage(distanceDoneForFuel);
        notifyFuelRemainingChange();
    }

    public void setFuelMileage(float meters){
        getServiceHandler().post(()-> {
            distanceDoneForFuel = meters;
            getLocationPreferences().setFuelMileage(meters);
            notifyFuelRemainingChange();
        });
    }

    public void resetFuel(){
        getServiceHandler().post(()-> {
            distanceDoneForFuel = 0;
            getLocationPreferences().setFuelMileage(0);
            notifyFuelRemainingChange();
        });
    }

    private float lastFilteredValidSpeed = 0;

    // ##############################################################################################
    // ################################# SECTION FOR TIMER METHODS ##################################
    // ##############################################################################################

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Cleared by StopService and onDestroy to end the timer chain. The timer reschedules itself
     * only while this is true.
     */
    private boolean continueTimers = true;

    private long lastOneSecondTimer = 0;
    /**
     * Each tick stamps lastOneSecondTimer for the crash handler. It restarts both subscriptions
     * when neither source has delivered for over 15 s. It stamps the auto-reset timestamp, updates
     * the moving state and travel time, counts total time, and pushes trip figures. It then
     * schedules the next tick 1 s later. While PENDING_DESTROY is set, the tick does nothing and
     * does not reschedule, so the chain stops.
     */
    private void oneSecondTimer(){
        getServiceHandler().post(()-> {
            if (!PENDING_DESTROY) {
                lastOneSecondTimer = System.currentTimeMillis();

                if ((System.currentTimeMillis() - lastGPSUpdate) > 15000 && (System.currentTimeMillis() - lastFusedUpdate) > 15000) {
                    logData("Location Service: Too much time without location updates, restarting location request!");
                    stopLocationRequest();
                    startLocationRequest();
                }

                getLocationPreferences().setLastTripTimeStamp(System.currentTimeMillis());

                if (isStoppedBasedOnNoUpdates()) {
                    notifyAccuracyChange(0, false, false);
                    notifySpeedChange(0);
                    notifyLocationMovement(false);
                    lastFilteredValidSpeed = 0;
                } else {
                    // Travel time grows only while the last accepted speed is above 2.5 m/s and a
                    // fix arrived in the last 3 s. Otherwise the speed is cleared, and the second
                    // counts only toward total time.
                    if (lastFilteredValidSpeed > MIN_SPEED) {
                        notifyLocationMovement(true);
                        incrementTripTravelTime();
                    }
                }
                incrementTripTotalTime();
                notifyTripOnTimeUpdates();

                if (roadbookManager != null) {
                    getRoadbookManager().oneSecondTimer();
                }

                if (continueTimers) {
                    getServiceHandler().postDelayed(OneSecTimer, 1000);
                }
            }
        });
    }
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending tick in StopService
     * and the crash handler.
     */
    private final Runnable OneSecTimer = this::oneSecondTimer;
}
