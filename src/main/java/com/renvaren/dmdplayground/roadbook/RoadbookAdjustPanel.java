/*
 * Builds a full-screen panel for adjusting two distance values: a header with a back button and
 * title, then a scrolling column with one card per value and a reset button. The panel keeps no
 * values of its own. Each click is passed to the AdjustPanelListener, and refreshValues reads the
 * current numbers back through the listener's getters and formats them with UnitUtils. buildViews
 * always reloads theme colors before creating views, because every child copies a color field when
 * it is created. reset() rebuilds the whole tree and then refills it, so a theme change reaches
 * every child.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.TintHelper;

public class RoadbookAdjustPanel extends FrameLayout implements Resettable {

    /**
     * The adjust callbacks receive the card's isInitial flag, which is true for the first card and
     * false for the second, so one listener can tell which card was pressed. The two getters
     * return the raw floats that refreshValues formats.
     */
    public interface AdjustPanelListener {
        void onFirstAdjusted(boolean isInitialValue);
        void onSecondAdjusted(boolean isInitialValue);
        void onResetClicked();
        void onCloseClicked();
        float getFirstValue();
        float getSecondValue();
    }

    /**
     * Null until setListener is called, and every click handler checks it, so clicks made before
     * then do nothing.
     */
    public AdjustPanelListener listener;

    /**
     * Filled by loadColors on each build and read while children are created, so assigning these
     * later does not recolor views that already exist.
     */
    public int bgColor;
    public int cardColor;
    public int titleColor;
    public int labelColor;
    public int accentColor;

    /**
     * Replaced on every buildViews; refreshValues writes the formatted distances into whichever
     * instances are current.
     */
    public TextView firstValueView;
    public TextView secondValueView;

    public RoadbookAdjustPanel(Context context) {
        super(context);
        // Building here means the value views show their placeholder text until a listener is set
        // and refreshValues runs.
        buildViews();
    }

    private void loadColors() {
        // Each color comes from ThemeManager.resolveColor, given a literal and the value of a
        // theme getter.
        bgColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        titleColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
    }

    private void buildViews() {
        // Must run before any child is built, since the title, cards and value views take their
        // colors from these fields at creation.
        loadColors();
        // Clears the previous tree so a rebuild from reset() replaces the old root instead of
        // stacking a second one on top of it.
        removeAllViews();
        Context ctx = getContext();
        setBackgroundColor(bgColor);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        LayoutParams rootLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(root, rootLp);

        root.addView(createHeader(ctx));

        FadingScrollView scroll = new FadingScrollView(ctx);
        DisplayUtils.styleScrollbar(scroll);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll area all the vertical space left below the
        // header, and fillViewport stretches the content to at least that height.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        scroll.setLayoutParams(scrollLp);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(12),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));

        // The value view is made before its card because createCard places the given view between
        // the label and the button row; the field keeps it for refreshValues.
        firstValueView = createValueView(ctx);
        // true marks this as the first card; the flag is captured by both of its button handlers.
        LinearLayout firstCard = createCard(ctx, ResourceIds2.FIRST_VALUE_LABEL, firstValueView, true);
        content.addView(firstCard);

        secondValueView = createValueView(ctx);
        LinearLayout secondCard = createCard(ctx, ResourceIds2.SECOND_VALUE_LABEL, secondValueView, false);
        content.addView(secondCard);

        TextView reset = TintHelper.makeTintButton(ctx, ctx.getString(ResourceIds2.RESET_LABEL), 0xFFE53935,
                v -> {
                    if (listener != null) {
                        listener.onResetClicked();
                        refreshValues();
                    }
                });
        content.addView(TintHelper.withMargins(reset, 0, 12, 0, 0));

        scroll.addView(content);
        root.addView(scroll);
    }

    private LinearLayout createHeader(Context ctx) {
        LinearLayout bar = new LinearLayout(ctx);
        UiStyles.styleBar(bar);

        ImageButton back = new ImageButton(ctx);
        back.setImageDrawable(DisplayUtils.createChevronLeft(ctx));
        UiStyles.styleIconButton(back);
        // Only reports the close; the panel does not hide or remove itself.
        back.setOnClickListener(v -> {
            if (listener != null) listener.onCloseClicked();
        });
        bar.addView(back);

        TextView title = new TextView(ctx);
        title.setText(ResourceIds2.ADJUST_TITLE);
        title.setTextColor(titleColor);
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Width 0 with weight 1 lets the title fill the bar width left after the back button.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(lp);
        bar.addView(title);

        return bar;
    }

    /**
     * Stacks the label, the given value view and a row of two buttons inside a rounded card;
     * isInitial is captured by both button handlers.
     */
    public final LinearLayout createCard(Context ctx, int labelRes, TextView valueView, boolean isInitial) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        card.setBackground(bg);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6));
        card.setLayoutParams(cardLp);

        TextView label = new TextView(ctx);
        label.setText(labelRes);
        label.setTextColor(labelColor);
        label.setTextSize(DisplayUtils.applyScale(15f));
        label.setTypeface(FontLoader.getRegularTypeface(ctx));
        FontLoader.applyTextFlags(label);
        card.addView(label);

        card.addView(valueView);

        LinearLayout buttonRow = new LinearLayout(ctx);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = DisplayUtils.getScaledPx(10);
        buttonRow.setLayoutParams(rowLp);

        // The left button reports onSecondAdjusted with this card's flag.
        TextView minusBtn = TintHelper.makeTintButton(ctx, ctx.getString(ResourceIds2.SECOND_ADJUST_LABEL),
                0xFFFF8C00,
                v -> { if (listener != null) listener.onSecondAdjusted(isInitial); });

        TextView plusBtn = TintHelper.makeTintButton(ctx, ctx.getString(ResourceIds2.FIRST_ADJUST_LABEL),
                0xB3FFFFFF,
                v -> {
                    if (listener != null) {
                        // The listener applies the change first, then refreshValues reads back
                        // both values, so both cards show current numbers, not just this one.
                        listener.onFirstAdjusted(isInitial);
                        refreshValues();
                    }
                });

        // Both buttons get width 0 and weight 1, so they split the row equally; the right margin
        // on the left button separates them.
        LinearLayout.LayoutParams minusLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        minusLp.rightMargin = DisplayUtils.getScaledPx(8);
        buttonRow.addView(minusBtn, minusLp);

        LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        buttonRow.addView(plusBtn, plusLp);

        card.addView(buttonRow);
        return card;
    }

    /**
     * Large, single-line accent text without font padding; it keeps its placeholder text until
     * refreshValues fills it.
     */
    public final TextView createValueView(Context ctx) {
        TextView tv = new TextView(ctx);
        tv.setTextColor(accentColor);
        tv.setTextSize(DisplayUtils.applyScale(34f));
        tv.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(tv);
        tv.setIncludeFontPadding(false);
        tv.setMaxLines(1);
        tv.setText("\u2014");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = DisplayUtils.getScaledPx(2);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Without a listener this returns early and the views keep whatever text they had, the
     * placeholder after a build.
     */
    public void refreshValues() {
        if (listener == null) return;
        firstValueView.setText(UnitUtils.formatDistanceWithUnit(listener.getFirstValue()));
        secondValueView.setText(UnitUtils.formatDistanceWithUnit(listener.getSecondValue()));
    }

    public void setListener(AdjustPanelListener listener) {
        this.listener = listener;
        // Refreshing right away shows the listener's values as soon as it is attached.
        refreshValues();
    }

    @Override
    public void reset() {
        // The rebuilt value views start with placeholder text, so refreshValues is needed to fill
        // them again.
        buildViews();
        refreshValues();
    }
}
