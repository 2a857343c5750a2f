package com.renvaren.dmdplayground.map;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the glyph of a map button: the shortcut glyphs of MapShortcutIcons, plus the second map
 * (two overlapping frames) and ride photo (a ring) glyphs, each over a shadow copy.
 */
public final class MapIconRenderer {

    private MapIconRenderer() {
    }

    public static void drawMapIcon(Canvas canvas, int px, MapButton.MapButtonType type, int color, int shadow) {
        if (type != MapButton.MapButtonType.SECOND_MAP && type != MapButton.MapButtonType.RIDE_PHOTO) {
            MapShortcutIcons.draw(canvas, px, MapShortcutButton.Glyph.valueOf(type.name()), color, shadow);
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(px * 0.08f);
        float c = px / 2f;
        float r = px * 0.3f;
        paint.setColor(shadow);
        shape(canvas, type, c + px * 0.03f, c + px * 0.03f, r, paint);
        paint.setColor(color);
        shape(canvas, type, c, c, r, paint);
    }

    private static void shape(Canvas canvas, MapButton.MapButtonType type, float cx, float cy, float r, Paint paint) {
        if (type == MapButton.MapButtonType.SECOND_MAP) {
            float h = r * 0.6f;
            canvas.drawRect(cx - r, cy - r, cx + h, cy + h, paint);
            canvas.drawRect(cx - h, cy - h, cx + r, cy + r, paint);
        } else {
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
