/*
 * Builds and shows an overlay dialog that lists diagnostic trouble codes and lets the user mark
 * each one as ignored. Tapping a list row opens a details box whose image and switch reflect
 * whether that code is already in the OBD module's ignored list. Flipping the switch updates that
 * in-memory list at once and then persists the choice to the database through a task passed to
 * runMultiThread. The view is added to the controller's dialog container at the end of the
 * constructor and removed by either button.
 */
package com.renvaren.dmd2launcher.OBD.DTC;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RoomDB.EntityIgnoredDTC;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.ArrayList;
import java.util.List;

public class DtcDialog
{
    /**
     * Code of the most recently tapped row; the switch listener reads it, so it stays empty until
     * a row is tapped.
     */
    private String errorEdit = "";
    /**
     * Kept as a field so the button callbacks can remove this exact view from the dialog
     * container.
     */
    private final View layoutView;

    public DtcDialog(WidgetDialogInterface dialogInterface, ModulesController modulesController, String dialogTitle, String buttonLeftText, String buttonRightText, List<String> dtcList)
    {
        layoutView = modulesController.getInflater().inflate(R.layout.obd_dtc_dialog, modulesController.getDialogsView(), false);
        // Copy the incoming list so the adapter holds its own list, separate from the caller's.
        List<String> menuList = new ArrayList<>(dtcList);
        AppCompatTextView dialogTitleTextView = layoutView.findViewById(R.id.dialog_title);
        dialogTitleTextView.setText(dialogTitle);
        ConstraintLayout buttonLeft = layoutView.findViewById(R.id.button_1);
        AppCompatTextView buttonLeftTextView = layoutView.findViewById(R.id.button_1_text);
        buttonLeftTextView.setText(buttonLeftText);
        ConstraintLayout buttonRight = layoutView.findViewById(R.id.button_2);
        AppCompatTextView buttonRightTextView = layoutView.findViewById(R.id.button_2_text);
        buttonRightTextView.setText(buttonRightText);
        ConstraintLayout dialogBox = layoutView.findViewById(R.id.dialog_box);
        // Hidden until the fade-in posted at the end starts, so the box never flashes fully opaque
        // before animating.
        dialogBox.setVisibility(View.INVISIBLE);
        ListView appsGrid = layoutView.findViewById(R.id.appsGrid);
        appsGrid.setAdapter(new DtcDialogAdapter(modulesController.getContext(), R.layout.list_line_text_only, menuList, Screen.isUltraWideLandscape(modulesController.getContext())));

        ConstraintLayout widgetDetailsBox = layoutView.findViewById(R.id.widget_details_box);
        AppCompatImageView widgetImagePreview= layoutView.findViewById(R.id.widget_image_preview);
        MaterialSwitch materialSwitch = layoutView.findViewById(R.id.ignore_error_switch);

        appsGrid.setOnItemClickListener((parent, view, position, id) ->
        {
            widgetDetailsBox.setVisibility(View.VISIBLE);
            // Remembers the tapped code for the switch listener; the ignored-list check below
            // decides the initial image and switch state.
            errorEdit = (String) parent.getItemAtPosition(position);
            if(modulesController.getOBD().getIgnoredDTCList().contains(errorEdit))
            {
                widgetImagePreview.setImageResource(R.drawable.obd_dtc_error_none);
                // This programmatic setChecked also fires the change listener, but isPressed is
                // false then, so nothing is written back.
                materialSwitch.setChecked(true);
            }
            else
            {
                widgetImagePreview.setImageResource(R.drawable.obd_dtc_error_on);
                materialSwitch.setChecked(false);
            }
        });

        materialSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Only user touches count; without this check, opening a row would re-save its current
            // state.
            if(buttonView.isPressed())
            {
                if(isChecked)
                {
                    widgetImagePreview.setImageResource(R.drawable.obd_dtc_error_none);
                    modulesController.getOBD().addIgnoreError(errorEdit);
                }
                else
                {
                    widgetImagePreview.setImageResource(R.drawable.obd_dtc_error_on);
                    modulesController.getOBD().removeIgnoreError(errorEdit);
                }



                // Capture the code now so the queued task uses this toggle's code even if another
                // row is tapped before it runs.
                final String dtcCode = errorEdit;
                modulesController.runMultiThread(()->{
                    List<EntityIgnoredDTC> errorNameList = modulesController.getDatabase().daoIgnoredDTC().getIgnoredErrorByName(dtcCode);
                    // No row for this code yet (null or empty result) means insert a new entity;
                    // otherwise update the existing row's flag by name.
                    if (errorNameList == null ||errorNameList.isEmpty()) {
                        EntityIgnoredDTC entityIgnoredDTC = new EntityIgnoredDTC(dtcCode);
                        entityIgnoredDTC.setIgnoreDTC(isChecked);
                        modulesController.getDatabase().daoIgnoredDTC().insert(entityIgnoredDTC);
                    } else {
                        modulesController.getDatabase().daoIgnoredDTC().updateErrorByName(dtcCode, isChecked);
                    }
                });
            }
        });

        buttonLeft.setOnClickListener(v ->
        {
            // Landscape places the buttons side by side (left and right drawables); portrait
            // stacks them (top and bottom drawables).
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                buttonRight.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                buttonLeft.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }
            else
            {
                buttonRight.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                buttonLeft.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }


            // After the press animation, the main-thread handler removes the dialog and asks the
            // caller to reload so the ignore changes show up.
            Animate.buttonPressCallback(() ->
                    modulesController.getMainThreadHandler().post(() ->
                    {
                        modulesController.getDialogsView().removeView(layoutView);
                        dialogInterface.needsReload(true);
                    }), buttonLeft);
        });


        buttonRight.setOnClickListener(v ->
        {
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape))
            {
                buttonRight.setBackgroundResource(R.drawable.dialog_button_selected_right);
                buttonLeft.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }
            else
            {
                buttonRight.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                buttonLeft.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }


            // Closes the dialog without the reload request that the left button sends.
            Animate.buttonPressCallback(() ->
                    modulesController.getDialogsView().removeView(layoutView)
                    , buttonRight);
        });

        modulesController.getDialogsView().addView(layoutView);

        // Posting defers the fade-in until after the view has been added and laid out.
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
