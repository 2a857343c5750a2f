/*
 * Runs its own looper thread that turns sparse location fixes into a smooth map-follow animation.
 * Fixes arrive through updateLocation, which forwards them to the listener while moving, smooths
 * the heading by a speed-dependent factor and precomputes four intermediate bearings. The first
 * fix, or any fix while no tick is queued, starts a chain of handler ticks on the looper. While
 * moving, each tick repeats about every 248 ms, projects the position 250 ms further ahead of the
 * newest fix, applies the next intermediate bearing and hands the result to animateMapLocation.
 * animateMapLocation then sets camera position, zoom, tilt and bearing according to the follow
 * mode. updateMovingState stops the ticks when movement ends, and close() unregisters the object
 * and quits the looper.
 */
package com.renvaren.dmd2launcher.Map.KalmanLocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvaren.dmd2launcher.LocationHandling.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapControls;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

public class KalmanLooper extends Thread implements LocationUpdateInterface {

    private static final double EARTH_RADIUS_METERS = 6371000;
    private static final int THREAD_PRIORITY = 10;

    /**
     * Three limits split speeds into four brackets, 0 to 3, through getSpeedBracket, and each
     * bracket indexes one of the four entries of ZOOM_BASE_VALUES and TILT_VALUES. A speed equal
     * to a limit falls in the lower bracket.
     */
    private static final float[] SPEED_THRESHOLDS = {9.72f, 13.80f, 25};
    private static final double[] ZOOM_BASE_VALUES = {18.5, 18.0, 17.5, 16.0};
    private static final float[] TILT_VALUES = {60, 54, 48, 38};
    /**
     * Set true when the thread starts and false in close(). updateLocation, the tick and the
     * animation step all do nothing while it is false.
     */
    boolean running = false;
    private final LocationListener locationListener;
    private final ModulesController modulesController;
    private Looper mLooper;
    /**
     * Read and written under the object lock together with mLooper, so close() and run() agree on
     * whether a looper exists that must be quit.
     */
    private boolean closed = false;
    private Handler mOwnHandler;
    /**
     * Newest fix received. The tick projects forward from it and stops itself while it is still
     * null.
     */
    private Location lastRealLocation = null;
    private final MapInstance mapInstance;

    private boolean moving = false;
    /**
     * Bearing last put on the map by updateAndAnimationLocation, or the first fix's bearing. Each
     * new fix interpolates from here rather than from the previous fix's raw bearing.
     */
    float lastFloatingBearing = 0;
    /**
     * Index of the next entry of intermediateBearings for the tick to use. It is reset to 0 on
     * every fix.
     */
    int bearingSplits = 0;
    /**
     * Written by updateLocation and read on the looper thread. Being volatile lets the tick see
     * the newest list.
     */
    private volatile List<Float> intermediateBearings;
    /**
     * Milliseconds the current projection has advanced past lastUsedRealLocation. It grows by 250
     * per tick and is reset to 0 when a new fix replaces the old one.
     */
    private long timeStamp = 0;
    /**
     * Fix the running projection is based on. It is compared by reference with lastRealLocation to
     * detect that a newer fix has arrived.
     */
    private Location lastUsedRealLocation = null;
    /**
     * True while a tick is queued or running, so updateLocation does not post a second chain of
     * ticks. It is cleared when the tick stops itself or movement ends.
     */
    private boolean looperRunning = false;

    private final Handler.Callback mOwnHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (running) {
                // With no fix yet, or while standing still, the chain ends here without
                // re-posting. Because looperRunning is now false, the next fix restarts it.
                if (lastRealLocation == null || !moving) {
                    looperRunning = false;
                    return true;
                }
                looperRunning = true;
                if (lastUsedRealLocation == null) {
                    lastUsedRealLocation = lastRealLocation;
                }
                // A new fix restarts the projection from time 0, so positions are never projected
                // from an outdated fix.
                if (lastUsedRealLocation != lastRealLocation) {
                    timeStamp = 0;
                    lastUsedRealLocation = lastRealLocation;
                }
                // Example: at speed 10 the first tick after a fix places the point 2.5 m ahead and
                // the third tick 7.5 m ahead, both along the fix's bearing.
                timeStamp = timeStamp + 250;
                Location newLocation = extrapolateLocation(lastUsedRealLocation, timeStamp);

                // Local copy, so the size check and get() below use the same list even if
                // updateLocation swaps it in between.
                List<Float> intermediateBearings = KalmanLooper.this.intermediateBearings;
                // The first four ticks after a fix step through the interpolated bearings. Later
                // ticks keep the last one, which stops one step short of the smoothed target.
                if (intermediateBearings != null && bearingSplits < intermediateBearings.size()) {
                    Float bearing = intermediateBearings.get(bearingSplits);

                    if (bearing != null) newLocation.setBearing(bearing);
                    bearingSplits++;
                } else if (newLocation != null && intermediateBearings != null && !intermediateBearings.isEmpty()) {
                    Float bearing = intermediateBearings.get(intermediateBearings.size()-1);
                    if (bearing != null) newLocation.setBearing(bearing);
                }
                updateAndAnimationLocation(newLocation);
                if (running) {
                    if (mLooper != null && mOwnHandler != null) {
                        // Re-posts itself, giving about four ticks per second. The delay is 248
                        // ms, while the projection advances 250 ms per tick.
                        mOwnHandler.sendEmptyMessageDelayed(0, 248);
                    }
                }
                return true;
            }
            return true;

        }
    };

    /**
     * Zoom and tilt targets and the levels animated toward them. The starting values 0 and 200
     * match the initValue markers given to smoothToTarget, so the first call jumps straight to the
     * target.
     */
    private double autoZoomTarget = 0;
    private double lastAutoZoomLevel = 0;
    private float autoTiltTarget = 0;
    private float lastAutoTiltLevel = 200;
    /**
     * Limit recomputing the targets to once per 3 seconds. Starting at 0 makes the first call
     * compute them at once.
     */
    private long lastAutoZoomTime = 0;
    private long lastAutoTiltTime = 0;

    private final Handler mClientHandler = new Handler(Looper.getMainLooper());

    /**
     * Calls start() as its last step, so every final field is assigned before run() begins on the
     * new thread.
     */
    KalmanLooper(LocationListener locationListener, ModulesController modulesController, MapInstance mapInstance) {
        this.modulesController = modulesController;
        this.locationListener = locationListener;
        this.mapInstance = mapInstance;
        start();
    }


    @Override
    public void run() {
        running = true;
        setPriority(THREAD_PRIORITY);
        // Prepares this thread's looper. Location updates are requested only after mLooper is
        // stored, so a delivered fix can build mOwnHandler on it.
        Looper.prepare();
        synchronized (this) {
            // close() may already have run, before the looper existed to be quit.
            if (closed) return;
            mLooper = Looper.myLooper();
            modulesController.getLocationDMD().interfaceAddLocationUpdates(KalmanLooper.this);
        }
        // Blocks, dispatching tick messages, until close() quits the looper.
        Looper.loop();
    }

    /**
     * Marks the object closed, unregisters from location updates, drops pending what-0 messages
     * and quits the looper so that Looper.loop() in run() returns. Holding the lock keeps it from
     * overlapping the block in run().
     */
    public synchronized void close() {
        closed = true;
        modulesController.getLocationDMD().interfaceRemoveLocationUpdates(KalmanLooper.this);
        if (mClientHandler != null) {
            mClientHandler.removeMessages(0);
        }
        running = false;
        if (mOwnHandler != null) {
            mOwnHandler.removeMessages(0);
        }
        if (mLooper != null) {
            mLooper.quit();
        }
        try {
            interrupt();
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Takes the forward bearing from prevLoc to currentLoc, subtracts the reverse bearing, folds
     * the result into -180..180 and tests whether its size exceeds 80 degrees. Example: 90 forward
     * and -90 back differ by 180, giving true.
     */
    public static boolean isAhead(Location prevLoc, Location currentLoc) {
        return Math.abs(normalizeAngle(prevLoc.bearingTo(currentLoc) - currentLoc.bearingTo(prevLoc))) > 80f;
    }

    @Override
    public void updateLocation(final Location receivedLocation) {
        if (!running) return;
        // Raw fixes reach the listener only while moving.
        if (moving) locationListener.onLocationChanged(receivedLocation);
        mapInstance.getMapControls().checkAutoResumeFollow(receivedLocation);

        // The first fix seeds both the reference location and the starting bearing, so the
        // smoothing below starts with zero difference.
        if (lastRealLocation == null) {
            lastRealLocation = receivedLocation;
            lastFloatingBearing = receivedLocation.getBearing();
        }

        float smoothedBearing;
        // Higher speeds use a smaller factor, so the heading moves a smaller share of the way
        // toward the fix's bearing. Example: above 32, from 350 toward 10 with factor 0.6, the
        // result is 2.
        if (receivedLocation.getSpeed() < 10) {
            smoothedBearing = smoothBearing(lastFloatingBearing, receivedLocation.getBearing(), 0.8f);
        } else if (receivedLocation.getSpeed() < 14) {
            smoothedBearing = smoothBearing(lastFloatingBearing, receivedLocation.getBearing(), 0.75f);
        } else if (receivedLocation.getSpeed() < 20) {
            smoothedBearing = smoothBearing(lastFloatingBearing, receivedLocation.getBearing(), 0.7f);
        } else if (receivedLocation.getSpeed() < 32) {
            smoothedBearing = smoothBearing(lastFloatingBearing, receivedLocation.getBearing(), 0.65f);
        } else {
            smoothedBearing = smoothBearing(lastFloatingBearing, receivedLocation.getBearing(), 0.6f);
        }


        // Four bearings between the shown bearing and the smoothed one, with both ends excluded,
        // for the tick to use one at a time.
        intermediateBearings = getIntermediateBearings(
                lastFloatingBearing,
                smoothedBearing,
                4
        );
        bearingSplits = 0;

        lastRealLocation = receivedLocation;
        // Checked again so that no tick is posted once close() has cleared running.
        if (!running) {
            return;
        }
        if (mLooper != null) {
            // The handler is created on the first fix that finds the looper ready. Later fixes
            // only restart the chain when it has stopped itself, so two chains never post in
            // parallel.
            if (mOwnHandler == null) {
                looperRunning = true;
                mOwnHandler = new Handler(mLooper, mOwnHandlerCallback);
                mOwnHandler.sendEmptyMessageDelayed(0, 0);
            } else {
                if (!looperRunning) {
                    mOwnHandler.sendEmptyMessageDelayed(0, 0);
                }
            }
        }
    }

    @Override
    public void updateMovingState(boolean isMoving) {
        this.moving = isMoving;
        if (mapInstance != null) {
            mapInstance.getMapControls().setMoving(isMoving);
            mapInstance.setMovement(isMoving);
        }
        if (!isMoving) {
            if (mOwnHandler != null) {
                mOwnHandler.removeMessages(0);
                looperRunning = false;
            }

        }
    }

    public static Location extrapolateLocation(Location currentLocation, long timeStepMilliseconds) {
        // Without speed or bearing there is nothing to project along, so the input itself, or
        // null, is returned.
        if (currentLocation == null || !currentLocation.hasSpeed() || !currentLocation.hasBearing()) {
            return currentLocation;
        }
        double speedMps = currentLocation.getSpeed();
        double timeSeconds = timeStepMilliseconds / 1000.0;
        double distanceMeters = speedMps * timeSeconds;
        double bearingRad = Math.toRadians(currentLocation.getBearing());
        double latRad = Math.toRadians(currentLocation.getLatitude());
        double lonRad = Math.toRadians(currentLocation.getLongitude());
        double sinLat = Math.sin(latRad);
        double distOverRad = distanceMeters / EARTH_RADIUS_METERS;
        // Spherical destination-point formula: it moves distanceMeters along the great circle that
        // leaves at bearingRad. Example: 20 m/s for 500 ms at latitude 0, heading 0, gives 10 m,
        // which is 10/6371000 rad or about 0.00009 degrees north.
        double newLatRad = Math.asin(sinLat * Math.cos(distOverRad) + Math.cos(latRad) * Math.sin(distOverRad) * Math.cos(bearingRad));
        double newLonRad = lonRad + Math.atan2(Math.sin(bearingRad) * Math.sin(distOverRad) * Math.cos(latRad), Math.cos(distOverRad) - sinLat * Math.sin(newLatRad));
        double newLatDegrees = Math.toDegrees(newLatRad);
        double newLonDegrees = Math.toDegrees(newLonRad);

        // Copies the fix so its other fields are kept. The time is advanced by the same step as
        // the position.
        Location extrapolatedLocation = new Location(currentLocation);
        extrapolatedLocation.setLatitude(newLatDegrees);
        extrapolatedLocation.setLongitude(newLonDegrees);
        extrapolatedLocation.setSpeed((float) speedMps);
        extrapolatedLocation.setBearing(currentLocation.getBearing());

        extrapolatedLocation.setTime(currentLocation.getTime() + timeStepMilliseconds);

        return extrapolatedLocation;
    }

    /**
     * Shifts the angle by whole turns into -180..180. For example, 270 becomes -90 and -190
     * becomes 170.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        return angle;
    }

    public static List<Float> getIntermediateBearings(float startBearing, float endBearing, int points) {
        List<Float> intermediateBearings = new ArrayList<>();

        startBearing = normalizeBearing(startBearing);
        endBearing = normalizeBearing(endBearing);

        float diff = endBearing - startBearing;
        // Signed shortest turn in the range (-180, 180]. From 350 to 10, the raw -340 becomes 20.
        diff = (diff + 360) % 360;

        if (diff > 180) {
            diff -= 360;
        }

        // Dividing into points + 1 steps leaves both ends out. With 4 points from 350 to 10 the
        // step is 4 and the list is 354, 358, 2, 6.
        float step = diff / (points + 1);

        for (int i = 1; i <= points; i++) {
            float intermediateBearing = startBearing + i * step;
            intermediateBearing = normalizeBearing(intermediateBearing);
            intermediateBearings.add(intermediateBearing);
        }

        return intermediateBearings;
    }

    /**
     * Maps the bearing into 0..360 for inputs above -360. Java's % keeps the dividend's sign, so
     * -400 would give -40.
     */
    public static float normalizeBearing(float bearing) {
        return (bearing + 360) % 360;
    }

    /**
     * Signed smallest rotation from one bearing to the other. From 350 to 10 it gives 20, and from
     * 10 to 350 the normalized 340 becomes -20.
     */
    public static float shortestDifference(float from, float to) {
        float difference = normalizeBearing(to - from);

        if (difference > 180) {
            difference -= 360;
        }

        return difference;
    }

    /**
     * Moves the current bearing the given fraction of the shortest turn toward the target.
     * Example: 350 toward 10 with factor 0.8 gives 350 + 16 = 366, normalized to 6.
     */
    public static float smoothBearing(float currentBearing, float targetBearing, float smoothingFactor) {
        float diff = shortestDifference(currentBearing, targetBearing);

        float smoothedBearing = currentBearing + smoothingFactor * diff;

        return normalizeBearing(smoothedBearing);
    }

    private void updateAndAnimationLocation(Location newLocation) {
        if (!running) return;
        if (!mapInstance.isResumed) return;
        if (mapInstance.VTMMapView == null) return;
        if (!mapInstance.getSourceManager().getMapsAreReady()) return;

        // Skips this frame while another animation is recent: less than 120 ms since the
        // animator's fast immediate time, or less than 6100 ms since its slow one. This leaves
        // those animations in control.
        if (System.currentTimeMillis() - mapInstance.getMapAnimator().getFastImmediateAnimatorTime() > 120 && System.currentTimeMillis() - mapInstance.getMapAnimator().getSlowImmediateAnimatorTime() > 6100) {
            MapPosition mapPosition = mapInstance.getMapAnimator().getMapPosition(false);
            if (mapPosition == null) return;
            if (!moving) return;
            // Stores the bearing actually shown, so the next fix's interpolation starts where the
            // map is.
            lastFloatingBearing = newLocation.getBearing();

            // Starts from the user's zoom level. animateMapLocation may then replace it with the
            // auto-zoom value.
            mapPosition.setZoom(mapInstance.getMapControls().getZoomLevel());
            animateMapLocation(mapPosition, newLocation);
        }
    }

    /**
     * Returns the first bracket whose limit the speed does not exceed. Example: 12 exceeds 9.72
     * but not 13.80, giving 1, and anything above 25 gives 3.
     */
    private static int getSpeedBracket(float speed) {
        for (int i = 0; i < SPEED_THRESHOLDS.length; i++) {
            if (speed <= SPEED_THRESHOLDS[i]) return i;
        }
        return SPEED_THRESHOLDS.length;
    }

    private static double smoothToTarget(double current, double target, double step, double minDelta, double initValue) {
        // Jumps to the target when current still holds the initValue marker, already equals the
        // target, or is closer than minDelta. Otherwise it moves one fixed step toward the target.
        // Example with step 0.05 and minDelta 0.1: from 18.5 toward 18.0 it passes 18.45, 18.40
        // and so on, then snaps to 18.0 once within 0.1.
        if (current == initValue || current == target || Math.abs(target - current) < minDelta) {
            return target;
        }
        return current + (target > current ? step : -step);
    }

    private void applyAutoZoom(MapPosition mapPosition, float speedKmh) {
        if (System.currentTimeMillis() - lastAutoZoomTime > 3000L) {
            // The target is the bracket's base value times the user's zoom multiplier, so bracket
            // 1 with multiplier 1.0 gives 18.0. Recomputing it at most every 3 s means a speed
            // hovering at a limit changes the target at most that often.
            autoZoomTarget = ZOOM_BASE_VALUES[getSpeedBracket(speedKmh)] * mapInstance.getPreferencesManagerMap().getZoomMulti();
            lastAutoZoomTime = System.currentTimeMillis();
        }
        lastAutoZoomLevel = smoothToTarget(lastAutoZoomLevel, autoZoomTarget, 0.05, 0.1, 0.0);
        mapPosition.setZoom(lastAutoZoomLevel);
    }

    private void applyAutoTilt(MapPosition mapPosition, float speedKmh) {
        if (System.currentTimeMillis() - lastAutoTiltTime > 3000L) {
            autoTiltTarget = TILT_VALUES[getSpeedBracket(speedKmh)];
            lastAutoTiltTime = System.currentTimeMillis();
        }
        // Steps 0.1 per call toward the target, so a change from 60 to 54 takes about 60 ticks,
        // roughly 15 s at four ticks per second.
        lastAutoTiltLevel = (float) smoothToTarget(lastAutoTiltLevel, autoTiltTarget, 0.1, 0.2, 200.0);
        mapPosition.setTilt(lastAutoTiltLevel);
    }

    private void resetViewportCenter() {
        // Restores a centred view point for the north-up modes. It writes only when the center has
        // moved.
        float[] mapViewCenter = mapInstance.getMapView().map().viewport().getMapViewCenter();
        if (mapViewCenter[0] != 0 || mapViewCenter[1] != 0) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
        }
    }

    private void setTravelViewportOffset() {
        // The vertical view offset is 0.6 in landscape and 0.55 otherwise. It is written only when
        // it differs from the current value.
        float yOffset = mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape) ? 0.6f : 0.55f;
        if (mapInstance.getMapView().map().viewport().getMapViewCenter()[1] != yOffset) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0, yOffset);
        }
    }

    private boolean animateToBoundingBox(MapPosition mapPosition, BoundingBox bbox, int defaultExtend) {
        if (bbox == null) return false;
        int extend = defaultExtend;
        // When the current location is known, the margin is the distance from the box center to
        // that location divided by 1.2, replacing defaultExtend. For example, a distance of 1200
        // gives 1000.
        if (mapInstance.location != null) {
            GeoPoint center = bbox.getCenterPoint();
            double distance = GpxUtils.Distance(center.getLatitude(), center.getLongitude(), 0,
                    mapInstance.location.getLatitude(), mapInstance.location.getLongitude(), 0);
            extend = (int) (distance / 1.2);
        }
        // Fits the enlarged box into the map's width and height, then animates the camera there.
        mapPosition.setByBoundingBox(bbox.extendMeters(extend),
                mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
        mapInstance.getMapAnimator().animateToMapPosition(mapPosition, true, 230, false);
        return true;
    }

    private void applyTravelMode(MapPosition mapPosition, Location newLocation) {
        setTravelViewportOffset();
        // The map bearing is the heading negated, so heading 90 gives -90.
        mapPosition.setBearing(newLocation.getBearing() * -1);
        mapPosition.setPosition(newLocation.getLatitude(), newLocation.getLongitude());
        mapInstance.getMapAnimator().animateToMapPosition(mapPosition, true, 230, false);
    }

    /**
     * Fits the track of the analysis manager's last point, or failing that its route. It returns
     * false when neither exists, and the caller then falls back to travel mode.
     */
    private boolean handleFollowNorthTrack(MapPosition mapPosition) {
        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null) {
            return animateToBoundingBox(mapPosition,
                    mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getBoundingBox(), 20);
        } else if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null) {
            return animateToBoundingBox(mapPosition,
                    mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getBoundingBox(), 20);
        }
        return false;
    }

    /**
     * Like handleFollowNorthTrack, but fits the whole file that contains the track or route.
     */
    private boolean handleFollowNorthFile(MapPosition mapPosition) {
        if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile() != null) {
            return animateToBoundingBox(mapPosition,
                    mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxTrack().getGpxFile().getBoundingBox(), 20);
        } else if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getGpxFile() != null) {
            return animateToBoundingBox(mapPosition,
                    mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute().getGpxFile().getBoundingBox(), 20);
        }
        return false;
    }

    private boolean handleFollowNorthNextWay(MapPosition mapPosition, Location newLocation) {
        if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint() != null) {
            if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation() != null) {
                return animateToBoundingBox(mapPosition, getBox(newLocation), 20);
            }
            // A next waypoint without a location yields false; it does not fall through to the
            // instruction box.
            return false;
        } else if (mapInstance.getGpxManager().getAnalysisManager().getLastPoint() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastPoint().getGpxRoute() != null
                && mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint() != null) {
            // With no next waypoint, the box spans the current location and the route's last
            // instruction waypoint.
            return animateToBoundingBox(mapPosition, getBoxInstruction(newLocation), 20);
        }
        return false;
    }

    private boolean handleFollowNorthGroupRide(MapPosition mapPosition) {
        // Fits the group manager's box. The default margin of 25 is used only while the current
        // location is unknown.
        return animateToBoundingBox(mapPosition, mapInstance.getGroupManager().getBoundingBox(), 25);
    }

    private void animateMapLocation(MapPosition mapPosition, Location newLocation) {
        if (moving) {
            mapInstance.getSourceManager().updateLocationLayer(newLocation);
        }
        // A paused follow still updates the location layer but leaves the camera unchanged.
        if (mapInstance.getMapControls().getIsFollowLocationPaused()) return;

        MapControls.followLocationState followState = mapInstance.getMapControls().getFollowLocation();
        boolean animatedCorrectly = true;

        // Auto zoom applies to both north and travel modes. Auto tilt applies to travel mode only,
        // and north mode forces tilt 0.
        if (followState == MapControls.followLocationState.follow_north || followState == MapControls.followLocationState.follow_travel) {
            if (mapInstance.getPreferencesManagerMap().getAutoZoom()) {
                applyAutoZoom(mapPosition, newLocation.getSpeed());
            }
            if (followState == MapControls.followLocationState.follow_travel) {
                if (mapInstance.getPreferencesManagerMap().getAutoTilt()) {
                    applyAutoTilt(mapPosition, newLocation.getSpeed());
                }
            } else {
                mapPosition.setTilt(0);
            }
        }

        // Each mode below moves the camera once. Follow states not listed leave the camera
        // unchanged.
        if (followState == MapControls.followLocationState.follow_north) {
            resetViewportCenter();
            mapPosition.setTilt(0);
            mapPosition.setBearing(0);
            mapPosition.setPosition(newLocation.getLatitude(), newLocation.getLongitude());
            mapInstance.getMapAnimator().animateToMapPosition(mapPosition, true, 230, false);
        } else if (followState == MapControls.followLocationState.follow_north_track) {
            resetViewportCenter();
            mapPosition.setBearing(0);
            if (!handleFollowNorthTrack(mapPosition)) animatedCorrectly = false;
        } else if (followState == MapControls.followLocationState.follow_north_file) {
            resetViewportCenter();
            mapPosition.setBearing(0);
            if (!handleFollowNorthFile(mapPosition)) animatedCorrectly = false;
        } else if (followState == MapControls.followLocationState.follow_north_next_way) {
            resetViewportCenter();
            mapPosition.setBearing(0);
            if (!handleFollowNorthNextWay(mapPosition, newLocation)) animatedCorrectly = false;
        } else if (followState == MapControls.followLocationState.follow_north_group_ride) {
            resetViewportCenter();
            mapPosition.setBearing(0);
            if (!handleFollowNorthGroupRide(mapPosition)) animatedCorrectly = false;
        } else if (followState == MapControls.followLocationState.follow_travel) {
            applyTravelMode(mapPosition, newLocation);
        }

        // A box mode that found nothing to fit falls back to travel mode. That replaces the
        // bearing 0 and the centred viewport set above.
        if (!animatedCorrectly) {
            applyTravelMode(mapPosition, newLocation);
        }
    }

    /**
     * Builds a box spanning the current location and the next waypoint on each axis. Example:
     * (50.0, 8.0) and (50.2, 7.9) give latitudes 50.0..50.2 and longitudes 7.9..8.0. It needs the
     * next waypoint and its location to be non-null, which handleFollowNorthNextWay checks first.
     */
    private BoundingBox getBox(Location newLocation) {
        double minLon = newLocation.getLongitude();
        double maxLon = newLocation.getLongitude();
        if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLongitude() > newLocation.getLongitude()) {
            maxLon = mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLongitude();
        } else {
            minLon = mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLongitude();
        }
        double minLat = newLocation.getLatitude();
        double maxLat = newLocation.getLatitude();
        if (mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLatitude() > newLocation.getLatitude()) {
            maxLat = mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLatitude();
        } else {
            minLat = mapInstance.getGpxManager().getAnalysisManager().getNextWaypoint().getLocation().getLatitude();
        }
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    /**
     * Same min/max construction as getBox, using the last instruction waypoint, whose presence
     * handleFollowNorthNextWay checks first.
     */
    private BoundingBox getBoxInstruction(Location newLocation) {
        double minLon = newLocation.getLongitude();
        double maxLon = newLocation.getLongitude();
        if (mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLongitude() > newLocation.getLongitude()) {
            maxLon = mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLongitude();
        } else {
            minLon = mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLongitude();
        }
        double minLat = newLocation.getLatitude();
        double maxLat = newLocation.getLatitude();
        if (mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLatitude() > newLocation.getLatitude()) {
            maxLat = mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLatitude();
        } else {
            minLat = mapInstance.getGpxManager().getAnalysisManager().getLastInstructionWaypoint().getLatitude();
        }
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }
}
