/*
 * Builds a full-page ABS control view and keeps it in step with the receiver's latest status. The
 * constructor builds the view tree, registers stateListener so each status broadcast reaches
 * bindState, and requests a fresh status when the device is supported. buildLayout can run again
 * at any time, and it ends by binding the current status. Button and card presses re-read
 * currentState, check support and state, and only then send commands through TenereCommands.
 * Switching ABS off takes two presses inside a three-second window. dispose cancels that window's
 * pending timeout and detaches the listener.
 */
package com.renvaren.dmdplayground.devices.remote.can;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UiStyles;
import com.renvaren.dmdplayground.views.TintHelper;

/**
 * Full-page ABS control panel for the CAN bridge: status readout, switch
 * buttons and ABS mode cards. Renders from the receiver's last-known status
 * and reports the back button through the optional ActionListener.
 */
public class CanControlPanel implements Lifecycle {

    /** Interface for control panel events. */
    public interface ActionListener {
        /**
         * Invoked only from the header's back button click, and only once a listener has been set.
         */
        void onAction();
    }

    // Display order of the mode cards.
    public static final String[] MODE_KEYS = {
            "stock", "remember", "always_off"
    };

    public final Context context;
    /**
     * May be null; every use is null-checked, and without a receiver currentState returns null so
     * the panel stays in its no-data look.
     */
    public final CanCableReceiver controller;
    public final FrameLayout rootLayout;
    /**
     * Null until setActionListener is called; until then the back button does nothing.
     */
    public ActionListener actionListener;

    /**
     * Bound to the main looper so the confirm timeout runs on the UI thread, where it may touch
     * views.
     */
    public final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * These views are recreated by each buildLayout; bindState always writes to the latest set
     * through these fields.
     */
    public CanWidgets.AbsIndicatorView indicator;
    public TextView statusText;
    public TextView detailText;
    public TextView hintText;
    public TextView primaryButton;
    public TextView secondaryButton;
    public TextView offWarning;
    /**
     * Both arrays are indexed like MODE_KEYS; buildModeCard fills each slot and bindModeCard reads
     * it, so every card must be built before the first bind.
     */
    public final LinearLayout[] modeCards = new LinearLayout[MODE_KEYS.length];
    public final TextView[] modeValues = new TextView[MODE_KEYS.length];

    /**
     * True between the first and second press of the switch-off button. It is cleared by the
     * second press, by the timeout, or by bindState once switching off is no longer allowed.
     */
    public boolean confirming = false;

    /**
     * Read once in the constructor. When it is false, every command path returns early and both
     * ABS buttons stay disabled.
     */
    public final boolean supported;

    /** Takes whatever the most recent broadcast says and paints the body again. */
    public final CanCableReceiver.CanListener stateListener = new CanCableReceiver.CanListener() {
        @Override public void onStatus(TenereCommands.TenereStatus status) {
            bindState(status);
        }

        // Readings and presence changes are ignored; only status updates repaint the panel.
        @Override public void onReading(int channel, double value) {
        }

        @Override public void onPresence(boolean connected, boolean active) {
        }
    };

    /** Drops back to asking if the confirm pill sits untouched. */
    public final Runnable confirmTimeout = new Runnable() {
        @Override public void run() {
            confirming = false;
            // Rebinds with the receiver's current status rather than a captured one, so the button
            // returns to its switch-off label with the latest state.
            bindState(currentState());
        }
    };

    public CanControlPanel(Context context, CanCableReceiver controller) {
        this.context = context;
        this.controller = controller;
        // Set before buildLayout because both the unsupported note and the first bindState depend
        // on it.
        this.supported = TenereCommands.isSupported(context);

        rootLayout = new FrameLayout(context);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clips children to the outline of the rounded background that buildLayout sets.
        rootLayout.setClipToOutline(true);
        // A clickable root consumes touches that land on empty areas of the full-page panel.
        rootLayout.setClickable(true);
        rootLayout.setFocusable(true);

        buildLayout();

        if (controller != null) {
            controller.addListener(stateListener);
        }
        // A fresh status is requested only on supported devices; otherwise the panel shows
        // whatever the receiver already holds.
        if (supported) {
            TenereCommands.requestStatus(context);
        }
    }

    /** Rebuilds the panel skin and repaints state. */
    @Override
    public void reset() {
        // New views replace the old ones and are rebound at once. The listener stays registered
        // and reaches the new views through the fields.
        buildLayout();
    }

    public View getRoot() {
        return rootLayout;
    }

    /** Stops the confirm timeout and detaches from the receiver. */
    public void dispose() {
        // Cancelling the pending timeout stops it from calling bindState after the panel is
        // disposed.
        uiHandler.removeCallbacks(confirmTimeout);
        if (controller != null) {
            controller.removeListener(stateListener);
        }
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Null when there is no receiver; every caller treats null as no data.
     */
    public final TenereCommands.TenereStatus currentState() {
        return controller != null ? controller.getStatus() : null;
    }

    private LinearLayout buildHeader() {
        LinearLayout header = new LinearLayout(context);
        UiStyles.styleBar(header);

        ImageButton backButton = new ImageButton(context);
        backButton.setImageDrawable(DisplayUtils.createChevronLeft(context));
        UiStyles.styleIconButton(backButton);
        backButton.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onAction();
            }
        });
        header.addView(backButton);

        TextView title = new TextView(context);
        title.setText(ResourceIds2.can_panel_title);
        title.setTextColor(ThemeManager.getOnSurfaceColor());
        title.setTextSize(DisplayUtils.applyScale(18));
        title.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(title);
        title.setPadding(dp(12), 0, 0, 0);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        header.addView(title, titleParams);

        // hintText belongs to the header, so each rebuild replaces it; bindState writes the
        // link-presence label and its colour into it.
        hintText = new TextView(context);
        hintText.setTextSize(DisplayUtils.applyScale(14));
        hintText.setTypeface(FontLoader.getDefaultTypeface(context));
        hintText.setLetterSpacing(0.2f);
        hintText.setAllCaps(true);
        hintText.setPadding(0, 0, dp(12), 0);
        FontLoader.applyTextFlags(hintText);
        header.addView(hintText);

        return header;
    }

    private static int dp(int value) { return DisplayUtils.getScaledPx(value); }

    public final void bindState(TenereCommands.TenereStatus status) {
        // statusText is assigned in buildStatusSection, so any bind that runs before the views
        // exist returns here.
        if (statusText == null) {
            return;
        }

        // With no status, the indicator is reset, the no-data text is shown, both buttons are
        // disabled and not filled, the warning is hidden and no card is selected.
        if (status == null) {
            indicator.setState(null);
            statusText.setText(ResourceIds2.can_status_no_data);
            statusText.setTextColor(ThemeManager.getHintColor());
            hintText.setText("");
            detailText.setVisibility(View.GONE);
            styleButton(primaryButton, false, 0xFF4CAF50, false);
            styleButton(secondaryButton, false, 0xFFFF8C00, false);
            offWarning.setVisibility(View.GONE);
            for (int i = 0; i < MODE_KEYS.length; i++) {
                bindModeCard(i, null);
            }
            return;
        }

        indicator.setState(status);
        statusText.setText(TenereCommands.stateText(context, status));
        // The colour follows the ABS state only while the link is present; otherwise it uses the
        // hint colour.
        statusText.setTextColor(status.present ? CanWidgets.stateColor(status) : ThemeManager.getHintColor());
        hintText.setText(status.present ? ResourceIds2.can_link_present : ResourceIds2.can_link_absent);
        hintText.setTextColor(status.present ? 0xFF4CAF50 : ThemeManager.getHintColor());

        String detail = TenereCommands.statusText(context, status);
        detailText.setText(detail);
        // An empty detail string hides the line so that it takes no space.
        detailText.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);

        // Switch-on is enabled only while the status reports ABS off, and switch-off follows
        // canSwitchOff; both also require a supported device.
        boolean offVisible = supported && status.isOff();
        boolean offEnabled = supported && status.canSwitchOff;

        // If switching off becomes impossible while a press is armed, the armed state and its
        // timeout are dropped, so the next press starts again at the first step.
        if (!offEnabled && confirming) {
            confirming = false;
            uiHandler.removeCallbacks(confirmTimeout);
        }

        styleButton(primaryButton, offVisible, 0xFF4CAF50, false);
        // While armed, the secondary button shows the confirm label and is drawn filled rather
        // than outlined.
        secondaryButton.setText(confirming ? ResourceIds2.can_abs_confirm_off : ResourceIds2.can_abs_switch_off);
        styleButton(secondaryButton, offEnabled, 0xFFFF8C00, confirming);

        // Example: abs "on", present, not busy and canSwitchOff false makes the warning visible; a
        // busy or absent status hides it, and so does an allowed switch-off.
        offWarning.setVisibility(supported && !offEnabled && "on".equals(status.abs)
                && status.present && !status.busy ? View.VISIBLE : View.GONE);

        for (int i = 0; i < MODE_KEYS.length; i++) {
            bindModeCard(i, status);
        }
    }

    public final void bindModeCard(int index, TenereCommands.TenereStatus status) {
        // A card is selected when its key equals status.mode; a null status selects none.
        boolean selected = status != null && MODE_KEYS[index].equals(status.mode);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        // Selected cards get the selected fill and a 2dp primary stroke; the others get a 1dp
        // neutral stroke.
        if (selected) {
            bg.setColor(ThemeManager.getSelectedFillColor());
            bg.setStroke(dp(2), ThemeManager.getPrimaryColor());
        } else {
            bg.setColor(ThemeManager.resolveColor(0xFF151830, ThemeManager.getDividerColor()));
            bg.setStroke(dp(1), ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor()));
        }
        modeCards[index].setBackground(bg);
        // On unsupported devices the cards that are not selected fade to 60%, because their click
        // handler returns early; the selected card stays opaque to mark the current mode.
        modeCards[index].setAlpha(supported || selected ? 1.0f : 0.6f);

        modeValues[index].setText(status != null
                ? TenereCommands.rememberLabel(context, status, MODE_KEYS[index])
                : TenereCommands.rememberLabel(context, null, MODE_KEYS[index]));
    }

    public final TextView createLabel(int textRes) {
        TextView tv = new TextView(context);
        // Zero means no text, for labels that bindState or bindModeCard fill in later.
        if (textRes != 0) {
            tv.setText(textRes);
        }
        tv.setTextColor(ThemeManager.getSecondaryTextColor());
        tv.setTextSize(DisplayUtils.applyScale(15));
        tv.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(tv);
        return tv;
    }

    public final void buildLayout() {
        // Removing all children lets reset rebuild the skin in place without stacking duplicate
        // views.
        rootLayout.removeAllViews();

        // In the dark theme both gradient stops are the card colour, so the fill is flat;
        // otherwise it is a fixed two-stop vertical gradient.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                ThemeManager.isDark()
                        ? new int[]{ThemeManager.getCardColor(), ThemeManager.getCardColor()}
                        : new int[]{0xFF141830, 0xFF0F1220});
        bg.setCornerRadius(dp(16));
        rootLayout.setBackground(bg);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(buildHeader());

        ScrollView scroll = new ScrollView(context);
        DisplayUtils.styleScrollbar(scroll);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(DisplayUtils.getPadding(), dp(4), DisplayUtils.getPadding(), dp(16));
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take whatever height the header leaves.
        body.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        content.addView(buildStatusSection());

        content.addView(createSectionTitle(ResourceIds2.can_abs_section_title));
        content.addView(buildButtonRow());

        offWarning = createLabel(ResourceIds2.can_abs_off_warning);
        offWarning.setPadding(dp(4), dp(6), dp(4), 0);
        content.addView(offWarning);

        content.addView(createSectionTitle(ResourceIds2.can_mode_section_title));
        // Cards are built in MODE_KEYS order, and each call fills the matching slots of modeCards
        // and modeValues.
        for (int i = 0; i < MODE_KEYS.length; i++) {
            content.addView(buildModeCard(i));
        }

        // supported is fixed at construction, so every rebuild makes the same choice about the
        // note.
        if (!supported) {
            TextView note = createLabel(ResourceIds2.can_unsupported_note);
            note.setTextColor(0xFFFFB300);
            note.setPadding(dp(4), dp(12), dp(4), 0);
            content.addView(note);
        }

        TextView instructions = createLabel(ResourceIds2.can_instructions);
        instructions.setPadding(dp(4), dp(14), dp(4), 0);
        content.addView(instructions);

        rootLayout.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Binding last means the freshly built views show the current status at once.
        bindState(currentState());
    }

    /**
     * Puts the indicator on the left and a weighted column beside it, and assigns the indicator,
     * statusText and detailText fields that bindState paints.
     */
    public final LinearLayout buildStatusSection() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(4), dp(10), dp(4), dp(6));

        indicator = new CanWidgets.AbsIndicatorView(context);
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(dp(120), dp(88));
        iparams.rightMargin = dp(14);
        layout.addView(indicator, iparams);

        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        layout.addView(col, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        col.addView(CanWidgets.createHeaderRow(context, 24));

        TextView sub = new TextView(context);
        sub.setText(ResourceIds2.can_status_subtitle);
        sub.setTextColor(ThemeManager.getSecondaryTextColor());
        sub.setTextSize(DisplayUtils.applyScale(14));
        sub.setTypeface(FontLoader.getDefaultTypeface(context));
        sub.setLetterSpacing(0.2f);
        FontLoader.applyTextFlags(sub);
        sub.setPadding(0, dp(4), 0, 0);
        col.addView(sub);

        statusText = CanWidgets.createValueText(context, 34);
        statusText.setPadding(0, dp(6), 0, 0);
        col.addView(statusText);

        detailText = createLabel(0);
        col.addView(detailText);
        return layout;
    }

    public final LinearLayout buildModeCard(int index) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setMinimumHeight(TintHelper.getButtonHeight());
        LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cparams.bottomMargin = dp(8);
        card.setLayoutParams(cparams);

        TextView name = new TextView(context);
        name.setText(TenereCommands.modeLabel(context, MODE_KEYS[index]));
        name.setTextColor(ThemeManager.getOnSurfaceColor());
        name.setTextSize(DisplayUtils.applyScale(16));
        name.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(name);
        card.addView(name);

        TextView value = createLabel(0);
        value.setPadding(0, dp(2), 0, 0);
        card.addView(value);
        modeValues[index] = value;

        card.setClickable(true);
        card.setFocusable(true);
        DisplayUtils.attachPressFeedback(card);
        // The key is captured for each card so its click handler sends that card's mode.
        String mode = MODE_KEYS[index];
        card.setOnClickListener(v -> {
            TenereCommands.TenereStatus status = currentState();
            // A tap does nothing when the device is unsupported, when there is no status yet, or
            // when the mode is already selected, so a command goes out only for a real change.
            if (!supported || status == null || mode.equals(status.mode)) {
                return;
            }
            TenereCommands.sendMode(context, mode);
        });
        modeCards[index] = card;
        return card;
    }

    public final TextView createSectionTitle(int textRes) {
        TextView tv = new TextView(context);
        tv.setText(textRes);
        tv.setTextColor(ThemeManager.getSecondaryTextColor());
        tv.setTextSize(DisplayUtils.applyScale(14));
        tv.setTypeface(FontLoader.getDefaultTypeface(context));
        tv.setLetterSpacing(0.15f);
        FontLoader.applyTextFlags(tv);
        tv.setPadding(dp(4), dp(16), dp(4), dp(8));
        return tv;
    }

    /**
     * When filled, the button gets a solid background in the colour. Otherwise the outline tint
     * uses the colour if enabled and a translucent white if disabled, and disabled buttons also
     * drop to 45% opacity and ignore taps.
     */
    public final void styleButton(TextView tv, boolean enabled, int color, boolean filled) {
        if (filled) {
            TintHelper.applyFilled(tv, color);
        } else {
            TintHelper.trackTint(tv, enabled ? color : 0xB3FFFFFF);
        }
        tv.setEnabled(enabled);
        tv.setAlpha(enabled ? 1f : 0.45f);
    }

    public final LinearLayout buildButtonRow() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);

        primaryButton = TintHelper.makeTintButton(context, context.getString(ResourceIds2.can_abs_switch_on),
                0xFF4CAF50, v -> onPrimaryPressed());
        secondaryButton = TintHelper.makeTintButton(context, context.getString(ResourceIds2.can_abs_switch_off),
                0xFFFF8C00, v -> onSecondaryPressed());

        // Equal weights split the row in half, with 6dp margins on the facing sides for a 12dp
        // gap.
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p1.rightMargin = dp(6);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p2.leftMargin = dp(6);
        row.addView(primaryButton, p1);
        row.addView(secondaryButton, p2);
        return row;
    }

    public final void onPrimaryPressed() {
        // Re-reads the status at press time and sends switch-on only when the device is supported
        // and ABS reports off.
        TenereCommands.TenereStatus status = currentState();
        if (!supported || status == null || !status.isOff()) {
            return;
        }
        TenereCommands.sendAbs(context, true);
    }

    public final void onSecondaryPressed() {
        TenereCommands.TenereStatus status = currentState();
        if (!supported || status == null || !status.canSwitchOff) {
            return;
        }
        // The first press arms confirmation, restarts the 3000 ms timeout and repaints to show the
        // confirm label; nothing is sent yet.
        if (!confirming) {
            confirming = true;
            uiHandler.removeCallbacks(confirmTimeout);
            uiHandler.postDelayed(confirmTimeout, 3000);
            bindState(status);
            return;
        }
        // A second press inside the window disarms, cancels the timeout and sends switch-off.
        // Example: press at 0 s, then again at 2 s, and the command is sent; if the second press
        // comes at 4 s, the timeout has already disarmed, so that press arms again.
        confirming = false;
        uiHandler.removeCallbacks(confirmTimeout);
        TenereCommands.sendAbs(context, false);
        bindState(status);
    }
}
