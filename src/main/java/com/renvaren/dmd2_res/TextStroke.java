package com.renvaren.dmd2_res;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that draws its text twice, first as a stroked outline and then as the normal fill on
 * top.
 */
public class TextStroke extends AppCompatTextView {
    private  boolean isDrawing;
    private int outline_color;
    private float outline_width;
    public TextStroke(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isDrawing = false;
        style(context, attrs);
    }

    public TextStroke(Context context, AttributeSet attrs) {
        super(context, attrs);
        isDrawing = false;
        style(context, attrs);
    }

    /**
     * Defaults are a white outline of width 6. A width of 0 or less turns the outline off.
     */
    private void style(Context context, AttributeSet attrs)
    {
        //Read the outline attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.outline_settings);
        outline_color = a.getInteger(R.styleable.outline_settings_stroke_color,Color.WHITE);
        outline_width = a.getFloat(R.styleable.outline_settings_stroke_width,6);
        a.recycle();
    }


    /**
     * isDrawing is set only inside onDraw, so this blocks just the redraws caused by onDraw's own
     * setTextColor calls.
     */
    @Override
    public void invalidate() {
        //A hackish way to disable invalidate.
        //setTextColor() during drawing would otherwise request another draw.
        if(isDrawing) {
            return;
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Check if we want to stroke
        if(outline_width>0) {
            //Set flags
            isDrawing = true;
            int originalTextColor = this.getCurrentTextColor();
            Paint paint = this.getPaint();

            //Set the stroke style
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is 60% of the attribute value, e.g. 6 gives 3.6 px.
            paint.setStrokeWidth(outline_width * 0.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);

            //Draw the outline
            this.setTextColor(outline_color);
            // The outline pass must come first so that the fill pass covers its inner half.
            super.onDraw(canvas);

            //Set the text color back to the original, and style to fill
            this.setTextColor(originalTextColor);
            // Restoring fill style and a zero stroke width must happen before the second draw, or
            // the text is drawn bloated.
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);

            //Allow invalidation again, then draw the text over the outline.
            isDrawing = false;
            super.onDraw(canvas);
        }else{
            super.onDraw(canvas);
        }
    }}
