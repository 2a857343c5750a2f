/*
 * Shows a settings screen where the user chooses which widget fills each home panel: left, right,
 * center top, center bottom and bottom. The constructor inflates the layout, wires every tap
 * handler, fills in the current choices, attaches the view to the shared container and hides the
 * bottom menu. The left and right panels each have three positions, and the selected one is held
 * in left_panel_position or right_panel_position. The indicator buttons set these fields and the
 * picker reads them. A pick opens WidgetPickerDialog, whose callback sets needsReload and
 * refreshes all five previews. The back button detaches the screen, shows the menu again and
 * reports needsReload to the caller's interface.
 */
package com.renvaren.dmd2launcher.Home;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetDialogInterface;
import com.renvaren.dmd2launcher.Home.WidgetPickerDialog.WidgetPickerDialog;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.Screen;

public class HomeSettings {

    /**
     * Supplies the inflater, views container, menu, main-thread handler and widget preferences
     * used throughout; every read of the current widget types goes through it.
     */
    private final ModulesController modulesController;
    private final View inflatedLayoutView;
    /**
     * Starts false and is set to true by the picker callback each time a dialog reports back,
     * whatever value that callback receives. It is passed to the caller only when the back button
     * is pressed.
     */
    private boolean needsReload;
    private final AppCompatTextView left_panel_selected_widget_name;
    private final AppCompatImageView left_panel_selected_widget_image;
    /**
     * The card is used as the press-animation target for left image taps, so the whole card
     * animates rather than the image alone.
     */
    private final CardView left_widget_container;
    private final CardView right_widget_container;
    private final AppCompatTextView left_panel_position1_button;
    private final AppCompatTextView left_panel_position2_button;
    private final AppCompatTextView left_panel_position3_button;
    /**
     * The left position the screen currently edits. Only loadLeftPanelIndicator assigns it, and it
     * stores the argument unchanged, so a saved value such as 0 reaches getLeftWidgetType as 0
     * even though the third button shows as selected.
     */
    private int left_panel_position;
    private final AppCompatTextView right_panel_selected_widget_name;
    private final AppCompatImageView right_panel_selected_widget_image;
    private final AppCompatTextView right_panel_position1_button;
    private final AppCompatTextView right_panel_position2_button;
    private final AppCompatTextView right_panel_position3_button;
    /**
     * The right-side counterpart of left_panel_position, assigned only by loadRightPanelIndicator
     * and read by right image taps and loadRightPanelWidget.
     */
    private int right_panel_position;

    /**
     * The center and bottom panels have a single slot each, so they keep no position field and
     * pickWidget receives 0 for them.
     */
    private final AppCompatTextView center_top_selected_widget_name;
    private final AppCompatImageView center_top_selected_widget_image;
    private final CardView center_top_widget_container;


    private final AppCompatTextView center_bottom_selected_widget_name;
    private final AppCompatImageView center_bottom_selected_widget_image;
    private final CardView center_bottom_widget_container;

    private final AppCompatTextView bottom_selected_widget_name;
    private final AppCompatImageView bottom_selected_widget_image;
    private final CardView bottom_widget_container;

    public HomeSettings(ModulesController modulesController, WidgetDialogInterface widgetDialogInterface) {
        this.modulesController = modulesController;
        // Inflating with attachToRoot false takes layout params from the container but delays
        // attachment until every view has been found, wired and filled in at the end of the
        // constructor.
        inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_settings,
                (ViewGroup) modulesController.getViewsContainer(), false);

        needsReload = false;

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

        ConstraintLayout backButtonBox = inflatedLayoutView.findViewById(R.id.back_button_box);
        // The order is fixed: the bottom menu is shown again, this screen is detached, and only
        // then is the caller told whether any pick happened, so a reload it triggers runs without
        // this overlay in place.
        backButtonBox.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            modulesController.getMenu().setBottomMenuVisibile(true);
            removeView();
            widgetDialogInterface.needsReload(needsReload);
        }), backButtonBox));

        // The widget type is read when the tap happens, using the current left_panel_position. For
        // example, after the position 2 button is tapped, the dialog opens with position 2 and
        // getLeftWidgetType(2) as the current choice.
        left_panel_selected_widget_image.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            pickWidget(WidgetData.WidgetPanels.left_panel, left_panel_position, modulesController.getHomeManager().getWidgetPreferences().getLeftWidgetType(left_panel_position));
        }), left_widget_container));

        right_panel_selected_widget_image.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            pickWidget(WidgetData.WidgetPanels.right_panel, right_panel_position, modulesController.getHomeManager().getWidgetPreferences().getRightWidgetType(right_panel_position));
        }), right_widget_container));

        // The center and bottom panels pass position 0 together with their single stored widget
        // type.
        center_top_selected_widget_image.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            pickWidget(WidgetData.WidgetPanels.center_top, 0, modulesController.getHomeManager().getWidgetPreferences().getCenterTopWidgetType());
        }), center_top_widget_container));

        center_bottom_selected_widget_image.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            pickWidget(WidgetData.WidgetPanels.center_bottom, 0, modulesController.getHomeManager().getWidgetPreferences().getCenterBottomWidgetType());
        }), center_bottom_widget_container));

        bottom_selected_widget_image.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> {
            pickWidget(WidgetData.WidgetPanels.bottom, 0, modulesController.getHomeManager().getWidgetPreferences().getBottomWidgetType());
        }), bottom_widget_container));

        // Paints the indicator from the saved left position before the buttons are wired. The
        // three button handlers pass the literals 1, 2 and 3, and loadLeftPanelIndicator keeps the
        // choice only in left_panel_position.
        loadLeftPanelIndicator(modulesController.getHomeManager().getWidgetPreferences().getLeftWidgetPosition());
        left_panel_position1_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadLeftPanelIndicator(1)), left_panel_position1_button));

        left_panel_position2_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadLeftPanelIndicator(2)), left_panel_position2_button));

        left_panel_position3_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadLeftPanelIndicator(3)), left_panel_position3_button));

        // Does the same for the right panel, restoring its saved position and then wiring its
        // three position buttons.
        loadRightPanelIndicator(modulesController.getHomeManager().getWidgetPreferences().getRightWidgetPosition());
        right_panel_position1_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadRightPanelIndicator(1)), right_panel_position1_button));

        right_panel_position2_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadRightPanelIndicator(2)), right_panel_position2_button));

        right_panel_position3_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(() -> loadRightPanelIndicator(3)), right_panel_position3_button));

        // On ultra-wide landscape screens the box with id bottom_panel_selection_box is hidden.
        // loadBottomWidget below still fills its views, which stay gone.
        if(Screen.isUltraWideLandscape(modulesController.getContext())){
            ConstraintLayout center_bottom_panel =  inflatedLayoutView.findViewById(R.id.bottom_panel_selection_box);
            center_bottom_panel.setVisibility(View.GONE);
        }
        loadCenterTopWidget();
        loadCenterBottomWidget();
        loadBottomWidget();

        // The container is made visible before the view is added, and the bottom menu is hidden
        // while this screen is open. The back handler undoes both steps.
        modulesController.getViewsContainer().setVisibility(View.VISIBLE);
        ((ViewGroup) modulesController.getViewsContainer()).addView(inflatedLayoutView);
        modulesController.getMenu().setBottomMenuVisibile(false);
    }

    /**
     * Called by the back handler. It detaches the inflated layout and sets the container to
     * INVISIBLE whenever it is VISIBLE or GONE, rather than GONE, so the container keeps its place
     * in the layout.
     */
    public void removeView() {
        if (inflatedLayoutView != null) {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(inflatedLayoutView);
        }
        if (modulesController.getViewsContainer() != null) {
            if (modulesController.getViewsContainer().getVisibility() != View.INVISIBLE) {
                modulesController.getViewsContainer().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the position and redraws the three buttons so that exactly one is highlighted. A
     * value of 1 selects the first button, 2 the second, and any other value (3, 0 or out of
     * range) the third. It then refreshes the left preview for that position. The whole block is
     * skipped if the first button is null.
     */
    private void loadLeftPanelIndicator(int position) {
        if (left_panel_position1_button != null) {
            left_panel_position = position;
            if (position == 1) {
                left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            } else if (position == 2) {
                left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
                left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            } else {
                left_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                left_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                left_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);
            }
            loadLeftPanelWidget();
        }
    }

    /**
     * Looks up the left widget type for left_panel_position twice, once for the long name and once
     * for the preview drawable. Only the name view is null-checked, and that check guards both
     * updates.
     */
    private void loadLeftPanelWidget() {
        if (left_panel_selected_widget_name != null) {
            left_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getLeftWidgetType(left_panel_position)));
            left_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getLeftWidgetType(left_panel_position), WidgetData.WidgetPanels.left_panel));
        }
    }

    /**
     * Mirrors loadLeftPanelIndicator for the right panel: it stores right_panel_position,
     * highlights one of three buttons (any value other than 1 or 2 highlights the third), then
     * refreshes the right preview.
     */
    private void loadRightPanelIndicator(int position) {
        if (right_panel_position1_button != null) {
            right_panel_position = position;
            if (position == 1) {
                right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_selected);
                right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            } else if (position == 2) {
                right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_selected);
                right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_unselected);
            } else {
                right_panel_position1_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_left_unselected);
                right_panel_position2_button.setBackgroundResource(R.drawable.home_widgets_settings_button_center_unselected);
                right_panel_position3_button.setBackgroundResource(R.drawable.home_widgets_settings_button_round_right_selected);
            }
            loadRightPanelWidget();
        }
    }

    /**
     * Unlike the left version, the name and the image are null-checked separately, so a missing
     * view does not prevent the other from updating.
     */
    private void loadRightPanelWidget() {
        if (right_panel_selected_widget_name != null) {
            right_panel_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getRightWidgetType(right_panel_position)));
        }
        if (right_panel_selected_widget_image != null) {
            right_panel_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getRightWidgetType(right_panel_position), WidgetData.WidgetPanels.right_panel));
        }
    }

    /**
     * Each single-slot panel reads its type straight from preferences with no position argument,
     * and sets the name and the panel-specific preview independently.
     */
    private void loadCenterTopWidget() {
        if (center_top_selected_widget_name != null) {
            center_top_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getCenterTopWidgetType()));
        }
        if (center_top_selected_widget_image != null) {
            center_top_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getCenterTopWidgetType(), WidgetData.WidgetPanels.center_top));
        }
    }

    /**
     * Fills the center bottom name and preview, using the center_bottom panel constant for the
     * preview drawable.
     */
    private void loadCenterBottomWidget() {
        if (center_bottom_selected_widget_name != null) {
            center_bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getCenterBottomWidgetType()));
        }
        if (center_bottom_selected_widget_image != null) {
            center_bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getCenterBottomWidgetType(), WidgetData.WidgetPanels.center_bottom));
        }
    }

    /**
     * Fills the bottom panel name and preview; this still runs when the ultra-wide branch has
     * hidden its box.
     */
    private void loadBottomWidget() {
        if (bottom_selected_widget_name != null) {
            bottom_selected_widget_name.setText(WidgetData.getWidgetLongName(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getBottomWidgetType()));
        }
        if (bottom_selected_widget_image != null) {
            bottom_selected_widget_image.setImageDrawable(WidgetData.getWidgetPreview(modulesController.getContext(), modulesController.getHomeManager().getWidgetPreferences().getBottomWidgetType(), WidgetData.WidgetPanels.bottom));
        }
    }

    /**
     * Opens the picker for one panel slot, passing the current type as its starting choice, along
     * with a title and Save and Cancel labels taken from string resources.
     */
    private void pickWidget(WidgetData.WidgetPanels panel, int position, WidgetData.WidgetType widgetType) {
        // The callback ignores its reload argument. It marks needsReload and reloads all five
        // previews, not only the panel just edited, reading each from preferences again. The left
        // and right previews use whatever positions are selected at that moment.
        WidgetDialogInterface widgetDialogInterface = reload -> {
            needsReload = true;
            loadLeftPanelWidget();
            loadRightPanelWidget();
            loadCenterTopWidget();
            loadCenterBottomWidget();
            loadBottomWidget();
        };
        new WidgetPickerDialog(widgetDialogInterface, modulesController, modulesController.getContext().getString(R.string.home_widget_settings_dialog_title),
                modulesController.getContext().getString(R.string.save),
                modulesController.getContext().getString(R.string.cancel), panel, position, widgetType);
    }
}
