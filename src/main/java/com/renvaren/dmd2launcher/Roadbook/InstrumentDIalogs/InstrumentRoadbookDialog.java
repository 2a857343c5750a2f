/*
 * Builds and shows a selector that lets the user choose which data source (totals, partials or
 * OBD2) feeds one numbered roadbook instrument slot. The constructor inflates the dialog into the
 * controller's dialogs container and fills a grid through InstrumentSelectorAdapter. It then
 * pre-checks the id currently stored in RoadbookPreferences for that slot. Grid clicks only update
 * selectedSensorId. The main button writes it to preferences, asks the roadbook manager to
 * re-notify its listeners, and calls back through InstrumentSelectDialogInterface when the change
 * involves OBD2, while the cancel button just removes the dialog.
 */
package com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.RoadbookInstrumentList;
import com.renvaren.dmd2launcher.Roadbook.RoadbookPreferences;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

public class InstrumentRoadbookDialog {

    /**
     * Current choice for this dialog: it starts as the stored id, changes on each grid click and
     * is persisted only when the main button is pressed.
     */
    private int selectedSensorId;

    public InstrumentRoadbookDialog(final ModulesController modulesController, String title, String mainButtonText,
                                    String cancelButtonText, final int instrumentNumber,
                                    final RoadbookPreferences preferences, final InstrumentSelectDialogInterface instrumentSelectDialogInterface)
    {
        final LayoutInflater inflater = modulesController.getInflater();
        final ConstraintLayout parent=modulesController.getDialogsView();
        final View dialog=inflater.inflate(R.layout.home_widgets_sensors_selector_dialog,parent,false);

        ((AppCompatTextView)dialog.findViewById(R.id.dialog_title)).setText(title);
        final ConstraintLayout button1=(ConstraintLayout) dialog.findViewById(R.id.button_1);
        AppCompatTextView text1=(AppCompatTextView)dialog.findViewById(R.id.button_1_text);
        text1.setText(mainButtonText);
        final ConstraintLayout button2=(ConstraintLayout) dialog.findViewById(R.id.button_2);
        AppCompatTextView text2=(AppCompatTextView)dialog.findViewById(R.id.button_2_text);
        text2.setText(cancelButtonText);
        final ConstraintLayout box=(ConstraintLayout)dialog.findViewById(R.id.dialog_box);
        // Kept invisible until the post at the end fades it in, so the box does not appear before
        // the animation starts.
        box.setVisibility(View.INVISIBLE);

        // Instrument ids: 0 = totals, 1 = partials, 2 = OBD2
        List<RoadbookInstrumentList> instrumentsList=new ArrayList<>();
        // Items are added in id order, so each item's grid position equals its id, and the
        // pre-check below relies on this to use the stored id as a position.
        instrumentsList.add(new RoadbookInstrumentList(modulesController.getContext().getString(R.string.roadbook_instrument_name_total),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_distance),
                0));

        instrumentsList.add(new RoadbookInstrumentList(modulesController.getContext().getString(R.string.roadbook_instrument_name_partial),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_distance),
                1));

        instrumentsList.add(new RoadbookInstrumentList(modulesController.getContext().getString(R.string.roadbook_instrument_name_obd2),
                AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.global_icon_obd_temperature),
                2));

        final GridView appsGrid=(GridView)dialog.findViewById(R.id.appsGrid);
        InstrumentSelectorAdapter adapter=new InstrumentSelectorAdapter(modulesController.getContext(), R.layout.list_square_icon_text, instrumentsList);
        appsGrid.setAdapter(adapter);

        // Stays 0 when instrumentNumber is not 1, 2 or 3; the main button then saves nothing for
        // that slot.
        int selectedId=0;
        if(instrumentNumber==1)
            selectedId=preferences.getInstrument1();
        else if(instrumentNumber==2)
            selectedId=preferences.getInstrument2();
        else if(instrumentNumber==3)
            selectedId=preferences.getInstrument3();

        final int selectedInstrument=selectedId;
        selectedSensorId = selectedInstrument;
        // Posted rather than called directly, so the check runs from the message queue after the
        // constructor has added the dialog to its parent.
        dialog.postDelayed(() -> appsGrid.setItemChecked(selectedInstrument,true),0);

        appsGrid.setOnItemClickListener((parent1, view, position, id) -> {
            // The tag is the RoadbookInstrumentList that InstrumentSelectorAdapter sets on each
            // cell in getView.
            RoadbookInstrumentList application=(RoadbookInstrumentList) view.getTag();
            selectedSensorId = application.getId();
        });

        button1.setOnClickListener(view -> {
            // Becomes true if either the slot's old value or the new choice is OBD2 (id 2), and
            // only then can a reload be requested.
            boolean obd2Used = false;
            if(instrumentNumber==1) {
                if(preferences.getInstrument1()==2)
                    obd2Used = true;
                preferences.setInstrument1(selectedSensorId);
            }
            else if(instrumentNumber==2) {
                if(preferences.getInstrument2()==2)
                    obd2Used = true;
                preferences.setInstrument2(selectedSensorId);
            }

            else if(instrumentNumber==3) {
                if(preferences.getInstrument3()==2)
                    obd2Used = true;
                preferences.setInstrument3(selectedSensorId);
            }

            if(selectedSensorId == 2)
                obd2Used = true;

            // The is_landscape resource picks the left/right drawable pair in landscape and the
            // top/bottom pair otherwise, showing this button as selected.
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            }
            else {
                button1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }

            // The dialog is removed after the press animation, with the removal posted through
            // getMainThreadHandler(); the steps below run right away without waiting for it.
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> modulesController.getDialogsView().removeView(dialog)), button1);

            modulesController.getLocationDMD().getRoadbookManager().notifyAllListenerValues();

            // Example: slot 2 stored OBD2 (2) and the user picks totals (0), so the ids differ and
            // obd2Used is true, and the slot reloads. Switching from 0 to 1 skips the reload and
            // relies only on the listener notification above.
            if((selectedInstrument!=selectedSensorId)&&obd2Used) {
                instrumentSelectDialogInterface.reloadInstrument(instrumentNumber);
            }

        });

        button2.setOnClickListener(view -> {
            if(modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            }
            else {
                button1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }

            // Cancel writes nothing, and selectedSensorId is dropped with the dialog.
            Animate.buttonPressCallback(() -> modulesController.getDialogsView().removeView(dialog),button2);
        });

        modulesController.getDialogsView().addView(dialog);

        // Posted after addView, so the fade-in is queued for the attached box, which is then made
        // visible.
        dialog.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(box);

            box.setVisibility(View.VISIBLE);
        });
    }
}
