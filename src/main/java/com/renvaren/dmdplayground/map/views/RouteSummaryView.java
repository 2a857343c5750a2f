/*
 * Builds a full-screen Android view in code with a header, a scrolling list and a footer button
 * that runs the supplied callback. The list opens with a message giving the lowest positive route
 * limit, followed by one row per non-null route item. The constructor creates the root FrameLayout
 * once, and buildLayout fills it. reset calls buildLayout again, which re-reads theme colours and
 * the item list, so changes to either appear only after a reset.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.List;

/**
 * Screen listing route items under a limit notice, with an action button at the bottom.
 */
public class RouteSummaryView implements Resettable {

    /**
     * Immutable entry for one route. name and note may be null because the row builder substitutes
     * fallbacks. A limit of zero or less is ignored by computeLimit.
     */
    public static class RouteItem {
        public final String name;
        public final String note;
        public final int count;
        public final int limit;

        public RouteItem(String name, String note, int count, int limit) {
            this.name = name;
            this.note = note;
            this.count = count;
            this.limit = limit;
        }
    }

    public final Context context;
    public final List<RouteItem> items;
    public final FrameLayout root;
    public final Runnable onAction;

    /**
     * These colours are refilled by loadColors at the start of every build, so values assigned
     * here directly are overwritten before any view uses them.
     */
    public int backgroundColor;
    public int headerColor;
    public int headerTextColor;
    public int secondaryTextColor;
    public int accentTextColor;

    public RouteSummaryView(Context context, List<RouteItem> items, Runnable onAction) {
        this.context = context;
        this.items = items;
        this.onAction = onAction;
        this.root = new FrameLayout(context);
        this.root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The layout is built in the constructor so getView returns a populated view immediately.
        buildLayout();
    }

    private void buildLayout() {
        // Colours must be loaded before any view is created, because each view copies a colour
        // field when it is built.
        loadColors();
        // Clearing first lets reset rebuild in place instead of stacking a second copy of the
        // content.
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        TextView header = new TextView(context);
        header.setText(context.getString(ResourceIds2.route_summary_title));
        header.setTextColor(headerTextColor);
        header.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(18));
        header.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(header);
        header.setBackgroundColor(headerColor);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(14));
        content.addView(header);

        FadingScrollView scroll = new FadingScrollView(context);
        com.renvaren.dmdplayground.utils.DisplayUtils.styleScrollbar(scroll);
        // A height of 0 with weight 1 makes the scroll area take all space between the header and
        // the footer, so the action button stays at the bottom however long the list is.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Stretches a short list to the full viewport height.
        scroll.setFillViewport(true);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16));

        TextView blurb = new TextView(context);
        // The limit is formatted into the message. For example, items with limits 300, 0 and 800
        // produce 300.
        blurb.setText(context.getString(ResourceIds2.route_limit_message, computeLimit()));
        blurb.setTextColor(secondaryTextColor);
        blurb.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(15));
        blurb.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(blurb);
        blurb.setLineSpacing(com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(2), 1.0f);
        list.addView(blurb);

        if (items != null) {
            for (RouteItem item : items) {
                // Null entries are skipped instead of failing the whole build.
                if (item == null) continue;
                TextView row = new TextView(context);
                // A null or empty name falls back to the unnamed string, and a null note becomes
                // an empty string. The count is inserted unchanged between them.
                String name = item.name != null && !item.name.isEmpty()
                        ? item.name : context.getString(ResourceIds2.route_item_unnamed);
                String note = item.note != null ? item.note : "";
                row.setText(context.getString(ResourceIds2.route_item_format, name, item.count, note));
                row.setTextColor(accentTextColor);
                row.setTextSize(com.renvaren.dmdplayground.utils.DisplayUtils.applyScale(15));
                row.setTypeface(FontLoader.getDefaultRegular(context));
                FontLoader.applyTextFlags(row);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // A 12-unit top margin separates each row from the previous row, or from the limit
                // message for the first row.
                lp.topMargin = com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(12);
                row.setLayoutParams(lp);
                list.addView(row);
            }
        }

        scroll.addView(list);
        content.addView(scroll);

        // The click handler checks onAction for null at click time, so a null callback leaves the
        // button visible but inert.
        TextView sendBtn = TintHelper.makeTintButton(context,
                context.getString(ResourceIds2.route_action),
                0xFF4CAF50, v -> {
                    if (onAction != null) onAction.run();
                });
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(8),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16),
                com.renvaren.dmdplayground.utils.DisplayUtils.getScaledPx(16));
        footer.addView(sendBtn);
        content.addView(footer);

        root.addView(content);
    }

    private void loadColors() {
        backgroundColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        headerColor = ThemeManager.resolveColor(0xFF213D57, ThemeManager.getContentColor());
        headerTextColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        secondaryTextColor = ThemeManager.resolveColor(0xFFD0D0D0, ThemeManager.getSecondaryTextColor());
        accentTextColor = ThemeManager.resolveColor(0xFFFFB300, ThemeManager.getAccentYellow());
    }

    /**
     * Starts at a cap of 500 and lowers it to the smallest positive item limit. For example,
     * limits 300, 0 and 800 give 300, limits 700 and 900 give 500, and a null or empty list gives
     * 500.
     */
    public final int computeLimit() {
        int min = 500;
        if (items != null) {
            for (RouteItem item : items) {
                if (item != null && item.limit > 0) {
                    min = Math.min(min, item.limit);
                }
            }
        }
        return min;
    }

    public View getView() {
        return root;
    }

    @Override
    public void reset() {
        buildLayout();
    }
}
