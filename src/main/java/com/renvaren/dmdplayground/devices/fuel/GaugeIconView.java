/*
 * Draws a themed gauge icon: a stroked 300° arc centred in the view, with a filled triangular
 * needle at the arc's clockwise end pointing on into the gap. onDraw rebuilds the arc and the
 * needle each time into reused Path objects. The single Paint switches from stroke to fill between
 * them, so the style has to be reset at the top of every draw. The color comes from the theme on
 * construction and on reset, or from setIconColor.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

public class GaugeIconView extends View implements Resettable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Reusable geometry so we don't allocate during onDraw
    public final Path arcPath = new Path();
    public final Path needlePath = new Path();
    public final RectF arcBounds = new RectF();

    public int iconColor;

    public GaugeIconView(Context ctx) {
        super(ctx);

        loadIconColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(iconColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void loadIconColor() {
        iconColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
    }

    @Override
    public void reset() {
        loadIconColor();
        paint.setColor(iconColor);
        invalidate();
    }

    @Override public void onDraw(Canvas c) {
        super.onDraw(c);

        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Leave some padding so stroke doesn't clip
        float padRatio = 0.58f;
        float size = Math.min(w, h) * padRatio;

        float cx = w / 2f;
        float cy = h / 2f;
        float r = size / 2f;

        // Fixed stroke width in scaled pixels
        float stroke = DisplayUtils.scaleDp(2.2f);
        paint.setStrokeWidth(stroke);
        // Required because the previous draw left the Paint in FILL for the needle; without it the
        // arc would render as a filled shape.
        paint.setStyle(Paint.Style.STROKE);

        // ---- Arc: 300° sweep starting at 30° ----
        float startAngle = 30f;
        float sweepAngle = 300f;

        arcBounds.set(cx - r, cy - r, cx + r, cy + r);

        arcPath.reset();
        // Android angles run clockwise from the positive x axis, so the arc goes from 30° round to
        // 330° and leaves a 60° opening on the right.
        arcPath.addArc(arcBounds, startAngle, sweepAngle);
        c.drawPath(arcPath, paint);

        // ---- Needle at the arc's end (330°) ----
        float tipDeg = startAngle + sweepAngle; // 330°
        double tipRad = Math.toRadians(tipDeg);

        // End point on arc
        float tipX = cx + (float) Math.cos(tipRad) * r;
        float tipY = cy + (float) Math.sin(tipRad) * r;

        // Triangular needle: point along the tangent, base across the radius
        float tx = -(float) Math.sin(tipRad);    // perpendicular
        // At 330°, cos = 0.866 and sin = -0.5, so the tangent (0.5, 0.866) points down-right,
        // continuing the arc clockwise into the opening, while the radial vector (0.866, -0.5)
        // points up-right.
        float ty = (float) Math.cos(tipRad);

        float ux = (float) Math.cos(tipRad);    // outward
        float uy = (float) Math.sin(tipRad);

        float needleLen = r * 0.85f;     // needle length along the tangent
        float halfW = r * 0.55f;     // half width of the butt

        float needleX = tx * needleLen;
        float needleY = ty * needleLen;

        // The base centre sits 10% of needleLen behind the arc end and the apex 65% ahead, so the
        // triangle is 0.75 × needleLen long and 2 × halfW = 1.1 r wide across the radius.
        float tail2X = tipX - needleX * 0.10f;
        float tail2Y = tipY - needleY * 0.10f;

        float baseOffX = ux * halfW;
        float baseOffY = uy * halfW;

        float base1X = tail2X + baseOffX;
        float base1Y = tail2Y + baseOffY;

        float base2X = tail2X - baseOffX;
        float base2Y = tail2Y - baseOffY;

        float insetX = needleX * 0.65f + tipX;
        float insetY = 0.65f * needleY + tipY;

        needlePath.reset();
        needlePath.moveTo(insetX, insetY);   // point
        needlePath.lineTo(base1X, base1Y);
        needlePath.lineTo(base2X, base2Y);
        needlePath.close();

        // Fill the needle solid
        paint.setStyle(Paint.Style.FILL);
        c.drawPath(needlePath, paint);
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        paint.setColor(iconColor);
        invalidate();
    }
}
