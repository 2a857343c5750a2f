/*
 * Builds an issue-report dialog as an overlay view added to a caller's FrameLayout, and keeps the
 * typed text as a draft in SharedPreferences so it survives closing and reopening.
 * showReportDialog assembles the overlay, restores any stored draft into the field, and saves the
 * text on every edit. On send it checks for at least ten visible characters, then passes a
 * whitespace-collapsed string to the listener. Discard and a successful send both clear the stored
 * draft before removing the overlay. Detaching the overlay may write the current text back
 * synchronously. The draft helpers, colour getters and makeChip are public static and share the
 * one preference key.
 */
package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeManager;

public abstract class DraftDialogs {

    /**
     * Preference file and key for the single report draft; reading, writing and clearing all use
     * this same pair.
     */
    private static final String PREFS = "DMDPlayground";
    private static final String KEY_REPORT_DRAFT = "issue_report_draft";

    /**
     * Receives the normalized report text only after validation passes, and runs before the
     * overlay is removed.
     */
    public interface OnSubmitListener {
        void onSubmit(String text);
    }

    /**
     * Returns without showing anything if the context or host is null. Each call adds a new
     * overlay, so two calls stack two dialogs that share one stored draft.
     */
    public static void showReportDialog(final Context ctx, final FrameLayout hostContainer, final OnSubmitListener listener) {
        if (ctx == null || hostContainer == null) return;

        final FrameLayout overlay = new FrameLayout(ctx);
        overlay.setBackgroundColor(DialogManager.scrimColor());
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // A clickable, focusable scrim consumes touches outside the card so views underneath do
        // not receive them; no click listener is set, so tapping the scrim does not close the
        // dialog.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        final LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(DialogManager.createPanelBackground());
        card.setPadding(
                DisplayUtils.getScaledPx(20),
                DisplayUtils.getScaledPx(20),
                DisplayUtils.getScaledPx(20),
                DisplayUtils.getScaledPx(20)
        );

        final LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardLp.gravity = Gravity.CENTER;
        // Side and vertical margins keep the card off the screen edges while its width is
        // MATCH_PARENT.
        cardLp.setMargins(
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(32),
                DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(32)
        );
        card.setLayoutParams(cardLp);

        TextView tvTitle = new TextView(ctx);
        tvTitle.setText(ResourceIds2.issueReportTitle);
        tvTitle.setTextColor(getTextColor());
        tvTitle.setTextSize(DisplayUtils.applyScale(20f));
        tvTitle.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(tvTitle);
        tvTitle.setPadding(0, 0, 0, DisplayUtils.getScaledPx(12));
        card.addView(tvTitle);

        TextView tvIntro = new TextView(ctx);
        tvIntro.setText(ResourceIds2.issueReportIntro);
        tvIntro.setTextColor(getSubtextColor());
        tvIntro.setTextSize(DisplayUtils.applyScale(15f));
        tvIntro.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(tvIntro);
        tvIntro.setLineSpacing(0, 1.15f);
        tvIntro.setPadding(0, 0, 0, DisplayUtils.getScaledPx(16));
        card.addView(tvIntro);

        // The field sits in its own scroll view, which is itself inside centerScroll further down.
        final FadingScrollView inputScroll = new FadingScrollView(ctx);
        DisplayUtils.styleScrollbar(inputScroll);
        inputScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        final EditText input = new StyledEditText(ctx);
        input.setHint(ResourceIds2.issueReportHint);
        input.setHintTextColor(getHintColor());
        input.setTextColor(getTextColor());
        input.setTextSize(DisplayUtils.applyScale(15f));
        input.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(input);
        input.setGravity(Gravity.TOP | Gravity.START);
        // Multi-line input lets Enter insert newlines; the send handler later collapses them into
        // single spaces.
        input.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        );

        // NO_EXTRACT_UI stops the keyboard from replacing the screen with its full-screen editor,
        // so the card stays visible while typing.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        // The field grows from 5 to 8 lines of text; past 8 lines the EditText scrolls its own
        // content.
        input.setMinLines(5);
        input.setMaxLines(8);
        input.setVerticalScrollBarEnabled(true);
        input.setPadding(
                DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(12)
        );

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(getFieldFillColor());
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        bg.setStroke(DisplayUtils.getScaledPx(1), getFieldStrokeColor());
        input.setBackground(bg);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        inputScroll.addView(input);
        card.addView(inputScroll);

        // loadDraft yields an empty string when nothing is stored or preferences cannot be read,
        // so isEmpty alone decides restoration and no null check is needed.
        final String restored = loadDraft(ctx);
        final boolean hasRestored = !restored.isEmpty();
        if (hasRestored) {
            input.setText(restored);
            // Places the caret after the last restored character so typing continues the draft.
            input.setSelection(restored.length());
        }

        final TextView tvSaved = new TextView(ctx);
        tvSaved.setText(ResourceIds2.issueReportDraftRestored);
        tvSaved.setTextColor(getSubtextColor());
        tvSaved.setTextSize(DisplayUtils.applyScale(15f));
        tvSaved.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(tvSaved);
        tvSaved.setPadding(0, DisplayUtils.getScaledPx(8), 0, 0);
        // The "draft restored" note is shown only when a draft was loaded.
        tvSaved.setVisibility(hasRestored ? View.VISIBLE : View.GONE);
        card.addView(tvSaved);

        // Added after setText so restoring the draft does not trigger a save or hide the restored
        // note straight away.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every change with apply, so keystrokes do not block on disk. An emptied
                // field removes the key through writeDraft. The restored note is hidden on the
                // first edit.
                saveDraft(ctx, s == null ? "" : s.toString(), false);
                if (tvSaved.getVisibility() == View.VISIBLE) {
                    tvSaved.setVisibility(View.GONE);
                }
            }
        });

        final TextView tvError = new TextView(ctx);
        tvError.setText(ResourceIds2.issueReportTooShort);
        // Fixed ARGB colour, not resolved through the theme like the other texts here.
        tvError.setTextColor(0xFFE53935);
        tvError.setTextSize(DisplayUtils.applyScale(13f));
        tvError.setTypeface(FontLoader.getDefaultRegular(ctx));
        FontLoader.applyTextFlags(tvError);
        tvError.setPadding(0, DisplayUtils.getScaledPx(8), 0, 0);
        tvError.setVisibility(View.GONE);
        card.addView(tvError);

        final LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowLp.topMargin = DisplayUtils.getScaledPx(16);
        btnRow.setLayoutParams(rowLp);

        TextView btnClear = makeChip(ctx, ctx.getString(ResourceIds2.issueReportDiscard), getChipFillColor());
        TextView btnSend = makeChip(ctx, ctx.getString(ResourceIds2.issueReportSend), getPrimaryColor());

        // Zero width with weight 1 on both chips splits the row evenly; the inner 8-unit margins
        // leave a gap of 16 scaled units between them.
        LinearLayout.LayoutParams lpClear = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lpClear.rightMargin = DisplayUtils.getScaledPx(8);
        btnClear.setLayoutParams(lpClear);

        LinearLayout.LayoutParams lpSend = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lpSend.leftMargin = DisplayUtils.getScaledPx(8);
        btnSend.setLayoutParams(lpSend);

        btnRow.addView(btnClear);
        btnRow.addView(btnSend);
        card.addView(btnRow);

        // Shared by discard and send. The keyboard is hidden before removeView because the field
        // loses its window token once detached. IME exceptions are swallowed so the overlay is
        // still removed.
        final Runnable closeOverlay = () -> {
            try {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            } catch (Exception ignored) {
            }
            hostContainer.removeView(overlay);
        };

        // Clears the draft with a blocking commit before closing, so the detach listener then
        // finds no stored draft and writes nothing back.
        btnClear.setOnClickListener(v -> {
            clearDraft(ctx);
            closeOverlay.run();
        });

        btnSend.setOnClickListener(v -> {
            // A null Editable is treated as empty text, which then fails the length check below.
            String current = input.getText() != null ? input.getText().toString() : "";

            // Count visible characters (ignoring whitespace, zero-width space and BOM), stopping at 10
            int nonWs = 0;
            // Counts visible code points only up to the threshold. Example: "  hi there  " counts
            // h,i,t,h,e,r,e = 7 and is rejected; "hello world!" reaches 10 at the 'd' and stops.
            int i = 0;
            while (i < current.length()) {
                int cp = Character.codePointAt(current, i);
                // isSpaceChar also catches Unicode space separators such as no-break space, which
                // isWhitespace excludes; zero-width space and BOM are excluded explicitly because
                // neither test flags them.
                if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp) && cp != 0x200B && cp != 0xFEFF) {
                    nonWs++;
                }
                // Advances by one or two chars, so a surrogate pair such as an emoji counts as a
                // single visible character.
                i += Character.charCount(cp);
                if (nonWs >= 10) break;
            }

            // On failure the dialog stays open, the draft is kept, and focus returns to the field.
            if (nonWs < 10) {
                tvError.setVisibility(View.VISIBLE);
                input.requestFocus();
                return;
            }

            // Turns every whitespace run, newlines included, into one space and trims the ends:
            // "Line one\n\n  line two " becomes "Line one line two".
            String normalized = current.replaceAll("\\s+", " ").trim();
            // Cleared before the listener and closeOverlay run, so the detach hook does not save
            // the sent text again.
            clearDraft(ctx);

            if (listener != null) listener.onSubmit(normalized);
            closeOverlay.run();
        });

        // Fires whenever the overlay leaves the window, both when closeOverlay removes it and when
        // an ancestor is detached.
        overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                CharSequence cs = input.getText();
                String current = cs == null ? "" : cs.toString();
                // Writes with a blocking commit, but only when both the field and the stored draft
                // are non-empty; after discard or send the draft is already cleared, so nothing is
                // written.
                if (!current.isEmpty() && !loadDraft(ctx).isEmpty()) {
                    saveDraft(ctx, current, true);
                }
            }
        });

        // fillViewport stretches centerWrap to at least the viewport height so CENTER_VERTICAL can
        // centre the card; when the card is taller, for example with the keyboard open, the
        // ScrollView lets it scroll.
        final ScrollView centerScroll = new ScrollView(ctx);
        centerScroll.setFillViewport(true);
        centerScroll.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        final LinearLayout centerWrap = new LinearLayout(ctx);
        centerWrap.setOrientation(LinearLayout.VERTICAL);
        centerWrap.setGravity(Gravity.CENTER_VERTICAL);
        centerWrap.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        centerWrap.addView(card);
        centerScroll.addView(centerWrap);
        overlay.addView(centerScroll);

        // The overlay is attached before focus registration. The post below defers requestFocus
        // and showSoftInput until the field has been attached and laid out.
        hostContainer.addView(overlay);
        FocusNavigator.register(overlay, null);
        input.post(() -> {
            input.requestFocus();
            try {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Never returns null: readDraft defaults to "" and turns exceptions into "".
     */
    public static String loadDraft(Context ctx) {
        return readDraft(ctx);
    }

    public static void saveDraft(Context ctx, String text, boolean sync) {
        writeDraft(ctx, text, sync);
    }

    /**
     * Uses commit, which blocks until written, unlike the per-keystroke save; failures are
     * swallowed silently.
     */
    public static void clearDraft(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_REPORT_DRAFT)
                    .commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each colour getter passes a fixed ARGB fallback and the theme's value to
     * ThemeManager.resolveColor, which decides which one is used.
     */
    public static int getPrimaryColor() {
        return ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
    }

    public static int getHintColor() {
        return ThemeManager.resolveColor(0x60FFFFFF, ThemeManager.getHintColor());
    }

    public static int getFieldFillColor() {
        return ThemeManager.resolveColor(0xFF2A2A4E, ThemeManager.getDividerColor());
    }

    public static int getFieldStrokeColor() {
        return ThemeManager.resolveColor(0x55FFFFFF, ThemeManager.getOverlayColor());
    }

    public static int getChipFillColor() {
        return ThemeManager.resolveColor(0x66FFFFFF, ThemeManager.getHintColor());
    }

    public static int getTextColor() {
        return ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
    }

    public static int getSubtextColor() {
        return ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
    }

    public static int toPixels(Context context, int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    public static String readDraft(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REPORT_DRAFT, "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Null or empty text removes the key rather than storing "", so readers fall back to their
     * default.
     */
    public static void writeDraft(Context ctx, String text, boolean sync) {
        try {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (text == null || text.isEmpty()) {
                editor.remove(KEY_REPORT_DRAFT);
            } else {
                editor.putString(KEY_REPORT_DRAFT, text);
            }
            // sync chooses commit, which writes before returning, or apply, which updates memory
            // now and disk later; the detach hook uses the blocking path.
            if (sync) {
                editor.commit();
            } else {
                editor.apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rounded, filled action chip. Only the fill colour varies between callers; the text colour
     * always comes from getTextColor.
     */
    public static TextView makeChip(Context ctx, String text, int fillColor) {
        TextView chip = new TextView(ctx);
        chip.setText(text);
        chip.setTextColor(getTextColor());
        chip.setTextSize(DisplayUtils.applyScale(16f));
        chip.setTypeface(FontLoader.getDefaultTypeface(ctx));
        FontLoader.applyTextFlags(chip);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(toPixels(ctx, 20), toPixels(ctx, 12), toPixels(ctx, 20), toPixels(ctx, 12));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(toPixels(ctx, 12));
        bg.setColor(fillColor);
        chip.setBackground(bg);

        DisplayUtils.attachPressFeedback(chip);
        return chip;
    }
}
