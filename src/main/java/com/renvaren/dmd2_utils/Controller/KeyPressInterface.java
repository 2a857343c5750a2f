/*
 * Callback a listener supplies: key presses arrive as controllerKeys values and joystick input
 * arrives as strings.
 */
package com.renvaren.dmd2_utils.Controller;

import com.renvaren.dmd2_utils.ControllerManager;

public interface KeyPressInterface {
    void onKeyPress(ControllerManager.controllerKeys key);
    void onJoystick(String joystick);

}
