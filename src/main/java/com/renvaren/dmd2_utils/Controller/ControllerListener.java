/*
 * Holds one registered key listener: its priority, the KeyPressInterface callback that receives
 * input, and the repeat and long-press settings for joystick, buttons and switch input, each with
 * its own repeat time. The priority and callback are fixed at construction, while the repeat
 * flags, times and the three public view-state flags can be changed afterwards.
 */
package com.renvaren.dmd2_utils.Controller;

public class ControllerListener {
    /**
     * Listener levels declared from viewRoot up to dialog, so ordinal values rise in that order.
     */
    public enum priority {viewRoot,menu,fixedUIElement,optionsBox,dialog}

    /**
     * Public view-state flags that start false; nothing in this class reads them.
     */
    public boolean isRoadbook=false;
    public boolean isMap=false;
    public boolean isLocked=false;


    private final priority listenerPriority;
    private final KeyPressInterface keyPressInterface;
    private boolean enableJoystickKeyRepeat;
    private boolean enableButtonsKeyRepeat;
    private boolean enableLeftRightLongPress;
    private boolean enableSwitchRepeat;

    private int repeatTimeButtons;
    private int repeatTimeJoystick;
    private int repeatTimeSwitch;

    /**
     * Argument order matters because several neighbours share a type: the flags go joystick,
     * buttons, switch, then left/right long press, and the times go joystick, buttons, then
     * switch.
     */
    public ControllerListener(priority listenerPriority, KeyPressInterface keyPressInterface, boolean enableJoystickKeyRepeat, boolean enableButtonsKeyRepeat, boolean enableSwitchRepeat, boolean enableLeftRightLongPress, int repeatTimeJoystick, int repeatTimeButtons, int repeatTimeSwitch) {
        this.listenerPriority = listenerPriority;
        this.keyPressInterface = keyPressInterface;
        this.enableButtonsKeyRepeat = enableButtonsKeyRepeat;
        this.enableJoystickKeyRepeat = enableJoystickKeyRepeat;
        this.enableLeftRightLongPress = enableLeftRightLongPress;
        this.repeatTimeButtons = repeatTimeButtons;
        this.repeatTimeJoystick = repeatTimeJoystick;
        this.repeatTimeSwitch = repeatTimeSwitch;
        this.enableSwitchRepeat = enableSwitchRepeat;
    }

    public KeyPressInterface getInterface()
    {
        return keyPressInterface;
    }

    public priority getPriority()
    {
        return listenerPriority;
    }

    public boolean getJoystickRepeat() {
        return enableJoystickKeyRepeat;
    }

    public void setJoystickRepeat(boolean enableJoystickKeyRepeat) {
        this.enableJoystickKeyRepeat = enableJoystickKeyRepeat;
    }

    public boolean getButtonsRepeat() {
        return enableButtonsKeyRepeat;
    }

    public void setButtonRepeat(boolean enableButtonKeyRepeat) {
        this.enableButtonsKeyRepeat = enableButtonKeyRepeat;
    }

    public int getRepeatTimeJoystick() {
        return repeatTimeJoystick;
    }

    public void setRepeatTimeJoystick(int repeatTimeJoystick) {
        this.repeatTimeJoystick = repeatTimeJoystick;
    }

    public int getRepeatTimeButtons() {
        return repeatTimeButtons;
    }

    public void setRepeatTimeButtons(int repeatTimeButtons) {
        this.repeatTimeButtons = repeatTimeButtons;
    }

    public boolean getLeftRightLongPress() {
        return enableLeftRightLongPress;
    }

    public void setLeftRightLongPress(boolean enableLeftRightLongPress) {
        this.enableLeftRightLongPress = enableLeftRightLongPress;
    }

    public boolean getSwitchRepeat() {
        return enableSwitchRepeat;
    }

    public void setSwitchRepeat(boolean enableSwitchRepeat) {
        this.enableSwitchRepeat = enableSwitchRepeat;
    }

    public void setRepeatTimeSwitch(int repeatTimeSwitch) {
        this.repeatTimeSwitch = repeatTimeSwitch;
    }

    public int getRepeatTimeSwitch() {
        return repeatTimeSwitch;
    }
}
