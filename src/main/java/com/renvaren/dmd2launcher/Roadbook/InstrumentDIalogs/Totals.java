/*
 * Shows a roadbook totals menu that offers to reset or edit the accumulated total distance, and an
 * input dialog that turns a typed distance back into the stored figure. The menu's callback closes
 * the menu, then resets the totals through the roadbook manager or opens the edit dialog; either
 * path shows a "not ready" toast when the manager is null. The edit dialog is prefilled with the
 * stored total multiplied by the correction factor, shown in km or miles. On save, the typed value
 * is divided by the same factor, so the stored total stays uncorrected. Each dialog field holds at
 * most one open instance, and opening a dialog again closes the previous one first.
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

public class Totals {

    /**
     * Kept so a repeated call, or the dialog's own callback, can close the open menu; null when no
     * menu is open.
     */
    private DMDDialog totalsDialog=null;
    private DMDDialog totalsEditDialog=null;


    public void showTotalsDialog(ModulesController modulesController, RoadbookPreferences roadbookPreferences){
        // Closing any earlier menu first stops two copies from stacking when the method is called
        // twice.
        if(totalsDialog!=null)
        {
            totalsDialog.close();
            totalsDialog=null;
        }
        dialogOutput dialogOutput= opSelected -> {
            if(totalsDialog!=null)
            {
                totalsDialog.close();
                totalsDialog=null;
            }
            // The choice arrives as the button's localized label, so it is matched against the
            // same resource strings used to build the buttons; cancel matches neither branch and
            // does nothing.
            if(opSelected.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_reset))){
                if(modulesController.getLocationDMD().getRoadbookManager()!=null){
                    modulesController.getLocationDMD().getRoadbookManager().resetTotals();
                }
                else
                {
                    Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.roadbook_error_not_ready),Toast.LENGTH_SHORT).show();
                }
            }
            else if(opSelected.equals(modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit))){
                if(modulesController.getLocationDMD().getRoadbookManager()!=null){
                    // The edit dialog reads the roadbook manager without a null check, so this
                    // guard is what keeps that call from failing on this path.
                    showTotalsEditDialog(modulesController,roadbookPreferences);
                }
                else
                {
                    Toast.makeText(modulesController.getContext(),modulesController.getContext().getString(R.string.roadbook_error_not_ready),Toast.LENGTH_SHORT).show();
                }
            }

        };
        this.totalsDialog=modulesController.getDialogManager().threeButtonDialog(dialogOutput,
                modulesController.getContext().getResources().getString(R.string.roadbook_totals_dialog_title),
                modulesController.getContext().getResources().getString(R.string.roadbook_totals_dialog_text),
                modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_reset),
                modulesController.getContext().getResources().getString(R.string.roadbook_total_partial_dialog_edit),
                modulesController.getContext().getResources().getString(R.string.cancel),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),true);
    }

    public void showTotalsEditDialog(ModulesController modulesController,RoadbookPreferences roadbookPreferences){
        if(totalsEditDialog!=null){
            totalsEditDialog.close();
            totalsEditDialog=null;
        }

        dialogOutput dialogOutput= opSelected -> {
            if(totalsEditDialog!=null){
                totalsEditDialog.close();
                totalsEditDialog=null;
            }
            // Any result other than the cancel label is taken as the typed distance text.
            if(!opSelected.equals(modulesController.getContext().getResources().getString(R.string.cancel))){
                try {
                    // Entered value is in km or miles; stored total is raw meters before correction
                    double st = Double.parseDouble(opSelected);
                    if(modulesController.getPreferencesHelper().getUseMiles()){
                        // For example, 2 miles with a correction factor of 1.05 gives 3218.688 m,
                        // which is stored as about 3065.4 m; the display later multiplies by 1.05
                        // again and shows 2 miles.
                        st=st*1609.344;
                        st=st/roadbookPreferences.getCorrectionFactor();
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance((float)st);
                    }
                    else{
                        st=st*1000.0;
                        st=st/roadbookPreferences.getCorrectionFactor();
                        modulesController.getLocationDMD().getRoadbookManager().setTotalDistance((float)st);
                    }
                } catch (Exception e) {
                    Log.v("DMD2", e.toString());
                    Toast.makeText(modulesController.getContext(), modulesController.getContext().getString(R.string.obd_fuel_dialog_edit_error2),Toast.LENGTH_SHORT).show();
                }
            }
        };

        String currentTotal;
        // The preference only picks the display precision; both formatters receive the same
        // corrected meter value and unit flag.
        if(roadbookPreferences.getTotalsSingleDecimal()) {
            // The stored total is raw meters, so the correction factor is applied here to show the
            // corrected figure. For example, 10000 m with a factor of 1.02 is shown as 10200 m in
            // the chosen unit.
            currentTotal = Conversions.distanceMetersOneDecimal(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()*roadbookPreferences.getCorrectionFactor(), modulesController.getPreferencesHelper().getUseMiles());
        }
        else
        {
            currentTotal = Conversions.distanceMetersTwoDecimals(modulesController.getLocationDMD().getRoadbookManager().getTotalDistance()*roadbookPreferences.getCorrectionFactor(), modulesController.getPreferencesHelper().getUseMiles());
        }

        // currentTotal is passed as the prefilled input text, so saving without edits parses that
        // formatted value back and stores it after the same unit and factor conversion.
        totalsEditDialog=modulesController.getDialogManager().inputTwoButtonDialog(dialogOutput,
                modulesController.getContext().getResources().getString(R.string.roadbook_total_edit_message_dialog),
                modulesController.getContext().getResources().getString(R.string.roadbook_total_edit_message_dialog),
                modulesController.getContext().getResources().getString(R.string.save),
                modulesController.getContext().getResources().getString(R.string.cancel),
                currentTotal,
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.menu_icon_roadbook),true,true,false);

    }



}
