package com.renvaren.dmdplayground.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeUtils;

import java.util.List;
import java.util.function.Supplier;

/**
 * The in-screen dialogs: a card on a dimmed scrim, laid over the screen's own frame (or in a
 * window when only a context is at hand). One dialog at a time per manager; a tap on the scrim or
 * {@link #dismissCurrent()} closes it and reports {@link DialogCallback#onDismiss()}.
 */
public class DialogManager {

    /** Answers of a confirm dialog. */
    public interface DialogCallback {
        void onPositive();
        void onNegative();
        default void onAlternate() { }
        default void onShown() { }
        default void onDismiss() { }
    }

    public interface ConfirmCallback extends DialogCallback { }

    public interface ChoiceCallback {
        /** The picked position, or -1 when the list was closed without a pick. */
        void onChoice(int position);
    }

    /** Tag of the scrim that {@link #isLayoutHostingDialog} looks for. */
    static final String OVERLAY_TAG = "dmd_dialog_overlay";

    public final Context context;
    private View current;
    private Runnable currentDismiss;

    public DialogManager(Context context) {
        this.context = context;
    }

    static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static int scrimColor() {
        return AppTheme.dyn(0x99000000, 0x66000000);
    }

    public static GradientDrawable createPanelBackground() {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(16 * android.content.res.Resources.getSystem().getDisplayMetrics().density);
        d.setColor(AppTheme.surface());
        d.setStroke(1, AppTheme.border());
        return d;
    }

    /** Whether a dialog overlay is showing inside this layout. */
    public static boolean isLayoutHostingDialog(ViewGroup layout) {
        return layout != null && layout.findViewWithTag(OVERLAY_TAG) != null;
    }

    /**
     * A full-size scrim holding {@code content} centred on a panel; a tap on the scrim removes the
     * overlay from its parent and runs {@code onDismiss}.
     */
    public static FrameLayout createOverlayContainer(Context context, View content, Runnable onDismiss) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setTag(OVERLAY_TAG);
        overlay.setBackgroundColor(scrimColor());
        overlay.setClickable(true);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(createPanelBackground());
        int pad = dp(context, 20);
        card.setPadding(pad, pad, pad, pad);
        card.setClickable(true);
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        card.addView(content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.min(dp(context, 520), context.getResources().getDisplayMetrics().widthPixels - 2 * dp(context, 16)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        overlay.addView(card, lp);
        overlay.setOnClickListener(v -> {
            if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
            if (onDismiss != null) onDismiss.run();
        });
        return overlay;
    }

    /** A frame that builds its content from {@code factory} when it is first attached. */
    public static View createLazyOverlay(Context context, Supplier<View> factory) {
        FrameLayout frame = new FrameLayout(context) {
            boolean built;
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (!built) {
                    built = true;
                    View v = factory.get();
                    if (v != null) addView(v);
                }
            }
        };
        return frame;
    }

    private TextView text(String s, float sp, boolean bold, int color) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setTypeface(bold ? FontLoader.getDefaultTypeface(context) : FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    private void show(FrameLayout host, View content, Runnable onDismiss) {
        dismissCurrent();
        View overlay = createOverlayContainer(context, content, () -> {
            current = null;
            currentDismiss = null;
            if (onDismiss != null) onDismiss.run();
        });
        current = overlay;
        currentDismiss = onDismiss;
        host.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Closes the showing dialog, if any, reporting its dismissal. */
    public void dismissCurrent() {
        close(true);
    }

    /** Closes the showing dialog; a button's answer closes it without reporting a dismissal. */
    private void close(boolean report) {
        View v = current;
        Runnable r = report ? currentDismiss : null;
        current = null;
        currentDismiss = null;
        if (v == null) return;
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        if (r != null) r.run();
    }

    public boolean isShowing() {
        return current != null;
    }

    private LinearLayout body(String title, String message) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(text(title, 20, true, AppTheme.textPrimary()));
        if (message != null && !message.isEmpty()) {
            TextView m = text(message, 16, false, AppTheme.textSecondary());
            m.setPadding(0, dp(context, 10), 0, dp(context, 10));
            box.addView(m);
        }
        return box;
    }

    private TextView button(String label, int color, Runnable action) {
        TextView b = ThemeUtils.createTextButton(context, label, v -> action.run());
        b.setTextColor(color);
        b.setMinHeight(dp(context, 48));
        return b;
    }

    /**
     * A confirm dialog over {@code host}: positive, negative and, when given, alternate buttons.
     * A button closes the dialog and reports its answer; closing it otherwise reports onDismiss.
     */
    public void showConfirm(FrameLayout host, String title, String message, String positive, String negative,
                            String alternate, DialogCallback callback) {
        LinearLayout box = body(title, message);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.END);
        if (alternate != null) row.addView(button(alternate, AppTheme.textSecondary(), () -> { close(false); callback.onAlternate(); }));
        if (negative != null) row.addView(button(negative, AppTheme.textSecondary(), () -> { close(false); callback.onNegative(); }));
        row.addView(button(positive, AppTheme.accentText(), () -> { close(false); callback.onPositive(); }));
        box.addView(row);
        show(host, box, callback::onDismiss);
        callback.onShown();
    }

    /** A confirm dialog in its own window, for callers that hold no frame of the screen. */
    public void showConfirmDialog(Context windowContext, String title, String message, String positive,
                                  String negative, DialogCallback callback) {
        Dialog dialog = new Dialog(windowContext);
        FrameLayout frame = new FrameLayout(windowContext);
        dialog.setContentView(frame);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setOnDismissListener(d -> dismissCurrent());
        dialog.show();
        showConfirm(frame, title, message, positive, negative, null, new DialogCallback() {
            @Override public void onPositive() { dialog.dismiss(); callback.onPositive(); }
            @Override public void onNegative() { dialog.dismiss(); callback.onNegative(); }
            @Override public void onAlternate() { dialog.dismiss(); callback.onAlternate(); }
            @Override public void onShown() { callback.onShown(); }
            @Override public void onDismiss() { dialog.dismiss(); callback.onDismiss(); }
        });
    }

    /** A list of choices, each in its colour; the picked position (or -1 on close) goes to the callback. */
    public void showChoices(FrameLayout host, String title, List<String> labels, List<Integer> colors,
                            int selected, ChoiceCallback callback) {
        LinearLayout box = body(title, null);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        final boolean[] picked = {false};
        for (int i = 0; i < labels.size(); i++) {
            final int pos = i;
            int color = colors != null && i < colors.size() && colors.get(i) != null ? colors.get(i) : AppTheme.textPrimary();
            TextView row = button(labels.get(i), color, () -> { picked[0] = true; close(false); callback.onChoice(pos); });
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            if (i == selected) row.setBackground(ThemeUtils.createRoundedBackground(8));
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        box.addView(scroll);
        show(host, box, () -> { if (!picked[0]) callback.onChoice(-1); });
    }

    /** A panel with a title, a body and a row of coloured buttons; {@code onDismiss} runs when it closes. */
    public void showOverlayPanel(FrameLayout host, String title, View body, List<? extends View> buttons,
                                 List<Integer> colors, Runnable onDismiss) {
        LinearLayout box = body(title, null);
        if (body.getParent() instanceof ViewGroup) ((ViewGroup) body.getParent()).removeView(body);
        box.addView(body);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.END);
        for (int i = 0; i < buttons.size(); i++) {
            View b = buttons.get(i);
            if (b instanceof TextView && colors != null && i < colors.size()) ((TextView) b).setTextColor(colors.get(i));
            if (b.getParent() instanceof ViewGroup) ((ViewGroup) b.getParent()).removeView(b);
            row.addView(b);
        }
        box.addView(row);
        show(host, box, onDismiss);
    }
}
