package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.renvaren.dmdplayground.views.StandardButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The section rail: a vertical sidebar {@link LinearLayout} (landscape) or an
 * equal-columns bottom navigation bar (portrait).
 *
 * <p>Design:
 * <ul>
 *   <li>Items share the entire rail height equally, capped at a preferred height.</li>
 *   <li>Icons are tinted with the same ink as their neighboring label so the rail
 *       reads as one cluster of color, not two disconnected layers.</li>
 *   <li>When items get too short, labels drop and the rail narrows to icon-only width.</li>
 * </ul>
 */
public final class HubSectionRail {

    /** Fires when the user selects a different rail item. */
    public interface OnSelect {
        void onSelect(String id);
    }

    private static final int RAIL_WIDTH_DP      = 96;
    /** Narrower rail width used once labels are hidden and no footer is set. */
    private static final int RAIL_WIDTH_ICON_DP = 68;
    private static final int ITEM_DP        = 66;   // preferred section-button height
    private static final int ITEM_MIN_DP    = 40;   // below this the footer shrinks
    private static final int LABEL_FLOOR_DP = 54;   // below this section labels drop (icon-only)
    private static final int PAD_DP         = 8;
    private static final int GAP_DP         = 6;
    private static final int BAR_DP         = 64;
    private static final int FOOTER_DP      = 62;

    private final Context context;
    private final LinearLayout view;
    private final boolean portrait;
    private final List<Entry> entries = new ArrayList<>();

    private OnSelect onSelect;
    private OnSelect onReselect;
    private String selectedId;
    private View footer;
    private View footerSpacer;
    private int footerHeightPx;
    private boolean labelsHidden;

    /** @param portrait true to render the horizontal equal-width bottom bar. */
    public HubSectionRail(Context context, boolean portrait) {
        this.context = context;
        this.portrait = portrait;
        this.view = new LinearLayout(context);
        view.setOrientation(portrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        view.setBackgroundColor(HubUi.rail());
        int pad = dp(portrait ? 4 : PAD_DP);
        view.setPadding(pad, pad, pad, pad);

        if (portrait) {
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(BAR_DP)));
        } else {
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    dp(RAIL_WIDTH_DP), LinearLayout.LayoutParams.MATCH_PARENT));
            // Re-fit item heights whenever the rail's height changes.
            view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                // Only height changes trigger a re-fit. The width change that fit() itself makes
                // when labels drop does not alter height, so it cannot loop back into fit().
                if ((b - t) == (ob - ot)) return;
                fit();
            });
        }
    }

    public View getView() { return view; }

    public void setOnSelect(OnSelect cb) { this.onSelect = cb; }

    /** Fires ONLY when the already-selected item is tapped again. */
    public void setOnReselect(OnSelect cb) { this.onReselect = cb; }

    public HubSectionRail add(String id, Drawable icon, CharSequence label) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        DisplayUtils.attachPressFeedback(button);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconView.setLayoutParams(iconLp);
        button.addView(iconView);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setAllCaps(true);
        labelView.setTextSize(DisplayUtils.applyScale(14));
        labelView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(labelView);
        labelView.setMaxLines(1);
        labelView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = dp(3);
        labelView.setLayoutParams(labelLp);
        button.addView(labelView);
        TextView badgeView = new TextView(context);
        badgeView.setVisibility(View.GONE);
        badgeView.setTextSize(DisplayUtils.applyScale(12));
        badgeView.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(badgeView);
        badgeView.setGravity(Gravity.CENTER);
        badgeView.setTextColor(0xFFFFFFFF);
        badgeView.setPadding(dp(5), dp(1), dp(5), dp(1));
        badgeView.setMinWidth(dp(20));

        FrameLayout itemWrap = new FrameLayout(context);
        itemWrap.addView(button);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        badgeLp.topMargin = dp(2);
        badgeLp.setMarginEnd(dp(6));
        itemWrap.addView(badgeView, badgeLp);

        LinearLayout.LayoutParams btnLp;
        if (portrait) {
            // Weight 1 with zero width gives every portrait item an equal column.
            btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        } else {
            btnLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(ITEM_DP));
            // The first item gets no top margin, so the total gap is (n - 1) * GAP_DP, matching
            // gapTotal in fit().
            if (!entries.isEmpty()) btnLp.topMargin = dp(GAP_DP);
        }
        itemWrap.setLayoutParams(btnLp);
        button.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Entry entry = new Entry(id, button, iconView, labelView, badgeView);
        button.setOnClickListener(v -> {
            // Tapping the active tab is a reselect, not a selection change.
            if (id.equals(selectedId)) {
                if (onReselect != null) onReselect.onSelect(id);
                return;
            }
            select(id);
            if (onSelect != null) onSelect.onSelect(id);
        });
        entries.add(entry);
        view.addView(itemWrap);

        // The first item added becomes selected; later adds leave the selection alone.
        if (selectedId == null) select(id);
        style(entry);
        // An item added after the rail was laid out is fitted now, not on the next height change.
        fit();
        return this;
    }

    /**
     * Shows a pill badge with {@code text} on {@code bgColor} over the item's corner;
     * pass null/empty text to clear.
     */
    public void setBadge(String id, CharSequence text, int bgColor) {
        Entry entry = find(id);
        if (entry == null) return;
        boolean show = text != null && text.length() > 0;
        // GONE takes no space, so a cleared badge leaves the corner empty.
        entry.badge.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        entry.badge.setText(text);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(bgColor);
        pill.setCornerRadius(dp(10));
        entry.badge.setBackground(pill);
    }

    /**
     * Anchors a widget to the bottom of the landscape rail, below a flexible spacer.
     * Ignored in portrait mode.
     */
    public void setFooter(View footerView, int heightDp) {
        if (portrait) {
            return;
        }
        if (footer != null) view.removeView(footer);
        if (footerSpacer != null) view.removeView(footerSpacer);
        footer = null;
        footerSpacer = null;
        // This height is recorded even when footerView is null; fit() ignores it because footer
        // stays null.
        footerHeightPx = dp(heightDp);
        if (footerView != null) {
            footer = footerView;
            footerSpacer = new Space(context);
            // The weight-1 spacer pushes the footer to the bottom. Items added after setFooter
            // land below the footer.
            view.addView(footerSpacer, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, footerHeightPx);
            lp.topMargin = dp(GAP_DP);
            footerView.setLayoutParams(lp);
            view.addView(footerView);
        }
        // Kick a fit pass so section heights and the rail width follow the
        // footer (set or removed) immediately rather than waiting on the next
        // resize event.
        fit();
    }

    /** Portrait: an action at the end of the bottom navigation bar. Landscape delegates to {@link #setFooter}. */
    public void setEndAction(View actionView, int widthDp) {
        if (!portrait) {
            // In landscape, widthDp is used as the footer's height.
            setFooter(actionView, widthDp);
            return;
        }
        // In portrait there is no spacer. The fixed-width action follows the weighted items, which
        // share what remains.
        if (footer != null) view.removeView(footer);
        footer = actionView;
        footerSpacer = null;
        if (actionView != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(widthDp), LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMarginStart(dp(4));
            actionView.setLayoutParams(lp);
            view.addView(actionView);
        }
    }

    public void select(String id) {
        selectedId = id;
        for (Entry entry : entries) style(entry);
    }

    public String getSelectedId() { return selectedId; }

    public void applyTheme() {
        view.setBackgroundColor(HubUi.rail());
        for (Entry entry : entries) style(entry);
    }

    private Entry find(String id) {
        for (Entry entry : entries) if (entry.id.equals(id)) return entry;
        return null;
    }

    private void style(Entry entry) {
        boolean selected = entry.id.equals(selectedId);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(selected ? HubUi.accent() : Color.TRANSPARENT);
        // A fresh drawable is built on every style pass, so theme colour changes take effect
        // through applyTheme.
        entry.button.setBackground(background);

        int ink = selected ? HubUi.accentInk() : HubUi.textDim();
        entry.label.setTextColor(ink);
        // The icon is tinted with the same ink as its label.
        entry.icon.setColorFilter(ink);
    }

    /**
     * Redistribute item heights so the rail's section buttons share the full usable
     * height. Runs when the rail's height changes, when a footer is set and when an item is added.
     * No-op for the portrait bottom bar.
     */
    private void fit() {
        if (portrait || entries.isEmpty()) return;
        int h = view.getHeight();
        // Before the first layout the height is 0. The layout listener calls fit() again once the
        // rail is sized.
        if (h <= 0) return;
        int n = entries.size();
        // Worked example at density 1, with h=600, five items and a 62 dp footer: avail =
        // 600-16-24-68 = 492, target 98, capped to 66. With h=300, avail is 192, so target 38
        // drops the labels and also triggers the footer shrink.
        int padding = dp(PAD_DP) * 2;
        int gapTotal = (n - 1) * dp(GAP_DP);
        // Subtract the bottom footer's footprint when present so
        // the per-item height reflects what's actually left for the
        // section buttons.
        int footerTotal = (footer != null) ? (footerHeightPx + dp(GAP_DP)) : 0;
        int avail = h - padding - gapTotal - footerTotal;
        // Integer division, so any remainder pixels stay unused below the items.
        int target = avail / n;
        // Below the label floor the buttons go icon-only.
        boolean hide = target < dp(LABEL_FLOOR_DP);
        // Last resort: when even icon-only can't fit, shrink the footer to the
        // standard button minimum and never go below 28 dp per item.
        if (target < dp(ITEM_MIN_DP)) {
            int minFooterPx = StandardButton.minHeightPx();
            if (footer != null && footerHeightPx > minFooterPx) {
                // The shrink is kept in footerHeightPx. The footer stays at the minimum when the
                // rail grows again, until setFooter runs.
                footerHeightPx = minFooterPx;
                footer.getLayoutParams().height = footerHeightPx;
                footer.requestLayout();
                avail = h - padding - gapTotal - footerHeightPx - dp(GAP_DP);
                target = avail / n;
            }
            // This floor applies only on the shrink path. It is below ITEM_DP, so the cap on the
            // next line never undoes it.
            target = Math.max(target, dp(28));
        }
        target = Math.min(target, dp(ITEM_DP));
        for (Entry entry : entries) {
            // The height goes on the FrameLayout wrapper, which holds the LinearLayout params. The
            // button fills it.
            View item = (View) entry.button.getParent();
            item.getLayoutParams().height = target;
            item.requestLayout();
            entry.label.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        // The rail width follows label visibility and footer presence. With a footer present, the
        // rail keeps full width so the footer widget is not squeezed.
        labelsHidden = hide;
        int width = dp(hide && footer == null ? RAIL_WIDTH_ICON_DP : RAIL_WIDTH_DP);
        if (view.getLayoutParams().width != width) {
            view.getLayoutParams().width = width;
            view.requestLayout();
        }
    }

    private int dp(int dp) { return DisplayUtils.getScaledPx(dp); }

    private static final class Entry {
        final String id;
        final LinearLayout button;
        final ImageView icon;
        final TextView label;
        final TextView badge;
        Entry(String id, LinearLayout button, ImageView icon, TextView label, TextView badge) {
            this.id = id;
            this.button = button;
            this.icon = icon;
            this.label = label;
            this.badge = badge;
        }
    }
}
