package com.renvaren.dmdplayground.roadbook.generator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Base64;

import com.renvaren.dmdplayground.map.gpx.GpxPoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap renderers for roadbook pages:
 *
 * <ul>
 *   <li>a ring diagram with an entry stem, a swept arc and an exit
 *       arrow;</li>
 *   <li>a rotated overview of two point lists.</li>
 * </ul>
 *
 * <p>Both have base64-PNG variants. Sizes are scaled through a
 * caller-supplied {@link Scaler}.</p>
 */
public abstract class RoadbookImages {

    /** Maps a base size to a pixel size. */
    public interface Scaler {
        /**
         * A result of 0 or less is replaced by 240 px for the image size in both renderers.
         */
        int scale(int vLdpi);
    }

    // ------------------------------------------------------------------
    // Compass
    // ------------------------------------------------------------------

    /**
     * Ring diagram on a white background: a grey ring, a vertical stem below
     * the ring ending in a blue dot, a dark arc starting at the bottom of the
     * ring and sweeping by the computed angle, and a dark exit line with a
     * triangle head where the arc ends.
     *
     * @param numberOfPoints       used when {@code angleRelativeBearing} is NaN:
     *                             90° of sweep per count, capped at 300°;
     *                             values below 1 count as 1.
     * @param isClockwise          sweep direction.
     * @param angleRelativeBearing angle in degrees, or {@code Double.NaN}.
     *                             The sweep is {@code 180 + angle} when
     *                             clockwise and {@code 180 - angle} otherwise,
     *                             clamped to 10..350°.
     */
    public static Bitmap renderCompassImage(int numberOfPoints,
                                            boolean isClockwise,
                                            double angleRelativeBearing,
                                            Scaler scaler) {
        int size = scaler.scale(120);
        // Example at 240 px: ring radius 43.2, stroke 21.6, stem 31.2, exit line ending 76.8 px
        // from the ring centre.
        if (size <= 0) size = 240;

        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        // White background.
        canvas.drawColor(Color.WHITE);

        float center = size / 2f;
        // The ring's centre sits slightly above the image centre.
        float pivotX = center;
        float pivotY = center - size * 0.03f;
        float arcStroke = size * 0.09f;
        float radius = size * 0.18f;
        // Length of the entry stem below the ring.
        float needleGap = size * 0.13f;
        // Distance from the ring centre to the end of the exit line.
        float needleTipDistance = radius + size * 0.14f;
        float needleLen = size * 0.11f;
        float needleHalfBaseW = size * 0.085f;
        int count = Math.max(1, numberOfPoints);

        // ---------- Sweep arc angle ----------
        // Positive sweep runs clockwise on the canvas, negative
        // counter-clockwise.
        float sweep;
        if (!Double.isNaN(angleRelativeBearing)) {
            // Example: angle 90 gives 270° clockwise or 90° counter-clockwise. Angle -175
            // clockwise gives 5 and is clamped to 10.
            double abs = Math.max(10.0, Math.min(350.0, isClockwise ? angleRelativeBearing + 180.0 : 180.0 - angleRelativeBearing));
            sweep = (float) (isClockwise ? abs : -abs);
        } else {
            // Without an angle: 1 point gives 90°, 2 give 180°, 3 give 270°, 4 or more give 300°
            // (e.g. 4 * min(90, 75)).
            sweep = count * Math.min(90f, 300f / count);
            if (!isClockwise) sweep = -sweep;
        }
        // The arc starts at canvas angle 90° (bottom of the ring); the exit
        // direction is where it ends, normalised to 0..360.
        float screenStart = 90f + sweep;
        while (screenStart < 0)    screenStart += 360;
        while (screenStart >= 360) screenStart -= 360;
        // Canvas angles grow clockwise from +x because y points down, so 0° is right and 90° is
        // the bottom. Example: sweep 270 ends at 360, normalised to 0, so the exit points right.
        // Sweep -90 also ends at 0°.
        double exitRad = (float) Math.toRadians(screenStart);
        float dirX = (float) Math.cos(exitRad);
        float dirY = (float) Math.sin(exitRad);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Ring (grey)
        p.setColor(0xFFBBBBBB);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(arcStroke);
        p.setStrokeCap(Paint.Cap.BUTT);
        // The ring is drawn first so the dark arc and lines paint over it.
        canvas.drawCircle(pivotX, pivotY, radius, p);

        // Swept arc (dark)
        p.setColor(0xFF111111);
        // The same Paint is reused for the stem, exit line and head, so each style change stays
        // until reset.
        p.setStrokeCap(Paint.Cap.ROUND);
        float ringBottom = pivotY + radius;
        RectF arcRect = new RectF(pivotX - radius, pivotY - radius, pivotX + radius, ringBottom);
        // arcRect is the ring's bounding square, so the arc lies on the ring and starts at 90°,
        // its bottom.
        canvas.drawArc(arcRect, 90, sweep, false, p);

        // Entry stem straight down from the bottom of the ring.
        p.setStrokeWidth(arcStroke);
        float stemEnd = ringBottom + needleGap;
        // The stem keeps the round cap set for the arc.
        canvas.drawLine(pivotX, stemEnd, pivotX, ringBottom, p);

        // Exit line from the ring outwards along the exit direction.
        float needleEndX = needleTipDistance * dirX + pivotX;
        float needleEndY = pivotY + needleTipDistance * dirY;
        // The line ends at needleEnd, which lies inside the triangle drawn next: tip 0.3 needleLen
        // beyond it, base 0.4 needleLen behind it.
        p.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(pivotX + radius * dirX, pivotY + radius * dirY,
                needleEndX, needleEndY, p);

        // Triangle head at the tip.
        p.setStyle(Paint.Style.FILL);
        Path tri = new Path();
        float headX = dirX * needleLen;
        float headY = dirY * needleLen;
        float baseX = needleEndX - headX * 0.4f;
        float baseY = needleEndY - headY * 0.4f;
        tri.moveTo(headX * 0.3f + needleEndX, 0.3f * headY + needleEndY);
        // (-dirY, dirX) is perpendicular to the exit direction. The base is 2 needleHalfBaseW
        // wide, e.g. 40.8 px at 240 px.
        float sideX = -dirY * needleHalfBaseW;
        float sideY = dirX * needleHalfBaseW;
        tri.lineTo(baseX + sideX, baseY + sideY);
        tri.lineTo(baseX - sideX, baseY - sideY);
        tri.close();
        canvas.drawPath(tri, p);

        // Dot at the end of the entry stem (blue).
        p.setColor(0xFF00B4FF);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pivotX, stemEnd, size * 0.045f, p);

        return bm;
    }

    public static String compassBase64(int numberOfPoints,
                                       boolean isClockwise,
                                       double angleRelativeBearing,
                                       Scaler scaler) {
        Bitmap bm = renderCompassImage(numberOfPoints, isClockwise,
                angleRelativeBearing, scaler);
        if (bm == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } finally {
            // Recycled in finally so the pixels are released even if compression or encoding
            // throws. The bitmap can't be used after this.
            bm.recycle();
        }
    }

    // ------------------------------------------------------------------
    // Track overview
    // ------------------------------------------------------------------

    /**
     * Overview of two point lists on a white background. Both lists are
     * projected around the last point of {@code currentAndFuturePoints},
     * rotated by {@code angle}, scaled to fit and drawn as dark lines; a blue
     * dot marks the centre and an arrowhead marks the end of
     * {@code followingPoints}.
     *
     * <p>Returns {@code null} if either point list has fewer than 2 points
     * or every point coincides with the centre.</p>
     */
    public static Bitmap renderTrackImage(List<GpxPoint> currentAndFuturePoints,
                                   List<GpxPoint> followingPoints,
                                   double angle,
                                   Scaler scaler) {
        if (currentAndFuturePoints == null || currentAndFuturePoints.size() < 2
                || followingPoints == null || followingPoints.size() < 2) return null;

        int size = scaler.scale(120);
        if (size <= 0) size = 240;

        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);

        // The last point of currentAndFuturePoints becomes the image centre and the blue dot.
        GpxPoint center = currentAndFuturePoints.get(currentAndFuturePoints.size() - 1);

        // Pre-compute rotated points relative to the center, in local metres.
        List<PointF> restRot = rotateToPoints(currentAndFuturePoints, center, angle);
        List<PointF> followRot = rotateToPoints(followingPoints, center, angle);

        // Bounding-box (local metres) so we can scale the image to fit
        // with a small margin.
        float maxAbs = 0;
        // Takes the larger of |x| and |y|, so the fit is a square half-extent covering both lists.
        for (PointF q : restRot)  maxAbs = Math.max(maxAbs, Math.max(Math.abs(q.x), Math.abs(q.y)));
        for (PointF q : followRot) maxAbs = Math.max(maxAbs, Math.max(Math.abs(q.x), Math.abs(q.y)));
        if (maxAbs <= 0.0001f) return null; // every point coincides with center

        // Image-pixel scale: leaves ~12% margin so the rotated route
        // never hits the image edge.
        float scale = 0.76f * size / 2f / maxAbs;
        float pivot = size / 2f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Both lists share the same dark stroke.
        p.setColor(0xFF111111);
        p.setStyle(Paint.Style.STROKE);
        // Stroke width, dot radius and arrow size also go through the scaler. The 240 px fallback
        // applies only to the image size.
        p.setStrokeWidth(scaler.scale(6));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(buildPath(restRot,   pivot, pivot, scale), p);
        canvas.drawPath(buildPath(followRot, pivot, pivot, scale), p);

        // Centre dot (blue, fill)
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(0xFF00B4FF);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pivot, pivot, scaler.scale(5), dotPaint);

        // Small forward-direction arrow at the end of the followed window.
        if (followRot.size() >= 2) {
            PointF tip = followRot.get(followRot.size() - 1);
            PointF prev = followRot.get(followRot.size() - 2);
            float tipX = pivot + tip.x * scale;
            // Image y is flipped, matching buildPath.
            float tipY = pivot - tip.y * scale;
            float prevX = pivot + prev.x * scale;
            float prevY = pivot - prev.y * scale;
            // The arrow uses Paint p, so it gets the same dark stroke and round caps.
            drawArrow(canvas, prevX, prevY, tipX, tipY, scaler.scale(14), p);
        }

        return bm;
    }

    public static String trackBase64(List<GpxPoint> currentAndFuturePoints,
                              List<GpxPoint> followingPoints,
                              double angle,
                              Scaler scaler) {
        Bitmap bm = renderTrackImage(currentAndFuturePoints,
                followingPoints, angle, scaler);
        if (bm == null) return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } finally {
            bm.recycle();
        }
    }

    // ------------------------------------------------------------------
    // Geometry helpers
    // ------------------------------------------------------------------

    /**
     * Project every point onto a local cartesian frame centred on
     * {@code center} and rotate it by {@code angle} degrees. Units are metres
     * (longitude scaled by cos(latCenter)). Before rotation positive x is
     * east, positive y is north.
     */
    public static List<PointF> rotateToPoints(List<GpxPoint> pts,
                                              GpxPoint center,
                                              double angle) {
        List<PointF> out = new ArrayList<>(pts.size());
        double a = Math.toRadians(angle);
        double cosA = Math.cos(a);
        double sinA = Math.sin(a);
        double mPerDegLat = 111320.0;
        // Equirectangular approximation: 111320 m per degree, with longitude shrunk by cos of the
        // centre's latitude only. Example at latitude 60°: one degree of longitude is 55660 m.
        double mPerDegLon = Math.cos(Math.toRadians(center.getLatitude())) * 111320.0;
        for (GpxPoint q : pts) {
            double dxRel = (q.getLongitude() - center.getLongitude()) * mPerDegLon;
            double dyRel = (q.getLatitude() - center.getLatitude()) * mPerDegLat;
            // Counter-clockwise rotation by the angle.
            double rx =  dxRel * cosA - dyRel * sinA;
            // Example: angle 90 turns a point 10 m east into 10 m north.
            double ry =  dxRel * sinA + dyRel * cosA;
            out.add(new PointF((float) rx, (float) ry));
        }
        return out;
    }

    /** Build a Path where local-metre point {@code (x, y)} maps to image px
     *  {@code (pivot + x*scale, pivot - y*scale)} (y flipped because image y
     *  grows downward). */
    public static Path buildPath(List<PointF> rxys,
                                 float pivotX, float pivotY, float scale) {
        Path path = new Path();
        for (int i = 0; i < rxys.size(); i++) {
            PointF q = rxys.get(i);
            float sx = pivotX + q.x * scale;
            float sy = pivotY - q.y * scale;
            // The first point starts the subpath. An empty list gives an empty path.
            if (i == 0) path.moveTo(sx, sy);
            else        path.lineTo(sx, sy);
        }
        return path;
    }

    /** Draws a two-line arrowhead at {@code (x2, y2)} pointing away from {@code (x1, y1)}. */
    public static void drawArrow(Canvas canvas,
                                 float x1, float y1, float x2, float y2,
                                 float size, Paint p) {
        double dx = x2 - x1, dy = y2 - y1;
        double len = Math.hypot(dx, dy);
        // Coincident points give no direction, and returning avoids dividing by zero.
        if (len < 1e-4) return;
        double ux = dx / len, uy = dy / len;
        double theta = Math.toRadians(28);
        double cos = Math.cos(theta), sin = Math.sin(theta);
        // Rotate the reversed direction (-ux, -uy) by +28° and -28°.
        double inX = -ux, inY = -uy;
        // Each arm is size px long at 28° on either side of the reversed direction, so the head
        // opens 56°.
        double outX1 = inX * cos - inY * sin;
        double outY1 = inX * sin + inY * cos;
        double outX2 = inX * cos + inY * sin;
        double outY2 = -inX * sin + inY * cos; // mirror of side 1
        canvas.drawLine(x2, y2, (float) (x2 + outX1 * size), (float) (y2 + outY1 * size), p);
        canvas.drawLine(x2, y2, (float) (x2 + outX2 * size), (float) (y2 + outY2 * size), p);
    }
}
