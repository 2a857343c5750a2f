package com.renvaren.kotlin_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A vertical slider from 0 (bottom) to 100 (top). Dragging or tapping sets the progress from the
 * touch height; the listener gets the new progress and whether the user moved it.
 */
public class VerticalSlider extends View {

    public static final int MAX = 100;

    private int progress;
    private Function2<? super Integer, ? super Boolean, Unit> onProgressChangeListener;
    private final Paint track = new Paint();
    private final Paint fill = new Paint();

    public VerticalSlider(Context context) {
        this(context, null);
    }

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(Color.DKGRAY);
        fill.setColor(Color.rgb(255, 152, 0));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int value) {
        setProgress(value, false);
    }

    private void setProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
        if (onProgressChangeListener != null)
            onProgressChangeListener.invoke(progress, fromUser);
    }

    public void setOnProgressChangeListener(Function2<? super Integer, ? super Boolean, Unit> listener) {
        onProgressChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float height = Math.max(1, getHeight() - getPaddingTop() - getPaddingBottom());
            float fromBottom = getHeight() - getPaddingBottom() - event.getY();
            setProgress(Math.round(fromBottom / height * MAX), true);
            if (action == MotionEvent.ACTION_UP)
                performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), track);
        canvas.drawRect(0, getHeight() * (1f - progress / (float) MAX), getWidth(), getHeight(), fill);
    }
}
