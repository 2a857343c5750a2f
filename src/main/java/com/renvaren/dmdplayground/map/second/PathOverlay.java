/*
 * Draws a mapsforge layer of colored dots, one at each latitude/longitude, each with an outline
 * ring. setPoints swaps the whole list through a volatile field and requests a redraw. draw reads
 * that field once, so a frame uses a single list even if it is replaced meanwhile.
 */
package com.renvaren.dmdplayground.map.second;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;

import java.util.Collections;
import java.util.List;


public final class PathOverlay extends Layer {
    /**
     * Immutable point with its own fill color, set on the shared fill paint just before that point
     * is drawn.
     */
    public static final class ColoredPoint {
        public final double latitude;
        public final double longitude;
        public final int color;

        public ColoredPoint(double latitude, double longitude, int color) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.color = color;
        }
    }

    public final Paint fillPaint;
    public final Paint strokePaint;
    public final float radius;
    /**
     * Starts as an empty list so draw needs no null check. setPoints turns null into empty and
     * otherwise keeps the caller's list, not a copy.
     */
    public volatile List<ColoredPoint> pathPoints = Collections.emptyList();

    public PathOverlay(GraphicFactory context, float radius) {
        this.radius = radius;
        fillPaint = context.createPaint();
        fillPaint.setStyle(Style.FILL);
        strokePaint = context.createPaint();
        strokePaint.setStyle(Style.STROKE);
        // The outline scales with the dot but is never thinner than 2, so a radius of 14 gives a
        // width of 4.
        strokePaint.setStrokeWidth(Math.max(2f, radius / 3.5f));
        strokePaint.setColor(-1);
    }

    public void setPoints(List<ColoredPoint> points) {
        pathPoints = points == null ? Collections.<ColoredPoint>emptyList() : points;
        requestRedraw();
    }

    @Override
    public void draw(
            BoundingBox boundingBox,
            byte zoomLevel,
            Canvas canvas,
            Point boundingBoxCenter,
            Rotation matrix) {
        // Copying the field to a local pins the list for this frame.
        List<ColoredPoint> pathPoints = this.pathPoints;
        if (pathPoints.isEmpty()) {
            return;
        }
        // The map's pixel size at this zoom, used to project each point to world pixels. Those
        // pixels are then shifted by the supplied Point into canvas coordinates.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, getDisplayModel().getTileSize());
        int r = Math.round(radius);
        for (ColoredPoint point : pathPoints) {
            double x = MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - boundingBoxCenter.x;
            double y = MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - boundingBoxCenter.y;
            // Points more than one radius outside the canvas are skipped; within that margin part
            // of the circle can still be visible.
            if (x < -r || y < -r || x > canvas.getWidth() + r || y > canvas.getHeight() + r) {
                continue;
            }
            fillPaint.setColor(point.color);
            // The fill is drawn first and the outline over it, both at the same rounded centre and
            // radius.
            canvas.drawCircle((int) Math.round(x), (int) Math.round(y), r, fillPaint);
            canvas.drawCircle((int) Math.round(x), (int) Math.round(y), r, strokePaint);
        }
    }
}
