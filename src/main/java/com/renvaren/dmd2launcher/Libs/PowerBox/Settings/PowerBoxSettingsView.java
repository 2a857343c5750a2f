/*
 * Shows the power-box settings as an overlay on the main view root. A layout with an exit button
 * is placed there, and a fresh PowerBoxSettingsFragment, given the controller's view model, is
 * added under a fixed tag. loadView may be called repeatedly. unloadView undoes it and then tells
 * the settings interface to close.
 */
package com.renvaren.dmd2launcher.Libs.PowerBox.Settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;
import com.renvaren.dmd2launcher.Utils.Animate;

public class PowerBoxSettingsView {
    private final ModulesController modulesController;
    private View layoutView;
    private ConstraintLayout exitButton;
    private final RoadbookSettingsInterface settingsInterface;
    private Fragment fragment;

    public PowerBoxSettingsView(ModulesController modulesController, RoadbookSettingsInterface settingsInterface){
        this.modulesController = modulesController;
        this.settingsInterface = settingsInterface;

    }
    public void loadView(){
        // The layout is inflated and wired only once; on later calls the existing view is detached
        // first, so adding it again does not fail for already having a parent.
        if(layoutView == null){
            layoutView = modulesController.getInflater().inflate(R.layout.settings_with_exit, modulesController.getDialogsView(),false);
            exitButton = layoutView.findViewById(R.id.button_container);
            // The exit button runs its press animation, then posts unloadView to the main thread.
            exitButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::unloadView),exitButton));

            layoutView.setElevation(20f);
        } else {
            ((ViewGroup)modulesController.getMainViewRoot()).removeView(layoutView);
        }


        ((ViewGroup)modulesController.getMainViewRoot()).addView(layoutView);


        // Any fragment left under the tag is removed, so only one settings fragment exists after
        // each load.
        Fragment loadedFragment = modulesController.getFragmentManager().findFragmentByTag("PowerBox_Settings_Fragment");
        if(loadedFragment != null){
            modulesController.getFragmentManager().beginTransaction().remove(loadedFragment).commit();
        }
        PowerBoxSettingsFragment powerBoxSettingsFragment = new PowerBoxSettingsFragment();
        powerBoxSettingsFragment.setViewModel(modulesController.getViewModel());
        fragment = powerBoxSettingsFragment;
        modulesController.getFragmentManager().beginTransaction().add(R.id.main, fragment,"PowerBox_Settings_Fragment").commit();
    }
    public void unloadView(){
        if(layoutView != null) {
            if (fragment != null) {
                modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragment = null;

            ((ViewGroup) modulesController.getMainViewRoot()).removeView(layoutView);

            // Runs only if a view was loaded, so a second unloadView call does nothing.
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
