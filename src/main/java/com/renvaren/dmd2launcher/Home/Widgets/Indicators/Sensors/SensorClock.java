/*
 * Shows the current time, refreshed by a self-rescheduling worker task about every half second
 * while the widget is resumed. Each resume raises tickGeneration and starts a new chain. Chains
 * from earlier resumes then see a mismatched generation and end, so a pause followed by a resume
 * never leaves two chains ticking. The 12- or 24-hour format comes from preferences, and the
 * roadbook panel adds seconds.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

public class SensorClock extends IndicatorSensor {
    private final WidgetData.WidgetPanels panel;
    private final SimpleDateFormat fmtH24 = new SimpleDateFormat("HH:mm", Locale.UK);
    private final SimpleDateFormat fmtH12 = new SimpleDateFormat("hh:mm a", Locale.UK);
    private final SimpleDateFormat fmtH24s = new SimpleDateFormat("HH:mm:ss", Locale.UK);
    private final SimpleDateFormat fmtH12s = new SimpleDateFormat("hh:mm:ss a", Locale.UK);
    private Future<?> setClock;
    /**
     * Raised on every resume; a scheduled tick from an older resume sees a different value and stops.
     */
    private volatile int tickGeneration = 0;

    public SensorClock(ModulesController modulesController, View mainView, WidgetData.WidgetPanels panel){
        super(modulesController, mainView, panel, "00:00");
        this.panel = panel;
    }

    @Override
    protected void onListenerRegister() {
        // Pre-increments so the new chain carries the fresh generation; any rescheduled tick from
        // an older chain then fails the check at the top of oneSecondTimer.
        oneSecondTimer(++tickGeneration);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_clock_name);
    }

    private void oneSecondTimer(int generation){
        if (generation != tickGeneration) {
            return;
        }
        // Cancels a still-pending run before replacing the handle. Passing false lets a tick that
        // is already running finish.
        if (setClock != null && !setClock.isCancelled() && !setClock.isDone()) {
            setClock.cancel(false);
        }

        setClock = modulesController.runMultiThread(() -> {
            if (isResumed()) {
                if (indicator1_value != null) {
                    Date date = new Date();

                    boolean is24Hour = modulesController.getPreferencesHelper().isClock24h();
                    // Only the roadbook panel shows seconds; every other panel shows hours and
                    // minutes.
                    boolean largeSeconds = (panel == WidgetData.WidgetPanels.roadbook);

                    SimpleDateFormat formatter;
                    if (is24Hour) {
                        formatter = largeSeconds ? fmtH24s : fmtH24;
                    } else {
                        formatter = largeSeconds ? fmtH12s : fmtH12;
                    }

                    String text = formatter.format(date);
                    // A lowercase marker from the formatter is uppercased, so "07:45 pm" becomes
                    // "07:45 PM".
                    if (text.contains("am")) {
                        text = text.replace("am", "AM");
                    } else if (text.contains("pm")) {
                        text = text.replace("pm", "PM");
                    }

                    safeSetText(text);
                }
            }

            // Checks isResumed again so that a pause during this tick stops the rescheduling. The
            // 500 ms delay keeps the displayed minute or second no more than about half a second
            // late.
            if (isResumed()) {
                //just post instead of sleep() since we're running on a thread
                modulesController.runMultiThread(() -> oneSecondTimer(generation), 500);
            }
        });
    }
}
