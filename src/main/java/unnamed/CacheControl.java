/*
 * Holds one set of cache directives: visibility flags, age and staleness limits in seconds, and a
 * header string that can be replaced after construction. Parsing, formatting, building and the two
 * shared preset instances are all delegated to CacheControlUtil. The nested Builder collects
 * settings for CacheControlUtil.build, and the nested Companion turns a Request into an instance
 * through CacheControlUtil.parse. Every field except headerValue is final, so a built instance
 * changes only through setHeaderValue.
 */
package unnamed;

public final class CacheControl {
    /**
     * COMPANION must stay above the two presets. Static fields initialize in textual order, so
     * moving it below them would pass null to CacheControlUtil.
     */
    public static final Companion COMPANION = new Companion(null);
    public static final CacheControl FORCE_NETWORK = CacheControlUtil.forceNetwork(CacheControl.COMPANION);
    public static final CacheControl FORCE_CACHE = CacheControlUtil.forceCache(CacheControl.COMPANION);
    public final boolean isPrivate;
    public final boolean isPublic;
    public final int maxAgeSeconds;
    public final int sMaxAgeSeconds;
    public final boolean noCache;
    public final boolean noStore;
    public final boolean mustRevalidate;
    public final int maxStaleSeconds;
    public final int minFreshSeconds;
    public final boolean onlyIfCached;
    public final boolean noTransform;
    public final boolean immutable;
    /**
     * This is the only mutable field. It is set from the last constructor argument and can later
     * be replaced through setHeaderValue.
     */
    public String headerValue;

    public CacheControl(boolean isPrivate, boolean isPublic,
                        int maxAgeSeconds, int sMaxAgeSeconds, boolean noCache, boolean noStore,
                        boolean mustRevalidate, int maxStaleSeconds, int minFreshSeconds, boolean onlyIfCached,
                        boolean noTransform, boolean immutable, String headerValue) {
        this.isPrivate = isPrivate;
        this.isPublic = isPublic;
        this.maxAgeSeconds = maxAgeSeconds;
        this.sMaxAgeSeconds = sMaxAgeSeconds;
        this.noCache = noCache;
        this.noStore = noStore;
        this.mustRevalidate = mustRevalidate;
        this.maxStaleSeconds = maxStaleSeconds;
        this.minFreshSeconds = minFreshSeconds;
        this.onlyIfCached = onlyIfCached;
        this.noTransform = noTransform;
        this.immutable = immutable;
        this.headerValue = headerValue;
    }

    public final String getHeaderValue() {
        return this.headerValue;
    }

    public final void setHeaderValue(String headerValue) {
        this.headerValue = headerValue;
    }

    public final boolean isImmutable() {
        return this.immutable;
    }

    public final boolean isNoCache() {
        return this.noCache;
    }

    public final boolean isNoStore() {
        return this.noStore;
    }

    public final int getMaxAgeSeconds() {
        return this.maxAgeSeconds;
    }

    public final int getSMaxAgeSeconds() {
        return this.sMaxAgeSeconds;
    }

    public final boolean isPrivate() {
        return this.isPrivate;
    }

    public final boolean isPublic() {
        return this.isPublic;
    }

    public final boolean isMustRevalidate() {
        return this.mustRevalidate;
    }

    public final int getMaxStaleSeconds() {
        return this.maxStaleSeconds;
    }

    public final int getMinFreshSeconds() {
        return this.minFreshSeconds;
    }

    public final boolean isOnlyIfCached() {
        return this.onlyIfCached;
    }

    public final boolean isNoTransform() {
        return this.noTransform;
    }

    @Override
    public String toString() {
        // Formatting is left to CacheControlUtil.format, which receives the whole instance rather
        // than just headerValue.
        return CacheControlUtil.format(this);
    }

    /**
     * Mutable collector that CacheControlUtil.build reads. Only noCache and noTransform have
     * setters. The others change through the with-methods, setMaxStale or direct access to their
     * public fields.
     */
    public static final class Builder {
        public boolean noCache;
        public boolean noStore;
        /**
         * The three seconds fields start at -1. setMaxStale never stores that value because it
         * rejects negative input.
         */
        public int maxAgeSeconds = -1;
        public int maxStaleSeconds = -1;
        public int minFreshSeconds = -1;
        public boolean onlyIfCached;
        public boolean noTransform;
        public boolean immutable;

        public final boolean isNoCache() {
            return this.noCache;
        }

        public final void setNoCache(boolean z) {
            this.noCache = z;
        }

        public final boolean isNoStore() {
            return this.noStore;
        }

        public final int getMaxAgeSeconds() {
            return this.maxAgeSeconds;
        }

        public final int getMaxStaleSeconds() {
            return this.maxStaleSeconds;
        }

        public final int getMinFreshSeconds() {
            return this.minFreshSeconds;
        }

        public final boolean isOnlyIfCached() {
            return this.onlyIfCached;
        }

        public final boolean isNoTransform() {
            return this.noTransform;
        }

        public final void setNoTransform(boolean z){
            this.noTransform = z;
        }

        public final boolean isImmutable() {
            return this.immutable;
        }

        /**
         * Both with-methods hand this builder to CacheControlUtil and return its result, which
         * allows chained calls.
         */
        public final Builder withImmutable(){
            return CacheControlUtil.immutable(this);
        }

        public final Builder withOnlyIfCached(){
            return CacheControlUtil.onlyIfCached(this);
        }


        public final CacheControl build(){
            return CacheControlUtil.build(this);
        }

        public final Builder setMaxStale(long seconds){
            long delta;

            // The sign check below applies to the converted value, not the raw argument. The value
            // is kept as a long until secondsToInt narrows it.
            delta = TimeUnits.toSeconds(seconds);

            if (delta >= 0){
                this.maxStaleSeconds = CacheControlUtil.secondsToInt(delta);
                return this;
            }
            // A negative value is passed to Preconditions2.fail along with its message. If that
            // call returns, maxStaleSeconds is left unchanged and null is returned instead of the
            // builder.
            Preconditions2.fail("maxStale < 0: ", delta);
            return null;
        }

        public Builder() { }

    }

    public static final class Companion  {
        public Companion() { }

        /**
         * The marker argument is ignored. COMPANION is created through this constructor with null.
         */
        public Companion(ConstructorMarker marker) {
            this();
        }

        /**
         * Callers reach this through CacheControl.COMPANION, and the companion itself is passed on
         * to CacheControlUtil.parse.
         */
        public final CacheControl fromRequest(Request request){
            return CacheControlUtil.parse(this, request);
        }

    }
}
