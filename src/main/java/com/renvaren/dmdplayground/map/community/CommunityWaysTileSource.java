/*
 * Builds a vector tile source for community ways: each tile is fetched as MVT, decoded, filtered
 * to one layer and retagged, overzoomed past the data zoom, then reshaped for drawing. Data flows
 * UrlTileDataSource → Decoder → FilterSink → OverzoomTileDataSource → DashingDataSource → DashSink
 * → the caller's sink. FilterSink drops foreign and unclassified elements and replaces the
 * remaining tags with colour, kind and weight tags. DashSink simplifies each way, splits it at
 * sharp turns into a "whole" element, and for two kinds also cuts it into "pieces". Every sink and
 * buffer is reused across calls, and per-call fields such as tile, out and options are reassigned
 * before each query or decode.
 */
package com.renvaren.dmdplayground.map.community;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeometryBuffer;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.TagSet;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSource;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.mapzen.TileDecoder;

/**
 * A tile source for the community ways vector overlay. Tiles are fetched as MVT
 * from .../planner/xyz/community/{z}/{x}/{y}.mvt, filtered to the community layer,
 * reclassified into colour, kind and weight tags, simplified and split at sharp
 * turns; dashed and dotted ways also get an element holding their cut pieces.
 */
public final class CommunityWaysTileSource extends UrlTileSource {

    /**
     * Base address; the builder appends TILE_PATH, whose {Z}/{X}/{Y} placeholders are filled per
     * tile by UrlTileSource.
     */
    public static final String URL = "https://community-tiles.example/planner/xyz/community";

    /** Minimum zoom at which tiles are requested. */
    public static final int ZOOM_MIN = 5;

    /** Deepest zoom requested from the server; deeper zooms are overzoomed from it. */
    public static final int ZOOM_DATA = 13;

    /**
     * Value of an element's "layer" tag that FilterSink keeps; elements with any other value never
     * reach the output.
     */
    private static final String LAYER = "community";
    private static final String TILE_PATH = "/{Z}/{X}/{Y}.mvt";

    // Squared simplification tolerance (1.2 px).
    private static final float SIMPLIFY_SQ = 1.44f;
    /** Cosine of the turn angle at which a way is split. */
    static final float SHARP_TURN_COS = 0.0f;

    // Pre-built tag objects, one per value of CommunityWaysTheme.VALUES, so the
    // index returned by the style classifier maps directly to a tag.
    private static final Tag[] COLOUR_TAGS = tags("cwc");
    /**
     * Same index alignment as COLOUR_TAGS, keyed "cwk"; DashSink later reads this key back to
     * choose dashed or dotted cutting.
     */
    private static final Tag[] KIND_TAGS = tags("cwk");
    /**
     * Keyed "cww"; cutPieces parses this value as an int to size the pieces.
     */
    private static final Tag[] WEIGHT_TAGS = tags("cww");
    // Marks an element as the whole way or as its cut pieces.
    private static final Tag WHOLE = new Tag("cwf", "1");
    /**
     * Added only to the element built in cutPieces, so a theme can tell cut pieces apart from the
     * WHOLE copy of the same way.
     */
    private static final Tag PIECES = new Tag("cwf", "0");

    /**
     * Highest zoom the source reports; zooms above ZOOM_DATA are served by overzooming, not by
     * extra requests.
     */
    private static final int ZOOM_MAX = 22;
    /**
     * Volatile so a setOptions call from another thread is seen by the next Decoder.decode, which
     * reads it once per tile.
     */
    private volatile CommunityWaysOptions options = CommunityWaysOptions.DEFAULTS;

    private CommunityWaysTileSource(Builder<?> b) {
        super(b);
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }

    /** Sets the options used to classify subsequently decoded tiles. */
    public void setOptions(CommunityWaysOptions options) {
        // Null falls back to DEFAULTS, so FilterSink is never handed null options.
        this.options = options != null ? options : CommunityWaysOptions.DEFAULTS;
    }

    @Override
    public ITileDataSource getDataSource() {
        // Each call builds a fresh chain with its own Decoder and sinks, so buffers are shared
        // only within one data source.
        ITileDataSource tileData = new UrlTileDataSource(
                this, new Decoder(), getHttpEngine());
        // mOverZoom comes from the builder's overZoom(ZOOM_DATA); requests above zoom 13 reuse
        // zoom-13 data.
        tileData = new OverzoomTileDataSource(tileData, mOverZoom);
        // The dashing wrapper sits outermost, so it sees the requested tile, and its zoomLevel
        // drives dash sizes even when the data came from a shallower zoom.
        return new DashingDataSource(tileData);
    }

    /**
     * Wraps a data source so each element is simplified and split at sharp turns
     * into a "whole" element; dashed and dotted ways additionally get a "pieces"
     * element holding the cut dash segments.
     */
    private static final class DashingDataSource implements ITileDataSource {
        private final ITileDataSource inner;
        /**
         * A single sink per data source; query overwrites its tile and out fields, so concurrent
         * queries on one instance would share them.
         */
        private final DashSink sink = new DashSink();

        DashingDataSource(ITileDataSource inner) {
            this.inner = inner;
        }

        @Override
        public void query(MapTile tile, ITileDataSink cb) {
            // Set before delegating, because the inner source calls back into sink with elements
            // of this tile.
            sink.tile = tile;
            sink.out = cb;
            inner.query(tile, sink);
        }

        @Override
        public void dispose() {
            inner.dispose();
        }

        @Override
        public void cancel() {
            inner.cancel();
        }
    }

    private static final class DashSink implements ITileDataSink {

        MapTile tile;
        ITileDataSink out;
        /**
         * Work buffers reused for every element; whole and pieces are the same objects on each
         * call to out.process, so the next element overwrites what was passed.
         */
        private final GeometryBuffer simple = new GeometryBuffer(1024, 128);
        private final MapElement whole = new MapElement(1024, 128);
        private final MapElement pieces = new MapElement(1024, 128);
        private final Simplifier simplifier = new Simplifier();

        @Override
        public void process(MapElement element) {
            simple.clear();
            // Simplification runs first, so the turn test below compares vertices that are more
            // than the tolerance apart rather than jitter between near points.
            simplifier.simplify(element, simple, SIMPLIFY_SQ);
            whole.clear();
            whole.type = element.type;
            whole.layer = element.layer;
            whole.tags.clear();
            for (int i = 0, n = element.tags.size(); i < n; i++) {
                whole.tags.add(element.tags.get(i));
            }
            // The original tags are copied, not moved, because cutPieces reads "cww" from element
            // afterwards.
            whole.tags.add(WHOLE);
            splitSharpTurns(simple, whole);

            // Empty only when no input line had two or more points; the element is then dropped
            // entirely, pieces included.
            if (whole.getNumPoints() == 0) {
                return;
            }

            String kindValue = element.tags.getValue("cwk");
            // Kind values at palette indices 1 and 2 select dashed and dotted cutting; every other
            // kind gets only the whole element.
            boolean dashed = CommunityWaysTheme.VALUES[1].equals(kindValue);
            boolean dotted = CommunityWaysTheme.VALUES[2].equals(kindValue);
            // Pieces are cut from whole, the simplified and split geometry, not from the raw
            // element; the && skips cutting for other kinds.
            boolean hasPieces = (dashed || dotted) && cutPieces(element, whole, dashed);

            // whole is always emitted before its pieces.
            out.process(whole);
            if (hasPieces) {
                out.process(pieces);
            }
        }

        private boolean cutPieces(MapElement element, GeometryBuffer geom, boolean dashed) {
            // The renderer has no dash pattern, so dashed and dotted ways are cut
            // into short pieces whose draw and gap lengths scale with the drawn
            // way width at this zoom.
            int weight = CommunityWaysStyle.intOf(element.tags.getValue("cww"), 0);
            // Width comes from the theme's core width for this zoom's band and the way weight,
            // scaled by device and line scale, then divided by 1.41. Example: halfWidth 10 gives
            // dashes of 20 with gaps of 14, or dots of 0.5 with gaps of 15.5.
            float halfWidth = CommunityWaysTheme.core(
                    CommunityWaysTheme.band(tile.zoomLevel), weight) * CanvasAdapter.getScale()
                    * CanvasAdapter.lineScale / 1.41f;
            float draw = halfWidth * (dashed ? 2.0f : 0.05f);
            float skip = halfWidth * (dashed ? 1.4f : 1.55f);
            // Written as a negated test so NaN widths are rejected too; zero or negative sizes
            // give no pieces.
            if (!(draw > 0 && skip > 0)) {
                return false;
            }

            pieces.clear();
            pieces.type = geom.type;
            pieces.layer = element.layer;
            pieces.tags.clear();
            for (int i = 0, n = element.tags.size(); i < n; i++) {
                pieces.tags.add(element.tags.get(i));
            }
            pieces.tags.add(PIECES);
            int start = 0;
            // index holds float counts (two per point) and ends at the first negative entry; lines
            // under two points are skipped, but start still advances past them.
            for (int i = 0; i < geom.index.length; i++) {
                int len = geom.index[i];
                if (len < 0) {
                    break;
                }
                if (len >= 4) {
                    cutLine(pieces, geom.points, start, len, draw, skip);
                }
                start += len;
            }
            // False when nothing was cut, so process emits no empty pieces element.
            return pieces.getNumPoints() > 0;
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            // Pass-through calls that keep the caller's sink informed.
            out.setTileImage(bitmap);
        }

        @Override
        public void completed(QueryResult result) {
            out.completed(result);
        }
    }

    /** Split a way's GeometryBuffer at interior sharp turns. */
    static void splitSharpTurns(GeometryBuffer in, GeometryBuffer out) {
        // Lines are read by float counts from index until a negative entry; each output line
        // restarts at a split vertex, so adjacent parts share that corner point.
        float[] pts = in.points;
        int start = 0;
        for (int i = 0; i < in.index.length; i++) {
            int len = in.index[i];
            if (len < 0) {
                break;
            }
            int end = start + len;
            // Lines with fewer than two points are dropped from the output.
            if (len < 4) {
                start = end;
                continue;
            }
            int p = start;
            out.startLine();
            out.addPoint(pts[p++], pts[p++]);
            while (p + 1 < end) {
                out.addPoint(pts[p], pts[p + 1]);
                // p is the last point of the line: it has been added and there is no outgoing
                // segment to test.
                if (p + 3 >= end) {
                    break;
                }
                float ax = pts[p] - pts[p - 2], ay = pts[p + 1] - pts[p - 1];
                float bx = pts[p + 2] - pts[p], by = pts[p + 3] - pts[p + 1];
                float la = (float) Math.hypot(ax, ay), lb = (float) Math.hypot(bx, by);
                // Compares the cosine of the angle between incoming and outgoing directions with
                // SHARP_TURN_COS (0), so a turn of more than 90° splits. Example
                // (0,0),(10,0),(0,1): a=(10,0), b=(-10,1), cosine ≈ -0.995, giving lines
                // (0,0)-(10,0) and (10,0)-(0,1). Zero-length segments are never tested.
                if (la > 0 && lb > 0 && (ax * bx + ay * by) / (lb * la) < SHARP_TURN_COS) {
                    out.startLine();
                    out.addPoint(pts[p], pts[p + 1]);
                }
                p += 2;
            }
            start = end;
        }
    }

    /**
     * Walk a polyline emitting drawn pieces of length {@code draw} separated by
     * gaps of length {@code skip}; the phase carries over across vertices.
     */
    static void cutLine(GeometryBuffer out, float[] pts, int start, int len, float draw, float skip) {
        // on tells whether the walk is inside a drawn piece; left is the distance still to go in
        // the current piece or gap.
        boolean on = true;
        float left = draw;
        out.startLine();
        out.addPoint(pts[start], pts[start + 1]);
        int p = start + 2, end = start + len;
        while (p + 1 < end) {
            float ax = pts[p - 2], ay = pts[p - 1];
            float bx = pts[p], by = pts[p + 1];
            float dx = bx - ax, dy = by - ay;
            float segLen = (float) Math.hypot(dx, dy);
            float walked = 0;
            float remaining = segLen - walked;
            // Each pass places a cut inside this segment: drawing ends a piece at the cut, a gap
            // starts a new line there. Example: segment length 10, draw 3, skip 2 gives cuts at 3,
            // 5 and 8, so pieces 0–3 and 5–8, and the loop stops with remaining 2 not greater than
            // left 2.
            while (remaining > left) {
                walked += left;
                float cx = dx * walked / segLen + ax;
                float cy = dy * walked / segLen + ay;
                if (on) {
                    out.addPoint(cx, cy);
                } else {
                    out.startLine();
                    out.addPoint(cx, cy);
                }
                left = on ? skip : draw;
                on = !on;
                remaining = segLen - walked;
            }
            // Carries the phase into the next segment; it stays non-negative because the loop
            // exits only once remaining ≤ left, so zero-length segments never enter the loop and
            // segLen is never divided by zero.
            left -= remaining;
            if (on) {
                // While drawing, vertices are kept, so pieces follow the way round corners.
                out.addPoint(bx, by);
            }
            p += 2;
        }
    }

    /** Index-aligned {@code key=value} tags for every element of a palette. */
    private static Tag[] tags(String key) {
        // Entry i pairs key with CommunityWaysTheme.VALUES[i], matching the palette indices that
        // CommunityWaysStyle returns.
        Tag[] out = new Tag[CommunityWaysTheme.VALUES.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Tag(key, CommunityWaysTheme.VALUES[i]);
        }
        return out;
    }

    /** Douglas-Peucker line simplification with reusable work buffers. */
    static final class Simplifier {
        /**
         * keep is indexed by point number within the current line and grows as needed; stack holds
         * (start, end) point-index pairs of ranges still to test.
         */
        private boolean[] keep = new boolean[256];
        private int[] stack = new int[512];

        void simplify(GeometryBuffer in, GeometryBuffer out, float sqTolerance) {
            float[] pts = in.points;
            int start = 0;
            for (int i = 0; i < in.index.length; i++) {
                int len = in.index[i];
                if (len < 0) {
                    break;
                }
                // Lines under two points are dropped; the others always keep their first and last
                // points, so every output line has at least two.
                int count = len / 2;
                if (count >= 2) {
                    mark(pts, start, count, sqTolerance);
                    out.startLine();
                    for (int k = 0; k < count; k++) {
                        if (keep[k]) {
                            int p = k * 2 + start;
                            out.addPoint(pts[p], pts[p + 1]);
                        }
                    }
                }
                start += len;
            }
        }

        // Flags in keep[] the points of one line that survive simplification.
        private void mark(float[] pts, int start, int count, float sqTolerance) {
            if (keep.length < count) {
                keep = new boolean[count * 2];
            }
            Arrays.fill(keep, 0, count, false);
            keep[0] = true;
            int last = count - 1;
            keep[last] = true;
            // Pushing at 0 also makes sure the stack has room; top counts ints, so 2 means one
            // range.
            stack = push(stack, 0, 0, last);
            int top = 2;
            while (top > 0) {
                int segEnd = stack[top - 1];
                int below = top - 2;
                int segStart = stack[below];
                int a = start + segStart * 2;
                float ax = pts[a];
                float ay = pts[a + 1];
                int b = start + segEnd * 2;
                float bx = pts[b];
                float by = pts[b + 1];
                int maxIndex = -1;
                float maxSq = 0;
                for (int k = segStart + 1; k < segEnd; k++) {
                    int p = start + k * 2;
                    float sq = sqSegmentDistance(pts[p], pts[p + 1], ax, ay, bx, by);
                    if (sq > maxSq) {
                        maxIndex = k;
                        maxSq = sq;
                    }
                }
                // Strictly greater: with SIMPLIFY_SQ 1.44, a point exactly 1.2 from the chord is
                // dropped, while one at 1.3 (1.69) is kept and its range split in two.
                if (maxIndex >= 0 && maxSq > sqTolerance) {
                    keep[maxIndex] = true;
                    // The popped range is overwritten in place by its left half and the right half
                    // goes above it, so the right half is tested next; keep[] ends the same either
                    // way.
                    stack = push(stack, below, segStart, maxIndex);
                    stack = push(stack, top, maxIndex, segEnd);
                    top += 2;
                    continue;
                }
                top = below;
            }
        }

        /**
         * May return a doubled copy, so every caller must reassign its array from the result.
         */
        private static int[] push(int[] stack, int at, int first, int last) {
            if (at + 2 > stack.length) {
                stack = Arrays.copyOf(stack, stack.length * 2);
            }
            stack[at] = first;
            stack[at + 1] = last;
            return stack;
        }

        /**
         * Projects p onto segment a–b and clamps the parameter t: t > 1 uses b, t ≤ 0 keeps a. A
         * segment whose ends coincide gives the squared distance to a.
         */
        private static float sqSegmentDistance(float px, float py, float ax, float ay, float bx, float by) {
            float dx = bx - ax;
            float dy = by - ay;
            if (dx != 0 || dy != 0) {
                float t = ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
                if (t > 1) {
                    ax = bx;
                    ay = by;
                } else if (t > 0) {
                    ax += dx * t;
                    ay += dy * t;
                }
            }
            float ex = px - ax;
            float ey = py - ay;
            return ex * ex + ey * ey;
        }
    }

    // Keeps only community-layer elements and replaces their tags with the
    // classified colour, kind and weight tags.
    private static final class FilterSink implements ITileDataSink, CommunityWaysStyle.Props {

        ITileDataSink out;
        CommunityWaysOptions options;
        /**
         * Non-null only while classify runs, so get() answers from the tags of the element being
         * classified.
         */
        private TagSet current;

        @Override
        public String get(String key) {
            return current.getValue(key);
        }

        @Override
        public void process(MapElement element) {
            TagSet tags = element.tags;
            if (!LAYER.equals(tags.getValue("layer"))) {
                return;
            }
            this.current = tags;
            // classify returns -1 to drop the element; any other value is turned into palette
            // indices by colourOf, kindOf and weightOf.
            int style = CommunityWaysStyle.classify(this, options);
            this.current = null;
            if (style == -1) {
                return;
            }
            // The decoded element's tags are replaced in place, so downstream sees only the three
            // classified tags.
            tags.clear();
            tags.add(COLOUR_TAGS[CommunityWaysStyle.colourOf(style)]);
            tags.add(KIND_TAGS[CommunityWaysStyle.kindOf(style)]);
            tags.add(WEIGHT_TAGS[CommunityWaysStyle.weightOf(style)]);
            out.process(element);
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            out.setTileImage(bitmap);
        }

        @Override
        public void completed(QueryResult result) {
            out.completed(result);
        }
    }

    /**
     * An inner class so decode can read the enclosing source's options.
     */
    private final class Decoder implements ITileDecoder {

        private final TileDecoder mvt = new TileDecoder();
        private final FilterSink sink = new FilterSink();

        @Override
        public boolean decode(Tile tile, ITileDataSink cb, InputStream is) throws IOException {
            sink.out = cb;
            // Read once per tile, so a tile is classified entirely under one options object even
            // if setOptions runs mid-decode.
            sink.options = options;
            return mvt.decode(tile, sink, is);
        }
    }

    public static class Builder<T extends Builder<T>> extends UrlTileSource.Builder<T> {

        protected Builder() {
            // Fixes the address, path pattern and zoom range, so a caller needs no further
            // settings before build.
            super(URL, TILE_PATH, ZOOM_MIN, ZOOM_MAX);
            overZoom(ZOOM_DATA);
        }

        @Override
        public CommunityWaysTileSource build() {
            return new CommunityWaysTileSource(this);
        }
    }
}
