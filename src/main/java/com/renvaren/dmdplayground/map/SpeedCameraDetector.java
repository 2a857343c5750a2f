package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.location.Location;

import com.renvaren.dmdplayground.alerts.CameraLegalityGate;
import com.renvaren.dmdplayground.map.gpx.SafeMapFileReader;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.oscim.core.GeoPoint;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapReadResult;
import org.oscim.tiling.source.mapfile.PointOfInterest;

/**
 * The speed-camera warning NavCore holds across screens: the cameras of the offline maps (their
 * highway=speed_camera points) around each fix; the nearest one ahead within {@link #WARN_METRES}
 * is the approach, told to the listener. Nothing is looked up where the cameras are not allowed
 * (CameraLegalityGate). Its callers read the approach state (the speed panel and the position
 * marker) and release it when NavCore replaces it.
 */
public class SpeedCameraDetector {

    /** A camera being approached: active while it lies ahead, at distanceMeters. */
    public static class Approach {
        public final boolean active;
        public final double distanceMeters;

        public Approach(boolean active, double distanceMeters) {
            this.active = active;
            this.distanceMeters = distanceMeters;
        }
    }

    /** Told on each fix that approaches a camera: its key (its place), its limit in km/h (0: none given). */
    public interface Listener {
        void onCamera(String key, int maxSpeedKmh, Location fix);
    }

    public static final double WARN_METRES = 500;
    /** A camera is ahead within this angle of the fix's bearing. */
    private static final double AHEAD_DEGREES = 45;
    private static final byte ZOOM = 14;

    private final Context context;
    private final Supplier<List<MapFileTileSource>> maps;
    private final Map<MapFileTileSource, SafeMapFileReader> readers = new IdentityHashMap<>();
    private Listener listener;
    private long cameraTile = -1;
    private final List<PointOfInterest> cameras = new ArrayList<>();
    public Approach approach = new Approach(false, -1);

    public SpeedCameraDetector(Context context, Supplier<List<MapFileTileSource>> maps) {
        this.context = context;
        this.maps = maps;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Approach onLocation(Location fix) {
        if (!CameraLegalityGate.camerasAllowed(context)) return approach = new Approach(false, -1);
        readCameras(fix.getLatitude(), fix.getLongitude());
        PointOfInterest nearest = null;
        float best = Float.MAX_VALUE;
        float[] result = new float[2];
        for (PointOfInterest camera : cameras) {
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), camera.position.getLatitude(), camera.position.getLongitude(), result);
            if (result[0] > WARN_METRES || result[0] >= best) continue;
            if (fix.hasBearing() && Math.abs(((result[1] - fix.getBearing()) % 360 + 540) % 360 - 180) > AHEAD_DEGREES) continue;
            best = result[0];
            nearest = camera;
        }
        approach = new Approach(nearest != null, nearest != null ? best : -1);
        if (nearest != null && listener != null) {
            listener.onCamera(nearest.position.getLatitude() + "," + nearest.position.getLongitude(), maxSpeed(nearest), fix);
        }
        return approach;
    }

    /** The cameras of the zoom-14 tile of the fix and the eight around it, read again when the fix leaves its tile. */
    private void readCameras(double lat, double lon) {
        int x = MercatorProjection.longitudeToTileX(lon, ZOOM), y = MercatorProjection.latitudeToTileY(lat, ZOOM);
        long key = ((long) x << 32) | y;
        if (key == cameraTile) return;
        cameraTile = key;
        cameras.clear();
        List<MapFileTileSource> sources = maps.get();
        for (MapFileTileSource source : sources != null ? sources : new ArrayList<MapFileTileSource>()) {
            if (source.getMapInfo() == null || !source.getMapInfo().boundingBox.contains(new GeoPoint(lat, lon))) continue;
            SafeMapFileReader reader = readers.get(source);
            if (reader == null && (reader = SafeMapFileReader.open(source)) == null) continue;
            readers.put(source, reader);
            MapReadResult read = reader.readMapData(new Tile(x - 1, y - 1, ZOOM), new Tile(x + 1, y + 1, ZOOM));
            if (read == null || read.pointOfInterests == null) continue;
            for (PointOfInterest poi : read.pointOfInterests) {
                for (Tag tag : poi.tags) if ("highway".equals(tag.key) && "speed_camera".equals(tag.value)) cameras.add(poi);
            }
        }
    }

    private static int maxSpeed(PointOfInterest camera) {
        for (Tag tag : camera.tags) {
            if (!"maxspeed".equals(tag.key)) continue;
            try { return Integer.parseInt(tag.value.trim()); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }

    /** Closes the map readers it opened. */
    public void release() {
        for (SafeMapFileReader reader : readers.values()) reader.close();
        readers.clear();
        cameras.clear();
        cameraTile = -1;
    }
}
