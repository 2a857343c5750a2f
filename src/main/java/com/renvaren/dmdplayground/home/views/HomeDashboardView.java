package com.renvaren.dmdplayground.home.views;

/**
 * The home dashboard's state that map placement reads: while the dashboard has changed the map's
 * bounds, stored button and card positions are not applied to the temporary size.
 */
public class HomeDashboardView {

    public static volatile boolean boundsChanged = false;

    public static boolean hasBoundsChanged() {
        return boundsChanged;
    }
}
