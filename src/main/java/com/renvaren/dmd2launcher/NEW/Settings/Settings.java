/*
 * Shows the settings screen inside the container that ModulesController provides. loadView
 * inflates the layout once, attaches it and puts a fresh SettingsFragment into R.id.main.
 * unloadView detaches the view but keeps it cached, so the next load reuses it. It registers for
 * controller input as a KeyPressInterface, but both key callbacks are empty, and the pause and
 * resume hooks only log.
 */
package com.renvaren.dmd2launcher.NEW.Settings;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class Settings implements KeyPressInterface
{
    private View layoutView;
    private final ModulesController modulesController;
    private final ControllerListener controllerListener;

    public Settings(ModulesController modulesController)
    {
        this.modulesController = modulesController;
        // Registers this object as the key handler at view-root priority; ControllerListener
        // decides what the boolean flags and the three 350 values mean.
        controllerListener = new ControllerListener(ControllerListener.priority.viewRoot, this, false, false, false, false, 350, 350, 350);
    }

    public void loadView()
    {
        if(layoutView==null)
        {
            // Uses attachToRoot false so that the addView call below attaches the view, and
            // unloadView can remove it later without inflating it again.
            layoutView = modulesController.getInflater().inflate(R.layout.settings_2022, (ViewGroup) modulesController.getViewsContainer(), false);
        }

        ((ViewGroup) modulesController.getViewsContainer()).addView(layoutView);


        // Creates a new SettingsFragment on every load, replacing whatever fragment currently
        // occupies R.id.main.
        modulesController.getFragmentManager().beginTransaction()
                .replace(R.id.main, new SettingsFragment())
                .commit();
    }

    public void unloadView()
    {
         if(layoutView!=null)
         {
             ((ViewGroup)modulesController.getViewsContainer()).removeView(layoutView);
         }
    }

    public void onResume()
    {
        Log.v("OBDVIEWCHECK","on Resume");
    }
    public void onPause()
    {
        Log.v("OBDVIEWCHECK","on Pause");
    }

    /** Joystick input has no use in this view. */
    @Override
    public void onJoystick(String key) {
    }

    @Override
    public void onKeyPress(ControllerManager.controllerKeys key){
    }
}
