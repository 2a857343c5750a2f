/*
 * Turns touch gestures, remote-controller keys and joystick input into zoom, tilt, pan and
 * location-follow changes on a MapInstance, and holds the follow state that decides whether the
 * camera tracks the position. Follow changes go through setFollowMode, which queues a task on
 * runInSingleThread_1 that updates the follow button and the map animator. pauseFollowLocation and
 * resumeFollowLocationStateOnly swap between the active mode and prevFollowState. Joystick
 * deflection is stored in two axis fields and applied once per display frame by a Choreographer
 * callback until the stick is released. onResume and onPause add and remove a one-shot location
 * listener, and onDestroy sets a flag that stops the long-press, drag and joystick paths.
 */
package com.renvaren.dmd2launcher.Map;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.Information;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.Locale;
import java.util.concurrent.Future;

import org.oscim.core.GeoPoint;

/**
 * Centralized controls (zoom/tilt/pan/follow).
 */
public class MapControls implements LocationUpdateInterface {

    private static final float MULTI = 1.02f;
    private static final float MULTI2 = 1.005f;

    /**
     * Joystick pan targets, indexed [axis][orientation][deflection - 1]. Axis 0 is vertical and 1
     * horizontal, orientation 0 is portrait and 1 landscape, and each row holds five deflection
     * steps. Dividing the view size by a value a little above 2 gives a point just off center. For
     * example, a 1000 px tall portrait view at vertical step 3 gives 1000 / 2.0808 ≈ 480.6, about
     * 19 px above the 500 px center, before frame scaling.
     */
    private static final float[][][] PAN_DIVISORS = {
            { // Vertical axis
                    {2.012f, 2.04f, 2.0808f, 2.1216f, 2.1420f}, // Portrait
                    {2.020f, 2.06f, 2.1216f, 2.1624f, 2.2032f}  // Landscape
            },
            { // Horizontal axis
                    {2.020f, 2.06f, 2.1216f, 2.1624f, 2.2032f}, // Portrait
                    {2.012f, 2.04f, 2.0502f, 2.0904f, 2.1105f}  // Landscape
            }
    };

    /**
     * Gives access to the map view, preferences, animator, location modules and UI managers; the
     * methods below reach the rest of the app through it.
     */
    private final MapInstance mapInstance;

    /**
     * Set by onDestroy and volatile, so callbacks posted through handlers and the Choreographer
     * see it and stop touch, long-press and joystick work after teardown.
     */
    private volatile boolean destroyed = false;

    public MapControls(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    // Location follow state
    private boolean waitingOnFirstHit = false;
    /**
     * Task from the latest setFollowMode call. A newer call cancels it when it has not finished,
     * so a queued older mode is not applied after the newer one.
     */
    private Future<?> followChange = null;
    /**
     * Mode currently applied. It stays null until getFollowLocation loads it from preferences or
     * setFollowMode sets it; pauseFollowLocation sets it to stopped while the earlier mode waits
     * in prevFollowState.
     */
    private followLocationState followState;
    private followLocationState prevFollowState;
    /**
     * True while a drag, pan or joystick input has paused following; cleared by
     * resumeFollowLocationStateOnly and setNextFollowLocationState.
     */
    private boolean pausedFollowLocation = false;
    /**
     * Zoom saved when following was paused and restored on resume; 0 means nothing is saved.
     */
    private double prevZoom = 0;
    /**
     * Number of consecutive fast location fixes seen while paused; see checkAutoResumeFollow.
     */
    private int locationPausedCounts = 0;

    //Zoom & tilt states
    private double zoomLevel = 13f;
    /**
     * Set through setMoving. The auto-zoom buttons change the zoom multiplier only while this is
     * true and a location exists; otherwise they step the zoom.
     */
    private boolean moving = false;
    /**
     * Default tilt until loadInitialState reads the stored value.
     */
    private float tiltLevel = 55f;

    /**
     * twoFingerEnabled is set by a two-pointer move and cleared at the second pointer's release;
     * oneFingerEnabled lives from a single-finger down to its up.
     */
    private boolean twoFingerEnabled = false;
    private boolean oneFingerEnabled = false;
    /**
     * Screen point of the last single-finger down; m_distance is the straight-line pixel distance
     * from it to the latest move.
     */
    private Point p1;
    private double m_distance = 0;

    //Long press
    private Handler longPressHandler;
    /**
     * Geo point under the last press, or the map center for a controller long press; the
     * long-press screen opens at it.
     */
    private GeoPoint screenPressPoint;
    private final Runnable longPressRunnable = this::checkLongPress;
    /**
     * Re-entry guard around showLongPressScreen inside checkLongPress.
     */
    private boolean longPressWorking = false;

    private boolean panningMode = false;

    /**
     * Double-press gate for controller pan input when the controller double-tap preference is on.
     * firstHit marks that a first press was seen, firstHitLong holds its time, and firstHitLong2
     * holds the time of the latest accepted press; see the Pan Map Up case in processKey.
     */
    private boolean firstHit = false;
    private long firstHitLong = 0;
    private long firstHitLong2 = 0;

    /**
     * Restores zoom and tilt from preferences, jumps once to the last known location, and
     * schedules the follow mode. It reads through getPreferencesManagerMap, so that manager must
     * already exist.
     */
    public void loadInitialState() {
        zoomLevel = mapInstance.getPreferencesManagerMap().getZoomLevel();
        // A stored zoom outside 2–20 falls back to 17; for example, a stored 25 becomes 17.
        if (zoomLevel < 2 || zoomLevel > 20)
            zoomLevel = 17;
        tiltLevel = mapInstance.getPreferencesManagerMap().getTilt();

        // Only when no location is known yet but the location module holds a last fix: center
        // there at zoom 9 with bearing 1 before any live update arrives.
        if (mapInstance.location == null && mapInstance.getModulesController().getLocationDMD() != null && mapInstance.getModulesController().getLocationDMD().getLastLocation() != null && mapInstance.VTMMapView != null) {
            mapInstance.location = mapInstance.getModulesController().getLocationDMD().getLastLocation();

            var initialPos = mapInstance.getMapAnimator().getMapPosition(true);
            if (initialPos != null) {
                initialPos.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                initialPos.setBearing(1f);
                initialPos.setZoom(9d);
                mapInstance.getMapAnimator().animateToMapPosition(initialPos, true, 200, true);
            }
        }

        // Deferred task, given 5000 as its delay argument, that re-checks the view and applies the
        // follow mode. A stored mode of 1 or 2 is used as is. Otherwise map_follow_2 (default
        // true) picks follow_travel, and failing that map_follow_1 picks follow_north. If both
        // switches are false, nothing is set here.
        mapInstance.runInBackgroundSlowMulti(() -> {
            if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
                return;

            if (mapInstance.getPreferencesManagerMap().getFollowLocationState() == 1 || mapInstance.getPreferencesManagerMap().getFollowLocationState() == 2)
                setFollowMode(followLocationState.valueOf(mapInstance.getPreferencesManagerMap().getFollowLocationState()));
            else if (mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_2", true))
                setFollowMode(followLocationState.follow_travel);
            else if (mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_1", true))
                setFollowMode(followLocationState.follow_north);

        }, 5000);
    }

    // ---------------- Location follow ----------------

    public void onResume() {
        if (mapInstance == null || mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;
        if (mapInstance.getModulesController() == null || !mapInstance.getModulesController().isResumed())
            return;
        // Registers for updates and arms waitingOnFirstHit. updateLocation treats the next fix as
        // one-shot and unregisters, so the map recenters once per resume.
        if (mapInstance.getModulesController().getLocationDMD() != null) {
            waitingOnFirstHit = true;
            mapInstance.getModulesController().getLocationDMD().interfaceAddLocationUpdates(this);

        }
    }

    public void onPause() {
        if (mapInstance == null || mapInstance.VTMMapView == null)
            return;
        if (mapInstance.getModulesController() != null && mapInstance.getModulesController().getLocationDMD() != null) {
            // Disarming before removal keeps an update that arrives late from running the
            // first-fix path after pause.
            waitingOnFirstHit = false;
            mapInstance.getModulesController().getLocationDMD().interfaceRemoveLocationUpdates(this);
        }
    }

    @Override
    public void updateMovingState(boolean moving) {
        // Intentionally not implemented here
    }

    @Override
    public void updateLocation(Location location) {
        if (mapInstance == null || mapInstance.VTMMapView == null)
            return;
        if (mapInstance.getModulesController() == null || mapInstance.getModulesController().getLocationDMD() == null)
            return;

        // Only the first fix after onResume does anything; the listener is removed in this block,
        // so later fixes do not reach it.
        if (waitingOnFirstHit) {
            waitingOnFirstHit = false;
            // Removed before the view check below, so the listener does not stay registered when
            // the map has paused meanwhile.
            mapInstance.getModulesController().getLocationDMD().interfaceRemoveLocationUpdates(this);

            if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
                return;

            // Centers on the fix with the current zoom and tilt, takes the fix's bearing only when
            // it has one, refreshes the location layer, and reapplies the stored follow mode;
            // unknown stored values become stopped.
            var initialPos = mapInstance.getMapAnimator().getMapPosition(true);
            if (initialPos != null) {
                initialPos.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                if (location.hasBearing())
                    initialPos.setBearing(location.getBearing());
                mapInstance.getMapAnimator().animateToMapPosition(initialPos, true, 200, true);
                mapInstance.getSourceManager().updateLocationLayer(location);
                setFollowMode(followLocationState.valueOf(mapInstance.getPreferencesManagerMap().getFollowLocationState()));
            }
        }
    }

    /**
     * Applies a follow mode asynchronously on runInSingleThread_1. The pause flag is captured at
     * call time, so the task can tell whether a pause arrived while it was queued.
     */
    public void setFollowMode(followLocationState mode) {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        // cancel(false) drops a task that has not started but lets one that is already running
        // finish.
        if (followChange != null && !followChange.isCancelled() && !followChange.isDone())
            followChange.cancel(false);

        final boolean pausedAtRequest = pausedFollowLocation;
        followChange = mapInstance.runInSingleThread_1(() -> {
            if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
                return;

            mapInstance.getMapAnimator().setUserActionTimer();
            synchronized (this) {
                // A pause that arrived after this change was requested keeps the follow paused; the
                // requested mode becomes the state a later resume returns to.
                if (pausedFollowLocation && !pausedAtRequest) {
                    prevFollowState = mode;
                    return;
                }
                // Normal path, under the same lock pauseFollowLocation takes: update the button,
                // keep the old mode in prevFollowState (left unchanged when followState was still
                // null), and hand the new mode to the animator.
                mapInstance.getUiManager().setFollowLocationButton(mode);
                if (followState != null)
                    prevFollowState = followState;
                followState = mode;

                mapInstance.getMapAnimator().setFollowModeAnimator(mode);
            }
        });
    }

    /**
     * Sets the mode a later resume returns to without touching the active mode.
     */
    public void OverWritePreviousFollowState(followLocationState state) {
        prevFollowState = state;
    }

    /**
     * Loads the mode from preferences on first use. Unknown stored numbers become stopped through
     * followLocationState.valueOf(int).
     */
    public followLocationState getFollowLocation() {
        if (followState == null)
            followState = followLocationState.valueOf(mapInstance.getPreferencesManagerMap().getFollowLocationState());
        return followState;
    }

    /**
     * Moves to the next enabled follow mode and stores it. With enableStop false, starting from
     * stopped or running past mode 6 gives stopped. With enableStop true, the search wraps from 6
     * back to 1, and stopped results only when six steps find no usable mode.
     */
    public void setNextFollowLocationState(boolean enableStop) {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        mapInstance.runInSingleThread_1(() -> {
            if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
                return;

            // The candidate is the mode after the current one; from follow_north_group_ride (6),
            // value 7 maps to stopped.
            var newState = followLocationState.valueOf(getFollowLocation().getValue() + 1);

            // While paused, the saved mode is resumed rather than advanced, and followState is set
            // to it so later reads agree.
            if (pausedFollowLocation) {
                if (prevFollowState != null) {
                    newState = prevFollowState;
                    followState = prevFollowState;
                } else
                    newState = followLocationState.valueOf(getFollowLocation().getValue() + 1);
            }

            // Cleared before setFollowMode is called, so that call captures pausedAtRequest as
            // false and a pause arriving after it still keeps following paused.
            pausedFollowLocation = false;

            if (newState.getValue() != 0 || enableStop) {
                int count = 0;
                // Searches upward through the map_follow_<i> switches (1 and 2 default on, the
                // rest off). Example with enableStop true, current follow_travel and only
                // map_follow_1 on: i runs 3, 4, 5, 6, then wraps (i = 0, then the loop's i++ gives
                // 1) and picks follow_north with count at 4.
                for (int i = newState.getValue(); i < 7; i++) {
                    boolean defaultValue = (i == 1 || i == 2);

                    if (mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("map_follow_" + i, defaultValue)) {
                        // Track/file/next-way modes need a loaded GPX analysis point
                        if ((followLocationState.valueOf(i).getValue() != 3 &&
                                followLocationState.valueOf(i).getValue() != 4 &&
                                followLocationState.valueOf(i).getValue() != 5) ||
                                (mapInstance.isGpxManagerInitiated() && mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null)) {
                            newState = followLocationState.valueOf(i);
                            if (newState.getValue() != 0)
                                break;
                            if (!enableStop) {
                                newState = followLocationState.stopped;
                                break;
                            }
                        }
                    }

                    // At the end of the list, following stops without enableStop. With enableStop
                    // the search wraps to mode 1, because the loop increment skips index 0.
                    if (i == 6) {
                        if (!enableStop) {
                            newState = followLocationState.stopped;
                            break;
                        }
                        i = 0;
                    }

                    // Caps the search at six steps, so a list with no usable mode ends in stopped
                    // rather than looping forever.
                    if (count == 6) {
                        newState = followLocationState.stopped;
                        break;
                    }
                    count++;
                }
            } else newState = followLocationState.stopped;

            // Only modes other than stopped are written to preferences, so the stored value keeps
            // the last active mode for startup and for getFollowLocation.
            setFollowMode(newState);
            if (!newState.equals(followLocationState.stopped))
                mapInstance.getPreferencesManagerMap().setFollowLocationState(newState.getValue());
        });
    }

    public boolean getIsFollowLocationPaused() {
        return pausedFollowLocation;
    }

    public followLocationState getPrevFollowState() {
        return prevFollowState;
    }

    /**
     * forcePause overrides the disable-follow-pause preference; drag, pan and joystick inputs pass
     * true.
     */
    public void pauseFollowLocation(boolean forcePause) {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        synchronized (this) {
            // Already stopped: mark it paused only and leave prevFollowState as it was, so a later
            // resume returns to whatever it holds.
            if (followState == followLocationState.stopped) {
                pausedFollowLocation = true;
                return;
            }
        }

        // With pausing disabled and no force, only the location layer is uncentered and the follow
        // mode keeps running.
        if (mapInstance.getPreferencesManagerMap().getDisableFollowPause() && !forcePause) {
            mapInstance.getSourceManager().unCenterLocationLayer();
            return;
        }

        mapInstance.getSourceManager().unCenterLocationLayer();

        synchronized (this) {
            // Mode and zoom are captured only when an active, unpaused mode is being paused, so
            // resume has a real mode and zoom to return to.
            if (!(followState == followLocationState.stopped) && !pausedFollowLocation) {
                prevFollowState = getFollowLocation();
                prevZoom = zoomLevel;
            }

            pausedFollowLocation = true;
            followState = followLocationState.stopped;
        }
        mapInstance.getUiManager().setFollowLocationButtonPaused();
    }

    /**
     * Returns from a pause to the saved mode and zoom. It does nothing in the trip planner or when
     * not paused. When the online layer setting is 3 or more, the pause flag also stays set.
     */
    public void resumeFollowLocationStateOnly() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;
        if (mapInstance.getTripPlannerState())
            return;
        if (!pausedFollowLocation)
            return;

        if (mapInstance.getPreferencesManagerMap().getEnabledOnlineLayer() < 3) {

            if (prevFollowState != null) {
                if (prevZoom != 0)
                    zoomLevel = prevZoom;

                // Unpaused before setFollowMode is called, so its task sees no new pause and
                // applies the mode.
                pausedFollowLocation = false;
                // A saved stopped mode is not reapplied. The next enabled mode is picked instead,
                // without wrap-around, and prevZoom is left as it was.
                if (prevFollowState != followLocationState.stopped) {
                    setFollowMode(prevFollowState);
                    prevZoom = 0;
                } else {
                    setNextFollowLocationState(false);
                }
            } else pausedFollowLocation = false;

            mapInstance.getUiManager().resetIgnoreZoomOnlineLayers();
        }
    }

    public void resetLocationPauseCount() {
        this.locationPausedCounts = 0;
    }

    /**
     * Resumes following after repeated fast fixes while paused and not panning. Location speed is
     * in meters per second. Each fix above 2 while paused counts up, and the fifth in a row (count
     * already at 4) posts a resume to the main thread. A fix at 2 or below resets the count, and
     * fixes while not paused leave it alone. User inputs elsewhere call resetLocationPauseCount to
     * restart the count.
     */
    public void checkAutoResumeFollow(Location location) {
        if (mapInstance.getUiManager() == null || getIsPanningMode())
            return;

        if (location.getSpeed() > 2) {
            if (getIsFollowLocationPaused()) {
                if (locationPausedCounts < 4) {
                    locationPausedCounts++;
                } else {
                    locationPausedCounts = 0;
                    mapInstance.getMainThreadHandler().post(() -> {
                        mapInstance.getMapControls().resumeFollowLocationStateOnly();
                    });
                }
            }
        } else locationPausedCounts = 0;
    }

    /**
     * Stopping also resets the auto-resume count.
     */
    public void setMoving(boolean movingState) {
        this.moving = movingState;

        if (!movingState)
            resetLocationPauseCount();
    }

    // ---------------- Zoom/Tilt ----------------

    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Has two paths. With auto-zoom on and an active, unpaused follow mode, a map without a
     * location or not moving steps zoom by 0.5, while a moving map raises the stored zoom
     * multiplier instead. Otherwise zoom steps by 0.5, but modes 3 to 6 refuse with a toast while
     * active.
     */
    public void zoomIn() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed || mapInstance.getPreferencesManagerMap() == null)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
        if (currentPos == null)
            return;

        if (mapInstance.getPreferencesManagerMap().getAutoZoom() && !getIsFollowLocationPaused() && mapInstance.getMapControls().getFollowLocation() != followLocationState.stopped) {
            if (mapInstance.location == null || !moving) {
                if (!mapInstance.isResumed || mapInstance.getPreferencesManagerMap() == null)
                    return;

                // The step starts from zoomLevel, not the live camera zoom, and is applied only
                // when the result stays in (1.99, 20). For example, 19.5 + 0.5 = 20 is rejected
                // and zoomLevel stays 19.5.
                currentPos.setZoom(zoomLevel + 0.5);
                if (currentPos.getZoom() > 1.99 && currentPos.getZoom() < 20) {
                    zoomLevel = zoomLevel + 0.5;
                    // Written to preferences only while a follow mode is active, so zooming while
                    // stopped does not replace the stored follow zoom.
                    if (getFollowLocation() != followLocationState.stopped)
                        mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
                    mapInstance.getMapAnimator().animateToMapPosition(currentPos, true, 150, false);
                }
                return;
            }

            if (currentPos.getZoom() < 20) {
                // While moving, the multiplier is nudged up by 0.03 and capped at 1.20.
                float multi = mapInstance.getPreferencesManagerMap().getZoomMulti() + 0.03f;
                if (multi > 1.20f)
                    multi = 1.20f;

                // The target zoom is a speed base times the multiplier. The base is 19 up to 9.72
                // m/s, 18.3 up to 13.8, 17.3 up to 25, and 16.2 above. For example, multiplier
                // 1.03 at 5 m/s gives 19.57.
                double newZoom = 16.2 * multi;

                if (mapInstance.location.getSpeed() <= 9.72)
                    newZoom = 19 * multi;
                else if (mapInstance.location.getSpeed() <= 13.8)
                    newZoom = 18.3 * multi;
                else if (mapInstance.location.getSpeed() <= 25)
                    newZoom = 17.3 * multi;

                // While the target is still below the live zoom, the multiplier rises by 0.01
                // until the target reaches it or the multiplier passes 1.20. For example, at live
                // zoom 19.8 and 5 m/s, 1.04 gives 19.76 and 1.05 gives 19.95, which ends the loop.
                while (newZoom < currentPos.getZoom()) {
                    multi += 0.01f;
                    newZoom = 16.2 * multi;
                    if (mapInstance.location.getSpeed() <= 9.72)
                        newZoom = 19 * multi;
                    else if (mapInstance.location.getSpeed() <= 13.8)
                        newZoom = 18.3 * multi;
                    else if (mapInstance.location.getSpeed() <= 25)
                        newZoom = 17.3 * multi;

                    if (multi > 1.20f) {
                        multi = 1.20f;
                        break;
                    }
                }

                // The multiplier is saved and the target clamped to 1.5–19.9. Only zoomLevel is
                // set here, with no animation call, and a toast shows the multiplier; exactly 1
                // shows as Default.
                mapInstance.getPreferencesManagerMap().setZoomMulti(multi);
                if (newZoom < 1.5)
                    newZoom = 1.5;
                else if (newZoom > 19.9f)
                    newZoom = 19.9f;

                zoomLevel = newZoom;

                if (multi == 1) Toast.makeText(mapInstance.getContext(), "Auto-Zoom Multi: Default", Toast.LENGTH_SHORT).show();
                else Toast.makeText(mapInstance.getContext(), "Zoom Multi: " + String.format(Locale.US, "%.2f", multi) + "x", Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            // A manual step is refused in the track, file, next-way and group-ride modes while
            // they are active and not paused; follow_north, follow_travel, stopped or a paused
            // state allow it.
            if (!getIsFollowLocationPaused() && getFollowLocation() != followLocationState.stopped && getFollowLocation() != followLocationState.follow_north && getFollowLocation() != followLocationState.follow_travel) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_function_not_available_in_follow_mode), Toast.LENGTH_SHORT).show();
                return;
            }

            currentPos.setZoom(zoomLevel + 0.5);
            if (currentPos.getZoom() > 1.99 && currentPos.getZoom() < 20) {
                zoomLevel = zoomLevel + 0.5;
                if (getFollowLocation() != followLocationState.stopped)
                    mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
                mapInstance.getMapAnimator().animateToMapPosition(currentPos, true, 150, false);
            }
        }
    }

    /**
     * Mirrors zoomIn with three differences. The fixed-step path also runs when the fix has no
     * speed. The moving path lowers the multiplier by 0.03 down to 0.80 and runs only above live
     * zoom 1.5. The manual path accepts results in (1, 20).
     */
    public void zoomOut() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed || mapInstance.getPreferencesManagerMap() == null)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
        if (currentPos == null)
            return;

        if (mapInstance.getPreferencesManagerMap().getAutoZoom() && !mapInstance.getMapControls().getIsFollowLocationPaused() && mapInstance.getMapControls().getFollowLocation() != MapControls.followLocationState.stopped) {
            if (mapInstance.location == null || !mapInstance.location.hasSpeed() || !moving) {
                currentPos.setZoom(zoomLevel - 0.5);

                if (currentPos.getZoom() > 1.99 && currentPos.getZoom() < 20) {
                    zoomLevel = zoomLevel - 0.5;
                    if (getFollowLocation() != followLocationState.stopped)
                        mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
                    mapInstance.getMapAnimator().animateToMapPosition(currentPos, true, 150, false);
                }
                return;
            }

            if (currentPos.getZoom() > 1.5) {
                float multi = mapInstance.getPreferencesManagerMap().getZoomMulti() - 0.03f;
                if (multi < 0.80f)
                    multi = 0.80f;

                double newZoom = 16.2 * multi;

                if (mapInstance.location.getSpeed() <= 9.72)
                    newZoom = 19 * multi;
                else if (mapInstance.location.getSpeed() <= 13.8)
                    newZoom = 18.3 * multi;
                else if (mapInstance.location.getSpeed() <= 25)
                    newZoom = 17.3 * multi;

                // The multiplier falls by 0.01 until the target is at or below the live zoom or
                // the multiplier drops under 0.80. For example, live zoom 17 at 5 m/s starting
                // from 0.97 (18.43) steps down to about 0.89 (16.91).
                while (newZoom > currentPos.getZoom()) {
                    multi -= 0.01f;
                    newZoom = 16.2 * multi;
                    if (mapInstance.location.getSpeed() <= 9.72)
                        newZoom = 19 * multi;
                    else if (mapInstance.location.getSpeed() <= 13.8)
                        newZoom = 18.3 * multi;
                    else if (mapInstance.location.getSpeed() <= 25)
                        newZoom = 17.3 * multi;

                    if (multi < 0.80f) {
                        multi = 0.80f;
                        break;
                    }
                }

                mapInstance.getPreferencesManagerMap().setZoomMulti(multi);
                if (newZoom < 1.5)
                    newZoom = 1.5;
                else if (newZoom > 19.9f)
                    newZoom = 19.9f;

                zoomLevel = newZoom;

                if (multi == 1) Toast.makeText(mapInstance.getContext(), "Auto-Zoom Multi: Default", Toast.LENGTH_SHORT).show();
                else Toast.makeText(mapInstance.getContext(), "Zoom Multi: " + String.format(Locale.US, "%.2f", multi) + "x", Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            if (!getIsFollowLocationPaused() && getFollowLocation() != followLocationState.stopped && getFollowLocation() != followLocationState.follow_north && getFollowLocation() != followLocationState.follow_travel) {
                Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_function_not_available_in_follow_mode), Toast.LENGTH_SHORT).show();
                return;
            }

            // The lower bound here is 1, so 2.0 - 0.5 = 1.5 is accepted, unlike the 1.99 bound
            // used in the auto-zoom branch.
            currentPos.setZoom(zoomLevel - 0.5);
            if (currentPos.getZoom() > 1 && currentPos.getZoom() < 20) {
                zoomLevel = zoomLevel - 0.5;
                if (getFollowLocation() != followLocationState.stopped)
                    mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
                mapInstance.getMapAnimator().animateToMapPosition(currentPos, true, 150, false);
            }
        }
    }

    // ---------------- Pan helpers ----------------

    public void panMapUp() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        // While following, a press only pauses following (forced) and does not move the map. In
        // the four track-style modes, the live zoom and position are saved first. Presses made
        // while paused pan.
        if (!getIsFollowLocationPaused()) {
            if (getFollowLocation() == followLocationState.follow_north_track || getFollowLocation() == followLocationState.follow_north_file || getFollowLocation() == followLocationState.follow_north_next_way || getFollowLocation() == followLocationState.follow_north_group_ride) {
                var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
                if (currentPos != null) {
                    zoomLevel = currentPos.getZoom();
                    mapInstance.getMapAnimator().setLastMapPosition(currentPos);
                }
            }
            pauseFollowLocation(true);
            return;
        }

        // An offset view center is reset to 0,0 before converting screen points, so the points
        // below are measured against the plain view center.
        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[0] != 0 || mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != 0)
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

        var nextPos = mapInstance.getMapAnimator().getMapPosition(false);
        if (nextPos != null) {
            // The new center is the point one third from the top. On a 1200 px tall view, the
            // center moves from y 600 to 400 (one sixth of the height), animated with duration
            // 200.
            final var newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint((mapInstance.getMapView().map().getWidth() / 2), (mapInstance.getMapView().map().getHeight() / 3));
            nextPos.setPosition(newCenter);
            mapInstance.getMapAnimator().animateToMapPosition(nextPos, true, 200, false);
        }
    }

    /**
     * Same flow as panMapUp, targeting the point two thirds down, which is y 800 on a 1200 px
     * view.
     */
    public void panMapDown() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        if (!getIsFollowLocationPaused()) {
            if (getFollowLocation() == followLocationState.follow_north_track || getFollowLocation() == followLocationState.follow_north_file || getFollowLocation() == followLocationState.follow_north_next_way || getFollowLocation() == followLocationState.follow_north_group_ride) {
                var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
                if (currentPos != null) {
                    zoomLevel = currentPos.getZoom();
                    mapInstance.getMapAnimator().setLastMapPosition(currentPos);
                }
            }
            pauseFollowLocation(true);
            return;
        }

        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[0] != 0 || mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != 0)
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

        var nextPos = mapInstance.getMapAnimator().getMapPosition(false);
        if (nextPos != null) {
            final var newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint((mapInstance.getMapView().map().getWidth() / 2), ((mapInstance.getMapView().map().getHeight()) - (mapInstance.getMapView().map().getHeight() / 3)));
            nextPos.setPosition(newCenter);
            mapInstance.getMapAnimator().animateToMapPosition(nextPos, true, 200, false);
        }
    }

    /**
     * Same pause-then-pan flow as panMapUp, moving the center left.
     */
    public void panMapLeft() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        if (!getIsFollowLocationPaused()) {
            if (getFollowLocation() == followLocationState.follow_north_track || getFollowLocation() == followLocationState.follow_north_file || getFollowLocation() == followLocationState.follow_north_next_way || getFollowLocation() == followLocationState.follow_north_group_ride) {
                var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
                if (currentPos != null) {
                    zoomLevel = currentPos.getZoom();
                    mapInstance.getMapAnimator().setLastMapPosition(currentPos);
                }
            }
            pauseFollowLocation(true);
            return;
        }

        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[0] != 0 || mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != 0)
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

        var nextPos = mapInstance.getMapAnimator().getMapPosition(false);
        if (nextPos != null) {
            GeoPoint newCenter;

            // Landscape targets width / 2.5 (400 of 1000 px, 100 px left of center). Portrait
            // targets width / 6 (100 of 600 px, 200 px left of center).
            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint((float) (mapInstance.getMapView().map().getWidth() / 2.5), mapInstance.getMapView().map().getHeight() / 2);
            else
                newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint((mapInstance.getMapView().map().getWidth() / 6), mapInstance.getMapView().map().getHeight() / 2);

            nextPos.setPosition(newCenter);
            mapInstance.getMapAnimator().animateToMapPosition(nextPos, true, 200, false);
        }
    }

    /**
     * Same flow as panMapLeft, mirrored: the target x is the width minus the left-pan offset.
     */
    public void panMapRight() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        mapInstance.getMapAnimator().setUserActionTimer();

        if (!getIsFollowLocationPaused()) {
            if (getFollowLocation() == followLocationState.follow_north_track || getFollowLocation() == followLocationState.follow_north_file || getFollowLocation() == followLocationState.follow_north_next_way || getFollowLocation() == followLocationState.follow_north_group_ride) {
                var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
                if (currentPos != null) {
                    zoomLevel = currentPos.getZoom();
                    mapInstance.getMapAnimator().setLastMapPosition(currentPos);
                }
            }
            pauseFollowLocation(true);
            return;
        }

        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[0] != 0 || mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != 0)
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

        var nextPos = mapInstance.getMapAnimator().getMapPosition(false);
        if (nextPos != null) {
            GeoPoint newCenter;

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() - (float) (mapInstance.getMapView().map().getWidth() / 2.5), mapInstance.getMapView().map().getHeight() / 2);
            else
                newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() - mapInstance.getMapView().map().getWidth() / 6, mapInstance.getMapView().map().getHeight() / 2);

            nextPos.setPosition(newCenter);
            mapInstance.getMapAnimator().animateToMapPosition(nextPos, true, 200, false);
        }
    }

    public float getTiltLevel() {
        return tiltLevel;
    }

    /**
     * The field is updated even when no position is available, but the preference is written only
     * when an animation was started.
     */
    public void setTiltLevel(float tilt) {
        if (mapInstance == null || mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        tiltLevel = tilt;

        var pos = mapInstance.getMapAnimator().getMapPosition(true);
        if (pos != null) {
            pos.setTilt(tiltLevel);
            mapInstance.getMapAnimator().animateToMapPosition(pos, true, 200, true);
            mapInstance.getPreferencesManagerMap().setTilt(tiltLevel);
        }
    }

    /**
     * After a two-finger gesture, copies the camera zoom (and in follow_travel also the tilt) into
     * the fields, prevZoom, the animator's last position and preferences. It does nothing while
     * paused or stopped.
     */
    private void saveCurrentTilt() {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;
        if (pausedFollowLocation)
            return;

        var tempPos = mapInstance.getMapAnimator().getMapPosition(true);
        if (tempPos != null) {
            if (followState == followLocationState.follow_travel) {
                tiltLevel = tempPos.getTilt();
                zoomLevel = tempPos.getZoom();
                prevZoom = zoomLevel;
                mapInstance.getMapAnimator().setLastMapPosition(tempPos);
                mapInstance.getPreferencesManagerMap().setTilt(tiltLevel);
                mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
            } else if (followState != followLocationState.stopped) {
                zoomLevel = tempPos.getZoom();
                prevZoom = zoomLevel;
                mapInstance.getMapAnimator().setLastMapPosition(tempPos);
                mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
            }
        }
    }

    // ---------------- Touch ----------------

    public void handleTouch(MotionEvent event) {
        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        // ACTION_POINTER_UP still counts the lifting pointer, so releasing one of two fingers is
        // handled in this branch.
        if (event.getPointerCount() == 2) {
            mapInstance.getMapAnimator().setUserActionTimer();

            switch (event.getActionMasked()) {
                // Each two-finger move cancels a pending long press and saves the camera.
                case MotionEvent.ACTION_MOVE:
                    stopLongPress();
                    saveCurrentTilt();
                    twoFingerEnabled = true;
                    break;

                // Saves once more at release, and only if a two-finger move was seen.
                case MotionEvent.ACTION_POINTER_UP:
                    if (twoFingerEnabled) {
                        twoFingerEnabled = false;
                        saveCurrentTilt();
                    }
                    m_distance = 0;
                    break;
            }
        } else {
            mapInstance.getMapAnimator().setUserActionTimer();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    m_distance = 0;
                    oneFingerEnabled = false;
                    stopLongPress();
                    break;

                // On down, remember the point, arm the 800 long-press timer, and report the geo
                // point under the finger to mapPress.
                case MotionEvent.ACTION_DOWN:
                    m_distance = 0;
                    p1 = new Point((int) event.getX(), (int) event.getY());
                    oneFingerEnabled = true;

                    startLongPress();

                    screenPressPoint = mapInstance.getMapView().map().viewport().fromScreenPoint(event.getX(), event.getY());
                    mapInstance.mapPress(screenPressPoint);
                    break;

                case MotionEvent.ACTION_MOVE:
                    final var p2 = new Point((int) event.getX(), (int) event.getY());
                    if (oneFingerEnabled) {
                        // Pixel distance from the down point; beyond 180 it counts as a drag. For
                        // example, (100,100) to (250,220) gives sqrt(150² + 120²) ≈ 192, which is
                        // a drag.
                        m_distance = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
                        if (m_distance > 180) {
                            stopLongPress();
                            mapDragAction();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * A drag restarts the auto-resume count, pauses following (forced), and redraws the location
     * layer at the last fix.
     */
    private void mapDragAction() {
        if (destroyed || mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        resetLocationPauseCount();
        pauseFollowLocation(true);

        if (mapInstance.location != null)
            mapInstance.getSourceManager().updateLocationLayer(mapInstance.location);
    }

    /**
     * Does nothing while a timer is pending, so repeated downs do not restart the 800 delay;
     * stopLongPress clears the handler so the next down can arm it again.
     */
    private void startLongPress() {
        if (destroyed)
            return;

        if (longPressHandler != null)
            return;

        longPressHandler = new Handler(Looper.getMainLooper());
        longPressHandler.postDelayed(longPressRunnable, 800);

    }

    private void stopLongPress() {
        if (destroyed)
            return;

        if (longPressHandler != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
        }
    }

    /**
     * Opens the long-press screen only if one finger is still down, no two-finger move happened,
     * and the finger stayed within 20 px of its start. Moves between 20 and 180 px neither open it
     * nor count as a drag.
     */
    private void checkLongPress() {
        if (destroyed || mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        if (oneFingerEnabled && !twoFingerEnabled && m_distance < 20 && !longPressWorking) {
            // Guards against entering showLongPressScreen again while it runs.
            longPressWorking = true;

            mapInstance.getUiManager().showLongPressScreen(screenPressPoint);

            longPressWorking = false;
        }
    }

    // Panning helpers

    public boolean getIsPanningMode() {
        return panningMode;
    }

    /**
     * Turns on the crosshair and resets the auto-resume count; panning itself is done by the pan
     * keys and the joystick.
     */
    public void enterPanningMode() {
        if (destroyed || mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        resetLocationPauseCount();
        mapInstance.getMapAnimator().setUserActionTimer();

        // Following is resumed through setFollowMode's queued task, so the next pan input still
        // finds the map unpaused and pauses it again.
        if (pausedFollowLocation)
            resumeFollowLocationStateOnly();

        panningMode = true;
        mapInstance.getUiManager().setCrosshairVisibility(true);

        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_panning_mode_enable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the crosshair and returns to the saved follow mode through
     * resumeFollowLocationStateOnly.
     */
    public void exitPanningMode() {
        if (destroyed)
            return;

        panningMode = false;
        mapInstance.getUiManager().setCrosshairVisibility(false);
        resumeFollowLocationStateOnly();
    }

    /**
     * Routes a controller key. Overlays take it first in a fixed order: long-press screen, POI
     * dialog, first open dialog, then trip planner. After that, the named map function runs.
     * Returns true only in the pan and zoom cases, including presses swallowed by the double-press
     * gate; other paths return false.
     */
    public boolean processKey(String function, RemoteControllerKeys.controllerKeyTypes type) {
        if (destroyed)
            return false;

        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return false;

        mapInstance.getMapAnimator().setUserActionTimer();

        // In panning mode, button_1 opens the long-press screen at the geo point of the current
        // map center.
        if (getIsPanningMode() && type == RemoteControllerKeys.controllerKeyTypes.button_1) {
            if (!mapInstance.getUiManager().isLongPressVisible()) {
                screenPressPoint = mapInstance.getMapView().map().getMapPosition().getGeoPoint();
                mapInstance.getMainThreadHandler().post(() -> {
                    mapInstance.getUiManager().showLongPressScreen(screenPressPoint);
                });
                return false;
            }
        }

        if (getIsPanningMode() && mapInstance.getUiManager().isLongPressVisible()) {
            mapInstance.getMainThreadHandler().post(() -> mapInstance.getUiManager().mapLongPressDialog.doControllerAction(type));
            return false;
        }

        if (mapInstance.getLocationsManager().isPoiDialogVisible()) {
            mapInstance.getMainThreadHandler().post(() -> mapInstance.getLocationsManager().getPoiSearchManager().getPoiRootDialog().doControllerAction(type));
            return false;
        }

        // The list is checked again inside the posted task because it may be empty by the time the
        // task runs.
        if (!mapInstance.getUiManager().getDialogManager().getDialogsList().isEmpty()) {
            mapInstance.getMainThreadHandler().post(() -> {
                if (!mapInstance.getUiManager().getDialogManager().getDialogsList().isEmpty())
                    mapInstance.getUiManager().getDialogManager().getDialogsList().get(0).sendControllerData(type);
            });
            return false;
        }

        if (mapInstance.getTripPlannerState()) {
            mapInstance.getMainThreadHandler().post(() -> {
                mapInstance.getTripPlannerManager().doControllerAction(type);
            });
            return false;
        }

        switch (function) {
            case "Pan Map Up": {
                // Double-press gate; the first press only arms firstHit. Example: a press at 0 ms
                // arms it; a press at 300 ms is within 600 ms of the first, sets firstHitLong2 to
                // 300 and is swallowed; a press at 1000 ms comes 700 ms after the last accepted
                // press, so firstHitLong2 becomes 1000 and the map pans. A press more than 8000 ms
                // after firstHitLong2 clears firstHit and is swallowed.
                if (mapInstance.getPreferencesManagerMap().getControllerDoubleTap()) {
                    if (!firstHit) {
                        firstHit = true;
                        firstHitLong = System.currentTimeMillis();
                        return true;
                    } else {
                        if (System.currentTimeMillis() - firstHitLong < 600) {
                            firstHitLong2 = System.currentTimeMillis();
                            return true;
                        } else if (System.currentTimeMillis() - firstHitLong2 > 8000) {
                            firstHit = false;
                            return true;
                        } else firstHitLong2 = System.currentTimeMillis();

                    }
                }
                // Pans directly when already panning or when the advanced setting skips panning
                // mode; otherwise it enters panning mode and pans in the same posted task.
                if (getIsPanningMode() || mapInstance.getPreferencesManagerMap().getControllerAdvancedDisablePanning()) {
                    mapInstance.getMainThreadHandler().post(this::panMapUp);
                    return true;
                } else {
                    mapInstance.getMainThreadHandler().post(() -> {
                        enterPanningMode();
                        panMapUp();
                    });
                    return true;
                }
            }
            // Same gate and routing as Pan Map Up, panning down.
            case "Pan Map Down": {
                if (mapInstance.getPreferencesManagerMap().getControllerDoubleTap()) {
                    if (!firstHit) {
                        firstHit = true;
                        firstHitLong = System.currentTimeMillis();
                        return true;
                    } else {
                        if (System.currentTimeMillis() - firstHitLong < 600) {
                            firstHitLong2 = System.currentTimeMillis();
                            return true;
                        } else if (System.currentTimeMillis() - firstHitLong2 > 8000) {
                            firstHit = false;
                            return true;
                        } else firstHitLong2 = System.currentTimeMillis();
                    }
                }

                if (getIsPanningMode() || mapInstance.getPreferencesManagerMap().getControllerAdvancedDisablePanning()) {
                    mapInstance.getMainThreadHandler().post(this::panMapDown);
                    return true;
                } else {
                    mapInstance.getMainThreadHandler().post(() -> {
                        enterPanningMode();
                        panMapDown();
                    });
                    return true;
                }
            }
            // Same gate and routing as Pan Map Up, panning left.
            case "Pan Map Left": {
                if (mapInstance.getPreferencesManagerMap().getControllerDoubleTap()) {
                    if (!firstHit) {
                        firstHit = true;
                        firstHitLong = System.currentTimeMillis();
                        return true;
                    } else {
                        if (System.currentTimeMillis() - firstHitLong < 600) {
                            firstHitLong2 = System.currentTimeMillis();
                            return true;
                        } else if (System.currentTimeMillis() - firstHitLong2 > 8000) {
                            firstHit = false;
                            return true;
                        } else firstHitLong2 = System.currentTimeMillis();
                    }
                }

                if (getIsPanningMode() || mapInstance.getPreferencesManagerMap().getControllerAdvancedDisablePanning()) {
                    mapInstance.getMainThreadHandler().post(this::panMapLeft);
                    return true;
                } else {
                    mapInstance.getMainThreadHandler().post(() -> {
                        enterPanningMode();
                        panMapLeft();
                    });
                    return true;
                }
            }
            // Same gate and routing as Pan Map Up, panning right.
            case "Pan Map Right": {
                if (mapInstance.getPreferencesManagerMap().getControllerDoubleTap()) {
                    if (!firstHit) {
                        firstHit = true;
                        firstHitLong = System.currentTimeMillis();
                        return true;
                    } else {
                        if (System.currentTimeMillis() - firstHitLong < 600) {
                            firstHitLong2 = System.currentTimeMillis();
                            return true;
                        } else if (System.currentTimeMillis() - firstHitLong2 > 8000) {
                            firstHit = false;
                            return true;
                        } else firstHitLong2 = System.currentTimeMillis();
                    }
                }

                if (getIsPanningMode() || mapInstance.getPreferencesManagerMap().getControllerAdvancedDisablePanning()) {
                    mapInstance.getMainThreadHandler().post(this::panMapRight);
                    return true;
                } else {
                    mapInstance.getMainThreadHandler().post(() -> {
                        enterPanningMode();
                        panMapRight();
                    });
                    return true;
                }
            }
            case "Zoom In": {
                // This and the other non-pan keys refresh firstHitLong2 while armed, keeping the
                // 8000 ms window open.
                if (firstHit) firstHitLong2 = System.currentTimeMillis();
                // With ControllerAutoZoomDisable (default true), a controller zoom turns auto-zoom
                // off before the posted zoomIn runs.
                if (mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("ControllerAutoZoomDisable", true)) {
                    if (mapInstance.getPreferencesManagerMap().getAutoZoom())
                        mapInstance.getPreferencesManagerMap().setAutoZoom(false);
                }

                mapInstance.getMainThreadHandler().post(this::zoomIn);
                return true;
            }
            case "Zoom Out": {
                if (firstHit) firstHitLong2 = System.currentTimeMillis();
                if (mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("ControllerAutoZoomDisable", true)) {
                    if (mapInstance.getPreferencesManagerMap().getAutoZoom())
                        mapInstance.getPreferencesManagerMap().setAutoZoom(false);
                }

                mapInstance.getMainThreadHandler().post(this::zoomOut);
                return true;
            }
            case "Toggle Auto Zoom": {
                // In panning mode this key only leaves panning mode and disarms the double-press
                // gate.
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                mapInstance.getMainThreadHandler().post(() -> {
                    // Auto zoom and auto tilt toggle together; turning them off in follow_travel
                    // also sets tilt to 18.
                    if (mapInstance.getPreferencesManagerMap().getAutoZoom()) {
                        mapInstance.getPreferencesManagerMap().setAutoZoom(false);
                        mapInstance.getPreferencesManagerMap().setAutoTilt(false);
                        if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                            mapInstance.getMapControls().setTiltLevel(18);
                        }
                        Toast.makeText(mapInstance.getContext(), "Auto Zoom & Tilt - Off", Toast.LENGTH_SHORT).show();
                    } else {
                        mapInstance.getPreferencesManagerMap().setAutoZoom(true);
                        mapInstance.getPreferencesManagerMap().setAutoTilt(true);
                        Toast.makeText(mapInstance.getContext(), "Auto Zoom & Tilt - On", Toast.LENGTH_SHORT).show();
                    }
                });
                return false;
            }
            case "Follow Toggle": {
                if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // Cycles follow modes with enableStop true, so the cycle wraps past the last mode;
                // in panning mode it only leaves panning.
                if (getIsPanningMode()) {
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                } else {
                    mapInstance.getMainThreadHandler().post(() -> setNextFollowLocationState(true));
                }
                return false;
            }
            case "Touch Toggle": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // When Information.isDMD2Device is false, the UI lock toggles. Otherwise a
                // broadcast asks for unlock or lock, chosen from Information.SCREENTOUCH_LOCKED.
                if (!Information.isDMD2Device(mapInstance.getContext()))
                    mapInstance.getMainThreadHandler().post(() -> mapInstance.getUiManager().toggleLock());
                else {
                    Intent intent = new Intent("com.renvaren.dmd2launcher.queries");

                    if (Information.SCREENTOUCH_LOCKED) intent.putExtra("action", "unlock");
                    else intent.putExtra("action", "lock");

                    mapInstance.getContext().sendBroadcast(intent);
                }

                return false;
            }
            case "Online Layer": {
                if (firstHit) firstHitLong2 = System.currentTimeMillis();

                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                } else mapInstance.getMainThreadHandler().post(() -> mapInstance.getUiManager().toggleOnlineLayer());

                return false;
            }
            case "Voice Toggle": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // The mute flag flips at once; only the toast is posted.
                if (mapInstance.getVoiceMuteState()) {
                    mapInstance.setVoiceMuteState(false);
                    mapInstance.getMainThreadHandler().post(() -> Toast.makeText(mapInstance.getContext(), R.string.notification_voice_mute_off_message, Toast.LENGTH_SHORT).show());
                } else {
                    mapInstance.setVoiceMuteState(true);
                    mapInstance.getMainThreadHandler().post(() -> Toast.makeText(mapInstance.getContext(), R.string.notification_voice_mute_on_message, Toast.LENGTH_SHORT).show());
                }
                return false;
            }
            case "Dark / Light Map": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // Style 0 switches to 1 and any other value to 0, and the theme is reapplied with
                // the new style on the calling thread.
                if (mapInstance.getPreferencesManagerMap().getMapStyle() == 0) {
                    mapInstance.getPreferencesManagerMap().setMapStyle(1);
                    mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), 1);
                } else {
                    mapInstance.getPreferencesManagerMap().setMapStyle(0);
                    mapInstance.getSourceManager().setTheme(mapInstance.getPreferencesManagerMap().getMapTheme(), 0);
                }

                return false;
            }
            case "Quick Save Location": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                mapInstance.getMainThreadHandler().post(() -> {
                    // The toast appears only when quicklySaveLocation reports success.
                    if (mapInstance.quicklySaveLocation())
                        Toast.makeText(mapInstance.getContext(), R.string.map_mylocation_quick_save_success, Toast.LENGTH_SHORT).show();
                });
                return false;
            }
            case "Recorder New Track": {

                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // Recorder states: 1 = recording, 2 = paused
                mapInstance.getMainThreadHandler().post(() -> {
                    // Adds a track named TRACK n+1 from the current track count, only while the
                    // recorder is recording or paused.
                    if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 1 || mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 2)
                        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().addTrack("TRACK " + (int) (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getTracksAmount() + 1));
                });
                return false;
            }

            case "Recorder Toggle": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                // Stopped (0) -> recording (1) -> paused (2) -> recording (1)
                if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 0)
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(1);
                else if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 1)
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(2);
                else if (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 2)
                    mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().changeState(1);

                return false;
            }

            case "Recorder Add Waypoint": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                    return false;
                } else if (firstHit) firstHitLong2 = System.currentTimeMillis();

                mapInstance.getMainThreadHandler().post(() -> {
                    // Needs a known location and a recording or paused recorder. The waypoint is
                    // named with the next waypoint number and described by the recorded distance
                    // and the current time.
                    if (mapInstance.location != null && (mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 1
                            || mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState() == 2)) {

                        String name = mapInstance.getContext().getString(R.string.map_gpx_recorder_add_waypoint_number) + " " + ((int) mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getWaypointsAmount() + 1);
                        String desc = Conversions.distanceFromMetersToString(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getDistance(), mapInstance.getPreferencesManagerMap().getUseMiles(), true)
                                + " - " + Conversions.getHoursFromLongMs(System.currentTimeMillis(), mapInstance.getPreferencesManagerMap().isClock24h());

                        mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().saveWaypoint(name, desc, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), mapInstance.location.getAltitude(), "Flag, Green");
                    }
                });
                return false;
            }
            case "back": {
                if (getIsPanningMode()) {
                    firstHit = false;
                    mapInstance.getMainThreadHandler().post(this::exitPanningMode);
                } else if (type == RemoteControllerKeys.controllerKeyTypes.button_2_long && mapInstance.getUiManager().hasActiveGoRoute()) {
                    mapInstance.getMainThreadHandler().post(() -> mapInstance.getUiManager().ActiveGPXQuickSettings());
                }
                return false;
            }
            default:
                return false;
        }
    }

    // ---------------- Joystick ----------------

    private volatile int joyAxisY = 0;
    /**
     * Latest stick deflection in signed steps, positive for up and right. The axes are written by
     * input and read once per frame by the frame callback, hence volatile.
     */
    private volatile int joyAxisX = 0;
    /**
     * True from the first deflection until a release, stopJoyLoop, or a frame that finds both axes
     * zero; it keeps updateJoyAxes from starting a second callback chain.
     */
    private boolean joyLoopRunning = false;
    /**
     * Timestamp of the previous frame; 0 makes the next frame use a nominal 16 ms step.
     */
    private long lastJoyFrameNanos = 0;

    private final Choreographer.FrameCallback joyFrameCallback = this::onJoyFrame;


    /**
     * Parses a stick string and drives the frame loop. Returns false while an overlay (long-press
     * screen, POI dialog, open dialog or trip planner) takes input, and true otherwise.
     */
    public boolean processJoy(String joy, String remote) {
        if (destroyed)
            return true;

        resetLocationPauseCount();

        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return true;

        mapInstance.getMapAnimator().setUserActionTimer();

        // A release ends the joystick loop even while an overlay is showing.
        if (joy.equals("Y0X0") || joy.equals("Y0") || joy.equals("X0"))
            stopJoyLoop();

        if (mapInstance.getUiManager().isLongPressVisible())
            return false;

        if (mapInstance.getLocationsManager().isPoiDialogVisible())
            return false;

        if (!mapInstance.getUiManager().getDialogManager().getDialogsList().isEmpty())
            return false;

        if (mapInstance.getTripPlannerState())
            return false;

        if (joy.equals("Y0X0") || joy.equals("Y0") || joy.equals("X0")) {
            stopJoyLoop();
            return true;
        }

        int y = 0, x = 0;

        // Each axis reads the single digit after the last U/D or L/R, with U checked before D and
        // L before R. For example, U3R2 gives y = 3, x = 2, and D1 gives y = -1. The character
        // after the letter must be a digit, or parseInt throws NumberFormatException.
        if (joy.contains("U")) {
            String str = joy.substring(joy.lastIndexOf("U") + 1);
            if (!str.isEmpty())
                y = Integer.parseInt(str.substring(0, 1));
        } else if (joy.contains("D")) {
            String str = joy.substring(joy.lastIndexOf("D") + 1);
            if (!str.isEmpty())
                y = Integer.parseInt(str.substring(0, 1)) * -1;
        }

        if (joy.contains("L")) {
            String str = joy.substring(joy.lastIndexOf("L") + 1);
            if (!str.isEmpty())
                x = Integer.parseInt(str.substring(0, 1)) * -1;
        } else if (joy.contains("R")) {
            String str = joy.substring(joy.lastIndexOf("R") + 1);
            if (!str.isEmpty())
                x = Integer.parseInt(str.substring(0, 1));
        }

        panMaxAxis(y, x);
        return true;
    }


    /**
     * Clamps speed to 1–5 before indexing, so 0 or negative speeds use the first column and 7 uses
     * the last. For example, portrait horizontal at speed 3 returns 2.1216.
     */
    private float getPanDivisor(int source, int speed) {

        int landscapeIndex = mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) ? 1 : 0;

        int safeSpeed = Math.max(0, Math.min(speed - 1, 4));

        return PAN_DIVISORS[source][landscapeIndex][safeSpeed];
    }


    /**
     * Gate for joystick motion. The double-press check, entering panning mode, and pausing
     * following each consume the input; only later inputs update the axes.
     */
    public void panMaxAxis(int y, int x) {
        if (destroyed)
            return;

        resetLocationPauseCount();

        if (mapInstance.VTMMapView == null || !mapInstance.isResumed)
            return;

        if (mapInstance.getPreferencesManagerMap().getControllerDoubleTap()) {
            if (!firstHit) {
                firstHit = true;
                firstHitLong = System.currentTimeMillis();
                return;
            } else {
                if (System.currentTimeMillis() - firstHitLong < 600) {
                    firstHitLong2 = System.currentTimeMillis();
                    return;
                } else if (System.currentTimeMillis() - firstHitLong2 > 8000) {
                    firstHit = false;
                    return;
                } else firstHitLong2 = System.currentTimeMillis();

            }
        }

        // Unless the controller panning-mode or advanced-disable setting is on, a deflection
        // outside panning mode only enters panning mode.
        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode() && !panningMode && !mapInstance.getPreferencesManagerMap().getControllerAdvancedDisablePanning()) {
            mapInstance.getMainThreadHandler().post(this::enterPanningMode);
            return;
        }

        if (!getIsFollowLocationPaused()) {
            if (getFollowLocation() == followLocationState.follow_north_track || getFollowLocation() == followLocationState.follow_north_file || getFollowLocation() == followLocationState.follow_north_next_way || getFollowLocation() == followLocationState.follow_north_group_ride) {
                var currentPos = mapInstance.getMapAnimator().getMapPosition(true);
                if (currentPos != null) {
                    zoomLevel = currentPos.getZoom();
                    mapInstance.getMapAnimator().setLastMapPosition(currentPos);
                }
            }

            // The pause is posted to the main thread, and the axes stay unchanged until a later
            // input finds following paused.
            mapInstance.getMainThreadHandler().post(() -> pauseFollowLocation(true));
            return;
        }

        updateJoyAxes(y, x);
    }

    private void updateJoyAxes(int y, int x) {
        joyAxisY = y;
        joyAxisX = x;

        // Posted through the main handler so the callback registers with the main thread's
        // Choreographer; each frame then re-posts itself.
        if (!joyLoopRunning) {
            joyLoopRunning = true;
            lastJoyFrameNanos = 0;

            mapInstance.getMainThreadHandler().post(() ->
                    Choreographer.getInstance().postFrameCallback(joyFrameCallback)
            );
        }
    }

    /**
     * Clears the axes and the flag; a frame already queued sees the cleared flag and ends without
     * panning.
     */
    public void stopJoyLoop() {
        joyAxisY = 0;
        joyAxisX = 0;
        joyLoopRunning = false;
        lastJoyFrameNanos = 0;
    }

    private void onJoyFrame(long frameTimeNanos) {
        if (destroyed || !joyLoopRunning) return;

        if (mapInstance.VTMMapView == null || !mapInstance.isResumed) {
            joyLoopRunning = false;
            return;
        }

        int currentY = joyAxisY;
        int currentX = joyAxisX;

        if (currentY == 0 && currentX == 0) {
            joyLoopRunning = false;
            lastJoyFrameNanos = 0;
            return;
        }

        float dt;
        // The first frame uses 16 ms; later frames use the real elapsed time, capped at 50 ms so a
        // stalled frame does not jump the map far.
        if (lastJoyFrameNanos == 0) {
            dt = 16f;
        } else {
            dt = (frameTimeNanos - lastJoyFrameNanos) / 1_000_000f;
            if (dt > 50f) dt = 50f;
        }
        lastJoyFrameNanos = frameTimeNanos;

        // A scale of 1 matches 45 ms. For example, 16 ms gives about 0.356, turning the 19 px
        // offset from PAN_DIVISORS into about 6.9 px per frame, and the 50 ms cap gives about
        // 1.11.
        float scale = dt / 45f;
        processJoyMovement(currentY, currentX, scale);

        // Re-posting keeps the loop running each frame until a stop condition above ends it.
        Choreographer.getInstance().postFrameCallback(joyFrameCallback);
    }

    private void processJoyMovement(int y, int x, float scale) {
        resetLocationPauseCount();

        float height = mapInstance.getMapView().map().getHeight();
        float width = mapInstance.getMapView().map().getWidth();
        float centerY = height / 2f;
        float centerX = width / 2f;
        float newCenterY;
        float newCenterX;

        // Gets the joy position and divides the map UI depending on how far the joy is being pushed
        if (y < 0)
            newCenterY = height - height / getPanDivisor(0, -y);
        else if (y > 0)
            newCenterY = height / getPanDivisor(0, y);
        else
            newCenterY = centerY;

        if (x < 0)
            newCenterX = width / getPanDivisor(1, -x);
        else if (x > 0)
            newCenterX = width - width / getPanDivisor(1, x);
        else
            newCenterX = centerX;

        // Scale the movement by the time elapsed since the previous frame
        newCenterY = centerY + (newCenterY - centerY) * scale;
        newCenterX = centerX + (newCenterX - centerX) * scale;

        // An offset view center is only reset this frame; movement resumes on the next one
        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[0] != 0 || mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != 0) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
            return;
        }

        // The position is set directly, without animation, stored as the animator's last position,
        // and updateMap redraws for this frame.
        var nextPos = mapInstance.getMapAnimator().getMapPosition(false);
        if (nextPos != null) {
            final var newCenter = mapInstance.getMapView().map().viewport().fromScreenPoint(newCenterX, newCenterY);
            nextPos.setPosition(newCenter);
            mapInstance.getMapView().map().setMapPosition(nextPos);
            mapInstance.getMapAnimator().setLastMapPosition(nextPos);
            mapInstance.getMapView().map().updateMap();
        }
    }

    /**
     * Each step has its own try, so one failure does not skip the rest. stopLongPress returns
     * early once destroyed is true, so the handler is cleared again directly below.
     */
    public void onDestroy() {
        destroyed = true;

        try {
            stopJoyLoop();
        } catch (Exception ignored) {
        }

        try {
            stopLongPress();
        } catch (Exception ignored) {
        }

        try {
            if (longPressHandler != null) {
                longPressHandler.removeCallbacksAndMessages(null);
                longPressHandler = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (mapInstance != null && mapInstance.VTMMapView != null) {
                mapInstance.VTMMapView.setOnTouchListener(null);
            }
        } catch (Exception ignored) {
        }

        oneFingerEnabled = false;
        twoFingerEnabled = false;
        panningMode = false;
        firstHit = false;

        screenPressPoint = null;
        p1 = null;
    }

    /**
     * Follow modes with fixed numbers, which are stored in preferences and used in the
     * map_follow_<n> keys; setNextFollowLocationState steps through them by value, so the order
     * matters.
     */
    public enum followLocationState {
        stopped(0), follow_north(1), follow_travel(2), follow_north_track(3), follow_north_file(4), follow_north_next_way(5), follow_north_group_ride(6);

        private final int value;

        followLocationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Numeric lookup: any unknown number, including the 7 reached by stepping past the last
         * mode, maps to stopped.
         */
        public static followLocationState valueOf(int state) {
            for (followLocationState myState : values()) {
                if (myState.value == state)
                    return myState;
            }

            return followLocationState.stopped;
        }
    }
}
