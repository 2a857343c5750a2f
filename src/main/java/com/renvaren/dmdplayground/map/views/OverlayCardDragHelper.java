/*
 * Gives a map overlay card, which lives in a FrameLayout wrapper, touch handling for dragging,
 * resizing and tapping, and stores its position and scale in SharedPreferences keyed by profile
 * and orientation. attachTo loads the saved scales and installs the touch listener, and
 * restorePosition then places the card once layout has run. Touches depend on the shared placement
 * flag in MapOverlayCard and on resize mode. Outside both, holding the card for three seconds asks
 * for placement mode. Inside either, a touch drags the card on absolute margins, or, on the
 * bottom-right handle while resizing, changes its scale. Position is saved when a drag ends, and
 * scale is saved when a resize ends or resize mode exits.
 */
package com.renvaren.dmdplayground.map.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.MapPreferenceUtils;
import com.renvaren.dmdplayground.map.PlacementSnap;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;

public class OverlayCardDragHelper {

    public interface OnDragStartListener {
        void onDragStart();
    }
    public interface OnResizeModeChangedListener {
        void onResizeModeChanged(boolean active);
    }

    //notified when the card's position or size changes
    public interface OnCardMovedListener {
        void onCardMoved();
    }

    public interface OnTapListener {
        void onTap();
    }

    /**
     * One preferences file holds every card's keys, so each key starts with persistKeyPrefix to
     * keep cards apart.
     */
    private static final String PREFS_NAME = "map_overlays";

    /**
     * Scales driven by resize drags are clamped to 0.6 through 2.5. Values loaded or seeded from
     * outside are not clamped.
     */
    private static final float MIN_SCALE = 0.6f;
    private static final float MAX_SCALE = 2.5f;

    /**
     * The touch zone for grabbing the handle is 8dp larger than the drawn handle, a 36dp square in
     * the wrapper's bottom-right corner.
     */
    private static final int RESIZE_HANDLE_SIZE_DP = 28;

    /**
     * Used twice: a drag starts only after the card would move more than 8dp (summing the x and y
     * distances), and when PlacementSnap is off a released drag is rounded to an 8dp grid.
     */
    private static final int SNAP_GRID_DP = 8;

    /**
     * An independent-axis resize rebuilds the card at most once per 16 ms.
     */
    private static final long LIVE_RESIZE_THROTTLE_MS = 16;

    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private static final int COLOR_SELECTED = 0xFF4CAF50;

    private final Context context;
    private FrameLayout wrapper;
    private GradientDrawable cardBackground;
    /**
     * Base of every key this helper reads or writes. For example, a prefix P in portrait gives
     * P_port_x, P_port_y and P_port_scaleX.
     */
    private String persistKeyPrefix;
    private PlacementSelectable placementRequester;

    /**
     * The offset from the touch point to the card's top-left at ACTION_DOWN, so the card stays
     * under the same finger point while it moves.
     */
    private float dragOffsetX, dragOffsetY;
    /**
     * isDragging turns true only once the move threshold is passed. isResizeDragging is true while
     * a finger that went down on the handle is still down.
     */
    private boolean isDragging = false;
    private boolean isResizeMode = false;
    private boolean isResizeDragging = false;

    private OnDragStartListener dragStartListener;
    private OnCardMovedListener cardMovedListener;
    private OnResizeModeChangedListener resizeModeChangedListener;
    private OnTapListener tapListener;

    private float scaleFactor = 1f;
    /**
     * While independentScaleMode is true, scaleFactorX and scaleFactorY drive the card and its
     * getters. Otherwise scaleFactor drives both axes.
     */
    private boolean independentScaleMode = false;
    private float scaleFactorX = 1f;
    private float scaleFactorY = 1f;
    /**
     * These are snapshots taken at the handle's ACTION_DOWN, and each resize move measures from
     * them rather than adding to the previous move.
     */
    private float resizeStartX, resizeStartY;
    private float resizeStartScale;
    private float resizeStartScaleX, resizeStartScaleY;
    private int resizeStartW, resizeStartH;

    /**
     * Stays true from a drag-mode ACTION_DOWN until the threshold is crossed or the finger lifts.
     * Still being true at ACTION_UP is what marks the touch as a tap.
     */
    private boolean longPressArmed = false;
    /**
     * A main-looper handler that carries all three delayed runnables: long press, placement hold
     * and live resize.
     */
    private final Handler resizeHandler = new Handler(Looper.getMainLooper());
    private final Runnable longPressRunnable = this::enterResizeMode;

    private boolean placementSelected = false;
    private boolean enterPlacementArmed = false;
    /**
     * Runs three seconds after an idle-mode ACTION_DOWN unless cancelled. It does nothing if
     * placement mode is already on or no request listener is registered, and it sets the pending
     * requester before asking for placement mode.
     */
    private final Runnable enterPlacementRunnable = () -> {
        enterPlacementArmed = false;
        if (MapOverlayCard.isPlacementMode()) return;
        var req = MapOverlayCard.getPlacementModeRequestListener();
        if (req != null) {
            MapOverlayCard.setPendingPlacementRequester(placementRequester);
            req.requestPlacementMode();
        }
    };

    private View resizeHandle;
    /**
     * Filled in by switchToAbsolutePositioning with the gravity the card had, so
     * restoreGravityPositioning can return to it.
     */
    private int defaultGravity = Gravity.NO_GRAVITY;

    public OverlayCardDragHelper(Context context) {
        this.context = context;
    }

    /**
     * Must be called before any method that touches wrapper. For each scale the lookup order is
     * the orientation key, then the prefix's plain _scale, _scaleX or _scaleY key, then 1. Only
     * the fields are loaded here, and the wrapper's view scale is left unchanged.
     */
    public void attachTo(FrameLayout wrapper, GradientDrawable cardBackground, String persistKeyPrefix) {
        this.wrapper = wrapper;
        this.cardBackground = cardBackground;
        this.persistKeyPrefix = persistKeyPrefix;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        float lg = readScaleLegacy(prefs, "_scale", 1f);
        float lx = readScaleLegacy(prefs, "_scaleX", 1f);
        float ly = readScaleLegacy(prefs, "_scaleY", 1f);
        scaleFactor  = readFloatProfile(prefs, scaleKeyBase(""),  lg);
        scaleFactorX = readFloatProfile(prefs, scaleKeyBase("X"), lx);
        scaleFactorY = readFloatProfile(prefs, scaleKeyBase("Y"), ly);

        wrapper.setOnTouchListener(this::handleTouch);
    }

    private String profileKey(String base) { return ProfileManager.getInstance(context).scopedActiveKey(base); }
    private boolean isSlotZero() { return ProfileManager.getInstance(context).getActiveSlot() == 0; }
    /**
     * Tries the profile-scoped key first. The unscoped base key is used only when slot 0 is
     * active, and dflt is used when neither key is present.
     */
    private float readFloatProfile(SharedPreferences p, String base, float dflt) {
        String k = profileKey(base);
        if (p.contains(k)) return p.getFloat(k, dflt);
        if (isSlotZero() && p.contains(base)) return p.getFloat(base, dflt);
        return dflt;
    }

    private float readScaleLegacy(SharedPreferences p, String suffix, float dflt) {
        return readFloatProfile(p, persistKeyPrefix + suffix, dflt);
    }

    /**
     * True while this card is resizing or while any card is in placement mode, since the flag is
     * static in MapOverlayCard.
     */
    public boolean shouldIntercept() {
        return isResizeMode || MapOverlayCard.isPlacementMode();
    }

    public boolean isInResizeMode() {
        return isResizeMode;
    }

    /**
     * The guard stops a second call from showing the handle again and firing the listener a second
     * time.
     */
    public void beginResizeMode() {
        if (!isResizeMode) enterResizeMode();
    }

    public void setPlacementSelected(boolean selected) {
        this.placementSelected = selected;
        refreshBorder();
    }

    /**
     * Border priority is resize mode (2px accent), then placement selection (4px green), then a
     * faint 1px themed default.
     */
    private void refreshBorder() {
        if (cardBackground == null) return;
        if (isResizeMode) {
            cardBackground.setStroke(DisplayUtils.getScaledPx(2), COLOR_ACCENT);
        } else if (placementSelected) {
            cardBackground.setStroke(DisplayUtils.getScaledPx(4), COLOR_SELECTED);
        } else {
            cardBackground.setStroke(DisplayUtils.getScaledPx(1), AppTheme.dynMap(0x33FFFFFF, 0x33000000));
        }
        if (wrapper != null) wrapper.invalidate();
    }

    /**
     * Scale is saved before the listener is told, so a listener that reads preferences sees the
     * new value.
     */
    public void exitResizeMode() {
        if (!isResizeMode) return;
        isResizeMode = false;
        refreshBorder();
        hideResizeHandle();
        persistScale();
        if (resizeModeChangedListener != null) resizeModeChangedListener.onResizeModeChanged(false);
    }

    public float getScaleFactor() { return scaleFactor; }
    /**
     * In independent mode the UI scale follows the vertical factor and the width scale follows the
     * horizontal one.
     */
    public float getUiScale()     { return independentScaleMode ? scaleFactorY : scaleFactor; }

    public float getWidthScale()  { return independentScaleMode ? scaleFactorX : scaleFactor; }

    public void setIndependentScaleMode(boolean enabled) { this.independentScaleMode = enabled; }

    private int resizeBottomReservePx = 0;

    /**
     * Negative reserves are stored as 0.
     */
    public void setResizeBottomReserve(int px) { this.resizeBottomReservePx = Math.max(0, px); }

    private OnResizeCommittedListener resizeCommittedListener;

    public void setOnResizeCommittedListener(OnResizeCommittedListener l) { this.resizeCommittedListener = l; }

    public interface OnResizeCommittedListener { void onResizeCommitted(float scaleY, float scaleX); }

    public void setOnCardMovedListener(OnCardMovedListener l) { this.cardMovedListener = l; }
    public void setOnTapListener(OnTapListener l) { this.tapListener = l; }

    public void setOnDragStartListener(OnDragStartListener l) { this.dragStartListener = l; }

    public void setOnResizeModeChangedListener(OnResizeModeChangedListener l) { this.resizeModeChangedListener = l; }

    public float getScaleFactorX() { return independentScaleMode ? scaleFactorX : scaleFactor; }
    public float getScaleFactorY() { return independentScaleMode ? scaleFactorY : scaleFactor; }

    public void restorePosition() {
        if (wrapper == null) return;
        // Posted so that the parent and card sizes are laid out before MapPreferenceUtils
        // decides. The -1 default marks a missing coordinate, and any negative value counts as no
        // saved position.
        wrapper.post(() -> {
            String prefix = getOrientationPrefix();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            float savedX = readFloatProfile(prefs, persistKeyPrefix + "_" + prefix + "_x", -1f);
            float savedY = readFloatProfile(prefs, persistKeyPrefix + "_" + prefix + "_y", -1f);
            boolean hasSavedPosition = savedX >= 0 && savedY >= 0;

            ViewGroup parent = (ViewGroup) wrapper.getParent();
            int parentW = parent != null ? parent.getWidth()  : 0;
            int parentH = parent != null ? parent.getHeight() : 0;
            int cardW   = wrapper.getWidth();
            int cardH   = wrapper.getHeight();

            MapPreferenceUtils.ResolvedMode o = MapPreferenceUtils.resolveMode(
                    context, hasSavedPosition, savedX, savedY, parentW, parentH, cardW, cardH);
            // USE_DEFAULT puts the card back on gravity layout. The three apply and defer modes
            // pin it at the coordinates that were resolved. Any other mode leaves the card where
            // it is.
            switch (o.mode) {
                case USE_DEFAULT:
                    restoreGravityPositioning();
                    break;
                case APPLY:
                case APPLY_CLAMPED:
                case DEFER:
                    switchToAbsolutePositioning();
                    wrapper.setX(o.x);
                    wrapper.setY(o.y);
                    break;
                default:
                    break;
            }
        });
    }

    private void restoreGravityPositioning() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        if (lp == null) return;
        // If defaultGravity is still NO_GRAVITY because the card was never switched, the card
        // stays absolute with zero margins, which puts it at the parent's top-left.
        if (lp.gravity == Gravity.NO_GRAVITY) lp.gravity = defaultGravity;
        lp.leftMargin = 0;
        lp.topMargin  = 0;
        wrapper.setLayoutParams(lp);
        wrapper.setTranslationX(0f);
        wrapper.setTranslationY(0f);
    }

    public void setPlacementRequester(PlacementSelectable requester) {
        this.placementRequester = requester;
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean handleTouch(View v, MotionEvent event) {
        // In idle mode ACTION_DOWN is consumed so the rest of the gesture reaches this listener.
        // Any move at all, or a lift, cancels the three-second hold.
        if (!MapOverlayCard.isPlacementMode() && !isResizeMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // holding the card for 3 s requests placement mode
                    enterPlacementArmed = true;
                    resizeHandler.postDelayed(enterPlacementRunnable, 3000);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    enterPlacementArmed = false;
                    resizeHandler.removeCallbacks(enterPlacementRunnable);
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (enterPlacementArmed) {
                        enterPlacementArmed = false;
                        resizeHandler.removeCallbacks(enterPlacementRunnable);
                    }
                    return false;
                default:
                    return false;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isResizeMode) {
                    float x = event.getX();
                    float y = event.getY();
                    // For example, a 300px-wide card with a 72px zone accepts x greater than 228.
                    int handleZone = DisplayUtils.getScaledPx(RESIZE_HANDLE_SIZE_DP + 8);
                    if (x > wrapper.getWidth() - handleZone
                            && y > wrapper.getHeight() - handleZone) {
                        isResizeDragging = true;
                        resizeStartX     = event.getRawX();
                        resizeStartY     = event.getRawY();
                        resizeStartScale = scaleFactor;
                        resizeStartScaleX = scaleFactorX;
                        resizeStartScaleY = scaleFactorY;
                        resizeStartW     = wrapper.getWidth();
                        resizeStartH     = wrapper.getHeight();
                        return true;
                    }
                    // A down away from the handle ends resize mode and consumes the touch, so that
                    // touch does not also start a drag.
                    exitResizeMode();
                    return true;
                }
                // The card is switched to margins before getX and getY are read, so the offsets
                // are measured against the layout the drag will move.
                switchToAbsolutePositioning();
                dragOffsetX = event.getRawX() - wrapper.getX();
                dragOffsetY = event.getRawY() - wrapper.getY();
                isDragging  = false;
                longPressArmed = true;
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isResizeDragging) {
                    float dx = event.getRawX() - resizeStartX;
                    float dy = event.getRawY() - resizeStartY;
                    // Each axis follows its own delta. For example, dragging right by 50dp from
                    // 1.0 gives 1.5 before snapping. The wrapper's view scale is not set here,
                    // because the new factors reach the card through the throttled committed
                    // callback.
                    if (independentScaleMode) {
                        // 100dp of drag changes the scale by 1.0
                        float dragPerScale = DisplayUtils.getScaledPx(100);
                        scaleFactorX = Math.max(MIN_SCALE, Math.min(MAX_SCALE, resizeStartScaleX + dx / dragPerScale));
                        scaleFactorY = Math.max(MIN_SCALE, Math.min(MAX_SCALE, resizeStartScaleY + dy / dragPerScale));
                        scaleFactorX = PlacementSnap.scale(context, scaleFactorX, resizeStartScaleX, resizeStartW, MIN_SCALE, MAX_SCALE);
                        scaleFactorY = PlacementSnap.scale(context, scaleFactorY, resizeStartScaleY, resizeStartH, MIN_SCALE, MAX_SCALE);
                        scheduleLiveResizeRebuild();
                        if (cardMovedListener != null) cardMovedListener.onCardMoved();
                    } else {
                        // Uniform mode uses whichever delta is larger. For example, dx 60px and dy
                        // -20px use dx, and the snap gets the start scale times the wrapper's
                        // width as the visual size.
                        float delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
                        float newScale = resizeStartScale + delta / DisplayUtils.getScaledPx(100);
                        float dominantAxis = Math.abs(dx) > Math.abs(dy)
                                ? wrapper.getWidth() : wrapper.getHeight();
                        applyScale(PlacementSnap.scale(context, newScale, resizeStartScale,
                                resizeStartScale * dominantAxis, MIN_SCALE, MAX_SCALE));
                    }
                    return true;
                }
                float newX = event.getRawX() - dragOffsetX;
                float newY = event.getRawY() - dragOffsetY;

                // The threshold compares the proposed position with the card's current one. Until
                // it is crossed the card does not move, so a small wobble still counts as a tap.
                if (longPressArmed && (Math.abs(newX - wrapper.getX())
                        + Math.abs(newY - wrapper.getY()) > DisplayUtils.getScaledPx(SNAP_GRID_DP))) {
                    longPressArmed = false;
                    resizeHandler.removeCallbacks(longPressRunnable);
                    isDragging = true;
                    if (dragStartListener != null) dragStartListener.onDragStart();
                }
                if (isDragging) {
                    newX = PlacementSnap.position(context, newX);
                    newY = PlacementSnap.position(context, newY);
                    View parent = (View) wrapper.getParent();
                    if (parent != null) {
                        // Clamping uses the visual size, which is the layout size times the view
                        // scale, so a scaled card stays inside the parent.
                        newX = MapPreferenceUtils.clampOffset(newX, parent.getWidth(),  Math.round(wrapper.getWidth() * wrapper.getScaleX()));
                        newY = MapPreferenceUtils.clampOffset(newY, parent.getHeight(), Math.round(wrapper.getHeight() * wrapper.getScaleY()));
                    }
                    wrapper.setX(newX);
                    wrapper.setY(newY);
                    if (cardMovedListener != null) cardMovedListener.onCardMoved();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The tap check must run before longPressArmed is cleared on the next lines.
                boolean isTap = longPressArmed
                        && event.getAction() == MotionEvent.ACTION_UP;
                resizeHandler.removeCallbacks(longPressRunnable);
                longPressArmed = false;
                if (isResizeDragging) {
                    isResizeDragging = false;
                    cancelLiveResizeRebuild();
                    persistScale();
                    // The pending throttled rebuild is dropped and replaced by one final callback
                    // with the committed factors. The card is then pulled back on screen, and its
                    // position is saved only if it moved.
                    if (independentScaleMode && resizeCommittedListener != null)
                        resizeCommittedListener.onResizeCommitted(scaleFactorY, scaleFactorX);
                    clampWrapperOnScreen(true);
                    return true;
                }
                if (isDragging) {
                    // If getScaledPx(8) is 16, an x of 37 gives 37/16 = 2.31, which rounds to 2,
                    // so x becomes 32.
                    if (!PlacementSnap.isEnabled(context)) {
                        int grid = DisplayUtils.getScaledPx(SNAP_GRID_DP);
                        wrapper.setX(Math.round(wrapper.getX() / grid) * grid);
                        wrapper.setY(Math.round(wrapper.getY() / grid) * grid);
                    }
                    isDragging = false;
                    persistPosition();
                    if (cardMovedListener != null) cardMovedListener.onCardMoved();
                    return true;
                }
                if (isTap && tapListener != null) {
                    tapListener.onTap();
                    return true;
                }
                // Returning false for a release that was neither a drag, a resize nor a tap lets
                // the event propagate.
                return false;
            }

            default:
                return false;
        }
    }

    /**
     * A pivot of 0,0 makes the card grow right and down from its top-left corner, which is the
     * corner the position keys store.
     */
    private void enterResizeMode() {
        isResizeMode  = true;
        longPressArmed = false;
        refreshBorder();
        if (wrapper != null) {
            wrapper.setPivotX(0f);
            wrapper.setPivotY(0f);
            switchToAbsolutePositioning();
        }
        showResizeHandle();
        if (resizeModeChangedListener != null) resizeModeChangedListener.onResizeModeChanged(true);
    }

    private void applyScale(float newScale) {
        scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, newScale));
        wrapper.setScaleX(scaleFactor);
        wrapper.setScaleY(scaleFactor);
    }

    private void applyIndependentScale(float sx, float sy) {
        scaleFactorX = Math.max(MIN_SCALE, Math.min(MAX_SCALE, sx));
        scaleFactorY = Math.max(MIN_SCALE, Math.min(MAX_SCALE, sy));
        wrapper.setScaleX(scaleFactorX);
        wrapper.setScaleY(scaleFactorY);
    }

    /**
     * Posted so that the sizes are measured. This only affects absolutely positioned cards
     * (NO_GRAVITY), and it skips the clamp while any size is 0. resizeBottomReservePx keeps the
     * bottom strip free. For example, parentW 1000 and cardW 300 give maxX 700, so a position of 750
     * becomes 700. A card larger than the parent is pinned at 0.
     */
    private void clampWrapperOnScreen(boolean persistIfChanged) {
        if (wrapper == null) return;
        wrapper.post(() -> {
            View parent = (View) wrapper.getParent();
            if (parent == null) return;
            ViewGroup.LayoutParams genericLp = wrapper.getLayoutParams();
            if (!(genericLp instanceof FrameLayout.LayoutParams)) return;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) genericLp;
            if (lp.gravity != Gravity.NO_GRAVITY) return;

            int parentW = parent.getWidth();
            int parentH = parent.getHeight();
            int cardW   = Math.round(wrapper.getWidth() * wrapper.getScaleX());
            int cardH   = Math.round(wrapper.getHeight() * wrapper.getScaleY());
            if (parentW <= 0 || parentH <= 0 || cardW <= 0 || cardH <= 0) return;

            int maxX = Math.max(0, parentW - cardW);
            int maxY = Math.max(0, parentH - resizeBottomReservePx - cardH);
            int curLeft = Math.round(wrapper.getX());
            int curTop  = Math.round(wrapper.getY());
            int clampedLeft = Math.max(0, Math.min(curLeft, maxX));
            int clampedTop  = Math.max(0, Math.min(curTop,  maxY));
            // The position is written back as margins and the translations are zeroed, so getX and
            // getY equal the clamped values before any save.
            if (clampedLeft != curLeft || clampedTop != curTop) {
                lp.leftMargin = clampedLeft;
                lp.topMargin  = clampedTop;
                wrapper.setLayoutParams(lp);
                wrapper.setTranslationX(0f);
                wrapper.setTranslationY(0f);
                if (persistIfChanged) persistPosition();
            }
        });
    }

    private final Runnable liveResizeRebuild = () -> {
        // The flag is cleared first so the next resize move can schedule another rebuild. Nothing
        // is saved here.
        pendingLiveResize = false;
        if (resizeCommittedListener != null)
            resizeCommittedListener.onResizeCommitted(scaleFactorY, scaleFactorX);
        clampWrapperOnScreen(false);
    };
    private boolean pendingLiveResize = false;

    private void scheduleLiveResizeRebuild() {
        // Moves within the 16 ms window are merged, and the runnable reads the latest factors when
        // it runs.
        if (pendingLiveResize) return;
        pendingLiveResize = true;
        resizeHandler.postDelayed(liveResizeRebuild, LIVE_RESIZE_THROTTLE_MS);
    }

    private void cancelLiveResizeRebuild() {
        resizeHandler.removeCallbacks(liveResizeRebuild);
        pendingLiveResize = false;
    }

    private void showResizeHandle() {
        if (resizeHandle == null) {
            // One handle view is created and reused, and it draws an accent triangle over its
            // bottom-right half.
            resizeHandle = new View(context) {
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    p.setColor(COLOR_ACCENT);
                    p.setStyle(Paint.Style.FILL);
                    Path path = new Path();
                    path.moveTo(getWidth(), 0);
                    path.lineTo(getWidth(), getHeight());
                    path.lineTo(0, getHeight());
                    path.close();
                    canvas.drawPath(path, p);
                }
            };
        }
        int size = DisplayUtils.getScaledPx(RESIZE_HANDLE_SIZE_DP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        resizeHandle.setLayoutParams(lp);
        // Detaching from any earlier parent first is required, because addView throws for a view
        // that already has one.
        if (resizeHandle.getParent() != null)
            ((ViewGroup) resizeHandle.getParent()).removeView(resizeHandle);
        wrapper.addView(resizeHandle);
    }

    private void hideResizeHandle() {
        if (resizeHandle != null && resizeHandle.getParent() != null)
            ((ViewGroup) resizeHandle.getParent()).removeView(resizeHandle);
    }

    /**
     * Null means orientation comes from the device configuration. Once set, it fixes the prefix to
     * port or land.
     */
    private Boolean explicitPortraitOverride = null;

    public void setExplicitPortraitOverride(boolean portrait) {
        this.explicitPortraitOverride = portrait;
    }

    /**
     * Sets the fields only. Nothing is clamped, applied to the view or saved.
     */
    public void seedScales(float uniform, float x, float y) {
        this.scaleFactor  = uniform;
        this.scaleFactorX = x;
        this.scaleFactorY = y;
    }

    private String getOrientationPrefix() {
        boolean portrait = explicitPortraitOverride != null
                ? explicitPortraitOverride
                : context.getResources().getConfiguration().orientation
                  == Configuration.ORIENTATION_PORTRAIT;
        return portrait ? "port" : "land";
    }

    /**
     * For example, axis X in landscape gives the prefix followed by _land_scaleX.
     */
    private String scaleKeyBase(String axisSuffix) {
        return persistKeyPrefix + "_" + getOrientationPrefix() + "_scale" + axisSuffix;
    }

    /**
     * This uses the same lookup chain as attachTo. Only uniform mode pushes the scale onto the
     * view, and the push is posted to run after pending layout.
     */
    public void reloadScaleForCurrentOrientation() {
        if (wrapper == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        float lg = readScaleLegacy(prefs, "_scale", 1f);
        float lx = readScaleLegacy(prefs, "_scaleX", 1f);
        float ly = readScaleLegacy(prefs, "_scaleY", 1f);
        scaleFactor  = readFloatProfile(prefs, scaleKeyBase(""),  lg);
        scaleFactorX = readFloatProfile(prefs, scaleKeyBase("X"), lx);
        scaleFactorY = readFloatProfile(prefs, scaleKeyBase("Y"), ly);
        if (!independentScaleMode) {
            wrapper.post(() -> {
                wrapper.setScaleX(scaleFactor);
                wrapper.setScaleY(scaleFactor);
            });
        }
    }

    /**
     * Scale is reloaded before position, because position resolution reads the wrapper's size
     * after layout.
     */
    public void reloadForActiveProfile() {
        reloadScaleForCurrentOrientation();
        restorePosition();
    }

    /**
     * Converting gravity placement to margins at the card's current on-screen coordinates keeps it
     * from jumping. The call is a no-op when the card is already absolute.
     */
    private void switchToAbsolutePositioning() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        if (lp == null || lp.gravity == Gravity.NO_GRAVITY) return;
        float x = wrapper.getX();
        float y = wrapper.getY();
        defaultGravity  = lp.gravity;
        lp.gravity      = Gravity.NO_GRAVITY;
        lp.leftMargin   = Math.round(x);
        lp.topMargin    = Math.round(y);
        lp.rightMargin  = 0;
        lp.bottomMargin = 0;
        wrapper.setLayoutParams(lp);
        wrapper.setTranslationX(0f);
        wrapper.setTranslationY(0f);
    }

    private void persistPosition() {
        // In a transient state nothing is saved. Otherwise the card is made absolute first so getX
        // and getY match the margins later read back.
        if (MapPreferenceUtils.isTransientState(context)) return;
        switchToAbsolutePositioning();
        String prefix = getOrientationPrefix();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat(profileKey(persistKeyPrefix + "_" + prefix + "_x"), wrapper.getX())
                .putFloat(profileKey(persistKeyPrefix + "_" + prefix + "_y"), wrapper.getY())
                .apply();
    }

    /**
     * The uniform scale is always written, and the axis scales only in independent mode. Only the
     * profile-scoped orientation keys are written, so the plain prefix keys are read and never
     * updated here.
     */
    private void persistScale() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putFloat(profileKey(scaleKeyBase("")), scaleFactor);
        if (independentScaleMode) {
            editor.putFloat(profileKey(scaleKeyBase("X")), scaleFactorX);
            editor.putFloat(profileKey(scaleKeyBase("Y")), scaleFactorY);
        }
        editor.apply();
    }
}
