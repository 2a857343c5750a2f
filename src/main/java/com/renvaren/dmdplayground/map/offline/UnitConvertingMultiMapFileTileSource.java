/*
 * Serves tiles from several map files and adds three behaviours around the parent's data sources.
 * open becomes idempotent through the childrenOpened flag, which markChildrenOpened can also set
 * so that the parent's open is skipped. preBuildDataSources fills a queue that getDataSource
 * drains before building new sources. Every source built here first has its map files pointed at
 * one shared int array through reflection, and every source handed out is wrapped so elevation
 * tags can be converted to feet on each query. close clears the flag, disposes anything still
 * queued, then closes the parent.
 */
package com.renvaren.dmdplayground.map.offline;

import android.util.Log;

import com.renvaren.dmdplayground.utils.UnitUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.TagSet;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.OverzoomTileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.MapDatabase;
import org.oscim.tiling.source.mapfile.MultiMapDatabase;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;

/**
 * MultiMapFileTileSource subclass with three responsibilities:
 *
 * 1. Share one 65,534-int way-node buffer across every child MapFile.
 *    If the reflection path fails, sharing is switched off and each
 *    MapFile keeps its own buffer.
 *
 * 2. Keep a pool of pre-built child data sources that
 *    {@link #getDataSource()} hands out before building new ones.
 *
 * 3. Convert "ele" tag values from metres to feet when the altitude unit
 *    is not metric, via {@link EleConvertingDataSource}.
 */
public class UnitConvertingMultiMapFileTileSource extends MultiMapFileTileSource {
        /**
         * Feet per metre, multiplied in metersToFeet before rounding to a whole number.
         */
        private static final double METERS_TO_FEET = 3.28084;
        /**
         * Length of the int array allocated on each call to shareWayNodeBuffer.
         */
        private static final int WAY_NODE_BUFFER_INTS = 65534;
        /**
         * Static and only ever set to true, so one reflection failure turns sharing off for every
         * instance for the life of the class.
         */
        private static volatile boolean shareWayNodeBufferFailed = false;
        /**
         * Set by a successful open or by markChildrenOpened and cleared by close; while set, open
         * returns SUCCESS without calling the parent.
         */
        private volatile boolean childrenOpened = false;
        /**
         * Concurrent queue of unwrapped sources built ahead of time; each one is polled out once,
         * either by getDataSource or by close.
         */
        private final ConcurrentLinkedQueue<ITileDataSource> prebuiltDataSources = new ConcurrentLinkedQueue<>();

        /**
         * Records that the children were opened elsewhere, so the next open skips the parent's
         * open and reports SUCCESS.
         */
        public void markChildrenOpened() {
                this.childrenOpened = true;
        }

        public UnitConvertingMultiMapFileTileSource() {
                super();
        }

        @Override
        public TileSource.OpenResult open() {
                if (childrenOpened) return TileSource.OpenResult.SUCCESS;
                // A failed open leaves the flag false, so a later call retries the parent's open.
                TileSource.OpenResult result = super.open();
                if (result.isSuccess()) {
                        childrenOpened = true;
                }
                return result;
        }

        /**
         * Pre-build and pool up to {@code count} child data sources so later
         * tile queries don't pay the construction cost.
         */
        public void preBuildDataSources(int count) {
                // Stops at the first null, so fewer than count sources may be queued, and a count
                // of zero or less queues nothing. Sources are queued unwrapped and only wrapped
                // when handed out.
                for (int i = 0; i < count; i++) {
                        ITileDataSource ds = super.getDataSource();
                        if (ds == null) break;
                        shareWayNodeBuffer(ds);
                        prebuiltDataSources.offer(ds);
                }
        }

        @Override
        public void close() {
                // The flag is cleared first so a later open reopens the parent. Queued sources are
                // disposed before the parent closes, and a failing dispose does not stop the rest.
                childrenOpened = false;
                ITileDataSource ds;
                while ((ds = prebuiltDataSources.poll()) != null) {
                        try { ds.dispose(); } catch (Exception ignored) {}
                }
                super.close();
        }

        @Override
        public ITileDataSource getDataSource() {
                // A pooled source already had its buffer shared when it was built, so only a
                // freshly built one needs shareWayNodeBuffer.
                ITileDataSource inner = prebuiltDataSources.poll();
                if (inner == null) {
                        inner = super.getDataSource();
                        if (inner == null) return null;
                        shareWayNodeBuffer(inner);
                }
                // Every source handed out is wrapped, even in metric mode; the wrapper decides on
                // each query whether to convert.
                return new EleConvertingDataSource(inner);
        }

        /**
         * Wrap a child data source so the ele (elevation) tag of every
         * forwarded map element is rewritten from metres to feet when the
         * altitude unit is not metric. Otherwise queries pass straight through.
         */
        private static final class EleConvertingDataSource implements ITileDataSource {
                private final ITileDataSource delegate;

                EleConvertingDataSource(ITileDataSource delegate) {
                        this.delegate = delegate;
                }

                @Override
                public void query(MapTile tile, ITileDataSink sink) {
                        // The unit setting is read on every query, so switching units affects the
                        // next tile without rebuilding data sources. With no UnitUtils instance
                        // the data passes through as metric.
                        UnitUtils instance = UnitUtils.getInstance();
                        if (instance == null || instance.isMetricAltitude()) {
                                delegate.query(tile, sink);
                                return;
                        }
                        // Only the sink is wrapped; the tile and any cancellation still go
                        // straight to the child.
                        delegate.query(tile, new EleConvertingSink(sink));
                }

                @Override
                public void dispose() {
                        // dispose and cancel are forwarded unchanged to the wrapped child.
                        delegate.dispose();
                }

                @Override
                public void cancel() {
                        delegate.cancel();
                }
        }

        /**
         * Adapter sink that replaces the first "ele" tag value, in metres,
         * with a whole number of feet before forwarding to the real sink.
         * Values that don't parse and other tags pass through unchanged.
         */
        private static final class EleConvertingSink implements ITileDataSink {
                private final ITileDataSink delegate;

                EleConvertingSink(ITileDataSink delegate) {
                        this.delegate = delegate;
                }

                @Override
                public void process(MapElement element) {
                        // Elements with no tags are forwarded untouched.
                        if (element != null && element.tags != null) {
                                TagSet tagSet = element.tags;
                                Tag[] buf = tagSet.getTags();
                                // Loops to size() rather than the array length, so array slots
                                // beyond the tags in use are not read.
                                int size = tagSet.size();
                                for (int i = 0; i < size; i++) {
                                        Tag tag = buf[i];
                                        if (tag != null && "ele".equals(tag.key) && tag.value != null) {
                                                String feet = metersToFeet(tag.value);
                                                if (feet != null) {
                                                        // Replaces the slot with a new Tag instead of
                                                        // altering the old one; for example, the value
                                                        // "1000" becomes "3281".
                                                        buf[i] = new Tag("ele", feet);
                                                }
                                                // Stops at the first ele tag whether or not it
                                                // parsed, so a second ele tag is never converted and
                                                // an unparsable value stays as it was.
                                                break;
                                        }
                                }
                        }
                        // Forwarded after the rewrite, so the real sink receives the feet value.
                        delegate.process(element);
                }

                @Override
                public void setTileImage(Bitmap bitmap) {
                        // Images and the completion result pass through unconverted.
                        delegate.setTileImage(bitmap);
                }

                @Override
                public void completed(QueryResult result) {
                        delegate.completed(result);
                }

                /**
                 * Returns null for text that Double.parseDouble rejects. Worked example: "12.5"
                 * times 3.28084 gives 41.01, which rounds to 41.
                 */
                private static String metersToFeet(String meters) {
                        try {
                                double m = Double.parseDouble(meters);
                                int ft = (int) Math.round(m * METERS_TO_FEET);
                                return Integer.toString(ft);
                        } catch (NumberFormatException e) {
                                return null;
                        }
                }
        }

        /**
         * Called on every source this class builds, before it is pooled or handed out.
         */
        static void shareWayNodeBuffer(ITileDataSource dataSource) {
                // Once any call has failed, later calls return at once and each map file keeps its
                // own buffer.
                if (shareWayNodeBufferFailed) return;
                try {
                        MultiMapDatabase multi;
                        // Unwraps the overzoom wrapper through its private tileDataSource field to
                        // reach the underlying database.
                        if (dataSource instanceof OverzoomTileDataSource) {
                                Field inner = OverzoomTileDataSource.class.getDeclaredField("tileDataSource");
                                inner.setAccessible(true);
                                dataSource = (ITileDataSource) inner.get(dataSource);
                        }
                        // A source that is not a MultiMapDatabase is left alone, and sharing is
                        // not switched off.
                        if (!(dataSource instanceof MultiMapDatabase)) return;
                        multi = (MultiMapDatabase) dataSource;
                        Field mapFilesField = MultiMapDatabase.class.getDeclaredField("mapDatabases");
                        mapFilesField.setAccessible(true);
                        Field bufField = MapDatabase.class.getDeclaredField("mIntBuffer");
                        bufField.setAccessible(true);
                        // One new array per call, shared by the map files of this one data source;
                        // separate data sources each get their own array.
                        int[] shared = new int[WAY_NODE_BUFFER_INTS];
                        List<?> mapFiles = (List<?>) mapFilesField.get(multi);
                        for (Object mf : mapFiles) {
                                bufField.set(mf, shared);
                        }
                } catch (Throwable t) {
                        shareWayNodeBufferFailed = true;
                        Log.w("UnitConvMultiMapSource",
                                "way-node buffer sharing off: " + t);
                }
        }
}
