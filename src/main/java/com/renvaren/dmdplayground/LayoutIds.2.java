package com.renvaren.dmdplayground;

/** Layout resource IDs. */
public abstract class LayoutIds {
    /**
     * Copied from R.layout when the class is initialised. The fields are not final.
     */
    public static int activityDashboard = R.layout.activity_dashboard;
    public static int loadingMapDialog = R.layout.loading_map_dialog;
}
