package com.renvaren.dmdplayground.map.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The track navigation's next-curve marker: the curve's own outline (x,y pairs, y up, in any
 * unit) scaled into a round icon of the turn icons' look, drawn in the colour of its style
 * (0 gentle ... 3 sharp; higher values count as sharp).
 */
public final class CurveIconGenerator {

    private static final int[] STYLE_COLORS = {0xFFFFFFFF, 0xFFFFD54F, 0xFFFFA500, 0xFFEF4444};

    private static long lastCurveId = Long.MIN_VALUE;
    private static int lastSize;
    private static Bitmap lastIcon;

    private CurveIconGenerator() {}

    /** The icon, or null when the shape holds fewer than two points or the size is empty. */
    public static synchronized Bitmap getIconBitmapPx(long curveId, float[] curveShape, int curveStyle, int sizePx) {
        if (curveShape == null || curveShape.length < 4 || sizePx <= 0) return null;
        if (curveId == lastCurveId && sizePx == lastSize && lastIcon != null) return lastIcon;

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < curveShape.length; i += 2) {
            minX = Math.min(minX, curveShape[i]);
            maxX = Math.max(maxX, curveShape[i]);
            minY = Math.min(minY, curveShape[i + 1]);
            maxY = Math.max(maxY, curveShape[i + 1]);
        }
        float span = Math.max(maxX - minX, maxY - minY);
        if (span <= 0) return null;

        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = sizePx / 2f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF222222);
        c.drawCircle(cx, cx, sizePx * 0.48f, p);
        p.setColor(0xFF1A1A2E);
        c.drawCircle(cx, cx, sizePx * 0.42f, p);

        // The outline fits a box of 0.5 * size around the centre; y is flipped for the screen.
        float scale = sizePx * 0.5f / span;
        float midX = (minX + maxX) / 2f, midY = (minY + maxY) / 2f;
        Path path = new Path();
        for (int i = 0; i + 1 < curveShape.length; i += 2) {
            float x = cx + (curveShape[i] - midX) * scale;
            float y = cx - (curveShape[i + 1] - midY) * scale;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(sizePx * 0.09f);
        p.setColor(STYLE_COLORS[Math.max(0, Math.min(STYLE_COLORS.length - 1, curveStyle))]);
        c.drawPath(path, p);

        lastCurveId = curveId;
        lastSize = sizePx;
        lastIcon = bmp;
        return bmp;
    }
}
