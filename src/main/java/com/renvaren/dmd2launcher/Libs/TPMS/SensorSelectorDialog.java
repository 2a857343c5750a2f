/*
 * Shows an in-app overlay listing the TPMS manager's sensors in a grid and reports the tapped
 * sensor through SensorSelectorInterface, together with the slot given to the constructor. The
 * constructor inflates the layout, wires the listeners, adds the view to the controller's dialogs
 * view and fades it in on the next frame. notifyDataChange redraws the grid when the sensor list
 * changes. The destroyed flag turns every listener and notifyDataChange into a no-op once destroy
 * has run.
 */
package com.renvaren.dmd2launcher.Libs.TPMS;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class SensorSelectorDialog {

    /**
     * Set once by destroy and never reset, so an instance cannot be reused after closing.
     */
    private boolean destroyed = false;

    private View layoutView;

    private AppCompatTextView dialogTitle;

    private ConstraintLayout dialogButton1Box;
    private AppCompatTextView dialogButton1Text;

    private ConstraintLayout dialogButton2Box;
    private AppCompatTextView dialogButton2Text;

    private final ProgressBar loading_spinner;
    private ConstraintLayout dialogBox;

    private GridView appsGrid;

    private final SensorSelectorAdapter listAdapter;

    private final ModulesController modulesController;

    /**
     * slot is passed back unchanged in the callback; currentSelection is the unique ID the adapter
     * highlights.
     */
    public SensorSelectorDialog(SensorSelectorInterface callback, ModulesController modulesController, String title, String
            button1Text, String button2Text, String slot, String currentSelection){

        this.modulesController = modulesController;

        // Inflated with the notifications view only for layout parameters (attachToRoot false);
        // the view is attached to the dialogs view later.
        layoutView = modulesController.getInflater().inflate(R.layout.sensor_slelector_dialog,(ViewGroup)modulesController.getMainViewRoot().findViewById(R.id.notifications),false);
        dialogTitle = layoutView.findViewById(R.id.dialog_title);
        dialogButton1Box = layoutView.findViewById(R.id.button_1);
        dialogButton1Text = layoutView.findViewById(R.id.button_1_text);
        dialogButton2Box = layoutView.findViewById(R.id.button_2);
        dialogButton2Text = layoutView.findViewById(R.id.button_2_text);
        loading_spinner = layoutView.findViewById(R.id.loading_spinner);
        dialogBox = layoutView.findViewById(R.id.dialog_box);
        appsGrid = (GridView) layoutView.findViewById(R.id.appsGrid);

        dialogTitle.setText(title);
        dialogButton1Text.setText(button1Text);
        dialogButton2Text.setText(button2Text);
        // Kept invisible until the posted fade-in below makes it visible.
        dialogBox.setVisibility(View.INVISIBLE);

        // Tapping a sensor reports its ID, device address and the slot, then closes the dialog;
        // buttons never call the callback.
        appsGrid.setOnItemClickListener((parent, view, position, id) -> {
            if (destroyed) return;

            TpmsSensor item = (TpmsSensor) parent.getItemAtPosition(position);
            callback.sensorSelected(item.getUniqID(),item.getDeviceAddress(),slot);
            close();
        });

        // The spinner stays visible when no sensors are known yet, until notifyDataChange hides
        // it.
        if (!modulesController.getTpmSmanager().getSensors().isEmpty()) {
            loading_spinner.setVisibility(View.GONE);
        }
        listAdapter = new SensorSelectorAdapter(modulesController.getContext(), R.layout.sensor_selector_dialog_item, modulesController.getTpmSmanager().getSensors(),currentSelection);
        appsGrid.setAdapter(listAdapter);


        dialogButton1Box.setOnClickListener(v -> {
            if (destroyed) return;

            // The is_landscape resource picks the drawable shapes: top and bottom buttons in
            // portrait, left and right in landscape.
            if (!this.modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                dialogButton2Box.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                dialogButton1Box.setBackgroundResource(R.drawable.dialog_button_selected_top);
            } else {
                dialogButton2Box.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                dialogButton1Box.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }
            // The close is posted to the main thread after the press animation finishes.
            Animate.buttonPressCallback(() -> this.modulesController.getMainThreadHandler().post(this::close), dialogButton1Box);
        });

        dialogButton2Box.setOnClickListener(v -> {
            if (destroyed) return;

            if (!this.modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                dialogButton2Box.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                dialogButton1Box.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            } else {
                dialogButton2Box.setBackgroundResource(R.drawable.dialog_button_selected_right);
                dialogButton1Box.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }
            Animate.buttonPressCallback(() -> this.modulesController.getMainThreadHandler().post(this::close), dialogButton2Box);
        });

        this.modulesController.getDialogsView().removeView(layoutView);
        this.modulesController.getDialogsView().addView(layoutView);
        // Posted so the fade-in starts after the view has been attached and laid out.
        layoutView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    public void notifyDataChange() {
        if (destroyed) return;

        // Hides the spinner as soon as any change is signalled, even if the list is still empty.
        if (listAdapter != null) {
            loading_spinner.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }
    }

    public void close(){
        destroy();
    }

    /**
     * Runs at most once. Each teardown step has its own try, so a failure in one still lets the
     * others run. The final fields loading_spinner and listAdapter are left set.
     */
    public void destroy() {

        if (destroyed) {
            return;
        }

        destroyed = true;

        try {
            if (appsGrid != null) {
                appsGrid.setOnItemClickListener(null);
                appsGrid.setAdapter(null);
            }
        } catch (Exception ignored) {
        }

        try {
            if (dialogButton1Box != null) {
                dialogButton1Box.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }

        try {
            if (dialogButton2Box != null) {
                dialogButton2Box.setOnClickListener(null);
            }
        } catch (Exception ignored) {
        }

        try {
            if (loading_spinner != null) {
                loading_spinner.clearAnimation();
            }
        } catch (Exception ignored) {
        }

        try {
            // Removes the view from whatever parent it has, not only from the dialogs view.
            if (layoutView != null && layoutView.getParent() instanceof ViewGroup) {
                ((ViewGroup) layoutView.getParent()).removeView(layoutView);
            }
        } catch (Exception ignored) {
        }

        dialogTitle = null;
        dialogButton1Text = null;
        dialogButton2Text = null;
        dialogBox = null;
        dialogButton1Box = null;
        dialogButton2Box = null;
        appsGrid = null;
        layoutView = null;
    }
}
