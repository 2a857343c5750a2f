/*
 * Builds a selectable list of icon buttons, each with an uppercase label and an optional badge,
 * plus one optional extra view. When vertical is true the root is a 64dp-tall horizontal row with
 * equal-width items and no scrolling; when false the items stack inside a ScrollView rail, with
 * ScrollArrow overlays shown while content is hidden above or below. addItem creates the views and
 * records an ItemHolder, and the first item added becomes selected. selectedKey drives
 * updateItemStyle for every item, and clicks route to the select or reselect listener. In rail
 * mode relayout sizes rows from the root height, hiding labels and narrowing the panel when space
 * is short; it runs after every addItem and whenever the root's height changes.
 */
package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.views.TintHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Panel of selectable icon buttons with labels and badges.
 *
 * <p>Either a horizontal bar with the buttons side by side, or a scrollable
 * vertical rail with fading arrows that hint at hidden items.</p>
 */
public final class SidePanel {

    /**
     * Receives the key of the clicked item; the same interface serves both first selection and
     * repeated taps.
     */
    public interface ItemListener {
        void onItemSelected(String key);
    }

    public final Context context;
    public final boolean vertical;

    public final LinearLayout rootLayout;
    public final ScrollView scrollView;
    public final LinearLayout contentLayout;
    public final ScrollArrow upArrow;
    public final ScrollArrow downArrow;

    /**
     * Display order equals insertion order; findItem scans linearly and returns the first match,
     * so duplicate keys resolve to the earliest item.
     */
    public final List<ItemHolder> items = new ArrayList<>();
    /**
     * Null until the first addItem; select can set a key that matches no item, which leaves
     * nothing highlighted.
     */
    public String selectedKey;

    /**
     * At most one extra view is attached after the items; setting a new one removes the previous
     * one from rootLayout.
     */
    public View expandedView;
    /**
     * In pixels; relayout may reduce it to the button height when rows run short.
     */
    public int expandedHeight;
    public boolean compact;
    /**
     * Full rail width in pixels: 96dp initially and widened by widenForText up to 136dp; left at 0
     * when vertical is true.
     */
    public int panelWidth;
    public ItemListener selectListener;
    public ItemListener reselectListener;

    public SidePanel(Context context, boolean vertical) {
        this.context = context;
        this.vertical = vertical;

        rootLayout = new LinearLayout(context);
        // The orientation is inverted relative to the flag: vertical true lays the items side by
        // side.
        rootLayout.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ThemeUtils.getPrimaryDarkColor());
        int pad = dp(vertical ? 4 : 8);
        rootLayout.setPadding(pad, pad, pad, pad);

        // Row mode needs no scroller or arrows, so those final fields stay null and later methods
        // check scrollView before using them.
        if (vertical) {
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(64)));
            scrollView = null;
            contentLayout = null;
            upArrow = null;
            downArrow = null;
            return;
        }

        panelWidth = dp(96);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                panelWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));

        FrameLayout railFrame = new FrameLayout(context);
        // Zero height with weight 1 lets the rail take whatever height remains after the bottom
        // view.
        railFrame.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f));

        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.setFocusable(false);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        railFrame.addView(scrollView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Overlays at the top and bottom edges of the scroller; both start hidden and updateArrows
        // toggles them.
        upArrow = new ScrollArrow(context, true);
        downArrow = new ScrollArrow(context, false);
        railFrame.addView(upArrow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(30),
                Gravity.TOP));
        railFrame.addView(downArrow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dp(30),
                Gravity.BOTTOM));

        rootLayout.addView(railFrame);

        // Arrow visibility depends on scroll position and on both the viewport and content
        // heights, so it is recomputed when either changes.
        scrollView.setOnScrollChangeListener(
                (view, scrollX, scrollY, oldX, oldY) -> updateArrows());
        scrollView.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> updateArrows());
        contentLayout.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                 oldLeft, oldTop, oldRight, oldBottom) -> updateArrows());
        rootLayout.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only height changes trigger relayout, so width changes made by relayout itself do
            // not start another pass.
            if (bottom - top != oldBottom - oldTop) {
                relayout();
            }
        });
    }

    /**
     * Returns this for chaining. The key must be non-null, because clicks and styling call
     * key.equals.
     */
    public SidePanel addItem(String key, Drawable icon, CharSequence text) {
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        DisplayUtils.attachPressFeedback(button);

        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
        button.addView(iconView);

        TextView label = new TextView(context);
        label.setText(text);
        label.setAllCaps(true);
        label.setTextSize(DisplayUtils.applyScale(14.0f));
        label.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(label);
        label.setMaxLines(1);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(3);
        label.setLayoutParams(labelParams);
        button.addView(label);
        // Must run after the text and caps flag are set, since it measures the label to size the
        // rail.
        if (!vertical) {
            widenForText(label);
        }

        TextView badge = new TextView(context);
        badge.setVisibility(View.GONE);
        badge.setTextSize(DisplayUtils.applyScale(12.0f));
        badge.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(badge);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(0xFFFFFFFF);
        badge.setPadding(dp(5), dp(1), dp(5), dp(1));
        badge.setMinWidth(dp(20));

        FrameLayout buttonFrame = new FrameLayout(context);
        buttonFrame.addView(button);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        badgeParams.topMargin = dp(2);
        badgeParams.setMarginEnd(dp(6));
        buttonFrame.addView(badge, badgeParams);

        // Row items share the width equally through weight; rail rows start at 66dp, which
        // relayout then overrides.
        LinearLayout.LayoutParams frameParams = vertical
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(66));
        // Every row after the first gets a 6dp top gap, which relayout's gaps term assumes.
        if (!vertical && !items.isEmpty()) {
            frameParams.topMargin = dp(6);
        }
        buttonFrame.setLayoutParams(frameParams);

        if (!vertical) {
            // Keeps a focused row visible when it receives focus, for example from key navigation.
            button.setOnFocusChangeListener((view, hasFocus) -> {
                if (hasFocus) {
                    scrollToView(buttonFrame);
                }
            });
        }

        button.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        ItemHolder holder = new ItemHolder(key, button, iconView, label, badge);
        // Tapping the selected item only fires the reselect listener; any other item is selected
        // and styled before the select listener runs.
        button.setOnClickListener(view -> {
            if (key.equals(selectedKey)) {
                if (reselectListener != null) {
                    reselectListener.onItemSelected(key);
                }
            } else {
                select(key);
                if (selectListener != null) {
                    selectListener.onItemSelected(key);
                }
            }
        });

        items.add(holder);
        (vertical ? rootLayout : contentLayout).addView(buttonFrame);
        // The first item becomes selected without firing a listener; later items are only styled
        // as unselected.
        if (selectedKey == null) {
            select(key);
        }
        updateItemStyle(holder);
        relayout();

        return this;
    }

    public View getView() {
        return rootLayout;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    /**
     * Restyles every item and scrolls the chosen one into view, but fires no listener.
     */
    public void select(String key) {
        selectedKey = key;
        for (ItemHolder item : items) {
            updateItemStyle(item);
        }
        ItemHolder selected = findItem(key);
        if (selected != null && scrollView != null) {
            scrollToView((View) selected.button.getParent());
        }
    }

    /**
     * Null or empty text hides the badge; an unknown key is ignored. A new rounded background is
     * created on each visible update.
     */
    public void setBadge(String key, CharSequence text, int backgroundColor) {
        ItemHolder item = findItem(key);
        if (item == null) {
            return;
        }
        boolean visible = text != null && text.length() > 0;
        item.badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            item.badge.setText(text);
            GradientDrawable background = new GradientDrawable();
            background.setColor(backgroundColor);
            background.setCornerRadius(dp(10));
            item.badge.setBackground(background);
        }
    }

    /**
     * In rail mode this delegates to setBottomView, treating widthDp as a height. Passing null
     * removes the current extra view.
     */
    public void setTrailingView(View view, int widthDp) {
        if (!vertical) {
            setBottomView(view, widthDp);
            return;
        }
        if (expandedView != null) {
            rootLayout.removeView(expandedView);
        }
        expandedView = view;
        if (view == null) {
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                dp(widthDp),
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMarginStart(dp(4));
        view.setLayoutParams(params);
        rootLayout.addView(view);
    }

    /**
     * Ignored in row mode. A null view still clears the old one and runs relayout so rows can
     * reclaim the space.
     */
    public void setBottomView(View view, int heightDp) {
        if (vertical) {
            return;
        }
        if (expandedView != null) {
            rootLayout.removeView(expandedView);
        }
        expandedView = view;
        expandedHeight = dp(heightDp);
        if (view == null) {
            relayout();
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                expandedHeight);
        params.topMargin = dp(6);
        view.setLayoutParams(params);
        rootLayout.addView(view);
        relayout();
    }

    public void setSelectListener(ItemListener listener) {
        selectListener = listener;
    }

    public void setReselectListener(ItemListener listener) {
        reselectListener = listener;
    }

    // Fits the rail rows into the panel height; when rows get too short the
    // labels are hidden and the bottom view may shrink to make room.
    public final void relayout() {
        // Before the first layout the height is 0, so this returns; the root's layout listener
        // calls it again once the height is known.
        if (vertical || items.isEmpty()) {
            return;
        }
        int availableHeight = rootLayout.getHeight();
        if (availableHeight <= 0) {
            return;
        }
        int padding = dp(8) * 2;
        int gaps = dp(6) * (items.size() - 1);
        int expandedSpace = expandedView == null ? 0 : expandedHeight + dp(6);
        // Example at one pixel per dp: height 600 with 5 items and no bottom view gives (600 - 16
        // - 24) / 5 = 112, capped below to 66. Height 300 with a 100 tall bottom view gives (300 -
        // 16 - 24 - 106) / 5 = 30, which is compact and below 48.
        int itemHeight = (availableHeight - padding - gaps - expandedSpace)
                / items.size();
        // Rows between 48dp and 54dp keep their height but lose their labels.
        boolean nextCompact = itemHeight < dp(54);
        if (itemHeight < dp(48)) {
            int buttonHeight = TintHelper.getButtonHeight();
            // Shrinks the bottom view to the button height first and recomputes, then floors rows
            // at 48dp; if they still do not fit, the rail scrolls.
            if (expandedView != null && expandedHeight > buttonHeight) {
                expandedHeight = buttonHeight;
                expandedView.getLayoutParams().height = expandedHeight;
                expandedView.requestLayout();
                itemHeight = (availableHeight - padding - gaps
                        - expandedHeight - dp(6)) / items.size();
            }
            itemHeight = Math.max(itemHeight, dp(48));
        }
        itemHeight = Math.min(itemHeight, dp(66));
        for (ItemHolder item : items) {
            View row = (View) item.button.getParent();
            row.getLayoutParams().height = itemHeight;
            row.requestLayout();
            item.label.setVisibility(nextCompact ? View.GONE : View.VISIBLE);
        }
        compact = nextCompact;
        // A compact rail with no bottom view narrows to 68dp; with a bottom view the full width is
        // kept so that view is not squeezed.
        int nextWidth = nextCompact && expandedView == null ? dp(68) : panelWidth;
        if (rootLayout.getLayoutParams().width != nextWidth) {
            rootLayout.getLayoutParams().width = nextWidth;
            rootLayout.requestLayout();
        }
        if (scrollView != null) {
            // Posted so the arrows read the heights after the new row sizes are laid out.
            scrollView.post(this::updateArrows);
            ItemHolder selected = selectedKey == null ? null : findItem(selectedKey);
            if (selected != null) {
                scrollToView((View) selected.button.getParent());
            }
        }
    }

    public final int dp(int value) {
        return DisplayUtils.getScaledPx(value);
    }

    /**
     * Selected items get an accent rounded background and on-accent tint; others are transparent
     * with the secondary text color. A new drawable is built each call.
     */
    public final void updateItemStyle(ItemHolder item) {
        boolean selected = item.key.equals(selectedKey);
        int background = selected ? ThemeUtils.getAccentColor() : Color.TRANSPARENT;
        GradientDrawable rounded = new GradientDrawable();
        rounded.setCornerRadius(dp(12));
        rounded.setColor(background);
        item.button.setBackground(rounded);

        int contentColor = selected
                ? ThemeUtils.getOnAccentColor()
                : ThemeUtils.getTextSecondaryColor();
        item.label.setTextColor(contentColor);
        item.icon.setColorFilter(contentColor);
    }

    public final ItemHolder findItem(String key) {
        for (ItemHolder item : items) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Measures the uppercased text, because setAllCaps only changes what is drawn, not getText. At
     * one pixel per dp a 60 wide text needs 82, raised to the 96 minimum; a 120 wide text needs
     * 142, capped at 136. The width only ever grows.
     */
    public final void widenForText(TextView label) {
        CharSequence text = label.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        String upper = text.toString().toUpperCase(Locale.getDefault());
        int textWidth = (int) Math.ceil(label.getPaint().measureText(upper));
        int desired = Math.min(Math.max(
                textWidth + dp(8) * 2 + dp(6),
                dp(96)), dp(136));
        if (desired > panelWidth) {
            panelWidth = desired;
            // A compact rail with no bottom view keeps the 68dp width set by relayout; the larger
            // width is still stored for later.
            if (!compact || expandedView != null) {
                rootLayout.getLayoutParams().width = panelWidth;
                rootLayout.requestLayout();
            }
        }
    }

    public final void scrollToView(View view) {
        if (scrollView == null) {
            return;
        }
        // Posted so heights and positions are measured; views that are not direct rows of the
        // content are ignored.
        scrollView.post(() -> {
            int viewportHeight = scrollView.getHeight();
            if (viewportHeight <= 0 || view.getParent() != contentLayout) {
                return;
            }
            // Leaves up to 30dp, the arrow height, around the row so it does not end up under an
            // arrow. With a 400 viewport and a 66 row the inset is min(30, 167) = 30.
            int centeredInset = Math.max(0, (viewportHeight - view.getHeight()) / 2);
            int scrollInset = Math.min(dp(30), centeredInset);
            int top = view.getTop() - scrollInset;
            int bottom = view.getBottom() + scrollInset;
            int currentY = scrollView.getScrollY();
            // Scrolls only when the padded row is outside the viewport, upward to its padded top
            // or downward until its padded bottom meets the viewport's bottom.
            if (top < currentY) {
                scrollView.smoothScrollTo(0, Math.max(0, top));
            } else if (bottom > currentY + viewportHeight) {
                scrollView.smoothScrollTo(0, bottom - viewportHeight);
            }
        });
    }

    public final void updateArrows() {
        if (scrollView == null) {
            return;
        }
        int scrollY = scrollView.getScrollY();
        // When the content is shorter than the viewport, maxScroll is negative and both arrows
        // stay hidden; the 2dp threshold ignores rounding-sized offsets.
        int maxScroll = contentLayout.getHeight() - scrollView.getHeight();
        int hiddenBelow = maxScroll - scrollY;
        int threshold = dp(2);
        upArrow.setVisibility(scrollY > threshold ? View.VISIBLE : View.GONE);
        downArrow.setVisibility(hiddenBelow > threshold ? View.VISIBLE : View.GONE);
    }

    /**
     * Views of one item, kept so styling, badges and relayout can reach them by key.
     */
    public static final class ItemHolder {
        public final String key;
        public final LinearLayout button;
        public final ImageView icon;
        public final TextView label;
        public final TextView badge;

        public ItemHolder(String key, LinearLayout button, ImageView icon,
                          TextView label, TextView badge) {
            this.key = key;
            this.button = button;
            this.icon = icon;
            this.label = label;
            this.badge = badge;
        }
    }

    /** Fading edge with a chevron, shown while more items are scrolled out of view. */
    public static final class ScrollArrow extends View {
        public final boolean pointsUp;
        public final Paint fillPaint = new Paint();
        public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();

        public ScrollArrow(Context context, boolean pointsUp) {
            super(context);
            this.pointsUp = pointsUp;
            setVisibility(View.GONE);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            int panelColor = ThemeUtils.getPrimaryDarkColor();
            float startY = pointsUp ? 0f : height;
            float endY = pointsUp ? height : 0f;
            Shader shader = new LinearGradient(0, startY, 0, endY, new int[]{
                    panelColor, panelColor, panelColor & 0x00FFFFFF
            }, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);
            canvas.drawRect(0, 0, width, height, fillPaint);

            float half = DisplayUtils.getScaledPx(10);
            float thickness = DisplayUtils.getScaledPx(5);
            float centerX = width / 2f;
            float centerY = pointsUp
                    ? DisplayUtils.getScaledPx(9)
                    : height - DisplayUtils.getScaledPx(9);
            path.reset();
            if (pointsUp) {
                path.moveTo(centerX - half, centerY + thickness / 2f);
                path.lineTo(centerX, centerY - thickness / 2f);
                path.lineTo(centerX + half, centerY + thickness / 2f);
            } else {
                path.moveTo(centerX - half, centerY - thickness / 2f);
                path.lineTo(centerX, centerY + thickness / 2f);
                path.lineTo(centerX + half, centerY - thickness / 2f);
            }
            strokePaint.setStrokeWidth(Math.max(2f, DisplayUtils.getScaledPx(3)));
            strokePaint.setColor(ThemeUtils.getAccentColor());
            canvas.drawPath(path, strokePaint);
        }
    }
}
