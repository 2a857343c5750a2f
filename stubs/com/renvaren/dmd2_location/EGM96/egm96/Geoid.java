package com.renvaren.dmd2_location.EGM96.egm96;

import com.renvaren.dmd2_location.EGM96.Location;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendored EGM96 geoid library (no registry serves it). It reads the standard
 * EGM96 15-minute grid, WW15MGH.GRD (a header "south north west east dlat dlon", then the heights
 * in metres row by row from north to south, west to east), from the class path and interpolates
 * bilinearly. The grid data isn't shipped: without it init() returns false and the offset is 0.
 */
public final class Geoid {
    private static double south, north, west, dLat, dLon;
    private static int rows, columns;
    private static float[] heights;

    private Geoid() {
    }

    public static synchronized boolean init() {
        if (heights != null) {
            return true;
        }
        try (InputStream in = Geoid.class.getResourceAsStream("/WW15MGH.GRD")) {
            if (in == null) {
                return false;
            }
            StreamTokenizer tokens = new StreamTokenizer(new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)));
            double[] header = new double[6];
            for (int i = 0; i < 6; i++) {
                header[i] = next(tokens);
            }
            south = header[0];
            north = header[1];
            west = header[2];
            dLat = header[4];
            dLon = header[5];
            rows = (int) Math.round((north - south) / dLat) + 1;
            columns = (int) Math.round((header[3] - west) / dLon) + 1;
            float[] grid = new float[rows * columns];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = (float) next(tokens);
            }
            heights = grid;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static double next(StreamTokenizer tokens) throws java.io.IOException {
        if (tokens.nextToken() != StreamTokenizer.TT_NUMBER) {
            throw new java.io.IOException("bad EGM96 grid");
        }
        return tokens.nval;
    }

    /** Geoid height above the WGS84 ellipsoid in metres, or 0 when no grid is loaded. */
    public static double getOffset(Location location) {
        float[] grid = heights;
        if (grid == null) {
            return 0;
        }
        double row = (north - Math.max(south, Math.min(north, location.getLatitude()))) / dLat;
        double lon = location.getLongitude() - west;
        lon = ((lon % 360) + 360) % 360;
        double column = lon / dLon;
        int r0 = Math.min((int) row, rows - 2);
        int c0 = Math.min((int) column, columns - 2);
        double fr = row - r0;
        double fc = column - c0;
        double top = grid[r0 * columns + c0] * (1 - fc) + grid[r0 * columns + c0 + 1] * fc;
        double bottom = grid[(r0 + 1) * columns + c0] * (1 - fc) + grid[(r0 + 1) * columns + c0 + 1] * fc;
        return top * (1 - fr) + bottom * fr;
    }
}
