package com.renvaren.dmd2launcher.Utils;

/** The keys a remote controller, keyboard or DMD2 button sends to the views and dialogs. */
public class RemoteControllerKeys {

    public enum controllerKeyTypes {
        up, down, left, right, button_1, button_2, button_2_long, media_previous, media_play, media_next, none
    }
}
