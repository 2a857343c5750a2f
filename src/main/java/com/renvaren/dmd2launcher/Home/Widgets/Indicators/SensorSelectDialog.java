/*
 * Shows an in-app overlay for picking which indicator a widget button displays, and saves the pick
 * to the profile preferences. The constructor inflates the layout into the controller's dialogs
 * view, fills the grid from the shared sensor list and preselects the stored id. Grid taps only
 * update selectedSensorId. Nothing is written until the first button is pressed, which stores that
 * id and calls needsReload(true). The second button only removes the overlay and leaves the stored
 * value unchanged.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SensorSelectDialog {

    /**
     * Starts at the stored setting and is changed by taps on the grid. The save button writes
     * whatever this holds.
     */
    private int selectedSensorId = 0;

    /**
     * All the work happens here, so creating an instance is enough to show the dialog.
     */
    public SensorSelectDialog(ModulesController modulesController, String title, String button1Text,
                String button2Text, int buttonId, WidgetData.WidgetPanels widgetPanel,
                int widgetPosition, SensorSelectDialogInterface sensorSelectDialogInterface) {
        View shutdownDialogView = modulesController.getInflater().inflate(R.layout.home_widgets_sensors_selector_dialog,
                modulesController.getDialogsView(), false);

        AppCompatTextView dialogTitle = shutdownDialogView.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        ConstraintLayout dialogButton1 = shutdownDialogView.findViewById(R.id.button_1);
        AppCompatTextView dialogButton1Text = shutdownDialogView.findViewById(R.id.button_1_text);
        dialogButton1Text.setText(button1Text);

        ConstraintLayout dialogButton2 = shutdownDialogView.findViewById(R.id.button_2);
        AppCompatTextView dialogButton2Text = shutdownDialogView.findViewById(R.id.button_2_text);
        dialogButton2Text.setText(button2Text);

        ConstraintLayout dialogBox = shutdownDialogView.findViewById(R.id.dialog_box);
        dialogBox.setVisibility(View.INVISIBLE);

        GridView appsGrid = shutdownDialogView.findViewById(R.id.appsGrid);
        SensorSelectorAdapter appsGridAdapter = new SensorSelectorAdapter(modulesController.getContext(),
                R.layout.list_square_icon_text, modulesController.getSensors().getSensorList(),
                widgetPanel);

        appsGrid.setAdapter(appsGridAdapter);

        // The key joins the panel name, widget position and button id; for example, panel
        // roadbook, position 2 and button 1 give info_widget_roadbook_2_1. The save listener
        // writes the same key, and a missing key reads as 0.
        int settingCurrent = modulesController.getPreferencesHelper().getPreferencesProfile().
                getInt("info_widget"+"_"+
                        widgetPanel.name()+"_"+widgetPosition+"_" + buttonId,0);

        selectedSensorId = settingCurrent;

        int itemPosition = 0;

        // Linear search for the grid position of the stored id. If nothing matches, itemPosition
        // stays 0 while selectedSensorId keeps the stored value, so a save without any tap writes
        // that stored id back.
        for (int i = 0; i < appsGridAdapter.getCount(); i++) {
            if(appsGridAdapter.getItem(i).getId()==settingCurrent) {
                itemPosition = i;
                break;
            }
        }

        int finalPosition = itemPosition;
        // Posted rather than called directly, so the check runs on a later pass of the main loop,
        // after this constructor has set the adapter and attached the view.
        shutdownDialogView.postDelayed(() -> appsGrid.setItemChecked(finalPosition, true), 0);

        //On click listener for the GridView Objects
        appsGrid.setOnItemClickListener((parent, view, position, id) -> {
            selectedSensorId = ((SensorData) parent.getItemAtPosition(position)).getId();
        });

        //Setup the save button
        dialogButton1.setOnClickListener(view -> {
            // apply updates the in-memory preferences at once, so the reload triggered below
            // already reads the new id.
            modulesController.getPreferencesHelper().getPreferencesProfile().edit().
                    putInt("info_widget"+"_"+
                            widgetPanel.name()+"_"+widgetPosition+"_" + buttonId, selectedSensorId).apply();
            // The highlight drawables are chosen by is_landscape: left/right shapes in landscape,
            // top/bottom shapes otherwise.
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                dialogButton1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                dialogButton2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            }else {
                dialogButton1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                dialogButton2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }
            // Removal and the reload notice run in the callback given to
            // Animate.buttonPressCallback, posted through the main thread handler.
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
                        modulesController.getDialogsView().removeView(shutdownDialogView);
                        sensorSelectDialogInterface.needsReload(true);
                    }),
                    dialogButton1);

        });
        dialogButton2.setOnClickListener(view -> {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)){
                dialogButton1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                dialogButton2.setBackgroundResource(R.drawable.dialog_button_selected_right);
            }else {
                dialogButton1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                dialogButton2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
            }
            // Cancel path: removes the overlay without writing preferences or calling the
            // interface.
            Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> modulesController.getDialogsView().removeView(shutdownDialogView)),
                    dialogButton2);

        });
        modulesController.getDialogsView().addView(shutdownDialogView);
        // The box stays invisible until this post runs, and then it becomes visible together with
        // the fade-in.
        shutdownDialogView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });

    }

}
