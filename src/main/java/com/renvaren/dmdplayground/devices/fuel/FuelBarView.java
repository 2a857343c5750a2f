/*
 * Draws a horizontal pill-shaped level gauge: a themed track, a fill whose width and color follow
 * a 0..1 level, three quarter ticks and a border. setFraction clamps the level and redraws only
 * when it changes. onDraw reuses one Paint and one RectF for every layer, so each layer sets the
 * style and color it needs. reset re-reads the theme colors and redraws.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

public class FuelBarView extends View implements Resettable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public float fraction = 0f;

    public int trackColor;
    public int borderColor;
    public int tickColor;

    public FuelBarView(Context context) {
        super(context);

        initColors();
    }

    /**
     * Pins out-of-range input, e.g. 1.3 becomes 1 and -0.2 becomes 0; an unchanged value skips
     * invalidate.
     */
    public void setFraction(float fraction) {
        if (fraction < 0f) fraction = 0f;
        if (fraction > 1f) fraction = 1f;
        if (this.fraction != fraction) {
            this.fraction = fraction;
            invalidate();
        }
    }

    /**
     * Calculate the correct gradient color for the fill
     */
    public static int colorForFraction(float fraction) {
        final int red    = 0xFFFF3B30;
        final int orange = 0xFFFFC107;
        final int green  = 0xFF4CAF50;

        if (fraction <= 0.25f) {
            return red;
        } else if (fraction < 0.5f) {
            // At 0.375, t = (0.375 - 0.25) / 0.25 = 0.5, which is halfway from red to orange; at
            // 0.25 and below the fill stays red, and at 0.75 and up it stays green.
            return blend(red, orange, (fraction - 0.25f) / 0.25f);
        } else if (fraction < 0.75f) {
            return blend(orange, green, (fraction - 0.5f) / 0.25f);
        } else {
            return green;
        }
    }

    /**
     * Blend between two ARGB colors
     */
    public static int blend(int from, int to, float t) {
        // Each channel moves linearly from its start value by t, and the cast truncates toward
        // zero.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.argb(a, r, g, b);
    }

    /**
     * Set on theme change
     */
    private void initColors() {
        trackColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getDividerColor());
        borderColor = ThemeManager.resolveColor(0xFF3A4060, ThemeManager.getOverlayColor());
        tickColor = ThemeManager.resolveColor(0x73FFFFFF, 0x66000000);
    }

    /**
     * Reload the theme colors and redraw
     */
    @Override
    public void reset() {
        initColors();
        invalidate();
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Half the height makes both ends semicircles.
        float radius = h / 2f;

        // Background track
        rect.set(0, 0, w, h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Active fill
        if (fraction > 0f) {
            // For example, w = 200 and fraction 0.6 give a 120 px fill.
            rect.set(0, 0, w * fraction, h);
            paint.setColor(colorForFraction(fraction));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        // Tick marks (4 sections)
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(tickColor);
        // Never narrower than one pixel, whatever getScaledPx returns.
        float tickWidth = Math.max(1f, DisplayUtils.getScaledPx(2));
        float tickPad = h * 0.2f;
        for (int i = 1; i <= 3; i++) {
            // For w = 200 the ticks fall at 50, 100 and 150, drawn after the fill so they sit on
            // top; tickPad trims 20% of the height at the top and bottom.
            float x = (w * i) / 4f;
            rect.set(x - tickWidth / 2f, tickPad, x + tickWidth / 2f, h - tickPad);
            canvas.drawRect(rect, paint);
        }

        // Border
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(1));
        paint.setColor(borderColor);
        // Drawn last so the border stroke covers the fill's edge.
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
