/*
 * A round map shortcut button whose icon is redrawn into a bitmap to show share state, a viewer
 * count and optional warning, arrow and numeric badges. The constructor builds the ImageButton and
 * wraps it in a MapOverlay, and the Placement methods forward placement and edit-mode actions to
 * that overlay. Callers push state through update or updateFull. A real change stores the values,
 * starts or stops the pulse animation and calls renderIcon, which draws every layer into one
 * reused bitmap with one shared Paint. The pulse runs only while the state is LIVE and the button
 * is attached to a window.
 */
package com.renvaren.dmdplayground.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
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

public class TripShareButton implements Placement, Lifecycle {

    public enum ShareState {
        NEUTRAL, LIVE, PAUSED, OFFLINE
    }

    public interface TapListener {
        void onTap();

        void onLongTap();
    }

    private static final String MAP_BUTTON_PLACEMENT_ID = "trip_share_shortcut";

    /**
     * Geometry constants are fractions of the icon's side length, so the drawing scales with its
     * pixel size.
     */
    private static final float RING_WIDTH_FRACTION = 0.085f;
    private static final float BEACON_RADIUS = 0.055f;
    private static final float TIER_BASE_Y_FRACTION = -0.09f;

    private static final float TIER_MIN_RADIUS_FRACTION = 0.08f;
    private static final float TIER_GAP_FRACTION = 0.065f;
    private static final int TIER_COUNT = 2;
    private static final float WARNING_BADGE_RADIUS_FRACTION = 0.15f;
    private static final float ARROW_RADIUS_FRACTION = 0.15f;

    private static final float RING_RADIUS_FRACTION = 0.42f;
    private static final float MAP_ICON_BASE_DP = 72f;
    private static final int ORANGE = 0xFFFF4136;

    public final ImageButton button;
    public final Context context;
    public final MapOverlay shortcut;
    public GradientDrawable background;
    public Canvas iconCanvas;
    public Bitmap iconBitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Non-null only between startPulse and stopPulse; renderIcon draws the pulse ring only while
     * it exists.
     */
    public ValueAnimator pulseAnimator;

    public int fillColor;
    public int strokeColor;
    public int iconColor;

    /**
     * Current values drawn by renderIcon; the last* copies below let updateFull skip calls that
     * change nothing. lastState starts null, which no stored state equals, so the first update
     * always redraws.
     */
    public ShareState state = ShareState.NEUTRAL;
    public int count = 0;
    public boolean showWarning = false;
    public int badgeCount = 0;
    public boolean showArrow = false;
    public float pulsePhase = 0f;

    public ShareState lastState = null;
    public int lastCount = -1;
    public boolean lastShowArrow = false;
    public boolean lastShowWarning = false;
    public int lastBadgeCount = -1;
    public TapListener listener;

    public TripShareButton(Context context) {
        this.context = context;
        // Colors must load before createButton, which paints the background with them and stores
        // it in background for the overlay's border.
        loadColors();
        button = createButton();
        shortcut = new MapOverlay(button, MAP_BUTTON_PLACEMENT_ID);
        shortcut.attachTouchListener();
        shortcut.setBorderDrawable(background);
        shortcut.setListener(this);
        shortcut.setDimOnTouch(true);
        // startPulse refuses to run while detached, so the pulse is restarted on attach if the
        // state is still LIVE, and stopped on detach.
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                if (state == ShareState.LIVE) {
                    startPulse();
                }
            }

            @Override public void onViewDetachedFromWindow(View v) {
                stopPulse();
            }
        });
        refreshIcon();
    }

    private boolean isPortrait() {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public String getPlacementId() {
        return MAP_BUTTON_PLACEMENT_ID;
    }

    @Override
    public String getPlacementTitle() {
        return context.getString(ResourceIds2.trip_share_shortcut_title);
    }

    @Override
    public List getPlacementOptions() {
        return Collections.emptyList();
    }


    public View getView() {
        return button;
    }

    public void attachRefresh() {
        shortcut.restoreAfterLayout(this::applyLayout);
    }

    public void detachRefresh() {
        shortcut.resetCurrentScale(this::applyLayout);
    }

    @Override
    public boolean isVisibleOnMap() {
        return false;
    }

    /**
     * Reapplies orientation-dependent size and margins pinned to the top-left and clears any
     * translation; it does nothing if the button has no layout params yet. Portrait gives a 56 dp
     * button at 24 dp left and 240 dp top, landscape an 80 dp button at 188 dp and 12 dp.
     */
    public void applyLayout() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        if (params == null) return;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = params.height = dp(buttonSize());
        params.leftMargin = dp(marginLeft());
        params.topMargin = dp(marginTop());
        params.rightMargin = 0;
        params.bottomMargin = 0;
        button.setLayoutParams(params);
        button.setTranslationX(0f);
        button.setTranslationY(0f);
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public void onDismissed() {
        shortcut.resetPosition(this::applyLayout);
    }

    @Override
    public boolean isPlacementSelected() {
        return shortcut.isEditing();
    }

    @Override
    public void setPlacementSelected(boolean selected) {
        shortcut.setHighlighted(selected);
    }

    /**
     * Each call toggles the overlay between edit mode and normal mode.
     */
    @Override
    public void showPlacement() {
        if (shortcut.isEditing()) {
            shortcut.exitEditMode();
        } else {
            shortcut.enterEditMode();
        }
    }

    public void collapse() {
        shortcut.exitEditMode();
    }

    @Override
    public void reset() {
        loadColors();
        if (background != null) {
            background.setColor(fillColor);
            background.setStroke(dp(1), strokeColor);
        }
        refreshIcon();
    }

    public void reset2() {
        shortcut.restoreLater();
    }

    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    public void update(ShareState state, int viewerCount, boolean showArrow, boolean showWarning) {
        updateFull(state, viewerCount, showArrow, showWarning, 0);
    }

    public void updateFull(ShareState state, int viewerCount, boolean showArrow, boolean showWarning, int badgeCount) {
        // A null state counts as NEUTRAL, and negative counts as 0.
        ShareState s = state == null ? ShareState.NEUTRAL : state;
        int c = Math.max(0, viewerCount);
        int b = Math.max(0, badgeCount);
        // All five values must match the last drawn ones to skip. Any difference stores them,
        // adjusts the pulse and redraws.
        if (s == lastState && viewerCount == lastCount && showArrow  == lastShowArrow && showWarning == lastShowWarning && b == lastBadgeCount) {
            return;
        }
        this.state = s;
        this.count = c;
        this.showArrow = showArrow;
        this.showWarning = showWarning;
        this.badgeCount = b;

        lastState = s;
        lastCount = c;
        lastShowArrow = showArrow;
        lastShowWarning = showWarning;
        lastBadgeCount = b;

        if (s == ShareState.LIVE) startPulse();
        else stopPulse();
        refreshIcon();
    }

    private int stateColor() {
        // LIVE uses the same value as ORANGE, PAUSED the same as the warning disc, and NEUTRAL
        // falls to the default.
        return switch (state) {
            case LIVE -> 0xFFFF4136;
            case PAUSED -> 0xFFFFA726;
            case OFFLINE -> 0xFF78909C;
            default -> 0xFF9E9E9E;
        };
    }

    private void loadColors() {
        // ThemeManager chooses each color from two fixed values.
        fillColor = ThemeManager.resolveColorAlt(0xCC1A1A2E, 0xCCFFFFFF);
        strokeColor = ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000);
        iconColor = ThemeManager.resolveColorAlt(0xFFFFFFFF, 0xFF15202B);
    }

    private void refreshIcon() {
        button.setImageBitmap(renderIcon());
    }

    /**
     * Does nothing when detached or when an animator is already running; a stopped leftover
     * animator is torn down and replaced.
     */
    private void startPulse() {
        if (!button.isAttachedToWindow()) return;
        if (pulseAnimator != null) {
            if (pulseAnimator.isRunning()) return;
            stopPulse();
        }
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        // One linear 0-to-1 sweep every 1400 ms, repeated until stopPulse cancels it.
        pulseAnimator.setDuration(1400);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.addUpdateListener(anim -> {
            float phase = (float) anim.getAnimatedValue();

            // Skip redraws for small phase changes
            if (Math.abs(phase - pulsePhase) < 0.06f) return;
            // At linear speed a 0.06 phase step is about 84 ms, so the icon redraws roughly 17
            // times per cycle.
            pulsePhase = phase;
            refreshIcon();
        });
        pulseAnimator.start();
    }

    private void stopPulse() {
        if (pulseAnimator != null) {
            // Listeners are removed before cancel so no callback redraws the icon afterwards. The
            // phase resets so the next pulse starts from the inner radius.
            pulseAnimator.removeAllUpdateListeners();
            pulseAnimator.removeAllListeners();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        pulsePhase = 0f;
    }

    private Canvas canvasFor(int iconPx) {
        // Reuses the bitmap when the pixel size is unchanged, clearing it to transparent.
        // Otherwise it allocates a new bitmap and canvas.
        if (iconBitmap != null && iconBitmap.getWidth() == iconPx) {
            iconBitmap.eraseColor(0);
        } else {
            iconBitmap = Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        }
        return iconCanvas;
    }

    private ImageButton createButton() {
        ImageButton view = new ImageButton(context);
        int sizePx = dp(buttonSize());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.START | Gravity.TOP;
        params.setMargins(dp(marginLeft()), dp(marginTop()), 0, 0);
        view.setLayoutParams(params);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(fillColor);
        drawable.setStroke(dp(1), strokeColor);
        view.setBackground(drawable);
        background = drawable;
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(4);
        view.setPadding(pad, pad, pad, pad);
        // Taps and long taps go to the current listener, if any. A long tap without one returns
        // false, leaving the event unconsumed.
        view.setOnClickListener(viewButton -> {
            Log.v("TripShare", "map button tap, listener=" + (listener != null));
            if (listener != null) {
                listener.onTap();
            }
        });
        view.setOnLongClickListener(viewButton -> {
            if (listener != null) {
                listener.onLongTap();

                return true;
            }
            return false;
        });
        return view;
    }



    /**
     * Draws back to front: pulse ring, state ring, beacon dot, two arcs above it and the viewer
     * count. The warning (top-left), arrow (top-right) and badge (bottom-right) go on last. The
     * returned bitmap is the same reused object each time.
     */
    private Bitmap renderIcon() {
        int iconPx = dp((int) MAP_ICON_BASE_DP);
        Canvas canvas = canvasFor(iconPx);
        float unit = iconPx;
        float centerX = unit / 2f;
        float centerY = unit / 2f;
        // At a 72 px icon the ring radius is about 30.2 px with a 6.1 px stroke.
        float radius = unit * RING_RADIUS_FRACTION;

        int red = stateColor();
        // The pulse ring needs both LIVE and an existing animator, so a LIVE button that is
        // detached draws no pulse.
        if (state == ShareState.LIVE && pulseAnimator!= null) {
            Paint pulse = resetPaint();
            pulse.setStyle(Paint.Style.STROKE);
            pulse.setStrokeWidth(dpFloat(2.5f));
            // Alpha fades from 110 to 0 while the radius grows until the stroke reaches the
            // bitmap edge. For example, phase 0.5 gives alpha 55.
            int alpha = Math.round((1f - pulsePhase) * 110f);
            pulse.setColor((alpha << 24) | (ORANGE & 0x00FFFFFF));
            // At one pixel per dp with a 72 px icon and 2.5 px stroke, the ring grows from about
            // 32.2 px to 34.75 px.
            float pulseStart = radius + dpFloat(2f);
            float pulseEnd = centerX - pulse.getStrokeWidth() / 2f;
            canvas.drawCircle(centerX, centerY, pulseStart + pulsePhase * (pulseEnd - pulseStart), pulse);
        }
        Paint ring = resetPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(unit * RING_WIDTH_FRACTION);
        ring.setColor(red);
        canvas.drawCircle(centerX, centerY, radius, ring);

        Paint beacon = resetPaint();
        beacon.setStyle(Paint.Style.FILL);
        beacon.setColor(iconColor);
        float beaconY = centerY + unit * TIER_BASE_Y_FRACTION;
        canvas.drawCircle(centerX, beaconY, unit * BEACON_RADIUS, beacon);

        Paint tiers = resetPaint();
        tiers.setStyle(Paint.Style.STROKE);
        tiers.setStrokeCap(Paint.Cap.ROUND);
        tiers.setStrokeWidth(unit * 0.04f);
        tiers.setColor(iconColor);
        // At 72 px the arcs have radii of about 10.4 px and 15.1 px. Each sweeps 120 degrees from
        // 210, which on the canvas is the top of the circle.
        for (int i = 1; i <= TIER_COUNT; i++) {
            float arcRadius = unit * (TIER_MIN_RADIUS_FRACTION + i * TIER_GAP_FRACTION);
            oval.set(centerX - arcRadius, beaconY - arcRadius, centerX + arcRadius, beaconY + arcRadius);
            canvas.drawArc(oval, 210f, 120f, false, tiers);
        }

        String label = String.valueOf(count);
        Paint labelPaint = resetPaint();
        labelPaint.setColor(iconColor);
        labelPaint.setTypeface(FontLoader.getBoldSans());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // One- and two-digit counts use 0.30 of the icon size and longer ones 0.22, so 150 at 72
        // px is drawn at about 15.8 px.
        labelPaint.setTextSize(unit * (label.length() <= 2 ? 0.30f : 0.22f));
        // Subtracting half of descent plus ascent centres the text vertically on a point 0.18 of
        // the icon below the centre.
        float textY = centerY + unit * 0.18f - (labelPaint.descent() + labelPaint.ascent()) / 2f;
        canvas.drawText(label, centerX, textY, labelPaint);


        if (showWarning) drawWarning(canvas, iconPx);
        if (showArrow) drawArrow(canvas, iconPx);

        if (badgeCount > 0) drawBadge(canvas, iconPx, badgeCount);
        return iconBitmap;
    }

    public final void drawBadge(Canvas canvas, int iconPx, int n) {
        // Counts above 9 show as "9+"; that two-character form gets a slightly larger disc and
        // smaller text relative to it.
        String text = n > 9 ? "9+" : String.valueOf(n);
        float radius = iconPx * (text.length() > 1 ? 0.17f : 0.15f);
        float edge = iconPx * 0.79f;

        Paint fill = resetPaint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF1E6FE8);
        canvas.drawCircle(edge, edge, radius, fill);

        Paint rim = resetPaint();
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(dpFloat(1.5f));
        rim.setColor(0xFFFFFFFF);
        canvas.drawCircle(edge, edge, radius, rim);

        Paint labelPaint = resetPaint();
        labelPaint.setColor(0xFFFFFFFF);
        labelPaint.setTypeface(FontLoader.getBoldSans());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(radius * (text.length() > 1 ? 1.05f : 1.4f));
        float baseline = edge - (labelPaint.descent() + labelPaint.ascent()) / 2f;
        canvas.drawText(text, edge, baseline, labelPaint);
    }

    public final void drawArrow(Canvas canvas, int iconPx) {
        float radius = iconPx * ARROW_RADIUS_FRACTION;
        float centerX = iconPx * 0.79f;
        float centerY = iconPx * 0.20f;

        Paint disc = resetPaint();
        disc.setStyle(Paint.Style.FILL);
        disc.setColor(iconColor);
        canvas.drawCircle(centerX, centerY, radius, disc);

        Paint arrow = resetPaint();
        arrow.setStyle(Paint.Style.STROKE);
        arrow.setStrokeCap(Paint.Cap.ROUND);
        arrow.setStrokeWidth(dpFloat(1.6f));
        // The arrow strokes take the button's fill color with its alpha forced to full.
        arrow.setColor(0xFF000000 | (fillColor & 0x00FFFFFF));
        canvas.drawLine(centerX, centerY, centerX, centerY - radius * 0.6f, arrow);
        canvas.drawLine(centerX, centerY, centerX + radius * 0.45f, centerY + radius * 0.20f, arrow);

        Paint ring = resetPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpFloat(1.2f));
        ring.setColor(0xFFFFFFFF);
        canvas.drawCircle(centerX, centerY, radius, ring);
    }

    public final void drawWarning(Canvas canvas, int iconPx) {
        float radius = iconPx * WARNING_BADGE_RADIUS_FRACTION;
        float left = iconPx * 0.21f;
        float top = iconPx * 0.20f;

        Paint disc = resetPaint();
        disc.setStyle(Paint.Style.FILL);
        disc.setColor(0xFFFFA726);
        canvas.drawCircle(left, top, radius, disc);

        Paint ring = resetPaint();
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(dpFloat(1.5f));
        ring.setColor(0xFFFFFFFF);
        canvas.drawCircle(left, top, radius, ring);

        Paint mark = resetPaint();
        mark.setColor(0xFFFFFFFF);
        mark.setTypeface(FontLoader.getBoldSans());
        mark.setTextAlign(Paint.Align.CENTER);
        mark.setTextSize(radius * 1.5f);
        float baseline = top - (mark.descent() + mark.ascent()) / 2f;
        canvas.drawText("!", left, baseline, mark);
    }

    /**
     * Every draw step shares this one Paint, and resetting it changes any earlier reference too.
     * Each step must finish with its paint before the next call.
     */
    private Paint resetPaint() {
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Shared rect for the tier arcs, refilled on each loop pass instead of allocated.
     */
    public final RectF oval = new RectF();

    private int marginLeft() {
        return isPortrait() ? 24 : 188;
    }

    private int buttonSize() {
        return isPortrait() ? 56 : 80;
    }

    private int marginTop() {
        return isPortrait() ? 240 : 12;
    }

    private int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }
    private float dpFloat(float dp) {
        return DisplayUtils.scaleDp(dp);
    }
}
