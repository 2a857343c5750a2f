package com.renvaren.dmdplayground.map.gpx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oscim.renderer.bucket.f;
import org.oscim.renderer.bucket.g;

import unnamed.BoundingBox;
import unnamed.Bounds;
import unnamed.Canvas2;
import unnamed.DashSink;
import unnamed.GeoShape;
import unnamed.GeometryTransformer;
import unnamed.LineRenderStyle;
import unnamed.LineSimplifier;
import unnamed.LineStyle;
import com.renvaren.dmdplayground.map.gpx.MapConstants;
import unnamed.MapEvent;
import unnamed.MapItem;
import unnamed.MapView;
import unnamed.ShapePart;
import unnamed.Transform;
import unnamed.VectorLayerBase;

/**
 * {@link DashSink} that draws simplified copies of long lines depending on the zoom
 * level and skips redraws while the map stays inside the area drawn last.
 */
public class GpxRouteLayer extends DashSink {

    // Whether the layer's items were in view at the last handled map event.
    public boolean inView = true;
    /**
     * Accumulated bounding box [minX, minY, maxX, maxY] of all items in this layer,
     * built in {@link #onItemAdded}. Compared against the viewport in {@link #onMapEvent}.
     */
    public volatile double[] bounds;
    /**
     * Set when an item is added whose extent cannot be read. Once true, the visibility
     * check is bypassed.
     */
    public volatile boolean needsRedraw;
    /**
     * Running total of points across all items added to this layer.
     */
    public volatile int totalPoints;

    /**
     * Sorts items by level.
     */
    public static final Comparator<MapItem> LAYER_ORDER = (a, b) -> Integer.compare(a.getLevel(), b.getLevel());

    /**
     * Extended area and scale of the last completed {@link #drawLayer}. Used by
     * {@link #onMapEvent} to skip a redraw while the view stays inside that area.
     */
    public volatile double[] lastBounds;
    public volatile double  lastScale;
    public GpxRouteLayer(MapView map) {
        super(map);
    }

    /**
     * Returns true when the scale is within 10% of the last drawn scale and the current
     * view lies well inside the area drawn last.
     */
    public static boolean canSkipDuplicateRedraw(MapView map, Bounds pos, double[] lb, double ls) {
        // lastBounds stays null and lastScale stays 0 until the first drawLayer completes. The
        // !(ls > 0) form also rejects a NaN scale.
        if (lb == null || !(ls > 0)) return false;
        double scaleRatio = pos.scale / ls;
        // The scale must stay within 10% of the last draw, e.g. with lastScale 1000 any scale from
        // about 909 to 1100 passes.
        if (scaleRatio > 1.1 || scaleRatio < (1.0 / 1.1)) return false;
        double[] viewBox = ViewBoundsCache.getViewBounds(map, pos);
        // getViewBounds returns null when the view is invalid.
        return viewBox != null && isInsideBounds(lb, viewBox, 0.5);
    }

    /**
     * Returns true when {@code inner} sits well inside {@code outer}, both stored as
     * [minX, minY, maxX, maxY].  {@code margin} is the fraction of the inner extent
     * added as slack on every side.
     */
    public static boolean isInsideBounds(double[] outer, double[] inner, double margin) {
        // With margin 0.5, a view 10 wide needs outer to extend at least 5 past each of its sides.
        // So outer must be at least 20 wide.
        double width = inner[2] - inner[0];
        double height = inner[3] - inner[1];
        double slackX = width * margin;
        double slackY = height * margin;
        return inner[0] - slackX >= outer[0]
                && inner[2] + slackX <= outer[2]
                && inner[1] - slackY >= outer[1]
                && inner[3] + slackY <= outer[3];
    }


    /**
     * Caches the viewport extent computed for the last map, position and size, so
     * repeated events with an unchanged view do not recompute it.
     */
    public static abstract class ViewBoundsCache {
        public static double viewBounds;
        public static double lastPosY;
        public static float lastScaleX;
        public static float lastScaleY;
        public static float lastTilt;
        public static int lastWidth;
        public static int lastHeight;
        /**
         * Entries are stored crosswise: lastRotation holds pos.x, viewBounds pos.y, lastPosY
         * pos.scale, lastScaleX bearing, lastScaleY tilt and lastTilt roll. NaN never compares
         * equal, so the first call always recomputes.
         */
        public static double lastRotation = Double.NaN;
        /**
         * A cleared reference yields null, which never equals a live map, so a collected or
         * different map forces a recompute.
         */
        public static WeakReference<MapView> lastViewRef = new WeakReference<>(null);
        public static double[] viewBoundsArray;
        public static boolean boundsInvalid;

        // Extent of the expanded viewport, in degrees.
        public static double viewMinX;
        public static double viewMinY;
        public static double viewMaxX;
        public static double viewMaxY;

        // Reused scratch box.
        public static final BoundingBox scratchBox = new BoundingBox();

        /**
         * Overlap test of b, stored as [minX, minY, maxX, maxY], against the expanded viewport.
         * When the view cannot be computed, it reports a hit so nothing is culled.
         */
        public static boolean intersectsView(MapView map, Bounds pos, double[] b) {
            updateViewState(map, pos);
            if (boundsInvalid) return true; // can't cull with invalid view
            return b[0] <= viewMaxX && b[2] >= viewMinX
                    && b[1] <= viewMaxY && b[3] >= viewMinY;
        }

        public static void updateViewState(MapView map, Bounds pos) {
            int width = map.getWidth();
            int height = map.getHeight();
            // The state is static, so it is shared by every layer. It only short-circuits when the
            // map, all position fields and the view size are unchanged.
            if (lastViewRef.get() == map && pos.x == lastRotation && pos.y == viewBounds
                    && pos.scale == lastPosY && pos.bearing == lastScaleX && pos.tilt == lastScaleY
                    && pos.roll == lastTilt && width == lastWidth && height == lastHeight) {
                return;
            }
            lastViewRef = new WeakReference<>(map);
            lastRotation = pos.x;
            viewBounds = pos.y;
            lastPosY = pos.scale;
            lastScaleX = pos.bearing;
            lastScaleY = pos.tilt;
            lastTilt = pos.roll;
            lastWidth = width;
            lastHeight = height;
            boolean invalid = false;
            // A zero-size view is marked invalid and keeps the previous arrays, which
            // boundsInvalid then hides.
            if (width > 0 && height > 0) {
                Canvas2 canvas = map.getViewport();
                BoundingBox scratch = scratchBox;
                canvas.getViewBox(scratch, 0);
                scratch.toDegrees();
                // Taking min/max keeps min <= max even when getViewBox returns the corners
                // swapped.
                double[] translatedBounds = {
                        Math.min(scratch.x1, scratch.x2), Math.min(scratch.y1, scratch.y2),
                        Math.max(scratch.x1, scratch.x2), Math.max(scratch.y1, scratch.y2)
                };

                // Viewport expanded by its larger side.
                map.getViewport().getViewBox(scratch, Math.max(width, height));
                scratch.toDegrees();
                viewMinX = Math.min(scratch.x1, scratch.x2);
                viewMaxX = Math.max(scratch.x1, scratch.x2);
                viewMinY = Math.min(scratch.y1, scratch.y2);
                viewMaxY = Math.max(scratch.y1, scratch.y2);
                // For the plain box, only the x values are checked for NaN. Only the expanded box
                // is checked against ±180.
                invalid = Double.isNaN(viewMinX) || Double.isNaN(viewMaxX)
                        || Double.isNaN(viewMinY) || Double.isNaN(viewMaxY)
                        || viewMinX < -180.0 || viewMaxX > 180.0
                        || Double.isNaN(translatedBounds[0]) || Double.isNaN(translatedBounds[2]);
                viewBoundsArray = translatedBounds;
            } else {
                invalid = true;
            }
            boundsInvalid = invalid;
        }

        public static double[] getViewBounds(MapView map, Bounds pos) {
            updateViewState(map, pos);

            // Returns the same array instance until the next recompute, so callers must not modify
            // it.
            return boundsInvalid ? null : viewBoundsArray;
        }
    }

    /**
     * Small most-recently-used cache of simplified copies of one line, keyed by zoom
     * level and scale. Stored in the line's user data
     * ({@link GeoShape#setUserData(Object)} / {@link GeoShape#getUserData()}).
     */
    public static final class SimplifiedTileCache {
        public final GeoShape[] cacheValues = new GeoShape[3];
        /**
         * Slot 0 is the most recently used. Integer.MIN_VALUE marks an empty slot.
         */
        public final int[] cacheKeys = { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };

        /**
         * Returns a cached simplified copy of {@code line} for the zoom level and scale,
         * or {@code line} unchanged when it has at most 24 points.
         */
        public static GeoShape getSimplified(GeoShape line, int zoomLevel, int scale) {
            // Lines of 24 points or fewer get no cache attached.
            if (line.getPointCount() <= 24) return line;
            SimplifiedTileCache cache;
            // Locking on the line ensures only one cache is attached per line. Any other object
            // held as user data is replaced.
            synchronized (line) {
                Object owner = line.getUserData();
                if (owner instanceof SimplifiedTileCache) {
                    cache = (SimplifiedTileCache) owner;
                } else {
                    cache = new SimplifiedTileCache();
                    line.setUserData(cache);
                }
            }
            // Called outside the line lock; simplify locks on the cache itself.
            return cache.simplify(line, zoomLevel, scale);
        }

        /**
         * Returns the simplified copy for the requested zoom level and scale. The cache
         * key combines both into one int.
         */
        public synchronized GeoShape simplify(GeoShape line, int zoomLevel, int scale) {
            // Example: zoom 15, scale 2 gives 962. Keys stay distinct only while 0 <= scale < 64;
            // zoom 14 with scale 66 also gives 962.
            final int key = zoomLevel * 64 + scale;
            // Probe — move hit to MRU.
            for (int i = 0; i < 3; i++) {
                if (cacheKeys[i] == key) {
                    GeoShape hit = cacheValues[i];
                    // A hit is moved to slot 0 and the slots before it shift down.
                    insertEntry(i, key, hit);
                    return hit;
                }
            }
            // Miss — simplify and insert as new MRU.
            double tolerance = tileDegreeSize(zoomLevel, scale);
            GeoShape simplified = LineSimplifier.simplify(line, tolerance);
            // Keep the original when simplification removes less than 20% of the points.
            if (simplified.getPointCount() > line.getPointCount() * 0.8) simplified = line;
            // Inserting from slot 2 drops the least recently used entry.
            insertEntry(2, key, simplified);
            return simplified;
        }

        /**
         * Inserts {@code key -> value} as the most-recently-used entry by shifting the
         * slots before {@code fromIndex} down by one.
         */
        public final void insertEntry(int fromIndex, int key, GeoShape value) {
            // With fromIndex 0 nothing shifts and slot 0 is overwritten.
            for (int j = fromIndex; j > 0; j--) {
                cacheKeys[j] = cacheKeys[j - 1];
                cacheValues[j] = cacheValues[j - 1];
            }
            cacheKeys[0] = key;
            cacheValues[0] = value;
        }
    }

    /**
     * Simplification tolerance in degrees for a zoom level, multiplied by {@code scale}.
     */
    public static double tileDegreeSize(int zoomLevel, int scale) {
        // This is half of 360 / (tileSize * 2^zoomLevel), times scale, so each zoom step up halves
        // the tolerance.
        return (360.0 / (MapConstants.tileSize * Math.pow(2, zoomLevel + 1))) * scale;
    }

    /**
     * Integer zoom level (log2) for a map scale.
     */
    public static int zoomLevel(double mapScale) {
        if(mapScale < 1)
            return 0;
        // The epsilon keeps exact powers of two from rounding down, so 8 yields 3, not 2. Example:
        // 1000 yields 9.
        return (int) Math.floor(Math.log(mapScale) / Math.log(2) + 1.0E-9);
    }

    @Override
    public void drawLayer(VectorLayerBase.Task acc, BoundingBox bboxIn) {
        // Nothing to draw for an undefined box.
        if (Double.isNaN(bboxIn.x1)) return;

        pixelSizeX = (bboxIn.x2 - bboxIn.x1) / mMap.getWidth();
        pixelSizeY = (bboxIn.y2 - bboxIn.y1) / mMap.getHeight();

        GeometryTransformer tr = transformer;
        Bounds pos = acc.position;
        tr.setPosition(pos.x, pos.y, pos.scale);

        // Query an area extended by the box size on every side.
        double width = (bboxIn.x2 - bboxIn.x1) * 1.0;
        double height = (bboxIn.y2 - bboxIn.y1) * 1.0;
        double[] queryBounds = {bboxIn.x1 - width, bboxIn.y1 - height, bboxIn.x2 + width, bboxIn.y2 + height};
        BoundingBox queryBox = new BoundingBox(queryBounds[0], queryBounds[1], queryBounds[2], queryBounds[3]);
        // The index is searched with coordinates times 1E6. queryBounds stays unscaled for
        // lastBounds.
        queryBox.scale(1E06);

        int pathOffset = 0;

        // Split colour parts are collected per style and drawn after the main loop.
        Map<LineStyle, List<GeoShape>> splitBuckets = null;
        LineStyle previousPattern = null;

        // This is the same lock as onItemAdded, so items cannot be added during search and
        // drawing.
        synchronized (this) {
            visibleItems.clear();
            spatialIndex.search(queryBox, visibleItems);
            // The sort is stable, so items of equal level keep index order.
            Collections.sort(visibleItems, LAYER_ORDER);

            for (MapItem it : (List<MapItem>) visibleItems) {
                LineStyle lineStyle = it.getStyle();
                GeoShape[] simplified = null;
                if(it instanceof MapOverlayUtils.SplitOverlayItem) {
                    simplified = ((MapOverlayUtils.SplitOverlayItem)it).resolveSplit();
                }


                LineStyle secondStyle = null;
                if(simplified != null) {
                    if(simplified[1] != null) {
                        secondStyle  = ((MapOverlayUtils.SplitOverlayItem)it).buildStyle();
                    }
                    if(secondStyle != null) {
                        // LinkedHashMap draws split colours in the order their styles first
                        // appear.
                        if(splitBuckets == null) splitBuckets = new LinkedHashMap<>();
                        List<GeoShape> bucket = splitBuckets.get(secondStyle);
                        if(bucket == null) {
                            bucket = new ArrayList<>();
                            splitBuckets.put(secondStyle, bucket);
                        }
                        bucket.add(simplified[1]);
                    }

                    // Items with only a split part draw no base line.
                    if(simplified[0] == null) {
                        // previousPattern is left unchanged, so a skipped item causes no bucket
                        // change.
                        continue;
                    }
                }

                // Each style change moves to a new bucket two offsets on, e.g. styles A, A, B, A
                // use offsets 0, 0, 2, 4. Styles are compared by reference.
                if (previousPattern != null && previousPattern != lineStyle) {
                    pathOffset += 2;
                }

                if(simplified != null) {
                    drawPath(acc, pathOffset, simplified[0], lineStyle);
                }else {
                    drawItem(acc, pathOffset, it, lineStyle);
                }

                previousPattern = lineStyle;
            }

            // Split colour parts, drawn after all base lines.
            if(splitBuckets != null) {
                for(Map.Entry<LineStyle, List<GeoShape>> entry : splitBuckets.entrySet()) {
                    // One gap between the previous block and this colour block.
                    if(previousPattern != null) pathOffset += 2;
                    for(GeoShape seg : entry.getValue()) {
                        drawPath(acc, pathOffset, seg, entry.getKey());
                    }
                    previousPattern = entry.getKey();
                }
            }
        }

        // These are only written after a full draw, not on the NaN early return, so
        // canSkipDuplicateRedraw compares against a completed draw.
        lastScale = acc.position.scale;

        lastBounds = queryBounds;
    }

    @Override
    public synchronized void onItemAdded(MapItem it) {

        // Indexing happens first; the bounds update below may return early.
        super.onItemAdded(it);

        Transform bb = null;
        // Extent and point count are read separately, so a failing extent still lets the points be
        // counted.
        try { bb = it.getShape().getExtent(); } catch (RuntimeException ignored) { }

        try { totalPoints += it.getShape().getPointCount(); } catch (RuntimeException ignored) { }

        // Nothing in this class clears needsRedraw, so one unreadable item disables visibility
        // culling for the layer.
        if (bb == null || bb.isEmpty()) { needsRedraw = true; return; }
        double[] cur = bounds;
        // A new array is always published rather than mutated, so readers of the volatile field
        // see a complete box.
        bounds = cur == null
                ? new double[]{bb.getMinX(), bb.getMinY(), bb.getMaxX(), bb.getMaxY()}
                : new double[]{
                Math.min(cur[0], bb.getMinX()),
                Math.min(cur[1], bb.getMinY()),
                Math.max(cur[2], bb.getMaxX()),
                Math.max(cur[3], bb.getMaxY())
        };
    }

    /**
     * Adds the line {@code c} with the given style to the bucket at {@code pathOffset}.
     */
    @Override
    public void drawPath(VectorLayerBase.Task acc, int pathOffset, GeoShape c, LineStyle lineStyle) {
        // The plain line bucket is used only without stipple and texture; otherwise the textured
        // bucket is used.
        f li = lineStyle.stipple==0 &&  lineStyle.texture == null ?  acc.buckets.getLineBucket(pathOffset) : acc.buckets.getTexLineBucket(pathOffset);
        // The style is set only when the bucket at this offset is first used. Later lines there
        // reuse it, which is why drawLayer changes offset per style.
        if (li.b == null) {
            li.b = LineRenderStyle
                    .builder()
                    .reset()
                    .blur(lineStyle.blur)
                    .cap(lineStyle.cap)
                    .color(lineStyle.color)
                    .fixed(lineStyle.fixed)
                    .heightOffset(lineStyle.heightOffset)
                    .level(0)
                    .randomOffset(lineStyle.randomOffset)
                    .stipple(lineStyle.stipple)
                    .stippleColor(lineStyle.stippleColor)
                    .stippleWidth(lineStyle.stippleWidth)
                    .strokeIncrease(lineStyle.strokeIncrease)
                    .strokeWidth(lineStyle.strokeWidth)
                    .texture(lineStyle.texture)
                    .transparent(lineStyle.transparent)
                    .build();
            li.g(lineStyle.dropDistance);
            if (li instanceof g) {
                ((g) li).j(lineStyle.textureRepeat);
            }
        }

        if(!lineStyle.fixed && lineStyle.strokeIncrease > 1) {
            // Above zoom 12 the stroke grows by strokeIncrease per zoom level, e.g. 1.5 at zoom 14
            // gives 2.25. The value from the last call wins.
            li.c = (float)Math.pow( lineStyle.strokeIncrease, Math.max( acc.position.getZoom() - 12.0d, 0.0d));
        }

        if(lineStyle.simplification != 0) {
            // Use a simplified copy for the current zoom level.
            int zLevel = zoomLevel(acc.position.scale);
            // simplification doubles as the scale in the cache key and tolerance.
            c = SimplifiedTileCache.getSimplified(c, zLevel, lineStyle.simplification);
        }

        for (int i = 0; i < c.getPartCount(); i++) {
            // Each part is transformed into the cleared buffer, and only parts the clipper keeps
            // are added.
            transformer.transform(geometryBuffer.clear(), (ShapePart) c.getPart(i));
            if(clipper.clip(geometryBuffer))
            {
                li.a(geometryBuffer);
            }
        }
    }
    public int getTotalPoints() { return totalPoints; }
    @Override
    public void onMapEvent(MapEvent event, Bounds pos) {
        // Events other than move and update pass straight through unless an update is pending.
        if (!updatePending && event != MapView.MOVE_EVENT && event != MapView.UPDATE_EVENT) {
            super.onMapEvent(event, pos);
            return;
        }

        // Visible unless the items' bounds are known and lie outside the view.
        boolean visibility = bounds == null || needsRedraw
                || ViewBoundsCache.intersectsView(mMap, pos, bounds);

        // A move is dropped when the items were and still are out of view.
        boolean skipRedundantEventPipeline =
                event == MapView.MOVE_EVENT && !updatePending && !visibility && !inView;

        // A move is also dropped when the view stays inside the last drawn area at a similar
        // scale.
        boolean skipRedundantMapEvent =
                event == MapView.MOVE_EVENT && !updatePending && visibility && inView
                        && canSkipDuplicateRedraw(mMap, pos, lastBounds, lastScale);

        if(skipRedundantEventPipeline)
        {
            return;
        }
        if(skipRedundantMapEvent)
        {
            return;
        }

        // inView is only updated for events that are forwarded.
        inView = visibility;
        super.onMapEvent(event, pos);
    }


}
