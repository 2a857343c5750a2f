/*
 * Builds the home-screen widget settings screen by inflating its layout into the controller's
 * views container. For each of five panels (left, right, center top, center bottom, bottom) it
 * shows the configured widget's long name and a preview, both read from the widget preferences.
 * The left and right panels have three position buttons that only choose which slot is displayed
 * and edited; nothing is written to preferences here. Tapping a preview opens a WidgetPickerDialog
 * for that panel and slot. When the dialog calls back, needsReload is set and every preview is
 * refreshed. The back button removes the screen and hands needsReload to the interface given to
 * the constructor.
 */
package com.renvaren.dmd2launcher.NEW.Home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetPickerDialog;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class WidgetsSettings {
    private final ModulesController modulesController;
    private final View inflatedLayoutView;

    /**
     * Starts false and is set to true only inside the callback built by pickWidget, so it records
     * whether any pick came back while this screen was open; it is never reset, and it is reported
     * once when back is pressed.
     */
    private boolean needsReload;

    private final TextView left_panel_selected_widget_name;
    private final ImageView left_panel_selected_widget_image;
    private final TextView left_panel_position1_button;
    private final TextView left_panel_position2_button;
    private final TextView left_panel_position3_button;
    /**
     * Slot currently shown for the left panel, assigned only by loadLeftPanelIndicator; it is the
     * index used for every left-panel preference lookup and for pickWidget.
     */
    private int left_panel_position;

    private final TextView right_panel_selected_widget_name;
    private final ImageView right_panel_selected_widget_image;
    private final TextView right_panel_position1_button;
    private final TextView right_panel_position2_button;
    private final TextView right_panel_position3_button;
    /**
     * Same role as left_panel_position, for the right panel's three slots.
     */
    private int right_panel_position;

    private final TextView center_top_selected_widget_name;
    private final ImageView center_top_selected_widget_image;

    private final TextView center_bottom_selected_widget_name;
    private final ImageView center_bottom_selected_widget_image;

    private final TextView bottom_selected_widget_name;
    private final ImageView bottom_selected_widget_image;

    public WidgetsSettings(ModulesController modulesController, WidgetDialogInterface widgetDialogInterface) {
        this.modulesController = modulesController;

        // Inflated with attachToRoot false so the container's layout params apply, then added to
        // the container explicitly as the constructor's last step, after every preview has been
        // filled.
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.main_widgets_settings,
                (ViewGroup) modulesController.getViewsContainer(), false);

        needsReload = false;


        left_panel_selected_widget_name = inflatedLayoutView.findViewById(R.id.left_panel_select_widget_name);
        left_panel_selected_widget_image = inflatedLayoutView.findViewById(R.id.left_panel_selected_widget_image);
        left_panel_position1_button = inflatedLayoutView.findViewById(R.id.left_panel_position1_button);
        left_panel_position2_button = inflatedLayoutView.findViewById(R.id.left_panel_position2_button);
        left_panel_position3_button = inflatedLayoutView.findViewById(R.id.left_panel_position3_button);

        right_panel_selected_widget_name = inflatedLayoutView.findViewById(R.id.right_panel_select_widget_name);
        right_panel_selected_widget_image = inflatedLayoutView.findViewById(R.id.right_panel_selected_widget_image);
        right_panel_position1_button = inflatedLayoutView.findViewById(R.id.right_panel_position1_button);
        right_panel_position2_button = inflatedLayoutView.findViewById(R.id.right_panel_position2_button);
        right_panel_position3_button = inflatedLayoutView.findViewById(R.id.right_panel_position3_button);

        center_top_selected_widget_name = inflatedLayoutView.findViewById(R.id.center_panel_select_widget_name);
        center_top_selected_widget_image = inflatedLayoutView.findViewById(R.id.center_panel_selected_widget_image);

        center_bottom_selected_widget_name = inflatedLayoutView.findViewById(R.id.center_bottom_panel_select_widget_name);
        center_bottom_selected_widget_image = inflatedLayoutView.findViewById(R.id.center_bottom_panel_selected_widget_image);

        bottom_selected_widget_name = inflatedLayoutView.findViewById(R.id.bottom_panel_select_widget_name);
        bottom_selected_widget_image = inflatedLayoutView.findViewById(R.id.bottom_panel_selected_widget_image);





        // Removes the screen first and only then reports needsReload through the constructor's
        // interface, which is separate from the per-pick interface created in pickWidget.
        TextView wsback = inflatedLayoutView.findViewById(R.id.widget_edit_back);
        wsback.setOnClickListener(v -> Animate.buttonPressCallback(()-> {
            removeView();
            widgetDialogInterface.needsReload(needsReload);
        },v));

        // left_panel_position is read when the tap happens, not when the listener is registered,
        // so the picker opens on whichever slot the position buttons last selected, with that
        // slot's current type as the preselection.
        left_panel_selected_widget_image.setOnClickListener(v -> Animate.buttonPressCallback(()->
            pickWidget(WidgetData.WidgetPanels.left_panel,left_panel_position,
                    modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position))
        ,left_panel_selected_widget_image));

        right_panel_selected_widget_image.setOnClickListener(v -> Animate.buttonPressCallback(()->
                pickWidget(WidgetData.WidgetPanels.right_panel,right_panel_position,
                        modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position))
        ,right_panel_selected_widget_image));

        // The center and bottom panels have a single slot, so 0 is passed as the position and
        // their preference getters take no index.
        center_top_selected_widget_image.setOnClickListener(v -> Animate.buttonPressCallback(()->
                pickWidget(WidgetData.WidgetPanels.center_top,0,
                        modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType())
        ,center_top_selected_widget_image));

        center_bottom_selected_widget_image.setOnClickListener(v -> Animate.buttonPressCallback(()->
                pickWidget(WidgetData.WidgetPanels.center_bottom,0,
                        modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType())
        ,center_bottom_selected_widget_image));

        bottom_selected_widget_image.setOnClickListener(v -> Animate.buttonPressCallback(()->
                pickWidget(WidgetData.WidgetPanels.bottom,0,
                        modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType()
                )
        ,bottom_selected_widget_image));



        // Seeds the left slot from the saved position preference; this also fills the left name
        // and preview, because loadLeftPanelIndicator ends by calling loadLeftPanelWidget.
        loadLeftPanelIndicator(modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetPosition());
        // Each button just switches the displayed slot and redraws the indicator; the chosen
        // position is kept only in the field, not stored.
        left_panel_position1_button.setOnClickListener(v-> Animate.buttonPressCallback(()-> loadLeftPanelIndicator(1),left_panel_position1_button));
        left_panel_position2_button.setOnClickListener(v-> Animate.buttonPressCallback(()-> loadLeftPanelIndicator(2),left_panel_position2_button));
        left_panel_position3_button.setOnClickListener(v-> Animate.buttonPressCallback(()->loadLeftPanelIndicator(3),left_panel_position3_button));

        // Same seeding for the right panel, from its own saved position.
        loadRightPanelIndicator(modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetPosition());
        right_panel_position1_button.setOnClickListener(v-> Animate.buttonPressCallback(()-> loadRightPanelIndicator(1),right_panel_position1_button));
        right_panel_position2_button.setOnClickListener(v-> Animate.buttonPressCallback(()-> loadRightPanelIndicator(2),right_panel_position2_button));
        right_panel_position3_button.setOnClickListener(v-> Animate.buttonPressCallback(()->loadRightPanelIndicator(3),right_panel_position3_button));

        // These three panels have no slot indicator, so their previews are filled directly.
        loadCenterTopWidget();
        loadCenterBottomWidget();
        loadBottomWidget();

        ((ViewGroup)modulesController.getViewsContainer()).addView(inflatedLayoutView);
    }

    /**
     * Detaches the inflated layout from the shared container; it is called by the back button
     * before the reload flag is reported.
     */
    public void removeView(){
        ((ViewGroup)modulesController.getViewsContainer()).removeView(inflatedLayoutView);
    }

    /**
     * Stores the position before anything else, because loadLeftPanelWidget reads
     * left_panel_position. The three buttons are then restyled so that exactly one shows a
     * selected background. Example, position 2: button 1 gets round-left unselected, button 2
     * square selected, button 3 round-right unselected. Any value other than 1 or 2 takes the else
     * branch and highlights button 3, while the field keeps the value that was passed.
     */
    private void loadLeftPanelIndicator(int position){
        left_panel_position = position;
        if(position==1){
            left_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_selected));
            left_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_unselected));
            left_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_unselected));
        }else if (position==2){
            left_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_unselected));
            left_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_selected));
            left_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_unselected));
        }else{
            left_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_unselected));
            left_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_unselected));
            left_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_selected));
        }
        // Refreshes the preview so it shows the widget assigned to the newly chosen slot.
        loadLeftPanelWidget();
    }

    /**
     * Looks up the left widget type for the current slot twice: once to get the long name, once to
     * get the preview drawable. The left_panel argument tells getWidgetPreview which panel the
     * preview is drawn for.
     */
    private void loadLeftPanelWidget(){
        left_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position)));
        left_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position),
                WidgetData.WidgetPanels.left_panel));
    }

    /**
     * Mirror of loadLeftPanelIndicator for the right panel's buttons and field, with the same else
     * fallback to button 3.
     */
    private void loadRightPanelIndicator(int position){
        right_panel_position = position;
        if(position==1){
            right_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_selected));
            right_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_unselected));
            right_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_unselected));
        }else if (position==2){
            right_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_unselected));
            right_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_selected));
            right_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_unselected));
        }else{
            right_panel_position1_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_left_unselected));
            right_panel_position2_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_square_unselected));
            right_panel_position3_button.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_button_round_right_selected));
        }

        loadRightPanelWidget();
    }

    /**
     * Same two lookups as loadLeftPanelWidget, keyed by right_panel_position and using the
     * right_panel preview variant.
     */
    private void loadRightPanelWidget(){
        right_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position)));
        right_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position),
                WidgetData.WidgetPanels.right_panel));
    }

    /**
     * Reads the center-top type with no slot index and fills its name and preview.
     */
    private void loadCenterTopWidget(){
        center_top_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType()));
        center_top_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType(),
                WidgetData.WidgetPanels.center_top));
    }

    /**
     * Same as loadCenterTopWidget, for the center-bottom preference and preview variant.
     */
    private void loadCenterBottomWidget(){
        center_bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType()));
        center_bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType(),
                WidgetData.WidgetPanels.center_bottom));
    }

    /**
     * Same pattern for the bottom panel's type and preview.
     */
    private void loadBottomWidget(){
        bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType()));
        bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),
                modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType(),
                WidgetData.WidgetPanels.bottom));
    }

    /**
     * panel and widgetPanelPosition identify the slot being edited, and selectedType is the type
     * stored there at tap time. The dialog's title, save and cancel labels come from string
     * resources. The dialog is constructed without keeping a reference, so the callback below is
     * this screen's only link back from it.
     */
    private void pickWidget(WidgetData.WidgetPanels panel,int widgetPanelPosition,WidgetData.WidgetType selectedType){
        // After a pick, mark the home screen for reload and refresh every panel preview
        WidgetDialogInterface widgetDialogInterface = reloadNeeded -> {
            // The reloadNeeded argument is ignored; any call from the dialog sets the flag to
            // true.
            needsReload = true;
            // Refreshing reads the slot fields as they stand, so the left and right previews keep
            // the slots that are selected now.
            loadLeftPanelWidget();
            loadRightPanelWidget();
            loadCenterTopWidget();
            loadCenterBottomWidget();
            loadBottomWidget();
        };
        new WidgetPickerDialog(widgetDialogInterface,modulesController,modulesController.getContext().getString(R.string.widget_settings_dialog_title),
                modulesController.getContext().getString(R.string.widget_settings_dialog_save_button),
                modulesController.getContext().getString(R.string.cancel), panel, widgetPanelPosition, selectedType);
    }
}
