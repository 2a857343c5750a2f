/*
 * Fuel indicator for the home widget panel that shows either an OBD fuel percentage or a distance
 * figure, depending on two profile preferences. It listens to two sources at once: the OBD service
 * manager calls sendFuelLevel and the location module calls notifyFuelRemaining, and both are
 * registered and unregistered together. With "use_wonderlinq" on, sendFuelLevel shows a distance;
 * with it off, "calculated_fuel_level" decides whether sendFuelLevel's percentage or
 * notifyFuelRemaining's computed distance is shown. A long press opens a dialog that either resets
 * the location module's fuel count or starts fuel level editing in the OBD module.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.FuelRemaining;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Interfaces.OBDSensorFuel;
import com.renvaren.dmd2launcher.R;

import java.util.concurrent.Future;

public class SensorOBDFuel extends IndicatorSensor implements OBDSensorFuel, FuelRemaining {
    /**
     * Dialog opened by the last long press, or null; it is set and cleared only inside
     * onLongPress's posted task and the dialog's callback.
     */
    private DMDDialog fuelOptionDialog=null;
    /**
     * Handle to the last background update started by notifyFuelRemaining; while it is unfinished,
     * new readings are dropped rather than queued.
     */
    private Future<?> setValue=null;

    public SensorOBDFuel(ModulesController modulesController, View rootItem, WidgetData.WidgetPanels panel) {
        super(modulesController,rootItem,panel,"0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getObdServiceManager().addFuelListener(this);
        modulesController.getLocationDMD().interfaceAddFuelRemaining(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getObdServiceManager().removeFuelListener(this);
        modulesController.getLocationDMD().interfaceRemoveFuelRemaining(this);
    }

    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.widget_info_obd_fuel_label);
    }

    @Override
    public void onLongPress() {
        // The work is posted to the main thread handler so the dialog is built there; any dialog
        // still open from an earlier press is closed first, so at most one is kept.
        modulesController.getMainThreadHandler().post(()->{
            if(fuelOptionDialog !=null)
            {
                fuelOptionDialog.close();
                fuelOptionDialog =null;
            }

            // The choice arrives as the button's text, so it is matched against the same localized
            // strings used to label the buttons; Cancel matches neither branch and only closes the
            // dialog.
            dialogOutput selected = (option) -> {
                if(fuelOptionDialog !=null)
                {
                    fuelOptionDialog.close();
                    fuelOptionDialog =null;
                }
                if(option.equals(modulesController.getContext().getString(R.string.obd_fuel_dialog_reset))){
                    modulesController.getLocationDMD().FuelReset();
                }else if(option.equals(modulesController.getContext().getString(R.string.obd_fuel_dialog_edit))){
                    modulesController.getOBD().setFuelLevelEdit();
                }
            };

            fuelOptionDialog = modulesController.getDialogManager().threeButtonDialog(selected,modulesController.getContext().getString(R.string.obd_fuel_dialog_title),modulesController.getContext().getString(R.string.obd_fuel_dialog_message),modulesController.getContext().getString(R.string.obd_fuel_dialog_reset),modulesController.getContext().getString(R.string.obd_fuel_dialog_edit),modulesController.getContext().getString(R.string.cancel), AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_fuel),true);
        });
    }

    @Override
    public void sendFuelLevel(int fuel) {
        if(isResumed()) {
            // With this option the value is treated as a distance in metres: 12345 becomes
            // ceil(12.345) = 13 giving "13Km", or ceil(12345 × 0.000621371192 ≈ 7.67) = 8 giving
            // "8Mi".
            if(modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq",false)) {
                int fuelCalc;
                String suffix;
                if(modulesController.getPreferencesHelper().getUseMiles())
                {
                    fuelCalc = (int) Math.ceil(fuel * 0.000621371192);
                    suffix="Mi";
                }else{
                    fuelCalc = (int) Math.ceil(fuel * 0.001);
                    suffix="Km";
                }

                String outPut=fuelCalc+suffix;

                safeSetText(outPut);
            }else if(!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level",false)){
                safeSetText(fuel + "%");
            }
        }
    }

    @Override
    public void notifyFuelRemaining(float fuel) {
        if(isResumed()) {
            // Skips the reading if the previous background update has not finished, which limits
            // how often the text is rebuilt.
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    if (!modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("use_wonderlinq", false)) {
                        if (modulesController.getPreferencesHelper().getPreferencesProfile().getBoolean("calculated_fuel_level", false)) {
                            try {
                                // obd_mileage (default "300") is the figure the distance in fuel
                                // is subtracted from, as metres: 300 − 50000 × 0.001 = 250 giving
                                // "250Km", or ceil(300 − 50000 × 0.000621371192 ≈ 268.93) = 269
                                // giving "269Mi". A non-numeric setting throws here and the text
                                // is left unchanged.
                                int fuelMileage = Integer.parseInt(modulesController.getPreferencesHelper().getPreferencesProfile().getString("obd_mileage", "300"));
                                int fuelCalc;
                                String suffix;
                                if (modulesController.getPreferencesHelper().getUseMiles()) {
                                    fuelCalc = (int) Math.ceil(fuelMileage - (fuel * 0.000621371192));
                                    suffix = "Mi";
                                } else {
                                    fuelCalc = (int) Math.ceil(fuelMileage - (fuel * 0.001));
                                    suffix = "Km";
                                }

                                String outPut = fuelCalc + suffix;

                                safeSetText(outPut);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
            }
        }
    }
}
