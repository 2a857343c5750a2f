/*
 * Runs a location service that takes fixes from two sources, the fused provider callback (source
 * 0) and the platform GPS listener (source 1), along with wheel-tick broadcasts that carry a speed
 * and a trip total. Fixes are filtered, and the accepted ones add distance to the static trip,
 * roadbook, odometer and fuel-mileage counters and are posted to registered LocationInterface
 * listeners on the main thread. Two self-rescheduling timers run on a background HandlerThread:
 * the one-second timer counts trip time and applies the reset and edit flags that other classes
 * set, and the two-second timer saves the counters and publishes stale-location updates. After
 * onCreate, the timers start only when StartServiceProper is called, and fixes arrive only after
 * requestLocationUpdates is called. Binding a client takes the service out of the foreground, and
 * unbinding puts it back in with a notification.
 */
package com.renvaren.dmd2launcher.Global.LocationManager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.renvaren.dmd2launcher.Database.DbInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.LocationManager.GpxRecorder.GpxRecorder;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements LocationListener so that the service itself receives platform GPS fixes through
 * onLocationChanged, next to the fused-provider callback.
 */
public class FusedLocationService extends Service implements LocationListener{

    public static final String TAG = FusedLocationService.class.getSimpleName();

    /**
     * Created on first access and kept in a static field, so every service instance in the process
     * records into the same GpxRecorder.
     */
    private static GpxRecorder gpxRecorder=null;

    public static GpxRecorder getGpxRecorder() {
        if(gpxRecorder==null){
            gpxRecorder=new GpxRecorder();
        }
        return gpxRecorder;
    }

    /**
     * Set to true only after startService succeeds in StartServiceProper, and cleared in
     * onDestroy.
     */
    public boolean ServiceRunningProper=false;

    /**
     * Returned from onBind so that a bound client can get this instance through
     * LocalBinder.getService.
     */
    public final IBinder mBinder = new LocalBinder();

    public static final String CHANNEL_ID = "dmd2_location_channel";

    /**
     * The same id is used for startForeground and for every notify call, so each update replaces
     * the one ongoing notification.
     */
    public static final int NOTIFICATION_ID = 12345678;

    private NotificationManager mNotificationManager;

    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient mFusedLocationClient;

    private LocationCallback mLocationCallback;

    /**
     * Set only by GPS-provider fixes whose accuracy is below 10 m. Fused fixes never reach this
     * field.
     */
    public static Location LastPureLocation;

    private Handler mServiceHandler;

    public static boolean calcFuel=false;

    public static boolean editOdo=false;

    /**
     * Value that the next one-second tick copies into odometer while editOdo is set.
     */
    public static double new_odometer=0;

    /**
     * Seeded first from the saved LASTLAT/LASTLONG, then from the fused provider's last location,
     * then from each accepted fix. Its coordinates are saved every two seconds.
     */
    public static Location LastKnownLocation;

    /**
     * Latest accepted fix, null until the first one is accepted and cleared again by
     * removeLocationUpdates. The wheel receiver and the two-second timer change its speed and
     * accuracy in place.
     */
    public static Location Location;

    /**
     * Both runnables run on mServiceHandler and post themselves again unless StopTimers is set.
     */
    private final Runnable OneSecTimer = this::OneSecActions;

    private final Runnable TwoSecTimer= this::TwoSecsActions;

    /**
     * Suffix that names which source produced the last accepted fix. It is empty in portrait mode.
     */
    public static String Provider="";

    SharedPreferences Preferences;

    SharedPreferences.Editor PreferencesEditor;

    /**
     * Created on first add. Add skips duplicates, so each listener gets each update once.
     */
    public static List<LocationInterface> LocationInterfaces;

    public static float Bearing;

    /**
     * In m/s, the unit of Location.getSpeed. The wheel receiver converts its value into the same
     * unit.
     */
    public static double Speed;

    /**
     * 901 until the first fix arrives. The two-second timer overwrites it with 999 or 2000 when
     * fixes stop coming.
     */
    public static float CurrAccuracy=901;

    public static boolean TripRunning=true;

    public static long travel_total_time = 0; //total travel time in seconds
    public static long travel_moving_time = 0; //total travel moving time in seconds
    public static double travel_distance = 0; //total travel distance in kilometers
    public static double averagespeed = 0; //average travel speed during moving
    public static double travel_maxspeed = 0; //max speed during travel
    public static double terrain_initial_odo=0.0; //Initial odo value of carpe wheel fed trips for calculations
    public static double terrain_current_odo = 0.0; //Current odo value of carpe fed trips
    public static double terrain_prev_current_odo = 0.0; //Previous odo value of carpe fed trips
    public static int terrain_speed_mode = 0; //0 = Gps, 1 = Off Board, 2 = Hybrid
    public static int terrain_odo_mode = 0; //0 = Gps, 1 = Carpe, 2 = Hybrid
    public static double mileage_done; //used to calculate fuel consumption
    public static double total; // roadbook total odo value
    public static double partial; // roadbook partial odo value
    public static boolean resetMileageDone = false;
    public static boolean resetTrip = false;
    public static long lasttrip_timestamp = 0; //last trip timestamp
    public static double odometer;

    /**
     * These three defaults are overwritten in onCreate from preferences. minSpeed is then held in
     * m/s.
     */
    public static double minAccuracy=15;

    public static double minDistance=1;

    public static double minSpeed=0.8;

    /**
     * Safe to call before any listener exists, because the list is created here on first use.
     */
    public static void AddLocationInterface(LocationInterface locinterface){
        if(LocationInterfaces==null){
            LocationInterfaces= new ArrayList<>();
        }
        if(!LocationInterfaces.contains(locinterface)){
            LocationInterfaces.add(locinterface);
        }
    }

    /**
     * Does nothing when no listener has ever been added.
     */
    public static void RemoveLocationInterface(LocationInterface locinterface){
        if(LocationInterfaces!=null) {
            LocationInterfaces.remove(locinterface);
        }
    }

    @Override
    public void onCreate() {

        // The database is initialised before any counter is loaded.
        DbInstance.getInstance().init(getApplicationContext());

        NoLocationCounter=0;
        FirstLock=false;

        InterfaceHandler=new Handler(Looper.getMainLooper());

        StopTimers=false;

        ServiceRunning=true;

        RegisteredLocation=false;

        Preferences = getSharedPreferences
                (getPackageName() + "_preferences", Context.MODE_PRIVATE);

        PreferencesEditor = Preferences.edit();

        // The trip counts when trip_always_running is true, or when it is false but a manual trip
        // has been started.
        TripRunning = Preferences.getBoolean("trip_always_running", true);

        if (TripRunning == false) {
            if (Preferences.getBoolean("ManualTripStarted", false) == true) {
                TripRunning = true;
            }
        }

        // A saved maximum above 400 is treated as invalid and reset to 0, which is the same bound
        // ProcessLocation uses when it accepts a new maximum.
        travel_maxspeed = getDouble(Preferences, "tripA_travel_max_speed");

        if (travel_maxspeed > 400) {
            travel_maxspeed = 0;
        }
        travel_total_time = Preferences.getLong("tripA_travel_total_time", 0);

        travel_moving_time = Preferences.getLong("tripA_travel_moving_time", 0);

        travel_distance = getDouble(Preferences, "tripA_travel_distance");

        // Like every double read here, this is stored as raw long bits and decoded by getDouble.
        mileage_done = getDouble(Preferences, "mileage_done"); //used to calculate km per liter

        total = getDouble(Preferences, "ROADBOOK_TOTAL");

        partial = getDouble(Preferences, "ROADBOOK_PARTIAL");

        calcFuel=Preferences.getBoolean("calculated_fuel_level",false);

        lasttrip_timestamp = Preferences.getLong("lasttrip_timestamp", 0);

        averagespeed = getDouble(Preferences, "tripA_travel_avgspeed");

        // Uses the same floor of 2 that OneSecActions applies, so a restored average below 2 reads
        // as 0.
        if(averagespeed < 2 ){
            averagespeed = 0;
        }

        odometer = getDouble(Preferences, "odometer");

        // Both modes are read only when terrain_command_odo is enabled. Otherwise both are forced
        // to 0, the GPS mode. A non-numeric stored string makes parseInt throw here.
        if(Preferences.getBoolean("terrain_command_odo",false)) {
            terrain_speed_mode = Integer.parseInt(Objects.requireNonNull(Preferences.getString("terrain_current_speed_mode", "0")));
            terrain_odo_mode = Integer.parseInt(Objects.requireNonNull(Preferences.getString("terrain_odo_mode", "0")));
        }else {
            terrain_speed_mode=0;
            terrain_odo_mode = 0;
        }

        minDistance= Double.parseDouble(Preferences.getString("gps_min_displacement","0"));

        // The preference is a km/h string converted to m/s. For example, "10" gives 10 × 0.277778
        // ≈ 2.78 m/s.
        minSpeed = Double.parseDouble(Preferences.getString("gps_minimum_speed","0"))*0.277778;

        minAccuracy= Double.parseDouble(Preferences.getString("gps_minimum_accuracy","100"));

        // Restores the last saved position as a placeholder with accuracy 5 and speed 0. This runs
        // only when PreferencesInstance has preferences and both saved coordinates are non-zero,
        // which also covers the case where neither was ever saved.
        if(PreferencesInstance.getInstance().Preferences!=null){
            double lastLat = getDouble(Preferences,"LASTLAT");
            double lastLong = getDouble(Preferences,"LASTLONG");
            if(lastLat!=0&&lastLong!=0) {
                Location loc = new Location("dummyprovider");
                loc.setLatitude(lastLat);
                loc.setLongitude(lastLong);
                loc.setAccuracy(5);
                loc.setSpeed(0);
                LastKnownLocation = loc;
            }
        }


        // The fused last-location request completes asynchronously and may replace the restored
        // placeholder later.
        try {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        LastKnownLocation = task.getResult();
                    } else {
                        Log.v("DMD2", "Failed to get last location: " + task.getException());
                    }
                });
        } catch (SecurityException e) {
            // Lost location permissions.
            Log.v("DMD2","Lost location permission." + e);
        }

        // Each location in a batch goes through ProcessLocation in the order received, tagged as
        // source 0.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                for (Location location:  locationResult.getLocations()) {
                    ProcessLocation(location,0);
                }
            }
        };

        // Fused callbacks, GPS callbacks, wheel broadcasts and both timers all run on this one
        // looper, so they never run at the same time as each other.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        mServiceHandler = new Handler(handlerThread.getLooper());

        // Java thread priority 7, which is above the default of 5.
        handlerThread.setPriority(7);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel. This one is low importance and has
        // no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "DMD2 Location",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // Passing mServiceHandler as the scheduler delivers onReceive on the service thread
        // instead of the main thread.
        this.registerReceiver(CarpeReceiver, new IntentFilter("com.carpe_iter.cicontrolapp.wheeltick"), null, mServiceHandler);
        // Must be set before requestLocationUpdates, which uses it without a null check.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        getGpxRecorder().initialize(getApplicationContext());
    }

    /**
     * Time of the last fix with an accuracy, or of the last wheel distance update. TwoSecsActions
     * compares it with 4 s and 10 s.
     */
    long LastLocTime=0;

    /**
     * Reference point for distance. It moves only on fixes that pass the filter, so rejected fixes
     * do not shorten the next distance.
     */
    Location PreviousLocation=null;

    /**
     * Every fix with an accuracy is sent to the GPX recorder and resets the staleness tracking
     * before any filtering. A fix without an accuracy is ignored completely.
     */
    private void ProcessLocation(Location location, int source){
        if(location!=null&&location.hasAccuracy()) {
            getGpxRecorder().locationUpdate(location);
            NoLocationCounter=0;
            LastLocTime=System.currentTimeMillis();
            if(source==0){
                lastfusedupdate=System.currentTimeMillis();
            }else if(source==1){
                lastlocmanagerupdate=System.currentTimeMillis();
            }
            CurrAccuracy=location.getAccuracy();
            FirstLock=true;

            // fused updates are only used when the GPS provider has been silent for more than 2 seconds
            if (source == 1 || (source == 0 && System.currentTimeMillis() - lastlocmanagerupdate > 2000)) {
                if (source == 0) {
                    Provider = " (Fused)";
                } else {
                    Provider = " (GPS)";
                }
                // Portrait mode shows no source suffix.
                if (MainActivity.PortraitMode) {
                    Provider = "";
                }

                // A fix counts only if its accuracy is at most minAccuracy, it is at least
                // minDistance from the reference, and its speed is at least minSpeed. For example,
                // with the defaults 100, 0 and 0, almost every fix passes.
                if (PreviousLocation != null) {
                    if (location != PreviousLocation && location.getAccuracy() <= minAccuracy
                            && location.distanceTo(PreviousLocation) >= minDistance
                            && location.getSpeed() >= minSpeed) {
                        if (location.distanceTo(PreviousLocation) < 200) {

                            Location = location;
                            LastKnownLocation = location;
                            Bearing = location.getBearing();
                            // In mode 0, GPS speed is used, and values up to 3 m/s (10.8 km/h)
                            // read as 0. In mode 2, GPS speed is used only when the fix is within
                            // 5 m, truncated to whole m/s, and up to 1 reads as 0. Mode 1 leaves
                            // Speed to the wheel receiver.
                            if (terrain_speed_mode == 0) {
                                Speed = location.getSpeed();
                                if (Speed <= 3) {
                                    Speed = 0;
                                }
                            } else if (terrain_speed_mode == 2) {
                                if (Location.getAccuracy() <= 5) {
                                    Speed = (int) location.getSpeed();
                                    if (Speed <= 1) {
                                        Speed = 0;
                                    }
                                }
                            }

                            // The maximum updates only while a trip runs and no reset is waiting.
                            // The limit of 400 keeps out implausible spikes.
                            if (TripRunning) {
                                if (!resetTrip) {
                                    if (Speed > travel_maxspeed && Speed < 400) {
                                        travel_maxspeed = Speed;
                                    }
                                }
                            }
                            // distanceTo gives metres, so dividing by 1000 adds kilometres. For
                            // example, 12.5 m adds 0.0125 to each counter. Mode 1 adds nothing
                            // here because ProcessTerrainODO handles it. Mode 2 adds only when the
                            // fix is within 5 m.
                            if (!resetTrip) {
                                if (terrain_odo_mode == 0) {
                                    if (!resetMileageDone) {
                                        if(calcFuel) {
                                            mileage_done += (location.distanceTo(PreviousLocation) / 1000);
                                        }
                                    }
                                    if (TripRunning) {
                                        travel_distance += (location.distanceTo(PreviousLocation) / 1000);
                                    }
                                    total += ((location.distanceTo(PreviousLocation)) / 1000);
                                    partial += ((location.distanceTo(PreviousLocation)) / 1000);
                                    // While an edit is waiting, the odometer is left alone,
                                    // because the next one-second tick replaces it with
                                    // new_odometer.
                                    if (!editOdo) {
                                        odometer += (location.distanceTo(PreviousLocation) / 1000);
                                    }
                                } else if (terrain_odo_mode == 2) {
                                    if (Location.getAccuracy() <= 5) {
                                        if (!resetMileageDone) {
                                            if(calcFuel) {
                                                mileage_done += (location.distanceTo(PreviousLocation) / 1000);
                                            }
                                        }
                                        if (TripRunning) {
                                            travel_distance += (location.distanceTo(PreviousLocation) / 1000);
                                        }
                                        total += ((location.distanceTo(PreviousLocation)) / 1000);
                                        partial += ((location.distanceTo(PreviousLocation)) / 1000);
                                        if (!editOdo) {
                                            odometer += (location.distanceTo(PreviousLocation) / 1000);
                                        }
                                    }
                                }
                            }
                            // Listeners are called on the main looper. The posted lambda captures
                            // this fix but iterates the list as it is when the post runs.
                            if (LocationInterfaces != null && !LocationInterfaces.isEmpty()) {
                                if (InterfaceHandler == null) {
                                    InterfaceHandler = new Handler(Looper.getMainLooper());
                                }
                                InterfaceHandler.post(() -> {
                                    for (LocationInterface locinterface : LocationInterfaces) {
                                        if (locinterface != null) {
                                            locinterface.LocationUpdate(location);
                                        }
                                    }
                                });
                            }
                            // The notification is refreshed only while the service is in the
                            // foreground, which is the state onUnbind puts it in.
                            if (serviceIsRunningInForeground(getApplicationContext())) {

                                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                            }
                        }
                        PreviousLocation = location;
                    }else if(Location != null) {
                        if (location.getSpeed() < minSpeed) {
                            Location.setSpeed(0);
                            if (LocationInterfaces != null && !LocationInterfaces.isEmpty()) {
                                if (InterfaceHandler == null) {
                                    InterfaceHandler = new Handler(Looper.getMainLooper());
                                }
                                InterfaceHandler.post(() -> {
                                    for (LocationInterface locinterface : LocationInterfaces) {
                                        if (locinterface != null) {
                                            locinterface.LocationUpdate(Location);
                                        }
                                    }
                                });
                            }
                            if (serviceIsRunningInForeground(getApplicationContext())) {

                                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
                            }
                        }
                    }
                } else {
                    // The first qualifying fix only sets the reference. It adds no distance and is
                    // not published.
                    PreviousLocation = location;
                }
            }
        }
    }

    /**
     * Adds the wheel difference (terrain_current_odo minus terrain_initial_odo) divided by 1000 to
     * the counters, then moves the baseline up so each part is counted once. For example, baseline
     * 1500 and current 1620 add 0.12.
     */
    private void ProcessTerrainODO(Location location){
        if(terrain_odo_mode==1) {
            LastLocTime=System.currentTimeMillis();
            if (TripRunning) {
                travel_distance += ((terrain_current_odo - terrain_initial_odo)/1000);
            }
            if (!resetMileageDone) {
                if(calcFuel) {
                    mileage_done += ((terrain_current_odo - terrain_initial_odo)/1000);
                }
            }

            total += ((terrain_current_odo - terrain_initial_odo)/1000);

            partial += ((terrain_current_odo - terrain_initial_odo)/1000);
            if(!editOdo) {
                odometer += ((terrain_current_odo - terrain_initial_odo)/1000);
            }

            terrain_initial_odo=terrain_current_odo;

        }else if(terrain_odo_mode==2){
            if (location != null) {
                if (location.getAccuracy() > 5) {
                    LastLocTime=System.currentTimeMillis();
                    if (!resetMileageDone) {
                        if(calcFuel) {
                            mileage_done += ((terrain_current_odo - terrain_initial_odo)/1000);
                        }
                    }
                    if (TripRunning) {
                        travel_distance += ((terrain_current_odo - terrain_initial_odo)/1000);
                    }

                    total += ((terrain_current_odo - terrain_initial_odo)/1000);
                    partial += ((terrain_current_odo - terrain_initial_odo)/1000);
                    if (!editOdo) {
                        odometer += ((terrain_current_odo - terrain_initial_odo)/1000);
                    }
                    terrain_initial_odo = terrain_current_odo;
                }
            }
        }
    }

    /**
     * Handles wheel-tick broadcasts. A broadcast is processed only if it has a current_speed
     * extra. That speed must be an integer, and a value such as "12.5" drops the whole broadcast,
     * including trip_total.
     */
    BroadcastReceiver CarpeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("com.carpe_iter.cicontrolapp.wheeltick")) {

                if (intent.hasExtra("current_speed")) {
                    WheelTimeStamp=System.currentTimeMillis();
                    String CurrentSpeed = Objects.requireNonNull(intent.getExtras()).getString("current_speed");
                    String TripTotal = Objects.requireNonNull(intent.getExtras()).getString("trip_total");

                    if (CurrentSpeed != null) {
                        double Speed;
                        try {
                            Speed = Integer.parseInt(CurrentSpeed.trim());
                        } catch (NumberFormatException e) {
                            Log.v("DMD2", "Invalid wheel speed value: " + e);
                            return;
                        }
                        // Treats the wheel speed as km/h and converts it to m/s. For example, 36
                        // gives 10.0.
                        Speed = (Speed * 0.27777777777778);
                        float SpeedFloat = (float) Speed;
                        Location loc;
                        // Picks the object that carries the wheel speed: the current fix, else the
                        // last known position, else a placeholder at 0,0 with accuracy 20. The
                        // chosen object is changed in place.
                        if(Location!=null){
                            loc = Location;
                        }else if(LastKnownLocation!=null)
                        {
                            loc = LastKnownLocation;
                        }else {
                            loc = new Location("dummyprovider");
                            loc.setLatitude(0);
                            loc.setLongitude(0);
                            loc.setAccuracy(20);
                        }
                        loc.setSpeed(SpeedFloat);
                        // Qualified because the local Speed hides the static field. The shared
                        // speed takes the wheel value in every speed mode.
                        FusedLocationService.Speed = SpeedFloat;
                        // In mode 1, the wheel is the speed source, so it updates the maximum and
                        // notifies listeners. In mode 2, it does so only when the carrying
                        // location is worse than 5 m.
                        if (terrain_speed_mode == 1) {
                            if (TripRunning) {
                                if (!resetTrip) {
                                    if (Speed > travel_maxspeed && Speed < 400) {
                                        travel_maxspeed = Speed;
                                    }
                                }
                            }
                            if (LocationInterfaces != null && !LocationInterfaces.isEmpty()) {
                                if (InterfaceHandler == null) {
                                    InterfaceHandler = new Handler(Looper.getMainLooper());
                                }

                                Location location = loc;
                                InterfaceHandler.post(() -> {
                                    for (LocationInterface locinterface : LocationInterfaces) {
                                        if (locinterface != null) {
                                            locinterface.LocationUpdate(location);
                                        }
                                    }
                                });
                            }
                        } else if (terrain_speed_mode == 2) {

                            if (loc.getAccuracy() > 5) {
                                if (TripRunning) {
                                    if (!resetTrip) {
                                        if (Speed > travel_maxspeed && Speed < 400) {
                                            travel_maxspeed = Speed;
                                        }
                                    }
                                }
                                if (LocationInterfaces != null && !LocationInterfaces.isEmpty()) {
                                    if (InterfaceHandler == null) {
                                        InterfaceHandler = new Handler(Looper.getMainLooper());
                                    }
                                    Location location = loc;
                                    InterfaceHandler.post(() -> {
                                        for (LocationInterface locinterface : LocationInterfaces) {
                                            if (locinterface != null) {
                                                locinterface.LocationUpdate(location);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        if (TripTotal != null) {
                            double tripTotalValue;
                            try {
                                tripTotalValue = Double.parseDouble(TripTotal);
                            } catch (NumberFormatException e) {
                                Log.v("DMD2", "Invalid wheel trip total value: " + e);
                                return;
                            }
                            // NaN or infinite totals are rejected before they can reach the
                            // counters.
                            if (Double.isNaN(tripTotalValue) || Double.isInfinite(tripTotalValue)) {
                                Log.v("DMD2", "Invalid wheel trip total value: " + TripTotal);
                                return;
                            }
                            // The first valid total only sets the baseline and adds no distance.
                            if (!gotFirstOdo) {
                                gotFirstOdo = true;
                                terrain_initial_odo = tripTotalValue;
                            } else {
                                // A total lower than the previous one means the wheel counter went
                                // back. All three values are moved to the new total and nothing is
                                // added. For example, previous 2000 and new 50 give a baseline of
                                // 50.
                                if (terrain_prev_current_odo > tripTotalValue) {
                                    terrain_current_odo = tripTotalValue;
                                    terrain_prev_current_odo = tripTotalValue;
                                    terrain_initial_odo = tripTotalValue;
                                } else {
                                    terrain_current_odo = tripTotalValue;
                                    terrain_prev_current_odo = tripTotalValue;
                                    ProcessTerrainODO(loc);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Counts two-second ticks after fixes have been absent for 10 s. Any fix with an accuracy
     * resets it.
     */
    int NoLocationCounter=0;

    /**
     * When no fix has arrived for over 4 s, publishes a synthetic update. Up to 10 s, only a
     * service that has never had a lock marks accuracy 999. After 10 s, accuracy becomes 999
     * before the first lock or 2000 after it, both on the location and in CurrAccuracy.
     */
    private void TwoSecsActions() {

        if(System.currentTimeMillis()-LastLocTime > 4000) {
            Location loc;
            if(Location!=null){
                loc=Location;
            }else {
                loc=new Location("dummyprovider");
                loc.setLatitude(0);
                loc.setLongitude(0);
            }
            if(System.currentTimeMillis()-LastLocTime < 10000) {
                if (!FirstLock) {
                    loc.setAccuracy(999);
                }
            }else {
                // The counter reaches 31 after 31 ticks, and the next tick restarts the location
                // sources. That is about 64 s after the 10-second mark.
                if(NoLocationCounter>30){
                    NoLocationCounter=0;
                    RestartLocationUpdate();
                }else {
                    NoLocationCounter++;
                }
                if(!FirstLock) {
                    loc.setAccuracy(999);
                    CurrAccuracy=999;
                }else {
                    loc.setAccuracy(2000);
                    CurrAccuracy=2000;
                }
            }

            if (serviceIsRunningInForeground(getApplicationContext())) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }

            // Mode 0 zeroes speed. Mode 2 zeroes it only when accuracy is worse than 5 m. Mode 1
            // keeps the wheel speed.
            if(terrain_speed_mode==0) {

                loc.setSpeed(0);
                Speed = 0;
            }else if(terrain_speed_mode==2){
                if (loc.getAccuracy()>5) {
                    loc.setSpeed(0);
                    Speed = 0;
                }
            }

            if (LocationInterfaces != null && !LocationInterfaces.isEmpty()) {
                if (InterfaceHandler == null) {
                    InterfaceHandler = new Handler(Looper.getMainLooper());
                }
                Location loca = loc;
                InterfaceHandler.post(() -> {
                    for (LocationInterface locinterface : LocationInterfaces) {
                        if (locinterface != null) {
                            locinterface.LocationUpdate(loca);
                        }
                    }
                });
            }
        }

        // Saving is skipped while a trip reset is waiting, because the one-second tick writes the
        // zeroed values itself.
        if (resetTrip == false) {

            PreferencesEditor.putLong("tripA_travel_total_time", travel_total_time);

            PreferencesEditor.putLong("tripA_travel_moving_time", travel_moving_time);

            PreferencesEditor.putLong("lasttrip_timestamp", lasttrip_timestamp);

            putDouble(PreferencesEditor, "tripA_travel_distance", travel_distance);

            putDouble(PreferencesEditor, "tripA_travel_avgspeed", averagespeed);

            putDouble(PreferencesEditor, "tripA_travel_max_speed", travel_maxspeed);

            putDouble(PreferencesEditor, "ROADBOOK_TOTAL", total);

            putDouble(PreferencesEditor, "ROADBOOK_PARTIAL", partial);

            if(LastKnownLocation!=null){
                putDouble(PreferencesEditor, "LASTLAT", LastKnownLocation.getLatitude());
                putDouble(PreferencesEditor, "LASTLONG", LastKnownLocation.getLongitude());
            }


            PreferencesEditor.apply();

        }

        // Mileage is saved only when fuel calculation is on and no reset is waiting. The odometer
        // is not saved while an edit is waiting.
        if (!resetMileageDone) {
            if(calcFuel) {
                putDouble(PreferencesEditor, "mileage_done", mileage_done);
            }
        }
        if(!editOdo) {
            putDouble(PreferencesEditor, "odometer", odometer);
            PreferencesEditor.apply();
        }

        // Each run posts the next one, so the period is 2 s plus the run time.
        if (!StopTimers) {
            mServiceHandler.postDelayed(TwoSecTimer, 2000);
        }
    }

    /**
     * Removes both location sources and replaces the fused client, then registers again. The
     * client is replaced even if removal throws SecurityException.
     */
    private void RestartLocationUpdate(){
        try {
            if(mLocationManager!=null) {
                mLocationManager.removeUpdates(this);
            }
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
        } catch (SecurityException e) {
            Log.v("DMD2","Security Exception: " + e);

        }

        mLocationRequest = null;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        requestLocationUpdates();
    }

    /**
     * Applies the request flags set elsewhere (resetTrip, resetMileageDone, editOdo) and clears
     * each one after use. It then counts one second of trip time, and of moving time when speed is
     * above 3 m/s.
     */
    private void OneSecActions(){

        if (resetTrip == true) { // in case it got reset
            travel_maxspeed = 0;
            travel_total_time = 0;
            travel_moving_time = 0;
            travel_distance = 0;
            averagespeed = 0;
            lasttrip_timestamp = System.currentTimeMillis(); // new trip reset also time

            putDouble(PreferencesEditor, "tripA_travel_max_speed", travel_maxspeed);

            PreferencesEditor.putLong("tripA_travel_total_time", travel_total_time);

            PreferencesEditor.putLong("tripA_travel_moving_time", travel_moving_time);

            PreferencesEditor.putLong("lasttrip_timestamp", lasttrip_timestamp);

            putDouble(PreferencesEditor, "tripA_travel_distance", travel_distance);

            putDouble(PreferencesEditor, "tripA_travel_avgspeed", averagespeed);
            PreferencesEditor.apply();
            resetTrip = false;
        }

        if (resetMileageDone == true) {
            mileage_done = 0;

            putDouble(PreferencesEditor, "mileage_done", mileage_done);
            resetMileageDone = false;
        }
        // Refreshed on every tick, whether or not a trip is running.
        lasttrip_timestamp=System.currentTimeMillis();

        if(editOdo) {
            odometer=new_odometer;
            putDouble(PreferencesEditor, "odometer", odometer);
            PreferencesEditor.apply();
            editOdo=false;
        }

        if (TripRunning == true) {

            travel_total_time = travel_total_time + 1;

            if (Speed > 3) {
                travel_moving_time = travel_moving_time + 1;
            }

            // Gives km per moving second × 3600, which is km/h. For example, 2.5 km over 600 s
            // gives 15. Below 1 km the average is 0. With no moving time the division gives
            // Infinity, which the bound of 300 then resets to 0.
            if (travel_distance > 1) {
                averagespeed = travel_distance / travel_moving_time * 3600;
            } else {
                averagespeed = 0;
            }

            if (averagespeed < 2) {
                averagespeed = 0;
            }

            if (averagespeed > 300) {
                averagespeed = 0;
            }

        }

        if (!StopTimers) {
            mServiceHandler.postDelayed(OneSecTimer, 1000);
        }

    }

    /**
     * SharedPreferences has no double type, so the raw bits are stored as a long. Each call also
     * runs apply.
     */
    void putDouble(final SharedPreferences.Editor edit, final String key, final double value) {
        edit.putLong(key, Double.doubleToRawLongBits(value));
        edit.apply();
    }

    /**
     * A missing key decodes the bits of 0.0, giving 0. A key stored as another type makes getLong
     * throw ClassCastException, which is caught, and 0 is returned.
     */
    double getDouble(final SharedPreferences prefs, final String key) {
        try {
            return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(0)));
        } catch (Exception e) {
            Log.v("DMD2", e.toString());
        }

        return 0;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. This method
        // starts neither the timers nor location updates.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client leaves the service in the background, and the notification is removed.
        stopForeground(true);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(true);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go through onRebind, which leaves the foreground again.
        startForeground(NOTIFICATION_ID, getNotification());
        return true;
    }

    /**
     * Set in onDestroy, where both timer methods check it before posting again.
     */
    boolean StopTimers=false;

    public boolean ServiceRunning=false;

    /**
     * Reflects only whether the fused registration succeeded, not the GPS-provider listener.
     */
    public boolean RegisteredLocation=false;

    /**
     * Stops the timers and the wheel receiver, then quits the service looper, after which posts to
     * mServiceHandler are dropped.
     */
    @Override
    public void onDestroy() {
        ServiceRunningProper=false;
        ServiceRunning=false;
        RegisteredLocation=false;
        StopTimers=true;
        FirstLock=false;

        try {
            mServiceHandler.removeCallbacks(OneSecTimer);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }

        try {
            mServiceHandler.removeCallbacks(TwoSecTimer);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }

        try {
            mServiceHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
        if(CarpeReceiver!=null){
            try{
                unregisterReceiver(CarpeReceiver);
            }catch (Exception e){
                Log.v("DMD2","Failed to Unregister CarpeActionReceiver: " + e);
            }
        }
        try {
            mServiceHandler.getLooper().quit();
        }catch (Exception e){
            Log.v("DMD2",e.toString());
        }
        super.onDestroy();
    }

    /**
     * The first one-second tick runs after 0.5 s and the first two-second tick after 1 s.
     * startService makes the service a started service so that it outlives unbinding. The timers
     * stay posted even if startService throws.
     */
    public void StartServiceProper(){
        mServiceHandler.postDelayed(OneSecTimer, 500);
        mServiceHandler.postDelayed(TwoSecTimer, 1000);
        try {
            startService(new Intent(getApplicationContext(), FusedLocationService.class));
            ServiceRunningProper=true;
        }catch(SecurityException e){
            ServiceRunningProper=false;
            Log.v("DMD2","StartService Security Exception: " + e);

        }
    }

    /**
     * An interval and displacement of 0 at high accuracy asks for fixes as often as they come,
     * delivered on the service looper. The GPS provider is added with the same zero limits, but
     * only when fine location permission is granted.
     */
    public void requestLocationUpdates() {
        RegisteredLocation=false;
        mLocationRequest = LocationRequest.create();

        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setSmallestDisplacement(0);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, mServiceHandler.getLooper());
            RegisteredLocation=true;
        } catch (SecurityException e) {
            RegisteredLocation=false;
            Log.v("DMD2", "requestLocationUpdates: " + e);
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this, mServiceHandler.getLooper());
        }
    }

    /**
     * Clearing Location makes the notification and title show no lock. If removing the GPS
     * listener throws, the fused removal and stopSelf are skipped.
     */
    public void removeLocationUpdates(){
        try {
            if(mLocationManager!=null) {
                mLocationManager.removeUpdates(this);
            }
            RegisteredLocation=false;
            Location=null;
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            stopSelf();
        } catch (SecurityException e) {
            Log.v("DMD2","Security Exception: " + e);
        }
    }

    /**
     * The notification shows the current fix, or "Unknown location" if there is none. Tapping it
     * opens MainActivity as a launcher entry.
     */
    private Notification getNotification() {
        String text = getLocationText(Location);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        PendingIntent resultPendingIntent;

        // FLAG_IMMUTABLE exists from API 23. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across refreshes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            resultPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
        } else {
            resultPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }

        Notification.Builder builder = new Notification.Builder(this)
                .setContentText(text)
                .setContentTitle(getLocationTitle())
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MIN)
                .setSound(null,null)
                .setSmallIcon(R.drawable.dm_icon_notification)
                .setColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(resultPendingIntent);


        // On Android O and later, the notification must name the channel created in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        return builder.build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix without an accuracy reports 0, so it is stored here even though ProcessLocation
        // then ignores it.
        if(location.getAccuracy()<10){
            LastPureLocation=location;
        }
        ProcessLocation(location,1);

    }

    /**
     * Finds this class among the running services by class name and reports whether it is in the
     * foreground. It queries ActivityManager on every call.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager!=null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName()) && service.foreground) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Provider enable and disable events have no effect on this service.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * A null location gives "Unknown location". Otherwise the text is "(lat, long)".
     */
    public static String getLocationText(Location location) {
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /**
     * Truncates accuracy to whole metres. After a long gap it shows the synthetic 999 or 2000 that
     * TwoSecsActions wrote into Location.
     */
    public String getLocationTitle() {
        if(Location!=null) {
            return "Location Accuracy: " + (int)Location.getAccuracy() + " meters";
        }else {
            return "Location Accuracy: No location lock yet";
        }
    }

    /**
     * Set by the first fix with an accuracy. It decides whether stale updates report 999 or 2000.
     */
    boolean FirstLock=false;

    long lastfusedupdate=0;

    /**
     * ProcessLocation compares it with 2000 ms to decide whether fused fixes may be used.
     */
    long lastlocmanagerupdate=0;

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Main-looper handler for listener callbacks. Every post site creates it again if it is null.
     */
    Handler InterfaceHandler=null;

    public class LocalBinder extends Binder {
        public FusedLocationService getService() {
            // Return this service instance so clients can call public methods
            return FusedLocationService.this;
        }
    }

    /**
     * Set at the end of onCreate. Both removal paths check it for null.
     */
    private LocationManager mLocationManager = null;

    long WheelTimeStamp=0;

    /**
     * Belongs to the instance, not static, so a new service instance treats its first wheel total
     * as a fresh baseline.
     */
    boolean gotFirstOdo=false;
}
