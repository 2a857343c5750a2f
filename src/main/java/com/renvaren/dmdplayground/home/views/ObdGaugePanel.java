/*
 * Builds a rounded card holding a fixed pool of eight gauge views, laid out in rows or, in large
 * mode, in columns, and fills them from readings held by the device's capability store. Attaching
 * the container to a window registers a reading listener and a connection listener, and detaching
 * removes them and cancels any queued refresh. Reading and name-change events go through a
 * throttle that runs refreshValues at most once per 500 ms, while connection changes and clears
 * refresh at once. refreshValues walks the configured slots, formats each reading with the static
 * unit, range and colour helpers, and then sets the corner status dot.
 */
package com.renvaren.dmdplayground.home.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.devices.remote.obd.GaugeConfig;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub.ObdDataListener;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;
import com.renvaren.dmdplayground.devices.remote.obd.ui.GaugeView;
import com.renvaren.dmdplayground.map.ObdOverlayPids;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.Resettable;
import com.renvaren.dmdplayground.utils.ThemeManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Panel of OBD gauges arranged in rows, refreshed from the connected device's live readings.
 */
public class ObdGaugePanel implements Resettable {

    /**
     * Three stops of the top-left to bottom-right background gradient used in the light theme; in
     * the dark theme createBackground uses a flat accent fill instead.
     */
    public static final int[] GRADIENT_COLORS = {0xFF0C1930, 0xFF0A1426, 0xFF080E1C};

    public final Context context;
    public final FrameLayout container;
    /**
     * Outer layout whose orientation rebuildGauges flips: vertical to stack rows, horizontal to
     * place columns side by side.
     */
    public final LinearLayout gaugeRow;
    /**
     * Created once in the constructor and reused; rebuildGauges takes gauges from here in order,
     * so row sizes adding up to more than eight would index past the array.
     */
    public final GaugeView[] gaugeViews = new GaugeView[8];
    public final GaugeConfig config;
    public final View indicatorView;
    public final GradientDrawable indicatorDrawable;

    /**
     * Slot count used by the last rebuildGauges; refreshValues and rebuildPidNames loop only up to
     * this, so it can lag the config until onConfigChanged runs.
     */
    public int slotCount;
    /**
     * Kept after attach so detachDevice removes the reading listener from the same store it was
     * added to.
     */
    public ObdDataHub dataSource;
    public ObdClient device;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only READY counts as ready for the dot, and CONNECTING or INITIALIZING turn it amber.
     */
    public ConnectionState connectionState = ConnectionState.IDLE;
    /**
     * True while the container is attached to a window; setDevice attaches a new device only when
     * this is set.
     */
    public boolean connected = false;
    /**
     * True between a completed attachDevice and the next detachDevice; it stops both from
     * registering or removing listeners twice.
     */
    public boolean listening = false;
    public boolean compact = false;
    public boolean large = false;
    /**
     * Set while refreshRunnable is queued, so further events in the same window are dropped
     * instead of posting again.
     */
    public boolean refreshPending = false;
    /**
     * Uptime in ms of the last throttled refresh; starting at zero means the first scheduled
     * refresh is posted with no delay.
     */
    public long lastUpdateTime = 0;

    public OnGaugeClickListener listener;
    public int accentColor;
    /**
     * Keys whose readings should trigger a refresh, rebuilt from the configured slots by
     * rebuildPidNames.
     */
    public final Set<String> pidNames = new HashSet<>();

    public final ObdDataListener readingListener = new ObdDataListener() {
        @Override
        public void onNamesChanged(@NonNull Set<String> changedKeys) {
            scheduleRefresh();
        }

        @Override
        public void onReading(@NonNull ObdReading reading) {
            // Readings for keys no gauge shows are ignored, so unrelated PIDs do not cause
            // refreshes.
            if (reading != null && reading.protocol != null && pidNames.contains(reading.protocol.key)) {
                scheduleRefresh();
            }
        }

        @Override
        public void onCleared() {
            // Refreshes immediately, bypassing the 500 ms throttle.
            refreshValues();
        }
    };

    /**
     * Stores the new state before refreshing so updateIndicator sees it; the message is not used.
     */
    public final ConnectionStateListener connectionListener = (state, message) -> {
        connectionState = state;
        refreshValues();
    };

    /**
     * Clears the pending flag and stamps the time before refreshing, so the next event measures
     * its delay from this run.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshPending = false;
            lastUpdateTime = SystemClock.uptimeMillis();
            refreshValues();
        }
    };

    public interface OnGaugeClickListener {
        void onGaugeClick(int slotIndex);
    }

    /**
     * Order matters: the accent is loaded before createBackground reads it, the gauges exist
     * before rebuildGauges places them, and rebuildGauges sets slotCount before rebuildPidNames
     * and refreshValues loop over it.
     */
    public ObdGaugePanel(@NonNull Context context) {
        this.context = context;
        this.config = new GaugeConfig(context);

        loadAccent();

        container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackground(createBackground());

        gaugeRow = new LinearLayout(context);
        gaugeRow.setOrientation(LinearLayout.HORIZONTAL);
        gaugeRow.setGravity(Gravity.CENTER);
        gaugeRow.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = DisplayUtils.getScaledPx(4);
        gaugeRow.setPadding(padding, padding, padding, padding);
        container.addView(gaugeRow);

        for (int i = 0; i < gaugeViews.length; i++) {
            GaugeView gaugeView = new GaugeView(context);
            gaugeView.setClickable(true);
            gaugeView.setFocusable(true);
            DisplayUtils.attachPressFeedback(gaugeView);
            // The click reports the pool index, which is also the slot index because rebuildGauges
            // places pool gauges in slot order.
            final int index = i;
            gaugeView.setOnClickListener(view -> {
                // The listener is read at click time, so one set later through setListener still
                // receives clicks.
                OnGaugeClickListener current = listener;
                if (current != null) {
                    current.onGaugeClick(index);
                }
            });
            gaugeViews[i] = gaugeView;
        }

        rebuildGauges();

        indicatorView = new View(context);
        indicatorDrawable = new GradientDrawable();
        indicatorDrawable.setShape(GradientDrawable.OVAL);
        indicatorDrawable.setColor(0xFF5A6480);
        indicatorView.setBackground(indicatorDrawable);
        // An 8 px (scaled) dot pinned top-right; it draws over the gauges because it is added to
        // the frame after gaugeRow.
        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(
                DisplayUtils.getScaledPx(8),
                DisplayUtils.getScaledPx(8));
        indicatorParams.gravity = Gravity.END | Gravity.TOP;
        indicatorParams.setMargins(0, DisplayUtils.getScaledPx(5), DisplayUtils.getScaledPx(6), 0);
        indicatorView.setLayoutParams(indicatorParams);
        container.addView(indicatorView);

        // Listener registration follows the window lifecycle, so a panel that is off screen holds
        // no callbacks on the device.
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                connected = true;
                attachDevice();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                connected = false;
                detachDevice();
            }
        });

        rebuildPidNames();
        refreshValues();
    }

    public void setListener(@Nullable OnGaugeClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passing the current device does nothing. Otherwise the old device is detached first, and the
     * new one is attached only while the container is on a window; with no window or a null device
     * the panel only refreshes.
     */
    public void setDevice(@Nullable ObdClient device) {
        if (this.device == device) {
            return;
        }
        if (listening) {
            detachDevice();
        }
        this.device = device;
        if (connected && device != null) {
            attachDevice();
        } else {
            refreshValues();
        }
    }

    /**
     * In large mode the flag is only stored; setLarge applies it once large mode is turned off.
     */
    public void setCompact(boolean compact) {
        if (this.compact == compact) {
            return;
        }
        this.compact = compact;
        if (!large) {
            for (GaugeView gauge : gaugeViews) {
                gauge.setCompact(compact);
            }
        }
    }

    public void setLarge(boolean large) {
        if (this.large == large) {
            return;
        }
        this.large = large;
        // Swaps rows for columns; each gauge's own large look still comes from the slot count
        // inside rebuildGauges.
        rebuildGauges();
        // Large mode never uses the compact look; the compact setting applies again once large is off.
        for (GaugeView gauge : gaugeViews) {
            gauge.setCompact(large ? false : compact);
        }
    }

    /**
     * Does nothing if already listening or there is no device. The store may be null, in which
     * case only connection changes are followed and readingFor returns null. The state is copied
     * right away so the dot is correct before any callback.
     */
    public final void attachDevice() {
        if (listening || device == null) {
            return;
        }
        dataSource = device.getCapabilityStore();
        if (dataSource != null) {
            dataSource.addListener(readingListener);
        }
        device.addListener(connectionListener);
        connectionState = device.getState();
        listening = true;
        refreshValues();
    }

    /**
     * The queued refresh is cancelled and the pending flag cleared together; leaving the flag set
     * would block scheduleRefresh for good after reattaching.
     */
    public final void detachDevice() {
        if (!listening) {
            return;
        }
        if (dataSource != null) {
            dataSource.removeListener(readingListener);
        }
        if (device != null) {
            device.removeListener(connectionListener);
        }
        mainHandler.removeCallbacks(refreshRunnable);
        refreshPending = false;
        listening = false;
    }

    /**
     * Green when the device is READY or any slot shows a valid reading, amber while connecting or
     * initializing, otherwise the same grey the constructor sets.
     */
    public final void updateIndicator(boolean readReady, boolean hasData) {
        int color;
        if (readReady || hasData) {
            color = 0xFF4CAF50;
        } else if (connectionState == ConnectionState.CONNECTING
                || connectionState == ConnectionState.INITIALIZING) {
            color = 0xFFFFB300;
        } else {
            color = 0xFF5A6480;
        }
        indicatorDrawable.setColor(color);
        indicatorView.invalidate();
    }

    private void loadAccent() {
        accentColor = ThemeManager.getCardColor();
    }

    @Override
    public void reset() {
        loadAccent();
        container.setBackground(createBackground());
        refreshValues();
    }

    // Coalesces refreshes so the gauges update at most once every 500 ms.
    private void scheduleRefresh() {
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        // Example: a last run 200 ms ago gives a 300 ms delay; a last run 600 ms ago gives 0, so
        // an idle panel updates at once.
        long elapsed = SystemClock.uptimeMillis() - lastUpdateTime;
        long delay = elapsed >= 500 ? 0 : 500 - elapsed;
        mainHandler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Each configured slot ends in one of three states: empty when it has no PID, its label with
     * "--" when there is no device or no valid reading, or a formatted value with unit, a 0 to 1
     * fill and a colour.
     */
    public final void refreshValues() {
        boolean readReady = device != null && connectionState == ConnectionState.READY;
        boolean hasData = false;
        for (int i = 0; i < slotCount; i++) {
            PidDefinition protocol = config.getPid(i);
            GaugeConfig.GaugeSlot slot = config.getSlot(i);
            GaugeView gauge = gaugeViews[i];
            if (protocol == null) {
                gauge.setData(slot, "", "", "", Float.NaN, defaultColor(), false, true);
                continue;
            }
            String label = ObdOverlayPids.getLabel(protocol.key);
            ObdReading reading = readingFor(protocol);
            if (device == null || reading == null || !reading.isValid()) {
                gauge.setData(slot, label, "--", "", Float.NaN, defaultColor(), false, false);
                continue;
            }
            // One valid reading is enough to turn the dot green, even if the connection state is
            // not READY.
            hasData = true;
            float value = reading.value;
            String formatted = formatValue(protocol, value);
            String unit = formatUnit(protocol);
            float normalized = normalize(protocol, value);
            int color = colorFor(protocol, value);
            gauge.setData(slot, label, formatted, unit, normalized, color, true, false);
        }
        updateIndicator(readReady, hasData);
    }

    public final ObdReading readingFor(@NonNull PidDefinition protocol) {
        return dataSource == null ? null : dataSource.resolve(protocol.key);
    }

    /**
     * Light theme uses the fixed gradient; dark theme uses an empty drawable filled with the
     * accent colour. Both get a 12 px (scaled) corner radius.
     */
    private GradientDrawable createBackground() {
        GradientDrawable bg;
        if (ThemeManager.isDark()) {
            bg = new GradientDrawable();
        } else {
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, GRADIENT_COLORS);
        }
        if (ThemeManager.isDark()) {
            bg.setColor(accentColor);
        }
        bg.setCornerRadius(DisplayUtils.getScaledPx(12));
        return bg;
    }

    @NonNull
    public GaugeConfig getConfig() {
        return config;
    }

    public View getContainer() {
        return container;
    }

    /**
     * Normal mode stacks horizontal rows vertically; large mode turns each group from
     * GaugeConfig.rowLayout into a vertical column and places the columns side by side. The local
     * large, from hasLargeLayout, shadows the field and only sets each gauge's own look.
     */
    public final void rebuildGauges() {
        slotCount = config.getSlotCount();
        int[] rowSizes = GaugeConfig.rowLayout(slotCount);
        boolean large = GaugeConfig.hasLargeLayout(slotCount);

        // Every pool gauge is removed from its old row first, since a view can have only one
        // parent and addView would throw otherwise.
        for (GaugeView view : gaugeViews) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        gaugeRow.removeAllViews();

        gaugeRow.setOrientation(this.large ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        int slot = 0;
        for (int rowSize : rowSizes) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(this.large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            // Weight 1 with zero size on the main axis shares space evenly; for example, three
            // rows each get a third of the height, or in large mode a third of the width.
            row.setLayoutParams(this.large
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            for (int i = 0; i < rowSize; i++) {
                GaugeView gaugeView = gaugeViews[slot++];
                gaugeView.setLayoutParams(this.large
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                gaugeView.setLarge(large);
                row.addView(gaugeView);
            }
            gaugeRow.addView(row);
        }
    }

    /**
     * A throttle_pos slot also adds relative_throttle, so readings arriving under that key also
     * schedule a refresh.
     */
    public final void rebuildPidNames() {
        pidNames.clear();
        boolean hasThrottle = false;
        for (int i = 0; i < slotCount; i++) {
            PidDefinition protocol = config.getPid(i);
            if (protocol != null) {
                pidNames.add(protocol.key);
                if ("throttle_pos".equals(protocol.key)) {
                    hasThrottle = true;
                }
            }
        }
        if (hasThrottle) {
            pidNames.add("relative_throttle");
        }
    }

    /**
     * Call after editing the config: the layout is rebuilt only when the slot count changed, but
     * the key set and values are always rebuilt, since PIDs may change within the same slots.
     */
    public void onConfigChanged() {
        if (config.getSlotCount() != slotCount) {
            rebuildGauges();
        }
        rebuildPidNames();
        refreshValues();
    }

    public void refresh() {
        refreshValues();
    }

    /**
     * Only km/h, °C and kPa follow the user's unit settings; other units are shown as defined.
     * formatValue uses the same three cases, so a converted value gets the matching converted
     * label.
     */
    @NonNull
    public static String formatUnit(@NonNull PidDefinition protocol) {
        UnitUtils units = UnitUtils.getInstance();
        switch (protocol.unit) {
            case "km/h":
                return units.getSpeedUnitLabel();
            case "°C":
                return units.getTemperatureSymbol();
            case "kPa":
                return units.getPressureUnitLabel();
            default:
                return protocol.unit;
        }
    }

    @NonNull
    public static String formatValue(@NonNull PidDefinition protocol, float value) {
        UnitUtils units = UnitUtils.getInstance();
        switch (protocol.unit) {
            case "km/h":
                return units.formatSpeedValue(value);
            case "°C":
                return units.formatTemperatureValue(value);
            case "kPa":
                return units.formatPressureValue(value);
            case "":
            case "min":
            case "%":
            case "rpm":
            case "°":
                return String.format(Locale.US, "%.0f", value);
            case "V":
                if (protocol.key.startsWith("o2_")) {
                    return String.format(Locale.US, "%.2f", value);
                }
                return String.format(Locale.US, "%.1f", value);
            case "g/s":
            case "L/h":
                return String.format(Locale.US, "%.1f", value);
            case "λ":
                return String.format(Locale.US, "%.2f", value);
            case "s":
                return String.format(Locale.US, "%.0f", value);
            default:
                return String.format(Locale.US, "%.1f", value);
        }
    }

    /**
     * An empty or inverted range gives 0. Example: battery_voltage 12.5 over 10 to 15 gives 0.5,
     * while 16 gives 1.2 and is clamped to 1.
     */
    public static float normalize(@NonNull PidDefinition protocol, float value) {
        float[] range = rangeOf(protocol);
        float min = range[0];
        float max = range[1];
        if (max <= min) {
            return 0f;
        }
        float normalized = (value - min) / (max - min);
        if (normalized < 0f) {
            return 0f;
        }
        return Math.min(normalized, 1f);
    }

    /**
     * Key-specific ranges take precedence over unit ranges, and anything else falls back to the
     * PID's own min and max. Each call returns a new array.
     */
    public static float[] rangeOf(@NonNull PidDefinition protocol) {
        switch (protocol.key) {
            case "rpm":
                return new float[]{0f, 10000f};
            case "vehicle_speed":
                return new float[]{0f, 160f};
            case "battery_voltage":
                return new float[]{10f, 15f};
            default:
                break;
        }
        switch (protocol.unit) {
            case "°C":
                return new float[]{40f, 120f};
            case "%":
                return new float[]{0f, 100f};
            case "kPa":
                return new float[]{0f, 250f};
            default:
                return new float[]{protocol.minValue, protocol.maxValue};
        }
    }

    /**
     * rpm warns by share of its 0 to 10000 range: amber from 7200, red from 8800. Temperatures use
     * raw °C thresholds of 104 and 112, and battery voltage turns amber below 12.2 and red below
     * 11.8.
     */
    public static int colorFor(@NonNull PidDefinition protocol, float value) {
        if ("rpm".equals(protocol.key)) {
            float normalized = normalize(protocol, value);
            if (normalized >= 0.88f) {
                return 0xFFFF4D4F;
            }
            if (normalized >= 0.72f) {
                return 0xFFFFB300;
            }
        } else if ("°C".equals(protocol.unit)) {
            if (value >= 112f) {
                return 0xFFFF4D4F;
            }
            if (value >= 104f) {
                return 0xFFFFB300;
            }
        } else if ("battery_voltage".equals(protocol.key)) {
            if (value < 11.8f) {
                return 0xFFFF4D4F;
            }
            if (value < 12.2f) {
                return 0xFFFFB300;
            }
        }
        return defaultColor();
    }

    /**
     * Read from the theme on each call, so a theme change shows at the next refresh.
     */
    private static int defaultColor() {
        return ThemeManager.getPrimaryColor();
    }
}
