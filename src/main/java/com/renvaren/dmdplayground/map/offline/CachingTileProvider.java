package com.renvaren.dmdplayground.map.offline;

import java.util.HashMap;

import unnamed.i12;
import unnamed.k12;
import unnamed.lc0;
import unnamed.om1;
import unnamed.sj0;

/**
 * Wraps another {@link sj0} and caches {@link #h} results keyed by the
 * first argument's value, the tag entries of the second argument and the
 * int argument. All other calls are passed straight to the wrapped instance.
 *
 * <p>The cache is cleared when {@link #a()} is called and whenever it reaches
 * its size limit.
 */
public final class CachingTileProvider implements sj0 {

    /** Returned in place of {@code null} so {@link HashMap} can hold "no data" results. */
    public static final om1[] EMPTY_RESULT = new om1[0];

    /**
     * Neither this map nor the shared lookupKey is synchronized, so h must not run on two threads
     * at once.
     */
    public final HashMap<CacheKey, om1[]> cache = new HashMap<>(1024);
    public final sj0 delegate;
    public final CacheKey lookupKey = new CacheKey();

    public CachingTileProvider(sj0 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void a() {
        cache.clear();
        delegate.a();
    }

    @Override
    public String b(String preferredLanguage) {
        return delegate.b(preferredLanguage);
    }

    @Override
    public int c() {
        return delegate.c();
    }

    @Override
    public int d() {
        return delegate.d();
    }

    @Override
    public void e(float transparency) {
        delegate.e(transparency);
    }

    @Override
    public int f() {
        return delegate.f();
    }

    @Override
    public void g() {
        delegate.g();
    }

    @Override
    public om1[] h(lc0.a upperLeft, k12 tiles, int outputLevel) {
        lookupKey.fill(upperLeft, tiles, outputLevel);
        om1[] hit = cache.get(lookupKey);
        // EMPTY_RESULT is compared by identity and mapped back to null. An empty array from the
        // delegate is returned as is.
        if (hit != null) return hit == EMPTY_RESULT ? null : hit;

        om1[] readers = delegate.h(upperLeft, tiles, outputLevel);
        // Hard cap on cache growth: clear wholesale once 8192 entries are reached.
        if (cache.size() >= 8192) cache.clear();
        // A copy is stored because lookupKey is refilled on every call.
        cache.put(lookupKey.copy(), readers == null ? EMPTY_RESULT : readers);
        return readers;
    }

    /**
     * Mutable, reusable lookup key used during {@link #h} to avoid
     * per-call allocation. {@link #copy} is called on insertion to detach a stable
     * snapshot from the live fields.
     */
    public static final class CacheKey {
        public i12[] entries;
        public int count;
        public int zoom;
        public int level;
        public int hash;

        public void fill(lc0.a upperLeft, k12 tiles, int outputLevel) {
            this.entries = tiles.h();
            this.count = tiles.k();
            this.zoom = upperLeft.a;
            this.level = outputLevel;
            // For example, zoom 14 and level 2 give 436 before any entries are mixed in.
            int h = this.zoom * 31 + outputLevel;
            // Only the first count entries take part, matching equals.
            for (int i = 0; i < count; i++) {
                i12 e = entries[i];
                h = h * 31 + e.a.hashCode();
                h = h * 31 + (e.b == null ? 0 : e.b.hashCode());
            }
            this.hash = h;
        }

        public CacheKey copy() {
            CacheKey k = new CacheKey();
            k.entries = new i12[count];
            // Only the references are copied. The i12 objects are shared with the delegate's data.
            System.arraycopy(entries, 0, k.entries, 0, count);
            k.count = count;
            k.zoom = zoom;
            k.level = level;
            k.hash = hash;
            return k;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) o;
            if (other.zoom != zoom || other.level != level || other.count != count) return false;
            for (int i = 0; i < count; i++) {
                i12 a = entries[i];
                i12 b = other.entries[i];
                // The identity check skips field comparison when both keys hold the same entry
                // object.
                if (a == b) continue;
                if (!a.a.equals(b.a)) return false;
                if (a.b == null ? b.b != null : !a.b.equals(b.b)) return false;
            }
            return true;
        }
    }
}
