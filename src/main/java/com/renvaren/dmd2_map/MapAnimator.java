/*
 * Runs a background looper thread that polls the map position every half second and, when the zoom
 * changes, shows or hides GPX waypoints and route waypoints and arrows by zoom thresholds. It also
 * posts camera animations to the main-thread handler: short immediate moves, joystick-speed moves,
 * and slower moves to a bounding box or point that pause location following and can resume it
 * after four seconds. The start times of immediate and slow animations are exposed through
 * getters. Bounding-box and point moves are queued on the thread's own handler, so they are
 * dropped unless run has started and close has not been called.
 */
package com.renvaren.dmd2_map;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

public class MapAnimator extends Thread
{
    /**
     * Equal to Thread.NORM_PRIORITY; it is applied at the start of run.
     */
    private static final int THREAD_PRIORITY = 5;

    //Zoom levels for routing
    public static double MIN_ROUTER_WAYPOINTS_ELEMENTS = 14;
    /**
     * Router thresholds are compared with a strict greater-than in checkShowOrHideLayer, and on
     * tablets each is lowered by 0.5, so arrows appear above zoom 12.5 instead of 13.
     */
    public static double MIN_ROUTER_ARROWS_ELEMENTS = 13;
    /**
     * GPX waypoints are shown from this zoom upward, and animateToLocationNoZoomChange raises any
     * lower zoom to one above it.
     */
    public static double MIN_ZOOM_WAYPOINTS = 9;

    private final MapInstance mapInstance;
    /**
     * Delay in milliseconds before the first poll only; every later poll uses a fixed 500 ms.
     */
    private final long updateTimer;

    /**
     * Both the looper and the handler are created inside run on this thread, stay null before
     * that, and are set to null again by close.
     */
    private Looper mLooper;
    private Handler mOwnHandler;

    /**
     * Read once from the isTablet resource; it lowers the router visibility thresholds by half a
     * zoom level.
     */
    final boolean tabletSize;

    MapAnimator(MapInstance mapInstance, int updateTimer)
    {
        this.mapInstance=mapInstance;
        this.updateTimer=updateTimer;

        //To add modifications for tablet
        tabletSize = mapInstance.getContext().getResources().getBoolean(R.bool.isTablet);
        previousShowRoutingWaypoint=mapInstance.getPreferencesManagerMap().getShowCalcWaypoint();
    }

    @Override
    public void run()
    {
        setPriority(THREAD_PRIORITY);
        // Looper.prepare must come before myLooper and before the Handler is built on this thread,
        // or myLooper would return null.
        Looper.prepare();
        mLooper = Looper.myLooper();
        if (mOwnHandler == null && mLooper!=null)
        {
            mOwnHandler = new Handler(mLooper, mOwnHandlerCallback);
            // Schedules the first poll; handleMessage then reschedules itself.
            mOwnHandler.sendEmptyMessageDelayed(0, updateTimer);
        }
        try
        {
            // Blocks until close quits the looper; an exception thrown while handling a message is
            // swallowed here and the thread ends.
            Looper.loop();
        } catch (Exception ignored){

        }
    }

    public void close()
    {
        // Quitting the looper ends the loop in run, and removing pending messages stops the
        // self-rescheduling poll.
        if (mLooper!=null) {
            mLooper.quit();
            mLooper=null;
        }
        if (mOwnHandler != null)
        {
            mOwnHandler.removeCallbacksAndMessages(null);
            mOwnHandler = null;
        }
        interrupt();
    }

    boolean previousShowRoutingWaypoint;

    /**
     * Polling callback that runs on this thread. prevZoom starts at 0, so the first poll at any
     * nonzero zoom triggers a layer check.
     */
    private final Handler.Callback mOwnHandlerCallback = new Handler.Callback()
    {
        private double prevZoom=0;
        @Override
        public boolean handleMessage(Message msg) {
            // Once the instance is destroyed or the map view is gone, no new poll is queued, so
            // polling stops for good.
            if (!MapInstance.DESTROYED && mapInstance.getMapView()!=null) {
                if (mOwnHandler != null) {

                    MapPosition currentPosition = mapInstance.getMapView().map().getMapPosition();
                    if (prevZoom != currentPosition.getZoom()) {
                        //Zoom changed
                        checkShowOrHideLayer(currentPosition.getZoom());
                    }
                    prevZoom = currentPosition.getZoom();

                    // Removing message 0 before queueing keeps at most one poll pending.
                    mOwnHandler.removeMessages(0);
                    mOwnHandler.sendEmptyMessageDelayed(0, 500);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Fills currentPosition for the active follow mode and posts the animation to the main thread.
     * North mode and the default case centre the view and zero bearing and tilt. Travel mode
     * offsets the view centre vertically by 0.6 in landscape or 0.55 otherwise, rotates by the
     * negated location bearing and applies the control tilt. At zoom 1.99 or below nothing
     * happens.
     */
    private void animateMapLocation(MapPosition currentPosition, Location location, long duration) {
        if (currentPosition.getZoom() > 1.99) {
            if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_north) {
                mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                currentPosition.setBearing(0);
                currentPosition.setTilt(0);
                currentPosition.setZoom(mapInstance.getMapControls().getZoomLevel());
                currentPosition.setPosition(location.getLatitude(), location.getLongitude());
                mapInstance.getMainThreadHandler().post(() ->
                        mapInstance.getMapView().map().animator().animateTo(duration, currentPosition));
            } else if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape))
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.6f);
                else
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.55f);
                currentPosition.setBearing(-location.getBearing());
                currentPosition.setTilt(mapInstance.getMapControls().getTiltLevel());
                currentPosition.setZoom(mapInstance.getMapControls().getZoomLevel());
                currentPosition.setPosition(location.getLatitude(), location.getLongitude());

                mapInstance.getMainThreadHandler().post(() ->
                        mapInstance.getMapView().map().animator().animateTo(duration, currentPosition));
            } else
            {
                mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                currentPosition.setBearing(0);
                currentPosition.setTilt(0);
                currentPosition.setZoom(mapInstance.getMapControls().getZoomLevel());
                currentPosition.setPosition(location.getLatitude(), location.getLongitude());
                mapInstance.getMainThreadHandler().post(() ->
                        mapInstance.getMapView().map().animator().animateTo(duration, currentPosition));
            }
        }
    }

    /**
     * Set whenever an immediate or joystick animation is posted; it is read only through the
     * getter.
     */
    private long fastImmediateAnimatorTime =0;
    public long getFastImmediateAnimatorTime()
    {
        return fastImmediateAnimatorTime;
    }
    /**
     * Cancels any running animation, animates over 200 ms and forces a map update at 220 ms, just
     * after the animation ends. Without a main-thread handler, a new main-looper Handler is used
     * instead, and the zoom guard, the cancel and the forced update are all skipped.
     */
    public void animateImmediate(MapPosition mapPosition)
    {
        if (!mapInstance.isPaused() && !MapInstance.DESTROYED) {
            if (mapInstance.getMainThreadHandler()!=null) {
                if (mapPosition.getZoom() > 1.99) {
                    fastImmediateAnimatorTime = System.currentTimeMillis();
                    mapInstance.getMainThreadHandler().post(() -> {
                                mapInstance.getMapView().map().animator().cancel();
                                mapInstance.getMapView().map().animator().animateTo(200, mapPosition);
                            }
                    );
                    mapInstance.getMainThreadHandler().postDelayed(() -> mapInstance.getMapView().map().updateMap(), 220);
                }
            }else {
                fastImmediateAnimatorTime = System.currentTimeMillis();
                new Handler(Looper.getMainLooper()).post(() -> mapInstance.getMapView().map().animator().animateTo(200, mapPosition));
            }
        }
    }

    /**
     * Joystick variant: a 50 ms animation with no cancel and no forced update, using the same
     * handler fallback as animateImmediate.
     */
    public void animateImmediateJoy(MapPosition mapPosition)
    {
        if (!mapInstance.isPaused() && !MapInstance.DESTROYED) {
            if (mapInstance.getMainThreadHandler()!=null) {
                if (mapPosition.getZoom() > 1.99) {
                    fastImmediateAnimatorTime = System.currentTimeMillis();
                    mapInstance.getMainThreadHandler().post(() ->
                            mapInstance.getMapView().map().animator().animateTo(50, mapPosition));
                }
            }else {
                fastImmediateAnimatorTime = System.currentTimeMillis();
                new Handler(Looper.getMainLooper()).post(() ->
                        mapInstance.getMapView().map().animator().animateTo(50, mapPosition));
            }
        }
    }


    /**
     * Set when a bounding-box or point move starts running on this thread, not when it is
     * requested.
     */
    private long slowImmediateAnimatorTime =0;
    public long getSlowImmediateAnimatorTime()
    {
        return slowImmediateAnimatorTime;
    }

    /**
     * Runs on the animator thread: it pauses following, uncentres the location layer, fits the box
     * to the view size and posts a 1000 ms animation. With center set and a known location,
     * following resumes after 4000 ms and the camera moves to the location over 1500 ms.
     */
    public void animateToBoundingBox(BoundingBox boundingBox, boolean center) {
        // This runs on the caller's thread even when the own handler is null and the move itself
        // is dropped.
        mapInstance.getUiManager().resetLocationPauseCount();

        if (mOwnHandler != null) {
            mOwnHandler.post(() -> {

                slowImmediateAnimatorTime = System.currentTimeMillis();

                if (boundingBox != null) {
                    MapPosition currentPosition = mapInstance.getMapView().map().getMapPosition();
                    if (currentPosition.getZoom() > 1.99) {

                        mapInstance.getMapView().map().updateMap();
                        mapInstance.getSourceManager().unCenterLocationLayer();
                        mapInstance.getMapControls().pauseFollowLocationStateOnly();
                        mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                        currentPosition.setBearing(0);
                        currentPosition.setTilt(0);

                        // The box is widened by 800 metres before fitting, so its contents do not
                        // touch the screen edges.
                        currentPosition.setByBoundingBox(boundingBox.extendMeters(800), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                        if (mapInstance.getMainThreadHandler()!=null) {
                            mapInstance.getMainThreadHandler().post(() -> {
                                mapInstance.getMapView().map().animator().cancel();
                                mapInstance.getMapView().map().animator().animateTo(1000, currentPosition);
                            });
                            if (center && mapInstance.location!=null) {
                                mapInstance.getMainThreadHandler().postDelayed(() -> {
                                    mapInstance.getMapControls().resumeFollowLocationStateOnly();
                                    animateMapLocation(currentPosition, mapInstance.location, 1500);
                                }, 4000);
                            }
                        }
                    }
                }
            });
        }

    }

    /**
     * Moves to geoPoint at the current zoom, except that a zoom below MIN_ZOOM_WAYPOINTS becomes
     * 10, so zoom 7 jumps to 10 while zoom 12 stays. With center set, following resumes after 4000
     * ms, but the camera is not moved back to the location.
     */
    public void animateToLocationNoZoomChange(GeoPoint geoPoint, boolean center) {
        mapInstance.getUiManager().resetLocationPauseCount();

        if (mOwnHandler != null) {
            mOwnHandler.post(() -> {

                slowImmediateAnimatorTime = System.currentTimeMillis();

                if (geoPoint != null) {
                    MapPosition currentPosition = mapInstance.getMapView().map().getMapPosition();

                    if (currentPosition.getZoom() > 1.99) {

                        mapInstance.getMapView().map().updateMap();
                        mapInstance.getSourceManager().unCenterLocationLayer();
                        mapInstance.getMapControls().pauseFollowLocationStateOnly();
                        // The position is fetched again after the map update and the pause in
                        // following.
                        currentPosition = mapInstance.getMapView().map().getMapPosition();
                        mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                        currentPosition.setBearing(0);
                        currentPosition.setTilt(0);

                        if (currentPosition.getZoom() < MIN_ZOOM_WAYPOINTS)
                            currentPosition.setZoom(MIN_ZOOM_WAYPOINTS + 1);

                        currentPosition.setPosition(geoPoint);

                        // A final copy is needed because the lambda cannot capture the reassigned
                        // variable.
                        MapPosition finalCurrentPosition = currentPosition;
                        mapInstance.getMainThreadHandler().post(() -> {
                            mapInstance.getMapView().map().animator().cancel();
                            mapInstance.getMapView().map().animator().animateTo(1000, finalCurrentPosition);
                        });

                        if (center && mapInstance.location!=null) {
                            mapInstance.getMainThreadHandler().postDelayed(() -> mapInstance.getMapControls().resumeFollowLocationStateOnly(), 4000);
                        }
                    }
                }
            });
        }

    }

    /**
     * Does nothing until maps are ready. In follow_north_next_way mode, GPX and router waypoints
     * stay visible at any zoom and arrows are left unchanged. Otherwise, on a phone at zoom 13.7,
     * arrows show (above 13) but router waypoints do not (not above 14). On a tablet both show,
     * because 13.7 is above 12.5 and 13.5.
     */
    public void checkShowOrHideLayer(double zoomLevel) {
        if (!MapInstance.DESTROYED) {
            if (mapInstance != null && mapInstance.getSourceManager().getMapsAreReady()) {
                if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_north_next_way) {
                    mapInstance.getGpxManager().setWaypointsVisibilityOnZoom(true);
                    mapInstance.getRouteCalculator().setOnWaypointsZoomVisible(true);
                } else {
                    mapInstance.getGpxManager().setWaypointsVisibilityOnZoom(!(zoomLevel < MIN_ZOOM_WAYPOINTS));
                    if (tabletSize) {
                        mapInstance.getRouteCalculator().setOnWaypointsZoomVisible(zoomLevel > MIN_ROUTER_WAYPOINTS_ELEMENTS - 0.5);
                        mapInstance.getRouteCalculator().setOnArrowsZoomVisible(zoomLevel > MIN_ROUTER_ARROWS_ELEMENTS - 0.5);
                    } else {
                        mapInstance.getRouteCalculator().setOnWaypointsZoomVisible(zoomLevel > MIN_ROUTER_WAYPOINTS_ELEMENTS);
                        mapInstance.getRouteCalculator().setOnArrowsZoomVisible(zoomLevel > MIN_ROUTER_ARROWS_ELEMENTS);
                    }
                }
                // Redraws so the visibility changes take effect.
                mapInstance.getMapView().map().updateMap();
            }
        }
    }
}
