package com.renvaren.dmdplayground.planner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.utils.DisplayUtils;

/**
 * Stroked chevron glyphs for hide/show buttons: the hide modes draw a chevron with a bar
 * in front of its point, the show modes a plain chevron.
 *
 * <p>Sizes are fractions of min(width, height) so the mark scales with its bounds; the
 * stroke width scales too, with a floor of 2 px.</p>
 */
public final class ChevronDrawable extends Drawable {
    /** Which glyph to draw. */
    public enum ChevronMode {
        HIDE_RIGHT, HIDE_DOWN, SHOW_LEFT, SHOW_UP;
    }

    public final ChevronMode mode;
    public final Paint paint;
    public final int size;

    /** {@code sizeDp} is scaled to the intrinsic square size; {@code colorInt} is the stroke colour. */
    public ChevronDrawable(ChevronMode mode, int sizeDp, int colorInt) {
        this.mode = mode;
        this.size = DisplayUtils.getScaledPx(sizeDp);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(colorInt);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        final float min = Math.min(bounds.width(), bounds.height());
        final float cx = bounds.exactCenterX();
        final float cy = bounds.exactCenterY();

        // The stroke is 11% of the shorter side, with a floor of 2 px. For example, 48 px gives
        // 5.28 px, and 16 px gives 1.76, which is raised to 2.
        paint.setStrokeWidth(Math.max(2f, min * 0.11f));

        // For example, with 48 px bounds, w is 9.6 px.
        final float w = min * 0.20f;   // base unit for all glyph offsets
        final Path path = new Path();

        switch (mode) {
            case HIDE_RIGHT: {   // ">" with a vertical bar to its right
                // The tail sits at cx - 1.1w and the tip at cx + 0.3w. The bar follows at cx +
                // 1.4w, which is 1.1w past the tip.
                float tailX = cx - w * 1.1f;
                float reach = w * 1.4f;
                path.moveTo(tailX, cy - reach);
                path.lineTo(cx + w * 0.3f, cy);
                path.lineTo(tailX, cy + reach);
                canvas.drawPath(path, paint);
                // The bar spans ±1.8w, which is 0.36 of the shorter side, so it stays inside the
                // bounds along with half the stroke.
                float wallExtent = w * 1.8f;
                float wallX = cx + reach;
                canvas.drawLine(wallX, cy - wallExtent, wallX, cy + wallExtent, paint);
                break;
            }
            case HIDE_DOWN: {   // "v" with a horizontal bar below it
                float horizontalReach = w * 1.4f;
                // This mirrors HIDE_RIGHT on the vertical axis: the tail is at cy - 1.1w, the tip
                // at cy + 0.3w and the bar at cy + 1.4w.
                float tailY = cy - w * 1.1f;
                path.moveTo(cx - horizontalReach, tailY);
                path.lineTo(cx, cy + w * 0.3f);
                path.lineTo(cx + horizontalReach, tailY);
                canvas.drawPath(path, paint);
                float wallExtent = w * 1.8f;
                float wallTop = cy + horizontalReach;
                canvas.drawLine(cx - wallExtent, wallTop, cx + wallExtent, wallTop, paint);
                break;
            }
            case SHOW_LEFT: {   // "<"
                // The tail is at cx + 0.6w and the tip at cx - 0.8w, so the 1.4w span is centred
                // close to cx.
                float tailX = cx + w * 0.6f;
                float reach = w * 1.4f;
                path.moveTo(tailX, cy - reach);
                path.lineTo(cx - w * 0.8f, cy);
                path.lineTo(tailX, cy + reach);
                canvas.drawPath(path, paint);
                break;
            }
            case SHOW_UP: {   // "^"
                float horizontalReach = w * 1.4f;
                float tailY = cy + w * 0.6f;
                path.moveTo(cx - horizontalReach, tailY);
                path.lineTo(cx, cy - w * 0.8f);
                path.lineTo(cx + horizontalReach, tailY);
                canvas.drawPath(path, paint);
                break;
            }
        }
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }

    /**
     * Anti-aliased strokes leave partly transparent pixels, so the drawable can never report
     * itself opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
}
