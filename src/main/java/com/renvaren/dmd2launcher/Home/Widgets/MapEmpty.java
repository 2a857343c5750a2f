/*
 * Home widget that has no view of its own and only drives the shared map module. loadView calls
 * onResume and removeView calls onPause, with isResumed keeping each change from running twice.
 * Resuming minimizes the map, asks the home manager to adjust the map, then resumes the map view;
 * pausing pauses that view. A null map skips all map calls, but the flag still changes.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

public class MapEmpty extends Widget {

    private final ModulesController modulesController;

    public MapEmpty(ModulesController modulesController){
        this.modulesController = modulesController;
    }


    @Override
    public void destroyView() {

    }

    @Override
    public void removeView() {
        onPause();
    }


    @Override
    public void loadView() {

        onResume();
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_map_title);
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {

    }


    @Override
    public void onPause() {
        if (isResumed) {
            isResumed = false;

            if (modulesController.getMap() != null) {
                modulesController.getMap().onPauseView();
            }
        }
    }

    @Override
    public void onResume() {
        if (!isResumed) {
            isResumed = true;

            if (modulesController.getMap() != null) {
                // The map is set minimized and the home layout adjusted before its view resumes.
                modulesController.getMap().setMinimized();
                modulesController.getHomeManager().mapAdjustment();
                modulesController.getMap().onResumeView();
            }
        }
    }
}
