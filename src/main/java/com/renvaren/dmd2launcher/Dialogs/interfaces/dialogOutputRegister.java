package com.renvaren.dmd2launcher.Dialogs.interfaces;

public interface dialogOutputRegister {
    void pressedButtonRegister(String email, String displayName, String password, String confirmPassword);
    void pressedCancel();
}
