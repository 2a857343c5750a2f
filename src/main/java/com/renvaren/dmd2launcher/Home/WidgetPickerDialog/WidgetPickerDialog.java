/*
 * Builds and shows a widget picker over the dialogs view, with a list of all widgets, a preview
 * pane and two buttons. Clicking a row stores its position in selectedIndex and fills the preview.
 * The first button writes the widget at that index into the widget preferences for the panel,
 * removes the dialog and calls needsReload(true); the second only removes the dialog. The row
 * matching currentSelectedType is clicked in code once the list is ready, so the preview starts on
 * the current widget.
 */
package com.renvaren.dmd2launcher.Home.WidgetPickerDialog;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.Screen;

public class WidgetPickerDialog {

    private final View layoutView;
    /**
     * This is the position in the widget list of the last clicked row. If no widget matches
     * currentSelectedType and the user clicks nothing, it stays 0 and the first widget is the one
     * saved.
     */
    private int selectedIndex=0;


    public WidgetPickerDialog(WidgetDialogInterface widgetDialogInterface, ModulesController modulesController, String title, String btn1,String btn2,WidgetData.WidgetPanels panel,int panelPosition,WidgetData.WidgetType currentSelectedType){


        // The dialog is inflated with the dialogs view as parent for layout params but left
        // unattached. It is added to that view near the end of the constructor.
        layoutView = modulesController.getInflater().inflate(R.layout.home_widgets_settings_picker_dialog, modulesController.getDialogsView(),false);

        AppCompatTextView tv = layoutView.findViewById(R.id.dialog_title);
        tv.setText(title);

        ConstraintLayout cl_btn1 = layoutView.findViewById(R.id.button_1);
        AppCompatTextView tvbtn1 = layoutView.findViewById(R.id.button_1_text);
        tvbtn1.setText(btn1);
        ConstraintLayout cl_btn2 = layoutView.findViewById(R.id.button_2);
        AppCompatTextView tvbtn2 = layoutView.findViewById(R.id.button_2_text);
        tvbtn2.setText(btn2);
        ConstraintLayout clmain = layoutView.findViewById(R.id.dialog_box);

        // The box stays hidden until the posted fade-in, so it does not show before its animation
        // starts.
        clmain.setVisibility(View.INVISIBLE);

        ListView listView = layoutView.findViewById(R.id.appsGrid);

        listView.setAdapter(new WidgetPickerAdapter(modulesController.getContext(), R.layout.list_line_text_only, modulesController.getHomeManager().getWidgetList(),panel, Screen.isUltraWideLandscape(modulesController.getContext())));

        // This is posted so it runs after the constructor has set the adapter and click listener.
        // The loop walks the same widget list the adapter shows, so index matches the adapter
        // position. Only the first widget of the matching type is selected.
        layoutView.postDelayed(() -> {

            int index = 0;
            for (WidgetData wp : modulesController.getHomeManager().getWidgetList()) {
                if (wp.getWidgetType() == currentSelectedType) {
                    listView.requestFocusFromTouch();
                    // This goes through the item click listener registered below, which fills the
                    // preview and sets selectedIndex.
                    listView.performItemClick(
                            listView.getAdapter().getView(index, null, null),
                            index,
                            listView.getItemIdAtPosition(index)
                    );
                    listView.getAdapter().getView(index, null, null).setActivated(true);
                    listView.setItemChecked(index, true);
                    listView.setSelectionFromTop(index, 1);
                    break;
                }
                index++;
            }

        }, 0);

        AppCompatTextView widgetNameText = layoutView.findViewById(R.id.widget_name_text);
        AppCompatImageView widgetImagePreview = layoutView.findViewById(R.id.widget_image_preview);
        AppCompatTextView widgetDescriptionText = layoutView.findViewById(R.id.widget_description_text);


        listView.setOnItemClickListener((parent, view, position, id) -> {

            // The item is read from the adapter, which holds the home manager's widget list. The
            // preview is drawn for this dialog's panel.
            WidgetData widgetData = (WidgetData) parent.getItemAtPosition(position);

            widgetNameText.setText(widgetData.getShortName());
            widgetDescriptionText.setText(widgetData.getDescription());
            widgetImagePreview.setImageDrawable(WidgetData.getWidgetPreview(widgetImagePreview.getContext(), widgetData.getWidgetType(),panel));
            selectedIndex = position;

        });




        cl_btn1.setOnClickListener(v -> {

            // The is_landscape resource picks left/right or top/bottom drawable variants. The
            // pressed button gets the selected drawable and the other button the unselected one.
            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                cl_btn2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                cl_btn1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            } else {
                cl_btn2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                cl_btn1.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }

            Animate.buttonPressCallback(()-> {

                // Saving, removing the dialog and the reload run as one task posted to the main
                // thread handler, after the press animation callback.
                modulesController.getMainThreadHandler().post(() -> {

                    // The side panels store the type per panelPosition, while the centre and
                    // bottom slots take no position. The stored value is the type id of the widget
                    // at selectedIndex.
                    switch (panel)
                    {
                        case left_panel:
                            modulesController.getHomeManager().getWidgetPreferences().setLeftWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getHomeManager().getWidgetList().get(selectedIndex).getWidgetType()),panelPosition);
                            break;
                        case right_panel:
                            modulesController.getHomeManager().getWidgetPreferences().setRightWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getHomeManager().getWidgetList().get(selectedIndex).getWidgetType()),panelPosition);
                            break;
                        case center_top:
                            modulesController.getHomeManager().getWidgetPreferences().setCenterTopWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getHomeManager().getWidgetList().get(selectedIndex).getWidgetType()));
                            break;
                        case center_bottom:
                            modulesController.getHomeManager().getWidgetPreferences().setCenterBottomWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getHomeManager().getWidgetList().get(selectedIndex).getWidgetType()));
                            break;
                        case bottom:
                            modulesController.getHomeManager().getWidgetPreferences().setBottomWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getHomeManager().getWidgetList().get(selectedIndex).getWidgetType()));
                            break;
                    }


                    modulesController.getDialogsView().removeView(layoutView);
                    // The dialog is removed before the owner is told to reload, with lockMainList
                    // set to true.
                    widgetDialogInterface.needsReload(true);
                });

            },cl_btn1);

        });

        cl_btn2.setOnClickListener(v -> {

            if (modulesController.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                cl_btn2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                cl_btn1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            } else {
                cl_btn2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                cl_btn1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }

            // Cancel only removes the dialog after the press animation. It writes no preference
            // and requests no reload.
            Animate.buttonPressCallback(()-> modulesController.getDialogsView().removeView(layoutView),cl_btn2);

        });

        modulesController.getDialogsView().addView(layoutView);


        // This runs after the view is attached: it starts a 150 ms fade-in on the box and makes
        // the box visible.
        layoutView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(clmain);
            clmain.setVisibility(View.VISIBLE);
        });
    }

}
