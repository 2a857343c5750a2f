/*
 * Builds a full-screen dim layer with a centred panel holding an indeterminate spinner and a
 * label, adds it to the given root view, fades it in, and schedules its own fade-out through
 * fadeOutAndRemove. showSpinner returns the overlay view, so a caller can also pass it to
 * fadeOutAndRemove sooner; a later call finds it detached and does nothing.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.DialogManager;

/**
 * Dimmed overlay with a spinner and a label, shown while a profile is being
 * switched. It fades itself out again after 700 ms.
 */
public abstract class SpinnerOverlay {

    /**
     * Returns at once for a null or detached view. The parent is captured before the 120 ms fade,
     * so the end action removes the view only if it is still in that same parent.
     */
    public static void fadeOutAndRemove(View overlay) {
        if (overlay == null || !(overlay.getParent() instanceof ViewGroup parent)) return;
        overlay.animate().alpha(0f).setDuration(120)
                .withEndAction(() -> {
                    if (overlay.getParent() == parent) parent.removeView(overlay);
                })
                .start();
    }

    /**
     * Returns null when rootView is null. The layout params are ConstraintLayout ones, so the
     * constraints only take effect when rootView is a ConstraintLayout.
     */
    public static View showSpinner(Context context, ViewGroup rootView, String message) {
        if (rootView == null) return null;
        FrameLayout dimmer = new FrameLayout(context);
        dimmer.setTag("profile_switch_spinner");
        dimmer.setBackgroundColor(DialogManager.scrimColor());
        // Being clickable, the dimmer consumes touches so views underneath cannot be tapped while
        // it is shown.
        dimmer.setClickable(true);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = DisplayUtils.getScaledPx(28);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(DialogManager.createPanelBackground());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        layout.setLayoutParams(layoutParams);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int spinnerSize = DisplayUtils.getScaledPx(56);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(spinnerSize, spinnerSize));
        layout.addView(spinner);

        TextView label = new TextView(context);
        label.setTextColor(ThemeManager.resolveColor(Color.WHITE, ThemeManager.getOnSurfaceColor()));
        label.setTextSize(DisplayUtils.applyScale(16f));
        label.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(label);
        label.setGravity(Gravity.CENTER);
        // A null or empty message selects the generic label; otherwise the message is formatted
        // into the named variant.
        if (message == null || message.isEmpty()) {
            label.setText(ResourceIds2.sync_settings_profile_spinner);
        } else {
            label.setText(context.getString(ResourceIds2.sync_settings_profile_spinner_with_name, message));
        }
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(0, DisplayUtils.getScaledPx(16), 0, 0);
        label.setLayoutParams(labelParams);
        layout.addView(label);

        dimmer.addView(layout);
        // 0x0 size constrained to the parent on all four sides.
        ConstraintLayout.LayoutParams constraints = new ConstraintLayout.LayoutParams(0, 0);
        // 0 is ConstraintLayout.LayoutParams.PARENT_ID; with the 0x0 match-constraint size, this
        // stretches the dimmer over the whole root.
        constraints.topToTop = 0;
        constraints.bottomToBottom = 0;
        constraints.startToStart = 0;
        constraints.endToEnd = 0;
        rootView.addView(dimmer, constraints);

        // The alpha is zeroed after adding, so the overlay starts invisible and the 120 ms
        // animation brings it to fully opaque.
        dimmer.setAlpha(0f);
        dimmer.animate().alpha(1f).setDuration(120).start();

        // The 700 ms delay counts from this call, so the overlay is fully visible from about 120
        // ms to 700 ms and gone at about 820 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> fadeOutAndRemove(dimmer), 700L);

        return dimmer;
    }
}
