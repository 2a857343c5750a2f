/*
 * Draws a small direction chevron as a stroked, round-capped path sized to the smaller side of its
 * bounds, and for the HIDE kinds adds a stroked bar beyond the tip. The constructor fixes the
 * kind, the color and a square intrinsic size. Alpha and color filter changes go to the single
 * Paint and request a redraw.
 */
package com.renvaren.dmdplayground.planner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Small stroked chevron glyphs; the HIDE kinds add a bar at the edge
 * the chevron points to.
 */
final class PlannerGlyph extends Drawable {

    enum Kind {
        /** Chevron pointing right with a bar on the right. */
        HIDE_RIGHT,
        /** Chevron pointing down with a bar below. */
        HIDE_DOWN,
        /** Chevron pointing left. */
        SHOW_LEFT,
        /** Chevron pointing up. */
        SHOW_UP
    }

    private final Kind kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sizePx;

    PlannerGlyph(Kind kind, int sizeDp, int argb) {
        this.kind = kind;
        // The dp size is converted to pixels once here and serves as both intrinsic width and
        // height.
        this.sizePx = DisplayUtils.getScaledPx(sizeDp);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(argb);
    }

    @Override
    public int getIntrinsicWidth() {
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Using the smaller side keeps the glyph square and centered inside non-square bounds.
        float s = Math.min(b.width(), b.height());
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // Stroke width is 11% of s but never under 2 px: s=20 gives 2.2, while s=12 would give
        // 1.32, so 2 is used.
        paint.setStrokeWidth(Math.max(2f, s * 0.11f));
        // Base unit for the chevron and bar extents.
        float e = s * 0.20f;
        Path p = new Path();
        switch (kind) {
            case HIDE_RIGHT: {
                float left = cx - e * 1.1f;
                float half = e * 1.4f;
                p.moveTo(left, cy - half);
                p.lineTo(cx + e * 0.3f, cy);
                p.lineTo(left, cy + half);
                canvas.drawPath(p, paint);
                // With s=20 (e=4), the tip is at cx+1.2 and the bar at cx+5.6, spanning cy±7.2, so
                // it is taller than the chevron's ±5.6 arms.
                float barHalf = e * 1.8f;
                float barX = cx + half;
                canvas.drawLine(barX, cy - barHalf, barX, cy + barHalf, paint);
                break;
            }
            case HIDE_DOWN: {
                float half = e * 1.4f;
                float top = cy - e * 1.1f;
                p.moveTo(cx - half, top);
                p.lineTo(cx, cy + e * 0.3f);
                p.lineTo(cx + half, top);
                canvas.drawPath(p, paint);
                float barHalf = e * 1.8f;
                // The same layout as HIDE_RIGHT, turned downward: the bar runs horizontally at
                // cy+1.4e below the tip.
                float barY = cy + half;
                canvas.drawLine(cx - barHalf, barY, cx + barHalf, barY, paint);
                break;
            }
            case SHOW_LEFT: {
                // SHOW chevrons have no bar; the tip sits 0.8e past the center and the arms 0.6e
                // behind it.
                float right = cx + e * 0.6f;
                float half = e * 1.4f;
                p.moveTo(right, cy - half);
                p.lineTo(cx - e * 0.8f, cy);
                p.lineTo(right, cy + half);
                canvas.drawPath(p, paint);
                break;
            }
            case SHOW_UP:
            default: {
                float half = e * 1.4f;
                float bottom = cy + e * 0.6f;
                p.moveTo(cx - half, bottom);
                p.lineTo(cx, cy - e * 0.8f);
                p.lineTo(cx + half, bottom);
                canvas.drawPath(p, paint);
                break;
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave partly covered pixels and most of the bounds undrawn, so the
        // result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
