/*
 * Builds, in code, a full-screen translucent layer that blocks touches to the UI behind it. On it
 * sits a centred card with a title, a message chosen from SessionExpiredBus.lastReason(), and two
 * buttons wired to ActionListener. The constructor loads theme colors and builds the view tree
 * once; getView returns the root for the caller to attach. reset reloads the colors and replaces
 * only the card, keeping the same root view and listener, so the root can stay attached while its
 * content is rebuilt.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.StringResources;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.views.TintHelper;

/**
 * Modal overlay shown when the hub session has ended. It explains the
 * reason and offers two actions.
 */
public class SignOutDialog implements Lifecycle {

    /** Callback for the two actions on the dialog. */
    public interface ActionListener {
        /**
         * Called when the lower, white-tinted button is tapped.
         */
        void onPrimary();
        /**
         * Called when the upper, blue-tinted button is tapped; that button is added to the card
         * first.
         */
        void onSecondary();
    }

    private final Context context;
    private final FrameLayout root;
    /**
     * Kept so reset can wire the rebuilt buttons to the same listener; the buttons check it for
     * null at tap time.
     */
    private ActionListener listener;

    // Theme colors (loaded once, updated on reset)
    private int surfaceColor;
    private int strokeColor;
    private int titleColor;
    private int subtitleColor;

    /**
     * @param context app context
     * @param listener fired on button taps
     */
    public SignOutDialog(Context context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        // Colors must load before buildRoot, because buildCard reads these fields; unloaded int
        // fields are 0, which would draw a transparent card and invisible text.
        loadColors();
        this.root = buildRoot(listener);
    }

    /**
     * Maps a session-end token to a string resource id; null and any other token, e.g. "expired",
     * give resReasonDefault. Example: "password_changed" gives resReasonPasswordChanged.
     */
    public static int reasonText(String tokenOrNull) {
        if (tokenOrNull == null) return StringResources.resReasonDefault;
        switch (tokenOrNull) {
            case "password_changed":      return StringResources.resReasonPasswordChanged;
            case "device_signed_out":     return StringResources.resReasonDeviceSignedOut;
            case "signed_out_all":        return StringResources.resReasonSignedOutAll;
            default:                      return StringResources.resReasonDefault;
        }
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /** Root view. */
    public View getView() { return root; }

    /** Rebuilds the content with fresh theme colors. */
    @Override
    public void reset() {
        // Colors reload first because buildCard below reads the fields.
        loadColors();
        // Apply updated colors to the scrim
        root.setBackgroundColor(0x99000000);
        // Only the card is replaced; the root keeps its place in its parent and stays clickable
        // and focusable.
        root.removeAllViews();
        // Rebuild content with updated colors, preserving the listener
        root.addView(buildCard(listener));
    }

    /**
     * Each color pairs a fixed ARGB value with the matching ThemeManager color through
     * resolveColor.
     */
    private void loadColors() {
        surfaceColor = ThemeManager.resolveColor(0xFF1A1A1A, ThemeManager.getCardColor());
        strokeColor = ThemeManager.resolveColor(0xFF333333, ThemeManager.getOverlayColor());
        titleColor = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getSelectedColor());
        subtitleColor = ThemeManager.resolveColor(0xFFCCCCCC, ThemeManager.getSecondaryTextColor());
    }

    // ── Internal: layout ────────────────────────────────────────────────────

    private FrameLayout buildRoot(ActionListener listener) {
        FrameLayout frame = new FrameLayout(context);
        // Fills its parent so the scrim covers the whole area.
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Scrim: fully blocks interaction with the UI behind us.
        frame.setBackgroundColor(0x99000000);
        // Clickable and focusable, so the frame takes the taps that would otherwise reach views
        // underneath; a tap on the scrim itself does nothing. Its 0x99 alpha is 153/255, about 60%
        // black.
        frame.setClickable(true);
        frame.setFocusable(true);
        frame.addView(buildCard(listener));
        return frame;
    }

    /**
     * Builds a new card on every call; the reason text is read from SessionExpiredBus each time,
     * so reset also picks up a newer reason.
     */
    private LinearLayout buildCard(ActionListener listener) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        // Scaled padding of 24 on the top and both sides and 20 at the bottom.
        card.setPadding(
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24),
                DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(20));

        // Corners of radius 16 and a 1-unit stroke, both scaled.
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(surfaceColor);
        bg.setCornerRadius(DisplayUtils.getScaledPx(16));
        bg.setStroke(DisplayUtils.getScaledPx(1), strokeColor);
        card.setBackground(bg);

        // Fixed width of 360 scaled units, centred in the frame by gravity; the height follows the
        // content.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(360),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        card.setLayoutParams(cardLp);

        TextView title = new TextView(context);
        title.setText(context.getString(StringResources.resTitle));
        title.setTextColor(titleColor);
        title.setTextSize(DisplayUtils.applyScale(22));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView body = new TextView(context);
        // May be null; reasonText then gives the default message.
        String reason = SessionExpiredBus.lastReason();
        body.setText(context.getString(reasonText(reason)));
        body.setTextColor(subtitleColor);
        body.setTextSize(DisplayUtils.applyScale(16));
        body.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(body);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = DisplayUtils.getScaledPx(14);
        bodyLp.bottomMargin = DisplayUtils.getScaledPx(22);
        card.addView(body, bodyLp);

        // First button: secondary action
        TextView secondary = TintHelper.makeTintButton(context,
                context.getString(StringResources.resSecondaryAction), 0xFF00B4FF,
                v -> { if (listener != null) listener.onSecondary(); });
        // Added without LayoutParams, unlike the second button, which gets a 10-unit top margin to
        // space it from this one.
        card.addView(secondary);

        // Second button: primary action
        TextView primaryPill = TintHelper.makeTintButton(context,
                context.getString(StringResources.resPrimaryAction), 0xB3FFFFFF,
                v -> { if (listener != null) listener.onPrimary(); });
        // The primary button's tint 0xB3FFFFFF has alpha 179/255, about 70% white.
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pillLp.topMargin = DisplayUtils.getScaledPx(10);
        card.addView(primaryPill, pillLp);

        return card;
    }

}
