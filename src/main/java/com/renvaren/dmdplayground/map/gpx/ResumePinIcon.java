package com.renvaren.dmdplayground.map.gpx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Draws the resume pin's icon bitmap: a white outer ring around a dark
 * disc, with an orange progress arc on a grey track showing the ridden
 * percentage, and the percentage (0-100) as a white number in the centre.
 */
public final class ResumePinIcon {

    public static final int COLOR_DISC = 0xFF1E2228;
    public static final int COLOR_NUMBER = 0xFFFFFFFF;
    public static final int COLOR_RING_BORDER = 0xFFFFFFFF;
    public static final int COLOR_TRACK = 0xFF4A4F57;
    public static final int COLOR_RIDDEN = 0xFFFF8C00;       // orange progress arc
    public static final int COLOR_UNRIDDEN = 0xFFD32F2F;

    private ResumePinIcon() {
    }

    /** @param percent 0-100, clamped */
    public static Bitmap draw(int sizePx, int percent, Typeface typeface) {
        // The 8 px floor keeps the bitmap non-empty, because createBitmap rejects a zero or
        // negative size.
        int size = Math.max(8, sizePx);
        // Out-of-range input is clamped, so -5 draws as 0 and 250 draws as 100.
        percent = Math.max(0, Math.min(100, percent));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float cx = size / 2f;
        float cy = size / 2f;

        // White outer ring left visible around the dark disc.
        float ringRadius = size * 0.46875f;
        // At 64 px the ring radius is 30 and the disc radius is 27, which leaves a 3 px white
        // band.
        float bgRadius = size * 0.421875f;
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(COLOR_RING_BORDER);
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        ringPaint.setColor(COLOR_DISC);
        canvas.drawCircle(cx, cy, bgRadius, ringPaint);

        // At 64 px the track radius is 21 and the stroke is 5.5 px wide, so it spans 18.25 to
        // 23.75 and stays inside the 27 px disc.
        float arcRadius = size * 0.328125f;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(size * 0.0859375f);
        ringPaint.setColor(COLOR_TRACK);
        canvas.drawCircle(cx, cy, arcRadius, ringPaint);

        // At 0% only the grey track is drawn.
        if (percent > 0) {
            ringPaint.setColor(COLOR_RIDDEN);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            RectF oval = new RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
            // Starts at 12 o'clock (-90 degrees here since Canvas angles run clockwise from 3 o'clock).
            canvas.drawArc(oval, -90f, percent * 360f / 100f, false, ringPaint);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(COLOR_NUMBER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(typeface != null ? typeface : Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size * 0.265625f);
        String text = Integer.toString(percent);
        float maxTextWidth = size * 0.4296875f;
        float measuredWidth = textPaint.measureText(text);
        // Shrinks the text so "100" fits; at 64 px the limit is 27.5 px, and the size is scaled in
        // proportion to the overflow.
        if (measuredWidth > maxTextWidth) {
            textPaint.setTextSize(textPaint.getTextSize() * maxTextWidth / measuredWidth);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this offset centres the glyphs vertically on
        // cy rather than on the baseline.
        float textY = cy - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, cx, textY, textPaint);
        return bmp;
    }

    /**
     * The "unridden route start" marker: a white outer ring around a red
     * disc, with a white double-chevron ("»") centred inside.
     */
    public static Bitmap drawUnriddenStart(int sizePx) {
        int size = Math.max(8, sizePx);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float cx = size / 2f;
        float cy = size / 2f;
        // The glyph below is laid out in a 512-unit design square; scale
        // its coordinates (and stroke width) to this bitmap's actual size.
        float u = size / 512f;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(COLOR_RING_BORDER);
        // 240/512 matches the ring radius ratio in draw(), so both markers have the same outer
        // size.
        canvas.drawCircle(cx, cy, 240f * u, p);
        p.setColor(COLOR_UNRIDDEN);
        canvas.drawCircle(cx, cy, 212f * u, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFFFFFFF);
        p.setStrokeWidth(52f * u);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        path.moveTo(168f * u, 160f * u);
        path.lineTo(262f * u, 256f * u);
        path.lineTo(168f * u, 352f * u);
        path.moveTo(262f * u, 160f * u);
        path.lineTo(356f * u, 256f * u);
        path.lineTo(262f * u, 352f * u);
        canvas.drawPath(path, p);
        return bmp;
    }
}
