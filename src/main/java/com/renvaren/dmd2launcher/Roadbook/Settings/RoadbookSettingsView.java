/*
 * Shows the roadbook settings as an overlay in the modules controller's views container and
 * removes it again. loadView inflates the layout once, puts it back on top, and replaces any
 * fragment tagged Roadbook_Settings_Fragment with a new RoadbookSettingsFragment holding the
 * controller's view model. The exit button plays the press animation, then posts unloadView to the
 * main-thread handler. unloadView removes the fragment and the layout, calls closeSettings, and
 * drops the view references, so the next loadView inflates the layout anew.
 */
package com.renvaren.dmd2launcher.Roadbook.Settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class RoadbookSettingsView {
    private final ModulesController modulesController;
    private final RoadbookSettingsInterface settingsInterface;

    private View layoutView;
    private ConstraintLayout exitButton;
    private Fragment fragment;

    public RoadbookSettingsView(ModulesController modulesController, RoadbookSettingsInterface settingsInterface){
        this.modulesController = modulesController;
        this.settingsInterface = settingsInterface;
    }

    public void loadView(){
        // A layout kept from an earlier call is removed first, because addView throws if the view
        // already has a parent. Re-adding also makes it the last child, drawn above its siblings.
        if(layoutView == null){
            layoutView = modulesController.getInflater().inflate(R.layout.settings_with_exit,(ViewGroup) modulesController.getViewsContainer(),false);
            exitButton = layoutView.findViewById(R.id.button_container);
            exitButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(RoadbookSettingsView.this::unloadView),exitButton));
            // Elevation 3 draws the overlay above sibling views with lower elevation.
            layoutView.setElevation(3);
        } else {
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }
        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);

        // Removing the old tagged fragment first keeps at most one roadbook settings fragment when
        // loadView runs twice.
        Fragment roadbookFragmentTest = modulesController.getFragmentManager().findFragmentByTag("Roadbook_Settings_Fragment");
        if (roadbookFragmentTest != null) {
            modulesController.getFragmentManager().beginTransaction().remove(roadbookFragmentTest).commit();
        }
        RoadbookSettingsFragment roadbookFragment = new RoadbookSettingsFragment();
        // The view model is set before the commit, so it is already there when the fragment builds
        // its preferences.
        roadbookFragment.setViewModel(modulesController.getViewModel());
        fragment = roadbookFragment;
        modulesController.getFragmentManager().beginTransaction()
                .add(R.id.main, fragment, "Roadbook_Settings_Fragment")
                .commit();
    }


    public void unloadView(){
        // layoutView is null once unloaded, so a second call does nothing and closeSettings fires
        // once per load.
        if(layoutView != null){
            if(fragment != null){
                modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
            }

            fragment = null;
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
            settingsInterface.closeSettings();

            exitButton = null;
            layoutView = null;
        }
    }


    public void onPause() {

    }

    public void onResume() {

    }
}
