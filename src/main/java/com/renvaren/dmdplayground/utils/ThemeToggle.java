package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**<p>
 * A sliding pill toggle switch for binary UI controls.
 * <p>
 * The toggle features a thumb indicator that sits left or right to indicate
 * the current state (on/off). It optionally renders an icon in the thumb (a
 * crescent with a dot), struck through in the off state.
 * <p>
 * The toggle includes:
 * <ul>
 *   <li>Sliding thumb indicator</li>
 *   <li>Optional icon rendering</li>
 *   <li>Enlarged touch target with touch delegate</li>
 *   <li>Listener support for state change events</li>
 * </ul>
 * <p>
 * Usage:
 * <pre>{@code
 * ThemeToggle toggle = new ThemeToggle(context, false, true);
 * toggle.setListener(isOn -> handleStateChange(isOn));
 * layout.addView(toggle.getContainer());
 * }</pre>
 */
public class ThemeToggle {

    /**
     * Listener interface for toggle state changes.
     */
    public interface ToggleListener {
        /**
         * Called when the toggle state changes.
         *
         * @param isOn the new state (true for on, false for off)
         */
        void onToggled(boolean isOn);
    }

    public final Context context;
    public final FrameLayout container;
    public final View track;
    public final ImageView thumb;
    public final boolean showIcon;
    /**
     * setOn changes this without notifying the listener; only toggle() notifies.
     */
    public boolean on;
    public ToggleListener listener;

    /**
     * Creates a toggle without icon rendering.
     *
     * @param context the context
     * @param initiallyOn the initial toggle state
     */
    public ThemeToggle(Context context, boolean initiallyOn) {
        this(context, initiallyOn, false);
    }

    /**
     * Creates a toggle with optional icon rendering.
     *
     * @param context the context
     * @param initiallyOn the initial toggle state
     * @param showIcon whether to render an icon inside the thumb
     */
    public ThemeToggle(Context context, boolean initiallyOn, boolean showIcon) {
        this.context = context;
        this.showIcon = showIcon;
        this.on = initiallyOn;

        container = new FrameLayout(context) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Runs on every attach, so a new parent gets its own delegate.
                updateTouchDelegate();
            }
        };
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(52), DisplayUtils.getScaledPx(32));
        container.setLayoutParams(containerParams);

        track = new View(context);
        track.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(track);

        thumb = new ImageView(context);
        thumb.setScaleType(ImageView.ScaleType.CENTER);
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(26), DisplayUtils.getScaledPx(26));
        thumbParams.gravity = Gravity.CENTER_VERTICAL;
        thumbParams.setMargins(DisplayUtils.getScaledPx(3), 0, DisplayUtils.getScaledPx(3), 0);
        thumb.setLayoutParams(thumbParams);

        GradientDrawable thumbBg = new GradientDrawable();
        thumbBg.setShape(GradientDrawable.OVAL);
        thumbBg.setColor(0xFFFFFFFF);
        thumb.setBackground(thumbBg);
        container.addView(thumb);

        updateVisuals();
        container.setOnClickListener(v -> toggle());
    }

    /**
     * Enlarges the container's touch area within its parent via a touch delegate.
     * Called from the anonymous FrameLayout's {@code onAttachedToWindow()}.
     */
    public final void updateTouchDelegate() {
        android.view.ViewParent p = container.getParent();
        if (!(p instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup parent = (android.view.ViewGroup) p;
        // Posted so the hit rect is read after the current layout work rather than during attach.
        parent.post(() -> {
            try {
                android.graphics.Rect r = new android.graphics.Rect();
                container.getHitRect(r);
                // Widens the area by 16 scaled px on each side, clamped to the parent; a hit rect
                // starting at x=10 gets left 0. Once the parent has a height, the area spans it
                // from top to bottom.
                int slop = DisplayUtils.getScaledPx(16);
                r.left = Math.max(0, r.left - slop);
                // While the parent's width is still 0, the right edge is not clamped.
                r.right = Math.min(parent.getWidth() > 0 ? parent.getWidth() : r.right + slop, r.right + slop);
                int ph = parent.getHeight();
                if (ph > 0) { r.top = 0; r.bottom = ph; }
                // A ViewGroup holds one TouchDelegate, so this replaces any the parent already
                // had, including one set by a sibling toggle.
                parent.setTouchDelegate(new android.view.TouchDelegate(r, container));
            } catch (Throwable ignored) {}
        });
    }

    /** Returns the root container view for layout placement. */
    public FrameLayout getContainer() { return container; }

    /** Returns the current toggle state. */
    public boolean isOn() { return on; }

    /**
     * Sets the toggle state and updates visuals.
     *
     * @param isOn the new state
     */
    public void setOn(boolean isOn) {
        // Does not call the listener, so setting the state from code never fires it.
        this.on = isOn;
        updateVisuals();
    }

    /** Sets the listener for state change events. */
    public void setListener(ToggleListener listener) { this.listener = listener; }

    /** Toggles the state and notifies the listener. */
    public void toggle() {
        on = !on;
        updateVisuals();
        // The listener runs after the visuals already show the new state.
        if (listener != null) listener.onToggled(on);
    }

    public final void updateVisuals() {
        // Colours are read from ThemeManager on every call, and a new drawable is built each time.
        GradientDrawable trackBg = new GradientDrawable();
        trackBg.setColor(on ? ThemeManager.getPrimaryColor() : ThemeManager.getOverlayColor());
        trackBg.setCornerRadius(DisplayUtils.getScaledPx(16));
        track.setBackground(trackBg);

        FrameLayout.LayoutParams thumbParams = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        // With a 52-wide container, a 26 thumb and 3 margins, the thumb spans 3–29 when off and
        // 23–49 when on. The 32 height leaves 3 above and below.
        thumbParams.gravity = Gravity.CENTER_VERTICAL | (on ? Gravity.END : Gravity.START);
        thumb.setLayoutParams(thumbParams);

        if (showIcon) {
            thumb.setImageDrawable(createIcon(on));
        }
    }

    public final android.graphics.drawable.Drawable createIcon(boolean isOn) {
        // Same size as the thumb, which uses CENTER scaling, so the bitmap is drawn unscaled.
        int size = DisplayUtils.getScaledPx(26);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float r1 = size * 0.36f;
        float r2 = size * 0.22f;
        // Both circles share radius R = (r2 + iw) / 2, with centres 2 × offset apart. Their
        // intersection is a lens 2 × r1 wide (R² − offset² = r2 × iw = r1²) and 2 × r2 tall. For
        // size 26: r1 = 9.36, r2 = 5.72, iw ≈ 15.32, R ≈ 10.52 and offset ≈ 4.80, giving about
        // 18.7 by 11.4.
        float iw = (r1 * r1) / r2;
        float offset = (r2 + iw) / 2f - r2;

        android.graphics.Path bigCircle = new android.graphics.Path();
        bigCircle.addCircle(size / 2f, size / 2f - offset, (r2 + iw) / 2f, android.graphics.Path.Direction.CW);
        android.graphics.Path smallCircle = new android.graphics.Path();
        smallCircle.addCircle(size / 2f, size / 2f + offset, (r2 + iw) / 2f, android.graphics.Path.Direction.CW);
        android.graphics.Path crescent = new android.graphics.Path();
        crescent.op(bigCircle, smallCircle, android.graphics.Path.Op.INTERSECT);

        Paint moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        moonPaint.setColor(0xFF1C2430);
        moonPaint.setStyle(Paint.Style.FILL);
        c.drawPath(crescent, moonPaint);

        Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunPaint.setColor(0xFFFFFFFF);
        sunPaint.setStyle(Paint.Style.FILL);
        // A white dot of radius 0.13 × size (about 3.4 at size 26), drawn over the centre of the
        // lens.
        c.drawCircle(size / 2f, size / 2f, size * 0.13f, sunPaint);

        // Off state: a wide white diagonal, then a thinner, slightly shorter line in the lens
        // colour on top, so the slash reads as an outlined stroke.
        if (!isOn) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(0xFFFFFFFF);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(DisplayUtils.scaleDp(4.5f));
            stroke.setStrokeCap(Paint.Cap.ROUND);
            c.drawLine(size * 0.16f, size * 0.84f, size * 0.84f, size * 0.16f, stroke);
            Paint cut = new Paint(stroke);
            cut.setColor(0xFF1C2430);
            cut.setStrokeWidth(DisplayUtils.scaleDp(1.8f));
            c.drawLine(size * 0.18f, size * 0.82f, size * 0.82f, size * 0.18f, cut);
        }
        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bmp);
    }
}
