/*
 * Shows the odometer distance from the location module in an indicator and lets the user reset or
 * edit it. The sensor registers itself as an odometer listener through the base class hooks, and
 * each setOdoDistance notification is written to the label on a worker task. A long press opens a
 * three-button dialog on the main thread. Choosing edit replaces that dialog with an input dialog
 * prefilled with the current reading, and the entered number is converted to metres before being
 * written back to the location module.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.OdoListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Conversions;

import java.util.concurrent.Future;

public class SensorOdo extends IndicatorSensor implements OdoListener {
    /**
     * The dialog currently open, or null. Each path that opens a dialog closes and clears this one
     * first, and each button callback closes it, so at most one of these dialogs is open at a
     * time.
     */
    private DMDDialog odoEditDialog = null;

    /**
     * The pending text update. A new notification is ignored until this task completes, so at most
     * one update task is outstanding.
     */
    private Future<?> setValue = null;

    public SensorOdo(ModulesController modulesController, View view, WidgetData.WidgetPanels panel) {
        super(modulesController, view, panel, "0");
    }

    @Override
    protected void onListenerRegister() {
        modulesController.getLocationDMD().interfaceAddOdo(this);
    }

    @Override
    protected void onListenerUnregister() {
        modulesController.getLocationDMD().interfaceRemoveOdo(this);
    }

    @NonNull
    @Override
    public String getLabel() {
        return modulesController.getContext().getString(R.string.home_widget_odo_title);
    }

    @Override
    public void onLongPress() {
        if (isResumed()) {
            // Building the dialog is posted to the main thread handler; the resumed check happens
            // only before posting.
            modulesController.getMainThreadHandler().post(() -> {
                if (odoEditDialog != null) {
                    odoEditDialog.close();
                    odoEditDialog = null;
                }

                // The dialog reports the chosen button by its label, so the result is matched
                // against the same string resources used to build the buttons. Any other label,
                // such as cancel, only closes the dialog.
                dialogOutput local_dialog_output = s -> {
                    if (odoEditDialog != null) {
                        odoEditDialog.close();
                        odoEditDialog = null;
                    }

                    if (s.equals(modulesController.getContext().getResources().getString(R.string.reset))) {
                        modulesController.getLocationDMD().OdoReset();
                    } else if (s.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit))) {
                        showEditDialog();
                    }
                };

                odoEditDialog = modulesController.getDialogManager().threeButtonDialog( local_dialog_output,
                        modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_title),
                        modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_message),
                        modulesController.getContext().getResources().getString(R.string.reset),
                        modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit),
                        modulesController.getContext().getResources().getString(R.string.cancel),
                        AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_route_planner_distance_icon),
                        true);
            });
        }
    }

    private void showEditDialog() {
        if (odoEditDialog != null) {
            odoEditDialog.close();
            odoEditDialog = null;
        }

        // Receives either the cancel label or the typed text; anything else is parsed as a number
        // in the user's display unit.
        dialogOutput local_dialog_output = s1 -> {
            if (odoEditDialog != null) {
                odoEditDialog.close();
                odoEditDialog = null;
            }
            if (!s1.equals(modulesController.getContext().getResources().getString(R.string.cancel))) {
                try {
                    // A text that does not parse, including an empty one, throws and ends in the
                    // catch below, which leaves the odometer unchanged and shows a short error
                    // toast.
                    double distance = Double.parseDouble(s1);
                    if (modulesController.getPreferencesHelper().getUseMiles()) {
                        // Miles are converted at 1609.344 metres per mile, so 12.5 becomes
                        // 20116.8. The kilometre branch multiplies by 1000 instead.
                        modulesController.getLocationDMD().setOdoValue((float) (distance * 1609.344));
                    } else {
                        modulesController.getLocationDMD().setOdoValue((float) (distance * 1000));
                    }
                } catch (Exception exp) {
                    Log.v("DMD2", exp.toString());
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error2), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The current value in metres is formatted with one decimal in the chosen unit, so editing
        // starts from the present reading.
        String text = Conversions.distanceMetersOneDecimal(modulesController.getLocationDMD().getOdoValue(), modulesController.getPreferencesHelper().getUseMiles());

        odoEditDialog = modulesController.getDialogManager().inputTwoButtonDialog( local_dialog_output,
                modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_edit_title),
                modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_edit_title),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                text,
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_route_planner_distance_icon),
                true, true, true);

    }

    @Override
    public void setOdoDistance(String distance) {
        if (isResumed()) {
            // A value that arrives while the previous task is still pending is dropped rather than
            // queued, so a burst of notifications leaves at most one task outstanding.
            if (setValue == null || setValue.isDone()) {
                setValue = modulesController.runMultiThread(() -> {
                    safeSetText(distance);
                });
            }
        }

    }
}
