/*
 * A vector tile layer whose loader cleans line and polygon geometry before normal processing.
 * Cleaning drops near-duplicate points, parts that are too short and polygons that are too small.
 * The loader also swaps tags with certain keys for fixed replacement tags. Its renderer compiles
 * buckets of a proxy tile for visible tiles that have nothing better to draw. getTheme wraps the
 * layer's theme in a cache that is kept per thread.
 */
package org.oscim.layers.tile.vector;

import com.renvaren.dmdplayground.map.offline.ThreadLocalCachingTheme;

import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.TagSet;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileManager;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.theme.IRenderTheme;
import org.oscim.utils.Utils;

public class DmdOsmTileLayer extends VectorTileLayer {
    /**
     * Minimum polygon area, in tile coordinate units squared, used at zoom 9 and below; finer
     * zooms use 0.125.
     */
    static final float COARSE_MIN_AREA = 2f;

    public DmdOsmTileLayer(org.oscim.map.Map map, int numLoaders) {
        super(map, new TileManager(map, numLoaders), new DmdProxyUploadRenderer());
        mTileManager.setZoomLevel(map.viewport().getMinZoomLevel(), map.viewport().getMaxZoomLevel());
    }

    @Override
    protected org.oscim.layers.tile.TileLoader createLoader() {
        return new DmdOsmTileLoader(this);
    }

    private static class DmdOsmTileLoader extends org.oscim.layers.tile.vector.VectorTileLoader {
        private static final org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement[] mTagReplacement = new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement[]{
                new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement("name"),
                new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement("addr:housenumber"),
                new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement("ref"),
                new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement("height"),
                new org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement("min_height")
        };

        private final TagSet mFilteredTags = new TagSet();

        DmdOsmTileLoader(org.oscim.layers.tile.vector.VectorTileLayer tileLayer) {
            super(tileLayer);
        }

        @Override
        public void process(MapElement element) {
            // A false result means no part survived, so the element is dropped. For example, a
            // unit square passes at zoom 10 but not at zoom 9.
            if (!sanitizeGeometry(element, mTile.zoomLevel <= 9 ? COARSE_MIN_AREA : 0.125f))
                return;
            super.process(element);
        }

        @Override
        public boolean loadTile(MapTile tile) {
            return super.loadTile(tile);
        }

        @Override
        protected TagSet filterTags(TagSet fullTagSet) {
            Tag[] tags = fullTagSet.getTags();
            // The same TagSet is cleared and refilled on every call, so the returned set is valid
            // only until the next filterTags call.
            mFilteredTags.clear();

            // Tags with a replacement are added as the replacement only
            tagLoop:
            for (int i = 0, size = fullTagSet.size(); i < size; i++) {
                Tag tag = tags[i];
                for (org.oscim.layers.tile.vector.VectorTileLoader.TagReplacement replacement : mTagReplacement) {
                    // The first replacement with a matching key wins, and the outer loop then
                    // moves on to the next tag.
                    if (!Utils.equals(tag.key, replacement.key))
                        continue;
                    mFilteredTags.add(replacement.tag);
                    continue tagLoop;
                }
                mFilteredTags.add(tag);
            }
            return mFilteredTags;
        }
    }

    private static class DmdProxyUploadRenderer extends org.oscim.layers.tile.VectorTileRenderer {
        private long mLastStateLog;

        @Override
        public synchronized void update(GLViewport v) {
            // super.update runs first so that mDrawTiles holds this frame's tiles before the scan.
            super.update(v);

            // For visible tiles without data of their own, compile the grandparent proxy, at most two per frame
            MapTile[] tiles = mDrawTiles.tiles;
            int cnt = mDrawTiles.cnt;
            int uploaded = 0;
            for (int i = 0; i < cnt && uploaded < 2; i++) {
                MapTile t = tiles[i];
                if (!t.isVisible)
                    continue;
                if (t.state(12))
                    continue;
                if (t.getProxy(16, (byte) 8) != null
                        || t.getProxy(16, (byte) 4) != null)
                    continue;

                MapTile parent = t.getProxy(32, (byte) 4);
                if (parent != null) {
                    // The counter rises for each parent found, even one without buckets, so at
                    // most two parents are touched per frame.
                    parent.setState((byte) 8);
                    RenderBuckets buckets = parent.getBuckets();
                    if (buckets != null) {
                        boolean compiled = buckets.compile(true);
                        if (!compiled) {
                            buckets.clear();
                        }
                    }
                    uploaded++;
                }
            }
        }
    }

    @Override
    public IRenderTheme getTheme() {
        IRenderTheme theme = super.getTheme();
        if (theme == null) {
            return null;
        }

        ThreadLocalCachingTheme cached = mThemeCache.get();
        // The wrapper is rebuilt when this thread has none or when the layer's theme is a
        // different object, so each thread picks up a theme change on its next call.
        if (cached == null || cached.delegate != theme) {
            cached = new ThreadLocalCachingTheme(theme);
            mThemeCache.set(cached);
        }
        return cached;
    }

    public void pauseLoadersForThemeSwap() {
        pauseLoaders(true);
    }

    /**
     * Compacts element.points and element.index in place. It returns false only when changes were
     * needed and no part survived. Each index entry is a part's coordinate count, two per point,
     * and a negative entry ends the list.
     */
    static boolean sanitizeGeometry(MapElement element, float minArea) {
        if (element.isPoint() || element.index == null || element.points == null)
            return true;

        int numPoints = element.isPoly() ? 3 : 2;
        boolean dirty = false;
        int indexOut = 0;
        int indexIn = 0;
        int pointOut = 0;

        // indexIn reads and pointOut writes in the same array, and pointOut never passes indexIn,
        // so kept values never overwrite unread ones.
        for (int ii = 0; ii < element.index.length; ii++) {
            int length = element.index[ii];
            if (length < 0)
                break;
            if (length == 0) {
                dirty = true;
                continue;
            }

            float prevX = 0f;
            float prevY = 0f;
            int outLength = 0;

            for (int pi = 0; pi < length; pi += 2) {
                float x = element.points[indexIn + pi];
                float y = element.points[indexIn + pi + 1];

                if (outLength > 0) {
                    float dx = x - prevX;
                    float dy = y - prevY;
                    // A point closer than 0.125 units to the last kept point is dropped, since the
                    // squared distance is below 0.015625.
                    if (dx * dx + dy * dy < 0.015625f) {
                        continue;
                    }
                }

                element.points[pointOut + outLength] = x;
                element.points[pointOut + outLength + 1] = y;
                outLength += 2;
                prevX = x;
                prevY = y;
            }

            indexIn += length;
            int pointCount = outLength / 2;
            // After thinning, a line needs two points and a polygon three; shorter parts leave the
            // output cursors where they are.
            if (pointCount < numPoints) {
                dirty = true;
                continue;
            }

            if (element.isPoly()) {
                // This sum is twice the signed area. For the points (0,0),(1,0),(1,1),(0,1) it
                // comes to 2, which gives an area of 1.
                double area2 = 0.0;
                int prev = pointCount - 1;
                for (int i = 0; i < pointCount; i++) {
                    area2 += (double) element.points[pointOut + prev * 2] * element.points[pointOut + i * 2 + 1]
                            - (double) element.points[pointOut + i * 2] * element.points[pointOut + prev * 2 + 1];
                    prev = i;
                }
                if (Math.abs(area2) / 2.0 < minArea) {
                    dirty = true;
                    continue;
                }
            }

            if (outLength != length)
                dirty = true;
            element.index[indexOut] = outLength;
            pointOut += outLength;
            indexOut++;
        }

        // When nothing was removed or shortened, each write copied a value onto itself, so the
        // element is left as it was.
        if (!dirty)
            return true;
        if (indexOut == 0)
            return false;

        // Slots after the kept parts are set to -1 up to the old terminator, so readers stop at
        // the new end.
        for (int i = indexOut; i < element.index.length; i++) {
            if (element.index[i] < 0)
                break;
            element.index[i] = -1;
        }

        element.indexCurrentPos = indexOut - 1;
        element.pointNextPos = pointOut;
        return true;
    }

    private final ThreadLocal<ThreadLocalCachingTheme> mThemeCache = new ThreadLocal<>();
}
