/*
 * Draws the current location on a mapsforge map: a dot when the bearing is NaN, or a notched arrow
 * turned to the bearing otherwise. setPosition swaps in a new immutable Fix and asks for a redraw.
 * draw reads that Fix once, projects it to canvas pixels, and returns early when it lies well off
 * screen.
 */
package com.renvaren.dmdplayground.map.second;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Cap;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rotation;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.Layer;


public final class PositionMarkerLayer extends Layer {

    /**
     * Immutable, so draw always sees a latitude, longitude and bearing from the same update. A NaN
     * bearing means no heading is known.
     */
    public static final class Fix {
        public final double latitude;
        public final double longitude;
        public final float bearing;

        public Fix(double latitude, double longitude, float bearing) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.bearing = bearing;
        }
    }

    public final GraphicFactory graphicsFactory;
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final float markerSize;

    /**
     * Volatile, so a Fix set on another thread is seen by the drawing thread. It is null until the
     * first setPosition, and nothing is drawn before then.
     */
    public volatile Fix position;

    public PositionMarkerLayer(GraphicFactory graphicsFactory, int fillColour, int strokeColour, float markerSizePx) {
        this.graphicsFactory = graphicsFactory;
        this.markerSize = markerSizePx;

        this.fillPaint = graphicsFactory.createPaint();
        this.fillPaint.setStyle(Style.FILL);
        this.fillPaint.setColor(fillColour);

        this.strokePaint = graphicsFactory.createPaint();
        this.strokePaint.setStyle(Style.STROKE);
        this.strokePaint.setStrokeCap(Cap.ROUND);
        // The stroke is a ninth of the marker size but never under 2 px, so a 36 px marker gets a
        // 4 px stroke.
        this.strokePaint.setStrokeWidth(Math.max(2, markerSizePx / 9f));
        this.strokePaint.setColor(strokeColour);
    }

    public void setPosition(double latitude, double longitude, float bearingDegrees) {
        this.position = new Fix(latitude, longitude, bearingDegrees);
        requestRedraw();
    }

    @Override
    public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, Rotation rotation) {
        Fix seenFix = this.position;
        if (seenFix == null) {
            return;
        }

        // mapSize is the world width in pixels at this zoom; subtracting topLeftPoint turns world
        // pixels into canvas pixels.
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.getDisplayModel().getTileSize());
        float cx = (float) (MercatorProjection.longitudeToPixelX(seenFix.longitude, mapSize) - topLeftPoint.x);
        float cy = (float) (MercatorProjection.latitudeToPixelY(seenFix.latitude, mapSize) - topLeftPoint.y);
        // Drawing is skipped only once the centre is more than one marker size past a canvas edge,
        // so a marker partly on screen still draws.
        if (cx < -markerSize || cy < -markerSize
                || cx > canvas.getWidth() + markerSize || cy > canvas.getHeight() + markerSize) {
            return;
        }

        if (Float.isNaN(seenFix.bearing)) {
            // No heading -> a simple filled dot.
            int radius = Math.round(markerSize * 0.32f);
            canvas.drawCircle(Math.round(cx), Math.round(cy), radius, fillPaint);
            canvas.drawCircle(Math.round(cx), Math.round(cy), radius, strokePaint);
            return;
        }

        // Top-down triangular "puck" pointing along the bearing, with a notched tail.
        double theta = Math.toRadians(seenFix.bearing);
        double sin = Math.sin(theta);
        double cos = Math.cos(theta);
        float half = markerSize * 0.5f;

        // Local frame: +dx to the right, +dy down, heading straight up.
        float[][] local = {
                {0, -half},                 // nose
                {half * 0.72f, half * 0.78f},    // starboard rear
                {0, half * 0.38f},               // rear notch
                {-half * 0.72f, half * 0.78f}    // port rear
        };
        Path path = graphicsFactory.createPath();
        for (int i = 0; i < local.length; i++) {
            float lx = local[i][0];
            float ly = local[i][1];
            // Rotates each corner clockwise by the bearing in screen space, where y points down.
            // At 90° the nose (0, -half) lands at (cx + half, cy), pointing east.
            float px = (float) (cx + lx * cos - ly * sin);
            float py = (float) (cy + lx * sin + ly * cos);
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.close();
        // The fill is drawn before the stroke, so the outline stays visible on top of it.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }
}
