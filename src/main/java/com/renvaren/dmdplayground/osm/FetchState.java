package com.renvaren.dmdplayground.osm;

/**
 * When the notes layer reads the notes around the map centre again: after moving away from the
 * last read, after the read grows old, and not sooner than a short pause after a failed one.
 */
public final class FetchState {

    /** Half the side of the box read around the centre, in degrees (about 5.5 km of latitude). */
    public static final double HALF_BOX_DEG = 0.05;
    static final double REFETCH_DISTANCE_M = 2_000.0;
    static final long MAX_AGE_MS = 5 * 60_000L;
    static final long RETRY_AFTER_MS = 30_000L;

    private double lat = Double.NaN;
    private double lon = Double.NaN;
    private long fetchedAt;
    private long failedAt;

    /** {south, west, north, east} around the point. */
    public static double[] boundingBox(double lat, double lon) {
        return new double[]{lat - HALF_BOX_DEG, lon - HALF_BOX_DEG, lat + HALF_BOX_DEG, lon + HALF_BOX_DEG};
    }

    /** The comment text as sent, with the app's footer; null when there is no text. */
    public static String withFooter(String message) {
        if (message == null || message.trim().isEmpty()) return null;
        return message.trim() + "\n\n(sent with DMD2)";
    }

    public synchronized boolean shouldFetch(double lat, double lon, long now) {
        if (failedAt > 0 && now - failedAt < RETRY_AFTER_MS) return false;
        if (Double.isNaN(this.lat)) return true;
        return now - fetchedAt >= MAX_AGE_MS
                || OsmGeoMath.distanceMeters(this.lat, this.lon, lat, lon) >= REFETCH_DISTANCE_M;
    }

    public synchronized void markPending(long now) { failedAt = now; }

    public synchronized void update(double lat, double lon, long now) {
        this.lat = lat;
        this.lon = lon;
        fetchedAt = now;
        failedAt = 0;
    }

    public synchronized void reset() {
        lat = Double.NaN;
        lon = Double.NaN;
        fetchedAt = 0;
        failedAt = 0;
    }
}
