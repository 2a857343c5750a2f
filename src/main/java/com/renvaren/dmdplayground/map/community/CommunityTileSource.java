/*
 * Serves community map tiles. Fetched tiles are decoded by ProtobufTileReader and reduced by
 * CommunityLayerFilter to features of the "community" layer, whose tags become three style tags
 * picked from the current CommunityFilter. CommunityLineProcessor then reshapes them for the
 * caller's sink. getDataSource nests TileLoadingTask, OverzoomTileDataSource, UrlTileDataSource
 * and CommunityTileDecoder, so a query passes inward and features flow back out through the filter
 * and the processor. The processor simplifies each line, splits it at sharp turns and tags it
 * cwf=1; for two line kinds it also adds a dashed copy tagged cwf=0. The decoder reads the
 * volatile style once per tile, while the processor keeps the current tile and sink in fields, so
 * one data source serves one query at a time.
 */
package com.renvaren.dmdplayground.map.community;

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

public final class CommunityTileSource
extends UrlTileSource {
    /**
     * filterOn marks each split line and filterOff its dashed copy, so the cwf key tells the two
     * apart.
     */
    public static final Tag filterOn = new Tag("cwf", "1");
    public static final Tag filterOff = new Tag("cwf", "0");
    /**
     * Each array has one tag per entry of RenderThemeBuilder.keys, in the same order, so an index
     * unpacked from a WayStyleUtil style selects its tag directly.
     */
    public static final Tag[] typeFilters = CommunityTileSource.createFilters("cwc");
    public static final Tag[] kindFilters = CommunityTileSource.createFilters("cwk");
    public static final Tag[] widthFilters = CommunityTileSource.createFilters("cww");
    /**
     * Read by the decoder at the start of each tile; being volatile, a filter set from another
     * thread is seen by the next decode.
     */
    public volatile CommunityFilter style = CommunityFilter.DEFAULT;

    public CommunityTileSource(CommunityTileSourceBuilder builder) {
        super(builder);
    }

    public static CommunityTileSourceBuilder builder() {
        return new CommunityTileSourceBuilder();
    }

    /**
     * Copies each line of source into target and starts a fresh line at every vertex where the
     * path turns by more than 90 degrees, so the pieces share their break points. Index entries
     * count floats, two per point, and lines under two points are dropped. For (0,0),(10,0),(0,1),
     * the directions (10,0) and (-10,1) have a dot product of -100, giving (0,0)-(10,0) and
     * (10,0)-(0,1).
     */
    public static void drawSmoothPath(GeometryBuffer source, GeometryBuffer target) {
        float[] points = source.points;
        int segment = 0;
        int start = 0;
        while (segment < source.index.length) {
            int length = source.index[segment];
            if (length < 0) break;
            int end = start + length;
            if (length >= 4) {
                target.startLine();
                target.addPoint(points[start], points[start + 1]);
                int pos = start + 2;
                while (pos + 1 < end) {
                    target.addPoint(points[pos], points[pos + 1]);
                    // The last point has no outgoing segment to test, so the line ends once it is
                    // added.
                    if (pos + 3 >= end) break;
                    float x = points[pos];
                    float inX = x - points[pos - 2];
                    float y = points[pos + 1];
                    float inY = y - points[pos - 1];
                    float outX = points[pos + 2] - x;
                    float outY = points[pos + 3] - y;
                    float inLength = (float)Math.hypot(inX, inY);
                    // A zero-length step has no direction, so the test below never splits at it.
                    float outLength = (float)Math.hypot(outX, outY);
                    // a turn of more than 90 degrees starts a new line at this point
                    if (inLength > 0.0f && outLength > 0.0f && (inX * outX + inY * outY) / (outLength * inLength) < 0.0f) {
                        target.startLine();
                        target.addPoint(points[pos], points[pos + 1]);
                    }
                    pos += 2;
                }
            }
            ++segment;
            start = end;
        }
    }

    /**
     * Consumes dashLength and gapLength in turn along the polyline, carrying the leftover across
     * vertices. Points are appended while inside a dash, and each gap end starts a new line. Both
     * lengths must be positive, which addCasing checks. On one straight segment of length 10 with
     * dash 2 and gap 3, the dashes run 0-2 and 5-7, and the last 3 units of gap leave remaining at
     * 0.
     */
    public static void drawDashedPath(GeometryBuffer target, float[] points, int offset, int length, float dashLength, float gapLength) {
        target.startLine();
        target.addPoint(points[offset], points[offset + 1]);
        boolean drawing = true;
        float remaining = dashLength;
        int pos = offset + 2;
        while (pos + 1 < offset + length) {
            float startX = points[pos - 2];
            float startY = points[pos - 1];
            float deltaX = points[pos] - startX;
            float deltaY = points[pos + 1] - startY;
            float segmentLength = (float)Math.hypot(deltaX, deltaY);
            float travelled = 0.0f;
            float left = segmentLength - travelled;
            // Each pass ends the current dash or gap inside this segment; next is its distance
            // from the segment start.
            while (left > remaining) {
                float next = travelled + remaining;
                float x = startX + deltaX * next / segmentLength;
                float y = startY + deltaY * next / segmentLength;
                if (drawing) {
                    target.addPoint(x, y);
                } else {
                    target.startLine();
                    target.addPoint(x, y);
                }
                left = segmentLength - next;
                travelled = next;
                remaining = drawing ? gapLength : dashLength;
                drawing = !drawing;
            }
            // The segment ends first, so its rest is charged to the current dash or gap and
            // carried into the next segment.
            remaining -= left;
            if (drawing) {
                target.addPoint(points[pos], points[pos + 1]);
            }
            pos += 2;
        }
    }

    /**
     * For example, createFilters("cwk")[i] has the value RenderThemeBuilder.keys[i], the string
     * the line processor compares the cwk tag with.
     */
    public static Tag[] createFilters(String key) {
        Tag[] tags = new Tag[RenderThemeBuilder.keys.length];
        for (int i = 0; i < tags.length; ++i) {
            tags[i] = new Tag(key, RenderThemeBuilder.keys[i]);
        }
        return tags;
    }

    /**
     * A null filter falls back to CommunityFilter.DEFAULT, so the decoder never reads a null
     * style.
     */
    public void setStyle(CommunityFilter communityFilter) {
        this.style = communityFilter == null ? CommunityFilter.DEFAULT : communityFilter;
    }

    @Override
    public ITileDataSource getDataSource() {
        // Each call builds a fresh chain with its own decoder, reader buffers and line processor;
        // the inner decoder is bound to this source, so it reads this source's style.
        return new TileLoadingTask(new OverzoomTileDataSource(new UrlTileDataSource(this, new CommunityTileDecoder(null), this.getHttpEngine()), this.mOverZoom));
    }

    public static CommunityFilter getStyle(CommunityTileSource communityTileSource) {
        return communityTileSource.style;
    }

    public static Tag[] getTypeFilters() {
        return typeFilters;
    }

    public static Tag[] getKindFilters() {
        return kindFilters;
    }

    public static Tag getFilterOff() {
        return filterOff;
    }

    public static Tag[] getWidthFilters() {
        return widthFilters;
    }

    public static Tag getFilterOn() {
        return filterOn;
    }

    public CommunityTileSource(CommunityTileSourceBuilder builder, CommunityFeatureBase marker) {
        this(builder);
    }

    /**
     * Inner class bound to its source: each decode points the reused filter at this tile's sink
     * and snapshots the source's style, so a style change during decoding never mixes two styles
     * within one tile.
     */
    public final class CommunityTileDecoder
    implements ITileDecoder {
        public final CommunityLayerFilter layerFilter;
        public final ProtobufTileReader protoDecoder;

        public CommunityTileDecoder() {
            this.protoDecoder = new ProtobufTileReader();
            this.layerFilter = new CommunityLayerFilter(null);
        }

        @Override
        public boolean decode(Tile tile, ITileDataSink sink, InputStream inputStream) {
            this.layerFilter.delegate = sink;
            this.layerFilter.style = CommunityTileSource.getStyle(CommunityTileSource.this);
            return this.protoDecoder.decode(tile, this.layerFilter, inputStream);
        }

        public CommunityTileDecoder(CommunityFeatureBase marker) {
            this();
        }
    }

    public static class CommunityTileSourceBuilder
    extends UrlTileSource.Builder<CommunityTileSourceBuilder> {
        public CommunityTileSourceBuilder() {
            // Tiles are offered for zoom levels 5 to 22; overZoom(13) makes the overzoom wrapper
            // serve levels above 13 from level-13 data.
            super("https://free-maps.advhub.net/planner/xyz/community", "/{Z}/{X}/{Y}.mvt", 5, 22);
            this.overZoom(13);
        }

        public CommunityTileSource build() {
            return new CommunityTileSource(this, null);
        }
    }

    // Passes on only features of the "community" layer, with their tags replaced by style tags.
    public static final class CommunityLayerFilter
    implements ITileDataSink,
    WayStyleUtil.TagLookup {
        public ITileDataSink delegate;
        /**
         * Tags of the feature being styled; set only around the styleFor call so that lookup can
         * answer from it, and null otherwise.
         */
        public TagSet currentLayer;
        public CommunityFilter style;

        public CommunityLayerFilter() {
        }

        @Override
        public void completed(QueryResult outcome) {
            this.delegate.completed(outcome);
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            this.delegate.setTileImage(bitmap);
        }

        /**
         * Answers WayStyleUtil's key queries from the current feature; currentLayer is set only
         * inside process.
         */
        @Override
        public String lookup(String key) {
            return this.currentLayer.getValue(key);
        }

        @Override
        public void process(MapElement feature) {
            TagSet tags = feature.tags;
            String layer = tags.getValue("layer");
            if (!"community".equals(layer)) {
                return;
            }
            this.currentLayer = tags;
            // A packed style of -1 drops the feature.
            int packedStyle = WayStyleUtil.styleFor(this, this.style);
            this.currentLayer = null;
            if (packedStyle != -1) {
                // Every original tag, the layer tag included, is replaced by exactly three tags;
                // each unpacked part must be below RenderThemeBuilder.keys.length to index the
                // arrays. The feature is changed in place.
                tags.clear();
                tags.add(CommunityTileSource.getTypeFilters()[WayStyleUtil.unpackValue(packedStyle)]);
                tags.add(CommunityTileSource.getKindFilters()[WayStyleUtil.unpackSurface(packedStyle)]);
                tags.add(CommunityTileSource.getWidthFilters()[WayStyleUtil.unpackBase(packedStyle)]);
                this.delegate.process(feature);
            }
        }

        public CommunityLayerFilter(CommunityFeatureBase marker) {
            this();
        }
    }

    public static final class CommunityLineProcessor
    implements ITileDataSink {
        /**
         * outputBuffer and casingBuffer are reused and cleared for every feature, so a downstream
         * sink must finish with them inside its process call.
         */
        public final PolylineSimplifier simplifier;
        public final MapElement casingBuffer;
        public final GeometryBuffer lineBuffer;
        public ITileDataSink sink;
        public final MapElement outputBuffer;
        public MapTile tileId;

        public CommunityLineProcessor() {
            this.lineBuffer = new GeometryBuffer(1024, 128);
            this.outputBuffer = new MapElement(1024, 128);
            this.casingBuffer = new MapElement(1024, 128);
            this.simplifier = new PolylineSimplifier();
        }

        @Override
        public void completed(QueryResult outcome) {
            this.sink.completed(outcome);
        }

        @Override
        public void setTileImage(Bitmap bitmap) {
            this.sink.setTileImage(bitmap);
        }

        @Override
        public void process(MapElement feature) {
            this.lineBuffer.clear();
            // The tolerance is compared with squared distances, so 1.44 drops points closer than
            // 1.2 units to the simplified line.
            this.simplifier.simplifyPath(feature, this.lineBuffer, 1.44f);
            this.outputBuffer.clear();
            this.outputBuffer.type = feature.type;
            this.outputBuffer.layer = feature.layer;
            this.outputBuffer.tags.clear();
            // Tags are copied so that cwf=1 goes only on the output, and the casing can still copy
            // the feature's own tags plus cwf=0.
            for (int i = 0; i < feature.tags.size(); ++i) {
                this.outputBuffer.tags.add(feature.tags.get(i));
            }
            this.outputBuffer.tags.add(CommunityTileSource.getFilterOn());
            CommunityTileSource.drawSmoothPath(this.lineBuffer, this.outputBuffer);
            boolean withCasing = false;
            if (this.outputBuffer.getNumPoints() != 0) {
                String kind = feature.tags.getValue("cwk");
                // Only kinds keys[1] and keys[2] get a dashed copy, keys[1] with long dashes; the
                // copy is sent after the main line.
                boolean isFirstKind = RenderThemeBuilder.keys[1].equals(kind);
                boolean isSecondKind = RenderThemeBuilder.keys[2].equals(kind);
                if ((isFirstKind || isSecondKind) && this.addCasing(feature, this.outputBuffer, isFirstKind)) {
                    withCasing = true;
                }
                this.sink.process(this.outputBuffer);
                if (withCasing) {
                    this.sink.process(this.casingBuffer);
                }
            }
        }

        // Builds a dashed copy of the line whose dash pattern depends on the line kind.
        public final boolean addCasing(MapElement feature, GeometryBuffer line, boolean longDashes) {
            int width = WayStyleUtil.parseIntOr(feature.tags.getValue("cww"), 0);
            // The cww width and the tile's zoom index pick the theme stroke width, which is then
            // scaled by canvas and line scale and divided by 1.41.
            float strokeWidth = RenderThemeBuilder.strokeWidth(RenderThemeBuilder.zoomLevelIndex(this.tileId.zoomLevel), width) * CanvasAdapter.getScale() * CanvasAdapter.lineScale / 1.41f;
            // Long dashes are 2 stroke widths with 1.4-width gaps, and short ones are 0.05 widths
            // with 1.55-width gaps; a stroke of 4 gives 8 and 5.6, or 0.2 and 6.2.
            float dashLength = strokeWidth * (longDashes ? 2.0f : 0.05f);
            float gapLength = strokeWidth * (longDashes ? 1.4f : 1.55f);
            // The negated test also rejects NaN, so a zero or NaN stroke width yields no casing.
            if (!(dashLength > 0.0f && gapLength > 0.0f)) {
                return false;
            }
            this.casingBuffer.clear();
            this.casingBuffer.type = line.type;
            this.casingBuffer.layer = feature.layer;
            this.casingBuffer.tags.clear();
            for (int i = 0; i < feature.tags.size(); ++i) {
                this.casingBuffer.tags.add(feature.tags.get(i));
            }
            this.casingBuffer.tags.add(CommunityTileSource.getFilterOff());
            int start = 0;
            // The same walk as drawSmoothPath: a negative entry ends it, and only lines of two or
            // more points are dashed.
            for (int i = 0; i < line.index.length && line.index[i] >= 0; ++i) {
                if (line.index[i] >= 4) {
                    CommunityTileSource.drawDashedPath(this.casingBuffer, line.points, start, line.index[i], dashLength, gapLength);
                }
                start += line.index[i];
            }
            return this.casingBuffer.getNumPoints() > 0;
        }

        public CommunityLineProcessor(CommunityFeatureBase marker) {
            this();
        }
    }

    // Routes the features of each queried tile through the line processor.
    public static final class TileLoadingTask
    implements ITileDataSource {
        public final ITileDataSource layer;
        public final CommunityLineProcessor processor;

        public TileLoadingTask(ITileDataSource layer) {
            this.processor = new CommunityLineProcessor(null);
            this.layer = layer;
        }

        @Override
        public void query(MapTile tile, ITileDataSink sink) {
            // Both fields are set before the query, so features of this tile reach this query's
            // sink and use its zoom level.
            this.processor.tileId = tile;
            this.processor.sink = sink;
            this.layer.query(tile, this.processor);
        }

        @Override
        public void dispose() {
            this.layer.dispose();
        }

        @Override
        public void cancel() {
            this.layer.cancel();
        }
    }

    public static final class PolylineSimplifier {
        /**
         * Scratch arrays reused across calls: stack holds (first, last) pairs, and keep holds one
         * flag per point of the last simplify call.
         */
        public int[] stack;
        public boolean[] keep;

        public PolylineSimplifier() {
            this.keep = new boolean[256];
            this.stack = new int[512];
        }

        // Iterative Douglas-Peucker: marks in keep the points that stay.
        public final void simplify(float[] points, int offset, int count, float tolerance) {
            // count must be at least 2, which simplifyPath ensures.
            if (this.keep.length < count) {
                this.keep = new boolean[count * 2];
            }
            Arrays.fill(this.keep, 0, count, false);
            this.keep[0] = true;
            this.keep[count - 1] = true;
            // The whole line is the first range; each pop tests one range and pushes its two
            // halves only when its farthest interior point is kept.
            this.stack = PolylineSimplifier.pushIndices(this.stack, 0, 0, count - 1);
            int top = 2;
            while (top > 0) {
                int last = this.stack[top - 1];
                int first = this.stack[top - 2];
                top -= 2;
                float firstX = points[(offset + first * 2)];
                float firstY = points[(offset + first * 2 + 1)];
                float lastX = points[(offset + last * 2)];
                float lastY = points[(offset + last * 2 + 1)];
                int farthest = -1;
                float maxDistance = 0.0f;
                for (int i = first + 1; i < last; ++i) {
                    float distance = PolylineSimplifier.squaredDistanceToSegment(points[(offset + i * 2)], points[(offset + i * 2 + 1)], firstX, firstY, lastX, lastY);
                    if (!(distance > maxDistance)) continue;
                    maxDistance = distance;
                    farthest = i;
                }
                // farthest stays -1 for a range with no interior point. With tolerance 1.44, the
                // middle of (0,0),(5,1),(10,0) lies at squared distance 1 and is dropped; at (5,2)
                // it lies at 4 and is kept.
                if (farthest < 0 || !(maxDistance > tolerance)) continue;
                this.keep[farthest] = true;
                this.stack = PolylineSimplifier.pushIndices(this.stack, top, first, farthest);
                // The second pair goes at top + 2 and top then advances again, ending four higher.
                this.stack = PolylineSimplifier.pushIndices(this.stack, top += 2, farthest, last);
                top += 2;
            }
        }

        /**
         * Writes each line of two or more points as its kept points in order, reading keep right
         * after simplify fills it; shorter lines are left out and a negative entry ends the walk.
         */
        public void simplifyPath(GeometryBuffer source, GeometryBuffer target, float tolerance) {
            float[] points = source.points;
            int start = 0;
            for (int i = 0; i < source.index.length; ++i) {
                int length;
                if ((length = source.index[i]) < 0) {
                    return;
                }
                int count = length / 2;
                if (count >= 2) {
                    this.simplify(points, start, count, tolerance);
                    target.startLine();
                    for (int j = 0; j < count; ++j) {
                        if (!this.keep[j]) continue;
                        int pos = j * 2 + start;
                        target.addPoint(points[pos], points[pos + 1]);
                    }
                }
                start += length;
            }
        }

        /**
         * t <= 0 measures to the start, t > 1 to the end, and anything between to the foot of the
         * perpendicular; a zero-length segment measures to its one point. For (5,1) and
         * (0,0)-(10,0), t = 50/100 = 0.5, the foot is (5,0) and the result is 1.
         */
        public static float squaredDistanceToSegment(float px, float py, float x1, float y1, float x2, float y2) {
            float dx = x2 - x1;
            float dy = y2 - y1;
            if (!(dx == 0.0f && dy == 0.0f)) {
                float t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
                if (t > 1.0f) {
                    x1 = x2;
                    y1 = y2;
                } else if (t > 0.0f) {
                    x1 += dx * t;
                    y1 += dy * t;
                }
            }
            float distX = px - x1;
            float distY = py - y1;
            return distX * distX + distY * distY;
        }

        /**
         * Doubles the array when the pair would not fit, so callers must keep the returned array.
         */
        public static int[] pushIndices(int[] stack, int position, int first, int last) {
            int[] result = stack;
            if (position + 2 > result.length) {
                result = Arrays.copyOf(result, result.length * 2);
            }
            result[position] = first;
            result[position + 1] = last;
            return result;
        }
    }
}
