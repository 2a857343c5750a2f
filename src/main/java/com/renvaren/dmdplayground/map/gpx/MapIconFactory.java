/*
 * Draws two square ARGB icons onto new Android bitmaps with a Canvas: a numeric progress ring and
 * a red disc with a double chevron. Both methods are static and independent of each other, and
 * neither keeps any state between calls. Each one raises the requested size to at least 8 pixels
 * and derives every radius, stroke and coordinate from that size. The same artwork therefore
 * scales to any icon size, and every call returns a new bitmap.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Icon bitmaps drawn at runtime.
 */
public abstract class MapIconFactory {

    /**
     * Circular progress icon: white disc, dark inner disc, grey ring track, an
     * orange arc from 12 o'clock clockwise proportional to {@code percent}
     * (clamped to 0..100) and the number centered in white.
     */
    public static Bitmap createProgressIcon(int sizePx, int percent, Typeface typeface) {
        // Sizes below 8 are raised to 8, so a zero or negative request still yields a drawable
        // bitmap.
        int size = Math.max(8, sizePx);
        // Out-of-range percents are clamped: 150 draws a full ring labelled 100, and -5 draws an
        // empty ring labelled 0.
        int value = Math.max(0, Math.min(100, percent));

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float cx = size / 2f;
        float cy = size / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        // Every radius is a fixed fraction of size. At 128 px the white rim has radius 60, the
        // dark disc 54 and the ring 42 with an 11 px stroke, which leaves a 6 px white border.
        canvas.drawCircle(cx, cy, size * 0.46875f, paint);

        paint.setColor(0xFF1E2228);
        canvas.drawCircle(cx, cy, size * 0.421875f, paint);

        float ringRadius = size * 0.328125f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.0859375f);

        paint.setColor(0xFF4A4F57);
        canvas.drawCircle(cx, cy, ringRadius, paint);

        // At 0 no arc is drawn, and only the grey track shows.
        if (value > 0) {
            paint.setColor(0xFFFF8C00);
            paint.setStrokeCap(Paint.Cap.ROUND);
            RectF oval = new RectF(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
            // Android angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
            // For example, 25 percent sweeps 90 degrees and ends at 3 o'clock.
            canvas.drawArc(oval, -90f, 360f * value / 100f, false, paint);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size * 0.265625f);

        String text = Integer.toString(value);
        float maxWidth = size * 0.4296875f;
        float measured = textPaint.measureText(text);
        // Text wider than maxWidth is scaled down in proportion. At 128 px the size starts at 34
        // with a 55 px limit, so text measuring 66 px is drawn at about 28.3.
        if (measured > maxWidth) {
            textPaint.setTextSize(textPaint.getTextSize() * maxWidth / measured);
        }

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Font ascent is negative and descent positive, so subtracting their mean centres the
        // glyph box vertically on cy.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
        return bmp;
    }

    /**
     * Circular icon with a thick white double chevron on a red disc with a
     * white rim, laid out on a 512-unit grid scaled to {@code sizePx}.
     */
    public static Bitmap createChevronIcon(int sizePx) {
        int size = Math.max(8, sizePx);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float cx = size / 2f;
        float cy = size / 2f;

        final float theoreticalImageSize = 512f;
        // All coordinates below are on the 512-unit grid. At 64 px the scale is 0.125, which gives
        // a 30 px rim, a 26.5 px red disc and a 6.5 px stroke.
        float scale_focalPoint = size / theoreticalImageSize;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, 240f * scale_focalPoint, paint);

        paint.setColor(0xFFD32F2F);
        canvas.drawCircle(cx, cy, 212f * scale_focalPoint, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(52f * scale_focalPoint);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        Path chevron = new Path();
        chevron.moveTo(168f * scale_focalPoint, 160f * scale_focalPoint);
        chevron.lineTo(262f * scale_focalPoint, 256f * scale_focalPoint);
        chevron.lineTo(168f * scale_focalPoint, 352f * scale_focalPoint);
        // moveTo starts the second chevron as a separate stroke, 94 grid units right of the first,
        // instead of joining it to the first chevron's lower end.
        chevron.moveTo(262f * scale_focalPoint, 160f * scale_focalPoint);
        chevron.lineTo(356f * scale_focalPoint, 256f * scale_focalPoint);
        chevron.lineTo(262f * scale_focalPoint, 352f * scale_focalPoint);
        canvas.drawPath(chevron, paint);

        return bmp;
    }

}
