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

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.PanelHeaderStyle;
import com.renvaren.dmdplayground.utils.Themeable;

import java.lang.ref.WeakReference;

/**
 * Controller of the portrait split mode for a view hosted in a LayoutMaster
 * panel. It owns the "active" state plus two persisted prefs: fullscreen vs
 * split, and the resizable split fraction.
 *
 * In SPLIT mode it positions a drag handle on the seam between Panel 2 and the
 * view panel. The handle is a separate ConstraintLayout child, so it floats
 * exactly on the seam.
 *
 * In both modes it shows a floating toggle at the top-right of the view panel
 * that flips between fullscreen and split.
 */
public class PortraitMapViewSplit implements Themeable {

    /**
     * These key names are what is stored on disk. Renaming them orphans the saved values.
     */
    private static final String PREF_FULLSCREEN = "portrait_mapview_fullscreen";
    private static final String PREF_FRAC = "portrait_mapview_split_frac";
    private static final float FRAC_DEFAULT = 0.5f;
    /**
     * Bounds for every fraction, whether loaded, dragged or saved, so neither panel can shrink
     * below 20%.
     */
    private static final float FRAC_MIN = 0.20f;
    private static final float FRAC_MAX = 0.80f;

    /** Default end-inset (dp) of the floating toggle; restored on every activation. */
    private static final int TOGGLE_END_INSET_DEFAULT_DP = 14;

    private final Context context;
    private final LayoutMaster layoutMaster;
    private final SharedPreferences prefs;

    private boolean active = false;
    private boolean fullscreen = true;
    private float frac = FRAC_DEFAULT;
    // 0 = normal. >0 = minimal-view override: the view panel is held at
    // `minimizedHeightPx` and the sibling panel fills the rest. apply() renders
    // it over fullscreen/split; `frac` is kept, so the view snaps back to its
    // prior size on restore. Session-only: never persisted.
    private int minimizedHeightPx = 0;
    private FrameLayout viewPanel;  // the panel hosting the view under control

    private BarHandleView handle;
    private ImageButton floatingToggle;
    // Header we padded to clear the floating toggle (see makeRoomForToggle);
    // reverted in hideFloatingToggle.
    private WeakReference<View> roomedHeader;
    // Where the floating toggle sits: its end edge this many dp from the
    // panel's right edge. See setToggleEndInsetDp.
    private int toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;

    public interface OnAppliedListener { void onApplied(boolean fullscreen); }
    private OnAppliedListener onApplied;

    // True while this controller is active in portrait mode.
    private static volatile boolean mapGeometryTransient = false;

    public static boolean isMapGeometryTransient() { return mapGeometryTransient; }

    // Runs whenever mapGeometryTransient flips from true back to false.
    private Runnable onGeometryStable;

    public void setOnGeometryStableListener(Runnable listener) {
        this.onGeometryStable = listener;
    }

    private void setMapGeometryTransient(boolean v) {
        boolean wasTransient = mapGeometryTransient;
        mapGeometryTransient = v;
        // The listener fires only on a true-to-false transition, not on repeated false writes.
        if (wasTransient && !v && onGeometryStable != null) {
            onGeometryStable.run();
        }
    }

    // Horizontal inset (dp) of the floating toggle from the panel's right edge.
    // A larger inset moves it clear of header-right buttons that would
    // otherwise sit exactly where the toggle renders and swallow its taps.
    public void setToggleEndInsetDp(int dp) {
        toggleEndInsetDp = dp;
        if (floatingToggle != null && floatingToggle.getVisibility() == View.VISIBLE) {
            positionFloatingToggle();
        }
    }

    public void setOnAppliedListener(OnAppliedListener l) { this.onApplied = l; }

    public PortraitMapViewSplit(Context context, LayoutMaster layoutMaster, SharedPreferences prefs) {
        this.context = context;
        this.layoutMaster = layoutMaster;
        this.prefs = prefs;
        // A stored value outside 0.20..0.80 is clamped on load.
        this.frac = clamp(prefs.getFloat(PREF_FRAC, FRAC_DEFAULT));
        // Re-sync the handle + toggle when the panel stack re-lays out.
        if (layoutMaster.getPanelsContainer() != null) {
            // Registered only if the container already exists at construction time. Otherwise
            // nothing re-syncs on re-layout.
            layoutMaster.getPanelsContainer().addOnLayoutChangeListener((v, l, t, r, b,
                    ol, ot, oR, ob) -> {
                if (handle != null && handle.getVisibility() == View.VISIBLE) positionHandle();
                if (floatingToggle != null && floatingToggle.getVisibility() == View.VISIBLE) positionFloatingToggle();
            });
        }
    }

    /** Activate control of the view hosted in Panel 3. */
    public void activate() {
        activate(layoutMaster.getPanel3());
    }

    /** Activate control of a view hosted in the given panel. */
    public void activate(FrameLayout panel) {
        // Restore before viewPanel is reassigned, so the fixed height and zero weight are undone
        // on the panel that actually carries them, not on the new one.
        restoreMinimizedPanel();
        active = true;
        // Re-read persisted prefs so each activation starts from the saved
        // mode and split, with the default toggle inset.
        fullscreen = prefs.getBoolean(PREF_FULLSCREEN, true);
        // Each activation resets the inset, so setToggleEndInsetDp must be called after activate.
        toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;
        viewPanel = panel;
        frac = clamp(prefs.getFloat(PREF_FRAC, FRAC_DEFAULT));
        setMapGeometryTransient(layoutMaster.isPortraitMode());
        updateToggleGlyph();
    }

    /**
     * Activate the view hosted in {@code panel}, FORCING the split layout at the
     * default fraction. The persisted mode and fraction are left untouched.
     */
    public void activateCompactFixed(FrameLayout panel) {
        // Restore before viewPanel is reassigned, for the same reason as in activate.
        restoreMinimizedPanel();
        active = true;
        fullscreen = false;
        toggleEndInsetDp = TOGGLE_END_INSET_DEFAULT_DP;
        viewPanel = panel;
        // Neither the mode nor the fraction is written here. A later toggle or drag will persist,
        // though.
        frac = FRAC_DEFAULT;
        setMapGeometryTransient(layoutMaster.isPortraitMode());
        updateToggleGlyph();
    }

    /** Whether this controller is currently active for the given panel. */
    public boolean isActiveOn(FrameLayout panel) {
        return active && viewPanel == panel;
    }

    public void deactivate() {
        // Undo any minimize override before letting go of the panel.
        restoreMinimizedPanel();
        active = false;
        setMapGeometryTransient(false);
        hideHandle();
        hideFloatingToggle();
    }

    public boolean isActive() { return active; }

    /**
     * Collapse / restore the View panel to a FIXED height so the OTHER panel
     * claims the rest of the stack — a minimal-view override over the
     * fullscreen/split weighting. Pass &lt;= 0 to restore. Re-applies the layout.
     */
    public void setViewMinimized(int heightPx) {
        // Heights of 0 or less clear the override. apply() then reassigns the weights.
        if (heightPx <= 0) restoreMinimizedPanel();
        else minimizedHeightPx = heightPx;
        apply();
    }

    /** True while the View panel is forced to the small minimized height. */
    public boolean isViewMinimized() { return minimizedHeightPx > 0; }

    /** Drop the minimize override without re-applying the layout. */
    public void clearViewMinimized() { restoreMinimizedPanel(); }

    /**
     * Stop forcing the View panel to its minimized fixed height: reset its
     * height to 0 and give it a weight again if it had none, so the weighted
     * layout takes over.
     */
    private void restoreMinimizedPanel() {
        if (minimizedHeightPx <= 0) return;
        minimizedHeightPx = 0;
        if (viewPanel != null && viewPanel.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewPanel.getLayoutParams();
            // Height 0 hands sizing back to the weight. A minimized panel was left with weight 0,
            // so without weight 1 it would collapse to nothing.
            lp.height = 0;
            if (lp.weight == 0f) lp.weight = 1f;
            viewPanel.setLayoutParams(lp);
        }
    }

    public boolean isFullscreen() { return fullscreen; }

    /** Flip fullscreen <-> split and re-apply. Persists the new mode. */
    public void toggleMode() {
        fullscreen = !fullscreen;
        final boolean v = fullscreen;
        // The value is captured before it is written, so a later toggle cannot change what this
        // write stores. apply() writes to disk off the main thread, keeping disk I/O away from the UI.
        prefs.edit().putBoolean(PREF_FULLSCREEN, v).apply();
        apply();
    }

    // While set, the split handle and floating toggle stay hidden.
    private boolean chromeSuppressed = false;

    public void setChromeSuppressed(boolean suppressed) {
        // Skips a redundant apply() when the state does not change.
        if (chromeSuppressed == suppressed) return;
        chromeSuppressed = suppressed;
        apply();
    }

    public boolean isChromeSuppressed() { return chromeSuppressed; }

    /** Apply the current mode: handle in split, floating toggle in both modes. Idempotent. */
    public void apply() {
        boolean portrait = layoutMaster.isPortraitMode();
        // The flag is updated before the suppression check, so it tracks active && portrait even
        // while the chrome is hidden.
        setMapGeometryTransient(active && portrait);
        // While suppressed, nothing else is touched: panel weights and visibility stay as they
        // were.
        if (chromeSuppressed) { hideHandle(); hideFloatingToggle(); return; }
        if (!active || !portrait || viewPanel == null) {
            hideHandle();
            hideFloatingToggle();
            return;
        }

        FrameLayout p2 = layoutMaster.getPanel2();
        // Without Panel 2 this returns early, leaving the view panel's visibility and weights
        // unchanged.
        if (p2 == null) return;
        // These casts assume both panels are children of a LinearLayout.
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) p2.getLayoutParams();
        LinearLayout.LayoutParams lpMap = (LinearLayout.LayoutParams) viewPanel.getLayoutParams();
        viewPanel.setVisibility(View.VISIBLE);

        // Minimal view: the View keeps a fixed height, the sibling fills the rest.
        if (minimizedHeightPx > 0) {
            p2.setVisibility(View.VISIBLE);
            if (lp2 != null) lp2.weight = 1f;
            // Weight 0 plus a fixed height pins the view, and weight 1 lets Panel 2 take the rest.
            if (lpMap != null) { lpMap.weight = 0f; lpMap.height = minimizedHeightPx; viewPanel.setLayoutParams(lpMap); }
            if (lp2 != null) p2.setLayoutParams(lp2);
            p2.requestLayout();
            hideHandle();
            hideFloatingToggle();
            // Listeners hear only about Panel 3. A minimized view always reports false.
            if (onApplied != null && viewPanel == layoutMaster.getPanel3()) onApplied.onApplied(false);
            return;
        }

        if (fullscreen) {
            // Hide the sibling panel; the view takes all the weight.
            p2.setVisibility(View.GONE);
            if (lpMap != null) { lpMap.weight = 1f; viewPanel.setLayoutParams(lpMap); }
            hideHandle();
        } else {
            // Show the sibling panel; apply the current split.
            p2.setVisibility(View.VISIBLE);
            applySplitWeights(frac);
            showHandle();
        }
        if (lp2 != null) p2.setLayoutParams(lp2);
        p2.requestLayout();

        showFloatingToggle();
        if (onApplied != null && viewPanel == layoutMaster.getPanel3()) onApplied.onApplied(fullscreen);
    }

    // ---- Floating fullscreen toggle ------------------------------------------

    private void ensureFloatingToggle() {
        // Created once, lazily. With no content root it stays null, and callers check for that.
        if (floatingToggle != null) return;
        ConstraintLayout content = layoutMaster.getContentRoot();
        if (content == null) return;
        ImageButton b = new ImageButton(context);
        // Styled like the shared back button.
        PanelHeaderStyle.styleBackButton(b);
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setOnClickListener(v -> toggleMode());
        b.setVisibility(View.GONE);
        int size = DisplayUtils.getScaledPx(38);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(size, size);
        content.addView(b, lp);
        floatingToggle = b;
    }

    private void showFloatingToggle() {
        ensureFloatingToggle();
        if (floatingToggle == null) return;
        updateToggleGlyph();
        floatingToggle.setVisibility(View.VISIBLE);
        floatingToggle.bringToFront();
        // Deferred until after the next layout, so screen locations reflect the new weights.
        floatingToggle.post(this::positionFloatingToggle);
    }

    private void hideFloatingToggle() {
        if (floatingToggle != null) floatingToggle.setVisibility(View.GONE);
        giveRoomBack();
    }

    /** Themeable — restyle the floating toggle when the app theme flips. */
    @Override
    public void applyTheme() {
        if (floatingToggle == null) return;
        floatingToggle.setBackground(PanelHeaderStyle.backButtonBackground());
        updateToggleGlyph();
    }

    /**
     * Reserve room at the end of the anchor header so its content doesn't run
     * under the floating toggle. The toggle is parented to the content root (not
     * the header), so it can't push the title via the normal header flow —
     * bumping end-padding makes the room instead. Tagged dynamic so
     * giveRoomBack() reverts exactly this bump when the toggle hides.
     */
    private void makeRoomForToggle(View header) {
        if (roomedHeader != null && roomedHeader.get() != header) giveRoomBack();
        if (header == null) return;
        // The tag guard makes this safe to call on every reposition. Without it, each layout pass
        // would add another 46 dp of padding.
        if (header.getTag(R.id.panel_header_toggle_reserved) != null) return; // already reserved
        int reserve = DisplayUtils.getScaledPx(46);
        header.setPadding(header.getPaddingLeft(), header.getPaddingTop(),
                header.getPaddingRight() + reserve, header.getPaddingBottom());
        header.setTag(R.id.panel_header_toggle_reserved, reserve);
        header.setTag(R.id.panel_header_toggle_dynamic, Boolean.TRUE);
        roomedHeader = new WeakReference<>(header);
    }

    private void giveRoomBack() {
        View header = roomedHeader != null ? roomedHeader.get() : null;
        // Cleared first, so a second call does nothing.
        roomedHeader = null;
        // Only padding this controller added is reverted. A header reserved by other code, which
        // has no dynamic tag, keeps its padding.
        if (header == null || !Boolean.TRUE.equals(header.getTag(R.id.panel_header_toggle_dynamic))) return;
        Object reserve = header.getTag(R.id.panel_header_toggle_reserved);
        if (reserve instanceof Integer) {
            header.setPadding(header.getPaddingLeft(), header.getPaddingTop(),
                    Math.max(0, header.getPaddingRight() - (int) reserve), header.getPaddingBottom());
        }
        header.setTag(R.id.panel_header_toggle_reserved, null);
        header.setTag(R.id.panel_header_toggle_dynamic, null);
    }

    private void updateToggleGlyph() {
        if (floatingToggle != null)
            floatingToggle.setImageDrawable(fullscreen ? drawCompactIcon() : drawExpandIcon());
    }

    // Place the toggle's end edge toggleEndInsetDp from the view panel's right
    // edge and centre it vertically on the anchor header found in the panel.
    // Falls back to just below the panel top when there is no laid-out anchor.
    private void positionFloatingToggle() {
        if (floatingToggle == null || viewPanel == null) return;
        ConstraintLayout content = layoutMaster.getContentRoot();
        if (content == null || viewPanel.getWidth() == 0 || viewPanel.getVisibility() != View.VISIBLE) return;

        int[] contentLoc = new int[2];
        int[] panelLoc = new int[2];
        content.getLocationOnScreen(contentLoc);
        viewPanel.getLocationOnScreen(panelLoc);

        int size = DisplayUtils.getScaledPx(38);
        // Example, if dp(n) yields 2n px: a panel at x 0 that is 1080 px wide gives 1080 - 28 - 76
        // = 976.
        float x = (panelLoc[0] - contentLoc[0]) + viewPanel.getWidth()
                - DisplayUtils.getScaledPx(toggleEndInsetDp) - size;
        floatingToggle.setX(x);

        View headerRef = findToggleAnchor(viewPanel, 0);
        makeRoomForToggle(headerRef);
        if (headerRef == null || headerRef.getHeight() <= 0) {
            floatingToggle.setY(panelLoc[1] - contentLoc[1] + DisplayUtils.getScaledPx(10));
        } else {
            int[] anchorLoc = new int[2];
            headerRef.getLocationOnScreen(anchorLoc);
            // Centres the 38 dp button on the header. A 120 px header and a 76 px button place it
            // 22 px below the header top.
            floatingToggle.setY(anchorLoc[1] - contentLoc[1] + (headerRef.getHeight() - size) / 2f);
        }
    }

    // Depth-first search (at most 6 levels deep) for the first visible view
    // tagged as a toggle anchor or as a styled panel header.
    private static View findToggleAnchor(View v, int depth) {
        // Depth 0 is the panel itself, so six levels below it are searched. Subtrees that are not
        // VISIBLE are skipped entirely.
        if (v == null || depth > 6 || v.getVisibility() != View.VISIBLE) return null;
        if (Boolean.TRUE.equals(v.getTag(R.id.panel_header_toggle_anchor))
                || Boolean.TRUE.equals(v.getTag(R.id.panel_header_styled))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = findToggleAnchor(g.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    // ---- Split view: drag handle ---------------------------------------------

    private void showHandle() {
        ensureHandle();
        if (handle == null) return;
        handle.setBarVertical(false); // horizontal bar along the seam
        handle.setVisibility(View.VISIBLE);
        handle.bringToFront();
        // Deferred until after the next layout, so screen locations reflect the new weights.
        handle.post(this::positionHandle);
    }

    private void hideHandle() {
        if (handle != null) handle.setVisibility(View.GONE);
    }

    private void ensureHandle() {
        if (handle != null) return;
        ConstraintLayout content = layoutMaster.getContentRoot();
        LinearLayout container = layoutMaster.getPanelsContainer();
        if (content == null || container == null) return;

        BarHandleView h = new BarHandleView(context);
        h.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                DisplayUtils.getScaledPx(22), DisplayUtils.getScaledPx(22));
        content.addView(h, lp);

        h.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on DOWN is what delivers the following MOVE and UP events to
                    // this listener.
                    h.setPressedState(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, the layout follows live but nothing is persisted. Only UP or
                    // CANCEL saves the fraction.
                    frac = fractionFromTouch(event.getRawY());
                    applySplitWeights(frac);
                    positionHandle();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    frac = fractionFromTouch(event.getRawY());
                    applySplitWeights(frac);
                    saveFraction(frac);
                    positionHandle();
                    h.setPressedState(false);
                    return true;
            }
            return false;
        });

        handle = h;
    }

    // Share of the panels container that lies below the touch point, i.e. the
    // view panel's fraction with the view sitting under its sibling. Clamped.
    private float fractionFromTouch(float rawY) {
        LinearLayout container = layoutMaster.getPanelsContainer();
        if (container == null) return frac;
        int h = container.getHeight();
        if (h <= 0) return frac;
        int[] loc = new int[2];
        container.getLocationOnScreen(loc);
        // The view panel sits below Panel 2, so its share is the part of the container below the
        // finger. Example: container top at 100 px, height 1000 px, touch at rawY 400 gives 1 -
        // 300/1000 = 0.7. A touch at 1000 gives 0.1, which clamps to 0.20. With no container or a
        // zero height, the current frac is kept.
        float map = 1f - (rawY - loc[1]) / h;
        return clamp(map);
    }

    private void applySplitWeights(float mapFrac) {
        FrameLayout p2 = layoutMaster.getPanel2();
        if (p2 == null || viewPanel == null) return;
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) p2.getLayoutParams();
        LinearLayout.LayoutParams lpMap = (LinearLayout.LayoutParams) viewPanel.getLayoutParams();
        // The two weights always sum to 1. Example: mapFrac 0.7 gives Panel 2 a weight of 0.3 and
        // the view 0.7.
        if (lp2 != null) { lp2.weight = 1f - mapFrac; p2.setLayoutParams(lp2); }
        if (lpMap != null) { lpMap.weight = mapFrac; viewPanel.setLayoutParams(lpMap); }
    }

    private void positionHandle() {
        if (handle == null || viewPanel == null) return;
        ConstraintLayout content = layoutMaster.getContentRoot();
        LinearLayout container = layoutMaster.getPanelsContainer();
        if (content == null || container == null) return;
        int w = container.getWidth();
        if (w == 0 || viewPanel.getVisibility() != View.VISIBLE) return;

        int[] contentLoc = new int[2];
        int[] mapLoc = new int[2];
        content.getLocationOnScreen(contentLoc);
        viewPanel.getLocationOnScreen(mapLoc);

        int handleH = DisplayUtils.getScaledPx(22);
        ViewGroup.LayoutParams lp = handle.getLayoutParams();
        // Layout params are rewritten only when the size changes, because this runs from the
        // container's layout listener and every setLayoutParams requests another layout.
        if (lp.width != w || lp.height != handleH) {
            lp.width = w; lp.height = handleH; handle.setLayoutParams(lp);
        }
        int[] containerLoc = new int[2];
        container.getLocationOnScreen(containerLoc);
        float x = containerLoc[0] - contentLoc[0];
        // Center the strip on the view panel's top edge.
        float y = (mapLoc[1] - contentLoc[1]) - handleH / 2f;
        handle.setX(x);
        handle.setY(y);
    }

    private static float clamp(float v) { return Math.max(FRAC_MIN, Math.min(FRAC_MAX, v)); }

    private void saveFraction(float f) {
        float v = clamp(f);
        // Persisted off the main thread, like the mode. The value is clamped again, so only
        // 0.20..0.80 is ever stored.
        prefs.edit().putFloat(PREF_FRAC, v).apply();
    }

    // Compact glyph: two stacked rounded rects, theme-aware colour.
    private Drawable drawCompactIcon() {
        int s = DisplayUtils.getScaledPx(22);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(Color.WHITE, AppTheme.textPrimary()));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.09f);
        p.setStrokeJoin(Paint.Join.ROUND);
        // All sizes scale with s. For s = 44 px, pad is about 6.2 px, so the top pane spans y 6.2
        // to about 19.8.
        float pad = s * 0.14f, r = s * 0.10f, gap = s * 0.10f;
        float mid = s / 2f;
        c.drawRoundRect(pad, pad, s - pad, mid - gap / 2f, r, r, p);   // top pane
        c.drawRoundRect(pad, mid + gap / 2f, s - pad, s - pad, r, r, p); // bottom pane
        return new BitmapDrawable(context.getResources(), bmp);
    }

    // Expand glyph: two corner arrows pointing outward, theme-aware colour.
    private Drawable drawExpandIcon() {
        int s = DisplayUtils.getScaledPx(22);
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(Color.WHITE, AppTheme.textPrimary()));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(s * 0.09f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float i = s * 0.16f;     // inset
        float a = s * 0.24f;     // arm length
        float hi = s - i;
        // top-right
        c.drawLine(hi - a, i, hi, i, p);
        c.drawLine(hi, i, hi, i + a, p);
        // The diagonals run from each corner toward the centre, stopping 8% of s short of it.
        c.drawLine(hi, i, s * 0.58f, s * 0.42f, p);
        // bottom-left
        c.drawLine(i, hi - a, i, hi, p);
        c.drawLine(i, hi, i + a, hi, p);
        c.drawLine(i, hi, s * 0.42f, s * 0.58f, p);
        return new BitmapDrawable(context.getResources(), bmp);
    }
}
