/*
 * Builds a full-screen confirmation screen: a header with a back button and title, then a
 * scrolling column with a prompt, a card showing two labeled values side by side, and a row of
 * cancel and confirm buttons. The values arrive as ready-made strings through setValues and are
 * cached in firstText and secondText. reset() can therefore rebuild the views with fresh theme
 * colors and put the same text back. Clicks go to the ConfirmDialogListener; the back button and
 * the cancel button both report onCancelClicked.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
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
import com.renvaren.dmdplayground.views.FadingScrollView;
import com.renvaren.dmdplayground.views.TintHelper;

public class RoadbookConfirmDialog extends FrameLayout implements Resettable {

    /**
     * The header's back button and the cancel button both call onCancelClicked, so the listener
     * cannot tell them apart.
     */
    public interface ConfirmDialogListener {
        void onConfirmClicked();
        void onCancelClicked();
    }

    /**
     * Null until setListener; each click handler checks it, so clicks without a listener do
     * nothing.
     */
    public ConfirmDialogListener listener;

    /**
     * Filled by loadColors at the start of each build; children copy them when created, so later
     * changes need reset() to take effect.
     */
    public int bgColor;
    public int cardColor;
    public int titleColor;
    public int labelColor;
    public int accentColor;

    /**
     * New instances are created on every build; setValues writes into whichever ones are current.
     */
    public TextView firstValueView;
    public TextView secondValueView;

    /**
     * Cached copies of the last values. setValues maps null to an empty string, so they are never
     * null, and reset() uses them to refill the rebuilt views.
     */
    public String firstText = "";
    public String secondText = "";

    public RoadbookConfirmDialog(Context context) {
        super(context);
        buildViews();
    }

    private void loadColors() {
        bgColor = ThemeManager.resolveColor(0xFF1A1A2A, ThemeManager.getSurfaceVariantColor());
        cardColor = ThemeManager.resolveColor(0x40000000, ThemeManager.getShadowColor());
        titleColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
    }

    private void buildViews() {
        loadColors();
        // Clears the old tree so the rebuild from reset() replaces it instead of adding a second
        // root.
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
        // Height 0 with weight 1 lets the scroll area take the space left under the header.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f);
        scroll.setLayoutParams(scrollLp);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), DisplayUtils.getScaledPx(14),
                DisplayUtils.getPadding(), DisplayUtils.getScaledPx(16));
        scroll.addView(content);
        root.addView(scroll);

        TextView prompt = new TextView(ctx);
        prompt.setText(ResourceIds2.CONFIRM_PROMPT);
        prompt.setTextColor(labelColor);
        prompt.setTextSize(DisplayUtils.applyScale(15f));
        prompt.setTypeface(FontLoader.getRegularTypeface(ctx));
        FontLoader.applyTextFlags(prompt);
        content.addView(prompt);

        // createCard returns an empty styled card; the row of values is added to it here.
        LinearLayout card = createCard(ctx);

        LinearLayout valuesRow = new LinearLayout(ctx);
        valuesRow.setOrientation(LinearLayout.HORIZONTAL);
        valuesRow.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Plain views are created here because createValueColumn styles and attaches the view it
        // is given, and the fields must point to those same instances.
        firstValueView = new TextView(ctx);
        secondValueView = new TextView(ctx);

        // Each column has weight 1, so the two values share the card width equally.
        valuesRow.addView(createValueColumn(ctx, ctx.getString(ResourceIds2.FIRST_VALUE_LABEL), firstValueView));
        valuesRow.addView(createValueColumn(ctx, ctx.getString(ResourceIds2.SECOND_VALUE_LABEL), secondValueView));
        card.addView(valuesRow);

        content.addView(card);

        LinearLayout buttonRow = new LinearLayout(ctx);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        btnRowLp.topMargin = DisplayUtils.getScaledPx(16);
        buttonRow.setLayoutParams(btnRowLp);

        // The cancel label comes from the platform's own string resource; the confirm label comes
        // from the app resources.
        TextView cancelBtn = TintHelper.makeTintButton(ctx, ctx.getString(android.R.string.cancel),
                0xB3FFFFFF,
                v -> { if (listener != null) listener.onCancelClicked(); });

        TextView confirmBtn = TintHelper.makeTintButton(ctx, ctx.getString(ResourceIds2.CONFIRM_LABEL),
                0xFF4CAF50,
                v -> { if (listener != null) listener.onConfirmClicked(); });

        // Width 0 with weight 1 on both buttons splits the row in half; the right margin on cancel
        // separates them.
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        cancelLp.rightMargin = DisplayUtils.getScaledPx(8);
        buttonRow.addView(cancelBtn, cancelLp);

        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        buttonRow.addView(confirmBtn, confirmLp);

        content.addView(buttonRow);
    }

    /**
     * Same layout as the adjust panel's header, but the back button reports onCancelClicked.
     */
    public final LinearLayout createHeader(Context ctx) {
        LinearLayout bar = new LinearLayout(ctx);
        UiStyles.styleBar(bar);

        ImageButton back = new ImageButton(ctx);
        back.setImageDrawable(DisplayUtils.createChevronLeft(ctx));
        UiStyles.styleIconButton(back);
        back.setOnClickListener(v -> {
            if (listener != null) listener.onCancelClicked();
        });
        bar.addView(back);

        TextView title = new TextView(ctx);
        title.setText(ResourceIds2.CONFIRM_TITLE);
        title.setTextColor(titleColor);
        title.setTextSize(DisplayUtils.applyScale(18f));
        title.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(title);
        title.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(lp);
        bar.addView(title);

        return bar;
    }

    /**
     * Returns a rounded, padded card with no children; the caller fills it.
     */
    public final LinearLayout createCard(Context ctx) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(cardColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        card.setBackground(bg);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin is larger than the bottom one, which separates the card from the prompt
        // above it.
        cardLp.setMargins(0, DisplayUtils.getScaledPx(12), 0, DisplayUtils.getScaledPx(6));
        card.setLayoutParams(cardLp);
        return card;
    }

    /**
     * The text is stored before the views are touched, so a later reset() can restore it. For
     * example, setValues(null, "5 km") leaves firstText empty and secondText "5 km".
     */
    public void setValues(String current, String updated) {
        firstText = current != null ? current : "";
        secondText = updated != null ? updated : "";
        if (firstValueView != null) firstValueView.setText(firstText);
        if (secondValueView != null) secondValueView.setText(secondText);
    }

    /**
     * Builds a weighted, centered column with a label above the given value view. It styles that
     * view in place, so the caller's reference stays valid.
     */
    public final LinearLayout createValueColumn(Context ctx, String title, TextView valueView) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setLayoutParams(new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));

        TextView label = new TextView(ctx);
        label.setText(title);
        label.setTextColor(labelColor);
        label.setTextSize(DisplayUtils.applyScale(15f));
        label.setTypeface(FontLoader.getRegularTypeface(ctx));
        FontLoader.applyTextFlags(label);
        label.setGravity(Gravity.CENTER);
        col.addView(label);

        valueView.setTextColor(accentColor);
        valueView.setTextSize(DisplayUtils.applyScale(26f));
        valueView.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(valueView);
        valueView.setGravity(Gravity.CENTER);
        // Turning off font padding keeps the large digits close to the 6-scaled-pixel top margin.
        valueView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams valueLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        valueLp.topMargin = DisplayUtils.getScaledPx(6);
        valueView.setLayoutParams(valueLp);
        col.addView(valueView);

        return col;
    }

    public void setListener(ConfirmDialogListener listener) {
        // No views change here; only the click handlers read the field.
        this.listener = listener;
    }

    @Override
    public void reset() {
        // The cached strings are passed back into setValues so the newly created value views show
        // the same text as before the rebuild.
        buildViews();
        setValues(firstText, secondText);
    }
}
