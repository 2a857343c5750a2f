package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * Barra de progreso del roadbook: pista de fondo, zona del límite a la derecha, relleno según
 * lo que queda (current/scale) y marcador del límite.
 */
public class ProgressView extends View implements Resettable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    /**
     * -1 means hidden; onDraw then paints only the track.
     */
    public float current = -1f;
    public float scale = 0f;
    public float limit = 0f;

    public int trackColor;
    public int progressColor;
    public int markerColor;
    public int warnColor;

    public ProgressView(Context context) {
        super(context);
        loadColors();
    }

    private void loadColors() {
        trackColor = ThemeManager.resolveColor(0xFF1C2A38, ThemeManager.getDividerColor());
        progressColor = ThemeManager.resolveColor(0xFF3A526A, ThemeManager.getHintColor());
        markerColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        warnColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
    }

    /** Oculta el progreso (solo se pinta la pista). */
    public void clearValues() {
        current = -1f;
        invalidate();
    }

    /**
     * Fija el valor actual, la escala y el límite, y repinta. El relleno ocupa (1 - current/scale)
     * del ancho; si current &gt; scale se pinta solo el extremo. El marcador del límite queda en
     * la posición (1 - limit/scale).
     */
    public void setValues(float current, float scale, float limit) {
        this.current = current;
        this.scale = scale;
        this.limit = limit;
        invalidate();
    }

    @Override
    public void reset() {
        loadColors();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Half the height gives fully rounded ends.
        float radius = height / 2f;

        // 1. Pista
        paint.setColor(trackColor);
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Guards the division by scale below and the hidden state.
        if (scale <= 0 || current < 0) {
            return;
        }

        // 2. Posición del límite
        float limitFraction = limit > 0 ? Math.min(limit / scale, 1f) : 0f;
        // The bar runs from full on the left to 0 on the right. Example: scale 1000 and limit 200
        // put the marker at 80% of the width.
        float markerX = width * (1f - limitFraction);

        // Zona del límite
        if (limitFraction > 0) {
            paint.setColor(0x332ECC71); // 20% alpha
            rect.set(markerX, 0, width, height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        // 3. Relleno: más largo = más lejos del final.
        if (current > scale) {
            paint.setColor(progressColor);
            // Beyond the scale only a minimal circle-sized stub is drawn.
            rect.set(0, 0, Math.min(height, width), height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            boolean withinLimit = limit > 0 && current <= limit;
            paint.setColor(withinLimit ? 0xFF2ECC71 : warnColor);

            // Example: scale 1000 and current 250 fill 75%. The fill is at least height wide, so
            // it stays a rounded pill near zero.
            float fillFraction = clamp01(1f - current / scale);
            float fillWidth = Math.max(height, width * fillFraction);
            rect.set(0, 0, Math.min(fillWidth, width), height);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        // 4. Marcador del límite
        if (limitFraction > 0 && limitFraction < 1f) {
            paint.setColor(markerColor);
            float w = DisplayUtils.getScaledPx(1);
            rect.set(markerX - w, 0, markerX + w, height);
            canvas.drawRect(rect, paint);
        }
    }

    public static float clamp01(float value) {
        if (value < 0f) return 0f;
        return Math.min(value, 1f);
    }
}
