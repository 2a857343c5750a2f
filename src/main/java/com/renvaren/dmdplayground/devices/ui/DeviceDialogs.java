/*
 * Builds the device-menu dialogs from views made in code: a confirm dialog, a one-line input
 * dialog and a menu whose rows come from a ListProvider. Each dialog is assembled in one order:
 * createDialog, createContainer for the rounded card, createTitle and the content, a button row or
 * Close button, then showDialog, which wraps, shows, registers with FocusNavigator and sizes the
 * window. Colors come from the getters at the top, which defer to ThemeManager.resolveColor.
 * showMenu turns the option classes at the bottom into rows and returns a Menu whose refresh
 * rebuilds them from the provider.
 */
package com.renvaren.dmdplayground.devices.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.StyledEditText;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.FocusNavigator;

import java.util.List;

/**
 * Shared dialog utilities and option classes for device menus.
 */
public abstract class DeviceDialogs {

    // ================================================================
    // COLOR HELPERS
    // ================================================================

    /**
     * Gets the adaptive accent color.
     */
    public static int getAccentColor() {
        // Each color getter passes a fixed constant and the matching ThemeManager color to
        // ThemeManager.resolveColor and returns what it chooses, so the builders here never test
        // the theme themselves.
        return ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
    }

    /**
     * Gets the adaptive card background color.
     */
    public static int getCardBackgroundColor() {
        return ThemeManager.resolveColor(0xF0181824,
                ThemeManager.getCardColor());
    }

    /**
     * Gets the adaptive text primary color.
     */
    public static int getTextPrimaryColor() {
        return ThemeManager.resolveColor(0xFFFFFFFF,
                ThemeManager.getOnSurfaceColor());
    }

    /**
     * Gets the adaptive text secondary color.
     */
    public static int getTextSecondaryColor() {
        return ThemeManager.resolveColor(0xFFCCCCCC,
                ThemeManager.getSecondaryTextColor());
    }

    /**
     * Gets the adaptive hint color.
     */
    public static int getHintColor() {
        return ThemeManager.resolveColor(0xFF8A95B5, ThemeManager.getHintColor());
    }

    // ================================================================
    // UI HELPERS
    // ================================================================

    /**
     * Creates a styled single-line button.
     */
    public static TextView createButton(Context context, String text, int accentColor,
                                         boolean filled) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setAllCaps(false);
        // Text starts in the primary color; a filled button keeps a fixed text color over its
        // accent fill, and the else branch below switches an outline button to the secondary
        // color.
        button.setTextColor(filled ? 0xFF101020 : getTextPrimaryColor());
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(18f));
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(button);
        button.setGravity(Gravity.CENTER);
        button.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(DisplayUtils.getScaledPx(10));
        // Both kinds get a 1 scaled px stroke in accentColor; an outline button fills with the
        // resolved shadow color instead of the accent.
        if (filled) {
            bg.setColor(accentColor);
            bg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
        } else {
            bg.setColor(ThemeManager.resolveColor(0x40000000,
                    ThemeManager.getShadowColor()));
            bg.setStroke(DisplayUtils.getScaledPx(1), accentColor);
            button.setTextColor(getTextSecondaryColor());
        }
        button.setBackground(bg);
        button.setClickable(true);
        button.setFocusable(true);
        // DisplayUtils supplies the press feedback; clickable and focusable let the button take
        // clicks and focus.
        DisplayUtils.attachPressFeedback(button);
        return button;
    }

    /**
     * Creates a button row with cancel (left) and action (right, filled) buttons.
     */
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

        // Cancel is an outline button stroked in the hint color; each button gets width 0 and
        // weight 1, so the two split the row evenly, and the 8 scaled px margins leave a 16 px
        // gap.
        TextView cancel = createButton(context, cancelText, getHintColor(), false);
        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.rightMargin = DisplayUtils.getScaledPx(8);
        cancel.setLayoutParams(cancelParams);
        // A null Runnable leaves that button doing nothing when clicked.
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

    /**
     * Creates a styled dark card container.
     */
    public static LinearLayout createContainer(Context context) {
        // The card is padded 28 scaled px on three sides and 24 at the bottom, and it draws its
        // own rounded background, so the transparent window from createDialog shows only the card.
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(DisplayUtils.getScaledPx(28), DisplayUtils.getScaledPx(28),
                DisplayUtils.getScaledPx(28), DisplayUtils.getScaledPx(24));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(getCardBackgroundColor());
        cardBg.setCornerRadius(DisplayUtils.getScaledPx(16));
        container.setBackground(cardBg);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    /**
     * Creates a Dialog with transparent window background and no title.
     */
    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context);
        // requestWindowFeature is only allowed before content is set, which is why showDialog, not
        // this method, calls setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * Creates a styled bold title TextView in accent color.
     */
    public static TextView createTitle(Context context, String text) {
        TextView title = new TextView(context);
        title.setText(text);
        // The accent color comes from getAccentColor; the size is 26 sp scaled, the letter spacing
        // is 0.1 em, and the text is centered without extra font padding.
        title.setTextColor(getAccentColor());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(26f));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        title.setLetterSpacing(0.1f);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        FontLoader.applyTextFlags(title);
        return title;
    }

    /**
     * Shows a dialog with standard sizing (480dp max or screen-32dp).
     */
    public static void showDialog(Dialog dialog, LinearLayout container) {
        // The card sits in a centered wrapper with 16 scaled px on every side; that wrapper
        // becomes the content view and is the view handed to FocusNavigator.
        LinearLayout wrapper = new LinearLayout(dialog.getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setPadding(DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16),
                DisplayUtils.getScaledPx(16), DisplayUtils.getScaledPx(16));
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(container);

        dialog.setContentView(wrapper);
        dialog.show();
        FocusNavigator.registerDialog(dialog, wrapper, null);

        // The width is set after show() to min(480 scaled px, screen width minus 32 scaled px);
        // e.g. with getScaledPx giving 960 and 64 on a 720 px screen, the result is 656 px, while
        // the height wraps the content.
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
            window.setLayout(Math.min(DisplayUtils.getScaledPx(480), dm.widthPixels - DisplayUtils.getScaledPx(32)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    // ================================================================
    // COMMON DIALOGS
    // ================================================================

    /** Shows a styled confirmation dialog with cancel and action buttons. */
    public static void showConfirmDialog(Context context, String title, String message,
                                         String actionText, boolean isDestructive,
                                         ConfirmCallback callback) {
        Dialog dialog = createDialog(context);
        LinearLayout container = createContainer(context);

        container.addView(createTitle(context, title));

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(getTextSecondaryColor());
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(16f));
        messageView.setTypeface(FontLoader.getDefaultRegular(context));
        messageView.setGravity(Gravity.CENTER);
        messageView.setLineSpacing(DisplayUtils.getScaledPx(2), 1f);
        FontLoader.applyTextFlags(messageView);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = DisplayUtils.getScaledPx(16);
        messageView.setLayoutParams(msgParams);
        container.addView(messageView);

        // Cancel only dismisses; the action calls the callback, if any, and then dismisses. A
        // destructive action uses the fixed constant color in every theme; otherwise the accent
        // color is used.
        container.addView(createButtonRow(context,
                context.getString(ResourceIds2.resCancel), dialog::dismiss,
                actionText, () -> { if (callback != null) callback.onConfirm(); dialog.dismiss(); },
                isDestructive ? 0xFFF44336 : getAccentColor()));

        showDialog(dialog, container);
    }

    /**
     * Shows a device menu: each action as a button (the menu closes before it runs), each text as
     * a title over its subtitle, each toggle as a switch; the list is read again after a toggle.
     */
    public static Menu showMenu(Context context, String title, ListProvider options) {
        Dialog dialog = createDialog(context);
        LinearLayout container = createContainer(context);
        container.addView(createTitle(context, title));
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // A long list scrolls, so Close keeps its room at the bottom.
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        scroll.addView(rows);
        container.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // fill is a one-element array so the lambda can refer to itself: a toggle's listener posts
        // fill[0] to rebuild the rows, and a lambda cannot read the local variable it is being
        // assigned to.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            // Each rebuild clears every row first and calls options.get() again, so the rows match
            // the provider's current list, not the objects seen last time.
            rows.removeAllViews();
            for (Object item : options.get()) {
                View row;
                if (item instanceof ActionOption) {
                    ActionOption action = (ActionOption) item;
                    // A null color falls back to the accent color; primary decides between a
                    // filled and an outline button.
                    row = createButton(context, action.label, action.color != null ? action.color : getAccentColor(), action.primary);
                    // The menu is dismissed before the action runs, and a null action only closes
                    // the menu.
                    row.setOnClickListener(v -> { dialog.dismiss(); if (action.action != null) action.action.run(); });
                } else if (item instanceof ToggleOption) {
                    ToggleOption toggle = (ToggleOption) item;
                    Switch box = new Switch(context);
                    box.setText(toggle.title);
                    box.setTextColor(getTextPrimaryColor());
                    // The switch shows the checked and enabled values captured in the option;
                    // enabled false stops the user from changing it.
                    box.setChecked(toggle.checked);
                    box.setEnabled(toggle.enabled);
                    // listener is called without a null check, so each ToggleOption needs one. The
                    // rebuild is posted instead of run here, so the Switch is not removed while
                    // its own change callback is still running. Afterwards the switch shows
                    // whatever checked value the provider now returns, e.g. a provider still
                    // reporting false turns it off again.
                    box.setOnCheckedChangeListener((b, on) -> { toggle.listener.onToggle(on); rows.post(fill[0]); });
                    row = box;
                } else if (item instanceof TextOption) {
                    TextOption text = (TextOption) item;
                    TextView view = new TextView(context);
                    // A null subtitle shows the title alone; otherwise the two are joined with a
                    // newline, e.g. "Sensor" and "Paired" become two lines.
                    view.setText(text.subtitle != null ? text.title + "\n" + text.subtitle : text.title);
                    view.setTextColor(getTextSecondaryColor());
                    row = view;
                } else {
                    // Any other item, an InputOption or a plain string included, gets no row and
                    // no margin.
                    continue;
                }
                // Every row gets full width and a 10 scaled px top margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = DisplayUtils.getScaledPx(10);
                rows.addView(row, params);
            }
        };
        // The first fill runs here, before showing; later fills come from toggles or from
        // Menu.refresh.
        fill[0].run();
        // Close is added to the card below the scroll area, outside the rows that fill clears, so
        // a refresh never removes it.
        TextView close = createButton(context, context.getString(R.string.j2_close), getHintColor(), false);
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.topMargin = DisplayUtils.getScaledPx(20);
        container.addView(close, closeParams);
        showDialog(dialog, container);
        // The Menu holds the same Runnable used for the first fill, so refresh rebuilds this
        // dialog's rows in place.
        return new Menu(dialog, fill[0]);
    }

    /** A shown menu, and what reads its list again (a device found meanwhile). */
    public static final class Menu {
        public final Dialog dialog;
        /**
         * refresh changes views, so, like any Android view change, it has to run on the UI thread.
         */
        public final Runnable refresh;

        public Menu(Dialog dialog, Runnable refresh) {
            this.dialog = dialog;
            this.refresh = refresh;
        }
    }

    /** Asks for one line of text (a name, a number); Save hands the entered text on. */
    public static void showInputDialog(Context context, String title, String hint, String initial,
                                       int inputType, java.util.function.Consumer<String> onSave) {
        Dialog dialog = createDialog(context);
        LinearLayout container = createContainer(context);
        container.addView(createTitle(context, title));
        // The field is a single-line StyledEditText with the caller's input type; a null initial
        // leaves it empty with the hint showing.
        StyledEditText field = new StyledEditText(context);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        if (initial != null) field.setText(initial);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DisplayUtils.getScaledPx(16);
        container.addView(field, params);
        // Save dismisses first and then passes the text exactly as typed, untrimmed and possibly
        // empty; onSave is called without a null check, so it must not be null. Cancel only
        // dismisses.
        container.addView(createButtonRow(context,
                context.getString(ResourceIds2.resCancel), dialog::dismiss,
                context.getString(ResourceIds2.resSave), () -> { dialog.dismiss(); onSave.accept(field.getText().toString()); },
                getAccentColor()));
        showDialog(dialog, container);
    }

    /** Dynamic list provider. */
    public interface ListProvider {
        /**
         * Called on every rebuild of a menu; each ActionOption, ToggleOption or TextOption in the
         * raw List becomes one row, in list order.
         */
        List get();
    }

    /** Confirmation callback. */
    public interface ConfirmCallback {
        void onConfirm();
    }

    // ── MenuOption types ────────────────────────────────────────────────────────

    /** Marker interface for menu options. */
    public interface MenuOption {}

    /** Action button option. */
    public static final class ActionOption implements MenuOption {
        /**
         * label is the button text; color, when not null, replaces the accent color for the stroke
         * and, on a primary button, for the fill.
         */
        public final String  label;
        public final Runnable action;
        public final boolean primary;
        public final Integer color;

        public ActionOption(String label, Runnable action, boolean primary) {
            // The three-argument form leaves color null, so showMenu uses the accent color.
            this(label, action, primary, null);
        }

        public ActionOption(String label, Runnable action, boolean primary, Integer color) {
            this.label   = label;
            this.action  = action;
            this.primary = primary;
            this.color   = color;
        }

        /** Filled button */
        public static ActionOption primary(String label, Runnable action) {
            return new ActionOption(label, action, true);
        }
        /** Outline button */
        public static ActionOption secondary(String label, Runnable action) {
            return new ActionOption(label, action, false);
        }
        /** Non-primary button with a custom color. */
        public static ActionOption colored(String label, Runnable action) {
            // Gives an outline button stroked with a fixed constant color instead of the accent.
            return new ActionOption(label, action, false, 0xFF4CAF50);
        }
    }

    /** Display-only text option. */
    public static final class TextOption implements MenuOption {
        public final String title;
        /**
         * subtitle may be null, and then only title is shown.
         */
        public final String subtitle;

        public TextOption(String title, String subtitle) {
            this.title    = title;
            this.subtitle = subtitle;
        }
    }

    /** Toggle option. */
    public static final class ToggleOption implements MenuOption {
        public final String title;
        /**
         * checked and enabled are fixed at construction; the provider must return a new
         * ToggleOption for a changed state to show after a rebuild.
         */
        public final boolean checked;
        public final ToggleListener listener;
        public final boolean enabled;

        public interface ToggleListener {
            void onToggle(boolean checked);
        }

        public ToggleOption(String title, boolean checked, ToggleListener listener) {
            this(title, checked, listener, true);
        }

        public ToggleOption(String title, boolean checked, ToggleListener listener, boolean enabled) {
            this.title    = title;
            this.checked  = checked;
            this.listener = listener;
            this.enabled  = enabled;
        }
    }

    /**
     * Inline text input option.
     */
    public static final class InputOption implements MenuOption {
        public final String hint;
        public final String title;
        public final ActionHandler handler;

        public interface ActionHandler {
            /** Called with a completion callback. */
            void onAction(Runnable completion);
        }

        /**
         * The constructor takes title before hint, the reverse of the field order.
         */
        public InputOption(String title, String hint, ActionHandler handler) {
            this.title   = title;
            this.hint    = hint;
            this.handler = handler;
        }
    }

}
