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

/** Rounded tile backgrounds and icon discs tinted with an accent colour. */
public final class TileChrome {

    private static final int WASH_ALPHA = 46;   // ~18% accent over the fill
    private static final int STROKE_ALPHA = 64; // ~25% accent edge

    private TileChrome() {}

    /**
     * Rounded shell with a faint accent wash radiating from the top edge and a
     * soft accent edge.
     */
    public static Drawable background(final int fill, final int accent, final float radiusPx) {
        return new Drawable() {
            private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint washPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final RectF rect = new RectF();
            private int shaderW = -1;
            private int shaderH = -1;
            private final Rect shaderBounds = new Rect();

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) {
                    return;
                }
                // Half the stroke width, so the stroke, which is centred on rect, stays inside the
                // bounds instead of losing its outer half to clipping. With dp(1) = 3 px the inset
                // is 1.5 px.
                float inset = Math.max(1f, DisplayUtils.getScaledPx(1)) / 2f;
                rect.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);

                // Solid panel fill.
                fillPaint.setStyle(Paint.Style.FILL);
                // Colour and style are set on every draw because the paints are reused across
                // calls.
                fillPaint.setColor(fill);
                canvas.drawRoundRect(rect, radiusPx, radiusPx, fillPaint);

                // Faint accent wash from the middle of the top edge; rebuilt only when the bounds change.
                if (!shaderBounds.equals(b)) {
                    shaderBounds.set(b);
                    shaderW = b.width();
                    shaderH = b.height();
                    // The radius reaches past the tile so the wash fades across most of it. For a
                    // 200×100 tile, r = max(190, 75) = 190.
                    float r = Math.max(shaderW * 0.95f, shaderH * 0.75f);
                    washPaint.setShader(new RadialGradient(
                            b.left + shaderW / 2f, b.top,
                            r,
                            new int[]{withAlpha(accent, WASH_ALPHA), withAlpha(accent, 0)},
                            new float[]{0f, 1f},
                            Shader.TileMode.CLAMP));
                }
                washPaint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(rect, radiusPx, radiusPx, washPaint);

                // Soft accent edge.
                strokePaint.setStyle(Paint.Style.STROKE);
                // The width is never below 1 px, even on low-density screens where dp(1) is under
                // a pixel.
                strokePaint.setStrokeWidth(Math.max(1f, DisplayUtils.getScaledPx(1)));
                strokePaint.setColor(withAlpha(accent, STROKE_ALPHA));
                canvas.drawRoundRect(rect, radiusPx, radiusPx, strokePaint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                // TRANSLUCENT because the wash and the edge are drawn with partial alpha.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /** Circular disc behind an action icon, filled with a faint accent tint. */
    public static Drawable iconDisc(int accent) {
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        // 43/255 is about 17% accent.
        disc.setColor(withAlpha(accent, 43));
        return disc;
    }

    /** Replaces the alpha byte of {@code color} with {@code alpha}. */
    private static int withAlpha(int color, int alpha) {
        // Expects alpha in 0–255; higher bits would be shifted out. For example, 0x123456 with
        // alpha 46 gives 0x2E123456.
        return (color & 0xffffff) | (alpha << 24);
    }

}
