/*
 * Places map text along polylines and adds each placement to a DrawQueue. placeAlongPath walks the
 * segments of the first path one at a time. For each segment it picks an angle from the
 * orientation and adds a DrawCommand every label width plus spacing, carrying leftover distance
 * into the next segment. placeLabels treats the first path as one Polyline, measures the text, and
 * slides a label-sized window along the total length. It queues a LabelTask only where no two
 * consecutive segments in the window turn by more than 45 units of angleTo.
 */
package unnamed;

public abstract class LabelPlacer {
    public static void placeAlongPath(Canvas3 canvas3, RenderContext renderContext, int index, float maxDistance, TextStyle textStyle,
                                      boolean repeat, float repeatSpacing, float repeatStart, LabelOrientation orientation, Point[][] paths, DrawQueue mapCommands) {
        int lastLabelX0;
        double dx;
        double dy;
        float angle;
        double dst;
        int i;
        Point[] points;
        double x0;
        double y0;
        double x1;
        double y1;
        // Only paths[0] is used. A maxDistance of 0 keeps the raw points, and any other value goes
        // through PathMath.transformPath first.
        if (maxDistance == 0) {
            points = paths[0];
        } else {
            points = PathMath.transformPath(paths[0], maxDistance);
        }
        // Distance from the current segment's start to the next label, held as an int so
        // fractional parts are truncated.
        lastLabelX0 = (int) repeatStart;
        x0 = points[0].x;
        y0 = points[0].y;
        for (i = 1; i < points.length; ++i) {
            x1 = points[i].x;
            y1 = points[i].y;
            // AUTO takes whichever direction vector between the two points has a non-negative x
            // component, so the angle stays within [-π/2, π/2]. AUTO_DOWN takes the opposite
            // vector. RIGHT always uses the vector from the later point to the earlier one, and
            // LEFT the reverse. DOWN is fixed at π, and any other value gives 0.
            switch(orientation) {
                case AUTO:
                    angle = (float) (x1 <= x0 ? Math.atan2(y0 - y1, x0 - x1) : Math.atan2(y1 - y0, x1 - x0));
                    break;
                case AUTO_DOWN:
                    angle = (float) (x1 <= x0 ? Math.atan2(y1 - y0, x1 - x0) : Math.atan2(y0 - y1, x0 - x1));
                    break;
                case RIGHT:
                    angle = (float) Math.atan2(y0 - y1, x0 - x1);
                    break;
                case LEFT:
                    angle = (float) Math.atan2(y1 - y0, x1 - x0);
                    break;
                case DOWN:
                    angle = (float) Math.PI;
                    break;
                default:
                    angle = 0;
            }

            dx = (x1 - x0);
            dst = dx * dx;
            dy = y1 - y0;
            dst += dy * dy;
            dst = Math.sqrt(dst);
            // This normalizes the segment to a unit vector, so a label sits at (x0, y0) +
            // lastLabelX0·(dx, dy).
            dx /= dst;
            dy /= dst;

            // place labels along the segment as long as they still fit on it
            while (lastLabelX0 + 0.75 * canvas3.getWidth() < dst) {
                Point p = new Point(lastLabelX0 * dx + x0, lastLabelX0 * dy + y0);
                mapCommands.add(new DrawCommand(p, renderContext, index, textStyle, canvas3, angle, false));
                // The compound assignment truncates back to int. With width 40 and spacing 10 on a
                // 100-long segment starting at 0, labels go at 0 and 50. At 100, the test 100 + 30
                // < 100 fails and the loop stops.
                lastLabelX0 += canvas3.getWidth() + repeatSpacing;
                // Without repeat, the method ends after the first label on the whole path, not per
                // segment.
                if (!repeat) {
                    return;
                }
            }
            // This carries the overshoot into the next segment. In the example above, 100 − 100 =
            // 0, so the next segment starts a label at its start.
            lastLabelX0 = (int) (lastLabelX0 - dst);

            // A label that fell short gives a negative remainder, for example 50 − 70 = −20.
            // Clamping it to 0 places the next label at the new segment's start.
            if (lastLabelX0 < 0) {
                lastLabelX0 = 0;
            }
            x0 = x1;
            y0 = y1;
        }
    }

    public static void placeLabels(MapContext mapContext, Feature feature, Feature feature1, String text, RenderContext renderContext, int priority, float maxDistance,
                            TextMeasurer textMeasurer, TextMeasurer arcTextMeasurer, boolean origin, float spacing, float repeatStart, LabelSpec labelSpec, Point[][] paths, DrawQueue mapCommands) {
        Point[] points;
        int labelHeight;
        Point[] path;
        double length;
        float offset;
        int i;
        int i1;
        double d;

        // With no paths there is nothing to place.
        if (paths.length == 0)
            return;

        if (maxDistance == 0) {
            points = paths[0];
        } else {
            points = PathMath.transformPath(paths[0], maxDistance);
        }

        // Fewer than two points form no segment, so no window can be measured.
        if (points.length < 2)
            return;

        path = points;

        Polyline line = new Polyline();

        for (i = 1; i < points.length; ++i) {
            line.segments.add(new Segment(path[i - 1], path[i]));
        }

        int labelWidth;
        // When an arc measurer is given, it supplies both width and height, and textMeasurer is
        // used only otherwise.
        if(arcTextMeasurer == null){
            labelWidth = textMeasurer.getTextWidth(text);
        }
        else {
            labelWidth = arcTextMeasurer.getTextWidth(text);
        }

        if(arcTextMeasurer == null){
            labelHeight = textMeasurer.getTextHeight(text);
        }
        else {
            labelHeight = arcTextMeasurer.getTextHeight(text);
        }

        length = line.length();
        offset = repeatStart;
        // Windows must end strictly before the path end. For length 200, width 50, spacing 20 and
        // start 10, windows begin at 10 and 80. The one at 150 is dropped because 200 is not <
        // 200.
        while (offset + labelWidth < length) {
            Polyline polyline = line.subPath(offset, offset + labelWidth);

            // skip label positions where the path bends too sharply
            boolean keep = true;
            // Each pair of adjacent segments inside the window is compared. One turn above 45
            // rejects the whole window.
            for (i1 = 1; i1 < polyline.segments.size(); ++i1) {
                d = polyline.segments.get(i1 - 1).angleTo(polyline.segments.get(i1));
                if (Math.abs(d) > 45) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                mapCommands.add(new LabelTask(mapContext, polyline, renderContext, priority, text, textMeasurer, arcTextMeasurer, labelHeight, labelSpec));
            }

            // The offset advances whether or not the window was kept, so a rejected spot is
            // skipped rather than retried slightly further along.
            offset += labelWidth + spacing ;
        }
    }
}
