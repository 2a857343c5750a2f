/*
 * Draws round badges showing a number and caches them by pixel size and value. getBadge is the
 * entry point. It rejects non-positive input and converts the value through UnitUtils when that is
 * initialized. It then returns a cached bitmap or calls drawBadge and stores the result. All
 * badges share one lazily loaded typeface held in a static field.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BadgeBitmaps {

    /**
     * Keys look like "96_50" (pixel size, underscore, converted value); only getBadge adds
     * entries, and nothing here removes them.
     */
    public static final Map<String, Bitmap> badgeCache = new HashMap<>();
    public static Typeface badgeBitmapsTypeface;


    public static Bitmap drawBadge(@NonNull Context context, int sizePx, int speed) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float cx = sizePx / 2f;
        float cy = sizePx / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // Three filled circles are stacked from largest to smallest: at sizePx 100 a translucent
        // shadow of radius 48, a red disc of 45 and a white disc of 34, which leaves an 11 px red
        // ring.
        paint.setColor(0x33000000);
        canvas.drawCircle(cx, cy, sizePx * 0.48f, paint);

        paint.setColor(0xFFCC0000);
        canvas.drawCircle(cx, cy, sizePx * 0.45f, paint);

        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, sizePx * 0.34f, paint);

        String text = String.valueOf(speed);
        // Values of up to two digits get larger text; for example "120" on a 100 px badge is set
        // at 34 px instead of 46 px so it fits inside the white disc.
        float textSize = text.length() <= 2 ? sizePx * 0.46f : sizePx * 0.34f;

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setTypeface(getTypeface(context));
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(sizePx * 0.04f);
        strokePaint.setTextSize(textSize);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(getTypeface(context));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSize);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Ascent is negative and descent positive, so this centres the glyph box on cy; with
        // ascent -40, descent 10 and cy 50 the baseline is 65.
        float baseline = cy - ((fontMetrics.ascent + fontMetrics.descent) / 2f);

        // The white stroke is drawn before the black fill so the fill sits on top and the text
        // keeps a thin white outline.
        canvas.drawText(text, cx, baseline, strokePaint);
        canvas.drawText(text, cx, baseline, textPaint);

        return bitmap;
    }

    @Nullable
    public static Bitmap getBadge(@NonNull Context context, int sizePx, int key) {
        if (key <= 0 || sizePx <= 0) {
            return null;
        }
        if(UnitUtils.isInitialized()){
            // The check is repeated after conversion because rounding can turn a positive key into
            // 0, for example a converted 0.4.
            key = (int) Math.round(UnitUtils.getInstance().toSpeedValue(key));
        }
        if (key <= 0) {
            return null;
        }

        // The converted value is used in the key, so the cache stores what was actually drawn.
        String cacheKey = sizePx + "_" + key;
        Bitmap bitmap = badgeCache.get(cacheKey);
        if (bitmap != null) {
            return bitmap;
        }

        bitmap = drawBadge(context, sizePx, key);
        badgeCache.put(cacheKey, bitmap);
        return bitmap;
    }

    public static Typeface getTypeface(@NonNull Context context) {
        if (badgeBitmapsTypeface == null) {
            // The application context is passed so the cached typeface does not keep the caller's
            // context reachable.
            badgeBitmapsTypeface = FontLoader.getDefaultTypeface(context.getApplicationContext());
        }
        return badgeBitmapsTypeface;
    }

}
