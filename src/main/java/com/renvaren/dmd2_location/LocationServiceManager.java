/*
 * Connects the app's screens to a bound LocationService and relays the values that service
 * produces. It starts and binds the service and keeps the LocalBinder after connection. It hands
 * itself to the service so the notify, update, rb and gpx methods can pass locations, accuracy,
 * speed, heading, altitude, odometer, trip, fuel, roadbook and recorder events on to registered
 * listener lists. Requests made while no binder is held are kept and replayed in
 * onServiceConnected: resets and the roadbook state as pending flags, and settings as cached
 * fields. Each listener list is created on first add and holds each listener once. Almost every
 * call into the service first checks that binder and binder.getService() are non-null.
 */
package com.renvaren.dmd2_location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_location.interfaces.AccuracyInterface;
import com.renvaren.dmd2_location.interfaces.AltitudeInterface;
import com.renvaren.dmd2_location.interfaces.FuelRemaining;
import com.renvaren.dmd2_location.interfaces.HeadingInterface;
import com.renvaren.dmd2_location.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2_location.interfaces.OdoListener;
import com.renvaren.dmd2_location.interfaces.SpeedInterface;
import com.renvaren.dmd2_location.interfaces.TripInterface;
import com.renvaren.dmd2_location.recorder.GpxRecorderManager;
import com.renvaren.dmd2_location.recorder.RecorderInterface;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2launcher.LocationHandling.roadbook.RoadbookInterface;
import com.renvaren.dmd2_location.roadbook.RoadbookManager;
import com.renvaren.dmd2_utils.Conversions;

import java.util.ArrayList;
import java.util.List;

public class LocationServiceManager {
    public SessionLogger getSessionLogger() {
        return sessionLogger;
    }

    /**
     * Set in onServiceConnected. Cleared on disconnect, on an unbind without foreground mode, or
     * when stopService stops a foreground service. While it is null, service-backed calls are
     * skipped, deferred or return defaults.
     */
    private LocationService.LocalBinder binder = null;

    /**
     * Only stores collaborators and does not bind. Service-backed getters return defaults until
     * bindService or startFromBackground has led to a connection.
     */
    public LocationServiceManager(Context context, Intent intent, SessionLogger sessionLogger) {
        sessionLogger.logToFile("Critical ---> Location Service Manager created");
        this.context = context;
        this.notificationIntent = intent;
        this.sessionLogger = sessionLogger;
        // Self reference for the anonymous ServiceConnection below, where this would refer to the
        // connection object rather than the manager.
        locationManager = this;
    }

    private final Context context;
    private final Intent notificationIntent;
    private final SessionLogger sessionLogger;
    private final LocationServiceManager locationManager;

    /**
     * Set by startFromBackground and read once in onServiceConnected, which clears it, flags the
     * service for foreground and releases the binding right away.
     */
    private boolean goToForeGround = false;
    /**
     * True only after stopService has stopped a service that was in foreground mode. Any later
     * bind, unbind or background start clears it.
     */
    private boolean stoppedFromForeground = false;


    /**
     * The flag is set after bindService returns. The system delivers onServiceConnected later, so
     * it still sees the flag, even when binding is delayed by the pending-destroy retry.
     */
    public void startFromBackground() {
        getSessionLogger().logToFile("Critical --> Service start from background - Usually after screen off");
        bindService();
        goToForeGround = true;
        stoppedFromForeground = false;
    }



    //region Bind service
    public void bindService() {
        // Any new bind attempt clears the stopped-from-foreground record, including the retries
        // scheduled below.
        stoppedFromForeground = false;
        sessionLogger.logToFile("Location Manager: Bind service called, pending destroy - " + LocationService.PENDING_DESTROY);
        // While PENDING_DESTROY stays true, each attempt schedules another one 3000 ms later on
        // the main looper. The chain ends when the flag clears and a real bind happens, or when
        // DO_SYSTEM_EXIT is set.
        if (LocationService.PENDING_DESTROY) {
            // The service is still being destroyed; retry binding later unless the app is exiting
            sessionLogger.logToFile("Critical ---> Location Manager: Pending destroy!!! Delaying this!!!!");
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!LocationService.DO_SYSTEM_EXIT) {
                    bindService();
                }
            }, 3000);
        } else {
            // This must be started so it wont die when unbind
            if (binder == null || binder.getService() == null) {
                // Skipped when a live binder already exists. A failure is only logged and binding
                // still goes ahead.
                try {
                    context.startService(new Intent(context, LocationService.class));
                } catch (Exception ex) {
                    sessionLogger.logToFile("Location Manager: Bind service exception: " + ex.getMessage());
                }
            }
            try {
                // BIND_AUTO_CREATE creates the service if it is not running. If startService
                // failed above, the service then lives only as long as this binding.
                context.bindService(new Intent(context, LocationService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
                sessionLogger.logToFile("Location Manager: Bind service exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when not bound. With useForegroundMode true, the service is flagged for
     * foreground and the binder is kept, so getters still reach it. With false, PENDING_DESTROY is
     * raised so the next bindService waits, and the binder is dropped.
     */
    public void unbindService(boolean useForegroundMode) {
        if(binder!=null && binder.getService()!=null) {
            stoppedFromForeground = false;
            sessionLogger.logToFile("Location Manager: on Unbind - Start Service as Foreground: " + useForegroundMode);
            binder.getService().startForeground = useForegroundMode;
            try {
                // An exception here is only logged. The steps after it still run, so the binder is
                // dropped in non-foreground mode even if the unbind failed.
                context.unbindService(mServiceConnection);
            } catch (Exception ex) {
                sessionLogger.logToFile("Location Manager: on Unbind - Exception: " + ex.getMessage());
            }
            if (!useForegroundMode) {
                LocationService.PENDING_DESTROY = true;
                binder = null;
            }
        }
    }

    /**
     * Also false when a binder exists but no longer returns a service.
     */
    public boolean isBinded(){
        return binder != null && binder.getService() != null;
    }

    public boolean wasStoppedFromForeground() {
        return stoppedFromForeground;
    }

    /**
     * Acts only when the service reports foreground mode. It stops foreground, records
     * stoppedFromForeground and drops the binder without calling unbindService. A bound service
     * that is not in foreground is left as it is.
     */
    public void stopService() {
        if (binder != null && binder.getService() != null) {
            sessionLogger.logToFile("Location Manager: stop service called, was it in foreground: " + this.binder.getService().isForegroundMode());
            if (this.binder.getService().isForegroundMode()) {
                stoppedFromForeground = true;
                this.binder.getService().stopForeground();
                binder = null;
            }
        }
    }

    /**
     * Order on connect: hand the service the notification intent, this manager and the logger;
     * replay deferred resets; push cached settings; apply a deferred roadbook state; then release
     * the binding if a background start asked for foreground.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sessionLogger.logToFile("Location Manager: Service connected");
            binder = (LocationService.LocalBinder) service;
            binder.getService().setNotificationIntent(notificationIntent);
            binder.getService().setLocationServiceManager(locationManager);
            binder.getService().setSessionLogger(sessionLogger);
            // Each pending flag is cleared before its call. Two resetTrip calls made while unbound
            // therefore produce a single reset here.
            if (pendingTripReset) {
                sessionLogger.logToFile("Location Manager: Sending trip reset to service");
                pendingTripReset = false;
                binder.getService().resetTrip();
            }
            if (pendingOdoReset) {
                sessionLogger.logToFile("Location Manager: Sending ODO reset to service");
                pendingOdoReset = false;
                binder.getService().resetOdo();
            }
            if (pendingResetFuel) {
                pendingResetFuel = false;
                binder.getService().resetFuel();
            }

            // Send current values
            binder.getService().setCalculateFuelSettings(calculateFuel);
            // Cached settings are pushed on every connection, so values set through the setters
            // while unbound still reach the service.
            binder.getService().setGPSFilterAccuracy(filterLocationAccuracy);
            binder.getService().setUseMiles(useMiles);
            binder.getService().setAutoTripReset(autoTripReset);
            binder.getService().setAutoTripResetTime(autoTripResetTime);

            // Uses the cached roadbookState. If setRoadbookState was called several times while
            // unbound, only the last value is applied.
            if(pendingRoadbookState){
                pendingRoadbookState = false;
                binder.getService().getRoadbookManager().setRoadbookState(roadbookState);
            }
            // Background start: the binding only existed to deliver the setup above. The binder is
            // not cleared here, and a normal unbind does not call onServiceDisconnected, so
            // getters keep using it.
            if (goToForeGround) {
                goToForeGround = false;
                binder.getService().startForeground = true;
                try {
                    context.unbindService(mServiceConnection);
                } catch (Exception ex) {
                    sessionLogger.logToFile("Location Manager: on Unbind - Exception: " + ex.getMessage());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sessionLogger.logToFile("Location Manager: Service Disconnected");
            binder = null;
        }
    };
    //endregion

    //region Listener interfaces
    //region Receive location updates from service
    private List<LocationUpdateInterface> locationUpdateInterfaces;

    /**
     * contains uses equals, so adding a listener twice keeps one entry. The same add, remove and
     * fan-out shape repeats for every listener group below.
     */
    public void interfaceAddLocationUpdates(LocationUpdateInterface listener) {
        if (locationUpdateInterfaces == null) {
            locationUpdateInterfaces = new ArrayList<>();
        }
        if (!locationUpdateInterfaces.contains(listener)) {
            locationUpdateInterfaces.add(listener);
        }
    }

    public void interfaceRemoveLocationUpdates(LocationUpdateInterface listener) {
        if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
            locationUpdateInterfaces.remove(listener);
        }
    }

    /**
     * Delivers to each registered listener in registration order. Nothing is delivered when none
     * are registered.
     */
    public void updateFilteredLocation(Location location) {
        if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
            for (LocationUpdateInterface fe : locationUpdateInterfaces) {
                fe.updateFilteredLocation(location);
            }
        }
    }

    /**
     * Uses the same listener list as the filtered variant, so every location listener receives
     * both streams.
     */
    public void updateUnFilteredLocation(Location location) {
        if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
            for (LocationUpdateInterface fe : locationUpdateInterfaces) {
                fe.updateUnFilteredLocation(location);
            }
        }
    }

    /**
     * Moving-state changes also go to the location listener list.
     */
    public void updateMovingState(boolean isMoving) {
        if (locationUpdateInterfaces != null && !locationUpdateInterfaces.isEmpty()) {
            for (LocationUpdateInterface fe : locationUpdateInterfaces) {
                fe.updateMovingState(isMoving);
            }
        }
    }
    //endregion

    //region GPS accuracy
    private List<AccuracyInterface> accuracyListeners = null;

    public void interfaceAddAccuracy(AccuracyInterface listener) {
        if (accuracyListeners == null) {
            accuracyListeners = new ArrayList<>();
        }
        if (!accuracyListeners.contains(listener)) {
            accuracyListeners.add(listener);
        }
    }

    public void interfaceRemoveAccuracy(AccuracyInterface listener) {
        if (accuracyListeners != null && !accuracyListeners.isEmpty()) {
            accuracyListeners.remove(listener);
        }
    }

    /**
     * With a fix, the raw accuracy in meters is graded: below 6 is good, 6 to 10 inclusive is
     * medium, and above 10 is bad. For example, 5.9 is good, 10.0 is medium and 10.1 is bad.
     * Without a fix, fused input still reports medium with its text, and otherwise no-fix is
     * reported. A NaN accuracy with a fix fails all three comparisons and notifies nobody.
     */
    public void notifyAccuracyChange(boolean hasFix, boolean useMiles, float accuracy, boolean fused) {
        if (accuracyListeners != null && !accuracyListeners.isEmpty()) {

            for (AccuracyInterface fe : accuracyListeners) {
                if (hasFix) {
                    if (accuracy < 6) {
                        fe.notifyAccuracyGood(getAccuracyText(accuracy, useMiles));
                    } else if (accuracy <= 10) {
                        fe.notifyAccuracyMedium(getAccuracyText(accuracy, useMiles));
                    } else if (accuracy > 10) {
                        fe.notifyAccuracyBad(getAccuracyText(accuracy, useMiles));
                    }
                } else {
                    if (fused) {
                        fe.notifyAccuracyMedium(getAccuracyText(accuracy, useMiles));
                    } else {
                        fe.notifyNoGpsFix();
                    }
                }
            }
        }
    }

    /**
     * The float accuracy is widened to double. useMiles only changes this text; the grading above
     * always works on meters.
     */
    private String getAccuracyText(double distance, boolean useMiles) {
        return Conversions.distanceFromMetersToString(distance, useMiles, true);
    }
    //endregion

    //region Speed
    private List<SpeedInterface> speedListeners = null;

    public void interfaceAddSpeed(SpeedInterface listener) {
        if (speedListeners == null) {
            speedListeners = new ArrayList<>();
        }
        if (!speedListeners.contains(listener)) {
            speedListeners.add(listener);
        }
    }

    public void interfaceRemoveSpeed(SpeedInterface listener) {
        if (speedListeners != null && !speedListeners.isEmpty()) {
            speedListeners.remove(listener);
        }
    }

    /**
     * Speed arrives already formatted and is forwarded unchanged.
     */
    public void notifySpeedChange(String text) {
        if (speedListeners != null && !speedListeners.isEmpty()) {
            for (SpeedInterface fe : speedListeners) {
                fe.notifySpeed(text);
            }
        }
    }
    //endRegion

    //region Heading
    private List<HeadingInterface> headingListeners = null;

    public void interfaceAddHeading(HeadingInterface listener) {
        if (headingListeners == null) {
            headingListeners = new ArrayList<>();
        }
        if (!headingListeners.contains(listener)) {
            headingListeners.add(listener);
        }
    }

    public void interfaceRemoveHeading(HeadingInterface listener) {
        if (headingListeners != null && !headingListeners.isEmpty()) {
            headingListeners.remove(listener);
        }
    }

    /**
     * Each listener gets both forms. The string truncates toward zero, so 359.7 becomes 359° and
     * -0.5 becomes 0°.
     */
    public void notifyHeadingChange(float heading) {
        if (headingListeners != null && !headingListeners.isEmpty()) {
            for (HeadingInterface fe : headingListeners) {
                fe.notifyHeadingFloat(heading);
                fe.notifyHeadingString(((int)heading)+"\u00B0");
            }
        }
    }
    //endRegion

    //region Altitude
    private List<AltitudeInterface> altitudeListeners = null;

    public void interfaceAddAltitude(AltitudeInterface listener) {
        if (altitudeListeners == null) {
            altitudeListeners = new ArrayList<>();
        }
        if (!altitudeListeners.contains(listener)) {
            altitudeListeners.add(listener);
        }
    }

    public void interfaceRemoveAltitude(AltitudeInterface listener) {
        if (altitudeListeners != null && !altitudeListeners.isEmpty()) {
            altitudeListeners.remove(listener);
        }
    }

    public void notifyAltitudeChange(String text) {
        if (altitudeListeners != null && !altitudeListeners.isEmpty()) {
            for (AltitudeInterface fe : altitudeListeners) {
                fe.notifyAltitude(text);
            }
        }
    }
    //endRegion

    //region Odo
    private List<OdoListener> odoListeners = null;

    /**
     * Only a newly added listener makes a bound service call notifyOdo. Re-adding an existing one,
     * or adding while unbound, does not.
     */
    public void interfaceAddOdo(OdoListener listener) {
        if (odoListeners == null) {
            odoListeners = new ArrayList<>();
        }
        if (!odoListeners.contains(listener)) {
            odoListeners.add(listener);
            if(binder!=null && binder.getService()!=null){
                binder.getService().notifyOdo();
            }
        }
    }

    public void interfaceRemoveOdo(OdoListener listener) {
        if (odoListeners != null && !odoListeners.isEmpty()) {
            odoListeners.remove(listener);
        }
    }

    /**
     * Odometer text arrives formatted and is forwarded unchanged.
     */
    public void notifyOdoDistance(String value) {
        if (odoListeners != null && !odoListeners.isEmpty()) {
            for (OdoListener fe : odoListeners) {
                fe.setOdoDistance(value);
            }
        }
    }

    /**
     * When unbound, only a flag is set, and onServiceConnected sends the reset on the next
     * connection.
     */
    public void resetOdo() {
        if (binder != null && this.binder.getService() != null) {
            binder.getService().resetOdo();
        } else {
            pendingOdoReset = true;
        }
    }

    /**
     * Dropped when unbound; unlike the resets, it is not deferred.
     */
    public void setOdoDistance(float distance) {
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setOdoDistance(distance);
        }
    }

    /**
     * Returns 0 when unbound, which looks the same as a real zero reading.
     */
    public float getOdoDistance() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getOdoDistance();
        } else {
            return 0;
        }
    }

    /**
     * Read and cleared in onServiceConnected.
     */
    private boolean pendingOdoReset = false;
    //endRegion

    //region Trip
    private List<TripInterface> tripListeners = null;


    /**
     * Only a newly added listener asks a bound service to run notifyTripOnRegister. Duplicates and
     * unbound adds trigger nothing.
     */
    public void interfaceAddTrip(TripInterface listener) {
        if (tripListeners == null) {
            tripListeners = new ArrayList<>();
        }
        if (!tripListeners.contains(listener)) {
            tripListeners.add(listener);
            if(binder!=null && binder.getService()!=null){
                binder.getService().notifyTripOnRegister();
            }
        }
    }

    public void interfaceRemoveTrip(TripInterface listener) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            tripListeners.remove(listener);
        }
    }

    /**
     * Trip values arrive as preformatted strings and go to each trip listener unchanged, like the
     * time and speed setters below.
     */
    public void notifyTripMaxSpeed(String value) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setTripMaxSpeed(value);
            }
        }
    }

    public void notifyTripDistance(String value) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setTripDistance(value);
            }
        }
    }

    public void setTripTotalTime(String time) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setTripTotalTime(time);
            }
        }
    }

    public void setTripTravelTime(String time) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setTripTravelTime(time);
            }
        }
    }

    public void setTripStopTime(String time) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setTripStopTime(time);
            }
        }
    }

    public void setAverageSpeed(String speed) {
        if (tripListeners != null && !tripListeners.isEmpty()) {
            for (TripInterface fe : tripListeners) {
                fe.setAverageSpeed(speed);
            }
        }
    }

    /**
     * Deferred the same way as resetOdo and replayed on the next connection.
     */
    public void resetTrip() {
        if (binder != null && this.binder.getService() != null) {
            binder.getService().resetTrip();
        } else {
            pendingTripReset = true;
        }
    }

    private boolean pendingTripReset = false;
    //endRegion

    //region Fuel
    private List<FuelRemaining> fuelListeners = null;

    /**
     * Only a newly added listener makes a bound service call notifyFuelRemaining.
     */
    public void interfaceAddFuelRemaining(FuelRemaining listener) {
        if (fuelListeners == null) {
            fuelListeners = new ArrayList<>();
        }
        if (!fuelListeners.contains(listener)) {
            fuelListeners.add(listener);
            if(binder!=null && binder.getService()!=null){
                binder.getService().notifyFuelRemaining();
            }
        }
    }

    public void interfaceRemoveFuelRemaining(FuelRemaining listener) {
        if (fuelListeners != null && !fuelListeners.isEmpty()) {
            fuelListeners.remove(listener);
        }
    }

    /**
     * Unlike most trip values, fuel is passed as a raw float, and formatting is left to listeners.
     */
    public void notifyFuelRemaining(float fuelRemaining) {
        if (fuelListeners != null && !fuelListeners.isEmpty()) {
            for (FuelRemaining fe : fuelListeners) {
                fe.notifyFuelRemaining(fuelRemaining);
            }
        }
    }

    /**
     * Deferred when unbound and replayed in onServiceConnected.
     */
    public void resetFuel() {
        if (binder != null && this.binder.getService() != null) {
            binder.getService().resetFuel();
        } else {
            pendingResetFuel = true;
        }
    }

    /**
     * Reads the service's fuel mileage, and returns 0 when unbound.
     */
    public float getRemainingFuelDistance() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getFuelMileage();
        } else {
            return 0;
        }
    }

    /**
     * Forwarded as is to the service's fuel mileage, and dropped when unbound.
     */
    public void setRemainingFuel(float meters) {
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setFuelMileage(meters);
        }
    }

    private boolean pendingResetFuel = false;
    //endRegion

    //region Roadbook
    private boolean roadbookState;
    /**
     * Created on first add, like the other listener lists.
     */
    private List<RoadbookInterface> roadbookInterfaces;

    /**
     * The state is always cached. When bound, it is applied now and any pending flag is cleared;
     * otherwise onServiceConnected applies the cached value later.
     */
    public void setRoadbookState(boolean active) {
        roadbookState = active;
        if (binder != null && this.binder.getService() != null) {
            pendingRoadbookState = false;
            binder.getService().getRoadbookManager().setRoadbookState(active);
        }
        else{
            pendingRoadbookState = true;
        }
    }

    private boolean pendingRoadbookState = false;

    /**
     * Only a newly added listener makes a bound service's roadbook manager call notifyValues.
     */
    public void interfaceAddRoadbookListener(RoadbookInterface listener) {
        if (roadbookInterfaces == null) {
            roadbookInterfaces = new ArrayList<>();
        }
        if (!roadbookInterfaces.contains(listener)) {
            roadbookInterfaces.add(listener);
            if (binder != null && this.binder.getService() != null) {
                binder.getService().getRoadbookManager().notifyValues();
            }
        }
    }

    public void interfaceRemoveRoadbookListener(RoadbookInterface listener) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            roadbookInterfaces.remove(listener);
        }
    }

    /**
     * Returns null when unbound, so callers must check for null before use.
     */
    public RoadbookManager getRoadbookManager() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getRoadbookManager();
        } else {
            return null;
        }
    }

    /**
     * Makes the same listener call as rbTotal.
     */
    public void rbDistanceTotal(float dist) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.distanceTotal(dist);
            }
        }
    }

    /**
     * Makes the same listener call as rbPartial.
     */
    public void rbDistancePartial(float dist) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.distancePartial(dist);
            }
        }
    }

    public void rbTotalTime(String time) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.totalTime(time);
            }
        }
    }

    public void rbTravelTime(String time) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.travelTime(time);
            }
        }
    }

    public void rbStopTime(String time) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.stopTime(time);
            }
        }
    }

    public void rbMaxSpeed(float speed) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.maxSpeed(speed);
            }
        }
    }

    /**
     * Unlike rbMaxSpeed, the average speed is passed as an int.
     */
    public void rbAvgSpeed(int speed) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.avgSpeed(speed);
            }
        }
    }

    public void rbPartial(float distance) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.distancePartial(distance);
            }
        }
    }

    public void rbTotal(float distance) {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface fe : roadbookInterfaces) {
                fe.distanceTotal(distance);
            }
        }
    }
    //endRegion

    //region GPX
    private List<RecorderInterface> recorderInterfaces;

    /**
     * Returns null when unbound.
     */
    public GpxRecorderManager getGpxRecorderManager() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getRecorderManager();
        } else {
            return null;
        }
    }

    public void interfaceAddRecorderListener(RecorderInterface listener) {
        if (recorderInterfaces == null) {
            recorderInterfaces = new ArrayList<>();
        }
        if (!recorderInterfaces.contains(listener)) {
            recorderInterfaces.add(listener);
        }
    }

    /**
     * True only when at least one recorder listener is registered.
     */
    public boolean gpxRecorderListenerPresent() {
        return recorderInterfaces != null && !recorderInterfaces.isEmpty();
    }

    public void interfaceRemoveRecorderListener(RecorderInterface listener) {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            recorderInterfaces.remove(listener);
        }
    }

    /**
     * Forwards waypoint data to each recorder listener and does nothing when none are registered.
     */
    public void gpxRecorderAddWaypoint(String extra, String symbol, double lat, double lon) {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            for (RecorderInterface fe : recorderInterfaces) {
                fe.addRecorderWaypoint(extra, symbol, lat, lon);
            }
        }
    }

    public void gpxRecorderSetState(int state) {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            for (RecorderInterface fe : recorderInterfaces) {
                fe.setRecorderState(state);
            }
        }
    }

    /**
     * Each recorded point goes to every recorder listener in registration order.
     */
    public void gpxRecorderAddPoint(EntityRecorderPoint point) {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            for (RecorderInterface fe : recorderInterfaces) {
                fe.addRecordedPoint(point);
            }
        }
    }

    public void gpxRecorderClearRecording() {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            for (RecorderInterface fe : recorderInterfaces) {
                fe.clearRecording();
            }
        }
    }

    /**
     * Only notifies listeners; it does not touch the service.
     */
    public void gpxErrorSaving() {
        if (recorderInterfaces != null && !recorderInterfaces.isEmpty()) {
            for (RecorderInterface fe : recorderInterfaces) {
                fe.errorSavingGPX();
            }
        }
    }
    //endregion
    //endregion

    //region Point query
    public boolean gotValidLocation() {
        // This is the only method that checks the last filtered location for null. getLastLat and
        // getLastLon read it without that check, so this should be true before calling them.
        return binder != null && binder.getService() != null && binder.getService().getLastFilteredLocation() != null;
    }

    /**
     * Returns 0 when unbound. When bound, it reads the service's last filtered location directly.
     */
    public double getLastLat() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getLastFilteredLocation().getLatitude();
        }
        return 0;
    }

    /**
     * Same rules as getLastLat: 0 when unbound, and a stored location is needed when bound.
     */
    public double getLastLon() {
        if (binder != null && this.binder.getService() != null) {
            return binder.getService().getLastFilteredLocation().getLongitude();
        }
        return 0;
    }
    //endRegion

    //region Settings Values
    private boolean calculateFuel = false;

    /**
     * Caches the value and pushes it only when bound. onServiceConnected pushes the cached value
     * on each connection.
     */
    public void setCalculateFuelSettings(boolean value) {
        calculateFuel = value;
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setCalculateFuelSettings(value);
        }
    }

    /**
     * Defaults to true, so accuracy filtering is on until a setter turns it off.
     */
    private boolean filterLocationAccuracy = true;

    /**
     * Same cache-then-push rule; the service receives this value through setGPSFilterAccuracy.
     */
    public void setFilterLocationAccuracy(boolean value) {
        filterLocationAccuracy = value;
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setGPSFilterAccuracy(value);
        }
    }

    private boolean useMiles = false;

    /**
     * Affects only what the service is told. Text from getAccuracyText in this class depends on
     * the useMiles argument passed to notifyAccuracyChange, not on this field.
     */
    public void setUseMiles(boolean value) {
        useMiles = value;
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setUseMiles(value);
        }
    }

    private boolean autoTripReset = false;

    /**
     * Cached and pushed like the other settings.
     */
    public void setAutoResetTrip(boolean value) {
        autoTripReset = value;
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setAutoTripReset(value);
        }
    }

    /**
     * Defaults to 24, and the setter takes hours.
     */
    private int autoTripResetTime = 24;

    /**
     * Stored without range checks, so zero or negative hours pass straight to the service.
     */
    public void setAutoResetTripTime(int hours) {
        autoTripResetTime = hours;
        if (binder != null && this.binder.getService() != null) {
            binder.getService().setAutoTripResetTime(hours);
        }
    }
    //endRegion
}
