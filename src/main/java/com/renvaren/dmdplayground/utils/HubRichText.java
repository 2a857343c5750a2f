package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * A rich-text field: B / I / U toolbar buttons that toggle bold / italic / underline on the
 * current selection of a borderless {@link DmdEditText}, plus a plain-{@link String} HTML
 * (de)serialize pair.
 */
public final class HubRichText {

    private static final String TAG = "HubRichText";

    // Crude "does this String look like HTML already" sniff. Anything tag-shaped is rendered,
    // plain text is escaped so stray '<' characters can't vanish into the parser.
    private static final Pattern TAG_PATTERN = Pattern.compile("<\\s*/?\\s*[a-zA-Z][^>]*>");

    private HubRichText() {}

    /**
     * Build a rich editor (toolbar + input) into {@code host} and preload {@code html}.
     * Returns the EditText so callers can read it back with {@link #toHtml}.
     */
    public static EditText addEditor(Context context, LinearLayout host, String html) {
        LinearLayout editorBox = new LinearLayout(context);
        editorBox.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(HubUi.well());
        inputBg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // Math.max(1, ...) keeps the stroke at least one pixel wide on low-density screens.
        inputBg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), HubUi.controlStroke());
        editorBox.setBackground(inputBg);
        // Clipping keeps the toolbar and the divider inside the box's rounded corners.
        editorBox.setClipToOutline(true);
        editorBox.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Toolbar above the input, separated from it by a hairline divider.
        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
        editorBox.addView(toolbar);

        View divider = new View(context);
        divider.setBackgroundColor(HubUi.hairline());
        editorBox.addView(divider, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, DisplayUtils.getScaledPx(1))));

        EditText editor = new DmdEditText(context);
        editor.setTextColor(HubUi.text());
        editor.setHintTextColor(HubUi.textDim());
        editor.setTextSize(DisplayUtils.applyScale(17));
        editor.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(editor);
        editor.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));
        editor.setMinLines(4);
        editor.setMaxLines(12);
        editor.setGravity(Gravity.TOP | Gravity.START);
        editor.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // This drops the EditText's own background, so the box's rounded drawable is the only
        // frame.
        editor.setBackground(null);
        // Null or empty input leaves the editor empty so its hint can show.
        if (html != null && !html.isEmpty()) {
            editor.setText(fromHtml(html), TextView.BufferType.SPANNABLE);
        }
        editorBox.addView(editor, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        toolbar.addView(toolKey(context, "B", FontCache.getBold(context), Typeface.NORMAL, false,
                v -> toggleStyle(editor, Typeface.BOLD)));
        toolbar.addView(toolKey(context, "I", FontCache.getRegular(context), Typeface.ITALIC, false,
                v -> toggleStyle(editor, Typeface.ITALIC)));
        toolbar.addView(toolKey(context, "U", FontCache.getRegular(context), Typeface.NORMAL, true,
                v -> toggleUnderline(editor)));

        host.addView(editorBox);
        return editor;
    }

    /**
     * Serialize the editor's content to HTML. Returns "" when empty.
     */
    public static String toHtml(EditText editor) {
        if (editor == null) return "";
        CharSequence text = editor.getText();
        if (text == null || text.length() == 0) return "";
        try {
            // getText() on an EditText normally yields a Spanned Editable, so the toHtml branch is
            // the usual path. With the consecutive flag, each line is written as its own
            // paragraph.
            String html = (text instanceof Spanned)
                    ? Html.toHtml((Spanned) text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
                    : text.toString().trim();
            return html.trim();
        } catch (Throwable t) {
            Log.w(TAG, "HTML serialize failed: " + t.getMessage());
            // The fallback keeps the characters but drops all styling.
            return text.toString().trim();
        }
    }

    /** HTML (or plain text) to a plain display String. */
    public static String plain(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Text without tags is trimmed but not parsed, so entity-like sequences such as "&amp;"
        // stay literal.
        if (!looksLikeHtml(raw)) return raw.trim();
        try {
            return Html.fromHtml(raw, Html.FROM_HTML_MODE_COMPACT).toString().trim();
        } catch (Throwable t) {
            // On a parse failure the raw string comes back untrimmed, tags included.
            return raw;
        }
    }

    /** HTML (or plain text) to Spanned for display or editing. */
    public static CharSequence fromHtml(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Plain text is escaped and each newline becomes <br>, so line breaks survive compact
        // parsing. For example, "a < b\nc" becomes "a &lt; b<br>c".
        String html = looksLikeHtml(raw) ? raw
                : Html.escapeHtml(raw).replace("\n", "<br>");
        try {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } catch (Throwable t) {
            Log.w(TAG, "HTML parse failed: " + t.getMessage());
            return raw;
        }
    }

    private static boolean looksLikeHtml(String raw) {
        // find() rather than matches(), so a single tag-shaped substring anywhere makes the whole
        // string HTML. For example, "x <b>y" is parsed, not escaped.
        return TAG_PATTERN.matcher(raw).find();
    }

    /** A square B / I / U toolbar key. */
    private static TextView toolKey(Context context, String label, Typeface face, int style,
                                    boolean underline, View.OnClickListener onClick) {
        TextView key = new TextView(context);
        key.setText(label);
        key.setTextColor(HubUi.text());
        key.setTextSize(DisplayUtils.applyScale(17));
        key.setTypeface(face, style);
        FontCache.applySharpRendering(key);
        if (underline) key.setPaintFlags(key.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        key.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(HubUi.control());
        bg.setCornerRadius(DisplayUtils.getScaledPx(8));
        bg.setStroke(Math.max(1, DisplayUtils.getScaledPx(1)), HubUi.controlStroke());
        key.setBackground(bg);
        int side = DisplayUtils.getScaledPx(44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(side, side);
        lp.setMarginEnd(DisplayUtils.getScaledPx(8));
        key.setLayoutParams(lp);
        key.setClickable(true);
        DisplayUtils.attachPressFeedback(key);
        key.setOnClickListener(onClick);
        return key;
    }

    /**
     * Toggle a character style on the current selection: strip a span of that style that
     * covers the whole selection, otherwise apply the style to it. Tapping a toolbar key
     * with no selection is a no-op.
     */
    private static void toggleStyle(EditText editor, int style) {
        // The selection end can come before the start when the user drags backwards, so min/max
        // normalise it to start <= end.
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        // A negative start means there is no cursor, and start == end is a bare caret. Neither has
        // a range to style.
        if (start < 0 || start == end) return;
        Editable text = editor.getText();
        for (StyleSpan span : text.getSpans(start, end, StyleSpan.class)) {
            // Only a single span that covers the whole selection counts as "already styled", and
            // removing it strips the style from its full range, including text outside the
            // selection. Partly overlapping or adjacent spans fall through, and a new span is
            // layered over them.
            if (span.getStyle() == style && text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                text.removeSpan(span);
                return;
            }
        }
        // With exclusive-exclusive flags, text typed at either edge of the range does not inherit
        // the style.
        text.setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void toggleUnderline(EditText editor) {
        int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
        if (start < 0 || start == end) return;
        Editable text = editor.getText();
        for (UnderlineSpan span : text.getSpans(start, end, UnderlineSpan.class)) {
            // Same rule as toggleStyle: one span must cover the whole selection, and removing it
            // clears its entire range.
            if (text.getSpanStart(span) <= start && text.getSpanEnd(span) >= end) {
                text.removeSpan(span);
                return;
            }
        }
        text.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
