/*
 * Declares six void callbacks for an implementer to apply: channel or switch numbers with states
 * or names, a profile number, and an idle flag.
 */
package com.renvaren.dmd2launcher.Libs.PowerBox;

public interface PowerBoxInterface {
    void setCstate(int channel, boolean state);

    void setSelectedProfile(int profile);

    void setIdleState(boolean state);

    void setSwitchName(int switchNumber,String switchName);

    void setSwitchState(int switchNumber,boolean switchState);

    void setUserProfile();
}
