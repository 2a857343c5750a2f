/*
 * Keeps a trip log of distance, top speed, total time and moving time, stores it through
 * RoadbookPreferences and pushes it to registered RoadbookInterface listeners. Most public methods
 * post their work to one background HandlerThread. As a result, location updates, the one-second
 * trip timer, resets and listener callbacks run in order on that thread. updateLocation adds
 * distance only while the running state is on. The timer counts total time on every tick, but
 * counts travel time only while a recent accepted fix has left speed above zero. Times and top
 * speed use -1 to mean not yet loaded and are read from preferences on first use.
 */
package com.renvaren.dmd2launcher.LocationHandling.roadbook;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.ArrayList;
import java.util.List;

public class RoadbookManager {

    private final RoadbookPreferences roadbookPreferences;

    private List<RoadbookInterface> roadbookInterfaces;

    private long lastLocTimeStamp;
    private Location previousLocation;

    /**
     * Last accepted speed in m/s from Location.getSpeed; the timer treats above zero as moving. It
     * is cleared to 0 on a rejected fix, after 3 s without an accepted fix, and on pause or a
     * state change.
     */
    private float speed;

    /**
     * -1 means not yet read from preferences; the getter loads it lazily, and total_time and
     * travel_time use the same marker.
     */
    private float max_speed;

    private long total_time;
    private long travel_time;

    private boolean runningState;

    private final Handler bgHandler;
    private final HandlerThread bgThread;

    /**
     * Reposts itself one second after each run, so ticks continue on bgThread until stopTripTimer
     * removes the pending one.
     */
    private final Runnable tripTimerRunnable = new Runnable() {
        @Override
        public void run() {
            oneSecondTimer();
            bgHandler.postDelayed(this, 1000);
        }
    };

    public RoadbookManager(ModulesController mainController) {
        lastLocTimeStamp = 0;
        previousLocation = null;
        speed = 0;
        max_speed = -1;
        total_time = -1;
        travel_time = -1;
        runningState = false;

        // Background-priority looper thread shared by every posted task and the trip timer; it
        // must be started before getLooper is called.
        bgThread = new HandlerThread("RoadbookDMDThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());

        // Reads the package-named _preferences file, so stored totals survive restarts.
        roadbookPreferences = new RoadbookPreferences(mainController.getContext().getSharedPreferences(mainController.getContext().getPackageName() + "_preferences", Context.MODE_PRIVATE));
    }

    public void onResume() {
        Log.v("RoadbookManagerCheck", "On Resume");
    }

    /**
     * Stops the timer at once on the calling thread, while clearing the anchor fix and speed is
     * queued. runningState is left unchanged, and onResume does not restart the timer.
     */
    public void onPause() {
        Log.v("RoadbookManagerCheck", "On Pause");
        stopTripTimer();
        bgHandler.post(() -> {
            previousLocation = null;
            speed = 0;
        });
    }

    /**
     * Quits from inside a posted task, so work queued ahead of it still runs; a pending delayed
     * timer tick and anything posted later are not delivered.
     */
    public void onDestroy() {
        Log.v("RoadbookManagerCheck", "On Destroy");
        bgHandler.post(() -> {
            previousLocation = null;
            roadbookInterfaces = null;
            try {
                bgThread.quitSafely();
            } catch (Throwable ignore) {
            }
        });
    }

    /**
     * Duplicates are ignored; a newly added listener gets the full set of current values at once,
     * on the background thread.
     */
    public void interfaceAddRoadbookListener(RoadbookInterface roadbookInterface) {
        bgHandler.post(() -> {
            if (roadbookInterfaces == null) {
                roadbookInterfaces = new ArrayList<>();
            }
            if (!roadbookInterfaces.contains(roadbookInterface)) {
                roadbookInterfaces.add(roadbookInterface);
                notifyAllListenerValues();
            }
        });
    }

    public void interfaceRemoveRoadbookListener(RoadbookInterface roadbookInterface) {
        bgHandler.post(() -> {
            if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
                roadbookInterfaces.remove(roadbookInterface);
            }
        });
    }

    /**
     * Internal callers all run on bgThread, where the listener list is changed. Stop time is total
     * minus travel, for example 600 s minus 450 s gives 150 s. Average speed is metres divided by
     * moving seconds, times 3.6, so 1000 m over 100 s reports 36. A zero distance or travel time
     * reports 0 instead of dividing.
     */
    public void notifyAllListenerValues() {
        if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
            for (RoadbookInterface ri : roadbookInterfaces) {
                ri.distanceTotal(roadbookPreferences.getTotalDistance());
                ri.distancePartial(roadbookPreferences.getPartialDistance());
                ri.totalTime(Conversions.timeFromSecondsToHourMinuteSecond(getTotalTime()));
                ri.travelTime(Conversions.timeFromSecondsToHourMinuteSecond(getTravelTime()));
                ri.stopTime(Conversions.timeFromSecondsToHourMinuteSecond(getTotalTime() - getTravelTime()));
                ri.maxSpeed(getMaxSpeed());
                if (getTotalDistance() == 0 || getTravelTime() == 0) {
                    ri.avgSpeed(0);
                } else {
                    ri.avgSpeed((int) ((getTotalDistance() / getTravelTime()) * 3.6));
                }
            }
        }
    }


    /**
     * Clearing the anchor means the first fix after a state change only sets a new start point and
     * never adds a jump across the gap.
     */
    public void setRoadbookState(boolean newState) {
        bgHandler.post(() -> {
            previousLocation = null;
            speed = 0;
            runningState = newState;
            notifyAllListenerValues();
            if (newState) {
                startTripTimer();
            } else {
                stopTripTimer();
            }
        });
    }

    /**
     * resetStats posts its own task, so this reset lands one queue turn later than other work
     * posted at the same moment.
     */
    public void resetTotals() {
        bgHandler.post(this::resetStats);
    }

    public void resetPartials() {
        bgHandler.post(() -> {
            roadbookPreferences.setPartialDistance(0);
            if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
                for (RoadbookInterface ri : roadbookInterfaces) {
                    ri.distancePartial(0);
                }
            }
        });
    }

    /**
     * Sets the cached values to 0 rather than -1, so the getters use them without reloading from
     * preferences.
     */
    public void resetStats() {
        bgHandler.post(() -> {
            if (roadbookPreferences != null) {
                max_speed = 0;
                roadbookPreferences.setMaxSpeed(0);
                total_time = 0;
                roadbookPreferences.setTotalDistance(0);
                roadbookPreferences.setTotalTime(0);
                travel_time = 0;
                roadbookPreferences.setTravelTime(0);
                roadbookPreferences.setPartialDistance(0);
                notifyAllListenerValues();
            }
        });
    }

    public void setTotalDistance(float value) {
        bgHandler.post(() -> {
            if (roadbookPreferences != null) {
                roadbookPreferences.setTotalDistance(value);
                if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
                    for (RoadbookInterface ri : roadbookInterfaces) {
                        ri.distanceTotal(value);
                    }
                }
            }
        });
    }

    public void setPartialDistance(float value) {
        bgHandler.post(() -> {
            if (roadbookPreferences != null) {
                roadbookPreferences.setPartialDistance(value);
                if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
                    for (RoadbookInterface ri : roadbookInterfaces) {
                        ri.distancePartial(value);
                    }
                }
            }
        });
    }

    /**
     * The field takes the value as given, even though RoadbookPreferences.setMaxSpeed may decline
     * to store it.
     */
    public void setMaxSpeedLoad(float max_speed) {
        bgHandler.post(() -> {
            this.max_speed = max_speed;
            if (roadbookPreferences != null) {
                roadbookPreferences.setMaxSpeed(max_speed);
                if (roadbookInterfaces != null && !roadbookInterfaces.isEmpty()) {
                    for (RoadbookInterface ri : roadbookInterfaces) {
                        ri.maxSpeed(max_speed);
                    }
                }
            }
        });
    }

    /**
     * Updates the cache and storage but notifies no listener; the next tick or notify shows the
     * value.
     */
    public void setTotalTime(long value) {
        bgHandler.post(() -> {
            roadbookPreferences.setTotalTime(value);
            total_time = value;
        });
    }

    public void setTravelTime(long value) {
        bgHandler.post(() -> {
            roadbookPreferences.setTravelTime(value);
            travel_time = value;
        });
    }

    public float getTotalDistance() {
        return roadbookPreferences.getTotalDistance();
    }

    public float getPartialDistance() {
        return roadbookPreferences.getPartialDistance();
    }


    /**
     * While the field still holds -1 it is loaded from preferences, then the cached value is
     * returned; the two time getters below work the same way.
     */
    public float getMaxSpeed() {
        if (max_speed == -1) {
            max_speed = roadbookPreferences.getMaxSpeed();
        }
        return max_speed;
    }

    public long getTotalTime() {
        if (total_time == -1) {
            total_time = roadbookPreferences.getTotalTime();
        }
        return total_time;
    }

    public long getTravelTime() {
        if (travel_time == -1) {
            travel_time = roadbookPreferences.getTravelTime();
        }
        return travel_time;
    }

    /**
     * A fix counts only if the log is running, an anchor exists, the fix reports a speed above 1.5
     * m/s, and it lies more than 1.5 m from the anchor. A rejected fix zeroes speed but keeps the
     * anchor, so short hops add up. For example, fixes 1 m and 2 m along a line: the first is
     * skipped, and the second adds 2 m at once.
     */
    public void updateLocation(Location location) {
        bgHandler.post(() -> {
            if (runningState) {
                if (previousLocation != null) {
                    if (location.hasSpeed() && location.getSpeed() > 1.5 && (location.distanceTo(previousLocation) > 1.5)) {
                        speed = location.getSpeed();
                        if (speed > getMaxSpeed()) {
                            max_speed = speed;
                            roadbookPreferences.setMaxSpeed(max_speed);
                        }
                        roadbookPreferences.setTotalDistance(roadbookPreferences.getTotalDistance() + previousLocation.distanceTo(location));
                        roadbookPreferences.setPartialDistance(roadbookPreferences.getPartialDistance() + previousLocation.distanceTo(location));

                        notifyAllListenerValues();
                        // Time of the last accepted fix; oneSecondTimer zeroes speed once 3 s pass
                        // without a newer one.
                        lastLocTimeStamp = System.currentTimeMillis();
                        previousLocation = location;
                    } else {
                        speed = 0;
                    }
                } else {
                    previousLocation = location;
                }
            } else {
                previousLocation = location;
            }
        });
    }

    public void startTripTimer() {
        // Removing first keeps at most one timer chain alive if this is called twice.
        bgHandler.removeCallbacks(tripTimerRunnable);
        bgHandler.postDelayed(tripTimerRunnable, 1000);
    }

    public void stopTripTimer() {
        bgHandler.removeCallbacks(tripTimerRunnable);
    }

    private void incrementTotalTime() {
        total_time = getTotalTime() + 1;
        roadbookPreferences.setTotalTime(total_time);
    }

    private void incrementTravelTime() {
        travel_time = getTravelTime() + 1;
        roadbookPreferences.setTravelTime(travel_time);
    }

    /**
     * Runs on bgThread every second. For example, if the last accepted fix was 4000 ms ago, speed
     * is zeroed, so only total time grows and stop time rises by one second.
     */
    public void oneSecondTimer() {
        if (runningState) {
            if (System.currentTimeMillis() - lastLocTimeStamp > 3000) {
                speed = 0;
            }
            if (speed > 0) {
                incrementTravelTime();
            }
            incrementTotalTime();
            notifyAllListenerValues();
        }
    }
}
