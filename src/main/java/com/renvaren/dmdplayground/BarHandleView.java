/*
 * Draws a centered handle inside the view, laid out along its height when barVertical is true and
 * along its width otherwise. In the normal state it paints a translucent strip across the full
 * length, a rounded blue box and three white dots. In the dormant state it paints only a small
 * gray pill. Each setter changes one flag and calls invalidate only when the value changes, so
 * onDraw reruns only then. All sizes pass through DisplayUtils.getScaledPx.
 */
package com.renvaren.dmdplayground;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.utils.DisplayUtils;

public class BarHandleView extends View {
    /**
     * Translucent black, used for the full-length strip behind the box.
     */
    public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean barVertical= true;

    /**
     * Enlarges the box; writing this public field directly skips the invalidate that
     * setPressedState does.
     */
    public boolean pressed= false;

    public boolean dormant = false;

    public final Paint dormantPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarHandleView(Context context) {
        super(context);
        thumbPaint.setColor(0x59000000);
        barPaint.setColor(0xFF2F6BD6);
        dotPaint.setColor(0xFFFFFFFF);
        dormantPaint.setColor(0xCC8A8F99);
        // Clickable views consume their touch events in View.onTouchEvent.
        setClickable(true);
    }

    public boolean isDormant() {
        return dormant;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        float cx = w / 2f;
        float cy = h / 2f;

        // Half the strip's thickness: the strip spans from cx minus this value to cx plus this
        // value.
        int sizeBar = DisplayUtils.getScaledPx(2);

        // Dormant replaces the whole normal drawing, so the return below skips the strip, the box
        // and the dots.
        if (dormant) {
            int pillLength = DisplayUtils.getScaledPx(40);
            int pillThickness = DisplayUtils.getScaledPx(5);
            RectF pill;
            if (barVertical) {
                float l = cx - pillThickness / 2f;
                float t = cy - pillLength  / 2f;
                pill = new RectF(l, t, l + pillThickness, t + pillLength );
            } else {
                float l = cx - pillLength  / 2f;
                float t = cy - pillThickness / 2f;
                pill = new RectF(l, t, l + pillLength , t + pillThickness);
            }
            // A corner radius of half the thickness makes both ends fully round.
            canvas.drawRoundRect(pill, pillThickness / 2f, pillThickness / 2f, dormantPaint);
            return;
        }

        if (barVertical) {
            canvas.drawRect(cx - sizeBar, 0, cx + sizeBar, h, thumbPaint);
        } else {
            canvas.drawRect(0, cy - sizeBar, w, cy + sizeBar, thumbPaint);
        }


        // Unscaled sizes are 40 by 15 at rest and 48 by 18 while pressed, and they are scaled only
        // after the sum.
        int baseLen = 40;
        int baseThk = 15;

        // The handle grows while pressed.
        int addLen = pressed ? 8 : 0;
        int addThk = pressed ? 3 : 0;

        int px = (baseLen + addLen);
        int hw = (baseThk + addThk);

        int boxLen = DisplayUtils.getScaledPx(px);
        int boxThk = DisplayUtils.getScaledPx(hw);

        float cd = DisplayUtils.getScaledPx(8);

        RectF r;

        if (barVertical) {
            float l = cx - boxThk / 2f;
            float t = cy - boxLen / 2f;
            r = new RectF(l, t, l + boxThk, t + boxLen);
        } else {
            float l = cx - boxLen / 2f;
            float t = cy - boxThk / 2f;
            r = new RectF(l, t, l + boxLen, t + boxThk);
        }
        canvas.drawRoundRect(r, cd, cd, barPaint);

        int gap = DisplayUtils.getScaledPx(5);
        int radius = DisplayUtils.getScaledPx(2);

        // i runs -1, 0, 1, placing three dots at -gap, 0 and +gap from the center along the long
        // axis.
        for (int i = -1; i <= 1; i++) {
            if (barVertical) {
                float y = cy + i * gap;
                canvas.drawCircle(cx, y, radius, dotPaint);
            } else {
                float x = cx + i * gap;
                canvas.drawCircle(x, cy, radius, dotPaint);
            }
        }
    }

    public void setBarVertical(boolean vertical) {
        if (barVertical != vertical) {
            barVertical = vertical;
            invalidate();
        }
    }

    public void setDormant(boolean v) {
        if (dormant != v) {
            dormant = v;
            invalidate();
        }
    }

    public void setPressedState(boolean v) {
        if (pressed != v) {
            pressed = v;
            invalidate();
        }
    }

}
