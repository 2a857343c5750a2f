/*
 * Runs a foreground service that receives location fixes about once a second on a background
 * HandlerThread and adds trip odometer, trip distance, maximum speed and optional fuel mileage
 * into LocationPreferences, sending moving fixes to the GPX recorder. onStartCommand shows the
 * notification, then startTracking registers the GNSS status callback and location updates and
 * starts a one-second tick that counts total and travel time. The location listener, the tick and
 * the GNSS callback are all delivered through bgHandler or its looper, and they share the volatile
 * running, hasGnssFix and lastLocation fields with the main thread. onDestroy stops tracking
 * before it quits that thread.
 */
package com.renvaren.dmd2launcher.LocationHandling;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renvaren.dmd2launcher.LocationHandling.recorder.GpxRecorderManager;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utility.PreferencesHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public class LocationServiceMode extends Service {

    private static final String TAG = "LocationService";

    // Intent actions
    public static final String ACTION_START = "com.renvaren.dmd2launcher.action.START_LOCATION_SERVICE";
    /**
     * ACTION_STOP is the only action that stops the service; any other action, including none,
     * starts it.
     */
    public static final String ACTION_STOP  = "com.renvaren.dmd2launcher.action.STOP_LOCATION_SERVICE";

    private LocationManager locationManager;

    /**
     * A zero distance means updates are limited only by the one-second interval.
     */
    private static final float LOCATION_MIN_DIST_MET = 0.0f;  // sin distancia mínima entre actualizaciones
    private static final long  LOCATION_MIN_TIME_MS  = 1000;  // 1s

    /**
     * Speed in m/s that a fix must exceed to count toward the GPX track and the distances; 2 m/s
     * is 7.2 km/h.
     */
    private static final float MIN_SPEED_MPS        = 2.0f;   // para GPX
    /**
     * A tick counts as travel time only above this speed; 3 m/s is 10.8 km/h.
     */
    private static final float TRAVEL_TIME_SPEED_MPS= 3.0f;   // umbral travel time

    /**
     * Written on the main thread and read on the background thread, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Set by the GNSS callback when at least four satellites are used in the fix.
     */
    private volatile boolean hasGnssFix = false;
    /**
     * Latest fix of any speed, read by the one-second tick.
     */
    private volatile Location lastLocation;            // para el tick de 1s
    /**
     * Baseline for distance: it only moves when distance is added, so slow movement is not lost.
     * For example, if the baseline is at A and slow fixes drift 50 m to B, a fast fix at C 10 m
     * past B adds about 60 m.
     */
    private volatile Location lastTripLocationCheck;   // baseline odómetro DMD

    private Context appContext;
    private LocationPreferences locationPreferences;
    private GpxRecorderManager gpxRecorderManager;

    private Handler bgHandler;
    private HandlerThread bgThread;

    private PreferencesHelper preferencesHelper;

    /**
     * Created on first use, so onDestroy only tears the recorder down if a fix ever reached it.
     */
    public GpxRecorderManager getGpxRecorderManager() {
        if(gpxRecorderManager==null){
            gpxRecorderManager = new GpxRecorderManager(getApplicationContext());
        }
        return gpxRecorderManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        locationPreferences = new LocationPreferences(appContext);
        // Builds the helper from two preference files whose names come from the package name.
        preferencesHelper = new PreferencesHelper( appContext.getSharedPreferences(appContext.getPackageName()+"_1_preferences", MODE_PRIVATE),
                appContext.getSharedPreferences(appContext.getPackageName()+"_preferences", MODE_PRIVATE));
        // The thread must be started before its looper can back the handler.
        bgThread = new HandlerThread("LocationSvc", Process.THREAD_PRIORITY_BACKGROUND);
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        locationManager = (LocationManager) appContext.getSystemService(LOCATION_SERVICE);

        // The channel must exist before startForeground posts the notification on Android O and
        // later.
        createNotificationChannelIfNeeded();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a sticky restart delivers, and it is treated as a start.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // stopSelf leads to onDestroy, which stops tracking.
            stopSelf();
            return START_NOT_STICKY;
        }

        // ACTION_START (o null): arranca como FGS y empieza el tracking
        startInForeground();
        // Runs on every start command; the running guard in startTracking keeps repeated starts
        // from registering twice, while the notification is rebuilt each time.
        startTracking();

        // Si el SO nos mata, “sticky” para que intente revivir con el mismo flujo
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        if(gpxRecorderManager!=null){
            gpxRecorderManager.onDestroy();
        }
        // stopTracking also records this time, but only while tracking is still running.
        locationPreferences.setLastSessionTime(System.currentTimeMillis());
        // Removing the listeners before quitting the thread keeps nothing registered against a
        // dead looper.
        stopTracking();


        // Each teardown step is wrapped separately so that one failure does not skip the rest.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignore) {}
        try { if (bgHandler != null) bgHandler.removeCallbacksAndMessages(null); } catch (Throwable ignore) {}
        try {
            if (bgThread != null) {
                // quitSafely lets messages that are already due finish, and join waits at most 200
                // ms for the thread.
                bgThread.quitSafely();
                try { bgThread.join(200); } catch (InterruptedException ignored) {}
            }
        } catch (Throwable ignore) {}
        if (notification != null) { notification = null; }
        bgHandler = null;
        bgThread = null;
        lastLocation = null;
        lastTripLocationCheck = null;
        appContext = null;
        gpxRecorderManager = null;
        locationPreferences = null;
        preferencesHelper = null;







        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Si el usuario “corta todo”, desmonta limpio para que el FGS no quede calado
        try { stopTracking(); stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignore) {}
        // The onDestroy that follows calls stopTracking again, which returns at once because
        // running is already false.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Tracking
    // ──────────────────────────────────────────────────────────────────────────

    private void startTracking() {
        if (running) return;
        running = true;
        registerGnssCallbackSafe();
        // Without permission this returns early, but the tick below is still scheduled, so time
        // keeps counting.
        requestLocationUpdatesSafe();
        scheduleNextTick();
    }

    private void stopTracking() {
        if (!running) return;
        locationPreferences.setLastSessionTime(System.currentTimeMillis());
        running = false;

        try { locationManager.removeUpdates(locationListener); } catch (Throwable ignore) {}
        try { locationManager.unregisterGnssStatusCallback(gnssCallback); } catch (Throwable ignore) {}

        // This drops the pending tick, and a tick that is already running will not reschedule
        // itself because scheduleNextTick checks running.
        try { if (bgHandler != null) bgHandler.removeCallbacksAndMessages(null); } catch (Throwable ignore) {}
    }

    private boolean hasLocationPermission() {
        // Falls back because onDestroy sets appContext to null.
        Context c = appContext != null ? appContext : getApplicationContext();
        // Either the fine or the coarse permission is enough.
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationUpdatesSafe() {
        if (!hasLocationPermission()) {
            Log.w(TAG, "Missing location permission; will only tick time");
            return;
        }
        try {
            String provider = selectProvider();
            if (provider == null) { Log.w(TAG, "No provider enabled"); return; }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    LocationRequest request = new LocationRequest.Builder(LOCATION_MIN_TIME_MS)
                            .setMinUpdateIntervalMillis(LOCATION_MIN_TIME_MS)
                            .setMinUpdateDistanceMeters(LOCATION_MIN_DIST_MET)
                            .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                            .build();
                    // bgHandler is read on each delivery, so fixes that arrive after onDestroy has
                    // nulled it are dropped.
                    Executor exec = r -> { Handler h = bgHandler; if (h != null) h.post(r); };
                    locationManager.requestLocationUpdates(provider, request, exec, locationListener);
                    return;
                } catch (Throwable e) {
                    Log.w(TAG, "requestLocationUpdates (S+) failed: " + e.getMessage());
                }
            }
            // Used below Android S or when the S+ request threw; updates are delivered on the
            // background looper.
            locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS, LOCATION_MIN_DIST_MET, locationListener, bgThread.getLooper());
        } catch (Throwable t) {
            Log.w(TAG, "requestLocationUpdates failed: " + t.getMessage());
        }
    }

    /**
     * Prefers GPS, then network, then passive, and each check is wrapped so that one failing
     * provider falls through to the next.
     */
    private String selectProvider() {
        try { if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER; } catch (Throwable ignore) {}
        try { if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER; } catch (Throwable ignore) {}
        try { if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) return LocationManager.PASSIVE_PROVIDER; } catch (Throwable ignore) {}
        return null;
    }

    private void registerGnssCallbackSafe() {
        if (!hasLocationPermission()) return;
        // Status callbacks run on the background handler, the same thread as the tick.
        try { locationManager.registerGnssStatusCallback(gnssCallback, bgHandler); }
        catch (Throwable t) { Log.w(TAG, "GNSS callback unavailable: " + t.getMessage()); }
    }

    /**
     * The listener reaches the service only through a weak reference and ignores fixes once the
     * service is collected or running is false.
     */
    private final LocationListener locationListener = new SvcLocationListener(this);

    private static final class SvcLocationListener implements LocationListener {
        private final WeakReference<LocationServiceMode> ref;
        SvcLocationListener(LocationServiceMode s){ this.ref = new WeakReference<>(s); }

        @Override public void onLocationChanged(Location location) {
            // Exceptions from processing are logged here so that the listener keeps receiving
            // later fixes.
            LocationServiceMode s = ref.get(); if (s == null || !s.running) return;
            try { s.processLocation(location); } catch (Throwable e) {
                Log.w(TAG, "processLocation failed: " + e.getMessage());
            }
        }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    }

    private void processLocation(Location location) {
        if (location == null) return;

        // The first fix only sets the baseline and adds no distance.
        if (lastTripLocationCheck == null) {
            lastTripLocationCheck = location;
        } else {
            // DMD: odómetro de viaje subordinado al criterio "hasSpeed && speed > 2"
           if (location.hasSpeed() && location.getSpeed() > MIN_SPEED_MPS) {
                // Fixes within 2 m of the baseline are ignored and keep the old baseline, so small
                // jitter does not add up.
                if(location.distanceTo(lastTripLocationCheck)>2) {
                    try{
                        getGpxRecorderManager().updateLocation(location);
                    }catch (Throwable ex){
                        Log.w(TAG, "GPX updateLocation failed", ex);
                    }

                    // The same distance feeds the odometer, fuel mileage and trip total.
                    float distance = location.distanceTo(lastTripLocationCheck);
                    locationPreferences.setOdoDistance(locationPreferences.getOdoTotal() + distance);
                    try{
                        // Fuel mileage grows only when the calculated fuel level preference is on;
                        // an exception here is swallowed so the trip updates below still run.
                        if(preferencesHelper.getUseCalculatedFuelLevel()){
                            locationPreferences.setFuelMileage(locationPreferences.getFuelMileage()+distance);
                        }
                    }catch (Throwable ex){}
                    // máx. velocidad del viaje
                    if (location.hasSpeed() && location.getSpeed() > locationPreferences.getTripMaxSpeed()) {
                        locationPreferences.setTripMaxSpeed(location.getSpeed());
                    }
                    locationPreferences.setTripTotalDistance(locationPreferences.getTripTotalDistance() + distance);
                    lastTripLocationCheck = location;
                }
            }
        }

        // Updated for every non-null fix, even slow ones, so the tick sees the current speed.
        lastLocation = location;
    }

    // ──────────────────────────────────────────────────────────────────────────
    // 1 Hz scheduler
    // ──────────────────────────────────────────────────────────────────────────

    private final Runnable oneSecondTick = new OneSecondTick(this);

    /**
     * Each run adds one second to total time, and adds one to travel time only with a GNSS fix and
     * a last speed above 3 m/s. For example, ten ticks with a fix and 5 m/s in six of them add 10
     * to total time and 6 to travel time. The speed comes from the last fix, whatever its age.
     */
    private static final class OneSecondTick implements Runnable {
        private final WeakReference<LocationServiceMode> ref;
        OneSecondTick(LocationServiceMode s){ this.ref = new WeakReference<>(s); }
        @Override public void run() {
            LocationServiceMode s = ref.get(); if (s == null || !s.running) return;
            try {
                long total = s.locationPreferences.getTripTotalTime() + 1;
                s.locationPreferences.setTripTotalTime(total);

                long travel = s.locationPreferences.getTripTravelTime();
                Location last = s.lastLocation;
                if (s.hasGnssFix && last != null && last.hasSpeed() && last.getSpeed() > TRAVEL_TIME_SPEED_MPS) {
                    s.locationPreferences.setTripTravelTime(travel + 1);
                    s.locationPreferences.setLastTripTimeStamp(System.currentTimeMillis());
                }
            } catch (Throwable e) { Log.w(TAG, "tick failed: " + e.getMessage()); }
            finally { svcScheduleNextTick(ref.get()); }
        }
        private static void svcScheduleNextTick(LocationServiceMode s){ if(s==null) return; s.scheduleNextTick(); }
    }

    /**
     * Removing before posting keeps at most one tick pending. The 1000 ms delay counts from the
     * end of each run, so the tick slowly drifts later than real seconds.
     */
    private void scheduleNextTick() {
        if (!running) return;
        try {
            // Posting to a looper that has quit would not run, so the thread must still be alive.
            if (bgHandler != null && bgThread != null && bgThread.isAlive()) {
                bgHandler.removeCallbacks(oneSecondTick);
                bgHandler.postDelayed(oneSecondTick, 1000);
            }
        } catch (Throwable ignore) {}
    }

    // ──────────────────────────────────────────────────────────────────────────
    // GNSS callback
    // ──────────────────────────────────────────────────────────────────────────

    private final GnssStatus.Callback gnssCallback = new SvcGnssCallback(this);

    private static final class SvcGnssCallback extends GnssStatus.Callback {
        private final WeakReference<LocationServiceMode> ref;
        SvcGnssCallback(LocationServiceMode s){ this.ref = new WeakReference<>(s); }
        /**
         * This does not check running, so the fix flag can still change between stopTracking and
         * unregistration.
         */
        @Override public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
            LocationServiceMode s = ref.get(); if (s == null) return;
            int used = 0;
            for (int i = 0; i < gnssStatus.getSatelliteCount(); i++) {
                if (gnssStatus.usedInFix(i)) used++;
            }
            // For example, 12 visible satellites with only 3 used in the fix gives false.
            s.hasGnssFix = used >= 4;
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Foreground + notification
    // ──────────────────────────────────────────────────────────────────────────

    private static final int NOTIF_ID = 1001;
    private static final String CHANNEL_ID = "dmd2_trip_foreground";
    private Notification notification=null;

    /**
     * A failure is only logged, and tracking still starts afterwards.
     */
    private void startInForeground() {
        notification = buildNotification();
        try {
            startForeground(NOTIF_ID, notification);
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
        }
    }

    private Notification buildNotification() {
        // The launch intent can be null, in which case the notification has no tap action.
        Intent i = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        PendingIntent pi = null;
        if (i != null) {
            // With these flags a tap reuses an existing activity at the top instead of stacking a
            // new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An immutability flag is required for PendingIntents on Android S and later;
            // UPDATE_CURRENT replaces the extras of an existing one.
            pi = PendingIntent.getActivity(appContext, 0, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setContentTitle(appContext.getString(R.string.app_name))
                .setContentText(appContext.getString(R.string.location_service_running))
                .setSmallIcon(R.drawable.dmd2_icon_splash)
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(true)
                .setColorized(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Channels exist only from Android O; an existing channel is left as is, and low importance
     * keeps the notification silent.
     */
    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID,
                        appContext.getString(R.string.location_service_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                ch.setDescription(appContext.getString(R.string.location_service_channel_desc));
                nm.createNotificationChannel(ch);
            }
        }
    }
}
