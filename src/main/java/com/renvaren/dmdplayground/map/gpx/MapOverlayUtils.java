/*
 * Splits a route at a cached split point and derives faded styles for drawing it. A SegmentKey's
 * volatile SplitParams is read once by RouteSplitter.split, splitFeatures and
 * SplitOverlayItem.buildStyle. findSplitIndex turns the params' index into an array position by
 * binary search, and splitArray cuts the data there, inserting a pivot built from the params'
 * coordinates. tintStyle memoises derived styles in identity-keyed maps under one lock.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.IntFunction;

import unnamed.ic0;
import unnamed.kc0;
import unnamed.nt;
import unnamed.qu0;
import unnamed.wu0;
import unnamed.xz1;

public abstract class MapOverlayUtils {

    public static int clampMode(int mode) {
        return (mode == 1 || mode == 2) ? mode : 0;
    }

    public static final class SegmentKey {
        public final String name;
        public final int revision;
        public final long timestamp;
        /**
         * Null means no split is known: split and buildStyle then return null, and splitFeatures
         * returns its input list itself.
         */
        public volatile SplitParams cached;

        public SegmentKey(String name, int revision, long timestamp) {
            this.name = name;
            this.revision = revision;
            this.timestamp = timestamp;
        }

        public boolean matches(SegmentKey other) {
            return other != null && name.equals(other.name)
                    && revision == other.revision && timestamp == other.timestamp;
        }
    }

    public static final class SplitParams {
        public final int index;
        public final double lat;
        public final double lon;
        public final double scale;
        public final int version;

        public SplitParams(int index, double lat, double lon, double scale, int version) {
            this.index = index;
            this.lat = lat;
            this.lon = lon;
            this.scale = scale;
            this.version = version;
        }
    }

    /**
     * featureScales, when present, is the lookup table for findSplitIndex, so it must be ascending
     * and at least as long as the data being split.
     */
    public static final class RouteSplitter {
        public final SegmentKey key;
        public final int startIndex;
        public final int[] featureScales;

        public SplitParams cachedParams;
        public kc0 cachedSrc;
        public kc0[] cachedOut;

        public RouteSplitter(SegmentKey key, int startIndex, int[] featureScales) {
            this.key = key;
            this.startIndex = startIndex;
            this.featureScales = featureScales;
        }

        public kc0[] split(kc0 src) {
            SplitParams params = key.cached;
            if (params == null || !(src instanceof wu0)) {
                return null;
            }
            synchronized (this) {
                // A hit needs the same params object and the same source instance.
                if (params == cachedParams && src == cachedSrc) {
                    return cachedOut;
                }
            }
            // The split runs outside the lock, so two threads may compute it at once and the last
            // store wins; hits return that same array, so callers must not modify it.
            nt[] points = src.C();
            int index = findSplitIndex(startIndex, featureScales, points.length, params.index);
            nt[][] halves = splitNodes(points, index, new nt(params.lon, params.lat));
            kc0 forward = halves[0] != null ? src.H().f(halves[0]) : null;
            kc0 backward = halves[1] != null ? src.H().f(halves[1]) : null;
            kc0[] result = new kc0[]{forward, backward};
            synchronized (this) {
                cachedParams = params;
                cachedSrc = src;
                cachedOut = result;
            }
            return result;
        }
    }

    public static final class SplitOverlayItem extends qu0 {
        public final RouteSplitter splitter;
        public final int mode;

        public SplitOverlayItem(kc0 data, xz1 symbol, RouteSplitter splitter, int mode) {
            super(data, symbol);
            this.splitter = splitter;
            this.mode = mode;
        }

        public SplitOverlayItem(List<ic0> points, xz1 symbol, RouteSplitter splitter, int mode) {
            super(points, symbol);
            this.splitter = splitter;
            this.mode = mode;
        }

        /**
         * Mode 2, missing params or a version other than 1 give null; mode 0 keeps the base
         * colour, and any other mode uses the fixed tint in tintStyle.
         */
        public xz1 buildStyle() {
            SplitParams params = splitter != null ? splitter.key.cached : null;
            if (params == null || params.version != 1 || mode == 2) {
                return null;
            }
            return tintStyle(a(), mode);
        }

        public kc0[] resolveSplit() {
            return splitter != null ? splitter.split(c()) : null;
        }
    }

    /**
     * Keeps only the part from the split onward, led by a new pivot. Index 0 copies the whole list
     * without a pivot, and an index at or past the end gives an empty list.
     */
    public static List<ic0> splitFeatures(List<ic0> features, RouteSplitter splitter) {
        SplitParams params = splitter.key.cached;
        if (params == null) {
            return features;
        }
        int index = findSplitIndex(splitter.startIndex, splitter.featureScales, features.size(), params.index);
        ic0[][] halves = splitArray(features.toArray(new ic0[0]), index,
                new ic0(params.lat, params.lon),
                ic0[]::new, ic0[][]::new);
        List<ic0> result = new ArrayList<>();
        if (halves[0] != null) {
            Collections.addAll(result, halves[0]);
        }
        return result;
    }

    public static final IdentityHashMap<xz1, xz1> styleCache = new IdentityHashMap<>();

    private static final IdentityHashMap<xz1, xz1> mutedStyleCache = new IdentityHashMap<>();

    // Derives a faded copy of the style; the cache is cleared once it holds more than 512 entries.
    public static xz1 tintStyle(xz1 base, int mode) {
        // One lock, on styleCache, guards both maps.
        synchronized (styleCache) {
            IdentityHashMap<xz1, xz1> cache = mode == 0 ? styleCache : mutedStyleCache;
            xz1 tinted = cache.get(base);
            if (tinted == null) {
                if (cache.size() > 512) {
                    cache.clear();
                }
                int color = base.b_3;
                // With alpha 255, mode 0 gives round(89.25) = 89 over the base RGB, and other
                // modes give round(140.25) = 140 over RGB 0x8A9099.
                int alpha = color >>> 24;
                int tint = (mode != 0 ? 0x008A9099 : color & 0x00FFFFFF);
                int tintAlpha = Math.round(alpha * (mode == 0 ? 0.35f : 0.55f)) << 24;
                tinted = xz1.a()
                        .r(base.a_4)
                        .q(tint | tintAlpha)
                        .k(base.i)
                        .l(base.g)
                        .h(base.h)
                        .g();
                cache.put(base, tinted);
            }
            return tinted;
        }
    }

    /**
     * Scans all once in order, so visible must follow the same order: all [A, B, C, D] with
     * visible [B, D] gives [1, 3]. A visible entry with no later match gives null.
     */
    public static int[] indexOfFeatures(List<ic0> all, List<ic0> visible) {
        int[] out = new int[visible.size()];
        int at = 0;
        for (int i = 0; i < out.length; i++) {
            ic0 point = visible.get(i);
            while (at < all.size() && !sameFeature(all.get(at), point)) {
                at++;
            }
            if (at >= all.size()) {
                return null;
            }
            out[i] = at;
            at++;
        }
        return out;
    }

    public static boolean sameFeature(ic0 a, ic0 b) {
        return a == b || (a.b == b.b && a.g == b.g);
    }

    // Binary search for the first position whose value (from lut, or base + position) exceeds radarIndex.
    public static int findSplitIndex(int base, int[] lut, int size, int radarIndex) {
        // Values must ascend. For example, with base 10, no lut, size 5 and radarIndex 12: mid 2
        // gives 12 so lo = 3, mid 4 gives 14 so hi = 4, mid 3 gives 13 so hi = 3, and 3 is
        // returned. Returns size if no value exceeds radarIndex.
        int lo = 0;
        int hi = size;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int value = lut != null ? lut[mid] : base + mid;
            if (value <= radarIndex) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    // Cuts the array at split and inserts the pivot at the cut: element 0 holds the part from the
    // pivot onward, element 1 the part up to the pivot.
    public static <T> T[][] splitArray(T[] all, int split, T pivot,
                                        IntFunction<T[]> valueArray, IntFunction<T[][]> rootArray) {
        // The edge cases add no pivot: split at or below 0 puts the input array itself in element
        // 0 and null in element 1, and split at or past the length does the reverse. Otherwise
        // both parts carry the pivot, so [a, b, c, d] split at 2 gives [p, c, d] and [a, b, p].
        int length = all.length;
        T[][] halves = rootArray.apply(2);
        if (split <= 0) {
            halves[0] = all;
        } else if (split >= length) {
            halves[1] = all;
        } else {
            int behindCount = length - split;
            T[] ahead = valueArray.apply(1 + behindCount);
            ahead[0] = pivot;
            System.arraycopy(all, split, ahead, 1, behindCount);
            T[] back = valueArray.apply(split + 1);
            System.arraycopy(all, 0, back, 0, split);
            back[split] = pivot;
            halves[0] = ahead;
            halves[1] = back;
        }
        return halves;
    }

    public static nt[][] splitNodes(nt[] nodes, int split, nt pivot) {
        return splitArray(nodes, split, pivot, nt[]::new, nt[][]::new);
    }
}
