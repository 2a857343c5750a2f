package unnamed;

/**
 * A bounding box is a rectangular boundary usually drawn around the points represented with the
 * coordinates of its minnimum and maximum latitudes and longitudes.
 */
public class BoundingBox {
    /**
     * Coordinates are integer microdegrees, i.e. degrees times 1e6. left and right hold longitude,
     * bottom and top hold latitude.
     */
    public int left;
    public int bottom;
    public int right;
    public int top;

    public BoundingBox(int left, int bottom, int right, int top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    public BoundingBox(double minLongitude, double minLatitude, double maxLongitude, double maxLatitude) {
        // The cast truncates toward zero, e.g. 13.4050009 gives 13405000.
        this.left = (int) (minLongitude * 1E06);
        this.bottom = (int) (minLatitude * 1E06);
        this.right = (int) (maxLongitude * 1E06);
        this.top = (int) (maxLatitude * 1E06);
    }

    /**
     * The arguments are microdegrees, and all four edges count as inside.
     */
    public boolean contains(int pointLongitude, int pointLatitude) {
        return left <= pointLongitude && right >= pointLongitude
                && bottom <= pointLatitude && top >= pointLatitude;
    }

    /**
     * The edges are inclusive, so a point on the border is contained.
     */
    public boolean contains(GeoPoint point) {
        return point.longitudeE6 <= right && point.longitudeE6 >= left
                && point.latitudeE6 <= top && point.latitudeE6 >= bottom;
    }

    /**
     * Returns the smallest box covering both; neither input is changed.
     */
    public BoundingBox union(BoundingBox boundingBox) {
        return new BoundingBox(
                Math.min(left, boundingBox.left),
                Math.min(bottom, boundingBox.bottom),
                Math.max(right, boundingBox.right),
                Math.max(top, boundingBox.top));
    }

    /**
     * Expands a boundingBox by a given the padding in meters.
     * @param paddingInMeters the value to expand the box by in all directions; negative values are rejected
     * @return an 'expanded' BoundingBox, or null for negative values
     */
    public BoundingBox extend(int paddingInMeters) {
        // Zero padding returns this same instance, not a new box.
        if (paddingInMeters == 0) {
            return this;
        } else if (paddingInMeters >= 0) {
            double lonExt = GeoPoint.metersToDegreesAt(paddingInMeters, Math.max(Math.abs(getMinLatitude()), Math.abs(getMaxLatitude())));
            double latExt = GeoPoint.metersToDegrees(paddingInMeters);
            return new BoundingBox(
                    Math.max(-180.0, getMinLongitude() - lonExt),
                    Math.max(-85.05112877980659, getMinLatitude() - latExt),
                    Math.min(180.0, getMaxLongitude() + lonExt),
                    Math.min(85.05112877980659, getMaxLatitude() + latExt));
        } else {
            ErrorsKt.error("BoundingBox extend operation does not accept negative values");
            return null;
        }
    }

    public GeoPoint getCenter() {
        // Integer division truncates, e.g. left 1 and right 4 give 2.
        return new GeoPoint(left + (right - left) / 2, bottom + (top - bottom) / 2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoundingBox)) return false;

        BoundingBox that = (BoundingBox) o;

        // Compares the same four fields that hashCode mixes, so equal boxes hash alike.
        if (right != that.right) return false;
        if (top != that.top) return false;
        if (left != that.left) return false;
        if (bottom != that.bottom) return false;

        return true;
    }

    /**
     * @return maximum latitude expressed as double value
     */
    public double getMaxLongitude() {
        // Converts microdegrees back to degrees, e.g. 13405000 gives 13.405.
        return right / 1e6;
    }

    /**
     * @return maximum longitude expressed as double value
     */
    public double getMaxLatitude() {
        return top / 1e6;
    }

    /**
     * @return minimum latitude expressed as double value
     */
    public double getMinLongitude() {
        return left / 1e6;
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + right;
        result = 31 * result + top;
        result = 31 * result + left;
        result = 31 * result + bottom;
        return result;
    }

    /**
     * @return minimum longitude expressed as double value
     */
    public double getMinLatitude() {
        return bottom / 1e6;
    }

    /**
     * Returns true if the supplied bounding box intersects with this bounding box. The supplied bounding
     * box does not need to be entirely within this bounding box.
     *
     * @param boundingBox The bounding box which maybe intersects with this {@code BoundingBox}.
     * @return {@code true} if this {@code BoundingBox} and the supplied {@code BoundingBox} intersect, {@code false} otherwise.
     */
    public boolean intersects(BoundingBox boundingBox) {
        // The comparisons are inclusive, so boxes sharing only an edge count as intersecting.
        if (this == boundingBox)
            return true;

        return this.getMaxLongitude() >= boundingBox.getMinLongitude()
                && this.getMaxLatitude() >= boundingBox.getMinLatitude()
                && this.getMinLongitude() <= boundingBox.getMaxLongitude()
                && this.getMinLatitude() <= boundingBox.getMaxLatitude();
    }

    /**
     * Returns true if this boundingBox intersects with the bounding box of the supplied tiles.
     *
     * @param tiles GeoPoints that will be tested for intersection
     * @return {@code true} if this {@code BoundingBox} intersects with the bounding box of the
     * supplied {@code GeoPoints}.
     */
    public boolean intersectsTiles(GeoPoint[][] tiles) {
        // An empty outer array or an empty first row gives false before anything else is read.
        if (tiles.length == 0 || tiles[0].length == 0)
            return false;
        // Any single point inside is enough; the enclosing box is built only when none is.
        for (GeoPoint[] outer : tiles) {
            for (GeoPoint point : outer) {
                if (contains(point))
                    return true;
            }
        }
        double maxLat, minLat, maxLon, minLon;
        // Min and max start from the first point, so no sentinel values are needed.
        minLon = maxLon = tiles[0][0].getLongitude();
        maxLat = minLat = tiles[0][0].getLatitude();

        for (int x = 0, cols = tiles.length; x < cols; x++) {
            for (GeoPoint point : tiles[x]) {
                minLon = Math.min(minLon, point.getLongitude());
                maxLon = Math.max(maxLon, point.getLongitude());
                minLat = Math.min(minLat, point.getLatitude());
                maxLat = Math.max(maxLat, point.getLatitude());
            }
        }
        // The double constructor truncates the enclosing box to microdegrees before the test.
        return this.intersects(new BoundingBox(minLon, minLat, maxLon, maxLat));
    }

    @Override
    public String toString() {
        return "BoundingBox [" + "minLat=" + this.getMinLongitude() + ", minLon=" + this.getMinLatitude()
                + ", maxLat=" + this.getMaxLongitude() + ", maxLon=" + this.getMaxLatitude() + ']';
    }
}
