package com.renvaren.dmdplayground.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.StandardButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Installs a global focus-change listener on the Activity's decor view. When an
 * eligible {@link EditText} gains focus, the manager shows an overlay card at the
 * top of the screen with a proxy editor holding the field's current value and a
 * cancel/paste/confirm button row.
 *
 * The overlay is built by hand on a plain {@link FrameLayout} attached to
 * {@code android.R.id.content}. It is rebuilt only when the light/dark theme
 * differs from the one it was last painted for.
 */
public final class InputOverlayManager implements Themeable {

    private final Activity activity;

    /**
     * Set true while we are moving focus ourselves (during show and hide) so
     * our own focus transfer doesn't re-trigger the overlay.
     */
    private boolean suppressFocusListener = false;

    /**
     * Hint colors captured from {@link #proxyInput} when it is created, so
     * {@link #paintOverlay} can restore them in dark mode.
     */
    private ColorStateList defaultHintColors;

    /** Single daemon thread for reading the clipboard off the UI thread. */
    public static final ExecutorService CLIPBOARD_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "clipboard-io");
        t.setDaemon(true);
        return t;
    });

    private static final int COLOR_ACCENT = 0xFF00B4FF;
    private static final int COLOR_ACCENT_DARK = 0xFF007AA3;

    // Theme-dependent palette accessors. Called when the overlay's views are painted,
    // both on build and on applyTheme() repaint.
    private static int colorCardBg()      { return AppTheme.dyn(0xFF1A1A2A, AppTheme.surface()); }
    private static int colorCardStroke()  { return AppTheme.dyn(0xFF0A0A14, AppTheme.border()); }
    private static int colorText()        { return AppTheme.textPrimary(); }
    private static int colorNeutral()     { return AppTheme.dyn(0x40000000, AppTheme.surfaceVariant()); }

    /**
     * Tag this on any {@link EditText} that already provides its own input UI,
     * to opt it out of the global overlay's auto-intercept.
     */
    public static void skipForField(EditText et) {
        if (et == null) return;
        // Only Boolean.TRUE under this key opts a field out. See shouldShowOverlay.
        et.setTag(R.id.skip_input_overlay, Boolean.TRUE);
    }

    // ── Overlay UI ───────────────────────────────────────────────────────────

    /** Fullscreen dim container attached to {@code android.R.id.content}. */
    private FrameLayout overlayView;
    /** Whether the overlay was last painted for the light theme. */
    private boolean overlayBuiltLight;
    /** Card view inside {@link #overlayView}. */
    private LinearLayout card;
    /** Field label / prompt shown above {@link #proxyInput}. */
    private TextView hintLabel;
    /** Live edit target; mirrors the focused field's text and editing attributes. */
    private EditText proxyInput;
    /** The EditText the overlay is currently editing for. */
    private EditText currentSource;
    /** Snapshot of {@link #currentSource}'s text at show time; restored on cancel. */
    private CharSequence preOverlaySourceText;
    private TextView cancelBtn;
    private TextView pasteBtn;

    // ─────────────────────────────────────────────────────────────────────────

    public InputOverlayManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers the global focus-change listener on the Activity's decor view.
     */
    public void install() {
        // Each call adds another listener, and this class never removes one.
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener(this::onGlobalFocusChanged);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────────

    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (suppressFocusListener) return;
        // Focus moving to null or to a non-EditText view is ignored.
        if (!(newFocus instanceof EditText)) return;
        EditText target = (EditText) newFocus;
        if (!shouldShowOverlay(target)) return;
        showOverlay(target);
    }

    /**
     * Returns true when focus on {@code candidate} should swap in the overlay.
     * Opt-outs:
     * <ul>
     *   <li>{@link #proxyInput} itself — focusing it would re-trigger a loop</li>
     *   <li>fields that don't show the soft keyboard on focus</li>
     *   <li>any EditText flagged via {@link #skipForField(EditText)}</li>
     * </ul>
     */
    private boolean shouldShowOverlay(EditText candidate) {
        if (candidate == proxyInput) return false;
        // A field that opts out of keyboard presentation via showSoftInputOnFocus="false"
        // shouldn't pop the overlay either.
        if (!candidate.getShowSoftInputOnFocus()) return false;
        Object tag = candidate.getTag(R.id.skip_input_overlay);
        return !(tag instanceof Boolean && (Boolean) tag);
    }

    private void showOverlay(EditText forField) {
        currentSource = forField;
        // Copied to a String, so later edits to the source's Editable can't change the snapshot. A
        // null text becomes "".
        preOverlaySourceText = forField.getText() != null
                ? forField.getText().toString()
                : "";

        // Build the overlay tree on first use, or rebuild it when the theme
        // polarity has changed since it was last painted.
        if (overlayView == null || overlayBuiltLight != AppTheme.isLight()) {
            if (overlayView != null && overlayView.getParent() != null) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            buildOverlay();
        }

        mirrorFrom(forField);

        // Attach to window content with MATCH_PARENT for fullscreen coverage.
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A view can have only one parent, and addView fails if the overlay is still attached. It
        // is detached first so showing again while visible just re-adds it.
        if (overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
        content.addView(overlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Move focus to the proxy EditText inside the overlay, then explicitly
        // show the soft keyboard. Both steps run with suppressFocusListener
        // active so this transfer doesn't loop back.
        suppressFocusListener = true;
        // Posted so the focus move runs after the overlay has been added to the content view. The
        // flag stays true from here until the runnable ends, so every focus change in between,
        // including clearing focus from forField, is ignored.
        overlayView.post(() -> {
            try {
                // Source focus is cleared first so the proxy is the only focused editor.
                forField.clearFocus();
                proxyInput.requestFocus();
                proxyInput.setSelection(proxyInput.length());
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Makes the keyboard reconnect to the proxy, so it picks up the input type and
                    // IME options that mirrorFrom just copied from the source field.
                    imm.restartInput(proxyInput);
                    imm.showSoftInput(proxyInput, InputMethodManager.SHOW_IMPLICIT);
                }
            } finally {
                suppressFocusListener = false;
            }
        });
    }

    /**
     * Mirror the source field's text and editing attributes onto the proxy
     * EditText, and show its hint (or content description) as the label.
     */
    private void mirrorFrom(EditText src) {
        // Filters first: setText runs the proxy's filters, which until now are the previous field's.
        proxyInput.setFilters(src.getFilters());
        proxyInput.setText(src.getText());
        proxyInput.setHint(src.getHint());
        proxyInput.setInputType(src.getInputType());
        // Single-line unless the source's input type carries the multi-line flag.
        boolean single = (src.getInputType()
                & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0;
        proxyInput.setSingleLine(single);
        if (single) {
            proxyInput.setMaxLines(1);
            // Done on the keyboard confirms through the listener below. The no-extract and
            // no-fullscreen flags keep the overlay visible instead of a full-screen IME editor.
            proxyInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_DONE);
            proxyInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onConfirm();
                    return true;
                }
                return false;
            });
        } else {
            // Multi-line text grows up to 6 lines before scrolling.
            proxyInput.setMaxLines(6);
            proxyInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_FULLSCREEN
                    | EditorInfo.IME_ACTION_NONE);
            // The proxy is reused across fields. A Done listener left over from an earlier
            // single-line field would otherwise still confirm on a multi-line one.
            proxyInput.setOnEditorActionListener(null);
        }

        boolean isPassword = (src.getTransformationMethod()
                instanceof PasswordTransformationMethod);
        // Any password transformation on the source becomes the shared password mask. Any other
        // transformation, including null, is copied as is.
        if (isPassword) {
            proxyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            proxyInput.setTransformationMethod(src.getTransformationMethod());
        }

        CharSequence labelText = src.getHint();
        if (labelText == null || labelText.length() == 0) {
            labelText = src.getContentDescription();
        }
        hintLabel.setText(labelText != null ? labelText : "");
        // Hidden when neither a hint nor a content description is present.
        hintLabel.setVisibility((labelText == null || labelText.length() <= 0)
                ? View.GONE : View.VISIBLE);
    }

    private void hideOverlay() {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow needs a window token, and the token is null while the proxy is
        // detached.
        if (imm != null && proxyInput != null && proxyInput.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(proxyInput.getWindowToken(), 0);
        }
        // Removing the overlay and clearing the source's focus can move focus to another EditText.
        // Suppression keeps that from reopening the overlay.
        suppressFocusListener = true;
        try {
            if (overlayView != null && overlayView.getParent() != null) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            if (currentSource != null) {
                currentSource.clearFocus();
            }
        } finally {
            suppressFocusListener = false;
        }
        // Cleared last. onConfirm keeps its own reference because these fields are null after this
        // call.
        currentSource = null;
        preOverlaySourceText = null;
    }

    private void onCancel() {
        // A null snapshot means the overlay is already hidden, so nothing is restored.
        if (currentSource != null && preOverlaySourceText != null) {
            currentSource.setText(preOverlaySourceText);
            currentSource.setSelection(currentSource.length());
        }
        hideOverlay();
    }

    /** Apply edits back to {@link #currentSource} and fire its IME action. */
    private void onConfirm() {
        // Kept locally: hideOverlay() clears the field.
        EditText source = currentSource;
        if (source != null && proxyInput != null) {
            source.setText(proxyInput.getText());
            source.setSelection(source.length());
        }
        hideOverlay();
        if (source != null) {
            // Keeps only the action bits of imeOptions. For example, IME_FLAG_NO_EXTRACT_UI |
            // IME_ACTION_SEARCH yields IME_ACTION_SEARCH. Done, unspecified and none are not
            // forwarded. The action fires after hideOverlay has reset the suppress flag, so a Next
            // that focuses another field can open the overlay for it.
            int action = source.getImeOptions() & EditorInfo.IME_MASK_ACTION;
            boolean nonTrivial = action != EditorInfo.IME_ACTION_DONE
                    && action != EditorInfo.IME_ACTION_UNSPECIFIED
                    && action != EditorInfo.IME_ACTION_NONE;
            if (nonTrivial) {
                source.onEditorAction(action);
            }
        }
    }

    private void onPaste() {
        if (proxyInput == null) return;
        Context appCtx = activity.getApplicationContext();
        EditText target = proxyInput;
        // The clipboard is read on the shared single thread, so overlapping pastes complete in
        // order. The application context and the local target are captured so the background task
        // never reads the mutable fields.
        CLIPBOARD_IO.execute(() -> {
            String text = null;
            try {
                ClipboardManager cb = (ClipboardManager) appCtx.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cb != null ? cb.getPrimaryClip() : null;
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence cs = clip.getItemAt(0).coerceToText(appCtx);
                    if (cs != null) text = cs.toString();
                }
            } catch (Throwable ignored) {
                Log.w("InputOverlay",
                        "clipboard read failed: " + ignored.getMessage());
            }
            final String payload = text;
            target.post(() -> {
                // Drops the result if the overlay was rebuilt while the read ran (proxyInput
                // replaced) or if the target has no parent.
                if (proxyInput != target || target.getParent() == null) return;
                if (payload != null && !payload.isEmpty()) {
                    String insert = payload;
                    // Single-line targets keep only the first line, trimmed. For example, "  ab
                    // \ncd" inserts "ab".
                    if (target.getMaxLines() == 1) {
                        int nl = insert.indexOf('\n');
                        if (nl >= 0) insert = insert.substring(0, nl);
                        insert = insert.trim();
                    }
                    Editable ed = target.getText();
                    // Either selection end can be -1 when there is no selection. For example,
                    // (-1,-1) gives s=0 and e=0, so the text is inserted at the start. Otherwise
                    // the range [s,e) is replaced.
                    int s = Math.max(0, Math.min(target.getSelectionStart(),
                            target.getSelectionEnd()));
                    int e = Math.max(target.getSelectionStart(),
                            target.getSelectionEnd());
                    if (e < 0) e = s;
                    ed.replace(s, e, insert);
                    // Clamped because input filters applied by replace can shorten the inserted
                    // text. For example, with 8 chars left under a length filter, a 20-char insert
                    // at s=0 leaves the length at 8, not 20.
                    target.setSelection(Math.min(s + insert.length(), ed.length()));
                } else {
                    flashPasteLabel(R.string.input_overlay_paste_empty);
                }
            });
        });
    }

    private void flashPasteLabel(int idRes) {
        if (pasteBtn == null) return;
        pasteBtn.setText(idRes);
        // Restores the normal label after 1.2 s. Repeated taps queue one restore each.
        pasteBtn.postDelayed(() -> {
            if (pasteBtn != null) {
                pasteBtn.setText(R.string.input_overlay_paste);
            }
        }, 1200L);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // View tree construction
    // ─────────────────────────────────────────────────────────────────────────

    @Override public void applyTheme() {
        // Repaint only if the overlay is currently shown and the theme changed;
        // otherwise the next show rebuilds it when needed.
        if (overlayView == null || overlayView.getParent() == null) return;
        if (overlayBuiltLight == AppTheme.isLight()) return;
        paintOverlay();
    }

    private void buildOverlay() {
        Context ctx = activity;
        overlayView = new FrameLayout(ctx);
        // Click anywhere outside the card cancels.
        overlayView.setOnClickListener(v -> onCancel());
        overlayView.setClickable(true);
        overlayView.setFocusable(false);

        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = android.view.Gravity.TOP;
        card.setLayoutParams(cardLp);

        // Swallow taps that land on the card itself (so they don't reach
        // overlayView's cancel-on-tap listener).
        card.setClickable(true);

        // Field label / prompt above the editor.
        hintLabel = new TextView(ctx);
        hintLabel.setTextSize(DisplayUtils.applyScale(17f));
        hintLabel.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(hintLabel);
        hintLabel.setPadding(DisplayUtils.getScaledPx(4), 0, DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(10));
        card.addView(hintLabel);

        // The actual editor target. Releasing BACK while it is focused
        // confirms and dismisses the overlay.
        proxyInput = new StyledEditText(ctx) {
            // Only the key release is taken, and returning true keeps the IME and activity from
            // handling it. BACK therefore keeps the edit rather than cancelling it.
            @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    onConfirm();
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        // Capture the default hint colors before paintOverlay overrides them.
        defaultHintColors = proxyInput.getHintTextColors();
        proxyInput.setTextSize(DisplayUtils.applyScale(20f));
        proxyInput.setTypeface(FontCache.getRegular(ctx));
        FontCache.applySharpRendering(proxyInput);
        proxyInput.setPadding(DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(14));
        LinearLayout.LayoutParams proxyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        proxyLp.setMargins(0, 0, 0, DisplayUtils.getScaledPx(12));
        proxyInput.setLayoutParams(proxyLp);
        card.addView(proxyInput);

        // Button row: Cancel / Paste / Confirm.
        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelBtn = makeButton(ctx, ctx.getString(R.string.input_overlay_cancel));
        cancelBtn.setOnClickListener(v -> onCancel());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelLp.setMargins(0, 0, DisplayUtils.getScaledPx(6), 0);
        cancelBtn.setLayoutParams(cancelLp);
        buttons.addView(cancelBtn);

        pasteBtn = makeButton(ctx, ctx.getString(R.string.input_overlay_paste));
        pasteBtn.setOnClickListener(v -> onPaste());
        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        copyLp.setMargins(DisplayUtils.getScaledPx(6), 0, DisplayUtils.getScaledPx(6), 0);
        pasteBtn.setLayoutParams(copyLp);
        buttons.addView(pasteBtn);

        TextView confirmBtn = makeButton(ctx, ctx.getString(R.string.input_overlay_confirm));
        // Painted once at build time. Its colors don't depend on the theme, so paintOverlay leaves
        // it alone.
        paintButton(confirmBtn, COLOR_ACCENT, 0, 0xFFFFFFFF);
        confirmBtn.setOnClickListener(v -> onConfirm());
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        confirmLp.setMargins(DisplayUtils.getScaledPx(6), 0, 0, 0);
        confirmBtn.setLayoutParams(confirmLp);
        buttons.addView(confirmBtn);

        card.addView(buttons);
        overlayView.addView(card);

        paintOverlay();
    }

    /** Re-renders palette-dependent properties onto all overlay views. */
    private void paintOverlay() {
        // Recorded first, so applyTheme and showOverlay compare against the theme actually
        // painted.
        overlayBuiltLight = AppTheme.isLight();
        overlayView.setBackgroundColor(DialogManager.scrimColor());

        GradientDrawable p = new GradientDrawable();
        p.setColor(colorCardBg());
        // The radii pairs run top-left, top-right, bottom-right, bottom-left. The top corners stay
        // square against the screen edge and the bottom corners round at 14dp.
        p.setCornerRadii(new float[]{0, 0, 0, 0,
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(14)});
        p.setStroke(DisplayUtils.getScaledPx(1), colorCardStroke());
        card.setBackground(p);

        hintLabel.setTextColor(colorText());
        proxyInput.setTextColor(colorText());
        if (AppTheme.isLight()) {
            // Dim grey so field hints are visually distinct from entered text.
            proxyInput.setHintTextColor(AppTheme.textMuted());
        } else {
            // Restore the default hint colors captured at build time.
            proxyInput.setHintTextColor(defaultHintColors);
        }

        GradientDrawable pi = new GradientDrawable();
        pi.setColor(AppTheme.dyn(0x40000000, AppTheme.surfaceVariant()));
        pi.setCornerRadius(DisplayUtils.getScaledPx(10));
        pi.setStroke(DisplayUtils.getScaledPx(1), colorCardStroke());
        proxyInput.setBackground(pi);

        paintButton(cancelBtn, colorNeutral(), COLOR_ACCENT_DARK, colorText());
        paintButton(pasteBtn, colorNeutral(), COLOR_ACCENT_DARK, colorText());
    }

    private static TextView makeButton(Context ctx, String label) {
        TextView b = new TextView(ctx);
        b.setText(label);
        b.setTextSize(DisplayUtils.applyScale(18f));
        b.setTypeface(FontCache.getBold(ctx));
        FontCache.applySharpRendering(b);
        b.setGravity(android.view.Gravity.CENTER);
        b.setPadding(DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(12), DisplayUtils.getScaledPx(20), DisplayUtils.getScaledPx(12));
        b.setMinHeight(StandardButton.minHeightPx());
        DisplayUtils.attachPressFeedback(b);
        return b;
    }

    private static void paintButton(TextView b, int bg, int border, int fg) {
        b.setTextColor(fg);
        GradientDrawable p = new GradientDrawable();
        p.setColor(bg);
        p.setCornerRadius(DisplayUtils.getScaledPx(10));
        // A border of 0 means no stroke, as passed for the confirm button.
        if (border != 0) p.setStroke(DisplayUtils.getScaledPx(2), border);
        b.setBackground(p);
    }
}
