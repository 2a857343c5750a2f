package com.renvaren.dmdplayground.devices.remote.obd.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.devices.remote.obd.ObdDataHub;
import com.renvaren.dmdplayground.devices.remote.obd.ObdReading;
import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidDefinition;
import com.renvaren.dmdplayground.home.views.ObdGaugePanel;
import com.renvaren.dmdplayground.map.ObdOverlayPids;
import com.renvaren.dmdplayground.utils.ThemeManager;

/**
 * One OBD value tile: the PID's label, its latest reading from the data hub in the user's units,
 * and the unit. While on screen it follows the hub's readings of its PID; a tile bound to no PID
 * stays blank.
 */
public class PidValueView extends LinearLayout {

    /** Text sizes of the label, value and unit. */
    public enum SizeMode {
        SMALL(11, 22, 11), MEDIUM(12, 30, 12), LARGE(14, 40, 14);

        public final int labelSp;
        public final int valueSp;
        public final int unitSp;

        SizeMode(int labelSp, int valueSp, int unitSp) {
            this.labelSp = labelSp;
            this.valueSp = valueSp;
            this.unitSp = unitSp;
        }
    }

    public final TextView labelView;
    public final TextView valueView;
    public final TextView unitView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PidDefinition pid;
    public ObdDataHub hub;

    public final ObdDataHub.ObdDataListener readingListener = new ObdDataHub.ObdDataListener() {
        @Override public void onReading(ObdReading reading) {
            if (pid != null && reading != null && reading.protocol != null
                    && ObdDataHub.keyMatches(pid.key, reading.protocol.key)) {
                mainHandler.post(PidValueView.this::refresh);
            }
        }

        @Override public void onCleared() {
            mainHandler.post(PidValueView.this::refresh);
        }
    };

    public PidValueView(Context context, SizeMode size) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        labelView = text(size.labelSp, ThemeManager.getSecondaryTextColor());
        valueView = text(size.valueSp, ThemeManager.getTitleColor());
        unitView = text(size.unitSp, ThemeManager.getSecondaryTextColor());
    }

    private TextView text(int sp, int color) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        addView(tv);
        return tv;
    }

    /** Shows this PID's readings from the hub (either may be null). */
    public void bind(PidDefinition pid, ObdDataHub hub) {
        if (this.hub != null) this.hub.removeListener(readingListener);
        this.pid = pid;
        this.hub = hub;
        if (hub != null && isAttachedToWindow()) hub.addListener(readingListener);
        refresh();
    }

    /** Taps on the tile. */
    public void setListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void refresh() {
        if (pid == null) {
            labelView.setText("");
            valueView.setText("");
            unitView.setText("");
            return;
        }
        ObdReading reading = hub != null ? hub.resolve(pid.key) : null;
        boolean have = reading != null && reading.isValid();
        labelView.setText(ObdOverlayPids.getLabel(pid.key));
        valueView.setText(have ? formatValue(pid, reading.value) : "--");
        unitView.setText(formatUnit(pid));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (hub != null) hub.addListener(readingListener);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (hub != null) hub.removeListener(readingListener);
        super.onDetachedFromWindow();
    }

    /** A reading in the user's units, with the decimals its unit takes (as the home gauges show it). */
    public static String formatValue(PidDefinition pid, float value) {
        return ObdGaugePanel.formatValue(pid, value);
    }

    public static String formatUnit(PidDefinition pid) {
        return ObdGaugePanel.formatUnit(pid);
    }
}
