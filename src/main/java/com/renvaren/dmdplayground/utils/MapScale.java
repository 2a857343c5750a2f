package com.renvaren.dmdplayground.utils;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.HashMap;
import java.util.Map;

import org.oscim.backend.CanvasAdapter;
import org.oscim.core.Tile;
import org.oscim.scalebar.DefaultMapScaleBar;
import org.oscim.scalebar.DistanceUnitAdapter;
import org.oscim.scalebar.ImperialUnitAdapter;
import org.oscim.scalebar.MetricUnitAdapter;

/**
 * Picks and formats map scale bar values for a zoom level at the current latitude, in metric or
 * imperial units.
 */
public abstract class MapScale {

    /**
     * Stays at 45 until setLatitude() accepts a value.
     */
    public static volatile double latitude = 45.0;

    public static double clampLatitude(double latitude) {
        // NaN becomes 45, and other values are clamped to ±85. cos(85°) is about 0.087, so the
        // ground resolution stays positive.
        return Double.isNaN(latitude) ? 45.0 : Math.max(-85, Math.min(85, latitude));
    }

    public static boolean contains(int[] values, int value) {
        if (values == null) {
            return false;
        }
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps, for each distinct label, only the smallest value that shows it, plus any value
     * listed in keep.
     */
    public static int[] uniqueByScale(int[] values, int... keep) {
        Map<String, Integer> byLabel = new HashMap<>();
        for (int v : values) {
            String label = formatScale(v);
            Integer existing = byLabel.get(label);
            // On equal labels the smallest value wins.
            if (existing == null || v < existing) {
                byLabel.put(label, v);
            }
        }
        // Input order is kept. The array is sized for all values and then trimmed to count.
        int[] out = new int[values.length];
        int count = 0;
        for (int v : values) {
            Integer keptForLabel = byLabel.get(formatScale(v));
            if ((keptForLabel != null && keptForLabel == v) || contains(keep, v)) {
                out[count++] = v;
            }
        }
        return java.util.Arrays.copyOf(out, count);
    }

    public static boolean useMetricUnits() {
        // Metric is the default while UnitUtils isn't initialized.
        return !com.renvaren.dmdplayground.utils.UnitUtils.isInitialized()
                || com.renvaren.dmdplayground.utils.UnitUtils.getInstance().isMetricDistance();
    }

    /** Display density, or 1 while it isn't known. */
    public static float getDensity() {
        float density = CanvasAdapter.getDeviceScale();
        return density > 0.0f ? density : 1.0f;
    }

    /** Map tile size in pixels, falling back to a default and then to 512. */
    public static int getTileSize() {
        int tileSize = Tile.SIZE;
        if (tileSize > 0) {
            return tileSize;
        }
        int displayTvTileSize = Tile.calculateTileSize();
        return displayTvTileSize > 0 ? displayTvTileSize : 512;
    }

    public static String formatScaleMetric(int zoom) {
        DistanceUnitAdapter scale = MetricUnitAdapter.INSTANCE;
        // This uses a fixed 45°, density 1 and 256-px tiles, not the current latitude or device.
        return scale.getScaleText(zoomForDistance(zoom, 45.0, scale, 1f, 256));
    }

    /**
     * Scale bar value picked for the given ground resolution, converted to metres, in the
     * user's units.
     */
    public static double scaleMeters(double metersPerPixel) {
        return scaleMetersFor(metersPerPixel, useMetricUnits(), getDensity());
    }

    /**
     * Parameterised core of scaleMeters().
     */
    public static double scaleMetersFor(double metersPerPixel, boolean metric, float density) {
        DistanceUnitAdapter scale = metric ? MetricUnitAdapter.INSTANCE : ImperialUnitAdapter.INSTANCE;
        int step = pickScaleStep(metersPerPixel, scale, density);
        // The step is in the scale's units. For example, a metric step of 500 with meterRatio 1
        // gives 500 m.
        return step * scale.getMeterRatio();
    }

    public static int zoomForScale(double kilometres) {
        DistanceUnitAdapter scale = useMetricUnits()
                ? MetricUnitAdapter.INSTANCE
                : ImperialUnitAdapter.INSTANCE;
        return zoomForDistance(kilometres, latitude, scale, getDensity(), getTileSize());
    }

    /**
     * Scale bar value for a zoom level at the given latitude: the ground resolution there (earth
     * circumference times the latitude's cosine, over the map's width in pixels) picks the step.
     */
    public static int zoomForDistance(double zoom, double latitude, DistanceUnitAdapter scale, float density, int tileSize) {
        // At zoom 0, latitude 0 and 256-px tiles this is 40075016.686 / 256 ≈ 156543 m per pixel.
        // At 60° cos is 0.5, so it halves.
        return pickScaleStep(Math.cos(Math.toRadians(clampLatitude(latitude))) * 4.0075016686E07
                / (tileSize * Math.pow(2.0, zoom)), scale, density);
    }

    /**
     * First scale value whose bar fits the scale bar width (less a 10 dp margin), else the last one.
     */
    public static int pickScaleStep(double metersPerPixel, DistanceUnitAdapter scale, float density) {
        // Converts metres per pixel into the scale's units per pixel.
        double stepInMeters = metersPerPixel / scale.getMeterRatio();
        int[] lengths = scale.getScaleBarValues();
        // The width is truncated to whole pixels before the margin is taken off. At density 2 the
        // margin is 20 px.
        float maxPixels = (int) (DefaultMapScaleBar.BITMAP_WIDTH * density);
        float limit = maxPixels - 10 * density;
        for (int length : lengths) {
            // Values are tried in array order, and the pixel length is truncated before comparing.
            if ((int) (length / stepInMeters) < limit) {
                return length;
            }
        }
        // No value fits, so the last one is used. An empty scaleValues() array would throw here.
        return lengths[lengths.length - 1];
    }

    /** Scale label for a zoom level, in the user's units. */
    public static String formatDistanceDefault(double zoom) {
        return formatDistance(zoom, useMetricUnits());
    }

    /**
     * Scale label for a zoom level at the current latitude.
     */
    public static String formatDistance(double zoom, boolean metric) {
        DistanceUnitAdapter scale = metric ? MetricUnitAdapter.INSTANCE : ImperialUnitAdapter.INSTANCE;
        return scale.getScaleText(zoomForDistance(zoom, latitude, scale, getDensity(), getTileSize()));
    }

    public static String formatScale(int zoom) {
        return formatDistance(zoom, useMetricUnits());
    }

    /**
     * Labels for a list of zoom levels; a label that would otherwise repeat gets its zoom value
     * added.
     */
    public static String[] formatScaleLabels(Context context, int[] zooms) {
        String[] labels = new String[zooms.length];
        for (int i = 0; i < zooms.length; i++) {
            labels[i] = formatScale(zooms[i]);
        }
        boolean[] duplicates = findDuplicates(labels);
        String[] result = new String[zooms.length];
        for (int i = 0; i < zooms.length; i++) {
            // Only labels that repeat get the zoom value through the string resource. Unique
            // labels are used as is.
            result[i] = duplicates[i]
                    ? context.getString(ResourceIds2.scale_label_with_value, labels[i], Integer.valueOf(zooms[i]))
                    : labels[i];
        }
        return result;
    }

    /**
     * Marks every label that appears more than once in the list.
     */
    public static boolean[] findDuplicates(String[] labels) {
        boolean[] duplicateIndices = new boolean[labels.length];
        // Compares every pair, quadratic in the list size. A null label throws
        // NullPointerException.
        for (int i = 0; i < labels.length; i++) {
            for (int j = i + 1; j < labels.length; j++) {
                if (labels[i].equals(labels[j])) {
                    duplicateIndices[i] = true;
                    duplicateIndices[j] = true;
                }
            }
        }
        return duplicateIndices;
    }

    /** Stores the latitude used for scale values; out-of-range or NaN values are ignored. */
    public static void setLatitude(double value) {
        // Out-of-range values are ignored here rather than clamped as in clampLatitude().
        if (value < -85.0 || value > 85.0 || Double.isNaN(value)) {
            return;
        }
        latitude = value;
    }
}
