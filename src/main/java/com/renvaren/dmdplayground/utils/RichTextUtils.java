package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Minimal in-editor rich text — a styling row (Bold / Italic / Underline) and an HTML bridge
 * for text stored as HTML.
 */
public abstract class RichTextUtils {

    /** A minimal rich-text editor: a style row on top, the input right under it. */
    public static EditText createRichTextEditor(Context ctx, LinearLayout form, String initialHtml) {
        // Card layout: a themed rounded container holding the style tools on top
        // and the input right below, hairline between.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(ThemeUtils.getCardColor());
        cardBg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // max(1, …) keeps the stroke visible when scaling rounds one pixel down to zero.
        cardBg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), ThemeUtils.getStrokeColor());
        card.setBackground(cardBg);
        // Clips the children to the rounded corners so the toolbar and editor don't paint over
        // them.
        card.setClipToOutline(true);
        card.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout toolbar = new LinearLayout(ctx);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DisplayUtils.getScaledPx(8);
        toolbar.setPadding(pad, pad, pad, pad);
        // The buttons are added further down, after the editor exists, because their listeners
        // capture it.
        card.addView(toolbar);

        View hairline = new View(ctx);
        hairline.setBackgroundColor(ThemeUtils.getTrackColor());
        card.addView(hairline, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, DisplayUtils.getScaledPx(1))));

        EditText editor = new StyledEditText(ctx);
        editor.setTextColor(ThemeUtils.getTextPrimaryColor());
        editor.setHintTextColor(ThemeUtils.getTextSecondaryColor());
        editor.setTextSize(DisplayUtils.applyScale(17.0F));
        editor.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(editor);
        editor.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));
        editor.setMinLines(4);
        editor.setMaxLines(12);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // With no background of its own, only the card's rounded surface shows.
        editor.setBackground(null); // the card provides the surface
        if (initialHtml != null && !initialHtml.isEmpty()) {
            editor.setText(parseHtml(initialHtml), TextView.BufferType.SPANNABLE);
        }
        card.addView(editor, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each label previews its own effect: bold through the typeface, italic through the style,
        // underline through a paint flag.
        toolbar.addView(createFormatButton(ctx, "B", FontLoader.getDefaultTypeface(ctx),
                Typeface.NORMAL, false, v -> toggleStyleSpan(editor, Typeface.BOLD)));
        toolbar.addView(createFormatButton(ctx, "I", FontLoader.getDefaultRegular(ctx),
                Typeface.ITALIC, false, v -> toggleStyleSpan(editor, Typeface.ITALIC)));
        toolbar.addView(createFormatButton(ctx, "U", FontLoader.getDefaultRegular(ctx),
                Typeface.NORMAL, true, v -> toggleUnderline(editor)));

        form.addView(card);
        return editor;
    }

    /** Parse an HTML string into styled text for the editor (never throws). */
    public static CharSequence parseHtml(String html) {
        // Null or empty input gives "", so the editor never shows the text "null".
        if (html == null || html.isEmpty()) return "";
        // Plain text is escaped and its newlines kept as <br>, so Html.fromHtml()
        // does not collapse them into one line.
        String bridge = containsHtml(html) ? html : Html.escapeHtml(html).replace("\n", "<br>");
        try {
            // SEPARATOR_LINE_BREAK_PARAGRAPH separates paragraphs by one newline, not a blank
            // line.
            return Html.fromHtml(bridge, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
        } catch (Throwable t) {
            // Fall back to the raw text when the markup cannot be parsed.
            Log.w("HubRichText", "HTML parse failed: " + t.getMessage());
            // The fallback shows the raw string, tags included, rather than losing the content.
            return html;
        }
    }

    // Matches opening/closing tags only (a `<` followed by an optional `/` and an
    // HTML tag name), so a stray `<` or `>` in plain text isn't a false HTML signal.
    public static final Pattern HTML_TAG_PATTERN = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");

    /**
     * True when the text contains real HTML markup (a `<tag>` / `</tag>` token), so HTML is
     * only parsed or stripped when it is actually HTML.
     */
    public static boolean containsHtml(String text) {
        // find(), not matches(): one tag anywhere is enough to treat the whole text as HTML.
        return HTML_TAG_PATTERN.matcher(text).find();
    }

    /**
     * Convert HTML into readable plain text, so {@code <p>hi</p>} shows as {@code hi} instead
     * of raw markup. Null/blank input → empty; input with no tags → returned trimmed.
     */
    public static String stripHtml(String text) {
        if (text == null || text.isEmpty()) return "";
        // Plain text (which may legitimately use < and >) is returned without parsing.
        if (!containsHtml(text)) return text.trim();
        try {
            CharSequence plain = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
            return plain.toString().trim();
        } catch (Throwable t) {
            return text;
        }
    }

    /** Serialize the editor back to an HTML string. */
    public static String toHtmlString(EditText et) {
        if (et == null) return "";
        Editable text = et.getText();
        // An empty editor gives "" rather than an empty paragraph element.
        if (text == null || text.length() == 0) return "";
        try {
            // Each line becomes its own paragraph, so line breaks survive a round trip through
            // parseHtml.
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim();
        } catch (Throwable t) {
            Log.w("HubRichText", "HTML serialize failed: " + t.getMessage());
            return text.toString().trim();
        }
    }

    public static void toggleStyleSpan(EditText et, int style) {
        // The selection may run backwards; min/max puts start first. A value of -1 means no
        // selection.
        int start = Math.min(et.getSelectionStart(), et.getSelectionEnd());
        int end = Math.max(et.getSelectionStart(), et.getSelectionEnd());
        if (start < 0 || start == end) return;
        Editable t = et.getText();
        StyleSpan[] spans = t.getSpans(start, end, StyleSpan.class);
        for (StyleSpan span : spans) {
            // Only a span covering the whole selection is removed, and it is removed whole: with
            // bold on 0–10, toggling 2–4 unbolds all of 0–10. Partial overlaps get a new span
            // instead.
            if (span.getStyle() == style
                    && t.getSpanStart(span) <= start && t.getSpanEnd(span) >= end) {
                t.removeSpan(span);
                return;
            }
        }
        // EXCLUSIVE_EXCLUSIVE: text typed at either edge of the range does not take the style.
        t.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void toggleUnderline(EditText et) {
        int start = Math.min(et.getSelectionStart(), et.getSelectionEnd());
        int end = Math.max(et.getSelectionStart(), et.getSelectionEnd());
        if (start < 0 || start == end) return;
        Editable t = et.getText();
        UnderlineSpan[] spans = t.getSpans(start, end, UnderlineSpan.class);
        for (UnderlineSpan span : spans) {
            // Any underline covering the whole selection is removed whole, as in toggleStyleSpan.
            if (t.getSpanStart(span) <= start && t.getSpanEnd(span) >= end) {
                t.removeSpan(span);
                return;
            }
        }
        t.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static TextView createFormatButton(Context ctx, String label, Typeface base,
            int style, boolean underline, View.OnClickListener listener) {
        TextView button = new TextView(ctx);
        button.setText(label);
        button.setTextColor(ThemeUtils.getTextPrimaryColor());
        button.setTextSize(DisplayUtils.applyScale(17.0F));
        button.setTypeface(base, style);
        FontLoader.applyTextFlags(button);
        if (underline) button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        button.setGravity(Gravity.CENTER);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeUtils.getBackgroundColor());
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), ThemeUtils.getStrokeColor());
        button.setBackground(bg);

        // A square button, 44 scaled pixels on each side.
        int size = DisplayUtils.getScaledPx(44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginEnd(DisplayUtils.getScaledPx(8));
        button.setLayoutParams(lp);
        button.setClickable(true);
        DisplayUtils.attachPressFeedback(button);
        button.setOnClickListener(listener);
        return button;
    }
}
