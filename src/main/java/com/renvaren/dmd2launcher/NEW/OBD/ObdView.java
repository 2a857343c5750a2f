/*
 * Shows the OBD screen inside the modules container and takes part in controller input, though
 * every input callback is empty and resume and pause only log. The layout is inflated on the first
 * load and kept, so later loads reattach the same view.
 */
package com.renvaren.dmd2launcher.NEW.OBD;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmd2_utils.ControllerManager;
import com.renvaren.dmd2_utils.Controller.ControllerListener;
import com.renvaren.dmd2_utils.Controller.KeyPressInterface;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class ObdView implements KeyPressInterface {

    private final ModulesController modulesController;
    private final ControllerListener controllerListener;

    /**
     * Holds the inflated layout, reused across load and unload cycles.
     */
    private View layoutView;

    public ObdView(ModulesController modulesController)
    {
        this.modulesController=modulesController;
        controllerListener = new ControllerListener(ControllerListener.priority.viewRoot, this, false, false, false, false, 350, 350, 350);
    }

    public void loadView()
    {
        if(layoutView==null) {
            // With attachToRoot false the container only supplies layout params, and the add on
            // the next line attaches the view. Adding it twice without an unload in between
            // throws, because the view would already have a parent.
            layoutView = modulesController.getInflater().inflate(R.layout.obd_2022_new, (ViewGroup) modulesController.getViewsContainer(), false);
        }

        ((ViewGroup)modulesController.getViewsContainer()).addView(layoutView);
        Log.v("OBDVIEWCHECK", "Load View");
    }

    public void unloadView()
    {
        // Skipped when loadView never ran.
        if(layoutView!=null) {
            ((ViewGroup)modulesController.getViewsContainer()).removeView(layoutView);
        }
    }

    public void onResume()
    {
        Log.v("OBDVIEWCHECK", "on Resume");
    }


    public void onPause()
    {
        Log.v("OBDVIEWCHECK", "on Pause");
    }

    /** Joystick input has no use in this view. */
    @Override
    public void onJoystick(String key) {
    }

    /**
     * Key presses are ignored.
     */
    @Override
    public void onKeyPress(ControllerManager.controllerKeys controllerKey) {

    }
}
