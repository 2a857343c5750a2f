package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.utils.UnitUtils;

/**
 * The first-run tour over the whole window: a welcome page (continue or skip), then the rider's
 * units and the tab the program opens on (finish or skip). Each choice is stored at once and told
 * to the {@link MenuListener}.
 */
public class OnboardingOverlay {

    /** What the tour tells the program: the unit and tab choices, and how the tour ended. */
    public interface MenuListener {
        void setTemperatureUnit(boolean toCelsius);
        void setSpeedUnit(boolean kmh);
        void setPressureUnit(String unit);
        void setAltitudeUnit(boolean meters);
        void setDistanceUnit(boolean useMetric);
        void set24Hour(boolean use24);
        void setBackdropMode(int mode);
        void onContinue();
        void onSkip();
        void onFinish();
        void onShareConfirmed();
    }

    public static final String[] PRESSURE_UNITS = {"bar", "psi", "kpa"};

    public final Context context;
    public final MenuListener listener;
    public final FrameLayout root;
    public final LinearLayout page;

    public OnboardingOverlay(Context context, MenuListener listener) {
        this.context = context;
        this.listener = listener;
        root = new FrameLayout(context);
        root.setBackgroundColor(0xE0101418);
        root.setClickable(true);
        page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    public View getView() {
        return root;
    }

    public boolean isShowing() {
        return root.getParent() != null;
    }

    /** Shows the welcome page over the parent. */
    public void show(ViewGroup parent) {
        if (!isShowing()) parent.addView(root, new ViewGroup.LayoutParams(-1, -1));
        showWelcome();
    }

    public void hide() {
        if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
    }

    public final void showWelcome() {
        page.removeAllViews();
        addText(R.string.tour_welcome_title, 24);
        addText(R.string.tour_welcome_text, 16);
        LinearLayout buttons = addRow();
        addButton(buttons, R.string.tour_continue, v -> {
            showSetup();
            listener.onContinue();
        });
        addButton(buttons, R.string.tour_skip, v -> listener.onSkip());
    }

    /** The units (each button shows and flips its setting) and the tab to open on. */
    public final void showSetup() {
        page.removeAllViews();
        addText(R.string.tour_setup_title, 22);
        UnitUtils units = UnitUtils.getInstance();
        LinearLayout unitRow = addRow();
        addButton(unitRow, units.isSpeedMetric() ? "km/h" : "mph", v -> {
            units.setSpeedKmh(!units.isSpeedMetric());
            listener.setSpeedUnit(units.isSpeedMetric());
            showSetup();
        });
        addButton(unitRow, units.isMetricDistance() ? "km" : "mi", v -> {
            units.setMetricDistance(!units.isMetricDistance());
            listener.setDistanceUnit(units.isMetricDistance());
            showSetup();
        });
        addButton(unitRow, units.getTemperatureSymbol(), v -> {
            units.setCelsius(!units.isCelsius());
            listener.setTemperatureUnit(units.isCelsius());
            showSetup();
        });
        // Three units a row, so each keeps its width on a phone.
        unitRow = addRow();
        addButton(unitRow, units.getPressureUnitLabel(), v -> {
            int next = (java.util.Arrays.asList(PRESSURE_UNITS).indexOf(units.getPressureUnit()) + 1) % PRESSURE_UNITS.length;
            units.setPressureUnit(PRESSURE_UNITS[next]);
            listener.setPressureUnit(PRESSURE_UNITS[next]);
            showSetup();
        });
        addButton(unitRow, units.isMetricAltitude() ? "m" : "ft", v -> {
            units.setAltitudeUnit(!units.isMetricAltitude());
            listener.setAltitudeUnit(units.isMetricAltitude());
            showSetup();
        });
        addButton(unitRow, units.isUse24hTime() ? "24h" : "12h", v -> {
            units.setUse24hTime(!units.isUse24hTime());
            listener.set24Hour(units.isUse24hTime());
            showSetup();
        });
        addText(R.string.tour_backdrop_title, 16);
        LinearLayout tabs = addRow();
        int[] labels = {R.string.tour_tab_home, R.string.tour_tab_map, R.string.tour_tab_devices};
        for (int mode = 0; mode < labels.length; mode++) {
            final int chosen = mode;
            addButton(tabs, labels[mode], v -> listener.setBackdropMode(chosen));
        }
        LinearLayout end = addRow();
        addButton(end, R.string.tour_finish, v -> {
            hide();
            listener.onFinish();
        });
        addButton(end, R.string.tour_skip, v -> listener.onSkip());
    }

    public final void addText(int text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 12, 24, 12);
        page.addView(view);
    }

    public final LinearLayout addRow() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        page.addView(row);
        return row;
    }

    public final Button addButton(LinearLayout row, int label, View.OnClickListener action) {
        return addButton(row, context.getString(label), action);
    }

    public final Button addButton(LinearLayout row, String label, View.OnClickListener action) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(action);
        row.addView(button);
        return button;
    }
}
