package com.renvaren.dmd2launcher.Home.Widgets;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/**
 * A placeholder widget with no view. Loading and removing only toggle the resume state.
 */
public class EmptySlot extends Widget {

    private final ModulesController modulesController;

    public EmptySlot(ModulesController modulesController)
    {
        this.modulesController=modulesController;

        // Any empty slot asks, via the main thread, for the bottom slot to be hidden. It does this
        // from the constructor, whatever panel it fills.
        modulesController.getMainThreadHandler().post(modulesController::requestHomeHideBottomSlot);
    }

    @Override
    public void loadView() {
        onResume();
    }

    @Override
    public void removeView() {
        onPause();
    }

    @Override
    public void destroyView() {
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes controllerKeyType) {

    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public boolean getGotControllerActions() {
        return false;

    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_empty_title);
    }
}
