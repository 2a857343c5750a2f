/*
 * Drives camera animations and zoom-dependent layer visibility for the VTM map held by
 * mapInstance. run() starts a self-rescheduling polling loop on the changedOnZoomCheck executor
 * that samples the zoom every updateTimer ms and toggles waypoint, route, speed camera and
 * location layers when it changes; run() also registers for magnetic bearing callbacks.
 * animateToMapPosition is the common sink: it queues a task on animatorScheduler that posts the
 * VTM animateTo to the main thread and blocks until that post has run, with the volatile flags
 * waitingAnimator and vtmAnimationActive dropping non-forced requests while one is pending or
 * playing. The bounding-box, location, follow-mode and heading methods build a MapPosition, mostly
 * on the zoom-check thread, then hand it to animateToMapPosition. close() stops the loop;
 * onDestroy() also shuts both executors down, after which the scheduling helpers return null.
 */
package com.renvaren.dmd2launcher.Map;

import android.os.Handler;
import android.os.HandlerThread;

import com.renvaren.dmd2launcher.LocationHandling.interfaces.MagneticBearingInterface;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

public class MapAnimator implements MagneticBearingInterface {

    /**
     * Zoom thresholds, compared with a strict greater-than in checkShowOrHideLayer. At zoom
     * exactly 10, track waypoints stay hidden; at 10.5 they show. They are static and non-final,
     * so a change affects every instance.
     */
    public static double MIN_ZOOM_WAYPOINTS = 10d;
    public static double MIN_ZOOM_SPEED_CAMERA = 13d;
    public static double MIN_ZOOM_ROUTE_INST = 14d;
    /**
     * Shared with every scheduled task and main-thread runnable below; most paths re-check its
     * view and isResumed state before touching the map.
     */
    private final MapInstance mapInstance;
    /**
     * Single-threaded, so animation tasks run strictly one after another, and a task blocked in
     * its wait loop delays every later animation request.
     */
    private final ScheduledExecutorService animatorScheduler;
    /**
     * Single-threaded executor for the zoom polling loop and for the camera-setup tasks of the
     * animateTo*AndPause and follow-mode methods, so these never overlap one another.
     */
    private final ScheduledExecutorService changedOnZoomCheck;
    /**
     * Delay in milliseconds between two zoom-loop iterations.
     */
    private final int updateTimer;
    /**
     * When the handler thread dies from an uncaught throwable, the stale handler is discarded and
     * getServiceHandler starts a fresh HandlerThread in its place.
     */
    private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            mServiceHandler = null;
            getServiceHandler();
        }
    };

    /**
     * Created lazily by getServiceHandler; onDestroy clears its queue and quits its looper.
     */
    private Handler mServiceHandler;
    /**
     * Volatile because it is read on both executor threads and the main thread; false stops doLoop
     * from rescheduling itself and turns the public animate methods into no-ops.
     */
    private volatile boolean running = false;
    /**
     * Set by run(); notifyHeading ignores headings for the first 10000 ms after it.
     */
    private long startTime = 0;
    /**
     * Last zoom seen by doLoop; starting at 0 means the first sample with a non-zero zoom triggers
     * a layer check.
     */
    private double prevZoom = 0.0;
    /**
     * Time of the latest animation request or start. doLoop skips its zoom check within 500 ms of
     * it, and notifyHeading skips rotation within 120 ms of it.
     */
    private long fastImmediateAnimatorTime = 0;
    /**
     * Time of the latest animation started with fast=false; notifyHeading waits 6100 ms after it,
     * so the 800 ms and 1000 ms jumps are not immediately rotated by the compass.
     */
    private long slowImmediateAnimatorTime = 0;
    /**
     * Set by setUserActionTimer; heading rotations are suppressed for 1000 ms after it.
     */
    private long userInputTimer = 0;
    /**
     * Future of the most recent animator task; forced requests and onDestroy cancel it.
     */
    private Future<?> animateLocation = null;
    /**
     * Target of the latest animateToMapPosition or setLastMapPosition call, stored by reference
     * and returned by getMapPosition(false).
     */
    private MapPosition lastMapPosition = null;
    /**
     * True from the moment an animator task posts to the main thread until that runnable finishes
     * or the two-second wait expires; non-forced requests arriving meanwhile are dropped.
     */
    private volatile boolean waitingAnimator = false;
    /**
     * True for duration ms after animateTo is issued; non-forced requests arriving in that window
     * are dropped.
     */
    private volatile boolean vtmAnimationActive = false;
    /**
     * Limits heading rotations to at most one every 500 ms.
     */
    private long lastBearingAnimation = 0;
    /**
     * Bearing of the last applied rotation. It changes only when a rotation happens, so small
     * drifts add up: from 10, readings of 10.6 and then 11.2 pass the 1-degree test on the second
     * reading.
     */
    private float previousBearing = 0f;

    /**
     * Schedules runnable on the zoom-check executor after delay ms, or returns null once that
     * executor is shut down, so callers silently drop the work. Any Throwable from the runnable is
     * caught inside the task, so the scheduled future completes normally rather than holding the
     * exception.
     */
    private ScheduledFuture<?> changedOnZoomCheckThread(final Runnable runnable, int delay) {

        if (!changedOnZoomCheck.isTerminated() && !changedOnZoomCheck.isShutdown()) {
            return changedOnZoomCheck.schedule(() -> {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    StringBuilder builder = new StringBuilder(t.getMessage() + "\n");
                    StackTraceElement[] stackTrace;
                    int length = (stackTrace = t.getStackTrace()).length;
                    for (int j = 0; j < length; j++) {
                        StackTraceElement element = stackTrace[j];
                        builder.append(element.toString()).append("\n");
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        } else {
            return null;
        }
    }

    /**
     * Same wrapper as changedOnZoomCheckThread but on animatorScheduler; animateToMapPosition
     * keeps the returned future so it can be cancelled.
     */
    private ScheduledFuture<?> animateInThread(final Runnable runnable, int delay) {
        if (!animatorScheduler.isTerminated() && !animatorScheduler.isShutdown()) {
            return animatorScheduler.schedule(() -> {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    StringBuilder builder = new StringBuilder(t.getMessage() + "\n");
                    StackTraceElement[] stackTrace;

                    int length = (stackTrace = t.getStackTrace()).length;


                    for (int j = 0; j < length; j++) {

                        StackTraceElement element = stackTrace[j];
                        builder.append(element.toString()).append("\n");
                    }
                }

            }, delay, TimeUnit.MILLISECONDS);
        } else {
            return null;
        }
    }

    /**
     * Only builds the two executors; nothing is scheduled and no listener is registered until
     * run() is called.
     */
    MapAnimator(MapInstance mapInstance, int updateTimer) {
        this.mapInstance = mapInstance;
        this.updateTimer = updateTimer;
        animatorScheduler = Executors.newSingleThreadScheduledExecutor();
        changedOnZoomCheck = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Lazily starts a HandlerThread and wraps its looper in a Handler. The failure handler is
     * attached after start(), so it also covers later failures on that thread.
     */
    private Handler getServiceHandler() {
        if (mServiceHandler == null) {
            HandlerThread thread = new HandlerThread("MAPANIMATOR");
            thread.start();
            thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
            mServiceHandler = new Handler(thread.getLooper());
        }
        return mServiceHandler;
    }

    /**
     * running must be set before doLoop, because doLoop checks it both before sampling and before
     * rescheduling. The first iteration runs synchronously on the caller's thread; later ones run
     * on the zoom-check thread.
     */
    public void run() {
        running = true;
        doLoop();
        startTime = System.currentTimeMillis();
        mapInstance.getModulesController().getLocationDMD().interfaceAddMagneticBearing(this);
    }

    /**
     * Clearing running ends the polling chain at its next iteration, and queued tasks that
     * re-check it do nothing. The executors stay alive, unlike after onDestroy.
     */
    public void close() {
        running = false;
        mapInstance.getModulesController().getLocationDMD().interfaceRemoveMagneticBearing(this);
    }

    /**
     * One iteration of the zoom poll. The check is skipped within 500 ms of the last animation
     * request, so layers are not toggled mid-flight: a request at t=1000 blocks checks until t is
     * past 1500. Layers are recomputed only when the zoom differs from prevZoom.
     */
    private void doLoop() {

        if (running) {
            if (mapInstance.isResumed) {
                if (mapInstance.VTMMapView != null) {
                    if (System.currentTimeMillis() - fastImmediateAnimatorTime > 500) {

                        // Read here on the scheduler thread, not via the main-thread handler.
                        MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();

                        if (prevZoom != mapPosition.getZoom()) {
                            checkShowOrHideLayer(mapPosition.getZoom());
                        }
                        // Stored after the comparison, so the next iteration compares against this
                        // sample.
                        prevZoom = mapPosition.getZoom();
                    }
                }
            }
        }
        // Re-checked because close() may have run during this iteration; a false value here ends
        // the chain for good.
        if (running) {
            changedOnZoomCheckThread(this::doLoop, updateTimer);
        }

    }

    /**
     * Maps one zoom value onto every zoom-dependent layer. At zoom 13.5, track waypoints show
     * (above 10), route instructions stay hidden (not above 14) and speed cameras show (above 13).
     * Both location managers receive the raw zoom.
     */
    private void checkShowOrHideLayer(double zoom) {
        if (running) {
            if (mapInstance != null) {
                if (mapInstance.VTMMapView != null) {
                    if (mapInstance.isResumed) {
                        mapInstance.getGpxManager().setWaypointsVisibilityOnZoomTracks((zoom > MIN_ZOOM_WAYPOINTS));
                        mapInstance.getGpxManager().setWaypointsVisibilityOnRoutes((zoom > MIN_ZOOM_ROUTE_INST));

                        mapInstance.getSpeedCameraManager().setLayerVisibility((zoom > MIN_ZOOM_SPEED_CAMERA));
                        mapInstance.getLocationsManager().getMyLocationsManager().adjustLocationWithZoom(zoom);
                        mapInstance.getLocationsManager().getHubPublicLocations().adjustLocationWithZoom(zoom);
                    }
                }
            }
        }

    }

    /**
     * Read by notifyHeading for its 120 ms gate.
     */
    public long getFastImmediateAnimatorTime() {
        return fastImmediateAnimatorTime;
    }

    /**
     * Read by notifyHeading for its 6100 ms gate.
     */
    public long getSlowImmediateAnimatorTime() {
        return slowImmediateAnimatorTime;
    }

    /**
     * Stamps the current time; notifyHeading blocks heading rotations until 1000 ms after it.
     */
    public void setUserActionTimer() {
        userInputTimer = System.currentTimeMillis();
    }

    /**
     * Returns null unless the view exists, has a map, is laid out and is attached to a window.
     * With fetch_new it reads the live position from the map; otherwise it returns the cached
     * lastMapPosition, falling back to the live one while nothing is cached. The cached object is
     * the very instance last passed in, so a caller who mutates it also changes the cache.
     */
    public MapPosition getMapPosition(boolean fetch_new) {

        if (mapInstance.VTMMapView != null) {
            if (mapInstance.VTMMapView.mMap != null) {
                if (mapInstance.VTMMapView.isLaidOut()) {
                    if (mapInstance.VTMMapView.isAttachedToWindow()) {
                        if (fetch_new || lastMapPosition == null) {
                            return mapInstance.getMapView().map().getMapPosition();
                        } else {
                            return lastMapPosition;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stores the reference as-is, so later getMapPosition(false) calls return this object.
     */
    public void setLastMapPosition(MapPosition mapPosition) {
        lastMapPosition = mapPosition;
    }

    /**
     * Records the target and the request time at once, even when the request is then dropped. A
     * non-forced request proceeds only if no animation is pending on the animator thread or still
     * playing. A forced request cancels a queued task and clears both flags first. The real work
     * is queued on animatorScheduler with no delay.
     */
    public void animateToMapPosition(MapPosition mapPosition, boolean fast, int duration, boolean force) {
        lastMapPosition = mapPosition;
        fastImmediateAnimatorTime = System.currentTimeMillis();

        if (mapInstance != null) {
            if (mapInstance.VTMMapView != null) {
                if (mapInstance.isResumed) {
                    if (force || !waitingAnimator) {
                        if (force || !vtmAnimationActive) {
                            if (force) {

                                // cancel(false) stops only a task that has not started. A task
                                // already in its wait loop keeps running, but clearing
                                // waitingAnimator just below makes that loop exit at its next 5 ms
                                // check.
                                if (animateLocation != null && !animateLocation.isCancelled() && !animateLocation.isDone()) {
                                    animateLocation.cancel(false);
                                }
                                waitingAnimator = false;
                                vtmAnimationActive = false;
                            }

                            // Runs on the animator thread, which sets the flag, posts the
                            // animation to the main thread and then blocks until the post has run.
                            animateLocation = animateInThread(() -> {
                                // Set before posting so that the main-thread runnable clearing it
                                // is the signal the wait loop below watches for.
                                waitingAnimator = true;
                                // The VTM animator is driven only from this main-thread runnable.
                                // Every branch that skips the animation clears both flags, so the
                                // waiting thread is released at once.
                                mapInstance.getMainThreadHandler().post(() -> {
                                    if (mapInstance != null) {
                                        if (mapInstance.VTMMapView != null) {
                                            if (mapInstance.isResumed) {
                                                if (mapInstance.getMapView().isLaidOut()) {
                                                    // Both this check and the zoom-level check must
                                                    // pass: a view with zero height or a zoom level of 1
                                                    // or less is left untouched.
                                                    if (mapInstance.getMapView().map().getHeight() > 0) {
                                                        if (mapInstance.getMapView().map().getMapPosition().getZoomLevel() > 1) {

                                                            // Cancels a running VTM animation so that animateTo
                                                            // starts from the current camera state.
                                                            if (mapInstance.getMapView().map().animator().isActive()) {
                                                                mapInstance.getMapView().map().animator().cancel();
                                                            }

                                                            // Timestamps are refreshed at the real start; only
                                                            // slow (fast=false) animations move the slow timer
                                                            // that notifyHeading waits 6100 ms on.
                                                            fastImmediateAnimatorTime = System.currentTimeMillis();
                                                            if (!fast) {
                                                                slowImmediateAnimatorTime = System.currentTimeMillis();
                                                            }
                                                            // Held true for duration ms by the delayed reset
                                                            // below; with the 245 ms heading animation, another
                                                            // non-forced heading request within that window is
                                                            // dropped.
                                                            vtmAnimationActive = true;
                                                            mapInstance.getMapView().map().animator().animateTo(duration, mapPosition);
                                                            mapInstance.getMainThreadHandler().postDelayed(() -> vtmAnimationActive = false, duration);
                                                            // Clearing this releases the animator thread waiting
                                                            // below.
                                                            waitingAnimator = false;
                                                        } else {
                                                            waitingAnimator = false;
                                                            vtmAnimationActive = false;
                                                        }
                                                    } else {
                                                        waitingAnimator = false;
                                                        vtmAnimationActive = false;
                                                    }
                                                } else {
                                                    waitingAnimator = false;
                                                    vtmAnimationActive = false;
                                                }
                                            } else {
                                                waitingAnimator = false;
                                                vtmAnimationActive = false;
                                            }
                                        } else {
                                            waitingAnimator = false;
                                            vtmAnimationActive = false;
                                        }
                                    } else {
                                        waitingAnimator = false;
                                        vtmAnimationActive = false;
                                    }
                                });
                                // Wait up to two seconds for the main thread to start the animation
                                if (waitingAnimator) {
                                    // Polls in 5 ms sleeps until the main-thread runnable clears
                                    // the flag or 2000 ms pass. This keeps the single animator
                                    // thread busy, so queued requests start only after this one
                                    // has reached the main thread. An interrupt, such as
                                    // cancel(true) from onDestroy, restores the interrupt flag and
                                    // leaves the loop.
                                    long timer = System.currentTimeMillis();

                                    while (waitingAnimator && System.currentTimeMillis() - timer < 2000) {
                                        try {
                                            Thread.sleep(5);
                                        } catch (InterruptedException e) {
                                            Thread.currentThread().interrupt();
                                            break;
                                        }
                                    }
                                    // Cleared on every exit, so a main thread that stays busy past
                                    // 2000 ms does not leave later non-forced requests blocked;
                                    // the posted runnable may still run afterwards.
                                    waitingAnimator = false;
                                }
                            }, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fits the map to boundingBox with a forced 800 ms slow animation after pausing location
     * follow. The guards are checked both before scheduling and inside the zoom-check task,
     * because state may change in between. With restore, the follow state is resumed 4000 ms
     * later. A null box only resets the pause count.
     */
    public void animateToBoundingBoxAndPause(BoundingBox boundingBox, boolean restore, boolean calculate_zoom) {
        if (running) {
            if (mapInstance != null) {
                if (mapInstance.VTMMapView != null) {
                    if (mapInstance.isResumed) {
                        changedOnZoomCheckThread(() -> {
                            if (running) {
                                if (mapInstance != null) {
                                    if (mapInstance.VTMMapView != null) {
                                        if (mapInstance.isResumed) {
                                            mapInstance.getMapControls().resetLocationPauseCount();
                                            if (boundingBox != null) {
                                                mapInstance.getMapControls().pauseFollowLocation(false);
                                                // A live position is used; bearing and tilt are
                                                // zeroed and setByBoundingBox below replaces its
                                                // center and zoom.
                                                MapPosition mapPosition = getMapPosition(true);
                                                if (mapPosition != null) {
                                                    // Resets the view center to the middle, undoing the
                                                    // offset that follow_travel applies.
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                                                    mapPosition.setBearing(0);
                                                    mapPosition.setTilt(0);
                                                    // Margin passed to extendMeters, 10 by default. With
                                                    // calculate_zoom and a known location it becomes the
                                                    // distance from the box center to the location
                                                    // divided by 1.2: a distance of 1200 gives 1000.
                                                    int extend = 10;
                                                    if (calculate_zoom) {
                                                        if (mapInstance.location != null) {
                                                            GeoPoint centerBox = boundingBox.getCenterPoint();
                                                            double dist = GpxUtils.Distance(centerBox.getLatitude(), centerBox.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                                            extend = (int) (dist / 1.2);
                                                        }
                                                    }

                                                    // Derives center and zoom so the extended box fits
                                                    // the map's current width and height in pixels.
                                                    mapPosition.setByBoundingBox(boundingBox.extendMeters(extend), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                                                    // Forced, so it overrides any pending or playing
                                                    // animation; fast=false also starts the 6100 ms
                                                    // heading-rotation hold.
                                                    animateToMapPosition(mapPosition, false, 800, true);

                                                    if (restore) {
                                                        // Queued on the same zoom-check executor 4000 ms
                                                        // later; it re-checks running and the view state,
                                                        // since the map may be closed or paused by then.
                                                        changedOnZoomCheckThread(() -> {
                                                            if (running) {
                                                                if (mapInstance != null) {
                                                                    if (mapInstance.VTMMapView != null) {
                                                                        if (mapInstance.isResumed) {
                                                                            mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }, 4000);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, 0);
                    }
                }
            }
        }
    }


    /**
     * Centers the map on center with a forced 1000 ms slow animation, zeroing bearing and tilt and
     * pausing follow. With restore, the follow state resumes 4000 ms later via animatorScheduler,
     * so on that single thread it also waits behind any animation task ahead of it.
     */
    public void animateToLocationAndPause(GeoPoint center, boolean restore) {
        if (running) {
            if (mapInstance != null) {
                if (mapInstance.VTMMapView != null) {
                    if (mapInstance.isResumed) {
                        changedOnZoomCheckThread(() -> {
                            if (running) {
                                if (mapInstance != null) {
                                    if (mapInstance.VTMMapView != null) {
                                        if (mapInstance.isResumed) {
                                            mapInstance.getMapControls().resetLocationPauseCount();
                                            if (center != null) {
                                                mapInstance.getMapControls().pauseFollowLocation(false);
                                                MapPosition mapPosition = getMapPosition(true);
                                                if (mapPosition != null) {
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                                                    mapPosition.setBearing(0);
                                                    mapPosition.setTilt(0);
                                                    // Keeps the current zoom unless it is below
                                                    // MIN_ZOOM_WAYPOINTS: zoom 8 becomes 11, so
                                                    // waypoints are visible, while zoom 15 stays 15.
                                                    if (mapPosition.getZoom() < MIN_ZOOM_WAYPOINTS) {
                                                        mapPosition.setZoom(MIN_ZOOM_WAYPOINTS + 1);
                                                    }
                                                    mapPosition.setPosition(center);
                                                    animateToMapPosition(mapPosition, false, 1000, true);
                                                    if (restore) {
                                                        animateInThread(() -> {
                                                            if (running) {
                                                                if (mapInstance != null) {
                                                                    if (mapInstance.VTMMapView != null) {
                                                                        if (mapInstance.isResumed) {
                                                                            mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }, 4000);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }, 0);
                    }
                }
            }
        }
    }


    /**
     * Builds the camera for the given follow state on the zoom-check thread, updates the location
     * layer and applies a forced, fast 200 ms animation. Because it is fast, the slow timer is not
     * touched and heading rotation can resume after 120 ms. In every state except follow_travel,
     * the location layer is un-centered and the view center is reset to the middle.
     */
    public void setFollowModeAnimator(MapControls.followLocationState followlocationState) {
        if (running) {
            if (mapInstance != null) {
                if (mapInstance.VTMMapView != null) {
                    if (mapInstance.isResumed) {
                        changedOnZoomCheckThread(() -> {
                            if (running) {
                                if (mapInstance != null) {
                                    if (mapInstance.VTMMapView != null) {
                                        if (mapInstance.isResumed) {
                                            MapPosition mapPosition = getMapPosition(true);
                                            if (mapPosition != null) {
                                                if (followlocationState == MapControls.followLocationState.follow_travel) {
                                                    // Follow-travel shifts the view center on the
                                                    // vertical axis by 0.6 when the is_landscape
                                                    // resource is true, or by 0.55 otherwise; zoom and
                                                    // tilt come from the map controls.
                                                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                                                        mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.6f);
                                                    } else {
                                                        mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.55f);
                                                    }

                                                    mapPosition.setZoom(mapInstance.getMapControls().getZoomLevel());
                                                    mapPosition.setTilt(mapInstance.getMapControls().getTiltLevel());
                                                    if (mapInstance.location != null) {
                                                        // The sign is flipped: a location bearing of 90
                                                        // becomes a map bearing of -90. notifyHeading
                                                        // applies the same flip to sensor bearings.
                                                        mapPosition.setBearing(mapInstance.location.getBearing() * -1);
                                                        mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                                    }
                                                } else if (followlocationState == MapControls.followLocationState.follow_north) {
                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

                                                    // North-up: position follows the location when
                                                    // known, bearing and tilt are zeroed and the current
                                                    // zoom is kept.
                                                    if (mapInstance.location != null) {
                                                        mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                                    }
                                                    mapPosition.setBearing(0);
                                                    mapPosition.setTilt(0);
                                                } else if (followlocationState == MapControls.followLocationState.follow_north_track) {
                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                                                    // Fits the bounding box of the last analysed point's
                                                    // track. If any link in this chain is null, only the
                                                    // view-center reset applies and the position keeps
                                                    // its live center and zoom.
                                                    if (mapInstance.isGpxManagerInitiated()) {
                                                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                                                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                                                                if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getBoundingBox() != null) {
                                                                    // Margin of 30 when the location is unknown;
                                                                    // otherwise the distance from the box center to the
                                                                    // location divided by 1.2, so 600 gives 500.
                                                                    int extend = 30;

                                                                    if (mapInstance.location != null) {
                                                                        GeoPoint centerBox = mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getBoundingBox().getCenterPoint();
                                                                        double dist = GpxUtils.Distance(centerBox.getLatitude(), centerBox.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                                                        extend = (int) (dist / 1.2);
                                                                    }

                                                                    mapPosition.setByBoundingBox(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getBoundingBox().extendMeters(extend), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (followlocationState == MapControls.followLocationState.follow_north_file) {
                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                                                    // Same fit as the track case, but uses the bounding
                                                    // box of the whole GPX file that contains the track.
                                                    if (mapInstance.isGpxManagerInitiated()) {
                                                        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null) {
                                                            if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
                                                                if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile() != null) {
                                                                    if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile().getBoundingBox() != null) {

                                                                        int extend = 30;
                                                                        if (mapInstance.location != null) {
                                                                            GeoPoint centerBox = mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile().getBoundingBox().getCenterPoint();
                                                                            double dist = GpxUtils.Distance(centerBox.getLatitude(), centerBox.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                                                            extend = (int) (dist / 1.2);
                                                                        }
                                                                        mapPosition.setByBoundingBox(mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile().getBoundingBox().extendMeters(extend), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (followlocationState == MapControls.followLocationState.follow_north_next_way) {

                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

                                                    // Fits the two-point box between the location and
                                                    // the next waypoint. The margin is the distance from
                                                    // that box's center to the location divided by 1.2,
                                                    // roughly half their separation: a center 1200 away
                                                    // gives 1000. There is no default margin, so without
                                                    // a location nothing is fitted.
                                                    if (mapInstance.isGpxManagerInitiated()) {
                                                        if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint() != null) {
                                                            if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation() != null) {
                                                                if (mapInstance.location != null) {

                                                                    GeoPoint centerBox = GpxUtils.getBoundingBoxFromTwoPoints(mapInstance.location, mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation()).getCenterPoint();
                                                                    double dist = GpxUtils.Distance(centerBox.getLatitude(), centerBox.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                                                    int extend = (int) (dist / 1.2);

                                                                    mapPosition.setByBoundingBox(GpxUtils.getBoundingBoxFromTwoPoints(mapInstance.location, mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation()).extendMeters(extend), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (followlocationState == MapControls.followLocationState.follow_north_group_ride) {
                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);

                                                    // Fits the group's bounding box, with a margin of 30
                                                    // or the distance-based margin when the location is
                                                    // known.
                                                    if (mapInstance.getGroupManager().getBoundingBox() != null) {

                                                        int extend = 30;
                                                        if (mapInstance.location != null) {
                                                            GeoPoint centerBox = mapInstance.getGroupManager().getBoundingBox().getCenterPoint();
                                                            double dist = GpxUtils.Distance(centerBox.getLatitude(), centerBox.getLongitude(), 0, mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
                                                            extend = (int) (dist / 1.2);
                                                        }

                                                        mapPosition.setByBoundingBox(mapInstance.getGroupManager().getBoundingBox().extendMeters(extend), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                                                    }
                                                } else {
                                                    // Any other state resets the view center and zeroes
                                                    // bearing and tilt, keeping the live center and
                                                    // zoom.
                                                    mapInstance.getSourceManager().unCenterLocationLayer();
                                                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                                                    mapPosition.setBearing(0);
                                                    mapPosition.setTilt(0);
                                                }
                                                // Runs for every state, so the location layer is
                                                // brought up to date before the camera moves.
                                                if (mapInstance.location != null) {
                                                    mapInstance.getSourceManager().updateLocationLayer(mapInstance.location);
                                                }
                                                animateToMapPosition(mapPosition, true, 200, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }, 0);
                    }
                }
            }
        }
    }

    /**
     * Rotates the map to the sensor bearing only when every gate passes: a change of more than 1
     * degree from previousBearing, the sensor preference on, running, the view resumed, a known
     * location, maps ready, not moving and more than 5000 ms since last moving, more than 10000 ms
     * since run(), follow not paused, follow_travel mode, and the 120, 6100 and 1000 ms timers.
     * Rotations are further throttled to one per 500 ms.
     */
    @Override
    public void notifyHeading(float bearing) {
        if (Math.abs(bearing - previousBearing) > 1) {
            if (mapInstance.getPreferencesManagerMap().getBearingSensor()) {
                if (running) {
                    if (mapInstance.VTMMapView != null) {
                        if (mapInstance.isResumed) {
                            if (mapInstance.location != null) {
                                if (mapInstance.getSourceManager().getMapsAreReady()) {
                                    if (!mapInstance.moving) {
                                        if (System.currentTimeMillis() - mapInstance.lastMovingTime > 5000) {
                                            if ((System.currentTimeMillis() - startTime) > 10000) {
                                                if (!mapInstance.getMapControls().getIsFollowLocationPaused()) {
                                                    if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                                                        if (System.currentTimeMillis() - getFastImmediateAnimatorTime() > 120) {
                                                            if (System.currentTimeMillis() - getSlowImmediateAnimatorTime() > 6100) {
                                                                if (System.currentTimeMillis() - userInputTimer > 1000) {
                                                                    if (System.currentTimeMillis() - lastBearingAnimation > 500) {
                                                                        // A live position with only the bearing replaced is
                                                                        // sent as a fast, non-forced 245 ms animation, so it
                                                                        // is dropped if another animation is pending or
                                                                        // playing. previousBearing and the UI are updated
                                                                        // even when animateToMapPosition drops it.
                                                                        MapPosition mapPosition = getMapPosition(true);
                                                                        if (mapPosition != null) {
                                                                            previousBearing = bearing;
                                                                            mapPosition.setBearing(bearing * -1);
                                                                            animateToMapPosition(mapPosition, true, 245, false);
                                                                            lastBearingAnimation = System.currentTimeMillis();
                                                                            mapInstance.getUiManager().notifyHeadingFloat(bearing);
                                                                        }
                                                                    }
                                                                    // Lies outside the 500 ms throttle, so the
                                                                    // location's bearing takes the sensor value whenever
                                                                    // the earlier gates pass, but only if the location
                                                                    // already reports a bearing.
                                                                    if (mapInstance.location.hasBearing()) {
                                                                        mapInstance.location.setBearing(bearing);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears everything down in a fixed order, each step in its own try so a failure does not skip
     * the rest. running is cleared first so that loops and queued tasks stop rescheduling and do
     * nothing. Afterwards both executors are shut down and the scheduling helpers return null, so
     * a later run() performs one synchronous zoom check and nothing more.
     */
    public void onDestroy() {
        running = false;
        try {
            if (mapInstance != null) {
                if (mapInstance.getModulesController() != null) {
                    mapInstance.getModulesController().getLocationDMD().interfaceRemoveMagneticBearing(this);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (mapInstance != null) {
                if (mapInstance.getMainThreadHandler() != null) {
                    // Posted to the main thread, where the VTM animator is otherwise driven.
                    mapInstance.getMainThreadHandler().post(() -> {
                        try {
                            if (mapInstance.getMapView() != null) {
                                if (mapInstance.getMapView().map() != null) {
                                    if (mapInstance.getMapView().map().animator() != null) {
                                        if (mapInstance.getMapView().map().animator().isActive()) {
                                            mapInstance.getMapView().map().animator().cancel();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            if (animateLocation != null && !animateLocation.isDone()) {
                // cancel(true) interrupts the animator thread if the task is in its wait loop; the
                // loop's interrupt catch then exits.
                animateLocation.cancel(true);
            }
        } catch (Throwable ignored) {
        }

        try {
            // shutdown() accepts no new tasks; under the default policy of this executor type,
            // already-delayed tasks such as a 4000 ms restore can still run, and find running
            // false.
            animatorScheduler.shutdown();
        } catch (Throwable ignored) {
        }

        try {
            changedOnZoomCheck.shutdown();
        } catch (Throwable ignored) {
        }

        if (mServiceHandler != null) {

            try {
                // Drops any queued messages before quitSafely, which lets the looper finish only
                // messages already due.
                mServiceHandler.removeCallbacksAndMessages(null);

                if (mServiceHandler.getLooper() != null) {
                    mServiceHandler.getLooper().quitSafely();
                }
            } catch (Throwable ignored) {
            }

            mServiceHandler = null;
        }

        // Timestamps and flags are reset so no stale animation state survives teardown.
        lastMapPosition = null;
        fastImmediateAnimatorTime = 0;
        slowImmediateAnimatorTime = 0;
        userInputTimer = 0;
        waitingAnimator = false;
        vtmAnimationActive = false;
    }
}
