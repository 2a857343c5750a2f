package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvaren.dmdplayground.utils.FontCache;

import java.util.HashMap;
import java.util.Map;

/** The map's upcoming speed-limit marker: a round limit sign (red ring, white disc, the km/h value). */
public final class SpeedLimitIconGenerator {

    private static final Map<String, Bitmap> cache = new HashMap<>();

    private SpeedLimitIconGenerator() {}

    /** The sign for limitKmh, or null for no limit (0 or less) or an empty size. */
    public static synchronized Bitmap getIconBitmap(Context context, int sizePx, int limitKmh) {
        if (limitKmh <= 0 || sizePx <= 0) return null;
        String key = sizePx + "/" + limitKmh;
        Bitmap bmp = cache.get(key);
        if (bmp != null) return bmp;

        bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = sizePx / 2f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFD11F2D);
        c.drawCircle(cx, cx, sizePx * 0.48f, p);
        p.setColor(Color.WHITE);
        c.drawCircle(cx, cx, sizePx * 0.36f, p);

        String text = String.valueOf(limitKmh);
        p.setColor(Color.BLACK);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(FontCache.systemBold());
        p.setTextSize(sizePx * (text.length() > 2 ? 0.30f : 0.38f));
        Paint.FontMetrics fm = p.getFontMetrics();
        c.drawText(text, cx, cx - (fm.ascent + fm.descent) / 2f, p);
        cache.put(key, bmp);
        return bmp;
    }
}
