/*
 * Shows the time, date and weekday in a layout picked by panel, refreshing them every five seconds
 * while resumed. onResume bumps tickGeneration and schedules a tick 500 ms later. A tick whose
 * generation still matches submits updateClockText to the multi-thread runner. That method formats
 * the values, posts only the changed texts to the main thread and schedules the next tick with the
 * same generation. onPause clears isResumed and cancels the last submitted update, so the chain
 * stops at its next check.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Future;

public class BigClock extends Widget {

    //logic
    private final SimpleDateFormat fmtHours24 = new SimpleDateFormat("HH:mm", Locale.UK);
    /**
     * updateClockText looks for lowercase "am" or "pm" in this format's output, strips the marker
     * and shows it in am_pm instead.
     */
    private final SimpleDateFormat fmtHours12 = new SimpleDateFormat("hh:mm a", Locale.UK);
    private final SimpleDateFormat fmtDate = new SimpleDateFormat("d MMMM", Locale.getDefault());
    private final SimpleDateFormat fmtDayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
    /**
     * This holds the future of the last submitted updateClockText. It is cancelled with
     * cancel(false), which does not interrupt an update that is already running.
     */
    private Future<?> updateClock=null;
    /**
     * Raised on every resume; a scheduled tick from an older resume sees a different value and stops.
     */
    private volatile int tickGeneration=0;


    //widgets
    private final AppCompatTextView hours;
    private final AppCompatTextView am_pm;
    private final AppCompatTextView date;
    private final AppCompatTextView dayOfWeek;
    private final View inflatedLayoutView;
    private final View container;

    private final ModulesController modulesController;
    private final WidgetData.WidgetPanels panel;


    public BigClock(ModulesController modulesController, View container, WidgetData.WidgetPanels panel) {
        this.modulesController = modulesController;
        this.panel = panel;
        this.container = container;

        // center_bottom, bottom and center_top each have their own layout, and every other panel
        // shares the panels layout.
        switch (panel) {
            case center_bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_big_clock_center_bottom, (ViewGroup) container, false);
                break;
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_big_clock_bottom, (ViewGroup) container, false);
                break;
            case center_top:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_big_clock_center_top, (ViewGroup) container, false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_big_clock_panels, (ViewGroup) container, false);
                break;
        }

        hours = inflatedLayoutView.findViewById(R.id.clock_val);
        date = inflatedLayoutView.findViewById(R.id.date);
        dayOfWeek = inflatedLayoutView.findViewById(R.id.dayof_week);
        // updateClockText uses am_pm without a null check, so every layout must contain the am_pm
        // view.
        am_pm = inflatedLayoutView.findViewById(R.id.am_pm);


    }

    @Override
    public void loadView() {
        if(inflatedLayoutView!=null)
        {
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void removeView() {
        if(inflatedLayoutView!=null)
        {
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void destroyView() {

    }

    @Override
    public void onPause() {
        if(isResumed)
        {
            isResumed=false;
            if(updateClock!=null && !updateClock.isCancelled() && !updateClock.isDone())
            {
                // Only the update future is cancelled here. A tick that is already scheduled still
                // runs, but oneSecondTimer submits nothing while isResumed is false.
                updateClock.cancel(false);
            }
        }
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes controllerKeyType) {

    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public void onResume() {
        if(!isResumed)
        {
            isResumed=true;
            // For example, a quick pause and resume raises tickGeneration from 1 to 2. A tick
            // still scheduled from generation 1 then fails the check in scheduledTick, so only one
            // five-second chain keeps running.
            tickGeneration++;
            int generation = tickGeneration;
            modulesController.runSingleThread(() -> scheduledTick(generation),500);
        }
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_big_clock_title);
    }


    private void oneSecondTimer()
    {
        // Any earlier update that is still pending is cancelled before a new one is submitted.
        if(updateClock!=null && !updateClock.isCancelled() && !updateClock.isDone())
        {
            updateClock.cancel(false);
        }

        if (isResumed) {
            updateClock = modulesController.runMultiThread(this::updateClockText,0);
        }

    }

    private void scheduledTick(int generation)
    {
        if (generation == tickGeneration) {
            oneSecondTimer();
        }
    }

    private void updateClockText()
    {
        // The generation is captured at the start, so the reschedule at the end happens only if no
        // newer resume has begun during this update.
        int generation = tickGeneration;
        if (isResumed) {

            if (hours != null)
            {
                Date dt = new Date();
                String textHourText =  (modulesController.getPreferencesHelper().isClock24h() ? fmtHours24 : fmtHours12).format(dt);

                // For example, at 14:05 in 12-hour mode the format gives "02:05 pm". Removing "pm"
                // leaves "02:05 " and am_pm is set to PM. In 24-hour mode no marker appears and
                // am_pm is hidden.
                if(textHourText.contains("am"))
                {
                    textHourText = textHourText.replace("am","");

                    // In 12-hour mode the center_bottom layout leaves am_pm's visibility and text
                    // untouched.
                    if (panel != WidgetData.WidgetPanels.center_bottom) {
                        // View state is read on the worker thread, but each write is posted to the
                        // main thread handler. A write is posted only when the value differs, so
                        // an unchanged tick posts nothing.
                        if (am_pm.getVisibility() != View.VISIBLE) {
                            modulesController.getMainThreadHandler().post(() -> am_pm.setVisibility(View.VISIBLE));
                        }
                        if (!am_pm.getText().equals("AM")) {
                            modulesController.getMainThreadHandler().post(() -> am_pm.setText("AM"));
                        }
                    }
                }else if(textHourText.contains("pm")) {

                    textHourText = textHourText.replace("pm","");

                    if (panel != WidgetData.WidgetPanels.center_bottom) {
                        if (am_pm.getVisibility() != View.VISIBLE) {
                            modulesController.getMainThreadHandler().post(() -> am_pm.setVisibility(View.VISIBLE));
                        }
                        if (!am_pm.getText().equals("PM")) {
                            modulesController.getMainThreadHandler().post(() -> am_pm.setText("PM"));
                        }
                    }
                }
                else {
                    if (am_pm.getVisibility() != View.GONE) {
                        modulesController.getMainThreadHandler().post(() -> am_pm.setVisibility(View.GONE));
                    }
                }

                if(!hours.getText().equals(textHourText)) {
                    String hourText = textHourText;
                    modulesController.getMainThreadHandler().post(() -> hours.setText(hourText));
                }

                dt = new Date();
                String textDate = fmtDate.format(dt);

                if(!date.getText().equals(textDate)) {
                    modulesController.getMainThreadHandler().post(() -> date.setText(textDate));
                }

                dt = new Date();
                String dayText = fmtDayOfWeek.format(dt);
                if(!dayOfWeek.getText().equals(dayText)) {
                    modulesController.getMainThreadHandler().post(() -> dayOfWeek.setText(dayText));
                }
            }

            // The check is repeated after formatting, since onPause or a newer onResume may have
            // run in the meantime. If either has, this chain ends here.
            if(isResumed && generation == tickGeneration)
            {
                modulesController.runSingleThread(() -> scheduledTick(generation),5000);
            }
        }
    }
}
