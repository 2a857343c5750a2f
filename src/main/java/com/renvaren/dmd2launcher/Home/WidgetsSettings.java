/*
 * Builds and shows a settings screen where the user picks which widget goes into each home screen
 * area. Current choices come from the WidgetManagerPreferences held by the ModulesController's
 * widgets manager. The constructor inflates the layout, finds its views, wires click handlers and
 * draws every area's name and preview. It then attaches the layout to the shared views container
 * and hides the bottom menu. Tapping a preview opens a WidgetPickerDialog for that area; when the
 * dialog calls back, needsReload is set and all areas are redrawn. The back button undoes the
 * display steps and passes needsReload to the caller's interface.
 */
package com.renvaren.dmd2launcher.Home;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetPickerDialog;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public class WidgetsSettings {
    private final ModulesController modulesController;
    private final View inflatedLayoutView;
    private final AppCompatTextView left_panel_selected_widget_name;
    private final AppCompatImageView left_panel_selected_widget_image;
    private final CardView left_widget_container,right_widget_container;
    private final AppCompatTextView left_panel_position1_button,left_panel_position2_button,left_panel_position3_button;
    private final AppCompatTextView right_panel_selected_widget_name;
    private final AppCompatImageView right_panel_selected_widget_image;
    private final AppCompatTextView right_panel_position1_button,right_panel_position2_button,right_panel_position3_button;
    private final AppCompatTextView center_top_selected_widget_name;
    private final AppCompatImageView center_top_selected_widget_image;
    private final CardView center_top_widget_container;
    private final AppCompatTextView center_bottom_selected_widget_name;
    private final AppCompatImageView center_bottom_selected_widget_image;
    private final CardView center_bottom_widget_container;
    private final AppCompatTextView bottom_selected_widget_name;
    private final AppCompatImageView bottom_selected_widget_image;
    private final CardView bottom_widget_container;
    /**
     * Slot currently selected in the left panel's three-button selector. It decides which saved
     * type loadLeftPanelWidget draws and which slot the left preview click passes to pickWidget.
     * Only loadLeftPanelIndicator sets it.
     */
    private int left_panel_position;
    /**
     * Right-panel counterpart of left_panel_position, set only by loadRightPanelIndicator.
     */
    private int right_panel_position;
    /**
     * Starts false for each screen instance and becomes true once any picker callback runs.
     * Nothing resets it afterwards, and the back button reports it to the caller.
     */
    private boolean needsReload;

    public WidgetsSettings(ModulesController modulesController,WidgetDialogInterface widgetDialogInterface) {
        this.modulesController = modulesController;
        // Inflated with attachToRoot false so the container supplies layout params; the view is
        // added explicitly at the end of the constructor.
        this.inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_settings, (ViewGroup) modulesController.getViewsContainer(), false);
        needsReload=false;
        left_panel_selected_widget_name = inflatedLayoutView.findViewById(R.id.left_panel_select_widget_name);
        left_panel_selected_widget_image = inflatedLayoutView.findViewById(R.id.left_panel_selected_widget_image);
        left_widget_container = inflatedLayoutView.findViewById(R.id.left_widget_container);

        right_widget_container = inflatedLayoutView.findViewById(R.id.right_widget_container);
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
        center_top_widget_container = inflatedLayoutView.findViewById(R.id.center_top_widget_container);

        center_bottom_selected_widget_name = inflatedLayoutView.findViewById(R.id.center_bottom_panel_select_widget_name);
        center_bottom_selected_widget_image = inflatedLayoutView.findViewById(R.id.center_bottom_panel_selected_widget_image);
        center_bottom_widget_container = inflatedLayoutView.findViewById(R.id.center_bottom_widget_container);

        bottom_selected_widget_name = inflatedLayoutView.findViewById(R.id.bottom_panel_select_widget_name);
        bottom_selected_widget_image = inflatedLayoutView.findViewById(R.id.bottom_panel_selected_widget_image);
        bottom_widget_container = inflatedLayoutView.findViewById(R.id.bottom_widget_container);

        // Back restores the bottom menu, detaches this screen, and then tells the caller through
        // the interface whether any picker callback ran during this session. Each step runs only
        // after the press animation callback fires.
        AppCompatTextView widget_edit_back = inflatedLayoutView.findViewById(R.id.widget_edit_back);
        widget_edit_back.setOnClickListener(i-> Animate.buttonPressCallback(()->{
            modulesController.getMenu().setBottomMenuVisibile(true);
            removeView();
            widgetDialogInterface.needsReload(needsReload);
        },widget_edit_back));

        // Each preview opens the picker for its area after the press animation. The side panels
        // pass the slot selected at click time and read that slot's type then, so switching slots
        // first changes which slot is edited. For example, with left slot 3 selected, the tap
        // calls pickWidget(left_panel, 3, getLeftWidgetType(3)). The three single areas pass
        // position 0.
        left_panel_selected_widget_image.setOnClickListener(i->Animate.buttonPressCallback(()-> pickWidget(WidgetData.WidgetPanels.left_panel,left_panel_position,modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position)),left_widget_container));
        right_panel_selected_widget_image.setOnClickListener(i->Animate.buttonPressCallback(()-> pickWidget(WidgetData.WidgetPanels.right_panel,right_panel_position,modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position)),right_widget_container));
        center_top_selected_widget_image.setOnClickListener(i->Animate.buttonPressCallback(()-> pickWidget(WidgetData.WidgetPanels.center_top,0,modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType()),center_top_widget_container));
        center_bottom_selected_widget_image.setOnClickListener(i->Animate.buttonPressCallback(()-> pickWidget(WidgetData.WidgetPanels.center_bottom,0,modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType()),center_bottom_widget_container));
        bottom_selected_widget_image.setOnClickListener(i->Animate.buttonPressCallback(()-> pickWidget(WidgetData.WidgetPanels.bottom,0,modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType()),bottom_widget_container));

        // Starts the selector on the saved slot, which also sets left_panel_position before any
        // click can use it. The three buttons change only the slot shown and edited on this
        // screen; the saved panel position is not written here.
        loadLeftPanelIndicator(modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetPosition());
        left_panel_position1_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadLeftPanelIndicator(1),left_panel_position1_button));
        left_panel_position2_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadLeftPanelIndicator(2),left_panel_position2_button));
        left_panel_position3_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadLeftPanelIndicator(3),left_panel_position3_button));

        // Same initial selection and button wiring for the right panel, seeded from the saved
        // right panel position.
        loadRightPanelIndicator(modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetPosition());
        right_panel_position1_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadRightPanelIndicator(1),right_panel_position1_button));
        right_panel_position2_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadRightPanelIndicator(2),right_panel_position2_button));
        right_panel_position3_button.setOnClickListener(i->Animate.buttonPressCallback(()->loadRightPanelIndicator(3),right_panel_position3_button));

        // The single areas have no selector, so they are drawn here once and redrawn only from a
        // picker callback.
        loadCenterTopWidget();
        loadCenterBottomWidget();
        loadBottomWidget();


        // The shared container is made visible before this view is added, and removeView hides it
        // again.
        modulesController.getViewsContainer().setVisibility(View.VISIBLE);
        ((ViewGroup) modulesController.getViewsContainer()).addView(inflatedLayoutView);
        modulesController.getMenu().setBottomMenuVisibile(false);
    }

    /**
     * Detaches this screen and hides the shared container. The bottom menu is not restored here;
     * the back handler does that before calling this.
     */
    public void removeView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(inflatedLayoutView);
        }
        modulesController.getViewsContainer().setVisibility(View.INVISIBLE);
    }

    /**
     * Records the slot, then gives the pressed button its selected drawable and the other two
     * their unselected ones, keeping the rounded-left, center and rounded-right shapes. Any value
     * other than 1 or 2 takes the else branch and highlights the third button. Finally the preview
     * is redrawn for the new slot.
     */
    private void loadLeftPanelIndicator(int position){
        left_panel_position=position;
        if(position==1){
            left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        }else if(position==2){
            left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        }else{
            left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);
        }
        loadLeftPanelWidget();
    }
    /**
     * Name and preview both come from getLeftWidgetType for the current slot. That getter rereads
     * preferences on each call, so anything written since the last draw appears without clearing a
     * cache.
     */
    private void loadLeftPanelWidget(){
        left_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position)));
        left_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getLeftWidgetType(left_panel_position), WidgetData.WidgetPanels.left_panel));
    }

    /**
     * Mirror of loadLeftPanelIndicator for the right panel's buttons and right_panel_position.
     */
    private void loadRightPanelIndicator(int position){
        right_panel_position=position;
        if(position==1){
            right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
            right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        }else if(position==2){
            right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
            right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
        }else{
            right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
            right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
            right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);
        }
        loadRightPanelWidget();
    }
    /**
     * As on the left, reads the type fresh from preferences for the current right slot.
     */
    private void loadRightPanelWidget(){
        right_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position)));
        right_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getRightWidgetType(right_panel_position), WidgetData.WidgetPanels.right_panel));
    }


    /**
     * Uses the cached center top type, so a change shows here only if it went through
     * setCenterTopWidgetType.
     */
    private void loadCenterTopWidget(){
        center_top_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType()));
        center_top_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getCenterTopWidgetType(), WidgetData.WidgetPanels.center_top));
    }
    /**
     * Uses the cached center bottom type, with the same rule as the center top area.
     */
    private void loadCenterBottomWidget(){
        center_bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType()));
        center_bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getCenterBottomWidgetType(), WidgetData.WidgetPanels.center_bottom));
    }

    /**
     * Uses the cached bottom type, with the same rule as the other single areas.
     */
    private void loadBottomWidget(){
        bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType()));
        bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(),modulesController.getWidgetsManager().getWidgetPreferences().getBottomWidgetType(), WidgetData.WidgetPanels.bottom));
    }



    /**
     * Opens the picker for one area, given its panel, slot (0 for single areas) and current type,
     * with dialog labels taken from string resources.
     */
    private void pickWidget(WidgetData.WidgetPanels panel,int position, WidgetData.WidgetType widgetType){
        // The reload argument is ignored: any callback marks needsReload and redraws all five
        // areas, since this screen does not track which one was edited.
        WidgetDialogInterface widgetDialogInterface = reload -> {
            needsReload=true;
            loadLeftPanelWidget();
            loadRightPanelWidget();
            loadCenterTopWidget();
            loadCenterBottomWidget();
            loadBottomWidget();
        };

        new WidgetPickerDialog(widgetDialogInterface,modulesController,modulesController.getContext().getString(R.string.home_widget_settings_dialog_title),modulesController.getContext().getString(R.string.save),modulesController.getContext().getString(R.string.cancel),panel,position,widgetType);
    }

}
