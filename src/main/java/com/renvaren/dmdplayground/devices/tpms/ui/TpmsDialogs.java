/*
 * Builds the TPMS confirm and text-input dialogs from views made in code. Each dialog is assembled
 * in one order: createDialog, createContainer for the rounded card, createTitle and the content
 * views, createButtonRow for cancel and action, then showDialog, which wraps the card, shows the
 * dialog, registers it with FocusNavigator and sizes the window. Many colors depend on
 * ThemeManager.isDark(): a theme color when dark, a fixed ARGB constant otherwise. The builders
 * are public, so a caller can build its own dialog the same way as long as it keeps that order.
 */
package com.renvaren.dmdplayground.devices.tpms.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.FocusNavigator;

/** Styled dialog helpers for TPMS settings. */
public abstract class TpmsDialogs {

    /** Callback for confirm dialogs. */
    public interface ConfirmListener {
        void onConfirm();
    }

    /**
     * Callback for input dialogs — receives the sanitized text (trimmed, empty rejected).
     */
    public interface InputListener {
        void onInput(String value);
    }

    /** Shows a styled confirmation dialog with cancel and action buttons. */
    public static void showConfirmDialog(Context context, String title, String message,
                                          String actionText, boolean isDestructive,
                                          ConfirmListener listener) {
        // createDialog must come before any content is set, because requestWindowFeature inside it
        // is only allowed before setContentView, which showDialog calls last.
        Dialog dialog = createDialog(context);
        LinearLayout container = createContainer(context);

        container.addView(createTitle(context, title));

        TextView messageView = new TextView(context);
        messageView.setText(message);
        // In dark mode the message uses the theme's secondary text color; otherwise it uses the
        // same fixed constant that outline buttons use for their text.
        messageView.setTextColor(ThemeManager.isDark() ? ThemeManager.getSecondaryTextColor() : 0xFFCCCCCC);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        messageView.setTypeface(FontLoader.getDefaultRegular(context));
        messageView.setGravity(Gravity.CENTER);
        // Adds two scaled pixels of extra space between lines while keeping the font's own line
        // height multiplier of 1.
        messageView.setLineSpacing(DisplayUtils.getScaledPx(2), 1f);
        FontLoader.applyTextFlags(messageView);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = DisplayUtils.getScaledPx(16);
        messageView.setLayoutParams(msgParams);
        container.addView(messageView);

        // Cancel only dismisses. The action runs the listener first and then dismisses, so a null
        // listener still closes the dialog. isDestructive picks ThemeManager.getRedColor() in dark
        // mode or a fixed constant otherwise; when false, the primary color is used.
        LinearLayout buttonRow = createButtonRow(context,
                context.getString(ResourceIds2.resCancel), dialog::dismiss,
                actionText, () -> { if (listener != null) listener.onConfirm(); dialog.dismiss(); },
                isDestructive ? (ThemeManager.isDark() ? ThemeManager.getRedColor() : 0xFFF44336)
                    : ThemeManager.getPrimaryColor());
        container.addView(buttonRow);

        showDialog(dialog, container);
    }

    /** Shows a styled input dialog with an EditText, cancel and save buttons. */
    public static void showInputDialog(Context context, String currentValue, final InputListener listener) {
        Dialog dialog = createDialog(context);
        LinearLayout container = createContainer(context);

        container.addView(createTitle(context,
                context.getString(ResourceIds2.resInputTitle)));

        EditText input = new StyledEditText(context);
        // Plain text, with the keyboard capitalizing the first letter of each word.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(ResourceIds2.resInputHint);
        input.setHintTextColor(ThemeManager.isDark() ? ThemeManager.getHintColor() : 0xFF8A95B5);
        input.setTextColor(ThemeManager.isDark() ? ThemeManager.getOnSurfaceColor() : 0xFFFFFFFF);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18f));
        input.setTypeface(FontLoader.getDefaultRegular(context));
        input.setPadding(DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(14), DisplayUtils.getScaledPx(12));
        GradientDrawable editBg = new GradientDrawable();
        editBg.setColor(ThemeManager.isDark() ? ThemeManager.getDividerColor() : 0xFF20202E);
        editBg.setCornerRadius(DisplayUtils.getScaledPx(10));
        editBg.setStroke(DisplayUtils.getScaledPx(1),
                ThemeManager.isDark() ? ThemeManager.getOverlayColor() : 0xFF2A2F45);
        input.setBackground(editBg);
        // A null currentValue leaves the field empty with the hint showing; otherwise the cursor
        // goes after the last character, e.g. "Rear" puts it at index 4.
        if (currentValue != null) {
            input.setText(currentValue);
            input.setSelection(currentValue.length());
        }
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.topMargin = DisplayUtils.getScaledPx(20);
        input.setLayoutParams(inputParams);
        container.addView(input);

        LinearLayout buttonRow = createButtonRow(context,
                context.getString(ResourceIds2.resCancel), dialog::dismiss,
                context.getString(ResourceIds2.resSave),
                () -> {
                    // Save trims the text and, if nothing is left, returns without calling the
                    // listener or dismissing, so the dialog stays open; e.g. "  Spare " is handed
                    // on as "Spare", while "   " does nothing.
                    String newValue = input.getText().toString().trim();
                    if (newValue.isEmpty()) return;
                    if (listener != null) listener.onInput(newValue);
                    dialog.dismiss();
                },
                com.renvaren.dmdplayground.utils.ThemeManager.getPrimaryColor());
        container.addView(buttonRow);

        showDialog(dialog, container);
    }

    /** Creates a styled title TextView in accent color. */
    public static TextView createTitle(Context context, String text) {
        // The title is centered, spaced by a letter spacing of 0.1 em, and drawn without extra
        // font padding so its top sits on the card's own padding.
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextColor(com.renvaren.dmdplayground.utils.ThemeManager.getSelectedColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(26f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        FontLoader.applyTextFlags(title);
        return title;
    }

    /** Creates a styled dark card container. */
    public static LinearLayout createContainer(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // The rounded card background is drawn on this container itself; showDialog later puts it
        // inside a padded outer layout.
        container.setPadding(DisplayUtils.getScaledPx(28), DisplayUtils.getScaledPx(28),
                DisplayUtils.getScaledPx(28), DisplayUtils.getScaledPx(24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(ThemeManager.isDark() ? ThemeManager.getCardColor() : 0xF0181824);
        cardBg.setCornerRadius(DisplayUtils.getScaledPx(16));
        container.setBackground(cardBg);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    /** Creates a Dialog with transparent window background and no title. */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        // The window background is made transparent so only the card's rounded background shows,
        // not the default dialog frame.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Sets dialog content, shows it, registers with FocusNavigator,
     * and sets standard width (480dp or screen - 32dp, whichever is smaller).
     */
    public static void showDialog(Dialog dialog, LinearLayout container) {
        // The wrapper adds 16 scaled px on every side around the card and centers it; the wrapper,
        // not the card, becomes the content view.
        LinearLayout wrapper = new LinearLayout(dialog.getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(container);

        dialog.setContentView(wrapper);
        // The dialog is shown and registered with FocusNavigator before its width is set; the
        // height stays WRAP_CONTENT.
        dialog.show();
        FocusNavigator.registerDialog(dialog, wrapper, null);

        Window window = dialog.getWindow();
        if (window != null) {
            // Width is the smaller of 480 scaled px and screen width minus 32 scaled px; e.g. if
            // getScaledPx gives 960 and 64 on a 720 px wide screen, the window gets min(960, 656)
            // = 656 px.
            int screenW = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(DisplayUtils.getScaledPx(480),
                    screenW - DisplayUtils.getScaledPx(32)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Creates a styled single-line button.
     */
    public static TextView createButton(Context context, String text, int accentColor,
                                  boolean filled) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setAllCaps(false);
        // A filled button gets a fixed text color to sit on the accent fill; for an outline
        // button, the else branch below replaces this color again.
        button.setTextColor(filled ? 0xFF101020
                : (ThemeManager.isDark() ? ThemeManager.getOnSurfaceColor() : 0xFFFFFFFF));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18f));
        // Single line with an ellipsis at the end, so a long label is cut off instead of growing
        // the button.
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // Both kinds draw a 1 scaled px stroke in the accent color; only a filled button also
        // fills with it, while an outline button gets a shadow fill and the secondary text color.
        if (filled) {
            bg.setColor(accentColor);
            bg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
        } else {
            bg.setColor(ThemeManager.isDark() ? ThemeManager.getShadowColor() : 0x40000000);
            bg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
            button.setTextColor(ThemeManager.isDark() ? ThemeManager.getSecondaryTextColor() : 0xFFCCCCCC);
        }
        button.setBackground(bg);
        button.setClickable(true);
        button.setFocusable(true);
        // Press feedback comes from DisplayUtils; clickable and focusable let the button take
        // clicks and focus.
        DisplayUtils.attachPressFeedback(button);
        return button;
    }

    /** Creates a button row with cancel (left) and action (right, filled) buttons. */
    public static LinearLayout createButtonRow(Context context,
                                         String cancelText, Runnable cancelAction,
                                         String actionText, Runnable actionRunnable,
                                         int actionColor) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = DisplayUtils.getScaledPx(20);
        row.setLayoutParams(rowParams);

        // Cancel is an outline button stroked in the hint color.
        TextView cancel = createButton(context, cancelText,
                ThemeManager.isDark() ? ThemeManager.getHintColor() : 0xFF8A95B5, false);
        // Both buttons use width 0 with weight 1, so they split the row width evenly; the 8 px
        // right and left margins leave a 16 scaled px gap between them.
        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.rightMargin = DisplayUtils.getScaledPx(8);
        cancel.setLayoutParams(cancelParams);
        // Each click listener checks its Runnable for null, so a null action makes that button do
        // nothing.
        cancel.setOnClickListener(v -> { if (cancelAction != null) cancelAction.run(); });
        row.addView(cancel);

        TextView action = createButton(context, actionText, actionColor, true);
        LinearLayout.LayoutParams actionParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        actionParams.leftMargin = DisplayUtils.getScaledPx(8);
        action.setLayoutParams(actionParams);
        action.setOnClickListener(v -> { if (actionRunnable != null) actionRunnable.run(); });
        row.addView(action);

        return row;
    }
}
