/*
 * Builds two static background drawables. createRoundRectGlow returns an anonymous Drawable that,
 * on each draw, paints three layers over one shared inset rounded rectangle: a solid fill, a
 * radial glow centred on the top edge, and a thin translucent outline. The glow shader is cached
 * and rebuilt only when the bounds move or resize. createOvalDrawable configures a
 * GradientDrawable oval with a translucent fill.
 */
package com.renvaren.dmdplayground.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Factory untuk background drawable statis.
 */
public abstract class DrawableFactory {

    /**
     * fillColorInt is drawn exactly as given, while only the RGB of glowColorInt is used, with its
     * alpha replaced in both the glow and the stroke.
     */
    public static Drawable createRoundRectGlow(int fillColorInt, int glowColorInt, float radius) {
        return new Drawable() {
            public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Reused across draws and reset from the bounds on each call, so draw() allocates no
            // rectangle.
            public final RectF rect = new RectF();

            // RadialGradient di-cache, hanya dibuat ulang jika posisi atau ukuran bounds berubah.
            public int lastWidth = -1;
            public int lastHeight = -1;
            public int lastLeft;
            public int lastTop;

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                // Empty or inverted bounds skip all drawing and leave the cached shader state
                // untouched.
                if (w <= 0 || h <= 0) {
                    return;
                }

                float dp = Math.max(1f, DisplayUtils.getScaledPx(1));
                float halfStroke = dp / 2f;
                // The inset of half a stroke width keeps the centred outline inside the bounds,
                // and all three layers share this rect so their edges line up.
                rect.set(bounds.left + halfStroke, bounds.top + halfStroke, bounds.right - halfStroke, bounds.bottom - halfStroke);


                // 1. OPAQUE BACKGROUND LAYER
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(fillColorInt);
                canvas.drawRoundRect(rect, radius, radius, fillPaint);


                // 2. THE GLOW (highlight di tengah atas)
                if (lastWidth != w || lastHeight != h || lastLeft != bounds.left || lastTop != bounds.top) {
                    lastWidth = w;
                    lastHeight = h;
                    lastLeft = bounds.left;
                    lastTop = bounds.top;
                    // For 200x100 bounds this gives max(190, 75) = 190.
                    float glowRadius = Math.max(w * 0.95f, h * 0.75f);

                    // Fades from alpha 46 at the top centre to fully transparent in the same RGB.
                    // CLAMP keeps everything beyond the radius transparent.
                    RadialGradient radial = new RadialGradient(
                            bounds.left + (w / 2f),
                            bounds.top,
                            glowRadius,
                            new int[]{
                                    (glowColorInt & 0x00FFFFFF) | (46 << 24),
                                    glowColorInt & 0x00FFFFFF
                            },
                            new float[]{0f, 1f},
                            Shader.TileMode.CLAMP
                    );
                    glowPaint.setShader(radial);
                }

                glowPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, radius, radius, glowPaint);


                // 3. STROKE (pinggiran tipis)
                strokePaint.setStyle(Paint.Style.STROKE);
                // Computed the same way as dp above, so it matches the half-stroke inset.
                strokePaint.setStrokeWidth(Math.max(1f, DisplayUtils.getScaledPx(1)));
                strokePaint.setColor((glowColorInt & 0x00FFFFFF) | (0x40 << 24));
                canvas.drawRoundRect(rect, radius, radius, strokePaint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                // Translucent because the glow and outline layers carry partial alpha.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Menciptakan oval transparan dari warna dasar.
     */
    public static Drawable createOvalDrawable(int baseColorInt) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        // Replaces the top byte with alpha 43 and discards the base colour's own alpha.
        int transparentFill = (43 << 24) | (baseColorInt & 0x00FFFFFF);
        drawable.setColor(transparentFill);
        return drawable;
    }

}
