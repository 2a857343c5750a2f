/*
 * Draws small square ARGB icons in code, one static method per glyph, each returning a fresh
 * bitmap of the requested pixel size. Every method builds its own bitmap, canvas and anti-aliased
 * paint and scales all geometry as fractions of the size, so the same shapes work at any density.
 * The shared colour constants are fully opaque ARGB values used by the disc and flame glyphs; the
 * warning glyph takes its colour from the caller.
 */
package com.renvaren.dmdplayground.map.fire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.renvaren.dmdplayground.utils.FontCache;

/**
 * Small square icon bitmaps: no-entry, question mark, check mark, flame
 * and warning triangle.
 */
public final class PtFireIcons {

    public static final int COLOR_CHECK = 0xFF22C55E;
    public static final int COLOR_FLAME = 0xFFF2711C;
    public static final int COLOR_FLAME_HI = 0xFFFFD166;
    public static final int COLOR_NO_ENTRY = 0xFFD2352A;
    public static final int COLOR_QUESTION = 0xFFD98C0F;

    private PtFireIcons() {}

    /**
     * Bitmap.createBitmap rejects zero or negative dimensions, so the side is clamped to at least
     * 1 pixel; the glyph geometry in each method still uses the unclamped size.
     */
    private static Bitmap newBitmap(int size) {
        return Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
    }

    /** Red circle with a white bar ("no entry" glyph). */
    public static Bitmap noEntry(int size) {
        Bitmap bm = newBitmap(size);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = size, cx = s / 2f;
        p.setColor(PtFireIcons.COLOR_NO_ENTRY);
        // Radius 0.46 of the side leaves a 4% margin on each edge so anti-aliased pixels are not
        // clipped, e.g. size 48 gives radius 22.08 around centre 24.
        c.drawCircle(cx, cx, s * 0.46f, p);
        p.setColor(Color.WHITE);
        float bw = s * 0.52f, bh = s * 0.17f;
        // The corner radius is half the bar height, so both ends are fully round; at size 48 the
        // bar is 24.96 by 8.16 pixels.
        c.drawRoundRect(cx - bw / 2f, cx - bh / 2f, cx + bw / 2f,
                cx + bh / 2f, bh / 2f, bh / 2f, p);
        return bm;
    }

    /** White question mark on an amber disc. */
    public static Bitmap question(int sizePx) {
        Bitmap bm = newBitmap(sizePx);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = sizePx;
        float cx = s / 2f;
        p.setColor(COLOR_QUESTION);
        c.drawCircle(cx, cx, s * 0.46f, p);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(FontCache.systemBold());
        p.setTextSize(s * 0.72f);
        // Centre the glyph vertically.
        float baseline = cx - (p.getFontMetrics().ascent + p.getFontMetrics().descent) / 2f;
        c.drawText("?", cx, baseline, p);
        return bm;
    }

    /** White checkmark on a green disc. */
    public static Bitmap check(int sizePx) {
        Bitmap bm = newBitmap(sizePx);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = sizePx;
        float cx = s / 2f;
        p.setColor(COLOR_CHECK);
        c.drawCircle(cx, cx, s * 0.46f, p);
        p.setColor(Color.WHITE);
        // The paint switches from fill to stroke so the tick is drawn as a thick round-capped
        // line, 0.11 of the side wide.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.11f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path tick = new Path();
        tick.moveTo(s * 0.28f, s * 0.52f);
        tick.lineTo(s * 0.44f, s * 0.68f);
        tick.lineTo(s * 0.73f, s * 0.35f);
        c.drawPath(tick, p);
        return bm;
    }

    /** Flame glyph: an orange outer flame with a lighter inner core. */
    public static Bitmap flame(int sizePx) {
        Bitmap bm = newBitmap(sizePx);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = sizePx;
        // Teardrop flame: rounded bottom, pointed top.
        Path flame = new Path();
        // Three cubic segments run from the tip down the right side, across the rounded bottom and
        // back up the left side to the tip.
        flame.moveTo(s * 0.50f, s * 0.08f);                                   // pointed tip
        flame.cubicTo(s * 0.78f, s * 0.34f, s * 0.86f, s * 0.54f, s * 0.72f, s * 0.72f);
        flame.cubicTo(s * 0.62f, s * 0.86f, s * 0.38f, s * 0.86f, s * 0.28f, s * 0.72f);
        flame.cubicTo(s * 0.14f, s * 0.54f, s * 0.24f, s * 0.32f, s * 0.50f, s * 0.08f);
        flame.close();
        p.setColor(COLOR_FLAME);
        c.drawPath(flame, p);
        // Inner bright core — a smaller teardrop in a lighter colour.
        Path core = new Path();
        // The core shares the outer flame's vertical axis at 0.5 and sits inside it, so drawing it
        // second paints the lighter colour over the orange.
        core.moveTo(s * 0.50f, s * 0.40f);
        core.cubicTo(s * 0.64f, s * 0.56f, s * 0.64f, s * 0.68f, s * 0.50f, s * 0.78f);
        core.cubicTo(s * 0.36f, s * 0.68f, s * 0.36f, s * 0.56f, s * 0.50f, s * 0.40f);
        core.close();
        p.setColor(COLOR_FLAME_HI);
        c.drawPath(core, p);
        return bm;
    }

    /** Warning triangle with "!", in the given colour. */
    public static Bitmap warning(int sizePx, int color) {
        Bitmap bm = newBitmap(sizePx);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float s = sizePx;
        Path tri = new Path();
        tri.moveTo(s * 0.5f, s * 0.13f);
        tri.lineTo(s * 0.92f, s * 0.83f);
        tri.lineTo(s * 0.08f, s * 0.83f);
        tri.close();
        p.setColor(color);
        // Fill-and-stroke with a round join rounds the triangle's corners and widens it by half
        // the stroke width, 0.05 of the side, beyond the path.
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeWidth(s * 0.1f);
        p.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(tri, p);
        // Back to plain fill so the white bar and dot are not enlarged by the stroke width set for
        // the triangle.
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        float bar = s * 0.11f;
        c.drawRoundRect(s * 0.5f - bar / 2f, s * 0.36f,
                s * 0.5f + bar / 2f, s * 0.63f, bar / 2f, bar / 2f, p);
        // The dot sits below the bar, which ends at 0.63 of the side, with a radius of 0.62 of the
        // bar width.
        c.drawCircle(s * 0.5f, s * 0.73f, bar * 0.62f, p);
        return bm;
    }
}
