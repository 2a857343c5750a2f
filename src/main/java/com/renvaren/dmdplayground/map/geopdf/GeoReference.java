package com.renvaren.dmdplayground.map.geopdf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The georeference of one GeoPDF map: 6 affine coefficients that take a page pixel to the
 * normalised Web Mercator world frame (0..1 at zoom 0), the neatline polygon in page pixels,
 * and the page size.
 */
public final class GeoReference {

    /**
     * The six coefficients map a page pixel to the world frame as x = A*px + B*py + C and y = D*px
     * + E*py + F.
     */
    public final double coefA;
    public final double coefB;
    public final double coefC;
    public final double coefD;
    public final double coefE;
    public final double coefF;
    /** Page pixel polygon outlining the map sheet: pairs {x0,y0,x1,y1,...}. */
    public final double[] neatline;
    /** Page size, stored as "w" and "h". */
    public final double width;
    public final double height;

    /**
     * Only coef[0..5] are read, so a shorter array throws. The neatline array is kept by
     * reference, not copied.
     */
    public GeoReference(double[] coef, double[] neatline, double width, double height) {
        this.coefA = coef[0];
        this.coefB = coef[1];
        this.coefC = coef[2];
        this.coefD = coef[3];
        this.coefE = coef[4];
        this.coefF = coef[5];
        this.neatline = neatline;
        this.width = width;
        this.height = height;
    }

    /** Parse the layout JSON written by {@link #toJson}. */
    public static GeoReference fromJson(JSONObject json) throws JSONException {
        JSONArray coefArr = json.getJSONArray("coef");
        double[] coef = new double[6];
        // Exactly six values are read. Extra entries are ignored, and fewer make getDouble throw a
        // JSONException.
        for (int i = 0; i < 6; i++) {
            coef[i] = coefArr.getDouble(i);
        }
        JSONArray nlArr = json.getJSONArray("neatline");
        double[] neatline = new double[nlArr.length()];
        for (int i = 0; i < neatline.length; i++) {
            neatline[i] = nlArr.getDouble(i);
        }
        return new GeoReference(coef, neatline,
                json.getDouble("w"), json.getDouble("h"));
    }

    /** Web Mercator conversions between the normalised world frame and lon/lat. */
    public abstract static class WebMercator {
        public static double longitudeFromTileX(double tileX) {
            return tileX * 360.0 - 180.0;
        }

        public static double latitudeFromTileY(double tileY) {
            // This is the inverse of tileYFromLatitude: tileY 0 gives about 85.05°, 0.5 gives 0°,
            // and 1 gives about -85.05°.
            return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * tileY))));
        }

        public static double tileXFromLongitude(double longitude) {
            return (longitude + 180.0) / 360.0;
        }

        public static double tileYFromLatitude(double latitude) {
            // Clamp to the Web Mercator latitude limit so the log stays finite at the poles. At
            // ±85.05112878 the result is about 0 or 1.
            double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
            double sinLat = Math.sin(Math.toRadians(lat));
            return 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        }
    }

    /** Neatline box size (first two points), with width and height swapped for 90/270 degrees. */
    public static double[] sizeForRotation(double[] neatline, int rotationDegrees) {
        double neatlineWidth = Math.abs(neatline[2] - neatline[0]);
        double neatlineHeight = Math.abs(neatline[3] - neatline[1]);
        // Normalise to 0..359, including negative input, so that -90 is treated as 270.
        int rotation = ((rotationDegrees % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new double[]{neatlineHeight, neatlineWidth};
        }
        return new double[]{neatlineWidth, neatlineHeight};
    }

    /** Offset of the page point {@code (corner, y)} from the neatline box (first two points),
     * in the page frame turned by {@code rotationDegrees}. */
    public static double[] rotateNeatlinePoint(double corner, double y, double[] neatline, int rotationDegrees) {
        double neatlineMinX = Math.min(neatline[0], neatline[2]);
        double neatlineMaxX = Math.max(neatline[0], neatline[2]);
        double neatlineMinY = Math.min(neatline[1], neatline[3]);
        double neatlineMaxY = Math.max(neatline[1], neatline[3]);
        int rotation = ((rotationDegrees % 360) + 360) % 360;
        switch (rotation) {
            case 90:
                return new double[]{y - neatlineMinY, corner - neatlineMinX};
            case 180:
                return new double[]{neatlineMaxX - corner, y - neatlineMinY};
            case 270:
                return new double[]{neatlineMaxY - y, neatlineMaxX - corner};
            default:
                // This branch covers 0 and any angle that is not a multiple of 90. Y is measured
                // down from the box's max-y edge.
                return new double[]{corner - neatlineMinX, neatlineMaxY - y};
        }
    }

    public double pixelToX(double px, double py) {
        return coefA * px + coefB * py + coefC;
    }

    public double pixelToY(double px, double py) {
        return coefD * px + coefE * py + coefF;
    }

    /** Does the bounding box of the mapped neatline intersect tile {@code (tileX, tileY)} at zoom {@code z}? */
    public boolean intersectsTile(int tileX, int tileY, int z) {
        // Each tile spans 1/scale of the world. For example, z=3 gives scale 8, so tile 5 covers x
        // from 0.625 to 0.75.
        double scale = 1L << z;
        double[] bounds = getBounds();
        // The comparisons are strict, so a tile that only touches the bounds along an edge does
        // not count as intersecting.
        return (tileX + 1) / scale > bounds[0] && tileX / scale < bounds[2]
                && (tileY + 1) / scale > bounds[1] && tileY / scale < bounds[3];
    }

    /**
     * Row-major 3x3 affine matrix taking page pixels to pixels of tile {@code (tileX, tileY)}
     * at zoom {@code z}, for tiles of {@code tileSize} pixels.
     */
    public float[] getTileTransform(int tileX, int tileY, int z, int tileSize) {
        // The tile pixel is (world * scale - tileX) * tileSize. For example, with z=1 and tileSize
        // 256, world x 0.75 maps to (1.5 - 1) * 256 = 128 px in tile 1.
        double scale = 1L << z;
        double f = scale * tileSize;
        double tx = coefC * scale - tileX;
        double ty = coefF * scale - tileY;
        // [ a b c ] mapping (x, y) page pixels to tile pixels.
        return new float[]{
                (float) (coefA * f), (float) (coefB * f), (float) (tx * tileSize),
                (float) (coefD * f), (float) (coefE * f), (float) (ty * tileSize),
                0f, 0f, 1f};
    }

    /** {minX, minY, maxX, maxY} of the neatline points in the world frame. */
    public double[] getBounds() {
        // An empty neatline leaves min at MAX_VALUE and max at -MAX_VALUE. A trailing odd value is
        // skipped.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i + 1 < neatline.length; i += 2) {
            double x = pixelToX(neatline[i], neatline[i + 1]);
            double y = pixelToY(neatline[i], neatline[i + 1]);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    /**
     * This picks the deepest zoom at which the larger span still fits in one tile. For example, a
     * span of 0.01 gives floor(log2 100) = 6. The result is clamped to 0..20.
     */
    public int getZoomLevel() {
        double[] bounds = getBounds();
        double width = bounds[2] - bounds[0];
        double height = bounds[3] - bounds[1];
        double span = Math.max(width, height);
        // A zero span, or the negative span an empty neatline produces, falls back to zoom 10.
        if (span <= 0) {
            return 10;
        }
        return Math.max(0, Math.min(20, (int) Math.floor(Math.log(1.0 / span) / Math.log(2.0))));
    }

    /** {minLatitude, minLongitude, maxLatitude, maxLongitude} over the neatline-derived bounds,
     * for zoomToBounding. */
    public double[] getLatLonBounds() {
        // World y grows southward, so max y gives the minimum latitude and min y gives the
        // maximum.
        double[] bounds = getBounds();
        return new double[]{
                WebMercator.latitudeFromTileY(bounds[3]),
                WebMercator.longitudeFromTileX(bounds[0]),
                WebMercator.latitudeFromTileY(bounds[1]),
                WebMercator.longitudeFromTileX(bounds[2])
        };
    }

    /**
     * This is a cofactor expansion along the first row.
     */
    public static double determinant3(double[][] matrix) {
        return matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1])
                - matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0])
                + matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0]);
    }

    /**
     * Least-squares fit of the 6 affine coefficients taking (pixelX, pixelY) to (tileX, tileY).
     * Returns null for fewer than 3 points or a singular system.
     */
    public static double[] fitCoefficients(
            double[] pixelX, double[] pixelY, double[] tileX, double[] tileY) {
        // Least-squares normal equations: both output rows share one 3x3 matrix and differ only in
        // the right-hand side. The arrays are read up to pixelX.length.
        int count = pixelX.length;
        // An affine fit needs at least 3 points. Collinear points give a singular matrix, which is
        // reported as null.
        if (count < 3) return null;
        double sxx = 0;
        double sxy = 0;
        double sx = 0;
        double syy = 0;
        double sy = 0;
        double sxz = 0;
        double syz = 0;
        double sz = 0;
        double sxw = 0;
        double syw = 0;
        double sw = 0;
        for (int i = 0; i < count; i++) {
            double x = pixelX[i];
            double y = pixelY[i];
            sxx += x * x;
            sxy += x * y;
            sx += x;
            syy += y * y;
            sy += y;
            sxz += x * tileX[i];
            syz += y * tileX[i];
            sz += tileX[i];
            sxw += x * tileY[i];
            syw += y * tileY[i];
            sw += tileY[i];
        }
        double[][] normal = {
                {sxx, sxy, sx},
                {sxy, syy, sy},
                {sx, sy, count}
        };
        double[] row1 = solveLinear3(normal, new double[]{sxz, syz, sz});
        double[] row2 = solveLinear3(normal, new double[]{sxw, syw, sw});
        if (row1 == null || row2 == null) return null;
        return new double[]{row1[0], row1[1], row1[2], row2[0], row2[1], row2[2]};
    }

    /** Cramer's rule for a 3x3 system; null when the determinant is too close to zero. */
    public static double[] solveLinear3(double[][] matrix, double[] values) {
        double determinant = determinant3(matrix);
        // The threshold is relative to the diagonal product (at least 1), so large pixel sums
        // don't make a well-conditioned system look singular.
        double magnitude = Math.max(1, Math.abs(matrix[0][0] * matrix[1][1] * matrix[2][2]));
        if (Math.abs(determinant) < magnitude * 1.0e-12) return null;
        double[] solution = new double[3];
        for (int component = 0; component < 3; component++) {
            // Rows are cloned so that replacing a column leaves the caller's matrix untouched.
            double[][] replaced = {
                    matrix[0].clone(),
                    matrix[1].clone(),
                    matrix[2].clone()
            };
            for (int row = 0; row < 3; row++) replaced[row][component] = values[row];
            solution[component] = determinant3(replaced) / determinant;
        }
        return solution;
    }

    /** Persistence: the JSON layout read back by {@link #fromJson}. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The keys and order must match fromJson for a round trip.
        JSONArray coefArr = new JSONArray(new double[]{coefA, coefB, coefC, coefD, coefE, coefF});
        json.put("coef", coefArr);
        JSONArray nlArr = new JSONArray();
        for (double v : neatline) {
            nlArr.put(v);
        }
        json.put("neatline", nlArr);
        json.put("w", width);
        json.put("h", height);
        return json;
    }
}
