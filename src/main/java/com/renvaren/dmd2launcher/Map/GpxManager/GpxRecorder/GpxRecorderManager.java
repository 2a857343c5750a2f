/*
 * Draws the track being recorded on the map as a red path layer plus a layer of waypoint pins,
 * built from the recorder's points and waypoints. Each layer is created on first use and
 * registered with the source manager. onDestroy removes both layers and sets a one-way destroyed
 * flag, after which every public method returns at once. Point and pin work is queued through the
 * GPX manager's thread runner, and each queued task checks destroyed again because it may run
 * after teardown. The addingPoint and recorderLineOrder flags keep a point from being added while
 * the layers are being moved to the top, and keep that move from starting while a point is being
 * added.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.GpxRecorder;

import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderWaypoint;
import com.renvaren.dmd2launcher.Map.GpxManager.GpxUtils;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.SafePathLayer;
import com.renvaren.dmd2launcher.Map.utils.SafeItemizedLayer;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.theme.styles.LineStyle;

public class GpxRecorderManager {

    private PathLayer recordingPathLayer;
    private ItemizedLayer recorderPointPins;
    /**
     * Volatile so that a change made by onDestroy is seen by tasks already queued to the GPX
     * thread.
     */
    private volatile boolean destroyed = false;
    private boolean addingPoint = false;
    /**
     * True while the layers are being moved to the top. It is cleared on the map's next posted
     * run.
     */
    private boolean recorderLineOrder = false;
    /**
     * Tracks the pins added to recorderPointPins. It is null until the first pin is added and
     * again after clearRecording.
     */
    private List<MarkerItem> waypointPins = null;
    private final MapInstance mapInstance;

    public GpxRecorderManager(MapInstance mapInstance){
        this.mapInstance = mapInstance;
    }


    /**
     * After destroy this returns the field as it is, which is null once onDestroy has run, so no
     * new layer is created or registered.
     */
    private PathLayer getRecorderPath(){
        if(destroyed)
            return recordingPathLayer;

        if(recordingPathLayer ==null){
            recordingPathLayer = getRecorderPathLayer();
            mapInstance.getSourceManager().addLayer(recordingPathLayer);
        }

        return recordingPathLayer;
    }

    public void moveLayerRecordingToTop(){
        if(destroyed)
            return;

        if(addingPoint)
            return;

        if(recorderLineOrder)
            return;

        // Set before the remove/add pair and cleared only when the map runs the posted runnable.
        // During that window addRecordingPoint drops incoming points. Without a map view the flag
        // is cleared at once.
        recorderLineOrder = true;

        try {
            if (recordingPathLayer != null && mapInstance.getMapView() != null) {
                // Removing and then re-adding puts the layer at the end of the map's layer list.
                // The pins are handled second, so they end up after the path.
                mapInstance.getMapView().map().layers().remove(recordingPathLayer);
                mapInstance.getMapView().map().layers().add(recordingPathLayer);
            }
            if (recorderPointPins != null && mapInstance.getMapView() != null) {
                mapInstance.getMapView().map().layers().remove(recorderPointPins);
                mapInstance.getMapView().map().layers().add(recorderPointPins);
            }
        }catch (Exception ignored){

        }

        if((mapInstance.getMapView()!= null)) {
            mapInstance.getMapView().map().post(() -> recorderLineOrder = false);
        } else {
            recorderLineOrder = false;
        }

    }

    private PathLayer getRecorderPathLayer(){
        return new SafePathLayer(mapInstance.getMapView().map(),  getTrackStyle(mapInstance.getPreferencesManagerMap().getTrackWidth()));
    }

    private LineStyle getTrackStyle(float trackWidth){
        return LineStyle.builder()
                .strokeWidth((int)trackWidth * MapInstance.DPIScaled)
                .color(GpxUtils.GetColorInt("Red", 1f))
                .fixed(true)
                .randomOffset(false)
                .cap(Paint.Cap.ROUND).build();
    }

    public void addRecordingPoint(EntityRecorderPoint recorderPoint) {
        if(destroyed) return;

        mapInstance.getGpxManager().runInGPXThread(() -> {

            if(destroyed)
                return;

            if(mapInstance.VTMMapView==null){
                return;
            }

            addingPoint = true;
            try {
                if (!recorderLineOrder) {
                    PathLayer path = getRecorderPath();
                    if (path == null)
                        return;
                    // If the path is empty while the recorder already holds points, as after
                    // creation or clearRecording, the whole path is rebuilt from the stored
                    // points, the waypoint pins are restored, and then the layers are moved up.
                    if (path.getPoints().isEmpty() && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getPointsAmount() > 0) {
                        mapInstance.getUiManager().setRecorderStatus(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState());
                        for (EntityRecorderPoint point : new ArrayList<>(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderPoints())) {
                            if (point != null)
                                path.addPoint(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                        List<EntityRecorderWaypoint> waypoints = new ArrayList<>(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderWaypoints());
                        if (!waypoints.isEmpty())
                            updateRecorderPins(waypoints);

                        // Cleared before the call because moveLayerRecordingToTop returns at once
                        // while addingPoint is set.
                        addingPoint = false;
                        moveLayerRecordingToTop();
                    } else if (!path.getPoints().isEmpty() && mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getPointsAmount() > path.getPoints().size() + 1) {
                        mapInstance.getUiManager().setRecorderStatus(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getState());
                        path.clearPath();
                        for (EntityRecorderPoint point : new ArrayList<>(mapInstance.getModulesController().getLocationDMD().getGpxRecorderManager().getRecorderPoints())) {
                            if (point != null)
                                path.addPoint(new GeoPoint(point.getLatitude(), point.getLongitude()));
                        }
                        addingPoint = false;
                        moveLayerRecordingToTop();

                    } else {
                        path.addPoint(new GeoPoint(recorderPoint.getLatitude(), recorderPoint.getLongitude()));
                    }
                } else {
                    // A point dropped here is recovered later, because the count gap then sends a
                    // later call into the rebuild branch.
                    Log.v("GPXRecorder", "Cannot add point due to layer order action");
                }
            } finally {
                // Also clears the flag on the early return when the path is null.
                addingPoint = false;
            }
        });
    }

    private ItemizedLayer getRecorderWaypoints(){
        if(destroyed)
            return recorderPointPins;

        if(recorderPointPins ==null){
            // The layer's default symbol is a green flag anchored at the bottom centre. Each pin
            // added later brings its own marker.
            AndroidBitmap bitmapPoi = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.gpx_pin_greenflag)));
            MarkerSymbol symbol = new MarkerSymbol(bitmapPoi, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            recorderPointPins = new SafeItemizedLayer(mapInstance.getMapView().map(), new ArrayList<>(), symbol, null);

            mapInstance.getSourceManager().addLayer(recorderPointPins);
        }
        return recorderPointPins;
    }

    public void addRecorderPinOnMap(String name, String symbol, double latitude, double longitude){
        if(destroyed)
            return;

        if(mapInstance.VTMMapView==null)
            return;

        mapInstance.getGpxManager().runInGPXThread(()-> {

            if (destroyed)
                return;

            // The symbol name selects the drawable through GpxUtils. This marker is centred on the
            // coordinate, unlike the layer's bottom-centred default.
            AndroidBitmap bitmapPoi = new AndroidBitmap(GpxUtils.drawableToBitmap(AppCompatResources.getDrawable(mapInstance.getContext(), GpxUtils.ReturnDrawableWaypointUser(symbol))));
            MarkerSymbol bmMarker = new MarkerSymbol(bitmapPoi, MarkerSymbol.HotspotPlace.CENTER, true);

            MarkerItem item = new MarkerItem(name, "", new GeoPoint(latitude, longitude));
            item.setMarker(bmMarker);
            if (waypointPins == null)
                waypointPins = new ArrayList<>();

            waypointPins.add(item);
            getRecorderWaypoints().addItem(item);
            // Refreshes the layer and the map so the new pin is drawn.
            getRecorderWaypoints().update();
            mapInstance.getMapView().map().updateMap();
        });

    }

    public void updateRecorderPins(List<EntityRecorderWaypoint> recorderWaypoints){
        if(destroyed)
            return;

        if(mapInstance.VTMMapView==null)
            return;

        mapInstance.getGpxManager().runInGPXThread(()-> {

            if (destroyed)
                return;


            // Old pins are removed first, so repeated calls with the same list do not duplicate
            // pins. Each pin is added by its own further queued task.
            if (waypointPins != null) {
                waypointPins.clear();
            }

            if (getRecorderWaypoints() != null)
                getRecorderWaypoints().removeAllItems();

            for (EntityRecorderWaypoint waypoint : recorderWaypoints) {
                addRecorderPinOnMap(waypoint.getTitle(), waypoint.getSymbol(), waypoint.getLatitude(), waypoint.getLongitude());
            }

        });
    }

    public void clearRecording() {
        if(destroyed)
            return;

        if(mapInstance.VTMMapView==null)
            return;

        mapInstance.getGpxManager().runInGPXThread(()-> {
            if (destroyed)
                return;

            // Both layers stay registered, and only their contents and the pin list are dropped.
            // The next recorded point then reuses the layers and, if the recorder still holds
            // points, rebuilds the path from them.
            if (recordingPathLayer != null) {
                if (!recordingPathLayer.getPoints().isEmpty()) {
                    recordingPathLayer.clearPath();
                }
            }
            if (recorderPointPins != null) {
                try {
                    recorderPointPins.removeAllItems();
                }catch (Exception ignored){
                }

                try {
                    recorderPointPins.update();
                }catch (Exception ignored){
                }

            }

            if(waypointPins!=null) {
                waypointPins.clear();
                waypointPins = null;
            }

        });
    }

    public void onDestroy() {
        if (destroyed) {
            return;
        }
        // Set first so that tasks still queued on the GPX thread return without touching the
        // layers being torn down.
        destroyed = true;

        // 1. Route layer vom Map-Source lösen
        try {
            if (recordingPathLayer != null) {
                try {
                    recordingPathLayer.clearPath();
                } catch (Exception ignored) {
                }
                mapInstance.getSourceManager().removeLayer(recordingPathLayer);
            }
        } catch (Exception ignored) {

        }
        // Nulled even if removal threw, so the destroyed branch of getRecorderPath cannot hand the
        // layer back.
        recordingPathLayer = null;

        // 2. Recorder pins vom Map-Source lösen
        try {
            if (recorderPointPins != null) {
                try {
                    recorderPointPins.removeAllItems();
                } catch (Exception ignored) {
                }
                try {
                    recorderPointPins.update();
                } catch (Exception ignored) {
                }
                mapInstance.getSourceManager().removeLayer(recorderPointPins);
            }
        } catch (Exception ignored) {

        }
        recorderPointPins = null;

        // 3. Liste der Waypoint-Pins leeren
        try {
            if (waypointPins != null) {
                waypointPins.clear();
            }
        } catch (Exception ignored) {

        }
        waypointPins = null;

        // 4. alle anderen Flags für Lifecycle zurücksetzen
        addingPoint = false;
        // Reset so that no flag from an interrupted add or reorder stays set after teardown.
        recorderLineOrder = false;
    }

}
