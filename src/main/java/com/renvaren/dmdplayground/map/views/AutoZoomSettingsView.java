package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/** The auto zoom settings' icon, which the map display settings row shows. */
public class AutoZoomSettingsView {

    /** A ring with four ticks pointing at its centre, in the given colour. */
    public static Drawable createCrosshairIcon(Context context, int color) {
        int size = DisplayUtils.getScaledPx(24);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.08f);
        float c = size / 2f;
        canvas.drawCircle(c, c, size * 0.3f, paint);
        float outer = size * 0.46f;
        float inner = size * 0.16f;
        canvas.drawLine(c, c - outer, c, c - inner, paint);
        canvas.drawLine(c, c + inner, c, c + outer, paint);
        canvas.drawLine(c - outer, c, c - inner, c, paint);
        canvas.drawLine(c + inner, c, c + outer, c, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
