package com.renvaren.dmdplayground.hub.groups;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * Red overlay whose alpha flickers between transparent and 0.35 while it is attached. It never takes
 * input or focus.
 */
public class PulseOverlay extends FrameLayout {

    public ValueAnimator animator;

    public PulseOverlay(Context context) {
        super(context);
        // Red background, starting fully transparent.
        setBackgroundColor(0xFFE53935);
        // The view starts fully transparent. It only becomes visible while the animator drives its
        // alpha.
        setAlpha(0f);
        // Never swallow input.
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /** Start the flicker unless it is already running or this view has no parent. */
    public void show() {
        // show is a no-op while already running or when detached; attaching starts the flicker on
        // its own anyway.
        if (animator != null) return;
        if (getParent() == null) return;
        startPulse();
    }

    public final void startPulse() {
        stopPulse();
        // Alpha runs 0 to 0.35 and back in REVERSE mode, 550 ms each way, so a full flicker takes
        // 1100 ms.
        animator = ValueAnimator.ofFloat(0f, 0.35f);
        animator.setDuration(550);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(anim -> {
            Object value = anim.getAnimatedValue();
            if (value instanceof Float) {
                setAlpha((Float) value);
            }
        });
        animator.start();
    }

    /** Stop the flicker and make the overlay fully transparent. */
    public void hide() {
        stopPulse();
    }

    public final void stopPulse() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Stopping always resets to fully transparent, so a cancelled flicker never leaves a red
        // tint.
        setAlpha(0f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPulse();
    }

    @Override
    public void onDetachedFromWindow() {
        stopPulse();
        super.onDetachedFromWindow();
    }

}
