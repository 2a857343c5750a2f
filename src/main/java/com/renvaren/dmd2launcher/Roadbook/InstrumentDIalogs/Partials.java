/*
 * Runs the roadbook's partial-distance dialogs through the controller's dialog manager.
 * showPartialsDialog offers reset, edit and cancel: reset clears the partial distance on the
 * roadbook manager and edit opens showPartialsEditDialog. The edit dialog is prefilled with the
 * current partial distance scaled by the correction factor and formatted in miles or kilometres. A
 * saved number is converted back to meters by dividing by the same factor. Each field holds its
 * open dialog, so a new call or a button press closes it first.
 */
package com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs;

import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2launcher.Dialogs.DMDDialog;
import com.renvaren.dmd2launcher.Dialogs.interfaces.dialogOutput;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.RoadbookPreferences;
import com.renvaren.dmd2launcher.Utils.Conversions;

public class Partials {

    private DMDDialog partialsDialog=null;
    private DMDDialog partialsEditDialog=null;

    public void showPartialsDialog(final ModulesController modulesController, final RoadbookPreferences preferences)
    {
        // Closes a dialog still open from an earlier call, so only one partials dialog exists at a
        // time.
        if(partialsDialog !=null)
        {
            partialsDialog.close();
            partialsDialog =null;
        }

        // The callback receives the pressed button's label, so choices are matched against the
        // same localized strings passed as labels below; cancel matches neither branch and only
        // closes the dialog.
        dialogOutput output= dialogOutput -> {

            if(partialsDialog !=null) {
                partialsDialog.close();
                partialsDialog = null;
            }

            if(dialogOutput.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_reset))) {
                // The roadbook manager can be null here, and in that case a not-ready toast is
                // shown instead.
                if(modulesController.getLocationDMD().getRoadbookManager()!=null) {
                    modulesController.getLocationDMD().getRoadbookManager().resetPartials();
                }
                else
                    Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.roadbook_error_not_ready),Toast.LENGTH_SHORT).show();
            }
            else if(dialogOutput.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit))) {
                if(modulesController.getLocationDMD().getRoadbookManager()!=null) {
                    // The edit dialog is opened only when a manager is present, because it reads
                    // the current partial distance from it.
                    showPartialsEditDialog(modulesController,preferences);
                }
                else
                    Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.roadbook_error_not_ready),Toast.LENGTH_SHORT).show();
            }
        };

        partialsDialog = modulesController.getDialogManager().threeButtonDialog(output,
                modulesController.getContext().getResources().getString(R.string.roadbook_partials_dialog_title),
                modulesController.getContext().getResources().getString(R.string.roadbook_partials_dialog_text),
                modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_reset),
                modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit),
                modulesController.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                true);

    }

    public void showPartialsEditDialog(final ModulesController modulesController, final RoadbookPreferences preferences) {

        if(partialsEditDialog !=null)
        {
            partialsEditDialog.close();
            partialsEditDialog =null;
        }

        dialogOutput output= dialogOutput -> {

            if(partialsEditDialog !=null) {
                partialsEditDialog.close();
                partialsEditDialog = null;
            }

            // Any output other than the cancel label is treated as the typed value.
            if(!dialogOutput.equals(modulesController.getContext().getResources().getString(R.string.cancel))) {

                try {
                    double value=Double.parseDouble(dialogOutput);
                    if(modulesController.getPreferencesHelper().getUseMiles()) {
                        // Examples: 2.5 in miles with factor 1.0 gives 2.5 × 1609.344 = 4023.36 m,
                        // and 2.5 in kilometres with factor 1.25 gives 2500 / 1.25 = 2000 m.
                        // getCorrectionFactor never returns 0, so this division is never by zero.
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance((float) (value * 1609.344/ preferences.getCorrectionFactor()));
                    }
                    else {
                        modulesController.getLocationDMD().getRoadbookManager().setPartialDistance((float) (value * 1000.0/ preferences.getCorrectionFactor()));
                    }
                }
                catch(Exception e)
                {
                    Log.v("DMD2",e.toString());
                    Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error2),Toast.LENGTH_SHORT).show();
                }
            }
        };

        String current="";
        // The shown value is meters times the correction factor, the inverse of the save path, so
        // saving the prefilled text unchanged keeps about the same distance apart from rounding.
        // getTotalsSingleDecimal chooses one or two decimals.
        if(preferences.getTotalsSingleDecimal())
            current= Conversions.distanceMetersOneDecimal(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()*preferences.getCorrectionFactor(), modulesController.getPreferencesHelper().getUseMiles());
        else
            current= Conversions.distanceMetersTwoDecimals(modulesController.getLocationDMD().getRoadbookManager().getPartialDistance()*preferences.getCorrectionFactor(), modulesController.getPreferencesHelper().getUseMiles());

        partialsEditDialog = modulesController.getDialogManager().inputTwoButtonDialog(output,
                modulesController.getContext().getResources().getString(R.string.roadbook_partial_edit_message_dialog),
                modulesController.getContext().getResources().getString(R.string.roadbook_partial_edit_message_dialog),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                current,
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),
                true,
                true,
                false);

    }

}
