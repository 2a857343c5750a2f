package com.renvaren.dmd2launcher.Dialogs.interfaces;

public interface dialogOutputLogin {
    void pressedButtonLogin(String email, String password);
    void pressedRegister();
    void pressedCancel();
}
