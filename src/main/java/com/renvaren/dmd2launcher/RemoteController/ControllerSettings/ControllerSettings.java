/*
 * Contract for a controller settings page that builds its view, detaches it, and accepts key
 * codes.
 */
package com.renvaren.dmd2launcher.RemoteController.ControllerSettings;

import android.view.View;

public abstract class ControllerSettings {

    public abstract void removeView();

    public abstract View getView();

    public abstract void setKey(int keyCode);

}
