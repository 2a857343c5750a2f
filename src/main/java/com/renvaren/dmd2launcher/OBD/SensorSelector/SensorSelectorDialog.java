/*
 * Shows an overlay dialog with a grid of OBD sensors so the user can choose which sensor fills a
 * given view slot. Sensor ids are 1-based grid positions: a tap stores position+1, and an incoming
 * sensorId of n highlights position n-1. The confirm button passes the slot (sensorTarget) and the
 * chosen id to the SensorSelectorInterface and then removes the dialog; the other button only
 * removes it.
 */
package com.renvaren.dmd2launcher.OBD.SensorSelector;

import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.OBD.Sensors.ObdSensor;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

public class SensorSelectorDialog
{

    /**
     * Stays 0 until a grid item is tapped, since only the click listener assigns it.
     */
    private int selectedSensorId=0;


    public SensorSelectorDialog(SensorSelectorInterface sensorSelectorInterface, ModulesController modulesController, String dialogTitle, String buttonLeftText, String buttonRightText, int sensorTarget, int sensorId, List<ObdSensor> obdSensorList)
    {
        View layoutView = modulesController.getInflater().inflate(R.layout.obd_sensor_selector_dialog, modulesController.getDialogsView(), false);
        AppCompatTextView dialogTitleTextView = layoutView.findViewById(R.id.dialog_title);
        dialogTitleTextView.setText(dialogTitle);
        AppCompatTextView buttonLeftTextView = layoutView.findViewById(R.id.button_1_text);
        buttonLeftTextView.setText(buttonLeftText);
        AppCompatTextView buttonRightTextView = layoutView.findViewById(R.id.button_2_text);
        buttonRightTextView.setText(buttonRightText);
        ConstraintLayout dialogBox = layoutView.findViewById(R.id.dialog_box);
        dialogBox.setVisibility(View.INVISIBLE);

        ConstraintLayout lowerBar2 = layoutView.findViewById(R.id.button_2);
        ConstraintLayout lowerBar1 = layoutView.findViewById(R.id.button_1);
        GridView appsGrid = layoutView.findViewById(R.id.appsGrid);
        appsGrid.setOnItemClickListener((parent, view, position, id) ->
                selectedSensorId = position+1
        );
        appsGrid.setAdapter(new SensorSelectorDialogAdapter(modulesController.getContext(), R.layout.list_square_icon_text, obdSensorList));

        // An id of 0 means nothing to preselect; otherwise id 4 highlights position 3.
        if(sensorId != 0)
        {
            // Posted so the check is applied after the adapter set below is in place.
            layoutView.postDelayed(() -> appsGrid.setItemChecked(sensorId-1,true),0);
        }

        lowerBar1.setOnClickListener(v ->
        {
            // Landscape uses left and right button drawables; portrait uses top and bottom,
            // matching how the buttons are arranged.
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                lowerBar2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                lowerBar1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }
            else
            {
                lowerBar2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                lowerBar1.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }

            Animate.buttonPressCallback(() ->
            modulesController.getMainThreadHandler().post(() ->
                {
                    // The callback runs before the dialog is removed, both on the main thread.
                    sensorSelectorInterface.setSensor(sensorTarget,selectedSensorId);
                    modulesController.getDialogsView().removeView(layoutView);
                }), lowerBar1);
        });

        lowerBar2.setOnClickListener(v ->
        {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                lowerBar2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                lowerBar1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }
            else
            {
                lowerBar2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                lowerBar1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }

            Animate.buttonPressCallback(() ->
                            modulesController.getMainThreadHandler().post(() ->
                                    modulesController.getDialogsView().removeView(layoutView))
                    , lowerBar2);

        });

        modulesController.getDialogsView().addView(layoutView);

        // Defers the fade-in until the added view has been laid out; the box stays invisible until
        // then.
        layoutView.post(() ->
        {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }
}
