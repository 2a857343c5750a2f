/*
 * Turns touch gestures, controller keys and joystick labels into map camera moves, and manages the
 * follow mode that decides how the camera tracks the device location. The current mode is kept in
 * followState. A drag, a pan key or a joystick move pauses it: the mode and zoom are saved in
 * prevFollowState and prevZoom, and followState becomes stopped until a resume or a manual cycle
 * puts a mode back. setFollowLocationStateAndButton turns a mode into a camera position (centre,
 * zoom, bearing, tilt) and animates to it. The zoom and tilt the user picks are kept in zoomLevel
 * and tiltLevel and written to the map preferences, so loadInitialState can restore them.
 */
package com.renvaren.dmd2_map;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Toast;

import com.renvaren.dmd2_utils.Controller.ControllerCheck;
import com.renvaren.dmd2_utils.ControllerManager;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/**
 * Reaches the map view, UI, routing, GPX, group and preference objects through the MapInstance
 * given to the constructor. Its own fields hold only gesture, long-press, panning and follow
 * bookkeeping.
 */
public class MapControls {

    /**
     * Follow modes, each with the integer code that is stored in preferences and used to build the
     * map_follow_<code> preference keys. The codes run from 0 to 6 with no gaps.
     * setNextFollowLocationState depends on this when it steps to code + 1 and loops up to 6.
     */
    public enum followLocationState {
        stopped(0),
        follow_north(1),
        follow_travel(2),
        follow_north_track(3),
        follow_north_file(4),
        follow_north_next_way(5),
        follow_north_group_ride(6);

        private final int value;

        followLocationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up a mode by its stored code and sits beside the String valueOf that Java
         * generates for every enum. An unknown code gives stopped instead of an exception. For
         * example, 7, one past follow_north_group_ride, gives stopped, which is how cycling past
         * the last mode wraps around.
         */
        public static followLocationState valueOf(int value) {
            for (followLocationState pointer : values()) {
                if (pointer.value == value) {
                    return pointer;
                }
            }

            return stopped;
        }
    }

    private final MapInstance mapInstance;

    /**
     * Null until a mode is first set, and getFollowLocation turns that null into stopped. It is
     * also set to stopped while following is paused.
     */
    private followLocationState followState;
    /**
     * True from pauseFollowLocationStateOnly until a resume or a manual cycle. While it is true,
     * prevFollowState holds the mode to return to.
     */
    private boolean pausedFollowLocation = false;
    /**
     * Mode saved by a pause. The stopped branch of setFollowLocationStateAndButton also sets it to
     * stopped, which makes a later resume cycle to the next mode instead of restoring one.
     */
    private followLocationState prevFollowState;
    /**
     * Zoom saved by a pause or by saveCurrentTilt. 0 means nothing is saved, so a resume then
     * keeps the current zoomLevel.
     */
    private double prevZoom = 0;

    /**
     * User zoom used when a follow mode re-centres. The 13 only lasts until loadInitialState reads
     * the stored value.
     */
    private double zoomLevel = 13;
    /**
     * Updated from outside through setMoving. Auto zoom in zoomIn and zoomOut runs only while this
     * is true.
     */
    private boolean moving = false;
    /**
     * Tilt applied by follow_travel. loadInitialState replaces it with the stored tilt, and
     * saveCurrentTilt updates it after a two-finger gesture.
     */
    private float tiltLevel = 55;

    /**
     * Set by every two-finger move, so the next pointer-up knows a two-finger gesture took place
     * and saves the tilt. It is also read by checkLongPress, which refuses to open the long-press
     * screen while it is set.
     */
    private boolean twoFingerEnabled = false;
    /**
     * True from a one-finger ACTION_DOWN until ACTION_UP. The drag distance is measured only while
     * it is set, and the long-press check needs it.
     */
    private boolean oneFingerEnabled = false;
    /**
     * Pixel distance of the finger from touchDownPoint. Down and up reset it to 0, as does a
     * two-finger pointer-up.
     */
    private double m_distance = 0;
    /**
     * A single Runnable instance, so removeCallbacks in stopLongPress matches the one that
     * startLongPress posted.
     */
    private final Runnable longPressRunnable = this::checkLongPress;
    /**
     * True only while showLongPressScreen runs inside checkLongPress.
     */
    private boolean longPressWorking = false;
    private Point touchDownPoint;
    /**
     * Map point under the last one-finger touch-down, or the map centre when enter is pressed in
     * panning mode. The long-press screen is opened for this point.
     */
    private GeoPoint screenPressPoint;
    /**
     * Non-null while a long-press check is pending, and also after it fires until stopLongPress
     * clears it.
     */
    private Handler longPressHandler;

    /**
     * True from enterPanningMode to exitPanningMode. The crosshair is shown for the same span.
     */
    private boolean panningMode = false;

    public MapControls(MapInstance mapInstance) {
        this.mapInstance = mapInstance;
    }

    /**
     * Restores zoom, tilt, last location and follow mode from the map preferences, then applies
     * the mode to the camera. A stored zoom outside 2..20 becomes 18; for example, a stored 0
     * gives 18. The last step reads the map view's current position through
     * setFollowLocationStateAndButton, so the map view must already exist when this is called.
     */
    public void loadInitialState() {
        zoomLevel = mapInstance.getPreferencesManagerMap().getZoomLevel();
        if (zoomLevel < 2 || zoomLevel > 20) {
            zoomLevel = 18;
        }
        tiltLevel = mapInstance.getPreferencesManagerMap().getTilt();

        // Builds a location from the stored coordinates only when no location is set yet and both
        // stored values are non-zero. A coordinate of exactly 0 counts as nothing stored. The
        // follow mode applied below then centres on this stored position.
        if (mapInstance.location == null && mapInstance.getPreferencesManagerMap().getLastKnownLat() != 0 && mapInstance.getPreferencesManagerMap().getLastKnownLng() != 0) {
            mapInstance.location = new Location("KALMAN_PROVIDER");
            mapInstance.location.setLatitude(mapInstance.getPreferencesManagerMap().getLastKnownLat());
            mapInstance.location.setLongitude(mapInstance.getPreferencesManagerMap().getLastKnownLng());
        }

        // An unknown stored code becomes stopped through valueOf(int).
        setFollowLocationStateAndButton(followLocationState.valueOf(mapInstance.getPreferencesManagerMap().getFollowLocationState()));
    }

    /**
     * Makes newFollowState the current mode and moves the camera to match it. While the map
     * instance is paused, nothing happens at all: the button is not updated and followState keeps
     * its old value. Otherwise each mode edits the MapPosition read from the map (centre, zoom,
     * bearing, tilt). The location layer is then redrawn and the result is applied with
     * animateImmediate.
     */
    public void setFollowLocationStateAndButton(followLocationState newFollowState) {
        if (!mapInstance.isPaused()) {
            mapInstance.getSessionLogger().logToFile("Map Critical --> Set Follow Location State and Button: " + newFollowState.getValue());
            mapInstance.getUiManager().setFollowLocationButton(newFollowState);
            followState = newFollowState;

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            // At zoom 1.99 or below, the mode and button still change but the camera is left where
            // it is.
            if (mapPosition.getZoom() > 1.99) {
                if (followState == followLocationState.follow_travel) {
                    // follow_travel moves the view centre vertically, by 0.60 in landscape and
                    // 0.55 in portrait, so the followed position is drawn away from the middle of
                    // the screen.
                    if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                        mapInstance.getMapView().map().viewport().setMapViewCenter(0f, (float) 0.60);
                    } else {
                        mapInstance.getMapView().map().viewport().setMapViewCenter(0f, (float) 0.55);
                    }
                    // Uses the saved user zoom rather than the zoom the map currently shows.
                    mapPosition.setZoom(zoomLevel);
                    if (mapInstance.location != null) {
                        // The location's bearing is negated before it is applied; a heading of 90
                        // gives a map bearing of -90. Without a known location, position and
                        // bearing stay as they are.
                        mapPosition.setBearing(-1 * mapInstance.location.getBearing());
                        mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                    }
                    // Only this mode restores tilt; every other branch below sets tilt to 0.
                    mapPosition.setTilt(getTiltLevel());

                } else if (followState == followLocationState.follow_north) {
                    // The north-up modes undo the travel offset: they reset the view centre to the
                    // middle and un-centre the location layer. follow_north then changes only
                    // rotation and tilt, keeping the current position and zoom.
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);

                } else if (followState == followLocationState.follow_north_track) {
                    // With navigation active, the route's bounding box is widened by 500 m and
                    // fitted to the map's pixel size. Without navigation, the last active track's
                    // box is used the same way. If the needed box is missing, the camera centres
                    // on the location, when known, at zoomLevel.
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    if (mapInstance.getRouteCalculator().getNavState()) {
                        if (mapInstance.getRouteCalculator().getMapManager() != null && mapInstance.getRouteCalculator().getMapManager().boundingBox != null) {
                            mapPosition.setByBoundingBox(mapInstance.getRouteCalculator().getMapManager().boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                        } else {
                            if (mapInstance.location != null) {
                                mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            }
                            mapPosition.setZoom(zoomLevel);
                        }
                    } else {
                        // Both the track and its bounding box must exist for the fit. Otherwise
                        // the camera falls back to the location at zoomLevel.
                        if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack() != null) {
                            if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getBoundingBox() != null) {
                                mapPosition.setByBoundingBox(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveTrack().getBoundingBox().extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                            } else {
                                if (mapInstance.location != null) {
                                    mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                }
                                mapPosition.setZoom(zoomLevel);
                            }
                        } else {
                            if (mapInstance.location != null) {
                                mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            }
                            mapPosition.setZoom(zoomLevel);
                        }
                    }
                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                } else if (followState == followLocationState.follow_north_file) {
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    if (mapInstance.getRouteCalculator().getNavState()) {
                        if (mapInstance.getRouteCalculator().getMapManager() != null && mapInstance.getRouteCalculator().getMapManager().boundingBox != null) {
                            mapPosition.setByBoundingBox(mapInstance.getRouteCalculator().getMapManager().boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                        } else {
                            if (mapInstance.location != null) {
                                mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            }
                            mapPosition.setZoom(zoomLevel);
                        }
                    } else {
                        if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx() != null) {
                            if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx().getBoundingBox() != null) {
                                mapPosition.setByBoundingBox(mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx().getBoundingBox().extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                            } else {
                                if (mapInstance.location != null) {
                                    mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                }
                                mapPosition.setZoom(zoomLevel);
                            }
                        } else {
                            if (mapInstance.location != null) {
                                mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            }
                            mapPosition.setZoom(zoomLevel);
                        }
                    }
                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                } else if (followState == followLocationState.follow_north_next_way) {
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    // When navigation is active and its progress has a next waypoint, the box is
                    // built from that waypoint. The box is the smallest one holding both the
                    // location and the waypoint, taken from the larger and smaller latitude and
                    // longitude of the two. Example: location 45.0, 7.0 and waypoint 45.1, 6.9
                    // give bottom 45.0, left 6.9, top 45.1, right 7.0. The box is then widened by
                    // 500 m and fitted.
                    if (mapInstance.getRouteCalculator().getNavState() && mapInstance.getRouteCalculator().getRouteProgress() != null && mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint != null) {
                        double rightLng = mapInstance.location.getLongitude();
                        if (mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude() > mapInstance.location.getLongitude()) {
                            rightLng = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude();
                        }

                        double leftLng = mapInstance.location.getLongitude();
                        if (mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude() < mapInstance.location.getLongitude()) {
                            leftLng = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLongitude();
                        }

                        double top = mapInstance.location.getLatitude();
                        if (mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude() > mapInstance.location.getLatitude()) {
                            top = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude();
                        }

                        double bottomLat = mapInstance.location.getLatitude();
                        if (mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude() < mapInstance.location.getLatitude()) {
                            bottomLat = mapInstance.getRouteCalculator().getRouteProgress().nextWaypoint.getLatitude();
                        }

                        BoundingBox boundingBox = new BoundingBox(bottomLat, leftLng, top, rightLng);
                        mapPosition.setByBoundingBox(boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                    } else {
                        // Without a navigation waypoint, the same box is built from the GPX
                        // calculator's next waypoint. If that waypoint or its location is missing,
                        // the camera centres on the location at zoomLevel.
                        if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint() != null) {
                            if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation() != null) {
                                double rightLng = mapInstance.location.getLongitude();
                                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude() > mapInstance.location.getLongitude()) {
                                    rightLng = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude();
                                }

                                double leftLng = mapInstance.location.getLongitude();
                                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude() < mapInstance.location.getLongitude()) {
                                    leftLng = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLongitude();
                                }

                                double top = mapInstance.location.getLatitude();
                                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude() > mapInstance.location.getLatitude()) {
                                    top = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude();
                                }

                                double bottomLat = mapInstance.location.getLatitude();
                                if (mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude() < mapInstance.location.getLatitude()) {
                                    bottomLat = mapInstance.getGpxManager().getGpxRTCalculator().getNextWaypoint().getLocation().getLatitude();
                                }

                                BoundingBox boundingBox = new BoundingBox(bottomLat, leftLng, top, rightLng);
                                mapPosition.setByBoundingBox(boundingBox.extendMeters(500), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                            } else {
                                if (mapInstance.location != null) {
                                    mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                                }
                                mapPosition.setZoom(zoomLevel);
                            }
                        } else {
                            if (mapInstance.location != null) {
                                mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                            }
                            mapPosition.setZoom(zoomLevel);
                        }
                    }
                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                } else if (followState == followLocationState.follow_north_group_ride) {
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    if (mapInstance.getGroupManager() != null && mapInstance.getGroupManager().getBoundingBox() != null) {
                        mapPosition.setByBoundingBox(mapInstance.getGroupManager().getBoundingBox().extendMeters(300), mapInstance.getMapView().map().getWidth(), mapInstance.getMapView().map().getHeight());
                    } else {
                        if (mapInstance.location != null) {
                            mapPosition.setPosition(new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude()));
                        }
                        mapPosition.setZoom(zoomLevel);
                    }
                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                } else {
                    // stopped: prevFollowState is reset, so a later resume cycles to the next
                    // enabled mode instead of restoring one. The zoom returns to zoomLevel and the
                    // position stays.
                    prevFollowState = followLocationState.stopped;
                    mapPosition.setZoom(zoomLevel);
                    mapInstance.getSourceManager().unCenterLocationLayer();
                    mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);

                    mapPosition.setBearing(0);
                    mapPosition.setTilt(0);
                }

                // Every mode redraws the location layer, when a location is known, before the
                // camera animation starts.
                if (mapInstance.location != null) {
                    mapInstance.getSourceManager().updateLocationLayer(mapInstance.location);
                }
                mapInstance.getMapAnimator().animateImmediate(mapPosition);
            }
        }
    }

    /**
     * Never returns null: a mode that was never set is stored and returned as stopped.
     */
    public followLocationState getFollowLocation() {
        if (followState == null) {
            followState = followLocationState.stopped;
        }
        return followState;
    }

    /**
     * Picks the next enabled follow mode, applies it and stores its code. After a pause, the saved
     * mode is the starting point. Otherwise the start is the current code + 1, which after
     * follow_north_group_ride is stopped. From the start, the loop takes the first mode whose
     * map_follow_<code> preference is on; the preference defaults to on. Codes 3 to 5 also need a
     * last active GPX or active navigation. isController changes what happens at stopped and at
     * the end of the range.
     */
    public void setNextFollowLocationState(boolean isController) {
        followLocationState nextState;
        // followState is set here as well. If the apply step at the end is skipped because the map
        // instance is paused, the value persisted afterwards is still the restored mode.
        if (pausedFollowLocation && prevFollowState != null) {
            followState = prevFollowState;
            nextState = prevFollowState;
        } else {
            nextState = followLocationState.valueOf(getFollowLocation().getValue() + 1);
        }
        pausedFollowLocation = false;
        // A touch cycle that lands on stopped skips the search and turns following off. A
        // controller cycle searches on from code 0 instead.
        if (nextState.getValue() != 0 || isController) {
            int counter = 0;
            // Example without controller, starting from follow_north: the start is 2. If
            // map_follow_2 is off and there is no GPX and no navigation, 3 to 5 are passed over.
            // Then 6 is taken if map_follow_6 is on; if it is off, the i == 6 check gives stopped.
            for (int i = nextState.getValue(); i < 7; i++) {
                if (mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("map_follow_" + i, true)) {
                    //gpx
                    if (followLocationState.valueOf(i).getValue() == 3 || followLocationState.valueOf(i).getValue() == 4 || followLocationState.valueOf(i).getValue() == 5) {
                        // Track, file and next-waypoint modes are offered only with a last active
                        // GPX or active navigation. Otherwise the loop moves on and leaves
                        // nextState as it was.
                        if (mapInstance.getGpxManager().getGpxRTCalculator().getLastActiveGpx() != null || mapInstance.getRouteCalculator().getNavState()) {
                            nextState = followLocationState.valueOf(i);
                            if (nextState.getValue() != 0) {
                                break;
                            } else {
                                if (!isController) {
                                    nextState = followLocationState.stopped;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Code 0 is stopped: a touch cycle ends there, while a controller cycle
                        // passes over it and keeps searching.
                        nextState = followLocationState.valueOf(i);
                        if (nextState.getValue() != 0) {
                            break;
                        } else {
                            if (!isController) {
                                nextState = followLocationState.stopped;
                                break;
                            }
                        }
                    }
                }
                // Reaching 6 without a match ends a touch cycle at stopped. A controller cycle
                // sets i to 0, which the loop's i++ turns into 1, so stopped is not checked again
                // on the wrap.
                if (i == 6) {
                    if (!isController) {
                        nextState = followLocationState.stopped;
                        break;
                    } else {
                        i = 0;
                    }
                }
                // counter limits a controller cycle to seven checks when no mode qualifies, so the
                // wrap cannot loop forever. In that case the result is stopped.
                if (counter == 6) {
                    nextState = followLocationState.stopped;
                    break;
                }
                counter++;
            }
        } else {
            nextState = followLocationState.stopped;
        }
        setFollowLocationStateAndButton(nextState);
        // Persists getFollowLocation. If the apply step was skipped because the map instance is
        // paused, this is the mode that was current before the cycle.
        mapInstance.getPreferencesManagerMap().setFollowLocationState(getFollowLocation().getValue());
    }

    public boolean getIsFollowLocationPaused() {
        return pausedFollowLocation;
    }

    /**
     * Stops following without touching the button or the stored mode. It un-centres the location
     * layer, saves the mode and zoom unless a pause is already recorded, and sets followState to
     * stopped. If followState is already stopped it does nothing, so repeated drags cannot
     * overwrite the saved mode.
     */
    public void pauseFollowLocationStateOnly() {
        if (followState != followLocationState.stopped) {
            mapInstance.getSourceManager().unCenterLocationLayer();
            if (followState != followLocationState.stopped && !pausedFollowLocation) {
                prevFollowState = getFollowLocation();
                prevZoom = zoomLevel;
            }
            pausedFollowLocation = true;
            followState = followLocationState.stopped;
        }
    }

    /**
     * Ends a pause. If a mode was saved, a non-zero saved zoom first becomes zoomLevel, so the
     * mode is re-applied at the zoom the user had. Without a saved mode, only the flag is cleared.
     */
    public void resumeFollowLocationStateOnly() {
        if (pausedFollowLocation) {
            if (prevFollowState != null) {
                if (prevZoom != 0) {
                    zoomLevel = prevZoom;
                }
                // The flag is cleared first, so setNextFollowLocationState steps from the current
                // mode instead of restoring prevFollowState again.
                pausedFollowLocation = false;
                if (prevFollowState == followLocationState.stopped) {
                    setNextFollowLocationState(false);
                } else {
                    setFollowLocationStateAndButton(prevFollowState);
                    // prevZoom is cleared only on this restore path. The cycle path above leaves
                    // it set.
                    prevZoom = 0;
                }
            } else {
                pausedFollowLocation = false;
            }
        }
    }

    /**
     * Applies a manual zoom. In follow_north and follow_travel the new zoom also becomes zoomLevel
     * and is stored, so later re-centres in those modes keep it. In other modes zoomLevel is left
     * unchanged.
     */
    private void animateToPositionWithCurrentZoom(MapPosition mapPosition) {
        if (getFollowLocation() == followLocationState.follow_north || getFollowLocation() == followLocationState.follow_travel) {
            zoomLevel = mapPosition.getZoom();
            mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
        }
        mapInstance.getMapAnimator().animateImmediate(mapPosition);
    }

    /**
     * Auto zoom path: it animates without updating zoomLevel or the stored zoom, so speed-driven
     * zooms do not replace the user's level.
     */
    public void setAutoZoomLevelAnimate(MapPosition mapPosition) {
        mapInstance.getMapAnimator().animateImmediate(mapPosition);
    }

    /**
     * Stores a zoom for follow_north and follow_travel only, without changing the zoomLevel field.
     */
    private void saveZoomLevel(double zoomLevel) {
        if (getFollowLocation() == followLocationState.follow_north || getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
        }
    }

    /**
     * Only the change to not moving is reported to the UI, through setStopped.
     */
    public void setMoving(boolean moving) {
        this.moving = moving;
        if (!this.moving) {
            mapInstance.getUiManager().setStopped();
        }
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    /**
     * Normally zooms in by half a level. Auto zoom takes over when it is on, following is active
     * and not paused, and the nav-only setting allows it. Then a device moving at 0.7 m/s or more
     * raises the learned zoom factor, and a slower or still device zooms in a full level. The
     * factor is stored, so the next auto zoom starts from it.
     */
    public void zoomIn() {
        MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
        if (mapInstance.getPreferencesManagerMap().getAutoZoom() && !mapInstance.getMapControls().getIsFollowLocationPaused() && mapInstance.getMapControls().getFollowLocation() != followLocationState.stopped) {
            // With the nav-only setting on and no active navigation, the plain half step at the
            // end is used instead.
            if ((mapInstance.getPreferencesManagerMap().getAutoNavOnly() && mapInstance.getRouteCalculator().getNavState()) || !mapInstance.getPreferencesManagerMap().getAutoNavOnly()) {
                // moving must also be set. In the auto branch, a current zoom of 20 or more leaves
                // the camera unchanged.
                if (mapInstance.location != null && !(mapInstance.location.getSpeed() < 0.7) && moving) {
                    //start auto zoom if moving
                    if (mapPosition.getZoom() < 20) {
                        // Each press adds 0.03 to the stored factor, with a cap of 1.20. The speed
                        // bracket then picks a base level that the factor scales: 19 up to 9.72
                        // m/s, 18.3 up to 13.8, 17.3 up to 25, and 16.2 above that.
                        float multi = mapInstance.getPreferencesManagerMap().getZoomMulti() + 0.03f;
                        if (multi > 1.20f) {
                            multi = 1.20f;
                        }
                        double zoomLevelSpeed = 16.2 * multi;
                        if (mapInstance.location.getSpeed() <= 9.72)//35kph
                        {
                            zoomLevelSpeed = 19F * multi;
                        } else if (mapInstance.location.getSpeed() <= 13.8)//50kph
                        {
                            zoomLevelSpeed = 18.3 * multi;
                        } else if (mapInstance.location.getSpeed() <= 25.0f)//90kph
                        {
                            zoomLevelSpeed = 17.3 * multi;
                        }

                        // Raises the factor in 0.01 steps until the target reaches the current
                        // zoom or the factor passes 1.20. Example: at 8 m/s the base is 19. A
                        // stored 0.90 becomes 0.93, giving 17.67, which is below a current 18.
                        // 0.94 gives 17.86 and 0.95 gives 18.05, which ends the loop, and 0.95 is
                        // stored.
                        do {
                            if (zoomLevelSpeed < mapPosition.getZoom()) {
                                multi += 0.01f;
                                zoomLevelSpeed = 16.2 * multi;
                                if (mapInstance.location.getSpeed() <= 9.72)//35kph
                                {
                                    zoomLevelSpeed = 19F * multi;
                                } else if (mapInstance.location.getSpeed() <= 13.8)//50kph
                                {
                                    zoomLevelSpeed = 18.3 * multi;
                                } else if (mapInstance.location.getSpeed() <= 25.0f)//90kph
                                {
                                    zoomLevelSpeed = 17.3 * multi;
                                }
                            } else {
                                break;
                            }
                        } while (multi <= 1.20f);

                        // Only the factor is capped here. The target keeps the value from the last
                        // step, which can be one step past 1.20.
                        if (multi > 1.20f) {
                            multi = 1.20f;
                        }
                        mapInstance.getPreferencesManagerMap().setZoomMulti(multi);

                        // The target is clamped to 1.5..19.9 and applied through
                        // setAutoZoomLevelAnimate, which leaves zoomLevel unchanged.
                        if (zoomLevelSpeed > 19.9f) {
                            zoomLevelSpeed = 19.9f;
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        } else if (zoomLevelSpeed < 1.5) {
                            zoomLevelSpeed = 1.5;
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        } else {
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        }
                    }

                } else {
                    // Slow or still device: one full level in, recorded in zoomLevel for the north
                    // and travel modes.
                    mapPosition.setZoom(mapPosition.getZoom() + 1.0);
                    animateToPositionWithCurrentZoom(mapPosition);
                }
            } else {
                // Auto zoom blocked by the nav-only setting: a plain half step, recorded for the
                // north and travel modes.
                mapPosition.setZoom(mapPosition.getZoom() + 0.5);
                animateToPositionWithCurrentZoom(mapPosition);
                saveZoomLevel(mapPosition.getZoom());
            }
        } else {
            // Auto zoom off, or following stopped or paused: a plain half step.
            mapPosition.setZoom(mapPosition.getZoom() + 0.5);
            animateToPositionWithCurrentZoom(mapPosition);
            saveZoomLevel(mapPosition.getZoom());
        }
    }

    /**
     * Mirror of zoomIn. Each press takes 0.03 off the stored factor, with a floor of 0.8, and
     * lowers it further in 0.01 steps while the target is still above the current zoom. Example:
     * at 20 m/s the base is 17.3. A stored 1.00 becomes 0.97, giving 16.78, which is above a
     * current 16.5. 0.96 gives 16.61 and 0.95 gives 16.44, which ends the loop, and 0.95 is
     * stored.
     */
    public void zoomOut() {
        MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
        if (mapInstance.getPreferencesManagerMap().getAutoZoom() && !mapInstance.getMapControls().getIsFollowLocationPaused() && mapInstance.getMapControls().getFollowLocation() != followLocationState.stopped) {
            if ((mapInstance.getPreferencesManagerMap().getAutoNavOnly() && mapInstance.getRouteCalculator().getNavState()) || !mapInstance.getPreferencesManagerMap().getAutoNavOnly()) {
                if (mapInstance.location != null && !(mapInstance.location.getSpeed() < 0.7) && moving) {
                    //start auto zoom if moving
                    if (mapInstance.location != null && mapPosition.getZoom() > 1.5) {
                        float multi = mapInstance.getPreferencesManagerMap().getZoomMulti() - 0.03f;
                        if (multi < 0.8f) {
                            multi = 0.8f;
                        }
                        double zoomLevelSpeed = 16.2 * multi;
                        if (mapInstance.location.getSpeed() <= 9.72)//35kph
                        {
                            zoomLevelSpeed = 19F * multi;
                        } else if (mapInstance.location.getSpeed() <= 13.8)//50kph
                        {
                            zoomLevelSpeed = 18.3 * multi;
                        } else if (mapInstance.location.getSpeed() <= 25.0f)//90kph
                        {
                            zoomLevelSpeed = 17.3 * multi;
                        }

                        do {
                            if (zoomLevelSpeed > mapPosition.getZoom()) {
                                multi -= 0.01f;
                                zoomLevelSpeed = 16.2 * multi;
                                if (mapInstance.location.getSpeed() <= 9.72)//35kph
                                {
                                    zoomLevelSpeed = 19F * multi;
                                } else if (mapInstance.location.getSpeed() <= 13.8)//50kph
                                {
                                    zoomLevelSpeed = 18.3 * multi;
                                } else if (mapInstance.location.getSpeed() <= 25.0f)//90kph
                                {
                                    zoomLevelSpeed = 17.3 * multi;
                                }
                            } else {
                                break;
                            }
                        } while (multi >= 0.8f);

                        // Only the factor is floored. The target keeps the value from the last
                        // step.
                        if (multi < 0.8f) {
                            multi = 0.8f;
                        }
                        mapInstance.getPreferencesManagerMap().setZoomMulti(multi);


                        // The target is clamped to 1.5..19.9 and applied without changing
                        // zoomLevel.
                        if (zoomLevelSpeed < 1.5) {
                            zoomLevelSpeed = 1.5;
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        } else if (zoomLevelSpeed > 19.9f) {
                            zoomLevelSpeed = 19.9f;
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        } else {
                            mapPosition.setZoom(zoomLevelSpeed);
                            setAutoZoomLevelAnimate(mapPosition);
                        }
                    }
                } else {
                    // Slow or still device: one full level out, recorded for the north and travel
                    // modes.
                    mapPosition.setZoom(mapPosition.getZoom() - 1.0);
                    animateToPositionWithCurrentZoom(mapPosition);
                }
            } else {
                // Auto zoom blocked by the nav-only setting: a plain half step out.
                mapPosition.setZoom(mapPosition.getZoom() - 0.5);
                animateToPositionWithCurrentZoom(mapPosition);
                saveZoomLevel(mapPosition.getZoom());
            }
        } else {
            // Auto zoom off, or following stopped or paused: a plain half step out.
            mapPosition.setZoom(mapPosition.getZoom() - 0.5);
            animateToPositionWithCurrentZoom(mapPosition);
            saveZoomLevel(mapPosition.getZoom());
        }
    }

    /**
     * Moves the map up by a sixth of its height, but only while following is paused. If
     * follow_travel is active, it first removes the travel offset and tilt, cancels the running
     * animation and re-posts itself after 220 ms. The pause later in the same call makes the
     * re-posted run take the panning branch. In other followed modes, the first call only pauses
     * following, and the next press pans.
     */
    private void panMapUp() {
        if (!getIsFollowLocationPaused() && getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapInstance.getMapView().map().animator().cancel();
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
            new Handler(Looper.getMainLooper()).postDelayed(this::panMapUp, 220);
        }

        if (!getIsFollowLocationPaused()) {
            // Pausing saves the mode, so exitPanningMode can resume it later.
            pauseFollowLocationStateOnly();
        } else {
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            // Centres on the point a third of the way down the screen. With a height of 900 that
            // point is at 300, which is 150 px above the middle at 450, so the view moves up by a
            // sixth of the height.
            mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() / 2, mapInstance.getMapView().map().getHeight() / 3));
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
        }
    }

    /**
     * Same flow as panMapUp, downward. The new centre is two thirds of the way down, a sixth of
     * the height below the middle.
     */
    private void panMapDown() {
        if (!getIsFollowLocationPaused() && getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapInstance.getMapView().map().animator().cancel();
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
            new Handler(Looper.getMainLooper()).postDelayed(this::panMapDown, 220);
        }

        if (!getIsFollowLocationPaused()) {
            pauseFollowLocationStateOnly();
        } else {
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() / 2, mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / 3)));
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
        }
    }

    /**
     * Same flow as panMapUp, to the left. The step depends on orientation. Landscape centres at
     * width / 2.5, so a 1000 px wide map moves 100 px. Portrait centres at width / 6, so a 600 px
     * wide map moves 200 px.
     */
    private void panMapLeft() {
        if (!getIsFollowLocationPaused() && getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapInstance.getMapView().map().animator().cancel();
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
            new Handler(Looper.getMainLooper()).postDelayed(this::panMapLeft, 220);
        }

        if (!getIsFollowLocationPaused()) {
            pauseFollowLocationStateOnly();
        } else {
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint((float) (mapInstance.getMapView().map().getWidth() / 2.5), mapInstance.getMapView().map().getHeight() / 2));
            } else {
                mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() / 6, mapInstance.getMapView().map().getHeight() / 2));
            }
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
        }
    }

    /**
     * Mirror of panMapLeft. The new centre is the same distance right of the middle: width minus
     * width / 2.5 in landscape, and width minus width / 6 in portrait.
     */
    private void panMapRight() {
        if (!getIsFollowLocationPaused() && getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapInstance.getMapView().map().animator().cancel();
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
            new Handler(Looper.getMainLooper()).postDelayed(this::panMapRight, 220);
        }

        if (!getIsFollowLocationPaused()) {
            pauseFollowLocationStateOnly();
        } else {
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() - (float) (mapInstance.getMapView().map().getWidth() / 2.5), mapInstance.getMapView().map().getHeight() / 2));
            } else {
                mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(mapInstance.getMapView().map().getWidth() - (float) (mapInstance.getMapView().map().getWidth() / 6), mapInstance.getMapView().map().getHeight() / 2));
            }
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
        }
    }

    public float getTiltLevel() {
        return tiltLevel;
    }

    /**
     * Runs when a two-finger gesture ends. In follow_travel, or while paused out of follow_travel,
     * the map's current tilt becomes tiltLevel and is stored, and zoomLevel is copied to prevZoom.
     * While paused with followState not stopped and a saved mode that is not stopped, the map's
     * zoom level also becomes zoomLevel, is stored, and is copied to prevZoom.
     */
    private void saveCurrentTilt() {
        MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
        if (followState == followLocationState.follow_travel || (prevFollowState == followLocationState.follow_travel && pausedFollowLocation)) {
            tiltLevel = mapPosition.getTilt();
            mapInstance.getPreferencesManagerMap().setTilt(tiltLevel);
            prevZoom = zoomLevel;
        }
        if (followState != followLocationState.stopped && pausedFollowLocation && prevFollowState != followLocationState.stopped) {
            zoomLevel = mapPosition.getZoomLevel();
            mapInstance.getPreferencesManagerMap().setZoomLevel((float) zoomLevel);
            prevZoom = zoomLevel;
        }
    }

    /**
     * Splits touch events by pointer count. Exactly two pointers form a map gesture that pauses
     * following. Any other count is handled as one finger, for long press and drag detection. A
     * long press is armed on each one-finger down and is cancelled by up, by a two-finger move, or
     * by a drag beyond 150 px.
     */
    public void handleTouch(MotionEvent motionEvent) {
        if (motionEvent.getPointerCount() == 2) {
            switch (motionEvent.getActionMasked()) {
                // A pointer-up with two pointers down ends the gesture. The tilt is saved only if
                // a two-finger move happened.
                case MotionEvent.ACTION_POINTER_UP:
                    if (twoFingerEnabled) {
                        twoFingerEnabled = false;
                        saveCurrentTilt();
                    }
                    m_distance = 0;
                    break;
                // Any two-finger move counts as a map drag: following pauses and the pending long
                // press is cancelled.
                case MotionEvent.ACTION_MOVE:
                    mapDragAction();
                    stopLongPress();
                    twoFingerEnabled = true;
                    break;
            }
        } else {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the down point both in pixels and as a map point, starts the 800 ms
                    // long-press timer, and reports the press to the map instance.
                    m_distance = 0;
                    touchDownPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                    oneFingerEnabled = true;
                    startLongPress();
                    screenPressPoint = mapInstance.getMapView().map().viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
                    mapInstance.mapPress(screenPressPoint);
                    break;

                case MotionEvent.ACTION_UP:
                    m_distance = 0;
                    oneFingerEnabled = false;
                    stopLongPress();
                    break;

                case MotionEvent.ACTION_MOVE:
                    Point moveLocation = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (oneFingerEnabled) {
                        // Straight-line distance from the down point. Example: a move of 100 px
                        // across and 120 px down gives about 156 px, which is past 150, so the
                        // long press is cancelled and following pauses. Between 20 and 150 px the
                        // timer keeps running, but checkLongPress refuses to show the screen.
                        double x = touchDownPoint.x - moveLocation.x;
                        double y = touchDownPoint.y - moveLocation.y;
                        m_distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                        if (m_distance > 150) {
                            stopLongPress();
                            mapDragAction();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Resets the UI's location-pause count, pauses following, and redraws the location layer at
     * the current location.
     */
    private void mapDragAction() {
        mapInstance.getUiManager().resetLocationPauseCount();
        pauseFollowLocationStateOnly();
        if (mapInstance.location != null) {
            mapInstance.getSourceManager().updateLocationLayer(mapInstance.location);
        }
    }

    /**
     * Arms a single long-press check 800 ms ahead on the main looper. Nothing is posted while
     * longPressHandler is set. It is not cleared when the check fires, so a new press is armed
     * only after stopLongPress has run, as ACTION_UP does.
     */
    private void startLongPress() {
        if (longPressHandler == null) {
            longPressHandler = new Handler(Looper.getMainLooper());
            longPressHandler.postDelayed(longPressRunnable, 800);
        }
    }

    /**
     * Removes the pending check and drops the handler, so the next touch-down can arm a new one.
     */
    private void stopLongPress() {
        if (longPressHandler != null) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressHandler = null;
        }
    }

    /**
     * Shows the long-press screen only if one finger is still down, no two-finger move has
     * happened since the last two-finger pointer-up, and the finger stayed within 20 px of where
     * it went down.
     */
    private void checkLongPress() {
        if (oneFingerEnabled && !twoFingerEnabled && m_distance < 20 && !longPressWorking) {
            longPressWorking = true;
            mapInstance.getUiManager().showLongPressScreen(screenPressPoint);
            longPressWorking = false;
        }
    }

    public boolean getIsPanningMode() {
        return panningMode;
    }

    /**
     * Shows the crosshair and a short toast. The follow mode is not changed here; the pan that
     * follows pauses it.
     */
    private void enterPanningMode() {
        panningMode = true;

        mapInstance.getUiManager().setCrosshairVisibility(true);
        Toast.makeText(mapInstance.getContext(), mapInstance.getContext().getString(R.string.map_panning_mode_enable), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Hides the crosshair and resumes any paused follow mode, which re-applies that mode's camera
     * through setFollowLocationStateAndButton.
     */
    public void exitPanningMode() {
        panningMode = false;
        mapInstance.getUiManager().setCrosshairVisibility(false);
        resumeFollowLocationStateOnly();
    }

    /**
     * Routes a controller key. For up, down, left, right, enter, back and left_long, open dialogs
     * come first, in a fixed order: long-press dialog, route calculator dialog, POI dialog,
     * save-location dialog. The first visible one receives the key, with left_long passed as back.
     * right_long, zoomIn and zoomOut skip the dialogs. Otherwise the action depends on the key and
     * on ControllerCheck.CONTROLLER_KEY_NUMBER().
     */
    public void processKey(ControllerManager.controllerKeys key) {
        switch (key) {
            case up:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.up);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.up);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.up);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.up);
                } else {
                    // Numbers 5 and 4 act the same way: up zooms in, or pans when panning mode is
                    // on.
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5) {
                        if (panningMode) {
                            panMapUp();
                        } else {
                            zoomIn();
                        }
                    } else if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                        if (panningMode) {
                            panMapUp();
                        } else {
                            zoomIn();
                        }
                    } else {
                        // Other numbers always pan. With the controller panning preference set,
                        // they pan without entering panning mode, so no crosshair or toast
                        // appears.
                        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode()) {
                            if (!panningMode) {
                                enterPanningMode();
                            }
                        }
                        panMapUp();
                    }
                }
                break;
            case down:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.down);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.down);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.down);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.down);
                } else {
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5) {
                        if (panningMode) {
                            panMapDown();
                        } else {
                            zoomOut();
                        }
                    } else if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                        if (panningMode) {
                            panMapDown();
                        } else {
                            zoomOut();
                        }
                    } else {
                        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode()) {
                            if (!panningMode) {
                                enterPanningMode();
                            }
                        }
                        panMapDown();
                    }
                }
                break;
            case right:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.right);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.right);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.right);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.right);
                } else {
                    // With 4 or 5, right always pans, entering panning mode first if it is not on.
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5 || ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                        if (panningMode) {
                            panMapRight();
                        } else {
                            enterPanningMode();
                            panMapRight();
                        }
                    } else {
                        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode()) {
                            if (!panningMode) {
                                enterPanningMode();
                            }
                        }
                        panMapRight();
                    }
                }
                break;
            case left:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.left);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.left);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.left);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.left);
                } else {
                    if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5 || ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {//poi
                        // Outside panning mode, left toggles POI search around the current
                        // location, or around 0,0 when no location is known.
                        if (panningMode) {
                            panMapLeft();
                        } else {
                            GeoPoint geoPoint = new GeoPoint(0, 0);
                            if (mapInstance.location != null) {
                                geoPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                            }
                            mapInstance.getUiManager().getPoiSearch().toggle(geoPoint);
                        }
                    } else {
                        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode()) {
                            if (!panningMode) {
                                enterPanningMode();
                            }
                        }
                        panMapLeft();
                    }
                }
                break;
            case zoomIn:
                zoomIn();
                break;
            case zoomOut:
                zoomOut();
                break;
            case right_long:
                // right_long with number 7 toggles POI search. With any other number it toggles
                // the online layer.
                if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 7) {
                    GeoPoint geoPoint = new GeoPoint(0, 0);
                    if (mapInstance.location != null) {
                        geoPoint = new GeoPoint(mapInstance.location.getLatitude(), mapInstance.location.getLongitude());
                    }
                    mapInstance.getUiManager().getPoiSearch().toggle(geoPoint);
                } else {
                    mapInstance.getUiManager().toggleOnlineLayer();
                }
                break;
            case left_long:
                // For numbers other than 6 and 7, left_long acts as back on dialogs, otherwise
                // leaves panning mode, otherwise toggles the lock.
                if (ControllerCheck.CONTROLLER_KEY_NUMBER() != 7 && ControllerCheck.CONTROLLER_KEY_NUMBER() != 6) {
                    if (mapInstance.getUiManager().isLongPressVisible()) {
                        mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                        mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                        mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                        mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.back);
                    } else {
                        if (panningMode) {
                            exitPanningMode();
                        } else {
                            mapInstance.getUiManager().toggleLock();
                        }
                    }
                } else {
                    if (mapInstance.getUiManager().isLongPressVisible()) {
                        mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                        mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                        mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.back);
                    } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                        mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.back);
                    } else {
                        if (panningMode) {
                            exitPanningMode();
                        } else {
                            // With 6, left_long resumes a paused follow mode or runs a controller
                            // cycle, which skips stopped. With 7 it toggles the lock.
                            if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 6) {
                                if (getIsFollowLocationPaused()) {
                                    resumeFollowLocationStateOnly();
                                } else {
                                    setNextFollowLocationState(true);
                                }
                            } else {
                                mapInstance.getUiManager().toggleLock();
                            }
                        }
                    }
                }
                break;
            case back:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.back);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.back);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.back);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.back);
                } else {
                    // back leaves panning mode first. Otherwise number 5 toggles the lock, 4 opens
                    // the menu, and other numbers do nothing.
                    if (panningMode) {
                        exitPanningMode();
                    } else {
                        if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 5) {
                            mapInstance.getUiManager().toggleLock();
                        } else if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 4) {
                            mapInstance.getCallbacksInterface().setShowMenu();
                        }
                    }
                }
                break;
            case enter:
                if (mapInstance.getUiManager().isLongPressVisible()) {
                    mapInstance.getUiManager().mapLongPressDialog.doControllerAction(ControllerManager.controllerKeys.enter);
                } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
                    mapInstance.getRouteCalculator().routeCalculatorDialog.doControllerAction(ControllerManager.controllerKeys.enter);
                } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
                    mapInstance.getUiManager().getPoiSearch().getPoiRootDialog().doControllerAction(ControllerManager.controllerKeys.enter);
                } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
                    mapInstance.getUiManager().getSaveLocationDialog().doControllerAction(ControllerManager.controllerKeys.enter);
                } else {
                    if (panningMode) {
                        // In panning mode, enter opens the long-press screen for the current map
                        // centre.
                        screenPressPoint = mapInstance.getMapView().map().getMapPosition().getGeoPoint();
                        mapInstance.getUiManager().showLongPressScreen(screenPressPoint);
                    } else {
                        // Outside panning mode, number 6 makes enter zoom in. Other numbers resume
                        // a paused follow mode or run a controller cycle.
                        if (ControllerCheck.CONTROLLER_KEY_NUMBER() == 6) {//zoom
                            zoomIn();
                        } else {//follow location state
                            if (getIsFollowLocationPaused()) {
                                resumeFollowLocationStateOnly();
                            } else {
                                setNextFollowLocationState(true);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Turns a joystick label into pan steps. While a dialog is visible, the label goes to the
     * controller manager's regular handling. Otherwise the digit right after the last U or D gives
     * the vertical step (U positive, D negative), and the digit after the last L or R gives the
     * horizontal step (L negative, R positive). For example, a label of U3R2 gives valueY 3 and
     * valueX 2. The labels Y0X0, Y0 and X0 are skipped.
     */
    public void processJoy(String touchPointLabel) {
        if (mapInstance.getUiManager().isLongPressVisible()) {
            mapInstance.getControllerManager().processJoyAsRegular(touchPointLabel);
        } else if (mapInstance.getRouteCalculator().isDialogVisible()) {
            mapInstance.getControllerManager().processJoyAsRegular(touchPointLabel);
        } else if (mapInstance.getUiManager().isPoiDialogVisible()) {
            mapInstance.getControllerManager().processJoyAsRegular(touchPointLabel);
        } else if (mapInstance.getUiManager().isSaveLocationVisible()) {
            mapInstance.getControllerManager().processJoyAsRegular(touchPointLabel);
        } else {
            int valueX = 0;
            int valueY = 0;
            if (!touchPointLabel.equals("Y0X0") && !touchPointLabel.equals("Y0") && !touchPointLabel.equals("X0")) {
                // If the character after a letter is not a digit, parseInt throws. The empty catch
                // then drops the whole event, so nothing pans.
                try {
                    if (touchPointLabel.contains("U")) {
                        String lastChar = touchPointLabel.substring(touchPointLabel.lastIndexOf("U") + 1);
                        if (!lastChar.isEmpty()) {
                            valueY = Integer.parseInt(lastChar.substring(0, 1));
                        }
                    } else if (touchPointLabel.contains("D")) {
                        String lastChar = touchPointLabel.substring(touchPointLabel.lastIndexOf("D") + 1);
                        if (!lastChar.isEmpty()) {
                            valueY = Integer.parseInt(lastChar.substring(0, 1)) * -1;
                        }
                    }

                    if (touchPointLabel.contains("L")) {
                        String lastChar = touchPointLabel.substring(touchPointLabel.lastIndexOf("L") + 1);
                        if (!lastChar.isEmpty()) {
                            valueX = Integer.parseInt(lastChar.substring(0, 1)) * -1;
                        }
                    } else if (touchPointLabel.contains("R")) {
                        String lastChar = touchPointLabel.substring(touchPointLabel.lastIndexOf("R") + 1);
                        if (!lastChar.isEmpty()) {
                            valueX = Integer.parseInt(lastChar.substring(0, 1));
                        }
                    }
                    panMaxAxis(valueY, valueX);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Scale for the up/down steps 3 to 5 in both orientations, and for the left/right steps 3 to 5
     * in portrait. It is a separate field from the local multi in zoomIn and zoomOut.
     */
    private float multi = 1.02f;

    /**
     * Each speed function returns a divisor just above 2. panMaxAxis divides the view height or
     * width by it, and a larger divisor puts the target point further from the middle, so the pan
     * step is larger. Steps 1 and 2 are unscaled.
     */
    private float defaultUDspeed1() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.020f;
        } else {
            return 2.012f;
        }
    }

    private float defaultUDspeed2() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.060f;
        } else {
            return 2.040f;
        }
    }

    private float defaultUDspeed3() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.080f * multi;
        } else {
            return 2.040f * multi;
        }
    }

    private float defaultUDspeed4() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.120f * multi;
        } else {
            return 2.080f * multi;
        }
    }

    private float defaultUDspeed5() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.160f * multi;
        } else {
            return 2.100f * multi;
        }
    }

    /**
     * Left/right divisors. For steps 1 and 2 they swap the up/down values between orientations.
     * Steps 3 to 5 use multi2 in landscape and multi in portrait.
     */
    private float defaultLRspeed1() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.012f;
        } else {
            return 2.020f;
        }
    }

    private float defaultLRspeed2() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.040f;
        } else {
            return 2.060f;
        }
    }

    private float defaultLRspeed3() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.040f * multi2;
        } else {
            return 2.080f * multi;
        }
    }

    private float defaultLRspeed4() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.080f * multi2;
        } else {
            return 2.120f * multi;
        }
    }

    private float defaultLRspeed5() {
        if (mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
            return 2.100f * multi2;
        } else {
            return 2.160f * multi;
        }
    }

    /**
     * Scale for the landscape left/right steps 3 to 5; it is smaller than multi.
     */
    private float multi2 = 1.005f;

    /**
     * Pans one joystick step. It first enters panning mode unless the controller panning
     * preference is set. Like the pan keys, it removes the travel offset and tilt when
     * follow_travel is active, and pauses following. It moves the map only when following was
     * already paused, so the first deflection while following is active only pauses, and this
     * method does not re-post itself. The target point is applied with animateImmediateJoy.
     */
    public void panMaxAxis(int valueY, int valueX) {
        if (!mapInstance.getPreferencesManagerMap().getControllerPanningMode()) {
            if (!panningMode) {
                enterPanningMode();
            }
        }

        if (!getIsFollowLocationPaused() && getFollowLocation() == followLocationState.follow_travel) {
            mapInstance.getMapView().map().viewport().setMapViewCenter(0f, 0f);
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            mapInstance.getMapView().map().animator().cancel();
            mapInstance.getMapAnimator().animateImmediate(mapPosition);
        }

        if (!getIsFollowLocationPaused()) {
            pauseFollowLocationStateOnly();
        } else {
            mapInstance.getMapView().map().updateMap();

            MapPosition mapPosition = mapInstance.getMapView().map().getMapPosition();
            mapPosition.setTilt(0);

            // diagonal deflections of 3 are pushed out to 4
            if (valueX == -3 && valueY == -3) {
                valueY = -4;
                valueX = valueY;
            } else if (valueX == 3 && valueY == 3) {
                valueY = 4;
                valueX = valueY;
            } else if (valueX == -3 && valueY == 3) {
                valueY = 4;
                valueX = -4;
            } else if (valueX == 3 && valueY == -3) {
                valueY = -4;
                valueX = 4;
            }

            // x holds the vertical pixel and y the horizontal one, and fromScreenPoint below
            // receives y first. A value of 0, or one beyond ±5, leaves that axis at the middle.
            // Positive valueY picks a point above the middle. Example: with height 1000 in
            // portrait, valueY 1 gives 1000 / 2.012 ≈ 497, which is 3 px above the middle. valueY
            // 5 gives 1000 / (2.100 × 1.02) ≈ 467, which is 33 px above.
            float x = mapInstance.getMapView().map().getHeight() / 2;
            // Negative valueY places the point the same distance below the middle by subtracting
            // height / divisor from the full height.
            if (valueY < 0) {
                switch (valueY) {
                    case -1:
                        x = mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / defaultUDspeed1());
                        break;
                    case -2:
                        x = mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / defaultUDspeed2());
                        break;
                    case -3:
                        x = mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / defaultUDspeed3());
                        break;
                    case -4:
                        x = mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / defaultUDspeed4());
                        break;
                    case -5:
                        x = mapInstance.getMapView().map().getHeight() - (mapInstance.getMapView().map().getHeight() / defaultUDspeed5());
                        break;
                }
            } else if (valueY > 0) {
                switch (valueY) {
                    case 1:
                        x = mapInstance.getMapView().map().getHeight() / defaultUDspeed1();
                        break;
                    case 2:
                        x = mapInstance.getMapView().map().getHeight() / defaultUDspeed2();
                        break;
                    case 3:
                        x = mapInstance.getMapView().map().getHeight() / defaultUDspeed3();
                        break;
                    case 4:
                        x = mapInstance.getMapView().map().getHeight() / defaultUDspeed4();
                        break;
                    case 5:
                        x = mapInstance.getMapView().map().getHeight() / defaultUDspeed5();
                        break;
                }
            }

            // Negative valueX picks a point left of the middle, and positive valueX mirrors it to
            // the right. Example: with width 600 in portrait, valueX -2 gives 600 / 2.060 ≈ 291,
            // which is 9 px left of the middle.
            float y = mapInstance.getMapView().map().getWidth() / 2;
            if (valueX < 0) {
                switch (valueX) {
                    case -1:
                        y = mapInstance.getMapView().map().getWidth() / defaultLRspeed1();
                        break;
                    case -2:
                        y = mapInstance.getMapView().map().getWidth() / defaultLRspeed2();
                        break;
                    case -3:
                        y = mapInstance.getMapView().map().getWidth() / defaultLRspeed3();
                        break;
                    case -4:
                        y = mapInstance.getMapView().map().getWidth() / defaultLRspeed4();
                        break;
                    case -5:
                        y = mapInstance.getMapView().map().getWidth() / defaultLRspeed5();
                        break;
                }
            } else if (valueX > 0) {
                switch (valueX) {
                    case 1:
                        y = mapInstance.getMapView().map().getWidth() - (mapInstance.getMapView().map().getWidth() / defaultLRspeed1());
                        break;
                    case 2:
                        y = mapInstance.getMapView().map().getWidth() - (mapInstance.getMapView().map().getWidth() / defaultLRspeed2());
                        break;
                    case 3:
                        y = mapInstance.getMapView().map().getWidth() - (mapInstance.getMapView().map().getWidth() / defaultLRspeed3());
                        break;
                    case 4:
                        y = mapInstance.getMapView().map().getWidth() - (mapInstance.getMapView().map().getWidth() / defaultLRspeed4());
                        break;
                    case 5:
                        y = mapInstance.getMapView().map().getWidth() - (mapInstance.getMapView().map().getWidth() / defaultLRspeed5());
                        break;
                }
            }

            // Centring the camera on the chosen point moves the view by that offset once for this
            // event.
            mapPosition.setPosition(mapInstance.getMapView().map().viewport().fromScreenPoint(y, x));
            mapInstance.getMapAnimator().animateImmediateJoy(mapPosition);
        }

    }

    /**
     * Sets zoomLevel without storing it in preferences or moving the camera. The value takes
     * effect the next time a follow mode re-centres at zoomLevel.
     */
    public void setZoomLevelValue(double zoomLevelValue) {
        zoomLevel = zoomLevelValue;
    }
}
