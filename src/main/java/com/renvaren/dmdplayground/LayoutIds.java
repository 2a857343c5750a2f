package com.renvaren.dmdplayground;

/**
 * Layout resource IDs. The field is not final, so it is not a compile-time constant. Readers get
 * whatever value is currently stored.
 */
public abstract class LayoutIds {
    public static int layoutId = 2130903040;
    /**
     * Copied from R.layout when the class is initialised. The fields are not final.
     */
    public static int activityDashboard = R.layout.activity_dashboard;
    public static int loadingMapDialog = R.layout.loading_map_dialog;
    public static int activityMain = R.layout.activity_main;
    public static int panelLayout = R.layout.panel_layout;
    /** The languages the app ships texts for (a string array). */
    public static int supported_languages = R.array.supported_languages;
}
