package com.renvaren.dmdplayground.map.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Drawing shared by the route weather pins: the fire glyph (the teardrop flame of the fire
 * icons, PtFireIcons.flame) drawn into a circle of radius r around (cx, cy).
 */
public final class route_weather_view {

    private route_weather_view() {}

    public static void drawFlame(Canvas canvas, float cx, float cy, float r, int outerColor, int innerColor) {
        // The flame's box is the circle's square: s = 2r, from (cx - r, cy - r).
        float s = 2 * r, x0 = cx - r, y0 = cy - r;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path flame = new Path();
        flame.moveTo(x0 + s * 0.50f, y0 + s * 0.08f);
        flame.cubicTo(x0 + s * 0.78f, y0 + s * 0.34f, x0 + s * 0.86f, y0 + s * 0.54f, x0 + s * 0.72f, y0 + s * 0.72f);
        flame.cubicTo(x0 + s * 0.62f, y0 + s * 0.86f, x0 + s * 0.38f, y0 + s * 0.86f, x0 + s * 0.28f, y0 + s * 0.72f);
        flame.cubicTo(x0 + s * 0.14f, y0 + s * 0.54f, x0 + s * 0.24f, y0 + s * 0.32f, x0 + s * 0.50f, y0 + s * 0.08f);
        flame.close();
        p.setColor(outerColor);
        canvas.drawPath(flame, p);
        Path core = new Path();
        core.moveTo(x0 + s * 0.50f, y0 + s * 0.40f);
        core.cubicTo(x0 + s * 0.64f, y0 + s * 0.56f, x0 + s * 0.64f, y0 + s * 0.68f, x0 + s * 0.50f, y0 + s * 0.78f);
        core.cubicTo(x0 + s * 0.36f, y0 + s * 0.68f, x0 + s * 0.36f, y0 + s * 0.56f, x0 + s * 0.50f, y0 + s * 0.40f);
        core.close();
        p.setColor(innerColor);
        canvas.drawPath(core, p);
    }
}
