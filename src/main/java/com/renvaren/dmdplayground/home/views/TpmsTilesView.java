/*
 * Builds a rounded card that holds one horizontal tile per paired tyre sensor, with a label,
 * pressure, temperature and optional level bars in each tile, and a status dot in the top-right
 * corner. Each call to refreshTiles discards every child and rebuilds the tiles from the hub's
 * paired-sensor list and the store's latest readings. Rebuilds are triggered by construction, by
 * store callbacks posted to the main thread, by a one-minute timer while attached, and by the
 * public setters. Attaching the root to a window registers the store listener and starts the
 * timer, and detaching undoes both.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.tpms.SensorReading;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.devices.tpms.TpmsSensorStore;
import com.renvaren.dmdplayground.devices.tpms.TpmsStore;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.utils.Lifecycle;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.FontLoader;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.List;

/**
 * Owns its views and exposes only the root through getView; a hub must be supplied through
 * setTpmsManager before any tiles appear.
 */
public class TpmsTilesView implements Lifecycle
{

    // ═══════════════════════════════════════════════

    public interface TileClickListener { void onClick(); }

    // ═══════════════════════════════════════════════
    // Layout
    // ═══════════════════════════════════════════════

    public final android.content.Context context;
    public final android.widget.FrameLayout root;
    public final android.widget.LinearLayout tilesLayout;
    public final android.view.View           indicator;
    public final android.graphics.drawable.GradientDrawable indicatorDrawable;

    // ═══════════════════════════════════════════════
    // Colors
    // ═══════════════════════════════════════════════

    public int   accentColor;
    public int   activeTextColor;
    public int   labelColor;
    public int   secondaryColor;
    public int   barBackgroundColor;
    public int   dividerColor;
    public int[] gradientColors;

    // ═══════════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════════

    public TpmsHub  tpmsManager;
    public TileClickListener clickListener;

    /**
     * Tracks whether root is in a window; the refresh runnable and setTpmsManager check it before
     * rescheduling or registering.
     */
    public boolean attached   = false;
    /**
     * True only while tpmsListener is added to the current hub's store; it guards against adding
     * the listener twice.
     */
    public boolean registered = false;
    public boolean expanded   = false;
    public boolean readOnly   = false;

    /**
     * Bound to the main looper, so both posted refreshes and the timer run on the UI thread.
     */
    public final android.os.Handler  handler         = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Rebuilding every minute re-checks freshness even when no new reading arrives, so stale
     * sensors drop to "--" on their own.
     */
    private static final long REFRESH_INTERVAL_MS     = 60_000L;
    /**
     * 15 minutes is 900,000 ms; any reading older than this is drawn as if there were no data.
     */
    private static final long FRESH_THRESHOLD_MS      = 15 * 60 * 1000L;

    // ═══════════════════════════════════════════════
    // Store listener
    // ═══════════════════════════════════════════════

    public final TpmsStore.StoreListener tpmsListener = new TpmsStore.StoreListener()
    {
        // Posting moves the rebuild onto the main looper whatever thread the store calls back on.
        @Override public void onReading(SensorReading r) { handler.post(TpmsTilesView.this::refreshTiles); }
        @Override public void onClear()                  { handler.post(TpmsTilesView.this::refreshTiles); }
    };

    // ═══════════════════════════════════════════════
    // Refresh runnable
    // ═══════════════════════════════════════════════

    public final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshTiles();
            // The runnable reschedules itself only while attached, so the chain stops after
            // detach; removeCallbacks also drops any run that is still pending.
            if (attached) handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    // ═══════════════════════════════════════════════
    // Construction
    // ═══════════════════════════════════════════════

    public TpmsTilesView(Context context)
    {
        this.context = context;

        // Must run before the views are built, because the background uses gradientColors and the
        // dot uses secondaryColor.
        loadColors();

        root = new android.widget.FrameLayout(context);
        root.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, gradientColors);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        root.setBackground(bg);

        tilesLayout = new android.widget.LinearLayout(context);
        tilesLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        tilesLayout.setGravity(android.view.Gravity.CENTER);
        tilesLayout.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        int pad = DisplayUtils.getScaledPx(6);
        tilesLayout.setPadding(pad, pad, pad, pad);
        root.addView(tilesLayout);

        indicator = new android.view.View(context);
        indicatorDrawable = new android.graphics.drawable.GradientDrawable();
        indicatorDrawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        indicatorDrawable.setColor(secondaryColor);
        indicator.setBackground(indicatorDrawable);
        android.widget.FrameLayout.LayoutParams ip =
                new android.widget.FrameLayout.LayoutParams(
                        DisplayUtils.getScaledPx(8), DisplayUtils.getScaledPx(8));
        // Pins an 8 px oval to the top-right corner, 5 px down and 6 px in, all scaled.
        ip.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
        ip.setMargins(0, DisplayUtils.getScaledPx(5), DisplayUtils.getScaledPx(6), 0);
        indicator.setLayoutParams(ip);
        root.addView(indicator);

        root.setClickable(true);
        DisplayUtils.attachPressFeedback(root);
        // With no listener set, a click only shows the press feedback.
        root.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick();
        });

        root.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(android.view.View v)
            {
                // attached is set before registerListener, and a successful registration rebuilds
                // the tiles at once; the first timer tick comes a full interval later.
                attached = true;
                registerListener();
                handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
            }

            @Override
            public void onViewDetachedFromWindow(android.view.View v)
            {
                // Clears attached first so a timer run already in progress does not post itself
                // again.
                attached = false;
                unregisterListener();
                handler.removeCallbacks(refreshRunnable);
            }
        });

        // No hub is set yet at this point, so the first build always shows the empty state.
        refreshTiles();
    }

    // ═══════════════════════════════════════════════
    // Color loading
    // ═══════════════════════════════════════════════

    private void loadColors()
    {
        accentColor    = ThemeManager.resolveColor(0xFF00B4FF, ThemeManager.getPrimaryColor());
        activeTextColor = ThemeManager.resolveColor(0xFFFFFFFF, ThemeManager.getOnSurfaceColor());
        labelColor     = ThemeManager.resolveColor(0xB3FFFFFF, ThemeManager.getSecondaryTextColor());
        secondaryColor = ThemeManager.resolveColor(0xFF5A6480, ThemeManager.getHintColor());
        int cardColor = ThemeManager.getCardColor();
        // A dark theme gets a flat fill, with the card color in all three stops; a light theme
        // uses three fixed dark stops.
        if (ThemeManager.isDark())
        {
            int shade = cardColor;
            gradientColors = new int[]{ shade, shade, shade };
        }
        else
            {
            gradientColors = new int[]{ 0xFF1C1433, 0xFF150E27, 0xFF0E0A1A };
        }

        barBackgroundColor = ThemeManager.resolveColor(0xFF3A4256, ThemeManager.getDividerColor());

        dividerColor = ThemeManager.resolveColor(0x14FFFFFF, ThemeManager.getDisabledColor());
    }

    // ═══════════════════════════════════════════════
    // Tile rendering
    // ═══════════════════════════════════════════════

    private void refreshTiles()
    {
        // Every call starts from an empty layout, so tiles and separators are never updated in
        // place.
        tilesLayout.removeAllViews();

        List<TpmsSensorStore.PairedSensor> sensors =
                (tpmsManager != null) ? tpmsManager.getPairedDevices() : null;

        // A missing hub, a null list and an empty list all end in the same "no sensors" text and a
        // grey dot.
        if (sensors == null || sensors.isEmpty())
        {
            indicatorDrawable.setColor(secondaryColor);
            indicator.invalidate();

            TextView empty = new TextView(context);
            empty.setText(ResourceIds2.noSensorsText);
            empty.setTextColor(secondaryColor);
            empty.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
            empty.setTypeface(FontLoader.getDefaultRegular(context));
            FontLoader.applyTextFlags(empty);
            empty.setGravity(android.view.Gravity.CENTER);
            tilesLayout.addView(empty);
            DisplayUtils.configureLinearLayout(tilesLayout, readOnly);
            return;
        }

        // Bars only appear when the card is expanded and not read-only, so read-only mode always
        // gets the compact tiles.
        boolean showBars       = expanded && !readOnly;
        UnitUtils utils         = UnitUtils.getInstance();
        String    pressureUnit  = utils.getPressureUnitLabel();
        long      now           = System.currentTimeMillis();
        boolean   anyHasData    = false;
        boolean   anyMissingAlert = false;

        for (int i = 0; i < sensors.size(); i++)
        {
            TpmsSensorStore.PairedSensor sensor = sensors.get(i);
            // Each sensor is looked up in the store by id; a missing store or missing entry leaves
            // reading null and the tile shows no data.
            SensorReading reading = (tpmsManager.getStore() != null) ? tpmsManager.getStore().get(sensor.id) : null;
            // For example, a reading 10 minutes old gives 600,000 ≤ 900,000 and counts as fresh,
            // while one 20 minutes old is stale; a timestamp in the future gives a negative
            // difference and also counts as fresh.
            boolean hasData = reading != null && (now - reading.timestamp) <= FRESH_THRESHOLD_MS;

            if (hasData) anyHasData = true;
            // An alarm counts even when the sensor's reading is stale or missing.
            if (hasAlarm(sensor.id)) anyMissingAlert = true;
            // Separators go only between tiles, so four sensors give three separators.
            if (i > 0) tilesLayout.addView(createSeparator());
            tilesLayout.addView(createTyreTile(sensor, reading, hasData, utils, pressureUnit, showBars));
        }

        DisplayUtils.configureLinearLayout(tilesLayout, readOnly);

        // The dot is red if any sensor has an alarm, green if none does but at least one is fresh,
        // and grey otherwise.
        int dotColor = anyMissingAlert ? 0xFFFF4D4F
                : anyHasData       ? 0xFF4CAF50
                : secondaryColor;
        indicatorDrawable.setColor(dotColor);
        indicator.invalidate();
    }

    // ═══════════════════════════════════════════════
    // Tile — label / pressure / temperature, plus level
    // bars when the compact layout is off
    // ═══════════════════════════════════════════════

    public final android.widget.LinearLayout createTyreTile(
            TpmsSensorStore.PairedSensor sensor, SensorReading reading,
            boolean hasData, UnitUtils utils, String pressureUnit, boolean showBars)
    {
        android.widget.LinearLayout col = new android.widget.LinearLayout(context);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        col.setGravity(android.view.Gravity.CENTER);
        // Zero width with weight 1 splits the row equally among the tiles.
        col.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, -1, 1f));

        // Row 1 — tyre label
        TextView label = new TextView(context);
        // The label is upper-cased with the first locale of the current configuration.
        label.setText(getShortId(sensor).toUpperCase(context.getResources().getConfiguration().getLocales().get(0)));
        label.setLetterSpacing(0.06f);
        label.setTextColor(labelColor);
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        label.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(label);
        label.setSingleLine(true);
        label.setGravity(android.view.Gravity.CENTER);
        col.addView(label);

        // Row 2 — pressure
        android.widget.LinearLayout pressureRow = new android.widget.LinearLayout(context);
        pressureRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        pressureRow.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);
        android.widget.LinearLayout.LayoutParams pressureRowParams =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
        pressureRowParams.topMargin = DisplayUtils.getScaledPx(2);
        pressureRow.setLayoutParams(pressureRowParams);

        boolean critical = hasAlarm(sensor.id);

        TextView value = new TextView(context);
        // An alarm colors the value red even when there is no fresh data.
        value.setTextColor(critical ? 0xFFFF4D4F : hasData ? activeTextColor : secondaryColor);
        // The value uses a smaller size when bars are shown, so the extra row fits.
        value.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(showBars ? 24 : 28));
        value.setTypeface(FontLoader.getDefaultTypeface(context));
        FontLoader.applyTextFlags(value);
        value.setText(hasData ? utils.formatPressureScaled(reading.pressure) : "--");
        pressureRow.addView(value);

        TextView unit = new TextView(context);
        unit.setTextColor(secondaryColor);
        unit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        unit.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(unit);
        unit.setText(pressureUnit);
        android.widget.LinearLayout.LayoutParams unitLp =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
        unitLp.leftMargin   = DisplayUtils.getScaledPx(3);
        unitLp.bottomMargin = DisplayUtils.getScaledPx(3);
        unit.setLayoutParams(unitLp);
        // The unit is added only with fresh data, so "--" stands alone.
        if (hasData) pressureRow.addView(unit);

        col.addView(pressureRow);

        TextView temp = new TextView(context);
        temp.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, DisplayUtils.applyScale(15));
        temp.setTypeface(FontLoader.getDefaultRegular(context));
        FontLoader.applyTextFlags(temp);
        temp.setGravity(android.view.Gravity.CENTER);
        if (hasData)
        {
            temp.setText(UnitUtils.formatTemperature(reading.temperature));
            temp.setTextColor(colorForTemperature(reading.temperature));
        }
        else
            {
            temp.setText("—");
            temp.setTextColor(secondaryColor);
        }
        android.widget.LinearLayout.LayoutParams tempLp =
                new android.widget.LinearLayout.LayoutParams(-2, -2);
        tempLp.topMargin = DisplayUtils.getScaledPx(1);
        temp.setLayoutParams(tempLp);
        col.addView(temp);

        // Level bars — only with fresh data and outside the compact layout
        if (hasData && showBars)
        {
            // The pressure is multiplied by 1000 and rounded, so a reading of 2.2 becomes 2200.
            android.view.View bars = createPressureBars((int) Math.round(reading.pressure * 1000));
            android.widget.LinearLayout.LayoutParams barsLp =
                    new android.widget.LinearLayout.LayoutParams(
                            DisplayUtils.getScaledPx(24), DisplayUtils.getScaledPx(9));
            barsLp.topMargin = DisplayUtils.getScaledPx(4);
            bars.setLayoutParams(barsLp);
            col.addView(bars);
        }

        return col;
    }


    // ── Pressure bars ─────────────────────────────

    public final android.view.View createPressureBars(int pressurePa)
    {
        android.widget.LinearLayout bars = new android.widget.LinearLayout(context);
        bars.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        bars.setGravity(android.view.Gravity.CENTER);

        int activeColor = colorForPressure(pressurePa);
        // fraction maps 800..2400 onto 0..1 and is clamped; 2200 gives 0.875 and 4 bars, 1600
        // gives 0.5 and 2 bars, and 700 clamps to 0 but still lights 1 bar because of the max.
        float fraction  = Math.max(0f, Math.min(1f, (pressurePa - 800f) / 1600f));
        int   activeCount = Math.max(1, Math.round(fraction * 4));

        for (int i = 0; i < 4; i++)
        {
            android.view.View bar = new android.view.View(context);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(
                            DisplayUtils.getScaledPx(4), DisplayUtils.getScaledPx(9));
            lp.rightMargin = DisplayUtils.getScaledPx(1);
            bar.setLayoutParams(lp);
            bar.setBackgroundColor(i < activeCount ? activeColor : barBackgroundColor);
            bars.addView(bar);
        }

        return bars;
    }

    // ── Separator ─────────────────────────────────

    public final android.widget.LinearLayout createSeparator()
    {
        android.widget.LinearLayout sep = new android.widget.LinearLayout(context);
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        DisplayUtils.getScaledPx(1), DisplayUtils.getScaledPx(50));
        lp.setMargins(DisplayUtils.getScaledPx(2), 0, DisplayUtils.getScaledPx(2), 0);
        sep.setLayoutParams(lp);
        sep.setBackgroundColor(dividerColor);
        return sep;
    }

    // ═══════════════════════════════════════════════
    // Color helpers
    // ═══════════════════════════════════════════════

    private static int colorForPressure(int pa)
    {
        // Below 1400 is red, 1400–1899 is amber and 1900 or more is green, so 2200 is green and
        // 1500 is amber.
        if (pa < 1400) return 0xFFFF4D4F;
        if (pa < 1900) return 0xFFFFB300;
        return 0xFF4CAF50;
    }

    private static int colorForTemperature(int celsius)
    {
        // 90 or more is red, 70–89 is amber and anything lower is green.
        if (celsius >= 90) return 0xFFFF4D4F;
        if (celsius >= 70) return 0xFFFFB300;
        return 0xFF4CAF50;
    }

    // ═══════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════

    private String getShortId(TpmsSensorStore.PairedSensor sensor)
    {
        // A non-blank label wins and is trimmed; otherwise the last four characters of the id are
        // used, so "A1B2C3D4" gives "C3D4", a shorter id is used whole and a null id gives an
        // empty string.
        if (sensor.label != null && !sensor.label.trim().isEmpty()) return sensor.label.trim();
        String id = sensor.id != null ? sensor.id : "";
        return id.length() >= 4 ? id.substring(id.length() - 4) : id;
    }

    public final boolean hasAlarm(String sensorId)
    {
        // Returns false whenever the hub or its manager is null, so there is no alarm color before
        // a hub is set.
        return tpmsManager != null && tpmsManager.getManager() != null && tpmsManager.getManager().isActive(sensorId);
    }

    // ═══════════════════════════════════════════════
    // Listener management
    // ═══════════════════════════════════════════════

    private void registerListener()
    {
        if (registered) return;
        // If the hub or its store is missing, registered stays false; a later setTpmsManager while
        // attached, or the next attach, tries again.
        if (tpmsManager == null || tpmsManager.getStore() == null) return;
        tpmsManager.getStore().addListener(tpmsListener);
        registered = true;
        // Rebuilds right after registering so readings stored before the listener was added still
        // show.
        refreshTiles();
    }

    private void unregisterListener()
    {
        if (!registered) return;
        if (tpmsManager != null && tpmsManager.getStore() != null)
            tpmsManager.getStore().removeListener(tpmsListener);
        // The flag is cleared even if the store is gone, so a later registration is not blocked.
        registered = false;
    }

    // ═══════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════

    /** Re-reads theme colors and rebuilds all tiles. */
    @Override
    public void reset()
    {
        // The old background drawable holds the old gradient stops, so a new one is built below;
        // the dot keeps its old color until refreshTiles sets it again at the end.
        loadColors();
        // Rebuild gradient background
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, gradientColors);
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        root.setBackground(bg);
        refreshTiles();
    }

    public android.view.View getView() { return root; }

    public void setTpmsManager(TpmsHub manager)
    {
        // Setting the same hub again, including null over null, does nothing.
        if (tpmsManager == manager) return;
        boolean wasRegistered = registered;
        // The listener is removed from the old hub's store before the swap, so the old store stops
        // triggering rebuilds.
        if (wasRegistered) unregisterListener();
        tpmsManager = manager;
        // While detached, registration waits for the next attach.
        if (attached && tpmsManager != null) registerListener();
        // Rebuilds in every case, including detached and null hubs, even though a successful
        // registerListener has already rebuilt once.
        refreshTiles();
    }

    public void setClickListener(TileClickListener listener) { this.clickListener = listener; }

    public void setReadOnly(boolean readOnly)
    {
        // An unchanged value skips the rebuild.
        if (this.readOnly == readOnly) return;
        this.readOnly = readOnly;
        refreshTiles();
    }

    /**
     * Forces an immediate rebuild, for example after a unit change that no store event reports.
     */
    public void refresh() { refreshTiles(); }

    public void setExpanded(boolean expanded)
    {
        if (this.expanded == expanded) return;
        this.expanded = expanded;
        // While read-only, showBars is false either way, so the rebuild is skipped; the new value
        // is still stored and takes effect on the next refresh.
        if (!readOnly) refreshTiles();
    }

}
