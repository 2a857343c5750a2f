package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.R;

/**
 * Shared "panel header" look: a rounded dark banner with generous inset.
 *
 * Keeping the look here means a future tweak (radius, padding, color)
 * lands in every panel at once.
 */
public final class PanelHeaderStyle {

    public static final int BACK_BUTTON_SIZE_DP = 38;
    public static final int HEADER_HEIGHT_DP = 56;

    /** While hub mode is active, headers skip the floating-toggle
     *  space reservation. */
    private static volatile boolean hubModeActive = false;

    public static void setHubModeActive(boolean active) { hubModeActive = active; }
    public static boolean isHubModeActive() { return hubModeActive; }

    /** Radius of the outer corners. Bottom corners of the banner are
     *  flat so it sits flush against the content below it. */
    private static final int RADIUS_DP = 16;

    /** Dark fallback fill of the banner. */
    private static final int HEADER_FILL = 0xFF16162A;

    /** Bottom seam line opacity. */
    private static final int SEAM_ALPHA = 0x59; // ~35%

    /** Space reserved for the floating toggle, in dp. */
    private static final int TOGGLE_SPACE_DP = 46;

    private PanelHeaderStyle() {}

    /**
     * Solid banner with rounded top corners and a 1dp seam line along
     * its bottom edge.
     */
    public static Drawable headerBackground() {
        GradientDrawable banner = new GradientDrawable();
        banner.setShape(GradientDrawable.RECTANGLE);
        int fill = AppTheme.dyn(HEADER_FILL, AppTheme.surface());
        banner.setColor(fill);
        float outer = DisplayUtils.getScaledPx(RADIUS_DP);
        // Rounded only on the two top corners; bottom flat so
        // the banner merges cleanly with the content under it.
        banner.setCornerRadii(new float[]{
                outer, outer, outer, outer,   // top-left, top-right
                0f, 0f,                       // bottom-right, bottom-left
                0f, 0f
        });
        GradientDrawable line = new GradientDrawable();
        line.setShape(GradientDrawable.RECTANGLE);
        line.setColor(seamColor());
        LayerDrawable layered = new LayerDrawable(new Drawable[]{banner, line});
        // Layer 1 is the seam. Bottom gravity plus a fixed height turn the full-size rectangle
        // into a strip along the bottom edge.
        layered.setLayerGravity(1, Gravity.BOTTOM);
        // Never thinner than 1px, even if dp(1) comes out as 0.
        layered.setLayerHeight(1, Math.max(1, DisplayUtils.getScaledPx(1)));
        return layered;
    }

    /** The banner's seam colour, so a page body can paint a matching
     *  line beneath a header. */
    public static int seamColor() {
        // Example: 0x59 << 24 is 0x59000000, black at about 35% opacity.
        return AppTheme.dyn(SEAM_ALPHA << 24, AppTheme.divider());
    }

    /**
     * Like applyTo, but with the banner fill only (no bottom seam).
     */
    public static void applyToWelded(LinearLayout header) {
        // applyTo runs first for layout, padding and tags. Its seamed background is then replaced,
        // so swapping the order would bring the seam back.
        applyTo(header);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setColor(AppTheme.dyn(HEADER_FILL, AppTheme.surface()));
        float outer = DisplayUtils.getScaledPx(RADIUS_DP);
        g.setCornerRadii(new float[]{outer, outer, outer, outer, 0f, 0f, 0f, 0f});
        header.setBackground(g);
    }

    /** The banner fill WITHOUT the bottom seam line, for headers that
     *  hand their seam to the content below via seam(). */
    public static Drawable headerBackgroundNoSeam() {
        GradientDrawable banner = new GradientDrawable();
        banner.setShape(GradientDrawable.RECTANGLE);
        int fill = AppTheme.dyn(HEADER_FILL, AppTheme.surface());
        banner.setColor(fill);
        float outer = DisplayUtils.getScaledPx(RADIUS_DP);
        banner.setCornerRadii(new float[]{
                outer, outer, outer, outer, 0f, 0f, 0f, 0f
        });
        return banner;
    }

    /** The 1dp seam line as its own view, to drop at the top of the
     *  content BELOW a header — same colour as headerBackground's seam. */
    public static View seam(Context c) {
        View v = new View(c);
        v.setBackgroundColor(seamColor());
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, DisplayUtils.getScaledPx(1))));
        return v;
    }

    /** Common back-button look: a circle with a faint tint of the
     *  primary text colour. */
    public static GradientDrawable backButtonBackground() {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        // A faint neutral tint that reads on both themes.
        g.setColor((AppTheme.textPrimary() & 0x00FFFFFF) | 0x17000000);
        return g;
    }

    /**
     * Apply the banner + a default layout/padding to a header
     * LinearLayout.
     */
    public static void applyTo(LinearLayout header) {
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackground(headerBackground());
        header.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        int p = DisplayUtils.getScaledPx(14);
        int pv = DisplayUtils.getScaledPx(10);
        // This resets the right padding too, which drops any toggle space added by an earlier
        // reserveFloatingToggleSpace call.
        header.setPadding(p, pv, p, pv);
        // Mark as styled and clear any toggle reservation from a
        // previous pass.
        header.setTag(R.id.panel_header_styled, Boolean.TRUE);
        header.setTag(R.id.panel_header_toggle_reserved, null);
        header.setTag(R.id.panel_header_toggle_dynamic, null);
    }

    /**
     * Mark the header as the floating toggle's anchor and, in portrait
     * outside hub mode, pad its right side so a button never renders
     * under the toggle.
     */
    public static void reserveFloatingToggleSpace(LinearLayout header) {
        // The anchor tag is set in every orientation. Only the padding is conditional.
        header.setTag(R.id.panel_header_toggle_anchor, Boolean.TRUE);
        int orientation = header.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT || hubModeActive) return;
        int toggleSpace = DisplayUtils.getScaledPx(TOGGLE_SPACE_DP);
        // The space is added on top of the current right padding, so calling this twice without
        // applyTo in between reserves it twice.
        header.setPadding(
                header.getPaddingLeft(), header.getPaddingTop(),
                header.getPaddingRight() + toggleSpace, header.getPaddingBottom()
        );
        // Records the pixel amount added, so it can be known how much of the right padding belongs
        // to the toggle.
        header.setTag(R.id.panel_header_toggle_reserved, toggleSpace);
    }

    public static void styleBackButton(ImageButton button) {
        button.setBackground(backButtonBackground());
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setClickable(true);
        // Zero padding keeps the icon centred in the 38dp circle.
        button.setPadding(0, 0, 0, 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                DisplayUtils.getScaledPx(BACK_BUTTON_SIZE_DP), DisplayUtils.getScaledPx(BACK_BUTTON_SIZE_DP)));
        DisplayUtils.attachPressFeedback(button);
    }
}
