package com.renvaren.dmd2_location.roadbook;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_utils.Conversions;
import com.renvaren.dmd2launcher.LocationHandling.roadbook.RoadbookPreferences;

/**
 * The roadbook trip meters kept by the location service: total and partial distance, total and
 * travel time and max speed, stored in RoadbookPreferences. Fixes and the one-second tick come on
 * the service thread while the roadbook is active; values go to the manager's roadbook listeners
 * on the interface handler.
 */
public class RoadbookManager {
    private final RoadbookPreferences roadbookPreferences;
    private final Handler serviceHandler;
    private final Handler interfaceHandler;
    private LocationServiceManager serviceManager;

    private boolean runningState = false;
    private Location previousLocation;
    private long lastLocTimeStamp = 0;
    private float speed = 0;

    public RoadbookManager(Context context, Handler serviceHandler, Handler interfaceHandler, LocationServiceManager serviceManager) {
        this.serviceHandler = serviceHandler;
        this.interfaceHandler = interfaceHandler;
        this.serviceManager = serviceManager;
        roadbookPreferences = new RoadbookPreferences(context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    public void setServiceManager(LocationServiceManager serviceManager) {
        this.serviceManager = serviceManager;
        notifyValues();
    }

    public void destroy() {
        runningState = false;
        previousLocation = null;
        serviceManager = null;
    }

    public void setRoadbookState(boolean active) {
        serviceHandler.post(() -> {
            runningState = active;
            previousLocation = null;
            speed = 0;
            notifyValues();
        });
    }

    /** A fix counts only while moving: over 1.5 m/s and more than 1.5 m from the last counted fix. */
    public void updateLocation(Location location) {
        if (!runningState || previousLocation == null) {
            previousLocation = location;
            return;
        }
        float distance = previousLocation.distanceTo(location);
        if (location.hasSpeed() && location.getSpeed() > 1.5 && distance > 1.5) {
            speed = location.getSpeed();
            if (speed > roadbookPreferences.getMaxSpeed()) {
                roadbookPreferences.setMaxSpeed(speed);
            }
            roadbookPreferences.setTotalDistance(roadbookPreferences.getTotalDistance() + distance);
            roadbookPreferences.setPartialDistance(roadbookPreferences.getPartialDistance() + distance);
            lastLocTimeStamp = System.currentTimeMillis();
            previousLocation = location;
            notifyValues();
        } else {
            speed = 0;
        }
    }

    /** Total time always runs while active; travel time only while moving (a fix in the last 3 s). */
    public void oneSecondTimer() {
        if (runningState) {
            if (System.currentTimeMillis() - lastLocTimeStamp > 3000) {
                speed = 0;
            }
            if (speed > 0) {
                roadbookPreferences.setTravelTime(roadbookPreferences.getTravelTime() + 1);
            }
            roadbookPreferences.setTotalTime(roadbookPreferences.getTotalTime() + 1);
            notifyValues();
        }
    }

    /** Sends every current value to the roadbook listeners; average speed is in km/h. */
    public void notifyValues() {
        LocationServiceManager manager = serviceManager;
        if (manager == null) {
            return;
        }
        float total = roadbookPreferences.getTotalDistance();
        float partial = roadbookPreferences.getPartialDistance();
        long totalTime = roadbookPreferences.getTotalTime();
        long travelTime = roadbookPreferences.getTravelTime();
        float maxSpeed = roadbookPreferences.getMaxSpeed();
        int avgSpeed = total == 0 || travelTime == 0 ? 0 : (int) ((total / travelTime) * 3.6);
        interfaceHandler.post(() -> {
            manager.rbDistanceTotal(total);
            manager.rbDistancePartial(partial);
            manager.rbTotalTime(Conversions.timeFromSecondsToHourMinuteSecond(totalTime));
            manager.rbTravelTime(Conversions.timeFromSecondsToHourMinuteSecond(travelTime));
            manager.rbStopTime(Conversions.timeFromSecondsToHourMinuteSecond(totalTime - travelTime));
            manager.rbMaxSpeed(maxSpeed);
            manager.rbAvgSpeed(avgSpeed);
        });
    }
}
