/*
 * Lets a map overlay view be dragged, resized and selected while the map's placement mode is on,
 * and stores its position per screen orientation and its scale per active profile in one private
 * SharedPreferences file. The helper stores itself on the view as a tag, so static methods and
 * other code can reach it from the view alone. The touch listener set by install() turns gestures
 * into moves or scale changes. On release the position is clamped into the parent, written back as
 * top-start FrameLayout margins, and saved. restoreSavedPosition and reloadForActiveProfile
 * reapply saved values after a post, and the default-placement hooks let a caller choose a first
 * position when nothing is saved yet.
 */
package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.PipState;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.PlacementSelectable;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;

public class MapButtonDragHelper {

    /**
     * Position keys in this file take the form keyPrefix_orientation_x, _y and _saved; scale keys
     * end in _scale and may also be scoped by profile.
     */
    private static final String PREFS_NAME = "map_overlays";
    /**
     * Bounds for scaleFactor. applyScale clamps to them, and both are also passed to
     * PlacementSnap.scale.
     */
    private static final float MIN_SCALE = 0.6f;
    private static final float MAX_SCALE = 2.5f;
    private static final int RESIZE_HANDLE_DP = 22;

    private static final int COLOR_SELECTED = 0xFF4CAF50;
    private static final int COLOR_BORDER_PLAIN = 0x33FFFFFF;
    private static final int COLOR_RESIZE = 0xFF00B4FF;
    /**
     * A move mode gesture becomes a drag only after the finger has travelled this far on one axis;
     * a shorter touch stays a possible tap.
     */
    private static final int DRAG_THRESHOLD_DP = 6;
    /**
     * When keepFullyVisible is off, clampAxis still keeps at least this much of the view inside
     * the parent on each axis.
     */
    private static final int MIN_VISIBLE_DP = 24;

    private final View view;
    private final String keyPrefix;
    private final Context context;

    /**
     * Gap between the finger and the view's top-left corner, captured at ACTION_DOWN, so the view
     * follows the finger without jumping.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    private boolean isDragging = false;
    /**
     * Set at a move mode ACTION_DOWN and cleared once a drag starts or resize mode begins, so only
     * an undisturbed down-and-up counts as a tap.
     */
    private boolean touchArmed = false;
    /**
     * Set only by a DOWN handled in placement mode. MOVE and UP events without one are consumed
     * but otherwise ignored.
     */
    private boolean gestureFromPlacementDown = false;

    private Runnable onDefaultPlacementNeeded;

    private boolean isResizeMode = false;

    private boolean isResizeDragging = false;
    /**
     * Finger position and scale at the start of a resize gesture; each MOVE is measured from
     * these, not from the previous event.
     */
    private float resizeStartX;
    private float resizeStartY;
    private float resizeStartScale;
    /**
     * Applied through setScaleX/Y with the pivot at top-left, so the on-screen size is width *
     * scaleFactor while getWidth() still reports the unscaled size.
     */
    private float scaleFactor = 1.0f;

    private GradientDrawable borderDrawable;
    private PlacementSelectable placementRequester;
    private boolean placementSelected = false;
    /**
     * While stood down, the view ignores touches and is invisible. The sd* fields hold its
     * interaction settings from before, to be restored afterwards.
     */
    private boolean stoodDown = false;
    private boolean sdClickable;
    private boolean sdLongClickable;
    private int sdFocusable;
    private int sdA11y;

    private int plainStrokeDp = 1;
    private int plainStrokeColor = COLOR_BORDER_PLAIN;

    private boolean keepFullyVisible = false;

    private boolean tapFeedbackEnabled = false;

    /**
     * The orientation for which a default position has been applied but not yet saved. Its only
     * role is to stop needsDefaultPlacement from asking again in that orientation.
     */
    private String plannedForPrefix = null;

    public MapButtonDragHelper(View view, String keyPrefix) {
        this.view = view;
        this.context = view.getContext();
        this.keyPrefix = keyPrefix;
        // The static lookups and giveWayWhereNoRoom find the helper through this tag.
        view.setTag(R.id.map_button_drag_helper, this);
    }

    /**
     * Returns null if the view has no helper or nothing is saved for the current orientation. The
     * 0 defaults below are never used, because the saved check comes first.
     */
    public static PointF savedPositionOf(View overlay) {
        Object tag = overlay.getTag(R.id.map_button_drag_helper);
        if (!(tag instanceof MapButtonDragHelper)) return null;
        MapButtonDragHelper helper = (MapButtonDragHelper) tag;
        String prefix = helper.getOrientationPrefix();
        SharedPreferences prefs = helper.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!helper.hasSavedPosition(prefs, prefix)) return null;
        return new PointF(prefs.getFloat(helper.keyPrefix + "_" + prefix + "_x", 0),
                          prefs.getFloat(helper.keyPrefix + "_" + prefix + "_y", 0));
    }

    public static MapButtonDragHelper of(View overlay) {
        Object tag = overlay.getTag(R.id.map_button_drag_helper);
        return tag instanceof MapButtonDragHelper ? (MapButtonDragHelper) tag : null;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean hasSavedPositionForCurrentOrientation() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return hasSavedPosition(prefs, getOrientationPrefix());
    }

    /**
     * The layout listener is added only when no callback was set before. Later calls just swap the
     * callback, which the listener reads again on each layout.
     */
    public void setOnDefaultPlacementNeeded(Runnable callback) {
        boolean wasNull = this.onDefaultPlacementNeeded == null;
        this.onDefaultPlacementNeeded = callback;
        if (!wasNull) return;

        view.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (needsDefaultPlacement() && onDefaultPlacementNeeded != null) {
                onDefaultPlacementNeeded.run();
            }
        });
    }

    /**
     * True only for a visible, laid-out view with nothing saved for this orientation and no
     * default already planned for it.
     */
    public boolean needsDefaultPlacement() {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() <= 0) return false;
        if (getOrientationPrefix().equals(plannedForPrefix)) return false;
        return !hasSavedPositionForCurrentOrientation();
    }

    /**
     * Records the orientation first, so the layout triggered by applyAbsolute does not request
     * default placement again.
     */
    public void placeDefaultAt(int x, int y) {
        plannedForPrefix = getOrientationPrefix();
        applyAbsolute(x, y);
    }

    /**
     * Saves the planned default margins only if they were planned for the current orientation,
     * nothing has been saved since, and the view is still positioned by top-start margins.
     */
    public boolean pinDefaultPlacement() {
        String orientationPrefix = getOrientationPrefix();
        if (!orientationPrefix.equals(plannedForPrefix)) return false;
        if (hasSavedPositionForCurrentOrientation()) return false;
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return false;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (lp.gravity != (Gravity.TOP | Gravity.START)) return false;
        savePosition(orientationPrefix, lp.leftMargin, lp.topMargin);
        return true;
    }

    /**
     * Saves getLeft/getTop, the laid-out position, which does not include any translation.
     */
    public boolean pinCurrentPosition() {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() <= 0) return false;
        if (hasSavedPositionForCurrentOrientation()) return false;
        savePosition(getOrientationPrefix(), view.getLeft(), view.getTop());
        return true;
    }

    private void savePosition(String orientationPrefix, float x, float y) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(keyPrefix + "_" + orientationPrefix + "_x", x)
                .putFloat(keyPrefix + "_" + orientationPrefix + "_y", y)
                .putBoolean(keyPrefix + "_" + orientationPrefix + "_saved", true)
                .apply();
    }

    /**
     * A position counts as saved if the flag is set or, for entries without the flag, if both
     * coordinates exist.
     */
    private boolean hasSavedPosition(SharedPreferences prefs, String orientationPrefix) {
        return prefs.getBoolean(keyPrefix + "_" + orientationPrefix + "_saved", false)
                || (prefs.contains(keyPrefix + "_" + orientationPrefix + "_x")
                        && prefs.contains(keyPrefix + "_" + orientationPrefix + "_y"));

    }

    public void setBorderDrawable(GradientDrawable drawable) {
        this.borderDrawable = drawable;
    }

    public void setPlacementRequester(PlacementSelectable requester) {
        this.placementRequester = requester;
    }

    public void setPlainStroke(int dp, int color) {
        this.plainStrokeDp = dp;
        this.plainStrokeColor = color;
    }

    public void setKeepFullyVisible(boolean keepFullyVisible) {
        this.keepFullyVisible = keepFullyVisible;
    }

    public void setTapFeedbackEnabled(boolean enabled) {
        this.tapFeedbackEnabled = enabled;
    }

    /**
     * Only one gesture state is kept, so one finger is tracked per view; pointers beyond the first
     * reach the default case.
     */
    public void install() {
        view.setOnTouchListener((v, event) -> {
            // A stood-down view returns false for every event and so takes no part in touch
            // handling.
            if (stoodDown) return false;

            // Outside placement mode the listener returns false, so the view's own click handling
            // still runs; the optional dimming only gives tap feedback.
            if (!MapOverlayCard.isPlacementMode()) {
                if (tapFeedbackEnabled) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setAlpha(0.6f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            view.setAlpha(1.0f);
                            break;
                    }
                }
                return false;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    gestureFromPlacementDown = true;
                    // In resize mode a touch anywhere on the view starts resizing, not just one on
                    // the corner handle.
                    if (isResizeMode) {
                        isResizeDragging = true;
                        resizeStartX = event.getRawX();
                        resizeStartY = event.getRawY();
                        resizeStartScale = scaleFactor;
                    } else {
                        dragOffsetX = event.getRawX() - view.getX();
                        dragOffsetY = event.getRawY() - view.getY();
                        isDragging = false;
                        touchArmed = true;
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (!gestureFromPlacementDown) return true;
                    if (isResizeDragging) {
                        float dx = event.getRawX() - resizeStartX;
                        float dy = event.getRawY() - resizeStartY;
                        // The axis with the larger movement drives the resize. For example, dx=50
                        // and dy=20 give drag=50 px; if dp(100) is 200 px, requested is the start
                        // scale plus 0.25. Dragging left or up shrinks the view.
                        boolean widthIsLocked = Math.abs(dx) > Math.abs(dy);
                        float drag = widthIsLocked ? dx : dy;
                        float base = widthIsLocked ? view.getWidth() : view.getHeight();
                        float requested = resizeStartScale + drag / dp(100);
                        applyScale(PlacementSnap.scale(view.getContext(),
                                requested, resizeStartScale, base * resizeStartScale,
                                MIN_SCALE, MAX_SCALE));
                    } else {
                        float newX = event.getRawX() - dragOffsetX;
                        float newY = event.getRawY() - dragOffsetY;
                        // Until the threshold is crossed, MOVE events are consumed without moving
                        // the view, so small jitter during a tap does not shift it.
                        if (!isDragging) {
                            float dxp = Math.abs(newX - view.getX());
                            float dyp = Math.abs(newY - view.getY());
                            if (dxp >= dp(DRAG_THRESHOLD_DP) || dyp >= dp(DRAG_THRESHOLD_DP)) {
                                isDragging = true;
                                touchArmed = false;
                                // The layout becomes top-start margins before the first move, so
                                // the setX/setY calls below change only translation on top of a
                                // known anchor.
                                switchToAbsolutePositioning();
                                notifySelected();
                            } else {
                                return true;
                            }
                        }
                        view.setX(PlacementSnap.position(view.getContext(), newX));
                        view.setY(PlacementSnap.position(view.getContext(), newY));
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The start flag is cleared here, so a later stray MOVE or UP without a
                    // placement-mode DOWN is ignored.
                    if (!gestureFromPlacementDown) return true;
                    gestureFromPlacementDown = false;
                    if (isResizeDragging) {
                        isResizeDragging = false;
                        persistScale();
                        // Scaling around the top-left pivot leaves X and Y in place, but they are
                        // snapped again before clamping so the stored position matches the snap
                        // grid.
                        view.setX(PlacementSnap.position(context, view.getX()));
                        view.setY(PlacementSnap.position(context, view.getY()));
                        clampAndPersist();
                    } else if (isDragging) {
                        clampAndPersist();
                        isDragging = false;
                    } else {
                        // A cancelled gesture never counts as a tap, even if the finger did not
                        // move.
                        boolean tap = touchArmed
                                && event.getActionMasked() == MotionEvent.ACTION_UP;
                        touchArmed = false;
                        if (tap) notifySelected();
                    }
                    return true;
            }
            // Masked actions other than DOWN, MOVE, UP and CANCEL are not consumed.
            return false;
        });
    }

    /**
     * Converts gravity- or margin-anchored layout into top-start margins equal to the current
     * on-screen position and zeroes translation, so the view does not visibly move. It does
     * nothing if the view is already top-start with no right or bottom margin, or if the parent is
     * not a FrameLayout.
     */
    private void switchToAbsolutePositioning() {
        ViewGroup.LayoutParams rawParams = view.getLayoutParams();
        if (!(rawParams instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) rawParams;

        int absGravity = Gravity.TOP | Gravity.START;
        if (flp.gravity == absGravity && flp.rightMargin == 0 && flp.bottomMargin == 0) return;
        float currentX = view.getX();
        float currentY = view.getY();
        flp.gravity = absGravity;
        flp.leftMargin = Math.round(currentX);
        flp.topMargin = Math.round(currentY);
        flp.rightMargin = 0;
        flp.bottomMargin = 0;
        view.setLayoutParams(flp);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * Does nothing when MapPreferenceUtils reports a transient state. If the parent has no size
     * yet, the current X and Y are saved unclamped. Clamping uses the scaled size, because the
     * scale pivot is at top-left.
     */
    private void clampAndPersist() {
        if (MapPreferenceUtils.isTransientState(context)) return;
        float clampedX = view.getX();
        float clampedY = view.getY();
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            int effectiveWidth = Math.round(view.getWidth() * scaleFactor);
            int effectiveHeight = Math.round(view.getHeight() * scaleFactor);
            clampedX = clampAxis(view.getX(), effectiveWidth, pw);
            clampedY = clampAxis(view.getY(), effectiveHeight, ph);

            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (flp != null) {
                flp.gravity = Gravity.TOP | Gravity.START;
                flp.leftMargin = Math.round(clampedX);
                flp.topMargin = Math.round(clampedY);
                flp.rightMargin = 0;
                flp.bottomMargin = 0;
                view.setLayoutParams(flp);
                view.setTranslationX(0);
                view.setTranslationY(0);
            } else {
                view.setX(clampedX);
                view.setY(clampedY);
            }
        }
        String orientationPrefix = getOrientationPrefix();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(keyPrefix + "_" + orientationPrefix + "_x", clampedX)
                .putFloat(keyPrefix + "_" + orientationPrefix + "_y", clampedY)
                .putBoolean(keyPrefix + "_" + orientationPrefix + "_saved", true)
                .apply();
    }

    /**
     * Worked example: available=1000 px, size=200 px. With keepFullyVisible the range is 0..800,
     * so pos=900 becomes 800. Otherwise, with minVisible=48 px, the range is -152..952, so the
     * view may hang off either edge while 48 px stays inside.
     */
    private float clampAxis(float pos, int size, int available) {
        // When the view is larger than the parent, full visibility is not possible, so the looser
        // minimum-visible rule applies instead.
        if (keepFullyVisible && size <= available) {
            return Math.max(0, Math.min(pos, available - size));
        }
        int minVisible = dp(MIN_VISIBLE_DP);
        return Math.max(minVisible - size, Math.min(pos, available - minVisible));
    }

    /**
     * Clamps the stored margins, not X and Y, so it acts only on views already laid out top-start.
     * A new layout is requested only when a margin actually changes. Nothing is saved here.
     */
    public void ensureFullyVisible() {
        if (!keepFullyVisible) return;
        if (MapPreferenceUtils.isTransientState(context)) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0) return;
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) raw;
        if (flp.gravity != (android.view.Gravity.TOP | android.view.Gravity.START)) return;
        int effectiveWidth = Math.round(view.getWidth() * scaleFactor);
        int effectiveHeight = Math.round(view.getHeight() * scaleFactor);
        if (effectiveWidth <= 0 || effectiveHeight <= 0) return;
        int clampedX = Math.round(clampAxis(flp.leftMargin, effectiveWidth, parent.getWidth()));
        int clampedY = Math.round(clampAxis(flp.topMargin, effectiveHeight, parent.getHeight()));
        if (clampedX != flp.leftMargin || clampedY != flp.topMargin) {
            flp.leftMargin = clampedX;
            flp.topMargin = clampedY;
            view.setLayoutParams(flp);
        }
    }

    // Hides free-floating overlays that would overlap the reserved foot area or run past
    // the right edge when the layer is smaller than the requested reserve.
    public static void giveWayWhereNoRoom(ViewGroup overlayLayer, int reserveWpx, int reservePx,
                                           boolean reserveAnyway) {
        // Slack lets the layer fall short of the reserve by up to SIZE_SLACK_DP before it counts
        // as short. For example, with reservePx=600 and an 8 px slack, ph=590 is not short but
        // ph=580 is.
        int pw = overlayLayer.getWidth();
        int ph = overlayLayer.getHeight();
        if (pw <= 0 || ph <= 0) return;
        int slack = DisplayUtils.getScaledPx(SIZE_SLACK_DP);
        boolean shortOnDepth = reservePx > 0 && ph < reservePx - slack;
        boolean shortOnWidth = reserveWpx > 0 && pw < reserveWpx - slack;
        // The foot band is the bottom FOOT_RESERVE_DP only when depth is short. Otherwise footTop
        // is the layer's bottom edge, so only views reaching past it are caught.
        float footTop = shortOnDepth ? (ph - DisplayUtils.getScaledPx(FOOT_RESERVE_DP)) : ph;
        int childCount = overlayLayer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = overlayLayer.getChildAt(i);
            Object tag = child.getTag(R.id.map_button_drag_helper);
            if (!(tag instanceof MapButtonDragHelper)) continue;
            MapButtonDragHelper helper = (MapButtonDragHelper) tag;
            // Tagged views that are themselves ViewGroups are never stood down or restored here.
            if (child instanceof ViewGroup) continue;
            boolean footprint = false;
            // Each tagged non-group child gets setStoodDown on every call, so views hidden earlier
            // come back once room returns. Views with keepFullyVisible, or any call with
            // reserveAnyway, always end up shown.
            if (!reserveAnyway && !helper.keepFullyVisible && (shortOnDepth || shortOnWidth)) {
                // The footprint is the laid-out position plus translation plus the scaled size,
                // matching where the top-left-pivoted view actually appears.
                float right = child.getLeft() + child.getTranslationX()
                        + child.getWidth() * helper.scaleFactor;
                float bottom = child.getTop() + child.getTranslationY()
                        + child.getHeight() * helper.scaleFactor;
                footprint = bottom > footTop || right > pw;
            }
            helper.setStoodDown(footprint);
        }
    }

    private static final int FOOT_RESERVE_DP = 56;
    private static final int SIZE_SLACK_DP = 4;

    /**
     * The early return keeps a second stand-down from overwriting the saved settings with the
     * already-disabled ones. Restoring puts back exactly what was saved, but sets alpha to 1
     * rather than any earlier value.
     */
    private void setStoodDown(boolean down) {
        if (down == stoodDown) return;
        stoodDown = down;
        if (down) {
            sdClickable = view.isClickable();
            sdLongClickable = view.isLongClickable();
            sdFocusable = view.getFocusable();
            sdA11y = view.getImportantForAccessibility();
            view.setClickable(false);
            view.setLongClickable(false);
            view.setFocusable(View.NOT_FOCUSABLE);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            view.setAlpha(0f);
        } else {
            view.setClickable(sdClickable);
            view.setLongClickable(sdLongClickable);
            view.setFocusable(sdFocusable);
            view.setImportantForAccessibility(sdA11y);
            view.setAlpha(1f);
        }
    }

    public boolean isInResizeMode() {
        return isResizeMode;
    }

    /**
     * Moves to absolute layout and sets the pivot to top-left before showing the handle, so
     * resizing grows the view from a fixed top-left corner.
     */
    public void beginResizeMode() {
        if (isResizeMode) return;
        isResizeMode = true;
        touchArmed = false;

        switchToAbsolutePositioning();
        view.setPivotX(0f);
        view.setPivotY(0f);
        refreshBorder();
        showResizeHandle();
        notifySelected();
    }

    /**
     * Saves the scale before clamping, because the clamp uses scaleFactor and a larger view may
     * now need pulling back inside the parent.
     */
    public void exitResizeMode() {
        if (!isResizeMode) return;
        isResizeMode = false;
        isResizeDragging = false;
        refreshBorder();
        hideResizeHandle();
        persistScale();
        clampAndPersist();
        notifySelected();
    }

    public void setPlacementSelected(boolean selected) {
        placementSelected = selected;
        refreshBorder();
    }

    /**
     * Clears the profile-scoped and unscoped scale keys and the position keys for the current
     * orientation only. Scale returns to 1 on screen but the view is not moved; onComplete is the
     * caller's chance to reposition it. Clearing plannedForPrefix lets the layout listener request
     * a default placement again.
     */
    public void resetPlacementForCurrentOrientation(Runnable onComplete) {
        isResizeMode = false;
        refreshBorder();
        plannedForPrefix = null;
        isResizeDragging = false;
        hideResizeHandle();
        applyScale(1.0f);

        String prefix = getOrientationPrefix();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String base = keyPrefix + "_" + prefix + "_scale";
        prefs.edit().remove(profileKey(base)).remove(base)
                .remove(keyPrefix + "_" + prefix + "_x")
                .remove(keyPrefix + "_" + prefix + "_y")
                .remove(keyPrefix + "_" + prefix + "_saved").apply();

        if (onComplete != null) {
            onComplete.run();
        }
    }

    /**
     * Same as the per-orientation reset, but covering both the "port" and "land" keys. The border
     * refresh and selection notice come after onComplete, so they reflect any state the callback
     * changed.
     */
    public void resetPlacement(Runnable onComplete) {
        isResizeMode = false;
        refreshBorder();
        plannedForPrefix = null;
        isResizeDragging = false;
        hideResizeHandle();
        applyScale(1.0f);

        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (String prefix : new String[]{"port", "land"}) {
            String base = keyPrefix + "_" + prefix + "_scale";
            editor.remove(profileKey(base));
            editor.remove(base);
            editor.remove(keyPrefix + "_" + prefix + "_x");
            editor.remove(keyPrefix + "_" + prefix + "_y");
            editor.remove(keyPrefix + "_" + prefix + "_saved");
        }
        editor.apply();

        if (onComplete != null) {
            onComplete.run();
        }

        refreshBorder();
        notifySelected();
    }

    /**
     * Out-of-range requests are clamped, not rejected; for example, 3.0 becomes 2.5 and 0.4
     * becomes 0.6.
     */
    private void applyScale(float scale) {
        scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
    }

    /**
     * Stroke priority: the resize colour wins over the selected colour, which wins over the
     * configurable plain stroke.
     */
    private void refreshBorder() {
        if (borderDrawable == null) return;
        if (isResizeMode) {
            borderDrawable.setStroke(dp(2), COLOR_RESIZE);
        } else if (placementSelected) {
            borderDrawable.setStroke(dp(4), COLOR_SELECTED);
        } else {
            borderDrawable.setStroke(dp(plainStrokeDp), plainStrokeColor);
        }
        borderDrawable.invalidateSelf();
        view.invalidate();
    }

    private void notifySelected() {
        if (placementRequester != null) {
            MapOverlayCard.fireSelection(placementRequester);
        }
    }

    private void showResizeHandle() {
        view.setForegroundGravity(Gravity.FILL);
        view.setForeground(buildResizeHandleDrawable());
    }

    private void hideResizeHandle() {
        view.setForeground(null);
    }

    /**
     * Draws a filled right triangle in the bottom-right corner as the resize marker. setAlpha and
     * setColorFilter have no effect on it.
     */
    private Drawable buildResizeHandleDrawable() {
        final int handlePx = dp(RESIZE_HANDLE_DP);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path tri = new Path();

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                if (b.width() <= 0 || b.height() <= 0) return;
                // The leg length is capped at half the shorter side. For example, in a 30x30 bound
                // a 44 px handle shrinks to 15 px.
                int h = Math.min(handlePx, Math.min(b.width(), b.height()) / 2);
                if (h <= 0) return;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLOR_RESIZE);

                tri.reset();
                tri.moveTo(b.right, b.bottom - h);
                tri.lineTo(b.right, b.bottom);
                tri.lineTo(b.right - h, b.bottom);
                tri.close();
                canvas.drawPath(tri, paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    private String scaleKeyBase() {
        return keyPrefix + "_" + getOrientationPrefix() + "_scale";
    }

    /**
     * Scale keys go through the active profile, so each profile keeps its own size per
     * orientation, while positions stay shared.
     */
    private String profileKey(String base) {
        return ProfileManager.getInstance(context).scopedActiveKey(base);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlot() == 0;
    }

    private void persistScale() {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putFloat(profileKey(scaleKeyBase()), scaleFactor).apply();
    }

    /**
     * Looks up the profile-scoped key first. The unscoped key is used only for profile slot 0, so
     * other profiles start at scale 1.0.
     */
    private float readSavedScale() {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String profKey = profileKey(scaleKeyBase());
        if (prefs.contains(profKey)) {
            return prefs.getFloat(profKey, 1.0f);
        }

        if (isSlotZero() && prefs.contains(scaleKeyBase())) {
            return prefs.getFloat(scaleKeyBase(), 1.0f);
        }
        return 1.0f;
    }

    /**
     * Deferred with view.post, so the scale is applied on the view's thread after pending work.
     */
    public void reloadForActiveProfile() {
        view.post(() -> applyScale(readSavedScale()));
    }

    public void restoreSavedPosition() {
        view.post(this::restoreInternal);
    }

    /**
     * Scale is applied before the sizes are read, so cardW and cardH passed to resolveMode are the
     * scaled sizes. An entry saved without the flag gets the flag written here.
     */
    private void restoreInternal() {
        String orientationPrefix = getOrientationPrefix();
        Context ctx = this.context;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        applyScale(readSavedScale());
        boolean hasSaved = hasSavedPosition(prefs, orientationPrefix);
        if (hasSaved && !prefs.getBoolean(keyPrefix + "_" + orientationPrefix + "_saved", false)) {
            prefs.edit()
                    .putBoolean(keyPrefix + "_" + orientationPrefix + "_saved", true)
                    .apply();
        }
        if (!hasSaved) return;

        float savedX = prefs.getFloat(keyPrefix + "_" + orientationPrefix + "_x", 0);
        float savedY = prefs.getFloat(keyPrefix + "_" + orientationPrefix + "_y", 0);

        ViewGroup parent = (ViewGroup) view.getParent();
        int parentWidth = parent != null ? parent.getWidth() : 0;
        int parentHeight = parent != null ? parent.getHeight() : 0;
        int cardW = Math.round(view.getWidth() * scaleFactor);
        int cardH = Math.round(view.getHeight() * scaleFactor);

        MapPreferenceUtils.ResolvedMode decision = MapPreferenceUtils.resolveMode(
                ctx, /* hasSaved = */ true,
                savedX, savedY,
                parentWidth, parentHeight,
                cardW, cardH);

        switch (decision.mode) {
            case APPLY:
            case APPLY_CLAMPED:

                applyAbsolute(decision.x, decision.y);
                break;
            // Saved values are kept and tried again after the next global layout.
            case DEFER:

                retryAfterLayout(orientationPrefix, savedX, savedY);
                break;
            // In this mode the resolved position is applied only when not in picture-in-picture.
            case SKIP_TRANSIENT:

                if (!PipState.isInPipMode()) {
                    applyAbsolute(decision.x, decision.y);
                }
                break;
            // Any other mode leaves the view where it is.
            default:

                break;
        }
    }

    private void applyAbsolute(float x, float y) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        flp.gravity = Gravity.TOP | Gravity.START;
        flp.leftMargin = Math.round(x);
        flp.topMargin = Math.round(y);
        flp.rightMargin = 0;
        flp.bottomMargin = 0;
        view.setLayoutParams(flp);
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    /**
     * A one-shot retry: the listener removes itself on the first layout and gives up if the
     * orientation changed in the meantime. Only APPLY or APPLY_CLAMPED moves the view, and a
     * second DEFER is not retried.
     */
    private void retryAfterLayout(String origPrefix, float savedX, float savedY) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) return;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver currentVto = view.getViewTreeObserver();
                if (currentVto != null && currentVto.isAlive()) {
                    currentVto.removeOnGlobalLayoutListener(this);
                }

                if (!origPrefix.equals(getOrientationPrefix())) return;

                ViewGroup parent = (ViewGroup) view.getParent();
                int pw = parent != null ? parent.getWidth() : 0;
                int ph = parent != null ? parent.getHeight() : 0;
                int cardW = Math.round(view.getWidth() * scaleFactor);
                int cardH = Math.round(view.getHeight() * scaleFactor);
                MapPreferenceUtils.ResolvedMode decision = MapPreferenceUtils.resolveMode(
                        context, true, savedX, savedY, pw, ph, cardW, cardH);
                if (decision.mode == MapPreferenceUtils.ApplyMode.APPLY
                        || decision.mode == MapPreferenceUtils.ApplyMode.APPLY_CLAMPED) {
                    applyAbsolute(decision.x, decision.y);
                }
            }
        });
    }

    /**
     * Any orientation other than portrait, including undefined, uses the "land" keys.
     */
    private String getOrientationPrefix() {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT ? "port" : "land";
    }

    private int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }
}
