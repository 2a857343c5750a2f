/*
 * Shows tyre pressures from the TPMS manager in one indicator and turns the text red while any
 * tyre reports low pressure. Each updateSensor call schedules a worker task. That task stores the
 * reading for its slot in one of four text fields and low-pressure flags, rebuilds the whole text
 * from all four, and posts the colour to the main thread. The text and flag fields are shared by
 * these tasks and by resetAll, which clears them and restores the placeholder and the default
 * colour. A long press opens the manager's settings.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Libs.TPMS.TpmsSensor;
import com.renvaren.dmd2launcher.Libs.TPMS.tpmsListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorTPMS extends IndicatorSensor implements tpmsListener {

    /**
     * Per-position texts, joined in order A to D to form the indicator value. Car slots use all
     * four; bike slots use only A and B.
     */
    private String sensorTextA = "";
    private String sensorTextB = "";
    private String sensorTextC = "";
    private String sensorTextD = "";

    /**
     * Low-pressure flags that pair with the four text fields.
     */
    private boolean s1isBad = false, s2isBad = false, s3isBad = false, s4isBad = false;
    private Future<?> setValue = null;
    /**
     * Slot of the task held in setValue, so a stale task is cancelled only when it is for the same
     * tyre.
     */
    private String setValueSlot = null;

    private final int defaultTextColor;

    public SensorTPMS(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "--");
        // Captured at construction, before any reading can turn the text red, so it serves as the
        // colour to restore.
        defaultTextColor = indicator1_value.getCurrentTextColor();
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getTpmSmanager().addListener(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getTpmSmanager().removeListener(this);
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.home_widget_tpms_title);
    }

    @Override
    public void onLongPress() {
        modulesController.getTpmSmanager().toggleSettings(null);

    }

    @Override
    public void updateSensor(TpmsSensor tpmsSensor) {
        if (!isResumed()) {
            return;
        }
        // A still-pending task for the same slot is cancelled because the new reading supersedes
        // it. Tasks for other slots are left to run because they write other fields. cancel(false)
        // does not interrupt a task that is already running.
        if (setValue!=null && setValueSlot != null && setValueSlot.equals(tpmsSensor.getSlot())) {
            if (!setValue.isCancelled() && !setValue.isDone()) {
                setValue.cancel(false);
            }
        }

        setValueSlot = tpmsSensor.getSlot();
        setValue = modulesController.runMultiThread(() -> {
            if (isResumed()) {
                String name = tpmsSensor.getSlot();
                // An empty slot name changes nothing. An unknown name leaves all fields as they
                // were but still rewrites the text and colour.
                if (!name.isEmpty()) {
                    switch (name) {
                        case "car_front_left":
                            sensorTextA = tpmsSensor.getPressureTextNoUnit();
                            s1isBad = tpmsSensor.isPressureLow();
                            break;
                        case "car_front_right":
                            // Car readings after the first get a leading dash, so pressures 2.3,
                            // 2.4, 2.2 and 2.1 join as 2.3-2.4-2.2-2.1.
                            sensorTextB = "-" + tpmsSensor.getPressureTextNoUnit();
                            s2isBad = tpmsSensor.isPressureLow();
                            break;
                        case "car_rear_left":
                            sensorTextC = "-" + tpmsSensor.getPressureTextNoUnit();
                            s3isBad = tpmsSensor.isPressureLow();
                            break;
                        case "car_rear_right":
                            sensorTextD = "-" + tpmsSensor.getPressureTextNoUnit();
                            s4isBad = tpmsSensor.isPressureLow();
                            break;
                        case "bike_front":
                            // Bike readings are spaced so that front 2.3 and rear 2.5 join as "2.3
                            // - 2.5".
                            sensorTextA = tpmsSensor.getPressureTextNoUnit() + " ";
                            s1isBad = tpmsSensor.isPressureLow();
                            break;
                        case "bike_rear":
                            sensorTextB = "- " + tpmsSensor.getPressureTextNoUnit();
                            s2isBad = tpmsSensor.isPressureLow();
                            break;
                    }
                    safeSetText(sensorTextA + sensorTextB + sensorTextC + sensorTextD);
                    int textColor;
                    // The text turns red if any stored flag is set, so one low tyre keeps the
                    // whole value red until its next reading clears the flag or resetAll runs.
                    if (s1isBad || s2isBad || s3isBad || s4isBad) {
                        textColor = Color.RED;
                    } else {
                        textColor = defaultTextColor;
                    }
                    // A colour change is applied on the main thread only when the colour actually
                    // differs, so repeated readings do not reapply the same colour.
                    if (indicator1_value != null) {
                        modulesController.getMainThreadHandler().post(()->{
                            if (indicator1_value.getCurrentTextColor() != textColor) {
                                indicator1_value.setTextColor(textColor);
                            }
                        });
                    }
                }
            }
        });
    }
    @Override
    public void resetAll() {
        if (!isResumed()) {
            return;
        }
        // Fields are cleared on a worker task; the "--" placeholder and the default colour are
        // then written to the view on the main thread.
        modulesController.runMultiThread(() -> {
            if (isResumed()) {
                sensorTextA = "";
                sensorTextB = "";
                sensorTextC = "";
                sensorTextD = "";
                s1isBad = false;
                s2isBad = false;
                s3isBad = false;
                s4isBad = false;
                if (indicator1_value != null) {
                    modulesController.getMainThreadHandler().post(()->{
                        indicator1_value.setText("--");
                        indicator1_value.setTextColor(defaultTextColor);
                    });
                }
            }
        });
    }
}
