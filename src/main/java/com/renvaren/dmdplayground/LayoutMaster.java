package com.renvaren.dmdplayground;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.map.SpeedOverlayPlacement;
import com.renvaren.dmdplayground.map.offline.BadgeViews;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Themeable;

import java.util.Arrays;

public class LayoutMaster implements Themeable {

    private final Context context;
    private final ConstraintLayout rootLayout;
    private final LayoutInflater inflater;
    private final boolean isTablet;

    // Views cached from layout_content.xml
    private ConstraintLayout contentRoot;
    private FrameLayout topBar;
    private LinearLayout panelsContainer;
    private FrameLayout panel1, panel2, panel3, panel4;
    private LinearLayout bottomMenu;
    private FrameLayout menuSection1, menuSection2, menuSection3;

    // Layout dimensions (dp) — resolved per device + orientation via getTopBarHeight/getBottomMenuHeight
    private static final int TOP_BAR_HEIGHT_PHONE_PORTRAIT    = 40;
    private static final int TOP_BAR_HEIGHT_PHONE_LANDSCAPE   = 32;
    private static final int TOP_BAR_HEIGHT_TABLET_PORTRAIT   = 48;
    private static final int TOP_BAR_HEIGHT_TABLET_LANDSCAPE  = 40;

    private static final int BOTTOM_MENU_HEIGHT_PHONE_PORTRAIT    = 68;
    private static final int BOTTOM_MENU_HEIGHT_PHONE_LANDSCAPE   = 56;
    private static final int BOTTOM_MENU_HEIGHT_TABLET_PORTRAIT   = 76;
    private static final int BOTTOM_MENU_HEIGHT_TABLET_LANDSCAPE  = 64;

    private static final int PANEL_CORNER_RADIUS = 16; // dp
    private static final int TOP_BAR_CORNER_RADIUS = 12; // dp (bottom corners only)

    // Base colors (fallback values)
    private int BAR_COLOR = 0xFF0B0F1A;

    // Map speed overlay background.
    private int SPEED_OVERLAY_BG = 0xCC0B0F1A;

    // Top display-cutout inset (px).
    private int cutoutTopPx = 0;

    private boolean panels12Joined;
    private boolean panels34Joined;

    private ImageButton portraitQuickMenuButton;
    private ImageButton quickActionsOverlay;
    /** Pending map-update indicator on the portrait quick-menu button. */
    private android.view.View portraitQuickMenuUpdateDot;
    /** Wrapper hosting the quick-menu button and its update dot. */
    private android.widget.FrameLayout portraitQuickMenuHost;
    private boolean mapUpdateDotVisible = false;
    /** Portrait circular active-state dome behind section 1 when main menu is closed. */
    private android.view.View portraitActiveDome;
    /** True while that active disk is pressed. */
    private boolean portraitActiveDomePressed;
    public void setPortraitActiveDomePressed(boolean pressed) {
        if (portraitActiveDomePressed != pressed) {
            portraitActiveDomePressed = pressed;
            if (portraitActiveDome != null) portraitActiveDome.invalidate();
        }
    }
    private boolean portraitQuickMenuCloseState = false;
    private View portraitMenuSeparator;
    private View portraitQuickMenuSeparator;

    private static final int NAV_SECTION_SLOTS = 4;
    private int navSectionCount = NAV_SECTION_SLOTS;

    /** Main-menu expand/collapse animation duration (ms). */
    private static final int MAIN_MENU_EXPAND_DURATION_MS = 140;
    private android.animation.ValueAnimator mainMenuExpansionAnimator;
    private boolean mainMenuExpanded = false;

    /** Locked mode: bottom menu hidden + map-speed overlay shown. */
    private boolean lockedMode = false;
    /** Menu visibility the user had before locked mode hid it (restored when locked mode ends). */
    private int bottomMenuVisibilityBeforeLock = View.VISIBLE;

    /** Map-speed overlay container (bottom-right in portrait, bottom-center in locked landscape). */
    private FrameLayout speedOverlay;

    /** Panel edges used for joining panels. */
    public static final int EDGE_NONE = 0;
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_TOP = 2;
    public static final int EDGE_RIGHT = 3;
    public static final int EDGE_BOTTOM = 4;

    private final int[] joinedEdges = new int[4];
    private final int[] joinedMargins = new int[4];
    private final boolean[] joinedSquare = new boolean[4];
    private final java.util.WeakHashMap<View, int[]> seamOriginalPadding = new java.util.WeakHashMap<>();
    private final java.util.WeakHashMap<android.graphics.drawable.GradientDrawable, float[]> headerOriginalRadii =
        new java.util.WeakHashMap<>();
    /** True once the global-layout watcher for panel joins is installed. */
    private boolean joinWatchInstalled;
    /** Geometry signature (orientation + visibility + order) seen by the last join pass. */
    private int joinSignature;
    private static final int CASCADE_SEAM_DP = 1;

    public static int panelCornerRadiusPx() {
        return DisplayUtils.getScaledPx(PANEL_CORNER_RADIUS);
    }

    public LayoutMaster(Context context, ConstraintLayout rootLayout) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.inflater = LayoutInflater.from(context);
        this.isTablet = isTabletDevice();

        createLayout();
    }

    // ------------------------------------------------------------------
    // Theme helpers
    // ------------------------------------------------------------------

    private void loadThemeColors() {
        BAR_COLOR = AppTheme.dyn(0xFF0B0F1A, AppTheme.bar());
        SPEED_OVERLAY_BG = overlayBg80();
    }

    /** Map-speed container fill. */
    private int speedOverlayTabBg() {
        return AppTheme.dynMap(0xD9141424, 0xD9FFFFFF);
    }

    private int overlayBg80() {
        return AppTheme.isLight() ? 0xCCFFFFFF : 0xCC0B0F1A;
    }

    // ------------------------------------------------------------------
    // Layout construction
    // ------------------------------------------------------------------

    private void createLayout() {
        // The layout is inflated against rootLayout without attaching it. It is then added with
        // MATCH_PARENT params so it fills the root.
        contentRoot = (ConstraintLayout) inflater.inflate(R.layout.layout_content, rootLayout, false);

        topBar          = contentRoot.findViewById(R.id.topBar);
        panelsContainer = contentRoot.findViewById(R.id.panelsContainer);
        panel1          = contentRoot.findViewById(R.id.panel1);
        panel2          = contentRoot.findViewById(R.id.panel2);
        panel3          = contentRoot.findViewById(R.id.panel3);
        panel4          = contentRoot.findViewById(R.id.panel4);
        bottomMenu      = contentRoot.findViewById(R.id.bottomMenu);
        menuSection1    = contentRoot.findViewById(R.id.menuSection1);
        menuSection2    = contentRoot.findViewById(R.id.menuSection2);
        menuSection3    = contentRoot.findViewById(R.id.menuSection3);

        // Allow the active-disk dome (which protrudes above the footer) to render outside the menu
        // bounds.
        contentRoot.setClipChildren(false);
        contentRoot.setClipToPadding(false);
        bottomMenu.setClipChildren(false);
        bottomMenu.setClipToPadding(false);
        menuSection1.setClipChildren(false);
        menuSection1.setClipToPadding(false);

        // Add content root to activity
        rootLayout.addView(contentRoot, new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));


        // The bars are sized before any inset arrives, with cutoutTopPx still 0. The inset
        // listener corrects the height later.
        updateBarsAppearance();

        // Panels start hidden
        panel1.setVisibility(View.GONE);
        panel3.setVisibility(View.GONE);
        panel4.setVisibility(View.GONE);

        // Apply rounded corners to all panels
        applyRoundedCorners(panel1);
        applyRoundedCorners(panel2);
        applyRoundedCorners(panel3);
        applyRoundedCorners(panel4);

        int orientation = context.getResources().getConfiguration().orientation;
        // This runs after the panels are hidden, so the first join pass sees the final visibility.
        applyOrientationLayout(orientation);

        // Apply cutout insets to top bar
        applyDisplayObstructionInsets();
    }

    // Cached display-cutout insets
    private static final class CutoutInsets {
        final int left;
        final int top;
        final int right;
        CutoutInsets(int l, int t, int r) {
            this.left = l;
            this.top = t;
            this.right = r;
        }
    }

    /**
     * Apply display obstruction insets (cutouts / round screen corners) to the top bar's
     * top/left/right padding only.
     */
    private void applyDisplayObstructionInsets() {
        topBar.setOnApplyWindowInsetsListener((v, insets) -> {
            int left, top, right;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets cutout = insets.getInsets(
                    WindowInsets.Type.displayCutout());
                left = cutout.left;
                top = cutout.top;
                right = cutout.right;
            } else {
                // Before API 30 the cutout comes from DisplayCutout. A missing cutout means an
                // inset of 0 on every side.
                android.view.DisplayCutout dc = insets.getDisplayCutout();
                left = dc != null ? dc.getSafeInsetLeft() : 0;
                top = dc != null ? dc.getSafeInsetTop() : 0;
                right = dc != null ? dc.getSafeInsetRight() : 0;
            }
            CutoutInsets ci = new CutoutInsets(left, top, right);
            int adjL = ci.left;
            int adjR = ci.right;
            boolean cornersHandled = false;

            // Inset the bar content horizontally by 1/3 of the rounded screen corner radius,
            // capped at 16dp, so icons clear the curvature.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && insets != null) {
                android.view.RoundedCorner topLeft  = insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT);
                android.view.RoundedCorner topRight = insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_RIGHT);
                int capPx = DisplayUtils.getScaledPx(16);
                if (topLeft != null && topLeft.getRadius() > 0) {
                    // Rounded screen corners push the content in by one third of the radius,
                    // capped at 16dp, but never below the cutout inset. For example, a 120 px
                    // radius at density 3 gives min(40, 48) = 40 px.
                    adjL = Math.max(adjL, Math.min(topLeft.getRadius() / 3, capPx));
                    cornersHandled = true;
                }
                if (topRight != null && topRight.getRadius() > 0) {
                    adjR = Math.max(adjR, Math.min(topRight.getRadius() / 3, capPx));
                    cornersHandled = true;
                }
            }

            // On tablets with any cutout or rounded corner, add an extra 26dp inset on the
            // trailing side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && DisplayUtils.getInstance().isTablet()) {
                // This test uses the raw cutout values, so a tablet with a cutout gets the extra
                // inset even without rounded corners.
                boolean anyCornerHint = ci.left > 0 || ci.right > 0 || ci.top > 0;
                if (cornersHandled || anyCornerHint) {
                    int tabletOffsetPx = DisplayUtils.getScaledPx(26);
                    boolean isRtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
                    // In right-to-left layouts the trailing side is the left one.
                    if (isRtl) adjL += tabletOffsetPx;
                    else adjR += tabletOffsetPx;
                }
            }

            // The bar height is rebuilt only when the top cutout changes. The height is the base
            // bar height plus the cutout, and the same cutout value is applied as top padding
            // below, so the content keeps its base height.
            if (top != cutoutTopPx) {
                cutoutTopPx = top;
                applyTopBarCutoutHeight();
            }
            v.setPadding(adjL, cutoutTopPx, adjR, 0);
            // The insets are returned unconsumed, so other views still receive them.
            return insets;
        });

        // Request insets to trigger the listener immediately
        topBar.requestApplyInsets();
    }

    private void applyTopBarCutoutHeight() {
        if (topBar == null) return;
        int orientation = context.getResources().getConfiguration().orientation;
        ViewGroup.LayoutParams lp = topBar.getLayoutParams();
        if (lp != null) {
            int barHeight = dpToPx(getTopBarHeight(orientation));
            // The height is the base dp bar height plus the top cutout in px. For example, 40dp at
            // density 3 plus an 80 px cutout gives 200 px.
            lp.height = barHeight + cutoutTopPx;
            topBar.setLayoutParams(lp);
        }
    }

    private void applyRoundedCorners(FrameLayout panel) {
        float radius = dpToPx(PANEL_CORNER_RADIUS);
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                // The int radius is used for pushing edges out, and the float radius for the
                // corner shape.
                int r = Math.round(radius);
                int edge = squaredEdgeOf(view);

                // Square an edge by pushing it past the clip.
                int left   = (edge == EDGE_LEFT)   ? -r : 0;
                int top    = (edge == EDGE_TOP)    ? -r : 0;
                int right  = view.getWidth()  + ((edge == EDGE_RIGHT)  ? r : 0);
                int bottom = view.getHeight() + ((edge == EDGE_BOTTOM) ? r : 0);

                outline.setRoundRect(left, top, right, bottom, radius);
            }
        });
        panel.setClipToOutline(true);
    }

    private void updateBarsAppearance() {
        loadThemeColors();

        // Resolve the per-device-class bar heights for the current orientation. Phones get
        // compact heights; tablets get proportionally more vertical chrome.
        int orientation = context.getResources().getConfiguration().orientation;

        // Top bar: fixed height + cutout padding
        int topBarBaseDp = getTopBarHeight(orientation);
        int barHeight = dpToPx(topBarBaseDp) + cutoutTopPx;
        ViewGroup.LayoutParams lp = topBar.getLayoutParams();
        lp.height = barHeight;
        topBar.setLayoutParams(lp);

        // Top bar background: rounded bottom corners
        android.graphics.drawable.GradientDrawable topBg = new android.graphics.drawable.GradientDrawable();
        topBg.setColor(BAR_COLOR);
        float r = dpToPx(TOP_BAR_CORNER_RADIUS);
        // Only bottom corners rounded: [topLeft, topRight, bottomRight, bottomLeft]
        topBg.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
        topBar.setBackground(topBg);

        // Bottom menu: adaptive height
        int bottomBaseDp = getBottomMenuHeight(orientation);
        int bottomHeight = dpToPx(bottomBaseDp);
        ViewGroup.LayoutParams blp = bottomMenu.getLayoutParams();
        blp.height = bottomHeight;
        bottomMenu.setLayoutParams(blp);
        bottomMenu.setBackgroundColor(BAR_COLOR);
    }

    /** Re-resolve the bar backgrounds + quick-action icon colors after a theme change. */
    @Override
    public void applyTheme() {
        updateBarsAppearance();
        // Views built in code keep their colors, so repaint them here.
        if (portraitMenuSeparator != null) {
            portraitMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        }
        if (portraitQuickMenuSeparator != null) {
            portraitQuickMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
        }
        applyPortraitQuickMenuGlyph();
        updatePortraitActiveDome();
        // The quick-actions button and the speed overlay rebuild their backgrounds and glyphs.
        if (quickActionsOverlay != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            bg.setColor(overlayBg80());
            bg.setStroke(dpToPx(1), AppTheme.dyn(0x40FFFFFF, AppTheme.divider()));
            quickActionsOverlay.setBackground(bg);
            quickActionsOverlay.setImageDrawable(buildQuickActionsIcon(dpToPx(24)));
        }
        if (speedOverlay != null) {
            speedOverlay.setBackground(buildSpeedOverlayBg(lockedMode && !isPortraitMode()));
        }
    }

    /** Top bar height (dp) per device class + orientation. */
    private int getTopBarHeight(int orientation) {
        if (isTablet) {
            return (orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? TOP_BAR_HEIGHT_TABLET_LANDSCAPE : TOP_BAR_HEIGHT_TABLET_PORTRAIT;
        }
        return (orientation == Configuration.ORIENTATION_LANDSCAPE)
            ? TOP_BAR_HEIGHT_PHONE_LANDSCAPE : TOP_BAR_HEIGHT_PHONE_PORTRAIT;
    }

    /** Bottom menu height (dp) per device class + orientation. See {@link #getTopBarHeight(int)}. */
    public int getBottomMenuHeight(int orientation) {
        if (isTablet) {
            return (orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? BOTTOM_MENU_HEIGHT_TABLET_LANDSCAPE : BOTTOM_MENU_HEIGHT_TABLET_PORTRAIT;
        }
        return (orientation == Configuration.ORIENTATION_LANDSCAPE)
            ? BOTTOM_MENU_HEIGHT_PHONE_LANDSCAPE : BOTTOM_MENU_HEIGHT_PHONE_PORTRAIT;
    }

    /** Device classifier: DisplayUtils when initialized, else smallest width >= 600dp. */
    private boolean isTabletDevice() {
        // The DisplayUtils classifier wins once it is set up. Before that, the 600dp
        // smallest-width rule decides.
        if (DisplayUtils.isInitialized()) return DisplayUtils.getInstance().isTablet();
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ------------------------------------------------------------------
    // Orientation changes
    // ------------------------------------------------------------------

    public void onConfigurationChanged(Configuration newConfig) {
        updateBarsAppearance();
        applyOrientationLayout(newConfig.orientation);
    }

    private void applyOrientationLayout(int orientation) {
        // Cancel any running expand/collapse animation; the menu starts collapsed.
        if (mainMenuExpansionAnimator != null) {
            mainMenuExpansionAnimator.cancel();
            mainMenuExpansionAnimator = null;
        }
        mainMenuExpanded = false;
        // Only LANDSCAPE takes this branch, so ORIENTATION_UNDEFINED gets the portrait layout
        // here, even though isPortraitMode returns false for it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape: panels side by side in order 1, 2, 3, 4
            ensurePanelOrder(panel1, panel2, panel3, panel4);
            panelsContainer.setOrientation(LinearLayout.HORIZONTAL);

            // Reset panel dimensions for HORIZONTAL
            setPanelParams(panel1, 0, LinearLayout.LayoutParams.MATCH_PARENT);
            setPanelParams(panel2, 0, LinearLayout.LayoutParams.MATCH_PARENT);
            setPanelParams(panel4, 0, LinearLayout.LayoutParams.MATCH_PARENT);
            setPanelParams(panel3, 0, LinearLayout.LayoutParams.MATCH_PARENT);

            // Restore horizontal menu layout
            menuSection1.setVisibility(View.VISIBLE);
            menuSection2.setVisibility(View.VISIBLE);
            menuSection3.setVisibility(View.VISIBLE);
            setMenuSectionWeight(menuSection1, 1f);
            setMenuSectionWeight(menuSection2, 1f);
            setMenuSectionWeight(menuSection3, 1f);

            // These views exist only in portrait. Removing them keeps the bottom menu to the three
            // sections.
            removeQuickActionsOverlay();
            removePortraitMenuSeparator();
            removePortraitQuickMenuButton();
        } else {
            // Portrait: panels stacked in order 2, 1, 3, 4
            ensurePanelOrder(panel2, panel1, panel3, panel4);
            panelsContainer.setOrientation(LinearLayout.VERTICAL);

            // Reset panel dimensions for VERTICAL
            setPanelParams(panel1, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel2, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel4, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            setPanelParams(panel3, LinearLayout.LayoutParams.MATCH_PARENT, 0);

            // Portrait: section 1 + section 3, no section 2. Tablets get a narrower section 1 (0.7).
            menuSection1.setVisibility(View.VISIBLE);
            // Section 3's weight of 4.0 against section 1's 1.0 (0.7 on tablets) sets the
            // collapsed split.
            setMenuSectionWeight(menuSection1, isTablet ? 0.7f : 1f);
            menuSection2.setVisibility(View.GONE);
            setMenuSectionWeight(menuSection2, 0f);
            menuSection3.setVisibility(View.VISIBLE);
            setMenuSectionWeight(menuSection3, PORTRAIT_COLLAPSED_SECTION3_WEIGHT);
            removePortraitMenuSeparator();
            // Portrait quick menu button sits at the end of the bottom menu.
            addPortraitQuickMenuButton();
        }
        // Map-speed overlay follows the orientation and locked mode.
        refreshSpeedOverlay();
        // Locked mode keeps the bottom menu hidden across orientation changes.
        if (lockedMode) {
            setBottomMenuVisibility(View.GONE);
        }
        updatePortraitActiveDome();
        // setPanelParams above replaced every panel's layout params with uniform panelMargin
        // margins. The stored edges and seam widths no longer describe those params, so they are
        // cleared before applyPanelJoin rebuilds them from scratch.
        Arrays.fill(joinedEdges, EDGE_NONE);
        Arrays.fill(joinedMargins, 0);
        Arrays.fill(joinedSquare, false);
        applyPanelJoin();
    }

    private void setMenuSectionWeight(FrameLayout section, float weight) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) section.getLayoutParams();
        // A zero weight also zeroes the width, so the section takes no space. Other weights keep
        // the width from the layout XML.
        p.weight = weight;
        if (weight == 0f) {
            p.width = 0;
        }
        section.setLayoutParams(p);
    }

    /**
     * Create and add a thin vertical separator between menu sections 1 and 3
     * for portrait mode.
     */
    private void addPortraitMenuSeparator() {
        if (portraitMenuSeparator != null) return;

        portraitMenuSeparator = new View(context);
        int sepWidth = dpToPx(1);
        LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(sepWidth, dpToPx(32));
        sepParams.gravity = Gravity.CENTER_VERTICAL;
        portraitMenuSeparator.setLayoutParams(sepParams);
        portraitMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider())); // neutral white 25%

        // Insert between section 1 and section 3 (before section 3)
        int insertIdx = bottomMenu.indexOfChild(menuSection3);
        if (insertIdx >= 0) {
            bottomMenu.addView(portraitMenuSeparator, insertIdx);
        }
    }

    private void removePortraitMenuSeparator() {
        if (portraitMenuSeparator != null && portraitMenuSeparator.getParent() != null) {
            ((ViewGroup) portraitMenuSeparator.getParent()).removeView(portraitMenuSeparator);
            portraitMenuSeparator = null;
        }
    }

    /**
     * Portrait quick-menu button appended to the bottom menu, preceded by a thin separator.
     */
    private void addPortraitQuickMenuButton() {
        // The button, separator and host are built together and removed together, so the button
        // field is enough to guard against a rebuild.
        if (portraitQuickMenuButton != null) return;

        portraitQuickMenuSeparator = new View(context);
        LinearLayout.LayoutParams sepParams =
            new LinearLayout.LayoutParams(dpToPx(1), dpToPx(32));
        sepParams.gravity = Gravity.CENTER_VERTICAL;
        sepParams.setMarginEnd(dpToPx(8));
        portraitQuickMenuSeparator.setLayoutParams(sepParams);
        portraitQuickMenuSeparator.setBackgroundColor(AppTheme.dyn(0x40FFFFFF, AppTheme.divider())); // neutral white 25%

        portraitQuickMenuButton = new ImageButton(context);
        int btnSize = dpToPx(48);
        LinearLayout.LayoutParams btnParams =
            new LinearLayout.LayoutParams(btnSize, btnSize);
        btnParams.gravity = Gravity.CENTER_VERTICAL;
        // Nudged up by a 7dp bottom margin.
        btnParams.bottomMargin = dpToPx(7);
        btnParams.setMarginEnd(dpToPx(8));
        portraitQuickMenuButton.setLayoutParams(btnParams);
        applyPortraitQuickMenuGlyph();
        portraitQuickMenuButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // No background — the button sits on the footer background.
        portraitQuickMenuButton.setBackground(null);
        portraitQuickMenuButton.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        DisplayUtils.attachPressFeedback(portraitQuickMenuButton);

        // Wrap the button so the map-update dot can pin to its corner.
        android.view.View dot = BadgeViews.createDot(context);
        portraitQuickMenuUpdateDot = dot;
        portraitQuickMenuHost = BadgeViews.overlayCornerBadge(
            portraitQuickMenuButton,
            dot,
            DisplayUtils.getScaledPx(3));
        // The cached flag is applied so that a rebuilt button shows the current update state.
        BadgeViews.setVisible(dot, mapUpdateDotVisible);

        // Both views are appended after section 3, at the end of the bottom menu.
        bottomMenu.addView(portraitQuickMenuSeparator);
        bottomMenu.addView(portraitQuickMenuHost);
    }

    private void removePortraitQuickMenuButton() {
        if (portraitQuickMenuSeparator != null && portraitQuickMenuSeparator.getParent() != null) {
            ((ViewGroup) portraitQuickMenuSeparator.getParent()).removeView(portraitQuickMenuSeparator);
        }
        portraitQuickMenuSeparator = null;
        if (portraitQuickMenuHost != null && portraitQuickMenuHost.getParent() != null) {
            ((ViewGroup) portraitQuickMenuHost.getParent()).removeView(portraitQuickMenuHost);
        }
        portraitQuickMenuHost = null;
        // In landscape the dot field is null, and setMapUpdateDotVisible only updates the cached
        // flag for the next build.
        portraitQuickMenuUpdateDot = null;
        portraitQuickMenuButton = null;
    }

    /** Caller wires the click listener after construction. */
    public ImageButton getPortraitQuickMenuButton() { return portraitQuickMenuButton; }

    /**
     * Show/hide the pending map-update dot on the portrait quick-menu button. The state is
     * cached for when the button is (re)built.
     */
    public void setMapUpdateDotVisible(boolean visible) {
        mapUpdateDotVisible = visible;
        BadgeViews.setVisible(portraitQuickMenuUpdateDot, visible);
    }

    private static final float PORTRAIT_COLLAPSED_SECTION3_WEIGHT = 4.0f;

    /** Diameter of the portrait active-state disk (dp); larger on tablets. */
    private static int portraitActiveDiskDiameterDp() {
        // Until DisplayUtils is initialized, the disk uses phone sizes.
        return DisplayUtils.isInitialized() && DisplayUtils.getInstance().isTablet() ? 96 : 84;
    }
    /** Vertical position of the disk center within section 1 (dp). */
    public static int portraitActiveDiskDropDp() {
        return DisplayUtils.isInitialized() && DisplayUtils.getInstance().isTablet() ? 26 : 12;
    }
    /** Horizontal offset of the disk center from the section-1 center (dp); nonzero on tablets. */
    public static int portraitActiveDiskXOffsetDp() {
        return DisplayUtils.isInitialized() && DisplayUtils.getInstance().isTablet() ? 10 : 0;
    }
    public static int portraitActiveDiskFootprintDp() {
        // The footprint is the diameter plus the x offset plus 4dp: 88dp on phones and 110dp on
        // tablets.
        return portraitActiveDiskDiameterDp() + portraitActiveDiskXOffsetDp() + 4;
    }
    /** How far the visible disk reaches above the top of the bottom menu (px); 0 when hidden. */
    public int portraitActiveDiskCapPx() {
        // The distance is the disk radius minus the drop of its centre below section 1's top. For
        // example, a phone gives 84 / 2 - 12 = 30dp and a tablet gives 96 / 2 - 26 = 22dp.
        if (portraitActiveDome != null && portraitActiveDome.getVisibility() == android.view.View.VISIBLE) {
            return Math.max(0,
                dpToPx(portraitActiveDiskDiameterDp()) / 2 - dpToPx(portraitActiveDiskDropDp()));
        }
        return 0;
    }

    /**
     * Create (once) the portrait active-state disk as the first child of section 1, so it paints
     * behind the section's buttons.
     */
    private void ensurePortraitActiveDome() {
        if (portraitActiveDome != null || contentRoot == null) return;
        if (bottomMenu == null) return;
        portraitActiveDome = new android.view.View(context) {
            private final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
            private final android.graphics.Paint ring = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(android.graphics.Canvas canvas) {
                // The centre and radius come from the width alone, so the view must stay square.
                // The layout params below make it dotSize by dotSize.
                float cx = getWidth() / 2f, cy = cx, r = cx;
                float ringW = dpToPx(2);
                // Full disk drawn in the bar color.
                p.setColor(BAR_COLOR);
                canvas.drawCircle(cx, cy, r, p);
                // Inset stroke, drawn inside the bounds.
                ring.setStyle(android.graphics.Paint.Style.STROKE);
                ring.setStrokeWidth(ringW);
                ring.setColor(0xFF2C3340);
                // The ring radius is pulled in by half the stroke width so that the whole stroke
                // stays inside the view bounds.
                canvas.drawCircle(cx, cy, r - ringW / 2f, ring);
                if (portraitActiveDomePressed) { // pressed overlay
                    p.setColor(AppTheme.isLight() ? 0x1A000000 : 0x2EFFFFFF);
                    canvas.drawCircle(cx, cy, r, p);
                }
            }
        };
        int dotSize = dpToPx(portraitActiveDiskDiameterDp());
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
            dotSize, dotSize);
        portraitActiveDome.setVisibility(android.view.View.GONE);
        // Index 0 makes the disk paint behind the section's other children.
        menuSection1.addView(portraitActiveDome, 0, lp);
        // Re-center the disk whenever the bottom menu is laid out.
        bottomMenu.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) ->
            { if (portraitActiveDome != null
                && portraitActiveDome.getVisibility() == android.view.View.VISIBLE) positionPortraitActiveDome(); });
    }

    /**
     * Show/hide and reposition the portrait active-state disk — shown only in portrait while
     * the main menu is closed and the bottom menu is visible.
     */
    public void updatePortraitActiveDome() {
        // The disk shows only in portrait, with the main menu collapsed and the bottom menu
        // VISIBLE. In every other state it is set to GONE, but it is kept in the view tree.
        boolean show = isPortraitMode() && !mainMenuExpanded && bottomMenu != null
            && bottomMenu.getVisibility() == android.view.View.VISIBLE;
        if (!show) {
            if (portraitActiveDome != null) portraitActiveDome.setVisibility(android.view.View.GONE);
            return;
        }
        ensurePortraitActiveDome();
        if (portraitActiveDome == null) return;
        portraitActiveDome.setVisibility(android.view.View.VISIBLE);
        portraitActiveDome.invalidate();
        positionPortraitActiveDome();
        // Re-position once more after the next layout pass.
        portraitActiveDome.post(this::positionPortraitActiveDome);
    }

    /** Re-position the portrait active-state disk within section 1. */
    private void positionPortraitActiveDome() {
        if (portraitActiveDome == null || bottomMenu == null || menuSection1 == null) return;
        // Widths are only valid once the menu has been measured.
        if (bottomMenu.getWidth() == 0 || menuSection1.getWidth() == 0) return;

        int dotSize = dpToPx(portraitActiveDiskDiameterDp());
        // Disk center: section-1 center plus the x offset, at the drop height.
        float sec1Left = menuSection1.getWidth() / 2f + dpToPx(portraitActiveDiskXOffsetDp());
        float sec1Top  = dpToPx(portraitActiveDiskDropDp());
        // setX and setY are relative to menuSection1, the disk's parent, so the position is in
        // section-1 coordinates.
        portraitActiveDome.setX(sec1Left - dotSize / 2f);
        portraitActiveDome.setY(sec1Top - dotSize / 2f);
    }

    /**
     * Update the portrait quick-menu glyph to reflect whether the next tap will close or open
     * the quick-actions menu. Open state shows the chevron; close state shows a filled circle
     * with an X.
     */
    public void setPortraitQuickMenuCloseState(boolean isCloseState) {
        portraitQuickMenuCloseState = isCloseState;
        applyPortraitQuickMenuGlyph();
    }

    private void applyPortraitQuickMenuGlyph() {
        if (portraitQuickMenuButton == null) return;
        portraitQuickMenuButton.setImageDrawable(portraitQuickMenuCloseState
            ? buildPortraitCloseCircleIcon(dpToPx(28))
            : buildQuickActionsIcon(dpToPx(28)));
    }

    /**
     * Filled accent circle with an X — close affordance shown when the portrait
     * quick-actions menu is currently open.
     */
    private android.graphics.drawable.Drawable buildPortraitCloseCircleIcon(int sizePx) {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(
            sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        float cx = sizePx / 2f, cy = sizePx / 2f;
        // The circle radius is 0.46 of the size and the X arm is 0.22 of the size. For example, 28
        // px gives r = 12.88 and an arm of 6.16.
        float r = sizePx * 0.46f;

        android.graphics.Paint bg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        bg.setColor(AppTheme.dyn(0xFF00B4FF, AppTheme.accent()));
        bg.setStyle(android.graphics.Paint.Style.FILL);
        c.drawCircle(cx, cy, r, bg);

        android.graphics.Paint fg = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        fg.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        fg.setStyle(android.graphics.Paint.Style.STROKE);
        fg.setStrokeWidth(sizePx * 0.08928572f);
        fg.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        float arm = sizePx * 0.22f;
        c.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, fg);
        c.drawLine(cx + arm, cy - arm, cx - arm, cy + arm, fg);

        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bm);
    }

    /**
     * Section-3 weight while the main menu is expanded: (4 - navSectionCount) / navSectionCount.
     */
    private float portraitExpandedSection3Weight() {
        // For example, 4 sections give 0, which collapses section 3 and fades the separator. 2
        // sections give 1, and 1 section gives 3. The max guards the division against 0.
        int n = Math.max(1, navSectionCount);
        return (float) (NAV_SECTION_SLOTS - n) / (float) n;
    }

    /**
     * Set the number of nav sections (clamped to 1..4); re-applies the expanded section-3 weight
     * when the portrait main menu is open.
     */
    public void setNavSectionCount(int count) {
        int clamped = Math.max(1, Math.min(NAV_SECTION_SLOTS, count));
        if (navSectionCount == clamped) return;
        navSectionCount = clamped;

        if (menuSection1 == null || menuSection3 == null) return;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) return;
        // While the menu is collapsed, section 3 keeps PORTRAIT_COLLAPSED_SECTION3_WEIGHT. The new
        // count takes effect on the next expand.
        if (!mainMenuExpanded) return;

        float weight = portraitExpandedSection3Weight();
        setMenuSectionWeight(menuSection3, weight);
        if (portraitMenuSeparator != null) {
            portraitMenuSeparator.setAlpha(weight <= 0f ? 0f : 1f);
        }
    }

    /**
     * Portrait only: animate section 3's weight between its collapsed and expanded values.
     */
    public void setMainMenuExpanded(boolean expanded) {
        if (mainMenuExpanded == expanded) return;
        // The flag is recorded even outside portrait. applyOrientationLayout resets it to false on
        // every orientation change.
        mainMenuExpanded = expanded;

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        // The active-state disk hides while the main menu is expanded.
        updatePortraitActiveDome();

        // The running animation is cancelled first. It would otherwise keep writing s3.weight.
        if (mainMenuExpansionAnimator != null) mainMenuExpansionAnimator.cancel();

        final LinearLayout.LayoutParams s3 = (LinearLayout.LayoutParams) menuSection3.getLayoutParams();
        // The animation starts from the current weight, so a reversal in mid-animation continues
        // smoothly from where it stands.
        final float startWeight = s3.weight;
        final float endWeight = expanded
            ? portraitExpandedSection3Weight()
            : PORTRAIT_COLLAPSED_SECTION3_WEIGHT;

        // Fade the separator out when section 3 expands to zero weight.
        final View sep = portraitMenuSeparator;
        final float separatorAlphaStart = sep != null ? sep.getAlpha() : 1f;
        final float separatorAlphaEnd = (expanded && endWeight <= 0f) ? 0f : 1f;

        mainMenuExpansionAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        mainMenuExpansionAnimator.setDuration(MAIN_MENU_EXPAND_DURATION_MS);
        mainMenuExpansionAnimator.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        mainMenuExpansionAnimator.addUpdateListener(a -> {
            float f = (Float) a.getAnimatedValue();
            s3.weight = startWeight + (endWeight - startWeight) * f;
            // Re-setting the same params object is what makes the LinearLayout remeasure with the
            // new weight.
            menuSection3.setLayoutParams(s3);
            if (sep != null) {
                sep.setAlpha(separatorAlphaStart + (separatorAlphaEnd - separatorAlphaStart) * f);
            }
        });
        mainMenuExpansionAnimator.start();
    }

    public boolean isMainMenuExpanded() { return mainMenuExpanded; }


    public boolean isLockedMode() { return lockedMode; }

    /** Bottom chrome height under the marker: the speed overlay height in locked landscape, else 0. */
    public int getBottomChromeInsetUnderMarker() {
        if (!lockedMode) return 0;
        if (isPortraitMode()) return 0;
        // The marker inset is non-zero only in locked landscape, where the speed tab sits
        // bottom-centre.
        return dpToPx(SPEED_OVERLAY_HEIGHT_PORTRAIT);
    }

    /**
     * Enter/exit locked mode: hides the bottom menu and refreshes the map-speed overlay.
     */
    public void setLockedMode(boolean locked) {
        if (locked && !lockedMode) {
            // Remember the user's menu state before we force it GONE.
            bottomMenuVisibilityBeforeLock = getBottomMenuIntendedVisibility();
        }
        lockedMode = locked;
        // Apply locked defaults; on unlock restore menu to whatever state it had (default VISIBLE).
        setBottomMenuVisibility(locked ? View.GONE : bottomMenuVisibilityBeforeLock);
        refreshSpeedOverlay();
    }

    /** Map-speed-overlay height (dp). */
    public static final int SPEED_OVERLAY_HEIGHT_PORTRAIT = 54;

    /**
     * Build (once) the map-speed overlay as a container inside panel2. */
    private void buildSpeedOverlay(boolean locked) {
        if (speedOverlay != null) return;
        speedOverlay = new SpeedOverlayPlacement.InterceptFrameLayout(context);

        int heightPx = dpToPx(SPEED_OVERLAY_HEIGHT_PORTRAIT);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, heightPx);
        lp.gravity = Gravity.BOTTOM | Gravity.END;   // bottom-right corner (alignment applied below)
        speedOverlay.setLayoutParams(lp);
        float r = dpToPx(16);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(speedOverlayTabBg());
        bg.setCornerRadii(new float[]{r, r, 0, 0, 0, 0, 0, 0}); // only top-left corner rounded
        speedOverlay.setBackground(bg);
        speedOverlay.setElevation(dpToPx(6));
        // If PiP hides the chrome when the overlay is built, it starts GONE and is recorded as
        // VISIBLE for exit.
        showChromeRespectingPip(speedOverlay);

        // The overlay is added last, so it draws above the panel's earlier children. The elevation
        // set above also lifts it.
        panel2.addView(speedOverlay);
        applySpeedOverlayAlignment(locked);
    }

    /** Build/show/remove the map-speed overlay for the right mode. */
    private void refreshSpeedOverlay() {
        boolean portrait = isPortraitMode();
        // The overlay exists in portrait and in locked landscape. Unlocked landscape has none.
        if (!portrait && !lockedMode) {
            // Landscape without locked mode: no overlay.
            removeSpeedOverlay();
            return;
        }
        // Portrait OR landscape locked: keep the container (panel2), realign position/alignment.
        boolean locked = lockedMode && !portrait;
        if (speedOverlay == null) {
            buildSpeedOverlay(locked);
        } else {
            applySpeedOverlayAlignment(locked);
            showChromeRespectingPip(speedOverlay);
        }
    }

    private void applySpeedOverlayAlignment(boolean locked) {
        if (speedOverlay == null) return;
        android.widget.FrameLayout.LayoutParams lp =
            (android.widget.FrameLayout.LayoutParams) speedOverlay.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | (locked ? Gravity.CENTER_HORIZONTAL : Gravity.END);
        lp.width = locked ? lockedLandscapeOverlayWidth() : FrameLayout.LayoutParams.WRAP_CONTENT;
        speedOverlay.setLayoutParams(lp);
        speedOverlay.setBackground(buildSpeedOverlayBg(locked));
    }

    /** One-third screen width for the locked-landscape speed tab (centered). */
    private int lockedLandscapeOverlayWidth() {
        // The width is read at each alignment pass, so it follows the current screen width after
        // rotation.
        return context.getResources().getDisplayMetrics().widthPixels / 3;
    }

    private android.graphics.drawable.GradientDrawable buildSpeedOverlayBg(boolean locked) {
        float r = dpToPx(16);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(speedOverlayTabBg());
        // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
        bg.setCornerRadii(locked
            ? new float[]{r, r, r, r, 0, 0, 0, 0}   // locked-landscape: top corners rounded, bottom flat
            : new float[]{r, r, 0, 0, 0, 0, 0, 0});  // portrait: only top-left corner rounded
        return bg;
    }

    private void removeSpeedOverlay() {
        if (speedOverlay != null && speedOverlay.getParent() != null) {
            ((ViewGroup) speedOverlay.getParent()).removeView(speedOverlay);
            speedOverlay = null;
        }
    }

    public FrameLayout getSpeedOverlay() { return speedOverlay; }

    /** Rebuild the speed overlay background, e.g. after a theme change. */
    public void refreshSpeedOverlayChrome() {
        if (speedOverlay == null) return;
        boolean locked = lockedMode && !isPortraitMode();
        speedOverlay.setBackground(buildSpeedOverlayBg(locked));
    }

    /**
     * Snap the map-speed container back to a neutral frame: no scale, translation or margins. */
    public void resetSpeedOverlayLayout() {
        if (speedOverlay == null) return;
        speedOverlay.setScaleX(1f);
        speedOverlay.setScaleY(1f);
        speedOverlay.setTranslationX(0f);
        speedOverlay.setTranslationY(0f);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) speedOverlay.getLayoutParams();
        if (lp != null) {
            lp.setMargins(0, 0, 0, 0);
        }
        // Re-assert the mode gravity/width/background.
        boolean locked = lockedMode && !isPortraitMode();
        applySpeedOverlayAlignment(locked);
    }

    /** Reveal the speed overlay (respecting PiP). */
    public void showSpeedOverlay() {
        if (speedOverlay != null) showChromeRespectingPip(speedOverlay);
    }

    /**
     * Hide the speed overlay.
     */
    public void hideSpeedOverlay() {
        if (speedOverlay != null) speedOverlay.setVisibility(View.GONE);
    }

    // ------------------------------------------------------------------
    // Quick-actions overlay
    // ------------------------------------------------------------------

    private void createQuickActionsOverlay() {
        if (quickActionsOverlay != null) return;

        int sizePx = dpToPx(48);
        int marginPx = dpToPx(12);
        int bottomMarginPx = dpToPx(8);

        quickActionsOverlay = new ImageButton(context);
        // Oval background: filled container + 1px stroke
        android.graphics.drawable.GradientDrawable bg =
            new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(overlayBg80());
        bg.setStroke(dpToPx(1), AppTheme.dyn(0x40FFFFFF, AppTheme.divider())); // neutral white 25%
        quickActionsOverlay.setBackground(bg);
        quickActionsOverlay.setImageDrawable(buildQuickActionsIcon(dpToPx(24)));
        quickActionsOverlay.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(sizePx, sizePx);
        // Bottom-end gravity with a right margin and a bottom margin floats the button over the
        // map's corner.
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.rightMargin = marginPx;
        lp.bottomMargin = bottomMarginPx;
        quickActionsOverlay.setLayoutParams(lp);
        quickActionsOverlay.setElevation(dpToPx(8));

        // Add to panel2 (the map panel) as a floating overlay
        panel2.addView(quickActionsOverlay);
    }

    /** Caret-up chevron glyph for the quick-actions buttons, drawn as a path. */
    private android.graphics.drawable.Drawable buildQuickActionsIcon(int sizePx) {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(AppTheme.dyn(0xFFFFFFFF, AppTheme.textPrimary()));
        p.setStyle(android.graphics.Paint.Style.STROKE);
        p.setStrokeWidth(dpToPx(2));
        p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        float cx = sizePx / 2f;
        float cy = sizePx / 2f;
        // The chevron arm is 0.28 of the size. For example, 28 px gives w = 7.84, feet 3.53 px
        // below centre and the apex 4.31 px above.
        float w = sizePx * 0.28f;
        float h = w * 0.45f;
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(cx - w, cy + h);
        path.lineTo(cx, cy - w * 0.55f);
        path.lineTo(cx + w, cy + h);
        c.drawPath(path, p);
        return new android.graphics.drawable.BitmapDrawable(context.getResources(), bm);
    }

    private void removeQuickActionsOverlay() {
        if (quickActionsOverlay != null && quickActionsOverlay.getParent() != null) {
            ((ViewGroup) quickActionsOverlay.getParent()).removeView(quickActionsOverlay);
        }
        quickActionsOverlay = null;
    }

    /** Caller wires the click listener after construction. */
    public ImageButton getQuickActionsOverlay() { return quickActionsOverlay; }

    // ------------------------------------------------------------------
    // Panel layout helpers
    // ------------------------------------------------------------------

    private void setPanelParams(FrameLayout panel, int width, int height) {
        // Weight 1 with a zero size on the layout axis makes all visible panels share the space
        // equally. The uniform margins replace any seam margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, 1f);
        int margin = DisplayUtils.panelMargin();
        lp.setMargins(margin, margin, margin, margin);
        panel.setLayoutParams(lp);
    }

    /**
     * An unchanged value skips the join pass.
     */
    public void setPanels12Joined(boolean joined) {
        if (panels12Joined == joined) return;
        panels12Joined = joined;
        applyPanelJoin();
    }

    /** Join panels 3 and 4 along their shared edge. */
    public void setPanels34Joined(boolean joined) {
        panels34Joined = joined;
        applyPanelJoin();
    }

    private FrameLayout[] joinablePanels() {
        return new FrameLayout[]{panel1, panel2, panel3, panel4};
    }
    /** Returns the joined edge of `view` if it is a joinable panel, else EDGE_NONE. */
    public int joinedEdgeOf(View view) {
        // Panels are matched by identity, so any other view reports EDGE_NONE.
        FrameLayout[] panels = joinablePanels();
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] == view) return joinedEdges[i];
        }
        return EDGE_NONE;
    }

    /** Joined edge of the panel only when its corners on that edge are squared, else EDGE_NONE. */
    private int squaredEdgeOf(View view) {
        FrameLayout[] panels = joinablePanels();
        for (int i = 0; i < panels.length; i++) {
            if (panels[i] == view) {
                return joinedSquare[i] ? joinedEdges[i] : EDGE_NONE;
            }
        }
        return EDGE_NONE;
    }

    private boolean anyJoined() {
        // Stored edges count as well as the flags. After an unjoin, the listener keeps watching
        // until a pass has cleared the edges.
        for (int e : joinedEdges) if (e != EDGE_NONE) return true;
        return panels12Joined || panels34Joined;
    }

    private int computeJoinSignature() {
        // Bits 0 to 2 hold the two join flags and the axis. They are folded into the hash with the
        // per-panel terms below, so any change in order, visibility, axis or join flags changes
        // the signature.
        int sig = (panels12Joined ? 1 : 0)
                | (panels34Joined ? 2 : 0)
                | (panelsContainer.getOrientation() == LinearLayout.HORIZONTAL ? 4 : 0);
        for (FrameLayout p : joinablePanels()) {
            int idx = panelsContainer.indexOfChild(p);
            int vis = p.getVisibility();
            // Each panel adds its slot and visibility to the hash. idx + 1 makes a panel outside
            // the container count as 0. vis >> 2 maps VISIBLE (0), INVISIBLE (4) and GONE (8) to
            // 0, 1 and 2, so those values stay below the slot step of 4. For example, panel1 in
            // slot 0 and GONE adds 1 * 4 + 2 = 6.
            sig = sig * 31 + (idx + 1) * 4 + (vis >> 2);
        }
        return sig;
    }

    /**
     * Derives each joined panel's edge from its current slot, moves the seam margins and
     * re-pads the seam content.
     */
    private void applyPanelJoin() {
        if (panelsContainer == null || panel1 == null || panel2 == null
                || panel3 == null || panel4 == null) return;
        // Re-apply the join whenever panel order, visibility or orientation changes.
        if (!joinWatchInstalled) {
            joinWatchInstalled = true;
            // This listener is installed once and is never removed. It re-runs the join only when
            // a join exists and the geometry signature has changed, which keeps the cost of a
            // normal layout pass to one hash.
            panelsContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!anyJoined()) return;
                if (computeJoinSignature() != joinSignature) applyPanelJoin();
            });
        }
        final FrameLayout[] panels = joinablePanels();
        boolean horizontal = panelsContainer.getOrientation() == LinearLayout.HORIZONTAL;

        int[] derived = new int[4];
        if (panels12Joined) joinPair(panels, PAIR12_A, PAIR12_B, horizontal, derived);
        if (panels34Joined) joinPair(panels, PAIR34_A, PAIR34_B, horizontal, derived);

        final int seamW = DisplayUtils.getScaledPx(CASCADE_SEAM_DP);
        // The signature is taken before the margins move. The relayout that the margin change
        // triggers then sees an equal signature, so the global-layout listener does not call
        // applyPanelJoin again in a loop.
        joinSignature = computeJoinSignature();

        for (int i = 0; i < panels.length; i++) {
            int oldEdge = joinedEdges[i];
            int oldSeamW = joinedMargins[i];
            // Indexes 2 and 3 are panel3 and panel4. When joined, they get a CASCADE_SEAM_DP
            // margin on the joined edge and keep their rounded outline. Panels 1 and 2 keep their
            // margin and instead have the outline corners on the joined edge squared.
            boolean isSquaredStack = i >= 2;
            int e = derived[i];
            joinedEdges[i] = e;
            joinedMargins[i] = (e != EDGE_NONE && isSquaredStack) ? seamW : 0;
            joinedSquare[i] = (e != EDGE_NONE) && !isSquaredStack;
            moveJoinedMargin(panels[i], oldEdge, oldSeamW, e, joinedMargins[i]);
        }
        // The outline provider reads joinedSquare and joinedEdges when it is called, so every
        // panel must rebuild its outline after those arrays change.
        for (FrameLayout p : panels) p.invalidateOutline();

        // Re-pad the content of panels 3 and 4 for their joined edges.
        padSeamContent(panel3, joinedEdges[2], joinedSquare[2]);
        padSeamContent(panel4, joinedEdges[3], joinedSquare[3]);
    }

    private static final int PAIR12_A = 0, PAIR12_B = 1;
    private static final int PAIR34_A = 2, PAIR34_B = 3;

    /**
     * Joins one sibling pair onto the current axis.
     */
    private void joinPair(FrameLayout[] panels, int a, int b, boolean horizontal, int[] out) {
        int ia = panelsContainer.indexOfChild(panels[a]);
        int ib = panelsContainer.indexOfChild(panels[b]);
        // Panels join only when they are direct neighbours by child index. A panel sitting between
        // them, even a GONE one, makes the gap 2 and leaves both panels rounded.
        if (ia < 0 || ib < 0 || Math.abs(ia - ib) != 1) return; // not adjacent → each keeps its rounding
        if (panels[a].getVisibility() != View.VISIBLE || panels[b].getVisibility() != View.VISIBLE) return;
        int edgeA, edgeB;
        if (horizontal) { edgeA = EDGE_RIGHT; edgeB = EDGE_LEFT; }
        else            { edgeA = EDGE_BOTTOM; edgeB = EDGE_TOP; }
        // Whichever panel comes first on the axis takes the trailing edge, RIGHT or BOTTOM. The
        // later panel takes the leading edge, LEFT or TOP.
        if (ia < ib) {
            out[a] = edgeA;
            out[b] = edgeB;
        } else {
            out[b] = edgeA;
            out[a] = edgeB;
        }
    }

    /** Re-pads the seam side of a panel's content for its joined edge. */
    private void padSeamContent(FrameLayout pane, int joinedEdge, boolean square) {
        for (int i = 0; i < pane.getChildCount(); i++) {
            padSeam(pane.getChildAt(i), joinedEdge, square ? joinedEdge : EDGE_NONE, 0);
        }
    }

    private void padSeam(View view, int joinedEdge, int squaredSide, int depth) {
        if (!(view instanceof ViewGroup) || depth > 6) return;
        // Header corners are checked at every level the walk visits, including levels whose
        // padding does not match.
        squareHeaderCorner(view, squaredSide);
        int outer = DisplayUtils.panelGutter();
        int[] orig = seamOriginalPadding.get(view);
        int l = (orig != null) ? orig[0] : view.getPaddingLeft();
        int r = (orig != null) ? orig[1] : view.getPaddingRight();
        // The walk finds a descendant whose left and right padding both equal panelGutter, up to 6
        // levels deep. The original padding is read from the cache, so repeated joins compare
        // against the first values seen and not against the halved ones.
        if (l != outer || r != outer) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                padSeam(group.getChildAt(i), joinedEdge, squaredSide, depth + 1);
            return;
        }
        if (orig == null) seamOriginalPadding.put(view, new int[]{ l, r });
        // The seam side gets half of the gutter, and the right side gets the remainder so that odd
        // values are not lost. For example, a gutter of 13 gives a left seam of 6 and a right seam
        // of 7.
        int inner = outer / 2;
        int nl = (joinedEdge == EDGE_LEFT)  ? inner : l;
        int nr = (joinedEdge == EDGE_RIGHT) ? outer - inner : r;
        if (nl != view.getPaddingLeft() || nr != view.getPaddingRight())
            view.setPadding(nl, view.getPaddingTop(), nr, view.getPaddingBottom());
    }

    private void squareHeaderCorner(View view, int squaredEdge) {
        android.graphics.drawable.Drawable bg = view.getBackground();
        if (bg instanceof android.graphics.drawable.LayerDrawable) {
            android.graphics.drawable.LayerDrawable ld =
                (android.graphics.drawable.LayerDrawable) bg;
            if (ld.getNumberOfLayers() > 0) bg = ld.getDrawable(0);
        }
        if (!(bg instanceof android.graphics.drawable.GradientDrawable)) return;
        android.graphics.drawable.GradientDrawable gd =
            (android.graphics.drawable.GradientDrawable) bg;
        // The first radii seen are cached per drawable, so squaring and un-squaring always start
        // from the original shape.
        float[] orig = headerOriginalRadii.get(gd);
        if (orig == null) {
            float[] radii;
            try {
                radii = gd.getCornerRadii();
            } catch (NullPointerException ignored) {
                return;
            }
            if (radii == null || radii.length != 8) return;
            // Only header-shaped backgrounds are touched: both top corners rounded and both bottom
            // corners flat. The radii array holds x/y pairs for top-left, top-right, bottom-right
            // and bottom-left, so indexes 0, 2, 4 and 6 are the x radii.
            if (!(radii[0] > 0f) || !(radii[2] > 0f) || radii[4] != 0f || radii[6] != 0f) {
                return;
            }
            orig = radii.clone();
            headerOriginalRadii.put(gd, orig);
        }
        // TOP squares both top corners, LEFT squares only the top-left corner and RIGHT only the
        // top-right corner. BOTTOM and NONE put back the original radii.
        float[] next = orig.clone();
        switch (squaredEdge) {
            case EDGE_LEFT: case EDGE_TOP:       next[0] = 0f; next[1] = 0f; break;
        }
        switch (squaredEdge) {
            case EDGE_RIGHT: case EDGE_TOP:      next[2] = 0f; next[3] = 0f; break;
        }
        gd.setCornerRadii(next);
    }

    /** Move the seam margin from the old joined edge to the new one. */
    private static void moveJoinedMargin(FrameLayout p, int oldEdge, int oldSeam, int newEdge, int newSeam) {
        if (oldEdge == newEdge && oldSeam == newSeam) return;
        if (!(p.getLayoutParams() instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p.getLayoutParams();
        // The old edge goes back to panelMargin only if it still holds the seam width set here. A
        // margin that other code changed in the meantime is left alone.
        if (oldEdge != EDGE_NONE && edgeMargin(lp, oldEdge) == oldSeam)
            setEdgeMargin(lp, oldEdge, DisplayUtils.panelMargin());
        // With EDGE_NONE this call changes nothing, so a panel that has lost its join keeps only
        // the restored margin.
        setEdgeMargin(lp, newEdge, newSeam);
        p.setLayoutParams(lp);
    }

    private static int edgeMargin(LinearLayout.LayoutParams lp, int edge) {
        if (edge == EDGE_LEFT) return lp.leftMargin;
        if (edge == EDGE_TOP) return lp.topMargin;
        if (edge == EDGE_RIGHT) return lp.rightMargin;
        if (edge == EDGE_BOTTOM) return lp.bottomMargin;
        // -1 never equals a seam width, so EDGE_NONE never triggers a margin restore.
        return -1;
    }

    private static void setEdgeMargin(LinearLayout.LayoutParams lp, int edge, int value) {
        if (edge == EDGE_LEFT) lp.leftMargin = value;
        else if (edge == EDGE_TOP) lp.topMargin = value;
        else if (edge == EDGE_RIGHT) lp.rightMargin = value;
        else if (edge == EDGE_BOTTOM) lp.bottomMargin = value;
    }

    private void ensurePanelOrder(FrameLayout... ordered) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < ordered.length; i++) {
                FrameLayout p = ordered[i];
                // Panel2 is skipped, so the other three panels end up wherever its fixed slot
                // leaves room. Moving one view shifts the indexes of the views after it, and the
                // second pass lets slots that were shifted in the first pass settle.
                if (p == panel2) continue; // panel2 is never moved; the others are arranged around it
                if (panelsContainer.getChildAt(i) == p) continue;
                panelsContainer.removeView(p);
                panelsContainer.addView(p, i);
            }
        }
        // Joined edges depend on slot order, so a reorder must re-derive them.
        if (anyJoined()) applyPanelJoin();
    }

    /**
     * Panel order for the roadbook split state.
     */
    public void applyRoadbookSplitOrder() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The roadbook split puts panel2 first in landscape and panel1 first in portrait, the
            // reverse of the default order.
            ensurePanelOrder(panel2, panel1, panel3, panel4);
        } else {
            ensurePanelOrder(panel1, panel2, panel3, panel4);
        }
    }

    public void applyTripOnTopOrder() {
        // Trip-on-top ordering exists only in portrait. In landscape the call does nothing.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return;
        ensurePanelOrder(panel3, panel1, panel2, panel4);
    }

    /**
     * Restore the default panel order for the current orientation.
     */
    public void applyDefaultPanelOrder() {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ensurePanelOrder(panel1, panel2, panel3, panel4);
        } else {
            ensurePanelOrder(panel2, panel1, panel3, panel4);
        }
    }

    // ------------------------------------------------------------------
    // Utility
    // ------------------------------------------------------------------

    private int dpToPx(int dp) { return DisplayUtils.getScaledPx(dp); }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    public void setPanelVisible(int panelNumber, boolean visible) {
        FrameLayout panel = getPanelByIndex(panelNumber);
        if (panel != null) panel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPanelsVisibility(boolean p1, boolean p2, boolean p3) {
        panel1.setVisibility(p1 ? View.VISIBLE : View.GONE);
        panel2.setVisibility(p2 ? View.VISIBLE : View.GONE);
        panel3.setVisibility(p3 ? View.VISIBLE : View.GONE);
    }

    // ------------------------------------------------------------------
    // Panel content API
    // ------------------------------------------------------------------

    public void setPanelContent(int panelNumber, View contentView) {
        FrameLayout panel = getPanelByIndex(panelNumber);
        if (panel != null) {
            panel.removeAllViews();
            // A null content view leaves the panel empty.
            if (contentView != null) panel.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public View setPanelContent(int panelNumber, int layoutResId) {
        FrameLayout panel = getPanelByIndex(panelNumber);
        if (panel != null) {
            panel.removeAllViews();
            // Inflating with the panel as parent but not attached gives the view FrameLayout
            // params from its XML before addView.
            View v = inflater.inflate(layoutResId, panel, false);
            panel.addView(v);
            return v;
        }
        return null;
    }

    public void clearPanelContent(int panelNumber) {
        FrameLayout panel = getPanelByIndex(panelNumber);
        if (panel != null) panel.removeAllViews();
    }

    private FrameLayout getPanelByIndex(int index) {
        // Only panels 1 to 3 are reachable by number. Any other value gives null, and the callers
        // then do nothing.
        switch (index) {
            case 1: return panel1;
            case 2: return panel2;
            case 3: return panel3;
            default: return null;
        }
    }

    // ------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------

    public FrameLayout getPanel1() { return panel1; }
    public FrameLayout getPanel2() { return panel2; }

    /** Full-screen content root. */
    public ConstraintLayout getContentRoot() { return contentRoot; }
    public FrameLayout getPanel3() { return panel3; }
    public FrameLayout getPanel4() { return panel4; }
    public FrameLayout getTopBar() { return topBar; }
    public LinearLayout getBottomMenu() { return bottomMenu; }
    public FrameLayout getMenuSection1() { return menuSection1; }
    public FrameLayout getMenuSection2() { return menuSection2; }
    public FrameLayout getMenuSection3() { return menuSection3; }
    public LinearLayout getPanelsContainer() { return panelsContainer; }
    public ViewGroup getRootLayout() { return rootLayout; }

    /** True only for portrait orientation. */
    public boolean isPortraitMode() {
        int o = context.getResources().getConfiguration().orientation;
        return o == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Snapshot of visibility before PiP entry — restored on exit.
     */
    private final java.util.HashMap<View, Integer> pipSavedVisibilities = new java.util.HashMap<>();
    private boolean pipChromeHidden = false;

    /**
     * Hide the chrome (top bar, bottom menu, active disk, panels 1/3/4 and every non-map child
     * of panel2) when entering Picture-in-Picture; restored by {@link #exitPipMode()}.
     */
    public void enterPipMode() {
        // Re-entrance guard: keep the earliest snapshot.
        if (!pipChromeHidden) {
            PipState.setInPipMode(true);
            pipSavedVisibilities.clear();
        }
        snapshotAndHide(topBar);
        snapshotAndHide(bottomMenu);
        if (portraitActiveDome != null) snapshotAndHide(portraitActiveDome);
        snapshotAndHide(panel1);
        snapshotAndHide(panel3);
        snapshotAndHide(panel4);
        // Hide every child of panel2 except the MapView.
        if (panel2 != null) {
            for (int i = 0; i < panel2.getChildCount(); i++) {
                View child = panel2.getChildAt(i);
                if (child == null) continue;
                // the map view must keep rendering inside the PiP window.
                if (child instanceof org.oscim.android.MapView) continue;
                snapshotAndHide(child);
            }
        }
        pipChromeHidden = true;
    }

    /** Whether the chrome is currently hidden by {@link #enterPipMode()}. */
    public boolean isPipChromeHidden() { return pipChromeHidden; }

    /** Restore visibility for every view captured in pipSavedVisibilities. Safe to call before entering PiP too. */
    public void exitPipMode() {
        // Calling exit without a prior enter still clears the PipState flag.
        if (!pipChromeHidden) {
            PipState.setInPipMode(false);
            return;
        }
        for (java.util.Map.Entry<View, Integer> entry : pipSavedVisibilities.entrySet()) {
            View v = entry.getKey();
            // The saved visibilities include any values written by setBottomMenuVisibility or
            // showChromeRespectingPip during PiP, so exit applies the most recent wish.
            if (v != null) v.setVisibility(entry.getValue());
        }
        pipSavedVisibilities.clear();
        pipChromeHidden = false;
        updatePortraitActiveDome();
        PipState.setInPipMode(false);
    }

    private void snapshotAndHide(View v) {
        if (v == null) return;
        // Only record the first snapshot so a re-entry doesn't overwrite it with the hidden state.
        if (!pipSavedVisibilities.containsKey(v)) {
            pipSavedVisibilities.put(v, v.getVisibility());
        }
        v.setVisibility(View.GONE);
    }

    /**
     * Show/hide the bottom menu. While the PiP chrome is hidden, the value is stored and
     * applied by {@link #exitPipMode()} instead.
     */
    public void setBottomMenuVisibility(int visibility) {
        if (pipChromeHidden) {
            // During PiP the menu stays hidden. The new value is applied on exit, and the disk is
            // refreshed only when the menu really changes.
            pipSavedVisibilities.put(bottomMenu, visibility);
        } else {
            bottomMenu.setVisibility(visibility);
            updatePortraitActiveDome();
        }
    }

    /**
     * Bottom-menu visibility the user currently wants: the saved PiP value while the chrome
     * is hidden, else the current visibility.
     */
    private int getBottomMenuIntendedVisibility() {
        if (pipChromeHidden) {
            // During PiP this returns the saved value, so locking while in PiP remembers the real
            // menu state and not GONE.
            Integer saved = pipSavedVisibilities.get(bottomMenu);
            if (saved != null) return saved;
        }
        return bottomMenu.getVisibility();
    }

    /**
     * Show a view, or while PiP hides the chrome, record it as visible for later restore.
     */
    private void showChromeRespectingPip(View v) {
        if (v == null) return;
        if (pipChromeHidden) {
            pipSavedVisibilities.put(v, View.VISIBLE);
            // The view is kept GONE in PiP, and VISIBLE is recorded for exit.
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------
    // Panel animations
    // ------------------------------------------------------------------

    public void animatePanelShow(FrameLayout panel) { animatePanelShow(panel, null); }

    public void animatePanelShow(FrameLayout panel, Runnable callback) {
        if (panel.getVisibility() != View.VISIBLE) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.weight = 1f;
            panel.setLayoutParams(lp);
            panel.setVisibility(View.VISIBLE);
        }
        if (callback != null) callback.run();
    }

    public void animatePanelHide(FrameLayout panel, Runnable callback) {
        if (panel.getVisibility() == View.VISIBLE) {
            panel.setVisibility(View.GONE);
            // The weight of the hidden panel goes back to 1, so the next show starts from an equal
            // share.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getLayoutParams();
            lp.weight = 1f;
            panel.setLayoutParams(lp);
        }
        if (callback != null) callback.run();
    }

    public void animatePanelShowWithShrink(FrameLayout panelToShow, FrameLayout otherPanel) {
        if (panelToShow.getVisibility() == View.VISIBLE) return;
        LinearLayout.LayoutParams otherLp = (LinearLayout.LayoutParams) otherPanel.getLayoutParams();
        // The other panel loses one unit of weight but never drops below 1. For example, weight 3
        // becomes 2, and weight 1 stays 1.
        float shrinkTo = Math.max(otherLp.weight - 1f, 1f);
        LinearLayout.LayoutParams showLp = (LinearLayout.LayoutParams) panelToShow.getLayoutParams();
        showLp.weight = 1f;
        panelToShow.setLayoutParams(showLp);
        panelToShow.setVisibility(View.VISIBLE);
        otherLp.weight = shrinkTo;
        otherPanel.setLayoutParams(otherLp);
    }

    public void animatePanelHideWithGrow(FrameLayout panelToHide, FrameLayout otherPanel, Runnable callback) {
        animatePanelHideWithGrow(panelToHide, otherPanel, 0f, callback);
    }

    public void animatePanelHideWithGrow(FrameLayout panelToHide, FrameLayout otherPanel,
                                         float growToWeight, Runnable callback) {
        if (panelToHide.getVisibility() == View.VISIBLE) {
            panelToHide.setVisibility(View.GONE);
            LinearLayout.LayoutParams hideLp = (LinearLayout.LayoutParams) panelToHide.getLayoutParams();
            hideLp.weight = 1f;
            panelToHide.setLayoutParams(hideLp);
            // A growToWeight of 0, the default of the overload, leaves the other panel's weight
            // unchanged.
            if (growToWeight > 0f) {
                LinearLayout.LayoutParams otherLp = (LinearLayout.LayoutParams) otherPanel.getLayoutParams();
                otherLp.weight = growToWeight;
                otherPanel.setLayoutParams(otherLp);
            }
        }
        if (callback != null) callback.run();
    }

    /**
     * Show a panel beside an existing one, splitting the space by the given weights.
     */
    public void animatePanelSlideInFromLeft(FrameLayout panelToShow, float panelShowWeight,
                                            FrameLayout existingPanel, float existingPanelWeight,
                                            Runnable callback) {
        // width=0 so the weight decides the size in a horizontal LinearLayout.
        LinearLayout.LayoutParams showLp = (LinearLayout.LayoutParams) panelToShow.getLayoutParams();
        showLp.weight = panelShowWeight;
        // With a zero width, the weight alone sets the size in a horizontal LinearLayout.
        showLp.width = 0;
        panelToShow.setLayoutParams(showLp);
        panelToShow.setVisibility(View.VISIBLE);

        // Shrink existing panel to its new proportional weight
        LinearLayout.LayoutParams existingLp = (LinearLayout.LayoutParams) existingPanel.getLayoutParams();
        existingLp.weight = existingPanelWeight;
        existingLp.width = 0;
        existingPanel.setLayoutParams(existingLp);

        if (callback != null) callback.run();
    }

    /**
     * Hide a panel and give the existing panel the given weight.
     */
    public void animatePanelSlideOutToLeft(FrameLayout panelToHide, FrameLayout existingPanel,
                                           float existingPanelGrowTo, Runnable callback) {
        // Hide the panel immediately
        panelToHide.setVisibility(View.GONE);
        LinearLayout.LayoutParams hideLp = (LinearLayout.LayoutParams) panelToHide.getLayoutParams();
        hideLp.weight = 1f;
        // The hidden panel returns to weight 1 and zero width for its next show.
        hideLp.width = 0;
        panelToHide.setLayoutParams(hideLp);

        // Grow existing panel back
        LinearLayout.LayoutParams existingLp = (LinearLayout.LayoutParams) existingPanel.getLayoutParams();
        existingLp.weight = existingPanelGrowTo;
        existingLp.width = 0;
        existingPanel.setLayoutParams(existingLp);

        if (callback != null) callback.run();
    }

    /**
     * Detach a content view from its parent, then run the callback.
     */
    public void slideContentOut(View contentView, boolean toRight, Runnable onComplete) {
        // A view without a ViewGroup parent is not detached, but the callback still runs.
        if (contentView == null || !(contentView.getParent() instanceof ViewGroup)) {
            if (onComplete != null) onComplete.run();
            return;
        }
        ViewGroup parent = (ViewGroup) contentView.getParent();
        parent.removeView(contentView);

        if (onComplete != null) {
            onComplete.run();
        }
    }

    public void slideContentIn(View contentView, boolean fromRight) { }
}
