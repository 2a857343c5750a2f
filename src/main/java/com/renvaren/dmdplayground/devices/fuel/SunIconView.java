/*
 * Draws a themed sun icon: eight stroked rays around a ring, with a smaller ring inside, sized and
 * centred from the view's shorter side. The Paint color comes from the theme on construction and
 * on reset, or from setIconColor. onDraw sets the style to STROKE and it stays so for both
 * circles, which therefore draw as outlines.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

public class SunIconView extends View implements Resettable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int iconColor;

    public SunIconView(Context context) {
        super(context);

        loadIconColor();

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

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) {
            return;
        }

        // Match GaugeIconView sizing + center
        float size = Math.min(w, h) * 0.58f;
        float cx = w / 2f;
        float cy = h / 2f;

        // Core circle radius
        float coreRadius = size * 0.34f;
        float rayInner = coreRadius * 1.02f;
        // For a 100 × 100 view, size = 58 and coreRadius ≈ 19.7, and each ray runs from about 20.1
        // to 29.6 px from the centre, starting just outside the ring.
        float rayOuter = coreRadius * 1.50f;

        // Styling
        paint.setStrokeWidth(DisplayUtils.scaleDp(2.2f));

        // Draw 8 rays
        paint.setStyle(Paint.Style.STROKE);
        int rays = 8;
        for (int i = 0; i < rays; i++) {
            // Steps of 2π/8 put one ray every 45°, starting at the positive x axis.
            double angle = (2 * Math.PI * i) / rays;

            float x1 = cx + (float) Math.cos(angle) * rayInner;
            float y1 = (float) Math.sin(angle) * rayInner + cy;
            float x2 = (float) Math.cos(angle) * rayOuter + cx;
            float y2 = (float) Math.sin(angle) * rayOuter + cy;

            canvas.drawLine(x1, y1, x2, y2, paint);
        }

        // Center circle (sun)
        canvas.drawCircle(cx, cy, coreRadius, paint);

        // Inner highlight ring to match "core" styling
        canvas.drawCircle(cx, cy, coreRadius * 0.42f, paint);
    }

    /**
     * Holds until the next reset reloads the theme color.
     */
    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        paint.setColor(iconColor);
        invalidate();
    }
}
