package com.renvaren.dmdplayground.utils;

/** A settings page: its key for the menu, and a refresh of its controls from stored state. */
public interface SettingsAction {
    String getTitle();

    void run2();
}
