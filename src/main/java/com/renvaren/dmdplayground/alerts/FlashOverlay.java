package com.renvaren.dmdplayground.alerts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Full-screen colour glow that pulses: a soft radial-gradient wash in the
 * warning's accent colour, ramping in and out.
 *
 * <p>The overlay drawable draws nothing until {@link #flash} is called.
 * Pulses are scheduled on a main-looper Handler.
 */
public class FlashOverlay {

    /**
     * Main looper: the animator and the overlay are driven on the UI thread, so call these methods
     * from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public GlowDrawable glow;
    public View overlayView;
    public ValueAnimator animator;

    public int flashesLeft;
    private View.OnLayoutChangeListener layoutListener;

    public FlashOverlay(Context context) {}

    /**
     * Attach the glow to a root view. Safe to call repeatedly with the same root.
     */
    public void attach(View root) {
        // Reattaching to the same root does nothing; a different root detaches the old one first.
        if (root == null || overlayView == root) return;
        detach();
        overlayView = root;
        glow = new GlowDrawable();
        layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> {
            if (glow != null) glow.setBounds(0, 0, r - l, b - t);
        };
        root.addOnLayoutChangeListener(layoutListener);
        // Before the first layout the root may be 0 × 0, and draw skips until the layout listener
        // sets real bounds.
        glow.setBounds(0, 0, root.getWidth(), root.getHeight());
        root.getOverlay().add(glow);
    }

    /** Remove the overlay drawable and release the view. */
    public void detach() {
        stopFlash();
        if (overlayView != null && glow != null) overlayView.getOverlay().remove(glow);
        if (overlayView != null && layoutListener != null) {
            overlayView.removeOnLayoutChangeListener(layoutListener);
        }
        layoutListener = null;
        glow = null;
        overlayView = null;
    }

    /** Fire {@code flashes} glow pulses in {@code color};
     *  a new call replaces any pulse in progress. */
    public void flash(int color, int flashes) {
        if (glow == null || overlayView == null) return;
        stopFlash();
        glow.setColor(color);
        // Counts of 0 or less still give one pulse.
        flashesLeft = Math.max(1, flashes);
        startFlash();
    }

    /** Cancel an in-progress pulse. The overlay stays attached. */
    public void stopFlash() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Must follow animator.cancel(). Cancel fires onAnimationEnd, which may post the next
        // pulse while flashesLeft is still above 0; this removes that post.
        handler.removeCallbacksAndMessages(null);
        flashesLeft = 0;
        if (glow != null) glow.setGlowAlpha(0f);
    }

    public final void startFlash() {
        if (glow == null) return;
        if (flashesLeft <= 0) return;

        // Decremented before the pulse runs, so it counts the pulses still to come. flash(c, 3)
        // lasts 3 × 280 + 2 × 90 = 1,020 ms.
        flashesLeft--;
        animator = ValueAnimator.ofFloat(0f, GlowDrawable.MAX_ALPHA, 0f);
        animator.setDuration(280);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(anim -> {
            if (glow == null) return;
            glow.setGlowAlpha((float) anim.getAnimatedValue());
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (flashesLeft > 0) {
                    handler.postDelayed(() -> startFlash(), 90);
                } else {
                    animator = null;
                    if (glow != null) glow.setGlowAlpha(0f);
                }
            }
        });
        animator.start();
    }

    // ---- Drawable ----

    /** Radial-gradient wash: saturated at center, fading to transparent at
     *  the edges. Alpha is driven by {@link #setGlowAlpha}. */
    public static class GlowDrawable extends Drawable {
        static final float MAX_ALPHA = 0.85f;

        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public int color = 0xFFFFFFFF;
        public float glowAlpha = 0f;
        public int lastW = -1, lastH = -1;

        public GlowDrawable() {
            paint.setStyle(Paint.Style.FILL);
        }

        public void setColor(int argb) {
            color = argb;
            // Gradient colours are baked into a Shader; force recreation next draw.
            lastW = -1;
            lastH = -1;
            invalidateSelf();
        }

        public void setGlowAlpha(float value) {
            float clamped = Math.max(0f, Math.min(1f, value));
            // Skips the redraw when the clamped value is unchanged.
            if (clamped == glowAlpha) return;
            glowAlpha = clamped;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (glowAlpha <= 0f) return;
            Rect bounds = getBounds();
            int w = bounds.width(), h = bounds.height();
            if (w <= 0 || h <= 0) return;

            if (w != lastW || h != lastH) {
                updateShader(w, h);
                lastW = w;
                lastH = h;
            }
            // Paint alpha multiplies the gradient's own alpha; at the 0.85 peak this is 216.
            paint.setAlpha((int) (glowAlpha * 255));
            canvas.drawRect(bounds, paint);
        }

        public final void updateShader(int w, int h) {
            float cx = w / 2f, cy = h / 2f;
            // Half the diagonal, so the fade reaches the corners: 1080 × 1920 gives about 1,101
            // px.
            float radius = (float) Math.hypot(cx, cy);
            // Same RGB with zero alpha, so the edge fades out rather than darkening toward black.
            int transparent = color & 0x00FFFFFF;
            paint.setShader(new RadialGradient(
                    cx, cy, radius,
                    new int[]{color, color, transparent},
                    new float[]{0f, 0.35f, 1f},
                    Shader.TileMode.CLAMP
            ));
        }

        @Override
        public void setAlpha(int alpha) { /* driven via setGlowAlpha */ }

        @Override
        public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

        @Override
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
