package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;

import java.util.Locale;

/**
 * Colour swatch drawing + naming for the GPX colour picker, plus the fixed
 * palette.
 */
public abstract class ColorMarkers {

    /** Fixed palette of common colours. */
    public static final int[] PALETTE = {
        0xFF00FF00, 0xFFFF0000, 0xFF000000, 0xFF00FFFF,
        0xFFFFFF00, 0xFFFF00FF, 0xFF888888, 0xFF444444,
        0xFF0000FF, 0xFFFFFFFF, 0xFFFF8800, 0xFF800080,
    };

    /** Builds a circular swatch drawable for the given colour, optionally
     *  overlaid with a check mark when {@code checked} is true. */
    public static Drawable createMarkerDrawable(Context context, int color, boolean checked) {
        // The size is scaled through DisplayUtils. The 2 px radius inset below keeps the
        // anti-aliased edge inside the bitmap.
        int sizePx = DisplayUtils.getScaledPx(40);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        float radius = sizePx / 2f - 2f;

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, fillPaint);

        // Black or transparent swatch: add a light rim so it stays visible.
        if ((color & 0xFFFFFF) == 0) {
            Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // This is white at alpha 0x60.
            outlinePaint.setColor(0x60FFFFFF);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(DisplayUtils.getScaledPx(1));
            canvas.drawCircle(cx, cy, radius - 1f, outlinePaint);
        }

        if (checked) {
            // Draw a check mark centered on the circle.
            Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The check mark contrasts with the fill: black on light colours, white on dark ones.
            boolean isLight = isLightColor(color);
            checkPaint.setColor(isLight ? 0xFF000000 : 0xFFFFFFFF);
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeWidth(DisplayUtils.getScaledPx(3));
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            checkPaint.setStrokeJoin(Paint.Join.ROUND);
            // Offsets are fractions of the size. For a 40 px bitmap the path runs from (cx-6, cy)
            // to (cx-1.2, cy+4.8) and then to (cx+6.8, cy-4.8).
            float rise = sizePx * 0.12f;
            Path check = new Path();
            check.moveTo(cx - sizePx * 0.15f, cy);
            check.lineTo(cx - sizePx * 0.03f, cy + rise);
            check.lineTo(cx + sizePx * 0.17f, cy - rise);
            canvas.drawPath(check, checkPaint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** User-facing name for a palette colour, or the formatted hex value
     *  for anything else. */
    public static String colorName(Context context, int color) {
        // Alpha is dropped, so a translucent palette colour still gets its name. The cases are the
        // PALETTE entries without their alpha byte.
        int rgb = color & 0xFFFFFF;
        switch (rgb) {
            case 0x00FF00: return context.getString(ResourceIds2.color_name_green);
            case 0xFF0000: return context.getString(ResourceIds2.color_name_red);
            case 0x000000: return context.getString(ResourceIds2.color_name_black);
            case 0x00FFFF: return context.getString(ResourceIds2.color_name_cyan);
            case 0xFFFF00: return context.getString(ResourceIds2.color_name_yellow);
            case 0xFF00FF: return context.getString(ResourceIds2.color_name_magenta);
            case 0x888888: return context.getString(ResourceIds2.color_name_gray);
            case 0x444444: return context.getString(ResourceIds2.color_name_dark_gray);
            case 0x0000FF: return context.getString(ResourceIds2.color_name_blue);
            case 0xFFFFFF: return context.getString(ResourceIds2.color_name_white);
            case 0xFF8800: return context.getString(ResourceIds2.color_name_orange);
            case 0x800080: return context.getString(ResourceIds2.color_name_purple);
            default: return formatHexColor(color);
        }
    }

    /** Perceived-luminance test used to pick contrasting colours. */
    public static boolean isLightColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // These are Rec. 709 luma weights, and alpha is ignored. Pure green scores 0.7152 and
        // counts as light; pure red scores 0.2126 and counts as dark.
        double luminance = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
        return luminance > 0.5;
    }

    /** Formats a colour as {@code #RRGGBB} (alpha dropped). */
    public static String formatHexColor(int color) {
        // Masking stops negative ARGB ints from printing extra digits. Example: 0x80FF8800 gives
        // #FF8800.
        return String.format(Locale.US, "#%06X", (0xFFFFFF & color));
    }
}
