package com.renvaren.dmd2launcher.LocationHandling.interfaces;

/** The launcher's name for the location module's listener of the same name. */
public interface HeadingInterface extends com.renvaren.dmd2_location.interfaces.HeadingInterface {
}
