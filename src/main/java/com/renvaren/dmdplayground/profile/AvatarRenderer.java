/*
 * Draws circular avatar images onto new square ARGB_8888 bitmaps of the requested size: a dashed
 * outline with a plus sign, coloured initials, or a photo center-cropped into a circle. Initials
 * and photo avatars can get a theme-coloured ring, which drawCircleBorder paints last over the
 * finished fill. All methods are static and build a fresh bitmap on each call.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

public abstract class AvatarRenderer {

    public static int getThemeColor() {
        return com.renvaren.dmdplayground.utils.ThemeManager.getPrimaryColor();
    }

    /**
     * The stroke is centred on radius minus half its width, so its outer edge touches the bitmap
     * edge and is not clipped; for example, size 100 with a 6px stroke gives radius 47, reaching
     * 44 to 50 from the centre.
     */
    public static void drawCircleBorder(Canvas canvas, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getThemeColor());
        float strokeWidth = DisplayUtils.getScaledPx(3);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - strokeWidth / 2f, paint);
    }

    /**
     * createInitialsBitmap chooses an entry by wrapping its colorIndex into this array's range, so
     * any int maps to one of the six colours.
     */
    public static final int[] avatarColors = {
        0xFF1976D2,
        0xFF388E3C,
        0xFFF57C00,
        0xFF7B1FA2,
        0xFFD32F2F,
        0xFF00838F
    };

    public static Bitmap createAddBitmap(Context context, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(0x66FFFFFF);
        float strokeWidth = DisplayUtils.getScaledPx(2);
        bgPaint.setStrokeWidth(strokeWidth);
        float[] intervals = {DisplayUtils.getScaledPx(6), DisplayUtils.getScaledPx(4)};
        bgPaint.setPathEffect(new DashPathEffect(intervals, 0));
        // The radius is inset by the full stroke width rather than half, which leaves a small
        // margin between the dashes and the bitmap edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - strokeWidth, bgPaint);
        Paint plusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plusPaint.setColor(0x99FFFFFF);
        plusPaint.setStyle(Paint.Style.STROKE);
        plusPaint.setStrokeWidth(DisplayUtils.getScaledPx(3));
        plusPaint.setStrokeCap(Paint.Cap.ROUND);
        float c = size / 2f;
        // Each arm is 18% of the size, so a 100px bitmap gets a plus 36px across, centred in the
        // circle.
        float arm = size * 0.18f;
        Path path = new Path();
        path.moveTo(c - arm, c);
        path.lineTo(c + arm, c);
        path.moveTo(c, c - arm);
        path.lineTo(c, c + arm);
        canvas.drawPath(path, plusPaint);
        return bitmap;
    }

    public static Bitmap createInitialsBitmap(Context context, String initials, int colorIndex, int size, boolean useThemeColor) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int colorCount = avatarColors.length;
        // Wrap negative indices into the palette range as well
        int safeIndex = ((colorIndex % colorCount) + colorCount) % colorCount;
        bgPaint.setColor(avatarColors[safeIndex]);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(FontLoader.getDefaultTypeface(context));
        textPaint.setTextSize(size * 0.42f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Center the text vertically around the circle's middle
        float textY = size / 2f - (fm.ascent + fm.descent) / 2f;
        String displayText = (initials != null) ? initials : "?";
        canvas.drawText(displayText, size / 2f, textY, textPaint);
        // useThemeColor only adds the ring; the fill still comes from the palette.
        if (useThemeColor) {
            drawCircleBorder(canvas, size);
        }
        return bitmap;
    }

    public static Bitmap createCircleBitmap(Bitmap source, int size, int colorIndex, boolean useThemeColor) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float radius = size / 2f;

        // CLAMP repeats edge pixels beyond the source, but the cover scaling below means the
        // circle never reaches those areas.
        android.graphics.BitmapShader shader = new android.graphics.BitmapShader(
                source,
                android.graphics.Shader.TileMode.CLAMP,
                android.graphics.Shader.TileMode.CLAMP);

        // Center-crop: scale so the source covers the whole square
        float scale = Math.max(
                (float) size / source.getWidth(),
                (float) size / source.getHeight());

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // For example, a 200x100 source at size 100 gets scale max(0.5, 1) = 1, dx = -50 and dy =
        // 0, so the middle 100 columns fill the square.
        float dx = (size - source.getWidth() * scale) / 2f;
        float dy = (size - source.getHeight() * scale) / 2f;
        matrix.postTranslate(dx, dy);

        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // Drawing a shader-filled circle masks the photo to the circle, leaving the corners
        // transparent.
        canvas.drawCircle(radius, radius, radius, paint);

        if (useThemeColor) {
            drawCircleBorder(canvas, size);
        }

        return output;
    }
}
