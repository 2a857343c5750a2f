/*
 * Draws small UI icons in code rather than loading resources. Each public draw method allocates a
 * new size-by-size ARGB_8888 bitmap, traces shapes at coordinates given as fractions of size, and
 * wraps the result through toDrawable. Most share the stroked, round-capped paint from
 * createIconPaint, so lines thicken with the icon. drawMoreDots and drawCheckBadge build their own
 * paints, and the badge takes no colour argument. drawTypeIcon picks a glyph from a content-type
 * string. Nothing is cached, so every call allocates a fresh bitmap.
 */
package com.renvaren.dmdplayground.hub.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

@SuppressWarnings({"AccessibilityProblem", "UseCompatLoadingForDrawables", "unused", "deprecation"})
public abstract class EventIcons {

    /** Bell outline icon. */
    public static Drawable drawPin(Context context, int size, int color) {
        // Strokes, in one colour, three parts: the closed outline path, a short centre line from
        // 14% to 22% of the height, and the lower half of a small oval below the base line at 70%.
        // For size 48 the stroke is 4.08 px. The oval then spans x 20.16 to 27.84 and y 33.6 to
        // 41.28.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float unit = size;
        float cx = unit * 0.5f;
        float topY = unit * 0.14f;
        float bottomTip = unit * 0.86f;
        float baseY = unit * 0.7f;
        float midY = unit * 0.62f;
        float shoulderY = unit * 0.46f;
        float leftX = unit * 0.22f;
        float rightX = unit * 0.78f;
        Path drop = new Path();
        drop.moveTo(leftX, baseY);
        drop.lineTo(rightX, baseY);
        drop.cubicTo(baseY, midY, baseY, unit * 0.55f, baseY, shoulderY);
        drop.cubicTo(baseY, unit * 0.32f, unit * 0.61f, leftX, cx, leftX);
        drop.cubicTo(unit * 0.39f, leftX, unit * 0.30f, unit * 0.32f, unit * 0.30f, shoulderY);
        drop.cubicTo(unit * 0.30f, unit * 0.55f, unit * 0.30f, midY, leftX, baseY);
        drop.close();
        canvas.drawPath(drop, p);
        // Stem
        canvas.drawLine(cx, topY, cx, leftX, p);
        // Foot
        float r = unit * 0.08f;
        // Android angles run clockwise from the right edge. A sweep from 0 to 180 degrees
        // therefore strokes only the bottom half of the oval.
        canvas.drawArc(new RectF(cx - r, baseY, cx + r, bottomTip),
                0f, 180f, false, p);
        return toDrawable(context, bmp);
    }

    /** Speech bubble icon. */
    public static Drawable drawComment(android.content.Context context, int size, int color) {
        // The bubble body is a rounded box from 12% to 88% across and 16% to 68% down, with
        // corners at 16% of the size.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float unit = size;
        float left = unit * 0.12f;
        float right = unit * 0.88f;
        float top = unit * 0.16f;
        float bottom = unit * 0.68f;
        float radius = unit * 0.16f;
        canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, p);

        // The tail path is left open, so only its two slanted sides are stroked. The box's bottom
        // edge stays visible across the tail, whose tip is at 24% across and 86% down.
        Path tail = new Path();
        tail.moveTo(unit * 0.28f, bottom);
        tail.lineTo(unit * 0.24f, unit * 0.86f);
        tail.lineTo(unit * 0.46f, bottom);
        canvas.drawPath(tail, p);
        return toDrawable(context, bmp);
    }

    /** Horizontal ellipsis icon. */
    public static Drawable drawMoreDots(Context context, int size, int color) {
        // A new Paint fills by default, so the three dots are solid. For size 24 they have radius
        // 1.8 px and centres at x 6, 12 and 18 on y 12.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        float unit = size;
        float radius = unit * 0.075f;
        float y = unit * 0.5f;
        canvas.drawCircle(unit * 0.25f, y, radius, p);
        canvas.drawCircle(unit * 0.5f, y, radius, p);
        canvas.drawCircle(unit * 0.75f, y, radius, p);
        return toDrawable(context, bmp);
    }

    /** Heart icon; filled when {@code filled} is set. */
    public static Drawable drawHeart(Context context, int size, int color, boolean filled) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        // FILL_AND_STROKE paints the stroke over the fill. A filled heart therefore keeps the same
        // outer edge as the outline version.
        if (filled) p.setStyle(Paint.Style.FILL_AND_STROKE);
        float unit = size;
        Path heart = new Path();
        // The path starts at the bottom point and curves up the left lobe to the dip at 50% across
        // and 32% down. It then mirrors the right lobe back to the bottom.
        heart.moveTo(unit * 0.5f, unit * 0.84f);
        heart.cubicTo(unit * 0.1f, unit * 0.58f, unit * 0.06f, unit * 0.3f, unit * 0.26f, unit * 0.2f);
        heart.cubicTo(unit * 0.38f, unit * 0.14f, unit * 0.48f, unit * 0.22f, unit * 0.5f, unit * 0.32f);
        heart.cubicTo(unit * 0.52f, unit * 0.22f, unit * 0.62f, unit * 0.14f, unit * 0.74f, unit * 0.2f);
        heart.cubicTo(unit * 0.94f, unit * 0.3f, unit * 0.9f, unit * 0.58f, unit * 0.5f, unit * 0.84f);
        heart.close();
        canvas.drawPath(heart, p);
        return toDrawable(context, bmp);
    }

    /** Picture-frame icon. */
    public static Drawable drawPhoto(android.content.Context context, int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float unit = size;
        RectF frame = new RectF(unit * 0.12f, unit * 0.20f, unit * 0.88f, unit * 0.80f);
        float corner = unit * 0.10f;
        canvas.drawRoundRect(frame, corner, corner, p);
        // The small circle sits in the upper left of the frame. The mountain line below it is open
        // and runs from 16% to 86% across, so both ends stay inside the frame's sides.
        canvas.drawCircle(unit * 0.34f, unit * 0.40f, unit * 0.07f, p);
        Path mountain = new Path();
        mountain.moveTo(unit * 0.16f, unit * 0.74f);
        mountain.lineTo(unit * 0.42f, unit * 0.52f);
        mountain.lineTo(unit * 0.58f, unit * 0.64f);
        mountain.lineTo(unit * 0.70f, unit * 0.54f);
        mountain.lineTo(unit * 0.86f, unit * 0.70f);
        canvas.drawPath(mountain, p);
        return toDrawable(context, bmp);
    }

    /** Dark translucent circular badge with a white ring and a white play triangle. */
    public static Drawable drawCheckBadge(Context context, int size) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float unit = size;
        // The ring width is at least 2 px, and the radius subtracts half of it so the ring's outer
        // edge lands on the bitmap border. Size 40 gives a stroke of 2, a radius of 19 and an
        // outer edge 20 px from the centre.
        float strokeWeight = Math.max(2f, unit * 0.045f);
        float radius = (unit / 2f) - strokeWeight / 2f;
        float center = unit / 2f;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colours are fixed here, which is why the method takes no colour parameter.
        fill.setColor(0x9E080B11);
        canvas.drawCircle(center, center, radius, fill);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(strokeWeight);
        ring.setColor(0xEBFFFFFF);
        canvas.drawCircle(center, center, radius, ring);

        // This paint fills by default, so the closed three-point path renders as a solid triangle.
        // It points right and spans 40% to 72% across.
        Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
        check.setColor(0xFFFFFFFF);
        Path tick = new Path();
        tick.moveTo(unit * 0.40f, unit * 0.30f);
        tick.lineTo(unit * 0.72f, unit * 0.50f);
        tick.lineTo(unit * 0.40f, unit * 0.70f);
        tick.close();
        canvas.drawPath(tick, check);
        return toDrawable(context, bmp);
    }

    /** Circular arrow icon. */
    public static Drawable drawRefresh(Context context, int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float unit = size;
        float radius = unit * 0.30f;
        float center = unit * 0.5f;
        // With angles running clockwise from the right, a 270 degree sweep from 0 ends at the top
        // of the circle. This leaves the quarter between the top and the right side open.
        canvas.drawArc(new RectF(center - radius, center - radius, center + radius, center + radius), 0, 270, false, p);

        // Arrowhead
        float headSize = unit * 0.17f;
        Path head = new Path();
        // The arrowhead sits at the arc's end and points right into the gap. For size 48: the
        // radius is 14.4 and headSize is 8.16. The tip is at x 31.75, y 9.6, and the back corners
        // are at x 22.78, y 3.07 and y 16.13.
        head.moveTo(center + headSize * 0.95f, center - radius);
        head.lineTo(center - headSize * 0.15f, center - radius - headSize * 0.8f);
        head.lineTo(center - headSize * 0.15f, center - radius + headSize * 0.8f);
        head.close();

        Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headPaint.setColor(color);
        headPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Half the main stroke width with a round join rounds the filled triangle's corners while
        // barely enlarging it.
        headPaint.setStrokeWidth(p.getStrokeWidth() * 0.5f);
        headPaint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(head, headPaint);

        return toDrawable(context, bmp);
    }

    /** Paper-plane send icon. */
    public static Drawable drawSend(Context context, int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float unit = size;

        // The closed four-point path is the plane's outline. The extra line from the point at 48%,
        // 56% to the nose at 86%, 18% splits it into two faces.
        Path plane = new Path();
        plane.moveTo(unit * 0.14f, unit * 0.46f);
        plane.lineTo(unit * 0.86f, unit * 0.18f);
        plane.lineTo(unit * 0.62f, unit * 0.86f);
        plane.lineTo(unit * 0.48f, unit * 0.56f);
        plane.close();
        canvas.drawPath(plane, p);
        canvas.drawLine(unit * 0.48f, unit * 0.56f, unit * 0.86f, unit * 0.18f, p);
        return toDrawable(context, bmp);
    }

    // The stroke is 8.5% of the size but not under 1.5 px. Size 24 gives 2.04 px, while size 12
    // would give 1.02 and is raised to 1.5. Round caps and joins soften line ends and corners on
    // every glyph that uses this paint.
    public static Paint createIconPaint(int color, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1.5f, size * 0.085f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /** Draws the glyph for the given content type in the requested colour. */
    public static Drawable drawTypeIcon(android.content.Context context, String type, int size, int color) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = createIconPaint(color, size);
        float s = size;

        // Each type is tested as a constant.equals(type) call. A null type therefore does not
        // throw and, like any unknown string, falls through to the magnifier.
        if ("gpx".equals(type)) {
            Path route = new Path();
            route.moveTo(s * 0.18f, s * 0.78f);
            // gpx is a two-segment S curve from the lower left to the upper right, with a small
            // circle marking each end.
            route.cubicTo(s * 0.40f, s * 0.78f, s * 0.26f, s * 0.46f, s * 0.50f, s * 0.46f);
            route.cubicTo(s * 0.74f, s * 0.46f, s * 0.60f, s * 0.20f, s * 0.82f, s * 0.20f);
            canvas.drawPath(route, p);
            float dot = s * 0.05f;
            canvas.drawCircle(s * 0.18f, s * 0.78f, dot, p);
            canvas.drawCircle(s * 0.82f, s * 0.20f, dot, p);
        } else if ("location".equals(type)) {
            // location is a teardrop pin, from 14% to 86% down, with a ring centred at 40% height.
            Path pin = new Path();
            pin.moveTo(s * 0.5f, s * 0.86f);
            pin.cubicTo(s * 0.2f, s * 0.54f, s * 0.24f, s * 0.14f, s * 0.5f, s * 0.14f);
            pin.cubicTo(s * 0.76f, s * 0.14f, s * 0.8f, s * 0.54f, s * 0.5f, s * 0.86f);
            pin.close();
            canvas.drawPath(pin, p);
            canvas.drawCircle(s * 0.5f, s * 0.40f, s * 0.09f, p);
        } else if ("event".equals(type)) {
            // event is a rounded box with a header line at 40% height. Two short posts at 34% and
            // 66% rise above the box's top edge.
            RectF box = new RectF(s * 0.16f, s * 0.22f, s * 0.84f, s * 0.84f);
            float corner = s * 0.08f;
            canvas.drawRoundRect(box, corner, corner, p);
            canvas.drawLine(box.left, s * 0.4f, box.right, s * 0.4f, p);
            canvas.drawLine(s * 0.34f, s * 0.14f, s * 0.34f, s * 0.28f, p);
            canvas.drawLine(s * 0.66f, s * 0.14f, s * 0.66f, s * 0.28f, p);
        } else if ("video".equals(type)) {
            float radius = s * 0.12f;
            canvas.drawRoundRect(new RectF(s * 0.12f, s * 0.24f, s * 0.88f, s * 0.76f), radius, radius, p);
            Path play = new Path();
            play.moveTo(s * 0.44f, s * 0.38f);
            play.lineTo(s * 0.62f, s * 0.5f);
            play.lineTo(s * 0.44f, s * 0.62f);
            play.close();
            canvas.drawPath(play, p);
        } else if ("news".equals(type)) {
            // news is a rounded sheet with three text lines; the last one stops at 56% across
            // instead of 70%.
            RectF sheet = new RectF(s * 0.18f, s * 0.16f, s * 0.82f, s * 0.84f);
            float radius = s * 0.06f;
            canvas.drawRoundRect(sheet, radius, radius, p);
            canvas.drawLine(s * 0.3f, s * 0.34f, s * 0.7f, s * 0.34f, p);
            canvas.drawLine(s * 0.3f, s * 0.5f, s * 0.7f, s * 0.5f, p);
            canvas.drawLine(s * 0.3f, s * 0.66f, s * 0.56f, s * 0.66f, p);
        } else {
            // Magnifier as the fallback glyph.
            canvas.drawCircle(s * 0.66f, s * 0.34f, s * 0.16f, p);
            canvas.drawLine(s * 0.54f, s * 0.46f, s * 0.2f, s * 0.8f, p);
        }
        return toDrawable(context, bmp);
    }

    public static Drawable toDrawable(android.content.Context context, Bitmap bmp) {
        // Passing the context's Resources gives the drawable the display's density as its target
        // density.
        return new BitmapDrawable(context.getResources(), bmp);
    }
}
