package com.renvaren.dmd2launcher.Utils;

/** The launcher's name for the shared module's app-wide font setter. */
public class Fonts extends com.renvaren.dmd2_utils.Fonts {
}
