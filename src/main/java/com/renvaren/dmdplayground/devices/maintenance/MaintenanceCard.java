/*
 * Builds a horizontal card that shows maintenance progress from a MaintenanceStore. It has a tool
 * icon, a middle column with a caption, a fuel-bar gauge and a status line, and a right column
 * with a percentage and a short item label. refresh() reads copies of the items and the odometer
 * and picks the most urgent item through MaintenanceStatus.mostUrgent. When an oil-change item
 * with a limit exists, the gauge and percentage show that item instead. While attached to a window
 * the card is a store listener and re-renders on each onChanged; reset() reloads theme colors and
 * re-renders. Taps go to the ClickListener set through setCallbacks.
 */
package com.renvaren.dmdplayground.devices.maintenance;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.fuel.FuelBarView;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.ThemeManager;

import java.util.List;

/**
 * Maintenance card: a fuel-bar gauge and percentage for the oil-change item
 * when one is tracked (otherwise for the most urgent item), and a status
 * line for the most urgent item.
 */
public class MaintenanceCard extends LinearLayout implements MaintenanceStore.Listener, Lifecycle {

    public interface ClickListener {
        void onClick();
    }

    public final MaintenanceStore store;
    public final FuelBarView fuelBar;
    public final TextView percentView;
    public final TextView detailView;
    public final TextView titleView;
    public final TextView statusView;

    /**
     * Null until setCallbacks is called; taps are ignored while it is null.
     */
    public ClickListener listener;

    /**
     * Filled by loadColors before any view is built, because the constructor passes these values
     * to setTextColor and applyBackground; reset() loads them again.
     */
    public int backgroundColor;
    public int borderColor;
    public int titleColor;
    public int detailColor;

    public MaintenanceCard(Context context, MaintenanceStore store) {
        super(context);
        this.store = store;
        // Must run before applyBackground and the text views below, which all read the color
        // fields.
        loadColors();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        applyBackground();

        // Tool icon.
        TextView icon = new TextView(context);
        icon.setText("\uD83D\uDEE0");
        icon.setTextSize(DisplayUtils.applyScale(28));
        icon.setGravity(Gravity.CENTER);
        icon.setPadding(0, 0, dp(12), 0);
        addView(icon);

        // Flex middle column: caption, gauge, detail line.
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        // Width 0 with weight 1 gives this column all the space left beside the icon and right
        // column, so long text ellipsizes instead of pushing the percentage out.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        titleView = new TextView(context);
        titleView.setText(ResourceIds2.maintenanceTitle);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(DisplayUtils.applyScale(15));
        titleView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(titleView);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        fuelBar = new FuelBarView(context);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(14));
        barParams.setMargins(0, dp(8), 0, dp(4));
        column.addView(fuelBar, barParams);

        statusView = new TextView(context);
        statusView.setTextColor(detailColor);
        statusView.setTextSize(DisplayUtils.applyScale(15));
        statusView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(statusView);
        statusView.setSingleLine(true);
        statusView.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(statusView);

        // Right column: percentage over, selected-item line under.
        LinearLayout rightColumn = new LinearLayout(context);
        rightColumn.setOrientation(VERTICAL);
        rightColumn.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rightParams.setMargins(dp(14), 0, dp(4), 0);
        addView(rightColumn, rightParams);

        percentView = new TextView(context);
        percentView.setTextColor(titleColor);
        percentView.setTextSize(DisplayUtils.applyScale(22));
        percentView.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(percentView);
        percentView.setSingleLine(true);
        percentView.setGravity(Gravity.END);
        // The minimum width is the measured width of "100%" in this paint, so the right column
        // keeps its width as the text changes from "5%" to "100%".
        percentView.setMinWidth((int) Math.ceil(percentView.getPaint().measureText("100%")));
        rightColumn.addView(percentView);

        detailView = new TextView(context);
        detailView.setTextColor(detailColor);
        detailView.setTextSize(DisplayUtils.applyScale(15));
        detailView.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(detailView);
        detailView.setSingleLine(true);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        detailView.setGravity(Gravity.END);
        // Fixed width, wide enough for the longest label.
        detailView.setWidth(MaintenanceText.maxLabelWidth(context,
                detailView.getPaint(), dp(120)));
        rightColumn.addView(detailView);

        // Forwards taps to the registered callback.
        setClickable(true);
        setOnClickListener(v -> {
            if (listener != null) listener.onClick();
        });
        DisplayUtils.attachPressFeedback(this);

        // Initial render; with a null store refresh returns at once and the views stay empty.
        refresh();
    }

    /**
     * Converts dp to pixels through DisplayUtils scaling; every padding, margin, radius, stroke
     * and fixed size in this card goes through it, while text sizes use applyScale.
     */
    private int dp(int dp) {
        return DisplayUtils.getScaledPx(dp);
    }

    /**
     * Each color is chosen by ThemeManager.resolveColor between a fixed value and a theme color.
     */
    private void loadColors() {
        backgroundColor = ThemeManager.resolveColor(0xFF1C1C2E, ThemeManager.getCardColor());
        borderColor = ThemeManager.resolveColor(0xFF2A2F45, ThemeManager.getOverlayColor());
        titleColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        detailColor = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
    }

    /**
     * Renders from a fresh snapshot: the placeholder state when nothing has a limit, otherwise the
     * gauge item and the most urgent item, which may differ.
     */
    private void refresh() {
        if (store == null) return;
        Context context = getContext();
        List<MaintenanceItem> items = store.getItems();
        // getCurrentKm returns 0 until the odometer is first set, so until then km intervals are
        // measured from 0.
        double km = store.getCurrentKm();
        // One timestamp is shared by both evaluations, so the gauge item and the most urgent item
        // are judged at the same instant.
        long now = System.currentTimeMillis();

        MaintenanceStatus gauge = MaintenanceStatus.mostUrgent(items, km, now);
        // mostUrgent returns null when the list is empty or no item has a km or month limit; the
        // card then shows "--", an empty label and the no-items text.
        if (gauge == null) {
            fuelBar.setFraction(0f);
            percentView.setText("--");
            percentView.setTextColor(detailColor);
            detailView.setText("");
            statusView.setText(ResourceIds2.noItemsText);
            statusView.setTextColor(detailColor);
            return;
        }

        // The gauge prefers the oil-change item even when another item is more urgent; the status
        // line below still describes the most urgent one.
        MaintenanceStatus shown = MaintenanceStatus.oilChangeStatus(items, km, now);
        if (shown == null) shown = gauge;

        fuelBar.setFraction(shown.fraction);
        // fraction is clamped to 0..1, so the text stays between 0% and 100%; for example 0.437
        // becomes 43.7 and rounds to "44%".
        percentView.setText(Math.round(shown.fraction * 100f) + "%");
        percentView.setTextColor(colorFor(shown.urgency, titleColor));
        // This is a reference comparison. oilChangeStatus builds its own object, so the item title
        // shows only when there is no oil item; otherwise the short oil label shows, even when the
        // oil item is also the most urgent.
        detailView.setText(shown == gauge ? MaintenanceText.itemTitle(context, gauge.item)
                : context.getString(ResourceIds2.oilShortLabel));

        // Joins the most urgent item's title and its single km or date reading from statusText
        // with a middle dot.
        String status = MaintenanceText.itemTitle(context, gauge.item)
                + " \u00b7 " + MaintenanceText.statusText(context, gauge);
        // OK items are wrapped in okStatusFormat; SOON and DUE show the plain text, with the color
        // chosen by colorFor.
        statusView.setText(gauge.urgency == MaintenanceStatus.Urgency.OK
                ? context.getString(ResourceIds2.okStatusFormat, status) : status);
        statusView.setTextColor(colorFor(gauge.urgency, detailColor));
    }

    /** Text color for an urgency; okColor when nothing is due. */
    public static int colorFor(MaintenanceStatus.Urgency urgency, int okColor) {
        // DUE uses the theme red and SOON a fixed pair chosen through resolveColor. urgency must
        // not be null, because a switch on a null enum throws NullPointerException.
        switch (urgency) {
            case DUE:  return ThemeManager.getRedColor();
            case SOON: return ThemeManager.resolveColor(0xFFFFC107, 0xFFB7791F);
            default:   return okColor;
        }
    }

    /**
     * Builds a new drawable from the current color fields on each call, so calling it after
     * loadColors picks up the reloaded colors.
     */
    public final void applyBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(backgroundColor);
        bg.setCornerRadius(dp(16));
        bg.setStroke(dp(1), borderColor);
        setBackground(bg);
    }

    // ---------- callbacks ----------

    public void setCallbacks(ClickListener listener) {
        // Replaces any earlier listener; passing null stops forwarding taps.
        this.listener = listener;
    }

    @Override
    public void onChanged() {
        // The store posts notifications through a main-looper Handler, so this runs on the main
        // thread and may touch the views.
        refresh();
    }

    // ---------- Lifecycle ----------

    @Override
    public void reset() {
        // Colors are reloaded first because the calls below read them; percentView and statusView
        // are not set here because refresh sets their colors on every path.
        loadColors();
        applyBackground();
        titleView.setTextColor(titleColor);
        detailView.setTextColor(detailColor);
        fuelBar.reset();
        refresh();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (store != null) {
            // addListener ignores duplicates, so repeated attaches register once; the refresh
            // catches up on changes made while the card was detached.
            store.addListener(this);
            refresh();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters so the store's listener list does not keep a detached card.
        if (store != null) store.removeListener(this);
        super.onDetachedFromWindow();
    }
}
