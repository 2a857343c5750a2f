/*
 * Builds and shows a widget chooser inside the controller's dialogs container. It fills a list
 * from the widgets manager through WidgetPickerAdapter for the given panel and fades the box in.
 * Clicking a row shows its name, description and panel-specific preview and records its position
 * in selectedIndex; a posted task clicks the current widget's row first so the preview starts
 * filled. The first button turns the selected type into its id, writes it through the preference
 * setter for the panel, removes the dialog and asks the listener to reload; the second button only
 * removes the dialog.
 */
package com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class WidgetPickerDialog {
    /**
     * Root of the inflated dialog, kept so either button can remove exactly this view from the
     * dialogs container.
     */
    private final View layoutView;



    /**
     * Position of the last clicked row; the confirm button reads the widget at this index, so with
     * no click it saves the first widget in the list.
     */
    private int selectedIndex = 0;

    public WidgetPickerDialog(WidgetDialogInterface widgetDialogInterface, ModulesController modulesController, String title, String buttonText1, String buttonText2,WidgetData.WidgetPanels panel, int slotNumber,WidgetData.WidgetType currentWidgetType){

        // Inflated with attachToRoot false so layout params come from the container, while the
        // view is added only at the end once all listeners are set.
        layoutView = modulesController.getInflater().inflate(R.layout.main_widgets_settings_picker_dialog, modulesController.getDialogsView(),false);

        ((TextView)layoutView.findViewById(R.id.dialog_title)).setText(title);

        ConstraintLayout layout1 = layoutView.findViewById(R.id.button_1);
        ((TextView)layoutView.findViewById(R.id.button_1_text)).setText(buttonText1);

        ConstraintLayout layout2 = layoutView.findViewById(R.id.button_2);
        ((TextView)layoutView.findViewById(R.id.button_2_text)).setText(buttonText2);

        ConstraintLayout boxLayout = layoutView.findViewById(R.id.dialog_box);
        // Hidden until the fade-in at the end so the box does not flash fully opaque before the
        // animation starts.
        boxLayout.setVisibility(View.INVISIBLE);

        ListView appsList = layoutView.findViewById(R.id.appsGrid);
        // The adapter and the click handlers both index the same list from getWidgetList, so
        // positions in the ListView line up with selectedIndex.
        WidgetPickerAdapter arrayAdapter = new WidgetPickerAdapter(modulesController.getContext(), R.layout.main_widgets_picker_line,modulesController.getWidgetsManager().getWidgetList(),panel);
        appsList.setAdapter(arrayAdapter);
        // Preselect the widget currently placed in this slot once the list is laid out
        layoutView.postDelayed(() -> {
            // If no widget matches currentWidgetType, nothing is clicked and the preview stays
            // empty until the user picks a row.
            for(WidgetData widget : modulesController.getWidgetsManager().getWidgetList()){
                if(widget.getWidgetType() == currentWidgetType){
                    int position = modulesController.getWidgetsManager().getWidgetList().indexOf(widget);
                    // performItemClick runs the listener set below, which fills the texts and
                    // preview and sets selectedIndex; it works because the post runs after that
                    // listener is attached.
                    appsList.performItemClick(appsList.getAdapter().getView(position, null, null), position, appsList.getItemIdAtPosition(position));
                    appsList.getAdapter().getView(position, null, null).setActivated(true);
                    // Marks the row as checked in the ListView's own choice state.
                    appsList.setItemChecked(position, true);
                    // Scrolls so the preselected row sits at the top, 1 pixel below the list edge.
                    appsList.setSelectionFromTop(position,1);

                    break;
                }
            }


        },0);
        TextView widgetNameText = layoutView.findViewById(R.id.widget_name_text);
        ImageView imageView = layoutView.findViewById(R.id.widget_image_preview);
        TextView description = layoutView.findViewById(R.id.widget_description_text);


        // The item is read back from the adapter, so the label, description and preview always
        // describe the row that was clicked.
        appsList.setOnItemClickListener((parent, view, position, id) -> {
            final WidgetData widget = (WidgetData) parent.getItemAtPosition(position);
            widgetNameText.setText(widget.getShortName());
            description.setText(widget.getDescription());

            // The preview uses the dialog's panel, not the widget's own slots, for example apps
            // opened for center_bottom shows the small rectangle image.
            Drawable drawable = WidgetData.getWidgetPreview(imageView.getContext(),widget.getWidgetType(),panel);

            imageView.setImageDrawable(drawable);

            selectedIndex = position;

        });

        // Confirm button: shows the left button as selected, then saves after the press
        // animation's callback.
        layout1.setOnClickListener(view -> {

            layout2.setBackground(AppCompatResources.getDrawable(layout2.getContext(), R.drawable.button_unselected_right));
            layout1.setBackground(AppCompatResources.getDrawable(layout2.getContext(), R.drawable.button_selected_left));

            Animate.buttonPressCallback(() -> {
               switch (panel){
                   case bottom: {
                       // Each branch turns the selected widget's type into its integer id before
                       // storing it, so the preferences hold ids and not enum names.
                       modulesController.getWidgetsManager().getWidgetPreferences().setBottomWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getWidgetsManager().getWidgetList().get(selectedIndex).getWidgetType()));
                       break;
                   }
                   case center_bottom: {
                       modulesController.getWidgetsManager().getWidgetPreferences().setCenterBottomWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getWidgetsManager().getWidgetList().get(selectedIndex).getWidgetType()));
                       break;
                   }
                   case center_top: {
                       modulesController.getWidgetsManager().getWidgetPreferences().setCenterTopWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getWidgetsManager().getWidgetList().get(selectedIndex).getWidgetType()));
                       break;
                   }
                   case left_panel: {
                       // The side panels keep more than one widget, so slotNumber picks which one
                       // to overwrite.
                       modulesController.getWidgetsManager().getWidgetPreferences().setLeftWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getWidgetsManager().getWidgetList().get(selectedIndex).getWidgetType()),slotNumber);
                       break;
                   }
                   case right_panel: {
                       modulesController.getWidgetsManager().getWidgetPreferences().setRightWidgetType(WidgetData.getWidgetTypeIdByType(modulesController.getWidgetsManager().getWidgetList().get(selectedIndex).getWidgetType()),slotNumber);
                       break;
                   }
               }


                // The dialog is removed before the listener is told to reload, with true to
                // request the widgets be refreshed.
                modulesController.getDialogsView().removeView(layoutView);
                widgetDialogInterface.needsReload(true);

            },layout1);

        });

        // Cancel button: closes the dialog without writing any preference or calling the listener.
        layout2.setOnClickListener(view -> {

            layout2.setBackground(AppCompatResources.getDrawable(layout2.getContext(), R.drawable.button_selected_right));
            layout1.setBackground(AppCompatResources.getDrawable(layout2.getContext(), R.drawable.button_unselected_left));

            Animate.buttonPressCallback(() -> {
                modulesController.getDialogsView().removeView(layoutView);
            },layout2);

        });

        // Adding to the container happens after every listener is in place, so no click can arrive
        // before the handlers exist.
        modulesController.getDialogsView().addView(layoutView);

        // Plays a single 300 ms fade-in on the box; it is made visible on the next line so the
        // animation has something to show.
        YoYo.with(Techniques.FadeIn).duration(300L).repeat(0).playOn(boxLayout);
        boxLayout.setVisibility(View.VISIBLE);

    }


}
