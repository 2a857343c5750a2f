/*
 * Builds a full-screen progress overlay that blocks input, and adds it to a FrameLayout the caller
 * supplies. show removes any earlier overlay and reads the theme colours. It then stacks a title,
 * a horizontal bar, a percent label and a message in a centred vertical panel and adds it to the
 * container. updateProgress writes to those views, dismiss detaches the overlay and forgets the
 * container, and reset recolours a live overlay. The public view fields link these calls, so show
 * must run before the other calls change anything on screen.
 */
package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.DialogManager;

/**
 * Full-screen overlay with a themed panel showing a title, a progress bar, a
 * percent label and an optional message. The overlay consumes clicks until it
 * is dismissed. Progress is fed manually via {@link #updateProgress(int, String)}.
 */
public class ProgressOverlay implements Resettable {

    public final Context context;
    public FrameLayout overlay;
    public FrameLayout container;
    public LinearLayout panel;
    public TextView titleView;
    public TextView percentView;
    public TextView messageView;
    public ProgressBar progressBar;

    public int accentColor;
    public int titleColor;
    public int subtitleColor;
    public int dimColor;

    public ProgressOverlay(Context context) {
        this.context = context;
    }

    /**
     * Each colour comes from ThemeManager.resolveColor, given a fixed ARGB default and the current
     * theme value. show and reset both call this, so the colours follow the latest theme each
     * time.
     */
    private void applyColors() {
        accentColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        titleColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        subtitleColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        dimColor = ThemeManager.resolveColor(0xFF213D57, ThemeManager.getCardColor());
    }

    public void show(FrameLayout container, String message) {
        if (container == null) {
            return;
        }
        // Dismissing first means a second show replaces the overlay instead of stacking a new one.
        // The old overlay is removed from the container it was stored with, before the new
        // container is recorded.
        dismiss();
        this.container = container;
        applyColors();

        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(DialogManager.scrimColor());
        // Making the scrim clickable and focusable lets it take the taps, so views underneath
        // never get them while the overlay is up.
        overlay.setClickable(true);
        overlay.setFocusable(true);

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24));
        panel.setBackground(DialogManager.createPanelBackground());

        // The panel has a fixed width of 300 scaled px, its height follows its content, and it is
        // centred in the overlay.
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER;
        panel.setLayoutParams(panelParams);

        titleView = new TextView(context);
        titleView.setText(message);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(DisplayUtils.applyScale(18.0F));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setGravity(Gravity.CENTER);
        panel.addView(titleView);

        // The horizontal style gives a determinate bar, and with a max of 100, setProgress takes
        // the percent value directly.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.getScaledPx(6));
        barParams.setMargins(0, DisplayUtils.getScaledPx(20), 0, DisplayUtils.getScaledPx(12));
        progressBar.setLayoutParams(barParams);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // SRC_IN tints the progress drawable with the accent colour and keeps the drawable's own
        // shape.
        progressBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        panel.addView(progressBar);

        percentView = new TextView(context);
        percentView.setText("0%");
        percentView.setTextColor(accentColor);
        percentView.setTextSize(DisplayUtils.applyScale(16.0F));
        percentView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(percentView);
        percentView.setGravity(Gravity.CENTER);
        panel.addView(percentView);

        // The message line starts empty, and updateProgress later decides whether it is shown or
        // hidden.
        messageView = new TextView(context);
        messageView.setTextColor(subtitleColor);
        messageView.setTextSize(DisplayUtils.applyScale(15.0F));
        messageView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(messageView);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.setMargins(0, DisplayUtils.getScaledPx(6), 0, 0);
        messageView.setLayoutParams(msgParams);
        panel.addView(messageView);

        overlay.addView(panel);
        // The overlay is added last, so the FrameLayout container draws it above all its existing
        // children.
        container.addView(overlay);
    }

    /** Update the percent label and the message; an empty message hides the message line. */
    public void updateProgress(int percent, String message) {
        // Each view is null-checked, so calls made before the first show do nothing. For example,
        // updateProgress(42, "") sets the bar to 42, shows "42%" and hides the message line with
        // GONE.
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        if (percentView != null) {
            percentView.setText(percent + "%");
        }
        if (messageView != null) {
            if (message != null && !message.isEmpty()) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This can be called when no overlay is showing, because the null checks then make the removal
     * a no-op.
     */
    public void dismiss() {
        if (container != null && overlay != null) {
            container.removeView(overlay);
        }
        overlay = null;
        container = null;
    }

    @Override
    public void reset() {
        // This only acts while an overlay is attached. It resolves the colours again, gives the
        // panel a new background and recolours each view, so a theme change shows up without
        // rebuilding the overlay.
        if (overlay != null) {
            applyColors();
            if (panel != null) {
                panel.setBackground(DialogManager.createPanelBackground());
            }
            if (titleView != null) {
                titleView.setTextColor(titleColor);
            }
            if (percentView != null) {
                percentView.setTextColor(accentColor);
            }
            if (messageView != null) {
                messageView.setTextColor(subtitleColor);
            }
            if (progressBar != null && progressBar.getProgressDrawable() != null) {
                progressBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
