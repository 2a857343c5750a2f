package com.renvaren.dmdplayground.hub.groups;

import java.util.List;

/**
 * Which group drawing a tap on the map lands on, in screen pixels: a pin by its marker box, a
 * line within the tolerance of a segment, an area inside its outline or within the tolerance of
 * its edge. Later drawings lie on top, so they are tried first; pins before lines before areas.
 */
public final class GroupDrawingHitTest {

    private GroupDrawingHitTest() {}

    /** Projects lat/lon to screen pixels into out; false when the point can't be placed. */
    public interface Projector {
        boolean project(double lat, double lon, float[] out);
    }

    public static final class Hit {
        private final Drawing drawing;
        private final GroupDrawingShape shape;

        public Hit(GroupDrawingShape shape) {
            this.shape = shape;
            this.drawing = shape.drawing;
        }

        public Drawing drawing() { return drawing; }

        public GroupDrawingShape shape() { return shape; }
    }

    /**
     * @param tolerancePx how far from a line or edge (and around a pin) a tap still counts
     * @param pinHeightPx the pin's height above its anchor point
     */
    public static Hit hitTest(List<GroupDrawingShape> shapes, Projector projector, float px, float py,
                              float tolerancePx, float pinHeightPx, boolean includePins, boolean includeAreas) {
        if (shapes == null || projector == null) return null;
        float[] p = new float[2];
        if (includePins) {
            for (int i = shapes.size() - 1; i >= 0; i--) {
                GroupDrawingShape s = shapes.get(i);
                if (s == null || !s.isMarker() || !projector.project(s.lats[0], s.lons[0], p)) continue;
                if (Math.abs(px - p[0]) <= tolerancePx && py <= p[1] + tolerancePx
                        && py >= p[1] - pinHeightPx - tolerancePx) {
                    return new Hit(s);
                }
            }
        }
        if (!includeAreas) return null;
        for (int i = shapes.size() - 1; i >= 0; i--) {
            GroupDrawingShape s = shapes.get(i);
            if (s == null || !s.isLine()) continue;
            float[][] pts = project(s.lats, s.lons, projector);
            if (pts != null && nearPath(pts, px, py, tolerancePx, false)) return new Hit(s);
        }
        for (int i = shapes.size() - 1; i >= 0; i--) {
            GroupDrawingShape s = shapes.get(i);
            if (s == null || !s.isArea()) continue;
            double[][] ring = s.ring(64);
            float[][] pts = ring != null ? project(ring[0], ring[1], projector) : null;
            if (pts == null || pts.length < 3) continue;
            if (inside(pts, px, py) || nearPath(pts, px, py, tolerancePx, true)) return new Hit(s);
        }
        return null;
    }

    private static float[][] project(double[] lats, double[] lons, Projector projector) {
        if (lats == null || lons == null || lats.length == 0) return null;
        float[][] out = new float[lats.length][2];
        for (int i = 0; i < lats.length; i++) {
            if (!projector.project(lats[i], lons[i], out[i])) return null;
        }
        return out;
    }

    /** Even-odd rule. */
    static boolean inside(float[][] pts, float x, float y) {
        boolean in = false;
        for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            if ((pts[i][1] > y) != (pts[j][1] > y)
                    && x < (pts[j][0] - pts[i][0]) * (y - pts[i][1]) / (pts[j][1] - pts[i][1]) + pts[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    static boolean nearPath(float[][] pts, float x, float y, float tol, boolean closed) {
        int n = pts.length;
        if (n == 1) return Math.hypot(x - pts[0][0], y - pts[0][1]) <= tol;
        int segments = closed ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            float[] a = pts[i], b = pts[(i + 1) % n];
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len2));
            if (Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy)) <= tol) return true;
        }
        return false;
    }
}
