/*
 * Builds an in-window "sign in again" prompt: a translucent full-screen scrim holding a centered
 * card with a title, a body text, and sign-in and later buttons that forward to the Listener. The
 * constructor loads the theme colors before building any view, because the card reads them.
 * applyTheme reloads the colors and swaps only the card inside the same scrim. The body text is
 * looked up from SessionExpiredBus.lastReason() each time a card is built, so a rebuild picks up
 * the latest recorded reason.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontCache;
import com.renvaren.dmdplayground.utils.Themeable;
import com.renvaren.dmdplayground.views.StandardButton;

/**
 * The "sign in again" prompt. It owns no dialog window: the card sits on a
 * full-screen scrim view that the caller adds over its own content.
 */
public class HubReauthPrompt implements Themeable {

    public interface Listener {
        /** Sign-in button pressed. */
        void onSignIn();

        /** "Later" button pressed. */
        void onLater();
    }

    /** Body text for the recorded {@link SessionExpiredBus} reason. */
    public static int bodyStringFor(String reason) {
        // A null reason and any unrecognized reason both fall back to the generic body. For
        // example, "password_changed" gets its own string, while any other value not listed in the
        // switch gets hub_reauth_dialog_body.
        if (reason == null) return R.string.hub_reauth_dialog_body;
        switch (reason) {
            case "device_signed_out":
                return R.string.hub_reauth_body_device_signed_out;
            case "password_changed":
                return R.string.hub_reauth_body_password_changed;
            case "signed_out_all":
                return R.string.hub_reauth_body_signed_out_all;
            default:
                return R.string.hub_reauth_dialog_body;
        }
    }

    private final Context context;
    private final FrameLayout root;
    private Listener listener;

    /**
     * These are mutable fields rather than constants because they follow the current theme.
     * loadThemeColors refreshes them before every card build.
     */
    private int CARD_COLOR;
    private int CARD_BORDER;
    private int COLOR_TITLE;
    private int COLOR_BODY;

    /**
     * Each color passes a fixed ARGB value together with the matching theme value, and
     * AppTheme.dyn decides which one is used.
     */
    private void loadThemeColors() {
        CARD_COLOR = AppTheme.dyn(0xFF1A1A1A, AppTheme.surface());
        CARD_BORDER = AppTheme.dyn(0xFF333333, AppTheme.border());
        COLOR_TITLE = AppTheme.dyn(0xFF00B4FF, AppTheme.accentText());
        COLOR_BODY = AppTheme.dyn(0xFFCCCCCC, AppTheme.textSecondary());
    }

    public HubReauthPrompt(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        // This must run before buildView, because buildCard reads the color fields. Until it runs,
        // they still hold their default 0.
        loadThemeColors();
        this.root = buildView(listener);
    }

    public View getView() { return root; }

    private static final int SCRIM_COLOR = 0x99000000;

    /** Reload theme colors and rebuild the card so it picks up the current theme. */
    @Override
    public void applyTheme() {
        loadThemeColors();
        // The scrim keeps its identity, so a parent that added the view from getView keeps showing
        // the refreshed prompt. Only the child card is replaced, and it reuses the listener passed
        // to the constructor.
        root.setBackgroundColor(SCRIM_COLOR);
        root.removeAllViews();
        root.addView(buildCard(listener));
    }

    private FrameLayout buildView(Listener listener) {
        FrameLayout scrim = new FrameLayout(context);
        scrim.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The same color is set again in applyTheme, so the scrim stays consistent with every
        // rebuild.
        scrim.setBackgroundColor(SCRIM_COLOR);
        // Swallow every touch so nothing beneath the card still responds
        // while the prompt is open.
        scrim.setClickable(true);
        scrim.setFocusable(true);
        scrim.addView(buildCard(listener));
        return scrim;
    }

    private LinearLayout buildCard(Listener listener) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(20));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(CARD_COLOR);
        cardBg.setCornerRadius(DisplayUtils.getScaledPx(16));
        cardBg.setStroke(DisplayUtils.getScaledPx(1), CARD_BORDER);
        card.setBackground(cardBg);

        // The card has a fixed width of 360 scaled pixels and wraps its height. Center gravity
        // places it in the middle of the full-screen scrim.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(360),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        card.setLayoutParams(cardLp);

        TextView title = new TextView(context);
        title.setText(context.getString(R.string.hub_reauth_dialog_title));
        title.setTextColor(COLOR_TITLE);
        title.setTextSize(DisplayUtils.applyScale(22));
        title.setTypeface(FontCache.getBold(context));
        FontCache.applySharpRendering(title);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView body = new TextView(context);
        // The body names the recorded cause.
        body.setText(context.getString(bodyStringFor(SessionExpiredBus.lastReason())));
        body.setTextColor(COLOR_BODY);
        body.setTextSize(DisplayUtils.applyScale(16));
        body.setTypeface(FontCache.getRegular(context));
        FontCache.applySharpRendering(body);
        body.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = DisplayUtils.getScaledPx(14);
        bodyLp.bottomMargin = DisplayUtils.getScaledPx(22);
        card.addView(body, bodyLp);

        // Sign in
        card.addView(StandardButton.create(context,
                context.getString(R.string.hub_reauth_dialog_signin),
                0xFF00B4FF, v -> {
                    // With a null listener the button does nothing when pressed.
                    if (listener != null) listener.onSignIn();
                }));

        // Later
        TextView later = StandardButton.create(context,
                context.getString(R.string.hub_reauth_dialog_later),
                0xB3FFFFFF, v -> {
                    if (listener != null) listener.onLater();
                });
        LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // This top margin spaces the later button 10 scaled pixels below the sign-in button, which
        // is added without explicit layout params.
        laterLp.topMargin = DisplayUtils.getScaledPx(10);
        card.addView(later, laterLp);

        return card;
    }
}
