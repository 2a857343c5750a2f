package com.renvaren.dmd2launcher.Dialogs.interfaces;

/** Receives the pressed button (1, 2 or 3) with the text in the input field. */
public interface dialogOutPutButtonsAndText {
    void dialogOutput(int id, String text);
}
