/*
 * Keeps a view's background as a rounded gradient running from top-left to bottom-right. Its stops
 * live in the colors array, which takes its size from the initial palette and is never resized.
 * Every change writes into colors, and apply builds a fresh GradientDrawable from a copy of them.
 * animateTo blends over time from the colors currently shown, while setColors jumps at once; both
 * cancel any running animation, and targetColors holds the last requested palette.
 */
package com.renvaren.dmdplayground.devices.fuel;

import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Arrays;

public final class GradientBackground {

    public final View view;
    public final int[] colors;
    public final float cornerRadius;
    public final int strokeWidth;
    public int strokeColor;

    public ValueAnimator animator;
    public int[] targetColors;

    public GradientBackground(View view, float cornerRadius, int strokeWidthPx,
                              int strokeColor, int[] initialColors) {
        this.view = view;
        this.cornerRadius = cornerRadius;
        this.strokeWidth = strokeWidthPx;
        this.strokeColor = strokeColor;
        this.colors = initialColors.clone();
        apply();
    }

    /**
     * Animate from the current gradient colors to the given target palette.
     * No-op if the target is null, shorter than the current palette, or equal to the last target.
     */
    public void animateTo(final int[] target, long durationMs) {
        if (target == null || target.length < colors.length) return;
        if (targetColors != null && Arrays.equals(targetColors, target)) {
            return;
        }
        this.targetColors = target.clone();
        cancelAnimation();

        // Starting from a snapshot of the current colors lets a target set mid-animation continue
        // from the partly blended state instead of jumping back.
        final int[] from = colors.clone();
        final int[] to = target.clone();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(anim -> {
            float t = (float) anim.getAnimatedValue();
            // Only the first colors.length entries of the target are used, so extra stops are
            // ignored.
            for (int i = 0; i < colors.length; i++) {
                colors[i] = FuelColors.blendColor(from[i], to[i], t);
            }
            apply();
        });
        animator.start();
    }

    public final void apply() {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                colors.clone());
        gd.setCornerRadius(cornerRadius);
        if (strokeWidth > 0) gd.setStroke(strokeWidth, strokeColor);
        view.setBackground(gd);
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void setColors(int[] newColors) {
        cancelAnimation();
        // A shorter newColors updates only the leading stops and leaves the rest as they were.
        System.arraycopy(newColors, 0, colors, 0, Math.min(newColors.length, colors.length));
        // Recording the new colors as the target makes a later animateTo with the same palette a
        // no-op.
        targetColors = colors.clone();
        apply();
    }

    public void setStrokeColor(int newStrokeColor) {
        this.strokeColor = newStrokeColor;
        apply();
    }
}
