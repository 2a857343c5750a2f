package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.roadbook.openrally.Route;
import com.renvaren.dmdplayground.utils.CrashReporter;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.StartupTimer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.oscim.android.MapView;
import org.oscim.backend.CanvasAdapter;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.map.Map;

public class MapModule {

    private static final String TAG = "MapModule";

    // Context
    public final Context context;

    // Main handler
    public final Handler mainHandler;

    // Views
    public MapView mapView;

    public Map mapController;

    // Layers
    public MapLocationLayer locationLayer;

    // Follow mode components
    public MapFollowManager followManager;
    public CompassFollowButton followButton;
    public ZoomButtonsOverlay zoomControls;

    public SocialView activeGroupButton;
    public TripShareButton tripShareButton;
    public DirectLinesShortcut directLinesButton;
    public LiveEventShortcut liveEventButton;
    /**
     * Never null: this is the empty list until buttons are created and is reset to empty by
     * destroy().
     */
    public List shortcutButtons = Collections.emptyList();

    // Zoom animation and the scale it is heading to (NaN until the first zoom)
    public ValueAnimator cameraAnimator;
    public double targetZoom = Double.NaN;

    // Gesture detector for handling user interactions
    public GestureDetector gestureDetector;

    // Touch listener
    public volatile View.OnTouchListener externalTouchListener;

    // Map listener
    public MapListener mapListener;

    // Map tile layer manager
    public MapLayerManager rasterLayer;

    // Background thread for map operations
    public HandlerThread backgroundThread;
    /**
     * Must exist before initMapView, which posts tile setup to it; that is why the constructor
     * starts the thread first.
     */
    public Handler backgroundHandler;

    // Location (accessed from multiple threads)
    public volatile Location lastLocation;

    public final boolean tilesEnabled;
    public final boolean buttonsEnabled;

    /**
     * Thread-safe flag telling whether the map is usable.
     * <p>
     * Thread Safety:
     * <ul>
     *   <li>Set to true after map initialization completes</li>
     *   <li>Set to false at start of destroy()</li>
     *   <li>Checked before saving the map position</li>
     * </ul>
     */
    public final AtomicBoolean mapReady = new AtomicBoolean(false);

    /**
     * Thread-safe flag tracking whether the map is in the resumed state, so that
     * {@code mapView.onPause()} only runs after a matching {@code mapView.onResume()}.
     */
    public final AtomicBoolean mapResumed = new AtomicBoolean(false);

    /**
     * Callback posted to the main thread once the map and its follow system are
     * fully initialized, or null.
     */
    public Runnable readyCallback;

    // Whether the map is currently covered
    public boolean covered = false;

    public interface MapListener {
        void onSingleTap(GeoPoint geoPoint);

        void onLongPress2(GeoPoint geoPoint);

        void onTouchMove();

        void onTouchEnd();
    }

    /**
     * Shortcut buttons are enabled by default.
     */
    public MapModule(Context context, boolean tilesEnabled) {
        this(context, tilesEnabled, true);
    }

    public MapModule(Context context, boolean tilesEnabled, boolean buttonsEnabled) {
        this.context = context;
        this.tilesEnabled = tilesEnabled;
        this.buttonsEnabled = buttonsEnabled;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Initialize background thread for map operations
        initBackgroundThread();

        // Initialize map view
        initMapView();
    }

    // ==================== Initialization ====================

    public final void initMapView() {
        CrashReporter.addBreadcrumb("phase", "map.initializeMapView");
        Trace.beginSection("map.initializeMapView");
        try {
            // Set density for scaling
            CanvasAdapter.dpi = context.getResources().getDisplayMetrics().densityDpi;

            // Map scale is multiplied by the display scale once DisplayUtils is initialized
            float displayScale = DisplayUtils.isInitialized() ? DisplayUtils.getInstance().getScale() : 1.0f;
            CanvasAdapter.userScale = displayScale * MapScales.getMapScale(context);
            CanvasAdapter.textScale = MapScales.getLabelsScale(context);
            CanvasAdapter.symbolScale = MapScales.getSymbolsScale(context);

            // Scale factors are written to the static MapConfig before the view is constructed.
            // Example: a display scale of 1.5 and a map scale setting of 1.2 give mapScale 1.8;
            // before DisplayUtils is initialized the display factor is 1.0.
            mapView = new MapView(context);

            // Gesture detector translates gestures to map callbacks.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    if (mapListener != null && mapController != null) {
                        GeoPoint point = mapController.viewport().fromScreenPoint(e.getX(), e.getY());
                        if (isValidCoordinate(point)) {
                            mapListener.onLongPress2(point);
                        }
                    }
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (mapListener != null && mapController != null) {
                        GeoPoint point = mapController.viewport().fromScreenPoint(e.getX(), e.getY());
                        if (isValidCoordinate(point)) {
                            mapListener.onSingleTap(point);
                        }
                    }
                    return false;
                }
            });
            gestureDetector.setIsLongpressEnabled(true);

            // Every motion event goes to the GestureDetector above and also
            // drives the follow-mode handling below.
            mapView.setOnTouchListener((v, event) -> {
                if (gestureDetector == null) {
                    return false;
                }
                // In placement mode the event is consumed; neither the gesture
                // detector nor follow mode sees it.
                if (MapOverlayCard.isPlacementMode()) {
                    return true;
                }
                // The external touch listener goes first; when it consumes the
                // event the gesture detector and follow mode never see it.
                View.OnTouchListener ext = externalTouchListener;
                // The volatile field is read once so a concurrent change cannot null it between
                // the check and the call.
                if (ext != null && ext.onTouch(v, event)) {
                    return true;
                }
                // Forward to gesture detector for map callbacks
                gestureDetector.onTouchEvent(event);

                // Notify map listener of movement
                if (event.getAction() == MotionEvent.ACTION_MOVE && mapListener != null) {
                    mapListener.onTouchMove();
                }

                // followManager is copied to a local each time because destroy() may null the
                // field.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    MapFollowManager fm = followManager;
                    if (fm != null) {
                        fm.markUserInteraction();
                    }
                }
                // A move breaks follow mode, with a diagnostic reason while following
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    MapFollowManager fm = followManager;
                    if (fm != null) {
                        if (fm.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING) {
                            // Only pointer 0's tool type goes into the reason string.
                            fm.breakFollowWithReason(
                                    "touch ptrs=" + event.getPointerCount()
                                            + " tool=" + event.getToolType(0)
                                            + " src=0x" + Integer.toHexString(event.getSource())
                                            + " dev=" + event.getDeviceId()
                                            + " xy=" + (int) event.getX() + "," + (int) event.getY());
                        } else fm.breakFollow();
                    }
                }

                // Notify the listener on move, up and pointer-up
                int action = event.getActionMasked();
                // Fires on move, up and pointer-up, but not on cancel.
                if (mapListener != null &&
                        (action == MotionEvent.ACTION_MOVE ||
                                action == MotionEvent.ACTION_UP ||
                                action == MotionEvent.ACTION_POINTER_UP)) {
                    mapListener.onTouchEnd();
                }

                return false;
            });

            // Get map controller
            mapController = mapView.map();

            // Initialize tile layer
            rasterLayer = new MapLayerManager(context, mapController, tilesEnabled);
            // This runs once the tile layers report ready, after setupTileSource has been posted
            // to the background thread. The position is restored first, then the follow system is
            // built, and only then is mapReady set, so savePosition cannot overwrite the stored
            // position with the default centre.
            rasterLayer.setOnLayersReady(() -> {
                // Restore saved map position BEFORE initializing follow system
                restoreMapPosition();

                initFollowSystem();
                mapReady.set(true);
                Log.d(TAG, "Map initialized successfully with raster tiles");
                // Hand the now-ready instance to the registered callback on main
                Runnable cb = readyCallback;
                if (cb != null) {
                    mainHandler.post(cb);
                }
            });

            // Setup tiles in background to avoid blocking main thread
            backgroundHandler.post(rasterLayer::setupTileSource);

        } catch (Exception e) {
            // On failure the error is only logged, and fields assigned after the failure point
            // stay null. mapReady never becomes true, so savePosition remains a no-op.
            Log.e(TAG, "Failed to initialize map: " + e.getMessage(), e);
        } finally {
            Trace.endSection();
        }
    }

    public final void initFollowSystem() {
        CrashReporter.addBreadcrumb("phase", "map.initFollowSystem");
        Trace.beginSection("map.initFollowSystem");
        long tSys = StartupTimer.elapsedSinceStart();
        try {
            long t = StartupTimer.elapsedSinceStart();
            locationLayer = new MapLocationLayer(context, mapController);
            StartupTimer.recordSection("map.locationLayer", t);

            // Wire tile layer changes to update location layer
            if (rasterLayer != null) {
                // The location layer is told about tile layer changes. This is skipped when
                // rasterLayer is null.
                rasterLayer.setLayerChangeListener(locationLayer);
            }

            // Create follow manager with location layer integration
            t = StartupTimer.elapsedSinceStart();
            followManager = new MapFollowManager(context, mapController);
            StartupTimer.recordSection("map.followManager", t);
            followManager.setMarker(locationLayer);
            // Track-up pivot from the position marker settings
            followManager.setBaseTilt(PositionMarkerSettings.getTrackUpPivot(context));
            followManager.attachLayoutListener(mapView);

            // Create follow button
            t = StartupTimer.elapsedSinceStart();
            followButton = new CompassFollowButton(context);
            StartupTimer.recordSection("map.followButton", t);

            // Setup button listener
            followButton.setListener(new CompassFollowButton.FollowButtonListener() {
                @Override
                public void onClick() {
                    // Resume follow mode
                    if (followManager != null) {
                        followManager.resumeFromSupplier();
                    }
                }

                @Override
                public void onLongPress() {
                    // Toggle map mode
                    if (followManager != null) {
                        followManager.toggleMapMode();
                    }
                }
            });
            followManager.setFollowButton(followButton);

            // Update button when bearing changes
            followManager.addFollowListener(bearing -> {
                // Bearing updates may arrive off the main thread. The button is re-checked inside
                // the post because destroy() nulls it, and destroy() also drops posts that are
                // still queued.
                mainHandler.post(() -> {
                    if (followButton != null) {
                        followButton.setBearing(bearing);
                    }
                });
            });

            // Zoom +/- buttons, not on MDT781 hardware
            if (!LicenseChecker.isMdt781Device()) {
                // On MDT781 hardware zoomControls stays null, so getZoomControls() can return
                // null.
                zoomControls = new ZoomButtonsOverlay(context);
                zoomControls.setZoomListener(new ZoomButtonsOverlay.ZoomListener() {
                    @Override
                    public void onZoomIn() {
                        animateZoom(2.0, false);
                    }

                    @Override
                    public void onZoomOut() {
                        animateZoom(0.5, false);
                    }
                });
            }

            // When buttons are disabled these fields stay null and shortcutButtons stays the empty
            // list.
            if (buttonsEnabled) {
                t = StartupTimer.elapsedSinceStart();
                activeGroupButton = new SocialView(context);
                StartupTimer.recordSection("map.activeGroupButton", t);
                t = StartupTimer.elapsedSinceStart();
                tripShareButton = new TripShareButton(context);
                StartupTimer.recordSection("map.tripShareButton", t);
                t = StartupTimer.elapsedSinceStart();
                directLinesButton = new DirectLinesShortcut(context);
                StartupTimer.recordSection("map.directLinesButton", t);
                t = StartupTimer.elapsedSinceStart();
                liveEventButton = new LiveEventShortcut(context);
                StartupTimer.recordSection("map.liveEventButton", t);
                t = StartupTimer.elapsedSinceStart();
                shortcutButtons = MapButton.createAll(context);
                StartupTimer.recordSection("map.shortcutButtons", t);
            }

            Log.d(TAG, "Follow mode system initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize follow system: " + e.getMessage(), e);
        } finally {
            Trace.endSection();
            // The total section time is recorded even when initialization throws.
            StartupTimer.recordSection("map.initFollowSystem", tSys);
        }
    }

    /**
     * Restore saved map position from SharedPreferences.
     */
    public final void restoreMapPosition() {
        CrashReporter.addBreadcrumb("phase", "map.restoreMapPosition");
        if (mapController == null) return;

        SharedPreferences prefs = context.getSharedPreferences(
                "DMDPlayground", Context.MODE_PRIVATE);

        // Only the latitude key decides whether a position was saved. The other keys fall back one
        // by one to their defaults.
        if (!prefs.contains("map_last_lat")) {
            // No saved position - use hint location if available, otherwise fall back to default
            Location hint = this.lastLocation;
            if (hint != null) {
                // Scale 4096.0 equals 1 << 12, i.e. zoom level 12.
                mapController.setMapPosition(hint.getLatitude(), hint.getLongitude(),
                        4096.0 /* zoom 12 */);
                Log.i(TAG, "No saved map position, using initial location hint: "
                        + hint.getLatitude() + ", " + hint.getLongitude());
                return;
            }
            mapController.setMapPosition(48.8566, 2.3522, 4096.0);
            Log.i(TAG, "No saved map position, using defaults (Paris)");
            return;
        }

        // Doubles are stored as raw long bits because SharedPreferences has no double type. This
        // keeps full precision, which a float would lose.
        double lat = Double.longBitsToDouble(prefs.getLong("map_last_lat",
                Double.doubleToRawLongBits(48.8566)));
        double lon = Double.longBitsToDouble(prefs.getLong("map_last_lon",
                Double.doubleToRawLongBits(2.3522)));
        int zoom = prefs.getInt("map_last_zoom", 12);
        float bearing = prefs.getFloat("map_last_bearing", 0f);
        float tilt = prefs.getFloat("map_last_tilt", 0f);

        // An implausible stored value is left in preferences. The next successful savePosition
        // overwrites it.
        if (!isValidLatLon(lat, lon)) {
            // The saved position is implausible: fall back to the location hint or the default
            double savedLat = lat;
            double savedLon = lon;

            Location hint = this.lastLocation;
            double flat = hint != null ? hint.getLatitude() : 48.8566;
            double flon = hint != null ? hint.getLongitude() : 2.3522;

            Log.i(TAG, "Saved map position is implausible (" + savedLat + ", " + savedLon
                    + ") \u2014 falling back to " + flat + ", " + flon);

            mapController.setMapPosition(flat, flon, 4096.0);
            return;
        }

        // Centre = saved position; scale from the saved scale when present,
        // otherwise from the integer zoom level.
        MapPosition pos = new MapPosition();
        pos.setPosition(lat, lon);
        // The stored scale is preferred because it keeps fractional zoom. The integer level is
        // used only when no scale was stored; 1 << zoom is a power of two only for zoom 0..30.
        if (prefs.contains("map_last_scale")) {
            pos.scale = Double.longBitsToDouble(prefs.getLong("map_last_scale",
                    Double.doubleToRawLongBits(1 << zoom)));
        } else {
            pos.setZoomLevel(zoom);
        }
        pos.bearing = bearing;
        pos.tilt = tilt;
        mapController.setMapPosition(pos);
        Log.i(TAG, "Restored map position: " + lat + ", " + lon + " z" + zoom + " scale=" + pos.scale);
    }

    /**
     * Save current map position to SharedPreferences.
     */
    public final void savePosition() {
        // With no controller nothing is saved, and the previously stored values stay untouched.
        if (mapController == null) return;

        // Refuse to persist a position before initialization (and the restore) completes.
        if (!mapReady.get()) {
            Log.i(TAG, "Skipping map position save \u2014 map not initialized yet "
                    + "(restoreMapPosition has not run; would clobber saved position)");
            return;
        }

        try {
            // Never persist an implausible position
            MapPosition pos = new MapPosition();
            // getState fills pos in place with the controller's current camera.
            mapController.getMapPosition(pos);
            double lat = pos.getLatitude();
            double lon = pos.getLongitude();
            if (!isValidLatLon(lat, lon)) {
                Log.i(TAG, "Refusing to save implausible map position: " + lat + ", "
                        + lon + " \u2014 keeping previous saved position");
                return;
            }

            // apply() writes asynchronously. Zoom is stored as the integer level and scale as raw
            // bits; restoreMapPosition prefers the scale.
            context.getSharedPreferences("DMDPlayground", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("map_last_lat", Double.doubleToRawLongBits(lat))
                    .putLong("map_last_lon", Double.doubleToRawLongBits(lon))
                    .putFloat("map_last_bearing", pos.bearing)
                    .putFloat("map_last_tilt", pos.tilt)
                    .putInt("map_last_zoom", pos.getZoomLevel())
                    .putLong("map_last_scale", Double.doubleToRawLongBits(pos.scale))
                    .apply();

            Log.i(TAG, "Saved map position: " + lat + ", " + lon + " z" + pos.getZoomLevel() + " scale=" + pos.scale);
        } catch (Exception e) {
            Log.e(TAG, "Error saving map position: " + e.getMessage(), e);
        }
    }

    // ==================== Public API ====================

    /**
     * @return true once the map and its follow system are fully initialized.
     */
    public boolean isMapReady() {
        return mapReady.get();
    }

    /**
     * Register a callback posted to the main thread once the map is ready.
     */
    public void setReadyCallback(Runnable cb) {
        this.readyCallback = cb;
    }

    /**
     * Clean up all resources.
     * <p>
     * Thread Safety:
     * <ul>
     *   <li>Sets mapReady to false first to prevent new operations</li>
     *   <li>Cancels all callbacks to prevent stale references</li>
     *   <li>Background thread quit avoids blocking the main thread</li>
     * </ul>
     */
    public void destroy() {
        // Mark map as not ready to prevent operations during teardown
        mapResumed.set(false);
        // After this, savePosition does nothing, so a caller must save before destroy() for the
        // position to persist.
        mapReady.set(false);

        // Dropping the callback together with the main-handler purge below means a pending ready
        // notification never runs after teardown.
        readyCallback = null;

        // Cancel all pending main-thread callbacks to prevent stale references
        mainHandler.removeCallbacksAndMessages(null);

        // Clean up follow mode components
        if (followManager != null) {
            followManager.dispose();
            followManager = null;
        }

        if (locationLayer != null) {
            locationLayer.onDestroy();
            locationLayer = null;
        }

        if (followButton != null) {
            followButton = null;
        }

        if (cameraAnimator != null) {
            cameraAnimator.cancel();
            cameraAnimator = null;
        }

        zoomControls = null;
        activeGroupButton = null;
        tripShareButton = null;
        directLinesButton = null;
        liveEventButton = null;
        shortcutButtons = Collections.emptyList();
        mapListener = null;
        gestureDetector = null;

        // Clean up tile layer
        if (rasterLayer != null) {
            rasterLayer.dispose();
            rasterLayer = null;
        }

        // Clean up background thread - Use quitSafely() to avoid blocking main thread
        if (backgroundThread != null) {
            // quitSafely() runs messages that are already due and then stops the looper; it does
            // not wait for the thread to finish.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }

        // This has to run before mapController is nulled, because cancelAnimation returns early
        // when the controller is null.
        cancelAnimation();

        // Clean up map view
        if (mapView != null) {
            try {
                mapView.onDestroy();
                Log.d(TAG, "Map destroyed");
            } catch (Exception e) {
                Log.e(TAG, "Error destroying map: " + e.getMessage(), e);
            }
        }

        // Null out references
        mapView = null;
        // Clearing both references makes moveTo, animateZoom, savePosition and setCovered no-ops
        // afterwards.
        mapController = null;
    }

    /**
     * Handle onPause lifecycle event.
     */
    public void pause() {
        // Only pause the map view if it was previously resumed
        if (mapView != null && mapResumed.compareAndSet(true, false)) {
            // The compareAndSet makes mapView.onPause() run at most once per resume() and never
            // before the first resume().
            try {
                MapFollowManager fm = followManager;
                if (fm != null) {
                    // Pending follow work is cancelled before the view pauses.
                    fm.cancelPending();
                }

                mapView.onPause();
                Log.d(TAG, "Map paused");
            } catch (Exception e) {
                Log.e(TAG, "Error pausing map: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Handle onResume lifecycle event.
     * The map view itself is not resumed while the map is covered.
     */
    public void resume() {
        CrashReporter.addBreadcrumb("phase", "map.onResume");
        if (mapView != null) {
            // Mark resumed even while covered, so uncovering resumes the map view.
            mapResumed.set(true);

            // mapResumed is set even while covered, so a later setCovered(false) still resumes the
            // view. A covered map is never resumed here.
            if (!covered) {
                try {
                    mapView.onResume();
                    Log.d(TAG, "Map resumed");
                } catch (Exception e) {
                    Log.e(TAG, "Error resuming map: " + e.getMessage(), e);
                }
            }
        }
    }

    // ==================== Memory Management ====================

    /**
     * Handle memory trim events (low memory warnings).
     * Clears map tiles to free memory when system is under pressure.
     *
     * @param level the memory trim level from ComponentCallbacks2
     */
    public void onTrimMemory(int level) {
        // Clear at TRIM_MEMORY_RUNNING_CRITICAL or higher
        if (level >= Application.TRIM_MEMORY_RUNNING_CRITICAL) {
            // Higher trim levels than RUNNING_CRITICAL also pass this check. Throwable is caught
            // so clearing tiles under memory pressure cannot crash the caller.
            CrashReporter.addBreadcrumb("mem", "map.clearMap level=" + level);
            try {
                if (mapController != null) {
                    mapController.clearMap();
                }
            } catch (Throwable t) {
                Log.w(TAG, "map.onTrimMemory clearMap failed: " + t.getMessage());
            }
        }
    }

    /**
     * Save the current map position.
     */
    public void saveMapPosition() {
        savePosition();
    }

    /**
     * Pauses the map view while it is covered and resumes it (if resumed) when uncovered.
     *
     * @param covered true to cover the map, false to uncover it
     */
    public void setCovered(boolean covered) {
        // Repeated calls with the same value return here, so onPause/onResume are not issued
        // twice.
        if (this.covered == covered) return;
        this.covered = covered;
        // The covered state is recorded before this check, so it is still honoured by a later
        // resume().
        if (mapView == null) return;

        try {
            if (covered) {
                // Covering pauses the view regardless of mapResumed.
                mapView.onPause();
                // Stop the map animator now and again on the next main-thread pass
                cancelAnimation();
                // This second stop, on the view's queue, catches an animation started later in the
                // same main-thread pass. It re-checks covered in case the map was uncovered
                // meanwhile, and cancelAnimation itself ignores a destroyed controller.
                mapView.post(() -> {
                    if (this.covered) cancelAnimation();
                });
            } else if (mapResumed.get()) {
                // The view is resumed only if the lifecycle is resumed; a forced redraw then
                // repaints the frame that was paused.
                mapView.onResume();
                if (mapController != null) mapController.updateMap(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error " + (covered ? "covering" : "uncovering") + " map: " + e.getMessage(), e);
        }
    }

    // ==================== Location Updates ====================

    /**
     * Update last known location used when no saved map position exists.
     * The field is volatile since this can be called from the location callback thread.
     */
    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    // ==================== Listeners ====================

    /**
     * Set listener for map tap/long-press events.
     */
    public void setMapListener(MapListener listener) {
        this.mapListener = listener;
    }

    // ==================== Navigation ====================

    /**
     * Navigate map to specific coordinates and zoom level.
     * Always posts to the main thread.
     *
     * @param latitude  Target latitude in degrees
     * @param longitude Target longitude in degrees
     * @param zoom      Target zoom level
     */
    public void moveTo(double latitude, double longitude, int zoom) {
        // The controller is checked both before posting and inside the post, since destroy() may
        // clear it in between. Posts still queued at destroy() are removed.
        if (mapController != null) {
            mainHandler.post(() -> {
                if (mapController != null) {
                    // The zoom level becomes a scale: zoom 12 gives 1 << 12 = 4096.
                    mapController.setMapPosition(latitude, longitude, 1 << zoom);
                }
            });
        }
    }


    // ==================== Route ====================

    public void setRoute(Route route) {
        // No-op.
    }

    // ==================== External Touch ====================

    /**
     * Register a touch listener that gets events ahead of the gesture detector
     * and follow-mode touch handling; when it consumes an event nothing else
     * sees it. Null clears.
     */
    public void setExternalTouchListener(View.OnTouchListener listener) {
        this.externalTouchListener = listener;
    }

    // ==================== Camera Controls ====================

    /**
     * Zoom in one level.
     */
    public void zoomIn() {
        animateZoom(2.0, false);
    }

    /**
     * Zoom in one level; when animated, chains onto a running zoom animation.
     */
    public void zoomIn(boolean animated) {
        animateZoom(2.0, animated);
    }

    /**
     * Zoom out one level.
     */
    public void zoomOut() {
        animateZoom(0.5, false);
    }

    /**
     * Zoom out one level; when animated, chains onto a running zoom animation.
     */
    public void zoomOut(boolean animated) {
        animateZoom(0.5, animated);
    }

    /**
     * Pause auto-zoom, mark user interaction and animate the scale by the given
     * factor from the current scale (or from the running animation's target).
     */
    public final void animateZoom(double factor, boolean animated) {
        if (mapController == null) return;

        MapFollowManager fm = followManager;
        // Any user zoom suspends auto-zoom, so follow mode does not immediately override it.
        if (fm != null && fm.isAutoZoomEnabled()) {
            fm.pauseAutoZoom();
        }

        // Notify follow manager of the user interaction
        if (fm != null) {
            fm.markUserInteraction();
        }

        // This must be evaluated before the cancel below, because a cancelled animator no longer
        // reports isRunning().
        boolean animating = animated
                && cameraAnimator != null
                && cameraAnimator.isRunning()
                && !Double.isNaN(targetZoom);

        // The old animation just stops. Its last applied scale becomes startScale for the new one.
        if (cameraAnimator != null && cameraAnimator.isRunning()) {
            cameraAnimator.cancel();
        }

        MapPosition pos = new MapPosition();
        mapController.getMapPosition(pos);
        double startScale = pos.getScale();

        // targetZoom holds a scale value, not a zoom level. Each factor of 2.0 is one zoom level,
        // so 4096 is zoom 12.
        double target;
        // Chained path: if the running animation is heading to 8192, another zoom-in targets
        // 16384, subject to clampScale. The unchained path multiplies the live scale and does not
        // call clampScale.
        if (animating) {
            // Chain from the in-flight animation's target so rapid presses
            // accumulate, clamped by the viewport.
            target = mapController.viewport().limitScale(targetZoom * factor);
        } else {
            // Multiply from the live scale
            target = startScale * factor;
        }
        // This is stored so that a following chained zoom builds on this target rather than on a
        // mid-animation scale.
        targetZoom = target;

        // Geometric scale animation from the actual current scale
        cameraAnimator = ValueAnimator.ofFloat(0, 1);
        cameraAnimator.setDuration(250);
        cameraAnimator.setInterpolator(new DecelerateInterpolator());
        cameraAnimator.addUpdateListener(anim -> {
            if (mapController == null) return;
            // The animator was built with ofFloat, so the animated value is a Float in the range
            // 0..1, shaped by the decelerate curve.
            double fraction = (float) anim.getAnimatedValue();
            // Interpolate scale geometrically (logarithmically) from the
            // animation-start scale to the target scale.
            double currentScale = startScale * Math.pow(target / startScale, fraction);

            // State is re-read on every frame and only the scale is replaced, so centre, bearing
            // and tilt changes made during the 250 ms animation are kept.
            MapPosition state = new MapPosition();
            mapController.getMapPosition(state);
            state.setScale(currentScale);
            mapController.setMapPosition(state);
            mapController.updateMap(true);

            // Listeners get onTouchEnd on every animation frame as well as on touch events.
            if (mapListener != null) mapListener.onTouchEnd();
        });
        cameraAnimator.start();
    }

    /**
     * Stop the map's animator.
     */
    public final void cancelAnimation() {
        if (mapController == null) return;
        try {
            mapController.animator().cancel();
        } catch (Exception e) {
            Log.w(TAG, "cancel map animation: " + e.getMessage());
        }
    }

    // ==================== Components Access ====================

    /**
     * Get the map follow manager.
     */
    public MapFollowManager getFollowManager() {
        return followManager;
    }

    /**
     * Get the compass/follow button.
     */
    public CompassFollowButton getFollowButton() {
        return followButton;
    }

    /**
     * Get the map controller.
     */
    public Map getMapController() {
        return mapController;
    }

    /**
     * Get the tile layer manager.
     */
    public MapLayerManager getRasterLayer() {
        return rasterLayer;
    }

    /**
     * Get the location layer.
     */
    public MapLocationLayer getLocationLayer() {
        return locationLayer;
    }

    /**
     * Shortcut buttons of the map.
     */
    public List getShortcutButtons() {
        return shortcutButtons;
    }

    public SocialView getActiveGroupButton() {
        return activeGroupButton;
    }

    public TripShareButton getTripShareButton() {
        return tripShareButton;
    }

    public DirectLinesShortcut getDirectLinesButton() {
        return directLinesButton;
    }

    public LiveEventShortcut getLiveEventButton() {
        return liveEventButton;
    }

    /**
     * Get the map view.
     */
    public View getMapView() {
        return mapView;
    }

    public ZoomButtonsOverlay getZoomControls() {
        return zoomControls;
    }

    // ==================== Private Helpers ====================

    /**
     * Initialize background thread for map operations.
     */
    public final void initBackgroundThread() {
        backgroundThread = new HandlerThread("MapBackgroundThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Check if coordinates are within valid Web Mercator bounds.
     */
    public static boolean isValidCoordinate(GeoPoint point) {
        // A null point, or a NaN latitude or longitude, fails the check. Longitude is not
        // range-checked here, and latitude must be strictly below the bound.
        if (point == null) return false;
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        return !Double.isNaN(lat) && !Double.isNaN(lon) &&
                Math.abs(lat) < 85.05112777980659;
    }

    /**
     * Plain-coordinate plausibility test for saved and restored map positions.
     */
    public static boolean isValidLatLon(double lat, double lon) {
        // Saved and restored positions must be finite, inside both latitude and longitude bounds
        // (bounds inclusive), and not exactly (0,0).
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && !Double.isInfinite(lat) && !Double.isInfinite(lon)
                // Valid latitude/longitude bounds
                && Math.abs(lat) <= 85.05112877980659
                && Math.abs(lon) <= 180.0
                // Reject (0,0)
                && !(lat == 0.0 && lon == 0.0);
    }
}
