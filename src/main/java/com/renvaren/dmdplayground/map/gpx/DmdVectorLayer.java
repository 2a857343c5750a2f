package com.renvaren.dmdplayground.map.gpx;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.oscim.core.Box;
import org.oscim.core.MapPosition;
import org.oscim.core.Tile;
import org.oscim.event.Event;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.theme.styles.LineStyle;

/**
 * DMD's vector layer.
 *
 * <p>This subclass:
 * <ul>
 *   <li>skips position passes while the layer's bounds stay outside the viewport;</li>
 *   <li>only re-queries when the visible view leaves the area it was last built for,
 *       or the scale changed by more than {@link #RESCALE_RATIO};</li>
 *   <li>builds one screen of margin around the view, and draws lines through a
 *       per-geometry cache of simplified versions.</li>
 * </ul>
 */
public class DmdVectorLayer extends VectorLayer {

    static final double PASS_MARGIN_SCREENS = 1.0;
    static final double REBUILD_BAND_SCREENS = 0.5;
    static final double RESCALE_RATIO = 1.1;
    /* zoom from which the stroke width grows by strokeIncrease per level */
    private static final int STROKE_MIN_ZOOM = 12;
    static final int MIN_POINTS_TO_SIMPLIFY = 24;
    /**
     * Ascending priority; Collections.sort is stable, so equal priorities keep search order.
     */
    private static final Comparator<Drawable> BY_PRIORITY =
            (a, b) -> Integer.compare(a.getPriority(), b.getPriority());

    /* total vertex count -- profiling only */
    private volatile int pointCount;
    /* set once any feature reports an empty/absent envelope (unknown footprint);
       the layer is then always treated as visible */
    private volatile boolean unbounded;
    /* lon/lat bounds of all features, union estimate */
    private volatile double[] bounds;
    /* the visible+margin area the current geometries were built for, and the
       map scale at build time */
    private volatile double[] builtArea;
    private volatile double builtScale;

    /* whether the layer was in view at the last pass that was let through */
    private boolean inViewAtLastPass = true;

    public DmdVectorLayer(org.oscim.map.Map map) {
        super(map);
    }

    /** total vertex count across all features (profiling) */
    public int getPointCount() {
        return pointCount;
    }

    // adds the drawable and widens the union bounds by its envelope
    @Override
    public synchronized void add(Drawable drawable) {
        // Indexed first, so the drawable is added even if envelope or point counting throws.
        super.add(drawable);

        Envelope env = null;
        try {
            env = drawable.getGeometry().getEnvelopeInternal();
        } catch (RuntimeException ignored) {
            // defensive: never let envelope math break the add path
        }

        try {
            pointCount += drawable.getGeometry().getNumPoints();
        } catch (RuntimeException ignored) {
            // profiling only
        }

        // One feature without an envelope disables culling for the layer from then on.
        if (env == null || env.isNull()) {
            unbounded = true;
            return;
        }

        double[] b = bounds;
        // A new array is published instead of mutating, so readers of the volatile field see a
        // complete box. E.g. [0,0,1,1] plus envelope [2,-1,3,0.5] gives [0,-1,3,1].
        bounds = b == null
                ? new double[]{env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY()}
                : new double[]{Math.min(b[0], env.getMinX()), Math.min(b[1], env.getMinY()),
                Math.max(b[2], env.getMaxX()), Math.max(b[3], env.getMaxY())};
    }

    @Override
    public void onMapEvent(Event event, MapPosition mapPosition) {
        // Events other than position and clear pass straight through unless an update is pending.
        if (!mUpdate && event != Map.POSITION_EVENT && event != Map.CLEAR_EVENT) {
            super.onMapEvent(event, mapPosition);
            return;
        }

        double[] b = bounds;
        // No bounds yet (no features added) counts as visible.
        boolean visible = b == null || unbounded
                || ViewBox.intersects(mMap, mapPosition, b);

        /* skip position passes that change nothing: the layer stays out of view,
           or stays in view and the built area still covers it */
        if ((event == Map.POSITION_EVENT && !mUpdate && !visible && !inViewAtLastPass)
                || (event == Map.POSITION_EVENT && !mUpdate && visible && inViewAtLastPass
                && builtAreaCovers(mMap, mapPosition, builtArea, builtScale))) {
            return;
        }

        // Updated only on passes let through, so the first pass that leaves the view still runs
        // once; later out-of-view passes are skipped.
        inViewAtLastPass = visible;
        super.onMapEvent(event, mapPosition);
    }

    /**
     * Whether the built area still COVERS the view: inside the area's middle band and
     * within {@link #RESCALE_RATIO} of the built scale.
     */
    static boolean builtAreaCovers(org.oscim.map.Map map, MapPosition pos, double[] built, double scale) {
        // No build yet, or a zero, negative or NaN scale, counts as not covered and forces a
        // rebuild.
        if (built == null || !(scale > 0)) return false;
        double ratio = pos.scale / scale;
        // E.g. built at scale 1000: covered only from about 909 to 1100.
        if (ratio > RESCALE_RATIO || ratio < 1.0 / RESCALE_RATIO) return false;
        double[] view = ViewBox.view(map, pos);
        // A null view means "render everything" and never counts as covered.
        return view != null && covers(built, view, REBUILD_BAND_SCREENS);
    }

    /**
     * True when {@code inner} fits inside {@code outer} with {@code marginScreens}
     * times its own width/height of extra margin on each side.
     */
    static boolean covers(double[] outer, double[] inner, double marginScreens) {
        // E.g. a view 10 units wide with margin 0.5 needs 5 units of room on each side; with the
        // one-screen build margin the view can drift half a screen before a rebuild.
        double xMargin = (inner[2] - inner[0]) * marginScreens;
        double yMargin = (inner[3] - inner[1]) * marginScreens;
        return inner[0] - xMargin >= outer[0] && inner[2] + xMargin <= outer[2]
                && inner[1] - yMargin >= outer[1] && inner[3] + yMargin <= outer[3];
    }

    @Override
    protected void processFeatures(Task t, Box bbox) {
        // A NaN box builds nothing and leaves builtArea and builtScale unchanged.
        if (Double.isNaN(bbox.xmin)) return;

        // The size of one screen pixel in bbox units.
        mMinX = (bbox.xmax - bbox.xmin) / mMap.getWidth();
        mMinY = (bbox.ymax - bbox.ymin) / mMap.getHeight();

        mConverter.setPosition(t.position.x, t.position.y, t.position.scale);

        // stable area: one screen of margin around the visible viewport, so we
        // re-query only when the view leaves it
        double[] area = new double[]{
                bbox.xmin - (bbox.xmax - bbox.xmin) * PASS_MARGIN_SCREENS,
                bbox.ymin - (bbox.ymax - bbox.ymin) * PASS_MARGIN_SCREENS,
                bbox.xmax + (bbox.xmax - bbox.xmin) * PASS_MARGIN_SCREENS,
                bbox.ymax + (bbox.ymax - bbox.ymin) * PASS_MARGIN_SCREENS,
        };

        // the drawable index works in 1e6 units
        Box clip = new Box(area[0], area[1], area[2], area[3]);
        // Scaled to match the 1e6 units of the drawable index.
        clip.scale(1E6);

        int level = 0;
        Style prev = null;
        synchronized (this) {
            tmpDrawables.clear();
            mDrawables.search(clip, tmpDrawables);
            Collections.sort(tmpDrawables, BY_PRIORITY);

            for (Drawable d : tmpDrawables) {
                Style style = d.getStyle();
                // Compared by identity; consecutive drawables with the same Style share a bucket
                // level, and each change moves two levels up.
                if (prev != null && prev != style) {
                    level += 2;
                }
                prev = style;

                draw(t, level, d, style);
            }
        }

        // Recorded only after a completed build; onMapEvent compares against these to skip passes.
        builtScale = t.position.scale;
        builtArea = area;
    }

    @Override
    protected void drawLine(Task t, int level, Geometry geom, Style style) {
        final LineBucket ls;

        if (style.stipple != 0 || style.texture != null) {
            ls = t.buckets.getLineTexBucket(level);
        } else {
            ls = t.buckets.getLineBucket(level);
        }

        // The style is applied only on first use of the bucket at this level; later drawables at
        // the same level reuse it.
        if (ls.line == null) {
            ls.line = LineStyle.builder()
                    .reset()
                    .blur(style.blur)
                    .cap(style.cap)
                    .color(style.strokeColor)
                    .fixed(style.fixed)
                    .heightOffset(style.heightOffset)
                    .level(0)
                    .randomOffset(style.randomOffset)
                    .stipple(style.stipple)
                    .stippleColor(style.stippleColor)
                    .stippleWidth(style.stippleWidth)
                    .strokeIncrease(style.strokeIncrease)
                    .strokeWidth(style.strokeWidth)
                    .texture(style.texture)
                    .transparent(style.transparent)
                    .build();

            ls.setDropDistance(style.dropDistance);

            if (ls instanceof LineTexBucket) {
                LineTexBucket lt = (LineTexBucket) ls;
                lt.setTexRepeat(style.textureRepeat);
            }
        }

        // non-fixed strokes grow by strokeIncrease per zoom level above STROKE_MIN_ZOOM
        if (!style.fixed && style.strokeIncrease > 1.0f) {
            // E.g. strokeIncrease 1.2 at zoom 14 gives 1.2^2 = 1.44; at zoom 12 or below the
            // factor is 1.
            ls.scale = (float) Math.pow(style.strokeIncrease,
                    Math.max(t.position.getZoom() - STROKE_MIN_ZOOM, 0.0));
        }

        if (style.generalization != 0) {
            geom = Lod.simplified(geom, zoomLevel(t.position.scale), style.generalization);
        }

        for (int j = 0; j < geom.getNumGeometries(); j++) {
            // Every part is expected to be a LineString; other types fail the cast.
            mConverter.transformLineString(mGeom.clear(), (LineString) geom.getGeometryN(j));

            // Parts clipped away entirely are not added.
            if (mClipper.clip(mGeom))
                ls.addLine(mGeom);
        }
    }

    /**
     * tile-grid zoom level for a renderer map scale: floor(log2(scale)),
     * 0 below scale 1.
     */
    static int zoomLevel(double scale) {
        // The 1e-9 absorbs rounding so exact powers land on their level, e.g. scale 8 gives 3
        // rather than 2; scale 0.5 gives 0.
        return scale >= 1.0 ? (int) Math.floor(Math.log(scale) / Math.log(2) + 1e-9) : 0;
    }

    /** simplification tolerance in degrees for a zoom level and generalization */
    static double toleranceDeg(int zoom, int generalization) {
        // Half a pixel's width in degrees at this zoom, multiplied by generalization.
        return 360.0 / (Tile.SIZE * Math.pow(2, zoom + 1)) * generalization;
    }

    static final class Lod {

        private static final int LEVELS = 3;

        /* if a tolerance keeps more than this share of the points, the original
           geometry is used instead */
        private static final double KEEP_ORIGINAL_ABOVE = 0.8;

        /**
         * MIN_VALUE marks an empty slot.
         */
        private final int[] keys = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        private final Geometry[] values = new Geometry[LEVELS];

        /** per-geometry cache, stored in the geometry's user data */
        static Geometry simplified(Geometry g, int zoom, int generalization) {
            // Small geometries are returned as is and get no cache.
            if (g.getNumPoints() <= MIN_POINTS_TO_SIMPLIFY) {
                return g;
            }
            Lod lod;
            // Locked on the geometry so two threads cannot install separate caches; any non-Lod
            // user data is replaced.
            synchronized (g) {
                Object data = g.getUserData();
                if (data instanceof Lod) {
                    lod = (Lod) data;
                } else {
                    lod = new Lod();
                    g.setUserData(lod);
                }
            }
            return lod.get(g, zoom, generalization);
        }

        synchronized Geometry get(Geometry g, int zoom, int generalization) {
            // E.g. zoom 10, generalization 2 gives 642; keys stay distinct only while
            // generalization is within 0..63.
            int key = zoom * 64 + generalization;

            for (int i = 0; i < LEVELS; i++) {
                if (keys[i] == key) {
                    Geometry hit = values[i];
                    promote(i, key, hit);
                    return hit;
                }
            }

            Geometry simple = DouglasPeuckerSimplifier.simplify(
                    g, toleranceDeg(zoom, generalization));
            // near-no-op tolerances: keep the original object
            Geometry result = simple.getNumPoints() > g.getNumPoints() * KEEP_ORIGINAL_ABOVE ? g : simple;

            // On a miss the last, least recently used slot is evicted.
            promote(LEVELS - 1, key, result);
            return result;
        }

        // moves the entry to the front, shifting the more recent ones back (LRU)
        private void promote(int from, int key, Geometry value) {
            // Shifting overwrites slot `from`, which held the entry being moved to the front.
            for (int i = from; i > 0; i--) {
                keys[i] = keys[i - 1];
                values[i] = values[i - 1];
            }
            keys[0] = key;
            values[0] = value;
        }
    }

    /**
     * Cached viewport boxes in lon/lat: the exact view box and a larger box with
     * a margin of max(width, height), recomputed only when map or position change.
     */
    private static final class ViewBox {

        /**
         * Static state shared by every layer; one Box is reused for all conversions.
         */
        private static final Box box = new Box();
        /**
         * Weak, so the cache does not keep a map alive.
         */
        private static WeakReference<org.oscim.map.Map> mapRef = new WeakReference<>(null);

        /**
         * x starts as NaN, which equals nothing, so the first refresh always recomputes.
         */
        private static double x = Double.NaN, y, scale;
        private static float bearing, tilt, roll;
        private static int width, height;
        /** exact: the view box without margin */
        private static double[] exact;
        private static double minLon, maxLon, minLat, maxLat;
        private static boolean everything;

        static boolean intersects(org.oscim.map.Map map, MapPosition pos, double[] b) {
            refresh(map, pos);
            if (everything) return true;
            return b[0] <= maxLon && b[2] >= minLon
                    && b[1] <= maxLat && b[3] >= minLat;
        }

        /** the exact view box, or null for "render everything" */
        static double[] view(org.oscim.map.Map map, MapPosition pos) {
            refresh(map, pos);
            return everything ? null : exact;
        }

        private static void refresh(org.oscim.map.Map map, MapPosition pos) {
            int w = map.getWidth();
            int h = map.getHeight();

            // Exact equality on every field; any change in position, orientation or size
            // recomputes.
            if (mapRef.get() == map && pos.x == x && pos.y == y && pos.scale == scale
                    && pos.bearing == bearing && pos.tilt == tilt && pos.roll == roll
                    && w == width && h == height) {
                return;
            }

            mapRef = new WeakReference<>(map);
            x = pos.x;
            y = pos.y;
            scale = pos.scale;
            bearing = pos.bearing;
            tilt = pos.tilt;
            roll = pos.roll;
            width = w;
            height = h;

            // A zero-sized view disables culling; exact is left unchanged but view() returns null.
            if (w <= 0 || h <= 0) {
                everything = true;
                return;
            }

            ViewController vp = map.viewport();
            vp.getBBox(box, 0);
            box.map2mercator();
            // Min/max puts the corners in order whatever orientation the converted box has.
            exact = new double[]{
                    Math.min(box.xmin, box.xmax),
                    Math.min(box.ymin, box.ymax),
                    Math.max(box.xmin, box.xmax),
                    Math.max(box.ymin, box.ymax),
            };

            // Margin box, extended by max(width, height) pixels, used for the intersect test.
            map.viewport().getBBox(box, Math.max(w, h));
            box.map2mercator();
            minLon = Math.min(box.xmin, box.xmax);
            maxLon = Math.max(box.xmin, box.xmax);
            minLat = Math.min(box.ymin, box.ymax);
            maxLat = Math.max(box.ymin, box.ymax);

            /* never cull when a box is undefined or the margin box leaves +-180 */
            everything = Double.isNaN(minLon) || Double.isNaN(maxLon)
                    || Double.isNaN(minLat) || Double.isNaN(maxLat)
                    || minLon < -180 || maxLon > 180
                    || Double.isNaN(exact[0]) || Double.isNaN(exact[2]);
        }
    }
}
