/*
 * Shows a picker that assigns one sensor to a numbered slot of a widget panel and stores the
 * choice in preferences. The constructor does all the work. It inflates the dialog into the
 * controller's dialogs view, fills a grid from the controller's SensorList and preselects the
 * sensor saved under info_widget_<panel name>_<slot>. It then wires Cancel and Save. Tapping a
 * grid item only updates selectedSensorId; nothing is written until Save is pressed, and both
 * buttons remove the dialog view.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Indicators;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class SensorSelectDialog {

    /**
     * Starts at the saved sensor and changes when a grid item is tapped, and Save writes whatever
     * it holds.
     */
    private int selectedSensorId =0;

    public SensorSelectDialog(ModulesController modulesController, String title, String text1, String text2, int slot, WidgetData.WidgetPanels panel) {

        final View view = modulesController.getInflater().inflate(R.layout.main_widgets_sensors_selector_dialog, modulesController.getDialogsView(), false);
        TextView titleTxt = view.findViewById(R.id.dialog_title);
        titleTxt.setText(title);

        ConstraintLayout button1 = view.findViewById(R.id.button_1);
        TextView button1Txt = view.findViewById(R.id.button_1_text);
        button1Txt.setText(text1);

        ConstraintLayout button2 = view.findViewById(R.id.button_2);
        final TextView button2Txt = view.findViewById(R.id.button_2_text);
        button2Txt.setText(text2);

        final ConstraintLayout linLay = view.findViewById(R.id.dialog_box);

        // The box starts invisible so it can be faded in after the view is attached at the end of
        // the constructor.
        linLay.setVisibility(View.INVISIBLE);

        GridView appsGrid = view.findViewById(R.id.appsGrid);
        SensorSelectorAdapter appsGridAdapter = new SensorSelectorAdapter(
                modulesController.getContext(),
                R.layout.main_widgets_sensors_selector_item,
                modulesController.getSensors().getSensorList()
                );

        appsGrid.setAdapter(appsGridAdapter);

        // For example, slot 2 of a panel whose name() is TOP reads info_widget_TOP_2. The default
        // of 0 means no sensor has been saved, since real ids start at 1.
        final int savedSensorId=modulesController.getPreferencesHelper().getPreferences().getInt("info_widget_"+panel.name()+"_"+slot,0);
        selectedSensorId=savedSensorId;
        if(savedSensorId!=0) {
            // Posting with zero delay defers the check until after the constructor returns and the
            // view has been added. The index is the id minus 1 because SensorList places id 1 at
            // position 0.
            view.postDelayed(() -> {
                appsGrid.setItemChecked(savedSensorId-1, true);
            }, 0);
        }

        appsGrid.setOnItemClickListener((parent, view1, position, id) -> {

            // The tag is the SensorData that SensorSelectorAdapter set when it last bound this
            // item view.
            SensorData item=(SensorData) view1.getTag();
            selectedSensorId=item.getId();

        });

        // Cancel highlights itself, then removes the dialog through the press callback without
        // touching preferences.
        button1.setOnClickListener(v -> {

            button2.setBackground(AppCompatResources.getDrawable(button2.getContext(),R.drawable.button_unselected_right ));
            button1.setBackground(AppCompatResources.getDrawable(button2.getContext(),R.drawable.button_selected_left ));
            Animate.buttonPressCallback(() -> {

                modulesController.getDialogsView().removeView(view);

            },button1);

        });

        button2.setOnClickListener(v -> {

            // The write happens before any animation. If nothing was saved before and no item was
            // tapped, this stores 0, the same value as having no choice.
            modulesController.getPreferencesHelper().getPreferences().edit().putInt("info_widget_"+panel.name()+"_"+slot,selectedSensorId).apply();

            button2.setBackground(AppCompatResources.getDrawable(button2.getContext(),R.drawable.button_selected_right));
            button1.setBackground(AppCompatResources.getDrawable(button2.getContext(),R.drawable.button_unselected_left));

            Animate.buttonPressCallback(() -> {

                modulesController.getDialogsView().removeView(view);

            },button2);

        });

        // Attaches the view first, then fades in and reveals the box that was hidden earlier.
        modulesController.getDialogsView().addView(view);
        YoYo.with(Techniques.FadeIn).duration(300).repeat(0).playOn(linLay);
        linLay.setVisibility(View.VISIBLE);

    }
}
