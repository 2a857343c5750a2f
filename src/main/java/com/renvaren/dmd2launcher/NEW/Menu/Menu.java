/*
 * Builds and drives the horizontal bottom menu. A fixed list of five entries is shown in a
 * RecyclerView through MenuAdapter. Taps, the arrow buttons and controller left/right keys all end
 * in the adapter's click handler. That handler saves the position (except for exit), recolours the
 * old and new icons, and calls menuEntryClick, which unloads the old section and loads the new one
 * through ModulesController. selectedPosition, selectedView and previousSelectedMenuButtonView are
 * shared by these paths, and onResume and onPause forward to whichever section is selected.
 */
package com.renvaren.dmd2launcher.NEW.Menu;

import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Menu implements KeyPressInterface {
    /**
     * Supplies the context, inflater, preferences and controller manager, and every section (map,
     * OBD, widgets, settings) the menu switches between.
     */
    private final ModulesController modulesController;


    private final LinearLayoutManager menuLayoutManager;
    private final RecyclerView menuRecycler;
    private final MenuAdapter menuAdapter;
    private final View inflatedView;
    private final ConstraintLayout leftArrow;
    private final ConstraintLayout rightArrow;
    /**
     * Registered with the controller manager at menu priority, so controller keys reach
     * onKeyPress.
     */
    private final ControllerListener controllerListener;

    /**
     * Builds the list on the first call and returns the same list after that. Its order fixes
     * adapter positions (0 is home, 4 is exit), and the saved menu id is an index into it. A new
     * entry also needs cases in loadView, removePreviousView, onResume and onPause.
     */
    public List<MenuEntry> getMenuEntries() {
        if (menuEntries == null) {
            menuEntries = new ArrayList<>();
            //Add Views To Main Menu here (icons come from drawables)
            MenuEntry home = new MenuEntry(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_icon_home), modulesController.getContext().getString(R.string.dashboard), MenuEntry.menuViewType.home);
            menuEntries.add(home);
            MenuEntry map = new MenuEntry(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_icon_map), modulesController.getContext().getString(R.string.map_bottom_menu_name), MenuEntry.menuViewType.map);
            menuEntries.add(map);
            MenuEntry obd = new MenuEntry(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_icon_obd), modulesController.getContext().getString(R.string.obd_bottom_menu_name), MenuEntry.menuViewType.obd);
            menuEntries.add(obd);
            MenuEntry settings = new MenuEntry(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_icon_settings), modulesController.getContext().getString(R.string.global_settings), MenuEntry.menuViewType.settings);
            menuEntries.add(settings);
            MenuEntry exit = new MenuEntry(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_icon_exit), modulesController.getContext().getString(R.string.exit), MenuEntry.menuViewType.exit);
            menuEntries.add(exit);
        }
        return menuEntries;

    }

    /**
     * Falls back to the first entry (home) when nothing is selected yet, and resets
     * selectedPosition to match.
     */
    public MenuEntry getSelectedView() {
        if (selectedView == null) {
            selectedPosition = 0;
            selectedView = getMenuEntries().get(0);
        }

        return selectedView;
    }

    /**
     * Entry whose section is currently loaded; menuEntryClick compares against it so the same
     * section is not reloaded.
     */
    private MenuEntry selectedView;
    /**
     * Index into getMenuEntries; the arrows move it by one, and a click sets it to the clicked
     * position.
     */
    private int selectedPosition = 0;
    private List<MenuEntry> menuEntries;
    /**
     * Item view last highlighted, kept so its icon can be set back to the normal colour when
     * another entry is chosen.
     */
    private View previousSelectedMenuButtonView = null;

    //Constructor
    public Menu(ModulesController modulesController, ViewGroup menuViewTarget) {
        this.modulesController = modulesController;
        // Registered while the views are still unassigned; onKeyPress uses leftArrow and
        // rightArrow, which are assigned below.
        controllerListener = new ControllerListener(ControllerListener.priority.menu, this, false, false, false, false, 350, 350, 350);
        modulesController.getControllerManager().setMenuListener(controllerListener);

        // Inflated without attaching to the target; it is added to menuViewTarget only after the
        // adapter and the starting section are set up.
        inflatedView = modulesController.getInflater().inflate(R.layout.main_menu_2022, menuViewTarget, false);
        leftArrow = inflatedView.findViewById(R.id.LeftArrow);
        rightArrow = inflatedView.findViewById(R.id.RightArrow);

        menuRecycler = inflatedView.findViewById(R.id.ScrollRecycler);

        // Horizontal and not reversed, so adapter position 0 is the leftmost entry.
        menuLayoutManager = new LinearLayoutManager(modulesController.getContext(), LinearLayoutManager.HORIZONTAL, false);
        menuRecycler.setLayoutManager(menuLayoutManager);

        menuAdapter = new MenuAdapter(modulesController.getContext(), getMenuEntries());
        // Every selection path ends here: direct taps, and arrow buttons and controller keys
        // through performClick on an item view.
        menuAdapter.setClickListener((view, position) -> {
            selectedPosition = position;
            // For Storing Last Entry
            if (getMenuEntries().get(selectedPosition).getViewType() != MenuEntry.menuViewType.exit) {
                modulesController.getPreferencesHelper().setSelectedMenuId(selectedPosition);
            }

            ImageView currentImg = view.findViewById(R.id.icon_resource);

            // Recolouring and the section switch run inside the callback passed to
            // Animate.buttonPressCallback with the tapped icon.
            Animate.buttonPressCallback(() -> {
                // One TypedValue is reused: first filled with the IconMain theme colour for the
                // old icon, then overwritten with Accent for the new one.
                TypedValue typedValueSelected = new TypedValue();
                if (previousSelectedMenuButtonView != null) {
                    modulesController.getContext().getTheme().resolveAttribute(R.attr.IconMain, typedValueSelected, true);
                    ((ImageView) previousSelectedMenuButtonView.findViewById(R.id.icon_resource)).setColorFilter(typedValueSelected.data, PorterDuff.Mode.SRC_IN);
                }
                modulesController.getContext().getTheme().resolveAttribute(R.attr.Accent, typedValueSelected, true);
                currentImg.setColorFilter(typedValueSelected.data, PorterDuff.Mode.SRC_IN);

                menuEntryClick(selectedPosition);
                // Updated after the switch, so the next selection resets this view's icon.
                previousSelectedMenuButtonView = view;

            }, currentImg);
        });
        menuRecycler.setAdapter(menuAdapter);

        leftArrow.setOnClickListener(view -> {

            // Stops at the first entry without wrapping, so left on position 0 does nothing.
            if (selectedPosition - 1 >= 0) {
                selectedPosition--;
                Animate.buttonPressCallback(() -> {
                    menuLayoutManager.scrollToPosition(selectedPosition);
                    // Clicks the neighbouring item view so the tap path does the saving,
                    // highlighting and switching; requireNonNull throws if that holder is not laid
                    // out.
                    Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();

                }, leftArrow);
            }
        });

        rightArrow.setOnClickListener(view -> {
            // With five entries, the right arrow stops at position 4. Reaching it clicks exit, and
            // menuEntryClick then finishes the activity.
            if (selectedPosition + 1 < getMenuEntries().size()) {
                selectedPosition++;
                Animate.buttonPressCallback(() -> {
                    menuLayoutManager.scrollToPosition(selectedPosition);
                    Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();

                }, rightArrow);
            }
        });

        //Set Main Menu here (First Load)
        if (getMenuEntries().get(modulesController.getPreferencesHelper().getSelectedMenuId()) != null) {
            selectedPosition = modulesController.getPreferencesHelper().getSelectedMenuId();
            selectedView = getMenuEntries().get(selectedPosition);

            // Posted so the click runs after the RecyclerView has created its holders. It
            // highlights the restored icon and records it as previousSelectedMenuButtonView.
            // selectedView already equals that entry, so menuEntryClick does not load it a second
            // time.
            menuRecycler.post(() -> {
                Objects.requireNonNull(menuRecycler.findViewHolderForAdapterPosition(selectedPosition)).itemView.performClick();
            });

        } else {
            selectedPosition = 0;
            selectedView = getMenuEntries().get(selectedPosition);
        }
        // Loads the starting section directly, because the posted click finds it already selected
        // and skips loading.
        loadView(getMenuEntries().get(selectedPosition).getViewType());

        menuViewTarget.addView(inflatedView);

        //Detect navigation bar state
        modulesController.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                menuAdapter.resizeHolderViews();
            }
        });
    }

    /**
     * Switches only when the chosen entry differs from the current one. Exit finishes the activity
     * and leaves selectedView unchanged. Other entries unload the old section, load the new one,
     * and then update selectedView. The unload reads the old selectedView, so selectedView must be
     * assigned last.
     */
    private void menuEntryClick(int position) {
        //When you add a new view to menu, add it to the loader and remover
        if (getMenuEntries().get(position) != getSelectedView()) {
            if (getMenuEntries().get(position).getViewType() == MenuEntry.menuViewType.exit) {
                modulesController.getActivity().finish();
            } else {
                removePreviousView(getSelectedView().getViewType());
                loadView(getMenuEntries().get(position).getViewType());
                selectedView = getMenuEntries().get(position);
            }
        }
    }

    /**
     * Called for the controller right key; it reuses the right arrow's listener, so bounds and
     * animation match a tap.
     */
    public void menuGoNext() {
        if (rightArrow != null) {
            rightArrow.callOnClick();
        }
    }

    /**
     * Called for the controller left key through the left arrow's listener, with the same lower
     * bound as a tap.
     */
    public void menuGoPrevious() {
        if (leftArrow != null) {
            leftArrow.callOnClick();
        }
    }

    /**
     * Map has no unload step, and exit has no case, so neither makes a call.
     */
    private void removePreviousView(MenuEntry.menuViewType previousViewType) {
        switch (previousViewType) {
            case map:
                break;
            case obd:
                modulesController.getOBD().unloadView();
                break;
            case home:
                modulesController.getWidgetsManager().unloadView();
                break;
            case settings:
                modulesController.getSettingsView().unloadView();
                break;
        }
    }

    /**
     * Map and home both keep the map but re-anchor map_container. Map pins all four edges to
     * views_container and maximises the map. Home pins them to left_center, minimises the map and
     * brings in the widgets. OBD and settings show the views container and load their own view.
     */
    private void loadView(MenuEntry.menuViewType newViewType) {
        switch (newViewType) {
            case map:
                modulesController.getViewsContainer().setVisibility(View.INVISIBLE);
                modulesController.getMapViewContainer().setVisibility(View.VISIBLE);

                // Rearrange layout
                ConstraintLayout mainViewRootLayout = (ConstraintLayout) modulesController.getMainViewRoot();
                ConstraintSet constraintSet = new ConstraintSet();
                // Cloning copies the root's current constraints, so applying the set changes only
                // the four map_container edges connected below.
                constraintSet.clone(mainViewRootLayout);

                constraintSet.connect(R.id.map_container, ConstraintSet.TOP, R.id.views_container, ConstraintSet.TOP, 0);
                constraintSet.connect(R.id.map_container, ConstraintSet.BOTTOM, R.id.views_container, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(R.id.map_container, ConstraintSet.START, R.id.views_container, ConstraintSet.START, 0);
                constraintSet.connect(R.id.map_container, ConstraintSet.END, R.id.views_container, ConstraintSet.END, 0);

                constraintSet.applyTo(mainViewRootLayout);

                modulesController.getMap().getMapInstance().getUiManager().setMaximizedMapMode();
                break;
            case obd:
                modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                modulesController.getOBD().loadView();
                break;
            case home:
                modulesController.getViewsContainer().setVisibility(View.INVISIBLE);

                // Rearrange layout
                ConstraintLayout mainViewRootLayout2 = (ConstraintLayout) modulesController.getMainViewRoot();
                ConstraintSet constraintSet2 = new ConstraintSet();
                // Cloned again from the live layout, so home undoes the map case's anchoring by
                // pointing the same four edges at left_center.
                constraintSet2.clone(mainViewRootLayout2);

                constraintSet2.connect(R.id.map_container, ConstraintSet.TOP, R.id.left_center, ConstraintSet.TOP, 0);
                constraintSet2.connect(R.id.map_container, ConstraintSet.BOTTOM, R.id.left_center, ConstraintSet.BOTTOM, 0);
                constraintSet2.connect(R.id.map_container, ConstraintSet.START, R.id.left_center, ConstraintSet.START, 0);
                constraintSet2.connect(R.id.map_container, ConstraintSet.END, R.id.left_center, ConstraintSet.END, 0);

                constraintSet2.applyTo(mainViewRootLayout2);

                modulesController.getMap().getMapInstance().getUiManager().setMinimizedMapMode();
                modulesController.getWidgetsManager().getInView();
                break;
            case settings:
                modulesController.getViewsContainer().setVisibility(View.VISIBLE);
                modulesController.getSettingsView().loadView();
                break;
        }
    }

    /**
     * Forwards an activity resume only to the selected section; map gets no call.
     */
    public void onResume() {
        switch (getSelectedView().getViewType()) {
            case map:
                break;
            case obd:
                modulesController.getOBD().onResume();
                break;
            case home:
                modulesController.getWidgetsManager().onResume();
                break;
            case settings:
                modulesController.getSettingsView().onResume();
                break;
        }
    }

    /**
     * Forwards an activity pause only to the selected section, matching onResume case by case.
     */
    public void onPause() {
        switch (getSelectedView().getViewType()) {
            case map:
                break;
            case obd:
                modulesController.getOBD().onPause();
                break;
            case home:
                modulesController.getWidgetsManager().onPause();
                break;
            case settings:
                modulesController.getSettingsView().onPause();
                break;
        }
    }

    /** Joystick input has no use in this view. */
    @Override
    public void onJoystick(String key) {
    }

    /**
     * Focus keys swap the arrow backgrounds between the selected and unselected drawables. Left
     * and right move the selection, and any other key gives focus back through
     * removeBottomMenuFocus.
     */
    @Override
    public void onKeyPress(ControllerManager.controllerKeys key) {
        if (key == ControllerManager.controllerKeys.gotFocus) {
            leftArrow.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_selected_rounded_left_top));
            rightArrow.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_selected_rounded_right_top));
        } else if (key == ControllerManager.controllerKeys.lostFocus) {
            leftArrow.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_unselected_rounded_left_top));
            rightArrow.setBackground(AppCompatResources.getDrawable(modulesController.getContext(), R.drawable.main_menu_unselected_rounded_right_top));
        } else if (key == ControllerManager.controllerKeys.right) {
            menuGoNext();
        } else if (key == ControllerManager.controllerKeys.left) {
            menuGoPrevious();
        } else {
            modulesController.getControllerManager().removeBottomMenuFocus();
        }
    }
}
