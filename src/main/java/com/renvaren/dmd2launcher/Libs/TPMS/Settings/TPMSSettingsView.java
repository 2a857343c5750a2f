/*
 * Shows the TPMS settings as an overlay: it inflates a layout with an exit button, attaches it to
 * the main view root, and adds a new TPMSSettingsFragment, given the controller's view model, to
 * the main container under a fixed tag. unloadView reverses these steps and tells the settings
 * interface that settings were closed.
 */
package com.renvaren.dmd2launcher.Libs.TPMS.Settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.Settings.RoadbookSettingsInterface;
import com.renvaren.dmd2launcher.Utils.Animate;

public class TPMSSettingsView {

    private final ModulesController modulesController;
    private final RoadbookSettingsInterface settingsInterface;
    private Fragment fragment;

    private View layoutView;
    private ConstraintLayout exitButton;

    public TPMSSettingsView(ModulesController modulesController, RoadbookSettingsInterface settingsInterface)
    {
        this.modulesController = modulesController;
        this.settingsInterface = settingsInterface;
    }

    public void loadView()
    {
        // The layout is inflated once and reused; on later loads it is detached first, because
        // adding a view that already has a parent throws.
        if(layoutView==null)
        {
            layoutView = modulesController.getInflater().inflate(R.layout.settings_with_exit,  modulesController.getDialogsView(), false);

            exitButton = layoutView.findViewById(R.id.button_container);
            // Pressing exit plays the button animation and then posts unloadView to the main
            // thread handler.
            exitButton.setOnClickListener(v -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler().post(this::unloadView), exitButton));
            layoutView.setElevation(20f);

        }
        else
        {
            ((ViewGroup) modulesController.getMainViewRoot()).removeView(layoutView);
        }

        ((ViewGroup) modulesController.getMainViewRoot()).addView(layoutView);

        // Any fragment left under the same tag is removed first, so repeated loads don't stack
        // settings fragments.
        Fragment fragment = modulesController.getFragmentManager().findFragmentByTag("TPMS_Settings_Fragment");

        if(fragment!=null)
        {
            modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
        }

        TPMSSettingsFragment fragmentSettings = new TPMSSettingsFragment();
        fragmentSettings.setViewModel(modulesController.getViewModel());
        this.fragment = fragmentSettings;

        modulesController.getFragmentManager().beginTransaction().add(R.id.main, this.fragment,"TPMS_Settings_Fragment").commit();


    }
    public void unloadView()
    {
        // Does nothing unless a view is loaded; nulling the fields afterwards makes the next
        // loadView inflate a new layout.
        if(layoutView!=null)
        {
            if(fragment!=null)
            {
                modulesController.getFragmentManager().beginTransaction().remove(fragment).commit();
            }
            fragment = null;
            ((ViewGroup) modulesController.getMainViewRoot()).removeView(layoutView);
            settingsInterface.closeSettings();
            exitButton = null;
            layoutView = null;
        }
    }
    public void onResume() {
    }

    public void onPause() {
    }

}
