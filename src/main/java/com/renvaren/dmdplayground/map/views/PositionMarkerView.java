/*
 * Draws a round badge with a centred pin-like figure and three short lines above it, and fades it
 * in and out. Its state is two flags. showPointer means the badge was shown by show and is pulsing
 * between full and 20% alpha. isSearching is the "none" mode, which keeps the badge fully opaque
 * and still, drawn with its own lazily created paints. showPointer takes priority in both drawing
 * and visibility. The pulse is tied to window attachment: it is dropped on detach and restarted on
 * attach while showPointer is set.
 */
package com.renvaren.dmdplayground.map.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.renvaren.dmdplayground.map.SpeedCameraDetector;
import com.renvaren.dmdplayground.utils.Resettable;

/**
 * Round camera badge that blinks while shown. In the "none" state it is drawn statically
 * in muted colours.
 */
public class PositionMarkerView extends View implements Resettable {
    /**
     * Reused by onDraw for both rounded rectangles, so drawing allocates no rectangle per frame.
     */
    public final RectF tempRect = new RectF();
    public final Paint circlePaint;
    public final Paint headingPaint;
    public final Paint paintFront;
    public final Paint paintLine;
    public ObjectAnimator pulseAnimator;
    public boolean showPointer = false;
    public boolean isSearching = false;
    /**
     * Null until the first setShowNoneState(true); onDraw checks for null before using them.
     */
    public Paint paintSearchingCircle;
    public Paint paintSearchingArrow;
    public Paint paintSearchingFront;

    public PositionMarkerView(Context context) {
        super(context);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(0xFFD32F2F);
        circlePaint.setStyle(Paint.Style.FILL);

        headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headingPaint.setColor(0xFFFFFFFF);
        headingPaint.setStyle(Paint.Style.FILL);

        paintFront = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFront.setColor(0xFF222222);
        paintFront.setStyle(Paint.Style.FILL);

        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(0xFFD32F2F);
        paintLine.setStrokeCap(Paint.Cap.ROUND);

        // Starts hidden and transparent until show or the none state makes it visible.
        setVisibility(GONE);
        setAlpha(0f);
    }

    /**
     * Stops any earlier animator first so only one runs. Alpha goes 1 to 0.2 over 400 ms and back,
     * a full cycle of 800 ms. When not attached it returns, and onAttachedToWindow starts the
     * pulse later.
     */
    public final void startPulse() {
        stopPulse();
        if (!isAttachedToWindow()) return;
        pulseAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.2f);
        pulseAnimator.setDuration(400);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.start();
    }

    public final void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            // Clearing the target drops the animator's reference to this view.
            pulseAnimator.setTarget(null);
            pulseAnimator = null;
        }
    }

    public void fadeOut() {
        // In none mode the badge is not faded but switched to the still, opaque look.
        if (isSearching) {
            showPointer = false;
            stopPulse();
            setVisibility(VISIBLE);
            setAlpha(1f);
            invalidate();
            return;
        }

        // Nothing to hide unless show made it visible.
        if (!showPointer) return;
        showPointer = false;
        stopPulse();
        animate().alpha(0f)
                .setDuration(300)
                .withEndAction(() -> {
                    // showPointer is checked again because show may have been called during the
                    // 300 ms fade.
                    if (!showPointer) setVisibility(GONE);
                }).start();
    }

    public void stopPulse2() {
        stopPulse();
    }

    public void show(SpeedCameraDetector.Approach approach) {
        // Repeated calls while shown do nothing, so the pulse is not restarted.
        if (showPointer) return;
        showPointer = true;
        setVisibility(VISIBLE);
        setAlpha(1f);
        invalidate();
        startPulse();
    }

    @Override
    public void reset() {
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a pulse that stopped on detach or could not start before attach.
        if (showPointer) startPulse();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPulse();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // All sizes scale with the shorter side. With size 100, the outer circle radius is 46 and
        // the inner is 37, the rectangle is 40 by 28 starting 9.8 above centre, the dots are
        // centred 5.6 below centre, and the stem runs 8 above the rectangle.
        int size = Math.min(w, h);
        if (size <= 0) return;

        float cx = w / 2f;
        float cy = h / 2f;

        // showPointer wins over the none mode, so a shown badge always uses the normal paints.
        boolean searching = isSearching && !showPointer && paintSearchingCircle != null;

        Paint currentCircle = searching ? paintSearchingCircle : circlePaint;
        Paint currentArrow = searching ? paintSearchingArrow : headingPaint;
        Paint currentPin = searching ? paintSearchingFront : paintFront;
        Paint currentPinShadow = searching ? paintSearchingCircle : headingPaint;
        Paint currentStem = searching ? paintSearchingFront : circlePaint;
        Paint currentLine = searching ? paintSearchingFront : paintLine;

        float circleRadius = size * 0.46f;
        canvas.drawCircle(cx, cy, circleRadius, currentCircle);

        float arrowRadius = size * 0.37f;
        canvas.drawCircle(cx, cy, arrowRadius, currentArrow);

        float pinHeight = size * 0.28f;
        float pinWidth = size * 0.40f;
        float pinCorner = size * 0.025f;

        float pinTop = cy - pinHeight * 0.35f;

        tempRect.set(cx - pinWidth / 2f, pinTop, cx + pinWidth / 2f, pinTop + pinHeight);
        canvas.drawRoundRect(tempRect, pinCorner, pinCorner, currentPin);

        float dotCenterY = pinTop + pinHeight * 0.55f;
        float dotRadius = size * 0.10f;

        canvas.drawCircle(cx, dotCenterY, dotRadius, currentPinShadow);
        canvas.drawCircle(cx, dotCenterY, size * 0.07f, currentPin);
        canvas.drawCircle(cx, dotCenterY, size * 0.035f, currentPinShadow);

        float stemHeight = size * 0.08f;
        float stemWidth = size * 0.12f;
        float stemLeft = cx - stemWidth / 2f;
        float stemRight = cx + stemWidth / 2f;
        float stemTop = pinTop - stemHeight;
        float stemBottom = pinTop;

        tempRect.set(stemLeft, stemTop, stemRight, stemBottom);
        canvas.drawRoundRect(tempRect, pinCorner * 0.5f, pinCorner * 0.5f, currentStem);

        // Set on every draw because the size can change between frames.
        currentLine.setStrokeWidth(size * 0.028f);

        float slashLength = size * 0.06f;
        float slashTopY = stemTop - slashLength;

        float slashWidth = size * 0.09f;

        float xLeft = cx - slashWidth;
        float xRight = cx + slashWidth;

        // Three lines rise from the top of the stem: two slanted outward and a centre one
        // 0.02·size taller.
        canvas.drawLine(cx - slashLength, stemTop, xLeft, slashTopY, currentLine);

        canvas.drawLine(cx, stemTop, cx, slashTopY - (size * 0.02f), currentLine);

        canvas.drawLine(cx + slashLength, stemTop, xRight, slashTopY, currentLine);
    }

    public void setShowNoneState(boolean isNone) {
        // Acts only on a real change. The none-mode paints are created once and kept.
        if (isSearching != isNone) {
            isSearching = isNone;

            if (isNone) {
                if (paintSearchingCircle == null) {
                    paintSearchingCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintSearchingCircle.setColor(0xFF454F5E);
                    paintSearchingCircle.setStyle(Paint.Style.FILL);

                    paintSearchingArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintSearchingArrow.setColor(0xFF232B38);
                    paintSearchingArrow.setStyle(Paint.Style.FILL);

                    paintSearchingFront = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintSearchingFront.setColor(0xFF6B7686);
                    paintSearchingFront.setStyle(Paint.Style.FILL);
                    paintSearchingFront.setStrokeCap(Paint.Cap.ROUND);
                }
                if (!showPointer) {
                    // Cancelling the view animator skips a pending fade end action, which would
                    // otherwise set GONE after the badge was made visible here.
                    animate().cancel();
                    setVisibility(VISIBLE);
                    setAlpha(1f);
                    invalidate();
                }
            } else if (!showPointer) {
                setVisibility(GONE);
                setAlpha(0f);
            }
        }
    }
}
