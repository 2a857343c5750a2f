package com.renvaren.dmd2launcher.Utils;

/** The launcher's name for the device information of the shared utility module. */
public class Information extends com.renvaren.dmd2_utils.Information {
}
