/*
 * Draws small round category badges at run time. Each icon method allocates a new square ARGB
 * bitmap, fills a colored circle and then strokes or fills a white glyph. The glyph's coordinates
 * are fractions of the side length, so the drawing scales with the icon size. getCategoryIcon
 * picks the method from a category name string such as those in AncsNotification.CATEGORY_NAMES
 * and sends null or unknown names to the generic icon. No bitmap is kept between calls, so each
 * call draws afresh.
 */
package com.renvaren.dmdplayground.devices.ble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.renvaren.dmdplayground.utils.DisplayUtils;

public abstract class CategoryIcons {
    /**
     * Side length in pixels for every badge, scaled from a base of 28 by DisplayUtils.getScaledPx;
     * every coordinate below is multiplied by it.
     */
    public static int getIconSize(@NonNull Context context) {
        return DisplayUtils.getScaledPx(28);
    }

    public static Drawable getScheduleIcon(@NonNull Context context) {
        int size = getIconSize(context);
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFF26A69A);
        // A radius of 0.42 of the side leaves a margin: at a side of 56 px the circle reaches
        // 23.52 px from the 28 px center, 4.48 px short of each edge.
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Calendar icon (simplified)
        paint.setColor(0xFFFFFFFF);
        // One Paint is reused for every shape, so its color, style and width must be set before
        // the shapes that need them.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);

        // Calendar border
        float pad = size * 0.26f;
        // The calendar body spans 0.26 to 0.74 across and 0.30 to 0.72 down, centered
        // horizontally.
        RectF rect = new RectF(pad, size * 0.30f, size * 0.74f, size * 0.72f);
        canvas.drawRoundRect(rect, size * 0.04f, size * 0.04f, paint);

        // Calendar header line
        canvas.drawLine(pad, size * 0.42f, size * 0.74f, size * 0.42f, paint);

        // Calendar dots
        paint.setStyle(Paint.Style.FILL);
        float dotSize = size * 0.03f;
        // Two rows of dots, three in the first row and two in the second, spaced 0.12 apart from
        // the 0.38 column.
        canvas.drawCircle(size * 0.38f, size * 0.53f, dotSize, paint);
        canvas.drawCircle(size * 0.50f, size * 0.53f, dotSize, paint);
        canvas.drawCircle(size * 0.62f, size * 0.53f, dotSize, paint);
        canvas.drawCircle(size * 0.38f, size * 0.63f, dotSize, paint);
        canvas.drawCircle(size * 0.50f, size * 0.63f, dotSize, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getOtherIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFF42A5F5);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Phone outline
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Body
        float cx = size / 2f;
        float monoRect = size * 0.36f;
        float monoSizeEnd = size * 0.64f;
        float monoRectBottom = size * 0.78f;
        // A rounded rectangle 0.28 wide and 0.56 high, centered horizontally, forms the handset
        // body.
        RectF exRect = new RectF(monoRect, size * 0.22f, monoSizeEnd, monoRectBottom);
        canvas.drawRoundRect(exRect, size * 0.06f, size * 0.06f, paint);

        // Button
        paint.setStyle(Paint.Style.STROKE);
        // Drawn with the stroke style, so the button shows as a small ring near the bottom of the
        // body.
        canvas.drawCircle(cx, size * 0.70f, size * 0.04f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getEmailIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFFFF7043);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Envelope icon
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float pad = size * 0.24f;
        RectF envRect = new RectF(pad, size * 0.32f, size * 0.76f, size * 0.68f);
        canvas.drawRect(envRect, paint);

        // Envelope flap (V shape)
        float flapRectT = size * 0.52f;
        float mono = size / 2f;
        // Each flap line runs from a top corner of the envelope to a point at the horizontal
        // center, 0.52 down, so together they form a V.
        canvas.drawLine(pad, size * 0.32f, mono, flapRectT, paint);
        canvas.drawLine(size * 0.76f, size * 0.32f, mono, flapRectT, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getLocationIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFF42A5F5);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Location pin icon
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float cx = size / 2f;
        float pinRadius = size * 0.14f;

        Path teardropPath = new Path();
        // On Android, angle 0 points to the right and a positive sweep turns clockwise. Starting
        // at -180 and sweeping 180 therefore traces the top half of a circle from left to right,
        // which gives the round head of the pin.
        teardropPath.addArc(
                new RectF(cx - pinRadius, size * 0.24f, cx + pinRadius, size * 0.24f + pinRadius * 2),
                -180, 180);
        // From the right end of the arc the path runs down to the tip at 0.72, and close() joins
        // the tip back to the left end of the arc, completing the teardrop.
        teardropPath.lineTo(cx, size * 0.72f);
        teardropPath.close();
        canvas.drawPath(teardropPath, paint);

        // Center dot
        paint.setStyle(Paint.Style.FILL);
        // The center dot sits at the center of the arc's circle, 0.24 + 0.14 = 0.38 of the side
        // down.
        canvas.drawCircle(cx, size * 0.24f + pinRadius, size * 0.04f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getNewsIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFFEF5350);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Newspaper icon
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);

        // Paper outline
        float pad = size * 0.26f;
        RectF paper = new RectF(pad, pad, size * 0.74f, size * 0.74f);
        canvas.drawRoundRect(paper, size * 0.03f, size * 0.03f, paint);

        // Text lines
        float lx1 = size * 0.34f;
        float lx2 = size * 0.66f;
        canvas.drawLine(lx1, size * 0.38f, lx2, size * 0.38f, paint);
        // The width drops only after the first line is drawn, so the top line stays thicker as a
        // headline while the next two lines are thinner and shorter.
        paint.setStrokeWidth(size * 0.04f);
        canvas.drawLine(lx1, size * 0.50f, size * 0.58f, size * 0.50f, paint);
        canvas.drawLine(lx1, size * 0.60f, size * 0.52f, size * 0.60f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getCallIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFFE53935);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Phone handset icon
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.08f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Path phonePath = new Path();
        // Handset curve
        phonePath.moveTo(size * 0.28f, size * 0.38f);
        // Two cubic curves joined by a straight segment trace the handset from upper left to lower
        // right. The path is never closed, so it is stroked as an open line with round caps.
        phonePath.cubicTo(size * 0.28f, size * 0.28f, size * 0.38f, size * 0.25f, size * 0.45f, size * 0.30f);
        phonePath.lineTo(size * 0.55f, size * 0.70f);
        phonePath.cubicTo(size * 0.62f, size * 0.75f, size * 0.72f, size * 0.72f, size * 0.72f, size * 0.62f);
        canvas.drawPath(phonePath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getEntertainmentIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFFFF7043);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Play button icon
        paint.setColor(0xFFFFFFFF);
        // The play triangle is filled rather than stroked, so no stroke width is needed.
        paint.setStyle(Paint.Style.FILL);

        // Play triangle
        Path playPath = new Path();
        float playSizePad = size * 0.38f;
        playPath.moveTo(playSizePad, size * 0.28f);
        // The apex is at 0.70 across and mid-height, and the base corners are at 0.38 across and
        // 0.28 and 0.72 down.
        playPath.lineTo(size * 0.70f, size / 2f);
        playPath.lineTo(playSizePad, size * 0.72f);
        playPath.close();
        canvas.drawPath(playPath, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getSocialIcon(@NonNull Context context) {
        int size = getIconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Background circle
        paint.setColor(0xFFE91E63);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.42f, paint);

        // Chat bubble icon
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.06f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Speech bubble
        float bubbleL = size * 0.24f;
        RectF bubble = new RectF(bubbleL, size * 0.26f, size * 0.76f, size * 0.58f);
        canvas.drawRoundRect(bubble, size * 0.08f, size * 0.08f, paint);

        // Bubble tail
        Path tail = new Path();
        // The tail starts and ends on the bubble's bottom edge at 0.58 and is left open, so only
        // its two slanted sides are stroked.
        tail.moveTo(size * 0.35f, size * 0.58f);
        tail.lineTo(size * 0.30f, size * 0.72f);
        tail.lineTo(size * 0.48f, size * 0.58f);
        canvas.drawPath(tail, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getCategoryIcon(@NonNull Context context, String category) {
        // This check is required because a switch on a null String throws NullPointerException.
        if (category == null) return getOtherIcon(context);

        switch (category) {
            case "SCHEDULE":
                return getScheduleIcon(context);
            case "EMAIL":
                return getEmailIcon(context);
            case "LOCATION":
                return getLocationIcon(context);
            case "NEWS":
                return getNewsIcon(context);
            // The three call categories share one handset icon.
            case "INCOMING_CALL":
            case "MISSED_CALL":
            case "VOICE_CALL":
                return getCallIcon(context);
            case "ENTERTAINMENT":
                return getEntertainmentIcon(context);
            case "SOCIAL":
                return getSocialIcon(context);
            // Every other name, including HEALTH_AND_FITNESS, BUSINESS_AND_FINANCE and OTHER, gets
            // the generic icon.
            default:
                return getOtherIcon(context);
        }
    }

}
