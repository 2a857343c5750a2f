package com.renvaren.dmd2launcher.Dialogs.interfaces;

/** Receives the label of the pressed button, or the entered text of an input dialog. */
public interface dialogOutput {
    void dialogOutput(String answer);
}
