/*
 * Builds a panel of six tappable sensor boxes from one inflated layout and lets the user choose
 * which sensor each box shows. The constructor inflates the layout without attaching it and finds
 * the views of each box. It also wires each box's click to open a SensorSelectDialog for that
 * box's slot number and this panel. loadView and removeView attach and detach the layout from the
 * given container, and they set the resumed flag through onResume and onPause, so isResumed
 * reports whether the panel is currently added. The chosen sensor is stored by the dialog, not by
 * this class.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class NumericGpsObd {

    private final ModulesController modulesController;

    /**
     * Root of the inflated panel layout. Every sensor view below is looked up inside it, and it is
     * the view that gets added to and removed from container.
     */
    private final View inflatedLayoutView;
    /**
     * Parent view given by the caller. It is cast to ViewGroup when inflating and again when
     * adding or removing, so it must be a ViewGroup.
     */
    private final View container;
    /**
     * Identifies this panel. Its name() becomes part of the preference key that the dialog reads
     * and writes for each slot.
     */
    private final WidgetData.WidgetPanels panel;

    private final ConstraintLayout sensor1_box;
    private final ConstraintLayout sensor2_box;
    private final ConstraintLayout sensor3_box;
    private final ConstraintLayout sensor4_box;
    private final ConstraintLayout sensor5_box;
    private final ConstraintLayout sensor6_box;

    private final TextView sensor1_title;
    private final TextView sensor2_title;
    private final TextView sensor3_title;
    private final TextView sensor4_title;
    private final TextView sensor5_title;
    private final TextView sensor6_title;

    private final ImageView sensor1_image;
    private final ImageView sensor2_image;
    private final ImageView sensor3_image;
    private final ImageView sensor4_image;
    private final ImageView sensor5_image;
    private final ImageView sensor6_image;

    private final ConstraintLayout sensor1_container;
    private final ConstraintLayout sensor2_container;
    private final ConstraintLayout sensor3_container;
    private final ConstraintLayout sensor4_container;
    private final ConstraintLayout sensor5_container;
    private final ConstraintLayout sensor6_container;


    public NumericGpsObd(
            ModulesController modulesController,
            LayoutInflater inflater,
            View container,
            WidgetData.WidgetPanels panel
    ) {

        this.modulesController=modulesController;

        // Inflating with attachToRoot false applies the container's layout parameters to the
        // layout but leaves it detached until loadView adds it.
        inflatedLayoutView=inflater.inflate(R.layout.main_widgets_obd_gps_panels,(ViewGroup) container,false);

        this.container=container;
        this.panel =panel;

        sensor1_box=inflatedLayoutView.findViewById(R.id.sensor1_box);
        sensor2_box=inflatedLayoutView.findViewById(R.id.sensor2_box);
        sensor3_box=inflatedLayoutView.findViewById(R.id.sensor3_box);
        sensor4_box=inflatedLayoutView.findViewById(R.id.sensor4_box);
        sensor5_box=inflatedLayoutView.findViewById(R.id.sensor5_box);
        sensor6_box=inflatedLayoutView.findViewById(R.id.sensor6_box);

        sensor1_title=inflatedLayoutView.findViewById(R.id.sensor1_name);
        sensor2_title=inflatedLayoutView.findViewById(R.id.sensor2_name);
        sensor3_title=inflatedLayoutView.findViewById(R.id.sensor3_name);
        sensor4_title=inflatedLayoutView.findViewById(R.id.sensor4_name);
        sensor5_title=inflatedLayoutView.findViewById(R.id.sensor5_name);
        sensor6_title=inflatedLayoutView.findViewById(R.id.sensor6_name);

        sensor1_image=inflatedLayoutView.findViewById(R.id.sensor1_icon);
        sensor2_image=inflatedLayoutView.findViewById(R.id.sensor2_icon);
        sensor3_image=inflatedLayoutView.findViewById(R.id.sensor3_icon);
        sensor4_image=inflatedLayoutView.findViewById(R.id.sensor4_icon);
        sensor5_image=inflatedLayoutView.findViewById(R.id.sensor5_icon);
        sensor6_image=inflatedLayoutView.findViewById(R.id.sensor6_icon);

        sensor1_container=inflatedLayoutView.findViewById(R.id.sensor1_container);
        sensor2_container=inflatedLayoutView.findViewById(R.id.sensor2_container);
        sensor3_container=inflatedLayoutView.findViewById(R.id.sensor3_container);
        sensor4_container=inflatedLayoutView.findViewById(R.id.sensor4_container);
        sensor5_container=inflatedLayoutView.findViewById(R.id.sensor5_container);
        sensor6_container=inflatedLayoutView.findViewById(R.id.sensor6_container);

        // Each box passes its own fixed slot number, 1 to 6, so tapping the third box opens the
        // dialog for slot 3. The box itself is handed to Animate.buttonPressCallback together with
        // the callback that opens the dialog.
        sensor1_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(1),sensor1_box));

        sensor2_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(2),sensor2_box));
        sensor3_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(3),sensor3_box));
        sensor4_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(4),sensor4_box));
        sensor5_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(5),sensor5_box));
        sensor6_box.setOnClickListener(v -> Animate.buttonPressCallback(() -> selectSensorDialog(6),sensor6_box));

    }

    /**
     * Changed only by onResume and onPause, which loadView and removeView call right after
     * attaching or detaching the layout.
     */
    private boolean isResumed=false;
    public boolean isResumed() { return isResumed; }

    /**
     * Call this only while the layout is not already in the container, because adding a view that
     * already has a parent throws. onResume runs after the add.
     */
    public void loadView() {
        if(inflatedLayoutView!=null)
            ((ViewGroup) container).addView(inflatedLayoutView);
        onResume();
    }

    /**
     * Reverses loadView: detaches the layout first, then marks the panel as paused.
     */
    public void removeView() {
        if(inflatedLayoutView!=null)
            ((ViewGroup) container).removeView(inflatedLayoutView);
        onPause();
    }

    public void onResume() {
        isResumed=true;
    }

    public void onPause() {
        isResumed=false;
    }

    /**
     * The dialog shows itself from its constructor, so no reference to it is kept. The three
     * resource strings are passed as the title, the cancel label and the save label, in that
     * order.
     */
    private void selectSensorDialog(int slot) {
        new SensorSelectDialog(
                modulesController,
                modulesController.getContext().getResources().getString(R.string.info_widget_selector_dialog_title),
                modulesController.getContext().getResources().getString(R.string.cancel),
                modulesController.getContext().getResources().getString(R.string.save),
                slot,
                panel
                );
    }

}
