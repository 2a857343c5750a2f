/*
 * Builds the vtm LineStyle objects and text-label bitmaps used to draw direct lines on the map.
 * Plain, outlined and textured label styles all pass a width and a grid scale factor, and the
 * plain and outlined ones go through buildStyle. Label text is drawn into an Android bitmap with a
 * black stroke under white fill, optionally rotated 180°, then wrapped as a texture that the line
 * style repeats along the path.
 */
package com.renvaren.dmdplayground.map.directline;

import android.graphics.Color;

import com.renvaren.dmdplayground.utils.FontLoader;

import org.oscim.renderer.bucket.TextureItem;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.theme.styles.LineStyle;

/** Shared bucket-style builders + label helpers for the direct-line overlays. */
public abstract class DirectLineStyles {

    /** Solid black line, slightly widened, without an outline. */
    public static LineStyle lineStyle(float widthPx, float grid) {
        // The 1.1 factor applies before buildStyle multiplies by grid, so width 5 at grid 2 gives
        // a stroke of 11. The outline colour 0 is ignored because outline is false.
        return buildStyle(widthPx * 1.1f, Color.BLACK, 0, false, grid);
    }

    /** Clamp a stored line width to 3..14; NaN falls back to 7. */
    public static float clampWidth(float w) {
        // NaN is tested first because Math.min and Math.max would pass NaN through. For example,
        // 20 gives 14 and 1.5 gives 3.
        return Float.isNaN(w) ? 7f : Math.max(3f, Math.min(14f, w));
    }

    /**
     * The stroke is widthPx times grid. With an outline, the stipple length is five times the
     * scaled width and the stipple width equals it, both truncated to int: widthPx 4 at grid 2
     * gives stroke 8, stipple 40 and stipple width 8.
     */
    public static LineStyle buildStyle(float widthPx, int color, int outlineColor, boolean outline, float grid) {
        LineStyle.LineBuilder<?> b = LineStyle.builder()
                .strokeWidth(widthPx * grid)
                .color(color)
                .randomOffset(false)
                .fixed(false)
                .cap(Paint.Cap.ROUND);
        if (outline) {
            b.stippleColor(outlineColor)
                    .stipple((int) (widthPx * 5f * grid))
                    .stippleWidth((int) (widthPx * grid));
        }
        return b.build();
    }

    public static int darkenColor(int color) {
        float factor = 0.75f;
        // Alpha is read with an unsigned shift and is not scaled, so transparency is kept. Each
        // colour channel is multiplied by 0.75 and truncated: 0xFF804020 becomes 0xFF603018.
        int a = (color >>> 24) & 0xFF;
        int r = (int) (((color >> 16) & 0xFF) * factor);
        int g = (int) (((color >> 8) & 0xFF) * factor);
        int b = (int) ((color & 0xFF) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Label style textured with the text bitmap; the bitmap is rotated
     *  180° when not `upright`. Falls back to a plain line if the texture fails. */
    public static LineStyle textStyle(android.content.Context ctx, String text, boolean upright,
                               float grid, int color) {
        // A null text becomes an empty string. The padding spaces in createLabelBitmap still give
        // it a non-zero width, and the text size scales as 22 pixels times grid.
        android.graphics.Bitmap bmp = createLabelBitmap(ctx, text == null ? "" : text,
                22f * grid);
        // The flip is done before the texture is made, so the texture holds the rotated image.
        if (!upright) bmp = flipBitmap(bmp);
        TextureItem texture;
        try {
            // If wrapping the bitmap fails, the result is an untextured line of width grid in the
            // given colour, so the caller still gets a usable style.
            texture = new TextureItem(new AndroidBitmap(bmp));
        } catch (Exception e) {
            android.util.Log.w("StraightLineStyles", "text: texture creation failed", e);
            return LineStyle.builder().strokeWidth(1f * grid).color(color).randomOffset(false).build();
        }
        // The repeat length is twice the bitmap width, and the stroke is half the bitmap height.
        return LineStyle.builder()
                .stippleColor(Color.WHITE).stipple(bmp.getWidth() * 2)
                .strokeWidth(bmp.getHeight() / 2f)
                .randomOffset(false).texture(texture).fixed(false)
                .build();
    }

    /** Line style with an outline in a darker shade of the same colour. */
    public static LineStyle outlineStyle(int color, float widthPx, float grid) {
        // This draws 0.8 of the requested width. The outline stipple uses the same colour with
        // each channel at 75%.
        return buildStyle(widthPx * 0.8f, color, darkenColor(color), true, grid);
    }

    public static boolean isUpsideDown(float heading) {
        // A single wrap maps -90 to 270. Headings from 90 up to but not including 270 are upside
        // down: 180 gives true, while 270 and -45 (which becomes 315) give false.
        if (heading < 0) heading += 360f;
        return heading >= 90f && heading < 270f;
    }

    /** 180° rotation of the label bitmap. */
    public static android.graphics.Bitmap flipBitmap(android.graphics.Bitmap src) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(180f);
        // A new filtered bitmap is returned, and src is left as it was.
        return android.graphics.Bitmap.createBitmap(src, 0, 0,
                src.getWidth(), src.getHeight(), m, true);
    }

    // -------- texture label (white text, black 4px stroke) --------

    public static android.graphics.Bitmap createLabelBitmap(android.content.Context ctx,
                                                             String text, float sizePx) {
        // The spaces on both sides keep the stroke and glyph edges inside the bitmap.
        String padded = " " + text + " ";
        android.graphics.Paint fill = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        fill.setTextSize(sizePx);
        fill.setColor(Color.WHITE);
        fill.setTypeface(FontLoader.getTypeface(ctx));
        fill.setTextAlign(android.graphics.Paint.Align.LEFT);

        android.graphics.Paint stroke = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(android.graphics.Paint.Style.STROKE);
        stroke.setTextSize(sizePx);
        stroke.setStrokeWidth(4f);
        stroke.setTypeface(FontLoader.getTypeface(ctx));
        stroke.setColor(Color.BLACK);
        stroke.setTextAlign(android.graphics.Paint.Align.LEFT);
        stroke.setShadowLayer(1f, 0f, 0f, Color.BLACK);

        // ascent is negative, so top is the positive baseline offset from the bitmap's top edge.
        float top = -fill.ascent();
        // Adding 0.4 before truncation rounds a width of 57.7 up to 58 but a width of 57.5 down to
        // 57. The guards below keep both sizes at least 1, since createBitmap rejects zero
        // dimensions.
        int w = (int) (fill.measureText(padded) + 0.4f);
        int h = (int) (fill.descent() + top + 0.4f);
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas cv = new android.graphics.Canvas(bmp);

        // The stroke is drawn first so that the white fill covers its inner half, leaving a black
        // outline around each glyph.
        cv.drawText(padded, 0, top, stroke);
        cv.drawText(padded, 0, top, fill);

        return bmp;
    }

}
