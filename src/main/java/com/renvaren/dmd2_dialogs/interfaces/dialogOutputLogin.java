package com.renvaren.dmd2_dialogs.interfaces;

public interface dialogOutputLogin {
    void pressedCancel();

    void pressedButtonLogin(String username, String password);
}
