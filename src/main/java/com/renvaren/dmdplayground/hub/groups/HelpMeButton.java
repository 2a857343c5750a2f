/*
 * Draws a red disc with a pulsing ring and a label, lets the user drag it within its parent, and
 * forwards a tap to the click listener. Attaching to a window starts an endless animator that
 * writes pulse and invalidates; onDraw reads pulse to size and fade the ring. Touch handling
 * tracks a press from ACTION_DOWN, moves the view by translation once the drag passes the slop,
 * and on release turns that translation into layout margins and saves them. restorePosition reads
 * the saved margins back once the parent has been laid out.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;

/**
 * The "Help Me" beacon: a pulsing red circle with a label. A tap is forwarded to the click listener.
 *
 * The user may press and drag it; the position is clamped to the parent bounds and persisted so it
 * reappears in the last place the user left it.
 */
public class HelpMeButton extends View {

    /** Callback fired on a tap (a press that did NOT travel past the drag slop). */
    public interface ClickListener { void onClick(); }

    /**
     * KEY_X and KEY_Y hold the left and top margins in pixels, written when a drag ends and read
     * by restorePosition.
     */
    private static final String PREFS        = "help_me_beacon";
    private static final String KEY_X        = "beacon_x";
    private static final String KEY_Y        = "beacon_y";

    /** The beacon view size. */
    public int getSize() {
        // onMeasure uses this for both sides and restorePosition uses it for clamping; the 96 disc
        // plus the ring's 16 growth gives a radius of 48 + 16 = 64, half of 128 in these units.
        return DisplayUtils.getScaledPx(128);
    }

    public final Context                 context;
    public final SharedPreferences       prefs;

    public final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValueAnimator pulseAnimator;
    public float pulse = 0f;            // 0..1, drives the expanding-ring pulse

    // Touch / drag state.
    public ClickListener clickListener;
    /**
     * Compared with the sum |dx| + |dy| of the finger's travel, not the straight-line distance.
     */
    public final int   touchSlop;
    /**
     * pressed keeps MOVE and UP events from acting unless this view saw the matching DOWN.
     */
    public boolean     pressed  = false;
    public boolean     dragging = false;
    public float       touchDownX, touchDownY;   // raw screen coords at ACTION_DOWN
    public float       startX, startY;           // view position at ACTION_DOWN

    public HelpMeButton(Context context) {
        super(context);
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.touchSlop = DisplayUtils.getScaledPx(8);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFE53935);              // red fill

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        strokePaint.setColor(0xFFFFFFFF);            // white ring

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(0x55E53935);            // translucent red for the expanding ring

        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(DisplayUtils.getScaledPx(22));
        textPaint.setTypeface(FontLoader.getDefaultTypeface(context));

        setClickable(true);
        setFocusable(false);
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    /** Move to absolute (left, top) inside the parent, clearing any gravity and translation. */
    public final void moveTo(int left, int top) {
        ViewGroup.LayoutParams raw = getLayoutParams();
        // Before the view has layout params, nothing moves and any drag translation is left in
        // place.
        if (raw == null) return;
        // Gravity is cleared so the left and top margins alone place the view instead of
        // offsetting a gravity position.
        if (raw instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) raw).gravity = Gravity.NO_GRAVITY;
        }
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) raw;
            mp.leftMargin = left;
            mp.topMargin = top;
            mp.rightMargin = 0;
            mp.bottomMargin = 0;
            setLayoutParams(mp);
        }
        // Dragging moves the view by translation; once the margins hold the new spot, any leftover
        // translation would shift it a second time.
        setTranslationX(0f);
        setTranslationY(0f);
    }

    /** Restore (clamped) the persisted position, or the given default if none yet. */
    public void restorePosition(int defaultLeft, int defaultTop) {
        // Posted so the parent has its measured size. With a 1080 wide parent and a 256 view,
        // maxLeft is 824 and a stored 1000 becomes 824; Math.max(0, ...) keeps the limit at 0 when
        // the parent is smaller than the view.
        post(() -> {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent == null) return;
            int size = getSize();
            int maxLeft = Math.max(0, parent.getWidth() - size);
            int maxTop = Math.max(0, parent.getHeight() - size);
            int left = prefs.getInt(KEY_X, defaultLeft);
            int top = prefs.getInt(KEY_Y, defaultTop);
            moveTo(Math.max(0, Math.min(left, maxLeft)), Math.max(0, Math.min(top, maxTop)));
        });
    }

    /** The label, split into lines on "\n", or else in two at the first space. */
    public final String[] splitLabel() {
        // Called from every onDraw, so the string is read from resources on each frame.
        String text = context.getString(ResourceIds2.help_me_label);
        if (text == null || text.isEmpty()) return new String[] {""};
        // The -1 limit keeps trailing empty parts, so a trailing newline adds a blank line to the
        // block height.
        if (text.contains("\n")) return text.split("\n", -1);
        int idx = text.indexOf(' ');
        if (idx < 0) return new String[] {text};
        // Only the first space splits, so "Help me now" gives "Help" and "me now"; trim drops any
        // extra spaces after it.
        return new String[] { text.substring(0, idx), text.substring(idx + 1).trim() };
    }

    // -------------------------------------------------------------------------------------------------
    // Pulse animation (expanding ring). Colours stay constant; only alpha/radius animate.
    // -------------------------------------------------------------------------------------------------

    public final void startPulse() {
        // Stopping first means calling this twice never leaves two animators running and
        // invalidating.
        stopPulse();
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1100);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(anim -> {
            Object value = anim.getAnimatedValue();
            // Each 1100 ms pass runs pulse from 0 to 1 and then starts again at 0.
            if (value instanceof Float) {
                pulse = (Float) value;
                invalidate();
            }
        });
        pulseAnimator.start();
    }

    public final void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // At pulse 0 the ring is exactly the base radius and is hidden under the disc.
        pulse = 0f;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPulse();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stopping before detaching keeps the animator from invalidating a view that is no longer
        // shown.
        stopPulse();
        super.onDetachedFromWindow();
    }

    // -------------------------------------------------------------------------------------------------
    // Drawing
    // -------------------------------------------------------------------------------------------------

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the view is always a getSize() square.
        int size = getSize();
        setMeasuredDimension(size, size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring radius on the next line simplifies to baseRadius + 16 * pulse, so at pulse 0.5
        // it is 48 + 8 = 56 in these units.
        float baseRadius = DisplayUtils.getScaledPx(96) / 2f;

        // Expanding, fading pulse ring. Grows outward from the base circle edge.
        float ringRadius = baseRadius + (baseRadius + DisplayUtils.getScaledPx(16) - baseRadius) * pulse;
        // Alpha falls linearly from the shadow colour's alpha to 0 as the ring grows; halfway
        // through a pass it is half that alpha.
        int alpha = (int) (Color.alpha(0x55E53935) * (1f - pulse));
        shadowPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, ringRadius, shadowPaint);

        // The solid beacon disc + white ring.
        canvas.drawCircle(cx, cy, baseRadius, fillPaint);
        // A stroke is centred on its path, so pulling the radius in by half the width keeps the
        // white ring inside the disc edge.
        canvas.drawCircle(cx, cy, baseRadius - strokePaint.getStrokeWidth() / 2f, strokePaint);

        // Label lines, vertically centered as one block.
        String[] lines = splitLabel();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so this sum is the full height of one line.
        float lineHeight = metrics.descent - metrics.ascent;
        float gap = DisplayUtils.getScaledPx(2);
        float totalHeight = lines.length * lineHeight + Math.max(0, lines.length - 1) * gap;
        // Block top is cy - totalHeight / 2, and subtracting the negative ascent moves down to the
        // first baseline; two 30 px lines with a 2 px gap give 62 px, so the top sits at cy - 31.
        float baseline = cy - totalHeight / 2f - metrics.ascent;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], cx, baseline + i * (lineHeight + gap), textPaint);
        }
    }

    // -------------------------------------------------------------------------------------------------
    // Touch: drag to reposition within the parent, tap to fire the click listener.
    // -------------------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() carries the pointer index for secondary-pointer events, so these reach the
        // default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                dragging = false;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                startX = getX();
                startY = getY();
                return true;

            case MotionEvent.ACTION_MOVE: {
                if (!pressed) return false;
                float deltaX = event.getRawX() - touchDownX;
                float deltaY = event.getRawY() - touchDownY;
                // A move of 5 px on each axis sums to 10, which passes a slop of 8 and starts a
                // drag.
                if (!dragging && Math.abs(deltaX) + Math.abs(deltaY) > touchSlop) dragging = true;
                if (dragging) {
                    // maxX and maxY are the proposed left and top in parent coordinates, then
                    // clamped so the view stays fully inside the parent.
                    float maxX = startX + deltaX, maxY = startY + deltaY;
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        maxX = Math.max(0, Math.min(maxX, parent.getWidth() - getWidth()));
                        maxY = Math.max(0, Math.min(maxY, parent.getHeight() - getHeight()));
                    }
                    // Translation is measured from the laid-out position, so getLeft() plus it
                    // equals the clamped target.
                    setTranslationX(maxX - getLeft());
                    setTranslationY(maxY - getTop());
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                if (!pressed) return false;
                pressed = false;
                if (dragging) {
                    // The drawn position is layout plus translation; moveTo turns it into margins,
                    // and the rounded values are saved for restorePosition.
                    float left = getLeft() + getTranslationX();
                    float top = getTop() + getTranslationY();
                    moveTo(Math.round(left), Math.round(top));
                    prefs.edit().putInt(KEY_X, Math.round(left)).putInt(KEY_Y, Math.round(top)).apply();
                    dragging = false;
                } else {
                    // A release within the slop counts as a tap.
                    performClick();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                // Both flags are cleared, so later MOVE and UP events are refused until a new
                // DOWN.
                pressed = false;
                dragging = false;
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // super.performClick runs the View's own click handling before the listener is called;
        // true is returned whether or not a listener is set.
        super.performClick();
        if (clickListener != null) clickListener.onClick();
        return true;
    }
}
