package com.renvaren.dmdplayground.utils;

import android.content.Context;

import com.renvaren.dmdplayground.R;

import java.util.Arrays;
import java.util.HashMap;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Tile;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.DistanceUnitAdapter;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MetricUnitAdapter;

/**
 * Human-readable distance labels for map zoom levels ({@link #MIN_ZOOM}–{@link #MAX_ZOOM}).
 *
 * <p>Labels are the library's scale-bar values for the ground resolution at a
 * reference latitude.</p>
 */
public final class ZoomScaleLabels {

    public static final int MIN_ZOOM = 3;
    public static final int MAX_ZOOM = 21;

    private static final int CATALOG_TILE_SIZE = 256;
    private static final float CATALOG_CANVAS_SCALE = 1f;
    private static final double CATALOG_LATITUDE = 45.0;
    private static final double DEFAULT_LATITUDE = 45.0;

    private static final double EARTH_CIRCUMFERENCE_METERS = 4.0075016686E07;

    /**
     * Volatile because it is written and read from different threads without a lock.
     */
    private static volatile double referenceLatitude = DEFAULT_LATITUDE;

    private ZoomScaleLabels() {
    }

    /** Sets the latitude used for live labels; NaN or values outside ±85° are ignored. */
    public static void setReferenceLatitude(double latitudeDegrees) {
        // ±85° keeps cos(latitude) well away from zero in the ground-resolution formula.
        if (latitudeDegrees >= -85.0 && latitudeDegrees <= 85.0 && !Double.isNaN(latitudeDegrees)) {
            referenceLatitude = latitudeDegrees;
        }
    }

    public static double getReferenceLatitude() {
        return referenceLatitude;
    }

    /** Compact zoom step label using the active unit system. */
    public static String scaleLabel(int integerZoom) {
        return scaleLabel((double) integerZoom);
    }

    /** Compact zoom step label for an explicit unit system. */
    public static String scaleLabel(int integerZoom, boolean metricUnits) {
        return scaleLabel((double) integerZoom, metricUnits);
    }

    /** Compact label for a live zoom using the active unit system and current tile geometry. */
    public static String scaleLabel(double zoomLevel) {
        return scaleLabel(zoomLevel, isMetricNow());
    }

    /** Compact zoom step label for an explicit unit system at live zoom. */
    public static String scaleLabel(double zoomLevel, boolean metricUnits) {
        DistanceUnitAdapter adapter = metricUnits ? MetricUnitAdapter.INSTANCE : ImperialUnitAdapter.INSTANCE;
        int rung = scaleBarValue(zoomLevel, referenceLatitude, adapter,
                liveCanvasScale(), liveTileSize());
        return adapter.getScaleText(rung);
    }

    /** Compact metric label at fixed geometry (256 px tiles, scale 1, 45° latitude). */
    public static String metricScaleLabel(int integerZoom) {
        return MetricUnitAdapter.INSTANCE.getScaleText(
                scaleBarValue(integerZoom, CATALOG_LATITUDE, MetricUnitAdapter.INSTANCE,
                        CATALOG_CANVAS_SCALE, CATALOG_TILE_SIZE));
    }

    /**
     * Labels for a zoom catalog. Levels whose label also appears at another level
     * get the level number appended so picks stay distinguishable.
     */
    public static String[] scaleLabels(Context context, int[] integerZooms) {
        // These use the live tile size and canvas scale, not the fixed catalog geometry.
        String[] labels = new String[integerZooms.length];
        for (int i = 0; i < integerZooms.length; i++) {
            labels[i] = scaleLabel(integerZooms[i]);
        }
        boolean[] shared = sharedLabels(labels);
        String[] out = new String[integerZooms.length];
        for (int i = 0; i < integerZooms.length; i++) {
            // Both members of a repeated pair are flagged, so every level in a group gets its
            // number appended.
            out[i] = shared[i]
                    ? context.getString(R.string.zoom_scale_label_with_level,
                    labels[i], integerZooms[i])
                    : labels[i];
        }
        return out;
    }

    /**
     * Filters a zoom catalog to levels whose label is unique, always keeping the
     * {@code alwaysKeep} levels. Among levels sharing a label only the lowest zoom is kept.
     */
    public static int[] distinctScaleZooms(int[] ascendingIntegerZooms, int... alwaysKeep) {
        // The zoom < kept test picks the lowest level per label even if the input is not actually
        // ascending. If a zoom is repeated in the input, it is kept each time it appears.
        HashMap<String, Integer> lowestByLabel = new HashMap<>();
        for (int zoom : ascendingIntegerZooms) {
            String label = scaleLabel(zoom);
            Integer kept = lowestByLabel.get(label);
            if (kept == null || zoom < kept) {
                lowestByLabel.put(label, zoom);
            }
        }
        int[] kept = new int[ascendingIntegerZooms.length];
        int count = 0;
        for (int zoom : ascendingIntegerZooms) {
            Integer lowest = lowestByLabel.get(scaleLabel(zoom));
            // alwaysKeep levels are kept even when their label repeats, so the result can still
            // hold duplicate labels. A null alwaysKeep keeps nothing extra.
            if ((lowest != null && lowest == zoom) || contains(alwaysKeep, zoom)) {
                kept[count++] = zoom;
            }
        }
        // Trims the array to the levels actually kept. The input order is preserved.
        return Arrays.copyOf(kept, count);
    }

    private static boolean contains(int[] values, int target) {
        if (values == null) {
            return false;
        }
        for (int value : values) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    /** Flags each label that appears more than once. */
    static boolean[] sharedLabels(String[] labels) {
        // Quadratic in the number of labels, which is fine for a catalog of at most MAX_ZOOM −
        // MIN_ZOOM + 1 levels. Labels must be non-null.
        boolean[] shared = new boolean[labels.length];
        for (int i = 0; i < labels.length; i++) {
            for (int j = i + 1; j < labels.length; j++) {
                if (labels[i].equals(labels[j])) {
                    shared[i] = true;
                    shared[j] = true;
                }
            }
        }
        return shared;
    }

    /**
     * Library scale-bar rung for the live (possibly fractional) renderer zoom,
     * at the current canvas scale and tile size.
     */
    public static int scaleBarRung(double renderedZoom) {
        DistanceUnitAdapter adapter = isMetricNow() ? MetricUnitAdapter.INSTANCE : ImperialUnitAdapter.INSTANCE;
        return scaleBarValue(renderedZoom, referenceLatitude, adapter,
                liveCanvasScale(), liveTileSize());
    }

    // Picks the first scale-bar value whose bar fits within the scaled bitmap width
    // minus a 10 px margin; falls back to the last value.
    private static int scaleBarValue(double renderedZoom, double referenceLatitude,
                                     DistanceUnitAdapter unit, float scaleFactor,
                                     int tileSize) {
        double latitude = clampLatitude(referenceLatitude);
        double latitudeRad = Math.toRadians(latitude);
        // Metres per pixel is cos(lat) × circumference / (tileSize × 2^zoom). At 45°, 256 px tiles
        // and zoom 10 this is about 28,337,000 / 262,144 ≈ 108 m/px.
        double equatorPixels = (Math.cos(latitudeRad) * EARTH_CIRCUMFERENCE_METERS)
                / (tileSize * Math.pow(2, renderedZoom));
        double mpp = equatorPixels / unit.getMeterRatio();
        int[] values = unit.getScaleBarValues();
        // The bitmap width is scaled and truncated, then a 10 px margin is subtracted, also
        // scaled. At scale 2 this is (int)(BITMAP_WIDTH × 2) − 20.
        float scalebarPixel = (int) (DefaultMapScaleBar.BITMAP_WIDTH * scaleFactor) - scaleFactor * 10f;
        // Starting at the last entry makes that entry the result when no value fits. The library's
        // array order decides which fitting value comes first.
        int mlen = values[values.length - 1];
        for (int v : values) {
            mlen = v;
            if ((int) (v / mpp) < scalebarPixel) {
                return mlen;
            }
        }
        return mlen;
    }

    private static double clampLatitude(double latitudeDegrees) {
        if (Double.isNaN(latitudeDegrees)) {
            return DEFAULT_LATITUDE;
        }
        return Math.max(-85.0, Math.min(85.0, latitudeDegrees));
    }

    private static float liveCanvasScale() {
        float scale = CanvasAdapter.getScale();
        // A non-positive scale falls back to 1 so the bar width stays positive.
        return scale > 0f ? scale : 1f;
    }

    private static int liveTileSize() {
        int calculated = Tile.calculateTileSize();
        if (calculated > 0) {
            return calculated;
        }
        // Uses the computed tile size, then the library's SIZE, then 512 if both are non-positive.
        return Tile.SIZE > 0 ? Tile.SIZE : 512;
    }

    private static boolean isMetricNow() {
        // Metric is the default until UnitUtils has been initialised.
        return !UnitUtils.isInitialized() || UnitUtils.getInstance().isMetricDistance();
    }
}
