/*
 * Watches the device location against nearby fire points and raises alerts, while drawing fire
 * markers and danger polygons on the map. checkLocation is the single entry point: at most once
 * every five seconds it submits a background task. That task first compares the location with the
 * points kept from the last fetch. When the last fetch is older than thirty minutes or more than
 * 125 km away, it then refetches points and clustered areas through FireAreas and rebuilds both
 * overlays. The proximity state lives in fields shared across runs, and the FireCheckRunning flag
 * keeps the proximity pass and setDangerAreasVisibility away from lists a fetch is rebuilding;
 * after onDestroy every public method returns early.
 */
package com.renvaren.dmd2launcher.Map.FiresCheck;

import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

public class FireAlertManager {

    private final MapInstance mapInstance;

    /**
     * Set once by onDestroy; volatile so the background task sees it and stops at its first check.
     */
    private volatile boolean destroyed = false;

    /**
     * Points from the latest fetch whose confidence is at least 60; the proximity pass reads this
     * list and each fetch with points clears and refills it in place.
     */
    private List<FirmsRadiusCache.FirePoint> firePointsFound;
    /**
     * Nearest distance seen for previousCloseFirePoint. 900000 is a reset value larger than any
     * candidate, which are all under 20000, so the next reading always counts as approaching.
     */
    private double lastFireDistance=0;
    private FirmsRadiusCache.FirePoint previousCloseFirePoint;
    /**
     * Count of readings in which the same nearest point got closer; reaching three raises an
     * alert.
     */
    private int fireDistanceHits = 0;
    /**
     * Location of the last successful fetch, used with lastFireFetch to decide when to refetch.
     */
    private Location lastFiresCheck=null;
    /**
     * True while a fetch rebuilds the overlays; volatile so its value is seen across threads.
     */
    private volatile boolean FireCheckRunning=false;
    /**
     * Marker layer for fire points, created lazily by getFireWaypoint.
     */
    private ItemizedLayer pointPin;
    /**
     * Time of the last alert; notifications are held back for ten minutes after it.
     */
    private long lastFireAlertTime =0;

    private long lastFireFetch = 0;

    /**
     * Handle of the last submitted task, kept so the next call or onDestroy can cancel it before
     * it starts.
     */
    private Future<?> fireAlertThreaded=null;

    /**
     * Time of the last submission; checkLocation ignores calls within five seconds of it.
     */
    private long lastCheckRun=0;

    public FireAlertManager(MapInstance mapInstance){
        this.mapInstance=mapInstance;
    }

    /**
     * One layer per qualifying fire area, kept even while danger areas are hidden so
     * setDangerAreasVisibility can attach them later.
     */
    private List<VectorLayer> vectorLayers=null;

    /**
     * Does nothing without a map view and swallows any error, so teardown and rebuild never throw
     * from here.
     */
    private void safeRemoveLayer(Layer l) {
        try {
            if (l == null || mapInstance.getMapView() == null) return;
            mapInstance.getSourceManager().removeLayer(l);
        } catch (Exception ignored) {}
    }

    private void safeAddLayer(Layer l) {
        try {
            if (l == null || mapInstance.getMapView() == null) return;
            mapInstance.getSourceManager().addLayer(l);
        } catch (Exception ignored) {}
    }

    /**
     * Creates the layer on first use with a transparent default symbol, since each item sets its
     * own flame marker, enables it per the map icon preference and adds it to the map. After
     * onDestroy it returns the field without creating anything, which may be null.
     */
    private ItemizedLayer getFireWaypoint(){
        if(destroyed) return pointPin;
        if(pointPin==null){
            AndroidBitmap MarkerBitmap = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.transparent)));    //  Getting the Markers Bitmap
            MarkerSymbol waypointSymbol = new MarkerSymbol(MarkerBitmap, MarkerSymbol.HotspotPlace.CENTER, true);
            pointPin = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), waypointSymbol, null);
            try {
                pointPin.setEnabled(mapInstance.getPreferencesManagerMap().getFireAlertsMapIcon());
            }catch(Exception ignored){}
            safeAddLayer(pointPin);
        }
        return pointPin;
    }


    /**
     * Removing and re-adding appends a layer to the end of the map's layer list, so it draws above
     * layers added since.
     */
    public void moveLayerToTop() {
        if(destroyed) return;
        if(mapInstance.getMapView()!=null){
            try {
                if(pointPin!=null) {
                    mapInstance.getMapView().map().layers().remove(pointPin);
                    mapInstance.getMapView().map().layers().add(pointPin);
                }
            }catch (Exception ignored){}
            try {
                if(vectorLayers!=null && !vectorLayers.isEmpty()) {
                    for (VectorLayer vl : vectorLayers) {
                        // Re-added only when remove reports it was present, so hidden danger areas
                        // stay off the map.
                        if (mapInstance.getMapView().map().layers().remove(vl)) {
                            mapInstance.getMapView().map().layers().add(vl);
                        }
                    }
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * Before the first fetch creates the layer this does nothing; the layer later takes the
     * preference value instead.
     */
    public void setPinVisibility(boolean status){
        if(destroyed) return;
        if(pointPin!=null){
            pointPin.setEnabled(status);
        }
    }

    /**
     * Synchronized with the area rebuild so layers are not added or removed while the list is
     * replaced. While a fetch runs the call is dropped, and the rebuild applies the preference
     * itself.
     */
    public synchronized void setDangerAreasVisibility(boolean status){
        if(destroyed) return;
        if(vectorLayers!=null && !vectorLayers.isEmpty() && !FireCheckRunning){
            for(VectorLayer pointLayer:vectorLayers){
                if(status){
                    safeAddLayer(pointLayer);
                }else{
                    safeRemoveLayer(pointLayer);
                }
            }
        }
    }

    public void checkLocation(Location location) {

        if (destroyed || location == null) return;
        if (System.currentTimeMillis() - lastCheckRun <= 5000) return;

        // Cancel previous task if still pending/running
        if (fireAlertThreaded != null) {
            try {
                if (!fireAlertThreaded.isCancelled() && !fireAlertThreaded.isDone()) {
                    // cancel(false) stops a task that has not started but lets a running one
                    // finish, so at most one task is queued.
                    fireAlertThreaded.cancel(false);
                }
            } catch (Exception ignored) {}
        }

        fireAlertThreaded = mapInstance.runInSingleThread_3(() -> {
            if (destroyed) return;

            // Proximity is skipped while a fetch is refilling firePointsFound.
            if (!FireCheckRunning) {
                if (firePointsFound != null && !firePointsFound.isEmpty()) {
                    // Picks the closest point under 20000 in the units GpxUtils.Distance returns;
                    // farther points are ignored.
                    double maxDistance = 9999999;
                    FirmsRadiusCache.FirePoint thisPoint = null;

                    for (FirmsRadiusCache.FirePoint thisF : firePointsFound) {
                        double distance = GpxUtils.Distance(
                            location.getLatitude(), location.getLongitude(), 0,
                                thisF.lat, thisF.lon, 0
                        );
                        if (distance < 20000) {
                            if (distance < maxDistance) {
                                maxDistance = distance;
                                thisPoint = thisF;
                            }
                        }
                    }

                    if (thisPoint != null) {
                        // A first sighting only records the point, so no alert can fire on this
                        // reading.
                        if (previousCloseFirePoint == null) {
                            previousCloseFirePoint = thisPoint;
                            lastFireDistance = maxDistance;
                            fireDistanceHits = 0;
                        } else {
                            // A different nearest point restarts counting; the 900000 reset makes
                            // this reading count as its first hit.
                            if (thisPoint.lat != previousCloseFirePoint.lat || thisPoint.lon != previousCloseFirePoint.lon) {
                                fireDistanceHits = 0;
                                previousCloseFirePoint = thisPoint;
                                lastFireDistance = 900000;
                            }

                            // Example: readings of 15000, 14000, 13000 and 12000 for the same
                            // point give hits 0, 1, 2 and 3, and the fourth raises an alert; any
                            // reading under 5000 alerts at once.
                            if ((maxDistance < 5000d) || (maxDistance < lastFireDistance)) {
                                lastFireDistance = maxDistance;
                                fireDistanceHits++;

                                // The ten-minute cooldown gates only the notifications; the state
                                // below resets either way, so counting starts over.
                                if (fireDistanceHits > 2 || maxDistance < 5000d) {
                                    // Fire detected!
                                    if ((System.currentTimeMillis() - lastFireAlertTime) > 600000) {
                                        // Each channel is tried on its own, so a failing
                                        // preference or callback does not block the others.
                                        try {
                                            if (mapInstance.getPreferencesManagerMap().getFireAlertsProximityAlert()) {
                                                mapInstance.getCallbacksInterface().showFireAlert();
                                            }
                                        } catch (Exception ignored) {}

                                        try {
                                            if (mapInstance.getPreferencesManagerMap().getFireAlertsProximityAlertVoice()) {
                                                mapInstance.ttsSpeak(mapInstance.getContext().getString(R.string.map_layers_fire_proximity_voice_text));
                                            }
                                        } catch (Exception ignored) {}

                                        try {
                                            if (mapInstance.getPreferencesManagerMap().getFireAlertsProximityFlash()) {
                                                mapInstance.getCallbacksInterface().showWarningRed();
                                            }
                                        } catch (Exception ignored) {}

                                        lastFireAlertTime = System.currentTimeMillis();
                                    }

                                    fireDistanceHits = 0;
                                    lastFireDistance = 900000;
                                    previousCloseFirePoint = null;
                                }
                            } else {
                                // Moving away or holding the same distance drops the tracked
                                // point, and the next reading starts fresh.
                                fireDistanceHits = 0;
                                lastFireDistance = 900000;
                                previousCloseFirePoint = null;
                            }
                        }
                    }
                }
            }

            // Fire fetching
            if (FireCheckRunning) return;
            // Refetches after thirty minutes, or once the device is more than 125 km (distanceTo
            // is in metres) from the last fetch location, and only with a connection.
            if ((System.currentTimeMillis() - lastFireFetch) <= 1800000 && lastFiresCheck != null
                    && !(lastFiresCheck.distanceTo(location) > 125000)) {
                return;
            }

            if (CheckInternetStatus.isConnected(mapInstance.getContext())) {
                // Set before the fetch and cleared in finally, so a failed fetch does not leave
                // the overlays locked.
                FireCheckRunning = true;
                try {
                    // The minimum of one point makes every fetched point part of some cluster.
                    FireAreas.Result fireAreas = FireAreas.fetchPointsAndAreas(
                            mapInstance.getContext(),
                            location.getLatitude(),
                            location.getLongitude(),
                            250.0,   // radius
                            5.0,     // neighbour distance
                            1        // min points
                    );

                    Log.v("DMD2", "Got Fire Alert Data!");
                    // Recorded only after a successful fetch, so an IOException leads to a retry
                    // on the next allowed check.
                    lastFireFetch = System.currentTimeMillis();
                    lastFiresCheck = location;

                    // Process points
                    if (fireAreas.points != null && !fireAreas.points.isEmpty()) {
                        // Old markers are cleared only when fresh points arrived; an empty result
                        // keeps the previous markers and list.
                        if (pointPin != null) {
                            try { getFireWaypoint().removeAllItems(); } catch (Exception ignored) {}
                            try { getFireWaypoint().update(); } catch (Exception ignored) {}
                        }

                        List<FirmsRadiusCache.FirePoint> fp = FirePointFilter.dedupeWithinRadius(fireAreas.points, 5.0);

                        if (firePointsFound == null) firePointsFound = new ArrayList<>();
                        else firePointsFound.clear();

                        // Only points with a known confidence of at least 60 percent are tracked
                        // for proximity and drawn.
                        int minConfidence = 60;

                        for (FirmsRadiusCache.FirePoint thisP : fp) {
                            if (thisP.confidencePercent != null && thisP.confidencePercent >= minConfidence) {
                                firePointsFound.add(thisP);

                                // A new flame bitmap and symbol are built for each marker.
                                Bitmap flame = AndroidGraphics.drawableToBitmap(
                                        Objects.requireNonNull(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_fire))
                                );
                                MarkerSymbol symbolFlame = new MarkerSymbol(flame, MarkerSymbol.HotspotPlace.CENTER, true);

                                // The marker title carries the confidence as text.
                                MarkerItem itemfire = new MarkerItem(
                                        String.valueOf(thisP.confidencePercent),
                                        "",
                                        new GeoPoint(thisP.lat, thisP.lon)
                                );
                                itemfire.setMarker(symbolFlame);
                                getFireWaypoint().addItem(itemfire);
                            }
                        }
                    }

                    // Process vector areas
                    if (fireAreas.areas != null && !fireAreas.areas.isEmpty()) synchronized (this) {
                        // Previous area layers are detached and the list cleared before
                        // rebuilding, under the same lock that setDangerAreasVisibility holds.
                        if (vectorLayers != null && !vectorLayers.isEmpty()) {
                            for (VectorLayer vt : vectorLayers) safeRemoveLayer(vt);
                            vectorLayers.clear();
                        }

                        for (FireAreas.FireArea fireArea : fireAreas.areas) {
                            // Areas need more than two points and an average confidence of at
                            // least 60 percent; smaller clusters are not drawn as areas.
                            if (fireArea.count > 2 && fireArea.avgConfidencePct != null && fireArea.avgConfidencePct >= 60.0) {
                                VectorLayer fireAreaVectorLayer = new VectorLayer(mapInstance.getMapView().map());

                                Style fillStyle = Style.builder()
                                        .fillAlpha(0.15f)
                                        .fillColor(Color.RED)
                                        .strokeColor(Color.RED)
                                        .strokeWidth(2f)
                                        .build();

                                fireAreaVectorLayer.add(new PolygonDrawable(fireArea.polygon, fillStyle));

                                if (vectorLayers == null) vectorLayers = new ArrayList<>();
                                vectorLayers.add(fireAreaVectorLayer);

                                // The layer is always kept in vectorLayers but only attached when
                                // the danger areas preference is on.
                                if (mapInstance.getPreferencesManagerMap().getFireAlertsDangerAreas()) {
                                    safeAddLayer(fireAreaVectorLayer);
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    // The error is logged, and the previous overlays and points stay in place.
                    Log.v("DMD2","Fire Alerts - Exception: " + e.getMessage());
                } finally {
                    FireCheckRunning = false;
                }
            }
        });

        // Set on the calling thread right after submission, not when the task ends.
        lastCheckRun = System.currentTimeMillis();
    }

    /**
     * Releases the fire point and vector overlays and resets the state.
     * Idempotent.
     */
    public void onDestroy() {
        // The flag also makes a task that starts later return at once.
        if (destroyed) return;
        destroyed = true;

        // Cancel any pending/running fire task
        try {
            if (fireAlertThreaded != null && !fireAlertThreaded.isCancelled() && !fireAlertThreaded.isDone()) {
                fireAlertThreaded.cancel(false);
            }
        } catch (Exception ignored) {}
        fireAlertThreaded = null;

        // Clear point layer overlay
        try {
            if (pointPin != null) {
                try { pointPin.removeAllItems(); } catch (Exception ignored) {}
                try { pointPin.update(); } catch (Exception ignored) {}
                safeRemoveLayer(pointPin);
            }
        } catch (Exception ignored) {}
        pointPin = null;

        // Clear vector overlays
        try {
            if (vectorLayers != null && !vectorLayers.isEmpty()) {
                for (VectorLayer vt : vectorLayers) {
                    safeRemoveLayer(vt);
                }
                vectorLayers.clear();
            }
        } catch (Exception ignored) {}
        vectorLayers = null;

        // State
        firePointsFound = null;
        previousCloseFirePoint = null;
        // Timers and counters are zeroed, but destroyed stays true, so checkLocation still refuses
        // work.
        lastFireDistance = 0;
        fireDistanceHits = 0;
        lastFireAlertTime = 0;
        lastFireFetch = 0;
        lastCheckRun = 0;
        lastFiresCheck = null;
        FireCheckRunning = false;
    }
}
