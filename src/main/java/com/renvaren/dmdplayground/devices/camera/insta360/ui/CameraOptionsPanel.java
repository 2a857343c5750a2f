package com.renvaren.dmdplayground.devices.camera.insta360.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.camera.insta360.CameraLens;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.ThemeUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.views.TintHelper;
import com.renvaren.dmdplayground.views.DialogManager;

import java.util.Collections;
import java.util.List;

/**
 * Modal for picking a capture mode, optionally with one tab per lens, shown through
 * {@link DialogManager}.
 */
public final class CameraOptionsPanel {

    /** Click listener for the panel. */
    public interface OptionListener {
        /** An option cell was tapped. */
        void onOptionSelected(OptionItem item);

        /** Lens tab switched. Does nothing by default. */
        default void onModeSelected(CameraLens newLens) {}
    }

    /** One cell of the panel's options catalog. */
    public static final class OptionItem {
        public final String label;
        public final CaptureMode mode;
        public final boolean enabled;

        public OptionItem(String label, CaptureMode mode, boolean enabled) {
            this.label = label;
            this.mode = mode;
            this.enabled = enabled;
        }

        /**
         * Both the mode and the flag must equal the panel's current pair, so one mode can appear
         * as two cells that differ only by the flag. The mode is compared by reference with ==.
         */
        public boolean matches(CaptureMode current, boolean currentEnabled) {
            return mode == current && enabled == currentEnabled;
        }
    }

    public final Context context;
    public final DialogManager host;
    public final FrameLayout container;
    public int titleRes = ResourceIds2.resTitleDefault;
    public OptionListener listener;
    public List<OptionItem> options;
    public CaptureMode mode;
    public boolean flagSet;
    public View dialogView;

    /** Mode-picker tabs + their current lens; tapping a different tab swaps it. */
    public List<CameraLens> items;
    public CameraLens selectedLens;
    /**
     * Optional header tab row (one chip per lens). Stored so {@link #onTabChanged} can
     * update visuals without a full rebuild.
     */
    public LinearLayout modeRow;
    /** Full-width rule under the tab row — present only alongside {@link #modeRow}. */
    public View divider;
    /** LinearLayout that hosts the option chip grid; populated and re-populated on tab change. */
    public LinearLayout optionsLayout;
    /** Dims the body during the tab-switch transition. */
    public boolean dimmed;

    public CameraOptionsPanel(Context context, DialogManager host,
                              FrameLayout container) {
        this.context = context;
        this.host = host;
        this.container = container;
    }

    /**
     * Column count for the options grid — 3 columns in landscape, 2 in portrait.
     */
    public final int columnCount() {
        // Read on every rebuild, so a rotation followed by refresh() switches between 2 and 3
        // columns.
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    public void dismiss() {
        // The guard stops a panel that is no longer attached from calling dismissCurrent() and
        // closing whatever the host shows now.
        if (isShowing()) {
            host.dismissCurrent();
        }
    }

    public final boolean isShowing() {
        // Before the first show, dialogView is null. All three conditions must hold;
        // updateOptions() relies on this to ignore late results.
        return dialogView != null && dialogView.isAttachedToWindow() && host.isShowing();
    }

    /** Re-skin live: mode-tab chips + the rule get fresh colours, the options grid rebuilds. */
    public final void refresh() {
        // Tabs are rebuilt before the grid; each rebuild returns early if its layout was never
        // created.
        rebuildModeRow();
        rebuildOptions();
    }

    /**
     * Re-renders only the mode-tab chips and the divider colour. The options list is
     * rebuilt separately by {@link #rebuildOptions()}.
     */
    public final void rebuildModeRow() {
        // modeRow is only created by a show with more than one lens. Without it, items may be
        // null, so this return must come before the loop.
        if (modeRow == null) return;
        if (divider != null) divider.setBackgroundColor(ThemeUtils.getStrokeColor());
        modeRow.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            CameraLens lens = items.get(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // The start margin goes only between chips, so the first chip sits flush with the row
            // edge.
            if (i > 0) lp.setMarginStart(DisplayUtils.getScaledPx(10));
            View v = createChip(
                    context.getString(lens.labelRes),
                    lens == selectedLens,
                    v1 -> onTabChanged(lens));
            modeRow.addView(v, lp);
        }
    }

    /**
     * Rebuilds the options grid into {@link #optionsLayout}. Cells use weighted columns
     * ({@link #columnCount}); a partial final row gets invisible placeholders in the empty
     * columns so every row has the same column geometry. Only border + text colour differ
     * on selection.
     *
     * <p>While {@link #dimmed} the body is drawn at 40 % alpha. When {@link #options} is
     * null/empty the grid collapses to a single message row.
     */
    public final void rebuildOptions() {
        if (optionsLayout == null) return;
        optionsLayout.removeAllViews();
        // Alpha is applied on every rebuild, so a refresh() during a tab switch keeps the grid
        // dimmed.
        optionsLayout.setAlpha(dimmed ? 0.4f : 1.0f);

        // Null and empty lists both get one message row. The early return skips the grid and
        // padding code, where a zero-item list has no row.
        if (options == null || options.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText(ResourceIds2.resEmpty);
            empty.setTextColor(ThemeUtils.getTextSecondaryColor());
            empty.setTextSize(DisplayUtils.applyScale(16));
            empty.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(empty);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(24),
                    DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(24));
            optionsLayout.addView(empty);
            return;
        }

        int cols = columnCount();
        LinearLayout row = null;
        for (int i = 0; i < options.size(); i++) {
            // A new row starts every cols items. For example, 5 options in 3 columns start rows at
            // i=0 and i=3, and the second row holds 2 cells.
            if (i % cols == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The top margin goes only between rows, never above the first.
                if (i > 0) rp.topMargin = DisplayUtils.getScaledPx(10);
                optionsLayout.addView(row, rp);
            }
            OptionItem item = options.get(i);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            int col = i % cols;
            if (col > 0) cp.setMarginStart(DisplayUtils.getScaledPx(10));
            // Tapping an option closes the panel first and then reports the item. With no listener
            // it only closes.
            View v = createChip(item.label, item.matches(mode, flagSet), v1 -> {
                dismiss();
                if (listener != null) listener.onOptionSelected(item);
            });
            // row is never null here, because i=0 always satisfies i % cols == 0.
            row.addView(v, cp);
        }

        // Pad the trailing partial row with invisible weight-1 cells so it occupies the
        // same column geometry as full rows.
        int remainder = options.size() % cols;
        // Example: 5 options in 3 columns leave a remainder of 2, so one spacer is added. 4
        // options in 2 columns add none.
        if (remainder != 0 && row != null) {
            for (int i = remainder; i < cols; i++) {
                View spacer = new View(context);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                        0, 0, 1f);
                // The spacer's margin and weight match a real cell, so widths line up with the
                // full rows. Its height of 0 adds no height to the row.
                sp.setMarginStart(DisplayUtils.getScaledPx(10));
                row.addView(spacer, sp);
            }
        }
    }

    /**
     * Returns this so the title can be chained before show(); the title is only read when
     * showWithModes() runs.
     */
    public CameraOptionsPanel setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /** Show without mode-picker tabs. */
    public void show(List<OptionItem> options,
                     CaptureMode mode, boolean flagSet,
                     OptionListener listener) {
        // Null modes means no tab row and no divider.
        showWithModes(options, mode, flagSet, null, null, listener);
    }

    /**
     * Show the panel. The tab row + divider are rendered only when {@code modes} holds
     * more than one lens.
     */
    public void showWithModes(List<OptionItem> options,
                              CaptureMode mode, boolean flagSet,
                              List<CameraLens> modes,
                              CameraLens selectedLens,
                              OptionListener listener) {
        // Without a host or container the call does nothing, and none of the new arguments are
        // stored.
        if (host == null || container == null) return;

        // The fields are stored before any views are built, because rebuildModeRow() and
        // rebuildOptions() read them.
        this.listener = listener;
        this.dimmed = false;
        this.options = options;
        this.mode = mode;
        this.flagSet = flagSet;
        this.items = modes;
        this.selectedLens = selectedLens;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4));

        // Mode tabs + divider only when there's more than one lens.
        if (modes != null && modes.size() > 1) {
            modeRow = new LinearLayout(context);
            modeRow.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(modeRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Thin full-width rule under the tabs, with spacing above and below.
            divider = new View(context);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, DisplayUtils.getScaledPx(1)));
            dlp.topMargin = DisplayUtils.getScaledPx(16);
            dlp.bottomMargin = DisplayUtils.getScaledPx(16);
            root.addView(divider, dlp);
        } else {
            modeRow = null;
            divider = null;
        }

        optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(optionsLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // refresh is handed to the overlay container as a callback, so the container can re-run
        // both rebuilds later.
        dialogView = DialogManager.createOverlayContainer(context, root, this::refresh);

        // This must run after modeRow, divider and optionsLayout exist; otherwise both rebuilds
        // return without drawing.
        rebuildModeRow();
        rebuildOptions();

        android.widget.TextView cancel = com.renvaren.dmdplayground.views.TintHelper.makeTintButton(context,
                context.getString(android.R.string.cancel),
                com.renvaren.dmdplayground.utils.ThemeManager.getSecondaryTextColor(),
                v -> dismiss());
        cancel.setTextColor(com.renvaren.dmdplayground.utils.ThemeManager.getOnSurfaceColor());
        // The colour list runs parallel to the button list, with one entry for the single Cancel
        // button.
        host.showOverlayPanel(container, context.getString(titleRes),
                dialogView, Collections.singletonList(cancel),
                Collections.singletonList(
                        com.renvaren.dmdplayground.utils.ThemeManager.getSecondaryTextColor()),
                null);
    }

    /**
     * Builds a chip cell. Font, padding, and height are identical across both states;
     * selection paints the cell's border + text accent colour, never the background.
     */
    public final View createChip(String label, boolean selected, View.OnClickListener onClick) {
        TextView item = new TextView(context);
        item.setText(label);
        // Uppercase + letter-spacing — gear / settings menu treatment.
        item.setAllCaps(true);
        item.setLetterSpacing(0.04f);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(DisplayUtils.applyScale(14));
        item.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(item);
        item.setTextColor(selected ? ThemeUtils.getAccentColor() : ThemeUtils.getTextPrimaryColor());
        // Wrap onto a second line so a long label grows the cell downward (height morphs
        // taller) rather than the width — anything past two lines ellipsizes.
        item.setMaxLines(2);
        item.setEllipsize(TextUtils.TruncateAt.END);

        // Unselected border matches the divider stroke; selected border goes accent.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        bg.setColor(ThemeUtils.getBackgroundColor());
        // Selected chips get a 2 px stroke and others 1 px, each at least 1 px after scaling.
        // Padding and size stay the same, so selection never shifts the layout.
        bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(selected ? 2 : 1)),
                selected ? ThemeUtils.getAccentColor() : ThemeUtils.getStrokeColor());
        item.setBackground(bg);

        item.setPadding(DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(10), DisplayUtils.getScaledPx(12));
        // The minimum height matches the tint buttons, so short labels still give cells a uniform
        // height.
        item.setMinHeight(TintHelper.getButtonHeight());
        item.setClickable(true);
        item.setFocusable(true);
        DisplayUtils.attachPressFeedback(item);
        item.setOnClickListener(onClick);
        return item;
    }

    /**
     * Swap the active tab to {@code newLens}. No-op when the tab is already selected.
     * Dims the options grid to 40 % alpha until new options arrive; the panel stays open.
     */
    private void onTabChanged(final CameraLens newLens) {
        // A tap on the current tab is ignored entirely: no dimming and no callback.
        if (newLens == selectedLens) return;
        selectedLens = newLens;

        // dimmed stays true until updateOptions() or the next show clears it, so any rebuild in
        // between keeps the grid faded.
        dimmed = true;
        // Repaint tabs immediately so selection flips even during the transition window.
        rebuildModeRow();
        // Alpha is set directly instead of rebuilding, so the old options stay visible, faded,
        // until new ones arrive.
        if (optionsLayout != null) optionsLayout.setAlpha(0.4f);

        // Nothing here un-dims the grid; that only happens when updateOptions() is called while
        // the panel is showing, or when the panel is shown again.
        if (listener != null) listener.onModeSelected(newLens);
    }

    /**
     * Replaces the options and un-dims the grid. No-op if the panel isn't on screen.
     */
    public void updateOptions(List<OptionItem> options, CaptureMode mode, boolean flagSet) {
        // If the panel has closed, the new options, mode and dimmed flag are all left untouched.
        if (!isShowing()) return;
        this.options = options;
        this.mode = mode;
        this.flagSet = flagSet;
        dimmed = false;
        rebuildOptions();
    }
}
