package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.MapPreferenceUtils;
import com.renvaren.dmdplayground.map.SnapUtils;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.function.DoubleSupplier;

/**
 * Controller for in-card map widgets: drag-to-place, corner-handle resize and
 * persisted position + scale. Each host builds an overlay FrameLayout + a tinted
 * GradientDrawable, then calls {@link #attach(FrameLayout, GradientDrawable, String)}.
 */
public class MapOverlayController {

    public final Context ctx;
    public FrameLayout overlayView;
    public GradientDrawable borderDrawable;
    public View handleView;
    public String keyPrefix;

    public boolean separateAxes = false;

    public MoveListener moveListener;
    public DragStartListener dragStartListener;
    public ScaleChangeListener scaleListener;
    public ActivationListener activationListener;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread where views may be
     * touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public boolean isDragging = false;
    public boolean editing = false;
    public float touchStartX, touchStartY;
    public boolean isResizing = false;
    public float dragStartRawX, dragStartRawY;
    public float startScale, startScaleX, startScaleY;
    public float scale = 1.0f, scaleX = 1.0f, scaleY = 1.0f;
    /** Clamp bounds — 0.6–2.5 default; caller-supplied max can narrow. */
    private static final float SCALE_MIN = 0.6f;
    private static final float SCALE_MAX_DEFAULT = 2.5f;

    /** Bottom inset (px) kept clear by clampToParent. */
    public int bottomInset = 0;
    public DoubleSupplier maxScaleSupplier;
    public int startWidth, startHeight;
    public boolean longPressPending = false;
    public final Runnable longPressRunnable = this::enterEditMode;
    public boolean highlighted = false;

    // In passive mode a touch held for 3 s without moving asks the card to
    // enter placement mode. Moving, lifting or cancelling the touch disarms it.
    public boolean placementTimerArmed = false;
    private static final long PLACEMENT_DOUBLE_TAP_MS = 3000L;

    public interface MoveListener { void onMoved(); }

    /** Drag-start signal, fired once per drag when the finger first moves
     *  past the drag threshold. */
    public interface DragStartListener { void onDragStarted(); }
    /** Scale-change event — fires while resizing with separate axes and
     *  when the user releases, so hosts can persist / publish the new
     *  per-axis scale values. */
    public interface ScaleChangeListener { void onScaleChanged(float scaleX, float scaleY); }
    /** Activation state change — true when the controller enters edit mode,
     *  false when exited. */
    public interface ActivationListener { void onActivated(boolean active); }

    public MapOverlayController(Context context) {
        this.ctx = context;
    }

    public void setMoveListener(MoveListener l) { this.moveListener = l; }
    public void setDragStartListener(DragStartListener l) { this.dragStartListener = l; }
    public void setScaleListener(ScaleChangeListener l) { this.scaleListener = l; }
    public void setActivationListener(ActivationListener l) { this.activationListener = l; }
    /**
     * Tap listener — fires when the user does a short tap (no drag, no
     * resize) on a non-editing widget while placement mode is active.
     */
    public interface TapListener { void onTapped(); }
    public void setTapListener(TapListener l) { this.tapListener = l; }
    public TapListener tapListener;
    /** Requester handed to the card when the 3 s hold asks for placement mode. */
    public PlacementSelectable placementRequester;
    public void setPlacementRequester(PlacementSelectable r) { this.placementRequester = r; }

    /** Flag this widget's border green + extra-thick to show placement target. */
    public void setHighlighted(boolean h) {
        this.highlighted = h;
        updateBorder();
    }

    /**
     * True while the card is in placement mode or this widget is in edit mode.
     */
    public boolean isActive() {
        return MapOverlayCard.isPlacementMode() || editing;
    }

    /** True while the widget is in edit mode. */
    public boolean isEditing() { return editing; }

    /** Requests edit mode for the widget if not already editing. Used by cards
     *  to forward a tap to a child widget. */
    public void requestEdit() {
        if (!editing) enterEditMode();
    }

    // ── Held touch → placement mode gate ──
    public final Runnable placementModeRunnable = () -> {
        // Fires after the 3 s hold — does NOT enter edit mode, it only asks
        // the card to switch to placement mode.
        placementTimerArmed = false;
        // Re-checked because placement mode may have started while the timer ran. The requester is
        // stored before the request so the card can read it during requestPlacementMode. If no
        // listener is registered, the hold does nothing.
        if (!MapOverlayCard.isPlacementMode()) {
            MapOverlayCard.PlacementModeRequestListener cl =
                    MapOverlayCard.getPlacementModeRequestListener();
            if (cl != null) {
                MapOverlayCard.setPendingPlacementRequester(placementRequester);
                cl.requestPlacementMode();
            }
        }
    };
    public boolean applyScalePending = false;
    public final Runnable applyScaleRunnable = () -> {
        applyScalePending = false;
        if (scaleListener != null) scaleListener.onScaleChanged(scaleX, scaleY);
        clampToParent(false);
    };
    public final void cancelApplyScale() {
        handler.removeCallbacks(applyScaleRunnable);
        applyScalePending = false;
    }

    /** Coalesces separate-axis scale updates to at most one per ~16 ms frame. */
    public final void scheduleApplyScale() {
        // While an update is pending, further calls are dropped. The runnable reads the fields
        // when it fires, so the latest values win.
        if (applyScalePending) return;
        applyScalePending = true;
        handler.postDelayed(applyScaleRunnable, 16L);
    }

    /**
     * Runtime orientation override. When null, the current Configuration
     * orientation decides which position/scale keys are used.
     */
    public Boolean orientationOverride = null;

    public void setOrientationOverride(boolean portrait) { this.orientationOverride = portrait; }

    /** When true, width and height scale independently via scaleX/scaleY. */
    public void setSeparateAxes(boolean v) { this.separateAxes = v; }

    public float getMaxScale() { return separateAxes ? scaleY : scale; }
    /** Width factor — matches {@link #getMaxScale()} unless {@code setSeparateAxes(true)}. */
    public float getScaleX() { return separateAxes ? scaleX : scale; }

    /**
     * Lets callers narrow the width ceiling of a separate-axis drag-resize.
     * Queried on every resize frame.
     */
    public void setMaxScaleSupplier(DoubleSupplier s) { this.maxScaleSupplier = s; }

    public final void updateBorder() {
        if (borderDrawable == null) return;
        if (editing) {
            borderDrawable.setStroke(DisplayUtils.getScaledPx(2), getAccentColor());
        } else if (highlighted) {
            borderDrawable.setStroke(DisplayUtils.getScaledPx(4), 0xFF4CAF50);
        } else {
            borderDrawable.setStroke(DisplayUtils.getScaledPx(1), ThemeManager.resolveColorAlt(0x33FFFFFF, 0x33000000));
        }
        if (overlayView != null) overlayView.invalidate();
    }

    // ── Prefs helpers ──

    public final boolean hasNoSavedPrefs() {
        // Slot 0 is the only slot allowed to fall back to unscoped keys in readScalePref.
        return com.renvaren.dmdplayground.profile.ProfileManager.getInstance(ctx).getActiveSlot() == 0;
    }

    public final String prefKey(String suffix) {
        return com.renvaren.dmdplayground.profile.ProfileManager.getInstance(ctx).scopedActiveKey(suffix);
    }

    /** Reads this profile slot's scoped value; on the default slot falls back to the unscoped key. */
    public final float readScalePref(android.content.SharedPreferences p, String suffix, float def) {
        String key = prefKey(suffix);
        if (p.contains(key)) return p.getFloat(key, def);
        if (hasNoSavedPrefs()) return p.getFloat(suffix, def);
        return def;
    }

    /** Reads a value keyed by this widget's prefix (used as default). */
    public final float readKeyedScalePref(android.content.SharedPreferences p, String suffix, float def) {
        return readScalePref(p, keyPrefix + suffix, def);
    }

    public final String scaleKey(String axis) {
        // With prefix p in portrait: axis "X" gives "p_port_scaleX", and axis "" gives
        // "p_port_scale".
        return keyPrefix + "_" + getOrientation() + "_scale" + axis;
    }

    public final float getScaleMax() {
        float upper = SCALE_MAX_DEFAULT;
        if (maxScaleSupplier != null) {
            double computed = maxScaleSupplier.getAsDouble();
            // Non-positive or NaN results are ignored. The supplier can only lower the ceiling,
            // never raise it above SCALE_MAX_DEFAULT.
            if (computed > 0 && !Double.isNaN(computed)) upper = (float) Math.min(SCALE_MAX_DEFAULT, computed);
        }
        // Never below SCALE_MIN: a supplier value of 0.3 still yields 0.6.
        return Math.max(SCALE_MIN, upper);
    }

    public final String getOrientation() {
        boolean portrait = orientationOverride != null
                ? orientationOverride
                : ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return portrait ? "port" : "land";
    }

    // ── Public API for cards ──

    /** Set internal scale values before attach (for cards that don't read from prefs). */
    public void setScales(float s, float sx, float sy) {
        this.scale = s;
        this.scaleX = sx;
        this.scaleY = sy;
    }

    /**
     * Bind a FrameLayout + border drawable, restore saved scale values and
     * install the touch handler. The host should call this once after
     * inflating and setting a background.
     */
    public void attach(FrameLayout view, GradientDrawable border, String keyPrefix) {
        this.overlayView = view;
        this.borderDrawable = border;
        this.keyPrefix = keyPrefix;
        // Load saved scale from per-orientation keys, falling back to the
        // prefix-keyed values and then to 1.0.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        float defScale = readKeyedScalePref(prefs, "_scale", 1.0f);
        float defScaleX = readKeyedScalePref(prefs, "_scaleX", 1.0f);
        float defScaleY = readKeyedScalePref(prefs, "_scaleY", 1.0f);
        // Fallback chain: scoped orientation key, then the unscoped orientation key (slot 0 only),
        // then the prefix key resolved the same way, then 1.0.
        scale = readScalePref(prefs, scaleKey(""), defScale);
        scaleX = readScalePref(prefs, scaleKey("X"), defScaleX);
        scaleY = readScalePref(prefs, scaleKey("Y"), defScaleY);

        overlayView.setOnTouchListener(this::onTouch);
    }

    /** Reload saved scale values and, for single-scale widgets, apply them to the view. */
    public void loadScale() {
        if (overlayView == null) return;
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        float defScale = readKeyedScalePref(prefs, "_scale", 1.0f);
        float defScaleX = readKeyedScalePref(prefs, "_scaleX", 1.0f);
        float defScaleY = readKeyedScalePref(prefs, "_scaleY", 1.0f);
        scale = readScalePref(prefs, scaleKey(""), defScale);
        scaleX = readScalePref(prefs, scaleKey("X"), defScaleX);
        scaleY = readScalePref(prefs, scaleKey("Y"), defScaleY);
        if (!separateAxes) {
            // Separate-axes widgets are left for the host, which applies scaleX/scaleY itself.
            overlayView.post(() -> { overlayView.setScaleX(scale); overlayView.setScaleY(scale); });
        }
    }

    /** Reload saved scale and position. */
    public void loadPosition() {
        loadScale();
        restorePosition();
    }

    /**
     * Bottom inset (px) to keep clear of when clamping the widget's
     * top-left position.
     */
    public void setBottomInset(int px) {
        // Negative insets are treated as 0.
        this.bottomInset = Math.max(0, px);
    }

    public void resetScale() {
        // Leaving edit mode saves the old scale first. The reset values are saved afterwards, so
        // 1.0 is what is stored.
        if (editing) exitEditMode();
        scale = 1.0f; scaleX = 1.0f; scaleY = 1.0f;
        if (overlayView != null && !separateAxes) {
            overlayView.setScaleX(1.0f);
            overlayView.setScaleY(1.0f);
        }
        saveState();
    }

    public final void resetPosition() {
        // Assumes attach has set overlayView.
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        if (flp == null) return;
        flp.leftMargin = 0;
        flp.topMargin = 0;
        overlayView.setLayoutParams(flp);
        overlayView.setTranslationX(0f);
        overlayView.setTranslationY(0f);
    }

    public void restorePosition() {
        if (overlayView == null) return;
        // Posted so that the parent and widget sizes come from a finished layout; before layout
        // they read 0.
        overlayView.post(() -> {
            String orientation = getOrientation();
            android.content.SharedPreferences prefs = ctx.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
            float x = readScalePref(prefs, keyPrefix + "_" + orientation + "_x", -1);
            float y = readScalePref(prefs, keyPrefix + "_" + orientation + "_y", -1);
            // A missing key reads as -1, so any negative coordinate counts as unsaved. A saved 0
            // is a valid position.
            boolean hasSaved = x >= 0 && y >= 0;

            ViewGroup parent = (ViewGroup) overlayView.getParent();
            MapPreferenceUtils.ResolvedMode r = MapPreferenceUtils.resolveMode(ctx, hasSaved,
                    x, y,
                    parent != null ? parent.getWidth() : 0,
                    parent != null ? parent.getHeight() : 0,
                    overlayView.getWidth(), overlayView.getHeight());
            switch (r.mode) {
                case APPLY:
                case APPLY_CLAMPED:
                case DEFER:
                    applyPosition(r.x, r.y);
                    break;
                case USE_DEFAULT:
                    resetPosition();
                    break;
            }
        });
    }

    /** Apply absolute position via margins and reset translation. */
    public final void applyPosition(float x, float y) {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        if (flp == null) return;
        // Margins act as an absolute position only with NO_GRAVITY; translation is zeroed so the
        // margins alone place the view.
        flp.gravity = Gravity.NO_GRAVITY;
        flp.leftMargin = Math.round(x);
        flp.topMargin = Math.round(y);
        flp.rightMargin = 0;
        flp.bottomMargin = 0;
        overlayView.setLayoutParams(flp);
        overlayView.setTranslationX(0f);
        overlayView.setTranslationY(0f);
    }

    // ── Touch handling ──

    public final boolean onTouch(View v, MotionEvent event) {
        if (!MapOverlayCard.isPlacementMode() && !editing) {
            // Passive mode: a 3 s hold → placement mode request.
            // Only ACTION_DOWN is consumed; the rest of the stream returns
            // false. Edits are handled in the active branch below.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    placementTimerArmed = true;
                    // Returning true on DOWN keeps the rest of the gesture coming to this
                    // listener; without it the MOVE/UP/CANCEL cases could never disarm the 3 s
                    // timer.
                    handler.postDelayed(placementModeRunnable, PLACEMENT_DOUBLE_TAP_MS);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // There is no slop here: the first MOVE of any size disarms the hold, so a
                    // held finger must stay perfectly still for the request to fire.
                    if (placementTimerArmed) {
                        placementTimerArmed = false;
                        handler.removeCallbacks(placementModeRunnable);
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    placementTimerArmed = false;
                    handler.removeCallbacks(placementModeRunnable);
                    return false;
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (editing) {
                    float x = event.getX(), y = event.getY();
                    int handleSize = DisplayUtils.getScaledPx(36);
                    // Resizing starts only when DOWN lands in the bottom-right 36-unit square,
                    // which is larger than the 28-unit handle drawn by addHandle. Any other DOWN
                    // while editing leaves edit mode and consumes the touch, so no drag starts
                    // from that gesture.
                    if (x > overlayView.getWidth() - handleSize && y > overlayView.getHeight() - handleSize) {
                        convertToMargins();
                        isResizing = true;
                        dragStartRawX = event.getRawX();
                        dragStartRawY = event.getRawY();
                        // Start values are snapshotted so every MOVE is measured from the gesture
                        // start, not accumulated.
                        startScale = scale; startScaleX = scaleX; startScaleY = scaleY;
                        startWidth = overlayView.getWidth();
                        startHeight = overlayView.getHeight();
                        return true;
                    }
                    exitEditMode();
                    return true;
                }
                convertToMargins();
                // Raw coordinates are used because event.getX is relative to a view that moves.
                // This keeps the finger's offset inside the widget constant during the drag.
                touchStartX = event.getRawX() - overlayView.getX();
                touchStartY = event.getRawY() - overlayView.getY();
                isDragging = false;
                longPressPending = true;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isResizing) {
                    float dx = event.getRawX() - dragStartRawX;
                    float dy = event.getRawY() - dragStartRawY;
                    if (separateAxes) {
                        float max = getScaleMax();
                        // 100 scaled px of finger travel changes the factor by 1.0. For example,
                        // at startScaleX 1.0 a 50 px drag to the right gives 1.5 before clamping
                        // and snapping.
                        float rawX = startScaleX + (dx / (float) DisplayUtils.getScaledPx(100));
                        float rawY = startScaleY + (dy / (float) DisplayUtils.getScaledPx(100));
                        scaleX = Math.max(SCALE_MIN, Math.min(max, rawX));
                        // The width ceiling comes from getScaleMax and may be narrowed by the
                        // supplier, while height is always capped at SCALE_MAX_DEFAULT. Clamping
                        // happens before snapping, and snapping gets the same bounds.
                        scaleY = Math.max(SCALE_MIN, Math.min(SCALE_MAX_DEFAULT, rawY));
                        scaleX = SnapUtils.snapToRange(ctx, scaleX, startScaleX, startWidth, SCALE_MIN, max);
                        scaleY = SnapUtils.snapToRange(ctx, scaleY, startScaleY, startHeight, SCALE_MIN, SCALE_MAX_DEFAULT);
                        // For separate axes this controller never sets the view's scale. The host
                        // applies scaleX/scaleY from the listener, at most once per coalesced
                        // frame.
                        scheduleApplyScale();
                        if (moveListener != null) moveListener.onMoved();
                    } else {
                        // The axis with the larger travel drives the single factor. With dx 30 and
                        // dy -60, it uses -60: 1.0 - 0.6 gives 0.4, which clamps to 0.6.
                        float delta = Math.abs(dx) > Math.abs(dy) ? dx : dy;
                        float rawScale = startScale + (delta / (float) DisplayUtils.getScaledPx(100));

                        // Snap at edges — use the axis-appropriate dimension for proximity
                        float effectiveDim = Math.abs(dx) > Math.abs(dy)
                                ? overlayView.getWidth()
                                : overlayView.getHeight();
                        // getWidth() is the unscaled layout size, so multiplying by startScale
                        // gives the on-screen extent when the resize began; snapping judges edge
                        // proximity from that drawn size.
                        setClampedScale(SnapUtils.snapToRange(ctx, rawScale, startScale, effectiveDim * startScale, SCALE_MIN, SCALE_MAX_DEFAULT));
                    }
                } else {
                    float x = event.getRawX() - touchStartX;
                    float y = event.getRawY() - touchStartY;

                    if (longPressPending) {
                        // The finger's distance from the widget's current spot is measured with an
                        // L1 metric against 8 scaled px. For example, 5 right plus 4 down is 9 and
                        // starts a drag. Below the threshold the widget does not move at all.
                        float tx = x - overlayView.getX();
                        float ty = y - overlayView.getY();
                        if (Math.abs(tx) + Math.abs(ty) > DisplayUtils.getScaledPx(8)) {
                            longPressPending = false;
                            handler.removeCallbacks(longPressRunnable);
                            isDragging = true;
                            // Notify hosts that a drag has started.
                            if (dragStartListener != null) dragStartListener.onDragStarted();
                        }
                    }

                    if (isDragging) {
                        // Snapping runs before clamping, so the parent bounds always win over the
                        // grid.
                        x = SnapUtils.snapIfEnabled(ctx, x);
                        y = SnapUtils.snapIfEnabled(ctx, y);
                        // Clamp drag to the parent's bounds
                        View parent = (View) overlayView.getParent();
                        if (parent != null) {
                            x = MapPreferenceUtils.clampOffset(x, parent.getWidth(), overlayView.getWidth());
                            y = MapPreferenceUtils.clampOffset(y, parent.getHeight(), overlayView.getHeight());
                        }
                        overlayView.setX(x);
                        overlayView.setY(y);
                        if (moveListener != null) moveListener.onMoved();
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an UP that never crossed the drag threshold counts as a tap; CANCEL never
                // does.
                boolean wasSingleTap = longPressPending && event.getAction() == MotionEvent.ACTION_UP;
                handler.removeCallbacks(longPressRunnable);
                longPressPending = false;
                if (isResizing) {
                    isResizing = false;
                    // Drops any pending coalesced update so it cannot fire after release. The
                    // final values are reported directly below, and clampToParent(true) persists
                    // any position the new size forced.
                    cancelApplyScale();
                    saveState();
                    if (separateAxes && scaleListener != null) scaleListener.onScaleChanged(scaleX, scaleY);
                    clampToParent(true);
                    return true;
                }
                if (isDragging) {
                    if (!SnapUtils.isSnapEnabled(ctx)) {
                        // Free drag — round the resting position to an 8dp grid.
                        int gridPx = DisplayUtils.getScaledPx(8);
                        // Rounds to the nearest grid step. With gridPx 16, x 100 becomes
                        // round(6.25) × 16 = 96.
                        overlayView.setX(Math.round(overlayView.getX() / (float) gridPx) * gridPx);
                        overlayView.setY(Math.round(overlayView.getY() / (float) gridPx) * gridPx);
                    }
                    isDragging = false;
                    // Runs after grid rounding, so the stored position is the rounded one.
                    commitPosition();
                    if (moveListener != null) moveListener.onMoved();
                    return true;
                }
                // Short tap without drag or resize.
                if (wasSingleTap && tapListener != null) {
                    tapListener.onTapped();
                    return true;
                }
                return false;
        }
        return false;
    }

    // ── Edit mode ──

    public final void enterEditMode() {
        // Clearing longPressPending means the rest of the current gesture cannot cross into a
        // drag.
        editing = true;
        longPressPending = false;
        updateBorder();
        if (overlayView != null) {
            // A pivot of 0,0 makes scaling grow right and down from a fixed top-left corner. That
            // corner is what the margins store and what clampToParent bounds, and it keeps the
            // bottom-right handle under the finger.
            overlayView.setPivotX(0f);
            overlayView.setPivotY(0f);
            // The resize and later clamping read the margins, so any gravity or translation is
            // folded into them on entry.
            convertToMargins();
        }
        addHandle();
        if (activationListener != null) activationListener.onActivated(true);
    }

    /** Exit edit mode if active. No-op otherwise. */
    public void exitEditMode() {
        if (!editing) return;
        editing = false;
        updateBorder();
        removeHandle();
        saveState();
        if (activationListener != null) activationListener.onActivated(false);
    }

    // ── Clamping ──

    /**
     * Re-clamp the widget's top-left margin so it stays fully inside the parent
     * (accounting for {@link #bottomInset}). Only applies to widgets positioned
     * by margins (gravity {@code NO_GRAVITY}) once both parent and widget have
     * been laid out.
     *
     * <p>The bounds use the layout size of the widget, not its scaled size,
     * so the whole hit-testing area stays inside the parent.</p>
     *
     * @param persist When true and the position changed, save the new
     *     position to prefs. When false, only re-layout.
     */
    public final void clampToParent(boolean persist) {
        if (overlayView == null) return;
        overlayView.post(() -> {
            View parent = (View) overlayView.getParent();
            if (parent == null) return;
            ViewGroup.LayoutParams lp = overlayView.getLayoutParams();
            if (!(lp instanceof FrameLayout.LayoutParams)) return;
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // Widgets still placed by gravity are left alone, since their margins are not absolute
            // positions.
            if (flp.gravity != android.view.Gravity.NO_GRAVITY) return;

            int parentW = parent.getWidth();
            int parentH = parent.getHeight();
            int childW = overlayView.getWidth();
            int childH = overlayView.getHeight();
            // Skipped until both parent and widget have been laid out.
            if (parentW <= 0 || parentH <= 0 || childW <= 0 || childH <= 0) return;

            int rightBound = parentW - childW;
            int bottomBound = parentH - bottomInset - childH;
            // If the widget is larger than the parent, the bound goes negative and is pinned at 0,
            // keeping the top-left visible. Example: parentH 400, inset 50, childH 100 gives
            // maxTop 250.
            int maxLeft = Math.max(0, rightBound);
            int maxTop = Math.max(0, bottomBound);
            int newLeft = Math.max(0, Math.min(flp.leftMargin, maxLeft));
            int newTop = Math.max(0, Math.min(flp.topMargin, maxTop));
            // When nothing changes there is no relayout and no save.
            if (newLeft == flp.leftMargin && newTop == flp.topMargin) return;

            flp.leftMargin = newLeft;
            flp.topMargin = newTop;
            overlayView.setLayoutParams(flp);
            // Translation was zeroed by convertToMargins at ACTION_DOWN, but be defensive.
            overlayView.setTranslationX(0);
            overlayView.setTranslationY(0);
            if (persist) savePosition(newLeft, newTop);
        });
    }

    /**
     * Move the widget's current on-screen top-left into its left/top margins
     * with {@code NO_GRAVITY}, clear the right/bottom margins and reset
     * translation to 0. Used at drag start, resize start, edit-mode entry
     * and drag end.
     *
     * <p>No-op when the layout already has no gravity and no translation.</p>
     */
    public final void convertToMargins() {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
        boolean alreadyNeutral = overlayView.getTranslationX() == 0 && overlayView.getTranslationY() == 0;
        if (flp == null || (flp.gravity == Gravity.NO_GRAVITY && alreadyNeutral)) return;
        // getX/getY include translation and are read before the translation is zeroed, so the
        // widget keeps its on-screen spot when moved into margins.
        float curX = overlayView.getX();
        float curY = overlayView.getY();
        flp.gravity = Gravity.NO_GRAVITY;
        flp.leftMargin = Math.round(curX);
        flp.topMargin  = Math.round(curY);
        flp.rightMargin = 0;
        flp.bottomMargin = 0;
        overlayView.setLayoutParams(flp);
        overlayView.setTranslationX(0f);
        overlayView.setTranslationY(0f);
    }

    /** Clamp scale to valid range and apply symmetric X+Y scaling. */
    public final void setClampedScale(float rawScale) {
        scale = Math.max(SCALE_MIN, Math.min(SCALE_MAX_DEFAULT, rawScale));
        overlayView.setScaleX(scale);
        overlayView.setScaleY(scale);
    }

    public final void commitPosition() {
        // In a transient state, the drag's translation stays on the view and nothing is
        // stored.
        if (MapPreferenceUtils.isTransientState(ctx)) return;
        float finalX = overlayView.getX();
        float finalY = overlayView.getY();
        convertToMargins();
        savePosition(finalX, finalY);
    }

    public final void savePosition(float x, float y) {
        if (MapPreferenceUtils.isTransientState(ctx)) return;
        String orientation = getOrientation();
        ctx.getSharedPreferences("map_overlays", Context.MODE_PRIVATE).edit()
                .putFloat(prefKey(keyPrefix + "_" + orientation + "_x"), x)
                .putFloat(prefKey(keyPrefix + "_" + orientation + "_y"), y)
                .apply();
    }

    public final void saveState() {
        android.content.SharedPreferences.Editor e = ctx.getSharedPreferences("map_overlays", Context.MODE_PRIVATE).edit();

        // The single scale is always written; per-axis values are written only in separate-axes
        // mode.
        e.putFloat(prefKey(scaleKey("")), scale);
        if (separateAxes) {
            e.putFloat(prefKey(scaleKey("X")), scaleX);
            e.putFloat(prefKey(scaleKey("Y")), scaleY);
        }
        e.apply();
    }

    // ── Handle drawing ──

    public static int getHandleColor() { return getAccentColor(); }

    /** Active accent color from {@link ThemeManager}. */
    public static int getAccentColor() {
        return ThemeManager.getPrimaryColor();
    }

    public final void addHandle() {
        if (handleView == null) {
            // Created once and reused across edit sessions.
            handleView = new View(ctx) {
                public final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                @Override
                public void onDraw(android.graphics.Canvas canvas) {
                    super.onDraw(canvas);
                    p.setColor(getHandleColor());
                    p.setStyle(android.graphics.Paint.Style.FILL);
                    // Fills the triangle over the bottom-right half of the square.
                    android.graphics.Path path = new android.graphics.Path();
                    path.moveTo(getWidth(), 0);
                    path.lineTo(getWidth(), getHeight());
                    path.lineTo(0, getHeight());
                    path.close();
                    canvas.drawPath(path, p);
                }
            };
        }
        int handleSize = DisplayUtils.getScaledPx(28);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(handleSize, handleSize);
        flp.gravity = Gravity.BOTTOM | Gravity.END;
        handleView.setLayoutParams(flp);
        // A child that already has a parent cannot be added again, so it is detached first.
        if (handleView.getParent() != null) ((ViewGroup) handleView.getParent()).removeView(handleView);
        overlayView.addView(handleView);
    }

    public final void removeHandle() {
        if (handleView != null && handleView.getParent() != null)
            ((ViewGroup) handleView.getParent()).removeView(handleView);
    }
}
