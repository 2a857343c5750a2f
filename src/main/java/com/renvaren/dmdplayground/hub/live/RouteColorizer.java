/*
 * Computes one color per pair of consecutive track points, so each color array has one entry fewer
 * than the point list. buildColoring counts usable speed and altitude samples, drops to uncolored
 * "plain" when the requested mode lacks data, and otherwise sends the route either to slope
 * coloring or to a gradient pipeline. That pipeline takes per-point values, smooths them with a
 * 3-point median inside each segment, derives a rounded display range from percentiles, and
 * indexes a 32-cell palette built once from the anchor colors. Index 3 of each row is the segment
 * key, compared exactly, and no smoothing, interpolation or color run crosses a key change.
 */
package com.renvaren.dmdplayground.hub.live;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Colorea un recorrido según velocidad, altitud o inclinación de la pendiente.
 *
 * Cada punto es un {@code double[]} con: tiempo (ms), latitud, longitud, clave de
 * segmento y, opcionalmente, altitud y velocidad del GPS (km/h). Los límites del
 * gradiente se calculan con percentiles de los valores suavizados.
 */
public abstract class RouteColorizer
{
    /**
     * Anchor colors for the gradient; buildGradientPalette interpolates evenly between each
     * adjacent pair.
     */
    public static final int[] paletteKeys = {-3444, -8841, -14495, -86454, -28360, -101847, -109534, -314082, -783073};
    /**
     * Ascending percent grades, paired index for index with slopeColors, so both arrays must keep
     * the same length.
     */
    public static final double[] slopeStops = {-30, -15, -5, 0, 5, 15, 25, 30};
    public static final int[] slopeColors = {-16773008, -14326805, -16337196, -14498466, -10752, -26624, -1096636, -8446691};
    private static final int gridSize = 32;
    /**
     * Static initializers run in declaration order; this must stay below paletteKeys, which
     * buildGradientPalette reads.
     */
    public static final int[] gradientPalette = buildGradientPalette();

    /**
     * Altitud u {@code NaN}.
     */
    public static double getAltitude(final double[] row)
    {
        // Rows with four or fewer entries carry no altitude.
        return row.length > 4 ? row[4] : Double.NaN;
    }

    /**
     * Returns a plain result with colors left null whenever no coloring applies; otherwise colors
     * holds one entry per consecutive point pair.
     */
    public static ColorResult buildColoring(final List<double[]> points, final String mode,
                                            final boolean speedEnabled, final boolean useKph, final boolean metric)
    {
        final ColorResult result = new ColorResult();
        final int size = points.size();

        // With fewer than two points there is no pair to color, and every availability flag stays
        // false.
        if (size < 2)
        {
            return result;
        }

        final double[] speeds = computeSpeeds(points);
        int speedValid = 0, altValid = 0;
        for (int i = 0; i < size; i++)
        {
            if (!Double.isNaN(speeds[i]))
            {
                speedValid++;
            }
            if (!Double.isNaN(getAltitude(points.get(i))))
            {
                altValid++;
            }
        }

        result.speedAvailable = speedEnabled && speedValid > 1;
        result.altitudeAvailable = altValid > 1;
        // Slope needs at least half the points to have altitude, e.g. 5 of 10, and never fewer
        // than 2.
        result.slopeAvailable = altValid >= Math.max(2, size * 0.5);

        final String requested = mode != null ? mode : "plain";

        // Elige el modo pedido solo si es posible con los datos de esta ruta.
        final String effective;

        // A null or unknown mode, or one whose data is missing, ends as plain.
        if ("speed".equals(requested) && !result.speedAvailable) effective = "plain";
        else if ("alt".equals(requested) && !result.altitudeAvailable) effective = "plain";
        else if ("slope".equals(requested) && !result.slopeAvailable) effective = "plain";
        else if ("speed".equals(requested) || "alt".equals(requested) || "slope".equals(requested)) effective = requested;
        else effective = "plain";

        if ("plain".equals(effective))
        {
            return result;
        }

        if ("slope".equals(effective))
        {
            result.mode = "slope";
            result.colors = colorBySlope(points);
            return result;
        }

        final boolean speed = "speed".equals(effective);
        final double[] raw = new double[size];
        for (int i = 0; i < size; i++)
        {
            raw[i] = speed ? speeds[i] : getAltitude(points.get(i));
        }

        final double[] smoothed = medianFilter(points, raw);
        // The unit flag is useKph for speed and metric for altitude.
        final boolean hasRange = computeRange(result, smoothed, speed, speed ? useKph : metric);

        // The range fails only when no smoothed value is usable, e.g. every speed below 3 km/h.
        if (!hasRange)
        {
            return result;
        }

        result.mode = effective;
        // Internal values are km/h and meters; these factors give display units, and
        // gradientColors divides by them to map the display range back.
        final double kphToMph = useKph ? 1 : 0.621371;
        final double meterToFt = metric ? 1 : 3.28084;
        result.colors = gradientColors(points, smoothed, result, speed ? kphToMph : meterToFt);
        return result;
    }

    public static final class ColorResult
    {
        public boolean speedAvailable;
        public boolean altitudeAvailable;
        public boolean slopeAvailable;
        public String mode = "plain";
        /**
         * Null unless a speed, altitude or slope coloring was produced.
         */
        public int[] colors;
        public int rangeMin, rangeMax; // Gradiente en unidades de visualización
        /**
         * True when the smallest or largest usable value fell outside the rounded range.
         */
        public boolean minClipped, maxClipped;

        public boolean hasAnyData()
        {
            return speedAvailable || altitudeAvailable || slopeAvailable;
        }
    }

    /**
     * Distancia haversine en metros entre dos puntos dados en grados.
     */
    public static double haversineDistance(final double lat1, final double lon1, final double lat2, final double lon2)
    {
        final double radLat1 = Math.toRadians(lat1);
        final double radLat2 = Math.toRadians(lat2);
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 1.27420176E07 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static int blendColors(final int color1, final int color2, final double factor)
    {
        // Each channel moves linearly from color1 toward color2; factor 0.5 gives the rounded
        // mean, and input alpha is dropped so the result is always opaque.
        final int r = (int) Math.round(((color1 >> 16 & 255) + ((color2 >> 16 & 255) - (color1 >> 16 & 255)) * factor));
        final int g = (int) Math.round(((color1 >> 8 & 255) + ((color2 >> 8 & 255) - (color1 >> 8 & 255)) * factor));
        final int b = (int) Math.round(((color1 & 255) + ((color2 & 255) - (color1 & 255)) * factor));
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public static double getSegmentKey(final List<double[]> points, final int index)
    {
        return points.get(index)[3];
    }

    // ====================================================================
    // Gradiente continuo por segmentos
    // ====================================================================

    /**
     * Divide los colores por segmentos contiguos.
     */
    public static List<int[]> splitSegments(final List<double[]> points, final int[] segmentColors)
    {
        // Each group holds the colors of one run of points sharing a segment key; runs of a single
        // point have no colors and are skipped.
        final List<int[]> groups = new ArrayList<int[]>();
        final int size = points.size();
        int groupStart = 0;

        for (int i = 1; i <= size; i++)
        {
            if (i >= size || getSegmentKey(points, i) != getSegmentKey(points, groupStart))
            {
                if (i - groupStart >= 2)
                {
                    // A run of points 3..6 owns colors 3, 4 and 5, which copyOfRange(3, 6)
                    // returns.
                    groups.add(Arrays.copyOfRange(segmentColors, groupStart, i - 1));
                }
                groupStart = i;
            }
        }

        return groups;
    }

    public static int[] gradientColors(final List<double[]> points, final double[] smoothed, final ColorResult result, final double factor)
    {
        final int size = points.size();
        final int[] colors = new int[size - 1];
        // rangeMin and rangeMax are at least a minimum span apart, so gSpan is never zero.
        final double gLo = result.rangeMin / factor;
        final double gHi = result.rangeMax / factor;
        final double gSpan = gHi - gLo;
        int lastCell = Integer.MIN_VALUE;

        for (int i = 1; i < size; i++)
        {
            // A pair spanning a segment change gets the fallback color and resets the hysteresis.
            if (getSegmentKey(points, i) != getSegmentKey(points, i - 1))
            {
                colors[i - 1] = 0xFF8B96A5;
                lastCell = Integer.MIN_VALUE;
                continue;
            }

            double a = smoothed[i - 1], b = smoothed[i];
            // With one smoothed end NaN the other end is used; with both NaN the pair has no cell.
            double mid = !Double.isNaN(a) && !Double.isNaN(b) ? (a + b) / 2 : (Double.isNaN(a) ? b : a);
            // Cell -1 marks no value; e.g. gLo 10, gHi 30, mid 20 gives 0.5 × 31 = 15.5, rounded
            // to 16.
            final int cell = Double.isNaN(mid) ? -1 : (int) Math.max(0, Math.min(gridSize - 1, Math.round((mid - gLo) / gSpan * (gridSize - 1))));
            // Histéresis: evita parpadear entre dos celdas adyacentes por ruido.
            if (lastCell == Integer.MIN_VALUE || lastCell != cell && (cell < 0 || lastCell < 0 || Math.abs(lastCell - cell) != 1))
            {
                // The cell only changes on the first pair, when either side is -1, or on a jump of
                // two or more cells; a move of exactly one cell keeps the previous color.
                lastCell = cell;
            }

            colors[i - 1] = lastCell < 0 ? 0xFF8B96A5 : gradientPalette[lastCell];
        }

        return colors;
    }

    /**
     * Calcula el rango del gradiente y lo escribe en {@code result}.
     */
    public static boolean computeRange(final ColorResult result, final double[] smoothed, final boolean speed, final boolean metric)
    {
        // Keeps only non-NaN values, and for speed only those of at least 3 km/h, packed into the
        // first n slots.
        final double[] values = new double[smoothed.length];
        int n = 0;

        for (final double value : smoothed)
        {
            if (!Double.isNaN(value) && (!speed || value >= 3))
            {
                values[n++] = value;
            }
        }
        if (n == 0)
        {
            return false;
        }

        Arrays.sort(values, 0, n);

        final double factor = speed ? (metric ? 1 : 0.621371) : (metric ? 1 : 3.28084);
        final int step = speed ? 5 : metric ? 50 : 200;
        final int minSpan = speed ? 20 : metric ? 100 : 400;

        // Percentiles: velocidad 5/95, altitud 2/98.
        final double pLo = speed ? 0.05 : 0.02;
        final double pHi = speed ? 0.95 : 0.98;
        // Percentile index in the sorted values; with n = 21 speeds the low end is index
        // round(0.05 × 20) = 1 and the high end index 19.
        final double loRaw = values[(int) Math.round(pLo * (n - 1))] * factor;
        final double hiRaw = values[(int) Math.round(pHi * (n - 1))] * factor;

        // Bounds snap outward to the step; e.g. 12.3 and 27.1 km/h give 10 and 30.
        int lo = (int) Math.floor(loRaw / step) * step;
        int hi = (int) Math.ceil(hiRaw / step) * step;

        // Too narrow a range is widened around its center; e.g. 10..25 (span 15) with minimum 20
        // recenters to 5..25.
        if (hi - lo < minSpan)
        {
            final double center = (lo + hi) / 2.0;
            lo = (int) Math.floor((center - minSpan / 2.0) / step) * step;
            hi = lo + minSpan;
        }

        // Recentering can push a speed range below zero, e.g. 0..5 becomes -10..10; shifting keeps
        // the span and gives 0..20.
        if (speed && lo < 0)
        {
            hi -= lo;
            lo = 0;
        }

        // Fuerza un número par de pasos en el rango.
        if (Math.round((hi - lo) / (double) step) % 2 != 0)
        {
            hi += step;
        }

        result.rangeMin = lo;
        result.rangeMax = hi;
        // Clipping compares raw extremes against the bounds converted back, with a small tolerance
        // for rounding.
        result.minClipped = values[0] < lo / factor - 1e-6;
        result.maxClipped = values[n - 1] > hi / factor + 1e-6;
        return true;
    }

    // ====================================================================
    // Coloreo por inclinación de pendiente
    // ====================================================================

    public static int[] colorBySlope(final List<double[]> points)
    {
        final int size = points.size();
        final int[] colors = new int[size - 1];
        // Everything starts at the fallback color; fillSlopeSegment overwrites only segments with
        // enough altitude.
        Arrays.fill(colors, 0xFF8B96A5);
        int segStart = 0;

        for (int i = 1; i <= size; i++)
        {
            if (i >= size || getSegmentKey(points, i) != getSegmentKey(points, segStart))
            {
                // end is exclusive, so each call receives one run of points sharing a key.
                fillSlopeSegment(points, segStart, i, colors);
                segStart = i;
            }
        }

        return colors;
    }

    public static void fillSlopeSegment(final List<double[]> points, final int start, final int end, final int[] colors)
    {
        final int n = end - start;

        if (n < 2)
        {
            return; // < 2 puntos: segmento de 1 punto, queda en gris
        }

        final double[] alt = new double[n];
        int validAlt = 0;

        for (int j = 0; j < n; j++)
        {
            alt[j] = getAltitude(points.get(start + j));
            if (!Double.isNaN(alt[j])) validAlt++;
        }
        // Same half-of-points rule as buildColoring, applied per segment.
        if (validAlt < Math.max(2, n * 0.5))
        {
            return; // Sin altitud fiable; queda en gris
        }

        final int segCount = n - 1;
        final double[] dist = new double[segCount];
        for (int j = 0; j < segCount; j++)
        {
            final double[] p1 = points.get(start + j), p2 = points.get(start + j + 1);
            dist[j] = haversineDistance(p1[1], p1[2], p2[1], p2[2]);
        }

        // Missing altitudes are filled by distance along the segment before grades are taken.
        if (validAlt < n)
        {
            final double[] cum = new double[n];
            for (int j = 1; j < n; j++) cum[j] = cum[j - 1] + dist[j - 1];

            int lastFixed = -1;
            for (int j = 0; j <= n; j++)
            {
                if (j >= n || !Double.isNaN(alt[j]))
                {
                    for (int k = lastFixed + 1; k < j; k++)
                    {
                        if (lastFixed < 0)
                        {
                            // Gaps before the first known altitude copy it.
                            alt[k] = alt[j];
                        }
                        else if (j == n)
                        {
                            // Gaps after the last known altitude copy that one.
                            alt[k] = alt[lastFixed];
                        }
                        else
                        {
                            final double total = cum[j] - cum[lastFixed];
                            final double ratio = total > 0 ? (cum[k] - cum[lastFixed]) / total : 0;
                            // Interior gaps interpolate by cumulative distance; known 100 m at 20
                            // m along and 130 m at 50 m give 110 m at 30 m.
                            alt[k] = alt[lastFixed] + (alt[j] - alt[lastFixed]) * ratio;
                        }
                    }
                    lastFixed = j;
                }
            }
        }

        final double[] grade = new double[segCount];
        for (int j = 0; j < segCount; j++)
        {
            // Grade in percent, clamped to ±50; pairs under 5 m apart count as flat, e.g. a 2 m
            // rise over 20 m gives 10.
            grade[j] = dist[j] >= 5 ? Math.max(-50, Math.min(50, (alt[j + 1] - alt[j]) / dist[j] * 100)) : 0;
        }

        final double[] smooth = new double[segCount];
        for (int j = 0; j < segCount; j++)
        {
            double sum = 0;
            int count = 0;
            // Moving average over up to five grades centered on j, narrowed at the segment ends.
            for (int k = Math.max(0, j - 2); k <= Math.min(n - 2, j + 2); k++)
            {
                sum += grade[k];
                count++;
            }
            smooth[j] = sum / count;
        }

        int j = 0;
        while (j < segCount)
        {
            double accDist = 0, accGrade = 0;
            int k = j;
            // Grades are grouped into blocks of at least 40 m, or whatever remains at the end, and
            // each block gets a single color.
            while (k < segCount && accDist < 40)
            {
                // The 0.01 floor keeps accDist above zero, so the division below is defined even
                // for zero-length pairs.
                final double d = Math.max(dist[k], 0.01);
                accGrade += smooth[k] * d;
                accDist += d;
                k++;
            }

            // Distance-weighted block grade, clamped to ±30 and rounded to a whole percent.
            final double avg = Math.round(Math.max(-30, Math.min(30, accGrade / accDist)));
            final int color = colorForValue(avg);
            for (int m = j; m < k; m++) colors[start + m] = color;
            j = k;
        }
    }

    public static int colorForValue(final double value)
    {
        // E.g. 10 falls between stops 5 and 15, giving an even blend of slopeColors[4] and
        // slopeColors[5].
        double clamped = Math.max(slopeStops[0], Math.min(slopeStops[slopeStops.length - 1], value));
        for (int i = 0; i < slopeStops.length - 1; i++)
        {
            if (clamped <= slopeStops[i + 1])
            {
                final double range = slopeStops[i + 1] - slopeStops[i];
                final double pct = range > 0 ? (clamped - slopeStops[i]) / range : 0;
                return blendColors(slopeColors[i], slopeColors[i + 1], pct);
            }
        }
        // Reached only by NaN, which fails every comparison above.
        return slopeColors[slopeColors.length - 1];
    }

    // ====================================================================
    // Filtro mediana de 3 puntos y velocidad por punto
    // ====================================================================

    /**
     * Suaviza {@code raw} con mediana de 3 puntos.
     */
    public static double[] medianFilter(final List<double[]> points, final double[] raw)
    {
        final int size = raw.length;
        final double[] result = new double[size];
        final double[] buffer = new double[3];

        for (int i = 0; i < size; i++)
        {
            int count = 0;

            for (int j = i - 1; j <= i + 1; j++)
            {
                if (j < 0 || j >= size) continue;
                if (Double.isNaN(raw[j])) continue;
                // Neighbors from another segment are excluded, so a window may hold one, two or
                // three values.
                if (getSegmentKey(points, j) != getSegmentKey(points, i)) continue;
                buffer[count++] = raw[j];
            }

            // Three values give the middle one, two their mean, one itself; e.g. 10, 80, 12
            // smooths the spike to 12.
            Arrays.sort(buffer, 0, count);
            if (count == 0) result[i] = Double.NaN;
            else if (count == 2) result[i] = (buffer[0] + buffer[1]) / 2;
            else result[i] = buffer[(count - 1) / 2];
        }

        // Forward fill then backward fill cover NaN gaps from the nearest value in the same
        // segment; a segment with no values stays NaN.
        for (int i = 1; i < size; i++)
        {
            if (Double.isNaN(result[i]) && getSegmentKey(points, i) == getSegmentKey(points, i - 1))
            {
                result[i] = result[i - 1];
            }
        }

        for (int i = size - 2; i >= 0; i--)
        {
            if (Double.isNaN(result[i]) && getSegmentKey(points, i) == getSegmentKey(points, i + 1))
            {
                result[i] = result[i + 1];
            }
        }

        return result;
    }

    /**
     * Velocidad por punto en km/h: usa el canal velocidad del GPS si es válido; si no, la calcula de
     * la distancia entre puntos consecutivos. Devuelve {@code NaN} si no puede.
     */
    public static double[] computeSpeeds(final List<double[]> points)
    {
        final int size = points.size();
        final double[] speeds = new double[size];

        for (int i = 0; i < size; i++)
        {
            final double[] point = points.get(i);
            double computed = Double.NaN;

            // Derived speed needs a previous point in the same segment, so each segment's first
            // point relies on GPS speed alone.
            if (i > 0 && points.get(i - 1)[3] == point[3])
            {
                final double[] prev = points.get(i - 1);
                final double deltaSeconds = (point[0] - prev[0]) / 1000;

                // Pairs with no elapsed time or more than 60 s apart give no derived speed; e.g.
                // 20 m in 2 s is 10 m/s, or 36 km/h.
                if (deltaSeconds > 0 && deltaSeconds <= 60)
                {
                    final double distance = haversineDistance(prev[1], prev[2], point[1], point[2]);
                    computed = distance / deltaSeconds * 3.6;
                    // Derived speeds above 250 km/h are discarded.
                    if (computed > 250) computed = Double.NaN;
                }
            }

            final double gpsSpeed = point.length > 5 ? point[5] : Double.NaN;
            double speedOut;

            // GPS speed in 0..250 is used, unless it reads below 1 while the derived speed exceeds
            // 10, e.g. 0.5 against 36 yields 36.
            if (!Double.isNaN(gpsSpeed) && gpsSpeed >= 0 && gpsSpeed <= 250)
            {
                // Si el GPS da casi 0 pero la velocidad derivada supera 10 km/h, se usa la derivada.
                speedOut = gpsSpeed < 1 && !Double.isNaN(computed) && computed > 10 ? computed : gpsSpeed;
            }
            else
            {
                // Without usable GPS speed, the derived value, possibly NaN, is used.
                speedOut = computed;
            }

            speeds[i] = speedOut;
        }

        return speeds;
    }

    /**
     * Construye la paleta de 32 celdas interpolando los anclajes de {@code paletteKeys}.
     */
    public static int[] buildGradientPalette()
    {
        final int[] palette = new int[gridSize];

        for (int i = 0; i < gridSize; i++)
        {
            // t spreads the 32 cells over the anchor intervals; cell 4 gives t ≈ 1.03, mostly the
            // second anchor.
            final double t = i / (double) (gridSize - 1) * (paletteKeys.length - 1);
            // The min keeps lo + 1 in bounds at the last cell, where t equals the last index and
            // the blend factor becomes 1.
            final int lo = Math.min(paletteKeys.length - 2, (int) Math.floor(t));
            palette[i] = blendColors(paletteKeys[lo], paletteKeys[lo + 1], t - lo);
        }

        return palette;
    }
}
