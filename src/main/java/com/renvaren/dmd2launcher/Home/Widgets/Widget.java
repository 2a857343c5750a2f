/*
 * Base class for home widgets. It holds the resumed flag that subclasses check, both before
 * scheduling work and again inside worker tasks.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

public abstract class Widget {
    /**
     * Subclasses check this flag so that pausing and resuming take effect only once.
     */
    protected boolean isResumed = false;

    public boolean isResumed(){
        return isResumed;
    }

    public void onPause(){
        isResumed = false;
    }

    public void onResume(){
        isResumed = true;
    }
    public abstract void enterControllerLockedMode();
    public abstract void exitControllerLockedMode();
    public abstract String getWidgetShortName();
    public abstract void loadView();
    public abstract void destroyView();
    public abstract void removeView();
    public abstract void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType);
    public abstract boolean getGotControllerActions();

}
