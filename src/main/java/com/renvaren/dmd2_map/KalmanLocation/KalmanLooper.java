/*
 * Runs its own looper thread that registers with the location service and passes each fix through
 * three Tracker filters for latitude, longitude and altitude. Real fixes are forwarded to the
 * client listener on the main thread. After the first fix, a handler on this thread ticks every
 * 250 ms and, while moving, builds a predicted location from the trackers between real fixes. Real
 * and predicted locations both go through updateAndAnimationLocation, which throttles, smooths the
 * bearing and calls animateMapLocation. That method sets zoom, tilt, bearing and framing from the
 * follow mode and posts the animation to the main thread. The constructor starts the thread, and
 * close() unregisters it and quits its looper.
 */
package com.renvaren.dmd2_map.KalmanLocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_location.interfaces.LocationUpdateInterface;
import com.renvaren.dmd2_map.MapControls;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Is a Thread so that its looper, its handler and the prediction ticks run off the main thread.
 * LocationUpdateInterface brings in fixes and moving-state changes from LocationServiceManager.
 */
public class KalmanLooper extends Thread implements LocationUpdateInterface {

    /**
     * Thread.setPriority accepts 1 to 10, so 8 sits above the normal priority of 5.
     */
    private static final int THREAD_PRIORITY = 8;

    /**
     * Degrees per meter along a meridian, so 10 m becomes about 8.99e-5 degrees. It converts
     * accuracies in meters to the degree units the coordinate trackers use.
     */
    private static final double METER_TO_DEG = 1.0 / 111225.0; // degrees
    /**
     * The inverse of METER_TO_DEG. It turns the latitude tracker's accuracy back into meters for
     * predicted fixes.
     */
    private static final double DEG_TO_METER = 111225.0;              // meters
    private static final double TIME_STEP = 0.5;                       // seconds

    private static final double ALTITUDE_NOISE = 10; // meter
    /**
     * 4 m expressed in degrees (about 3.6e-5), given to both coordinate trackers. The altitude
     * tracker gets ALTITUDE_NOISE in meters instead.
     */
    private static final double COORDINATE_NOISE = 4.0 * METER_TO_DEG;

    /**
     * Created lazily on the first fix, and the altitude tracker only on the first fix that has
     * altitude, so all three are null until then.
     */
    private Tracker mLatitudeTracker;
    private Tracker mLongitudeTracker;
    private Tracker mAltitudeTracker;
    /**
     * A copy of the latest real fix. The prediction handler reads its altitude, speed and bearing.
     */
    private Location mLastLocation;

    private Handler mOwnHandler;
    /**
     * mLooper and mClosed are only touched under synchronized(this), so run() and close() see a
     * consistent pair whichever runs first.
     */
    private Looper mLooper;
    private boolean mClosed;

    /**
     * True once the prediction handler has advanced the trackers since the last real fix. The next
     * real fix then skips its own predict step so the state is not advanced twice.
     */
    private boolean mPredicted;

    /**
     * The main-thread handler, used to post listener callbacks and map animations.
     */
    private final Handler mClientHandler;

    private final LocationListener locationListener;
    private final LocationServiceManager locationServiceManager;
    private final MapInstance mapInstance;

    /**
     * Starts the thread immediately. startTime marks the beginning of the 15-minute window that
     * animateMapLocation checks when the map is unlicensed.
     */
    KalmanLooper(LocationListener locationListener, LocationServiceManager locationServiceManager, MapInstance mapInstance){

        mClientHandler = mapInstance.getMainThreadHandler();
        this.locationServiceManager = locationServiceManager;
        this.locationListener = locationListener;
        this.mapInstance = mapInstance;
        startTime = System.currentTimeMillis();
        start();
    }

    @Override
    public void run() {

        setPriority(THREAD_PRIORITY);
        // The looper must exist before the synchronized block publishes it; otherwise close()
        // would find nothing to quit.
        Looper.prepare();
        synchronized (this) {
            mLooper = Looper.myLooper();
            // If close() already ran, the thread ends here without registering or entering the
            // loop.
            if (mClosed) return;
            locationServiceManager.interfaceAddLocationUpdates(this);
        }
        // Blocks, handling the prediction messages, until close() quits the looper.
        Looper.loop();

    }

    /**
     * Sets the flag and quits under the same lock as run(). If close() comes first, run() never
     * loops; if it comes later, mLooper is set and gets quit.
     */
    public void close(){
        synchronized (this) {
            mClosed = true;
            locationServiceManager.interfaceRemoveLocationUpdates(this);
            if(mLooper!=null) mLooper.quit();
        }

    }

    @Override
    public void updateUnFilteredLocation(Location location) {
        // Unfiltered fixes take exactly the same path as filtered ones.
        updateFilteredLocation(location);
    }

    @Override
    public void updateFilteredLocation(Location location) {

        // The location layer gets the incoming fix before any filtering.
        mapInstance.getSourceManager().updateLocationLayer(location);

        lastFilteredLocation = location;
        final double accuracy = location.getAccuracy();
        final double latitude = location.getLatitude();
        // The first fix seeds the tracker with its own position, 0 as the second state value, and
        // its accuracy converted to degrees.
        if (mLatitudeTracker == null) {
            mLatitudeTracker = new Tracker(TIME_STEP, COORDINATE_NOISE);
            mLatitudeTracker.setState(latitude, 0, accuracy * METER_TO_DEG);
        }
        // Advances the tracker one step only if no prediction tick has done so since the previous
        // fix, and then corrects it with the measured value.
        if (!mPredicted) {
            mLatitudeTracker.predict(0);
        }
        mLatitudeTracker.update(latitude, accuracy * METER_TO_DEG);
        final double longitude = location.getLongitude();
        if (mLongitudeTracker == null) {
            mLongitudeTracker = new Tracker(TIME_STEP, COORDINATE_NOISE);
            // Longitude accuracy is divided by cos(latitude) because a degree of longitude spans
            // fewer meters away from the equator. At 60° a 10 m accuracy becomes 8.99e-5 / 0.5,
            // about 1.8e-4 degrees, and the value grows sharply near the poles.
            mLongitudeTracker.setState(longitude, 0, accuracy * METER_TO_DEG / Math.cos(Math.toRadians(location.getLatitude())));
        }
        if (!mPredicted) {
            mLongitudeTracker.predict(0);
        }
        mLongitudeTracker.update(longitude, accuracy * METER_TO_DEG / Math.cos(Math.toRadians(location.getLatitude())));
        // Altitude is filtered only when the fix has it, and the horizontal accuracy in meters
        // serves as its measurement noise.
        if (location.hasAltitude()) {
            final double altitude = location.getAltitude();
            if (mAltitudeTracker == null) {
                mAltitudeTracker = new Tracker(TIME_STEP, ALTITUDE_NOISE);
                mAltitudeTracker.setState(altitude, 0, accuracy);
            }
            if (!mPredicted) {
                mAltitudeTracker.predict(0);
            }
            mAltitudeTracker.update(altitude, accuracy);
        }
        // Cleared so the next real fix predicts for itself unless a tick gets there first.
        mPredicted = false;
        // Passing false means the client listener is notified of this real fix.
        updateAndAnimationLocation(location, false);
        // Copied, so the prediction handler works from its own snapshot rather than the caller's
        // object.
        mLastLocation = new Location(location);
        // The handler is created only after the first fix, so every tick can rely on the trackers
        // and mLastLocation being set. The first tick comes 250 ms later.
        if (mOwnHandler == null) {
            mOwnHandler = new Handler(mLooper, mOwnHandlerCallback);
            mOwnHandler.sendEmptyMessageDelayed(0, mMinTimeFilter);
        }
    }
    /**
     * Time of the last map animation, used for the 200 ms throttle.
     */
    private long lastAnimatorTime;
    /**
     * Period in ms between prediction ticks.
     */
    private final long mMinTimeFilter = 250;
    // Emits a predicted location between real fixes while moving
    private final Handler.Callback mOwnHandlerCallback = new Handler.Callback() {
        // Runs on this thread's looper.
        @Override
        public boolean handleMessage(Message msg) {
            // Predictions happen only while moving. When stopped, the tick keeps rescheduling but
            // emits nothing.
            if (lastFilteredLocation != null && moving) {
                final Location location = new Location("KALMAN_PROVIDER");
                // Each tick advances each tracker once without a measurement, and the resulting
                // position becomes the predicted fix.
                mLatitudeTracker.predict(0);
                location.setLatitude(mLatitudeTracker.getPosition());
                mLongitudeTracker.predict(0);
                location.setLongitude(mLongitudeTracker.getPosition());
                // The altitude tracker always exists here when mLastLocation has altitude, because
                // it was created while that fix was processed.
                if (mLastLocation.hasAltitude()) {
                    mAltitudeTracker.predict(0);
                    location.setAltitude(mAltitudeTracker.getPosition());
                }
                // Speed and bearing are copied from the last real fix, since the trackers are read
                // only for position and accuracy.
                if (mLastLocation.hasSpeed()) {
                    location.setSpeed(mLastLocation.getSpeed());
                }
                if (mLastLocation.hasBearing()) {
                    location.setBearing(mLastLocation.getBearing());
                }
                // Reports the latitude tracker's accuracy converted back to meters.
                location.setAccuracy((float) (mLatitudeTracker.getAccuracy() * DEG_TO_METER));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

                // Passing true animates the map without notifying the client listener.
                updateAndAnimationLocation(location, true);
                mPredicted = true;
            }
            // Clearing pending ticks before rescheduling keeps at most one tick queued.
            mOwnHandler.removeMessages(0);
            mOwnHandler.sendEmptyMessageDelayed(0, mMinTimeFilter);
            return true;
        }
    };

    /**
     * Set on every real fix and checked by the prediction handler.
     */
    private Location lastFilteredLocation = null;
    @Override
    public void updateMovingState(boolean moving){
        this.moving = moving;
        mapInstance.getMapControls().setMoving(this.moving);
    }
    /**
     * Starts true, so predictions and animation run before the first moving-state report arrives.
     */
    private boolean moving = true;


    /**
     * A value of 0 means no auto zoom has been chosen yet. The chosen level is then held for 4 s.
     */
    private long lastAutoZoom = 0;
    private double lastAutoZoomLevel = 0;

    private long lastAutoTilt = 0;
    /**
     * 200 means no auto tilt has been chosen yet; the values actually chosen range from 25 to 50.
     */
    private float lastAutoTiltLevel = 200;

    private long startTime = 0;

    /**
     * The last location that was animated, compared by reference.
     */
    private Location previousLocation = null;
    /**
     * -900 is a marker that the first call replaces with that location's bearing.
     */
    private float lastBearing = -900;
    /**
     * The weight kept from the previous bearing: 0.7 keeps 70% of the old heading and takes 30% of
     * the new one.
     */
    final float ALPHA = 0.7f; // Nivel de suavizado (ajusta este valor)
    /**
     * Notifies the listener of real fixes, then applies the throttles, smooths the bearing and
     * animates the camera toward the location.
     */
    private void updateAndAnimationLocation(Location location, boolean prediction){

        if(lastBearing==-900) lastBearing = location.getBearing();

        // The listener gets every real fix, even when the throttles below skip the animation;
        // predicted fixes never reach it.
        if(!prediction) {
            final Location rawCopy = new Location(location);
            mClientHandler.post(() -> locationListener.onLocationChanged(rawCopy));
        }

        // Animates at most once every 200 ms, only when the maps are ready, only more than 250 ms
        // after the fast immediate animator time and only more than 6100 ms after the slow one. A
        // location arriving 150 ms after the last animation is dropped from the camera path.
        if(!((System.currentTimeMillis() - lastAnimatorTime) > 200)) return;
        if(!mapInstance.getSourceManager().getMapsAreReady()) return;
        if(!((System.currentTimeMillis()-mapInstance.getMapAnimator().getFastImmediateAnimatorTime())>250)) return;
        if(!((System.currentTimeMillis()-mapInstance.getMapAnimator().getSlowImmediateAnimatorTime())>(250+5850))) return;

        // Any running animation is cancelled before the current position is read, so the new
        // animation starts from where the map actually is.
        mapInstance.getMapView().map().animator().cancel();
        MapPosition mapPosition=mapInstance.getMapView().map().getMapPosition();

        // The first animated location moves the camera at once with its raw bearing, even when not
        // moving.
        if(previousLocation==null){
            previousLocation = location;
            lastBearing = location.getBearing();
            animateMapLocation(mapPosition,location,300);
            lastAnimatorTime = System.currentTimeMillis();
        }else{
            // Reference comparison skips an object that has already been animated.
            if(location!=previousLocation){

                // The auto-lock check runs for every new location, whether moving or not.
                mapInstance.getUiManager().checkAutoLock(location);

                if(moving){

                    // Example: going from 10° to 20° gives 20 + 0.7 × (10 − 20) = 13°, so the
                    // shortest difference is 3°.
                    float smoothBearing  = exponentialSmoothing(lastBearing,location.getBearing(),ALPHA);

                    float diff = (smoothBearing - lastBearing + 360) % 360;
                    float diff2 = (lastBearing - smoothBearing + 360) % 360;
                    float shortestAngle = Math.min(diff, diff2);

                    // The smoothing does not wrap at 360. Going from 350° to 10° gives 248°, whose
                    // shortest distance from 350° is 102°, so the raw 10° is used instead.
                    if(shortestAngle>30){
                        smoothBearing = location.getBearing();
                    }

                    lastBearing = smoothBearing;
                    location.setBearing(smoothBearing);
                    animateMapLocation(mapPosition,location,300);
                    previousLocation =location;
                    lastAnimatorTime = System.currentTimeMillis();
                }
            }
        }

    }

    /**
     * Chooses zoom and tilt for the follow modes, then sets the center, bearing and target for the
     * current mode and posts animateTo on the main thread.
     */
    private void animateMapLocation(MapPosition mapPosition, Location location, long animTime){

        // When unlicensed, camera following stops once 900000 ms (15 minutes) have passed since
        // the looper was constructed.
        if(!mapInstance.getLicensed()){

                long run = System.currentTimeMillis() - startTime;

                if(run >= 1000*60*15){
                    return;
                }

        }

        // At a zoom of 1.99 or less the camera is left alone.
        if(mapPosition.getZoom()<=1.99) return;

        // Zoom and tilt are chosen only when a location exists, the map is initialised, following
        // is not paused and the mode is follow_north or follow_travel. Otherwise mapPosition keeps
        // the map's current values.
        if(mapInstance.location!=null){

            if(mapInstance.mapInited){

                if(!mapInstance.getMapControls().getIsFollowLocationPaused()) {

                    if (mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_north || mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {

                        if(mapInstance.getPreferencesManagerMap().getAutoZoom()) {
                            // Auto zoom applies when the nav-only preference is off, or when it is
                            // on and navigation is active. Otherwise the manual zoom level from
                            // MapControls is used.
                            if(mapInstance.getPreferencesManagerMap().getAutoNavOnly() && mapInstance.getRouteCalculator().getNavState()|| !mapInstance.getPreferencesManagerMap().getAutoNavOnly()) {
                                //Autozoom
                                if (System.currentTimeMillis() - lastAutoZoom < 4000 && lastAutoZoom != 0) {
                                    // Within 4 s of the last auto zoom, the previous level is
                                    // reused so the zoom does not jump between speed bands.
                                    mapPosition.setZoom(lastAutoZoomLevel);
                                } else {
                                    // Speeds are in m/s: up to 9.72 (about 35 km/h) gives 18.5, up
                                    // to 13.8 gives 18, up to 25 gives 17, and above that 16, each
                                    // scaled by the zoom multiplier. For example, 12 m/s with a
                                    // multiplier of 1.0 gives zoom 18.
                                    if (location.getSpeed() <= 9.72) {
                                        lastAutoZoomLevel = 18.5 * mapInstance.getPreferencesManagerMap().getZoomMulti();
                                    } else if (location.getSpeed() <= 13.8) {
                                        lastAutoZoomLevel = 18 * mapInstance.getPreferencesManagerMap().getZoomMulti();
                                    } else if (location.getSpeed() <= 25) {
                                        lastAutoZoomLevel = 17 * mapInstance.getPreferencesManagerMap().getZoomMulti();
                                    } else if (location.getSpeed() > 25) {
                                        lastAutoZoomLevel = 16 * mapInstance.getPreferencesManagerMap().getZoomMulti();
                                    }

                                    lastAutoZoom = System.currentTimeMillis();
                                    mapPosition.setZoom(lastAutoZoomLevel);
                                }
                            }else{
                                mapPosition.setZoom(mapInstance.getMapControls().getZoomLevel()); //NO AUTO NAV
                            }
                        }else{
                            mapPosition.setZoom(mapInstance.getMapControls().getZoomLevel());   //No autoZoom
                        }

                        // Auto tilt applies only in follow_travel and uses the same nav-only rule
                        // and 4 s hold as auto zoom. follow_north later forces tilt to 0 anyway.
                        if(mapInstance.getPreferencesManagerMap().getAutoTilt() && mapInstance.getMapControls().getFollowLocation() == MapControls.followLocationState.follow_travel) {
                            if(mapInstance.getPreferencesManagerMap().getAutoNavOnly() && mapInstance.getRouteCalculator().getNavState()|| !mapInstance.getPreferencesManagerMap().getAutoNavOnly()) {
                                if (System.currentTimeMillis() - lastAutoTilt < 4000 && lastAutoTiltLevel != 200) {
                                    mapPosition.setTilt(lastAutoTiltLevel);
                                } else {
                                    // The same speed bands give tilts of 50, 45, 35 and 25, so 12
                                    // m/s yields 45.
                                    if (location.getSpeed() <= 9.72) {
                                        lastAutoTiltLevel = 50;
                                    } else if (location.getSpeed() <= 13.8) {
                                        lastAutoTiltLevel = 45;
                                    } else if (location.getSpeed() <= 25) {
                                        lastAutoTiltLevel = 35;
                                    } else if (location.getSpeed() > 25) {
                                        lastAutoTiltLevel = 25;
                                    }

                                    lastAutoTilt = System.currentTimeMillis();
                                    mapPosition.setTilt(lastAutoTiltLevel);
                                }
                            }else{
                                mapPosition.setTilt(mapInstance.getMapControls().getTiltLevel());//NO AUTO NAV
                            }
                        }else{
                            mapPosition.setTilt(mapInstance.getMapControls().getTiltLevel());   //No autoTilt
                        }

                    }
                }
            }
        }

            // This mode dispatch runs whatever the checks above decided. Each branch sets the view
            // center, bearing and target, then posts animateTo with animTime, which both callers
            // pass as 300 ms.
            if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_north){


                // North-up modes center the view, clear bearing and tilt (overriding any tilt
                // chosen above) and follow the location.
                mapInstance.getMapView().map().viewport().setMapViewCenter(0,0);
                mapPosition.setBearing(0);
                mapPosition.setTilt(0);
                mapPosition.setPosition(location.getLatitude(),location.getLongitude());

                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }else if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_north_track){

                mapInstance.getMapView().map().viewport().setMapViewCenter(0,0);
                mapPosition.setBearing(0);
                mapPosition.setTilt(0);

                // While navigating, the route's bounding box widened by 500 m is framed. Otherwise
                // the last active track's box is framed, and the location is used when neither box
                // exists.
                if(mapInstance.getRouteCalculator().getNavState()) {
                    if (mapInstance.getRouteCalculator().getMapManager() != null && mapInstance.getRouteCalculator().getMapManager().boundingBox != null) {

                        mapPosition.setByBoundingBox(mapInstance.getRouteCalculator().getMapManager().boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                    } else {
                        mapPosition.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                }else{
                    if(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack()!=null) {

                        if( mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getBoundingBox()!=null) {

                            mapPosition.setByBoundingBox(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getBoundingBox().extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                        }else{
                            mapPosition.setPosition(location.getLatitude(),location.getLongitude());
                        }

                    }else{
                        mapPosition.setPosition(location.getLatitude(),location.getLongitude());
                    }
                }

                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }else if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_north_file) {

                mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                mapPosition.setBearing(0);
                mapPosition.setTilt(0);

                if (mapInstance.getRouteCalculator().getNavState()) {
                    if (mapInstance.getRouteCalculator().getMapManager() != null && mapInstance.getRouteCalculator().getMapManager().boundingBox != null) {

                        mapPosition.setByBoundingBox(mapInstance.getRouteCalculator().getMapManager().boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                    } else {
                        mapPosition.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                } else {
                    // Same as the track mode, but framed on the last active GPX file's bounding
                    // box.
                    if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx() != null) {

                        if( mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx().getBoundingBox()!=null) {

                            mapPosition.setByBoundingBox(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx().getBoundingBox().extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                        }else{
                            mapPosition.setPosition(location.getLatitude(),location.getLongitude());
                        }

                    } else {
                        mapPosition.setPosition(location.getLatitude(), location.getLongitude());
                    }
                }

                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }else if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_north_next_way) {

                mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                mapPosition.setBearing(0);
                mapPosition.setTilt(0);

                // Frames a box spanning the location and the next waypoint, widened by 800 m. For
                // example, a location at (40.0, -3.0) and a waypoint at (40.1, -3.2) give
                // latitudes 40.0 to 40.1 and longitudes -3.2 to -3.0.
                if(mapInstance.getRouteCalculator().getNavState()
                        &&mapInstance.getRouteCalculator().getRouteProgress()!=null
                        &&mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint!=null) {


                    double maxLongitude, minLongitude, maxLatitude, minLatitude;
                    maxLongitude = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude()>location.getLongitude()?mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude():location.getLongitude();
                    minLongitude = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude()<location.getLongitude()?mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude():location.getLongitude();
                    maxLatitude = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude()>location.getLatitude()?mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude():location.getLatitude();
                    minLatitude = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude()<location.getLatitude()?mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude():location.getLatitude();

                    BoundingBox boundingBox = new BoundingBox(minLatitude,minLongitude,maxLatitude,maxLongitude);

                    mapPosition.setByBoundingBox(boundingBox.extendMeters(800),mapInstance.getMapView().map().getWidth(),mapInstance.getMapView().map().getHeight());

                }else{
                    // Without an active route, the GPX next waypoint is used the same way, falling
                    // back to the location alone.
                    if(mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint()!=null) {

                        if( mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation()!=null) {


                            double maxLongitude, minLongitude, maxLatitude, minLatitude;
                            maxLongitude = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude()>location.getLongitude()?mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude():location.getLongitude();
                            minLongitude = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude()<location.getLongitude()?mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude():location.getLongitude();
                            maxLatitude = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude()>location.getLatitude()?mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude():location.getLatitude();
                            minLatitude = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude()<location.getLatitude()?mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude():location.getLatitude();

                            BoundingBox boundingBox = new BoundingBox(minLatitude,minLongitude,maxLatitude,maxLongitude);

                            mapPosition.setByBoundingBox(boundingBox.extendMeters(800),mapInstance.getMapView().map().getWidth(),mapInstance.getMapView().map().getHeight());

                        }else{
                            mapPosition.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                        }

                    }else{
                        mapPosition.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    }
                }

                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }else if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_north_group_ride) {

                mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0);
                mapPosition.setBearing(0);
                mapPosition.setTilt(0);

                // Frames the group's bounding box widened by 400 m, or the location when the group
                // has no box.
                if(mapInstance.getGroupManager().getBoundingBox()!=null) {

                    mapPosition.setByBoundingBox(mapInstance.getGroupManager().getBoundingBox().extendMeters(400), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());

                }else{
                    mapPosition.setPosition(new GeoPoint(location.getLatitude(),location.getLongitude()));
                }


                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }else if(mapInstance.getMapControls().getFollowLocation()==MapControls.followLocationState.follow_travel){

                // Offsets the view center vertically, by 0.6 in landscape and 0.55 in portrait,
                // instead of centering it as the north-up modes do.
                if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.6f);
                }else{
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0, 0.55f);
                }

                // The negated heading becomes the map bearing. Tilt is not reset here, so it keeps
                // the auto or manual tilt chosen above, or the map's current tilt.
                mapPosition.setBearing(-1*location.getBearing());
                mapPosition.setPosition(location.getLatitude(),location.getLongitude());

                mClientHandler.post(() -> mapInstance.getMapView().map().animator().animateTo(animTime, mapPosition));

            }
    }


    /**
     * Equals alpha × current + (1 − alpha) × new, with no wrap at 0/360; the caller's 30° check
     * handles bearings that cross north.
     */
    public static float exponentialSmoothing(float angulo_actual, float nuevo_angulo, float alpha) {
        return nuevo_angulo + alpha * (angulo_actual - nuevo_angulo);
    }


}
