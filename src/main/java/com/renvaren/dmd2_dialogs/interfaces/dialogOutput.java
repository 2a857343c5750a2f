package com.renvaren.dmd2_dialogs.interfaces;

/**
 * Receives the label of the pressed button, or the typed text when an input dialog is confirmed.
 */
public interface dialogOutput {
    void dialogOutput(String answer);
}
