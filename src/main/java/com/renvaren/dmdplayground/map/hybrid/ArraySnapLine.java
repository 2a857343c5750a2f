/*
 * Wraps parallel latitude and longitude arrays as a SnapLine and precomputes the cumulative
 * distance along them at construction. The accessors read those arrays by index.
 */
package com.renvaren.dmdplayground.map.hybrid;

/** {@link SnapLine} backed by plain coordinate arrays. */
public final class ArraySnapLine implements SnapLine {
    private final double[] lats;
    private final double[] lons;
    private final double[] cums;
    private final Kind kind;
    private final Object identity;
    private final int requiredDirection;

    public ArraySnapLine(double[] lats, double[] lons, Kind kind, Object identity, int requiredDirection) {
        if (lats.length != lons.length) {
            throw new IllegalArgumentException("lat/lon length");
        }
        this.lats = lats;
        this.lons = lons;
        // cums[0] stays 0 and each later slot adds one leg, so legs of 100 m and 50 m give
        // {0,100,150} and totalLength 150; empty arrays give totalLength 0.
        this.cums = new double[lats.length];
        for (int i = 1; i < lats.length; i++) {
            cums[i] = cums[i - 1] + Geo.distanceM(lats[i - 1], lons[i - 1], lats[i], lons[i]);
        }
        this.kind = kind;
        // Without a given identity each instance is its own, so two such lines never share one.
        this.identity = identity != null ? identity : this;
        this.requiredDirection = requiredDirection;
    }

    @Override public int size() { return lats.length; }
    @Override public double lat(int i) { return lats[i]; }
    @Override public double lon(int i) { return lons[i]; }
    @Override public double cum(int i) { return cums[i]; }
    @Override public double totalLength() { return cums.length == 0 ? 0.0 : cums[cums.length - 1]; }
    @Override public Kind kind() { return kind; }
    @Override public Object identity() { return identity; }
    @Override public int requiredDirection() { return requiredDirection; }
}
