/*
 * Shows the OBD settings as an overlay in the shared views container. loadView inflates a layout
 * with an exit button when none is held, adds it to the container and attaches a new
 * ObdSettingsFragment under a fixed tag. unloadView removes the fragment and the view, notifies
 * the ObdSettingsInterface and drops both, so the next load inflates again. onResume and onPause
 * do nothing.
 */
package com.renvaren.dmd2launcher.OBD.Settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;

public class ObdSettingsView{

    private final ModulesController modulesController;
    private final ObdSettingsInterface obdSettingsInterface;
    private View layoutView;

    private ConstraintLayout exitButton;

    private Fragment fragment;

    public ObdSettingsView(ModulesController modulesController, ObdSettingsInterface obdSettingsInterface) {
        this.modulesController = modulesController;
        this.obdSettingsInterface = obdSettingsInterface;
    }

    public void loadView(){
        // On a repeated load, the held view is removed first, so the addView below does not fail
        // because the view already has a parent.
        if(layoutView == null){
            layoutView = modulesController.getInflater().inflate(R.layout.settings_with_exit, (ViewGroup) modulesController.getViewsContainer(),false);

            exitButton =layoutView.findViewById(R.id.button_container);
            exitButton.setOnClickListener(v -> {
                // unloadView runs through the main-thread handler once the press animation calls
                // back, not directly from the click.
                Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::unloadView),exitButton);
            });
        }else{
            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
        }

        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);

        // Any fragment under the same tag is removed first, so repeated loads leave one settings
        // fragment attached. Each load builds a new fragment.
        Fragment existing = modulesController.getFragmentManager().findFragmentByTag("OBD_Settings_Fragment");
        if (existing != null) modulesController.getFragmentManager().beginTransaction().remove(existing).commit();

        fragment = new ObdSettingsFragment();
        ((ObdSettingsFragment)fragment).setViewModel(modulesController.getViewModel());

        modulesController.getFragmentManager().beginTransaction().add(R.id.main,fragment,"OBD_Settings_Fragment").commit();
    }

    public void unloadView(){
        // Nothing happens if no view is loaded, so closeSettings fires at most once per load.
        if(layoutView!=null){
            if(fragment!=null) {
                modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragment = null;

            ((ViewGroup) modulesController.getViewsContainer()).removeView(layoutView);
            obdSettingsInterface.closeSettings();
            exitButton = null;
            layoutView = null;
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }
}
