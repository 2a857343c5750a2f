package com.renvaren.dmdplayground.hub.trips;

import android.location.Location;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.util.ArrayList;
import java.util.List;

/** A shared route's points as {lat, lon} pairs: read from what the route offers, thinned, measured. */
public final class RouteGeometry {

    private RouteGeometry() {}

    /**
     * The points as {lat, lon}; a point may come as a double[] pair, a GpxPoint or a Location.
     * Points outside the valid range, and (0, 0), are left out.
     */
    public static List<double[]> parse(List points) {
        List<double[]> out = new ArrayList<>();
        if (points == null) return out;
        for (Object o : points) {
            double lat, lon;
            if (o instanceof double[] && ((double[]) o).length >= 2) {
                lat = ((double[]) o)[0];
                lon = ((double[]) o)[1];
            } else if (o instanceof GpxPoint) {
                lat = ((GpxPoint) o).getLatitude();
                lon = ((GpxPoint) o).getLongitude();
            } else if (o instanceof Location) {
                lat = ((Location) o).getLatitude();
                lon = ((Location) o).getLongitude();
            } else {
                continue;
            }
            if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180
                    || (lat == 0 && lon == 0)) continue;
            out.add(new double[] {lat, lon});
        }
        return out;
    }

    /** A route needs two points at least. */
    public static boolean isUsable(List<double[]> points) {
        return points != null && points.size() >= 2;
    }

    /** At most maxPoints of the points, evenly spread, first and last always kept. */
    public static List<double[]> simplify(List<double[]> points, int maxPoints) {
        int n = points.size();
        if (n <= maxPoints || maxPoints < 2) return new ArrayList<>(points);
        List<double[]> out = new ArrayList<>(maxPoints);
        double step = (n - 1) / (double) (maxPoints - 1);
        for (int i = 0; i < maxPoints - 1; i++) {
            out.add(points.get((int) Math.round(i * step)));
        }
        out.add(points.get(n - 1));
        return out;
    }

    public static double lengthMeters(List<double[]> points) {
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            total += GeoMath.distanceMeters(a[0], a[1], b[0], b[1]);
        }
        return total;
    }
}
