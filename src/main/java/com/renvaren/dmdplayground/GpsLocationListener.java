/*
 * Bridges location-provider callbacks into MapScreen. Signal updates drive the accuracy indicator,
 * which gets -1 on signal loss. A fix reported without altitude resets the altitude filter and
 * calls onGpsFixGained. For each fix, onLocationChanged2 does the clock, distance-tracker and
 * follow-manager work on the calling thread and decides which Location the marker-driven updates
 * use. It then posts a single runnable to uiHandler that writes MapScreen's shared position fields
 * and calls its update methods in a fixed order. When navigation was active at the time of the
 * fix, that runnable stops after the recording and personal-tracker feeds and skips map centring,
 * alerts, camera checks and forecasting.
 */
package com.renvaren.dmdplayground;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.renvaren.dmdplayground.alerts.CameraLegality;
import com.renvaren.dmdplayground.alerts.MapWarningSettings;
import com.renvaren.dmdplayground.map.GpsAltitudeFilter;
import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.utils.TrustedClock;
import com.renvaren.dmdplayground.views.BottomNavView;

public class GpsLocationListener implements LocationProvider.LocationListener2 {

    private final MapScreen mapScreen;

    public GpsLocationListener(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    /**
     * Fixes with altitude only update the indicator; a fix without altitude also resets the
     * altitude filter to the current elapsed-realtime time and then calls onGpsFixGained.
     */
    @Override
    public void onSignalUpdate(boolean withAlt, float accMeters) {
        if (mapScreen.accuracyIndicatorView != null) mapScreen.accuracyIndicatorView.setAccuracyMeters(accMeters);
        if (!withAlt) {
            GpsAltitudeFilter.getInstance().reset(SystemClock.elapsedRealtime());
            mapScreen.onGpsFixGained();
        }
    }

    @Override
    public void onSignalLost() {
        if (mapScreen.accuracyIndicatorView != null) mapScreen.accuracyIndicatorView.setAccuracyMeters(-1f);
    }

    /**
     * One GPS fix. The follow-manager work runs on the calling thread; all the
     * UI work is posted to the UI thread in one go.
     */
    @Override
    public void onLocationChanged2(final Location location) {
        // The clock is fed first, before any other work on this fix.
        TrustedClock.onLocation(location);
        // Distance tracker ticks on every fix.
        if (mapScreen.distanceTracker != null) mapScreen.distanceTracker.tick();

        // When the source has a point waiting, its latitude and longitude are placed by
        // routePlacer on the UI thread.
        final double[] placePt = mapScreen.latLngSource.peekLatLng();
        if (placePt != null) {
            mapScreen.uiHandler.post(() -> mapScreen.routePlacer.placeAt(placePt[0], placePt[1]));
        }

        // Camera-follow: feed the fix to the follow manager and derive the
        // marker position from it.
        Location followLoc = location;                    // null while the follow controller owns the marker
        if (mapScreen.trackingController != null && mapScreen.trackingController.isActive()
                && mapScreen.trackingController.getFollowManager() != null) {
            MapFollowManager fm = mapScreen.trackingController.getFollowManager();
            // The manager is fed the raw fix before its state is queried, so the auto-zoom, busy
            // and dropped checks reflect this fix.
            fm.onLocationChanged(location);
            if (fm.isAutoZoomActive()) {
                // withDeadReckoning() extrapolates the position to now.
                followLoc = fm.withDeadReckoning(location);
                mapScreen.followLocation = followLoc;     // chaser tracks the projected fix
            } else if (fm.isCameraBusy() || fm.isGpsDropped()) {
                followLoc = null;                         // keep marker still
            } else {
                mapScreen.followLocation = null;          // chaser tracks the raw fix
            }
        }

        // Navigation state is sampled here on the calling thread; the posted runnable uses this
        // snapshot even if navigation starts or stops before the runnable executes.
        final boolean hasNav = mapScreen.navController != null && mapScreen.navController.isNavigating();
        final Location displayLocation = followLoc;       // lambda-safe snapshot
        // All remaining work is one posted runnable, so the updates below see the same
        // lastLocation, lat and lon without another fix interleaving.
        mapScreen.uiHandler.post(() -> {
            // A fix without speed counts as 0; the 3.6 factor converts m/s to km/h, e.g. 10 m/s
            // shows as 36 km/h.
            mapScreen.speedMs = location.hasSpeed() ? location.getSpeed() : 0f;
            if (mapScreen.speedometer != null) mapScreen.speedometer.setSpeedValue(mapScreen.speedMs * 3.6f);
            if (mapScreen.speedGaugeView != null) mapScreen.speedGaugeView.setSpeedKmh(mapScreen.speedMs * 3.6f);
            mapScreen.lastLocation = location;
            mapScreen.lat = location.getLatitude();
            mapScreen.lon = location.getLongitude();
            // The shared position fields are written before the update calls below, which read
            // them or receive them as arguments.
            mapScreen.hasFix = true;
            mapScreen.updateHomeDistance(mapScreen.lat, mapScreen.lon);
            mapScreen.updateRouteProgress(mapScreen.lat, mapScreen.lon);
            mapScreen.updateGroupMarkers(mapScreen.lat, mapScreen.lon);
            mapScreen.updateTrailOverlay(mapScreen.lat, mapScreen.lon);
            mapScreen.updatePlaceMarkers(mapScreen.lat, mapScreen.lon);
            mapScreen.updateCameraMarkers(mapScreen.lat, mapScreen.lon);
            // Periodic sync (every ~60s).
            if (mapScreen.periodicSync != null
                    && System.currentTimeMillis() - mapScreen.lastSyncMs > 60_000L) {
                // The timestamp is updated before run is called.
                mapScreen.lastSyncMs = System.currentTimeMillis();
                mapScreen.periodicSync.run();
            }

            // Offline mode skips this whole group; the updates after the block run in both modes.
            if (!mapScreen.isOfflineMode) {
                mapScreen.updateRouteDistance(mapScreen.lat, mapScreen.lon);
                mapScreen.updateHazards(mapScreen.lat, mapScreen.lon);
                mapScreen.updateRideStats(mapScreen.lat, mapScreen.lon);
                mapScreen.updateWeatherAt(mapScreen.lat, mapScreen.lon);
                mapScreen.updateGroupOffline(mapScreen.lat, mapScreen.lon);
                mapScreen.updateNavTarget(mapScreen.lat, mapScreen.lon);
                mapScreen.updateFuelEstimate(mapScreen.lat, mapScreen.lon);
                mapScreen.updateSpeedcams(mapScreen.lat, mapScreen.lon);
                mapScreen.updateTrafficLayer(mapScreen.lat, mapScreen.lon);
                mapScreen.updateRoadbook(mapScreen.lat, mapScreen.lon);
                mapScreen.updateLiveMarkers(mapScreen.lat, mapScreen.lon);
            }
            mapScreen.updateStops(mapScreen.lat, mapScreen.lon);

            mapScreen.updateRiderBadges(mapScreen.lat, mapScreen.lon);
            mapScreen.updateNearbyPoi(mapScreen.lat, mapScreen.lon);
            mapScreen.updateWeatherTile(mapScreen.lat, mapScreen.lon);
            mapScreen.updateCompassTarget(mapScreen.lat, mapScreen.lon);

            // Start detection: fires once when the detector is ready and a
            // start point and heading are known.
            if (mapScreen.startDetector.isReady() && mapScreen.startPoint != null
                    && !Double.isNaN(mapScreen.headingDeg) && !mapScreen.isRecalculating) {
                mapScreen.startDetector.consume();
                mapScreen.startRouteCalc(location);
            }

            mapScreen.updateSpeedIndicator(mapScreen.speedMs);

            // The route tracker gets the follow location, and no update while it is null, which
            // holds the marker still.
            if (mapScreen.routeTracker != null && displayLocation != null) {
                mapScreen.routeTracker.updatePosition(displayLocation);
            }

            // Feed the position to the ride recorder.
            if (mapScreen.rideRecorder != null) {
                mapScreen.rideRecorder.onLocationUpdate(location);
            }

            // Signal-health feed: raw coords + accuracy, with marker updates
            // batched into one invalidate.
            if (mapScreen.signalMonitor != null) {
                // Begin and end bracket only the signal monitor's position call.
                mapScreen.beginLocationBatch();
                mapScreen.signalMonitor.onPosition(location.getLatitude(),
                        location.getLongitude(), MapScreen.getAccuracyMeters(location));
                mapScreen.endLocationBatch();
            }

            mapScreen.refreshOverlays();
            mapScreen.updateCounters();

            if (displayLocation != null) {
                mapScreen.updateFollowRoute(displayLocation);
            }

            // === GPX recording ===
            boolean isSimulated = "sim".equals(location.getProvider());
            // Simulated fixes never reach the GPX logger. A real fix stops any simulated feed
            // before it is recorded, and also when there is no logger.
            if (mapScreen.gpxLogger != null && !isSimulated) {
                mapScreen.stopSimFeed();
                mapScreen.gpxLogger.record(location);
            } else if (!isSimulated && mapScreen.isSimFeedActive()) {
                mapScreen.stopSimFeed();
            }
            // Personal-tracker feed.
            if (mapScreen.personalTracker != null && (!isSimulated || mapScreen.isSimFeedActive())) {
                if (isSimulated) Log.d("sigtrack", "[pp] DEBUG: feeding SIMULATED fix to personal tracker");
                mapScreen.personalTracker.feedFix(location);
            }

            // The navigation snapshot from the calling thread decides the early return; everything
            // below runs only for fixes taken outside navigation.
            if (hasNav) {
                return;
            }

            mapScreen.updateMapCenter(location);
            mapScreen.updateHomeLocation(location);
            // Only fixes that carry speed reach the smoother.
            if (mapScreen.speedSmoother != null && location.hasSpeed()) {
                mapScreen.speedSmoother.push(location);
            }
            mapScreen.updateTerrain(location);
            if (mapScreen.currentTab == BottomNavView.Tab.HOME) {
                mapScreen.resumeHomeRefresh(location);
            }
            if (mapScreen.compassTracker != null) {
                // Bearing may be unavailable — pass NaN in that case.
                float bearingForCompass = location.hasBearing()
                        ? location.getBearing() : Float.NaN;
                mapScreen.compassTracker.update(location.getLatitude(),
                        location.getLongitude(), bearingForCompass);
            }
            mapScreen.updateLocationOverlays(location);
            mapScreen.updateTrackProgress(location);
            mapScreen.refreshRouteUi();
            mapScreen.updateSpeedAlertSign(location);

            // === User speed alerts ===
            // Two configurable limits; each raises an alert when first exceeded.
            if (mapScreen.alertManager != null && location.hasSpeed()) {
                float kmh = location.getSpeed() * 3.6f;
                MapWarningSettings ws = mapScreen.alertManager.getSettings();
                if (ws.isUserSpeedAlerting(1)) {
                    int lim = ws.getUserSpeed1Limit();
                    boolean over = kmh > lim;
                    if (over && !mapScreen.speed1Alerted) mapScreen.alertManager.raiseSpeedAlert(1, kmh, lim);
                    mapScreen.speed1Active = over;
                } else {
                    mapScreen.speed1Active = false;
                    mapScreen.alertManager.clearSpeedAlert(1);
                }
                if (ws.isUserSpeedAlerting(2)) {
                    int lim = ws.getUserSpeed2Limit();
                    boolean over = kmh > lim;
                    if (over && !mapScreen.speed2Alerted) mapScreen.alertManager.raiseSpeedAlert(2, kmh, lim);
                    mapScreen.speed2Active = over;
                } else {
                    mapScreen.speed2Active = false;
                    mapScreen.alertManager.clearSpeedAlert(2);
                }
            }

            // Written for every non-navigation fix, whether or not it reports speed.
            mapScreen.speedKmhValue = location.getSpeed() * 3.6f;
            // Created lazily on the first fix that reaches this point, then reused.
            if (mapScreen.cameraLegality == null) {
                mapScreen.cameraLegality = new CameraLegality(mapScreen.context);
            }
            mapScreen.cameraLegality.onLocation(location.getLatitude(), location.getLongitude());
            mapScreen.updateCameraAlerts();
            // Forecaster feed; skipped on bearing-less fixes.
            if (mapScreen.routeForecaster != null && location.hasBearing() && !mapScreen.isFrozen()) {
                mapScreen.routeForecaster.forecast(location.getLatitude(),
                        location.getLongitude(),
                        location.getBearing(),
                        mapScreen.speedKmhValue);
            }
            if (mapScreen.navigator != null) {
                mapScreen.navigator.onPosition(location.getLatitude(), location.getLongitude());
            }
        });
    }
}
