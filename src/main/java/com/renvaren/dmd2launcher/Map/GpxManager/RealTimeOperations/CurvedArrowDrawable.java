package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws an arc that starts at the right-hand edge (0 degrees) and sweeps sweepAngle degrees, with
 * a two-stroke head at its end. Android's y axis points down, so positive angles turn clockwise.
 */
public class CurvedArrowDrawable extends Drawable {
    private final double sweepAngle;
    private final int arrowColor;
    private final float strokeWidth;
    private final float arrowHeadSize;
    private final Paint paint;

    /**
     * Creates a new CurvedArrowDrawable.
     *
     * @param sweepAngle Angle of the curve in degrees
     * @param arrowColor Color of the arrow
     * @param strokeWidth Width of the arrow line and stroke
     * @param arrowHeadSize Size of the arrow head
     */
    public CurvedArrowDrawable(double sweepAngle, int arrowColor, float strokeWidth, float arrowHeadSize) {
        this.sweepAngle = sweepAngle;
        this.arrowColor = arrowColor;
        this.strokeWidth = strokeWidth;
        this.arrowHeadSize = arrowHeadSize;

        // Initialize paint for drawing
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(arrowColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // Empty or inverted bounds draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }

        // Circle parameters
        float strokePadding = strokeWidth * 1.5f; // Padding for stroke width with antialiasing

        // Draw the arc
        RectF arcRect = new RectF(
                bounds.left + strokePadding,
                bounds.top + strokePadding,
                bounds.right - strokePadding,
                bounds.bottom - strokePadding
        );

        // Draw the arc using a Path
        Path arcPath = new Path();
        // addArc takes degrees, so sweepAngle is used unconverted here but converted to radians
        // below for the head position.
        arcPath.addArc(arcRect, 0, (float)sweepAngle);
        canvas.drawPath(arcPath, paint);

        // Calculate arrow position on the circle
        float centerX = arcRect.centerX();
        float centerY = arcRect.centerY();
        float radiusX = arcRect.width() / 2;
        float radiusY = arcRect.height() / 2;

        // Calculate arrow position (at the end of the arc)
        double angleRad = Math.toRadians(sweepAngle);
        // Uses the same 0-degree start as addArc, so the head lands on the arc's end point.
        float arrowX = (float)(centerX + radiusX * Math.cos(angleRad));
        float arrowY = (float)(centerY + radiusY * Math.sin(angleRad));

        // Calculate arrow direction (tangent to the circle)
        double tangentAngle = sweepAngle > 0 ? angleRad - Math.PI / 2 : angleRad + Math.PI / 2; // Tangent to the circle, pointing back along the arc
        double arrowAngle1 = tangentAngle - Math.toRadians(30);
        double arrowAngle2 = tangentAngle + Math.toRadians(30);

        // Calculate arrow head points
        float arrowHead1X = arrowX + (float)(arrowHeadSize * Math.cos(arrowAngle1));
        float arrowHead1Y = arrowY + (float)(arrowHeadSize * Math.sin(arrowAngle1));

        float arrowHead2X = arrowX + (float)(arrowHeadSize * Math.cos(arrowAngle2));
        float arrowHead2Y = arrowY + (float)(arrowHeadSize * Math.sin(arrowAngle2));

        // Draw arrow head lines
        canvas.drawLine(arrowX, arrowY, arrowHead1X, arrowHead1Y, paint);
        canvas.drawLine(arrowX, arrowY, arrowHead2X, arrowHead2Y, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter act on the single shared paint, so the arc and the head always
        // change together.
        paint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getOpacity() {
        // Only the stroke is painted; the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
