/*
 * Draws and places a round, tappable live-event shortcut button on the map. The icon is a bitmap
 * redrawn into one reused buffer whenever the state, count, theme colours or pulse progress
 * change. setState is the entry point for state and count. In SOS it starts a repeating animator
 * whose updates redraw the icon with an expanding ring. Position and size come from
 * orientation-dependent margins and are applied through the MapOverlay, which also handles edit
 * mode and restoring the position.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Collections;
import java.util.List;

public class LiveEventShortcut implements Placement, Lifecycle {

    public interface ShortcutListener {
        void onClick();
        void onLongClick();
    }

    public enum ShortcutState {
        NEUTRAL,
        JOIN,
        LIVE,
        HELP,
        SOS,
        PAUSED,
        FINISHED
    }

    public final Context context;
    public final ImageButton shortcutButton;
    public final MapOverlay placement;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public GradientDrawable background;

    public int fillColor;
    public int strokeColor;
    public int accentColor;

    public ShortcutListener listener;

    public ShortcutState state = ShortcutState.NEUTRAL;
    public ShortcutState lastState;

    /**
     * Count shown in the label. setState clamps it to zero or more.
     */
    public int count;
    /**
     * Starts at -1 and lastState starts null, so the first setState call never matches and always
     * applies.
     */
    public int lastCount = -1;

    public Bitmap iconBitmap;
    public Canvas iconCanvas;

    public ValueAnimator pulseAnimator;
    public float pulseProgress;

    public LiveEventShortcut(Context context) {
        this.context = context;

        // Must run before createButton, which reads fillColor and strokeColor, and which assigns
        // the background that is then handed to the overlay.
        loadColors();

        shortcutButton = createButton();
        placement = new MapOverlay(shortcutButton, "live_event_shortcut");
        placement.attachTouchListener();
        placement.setBorderDrawable(background);
        placement.setListener(this);
        placement.setDimOnTouch(true);

        shortcutButton.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (state == ShortcutState.SOS) {
                    startAnimation();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopAnimation();
            }
        });

        refreshIcon();
    }

    @Override
    public String getPlacementId() {
        return "live_event_shortcut";
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(ResourceIds2.fb0);
    }

    public View getView() {
        return shortcutButton;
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
    public List<PlacementOption> getPlacementOptions() {
        return Collections.emptyList();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        placement.setHighlighted(selected);
    }

    @Override
    public boolean isPlacementSelected() {
        // Selection is reported from edit mode, not from the highlight set by
        // setPlacementSelected.
        return placement.isEditing();
    }

    @Override
    public void showPlacement() {
        // Each call toggles edit mode.
        if (placement.isEditing()) {
            placement.exitEditMode();
        } else {
            placement.enterEditMode();
        }
    }

    public void resetPlacement() {
        placement.restoreLater();
    }

    @Override
    public void onDismissed() {
        placement.resetPosition(this::applyLayoutParams);
    }

    public void hide() {
        placement.exitEditMode();
    }

    public void bindLayout() {
        placement.restoreAfterLayout(this::applyLayoutParams);
    }

    public void relayout() {
        placement.resetCurrentScale(this::applyLayoutParams);
    }

    @Override
    public void reset() {
        loadColors();

        if (background != null) {
            background.setColor(fillColor);
            background.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        }

        refreshIcon();
    }

    public void setListener(ShortcutListener listener) {
        this.listener = listener;
    }

    /**
     * A null state is treated as NEUTRAL. Repeated calls with the same state and count return
     * early without restarting the animation or redrawing.
     */
    public void setState(ShortcutState newState, int newCount) {
        if (newState == null) {
            newState = ShortcutState.NEUTRAL;
        }

        if (newState == lastState && newCount == lastCount) {
            return;
        }

        state = newState;
        count = Math.max(0, newCount);

        lastState = newState;
        lastCount = count;

        // Entering SOS starts the pulse; any other state stops it and resets pulseProgress to 0.
        if (state == ShortcutState.SOS) {
            startAnimation();
        } else {
            stopAnimation();
        }

        refreshIcon();
    }

    /**
     * Reapplies orientation-dependent size and margins. It clears translation so that only the
     * margins decide the position. It does nothing when the button has no layout params yet.
     */
    public void applyLayoutParams() {
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) shortcutButton.getLayoutParams();

        if (params == null) {
            return;
        }

        params.gravity = Gravity.TOP | Gravity.START;
        params.width = DisplayUtils.getScaledPx(getButtonSize());
        params.height = DisplayUtils.getScaledPx(getButtonSize());

        params.leftMargin = DisplayUtils.getScaledPx(getLeftMargin());
        params.topMargin = DisplayUtils.getScaledPx(getTopMargin());
        params.rightMargin = 0;
        params.bottomMargin = 0;

        shortcutButton.setLayoutParams(params);
        shortcutButton.setTranslationX(0f);
        shortcutButton.setTranslationY(0f);
    }

    private boolean isPortrait() {
        return context.getResources()
                .getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private int getLeftMargin() {
        // Values are in unscaled units passed to getScaledPx: portrait puts a 56-unit button at
        // (24, 360), landscape an 80-unit button at (332, 12).
        return isPortrait() ? 24 : 332;
    }

    private int getTopMargin() {
        return isPortrait() ? 360 : 12;
    }

    private int getButtonSize() {
        return isPortrait() ? 56 : 80;
    }

    private void loadColors() {
        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        accentColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
    }

    private ImageButton createButton() {
        ImageButton button = new ImageButton(context);

        int size = DisplayUtils.getScaledPx(getButtonSize());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.TOP | Gravity.START;
        params.setMargins(DisplayUtils.getScaledPx(getLeftMargin()), DisplayUtils.getScaledPx(getTopMargin()), 0, 0);
        button.setLayoutParams(params);

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.OVAL);
        buttonBackground.setColor(fillColor);
        buttonBackground.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        button.setBackground(buttonBackground);
        background = buttonBackground;

        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        int padding = DisplayUtils.getScaledPx(4);
        button.setPadding(padding, padding, padding, padding);

        button.setContentDescription(context.getString(ResourceIds2.Q30));

        button.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick();
            }
        });

        // Consumes the long press only when a listener is set, so without one the event is left
        // unhandled.
        button.setOnLongClickListener(view -> {
            if (listener != null) {
                listener.onLongClick();
                return true;
            }
            return false;
        });

        return button;
    }

    /**
     * Does nothing when detached or when a pulse is already running. A stopped leftover animator
     * is cleared before a new one is built.
     */
    private void startAnimation() {
        if (!shortcutButton.isAttachedToWindow()) {
            return;
        }

        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) {
                return;
            }
            stopAnimation();
        }

        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        // One cycle takes 900 ms, with progress rising linearly from 0 to 1 and then repeating.
        pulseAnimator.setDuration(900);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(animation -> {
            float newValue = (float) animation.getAnimatedValue();
            // Skip redraws for very small progress steps
            if (Math.abs(newValue - pulseProgress) < 0.06f) {
                return;
            }

            pulseProgress = newValue;
            refreshIcon();
        });
        pulseAnimator.start();
    }

    private void stopAnimation() {
        if (pulseAnimator != null) {
            // Listeners are removed before cancel so that no further update redraws the icon after
            // the stop.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }

        pulseProgress = 0f;
    }

    private void refreshIcon() {
        shortcutButton.setImageBitmap(renderIcon());
    }

    private Bitmap renderIcon() {
        int size = DisplayUtils.getScaledPx(72);

        // The buffer is reallocated only when the scaled size changes; otherwise it is cleared and
        // drawn over again.
        if (iconBitmap == null || iconBitmap.getWidth() != size) {
            iconBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(android.graphics.Color.TRANSPARENT);
        }

        Canvas canvas = iconCanvas;

        float cx = size / 2f;
        float cy = size / 2f;
        // With a 72-pixel bitmap: radius is 30.24 and the main ring stroke is about 6.12 pixels.
        float radius = size * 0.42f;
        float strokeWidth = size * 0.085f;

        int stateColor = getStateColor();

        // Expanding, fading ring while SOS is active
        if (state == ShortcutState.SOS && pulseAnimator != null) {
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(DisplayUtils.scaleDp(3f));

            // The alpha fades linearly: progress 0 gives 160, 0.5 gives 80 and 1 gives 0. It is
            // shifted into the top byte over a fixed RGB value.
            int alpha = Math.round((1f - pulseProgress) * 160f);
            paint.setColor((alpha << 24) | 0x00E53935);

            // The ring radius grows from radius + 2 dp until its outer edge meets the bitmap edge
            // over one cycle.
            float ringStart = radius + DisplayUtils.scaleDp(2f);
            // Half the 3 dp stroke is subtracted so that the ring's outer edge stops at the bitmap
            // edge instead of being clipped.
            float ringEnd = cx - DisplayUtils.scaleDp(3f) / 2f;
            canvas.drawCircle(
                    cx,
                    cy,
                    ringStart
                            + pulseProgress * (ringEnd - ringStart),
                    paint
            );
        }

        // Each getPaint call returns the same Paint after a reset, so every paint variable below
        // refers to one object and no earlier setting carries over.
        Paint paint = getPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(stateColor);

        canvas.drawCircle(cx, cy, radius, paint);

        // The pole runs from 0.27·size above the centre down to 0.02·size above it. The triangle
        // is 0.24·size wide and 0.15·size tall, starting at the pole top.
        float flagX = cx - size * 0.10f;
        float flagTopY = cy - size * 0.27f;

        Paint poleAndFlagPaint = getPaint();
        poleAndFlagPaint.setStyle(Paint.Style.STROKE);
        poleAndFlagPaint.setStrokeCap(Paint.Cap.ROUND);
        poleAndFlagPaint.setStrokeWidth(size * 0.035f);
        poleAndFlagPaint.setColor(accentColor);

        canvas.drawLine(
                flagX,
                flagTopY,
                flagX,
                cy - size * 0.02f,
                poleAndFlagPaint
        );

        Path flag = new Path();
        flag.moveTo(flagX, flagTopY);
        flag.lineTo(flagX + size * 0.24f, flagTopY + size * 0.075f);
        flag.lineTo(flagX, flagTopY + size * 0.15f);
        flag.close();

        Paint flagPaint = getPaint();
        flagPaint.setStyle(Paint.Style.FILL);
        // NEUTRAL draws the flag in the accent colour so it stays visible against the grey ring;
        // other states fill it with the state colour.
        flagPaint.setColor(state == ShortcutState.NEUTRAL ? accentColor : stateColor);
        canvas.drawPath(flag, flagPaint);

        String label;

        if (state == ShortcutState.JOIN) {
            label = context.getString(ResourceIds2.D00);
        } else if (state == ShortcutState.FINISHED) {
            label = "✓";
        } else {
            // Every state other than JOIN and FINISHED, including SOS and PAUSED, shows the
            // clamped count.
            label = String.valueOf(count);
        }

        Paint textPaint = getPaint();
        textPaint.setColor(accentColor);
        textPaint.setTypeface(FontLoader.getBoldSans());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Labels of up to two characters use 0.28·size; longer ones such as the count 100 drop to
        // 0.17·size.
        textPaint.setTextSize(size * (label.length() <= 2 ? 0.28f : 0.17f));

        float textY = cy
                + size * 0.17f
                - (textPaint.descent() + textPaint.ascent()) / 2f;

        canvas.drawText(label, cx, textY, textPaint);

        // Always the same bitmap object, rewritten in place on each call.
        return iconBitmap;
    }

    // Ring colour for the current state
    private int getStateColor() {
        // JOIN takes the theme primary colour. LIVE and FINISHED share one fixed colour, and
        // PAUSED, NEUTRAL and anything else fall back to another.
        switch (state) {
            case JOIN:
                return getLiveColor();

            case LIVE:
            case FINISHED:
                return 0xFF22C55E;

            case HELP:
                return 0xFFF59E0B;

            case SOS:
                return 0xFFE53935;

            case PAUSED:
            case NEUTRAL:
            default:
                return 0xFF9E9E9E;
        }
    }

    private Paint getPaint() {
        // Clearing the style, stroke, typeface and alignment left by the previous draw call is
        // required because one Paint is shared by every drawing step.
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }


    public static int getLiveColor() {
        return ThemeManager.getPrimaryColor();
    }
}
