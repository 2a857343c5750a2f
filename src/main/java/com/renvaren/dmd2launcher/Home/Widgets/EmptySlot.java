package com.renvaren.dmd2launcher.Home.Widgets;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

/**
 * A placeholder widget with no view. Loading and removing only toggle the resume state.
 */
public class EmptySlot extends Widget {

    private final ModulesController modulesController;

    public EmptySlot(ModulesController modulesController, WidgetData.WidgetPanels widgetPanel)
    {
        this.modulesController=modulesController;

        // An empty bottom slot asks, via the main thread, for the bottom slot to be hidden. It
        // does this from the constructor; an empty slot in another panel leaves the bottom alone.
        if (widgetPanel == WidgetData.WidgetPanels.bottom) {
            modulesController.getMainThreadHandler().post(modulesController::requestHomeHideBottomSlot);
        }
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
