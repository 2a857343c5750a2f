/*
 * Builds stroke outlines for a polyline at a signed width. createOffset and createOffsetWithCap
 * store the width in lineWidth, choose a case, and return the points of the PathBuilder they fill.
 * The add methods read lineWidth scaled by the config and run Simplifier.simplify at a positive or
 * negative offset to get each side. They then emit segments, caps or closed loops, so they must
 * run only after lineWidth is set.
 */
package unnamed;

public class LineOffsetter {

    public StrokeFactory pointFactory;
    public StrokeOptions config;
    /**
     * Signed width for the current call. The add methods read it, so each entry point assigns it
     * first.
     */
    public double lineWidth = 0;

    public LineOffsetter(StrokeFactory pointFactory, StrokeOptions config) {
        this.pointFactory = pointFactory;
        this.config = config;
    }

    /**
     * Builds a new array holding each point's copy(). createOffsetWithCap returns it when the
     * offset is zero.
     */
    public static Point[] transformAll(Point[] points) {
        int n = points.length;
        Point[] output = new Point[n];
        for (int i = 0; i < n; i++) {
            output[i] = points[i].copy();
        }
        return output;
    }

    // One side of the line is added forward, the other side backward.
    public final void addOutline(Point[] points, PathBuilder pb) {
        double offset = scaleByConfig(lineWidth);
        // Each simplified side needs at least two points, because indexes 0 and 1, and later len-2
        // and len-1, are read.
        Point[] outline1 = Simplifier.simplify(points, offset);

        final int len1 = outline1.length;
        final int end1 = len1 - 1;
        pb.startSegment(outline1[0], outline1[1], 1);
        for (int i = 2; i <= end1; i++) {
            pb.addPoint(outline1[i], true);
        }
        pb.closeSegment();
        pb.addEnd(outline1[len1 - 2], outline1[end1]);

        Point[] outline2 = Simplifier.simplify(points, -offset);

        final int len2 = outline2.length;

        pb.startSegment(outline2[len2 - 1], outline2[len2 - 2], 1);
        // Starts at len2-3 because the last two points already opened the segment. With 5 points,
        // it adds indexes 2, 1 and 0.
        final int end2 = len2 - 3;
        for (int i = end2; i >= 0; i--) {
            pb.addPoint(outline2[i], true);
        }
        pb.closeSegment();
        pb.addEnd(outline2[1], outline2[0]);

        pb.finish();
    }
    public final void addCap(Point fromPoint, PathBuilder pb) {
        // Cap type 1 adds a square cap and 3 adds a round one; any other value adds no cap.
        switch (config.getCapType()) {
            case 1:
                pb.addSquareCap(fromPoint);
                break;
            case 3:
                pb.addRoundCap(fromPoint);
                break;
            default:
                break;
        }
    }

    /**
     * Offsets the line to one side; segment type 2 selects the opposite side.
     *
     * @param start           points of the line
     * @param lastSegmentType segment type passed to the builder
     * @param pb              PathBuilder instance for building stroke polygon
     */
    public final void addMiddle(Point[] start, int lastSegmentType, PathBuilder pb) {
        final double offset = scaleByConfig(lineWidth);

        final Point[] outline1 = Simplifier.simplify(start, (lastSegmentType == 2 ? -offset : offset));

        final int len1 = outline1.length;
        final int max = len1 - 1;
        // The segment opens from the second-to-last point toward the first. Every point from index
        // 1 on is then added, and only index 1 is passed false.
        pb.startSegment(outline1[len1 - 2], outline1[0], lastSegmentType);
        for (int i = 1; i <= max; i++) {
            boolean isFirstPoint = (i == 1);
            pb.addPoint(outline1[i], !isFirstPoint);
        }
        pb.finish();
    }

    public final void addOutlineClosed(Point[] points, boolean cw, PathBuilder pb) {
        double offset = scaleByConfig(lineWidth);

        // Clockwise rings keep the input points and trace the negative-offset side backward.
        // Otherwise the positive side is traced forward. In both cases markLoopStart follows the
        // segment start.
        if (cw) {
            pb.addPoints(points, true);
            Point[] outline2 = Simplifier.simplify(points, -offset);
            final int len2 = outline2.length;
            pb.startSegment(outline2[len2 - 1], outline2[len2 - 2], 1);
            pb.markLoopStart();
            for (int i = len2 - 3; i >= 0; i--) {
                pb.addPoint(outline2[i], true);
            }
        } else {
            pb.addPoints(points, false);
            Point[] outline1 = Simplifier.simplify(points, offset);
            final int end1 = outline1.length - 1;
            pb.startSegment(outline1[0], outline1[1], 1);
            pb.markLoopStart();
            for (int i = 2; i <= end1; i++) {
                pb.addPoint(outline1[i], true);
            }
        }
        pb.closeSegment();
        pb.finish();

    }

    /**
     * @return the current configuration.
     */
    public StrokeOptions getConfig() {
        return config;
    }

    public Point[] createOffset(Point[] points, double widthOffset) {
        lineWidth = widthOffset;

        if (isDegenerate(widthOffset)) {
            return null;
        }
        final double absOffset = Math.abs(widthOffset);
        // The builder gets the absolute width while lineWidth keeps its sign. For example, width
        // -3 on a closed stroke sets cw, and addOutlineClosed then simplifies at -(-3 × scale), a
        // positive offset.
        final PathBuilder result = newBuilder(absOffset);
        int lastPointPos = points.length;
        // Zero or one point takes the cap path. points[0] is read there, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        if (lastPointPos <= 1) {
            addCap(points[0], result);
        } else {
            if (config.isClosed()) {
                boolean cw = widthOffset < 0;
                addOutlineClosed(points, cw, result);
            } else {
                addOutline(points, result);
            }
        }
        return result.getPoints();
    }

    public Point[] createOffsetWithCap(Point[] start, int lastSegmentType, double offset) {
        lineWidth = offset;
        // Up to two points go through createOffset, so this can also return null for degenerate
        // widths. Past that point, offset reaches the builder with its sign unchanged.
        if (start.length <= 2) {
            return createOffset(start, offset);
        }
        if (offset == 0) {
            return transformAll(start);
        }
        PathBuilder result = newBuilder(offset);
        addMiddle(start, lastSegmentType, result);
        return result.getPoints();
    }

    public final PathBuilder newBuilder(double offset) {
        return new PathBuilder(pointFactory, config, offset);
    }

    /**
     * Returns true if the offset width is zero, or negative while the
     * stroke is not closed.
     * @param widthOffset the offset distance
     * @return a boolean.
     */
    public boolean isDegenerate(double widthOffset) {
        // Example: -2 is degenerate on an open stroke but not on a closed one, where the sign
        // chooses the winding.
        final boolean isZero = widthOffset == 0;
        if (isZero) {
            return true;
        } else {
            final boolean isNegative = widthOffset < 0;
            if (isNegative && !config.isClosed()) {
                return true;
            }
        }
        return false;
    }

    public final double scaleByConfig(double magnitude) {
        return magnitude * config.getScale();
    }
}
