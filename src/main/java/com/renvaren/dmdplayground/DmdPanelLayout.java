/*
 * Builds and runs a dashboard screen: inflates a panel layout into the given ConstraintLayout,
 * then keeps a top bar, a row of four content panels and a bottom toolbar (gauge, aux and side
 * panels) arranged for the current orientation. applyOrientation is the central step: it reorders
 * and resizes the panels, sets toolbar weights, adds or removes the portrait toggle, then
 * refreshes the floating button, toolbar visibility, indicator and shared-edge layout.
 * updatePanelLayout squares off the edge shared by adjacent visible panel pairs and reruns from a
 * global layout listener when a layout signature changes. suspendLayout and resumeLayout hide
 * views and restore their recorded visibilities.
 */
package com.renvaren.dmdplayground;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.map.SpeedOverlayPlacement;
import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.oscim.android.MapView;

/**
 * Implements Resettable so that reset can reapply theme colours and icons to views that already
 * exist.
 */
public class DmdPanelLayout implements Resettable {

    public final Context context;
    public final ConstraintLayout container;
    public final LayoutInflater inflater;
    public final boolean tabletLayout;
    /**
     * Circular badge created lazily by ensureIndicator and placed inside the gauge panel; it stays
     * null until the layout is first portrait and collapsed with the toolbar visible.
     */
    public View indicatorView;

    /**
     * When true, the indicator's onDraw paints an extra translucent disc over its fill; changed
     * only through setIndicatorShown, which also redraws it.
     */
    public boolean indicatorShown;

    /**
     * Holds cutout insets in pixels for the left, top and right edges; there is no bottom value
     * because only the top bar consumes these insets.
     */
    public static final class SafeInsets {
        public final int left;
        public final int top;
        public final int right;

        public SafeInsets(int left, int top, int right) {
            this.left = left;
            this.top = top;
            this.right = right;
        }
    }

    /**
     * Extra dp for tablets (10, or 0 on phones and before DisplayUtils is initialised); it shifts
     * the indicator's centre right and is part of getIndicatorTotalSize.
     */
    public static int getExtraTabletInset() {
        if (DisplayUtils.isInitialized()
                && DisplayUtils.getInstance().isTablet()) return 10;
        return 0;
    }

    // Edge shared with the neighbouring panel, only for panels whose outline is extended
    public final int getPanelPadding(View panel) {
        // Finds the panel by identity in the fixed order secondary, primary, tertiary, quaternary;
        // a view that is not one of the four gives 0, and so does a slot whose flag is off even if
        // it has a stored edge code.
        FrameLayout[] panels = this.getPanels();
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] == panel) return this.panelOffsetEnabled[i] ? this.panelOffsets[i] : 0;
        }
        return 0;
    }


    private static final int ORIGINAL_BACKGROUND_COLOR = 0xFF0B0F1A;
    private static final int ORIGINAL_SURFACE_COLOR = 0xCC0B0F1A;

    public int columnCount = 4;

    public int backgroundColor = ORIGINAL_BACKGROUND_COLOR;
    public int surfaceColor = ORIGINAL_SURFACE_COLOR;

    /**
     * Recomputes both theme colours; applyTopBarStyle calls it first so the top bar and toolbar
     * backgrounds use the current theme.
     */
    private void applyColors() {
        backgroundColor = ThemeManager.resolveColor(ORIGINAL_BACKGROUND_COLOR, ThemeManager.getIconColor());
        surfaceColor = getSurfaceColor();
    }

    /**
     * Moves a panel's shared-edge margin from the previous edge code to the new one: a repeat call
     * with the same type and margin returns at once, and a panel whose params are not LinearLayout
     * params is left alone.
     */
    public static void setPanelMargin(final FrameLayout panel, final int lastType, final int lastMargin, final int newType, final int newMargin) {
        if (lastType == newType && lastMargin == newMargin) return;
        if (!(panel.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        final LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) panel.getLayoutParams();
        // The old edge is put back to the DisplayUtils stroke width only if it still holds the
        // margin this class set last time, so a margin changed elsewhere in the meantime is kept.
        if (lastType != 0 && getMarginByEdge(margins, lastType) == lastMargin)
            setMarginByEdge(margins, lastType, DisplayUtils.getStrokeWidth());
        // With newType 0 setMarginByEdge matches no edge and changes nothing, so clearing a shared
        // edge only restores the old side.
        setMarginByEdge(margins, newType, newMargin);
        panel.setLayoutParams(margins);
    }

    /**
     * Duration in milliseconds of the side panel weight animation in setExpanded.
     */
    private static final int TRANSISSION_DURATION = 140;
    /**
     * Corner radius in dp shared by the panel outlines, the floating panel background and
     * getCornerRadiusPx.
     */
    private static final int CORNER_RADIUS = 16;

    public static int getCornerRadiusPx() {
        return DisplayUtils.getScaledPx(CORNER_RADIUS);
    }


    /**
     * Diameter in dp of the indicator circle: 96 on tablets, 84 otherwise.
     */
    public static int getIndicatorSizeDp() {
        if (DisplayUtils.isInitialized()
                && DisplayUtils.getInstance().isTablet()) return 96; // tablet
        return 84;
    }

    /**
     * Distance in dp from the gauge panel's top edge down to the indicator's centre
     * (positionIndicator subtracts half the size from it).
     */
    public static int getIndicatorMarginDp() {

        if (DisplayUtils.isInitialized()
                && DisplayUtils.getInstance().isTablet()) return 26; // tablet
        return 12;
    }

    /**
     * Indicator size plus the tablet inset plus 4 dp; for example 84 + 0 + 4 = 88 on a phone and
     * 96 + 10 + 4 = 110 on a tablet.
     */
    public static int getIndicatorTotalSize() {

        return getIndicatorSizeDp() + getExtraTabletInset() + (2 * 2);
    }


    public ConstraintLayout rootLayout;
    public FrameLayout topBar;
    public LinearLayout panelRow;
    public FrameLayout secondaryPanel;
    public FrameLayout primaryPanel;
    public FrameLayout tertiaryPanel;
    public FrameLayout quaternaryPanel;
    public LinearLayout toolbar;
    public FrameLayout gaugePanel;
    public FrameLayout auxPanel;
    public FrameLayout sidePanel;
    public View dimOverlay;
    public FrameLayout toggleFrame;
    public FrameLayout floatingPanel;
    public View dividerView;
    public ImageButton toggleButton;
    public ImageButton chevronButton;
    /**
     * Running weight animation from setExpanded; it is cancelled before a new one starts and by
     * applyOrientation.
     */
    public ValueAnimator weightAnimator;
    public View switchView;
    public boolean switchChecked = false;
    /**
     * Portrait side panel state; true means the side panel weight is getWeightFactor instead of 4.
     * applyOrientation resets it to false.
     */
    public boolean expanded = false;
    /**
     * Top cutout inset in pixels from the window insets listener; it is added to the top bar
     * height and used as its top padding.
     */
    public int topInset = 0;
    public boolean alternateIcon = false;
    public boolean sideBarEnabled = false;
    /**
     * When true, shouldShowFloatingButton is true, which hides the toolbar and shows the floating
     * panel.
     */
    public boolean hiddenByUser = false;
    /**
     * Toolbar visibility used by updateTopBarVisibility whenever the floating button mode is off.
     */
    public int defaultVisibility = android.view.View.VISIBLE;

    /**
     * Edge code (0 none, 1 left, 2 top, 3 right, 4 bottom) each panel currently shares with its
     * neighbour, indexed like getPanels.
     */
    public final int[] panelOffsets = new int[4]; // {'sec','pri','ter','qua'}

    /**
     * Margin this class last put on each panel's shared edge (0, or 1 dp for the tertiary and
     * quaternary panels); setPanelMargin compares against it before restoring an edge.
     */
    public final int[] paddingBackups = new int[4];
    /**
     * True only for panels whose outline is extended past the shared edge; updatePanelLayout sets
     * it for the first two slots only.
     */
    public final boolean[] panelOffsetEnabled = new boolean[4]; // {'sec','pri','ter','qua'}
    /**
     * Original left and right padding of child view groups, keyed weakly by view so that removed
     * views are not held; used to restore padding once an edge is no longer shared.
     */
    public final WeakHashMap originalPaddings = new WeakHashMap<>();
    /**
     * Original corner radii of child backgrounds, keyed weakly by GradientDrawable so that corners
     * cleared by applyCornerClip can be restored.
     */
    public final WeakHashMap originalRadii = new WeakHashMap<>();

    /**
     * Guards against registering the panel row's global layout listener more than once.
     */
    public boolean globalLayoutListenerAdded = false;
    /**
     * Signature from the last updatePanelLayout run; the layout listener reruns the layout only
     * when the current signature differs.
     */
    public int layoutSignature;
    /**
     * Enables shared-edge handling for the secondary and primary pair; the right flag does the
     * same for the tertiary and quaternary pair.
     */
    public boolean leftPanelEnabled;
    public boolean rightPanelEnabled;

    /**
     * While true, views shown by this class are recorded in savedVisibilities instead of being
     * made visible.
     */
    public boolean suspended = false;

    /**
     * Maps each view hidden by suspendLayout to the visibility resumeLayout will restore.
     */
    public final HashMap savedVisibilities = new HashMap<>();

    /**
     * Stores the context and parent, fixes tabletLayout once for the object's lifetime, then
     * builds every view through initViews.
     */
    public DmdPanelLayout(Context context, ConstraintLayout parent) {
        this.context = context;
        this.container = parent;
        this.inflater = LayoutInflater.from(context);
        this.tabletLayout = this.isTablet();
        this.initViews();
    }

    /**
     * Static accessors used by the indicator's onDraw and the outline provider to read this
     * instance's state.
     */
    public static int getBackgroundColor(DmdPanelLayout view) {
        return view.backgroundColor;
    }

    public static boolean isIndicatorShown(DmdPanelLayout view) {
        return view.indicatorShown;
    }

    public static int dpToPxOf(DmdPanelLayout view, int dp) {
        return view.scaledPx(dp);
    }

    public static int getPanelPaddingOf(DmdPanelLayout view, View panel) {
        return view.getPanelPadding(panel);
    }


    /**
     * Maps an edge code to the matching margin; an unknown code gives -1, which setPanelMargin's
     * comparison then fails to match for any real margin.
     */
    public static int getMarginByEdge(LinearLayout.LayoutParams m, int edge) {
        int r = -1;
        if (edge == 1) r = m.leftMargin;
        else if (edge == 2) r = m.topMargin;
        else if (edge == 3) r = m.rightMargin;
        else if (edge == 4) r = m.bottomMargin;
        return r;
    }

    /**
     * Any edge code other than 1 to 4, including 0, leaves the params unchanged.
     */
    public static void setMarginByEdge(LinearLayout.LayoutParams m, int edge, int value) {
        if (edge == 1) m.leftMargin = value;
        else if (edge == 2) m.topMargin = value;
        else if (edge == 3) m.rightMargin = value;
        else if (edge == 4) m.bottomMargin = value;
    }

    /**
     * Height is the orientation's panel height in dp plus topInset in pixels; it returns quietly
     * when the top bar or its params are missing.
     */
    public final void updateTopBarHeight() {
        if (this.topBar == null) return;
        int orientation = this.context.getResources().getConfiguration().orientation;
        ViewGroup.LayoutParams lp = this.topBar.getLayoutParams();
        if (lp == null) return;
        lp.height = this.dp(this.getPanelHeightDp(orientation)) + this.topInset;
        this.topBar.setLayoutParams(lp);
    }

    /**
     * In portrait, orders the row as tertiary, secondary, primary, quaternary; in landscape it
     * does nothing.
     */
    public void applyPortraitOrder() {
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return;
        this.reorderPanels(this.tertiaryPanel, this.secondaryPanel, this.primaryPanel, this.quaternaryPanel);
    }

    /**
     * Weight for the expanded side panel: (4 - columns) / columns, e.g. 4 columns give 0, 2 give 1
     * and 1 gives 3; a column count below 1 is treated as 1.
     */
    public final float getWeightFactor() {
        int count = Math.max(1, this.columnCount);
        return (4 - count) / (float) count;
    }

    /**
     * Draws a close badge into a new square bitmap: a filled circle of radius 0.46 of the size
     * with an X drawn over it.
     */
    public final Drawable createCloseIcon(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        float center = sizePx / 2f;
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor()));
        circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center, center, sizePx * 0.46f, circlePaint);
        Paint xPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        xPaint.setColor(ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor()));
        xPaint.setStyle(Paint.Style.STROKE);
        // Stroke scales with the bitmap; at 56 px it is 5 px wide and each X arm reaches 0.22 × 56
        // ≈ 12.3 px from the centre.
        xPaint.setStrokeWidth(sizePx * 0.08928572f);
        xPaint.setStrokeCap(Paint.Cap.ROUND);
        float offset = sizePx * 0.22f;
        canvas.drawLine(center - offset, center - offset, center + offset, center + offset, xPaint);
        canvas.drawLine(center + offset, center - offset, center - offset, center + offset, xPaint);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Places the indicator relative to the gauge panel by setting X and Y directly; it needs the
     * indicator, toolbar and gauge panel to exist.
     */
    public final void positionIndicator() {
        if (this.indicatorView == null || this.toolbar == null || this.gaugePanel == null)
            return;
        // Before the first layout the widths are 0 and the position would be wrong, so
        // updateIndicator posts a second call for after layout.
        if (this.toolbar.getWidth() == 0 || this.gaugePanel.getWidth() == 0) return;
        int size = this.scaledPx(getIndicatorSizeDp());
        int margin = this.scaledPx(getIndicatorMarginDp());
        // Tablet: escalonar center +inset a la derecha
        float centerX = this.gaugePanel.getWidth() / 2f + this.scaledPx(getExtraTabletInset());
        // With a 200 px wide gauge panel on a phone at scale 1, centreX = 100 and X = 100 - 42 =
        // 58.
        this.indicatorView.setX(centerX - size / 2f);
        // Y = 12 - 42 = -30 on a phone at scale 1, so the top of the circle pokes 30 px above the
        // gauge panel; disabled child clipping in initViews lets it draw there.
        this.indicatorView.setY(margin - size / 2f);
    }

    /**
     * Draws an upward-pointing chevron with a 2 dp round-capped stroke into a new square bitmap.
     */
    public final Drawable createChevronIcon(int sizePx) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint chevron = new Paint(Paint.ANTI_ALIAS_FLAG);
        chevron.setColor(ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor()));
        chevron.setStyle(Paint.Style.STROKE);
        chevron.setStrokeWidth((float) this.dp(2));
        chevron.setStrokeCap(Paint.Cap.ROUND);
        chevron.setStrokeJoin(Paint.Join.ROUND);
        float center = sizePx / 2f;
        float arm = sizePx * 0.28f;
        Path path = new Path();
        // At 56 px the arm is 15.68 px, giving points (12.3, 35.1), (28, 19.4) and (43.7, 35.1);
        // the middle point has the smallest y, so the tip points up.
        path.moveTo(center - arm, center + arm * 0.45f);
        path.lineTo(center, center - arm * 0.55f);
        path.lineTo(center + arm, center + arm * 0.45f);
        canvas.drawPath(path, chevron);
        return new BitmapDrawable(context.getResources(), bmp);
    }

    /**
     * Re-evaluates toolbar visibility and the floating panel after an outside state change.
     */
    public void refreshAll() {
        this.updateTopBarVisibility();
        this.updateFloatingButton();
    }

    /**
     * Creates the floating panel once, 54 dp tall and added inside the primary panel; a second
     * call does nothing while the field is set.
     */
    public final void createFloatingButton(boolean centered) {
        if (this.floatingPanel != null) return;
        this.floatingPanel = new SpeedOverlayPlacement.InterceptFrameLayout(context);
        int h = this.dp(54);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h);
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        this.floatingPanel.setLayoutParams(lp);
        float r = this.dp(CORNER_RADIUS);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(this.getFloatingColor());
        // Corner radii run top-left, top-right, bottom-right, bottom-left as x/y pairs, so only
        // the top-left corner is rounded here until updateFloatingLayout replaces the background.
        bg.setCornerRadii(new float[]{r, r, 0f, 0f, 0f, 0f, 0f, 0f});
        this.floatingPanel.setBackground(bg);
        this.floatingPanel.setElevation((float) this.dp(6));
        // Goes through setViewShown so that a panel created while suspended stays hidden but is
        // recorded as visible for resumeLayout.
        this.setViewShown(this.floatingPanel);
        this.primaryPanel.addView(this.floatingPanel);

        this.updateFloatingLayout(centered);
    }

    /**
     * In landscape the panel exists only when floating mode is on and is then centred; in portrait
     * it is kept even with floating mode off and sits at the end edge.
     */
    public final void updateFloatingButton() {
        boolean portrait = this.isPortrait();
        boolean visible = this.shouldShowFloatingButton();
        if (!portrait && !visible) {
            this.removeFloatingButton();
            return;
        }
        // Centred only when floating mode is on in landscape, e.g. portrait with mode on gives
        // false.
        boolean centered = visible && !portrait;
        if (this.floatingPanel == null) {
            this.createFloatingButton(centered);
            return;
        }
        this.updateFloatingLayout(centered);
        this.setViewShown(this.floatingPanel);
    }

    /**
     * Centred layout rounds both top corners; the end-aligned layout rounds only the top-left one.
     */
    public final GradientDrawable createFloatingBackground(boolean centered) {
        float r = this.dp(CORNER_RADIUS);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(this.getFloatingColor());
        bg.setCornerRadii(centered
                ? new float[]{r, r, r, r, 0f, 0f, 0f, 0f}
                : new float[]{r, r, 0f, 0f, 0f, 0f, 0f, 0f});
        return bg;
    }

    /**
     * Rebuilds the background with the current theme colour and the same centred test as
     * updateFloatingButton.
     */
    public void refreshFloatingBackground() {
        if (this.floatingPanel == null) return;
        this.floatingPanel.setBackground(
                this.createFloatingBackground(this.shouldShowFloatingButton() && !this.isPortrait()));
    }

    /**
     * Packs the inputs of updatePanelLayout into one int: bit 1 left flag, bit 2 right flag, bit 4
     * horizontal row, then each panel's position and visibility mixed in base 31.
     */
    public final int computeLayoutSignature() {
        int sig = (this.leftPanelEnabled ? 1 : 0)
                | (this.rightPanelEnabled ? 2 : 0)
                | (this.panelRow.getOrientation() == LinearLayout.HORIZONTAL ? 4 : 0);

        for (FrameLayout fl : this.getPanels()) {
            int index = this.panelRow.indexOfChild(fl);
            // Visibility values 0, 4 and 8 shift to 0, 1 and 2; a panel at index 0 that is visible
            // adds 4, and one not in the row (index -1) adds only its visibility part. Overflow
            // just wraps, which is fine for an equality check.
            sig = sig * 31 + ((index + 1) << 2) + (fl.getVisibility() >> 2);
        }
        return sig;
    }

    /**
     * The field is cleared only when the overlay had a parent to be removed from.
     */
    public final void removeDimOverlay() {
        if (this.dimOverlay == null || this.dimOverlay.getParent() == null) return;
        ((ViewGroup) this.dimOverlay.getParent()).removeView(this.dimOverlay);
        this.dimOverlay = null;
    }

    /**
     * Inflates the layout without attaching, looks up every view, adds the root to the container,
     * then applies style, outlines, orientation and insets in that order.
     */
    public final void initViews() {
        this.rootLayout = (ConstraintLayout) this.inflater.inflate(LayoutIds.panelLayout, this.container, false);
        this.topBar = this.rootLayout.findViewById(ViewIds.topBar);
        this.panelRow = this.rootLayout.findViewById(ViewIds.panelRow);
        this.secondaryPanel = this.rootLayout.findViewById(ViewIds.secondaryPanel);
        this.primaryPanel = this.rootLayout.findViewById(ViewIds.primaryPanel);
        this.tertiaryPanel = this.rootLayout.findViewById(ViewIds.tertiaryPanel);
        this.quaternaryPanel = this.rootLayout.findViewById(ViewIds.quaternaryPanel);
        this.toolbar = this.rootLayout.findViewById(ViewIds.toolbar);
        this.gaugePanel = this.rootLayout.findViewById(ViewIds.gaugePanel);
        this.auxPanel = this.rootLayout.findViewById(ViewIds.auxPanel);
        this.sidePanel = this.rootLayout.findViewById(ViewIds.sidePanel);
        // Clipping is turned off on the root, toolbar and gauge panel so that the indicator,
        // placed at a negative Y, can draw outside the gauge panel.
        this.rootLayout.setClipChildren(false);
        this.rootLayout.setClipToPadding(false);
        this.toolbar.setClipChildren(false);
        this.toolbar.setClipToPadding(false);
        this.gaugePanel.setClipChildren(false);
        this.gaugePanel.setClipToPadding(false);
        // The two -1 values are MATCH_PARENT, so the root fills the container.
        this.container.addView(this.rootLayout, new ConstraintLayout.LayoutParams(-1, -1));
        this.applyTopBarStyle();
        // Only the primary panel starts visible; the others appear later through showPanel or
        // expandPanel.
        this.secondaryPanel.setVisibility(android.view.View.GONE);
        this.tertiaryPanel.setVisibility(android.view.View.GONE);
        this.quaternaryPanel.setVisibility(android.view.View.GONE);
        this.setRoundedOutline(this.secondaryPanel);
        this.setRoundedOutline(this.primaryPanel);
        this.setRoundedOutline(this.tertiaryPanel);
        this.setRoundedOutline(this.quaternaryPanel);
        int initialOrientation = this.context.getResources().getConfiguration().orientation;
        // applyOrientation needs the panels, toolbar children and outlines set up above, and it
        // also runs the first updatePanelLayout.
        this.applyOrientation(initialOrientation);
        this.setupWindowInsets();
    }

    /**
     * Detaches the divider and badge frame from the toolbar and drops all toggle references, so
     * addToggleButton can build them again.
     */
    public final void removeToggleViews() {
        if (this.dividerView != null && this.dividerView.getParent() != null)
            ((ViewGroup) this.dividerView.getParent()).removeView(this.dividerView);
        this.dividerView = null;
        if (this.toggleFrame != null && this.toggleFrame.getParent() != null)
            ((ViewGroup) this.toggleFrame.getParent()).removeView(this.toggleFrame);
        this.toggleFrame = null;
        this.switchView = null;
        this.toggleButton = null;
    }

    public final int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    public final void removeChevron() {
        if (this.chevronButton != null && this.chevronButton.getParent() != null)
            ((ViewGroup) this.chevronButton.getParent()).removeView(this.chevronButton);
        this.chevronButton = null;
    }

    /**
     * The field is kept when the panel has no parent; only a panel actually removed from its
     * parent is forgotten.
     */
    public final void removeFloatingButton() {
        if (this.floatingPanel == null || this.floatingPanel.getParent() == null) return;
        ((ViewGroup) this.floatingPanel.getParent()).removeView(this.floatingPanel);
        this.floatingPanel = null;
    }

    /**
     * Moves each panel except the primary one to its index in the given order; the primary panel
     * is never removed, so it keeps its content and ends wherever the moved panels leave it.
     */
    public final void reorderPanels(FrameLayout... order) {
        // A second pass re-checks every index after the removals and insertions of the first,
        // which can shift panels already placed.
        for (int pass = 0; pass < 2; ++pass)
            for (int i = 0; i < order.length; ++i) {
                FrameLayout panel = order[i];
                // A panel already at index i is skipped, so a call with the current order only
                // reruns the padding step.
                if (panel == this.primaryPanel || this.panelRow.getChildAt(i) == panel) continue;
                this.panelRow.removeView(panel);
                this.panelRow.addView(panel, i);
            }
        // Shared edges depend on the order, so the padding layout is refreshed when any shared
        // edge is active.
        if (this.hasPanelPadding()) this.updatePanelLayout();
    }

    /**
     * Clears scale, translation and margins set elsewhere on the floating panel, then restores
     * gravity, width and background for the current mode.
     */
    public void resetFloatingButton() {
        if (this.floatingPanel == null) return;
        this.floatingPanel.setScaleX(1.0f);
        this.floatingPanel.setScaleY(1.0f);
        this.floatingPanel.setTranslationX(0.0f);
        this.floatingPanel.setTranslationY(0.0f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.floatingPanel.getLayoutParams();
        if (lp != null) lp.setMargins(0, 0, 0, 0);
        boolean active = this.shouldShowFloatingButton() && !this.isPortrait();
        this.updateFloatingLayout(active);
    }

    /**
     * Builds the indicator only once, and only after the root and toolbar exist.
     */
    public final void ensureIndicator() {
        if (this.indicatorView != null || this.rootLayout == null || this.toolbar == null)
            return;

        this.indicatorView = new View(this.context) {
            public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas canvas) {
                float cx = getWidth() / 2f;
                float borderW = DmdPanelLayout.dpToPxOf(DmdPanelLayout.this, 2);

                fillPaint.setColor(DmdPanelLayout.getBackgroundColor(DmdPanelLayout.this));
                // Uses cx for x, y and radius, which fills a square view; the layout params below
                // make it size × size.
                canvas.drawCircle(cx, cx, cx, fillPaint);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(borderW);
                strokePaint.setColor(0xFF2C3340);
                // Ring radius is inset by half the 2 dp stroke so the whole stroke stays inside
                // the view.
                canvas.drawCircle(cx, cx, cx - borderW / 2f, strokePaint);
                if (DmdPanelLayout.isIndicatorShown(DmdPanelLayout.this)) {
                    // Translucent layer over the fill: black in the dark theme, white otherwise.
                    this.fillPaint.setColor(ThemeManager.isDark() ? 0x1A000000 : 0x2EFFFFFF);
                    canvas.drawCircle(cx, cx, cx, this.fillPaint);
                }
            }
        };

        int size = this.scaledPx(getIndicatorSizeDp());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);

        // Index 0 puts the indicator behind the gauge panel's other children; it starts hidden
        // until updateIndicator shows it.
        this.gaugePanel.addView(this.indicatorView, 0, lp);
        this.indicatorView.setVisibility(android.view.View.GONE);
        // Each toolbar relayout repositions a visible indicator, since the gauge panel's width can
        // change with it.
        this.toolbar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, ore, ob) -> {
            if (this.indicatorView != null && this.indicatorView.getVisibility() == android.view.View.VISIBLE)
                this.positionIndicator();
        });
    }

    /**
     * Floating mode depends on this flag, so the toolbar and floating panel are refreshed right
     * away.
     */
    public void setHiddenByUser(boolean hide) {
        this.hiddenByUser = hide;
        this.updateTopBarVisibility();
        this.updateFloatingButton();
    }

    public void suspendLayout() {
        // savedVisibilities is cleared only on the first suspend; repeated calls add to it.
        // The map view in the primary panel keeps its visibility.
        if (!this.suspended) {
            EnabledFlag.setEnabled(true);
            this.savedVisibilities.clear();
        }
        // hideAndSave records a view only the first time, so a second suspend does not overwrite
        // the GONE it set with GONE.
        this.hideAndSave(this.topBar);
        this.hideAndSave(this.toolbar);
        if (this.indicatorView != null) this.hideAndSave(this.indicatorView);
        this.hideAndSave(this.secondaryPanel);
        this.hideAndSave(this.tertiaryPanel);
        this.hideAndSave(this.quaternaryPanel);
        if (this.primaryPanel != null)
            for (int i = 0; i < this.primaryPanel.getChildCount(); i++) {
                View c = this.primaryPanel.getChildAt(i);
                if (c != null && !(c instanceof MapView)) this.hideAndSave(c);
            }
        this.suspended = true;
    }

    /**
     * A call without a matching suspend only clears the flag.
     */
    public void resumeLayout() {
        if (!this.suspended) {
            EnabledFlag.setEnabled(false);
            return;
        }
        // Restores each recorded visibility, including values written by setViewShown and
        // updateTopBarVisibility during the suspension.
        for (Map.Entry entry : (Set<Map.Entry>) this.savedVisibilities.entrySet()) {
            View v = (View) entry.getKey();
            if (v != null) v.setVisibility(((Integer) entry.getValue()));
        }
        this.savedVisibilities.clear();
        this.suspended = false;
        EnabledFlag.setEnabled(false);
    }

    /**
     * Affects shouldShowFloatingButton, so toolbar and floating panel are refreshed.
     */
    public void setSideBarEnabled(boolean enabled) {
        this.sideBarEnabled = enabled;
        this.updateTopBarVisibility();
        this.updateFloatingButton();
    }

    /**
     * Returns the floating panel's 54 dp height only in centred landscape mode, and 0 otherwise.
     */
    public int getFloatingOffset() {
        if (!this.shouldShowFloatingButton() || this.isPortrait()) return 0;
        return this.dp(54);
    }

    /**
     * The flag is stored in every orientation, but the side panel is animated only in portrait;
     * applyOrientation later resets it to false.
     */
    public void setExpanded(boolean expand) {
        if (this.expanded == expand) return;
        this.expanded = expand;
        if (this.context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return;
        this.updateIndicator();
        // Cancelling first stops two animators from writing the same layout params; fromWeight is
        // read after the cancel, so a reversal starts from the current weight.
        if (this.weightAnimator != null) this.weightAnimator.cancel();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.sidePanel.getLayoutParams();
        float fromWeight = lp.weight;
        // Collapsed weight 4 matches the portrait default in applyOrientation; expanded uses the
        // column factor, e.g. 0 for 4 columns.
        float toWeight = expand ? this.getWeightFactor() : 4f;
        View overlay = this.dimOverlay;
        float fromDim = overlay != null ? overlay.getAlpha() : 1f;
        // The dim overlay fades out only when expanding to weight 0 or less; every other target
        // brings it back to full alpha.
        float toDim = expand && toWeight <= 0f ? 0f : 1f;
        this.weightAnimator = ValueAnimator.ofFloat(0f, 1f);
        this.weightAnimator.setDuration(TRANSISSION_DURATION);
        this.weightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Interpolates weight and overlay alpha with the same fraction and reapplies the params on
        // each frame so the row relayouts.
        this.weightAnimator.addUpdateListener(anim -> {
            float t = (Float) anim.getAnimatedValue();
            lp.weight = fromWeight + (toWeight - fromWeight) * t;
            this.sidePanel.setLayoutParams(lp);
            if (overlay != null)
                overlay.setAlpha(fromDim + (toDim - fromDim) * t);
        });
        this.weightAnimator.start();
    }

    public LinearLayout getToolbar() {
        return this.toolbar;
    }

    /**
     * The badge dot built in addToggleButton shows this state; the flag is kept so a badge rebuilt
     * later starts with the right visibility.
     */
    public void setSwitchChecked(boolean checked) {
        this.switchChecked = checked;
        BadgeViews.setVisible(this.switchView, checked);
    }

    /**
     * Toolbar height in dp: 64/76 on tablets and 56/68 on phones (landscape/portrait), times the
     * menu bar scale and rounded, e.g. 68 × 1.25 = 85.
     */
    public int getTopBarHeightDp(int orientation) {
        int baseDp = this.tabletLayout
                ? (orientation == Configuration.ORIENTATION_LANDSCAPE ? 64 : 76)
                : (orientation == Configuration.ORIENTATION_LANDSCAPE ? 56 : 68);
        return Math.round(baseDp * DisplayUtils.currentMenuBarScale());
    }

    /**
     * A weight of 0 also sets width to 0, so a weightless view takes no horizontal space.
     */
    public final void setPanelWeight(FrameLayout panel, float weight) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
        lp.weight = weight;
        if (weight == 0.0f) lp.width = 0;
        panel.setLayoutParams(lp);
    }

    public ConstraintLayout getRootLayout() {
        return this.rootLayout;
    }

    /**
     * Clamps to 1..4; the new weight is applied at once only in portrait while expanded, and
     * otherwise takes effect on the next setExpanded.
     */
    public void setColumnCount(int columns) {
        columns = Math.max(1, Math.min(4, columns));
        if (this.columnCount == columns) return;
        this.columnCount = columns;
        if (this.gaugePanel == null || this.sidePanel == null) return;
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        if (!this.expanded) return;
        float newWeight = this.getWeightFactor();
        this.setPanelWeight(this.sidePanel, newWeight);
        // Same rule as setExpanded: the overlay is hidden only when the side panel's weight
        // reaches 0.
        if (this.dimOverlay != null)
            this.dimOverlay.setAlpha(newWeight <= 0f ? 0f : 1f);
    }

    public FrameLayout getGaugePanel() {
        return this.gaugePanel;
    }

    /**
     * Replaces the params with new ones of weight 1 and a stroke-width margin on all sides, which
     * discards any shared-edge margin set before.
     */
    public final void setPanelSize(FrameLayout panel, int w, int h) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, 1.0f);
        int gap = DisplayUtils.getStrokeWidth();
        params.setMargins(gap, gap, gap, gap);
        panel.setLayoutParams(params);
    }

    public FrameLayout getAuxPanel() {
        return this.auxPanel;
    }

    /**
     * Both setters rerun updatePanelLayout so that the affected pair's shared edge is added or
     * removed.
     */
    public void setLeftPanelEnabled(boolean enabled) {
        if (this.leftPanelEnabled == enabled) return;
        this.leftPanelEnabled = enabled;
        this.updatePanelLayout();
    }

    public FrameLayout getSidePanel() {
        return this.sidePanel;
    }

    public void setRightPanelEnabled(boolean enabled) {
        this.rightPanelEnabled = enabled;
        this.updatePanelLayout();
    }

    public FrameLayout getSecondaryPanel() {
        return this.secondaryPanel;
    }

    public void setIndicatorShown(boolean shown) {
        if (this.indicatorShown == shown) return;
        this.indicatorShown = shown;
        if (this.indicatorView != null) this.indicatorView.invalidate();
    }

    public FrameLayout getPrimaryPanel() {
        return this.primaryPanel;
    }

    public void setAlternateIcon(boolean alternate) {
        this.alternateIcon = alternate;
        this.updateToggleIcon();
    }

    public FrameLayout getTertiaryPanel() {
        return this.tertiaryPanel;
    }

    /**
     * While suspended the view stays GONE but VISIBLE is recorded, so resumeLayout shows it.
     */
    public final void setViewShown(View v) {
        if (v == null) return;
        if (this.suspended) {
            this.savedVisibilities.put(v, android.view.View.VISIBLE);
            v.setVisibility(android.view.View.GONE);
        } else {
            v.setVisibility(android.view.View.VISIBLE);
        }
    }

    public FrameLayout getQuaternaryPanel() {
        return this.quaternaryPanel;
    }

    public void showFloatingButton() {
        if (this.floatingPanel != null) this.setViewShown(this.floatingPanel);
    }

    public LinearLayout getPanelRow() {
        return this.panelRow;
    }

    public void onPanelChanged(View view, boolean showing) {

    }

    public ImageButton getToggleButton() {
        return this.toggleButton;
    }

    /**
     * Detaches the view from its parent if it has one, then runs the callback even when the view
     * was null.
     */
    public void removeViewThen(View view, boolean onlyContent, Runnable onKill) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
        if (onKill != null) onKill.run();
    }

    public ViewGroup getContainer() {
        return this.container;
    }

    /**
     * Stores the visibility only if none is recorded yet, so the value from before the first hide
     * is the one restored.
     */
    public final void hideAndSave(View v) {
        if (v == null) return;
        if (!this.savedVisibilities.containsKey(v))
            this.savedVisibilities.put(v, v.getVisibility());
        v.setVisibility(android.view.View.GONE);
    }

    public FrameLayout getFloatingButton() {
        return this.floatingPanel;
    }


    public final int getFloatingColor() {
        return ThemeManager.themedColor(0xD9141424, 0xD9FFFFFF);
    }

    public FrameLayout getTopBar() {
        return this.topBar;
    }

    /**
     * Clears top corner radii of a child's background so it lines up with a shared edge: direction
     * 1 clears top-left, 3 clears top-right, 2 clears both, and 0 restores the saved radii.
     */
    public final void applyCornerClip(View view, int direction) {
        Drawable d = view.getBackground();
        if (d instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) d;
            // For a layer list only the bottom layer, index 0, is examined.
            if (layerDrawable.getNumberOfLayers() > 0) d = layerDrawable.getDrawable(0);
        }
        if (!(d instanceof GradientDrawable)) return;
        GradientDrawable gd = (GradientDrawable) d;
        // The first call caches the radii, so later calls always start from the unclipped values
        // and a cleared corner can be restored.
        float[] originalRadii = (float[]) this.originalRadii.get(gd);
        if (originalRadii == null) {
            float[] currentRadii = null;
            try {
                currentRadii = gd.getCornerRadii();
            } catch (NullPointerException ignored) {
            }
            // Only backgrounds with both top corners rounded and both bottom corners square are
            // handled; a NullPointerException from getCornerRadii counts as no radii and the
            // background is skipped.
            if (currentRadii == null || currentRadii.length != 8 || currentRadii[0] <= 0f || currentRadii[2] <= 0f
                    || currentRadii[4] != 0f || currentRadii[6] != 0f) return;
            originalRadii = currentRadii.clone();
            this.originalRadii.put(gd, originalRadii);
        }
        float[] clippedRadii = originalRadii.clone();
        if (direction == 1 || direction == 2) {
            clippedRadii[0] = 0f;
            clippedRadii[1] = 0f;
        }
        if (direction == 3 || direction == 2) {
            clippedRadii[2] = 0f;
            clippedRadii[3] = 0f;
        }
        gd.setCornerRadii(clippedRadii);
    }

    /**
     * Top bar height in dp before the cutout inset: 40/48 on tablets and 32/40 on phones
     * (landscape/portrait).
     */
    public final int getPanelHeightDp(int orientation) {
        if (this.tabletLayout)
            return orientation == Configuration.ORIENTATION_LANDSCAPE ? 40 : 48; // tablet
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 32 : 40; // phone
    }

    public boolean isHiddenByUser() {
        return this.hiddenByUser;
    }

    /**
     * Resets top bar height, background and toolbar height and colour from the current theme and
     * orientation; called from initViews, reset and onConfigurationChanged.
     */
    public final void applyTopBarStyle() {
        this.applyColors();
        int orientation = this.context.getResources().getConfiguration().orientation;

        // Altura
        int totalHeight = this.dp(this.getPanelHeightDp(orientation)) + this.topInset;
        ViewGroup.LayoutParams lp = this.topBar.getLayoutParams();
        lp.height = totalHeight;
        this.topBar.setLayoutParams(lp);

        GradientDrawable catchView = new GradientDrawable();
        catchView.setColor(this.backgroundColor);
        float r = this.dp(12);
        // Only the bottom-right and bottom-left corners are rounded, by 12 dp.
        catchView.setCornerRadii(new float[]{0f, 0f, 0f, 0f, r, r, r, r});
        this.topBar.setBackground(catchView);
        int menuHeightDp = this.getTopBarHeightDp(orientation);
        int menuHeightPx = this.dp(menuHeightDp);
        ViewGroup.LayoutParams toolbarLayoutParams = this.toolbar.getLayoutParams();
        toolbarLayoutParams.height = menuHeightPx;
        this.toolbar.setLayoutParams(toolbarLayoutParams);
        this.toolbar.setBackgroundColor(this.backgroundColor);
    }

    /**
     * Rebuilds every theme-dependent colour and icon on the views that currently exist, leaving
     * absent ones alone.
     */
    @Override
    public void reset() {
        this.applyTopBarStyle();

        if (this.dimOverlay != null)
            this.dimOverlay.setBackgroundColor(ThemeManager.resolveColor(0x40FFFFFF, ThemeManager.getDisabledColor()));
        if (this.dividerView != null)
            this.dividerView.setBackgroundColor(ThemeManager.resolveColor(0x40FFFFFF, ThemeManager.getDisabledColor()));
        this.updateToggleIcon();
        this.updateIndicator();
        if (this.chevronButton != null) {
            GradientDrawable chevronBg = new GradientDrawable();
            chevronBg.setShape(GradientDrawable.OVAL);
            chevronBg.setColor(this.getSurfaceColor());
            chevronBg.setStroke(this.dp(1), ThemeManager.resolveColor(0x40FFFFFF, ThemeManager.getDisabledColor()));
            this.chevronButton.setBackground(chevronBg);
            this.chevronButton.setImageDrawable(this.createChevronIcon(this.dp(24)));
        }
        if (this.floatingPanel != null)
            this.floatingPanel.setBackground(
                    this.createFloatingBackground(this.shouldShowFloatingButton() && !this.isPortrait()));
    }

    /**
     * Floating mode is on when the user hid the toolbar, or when the side bar is enabled and
     * DisplayUtils reports the hide-on-touch-lock setting.
     */
    public boolean shouldShowFloatingButton() {
        return this.hiddenByUser
                || (this.sideBarEnabled
                && DisplayUtils.getInstance().isBottomMenuHideOnTouchLock());
    }

    /**
     * The indicator appears only in portrait, collapsed, with the toolbar visible; otherwise an
     * existing indicator is hidden.
     */
    public void updateIndicator() {
        boolean portraitCollapsed = this.isPortrait() && !this.expanded;
        if (portraitCollapsed && this.toolbar != null && this.toolbar.getVisibility() == android.view.View.VISIBLE) {
            this.ensureIndicator();
            if (this.indicatorView == null) return;
            this.indicatorView.setVisibility(android.view.View.VISIBLE);
            this.indicatorView.invalidate();
            this.positionIndicator();
            // The posted call runs after the pending layout, when widths are known, in case the
            // direct call above returned early on zero widths.
            this.indicatorView.post(this::positionIndicator);
        } else if (this.indicatorView != null) {
            this.indicatorView.setVisibility(android.view.View.GONE);
        }
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public boolean isPortrait() {
        return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * DisplayUtils decides when it is initialised; otherwise a smallest screen width of 600 dp or
     * more counts as a tablet.
     */
    public final boolean isTablet() { // determina si es tablet
        if (DisplayUtils.isInitialized())
            return DisplayUtils.getInstance().isTablet();
        return this.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Builds the portrait divider and toggle button once, with a badge dot overlaid on the button,
     * and appends them to the toolbar.
     */
    public final void addToggleButton() {
        if (this.toggleButton != null) return;
        this.dividerView = new View(this.context);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(this.scaledPx(1), this.scaledPx(32));
        divLp.gravity = Gravity.CENTER_VERTICAL;
        divLp.setMarginEnd(this.scaledPx(8));
        this.dividerView.setLayoutParams(divLp);
        this.dividerView.setBackgroundColor(ThemeManager.resolveColor(0x40FFFFFF, ThemeManager.getDisabledColor()));
        this.toggleButton = new ImageButton(this.context);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(this.scaledPx(48), this.scaledPx(48));
        btnLp.gravity = Gravity.CENTER_VERTICAL;
        btnLp.bottomMargin = this.scaledPx(7);
        btnLp.setMarginEnd(this.scaledPx(8));
        this.toggleButton.setLayoutParams(btnLp);
        this.updateToggleIcon();
        this.toggleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.toggleButton.setBackground(null);
        this.toggleButton.setPadding(this.scaledPx(6), this.scaledPx(6), this.scaledPx(6), this.scaledPx(6));
        DisplayUtils.attachPressFeedback(this.toggleButton);

        this.switchView = BadgeViews.createDot(this.context);
        // The badge overlay wraps the button, so the returned frame, not the button itself, is
        // what gets added to the toolbar.
        this.toggleFrame = BadgeViews.overlayCornerBadge(
                this.toggleButton, this.switchView, this.scaledPx(3));
        BadgeViews.setVisible(this.switchView, this.switchChecked);

        this.toolbar.addView(this.dividerView);
        this.toolbar.addView(this.toggleFrame);
    }

    // Edges: 1 left, 2 top, 3 right, 4 bottom
    public final void computePanelStates(FrameLayout[] panels, int indexA, int indexB, boolean horizontal, int[] states) {
        int posA = this.panelRow.indexOfChild(panels[indexA]);
        int posB = this.panelRow.indexOfChild(panels[indexB]);
        if (posA < 0 || posB < 0 || Math.abs(posA - posB) != 1
                || panels[indexA].getVisibility() != View.VISIBLE || panels[indexB].getVisibility() != View.VISIBLE)
            return;
        int trailingEdge = horizontal ? 3 : 4;
        int leadingEdge = horizontal ? 1 : 2;
        // Horizontal with A at 0 and B at 1 gives A 3 (right) and B 1 (left); vertical with B
        // above A gives A 2 (top) and B 4 (bottom).
        states[indexA] = posA < posB ? trailingEdge : leadingEdge;
        states[indexB] = posB >= posA ? leadingEdge : trailingEdge;
    }


    /**
     * Hides a visible panel and resets its weight to 1 so a later show starts from an even share;
     * the callback runs even if the panel was already hidden.
     */
    public void hidePanel(FrameLayout panel, Runnable onHidden) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.weight = 1.0f;
            panel.setLayoutParams(lp);
        }
        if (onHidden != null) onHidden.run();
    }

    /**
     * The order here fixes the meaning of every per-panel array index.
     */
    public final FrameLayout[] getPanels() {
        return new FrameLayout[]{this.secondaryPanel, this.primaryPanel, this.tertiaryPanel, this.quaternaryPanel};
    }

    /**
     * Like hidePanel, but also hands savedWeight back to a neighbour when it is positive and the
     * panel was actually visible.
     */
    public void hidePanelWithWeight(FrameLayout panelToHide, FrameLayout panelToRestore, float savedWeight, Runnable onHidden) {
        if (panelToHide.getVisibility() == View.VISIBLE) {
            panelToHide.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panelToHide.getLayoutParams();
            lp.weight = 1.0f;
            panelToHide.setLayoutParams(lp);
            if (savedWeight > 0.0f) {
                LinearLayout.LayoutParams lpRestore = (LinearLayout.LayoutParams) panelToRestore.getLayoutParams();
                lpRestore.weight = savedWeight;
                panelToRestore.setLayoutParams(lpRestore);
            }
        }
        if (onHidden != null) onHidden.run();
    }

    /**
     * Unlike getPanelPadding, returns the stored edge code whether or not the outline extension is
     * on.
     */
    public int getStoredPadding(View panel) {
        FrameLayout[] panels = this.getPanels();
        for (int i = 0; i < panels.length; i++)
            if (panels[i] == panel) return this.panelOffsets[i];
        return 0;
    }

    public void showPanel(FrameLayout panel) {
        this.showPanelThen(panel, null);
    }

    /**
     * Weight is set to 1 before the panel becomes visible so it joins the row with an even share.
     */
    public void showPanelThen(FrameLayout panel, Runnable afterShown) {
        if (panel.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.weight = 1.0f;
            panel.setLayoutParams(lp);
            panel.setVisibility(View.VISIBLE);
        }
        if (afterShown != null) afterShown.run();
    }

    public final int getThirdWidth() {
        return this.context.getResources().getDisplayMetrics().widthPixels / 3;
    }


    /**
     * Shows a hidden panel with weight 1 and takes one unit from the neighbour, never going below
     * 1: a neighbour weight of 3 becomes 2, and 1 stays 1.
     */
    public void expandPanel(FrameLayout panel, FrameLayout neighbor) {
        if (panel.getVisibility() == View.VISIBLE) return;

        LinearLayout.LayoutParams neighborLp = (LinearLayout.LayoutParams) neighbor.getLayoutParams();
        float savedWeight = Math.max(neighborLp.weight - 1.0f, 1.0f);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
        lp.weight = 1.0f;
        panel.setLayoutParams(lp);
        panel.setVisibility(View.VISIBLE);
        neighborLp.weight = savedWeight;
        neighbor.setLayoutParams(neighborLp);
    }

    public final int scaledPx(int dp) {
        return DisplayUtils.toScaledPx(dp);
    }

    /**
     * Shared-edge work is needed while any edge code is still stored, so that it can be cleared,
     * or while either pair is enabled.
     */
    public final boolean hasPanelPadding() {
        for (int offset : this.panelOffsets) if (offset != 0) return true;
        return this.leftPanelEnabled || this.rightPanelEnabled;
    }

    /**
     * Floating mode always hides the toolbar; otherwise defaultVisibility is applied.
     */
    public final void updateTopBarVisibility() {
        int visibility;
        if (this.shouldShowFloatingButton()) {
            visibility = android.view.View.GONE;
        } else {
            visibility = this.defaultVisibility;
        }
        // While suspended the decision is only recorded for resumeLayout, and the indicator is
        // left as suspendLayout hid it.
        if (this.suspended) {
            this.savedVisibilities.put(this.toolbar, visibility);
        } else {
            this.toolbar.setVisibility(visibility);
            this.updateIndicator();
        }
    }

    /**
     * Style comes first so heights match the new orientation before panels and toolbar are
     * rearranged.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.applyTopBarStyle();
        this.applyOrientation(newConfig.orientation);
    }


    /**
     * Landscape order is secondary, primary, tertiary, quaternary; portrait puts the primary panel
     * first. applyAltPanelOrder does the opposite.
     */
    public void swapPanelOrder() {
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.reorderPanels(this.secondaryPanel, this.primaryPanel, this.tertiaryPanel, this.quaternaryPanel);
        else
            this.reorderPanels(this.primaryPanel, this.secondaryPanel, this.tertiaryPanel, this.quaternaryPanel);
    }

    /**
     * Translucent white in the light theme, the original translucent dark surface otherwise.
     */
    public final int getSurfaceColor() {
        if (!ThemeManager.isDark())
            return 0xCCFFFFFF;
        return ORIGINAL_SURFACE_COLOR;
    }

    /**
     * Pads the top bar away from display cutouts and rounded screen corners and grows it by the
     * top cutout inset; requestApplyInsets makes the listener run now instead of waiting for the
     * next inset change.
     */
    public final void setupWindowInsets() {
        this.topBar.setOnApplyWindowInsetsListener((view, insets) -> {
            SafeInsets safeInsets;
            // API 30 and up read the cutout inset type directly; older releases use DisplayCutout
            // safe insets or zeros when there is no cutout.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                safeInsets = new SafeInsets(cutout.left, cutout.top, cutout.right);
            } else {
                DisplayCutout cutout = insets.getDisplayCutout();
                safeInsets = cutout != null ? new SafeInsets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight()) : new SafeInsets(0, 0, 0);
            }
            int padStart = safeInsets.left;
            int padEnd = safeInsets.right;
            boolean hasCurvature = false;
            if (Build.VERSION.SDK_INT >= 31 && insets != null) {
                RoundedCorner cornerStart = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                RoundedCorner cornerEnd = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                int maxRadius = DisplayUtils.getScaledPx(16);
                if (cornerStart != null && cornerStart.getRadius() > 0) {
                    hasCurvature = true;
                    // A corner adds a third of its radius, capped at 16 dp, e.g. a 90 px radius
                    // gives 30 px unless the cutout inset is already larger.
                    padStart = Math.max(padStart, Math.min(cornerStart.getRadius() / 3, maxRadius));
                }
                if (cornerEnd != null && cornerEnd.getRadius() > 0) {
                    hasCurvature = true;
                    padEnd = Math.max(padEnd, Math.min(cornerEnd.getRadius() / 3, maxRadius));
                }
            }


            // Tablets with any cutout or screen curvature get 26 dp more on one side: the left in
            // right-to-left layouts, the right otherwise.
            if (Build.VERSION.SDK_INT >= 31 && DisplayUtils.getInstance().isTablet()
                    && (hasCurvature || safeInsets.left > 0 || safeInsets.right > 0 || safeInsets.top > 0)) {
                int inset = DisplayUtils.getScaledPx(26);
                if (view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) padStart += inset;
                else padEnd += inset;
            }
            // The height changes only when the top inset does, which avoids a new layout pass on
            // every inset dispatch.
            if (safeInsets.top != this.topInset) {
                this.topInset = safeInsets.top;
                this.updateTopBarHeight();
            }
            // Top padding equals the cutout inset so the bar's content starts below it; insets are
            // returned unconsumed for the rest of the tree.
            view.setPadding(padStart, this.topInset, padEnd, 0);
            return insets;
        });
        this.topBar.requestApplyInsets();

    }

    /**
     * Walks down to depth 6 through view groups, clipping background corners and, at the first
     * group whose left and right padding equal the standard padding, splitting that padding on the
     * shared side; children of such a group are not visited.
     */
    public final void applyPaddingRecursive(View view, int anchorType, int directionHint, int depth) {
        if (!(view instanceof ViewGroup) || depth > 6) return;
        this.applyCornerClip(view, directionHint);
        int padding = DisplayUtils.getPadding();
        int[] originalPadding = (int[]) this.originalPaddings.get(view);
        // A saved original wins over the live value, so padding already halved still counts as
        // matching and can be restored.
        int pl = originalPadding != null ? originalPadding[0] : view.getPaddingLeft();
        int pr = originalPadding != null ? originalPadding[1] : view.getPaddingRight();
        if (pl == padding && pr == padding) {
            if (originalPadding == null)
                this.originalPaddings.put(view, new int[]{pl, pr});
            // With padding 9, half is 4: a left anchor gives 4 on the left and a right anchor
            // gives 5 on the right; any other anchor restores the original values.
            int half = padding / 2;
            if (anchorType == 1) pl = half;
            if (anchorType == 3) pr = padding - half;
            if (pl != view.getPaddingLeft() || pr != view.getPaddingRight())
                view.setPadding(pl, view.getPaddingTop(), pr, view.getPaddingBottom());
        } else {
            // Groups without the standard padding are only containers, so the search goes down one
            // level.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i)
                this.applyPaddingRecursive(group.getChildAt(i), anchorType, directionHint, depth + 1);
        }
    }

    /**
     * Rebuilds the layout for an orientation, dropping any running animation and the expanded
     * state first.
     */
    public final void applyOrientation(int orientation) {
        if (this.weightAnimator != null) {
            this.weightAnimator.cancel();
            this.weightAnimator = null;
        }
        this.expanded = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.reorderPanels(this.secondaryPanel, this.primaryPanel, this.tertiaryPanel, this.quaternaryPanel);
            this.panelRow.setOrientation(LinearLayout.HORIZONTAL);
            // Width 0 with weight 1 gives each visible panel an equal column in the horizontal
            // row.
            this.setPanelSize(this.secondaryPanel, 0, -1);
            this.setPanelSize(this.primaryPanel, 0, -1);
            this.setPanelSize(this.quaternaryPanel, 0, -1);
            this.setPanelSize(this.tertiaryPanel, 0, -1);
            this.gaugePanel.setVisibility(View.VISIBLE);
            this.auxPanel.setVisibility(View.VISIBLE);
            this.sidePanel.setVisibility(View.VISIBLE);
            // Toolbar child weights come from DisplayUtils margin ratios indexed 1, 2 and 3.
            this.setPanelWeight(this.gaugePanel, DisplayUtils.getMarginRatio(this.context, 1));
            this.setPanelWeight(this.auxPanel, DisplayUtils.getMarginRatio(this.context, 2));
            this.setPanelWeight(this.sidePanel, DisplayUtils.getMarginRatio(this.context, 3));
            this.removeChevron();
            this.removeDimOverlay();
            this.removeToggleViews();
        } else {
            this.reorderPanels(this.primaryPanel, this.secondaryPanel, this.tertiaryPanel, this.quaternaryPanel);
            this.panelRow.setOrientation(LinearLayout.VERTICAL);
            // Height 0 with weight 1 stacks visible panels in equal rows.
            this.setPanelSize(this.secondaryPanel, -1, 0);
            this.setPanelSize(this.primaryPanel, -1, 0);
            this.setPanelSize(this.quaternaryPanel, -1, 0);
            this.setPanelSize(this.tertiaryPanel, -1, 0);
            this.gaugePanel.setVisibility(View.VISIBLE);
            // Gauge panel weight is 0.7 on tablets and 1 on phones; the aux panel is hidden with
            // weight 0 and the side panel starts collapsed at weight 4.
            this.setPanelWeight(this.gaugePanel, this.tabletLayout ? 0.7f : 1.0f);
            this.auxPanel.setVisibility(View.GONE);
            this.setPanelWeight(this.auxPanel, 0.0f);
            this.sidePanel.setVisibility(View.VISIBLE);
            this.setPanelWeight(this.sidePanel, 4.0f);
            this.removeDimOverlay();
            this.addToggleButton();
        }
        this.updateFloatingButton();
        this.updateTopBarVisibility();
        this.updateIndicator();
        // setPanelSize replaced every panel's margins, so the stored edges are cleared and the
        // update below does not try to restore margins that no longer exist.
        Arrays.fill(this.panelOffsets, 0);
        Arrays.fill(this.paddingBackups, 0);
        Arrays.fill(this.panelOffsetEnabled, false);
        this.updatePanelLayout();
    }

    /**
     * Passes the anchor only as a padding hint unless applyPadding is true; otherwise direction 0
     * makes applyCornerClip restore the background corners.
     */
    public final void applyPaddingToChildren(FrameLayout panel, int anchorType, boolean applyPadding) {
        for (int i = 0; i < panel.getChildCount(); ++i)
            this.applyPaddingRecursive(panel.getChildAt(i), anchorType, applyPadding ? anchorType : 0, 0);
    }

    /**
     * Computes shared edges for the enabled pairs and applies them: outline extension for
     * secondary and primary, a 1 dp margin plus child padding and corner handling for tertiary and
     * quaternary.
     */
    public final void updatePanelLayout() {
        if (this.panelRow == null || this.secondaryPanel == null || this.primaryPanel == null
                || this.tertiaryPanel == null || this.quaternaryPanel == null) return;
        // The listener reruns this method only when panel order, visibility, orientation or flags
        // have changed since the last run.
        if (!this.globalLayoutListenerAdded) {
            this.globalLayoutListenerAdded = true;
            this.panelRow.getViewTreeObserver().addOnGlobalLayoutListener(
                    () -> {
                        if (this.hasPanelPadding() && this.computeLayoutSignature() != this.layoutSignature)
                            this.updatePanelLayout();
                    });
        }
        FrameLayout[] panels = this.getPanels();
        boolean horizontal = this.panelRow.getOrientation() == LinearLayout.HORIZONTAL;
        int[] newOffsets = new int[4];
        if (this.leftPanelEnabled) this.computePanelStates(panels, 0, 1, horizontal, newOffsets);
        if (this.rightPanelEnabled) this.computePanelStates(panels, 2, 3, horizontal, newOffsets);
        // This margin is 1 dp scaled; it is used only for the tertiary and quaternary shared
        // edges.
        int padding = DisplayUtils.getScaledPx(1);
        // Taken before margins change; margins are not part of the signature, so this run does not
        // trigger the listener again.
        this.layoutSignature = this.computeLayoutSignature();
        for (int i = 0; i < panels.length; ++i) {
            int oldOffset = this.panelOffsets[i], oldMargin = this.paddingBackups[i];
            boolean isColumnLayout = i >= 2;
            this.panelOffsets[i] = newOffsets[i];
            // Slots 2 and 3 get the 1 dp margin on their shared edge; slots 0 and 1 get margin 0
            // and rely on the outline instead.
            this.paddingBackups[i] = newOffsets[i] == 0 || !isColumnLayout ? 0 : padding;
            this.panelOffsetEnabled[i] = newOffsets[i] != 0 && !isColumnLayout;
            DmdPanelLayout.setPanelMargin(panels[i], oldOffset, oldMargin, newOffsets[i], this.paddingBackups[i]);
        }
        // Outlines read getPanelPadding, so each is invalidated to pick up the new edge codes.
        for (FrameLayout p : panels) p.invalidateOutline();
        this.applyPaddingToChildren(this.tertiaryPanel, this.panelOffsets[2], this.panelOffsetEnabled[2]);
        this.applyPaddingToChildren(this.quaternaryPanel, this.panelOffsets[3], this.panelOffsetEnabled[3]);
    }

    /**
     * Shows the close icon when alternateIcon is set and the chevron otherwise, both drawn at 28
     * dp.
     */
    public final void updateToggleIcon() {
        if (this.toggleButton == null) return;
        Drawable icon = this.alternateIcon
                ? this.createCloseIcon(this.dp(28))
                : this.createChevronIcon(this.dp(28));
        this.toggleButton.setImageDrawable(icon);
    }

    /**
     * How far a visible indicator reaches above the gauge panel: half its size minus its margin,
     * e.g. 42 - 12 = 30 px on a phone at scale 1, and 0 when hidden.
     */
    public int getIndicatorOffset() {
        if (this.indicatorView == null || this.indicatorView.getVisibility() != View.VISIBLE) return 0;
        return Math.max(0, this.scaledPx(getIndicatorSizeDp()) / 2 - this.scaledPx(getIndicatorMarginDp()));
    }

    public void applyAltPanelOrder() {
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            this.reorderPanels(this.primaryPanel, this.secondaryPanel, this.tertiaryPanel, this.quaternaryPanel);
        else
            this.reorderPanels(this.secondaryPanel, this.primaryPanel, this.tertiaryPanel, this.quaternaryPanel);
    }

    /**
     * Clips the panel to a rounded rectangle; on a shared edge the rectangle is pushed one radius
     * beyond the bounds so that side's corners fall outside and the edge is drawn square.
     */
    public final void setRoundedOutline(final FrameLayout panel) {
        float radius = (float) this.dp(CORNER_RADIUS);
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                int r = Math.round(radius);
                int pos = DmdPanelLayout.getPanelPaddingOf(DmdPanelLayout.this, v);
                // For edge 3 on a 300 px wide panel with r = 32, the rectangle spans 0 to 332, so
                // only the left corners stay rounded.
                outline.setRoundRect(
                        pos == 1 ? -r : 0, pos == 2 ? -r : 0,
                        v.getWidth() + (pos == 3 ? r : 0),
                        v.getHeight() + (pos == 4 ? r : 0), radius);
            }
        });
        panel.setClipToOutline(true);
    }

    /**
     * Centred mode puts the panel at the bottom centre with a third of the screen width; otherwise
     * it is wrap-content at the bottom end, and the background changes to match.
     */
    public final void updateFloatingLayout(boolean centered) {
        if (this.floatingPanel == null) return;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.floatingPanel.getLayoutParams();

        lp.gravity = (centered ? Gravity.CENTER_HORIZONTAL : Gravity.END) | Gravity.BOTTOM;
        lp.width = centered ? this.getThirdWidth() : ViewGroup.LayoutParams.WRAP_CONTENT;

        this.floatingPanel.setLayoutParams(lp);
        this.floatingPanel.setBackground(this.createFloatingBackground(centered));
    }

}
