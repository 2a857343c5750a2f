/*
 * Turns fire points near a location into drawable danger areas. fetchPointsAndAreas loads points
 * from FirmsRadiusCache, groups them with DBSCAN over haversine distances, and builds one FireArea
 * per cluster with a polygon, centroid, point count, average confidence and farthest-point radius.
 * Polygons come from a convex hull computed in a local metre-based projection around the centroid
 * and mapped back to degrees. Square fallbacks cover clusters whose hull has no area. Result
 * returns the raw points alongside the areas so callers can draw both.
 */
package com.renvaren.dmd2launcher.Map.FiresCheck;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.oscim.core.GeoPoint;

public final class FireAreas {

    public static final class FireArea {
        public final List<GeoPoint> polygon; // convex hull (or approximation)
        public final GeoPoint centroid;
        public final int count;
        /**
         * Null when no point in the cluster carried a confidence.
         */
        public final Double avgConfidencePct;
        /**
         * Distance in km from the centroid to the farthest point of the cluster.
         */
        public final double maxRadiusKm;

        public FireArea(List<GeoPoint> polygon, GeoPoint centroid, int count, Double avgConfidencePct, double maxRadiusKm) {
            this.polygon = polygon;
            this.centroid = centroid;
            this.count = count;
            this.avgConfidencePct = avgConfidencePct;
            this.maxRadiusKm = maxRadiusKm;
        }

        @Override public String toString() { return "FireArea{count="+count+", centroid="+centroid+", maxR="+maxRadiusKm+"km}"; }
    }

    public static final class Result {
        public final List<FirmsRadiusCache.FirePoint> points;
        public final List<FireArea> areas;
        public Result(List<FirmsRadiusCache.FirePoint> points, List<FireArea> areas) {
            this.points = points; this.areas = areas;
        }
    }

    /** Convenience: fetch within radius, cluster via DBSCAN (neighborKm in km), build convex hulls as areas. */
    public static Result fetchPointsAndAreas(Context ctx, double lat, double lon,
                                                    double radiusKm, double neighborKm, int minPts) throws IOException {
        List<FirmsRadiusCache.FirePoint> points = FirmsRadiusCache.firesWithin(ctx, lat, lon, radiusKm);
        // Cluster
        List<List<FirmsRadiusCache.FirePoint>> clusters = dbscanClusters(points, neighborKm, minPts);
        // Convert clusters to areas
        List<FireArea> areas = new ArrayList<>();
        // Each cluster yields exactly one area, in the order clusters were found.
        for (List<FirmsRadiusCache.FirePoint> cluster : clusters) {
            FireArea fa = buildAreaFromCluster(cluster);
            areas.add(fa);
        }
        return new Result(points, areas);
    }

    // ---------------- DBSCAN ----------------

    private static List<List<FirmsRadiusCache.FirePoint>> dbscanClusters(List<FirmsRadiusCache.FirePoint> pts, double epsKm, int minPts) {
        final int n = pts.size();
        if (n == 0) return Collections.emptyList();

        // adjacency list by brute force (simple & safe for modest n)
        @SuppressWarnings("unchecked")
        List<Integer>[] neigh = new ArrayList[n];
        // neigh[i] holds the indices within epsKm of point i, excluding i itself. Each pair is
        // measured once and recorded both ways, so there are n(n-1)/2 distance calls.
        for (int i = 0; i < n; i++) neigh[i] = new ArrayList<>();

        for (int i = 0; i < n; i++) {
            FirmsRadiusCache.FirePoint a = pts.get(i);
            for (int j = i + 1; j < n; j++) {
                FirmsRadiusCache.FirePoint b = pts.get(j);
                double d = haversineKm(a.lat, a.lon, b.lat, b.lon);
                if (d <= epsKm) { neigh[i].add(j); neigh[j].add(i); }
            }
        }

        int[] label = new int[n]; // 0: unvisited, -1: noise, >0: cluster id
        List<List<FirmsRadiusCache.FirePoint>> clusters = new ArrayList<>();
        int clusterId = 0;

        for (int i = 0; i < n; i++) {
            if (label[i] != 0) continue;
            // The +1 counts the point itself. A point with too few neighbours is marked noise but
            // can later join a cluster as a border point, because expansion relabels any label of
            // -1 or below.
            if (neigh[i].size() + 1 < minPts) { label[i] = -1; continue; }

            clusterId++;
            List<FirmsRadiusCache.FirePoint> cluster = new ArrayList<>();
            ArrayDeque<Integer> q = new ArrayDeque<>();
            // Labelling on enqueue keeps a point from entering the queue twice.
            q.add(i); label[i] = clusterId;

            while (!q.isEmpty()) {
                int u = q.remove();
                cluster.add(pts.get(u));
                // Only core points spread the cluster; border points are added but not expanded.
                // With minPts of 1 every point is core, so clusters are the connected components
                // of the neighbour graph.
                if (neigh[u].size() + 1 >= minPts) {
                    for (int v : neigh[u]) {
                        if (label[v] <= 0) { label[v] = clusterId; q.add(v); }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    // ------------- Build area from cluster (convex hull + centroid) -------------

    private static FireArea buildAreaFromCluster(List<FirmsRadiusCache.FirePoint> cluster) {
        // centroid & avg confidence
        double lat0=0, lon0=0; int k=0; double confSum=0; int confCount=0;
        // The centroid is the plain mean of latitudes and longitudes. k equals the cluster size,
        // which is never zero because each cluster holds its seed point.
        for (FirmsRadiusCache.FirePoint p : cluster) {
            lat0 += p.lat; lon0 += p.lon; k++;
            if (p.confidencePercent != null) { confSum += p.confidencePercent; confCount++; }
        }
        lat0 /= k; lon0 /= k;
        Double avgConf = (confCount > 0) ? (confSum / confCount) : null;

        // local equirectangular projection in meters
        double Rm = 6371007.2D;
        double cosLat0 = Math.cos(Math.toRadians(lat0));
        List<Point2> xy = new ArrayList<>(cluster.size());
        for (FirmsRadiusCache.FirePoint p : cluster) {
            double x = Math.toRadians(p.lon - lon0) * Rm * cosLat0;
            double y = Math.toRadians(p.lat - lat0) * Rm;
            xy.add(new Point2(x, y));
        }

        // convex hull (monotone chain)
        List<Point2> hull = convexHull(xy);
        List<GeoPoint> poly;
        // Three or more hull vertices form a real polygon, projected back by inverting the
        // formulas above.
        if (hull.size() >= 3) {
            poly = new ArrayList<>(hull.size());
            for (Point2 h : hull) {
                double lat = lat0 + Math.toDegrees(h.y / Rm);
                double lon = lon0 + Math.toDegrees(h.x / (Rm * cosLat0));
                poly.add(new GeoPoint(lat, lon));
            }
        } else if (cluster.size() == 1) {
            // degenerate: square around the point (e.g., 1 km)
            poly = squareAround(lat0, lon0, 500.0); // 500 m half-side -> 1 km square
        } else {
            // 2+ collinear or repeated points: square around the midpoint of the hull's two extreme points, at least 500 m half-side
            FirmsRadiusCache.FirePoint a = cluster.get(xy.indexOf(hull.get(0))), b = cluster.get(xy.indexOf(hull.get(hull.size() - 1)));
            // indexOf maps hull vertices back to cluster points because xy keeps cluster order.
            // Example: collinear points 3 km apart give a half-side of 1500 m and a 3 km square;
            // points closer than 1 km still get the 1 km square.
            double half = Math.max(500.0, haversineKm(a.lat, a.lon, b.lat, b.lon) * 1000.0 / 2.0);
            poly = rectangleAround((a.lat + b.lat) / 2.0, (a.lon + b.lon) / 2.0, half, half);
        }

        // compute approximate max radius in km from centroid
        double maxRkm = 0;
        // Measured from the centroid, not the polygon, so fallback squares do not change it.
        for (FirmsRadiusCache.FirePoint p : cluster) {
            maxRkm = Math.max(maxRkm, haversineKm(lat0, lon0, p.lat, p.lon));
        }

        return new FireArea(poly, new GeoPoint(lat0, lon0), cluster.size(), avgConf, maxRkm);
    }

    // ------------- helpers: hull, geometry -------------

    private static final class Point2 {
        final double x, y;
        Point2(double x, double y){this.x=x; this.y=y;}
    }

    /**
     * Monotone chain: sort by x then y, then build lower and upper chains, popping while the last
     * turn is not counter-clockwise. The <= 0 test drops collinear points, so only corners remain.
     */
    private static List<Point2> convexHull(List<Point2> pts) {
        // Monotone chain
        List<Point2> points = new ArrayList<>(pts);
        points.sort((a,b) -> {
            int c = Double.compare(a.x, b.x);
            if (c != 0) return c;
            return Double.compare(a.y, b.y);
        });
        List<Point2> lower = new ArrayList<>();
        for (Point2 p : points) {
            while (lower.size() >= 2 && cross(lower.get(lower.size()-2), lower.get(lower.size()-1), p) <= 0)
                lower.remove(lower.size()-1);
            lower.add(p);
        }
        List<Point2> upper = new ArrayList<>();
        for (int i = points.size()-1; i >= 0; i--) {
            Point2 p = points.get(i);
            while (upper.size() >= 2 && cross(upper.get(upper.size()-2), upper.get(upper.size()-1), p) <= 0)
                upper.remove(upper.size()-1);
            upper.add(p);
        }
        // Each chain's last point is the other's first, so dropping them avoids duplicates.
        // Expects a non-empty list: one point yields an empty hull, and collinear or repeated
        // points yield their two extreme points.
        lower.remove(lower.size()-1);
        upper.remove(upper.size()-1);
        lower.addAll(upper);
        return lower; // CCW hull
    }

    /**
     * Z component of (a-o) x (b-o): positive for a counter-clockwise turn and zero when the points
     * are collinear.
     */
    private static double cross(Point2 o, Point2 a, Point2 b) {
        return (a.x - o.x)*(b.y - o.y) - (a.y - o.y)*(b.x - o.x);
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371 km.
     */
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        final double R = 6371.0D;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2)*Math.sin(dLat/2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R*c;
    }

    private static List<GeoPoint> squareAround(double lat, double lon, double halfSideM) {
        // approximate meters->degrees at given latitude
        double dLat = Math.toDegrees(halfSideM / 6371007.2D);
        double dLon = Math.toDegrees(halfSideM / (6371007.2D * Math.cos(Math.toRadians(lat))));
        return Arrays.asList(
                new GeoPoint(lat + dLat, lon - dLon),
                new GeoPoint(lat + dLat, lon + dLon),
                new GeoPoint(lat - dLat, lon + dLon),
                new GeoPoint(lat - dLat, lon - dLon)
        );
    }

    /**
     * Same as squareAround with separate half-widths; the only caller passes equal values.
     */
    private static List<GeoPoint> rectangleAround(double lat, double lon, double halfXm, double halfYm) {
        double dLat = Math.toDegrees(halfYm / 6371007.2D);
        double dLon = Math.toDegrees(halfXm / (6371007.2D * Math.cos(Math.toRadians(lat))));
        return Arrays.asList(
                new GeoPoint(lat + dLat, lon - dLon),
                new GeoPoint(lat + dLat, lon + dLon),
                new GeoPoint(lat - dLat, lon + dLon),
                new GeoPoint(lat - dLat, lon - dLon)
        );
    }
}
