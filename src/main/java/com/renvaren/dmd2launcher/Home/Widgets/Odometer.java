/*
 * Shows the trip odometer distance in a home widget and lets the user reset or edit it. The
 * constructor inflates a layout chosen by panel and wires a tap on the value to a three-button
 * choice dialog; its edit choice opens a numeric input dialog that converts the entry to meters
 * and hands it to the location module. While resumed, the widget is registered with the location
 * module as an odometer listener, and setOdoDistance pushes each new distance string to the text
 * view through a background task and the main-thread handler. loadView and removeView pair
 * attaching the view with onResume and onPause.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.OdoListener;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Conversions;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.concurrent.Future;

public class Odometer extends Widget implements OdoListener {

    /**
     * Inflated against the container only for layout params (attachToRoot false); it is added to
     * the container later, in loadView.
     */
    private View inflatedLayoutView;
    private AppCompatTextView odo_val;

    private final View container;
    private final ModulesController modulesController;

    /**
     * Last background task started by setOdoDistance; a new one starts only when this is null or
     * finished, so updates that arrive while one is pending are dropped.
     */
    private Future<?> setOdoDistance;
    /**
     * The one dialog this widget may have open, either the choice dialog or the edit dialog; every
     * path that opens one closes and clears this first, so two never stack.
     */
    private DMDDialog odoEditDialog=null;

    public Odometer(ModulesController modulesController, View container, WidgetData.WidgetPanels panel){
        this.modulesController=modulesController;
        this.container=container;

        // Only the center_top panel gets its own layout; every other panel value falls to the
        // standard one.
        switch (panel){
            case center_top:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_odo_center_top, (ViewGroup) container,false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_odo, (ViewGroup) container,false);
                break;
        }

        odo_val=inflatedLayoutView.findViewById(R.id.odo_val);

        // The tap runs through the press animation callback and is then posted to the main thread,
        // where the dialog is built.
        odo_val.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            if (odoEditDialog!=null){
                odoEditDialog.close();
                odoEditDialog=null;
            }

            // The dialog reports the chosen button's label, so the choice is matched against the
            // same resource strings used as button labels; cancel or any other text only closes
            // the dialog.
            dialogOutput odoEditDialogOutProcessor = text -> {
                if (odoEditDialog!=null){
                    odoEditDialog.close();
                    odoEditDialog=null;
                }
                if (text.equals(modulesController.getContext().getResources().getString(R.string.reset))){
                    modulesController.getLocationDMD().OdoReset();
                }else if (text.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit))){
                    showEditDialog();
                }
            };

            odoEditDialog = modulesController.getDialogManager().threeButtonDialog(odoEditDialogOutProcessor,
                    modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_title),
                    modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_message),
                    modulesController.getContext().getResources().getString(R.string.reset),
                    modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit),
                    modulesController.getContext().getResources().getString(R.string.cancel),
                    AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_route_planner_distance_icon),true);
        }), odo_val));
    }

    /**
     * Opens a text input dialog prefilled with the current odometer value, and on save stores the
     * parsed entry, scaled to meters, through setOdoValue.
     */
    private void showEditDialog(){
        if (odoEditDialog!=null){
            odoEditDialog.close();
            odoEditDialog=null;
        }

        dialogOutput dialogOutputProcessor = inputString -> {
            if (odoEditDialog!=null){
                odoEditDialog.close();
                odoEditDialog=null;
            }
            // Any text other than the cancel label is taken as the typed number.
            if (!inputString.equals(modulesController.getContext().getResources().getString(R.string.cancel))){
                try {
                    double newVal=Double.parseDouble(inputString);
                    // The entry is in the user's unit: with miles on, 12.5 becomes 12.5 * 1609.344
                    // = 20116.8 m; otherwise it is kilometers, so 12.5 becomes 12500 m. The result
                    // is narrowed to float.
                    if (modulesController.getPreferencesHelper().getUseMiles()){
                        modulesController.getLocationDMD().setOdoValue((float) (newVal*1609.344));
                    }else{
                        modulesController.getLocationDMD().setOdoValue((float) (newVal*1000f));
                    }

                }catch (Exception e){
                    // A blank or non-numeric entry makes parseDouble throw, which shows a short
                    // error toast and leaves the odometer unchanged.
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error2),Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The prefill text is the stored meter value formatted by Conversions for the unit chosen
        // by getUseMiles.
        String preText= Conversions.distanceMetersOneDecimal(modulesController.getLocationDMD().getOdoValue(),modulesController.getPreferencesHelper().getUseMiles());
        odoEditDialog = modulesController.getDialogManager().inputTwoButtonDialog(dialogOutputProcessor,
                modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_edit_title),
                modulesController.getContext().getResources().getString(R.string.home_widget_odo_dialog_edit_title),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                preText,
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.map_route_planner_distance_icon),
                true,
                true,
                true);
    }

    /**
     * Attaches the inflated layout, then registers for distance updates through onResume.
     */
    @Override
    public void loadView() {
        if (inflatedLayoutView!=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void destroyView() {
        // Each step sits in its own try, so a failure in one still lets the later cleanup steps
        // run.
        try{
            if (odoEditDialog!=null){
                odoEditDialog.close();
                try{
                    modulesController.getDialogManager().closeDialog(odoEditDialog);
                }catch (Exception ignored){
                }
                odoEditDialog=null;
            }
        }catch (Exception ignored){
        }

        try{
            if (odo_val!=null){
                odo_val.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            // cancel(false) stops a task that has not started, but it does not interrupt one that
            // is already running.
            if (setOdoDistance!=null && !setOdoDistance.isDone() && !setOdoDistance.isCancelled()){
                setOdoDistance.cancel(false);
            }
        }catch (Exception ignored){
        }
        setOdoDistance =null;

        try{
            if (odo_val!=null){
                odo_val.setText(null);
            }
        }catch (Exception ignored){
        }

        // Removes the layout from whatever parent holds it, not only from the container given to
        // the constructor.
        try{
            if (inflatedLayoutView!=null && inflatedLayoutView.getParent() instanceof ViewGroup){
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }
        }catch (Exception e){
        }
    }

    @Override
    public void removeView() {
        // Detaches from the container and unregisters from distance updates; loadView reverses
        // both.
        if (inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        // The isResumed flag keeps the widget from being removed or added twice as a listener when
        // pause or resume repeats.
        if (isResumed){
            isResumed =false;
            modulesController.getLocationDMD().interfaceRemoveOdo(this);
        }
    }

    @Override
    public void onResume() {
        if (!isResumed){
            isResumed =true;
            modulesController.getLocationDMD().interfaceAddOdo(this);
        }
    }

    @Override
    public void enterControllerLockedMode() {
    }

    @Override
    public void exitControllerLockedMode() {
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_odo_title);
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
    }

    /**
     * Called by the location module with a preformatted distance string. The comparison runs on a
     * worker from runMultiThread, and only setText is posted to the main thread. Nothing is done
     * while paused, and a second check inside the task skips the update if the widget paused in
     * the meantime.
     */
    @Override
    public void setOdoDistance(String distanceMeters) {
        if (isResumed){
            if (setOdoDistance==null || setOdoDistance.isDone()){
                setOdoDistance= modulesController.runMultiThread(() -> {
                    if (isResumed){
                        if (odo_val!=null && !odo_val.getText().equals(distanceMeters)){
                            // The text is posted only when the shown text does not equal the new
                            // string, which avoids redundant main-thread work.
                            modulesController.getMainThreadHandler().post(() -> odo_val.setText(distanceMeters));
                        }
                    }
                });
            }
        }

    }
}
