/*
 * Draws the feed's icons at runtime onto a new square ARGB bitmap px by px, and wraps each one in
 * a BitmapDrawable. Every coordinate is a fraction of px, so one glyph scales to any size. The
 * outline glyphs share stroke() for a uniform line. dots and playButton build their own fill
 * paints, and playButton ignores any caller colour. Nothing is cached: each call allocates a fresh
 * bitmap, and a px of 0 or below makes Bitmap.createBitmap throw IllegalArgumentException.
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

/**
 * Line glyphs for the feed, each built from primitive {@link Canvas} paths at
 * runtime with a thin, even stroke in the caller's colour and returned as a
 * {@link BitmapDrawable}.
 */
final class HubFeedIcons {

    /**
     * Static-only helper; never instantiated.
     */
    private HubFeedIcons() {}

    /** A thin rounded stroke in {@code color}, its width scaled to {@code size}. */
    private static Paint stroke(int color, int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // Width is 8.5% of the icon size with a 1.5px floor: 24px gives 2.04, while 16px would
        // give 1.36 and is raised to 1.5.
        p.setStrokeWidth(Math.max(1.5f, size * 0.085f));
        // Round caps and joins soften the open line ends used by tails, creases and stems.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    private static Drawable wrap(Context ctx, Bitmap bmp) {
        // Passing the resources lets the drawable take the display density instead of the bitmap's
        // default.
        return new BitmapDrawable(ctx.getResources(), bmp);
    }

    /** Outlined heart, or a solid heart when {@code filled}. */
    static Drawable heart(Context ctx, int px, int color, boolean filled) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        // FILL_AND_STROKE fills the inside but keeps the stroke, so the filled heart has the same
        // outer size as the outline one.
        if (filled) p.setStyle(Paint.Style.FILL_AND_STROKE);
        float w = px, h = px;
        Path heart = new Path();
        // Starts at the bottom tip and runs up the left lobe to the centre dip at 0.32h, then
        // mirrors the right lobe back down to the tip.
        heart.moveTo(w * 0.5f, h * 0.84f);
        heart.cubicTo(w * 0.10f, h * 0.58f, w * 0.06f, h * 0.30f, w * 0.26f, h * 0.20f);
        heart.cubicTo(w * 0.38f, h * 0.14f, w * 0.48f, h * 0.22f, w * 0.5f, h * 0.32f);
        heart.cubicTo(w * 0.52f, h * 0.22f, w * 0.62f, h * 0.14f, w * 0.74f, h * 0.20f);
        heart.cubicTo(w * 0.94f, h * 0.30f, w * 0.90f, h * 0.58f, w * 0.5f, h * 0.84f);
        heart.close();
        c.drawPath(heart, p);
        return wrap(ctx, bmp);
    }

    /** Outlined speech bubble. */
    static Drawable comment(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        // Bubble body.
        RectF body = new RectF(w * 0.12f, h * 0.16f, w * 0.88f, h * 0.68f);
        // Body spans 0.16h to 0.68h; the tail below starts on its bottom edge at 0.68h.
        c.drawRoundRect(body, h * 0.16f, h * 0.16f, p);
        // Tail, left open at the top.
        Path tail = new Path();
        tail.moveTo(w * 0.28f, h * 0.68f);
        tail.lineTo(w * 0.24f, h * 0.86f);
        tail.lineTo(w * 0.46f, h * 0.68f);
        c.drawPath(tail, p);
        return wrap(ctx, bmp);
    }

    /** Three filled dots. */
    static Drawable dots(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // A plain fill paint with no stroke. At 24px the radius is 1.8 and the centres are at x =
        // 6, 12 and 18.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        float r = px * 0.075f;
        float cy = px * 0.5f;
        c.drawCircle(px * 0.25f, cy, r, p);
        c.drawCircle(px * 0.5f, cy, r, p);
        c.drawCircle(px * 0.75f, cy, r, p);
        return wrap(ctx, bmp);
    }

    /** Photo glyph: a frame with a sun and mountains. */
    static Drawable photo(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        RectF frame = new RectF(w * 0.12f, h * 0.20f, w * 0.88f, h * 0.80f);
        c.drawRoundRect(frame, h * 0.10f, h * 0.10f, p);
        // The sun is drawn stroked, as a small ring with radius 7% of the width.
        c.drawCircle(w * 0.34f, h * 0.40f, w * 0.07f, p);
        Path mountain = new Path();
        // An open polyline with two peaks, left unclosed so no line runs back along the base.
        mountain.moveTo(w * 0.16f, h * 0.74f);
        mountain.lineTo(w * 0.42f, h * 0.52f);
        mountain.lineTo(w * 0.58f, h * 0.64f);
        mountain.lineTo(w * 0.70f, h * 0.54f);
        mountain.lineTo(w * 0.86f, h * 0.70f);
        c.drawPath(mountain, p);
        return wrap(ctx, bmp);
    }

    /** Outlined notification bell. */
    static Drawable bell(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        float cx = w * 0.5f;
        Path bell = new Path();
        // Starts at the bottom-left rim and draws the base line. It then climbs the right side to
        // the top centre at 0.22h and descends the left side back to the start.
        bell.moveTo(w * 0.22f, h * 0.70f);
        bell.lineTo(w * 0.78f, h * 0.70f);
        bell.cubicTo(w * 0.70f, h * 0.62f, w * 0.70f, h * 0.55f, w * 0.70f, h * 0.46f);
        bell.cubicTo(w * 0.70f, h * 0.32f, w * 0.61f, h * 0.22f, cx, h * 0.22f);
        bell.cubicTo(w * 0.39f, h * 0.22f, w * 0.30f, h * 0.32f, w * 0.30f, h * 0.46f);
        bell.cubicTo(w * 0.30f, h * 0.55f, w * 0.30f, h * 0.62f, w * 0.22f, h * 0.70f);
        bell.close();
        c.drawPath(bell, p);
        // The stem rises above the bell's top, from 0.14h to 0.22h.
        c.drawLine(cx, h * 0.14f, cx, h * 0.22f, p); // hanger stem
        RectF clapper = new RectF(cx - w * 0.08f, h * 0.70f, cx + w * 0.08f, h * 0.86f);
        // Android measures angles clockwise from 3 o'clock, so sweeping 0 to 180 draws the lower
        // half of the circle, a cup hanging below the rim.
        c.drawArc(clapper, 0, 180, false, p);
        return wrap(ctx, bmp);
    }

    /** Circular "sync" glyph: a 270-degree arc with a filled arrow head. */
    static Drawable refresh(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        float cx = w * 0.5f, cy = h * 0.5f, r = w * 0.30f;
        // The arc starts at 3 o'clock and sweeps 270 degrees clockwise through the bottom and
        // left, ending at 12 o'clock. This leaves the top-right quarter open.
        c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 0, 270, false, p);
        // Filled arrow head at the arc's end (top of the circle), pointing
        // right into the open gap.
        float head = w * 0.17f;
        Path arrow = new Path();
        // The head is 17% of the width. At 24px, head is 4.08, r is 7.2 and the tip sits at
        // (15.88, 4.8), just right of the arc's end. The barbs sit 0.6 to the left, spanning 6.5px
        // vertically.
        arrow.moveTo(cx + head * 0.95f, cy - r);             // tip
        arrow.lineTo(cx - head * 0.15f, cy - r - head * 0.8f); // upper barb
        arrow.lineTo(cx - head * 0.15f, cy - r + head * 0.8f); // lower barb
        arrow.close();
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        fill.setStyle(Paint.Style.FILL_AND_STROKE);
        // A half-width stroke rounds the head's corners without visibly enlarging it.
        fill.setStrokeWidth(p.getStrokeWidth() * 0.5f);
        fill.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(arrow, fill);
        return wrap(ctx, bmp);
    }

    /** Outlined paper airplane (send). */
    static Drawable send(Context ctx, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        Path plane = new Path();
        // A closed four-point outline; the crease is drawn separately from the inner fold to the
        // nose.
        plane.moveTo(w * 0.14f, h * 0.46f);  // tail top
        plane.lineTo(w * 0.86f, h * 0.18f);  // nose
        plane.lineTo(w * 0.62f, h * 0.86f);  // tail bottom
        plane.lineTo(w * 0.48f, h * 0.56f);  // inner fold
        plane.close();
        c.drawPath(plane, p);
        c.drawLine(w * 0.48f, h * 0.56f, w * 0.86f, h * 0.18f, p); // crease
        return wrap(ctx, bmp);
    }

    /**
     * Play button: a white triangle on a translucent dark circle with a light ring.
     */
    static Drawable playButton(Context ctx, int px) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float w = px, h = px;
        // The ring stroke is 4.5% of the width, with a 2px floor. The radius is inset by half the
        // stroke so the ring stays inside the bitmap: at 48px the stroke is 2.16 and r is 22.92.
        float stroke = Math.max(2f, w * 0.045f);
        float cx = w / 2f, cy = h / 2f, r = cx - stroke / 2f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0x9E080B11); // translucent near-black
        // The fill goes down before the ring, so the ring stays crisp on top.
        c.drawCircle(cx, cy, r, fill);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setColor(0xEBFFFFFF); // white at ~92%
        c.drawCircle(cx, cy, r, ring);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(0xFFFFFFFF);
        Path tri = new Path();
        // The x-values 0.40, 0.72 and 0.40 put the centroid near 0.507w, so the triangle reads as
        // centred in the circle.
        tri.moveTo(w * 0.40f, h * 0.30f);
        tri.lineTo(w * 0.72f, h * 0.50f);
        tri.lineTo(w * 0.40f, h * 0.70f);
        tri.close();
        c.drawPath(tri, white);
        return wrap(ctx, bmp);
    }

    /**
     * An attachment type glyph drawn in {@code color}: gpx = a route polyline
     * with endpoints, location = a pin, event = a calendar, video = a frame with
     * a play triangle, news = a page with lines, anything else = a circle with a
     * handle.
     */
    static Drawable typeIcon(Context ctx, String type, int px, int color) {
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = stroke(color, px);
        float w = px, h = px;
        // Types are matched with equals on the literal, so a null or unknown type falls to the
        // final branch.
        if ("gpx".equals(type)) {
            // A softly-curved route from bottom-left (start) to top-right (end).
            Path route = new Path();
            // The route goes from (0.18, 0.78) to (0.82, 0.20), passing through the middle at
            // (0.50, 0.46). Both endpoints get stroked circles of radius 0.05w.
            float sx = w * 0.18f, sy = h * 0.78f;
            route.moveTo(sx, sy);
            route.cubicTo(w * 0.40f, sy, w * 0.26f, h * 0.46f, w * 0.50f, h * 0.46f);
            float ex = w * 0.82f, ey = h * 0.20f;
            route.cubicTo(w * 0.74f, h * 0.46f, w * 0.60f, ey, ex, ey);
            c.drawPath(route, p);
            float d = w * 0.05f;
            c.drawCircle(sx, sy, d, p);
            c.drawCircle(ex, ey, d, p);
        } else if ("location".equals(type)) {
            Path pin = new Path();
            float cx = w * 0.5f;
            // A teardrop of two mirrored curves, from the bottom tip to the top centre and back,
            // with a ring at 0.40h for the pin's hole.
            pin.moveTo(cx, h * 0.86f);
            pin.cubicTo(w * 0.20f, h * 0.54f, w * 0.24f, h * 0.14f, cx, h * 0.14f);
            pin.cubicTo(w * 0.76f, h * 0.14f, w * 0.80f, h * 0.54f, cx, h * 0.86f);
            pin.close();
            c.drawPath(pin, p);
            c.drawCircle(cx, h * 0.40f, w * 0.09f, p);
        } else if ("event".equals(type)) {
            RectF cal = new RectF(w * 0.16f, h * 0.22f, w * 0.84f, h * 0.84f);
            c.drawRoundRect(cal, h * 0.08f, h * 0.08f, p);
            // The header divider sits at 0.40h, below the top edge at 0.22h.
            c.drawLine(w * 0.16f, h * 0.40f, w * 0.84f, h * 0.40f, p);
            // Two binding rings.
            c.drawLine(w * 0.34f, h * 0.14f, w * 0.34f, h * 0.28f, p);
            c.drawLine(w * 0.66f, h * 0.14f, w * 0.66f, h * 0.28f, p);
        } else if ("video".equals(type)) {
            RectF frame = new RectF(w * 0.12f, h * 0.24f, w * 0.88f, h * 0.76f);
            c.drawRoundRect(frame, h * 0.12f, h * 0.12f, p);
            Path play = new Path();
            // The play triangle uses the stroke paint, so here it is an outline, unlike the filled
            // one in playButton.
            play.moveTo(w * 0.44f, h * 0.38f);
            play.lineTo(w * 0.62f, h * 0.50f);
            play.lineTo(w * 0.44f, h * 0.62f);
            play.close();
            c.drawPath(play, p);
        } else if ("news".equals(type)) {
            RectF page = new RectF(w * 0.18f, h * 0.16f, w * 0.82f, h * 0.84f);
            c.drawRoundRect(page, h * 0.06f, h * 0.06f, p);
            c.drawLine(w * 0.30f, h * 0.34f, w * 0.70f, h * 0.34f, p);
            c.drawLine(w * 0.30f, h * 0.50f, w * 0.70f, h * 0.50f, p);
            c.drawLine(w * 0.30f, h * 0.66f, w * 0.56f, h * 0.66f, p);
        } else {
            // The handle starts at (0.54, 0.46), about 0.17w from the circle's centre, which is
            // close to the 0.16w radius. It therefore leaves from the rim at the lower left.
            c.drawCircle(w * 0.66f, h * 0.34f, w * 0.16f, p);
            c.drawLine(w * 0.54f, h * 0.46f, w * 0.20f, h * 0.80f, p);
        }
        return wrap(ctx, bmp);
    }
}
