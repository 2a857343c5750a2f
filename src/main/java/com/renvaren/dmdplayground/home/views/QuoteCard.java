/*
 * Shows a daily quote as a full-size panel: a fixed bar at the top with a back arrow and a title,
 * and below it a scrolling column with an optional question card, the reply card and a publish
 * date. rebuildContent discards and rebuilds the whole view tree under root whenever the quote is
 * set or the theme is reset. Because of this, no child view is kept in a field, and every colour
 * comes from the fields that loadColors fills. Taps on the back arrow or anywhere on the bar go to
 * the single OnBackClickListener.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.DailyQuoteApi;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.FadingScrollView;

import java.text.DateFormat;
import java.util.Date;

public class QuoteCard implements Resettable {

    /**
     * Called when the back arrow or the top bar is tapped; nothing happens while no listener is
     * set.
     */
    public interface OnBackClickListener {
        void onClick();
    }

    public final Context context;
    public final FrameLayout root;
    public OnBackClickListener listener;
    /**
     * Null until setQuote is called; a null quote or an empty reply shows the empty message.
     */
    public DailyQuoteApi.Quote quote;

    /**
     * loadColors fills these colours. Views and the arrow bitmap copy them when built, so reset
     * rebuilds everything after reloading them.
     */
    public int backgroundColor;
    public int accentColor;
    public int subtitleColor;
    public int quoteColor;
    public int emptyTextColor;
    public int cardColor;
    public int quoteMarkColor;

    public QuoteCard(Context context) {
        this.context = context;
        // The colours must be loaded before rebuildContent reads them.
        loadColors();

        root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // A clickable root consumes touches on empty areas, so they do not pass through to views
        // behind the card.
        root.setClickable(true);

        rebuildContent();
    }

    private void loadColors() {
        backgroundColor = ThemeManager.getSurfaceVariantColor();
        accentColor = ThemeManager.getOnSurfaceColor();
        subtitleColor = ThemeManager.resolveColor(0xFFB8C2D4, ThemeManager.getSecondaryTextColor());
        quoteColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        emptyTextColor = ThemeManager.resolveColor(0xFF6A7488, ThemeManager.getHintColor());
        cardColor = ThemeManager.getShadowColor();
        quoteMarkColor = ThemeManager.getSelectedColor();
    }

    private void rebuildContent() {
        // Clears the previous tree so that repeated rebuilds do not stack scroll views and bars.
        root.removeAllViews();
        root.setBackgroundColor(backgroundColor);

        FadingScrollView scrollView = new FadingScrollView(context);
        DisplayUtils.styleScrollbar(scrollView);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // This offset matches the bar's 56 scaled px height, so the first card starts just below
        // the bar that is drawn over it.
        scrollParams.topMargin = DisplayUtils.getScaledPx(56);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = DisplayUtils.getScaledPx(16);
        // The larger bottom padding leaves space after the last item when the column is scrolled
        // to its end.
        contentLayout.setPadding(padding, padding, padding, DisplayUtils.getScaledPx(24));

        // The reply decides the branch, so a question without a reply still shows only the empty
        // message.
        if (quote != null && quote.reply != null && !quote.reply.isEmpty()) {
            if (quote.question != null && !quote.question.isEmpty()) {
                contentLayout.addView(createQuoteCard(quote.question, subtitleColor, DisplayUtils.applyScale(17), false));
            }

            LinearLayout replyCard = createQuoteCard(quote.reply, quoteColor, DisplayUtils.applyScale(19), true);
            // This cast works because createQuoteCard always sets LinearLayout params; the margin
            // separates the reply from the question.
            LinearLayout.LayoutParams replyParams = (LinearLayout.LayoutParams) replyCard.getLayoutParams();
            replyParams.topMargin = DisplayUtils.getScaledPx(10);
            replyCard.setLayoutParams(replyParams);
            contentLayout.addView(replyCard);

            // publishedAt is treated as seconds, and zero or a negative value means no date line
            // is shown.
            if (quote.publishedAt > 0) {
                // Formats the date with the medium style of the default locale. The 1000L keeps
                // the multiplication in long arithmetic; for example, 3,000,000 seconds become
                // 3,000,000,000 ms, which is past the int limit.
                String dateText = DateFormat.getDateInstance(DateFormat.MEDIUM)
                        .format(new Date(quote.publishedAt * 1000L));
                TextView dateView = createMessageView(dateText);
                LinearLayout.LayoutParams dateParams = (LinearLayout.LayoutParams) dateView.getLayoutParams();
                dateParams.topMargin = DisplayUtils.getScaledPx(12);
                dateView.setLayoutParams(dateParams);
                contentLayout.addView(dateView);
            }
        } else {
            contentLayout.addView(createMessageView(context.getString(ResourceIds2.quoteEmptyText)));
        }

        scrollView.addView(contentLayout);
        // Added after the scroll view, so the bar is drawn on top of it.
        root.addView(scrollView);
        root.addView(createFooter());
    }

    /**
     * Dim text used for both the empty message and the date; it sets LinearLayout params, which
     * callers cast and adjust.
     */
    public final TextView createMessageView(String message) {
        TextView view = new TextView(context);
        view.setText(message);
        view.setTextColor(emptyTextColor);
        view.setTypeface(FontLoader.getDefaultRegular(context));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        FontLoader.applyTextFlags(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return view;
    }

    /**
     * Builds a rounded card in which the text takes the remaining width. With emphasize set, it
     * adds a large opening quote mark on the left and uses the heavier default typeface.
     */
    public final LinearLayout createQuoteCard(String text, int color, float textSize, boolean emphasize) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        // With baseline alignment turned off, the tall mark and the text are placed by gravity
        // rather than lined up on the first text baseline.
        card.setBaselineAligned(false);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(cardColor);
        drawable.setCornerRadius(DisplayUtils.getScaledPx(12));
        card.setBackground(drawable);
        int padding = DisplayUtils.getScaledPx(14);
        card.setPadding(padding, padding, padding, padding);
        card.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        if (emphasize) {
            TextView quoteMark = new TextView(context);
            quoteMark.setText("“");
            quoteMark.setTextColor(quoteMarkColor);
            quoteMark.setTypeface(FontLoader.getDefaultTypeface(context));
            quoteMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(34));
            // Removes the font's extra top and bottom space, so the large glyph does not make the
            // card taller.
            quoteMark.setIncludeFontPadding(false);
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            markParams.setMargins(0, 0, DisplayUtils.getScaledPx(10), 0);
            quoteMark.setLayoutParams(markParams);
            card.addView(quoteMark);
        }

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTypeface(emphasize ? FontLoader.getDefaultTypeface(context)
                : FontLoader.getDefaultRegular(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        FontLoader.applyTextFlags(textView);
        // Adds 3 scaled px to each line height, with a multiplier of 1.
        textView.setLineSpacing(DisplayUtils.getScaledPx(3), 1);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        card.addView(textView);
        return card;
    }

    private LinearLayout createFooter() {
        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBackground(UiStyles.createBarBackground());

        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.getScaledPx(56));
        // Top gravity places this bar at the top of root, above the space reserved by the scroll
        // view's top margin.
        footerParams.gravity = Gravity.TOP;
        footer.setLayoutParams(footerParams);
        footer.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(10),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(10));

        ImageButton iconButton = new ImageButton(context);
        iconButton.setImageDrawable(createBackIcon());
        UiStyles.styleIconButton(iconButton);
        // The button handles its own taps, so both the button and the bar call the same listener.
        iconButton.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        footer.addView(iconButton);

        TextView footerText = new TextView(context);
        footerText.setText(ResourceIds2.quoteCardTitle);
        footerText.setTextColor(accentColor);
        // setTextSize without a unit uses scaled pixels (sp).
        footerText.setTextSize(DisplayUtils.applyScale(18));
        footerText.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(footerText);
        footerText.setPadding(DisplayUtils.getScaledPx(12), 0, 0, 0);
        // Kept to one line; with zero width and weight 1, the title fills the space the button
        // leaves.
        footerText.setMaxLines(1);
        footerText.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        ));
        footer.addView(footerText);

        footer.setClickable(true);
        footer.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        DisplayUtils.attachPressFeedback(footer);
        return footer;
    }

    /**
     * Draws a left-pointing chevron. For a 28 px bitmap, center is 14 and half is 8.4, giving the
     * points (18.2, 5.6), (9.8, 14) and (18.2, 22.4).
     */
    private Drawable createBackIcon() {
        int size = DisplayUtils.getScaledPx(28);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(accentColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DisplayUtils.getScaledPx(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float center = size / 2f;
        float half = size * 0.3f;

        Path path = new Path();
        path.moveTo(center + half * 0.5f, center - half);
        path.lineTo(center - half * 0.5f, center);
        path.lineTo(center + half * 0.5f, center + half);

        canvas.drawPath(path, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public View getRootView() {
        return root;
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        this.listener = listener;
    }

    public void setQuote(DailyQuoteApi.Quote quote) {
        this.quote = quote;
        // Rebuilds right away, so the card shows the new quote, or the empty message when the
        // quote is null.
        rebuildContent();
    }

    @Override
    public void reset() {
        loadColors();
        // A full rebuild is needed because every view and the arrow bitmap still hold the old
        // colours.
        rebuildContent();
    }
}
