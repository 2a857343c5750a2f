/*
 * Exposes view ids from the generated R.id class as public static fields. They are copied when
 * ViewIds is initialized, so other code can look views up or key tags by these names.
 */
package com.renvaren.dmdplayground;

public abstract class ViewIds {
    /**
     * Non-final fields: other code can reassign any of them, and later reads see the new value.
     */
    public static int dashboardHostLayout   =   R.id.dashboardHostLayout;
    public static int loadingMapText   =   R.id.loadingMapText;
    public static int loadingMapProgress   =   R.id.loadingMapProgress;
    public static int loadingMapLayout   =   R.id.loadingMapLayout;
    public static int heroPrimary   =   R.id.heroPrimary;
    public static int heroTile   =   R.id.heroTile;
    /**
     * Twelve card ids, metricCard0 through metricCard11, with no gap in the numbering.
     */
    public static int metricCard0   =   R.id.metricCard0;
    public static int metricCard1   =   R.id.metricCard1;
    public static int metricCard2   =   R.id.metricCard2;
    public static int metricCard3  =   R.id.metricCard3;
    public static int metricCard4  =   R.id.metricCard4;
    public static int metricCard5  =   R.id.metricCard5;
    public static int metricCard6  =   R.id.metricCard6;
    public static int metricCard7  =   R.id.metricCard7;
    public static int metricCard8  =   R.id.metricCard8;
    public static int metricCard9  =   R.id.metricCard9;
    public static int metricCard10  =   R.id.metricCard10;
    public static int metricCard11  =   R.id.metricCard11;
    public static int dashboardContent  =   R.id.dashboardContent;
    public static int dashboardOverlayContainer  =   R.id.dashboardOverlayContainer;
    /** Views of activity_main and panel_layout, and view-tag keys. */
    public static int rootLayout  =   R.id.rootLayout;
    public static int overlayBanner  =   R.id.overlayBanner;
    public static int overlayBannerIcon  =   R.id.overlayBannerIcon;
    public static int overlayBannerText  =   R.id.overlayBannerText;
    public static int topBar  =   R.id.topBar;
    /**
     * panelRow precedes four ids named by ordinal, primary through quaternary, though
     * secondaryPanel is declared first.
     */
    public static int panelRow  =   R.id.panelRow;
    public static int secondaryPanel  =   R.id.secondaryPanel;
    public static int primaryPanel  =   R.id.primaryPanel;
    public static int tertiaryPanel  =   R.id.tertiaryPanel;
    public static int quaternaryPanel  =   R.id.quaternaryPanel;
    public static int toolbar  =   R.id.toolbar;
    public static int gaugePanel  =   R.id.gaugePanel;
    public static int auxPanel  =   R.id.auxPanel;
    public static int sidePanel  =   R.id.sidePanel;
    /**
     * The tag ids work as keys for View.setTag(int, Object) and getTag(int), which accept only
     * resource ids, so keys declared in R.id fit.
     */
    public static int anchorViewTag  =   R.id.anchorViewTag;
    public static int altAnchorViewTag  =   R.id.altAnchorViewTag;
    public static int reservedPaddingTag  =   R.id.reservedPaddingTag;
    public static int paddingOwnerTag  =   R.id.paddingOwnerTag;
    public static int mapOverlayTag  =   R.id.mapOverlayTag;
}
