/*
 * Draws text with an outline by painting the same text three times in each draw: a wide gray
 * stroke, a narrower stroke in the outline color, then the normal fill in the view's own text
 * color. Outline color and width come from XML attributes read once at construction, and a flag
 * blocks invalidation while colors are swapped.
 */
package com.renvaren.dmd2_utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class TextStroke extends androidx.appcompat.widget.AppCompatTextView {

    private int outline_color;
    private float outline_width;
    private boolean isDrawing = false;

    public TextStroke(Context context, AttributeSet attrs){
        super(context, attrs);
        style(context, attrs);
    }
    public TextStroke(Context context, AttributeSet attributeSet, int defStyleAttribute){
        super(context, attributeSet, defStyleAttribute);
        style(context, attributeSet);
    }

    private void style(Context context, AttributeSet attrs){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.outline_settings);
            this.outline_color = a.getInteger(R.styleable.outline_settings_stroke_color, 0xFFFFFFFF);
            // With the default width of 8, the gray pass strokes at 9.6 and the colored pass at
            // 6.4.
            this.outline_width = a.getFloat(R.styleable.outline_settings_stroke_width, 8.0f);
            a.recycle();
    }

    // Color changes during the outline passes would otherwise trigger redraws
    @Override
    public void invalidate () {
        // setTextColor requests a redraw, so without this guard each outline pass would schedule
        // another draw.
        if (isDrawing) return;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero or negative width skips the outline and draws plain text.
        if (outline_width > 0f) {
            isDrawing = true;
            // Saved so the fill pass uses the view's own color.
            int textColor = getCurrentTextColor();
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outline_width * 1.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setTextColor(Color.GRAY);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(outline_width * 0.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            setTextColor(this.outline_color);
            super.onDraw(canvas);
            // Restored while the flag is still set, so this change requests no redraw.
            setTextColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
            isDrawing = false;
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }
}
