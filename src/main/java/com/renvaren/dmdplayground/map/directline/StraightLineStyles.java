package com.renvaren.dmdplayground.map.directline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.renvaren.dmdplayground.utils.FontCache;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.renderer.bucket.TextureItem;
import org.oscim.theme.styles.LineStyle;

/**
 * Visual theming for the direct-line overlay: black casing + dashed main
 * stroke + a text label drawn along the line.
 *
 * <p>Casing and main stroke are derived from one track width; the label
 * scales with the same width multiple.</p>
 */
public final class StraightLineStyles {

    private StraightLineStyles() {}

    private static final String TAG = "StraightLineStyles";

    // Label text size before scaling.
    private static final float TEXT_SIZE = 22f;

    /* Default track width and the clamp range for it. */
    public static final float MIN_TRACK_WIDTH = 3f;
    public static final float MAX_TRACK_WIDTH = 14f;
    public static final float TRACK_WIDTH = 7f;

    /** Black casing drawn under the dashed main stroke. */
    public static final int COLOR_CASING = 0xFF000000;

    /** Clamps a track width to [MIN_TRACK_WIDTH, MAX_TRACK_WIDTH]; NaN
     * gives the default width. */
    public static float clampTrackWidth(float width) {
        // Math.min and Math.max pass NaN through, so NaN has to be caught before the clamp.
        if (Float.isNaN(width)) return TRACK_WIDTH;
        return Math.max(MIN_TRACK_WIDTH, Math.min(MAX_TRACK_WIDTH, width));
    }

    /** The casing under the main stroke, 10% wider than the track width. */
    public static LineStyle casing(float width, float widthScale) {
        // With the default width 7 the casing is 7.7 and the main stroke 5.6, so about 1.05 units
        // of black show on each side before scaling.
        return curve(width * 1.1f, COLOR_CASING, 0, false, widthScale);
    }

    /** The dashed centre stroke; gaps use a darkened shade of the colour. */
    public static LineStyle main(int color, float width, float widthScale) {
        return curve(width * 0.8f, color, darken(color), true, widthScale);
    }

    /** Solid or dashed round-capped stroke, scaled by {@code widthScale}. */
    public static LineStyle curve(float base, int color, int gap,
                                  boolean dashed, float widthScale) {
        // Example: main at width 7 and scale 2 gives base 5.6, a stroke of 11.2, a dash length of
        // (int)(5.6 × 5 × 2) = 56 and a stipple width of 11.
        float w = base * widthScale;
        LineStyle.LineBuilder b = LineStyle.builder()
                .strokeWidth(w)
                .color(color)
                .fixed(true)
                .randomOffset(false)
                .cap(Paint.Cap.ROUND);
        if (dashed) {
            b.stippleColor(gap)
                    .stipple((int) (base * 5f * widthScale))
                    .stippleWidth((int) w);
        }
        return b.build();
    }

    /** Text label repeated as a texture along the line. If the texture
     * can't be created, falls back to a thin plain line in {@code color}. */
    public static LineStyle text(Context context, String text,
                                 boolean upright, float widthScale, int color) {
        // A null label is drawn as an empty one; the bitmap still holds the two padding spaces.
        Bitmap bmp = distanceBitmap(context, text == null ? "" : text,
                TEXT_SIZE * widthScale);
        // Flip the label so it reads upright on the other direction.
        if (!upright) {
            bmp = rotate180(bmp);
        }
        TextureItem texture;
        try {
            // If texture creation throws, the line still draws as a thin plain stroke instead of
            // disappearing.
            texture = new TextureItem(new AndroidBitmap(bmp));
        } catch (Exception e) {
            Log.w(TAG, "text: texture creation failed", e);
            return LineStyle.builder()
                    .strokeWidth(1f * widthScale)
                    .color(color)
                    .fixed(true)
                    .build();
        }
        // The stroke is half the bitmap height, so the label is scaled with the line width rather
        // than drawn at bitmap size.
        return LineStyle.builder()
                .stippleColor(Color.WHITE)
                .stipple(bmp.getWidth() * 2)
                .strokeWidth(bmp.getHeight() / 2f)
                .fixed(true)
                .texture(texture)
                .randomOffset(false)
                .build();
    }

    /** White bold text with a black outline, padded with a space on each
     * side. */
    public static Bitmap distanceBitmap(Context ctx, String msg, float size) {
        String txt = " " + msg + " ";
        android.graphics.Paint fill = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fill.setTextSize(size);
        fill.setColor(0xFFFFFFFF);
        fill.setTypeface(FontCache.getBold(ctx));
        fill.setTextAlign(android.graphics.Paint.Align.LEFT);
        // Black outline with a slight shadow.
        android.graphics.Paint stroke = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(android.graphics.Paint.Style.STROKE);
        stroke.setTextSize(size);
        stroke.setStrokeWidth(4.0f);
        stroke.setTypeface(FontCache.getBold(ctx));
        stroke.setColor(Color.BLACK);
        stroke.setTextAlign(android.graphics.Paint.Align.LEFT);
        stroke.setShadowLayer(1f, 0, 0, Color.BLACK);

        // The ascent is negative, so this moves the baseline down just far enough that the tallest
        // glyphs start at y = 0.
        float baseline = -fill.ascent();
        float stw = fill.measureText(txt);
        // Adding 0.4 before truncating rounds up only fractions of 0.6 or more: 26.7 gives 27,
        // 26.5 gives 26.
        int lineHeight = (int) (baseline + fill.descent() + 0.4f);
        int lineWidth = (int) (stw + 0.4f);
        // Bitmap.createBitmap throws for zero sizes, so every dimension is kept at least 1.
        if (lineWidth <= 0) lineWidth = 1;
        if (lineHeight <= 0) lineHeight = 1;
        Bitmap bmp = Bitmap.createBitmap(lineWidth, lineHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Outline first, then the fill on top.
        canvas.drawText(txt, 0, baseline, stroke);
        canvas.drawText(txt, 0, baseline, fill);
        return bmp;
    }

    public static Bitmap rotate180(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        // Rotating by 180° keeps the width and height. The filter flag smooths the resampling.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /** Scales the RGB channels to 75%, keeping alpha. */
    public static int darken(int argb) {
        // The unsigned shift keeps alpha positive. Example: 0xFF808080 becomes 0xFF606060, because
        // 128 × 0.75 = 96.
        int a = (argb >>> 24) & 0xFF;
        int r = (int) (((argb >> 16) & 0xFF) * 0.75f);
        int g = (int) (((argb >> 8) & 0xFF) * 0.75f);
        int b = (int) ((argb & 0xFF) * 0.75f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** True for bearings in [90°, 270°); negative bearings are wrapped
     * once by +360°. */
    public static boolean readsUpright(float bearingDeg) {
        float b = bearingDeg;
        // The bearing is wrapped only once, so -400 becomes -40 and reads false, and 450 is never
        // wrapped and also reads false.
        if (b < 0f) b += 360f;
        return b >= 90f && b < 270f;
    }
}
