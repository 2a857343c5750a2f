/*
 * Builds a round map shortcut button whose image is drawn in code into one reused square bitmap,
 * and hands the button to a MapOverlay for touch, edit mode and position handling. setState clamps
 * and stores the status and counts, starts or stops an endless pulse animator for the red status,
 * and redraws through updateIcon and renderIcon. Throttled animator ticks and theme resets redraw
 * along the same path. All drawing shares one Paint, RectF and Path, so each step must finish with
 * a paint before the next resetPaint call. Size and margins depend on screen orientation and are
 * reapplied by applyLayout through overlay callbacks.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Collections;
import java.util.List;

/**
 * Circular map shortcut button. Its icon shows a status ring (colour = status level),
 * two rider figures, a count in the centre and up to two small badges.
 */
public class SocialView implements Placement, Resettable {

    public interface ShortcutListener {
        void onClick();
        void onLongClick();
    }

    public enum StatusLevel {
        NEUTRAL,
        GREEN,
        AMBER,
        RED;

        /**
         * Returns a fresh array on each call, in declaration order, so callers may modify it
         * without touching the enum.
         */
        public static StatusLevel[] all() {
            return new StatusLevel[]{NEUTRAL, GREEN, AMBER, RED};
        }
    }

    public final Context context;
    public final MapOverlay placementController;
    public final ImageButton button;

    /**
     * Null is allowed; the click handlers then do nothing, and a long click is reported as not
     * consumed.
     */
    public SocialView.ShortcutListener listener;

    public SocialView.StatusLevel status = SocialView.StatusLevel.NEUTRAL;
    public int total = 0;
    public int current = 0;
    public int leftBadgeCount = 0;
    public int rightBadgeCount = 0;
    public float pulseFraction = 0f;
    public ValueAnimator pulseAnimator;
    public GradientDrawable background;

    public int fillColor;
    public int strokeColor;
    public int iconColor;

    /**
     * Null and -1 can never equal a real stored state, because the status is defaulted to NEUTRAL
     * and counts are clamped to zero or more, so the first setState call always redraws.
     */
    public SocialView.StatusLevel lastStatus = null;
    public int lastTotal = -1;
    public int lastCurrent = -1;
    public int lastLeftBadgeCount = -1;
    public int lastRightBadgeCount = -1;

    /**
     * Reused across redraws by getCanvas; renderIcon returns this same object each time.
     */
    public Bitmap bitmap;
    public Canvas canvas;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();


    public SocialView(Context context) {
        this.context = context;
        // Must run before createButton, which reads fillColor and strokeColor for the background
        // oval.
        loadColors();
        button = createButton();
        placementController = new MapOverlay(button, "active_group_shortcut");
        placementController.attachTouchListener();
        // background is only assigned inside createButton, so this line depends on the button
        // being created first.
        placementController.setBorderDrawable(background);
        placementController.setListener(this);
        placementController.setDimOnTouch(true);
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // startAnimation does nothing while detached, so a RED state set before attachment
                // only starts pulsing here.
                if (status == SocialView.StatusLevel.RED) {
                    startAnimation();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Cancelling on detach keeps the infinite animator from redrawing a button that is
                // off screen.
                stopAnimation();
            }
        });
        // pulseAnimator is still null here, so the first icon has no halo.
        updateIcon();
    }

    public void setListener(SocialView.ShortcutListener listener) {
        this.listener = listener;
    }

    private boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void loadColors() {

        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        iconColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);

    }

    private int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    /**
     * Values are in dp and are converted by dp() where used: portrait gives a 56 dp button,
     * landscape 80 dp.
     */
    public final int getSize() {
        return isPortrait() ? 56 : 80;
    }

    public final int getTopMargin() {
        return isPortrait() ? 176 : 12;
    }

    public final int getLeftMargin() {
        return isPortrait() ? 24 : 100;
    }

    public void setupPlacement() {
        placementController.restoreLater();
    }

    public void scheduleLayout() {
        placementController.restoreAfterLayout(this::applyLayout);
    }

    public void unscheduleLayout() {
        placementController.resetCurrentScale(this::applyLayout);
    }

    @Override
    public void reset() {
        // Reloads the theme colours and pushes them into the existing background; the redraw picks
        // up the new iconColor for the figures and count.
        loadColors();
        if (background != null) {
            background.setColor(fillColor);
            background.setStroke(dp(1), strokeColor);
        }
        updateIcon();
    }



    @Override
    public void showPlacement() {
        // Toggles edit mode: each call flips between entering and leaving it.
        if (placementController.isEditing()) {
            placementController.exitEditMode();
        } else {
            placementController.enterEditMode();
        }
    }

    public void dismiss() {
        placementController.exitEditMode();
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public boolean isVisibleOnMap() {
        return false;
    }

    @Override
    public void onDismissed() {
        placementController.resetPosition(this::applyLayout);
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        placementController.setHighlighted(selected);
    }

    @Override
    public boolean isPlacementSelected() {
        return placementController.isEditing();
    }

    @Override
    public String getPlacementId() {
        // Matches the key passed to MapOverlay in the constructor; the two literals are identical.
        return "active_group_shortcut";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(ResourceIds2.active_group_shortcut_title);
    }

    @Override
    public List getPlacementOptions() {
        return Collections.emptyList();
    }

    public View getView() {
        return button;
    }


    public void applyLayout() {
        // The cast assumes the button sits in a FrameLayout, as the params from createButton do.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (params == null) {
            return;
        }
        params.gravity = Gravity.TOP | Gravity.START;
        params.height = params.width = dp(getSize());
        params.leftMargin = dp(getLeftMargin());
        params.topMargin = dp(getTopMargin());
        params.rightMargin = 0;
        params.bottomMargin = 0;
        button.setLayoutParams(params);
        // Translation is cleared so the margins alone decide where the button sits.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public final void startAnimation() {
        if (!button.isAttachedToWindow()) {
            return;
        }
        // A running animator is left alone; a stopped one is cleared through stopAnimation so its
        // old listeners are dropped before a new one is built.
        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) {
                return;
            }
            stopAnimation();
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        // One 0 to 1 sweep lasts 900 ms and then restarts from 0, so the halo grows and fades,
        // then jumps back.
        pulseAnimator.setDuration(900);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(animation -> {
            float fraction = (Float) animation.getAnimatedValue();
            // Skips a frame unless the fraction moved by at least 0.05 since the last redraw,
            // which limits redraws to about twenty per cycle; the wrap from near 1 back to 0
            // always passes.
            if (Math.abs(fraction - pulseFraction) < 0.05f) {
                return;
            }
            pulseFraction = fraction;

            updateIcon();
        });
        pulseAnimator.start();
    }

    public final void stopAnimation() {
        if (pulseAnimator != null) {
            // Listeners are removed before cancel so no further update reaches updateIcon after
            // stopping.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Reset to zero so a later halo starts from full alpha and the smallest radius.
        pulseFraction = 0f;
    }

    /**
     * Updates the shown state; the icon is only redrawn when something changed.
     */
    public void setState(SocialView.StatusLevel status, int total, int current, int leftBadgeCount, int rightBadgeCount) {
        SocialView.StatusLevel desiredStatus = status == null ? SocialView.StatusLevel.NEUTRAL : status;
        // The check compares raw arguments with the stored clamped values.
        if (desiredStatus == lastStatus && total == lastTotal && current == lastCurrent
                && leftBadgeCount == lastLeftBadgeCount && rightBadgeCount == lastRightBadgeCount) {
            return;
        }
        this.status = desiredStatus;
        this.total = Math.max(0, total);
        // current is clamped into 0..total, so total 5 with current 7 stores 5.
        this.current = Math.max(0, Math.min(current, this.total));
        this.leftBadgeCount = Math.max(0, leftBadgeCount);
        this.rightBadgeCount = Math.max(0, rightBadgeCount);
        lastStatus = desiredStatus;
        lastTotal = this.total;
        lastCurrent = this.current;
        lastLeftBadgeCount = this.leftBadgeCount;
        lastRightBadgeCount = this.rightBadgeCount;
        // This tests the argument, not desiredStatus, so a null status falls to the stop branch
        // like NEUTRAL.
        if (status == SocialView.StatusLevel.RED) {
            startAnimation();
        } else {
            stopAnimation();
        }
        updateIcon();
    }

    public final void updateIcon() {
        button.setImageBitmap(renderIcon());
    }

    public final ImageButton createButton() {
        ImageButton b = new ImageButton(context);
        int size = dp(getSize());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(dp(getLeftMargin()), dp(getTopMargin()), 0, 0);
        b.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(fillColor);
        bg.setStroke(dp(1), strokeColor);
        b.setBackground(bg);
        background = bg;
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 4 dp padding shrinks the area CENTER_INSIDE fits the 72 dp bitmap into.
        b.setPadding(dp(4), dp(4), dp(4), dp(4));
        b.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        b.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongClick();
                // Returning false without a listener leaves the long press unconsumed, so
                // Android's normal click handling still runs on release.
                return true;
            }
            return false;
        });
        return b;
    }

    /**
     * Ring colour per status level: red, amber, green, or grey for neutral.
     */
    private int statusColor() {
        switch (status) {
            case GREEN:
                return 0xFF3CCF4E;
            case AMBER:
                return 0xFFFFA726;
            case RED:
                return 0xFFFF4136;
            case NEUTRAL:
            default:
                return 0xFF9E9E9E;
        }
    }

    public final Bitmap renderIcon() {
        // Always the same size, so getCanvas reuses the bitmap and only clears it.
        int size = dp(72);
        Canvas canvas = getCanvas(size);
        float center = size / 2f;
        float radius = size * 0.42f;
        int color = statusColor();

        // Fading halo ring around the status ring, only while the red pulse animation runs.
        if (status == StatusLevel.RED && pulseAnimator != null) {
            Paint halo = resetPaint();
            halo.setStyle(Paint.Style.STROKE);
            halo.setStrokeWidth(px(2.5f));
            // Alpha falls linearly with the pulse: fraction 0 gives 130, 0.5 gives 65, 1 gives 0.
            int haloAlpha = Math.round(130 * (1f - pulseFraction));
            // Same RGB as the red ring, with the computed alpha placed in the top byte.
            halo.setColor((haloAlpha << 24) | 0xFF4136);
            // The halo starts 2 dp outside the ring centre line and moves out by up to 6 dp more.
            canvas.drawCircle(center, center, radius + px(2f) + pulseFraction * px(6f), halo);
        }
        Paint ring = resetPaint();
        ring.setStyle(Paint.Style.STROKE);
        // With size 100 px, the ring has radius 42 and stroke 8.5, so its outer edge is at 46.25,
        // inside the half width of 50.
        ring.setStrokeWidth(size * 0.085f);
        ring.setColor(color);
        canvas.drawCircle(center, center, radius, ring);

        // Two rider figures: a circle head over an arc for the shoulders.
        float unit = size;
        float headRadius = unit * 0.052f;
        float headSpacing = unit * 0.105f;
        // With size 100 px, the heads sit at x 39.5 and 60.5, y 32.5, with radius 5.2.
        float headY = center - unit * 0.175f;
        float leftX = center - headSpacing;
        float rightX = center + headSpacing;
        Paint mark = resetPaint();
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(unit * 0.046f);
        mark.setStrokeCap(Paint.Cap.ROUND);
        mark.setColor(iconColor);
        canvas.drawCircle(leftX, headY, headRadius, mark);
        canvas.drawCircle(rightX, headY, headRadius, mark);
        float shoulderRadius = headRadius * 1.75f;
        float shoulderY = headY + headRadius * 2.55f;
        rect.set(leftX - shoulderRadius, shoulderY - shoulderRadius, leftX + shoulderRadius, shoulderY + shoulderRadius);
        // The arc runs from 201.6° to 338.4°, symmetric about 270° (straight up in Android's
        // clockwise angles), so it forms the top of each shoulder.
        canvas.drawArc(rect, 201.6f, 136.8f, false, mark);
        rect.set(rightX - shoulderRadius, shoulderY - shoulderRadius, rightX + shoulderRadius, shoulderY + shoulderRadius);
        canvas.drawArc(rect, 201.6f, 136.8f, false, mark);

        // Centre: the total, or "current/total" while amber and not yet complete.
        String count = status == StatusLevel.AMBER && current < total
                ? (current + "/" + total) : String.valueOf(total);
        Paint count_paint = resetPaint();
        count_paint.setColor(iconColor);
        count_paint.setTypeface(FontLoader.getBoldSans());
        count_paint.setTextAlign(Paint.Align.CENTER);
        // Two characters or fewer use the larger size; "3/8" has three and uses 0.22 of the icon
        // size.
        count_paint.setTextSize(unit * (count.length() <= 2 ? 0.30f : 0.22f));
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline until
        // the glyphs are vertically centred on centre plus 0.17 of the icon size.
        float countY = center + unit * 0.17f
                - (count_paint.descent() + count_paint.ascent()) / 2f;
        canvas.drawText(count, center, countY, count_paint);

        if (leftBadgeCount > 0) {
            // Counts above 9 are shown as "9+" so the text fits the small badge.
            drawBadge(canvas, size, leftBadgeCount > 9 ? "9+" : String.valueOf(leftBadgeCount));
        }

        // Top-right callout badge, only when its count is positive.
        if (rightBadgeCount > 0) {
            drawCallout(canvas, size, rightBadgeCount > 9 ? "9+" : String.valueOf(rightBadgeCount));
        }
        return bitmap;
    }

    public final void drawBadge(Canvas canvas, int size, String number) {
        float unit = size;
        float badgeCenterX = unit * 0.21f;
        float badgeCenterY = unit * 0.20f;
        float badgeRadius = unit * 0.17f;
        Paint fill = resetPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFFF4136);
        canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius, fill);

        Paint stroke = resetPaint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(px(1.5f));
        stroke.setColor(0xFFFFFFFF);
        canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius, stroke);

        Paint text = resetPaint();
        text.setColor(0xFFFFFFFF);
        text.setTypeface(FontLoader.getBoldSans());
        text.setTextAlign(Paint.Align.CENTER);
        // Two-character text such as "9+" uses a smaller scale, 1.05 times the radius, than a
        // single digit at 1.3.
        text.setTextSize(badgeRadius * (number.length() > 1 ? 1.05f : 1.3f));
        float textY = badgeCenterY - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(number, badgeCenterX, textY, text);
    }

    /** Rounded callout bubble with a tail pointing down, holding the given text. */
    public final void drawCallout(Canvas canvas, int size, String number) {
        float unit = size;
        float bubbleWidth = unit * 0.36f;
        float bubbleHeight = unit * 0.27f;
        float bubbleCenterX = unit * 0.75f;
        float bubbleCenterY = unit * 0.19f;
        float left = bubbleCenterX - bubbleWidth / 2f;
        float top = bubbleCenterY - bubbleHeight / 2f;
        float right = bubbleCenterX + bubbleWidth / 2f;
        float bottom = bubbleCenterY + bubbleHeight / 2f;
        // With size 100 px the bubble spans x 57 to 93 and y 5.5 to 32.5, with corners of radius
        // about 10.3.
        float cornerRadius = bubbleHeight * 0.38f;

        Paint fill = resetPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF2F80ED);
        path.reset();
        path.addRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, Path.Direction.CW);
        // The tail starts half a dp above the bubble bottom so its fill overlaps the bubble and
        // leaves no gap.
        path.moveTo(left + bubbleWidth * 0.18f, bottom - px(0.5f));
        path.lineTo(left + bubbleWidth * 0.42f, bottom - px(0.5f));
        // The tip lies to the left of the tail's base and 0.10 of the icon size below the bubble.
        path.lineTo(left + bubbleWidth * 0.12f, bottom + unit * 0.10f);
        path.close();
        canvas.drawPath(path, fill);

        Paint stroke = resetPaint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(px(1.2f));
        stroke.setColor(0xFFFFFFFF);
        // The white outline traces only the rounded rectangle, so the tail shows as fill without
        // an edge.
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, stroke);

        Paint text = resetPaint();
        text.setColor(0xFFFFFFFF);
        text.setTypeface(FontLoader.getBoldSans());
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(bubbleHeight * 0.62f);
        float textY = bubbleCenterY - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(number, bubbleCenterX, textY, text);
    }

    public final Paint resetPaint() {
        // Every caller gets the same Paint object, so settings from the previous step are cleared
        // here; reset also clears the anti-alias flag, hence setting it again.
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    public final float px(float dp) {
        return DisplayUtils.scaleDp(dp);
    }

    public final Canvas getCanvas(int size) {
        // A new bitmap and canvas are made only on first use or when the requested width changes;
        // otherwise the bitmap is cleared to fully transparent.
        if (bitmap == null || bitmap.getWidth() != size) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            bitmap.eraseColor(0);
        }
        return canvas;
    }
}
