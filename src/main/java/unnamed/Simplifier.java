package unnamed;

/**
 * Simplifies polylines by removing vertices that lie within a distance tolerance
 * of the segment between their neighbours.
 */
public class Simplifier {
    /**
     * Simplifies a polyline.
     * The simplification tolerance is a distance value in the same linear units as the input
     * coordinates; its sign selects which orientation of vertices may be removed.
     *
     * @param pts       the points to simplify
     * @param tolerance the simplification tolerance
     * @return a simplified collection of points
     */
    public static Row[] simplify(Row[] pts, double tolerance) {
        Simplifier simp = new Simplifier(pts);
        Row[] result = simp.run(tolerance);
        return result;
    }
    public boolean closed;
    public Row[] points;
    public boolean[] removed;
    public double tolerance;
    public int sign = 1;

    public Simplifier(Row[] pts) {
        this.points = pts;
        this.closed = RowArrays.isClosed(pts);
    }

    /**
     * Tests whether p1 lies within a tolerance of the segment between p0 and p2.
     *
     * @param p0        start of the segment
     * @param p1        the point to test
     * @param p2        end of the segment
     * @param tolerance max distance from the segment
     * @return true if p1 is within the tolerance
     */
    public static boolean withinTolerance(Row p0, Row p1, Row p2, double tolerance) {
        // A distance, despite the variable name.
        double area2 = Distances.pointToSegment(p1, p0, p2);
        // Strict comparison: a point exactly at the tolerance is kept, and a tolerance of 0
        // removes nothing.
        return area2 < tolerance;
    }

    /**
     * Checks whether the removal of a given vertex is allowable.
     *
     * @param i0 index of base point
     * @param i1 index of point being checked
     * @param i2 index of other base point
     * @return true if the vertex at the index is removable
     */
    public final boolean canRemove(int i0, int i1, int i2,
                              double areaTolerance) {
        Row p0 = points[i0];
        Row p1 = points[i1];
        Row p2 = points[i2];

        if (!sameOrientation(p0, p1, p2))
            return false;

        if (!withinTolerance(p0, p1, p2, areaTolerance))
            return false;

        return isValid(p0, p2, i0, i2, areaTolerance);
    }

    /**
     * Checks that sampled points from i0 up to i2 lie within the tolerance
     * of the segment between p0 and p2.
     *
     * @param p0            curr point
     * @param p2            next point
     * @param i0            curr index
     * @param i2            next index
     * @param areaTolerance tolerance
     * @return true if all sampled points are within the tolerance
     */
    public final boolean isValid(Row p0, Row p2, int i0, int i2,
                            double areaTolerance) {
        // Samples about ten points. For example, i0=0 and i2=35 gives step 3, checking 0, 3, ...
        // 33. Short spans step by 1.
        int step = (i2 - i0) / 10;

        if (step <= 0)
            step = 1;

        for (int i = i0; i < i2; i += step) {
            Row pi = points[i];
            if (!withinTolerance(p0, pi, p2, areaTolerance))
                return false;
        }
        return true;
    }

    /**
     * Tests whether the turn p0-p1-p2 has the orientation selected by the tolerance sign.
     */
    public final boolean sameOrientation(Row p0, Row p1, Row p2) {
        int area = Orientation.index(p0, p1, p2);
        // Sign is only 1 or -1, so a turn indexed 0 never matches and is never removed.
        return area == sign;
    }

    /**
     * Finds the next non-removed point.
     *
     * @param index the start index
     * @return the next valid index
     */
    public final int nextKept(int index) {
        // Returns points.length when no kept index follows, which ends the caller's loop.
        do {
            index = index + 1;
        } while (index < points.length && removed[index]);

        return index;
    }

    /**
     * @param areaTolerance the tolerance; its sign selects which orientation of vertices may be removed
     * @return the simplified points
     */
    public Row[] run(double areaTolerance) {
        // The magnitude is the distance tolerance and the sign picks which turn orientation may be
        // removed.
        this.tolerance = Math.abs(areaTolerance);
        sign = 1;

        if (areaTolerance < 0)
            sign = -1;

        // Fresh flags for each run.
        removed = new boolean[points.length];
        // Repeats passes until one removes nothing. Each productive pass marks at least one more
        // point, so this ends.
        while (runPass()) {
        }
        return collectKept();
    }

    public final boolean runPass() {
        // Closed rings start the pass at index 0, open lines at index 1.
        int i0 = closed ? 0 : 1;
        int i1 = nextKept(i0);
        int i2 = nextKept(i1);

        boolean passChanged = false;
        while (i2 < points.length) {
            boolean removable = canRemove(i0, i1, i2, this.tolerance);

            if (removable) {
                removed[i1] = true;
                passChanged = true;

            }

            // After a removal the far point becomes the new base, so no two neighbouring points
            // are removed in one pass.
            if (removable)
                i0 = i2;
            else
                i0 = i1;

            i1 = nextKept(i0);
            i2 = nextKept(i1);
        }
        return passChanged;
    }

    public final Row[] collectKept() {
        RowList kept = new RowList();
        for (int i = 0; i < points.length; i++) {
            if (!removed[i])
                kept.add(points[i]);
        }
        return kept.toRowArray();
    }

}
