/*
 * Draws small map marker icons with Android Canvas and Paint, building every shape from
 * coordinates given as fractions of a side length s so the same code yields any pixel size.
 * createIcon is the entry point: it makes a square ARGB bitmap, wraps it in a Canvas, creates one
 * anti-aliased Paint and hands all three to the draw method picked by the kind number. Each draw
 * method mutates the Paint it receives (style, colour, stroke width, cap, join, alpha, path
 * effect) and sets only what it needs, so a Paint reused across calls carries leftovers such as a
 * round cap into the next icon. Every rotate, scale and clip here sits between Canvas save and
 * restore so it never reaches later drawing. The three pin icons share the outline from
 * buildPinPath.
 */
package com.renvaren.dmdplayground.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** Vector-drawn map marker icons, rendered into square bitmaps of any size. */
public abstract class MapIcons {

    /**
     * Draws a ring of radius 0.28s with an inner upright oval and a horizontal line, then a faint
     * tilted ellipse with a filled dot at its end. At s = 100 the ring is radius 28 around (50,
     * 50) and the oval is 25.2 wide and 56 tall, so it spans the ring exactly from top to bottom.
     */
    public static void drawCompass(Canvas c, float s, Paint p, int color) {
        float cx = s / 2f, cy = s / 2f, r = s * 0.28f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.07f);
        p.setColor(color);
        c.drawCircle(cx, cy, r, p);
        p.setStrokeWidth(s * 0.05f);
        RectF needle = new RectF(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r);
        c.drawOval(needle, p);
        // Because cx equals cy, this runs from x = cx - r to cx + r at height cy, a horizontal
        // diameter of the ring.
        c.drawLine(cy - r, cx, cy + r, cx, p);
        // tilted orbit ellipse with a dot on its end
        c.save();
        // Rotation is about the icon centre in degrees, so the ellipse and its end dot turn
        // together; the restore at the end undoes it.
        c.rotate(-28, cx, cy);
        RectF arc = new RectF(cx - s * 0.42f, cy - s * 0.16f, cx + s * 0.42f, cy + s * 0.16f);
        p.setStrokeWidth(s * 0.035f);
        // setAlpha overrides whatever alpha the passed colour had, so the ellipse is partly
        // transparent and the dot after it is fully opaque even if the caller's colour was not.
        p.setAlpha(170);
        c.drawOval(arc, p);
        p.setAlpha(255);
        p.setStyle(Paint.Style.FILL);
        // x = cx + 0.42s is the ellipse's right end; drawing it inside the rotated frame keeps it
        // on the tilted ellipse.
        c.drawCircle(cx + s * 0.42f, cy, s * 0.065f, p);
        c.restore();
    }

    public static void drawLoops(Canvas c, float s, Paint p, int color) {
        // three nested looped curves, growing outwards
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(s * 0.055f);
        float cx = s * 0.50f, cy = s * 0.52f;
        // Each loop is one open path that starts and ends at (cx - rw, cy), so it looks closed
        // without close().
        for (int i = 0; i < 3; i++) {
            // Half-width and half-height grow linearly: at s = 100 the loops use rw = 14, 27, 40
            // and rh = 9, 19.5, 30, all around (50, 52).
            float rw = s * (0.14f + 0.13f * i), rh = s * (0.09f + 0.105f * i);
            Path pth = new Path();
            pth.moveTo(cx - rw, cy);
            pth.cubicTo(cx - rw, cy - rh * 1.15f, cx + rw * 0.2f, cy - rh * 1.25f,
                    cx + rw * 0.75f, cy - rh * 0.6f);
            pth.cubicTo(cx + rw * 1.2f, cy - rh * 0.1f, cx + rw * 0.85f, cy + rh,
                    cx + rw * 0.1f, cy + rh);
            pth.cubicTo(cx - rw * 0.6f, cy + rh, cx - rw, cy + rh * 0.6f, cx - rw, cy);
            c.drawPath(pth, p);
        }
    }

    /**
     * Uses a fixed colour and takes no colour argument, so createIcon's rgb has no effect on it.
     */
    public static void drawRoute(Canvas c, float s, Paint p) {
        // dashed route with start/end dots
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.07f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF9575CD);
        // Intervals alternate on and off: at s = 100, 13 px dashes and 10 px gaps, with phase 0 so
        // the line begins with a dash.
        p.setPathEffect(new android.graphics.DashPathEffect(new float[]{s * 0.13f, s * 0.10f}, 0));
        Path path = new Path();
        path.moveTo(s * 0.16f, s * 0.80f);
        path.cubicTo(s * 0.28f, s * 0.45f, s * 0.52f, s * 0.85f, s * 0.64f, s * 0.50f);
        path.quadTo(s * 0.72f, s * 0.28f, s * 0.84f, s * 0.22f);
        c.drawPath(path, p);
        // Clearing the effect before filling keeps the end dots, placed on the route's start and
        // end points, and any later use of this Paint undashed.
        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.16f, s * 0.80f, s * 0.07f, p);
        c.drawCircle(s * 0.84f, s * 0.22f, s * 0.07f, p);
    }

    public static void drawList(Canvas c, float s, Paint p) {
        // stacked lines; the upper two curl back at their ends
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.07f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor(0xFF80DEEA); // light cyan
        Path a = new Path();
        a.moveTo(s * 0.12f, s * 0.32f);
        a.lineTo(s * 0.62f, s * 0.32f);
        // The top line bends up and back, ending at (0.62s, 0.14s) above the point where its
        // straight part began to curve.
        a.cubicTo(s * 0.78f, s * 0.32f, s * 0.78f, s * 0.12f, s * 0.62f, s * 0.14f);
        c.drawPath(a, p);
        Path b = new Path();
        b.moveTo(s * 0.12f, s * 0.52f);
        b.lineTo(s * 0.80f, s * 0.52f);
        // The middle line bends down and back to (0.78s, 0.72s), the height of the bottom line
        // drawn next.
        b.cubicTo(s * 0.94f, s * 0.52f, s * 0.94f, s * 0.74f, s * 0.78f, s * 0.72f);
        c.drawPath(b, p);
        c.drawLine(s * 0.12f, s * 0.72f, s * 0.52f, s * 0.72f, p);
    }

    public static void drawBell(Canvas c, float s, Paint p) {
        // rounded tube over a ring, with a filled bulb and column
        float w = s * 0.14f, cx = s * 0.5f, top = s * 0.1f, bot = s * 0.74f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.055f);
        p.setColor(0xFFFFB74D);
        // tube
        c.drawRoundRect(new RectF(cx - w / 2, top, cx + w / 2, bot - w * 0.5f), w / 2, w / 2, p);
        c.drawCircle(cx, bot, w, p);
        p.setStyle(Paint.Style.FILL);
        // The bulb (radius 0.62w) and the narrow column from 0.34s down to the ring centre are
        // filled over the outlines.
        c.drawCircle(cx, bot, w * 0.62f, p);
        c.drawRect(new RectF(cx - w * 0.2f, s * 0.34f, cx + w * 0.2f, bot), p);
    }

    /** Light blue drop with a translucent highlight. */
    public static void drawWaterDrop(Canvas c, float s, Paint p) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF4FC3F7);
        // The four cubics go clockwise from the tip at (0.5s, 0.12s) through the widest span 0.22s
        // to 0.78s at height 0.64s to the bottom at 0.9s; close() seals it for the fill.
        Path d = new Path();
        d.moveTo(s * 0.5f, s * 0.12f);
        d.cubicTo(s * 0.68f, s * 0.42f, s * 0.78f, s * 0.55f, s * 0.78f, s * 0.64f);
        d.cubicTo(s * 0.78f, s * 0.8f, s * 0.65f, s * 0.9f, s * 0.5f, s * 0.9f);
        d.cubicTo(s * 0.35f, s * 0.9f, s * 0.22f, s * 0.8f, s * 0.22f, s * 0.64f);
        d.cubicTo(s * 0.22f, s * 0.55f, s * 0.32f, s * 0.42f, s * 0.5f, s * 0.12f);
        d.close();
        c.drawPath(d, p);
        // The highlight colour carries its own partial alpha, so the drop shows through; drawn
        // last, it lies over the lower left of the body.
        p.setColor(0x66FFFFFF);
        c.drawCircle(s * 0.4f, s * 0.68f, s * 0.075f, p);
    }

    public static void drawDrop(Canvas c, float s, Paint p, boolean small) {
        // teardrop shape with a lighter inner core; the small variant is scaled down and raised
        float k = small ? 0.62f : 1.0f;
        // Full size gives b = 0.86s and top = 0.12s; small gives b = 0.60s and top = 0.60s -
        // 0.4588s, about 0.14s, so the small drop spans roughly 0.14s to 0.60s.
        float cx = s * 0.5f, b = s * (small ? 0.60f : 0.86f), top = b - s * 0.74f * k;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFF7043);
        Path d = new Path();
        d.moveTo(cx, top);
        d.cubicTo(cx + s * 0.10f * k, b - s * 0.52f * k, cx + s * 0.30f * k, b - s * 0.46f * k,
                cx + s * 0.28f * k, b - s * 0.24f * k);
        d.cubicTo(cx + s * 0.27f * k, b - s * 0.08f * k, cx + s * 0.16f * k, b, cx, b);
        d.cubicTo(cx - s * 0.16f * k, b, cx - s * 0.27f * k, b - s * 0.08f * k,
                cx - s * 0.28f * k, b - s * 0.24f * k);
        d.cubicTo(cx - s * 0.29f * k, b - s * 0.40f * k, cx - s * 0.12f * k, b - s * 0.46f * k,
                cx, top);
        d.close();
        c.drawPath(d, p);
        // The core runs from b - 0.34sk down to b - 0.02sk, sitting in the lower body and leaving
        // a thin rim of the outer colour at the bottom.
        p.setColor(0xFFFFD54F);
        Path bub = new Path();
        bub.moveTo(cx, b - s * 0.34f * k);
        bub.cubicTo(cx + s * 0.12f * k, b - s * 0.22f * k, cx + s * 0.10f * k, b - s * 0.06f * k,
                cx, b - s * 0.02f * k);
        bub.cubicTo(cx - s * 0.10f * k, b - s * 0.06f * k, cx - s * 0.12f * k, b - s * 0.22f * k,
                cx, b - s * 0.34f * k);
        bub.close();
        c.drawPath(bub, p);
    }

    /** Filled pin with a white centre dot; scale 0.86 leaves a margin. */
    public static void drawFilledPin(Canvas c, float s, Paint p) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF2E7D32);
        c.save();
        // Scaling by 0.86 about the centre pulls every point toward (0.5s, 0.5s); the outline's
        // head centre at 0.38s lands at 0.5s - 0.12s × 0.86, about 0.40s, where the white dot
        // goes.
        c.scale(0.86f, 0.86f, s * 0.5f, s * 0.5f);
        c.drawPath(buildPinPath(s), p);
        c.restore();
        // The dot is drawn after restore(), so it is not scaled; its position is worked out by
        // hand to match the scaled pin.
        p.setColor(0xFFFFFFFF);
        c.drawCircle(s * 0.5f, s * 0.40f, s * 0.11f, p);
    }

    /** Pin centred inside a ring. */
    public static void drawPinInCircle(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // Math.max keeps the stroke at least one pixel on tiny icons: at s = 10, 0.7 becomes 1.
        p.setStrokeWidth(Math.max(1f, s * 0.07f));
        p.setStrokeJoin(Paint.Join.ROUND);
        float cx = s * 0.5f, cy = s * 0.5f, r = s * 0.42f;
        c.drawCircle(cx, cy, r, p);
        c.save();
        // Stroke width is scaled too, so the pin outline comes out about 0.62 times as thick as
        // the ring. The pivot at 0.48s moves the head centre from 0.38s to 0.48s - 0.10s × 0.62,
        // about 0.42s.
        c.scale(0.62f, 0.62f, cx, s * 0.48f);
        c.drawPath(buildPinPath(s), p);
        c.restore();
        p.setStyle(Paint.Style.FILL);
        // The y argument is r, 0.42s, which matches the scaled head centre, so the dot sits inside
        // the pin.
        c.drawCircle(cx, r, s * 0.07f, p);
    }

    /** "No go" disc. */
    public static void drawCrossedCircle(Canvas c, float s, Paint p) {
        // d = r × 0.7071 is about r divided by the square root of 2, so the diagonal's ends land
        // on the circle at 45 degrees: at s = 100, r = 34 and d is about 24.0.
        float cx = s * 0.5f, cy = s * 0.5f, r = s * 0.34f, d = r * 0.7071f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.10f);
        p.setColor(0xFFFF4136);
        c.drawCircle(cx, cy, r, p);
        c.drawLine(cx - d, cy - d, cx + d, cy + d, p);
    }

    /** Downward arrow into a tray. */
    public static void drawInbox(Canvas c, float s, Paint p) {
        p.setColor(0xFF3CCF4E);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.075f);
        p.setStrokeCap(Paint.Cap.ROUND);
        Path box = new Path();
        // The tray is an open three-sided path; without close() no line crosses its top.
        box.moveTo(s * 0.14f, s * 0.62f);
        box.lineTo(s * 0.14f, s * 0.82f);
        box.lineTo(s * 0.86f, s * 0.82f);
        box.lineTo(s * 0.86f, s * 0.62f);
        c.drawPath(box, p);
        // The shaft ends at 0.58s, just above the arrowhead tip at 0.60s, so it meets the head.
        c.drawLine(s * 0.50f, s * 0.14f, s * 0.50f, s * 0.58f, p);
        Path head = new Path();
        head.moveTo(s * 0.32f, s * 0.42f);
        head.lineTo(s * 0.50f, s * 0.60f);
        head.lineTo(s * 0.68f, s * 0.42f);
        c.drawPath(head, p);
    }

    /** Two overlapping rounded squares with a dot. */
    public static void drawOverlappingBoxes(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s * 0.07f));
        p.setStrokeJoin(Paint.Join.ROUND);
        // The back box is drawn at alpha 150 before the front one at 255, so it stays fainter; the
        // two share the square 0.40s to 0.56s, and the dot sits inside the front box.
        p.setAlpha(150);
        c.drawRoundRect(new RectF(s * 0.12f, s * 0.12f, s * 0.56f, s * 0.56f), s * 0.1f, s * 0.1f, p);
        p.setAlpha(255);
        c.drawRoundRect(new RectF(s * 0.40f, s * 0.40f, s * 0.88f, s * 0.88f), s * 0.11f, s * 0.11f, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.64f, s * 0.64f, s * 0.09f, p);
    }

    /** Rounded box with a tail and two lines. */
    public static void drawCard(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s * 0.08f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path card = new Path();
        card.addRoundRect(new RectF(s * 0.12f, s * 0.14f, s * 0.88f, s * 0.68f),
                s * 0.12f, s * 0.12f, Path.Direction.CW);
        c.drawPath(card, p);
        Path grip = new Path();                // tail at the bottom
        // The tail's top points at 0.30s and 0.48s lie on the card's bottom edge, 0.68s, so the
        // open V joins the card; its tip leans left to 0.24s.
        grip.moveTo(s * 0.30f, s * 0.68f);
        grip.lineTo(s * 0.24f, s * 0.88f);
        grip.lineTo(s * 0.48f, s * 0.68f);
        c.drawPath(grip, p);
        // Two text-like lines, 0.44s and 0.30s long, inside the card.
        c.drawLine(s * 0.28f, s * 0.34f, s * 0.72f, s * 0.34f, p);
        c.drawLine(s * 0.28f, s * 0.49f, s * 0.58f, s * 0.49f, p);
    }

    /** Scattered dots above two coloured waves. */
    public static void drawDotsAndWaves(Canvas c, float s, Paint p) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFE9900);
        c.drawCircle(s * 0.28f, s * 0.24f, s * 0.07f, p);
        c.drawCircle(s * 0.56f, s * 0.18f, s * 0.05f, p);
        c.drawCircle(s * 0.76f, s * 0.32f, s * 0.07f, p);
        c.drawCircle(s * 0.46f, s * 0.38f, s * 0.045f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * 0.08f);
        // rows and rc are parallel arrays: wave i sits at height rows[i] × s in colour rc[i]; the
        // loop bound of 2 must match their length.
        float[] rows = {0.60f, 0.80f};
        int[] rc = {0xFFFECE00, 0xFF31CE00};
        for (int i = 0; i < 2; i++) {
            float ry = s * rows[i];
            p.setColor(rc[i]);
            Path wave = new Path();
            wave.moveTo(s * 0.14f, ry);
            // Each wave is two S-shaped cubics meeting at 0.52s, with control points 0.10s above
            // and below the row line.
            wave.cubicTo(s * 0.30f, ry - s * 0.10f, s * 0.40f, ry + s * 0.10f, s * 0.52f, ry);
            wave.cubicTo(s * 0.64f, ry - s * 0.10f, s * 0.74f, ry + s * 0.10f, s * 0.86f, ry);
            c.drawPath(wave, p);
        }
        // Only the cap is reset; style, width and colour stay as the last wave left them.
        p.setStrokeCap(Paint.Cap.BUTT);
    }

    /** Pin outline with a filled centre dot. */
    public static void drawPin(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s * 0.08f));
        p.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(buildPinPath(s), p);
        p.setStyle(Paint.Style.FILL);
        // The dot's centre at 0.38s matches the head centre of buildPinPath, whose sides reach
        // 0.20s and 0.80s at that height.
        c.drawCircle(s * 0.50f, s * 0.38f, s * 0.10f, p);
    }

    public static void drawStripedSign(Canvas c, float s, Paint p) {
        // At s = 100 the board spans x 10 to 90 and y 30 to 52.
        RectF sign = new RectF(s * 0.1f, s * 0.3f, s * 0.9f, s * 0.52f);
        float r = s * 0.05f;
        // light base; the stripes below are clipped to the sign
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFF5F5F5);
        c.drawRoundRect(sign, r, r, p);
        c.save();
        Path clip = new Path();
        clip.addRoundRect(sign, r, r, Path.Direction.CW);
        c.clipPath(clip);
        p.setColor(0xFFFF4136);
        float band = s * 0.16f;
        for (int i = 0; i < 4; i++) {
            // Stripe left edges fall at 0.02s, 0.34s, 0.66s and 0.98s, each 0.16s wide at the
            // bottom and shifted 0.1s right at the top; any part outside the board, such as the
            // first stripe's left end, is cut off by the clip.
            float x = s * 0.02f + i * band * 2f;
            // slanted parallelogram stripe
            Path stripe = new Path();
            stripe.moveTo(x, sign.bottom);
            stripe.lineTo(x + band, sign.bottom);
            stripe.lineTo(x + band + s * 0.1f, sign.top);
            stripe.lineTo(x + s * 0.1f, sign.top);
            stripe.close();
            c.drawPath(stripe, p);
        }
        // Dropping the clip before the rim matters: the rim stroke is centred on the board's edge,
        // so inside the clip its outer half would be cut away.
        c.restore();
        // dark rim + posts
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.035f);
        p.setColor(0xFF424242);
        c.drawRoundRect(sign, r, r, p);
        p.setStrokeWidth(s * 0.07f);
        // Both posts start at the board's bottom edge and run to 0.84s.
        c.drawLine(s * 0.24f, sign.bottom, s * 0.24f, s * 0.84f, p);
        c.drawLine(s * 0.76f, sign.bottom, s * 0.76f, s * 0.84f, p);
    }

    public static void drawArrow(Canvas c, float s, Paint p) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * 0.11f);
        p.setColor(0xFFEE1133);
        Path solid = new Path();
        solid.moveTo(s * 0.16f, s * 0.84f);
        // The thick solid curve climbs from lower left to upper right in a fixed colour.
        solid.cubicTo(s * 0.34f, s * 0.60f, s * 0.44f, s * 0.46f, s * 0.84f, s * 0.18f);
        c.drawPath(solid, p);
        p.setStrokeWidth(s * 0.08f);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setColor(0xFFFF85BB);
        // Dashes of 0.10s with 0.07s gaps; this second curve runs from the lower right to (0.47s,
        // 0.44s) beside the solid one.
        p.setPathEffect(new android.graphics.DashPathEffect(new float[]{s * 0.10f, s * 0.07f}, 0));
        Path dash = new Path();
        dash.moveTo(s * 0.86f, s * 0.80f);
        dash.cubicTo(s * 0.70f, s * 0.64f, s * 0.58f, s * 0.50f, s * 0.47f, s * 0.44f);
        c.drawPath(dash, p);
        // Clearing the effect keeps a reused Paint from drawing dashed lines later.
        p.setPathEffect(null);
        p.setStrokeCap(Paint.Cap.BUTT);
    }

    public static void drawWaveLines(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s * 0.07f));
        p.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 3; i++) {
            // Rows at 0.28s, 0.50s and 0.72s; at s = 100 that is 28, 50 and 72 px.
            float y = s * (0.28f + i * 0.22f);
            Path w = new Path();
            w.moveTo(s * 0.10f, y);
            w.cubicTo(s * 0.30f, y - s * 0.12f, s * 0.45f, y + s * 0.12f, s * 0.62f, y);
            // The second half's control points both sit above the line with smaller offsets, so
            // each wave flattens toward its right end.
            w.cubicTo(s * 0.74f, y - s * 0.08f, s * 0.84f, y - s * 0.06f, s * 0.90f, y);
            c.drawPath(w, p);
        }
    }

    public static void drawRotatedPair(Canvas c, float s, Paint p, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.075f);
        p.setColor(color);
        c.save();
        // Canvas rotation is in degrees and positive turns clockwise on screen, so -40 turns the
        // pair anticlockwise about the icon centre.
        c.rotate(-40, s / 2, s / 2);
        // Each shape is 0.28s tall with corner radius 0.14s, half its height, so the ends are full
        // semicircles; the two overlap between 0.44s and 0.56s.
        RectF a = new RectF(s * 0.16f, s * 0.36f, s * 0.56f, s * 0.64f);
        RectF b = new RectF(s * 0.44f, s * 0.36f, s * 0.84f, s * 0.64f);
        c.drawRoundRect(a, s * 0.14f, s * 0.14f, p);
        c.drawRoundRect(b, s * 0.14f, s * 0.14f, p);
        c.restore();
    }

    public static void drawHatchedBox(Canvas c, float s, Paint p) {
        RectF box = new RectF(s * 0.14f, s * 0.2f, s * 0.86f, s * 0.8f);
        float r = s * 0.12f;
        p.setStyle(Paint.Style.FILL);
        // The fill shares the outline's colour but has a lower alpha byte, giving a faint tint
        // under the opaque rim.
        p.setColor(0x55FFA726);
        c.drawRoundRect(box, r, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.06f);
        p.setColor(0xFFFFA726);
        c.drawRoundRect(box, r, r, p);
        // hatch lines clipped to the box
        c.save();
        Path clip = new Path();
        clip.addRoundRect(box, r, r, Path.Direction.CW);
        c.clipPath(clip);
        p.setStrokeWidth(s * 0.045f);
        // Starting at i = -1 puts a line at x = -0.20s so the lower-left corner is hatched too:
        // lines start at -0.20s, 0.05s, 0.30s, 0.55s and 0.80s on y = 0.9s, each rising 0.45s
        // rightwards to 0.1s, and the clip trims them to the box.
        for (int i = -1; i <= 3; i++) {
            float x = s * (0.05f + i * 0.25f);
            c.drawLine(x, s * 0.9f, x + s * 0.45f, s * 0.1f, p);
        }
        c.restore();
    }

    public static void drawWarning(Canvas c, float s, Paint p) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.075f);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(0xFFFFA726);
        Path tri = new Path();
        tri.moveTo(s * 0.5f, s * 0.14f);
        tri.lineTo(s * 0.88f, s * 0.80f);
        tri.lineTo(s * 0.12f, s * 0.80f);
        tri.close();
        c.drawPath(tri, p);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * 0.09f);
        // The bar needs stroke style for its width and round cap to apply; the dot below switches
        // back to fill.
        p.setStyle(Paint.Style.STROKE);
        c.drawLine(s * 0.5f, s * 0.38f, s * 0.5f, s * 0.58f, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.5f, s * 0.7f, s * 0.05f, p);
    }

    public static void drawLocationPin(Canvas c, float s, Paint p, int color) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        Path pin = new Path();
        float cx = s * 0.5f, r = s * 0.26f, top = s * 0.36f;
        // Head circle and tail triangle share one path, so one drawPath fills both; the tail's top
        // corners at top + 0.75r are about 0.97r from the centre, inside the circle, so no seam
        // shows.
        pin.addCircle(cx, top, r, Path.Direction.CW);
        pin.moveTo(cx - r * 0.62f, top + r * 0.75f);
        pin.lineTo(cx, s * 0.9f);
        pin.lineTo(cx + r * 0.62f, top + r * 0.75f);
        pin.close();
        c.drawPath(pin, p);
        // Two fixed-colour discs go over the head: one of radius 0.55r, then a smaller one of
        // 0.24r shifted 0.12r down.
        p.setColor(0xFFFF7043);
        c.drawCircle(cx, top, r * 0.55f, p);
        p.setColor(0xFFFFD54F);
        c.drawCircle(cx, top + r * 0.12f, r * 0.24f, p);
    }

    public static void drawDiamonds(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        for (int i = 0; i < 3; i++) {
            // Centres at 0.32s, 0.49s and 0.66s with half-height 0.14s, so neighbouring diamonds
            // overlap by 0.11s; all span 0.14s to 0.86s across.
            float cy = s * (0.32f + i * 0.17f);
            // Only the top diamond is filled; style is set on each pass because the Paint keeps
            // the previous one.
            p.setStyle(i == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
            p.setStrokeWidth(s * 0.055f);
            Path d = new Path();
            float cx = s * 0.5f, h = s * 0.14f;
            d.moveTo(cx, cy - h);
            d.lineTo(s * 0.86f, cy);
            d.lineTo(cx, cy + h);
            d.lineTo(s * 0.14f, cy);
            d.close();
            c.drawPath(d, p);
        }
    }

    public static void drawShield(Canvas c, float s, Paint p, int color) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.07f);
        p.setColor(color);
        Path sh = new Path();
        float cx = s * 0.5f;
        sh.moveTo(cx, s * 0.14f);
        sh.lineTo(s * 0.82f, s * 0.26f);
        sh.cubicTo(s * 0.82f, s * 0.58f, s * 0.70f, s * 0.76f, cx, s * 0.87f);
        sh.cubicTo(s * 0.30f, s * 0.76f, s * 0.18f, s * 0.58f, s * 0.18f, s * 0.26f);
        // close() draws the left edge as a straight line from (0.18s, 0.26s) back to the top
        // point, mirroring the explicit right shoulder.
        sh.close();
        c.drawPath(sh, p);
        p.setStrokeWidth(s * 0.06f);
        // A centre line from 0.30s to 0.68s in a slightly thinner stroke.
        c.drawLine(cx, s * 0.3f, cx, s * 0.68f, p);
    }

    public static void drawMountain(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.06f);
        Path back = new Path();
        // The back peak is left open, so no base line is stroked under it.
        back.moveTo(s * 0.38f, s * 0.72f);
        back.lineTo(s * 0.62f, s * 0.30f);
        back.lineTo(s * 0.88f, s * 0.72f);
        c.drawPath(back, p);
        // The filled front peak is drawn after the back outline and covers the lower part of its
        // left slope; both sit on the baseline 0.72s.
        p.setStyle(Paint.Style.FILL);
        Path front = new Path();
        front.moveTo(s * 0.10f, s * 0.72f);
        front.lineTo(s * 0.38f, s * 0.34f);
        front.lineTo(s * 0.66f, s * 0.72f);
        front.close();
        c.drawPath(front, p);
        c.drawCircle(s * 0.82f, s * 0.22f, s * 0.075f, p); // sun
    }

    public static void drawCaution(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // Same triangle-and-exclamation layout as drawWarning, but coloured by the caller, with a
        // one-pixel minimum stroke and a triangle reaching from 0.10s to 0.90s with its base at
        // 0.84s.
        p.setStrokeWidth(Math.max(1f, s * 0.08f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path tri = new Path();
        tri.moveTo(s * 0.50f, s * 0.14f);
        tri.lineTo(s * 0.90f, s * 0.84f);
        tri.lineTo(s * 0.10f, s * 0.84f);
        tri.close();
        c.drawPath(tri, p);
        c.drawLine(s * 0.50f, s * 0.40f, s * 0.50f, s * 0.60f, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(s * 0.50f, s * 0.72f, s * 0.05f, p);
    }

    public static void drawBoat(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1f, s * 0.07f));
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        Path sail = new Path(); // mainsail triangle
        sail.moveTo(s * 0.36f, s * 0.08f);
        sail.lineTo(s * 0.60f, s * 0.52f);
        sail.lineTo(s * 0.12f, s * 0.52f);
        sail.close();
        c.drawPath(sail, p);
        c.drawLine(s * 0.36f, s * 0.52f, s * 0.36f, s * 0.66f, p); // mast
        // The block at right is filled at alpha 150; alpha and stroke style are restored before
        // the water line.
        p.setAlpha(150);
        p.setStyle(Paint.Style.FILL);
        c.drawRoundRect(new RectF(s * 0.56f, s * 0.36f, s * 0.90f, s * 0.66f),
                s * 0.06f, s * 0.06f, p);
        p.setAlpha(255);
        p.setStyle(Paint.Style.STROKE);
        Path wave = new Path(); // water line with a swell
        wave.moveTo(s * 0.08f, s * 0.84f);
        wave.cubicTo(s * 0.30f, s * 0.74f, s * 0.60f, s * 0.94f, s * 0.92f, s * 0.80f);
        c.drawPath(wave, p);
    }

    public static void drawSliders(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        // The T-shaped bar is drawn thickest; the two lines below use a thinner stroke and the
        // lowest is dimmed to alpha 150.
        p.setStrokeWidth(Math.max(1f, s * 0.10f));
        float y1 = s * 0.16f;
        c.drawLine(s * 0.22f, y1, s * 0.78f, y1, p);
        c.drawLine(s * 0.50f, y1, s * 0.50f, s * 0.58f, p);
        p.setStrokeWidth(Math.max(1f, s * 0.07f));
        float y2 = s * 0.74f;
        c.drawLine(s * 0.14f, y2, s * 0.86f, y2, p);
        p.setAlpha(150);
        float y3 = s * 0.88f;
        c.drawLine(s * 0.24f, y3, s * 0.76f, y3, p);
        p.setAlpha(255);
    }

    public static void drawMinusMarker(Canvas c, float s, Paint p, int color) {
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(s * 0.08f);
        Path curve = new Path();
        curve.moveTo(s * 0.20f, s * 0.92f);
        curve.cubicTo(s * 0.35f, s * 0.60f, s * 0.25f, s * 0.40f, s * 0.42f, s * 0.10f);
        c.drawPath(curve, p);
        // The disc, drawn after the curve, covers it where they cross: it spans 0.32s to 0.92s
        // across.
        float cx = s * 0.62f, cy = s * 0.48f, r = s * 0.3f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFFF4136);
        c.drawCircle(cx, cy, r, p);
        p.setColor(0xFFFFFFFF);
        // The white bar is 1.1r long, 0.55r either side of the disc centre.
        p.setStrokeWidth(s * 0.10f);
        p.setStyle(Paint.Style.STROKE);
        c.drawLine(cx - r * 0.55f, cy, cx + r * 0.55f, cy, p);
    }

    /** Teardrop pin outline. */
    public static Path buildPinPath(float s) {
        // A new Path is built on each call, so callers can draw it under their own Canvas scale;
        // it runs from the tip at (0.5s, 0.90s) up the left side through 0.20s at height 0.38s to
        // the top at 0.08s, then down the right side through 0.80s back to the tip.
        Path pin = new Path();
        float cx = s * 0.5f, bot = s * 0.90f;
        pin.moveTo(cx, bot);
        pin.cubicTo(s * 0.30f, s * 0.66f, s * 0.20f, s * 0.52f, s * 0.20f, s * 0.38f);
        pin.cubicTo(s * 0.20f, s * 0.20f, s * 0.34f, s * 0.08f, cx, s * 0.08f);
        pin.cubicTo(s * 0.66f, s * 0.08f, s * 0.80f, s * 0.20f, s * 0.80f, s * 0.38f);
        pin.cubicTo(s * 0.80f, s * 0.52f, s * 0.70f, s * 0.66f, cx, bot);
        pin.close();
        return pin;
    }

    /** Renders icon {@code kind} into a square bitmap; unknown kinds get the diamond stack. */
    public static Bitmap createIcon(int kind, int size, int rgb) {
        // Math.max keeps both dimensions at least 1, so createBitmap gets positive sizes when size
        // is 0 or below.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float s = size;
        // A new Paint per call means Paint state left by one icon never reaches another made here.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Kinds 0 to 28 map to draw methods except 16, which has no case; it and any other
        // unlisted value reach the default. Methods without a colour parameter ignore rgb, and
        // kind 7 always draws the full-size drop.
        switch (kind) {
            case 0: drawCompass(c, s, p, rgb); break;
            case 1: drawLoops(c, s, p, rgb); break;
            case 2: drawMountain(c, s, p, rgb); break;
            case 3: drawRoute(c, s, p); break;
            case 4: drawWaterDrop(c, s, p); break;
            case 5: drawList(c, s, p); break;
            case 6: drawBell(c, s, p); break;
            case 7: drawDrop(c, s, p, false); break;
            case 8: drawWarning(c, s, p); break;
            case 9: drawShield(c, s, p, rgb); break;
            case 10: drawCrossedCircle(c, s, p); break;
            case 11: drawHatchedBox(c, s, p); break;
            case 12: drawStripedSign(c, s, p); break;
            case 13: drawLocationPin(c, s, p, rgb); break;
            case 14: drawRotatedPair(c, s, p, rgb); break;
            case 15: drawInbox(c, s, p); break;
            case 17: drawArrow(c, s, p); break;
            case 18: drawDotsAndWaves(c, s, p); break;
            case 19: drawCaution(c, s, p, rgb); break;
            case 20: drawMinusMarker(c, s, p, rgb); break;
            case 21: drawCard(c, s, p, rgb); break;
            case 22: drawPin(c, s, p, rgb); break;
            case 23: drawWaveLines(c, s, p, rgb); break;
            case 24: drawPinInCircle(c, s, p, rgb); break;
            case 25: drawOverlappingBoxes(c, s, p, rgb); break;
            case 26: drawSliders(c, s, p, rgb); break;
            case 27: drawBoat(c, s, p, rgb); break;
            case 28: drawFilledPin(c, s, p); break;
            default: drawDiamonds(c, s, p, rgb); break;
        }
        return bmp;
    }
}
