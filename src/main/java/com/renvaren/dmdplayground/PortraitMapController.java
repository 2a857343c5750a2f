package com.renvaren.dmdplayground;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.DialogManager;

import java.lang.ref.WeakReference;

/**
 * Drives the portrait map layout. The map container shares a LinearLayout panel row with the
 * primary panel, either filling it (fullscreen) or split by a draggable bar. The toggle button and
 * split bar are children of the root layout, not the row, and are placed by screen coordinates.
 */
public class PortraitMapController implements Resettable {
    public interface StateListener {
        void onStateChanged(boolean fullscreen);
    }


    // Whether the portrait map layout is currently active; shared across instances.
    public static volatile boolean mapActive = false;

    /**
     * Returns the shared flag as is, so it is also true in fullscreen mode whenever an attached
     * controller is in portrait.
     */
    public static boolean isSplitActive() {
        return mapActive;
    }

    /**
     * Keeps either pane from shrinking below 20% of the row: 0.95 becomes 0.8, 0.1 becomes 0.2,
     * and 0.5 is unchanged. NaN passes through unchanged, because Math.min and Math.max both
     * return NaN.
     */
    public static float clampFraction(float fraction) {
        return Math.max(0.2f, Math.min(0.8f, fraction));
    }

    // Depth-limited search (max depth 6) for the first visible view tagged as a toggle anchor.
    public static View findUntaggedDescendant(View v, int depth) {
        // A subtree that is INVISIBLE or GONE is skipped as a whole. Starting at depth 0 searches
        // seven levels, 0 through 6.
        if (v == null || depth > 6 || v.getVisibility() != View.VISIBLE) return null;
        if (Boolean.TRUE.equals(v.getTag(ViewIds.anchorViewTag))
                || Boolean.TRUE.equals(v.getTag(ViewIds.altAnchorViewTag))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Pre-order search in child order, so the first matching view wins even if a later
            // sibling is also tagged.
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findUntaggedDescendant(vg.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }


    public final Context context;
    public final DmdPanelLayout host;
    public final SharedPreferences prefs;

    // Whether the map layout has been activated against a container.
    public boolean attached = false;
    // Whether the map container fills the panel row instead of sharing it with the primary panel.
    public boolean fullscreen = true;
    /**
     * The map container's share of the row's weight. It is kept within 0.2 to 0.8 wherever it is
     * loaded or dragged.
     */
    public float splitFraction = 0.5f;
    /**
     * A value above 0 is a fixed pixel height for the map container and overrides both split and
     * fullscreen. 0 means weighted layout.
     */
    public int mapHeight = 0;
    /**
     * Passed through DisplayUtils.getScaledPx, not used as raw pixels. Both activate methods reset
     * it to 14.
     */
    public int buttonInset = 14;


    public FrameLayout mapContainer;

    public ImageButton toggleButton;

    public BarHandleView splitBar;
    public StateListener stateListener;
    public Runnable onDeactivated;
    /**
     * Held weakly, so this reference alone does not keep a removed view alive. Only the most
     * recently padded view is tracked.
     */
    public WeakReference<View> paddedView;
    public boolean suspended = false;
    // Whether the toggle is meant to be shown; refreshButton() re-shows it while this is set.
    public boolean buttonVisible = false;

    public PortraitMapController(Context context, DmdPanelLayout host, SharedPreferences prefs) {
        this.context = context;
        this.host = host;
        this.prefs = prefs;
        // Clamped on load, so an out-of-range stored value still yields a usable split.
        this.splitFraction = clampFraction(prefs.getFloat("portrait_mapview_split_frac", 0.5f));
        // Reposition the split bar and the toggle whenever the panel row is laid out.
        View row = host.getPanelRow();
        if (row != null) {
            // Fires on every layout of the row. Only elements that are currently visible are
            // repositioned, so hidden ones stay put.
            row.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                if (splitBar != null && splitBar.getVisibility() == View.VISIBLE) positionSplitBar();
                if (toggleButton != null && toggleButton.getVisibility() == View.VISIBLE) positionButton();
            });
        }
    }

    /** Whether the map layout is attached to the given container. */
    public boolean isShowingFor(FrameLayout layout) {
        return attached && mapContainer == layout;
    }

    /** Whether the map container currently fills the panel row. */
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Adds a right padding under the toggle to {@code v}, once, and tags it so
     * {@link #clearPadding()} can undo it.
     */
    public final void reservePaddingFor(View v) {
        if (v == null) return;
        // positionButton calls this on every layout pass. Without this check the right padding
        // would grow by 56 scaled px each time.
        if (v.getTag(ViewIds.reservedPaddingTag) != null) return; // already reserved
        int w = DisplayUtils.getScaledPx(56);
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight() + w, v.getPaddingBottom());
        // The exact amount added is stored here so clearPadding subtracts the same value later.
        v.setTag(ViewIds.reservedPaddingTag, w);
        v.setTag(ViewIds.paddingOwnerTag, Boolean.TRUE); // marker so clearPadding knows we own this padding
        paddedView = new WeakReference<>(v);
    }

    /** Re-shows the toggle if it is currently meant to be visible. */
    public void refreshButton() {
        if (buttonVisible) showButton();
    }

    /**
     * Anchors the toggle to the right edge of the map container, vertically centered on the tagged
     * anchor view when one is laid out, otherwise just below the container top.
     */
    public final void positionButton() {
        // Nothing is laid out yet, or the container is hidden. showButton posts this call, so it
        // runs again after the next layout.
        if (toggleButton == null || mapContainer == null) return;
        View root = host.getRootLayout();
        if (root == null || mapContainer.getWidth() == 0
                || mapContainer.getVisibility() != View.VISIBLE) return;

        int[] rootOnScreen = new int[2];
        int[] containerOnScreen = new int[2];
        root.getLocationOnScreen(rootOnScreen);
        mapContainer.getLocationOnScreen(containerOnScreen);

        int buttonSizePx = DisplayUtils.getScaledPx(48);
        // Right edge of the container in root coordinates. Example at scale 1: root at screen x 0,
        // container at x 100 and width 600, inset 14 and button 48 give x = 700 - 14 - 48 = 638.
        float containerRightRoot = containerOnScreen[0] - rootOnScreen[0] + mapContainer.getWidth();
        float x = containerRightRoot - DisplayUtils.getScaledPx(buttonInset) - buttonSizePx;

        // Prefer centering on the tagged anchor view; fall back to an offset from the container top
        // when none is laid out yet.
        View tableGame = findUntaggedDescendant(mapContainer, 0);
        // A null result is a no-op there. A view that is already padded is left alone, so
        // repeating this is harmless.
        reservePaddingFor(tableGame);
        float y;
        if (tableGame != null && tableGame.getHeight() > 0) {
            int[] childOnScreen = new int[2];
            tableGame.getLocationOnScreen(childOnScreen);
            // Example: anchor top 300 px below the root top and height 80 give a center of 340, so
            // a 48 px button sits at y = 316.
            float centerRootY = childOnScreen[1] - rootOnScreen[1] + tableGame.getHeight() / 2f;
            y = centerRootY - buttonSizePx / 2f;
        } else {
            float containerTopRoot = containerOnScreen[1] - rootOnScreen[1];
            y = containerTopRoot + DisplayUtils.getScaledPx(10);
        }

        // setX and setY move the button visually by translation, so the root's own placement of it
        // does not matter.
        toggleButton.setX(x);
        toggleButton.setY(y);
    }

    /** Position the split bar over the seam, sized to the panel row. No-op until laid out. */
    public final void positionSplitBar() {
        if (splitBar == null || mapContainer == null) return;
        View root = host.getRootLayout();
        View row = host.getPanelRow();
        if (root == null || row == null) return;
        int rowWidth = row.getWidth();
        if (rowWidth == 0 || mapContainer.getVisibility() != View.VISIBLE) return;

        int[] rootOnScreen = new int[2];
        int[] containerOnScreen = new int[2];
        root.getLocationOnScreen(rootOnScreen);
        mapContainer.getLocationOnScreen(containerOnScreen);

        int barHeight = DisplayUtils.getScaledPx(22);
        // Only touch the layout params when the size actually changed: this runs from the panel-row
        // layout listener, and setting layout params unconditionally would keep re-triggering it.
        android.view.ViewGroup.LayoutParams barLp = splitBar.getLayoutParams();
        // Covered by the comment above. The same rule keeps a layout pass from starting another.
        if (barLp.width != rowWidth || barLp.height != barHeight) {
            barLp.width = rowWidth;
            barLp.height = barHeight;
            splitBar.setLayoutParams(barLp);
        }

        int[] rowOnScreen = new int[2];
        row.getLocationOnScreen(rowOnScreen);
        // The bar spans the whole row width, starting at the row's left edge in root coordinates.
        splitBar.setX(rowOnScreen[0] - rootOnScreen[0]);
        // Centered on the container's top edge, which is the seam below the primary panel.
        // Example: with a 22 px bar it starts 11 px above that edge.
        splitBar.setY((containerOnScreen[1] - rootOnScreen[1]) - barHeight / 2f);
    }

    /**
     * Does nothing while no fixed height is set. Otherwise it returns the container to weighted
     * layout with height 0. Fixed-height mode sets the weight to 0, so the weight is restored to 1
     * when it is 0.
     */
    public final void resetMapHeight() {
        if (mapHeight <= 0) return;
        mapHeight = 0;
        if (mapContainer == null) return;
        if (!(mapContainer.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
        lp.height = 0;
        if (lp.weight == 0f) lp.weight = 1f;
        mapContainer.setLayoutParams(lp);
    }

    public final void saveSplitFraction(float frac) {
        final float f = clampFraction(frac);
        // apply() writes to disk off the caller's thread, in call order.
        prefs.edit().putFloat("portrait_mapview_split_frac", f).apply();
    }

    /** Temporarily disables the portrait map layout. */
    public void setSuspended(boolean suspended) {
        // Skips the relayout when the state is unchanged.
        if (this.suspended == suspended) return;
        this.suspended = suspended;
        refreshLayout();
    }

    public final void setActive(boolean value) {
        // mapActive is static, so "was" reflects any instance's last write. The callback fires
        // only on a true-to-false change.
        boolean was = mapActive;
        mapActive = value;
        if (was && !value && onDeactivated != null) onDeactivated.run();
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setOnDeactivated(Runnable onDeactivated) {
        this.onDeactivated = onDeactivated;
    }

    /**
     * Fixed map container height in px; {@code <= 0} resets to the weighted default.
     */
    public void setMapHeight(int heightPx) {
        // A positive value is only stored here. refreshLayout applies it.
        if (heightPx <= 0) resetMapHeight();
        else mapHeight = heightPx;
        refreshLayout();
    }

    public final void showButton() {
        buttonVisible = true;
        // Keep the toggle hidden while a dialog is hosted in the map container.
        if (DialogManager.isLayoutHostingDialog(mapContainer)) {
            if (toggleButton != null) toggleButton.setVisibility(View.GONE);
            clearPadding();
            return;
        }
        ensureButton();
        // ensureButton leaves it null when the root layout is unavailable.
        if (toggleButton == null) return;
        updateToggleIcon();
        toggleButton.setVisibility(View.VISIBLE);
        toggleButton.bringToFront();
        // Posted so positioning runs after the button has been laid out and sizes are known.
        toggleButton.post(this::positionButton);
    }

    public final void showSplitBar() {
        ensureSplitBar();
        if (splitBar == null) return;
        splitBar.setBarVertical(false); // horizontal layout: bar across the split seam
        splitBar.setVisibility(View.VISIBLE);
        splitBar.bringToFront();
        splitBar.post(this::positionSplitBar);
    }

    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        final boolean f = fullscreen;
        // Saved before relayout, written to disk off the main thread, like saveSplitFraction.
        prefs.edit().putBoolean("portrait_mapview_fullscreen", f).apply();
        refreshLayout();
    }

    public final void updateToggleIcon() {
        if (toggleButton == null) return;
        // Builds a new bitmap on every call, so the colors follow the current theme.
        toggleButton.setImageDrawable(fullscreen ? createFullscreenIcon() : createSplitIcon());
    }

    @Override
    public void reset() {
        // Reapplies the theme-dependent background and icon. Does nothing before the button
        // exists.
        if (toggleButton == null) return;
        toggleButton.setBackground(UiStyles.createRoundDrawable());
        updateToggleIcon();
    }

    public void activate() {
        activateWithSavedState(host.getTertiaryPanel());
    }

    /**
     * Activate the map layout against the given container, restoring the saved fullscreen state and
     * split fraction.
     */
    public void activateWithSavedState(FrameLayout container) {
        // Runs before mapContainer is replaced, so it is the previous container whose fixed height
        // is dropped.
        resetMapHeight();
        attached = true;
        // Fullscreen is the default when nothing has been saved yet.
        fullscreen = prefs.getBoolean("portrait_mapview_fullscreen", true);
        buttonInset = 14;
        mapContainer = container;
        splitFraction = clampFraction(prefs.getFloat("portrait_mapview_split_frac", 0.5f));
        // Neither activate method shows or hides anything. That happens in refreshLayout.
        setActive(host.isPortrait());
        updateToggleIcon();
    }

    /** Activate the map layout against the given container, with default split settings. */
    public void activateWithDefaults(FrameLayout container) {
        resetMapHeight();
        attached = true;
        // Defaults to split at 0.5 and not fullscreen. Nothing is written to prefs.
        fullscreen = false;
        buttonInset = 14;
        mapContainer = container;
        splitFraction = 0.5f;
        setActive(host.isPortrait());
        updateToggleIcon();
    }

    public void refreshLayout() {
        boolean portrait = host.isPortrait();
        // Updated before the suspended check, so a suspended layout still reports the shared flag
        // as active.
        setActive(attached && portrait);
        if (suspended) {
            hideSplitBar();
            hideButton();
            return;
        }
        if (!attached || !portrait || mapContainer == null) {
            hideSplitBar();
            hideButton();
            return;
        }

        View framePanel = host.getPrimaryPanel();
        if (framePanel == null) return;

        // Both views must sit in a LinearLayout. Any other params type makes these casts throw
        // ClassCastException.
        LinearLayout.LayoutParams lpFrame = (LinearLayout.LayoutParams) framePanel.getLayoutParams();
        LinearLayout.LayoutParams lpMap = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();

        mapContainer.setVisibility(View.VISIBLE);

        if (mapHeight > 0) {
            // Explicit height: the primary panel takes the rest, no split bar or toggle.
            framePanel.setVisibility(View.VISIBLE);
            if (lpFrame != null) lpFrame.weight = 1.0f;
            if (lpMap != null) {
                lpMap.weight = 0.0f;
                lpMap.height = mapHeight;
                mapContainer.setLayoutParams(lpMap);
            }
            if (lpFrame != null) framePanel.setLayoutParams(lpFrame);
            framePanel.requestLayout();
            hideSplitBar();
            hideButton();
            // Only the tertiary panel's controller notifies. Fixed-height mode always reports
            // false.
            if (stateListener != null && mapContainer == host.getTertiaryPanel()) {
                stateListener.onStateChanged(false);
            }
            return;
        }

        // The frame weight is left as is here, because the panel is GONE and takes no space.
        if (fullscreen) {
            // Primary panel hidden, map container fills the row.
            framePanel.setVisibility(View.GONE);
            if (lpMap != null) {
                lpMap.weight = 1f;
                mapContainer.setLayoutParams(lpMap);
            }
            hideSplitBar();
        } else {
            // Primary panel and map container share the row, separated by a drag bar.
            framePanel.setVisibility(View.VISIBLE);
            // Gives the map container splitFraction of the weight and the primary panel the rest.
            applySplitWeight(splitFraction);
            showSplitBar();
        }

        if (lpFrame != null) framePanel.setLayoutParams(lpFrame);
        framePanel.requestLayout();

        // Shown in both fullscreen and split mode. Fixed-height mode returned earlier with the
        // toggle hidden.
        showButton();
        if (stateListener != null && mapContainer == host.getTertiaryPanel()) {
            stateListener.onStateChanged(fullscreen);
        }
    }

    /**
     * The argument becomes the map container's weight, and the primary panel gets the remainder.
     * Example: 0.3 gives frame 0.7 and map 0.3.
     */
    public final void applySplitWeight(float framePortion) {
        View framePanel = host.getPrimaryPanel();
        if (framePanel == null || mapContainer == null) return;
        LinearLayout.LayoutParams lpFrame = (LinearLayout.LayoutParams) framePanel.getLayoutParams();
        LinearLayout.LayoutParams lpMap = (LinearLayout.LayoutParams) mapContainer.getLayoutParams();
        if (lpFrame != null) {
            lpFrame.weight = 1f - framePortion;
            framePanel.setLayoutParams(lpFrame);
        }
        if (lpMap != null) {
            lpMap.weight = framePortion;
            mapContainer.setLayoutParams(lpMap);
        }
    }

    /**
     * Only drops a fixed height. attached and the shared flag are left unchanged.
     */
    public void onDetach() {
        resetMapHeight();
    }

    public void deactivate() {
        // Drop any explicit height, mark the layout inactive and hide the split bar and toggle.
        resetMapHeight();
        // Cleared before setActive, so isActive already reports false when onDeactivated runs.
        attached = false;
        setActive(false);
        hideSplitBar();
        hideButton();
    }

    /**
     * All sizes scale from 26 px. Example at scale 1: stroke 2.34, margin 3.64, radius 2.6, gap
     * 1.3. The rectangles span y 3.64 to 11.7 and 14.3 to 22.36.
     */
    public final Drawable createFullscreenIcon() {
        int sizePx = DisplayUtils.getScaledPx(26);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.09f);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float margin = sizePx * 0.14f;
        float cornerRadius = sizePx * 0.1f;
        float mid = sizePx / 2f;
        float far = sizePx - margin;
        float gap = cornerRadius / 2f;
        // Two stacked rounded rectangles separated by a small gap.
        canvas.drawRoundRect(margin, margin, far, mid - gap,
                cornerRadius, cornerRadius, paint);
        canvas.drawRoundRect(margin, mid + gap, far, far,
                cornerRadius, cornerRadius, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Example at scale 1: pad 4.16, arm 6.24. Each corner is an L of two arm-length lines plus a
     * diagonal toward the center, ending at 0.58/0.42 and 0.42/0.58 of the size.
     */
    public final Drawable createSplitIcon() {
        int sizePx = DisplayUtils.getScaledPx(26);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sizePx * 0.09f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float pad = sizePx * 0.16f;
        float arm = sizePx * 0.24f;
        float right = sizePx - pad;
        float bottom = sizePx - pad;
        // Top-right corner arrow.
        canvas.drawLine(right - arm, pad, right, pad, paint);
        canvas.drawLine(right, pad, right, pad + arm, paint);
        canvas.drawLine(right, pad, sizePx * 0.58f, sizePx * 0.42f, paint);
        // Bottom-left counterpart.
        canvas.drawLine(pad, bottom - arm, pad, bottom, paint);
        canvas.drawLine(pad, bottom, pad + arm, bottom, paint);
        canvas.drawLine(pad, bottom, sizePx * 0.42f, sizePx * 0.58f, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Created lazily, once. It stays GONE until showButton makes it visible.
     */
    public final void ensureButton() {
        if (toggleButton != null) return;
        ViewGroup root = host.getRootLayout();
        if (root == null) return;

        ImageButton button = new ImageButton(context);
        UiStyles.styleIconButton(button);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(v -> toggleFullscreen());
        button.setVisibility(View.GONE);

        // Parented to the root layout; positionButton() places it from the container's bounds.
        int size = DisplayUtils.getScaledPx(48);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(size, size);
        root.addView(button, lp);
        toggleButton = button;
    }

    /**
     * Created lazily, once. It needs both the root layout and the panel row.
     */
    public final void ensureSplitBar() {
        if (splitBar != null) return;
        ViewGroup root = host.getRootLayout();
        LinearLayout row = host.getPanelRow();
        if (root == null || row == null) return;

        BarHandleView bar = new BarHandleView(context);
        bar.setVisibility(View.GONE);

        // Parented to the root layout; positionSplitBar() sizes and moves it to the seam.
        int length = DisplayUtils.getScaledPx(22);
        // The initial square size is replaced by positionSplitBar on the first positioning.
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(length, length);
        root.addView(bar, lp);

        bar.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                // Returning true on DOWN is what makes later MOVE and UP events come to this
                // listener.
                case MotionEvent.ACTION_DOWN:
                    bar.setPressedState(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Weights update live during the drag without saving. rawY is in screen
                    // coordinates, matching getLocationOnScreen.
                    splitFraction = yToFraction(event.getRawY());
                    applySplitWeight(splitFraction);
                    positionSplitBar();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    splitFraction = yToFraction(event.getRawY());
                    applySplitWeight(splitFraction);
                    // Saved once per gesture, on UP or CANCEL, not on every move.
                    saveSplitFraction(splitFraction);
                    positionSplitBar();
                    bar.setPressedState(false);
                    return true;
            }
            // Other actions are not consumed.
            return false;
        });
        splitBar = bar;
    }

    // Map a screen Y inside the panel row to the clamped map-container share (1 - frame portion).
    public final float yToFraction(float rawY) {
        View row = host.getPanelRow();
        // Before the row exists or has a height, the current fraction is returned unchanged.
        if (row == null) return splitFraction;
        int height = row.getHeight();
        if (height <= 0) return splitFraction;
        int[] rowOnScreen = new int[2];
        row.getLocationOnScreen(rowOnScreen);
        // Example: row top 200, height 1000 and rawY 500 give frameFrac 0.3, so the map gets 0.7.
        // rawY 1150 gives 0.05, which is clamped to 0.2.
        float frameFrac = (rawY - rowOnScreen[1]) / (float) height;
        return clampFraction(1f - frameFrac);
    }

    public final void clearPadding() {
        View v = paddedView != null ? paddedView.get() : null;
        // Cleared before the checks, so the reference is dropped even when nothing is undone.
        paddedView = null;
        // Only padding added by reservePaddingFor is removed. A view without the owner tag keeps
        // its padding.
        if (v == null || !Boolean.TRUE.equals(v.getTag(ViewIds.paddingOwnerTag))) return;
        Object reserved = v.getTag(ViewIds.reservedPaddingTag);
        if (reserved instanceof Integer) {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    Math.max(0, v.getPaddingRight() - (Integer) reserved), v.getPaddingBottom());
        }
        v.setTag(ViewIds.reservedPaddingTag, null);
        v.setTag(ViewIds.paddingOwnerTag, null);
    }

    /**
     * Reports attached, not the shared flag, so it stays true in landscape after activation.
     */
    public boolean isActive() {
        return attached;
    }

    public final void hideButton() {
        buttonVisible = false;
        if (toggleButton != null) toggleButton.setVisibility(View.GONE);
        // Hiding always gives back the space reserved under the toggle.
        clearPadding();
    }

    public final void hideSplitBar() {
        if (splitBar != null) splitBar.setVisibility(View.GONE);
    }
}
