/*
 * Keeps one card view's position and scale on a map board in the "map_overlays" SharedPreferences,
 * keyed by overlay name, orientation ("port" or "land") and active profile slot. Each instance
 * stores itself in the view's tag, so the static helpers can find it from the view alone.
 * restorePlacement loads and applies the scale first, then checks for a saved position, resolves
 * it through MapPreferenceUtils, and either writes layout margins or waits for a layout pass and
 * tries again. In placement mode the touch listener drags the card, or resizes it while in edit
 * mode. On release, clampAndSave folds the result into START|TOP margins and persists it.
 */
package com.renvaren.dmdplayground.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import com.renvaren.dmdplayground.ViewIds;
import com.renvaren.dmdplayground.map.views.MapOverlayCard;
import com.renvaren.dmdplayground.map.views.Placement;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.EnabledFlag;

/**
 * Runtime controller for one map overlay card.
 */
public class MapOverlay {

    /**
     * Taken from the view; used for preferences, the current orientation and the profile manager.
     */
    public final Context context;
    public final View view;
    public final String overlayName;
    /**
     * Read by the layout-change listener from setOnVisibleListener and by restoreAfterLayout, and
     * run only when needsRestore() is true.
     */
    public Runnable layoutReadyAction;

    /**
     * Passed to MapOverlayCard.notifySelectionListener by notifyListener; while null, no selection
     * notice is sent.
     */
    public Placement listener;

    /**
     * isTouching is set on ACTION_DOWN and gates MOVE/UP handling. isTapCandidate stays true until
     * the finger moves past the 6dp slop. isDragging becomes true once that slop is exceeded.
     */
    public boolean isDragging = false;
    public boolean isTapCandidate = false;
    public boolean isTouching = false;
    public boolean isEditMode = false;

    /**
     * Kept within 0.6..2.5 by setScale. Because the pivot is top-left, the drawn size is the view
     * size times this value.
     */
    public float scale = 1f;
    /**
     * Raw screen coordinates and the scale recorded on ACTION_DOWN in edit mode. Each resize step
     * is measured from these values, not from the previous move.
     */
    public float dragStartRawX;
    public float dragStartRawY;
    public float scaleAtDragStart;
    /**
     * Offset from the finger to the card's x/y at ACTION_DOWN, so the card does not jump under the
     * finger while dragged.
     */
    public float touchOffsetX;
    public float touchOffsetY;
    public boolean isScaling = false;

    // ===== Selection state =====
    public boolean isHighlighted = false;

    /**
     * Its stroke is rewritten by updateBorder; while null, border updates are skipped.
     */
    public GradientDrawable borderDrawable;
    /**
     * Width in dp; updateBorder converts it to pixels through dp().
     */
    public int strokeWidth = 1;
    public int strokeColor = 0x33FFFFFF;

    /**
     * When true, clampToBounds keeps the card fully inside the parent, reclampLayout acts on it,
     * and updateChildrenHidden never hides it.
     */
    public boolean clampToParent = false;
    public boolean dimOnTouch = false;
    public boolean isHidden = false;
    /**
     * Interaction state captured by setHidden(true) and put back by setHidden(false); only
     * meaningful while isHidden is true.
     */
    public boolean savedClickable;
    public boolean savedLongClickable;
    public int savedFocusable;

    public int savedAccessibilityMode;
    // Orientation the card was last placed for by placeAtOrientation
    public String targetOrientation = null;

    // ===== Layout Pending Tracking =====
    public boolean isLayoutPending = false;

    /**
     * Registering the tag here is what getOverlay, getSavedPosition and updateChildrenHidden rely
     * on to find this controller.
     */
    public MapOverlay(View view, String name) {
        this.context = view.getContext();
        this.view = view;
        this.overlayName = name;
        view.setTag(ViewIds.mapOverlayTag, this);
    }

    /**
     * Returns null for any view that was never wrapped in a MapOverlay.
     */
    public static MapOverlay getOverlay(View v) {
        Object tag = v.getTag(ViewIds.mapOverlayTag);
        return tag instanceof MapOverlay ? (MapOverlay) tag : null;
    }

    /** Board-absolute x/y for this card's current orientation; null when the view has no overlay or no saved position. */
    public static PointF getSavedPosition(View v) {
        Object tag = v.getTag(ViewIds.mapOverlayTag);
        if (!(tag instanceof MapOverlay)) {
            return null;
        }
        MapOverlay overlay = (MapOverlay) tag;
        String orientationKey = overlay.getOrientationKey();
        SharedPreferences prefs = overlay.context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        // restorePosition may also write preferences, because it first runs the one-time
        // carry-over of an unscoped position.
        if (!overlay.restorePosition(prefs, orientationKey)) {
            return null;
        }
        // When a position counts as saved only through the "saved" flag, with no x/y keys present,
        // these reads fall back to 0f and give (0, 0).
        return new PointF(prefs.getFloat(overlay.scopedKey(orientationKey, "x"), 0f),
                prefs.getFloat(overlay.scopedKey(orientationKey, "y"), 0f));
    }

    public static boolean hasSavedPosition(SharedPreferences prefs, String name, String orientation, int profile) {
        // Since && binds tighter than ||, this reads as saved-flag OR (x present AND y present).
        return prefs.getBoolean(prefKey(name, orientation, "saved", profile), false)
                || prefs.contains(prefKey(name, orientation, "x", profile))
                && prefs.contains(prefKey(name, orientation, "y", profile));
    }

    public static boolean isTooSmall(int size, int minSize, int tolerance) {
        // Example: size 500, minSize 520, tolerance 8 gives 500 < 512, so true. A minSize of 0 or
        // less always gives false.
        return minSize > 0 && size < minSize - tolerance;
    }

    /** Key used before positions were scoped to a profile. */
    public static String unscopedKey(String name, String orientation, String suffix) {
        // Example: name "panel", orientation "port", suffix "x" gives "panel_port_x".
        return name + "_" + orientation + "_" + suffix;
    }

    public static String prefKey(String name, String orientation, String suffix, int profile) {
        // The profile-scoped key is the unscoped key passed through ProfileManager.scopedKey.
        return ProfileManager.scopedKey(name + "_" + orientation + "_" + suffix, profile);
    }

    public static String carriedKey(String name, String orientation, int profile) {
        // Flag marking that this profile's position has already been through the carry-over check.
        return prefKey(name, orientation, "pos_carried", profile);
    }

    /**
     * Copies an unscoped position into the given profile once. Returns true when a
     * position was copied.
     */
    public static boolean carryOverPosition(SharedPreferences prefs, String name, String orientation, int profile) {
        // The check runs at most once per name, orientation and profile. Once the carried flag is
        // set, later calls return false without reading the unscoped keys.
        String carried = carriedKey(name, orientation, profile);
        boolean copy = false;
        if (prefs.getBoolean(carried, false)) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        String xKey = unscopedKey(name, orientation, "x");
        String yKey = unscopedKey(name, orientation, "y");
        // A copy happens only when both unscoped x and y exist and the profile has no position of
        // its own. An existing profile position is never overwritten.
        if ((prefs.getBoolean(unscopedKey(name, orientation, "saved"), false)
                || prefs.contains(xKey) && prefs.contains(yKey))
                && prefs.contains(xKey) && prefs.contains(yKey)
                && !hasSavedPosition(prefs, name, orientation, profile)) {
            copy = true;
        }
        if (copy) {
            // putPosition also sets the carried flag, so both branches mark the check as done
            // within the same apply().
            putPosition(editor, name, orientation, profile, prefs.getFloat(xKey, 0f), prefs.getFloat(yKey, 0f));
        } else {
            editor.putBoolean(carried, true);
        }
        editor.apply();
        return copy;
    }

    public static SharedPreferences.Editor putPosition(SharedPreferences.Editor editor, String name,
            String orientation, int profile, float x, float y) {
        // Only stages the writes; the caller must apply() or commit() the editor. Setting carried
        // here stops a later carry-over from replacing this position with an unscoped one.
        return editor.putFloat(prefKey(name, orientation, "x", profile), x)
                .putFloat(prefKey(name, orientation, "y", profile), y)
                .putBoolean(prefKey(name, orientation, "saved", profile), true)
                .putBoolean(carriedKey(name, orientation, profile), true);
    }

    public static SharedPreferences.Editor clearPosition(SharedPreferences.Editor editor, String name,
            String orientation, int profile) {
        // Marks the key as carried even while clearing, so an old unscoped position is not copied
        // back in after a reset.
        return editor.remove(prefKey(name, orientation, "x", profile))
                .remove(prefKey(name, orientation, "y", profile))
                .remove(prefKey(name, orientation, "saved", profile))
                .putBoolean(carriedKey(name, orientation, profile), true);
    }

    public static int getDefaultColor() {
        return ThemeManager.getPrimaryColor();
    }

    /** Size left after removing the inset on both sides; non-positive sizes pass through. */
    public static int insetSize(int size, int inset) {
        // Example: size 100, inset 10 gives 80. Size 15, inset 10 gives max(0, -5) = 0. A negative
        // inset counts as 0.
        if (size <= 0) {
            return size;
        }
        return Math.max(0, size - Math.max(0, inset) * 2);
    }

    public float getScale() {
        return scale;
    }

    public final void restorePlacement() {
        String orientationKey = getOrientationKey();
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);

        // 1. Restore and apply scale first so we use the actual depiction size for layout
        float savedScale = loadScale();
        // The scale is applied before sizes are read, because the element size below is the view
        // size multiplied by scale.
        setScale(savedScale);

        // 2. Attempt position restore
        boolean hasSavedPosition = restorePosition(prefs, orientationKey);
        // A position found only through x/y keys gets its "saved" flag written, so later checks
        // see the flag directly.
        if (hasSavedPosition && !prefs.getBoolean(scopedKey(orientationKey, "saved"), false)) {
            prefs.edit().putBoolean(scopedKey(orientationKey, "saved"), true).apply();
        }

        if (hasSavedPosition) {
            float x = prefs.getFloat(scopedKey(orientationKey, "x"), 0f);
            float y = prefs.getFloat(scopedKey(orientationKey, "y"), 0f);

            ViewGroup parent = (ViewGroup) view.getParent();
            int parentWidth = parent != null ? parent.getWidth() : 0;
            int parentHeight = parent != null ? parent.getHeight() : 0;
            // Drawn size, for example width 200 at scale 1.5 gives 300.
            int elementWidth = Math.round(view.getWidth() * scale);
            int elementHeight = Math.round(view.getHeight() * scale);

            // 3. Resolve the state using pure logic
            MapPreferenceUtils.ResolvedMode resolvedMode =
                    MapPreferenceUtils.resolveMode(context, true, x, y, parentWidth, parentHeight, elementWidth, elementHeight);

            // DEFER registers a layout listener that calls restorePlacement again once the parent
            // has a size. APPLY and APPLY_CLAMPED write the resolved coordinates as margins.
            switch (resolvedMode.mode) {
                case DEFER:
                    // Layout is not known yet: defer the position
                    waitForLayout(orientationKey);
                    break;

                case APPLY:
                case APPLY_CLAMPED:
                    setLayoutPosition(resolvedMode.x, resolvedMode.y);
                    break;

                case SKIP_TRANSIENT:
                    // In the transient case the resolved position is applied only while
                    // EnabledFlag is off.
                    if (!EnabledFlag.isEnabled()) {
                        setLayoutPosition(resolvedMode.x, resolvedMode.y);
                    }
                    break;

                // Any other mode leaves the current layout unchanged.
                default:
                    break;
            }
        }
    }

    public void restoreLater() {
        // Queued on the view's message queue, so the restore runs later on the UI thread and not
        // inside the caller's frame.
        view.post(this::restorePlacement);
    }

    public final void waitForLayout(final String expectedKey) {
        // isLayoutPending keeps at most one listener registered. If the observer is missing or
        // dead, nothing is registered and the flag stays false.
        if (isLayoutPending) return;

        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer == null || !observer.isAlive()) {
            return;
        }
        isLayoutPending = true;

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup parent = (ViewGroup) view.getParent();
                boolean ready = parent != null && parent.getWidth() > 0 && parent.getHeight() > 0;
                String currentKey = getOrientationKey();
                boolean correctOrientation = expectedKey.equals(currentKey);

                // The listener stays attached until the parent has a non-zero size or the
                // orientation no longer matches the one the wait began for. After an orientation
                // change it is removed without restoring.
                if (ready || !correctOrientation) {
                    // Remove listener
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer != null && observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                    // Cleared before restorePlacement, so a DEFER result inside that call can
                    // register a fresh listener.
                    isLayoutPending = false;

                    if (correctOrientation) {
                        restorePlacement();
                    }
                }
            }
        });
    }

    public boolean isEditing() {
        return isEditMode;
    }

    public void setOnVisibleListener(Runnable action) {
        // A layout-change listener is added only when no action was set before. It reads the field
        // on every layout, so replacing the action takes effect without registering again.
        boolean wasAbsent = layoutReadyAction == null;
        layoutReadyAction = action;

        if (wasAbsent) {
            view.addOnLayoutChangeListener((v, left, top, right, bottom,
                                            oldLeft, oldTop, oldRight, oldBottom) -> {
                if (needsRestore() && layoutReadyAction != null) {
                    layoutReadyAction.run();
                }
            });
        }
    }

    public final boolean restorePosition(SharedPreferences prefs, String orientationKey) {
        int profile = getProfileIndex();
        // The carry-over runs before the check, so an older unscoped position counts as saved for
        // this profile.
        carryOverPosition(prefs, overlayName, orientationKey, profile);
        return hasSavedPosition(prefs, overlayName, orientationKey, profile);
    }

    public boolean isPositionStored() {
        // Checks the current orientation under the active profile, and may trigger the carry-over
        // write as a side effect.
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        return restorePosition(prefs, getOrientationKey());
    }

    public final float loadScale() {
        // Looks for the active-profile key, then the unscoped key only when slot 0 is active, and
        // otherwise returns 1. The value is not clamped here; setScale clamps it.
        SharedPreferences prefs =
                context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);

        // 1. Try active profile
        String currentKey = getProfileKey(getScaleStorageKey());
        if (prefs.contains(currentKey)) {
            return prefs.getFloat(currentKey, 1f);
        }

        // 2. Fallback to legacy unscoped key ONLY for default profile
        if (isDefaultProfile() && prefs.contains(getScaleStorageKey())) {
            return prefs.getFloat(getScaleStorageKey(), 1f);
        }

        return 1f;
    }

    public final boolean isDefaultProfile() {
        // Slot 0 of ProfileManager is treated as the default profile.
        ProfileManager profileManager = ProfileManager.getInstance(context);
        return profileManager.getActiveSlot() == 0;
    }

    /**
     * True when the card is visible and laid out, was not placed for the current
     * orientation, and has no saved position for it.
     */
    public boolean needsRestore() {
        // Returns false while the card is not visible or not laid out yet. It also returns false
        // when the card was placed for this orientation by placeAtOrientation, or when a position
        // is already stored.
        if (view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
            if (getOrientationKey().equals(targetOrientation)) {
                return false;
            }
            return !isPositionStored();
        } else return false;
    }

    public final String scopedKey(String orientation, String suffix) {
        // Builds position keys from the active slot index through prefKey.
        int profile = getProfileIndex();
        return prefKey(overlayName, orientation, suffix, profile);
    }

    /** Scopes a key to the active profile. */
    public final String getProfileKey(String scopedKey) {
        // Scale keys go through this, using ProfileManager.scopedActiveKey, whereas position keys
        // go through prefKey with the slot index.
        ProfileManager profileManager = ProfileManager.getInstance(context);
        return profileManager.scopedActiveKey(scopedKey);
    }

    public final String getScaleStorageKey() {
        // Example: panel_port_scale  /  time_land_scale
        return overlayName + "_" + getOrientationKey() + "_scale";
    }

    public final void saveScale() {
        // Writes only the profile-scoped key; the unscoped key is left as it is.
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        String key = getProfileKey(getScaleStorageKey());
        prefs.edit().putFloat(key, scale).apply();
    }

    public boolean savePlacedPosition() {
        // Saves the view's left/top (its layout position, without translation). It writes only
        // when the card is visible, laid out and has no stored position, and returns true only
        // when it wrote.
        if (view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
            if (isPositionStored()) {
                return false;
            }
            String orientationKey = getOrientationKey();
            savePosition(orientationKey, view.getLeft(), view.getTop());
        } else return false;

        return true;
    }

    /**
     * Saves the position from this card's FrameLayout margins, but only when the card
     * was placed for the current orientation, has no saved position yet and is
     * placed at START|TOP.
     */
    public boolean savePlacedPositionFromLayout() {
        String orientationKey = getOrientationKey();
        if (!orientationKey.equals(targetOrientation)) {
            return false;
        }

        if (isPositionStored()) {
            return false; // already saved, nothing to do
        }

        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return false;
        }

        FrameLayout.LayoutParams frameLayoutParams
                = (FrameLayout.LayoutParams) view.getLayoutParams();
        // With any other gravity the margins are not board-absolute coordinates, so they are not
        // saved.
        if (frameLayoutParams.gravity != (Gravity.START | Gravity.TOP)) {
            return false;
        }

        savePosition(orientationKey, frameLayoutParams.leftMargin, frameLayoutParams.topMargin);
        return true;
    }

    public final void savePosition(String orientationKey, float x, float y) {
        // Stages x, y, the saved flag and the carried flag for the active profile, then applies
        // them in one write.
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int profile = getProfileIndex();
        putPosition(editor, overlayName, orientationKey, profile, x, y).apply();
    }

    public void placeAtOrientation(int x, int y) {
        // Recording the orientation here is what needsRestore and savePlacedPositionFromLayout
        // compare against.
        targetOrientation = getOrientationKey();
        setLayoutPosition(x, y);
    }

    public final int getProfileIndex() {
        ProfileManager profileManager = ProfileManager.getInstance(context);
        return profileManager.getActiveSlot();
    }

    public void setBorderDrawable(GradientDrawable drawable) {
        this.borderDrawable = drawable;
    }

    public void setListener(Placement listener) {
        this.listener = listener;
    }

    public final void setLayoutPosition(float x, float y) {
        ViewGroup.LayoutParams viewGroupLayoutParams = view.getLayoutParams();
        // Does nothing unless the parent is a FrameLayout, because positions are expressed as
        // START|TOP margins.
        if (!(viewGroupLayoutParams instanceof FrameLayout.LayoutParams)) {
            return;
        }

        FrameLayout.LayoutParams frameLayoutParams
                = (FrameLayout.LayoutParams) viewGroupLayoutParams;

        frameLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // Margins are rounded to whole pixels, for example 12.6 becomes 13.
        frameLayoutParams.leftMargin = Math.round(x);
        frameLayoutParams.topMargin = Math.round(y);
        frameLayoutParams.rightMargin = 0;
        frameLayoutParams.bottomMargin = 0;

        view.setLayoutParams(frameLayoutParams);

        // Important: clear translation if you ever used it elsewhere
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    public void setHighlighted(boolean on) {
        isHighlighted = on;
        // Only changes the stroke; edit mode still takes priority inside updateBorder.
        updateBorder();
    }

    public final void setScale(float newScale) {
        // Example: 3.0 becomes 2.5 and 0.4 becomes 0.6. The same range is passed to SnapUtils
        // during resize.
        scale = Math.max(0.6f, Math.min(2.5f, newScale));
        // Pivot at the top-left so the position is independent of the scale
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public void setStroke(int widthDp, int color) {
        // widthDp is stored in dp and converted to pixels only when updateBorder draws the stroke.
        strokeWidth = widthDp;
        strokeColor = color;
    }

    public void enterEditMode() {
        // Returns early when already in edit mode, so the layout is not re-baked and the listener
        // is not notified twice.
        if (isEditMode) return;

        isEditMode = true;
        // A touch already under way will not be reported as a tap once edit mode starts.
        isTapCandidate = false;

        // BAKE THE FINAL VISUAL POSITION FIRST
        commitTranslationToLayout();

        // Pivot at top-left, so later resizing grows right and down from the baked position.
        view.setPivotX(0f);
        view.setPivotY(0f);

        updateBorder();

        // Draws the corner triangle as the view's foreground, then tells the selection listener.
        showResizeHandle();
        notifyListener();
    }

    public void setClampToParent(boolean clamp) {
        clampToParent = clamp;
    }

    /**
     * Hides the card by making it transparent and non-interactive; showing it again
     * restores the saved interaction state.
     */
    public final void setHidden(boolean hidden) {
        // Returns early when the state is unchanged, so a repeated hide does not overwrite the
        // saved state with already-disabled values.
        if (hidden == isHidden) return;
        isHidden = hidden;

        if (hidden) {
            savedClickable = view.isClickable();
            savedLongClickable = view.isLongClickable();
            savedFocusable = view.getFocusable();
            savedAccessibilityMode = view.getImportantForAccessibility();

            view.setClickable(false);
            view.setLongClickable(false);
            view.setFocusable(View.NOT_FOCUSABLE);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Alpha 0 keeps the card's layout space while making it invisible; accessibility hides
            // it and its descendants.
            view.setAlpha(0f);
        } else {
            view.setClickable(savedClickable);
            view.setLongClickable(savedLongClickable);
            view.setFocusable(savedFocusable);
            view.setImportantForAccessibility(savedAccessibilityMode);
            view.setAlpha(1f);
        }
    }

    /**
     * Hides non-clamped card views that extend past the board when the board is
     * smaller than the given minimum size; with ignoreBounds all cards are shown.
     */
    public static void updateChildrenHidden(ViewGroup root, int minWidth, int minHeight, boolean ignoreBounds) {
        int boardWidth = root.getWidth();
        int boardHeight = root.getHeight();
        // Returns without changing anything until the board has been measured.
        if (boardWidth <= 0 || boardHeight <= 0) return;

        // The 4dp tolerance lets a board slightly under the minimum still count as large enough.
        int tolerance = DisplayUtils.getScaledPx(4);
        boolean belowMinH = isTooSmall(boardHeight, minHeight, tolerance);
        boolean belowMinW = isTooSmall(boardWidth, minWidth, tolerance);
        // When the board is too short, its bottom 56dp counts as out of view for these checks.
        float visionBottom = belowMinH ? boardHeight - DisplayUtils.getScaledPx(56) : boardHeight;

        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);

            Object tag = child.getTag(ViewIds.mapOverlayTag);
            if (tag instanceof MapOverlay) {
                MapOverlay overlay = (MapOverlay) tag;

                boolean hide = false;
                if (!ignoreBounds && !overlay.clampToParent && (belowMinH || belowMinW)) {
                    // The visible extent is left plus translation plus width times scale, which is
                    // valid because the pivot is top-left.
                    float right = child.getLeft() + child.getTranslationX() + child.getWidth() * overlay.scale;
                    float bottom = child.getTop() + child.getTranslationY() + child.getHeight() * overlay.scale;
                    hide = bottom > visionBottom || right > boardWidth;
                }
                // Every tagged child gets setHidden, so a card hidden earlier is shown again once
                // it fits or once ignoreBounds is true.
                overlay.setHidden(hide);

            }
        }
    }

    public void setDimOnTouch(boolean dim) {
        dimOnTouch = dim;
    }

    public String getOverlayName() {
        return overlayName;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void attachTouchListener() {
        view.setOnTouchListener((v, event) -> {
            // Hidden cards return false, so touches are not consumed and reach whatever else
            // handles them.
            if (isHidden) return false;

            if (MapOverlayCard.isPlacementMode()) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouching = true;
                        // In edit mode a press anywhere on the card starts a resize instead of a
                        // drag.
                        if (isEditMode) {
                            isScaling = true;
                            dragStartRawX = event.getRawX();
                            dragStartRawY = event.getRawY();
                            scaleAtDragStart = scale;
                            return true;
                        }
                        // getX/getY include translation, so the offset is measured against where
                        // the card is drawn.
                        touchOffsetX = event.getRawX() - v.getX();
                        touchOffsetY = event.getRawY() - v.getY();
                        isDragging = false;
                        isTapCandidate = true;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (!isTouching) return true;
                        if (isScaling) {
                            float deltaX = event.getRawX() - dragStartRawX;
                            float deltaY = event.getRawY() - dragStartRawY;

                            // Scale follows the dominant drag axis, measured from the drag start
                            boolean horizontal = Math.abs(deltaX) > Math.abs(deltaY);
                            float delta = horizontal ? deltaX : deltaY;
                            int span = horizontal ? v.getWidth() : v.getHeight();
                            setScale(SnapUtils.snapToRange(v.getContext(),
                                    scaleAtDragStart + (delta / dp(100)),
                                    scaleAtDragStart,
                                    span * scaleAtDragStart,
                                    0.6f,
                                    2.5f));
                            return true;
                        }
                        float x = event.getRawX() - touchOffsetX;
                        float y = event.getRawY() - touchOffsetY;
                        if (!isDragging) {
                            // Movement under 6dp on both axes leaves the card in place and keeps
                            // the touch a tap candidate.
                            if (Math.abs(x - v.getX()) < dp(6) && Math.abs(y - v.getY()) < dp(6))
                                return true;
                            isDragging = true;
                            isTapCandidate = false;

                            // Bake the current position into the layout margins before dragging
                            commitTranslationToLayout();

                            // The listener is told once, when the drag begins, not on every move.
                            notifyListener();
                        }

                        // setX/setY move the card through translation on top of the baked margins;
                        // clampAndSave later folds the result back into margins.
                        v.setX(SnapUtils.snapIfEnabled(v.getContext(), x));
                        v.setY(SnapUtils.snapIfEnabled(v.getContext(), y));
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!isTouching) return true;
                        isTouching = false;
                        // After a resize the position is snapped and clamped again, because the
                        // new size can push the card past the board.
                        if (isScaling) {
                            isScaling = false;
                            saveScale();
                            v.setX(SnapUtils.snapIfEnabled(context, v.getX()));
                            v.setY(SnapUtils.snapIfEnabled(context, v.getY()));
                            clampAndSave();
                            return true;
                        }
                        if (isDragging) {
                            clampAndSave();
                            isDragging = false;
                            return true;
                        }
                        // Only ACTION_UP counts as a tap; ACTION_CANCEL ends the gesture without
                        // notifying.
                        boolean tap = isTapCandidate
                                && event.getActionMasked() == MotionEvent.ACTION_UP;
                        isTapCandidate = false;
                        if (tap) notifyListener();
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed in placement mode.
                return false;
            }
            // Dimming only changes alpha and returns false, so normal click handling still
            // receives the event.
            if (dimOnTouch) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
            return false;
        });

    }

    public final void notifyListener() {
        if (listener != null)
            MapOverlayCard.notifySelectionListener(listener);
    }

    /** Restores the saved placement, or applies the saved scale when no position is saved. */
    public void restoreAfterLayout(Runnable after) {
        // targetOrientation is cleared first, so needsRestore does not treat the card as placed
        // for this orientation. With no saved position, only the scale is applied, then after
        // runs, then the visible action if needed. Otherwise restorePlacement runs and after is
        // not called.
        view.post(() -> {
            targetOrientation = null;
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "map_overlays",
                            Context.MODE_PRIVATE);

            if (!restorePosition(prefs, getOrientationKey())) {
                setScale(loadScale());
                if (after != null) after.run();
                if (needsRestore() && layoutReadyAction != null) layoutReadyAction.run();
            } else restorePlacement();
        });
    }

    /** Scale 1 + default position for both orientations. */
    public void resetPosition(Runnable after) {
        // Leaves edit mode directly without exitEditMode, so nothing is saved. Then the scale is
        // reset to 1.
        isEditMode = false;
        targetOrientation = null;
        isScaling = false;
        clearForeground();
        setScale(1f);

        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int activeSlot = getProfileIndex();

        // Both the profile-scoped and the unscoped scale keys are removed for each orientation.
        // Positions are cleared only for the active slot.
        for (String key : new String[]{"port", "land"}) {
            String scaleKey = overlayName + "_" + key + "_" + "scale";
            editor.remove(getProfileKey(scaleKey));
            editor.remove(scaleKey);
            clearPosition(editor, overlayName, key, activeSlot);
        }

        editor.apply();

        // after runs before the border refresh and the listener notice.
        if (after != null) {
            after.run();
        }
        updateBorder();
        notifyListener();
    }

    /** Scale 1 + default position for the current orientation only. */
    public void resetCurrentScale(Runnable after) {
        // Same reset as resetPosition but only for the current orientation. It does not refresh
        // the border or notify the listener.
        isEditMode = false;
        targetOrientation = null;
        isScaling = false;
        clearForeground();
        setScale(1f);

        String key = getOrientationKey();
        SharedPreferences prefs = context.getSharedPreferences("map_overlays", Context.MODE_PRIVATE);
        String scaleKey = overlayName + "_" + key + "_scale";
        clearPosition(prefs.edit().remove(getProfileKey(scaleKey)).remove(scaleKey),
                overlayName, key, getProfileIndex()).apply();

        if (after != null) {
            after.run();
        }
    }

    public final void updateBorder() {
        if (borderDrawable == null) return;

        // Priority: edit mode uses a 2dp theme stroke, then highlighted, then the configured
        // stroke.
        if (isEditMode)
            borderDrawable.setStroke(dp(2), getDefaultColor());
        else if (isHighlighted)
            borderDrawable.setStroke(dp(4), 0xFF4CAF50);   // ← THIS makes selection obvious
        else
            borderDrawable.setStroke(dp(strokeWidth), strokeColor);

        borderDrawable.invalidateSelf();
        view.invalidate();
    }

    public void reclampLayout() {
        // Only clamped cards, and never in the transient state
        if (!clampToParent || MapPreferenceUtils.isTransientState(context)) {
            return;
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
            return;
        }

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;

        // Only margin-placed cards
        if (flp.gravity != (Gravity.START | Gravity.TOP)) {
            return;
        }

        // Uses the scaled size, so a card enlarged by resizing is pulled back fully inside the
        // parent.
        int w = Math.round(view.getWidth() * scale);
        int h = Math.round(view.getHeight() * scale);
        if (w <= 0 || h <= 0) {
            return;
        }

        int cx = Math.round(clampToBounds(flp.leftMargin, w, parent.getWidth()));
        int cy = Math.round(clampToBounds(flp.topMargin, h, parent.getHeight()));

        // setLayoutParams is called only when a margin actually changes, to avoid an extra layout
        // pass.
        if (cx != flp.leftMargin || cy != flp.topMargin) {
            flp.leftMargin = cx;
            flp.topMargin = cy;
            view.setLayoutParams(flp);
        }
    }

    public final float clampToBounds(float pos, int size, int container) {
        // A clamped card that fits stays fully inside, for example size 100 in a 500 container
        // with pos 450 gives 400. Otherwise, with dp(24) = 72px, size 100 and container 500, pos
        // is limited to -28..428, so at least 72px stays on the board.
        if (clampToParent && size <= container) {
            return Math.max(0, Math.min(pos, container - size));
        }

        int inset = dp(24);
        return Math.max(inset - size, Math.min(pos, container - inset));
    }

    public final Drawable createResizeHandle() {
        // The handle is 22dp, but draw caps it at half the smaller side of the bounds.
        final int size = dp(22);

        return new Drawable() {

            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int w = bounds.width();
                int h = bounds.height();
                if (w <= 0 || h <= 0) return;

                // Example: dp(22) = 66px on a 100x80 view gives min(66, 40) = 40.
                int resolvedSize = Math.min(size, Math.min(w, h) / 2);
                if (resolvedSize <= 0) return;

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getDefaultColor());

                path.reset();
                // A filled right triangle in the bottom-right corner, drawn in the theme's primary
                // color.
                path.moveTo(bounds.right, bounds.bottom - resolvedSize);
                path.lineTo(bounds.right, bounds.bottom);
                path.lineTo(bounds.right - resolvedSize, bounds.bottom);
                path.close();

                canvas.drawPath(path, paint);
            }

            // Alpha and color filter are ignored; the handle always draws opaque in the theme
            // color.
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

    public final void showResizeHandle() {
        // FILL gravity makes the foreground's bounds cover the whole view, so the triangle sits in
        // the view's corner.
        view.setForegroundGravity(Gravity.FILL);
        view.setForeground(createResizeHandle());
    }

    public final void clearForeground() {
        view.setForeground(null);
    }

    public final int dp(int dp) {
        // Converts dp to pixels through DisplayUtils.getScaledPx; the border, slop, handle and
        // clamp inset all use it.
        return DisplayUtils.getScaledPx(dp);
    }

    public final void commitTranslationToLayout() {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;

        FrameLayout.LayoutParams flp =
                (FrameLayout.LayoutParams) lp;

        // Already committed
        if (flp.gravity == (Gravity.START | Gravity.TOP)
                && flp.rightMargin == 0
                && flp.bottomMargin == 0) {
            return;
        }

        // getX/getY are left plus translation, so the drawn position becomes the new margins once
        // translation is cleared.
        float x = view.getX();
        float y = view.getY();

        flp.gravity = Gravity.START | Gravity.TOP;

        flp.leftMargin = Math.round(x);
        flp.topMargin = Math.round(y);

        flp.rightMargin = 0;
        flp.bottomMargin = 0;

        view.setLayoutParams(flp);

        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    public void exitEditMode() {
        // Returns early when not in edit mode, so the scale and position are not saved twice.
        if (!isEditMode) return;

        isEditMode = false;
        isScaling = false;

        updateBorder();
        clearForeground();

        // Saves the scale before the position, and clampAndSave clamps using the current scale.
        saveScale();
        clampAndSave();
        notifyListener();
    }

    public final void clampAndSave() {
        // In the transient state nothing is clamped or saved.
        if (MapPreferenceUtils.isTransientState(context)) return;

        float x = view.getX();
        float y = view.getY();

        ViewGroup parent = (ViewGroup) view.getParent();
        // When the parent is not measured yet, the current x/y are saved without clamping.
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {

            int parentW = parent.getWidth();
            int parentH = parent.getHeight();

            int w = Math.round(view.getWidth() * scale);
            int h = Math.round(view.getHeight() * scale);

            x = clampToBounds(view.getX(), w, parentW);
            y = clampToBounds(view.getY(), h, parentH);

            // START|TOP margins with zero translation are the same form that restorePlacement and
            // setLayoutPosition produce.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (lp != null) {
                lp.gravity = Gravity.START | Gravity.TOP;
                lp.leftMargin = Math.round(x);
                lp.topMargin  = Math.round(y);
                lp.rightMargin = 0;
                lp.bottomMargin = 0;
                view.setLayoutParams(lp);

                view.setTranslationX(0f);
                view.setTranslationY(0f);
            } else {
                view.setX(x);
                view.setY(y);
            }
        }

        String key = getOrientationKey();
        // Saves the clamped value, which may be fractional, while the margins hold rounded pixels.
        savePosition(key, x, y);
    }

    public final String getOrientationKey() {
        // Any orientation other than portrait, including undefined, maps to "land".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? "port" : "land";
    }
}
