/*
 * Builds a round, draggable map shortcut button whose icon is a bitmap redrawn whenever its state,
 * theme or pulse phase changes. The icon has a ring in the status colour, a stem with a triangular
 * head, and a count or label. Callers drive it through updateState, which drops repeated states,
 * clamps the count, starts or stops a looping pulse for SOS and then re-renders. Dragging,
 * resizing and saved placement are delegated to MapButtonDragHelper, which is given the button's
 * oval background as its border drawable. The pulse only runs while the button is attached to a
 * window.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Collections;
import java.util.List;

public class MapLiveEventButton implements PlacementSelectable, Themeable {

    public static final String PLACEMENT_ID = "live_event_shortcut";

    /**
     * Sizes and offsets are in dp and go through DisplayUtils.getScaledPx before use.
     */
    private static final int BUTTON_SIZE_DP = 80;
    private static final int BUTTON_SIZE_PORTRAIT_DP = 56;
    private static final int DEFAULT_LEFT_DP = 332;
    private static final int BUTTON_MARGIN_DP = 12;
    private static final int ICON_CANVAS_DP = 72;
    private static final int ICON_PADDING_DP = 4;

    /**
     * PAUSED and NEUTRAL share the same grey, and statusColor gives FINISHED the LIVE green.
     */
    private static final int COLOR_NEUTRAL = 0xFF9E9E9E;
    private static final int COLOR_JOIN = 0xFF00B4FF;
    private static final int COLOR_LIVE = 0xFF22C55E;
    private static final int COLOR_HELP = 0xFFF59E0B;
    private static final int COLOR_SOS = 0xFFE53935;
    private static final int COLOR_PAUSED = 0xFF9E9E9E;

    /**
     * Filled by loadThemeColors, each from one of two ARGB values picked by AppTheme.dynMap.
     */
    private int colorBg;
    private int colorBorder;
    private int colorOnSurface;

    /**
     * Must run before createButton, which reads colorBg and colorBorder. applyTheme calls it again
     * and pushes the new values to the existing drawable.
     */
    private void loadThemeColors() {
        colorBg = AppTheme.dynMap(0xCC1A1A2E, 0xCCFFFFFF);
        colorBorder = AppTheme.dynMap(0x33FFFFFF, 0x33000000);
        colorOnSurface = AppTheme.dynMap(0xFFFFFFFF, 0xFF15202B);
    }

    public enum Status {
        NEUTRAL,
        JOIN,
        LIVE,
        HELP,
        SOS,
        PAUSED,
        FINISHED
    }

    /**
     * onLongPress does nothing by default, yet once a listener is set every long press is
     * consumed.
     */
    public interface Listener {
        void onTap();

        default void onLongPress() {
        }
    }

    private final Context context;
    private final MapButtonDragHelper dragHelper;
    private final ImageButton button;

    private Listener listener;
    private Status status = Status.NEUTRAL;
    /**
     * Kept at zero or above by updateState.
     */
    private int live = 0;

    /**
     * Because status is never null after updateState normalises it, the null here means the first
     * updateState call never matches and always renders.
     */
    private Status lastStatus = null;
    private int lastLive = -1;

    private GradientDrawable buttonBg;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reused across renders and replaced only when the scaled pixel size changes, so each render
     * draws into the same bitmap object.
     */
    private Bitmap iconBitmap;
    private Canvas iconCanvas;

    /**
     * Non-null only while pulsing; createIcon draws the pulse ring only when it exists.
     */
    private ValueAnimator pulseAnimator;
    private float pulsePhase = 0f;

    public MapLiveEventButton(Context context) {
        this.context = context;
        loadThemeColors();
        this.button = createButton();

        // createButton has already set buttonBg, so the helper receives the real drawable rather
        // than null.
        dragHelper = new MapButtonDragHelper(button, PLACEMENT_ID);
        dragHelper.install();
        dragHelper.setBorderDrawable(buttonBg);
        dragHelper.setPlacementRequester(this);
        dragHelper.setTapFeedbackEnabled(true);

        // startPulse does nothing while detached, so a button put in SOS before attaching begins
        // pulsing here. Detaching stops the animator so it does not keep redrawing an unseen view.
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (status == Status.SOS) {
                    startPulse();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopPulse();
            }
        });

        // Draws the initial icon, a NEUTRAL ring with the count 0, before any updateState call.
        renderNow();
    }

    private boolean isPortraitNow() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The defaults follow the orientation at the moment of the call. Portrait gives a 56dp button
     * at 24dp left and 360dp top, and landscape an 80dp button at 332dp left and 12dp top.
     */
    private int defaultSizeDp() {
        return isPortraitNow() ? BUTTON_SIZE_PORTRAIT_DP : BUTTON_SIZE_DP;
    }

    private int defaultLeftDp() {
        return isPortraitNow() ? BUTTON_MARGIN_DP * 2 : DEFAULT_LEFT_DP;
    }

    private int defaultTopDp() {
        return isPortraitNow() ? 360 : BUTTON_MARGIN_DP;
    }

    private ImageButton createButton() {
        ImageButton btn = new ImageButton(context);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(defaultSizeDp()), DisplayUtils.getScaledPx(defaultSizeDp()));
        // Top-start gravity makes the margins act as offsets from the parent's top-left corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.setMargins(DisplayUtils.getScaledPx(defaultLeftDp()), DisplayUtils.getScaledPx(defaultTopDp()), 0, 0);
        btn.setLayoutParams(lp);

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(colorBg);
        bg.setStroke(DisplayUtils.getScaledPx(1), colorBorder);
        btn.setBackground(bg);
        buttonBg = bg;

        // At the default sizes, the 72dp icon fits exactly inside the 80dp landscape button after
        // 4dp of padding per side. The 56dp portrait button leaves only 48dp, so CENTER_INSIDE
        // scales the icon down there.
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btn.setPadding(DisplayUtils.getScaledPx(ICON_PADDING_DP),
                DisplayUtils.getScaledPx(ICON_PADDING_DP),
                DisplayUtils.getScaledPx(ICON_PADDING_DP),
                DisplayUtils.getScaledPx(ICON_PADDING_DP));
        btn.setContentDescription(context.getString(R.string.live_event_title));

        btn.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTap();
            }
        });

        // Without a listener the long press is not consumed.
        btn.setOnLongClickListener(v -> {
            if (listener != null) {
                listener.onLongPress();
                return true;
            }
            return false;
        });

        return btn;
    }

    /** Remet le bouton à sa position et taille par défaut selon l'orientation. */
    public void resetToDefaultLayout() {
        // Relies on the params being FrameLayout.LayoutParams; with none set, it leaves the button
        // untouched.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (lp == null) {
            return;
        }

        lp.gravity = Gravity.TOP | Gravity.START;
        lp.width = DisplayUtils.getScaledPx(defaultSizeDp());
        lp.height = DisplayUtils.getScaledPx(defaultSizeDp());
        lp.leftMargin = DisplayUtils.getScaledPx(defaultLeftDp());
        lp.topMargin = DisplayUtils.getScaledPx(defaultTopDp());
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        button.setLayoutParams(lp);
        // Clearing translation leaves the margins alone to decide where the button sits.
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    public void restoreSavedPosition() {
        dragHelper.restoreSavedPosition();
    }

    /**
     * A call with the same status and count as the last applied one returns early, so the pulse
     * and icon are not rebuilt. For example, LIVE with 3 followed by LIVE with 3 renders once, and
     * SOS with 3 after that starts the pulse and renders. A null status counts as NEUTRAL.
     */
    public void updateState(Status newStatus, int liveCount) {
        if (newStatus == null) {
            newStatus = Status.NEUTRAL;
        }
        // The raw liveCount is compared against the stored, already clamped count.
        if (newStatus == lastStatus && liveCount == lastLive) {
            return;
        }
        status = newStatus;
        live = Math.max(0, liveCount);
        lastStatus = newStatus;
        lastLive = live;

        if (newStatus == Status.SOS) {
            startPulse();
        } else {
            stopPulse();
        }

        renderNow();
    }

    /**
     * Keeps at most one animator. It returns if the button is detached or an animator is already
     * running, and discards a stopped one before creating a new one. The phase runs linearly from
     * 0 to 1 every 900 ms and repeats without end.
     */
    private void startPulse() {
        if (!button.isAttachedToWindow()) {
            return;
        }
        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) {
                return;
            }
            stopPulse();
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(900);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(animation -> {
            float nextPhase = (float) animation.getAnimatedValue();
            // Skips frames until the phase has moved at least 0.06 from the last drawn one, which
            // caps each 900 ms cycle at about 17 bitmap redraws.
            if (Math.abs(nextPhase - pulsePhase) < 0.06f) {
                return;
            }
            pulsePhase = nextPhase;
            renderNow();
        });
        pulseAnimator.start();
    }

    /**
     * Removing listeners before cancelling keeps the discarded animator from calling renderNow
     * again. Resetting the phase makes the next pulse start at the ring. It does not re-render;
     * updateState does that afterwards.
     */
    private void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulsePhase = 0f;
    }

    private void renderNow() {
        // After the first call, createIcon hands back the same bitmap object each time, with new
        // content drawn into it.
        button.setImageBitmap(createIcon());
    }

    private int statusColor() {
        switch (status) {
            case JOIN:
                return COLOR_JOIN;
            case LIVE:
                return COLOR_LIVE;
            case HELP:
                return COLOR_HELP;
            case SOS:
                return COLOR_SOS;
            case PAUSED:
                return COLOR_PAUSED;
            case FINISHED:
                return COLOR_LIVE;
            case NEUTRAL:
            default:
                return COLOR_NEUTRAL;
        }
    }

    /**
     * All drawing shares one Paint, so each call wipes the previous settings. A returned Paint
     * must be finished with before the next call, which createIcon does step by step.
     */
    private Paint freshPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    private Bitmap createIcon() {
        // s is the pixel size of the square icon, and every shape below is a fraction of it, so
        // the drawing scales with density.
        int s = DisplayUtils.getScaledPx(ICON_CANVAS_DP);
        if (iconBitmap == null || iconBitmap.getWidth() != s) {
            iconBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        } else {
            iconBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas c = iconCanvas;

        float cx = s / 2f;
        float cy = s / 2f;
        // For example, with s at 216 pixels the ring radius is about 90.7 and its stroke, s times
        // 0.085, is about 18.4.
        float ringRadius = s * 0.42f;
        int color = statusColor();

        // The pulse ring is drawn only while the animator exists. At phase 0 its alpha is 160 and
        // it sits 2dp outside the ring. At phase 0.5 the alpha is 80 and it sits halfway from there
        // to where its stroke meets the bitmap edge.
        if (status == Status.SOS && pulseAnimator != null) {
            Paint pulse = freshPaint();
            pulse.setStyle(Paint.Style.STROKE);
            pulse.setStrokeWidth(DisplayUtils.getScaledPx(3f));
            int pulseAlpha = Math.round((1f - pulsePhase) * 160f);
            // The phase-derived alpha goes into the top byte over the RGB of COLOR_SOS. At phase
            // 0.25 the alpha is round(0.75 × 160) = 120, giving 0x78E53935.
            pulse.setColor((pulseAlpha << 24) | 0xE53935);
            float pulseStart = DisplayUtils.getScaledPx(2f) + ringRadius;
            float pulseEnd = cx - pulse.getStrokeWidth() / 2f;
            c.drawCircle(cx, cy, pulseStart + pulsePhase * (pulseEnd - pulseStart), pulse);
        }

        Paint ring = freshPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(s * 0.085f);
        ring.setColor(color);
        c.drawCircle(cx, cy, ringRadius, ring);

        // The stem stands 0.10 s left of centre, running from 0.27 s above centre down to 0.02 s
        // above it. The triangular head starts at its top, reaches 0.24 s to the right and is 0.15
        // s tall.
        float arrowX = cx - s * 0.10f;
        float arrowTop = cy - s * 0.27f;
        Paint stem = freshPaint();
        stem.setStyle(Paint.Style.STROKE);
        stem.setStrokeCap(Paint.Cap.ROUND);
        stem.setStrokeWidth(s * 0.035f);
        stem.setColor(colorOnSurface);
        c.drawLine(arrowX, arrowTop, arrowX, cy - s * 0.02f, stem);

        Path head = new Path();
        head.moveTo(arrowX, arrowTop);
        head.lineTo(arrowX + s * 0.24f, arrowTop + s * 0.075f);
        head.lineTo(arrowX, arrowTop + s * 0.15f);
        head.close();
        Paint headPaint = freshPaint();
        headPaint.setStyle(Paint.Style.FILL);
        // NEUTRAL draws the head in the surface colour; every other status uses its status colour.
        headPaint.setColor(status == Status.NEUTRAL ? colorOnSurface : color);
        c.drawPath(head, headPaint);

        // JOIN shows a localised label, FINISHED a check mark, and every other status the clamped
        // count.
        String count;
        if (status == Status.JOIN) {
            count = context.getString(R.string.live_event_button_join);
        } else if (status == Status.FINISHED) {
            count = "✓";
        } else {
            count = String.valueOf(live);
        }
        Paint num = freshPaint();
        num.setColor(colorOnSurface);
        num.setTypeface(FontCache.systemBold());
        num.setTextAlign(Paint.Align.CENTER);
        // Up to two characters use the larger size. A longer string, such as a count of 100 or a
        // JOIN label of three or more characters, drops to 0.17 s.
        num.setTextSize(count.length() <= 2 ? s * 0.28f : s * 0.17f);
        float numY = cy + s * 0.17f;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline until
        // the glyphs are centred on cy + 0.17 s rather than sitting on it.
        numY -= (num.descent() + num.ascent()) / 2f;
        c.drawText(count, cx, numY, num);

        return iconBitmap;
    }

    public View getView() {
        return button;
    }

    /**
     * Updates the existing drawable in place, so the border drawable held by the drag helper stays
     * the same object, then redraws the icon in the new colours.
     */
    @Override
    public void applyTheme() {
        loadThemeColors();
        if (buttonBg != null) {
            buttonBg.setColor(colorBg);
            buttonBg.setStroke(DisplayUtils.getScaledPx(1), colorBorder);
        }
        renderNow();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void exitResizeMode() {
        dragHelper.exitResizeMode();
    }

    public void reloadForActiveProfile() {
        dragHelper.reloadForActiveProfile();
    }

    @Override
    public String getPlacementId() {
        return PLACEMENT_ID;
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(R.string.map_overlay_title_live_event_shortcut);
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        dragHelper.setPlacementSelected(selected);
    }

    /**
     * Switches the drag helper between resize mode and normal mode.
     */
    @Override
    public void toggleResize() {
        if (dragHelper.isInResizeMode()) {
            dragHelper.exitResizeMode();
        } else {
            dragHelper.beginResizeMode();
        }
    }

    @Override
    public boolean isResizing() {
        return dragHelper.isInResizeMode();
    }

    /**
     * Passes resetToDefaultLayout to the drag helper along with the reset.
     */
    @Override
    public void resetPlacement() {
        dragHelper.resetPlacement(this::resetToDefaultLayout);
    }

    public void resetPlacementForCurrentOrientation() {
        dragHelper.resetPlacementForCurrentOrientation(this::resetToDefaultLayout);
    }

    /**
     * The shortcut cannot be removed, can be reset, and offers no extra placement options.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isResettable() {
        return true;
    }

    @Override
    public List<PlacementSelectable.PlacementOption> getPlacementOptions() {
        return Collections.emptyList();
    }
}
