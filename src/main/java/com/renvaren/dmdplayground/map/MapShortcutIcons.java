package com.renvaren.dmdplayground.map;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the glyph of a map shortcut button: a plain placeholder shape, one for each glyph.
 */
public final class MapShortcutIcons {

    private MapShortcutIcons() {
    }

    public static void draw(Canvas canvas, int px, MapShortcutButton.Glyph glyph, int color, int shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float c = px / 2f;
        float r = px * 0.3f;
        paint.setColor(shadow);
        shape(canvas, glyph, c + px * 0.03f, c + px * 0.03f, r, paint);
        paint.setColor(color);
        shape(canvas, glyph, c, c, r, paint);
    }

    private static void shape(Canvas canvas, MapShortcutButton.Glyph glyph, float cx, float cy, float r, Paint paint) {
        switch (glyph) {
            case HUB_ROOT:
            case HUB_LOCATIONS:
                canvas.drawCircle(cx, cy, r, paint);
                break;
            case SATELLITE:
            case IMPROVE_MAP:
                canvas.drawRect(cx - r, cy - r, cx + r, cy + r, paint);
                break;
            default:
                android.graphics.Path p = new android.graphics.Path();
                p.moveTo(cx, cy - r);
                p.lineTo(cx + r, cy + r);
                p.lineTo(cx - r, cy + r);
                p.close();
                canvas.drawPath(p, paint);
                break;
        }
    }
}
