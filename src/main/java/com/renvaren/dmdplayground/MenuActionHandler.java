/*
 * Receives settings-screen events and routes them to the map screen. Back steps out one level at a
 * time: first the search, then a sub-page back to the root menu, then settings itself. Item
 * selection compares the id against fixed strings and opens the matching page; an id that matches
 * none does nothing. The three open methods close settings before they switch the bottom tab and
 * show their section.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.settingssearch.SearchTextMatcher;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.SettingsView;

public class MenuActionHandler implements SettingsView.SettingsListener {
    private final MapScreen screen;

    public MenuActionHandler(MapScreen screen) {
        this.screen = screen;
    }


    @Override
    public void onBack() {
        // The search check comes first, so one back closes only the search, even when a sub-page
        // is showing.
        if (MapScreen.getSettingsView(screen) != null && MapScreen.getSettingsView(screen).isSearchMode()) {
            MapScreen.getSettingsView(screen).closeSearch();
        } else if (MapScreen.getSettingsView(screen) != null && MapScreen.getSettingsView(screen).isNotRootMode()) {
            MapScreen.getSettingsView(screen).showRootMenu();
        } else {
            MapScreen.closeSettings(screen);
        }
    }

    @Override
    public void onItemSelected(String id) {
        // root_global stays inside settings and opens the detail page; the other root ids leave
        // settings through the open methods below.
        if ("root_global".equals(id)) {
            if (MapScreen.getSettingsView(screen) != null) MapScreen.getSettingsView(screen).showDetailPage();
            return;
        }
        if ("root_home".equals(id)) {
            openHome();
            return;
        }
        if ("root_map".equals(id)) {
            openMap();
            return;
        }
        if ("root_roadbook".equals(id)) {
            openRoadbook();
            return;
        }
        if ("localizations".equals(id)) {
            MapScreen.showLanguageSettings(screen);
            return;
        }
        if ("app_theme".equals(id)) {
            MapScreen.showThemeSettings(screen);
            return;
        }
        if ("background_activity".equals(id)) {
            MapScreen.showBackgroundActivitySettings(screen);
            return;
        }
        if ("display".equals(id)) {
            MapScreen.showDisplaySettings(screen);
            return;
        }
        if ("menu_speedo".equals(id)) {
            MapScreen.showSpeedoMenuSettings(screen);
            return;
        }
        if ("app_sections".equals(id)) {
            MapScreen.showAppSectionsSettings(screen);
            return;
        }
        if ("auto_profile".equals(id)) {
            MapScreen.showAutoProfileSettings(screen);
            return;
        }
        if ("audio".equals(id)) {
            MapScreen.showAudioSettings(screen);
            return;
        }
        // notification_apps and app_update dismiss the settings search before opening their page;
        // the other ids do not.
        if ("notification_apps".equals(id)) {
            MapScreen.dismissSettingsSearch(screen);
            MapScreen.showNotificationApps(screen);
            return;
        }
        if ("app_update".equals(id)) {
            MapScreen.dismissSettingsSearch(screen);
            if (MapScreen.getSettingsView(screen) != null) {
                // The app_update badge is cleared when its page is opened.
                MapScreen.getSettingsView(screen).clearBadge("app_update");
            }
            MapScreen.showAppUpdate(screen);
            return;
        }
        if ("apk_notice".equals(id)) {
            MapScreen.showApkNotice(screen, true);
            return;
        }
        if ("license".equals(id)) {
            MapScreen.showLicense(screen);
            return;
        }
        if ("report_issue".equals(id)) {
            MapScreen.showReportIssue(screen);
            return;
        }
        if ("replay_tour".equals(id)) {
            MapScreen.resetTour(screen);
            screen.startTour(true);
            return;
        }
        if ("map_data".equals(id)) {
            MapScreen.showMapData(screen);
            return;
        }
        // This is the last check; any id not listed falls through without action.
        if ("open_source".equals(id)) {
            MapScreen.showOpenSource(screen);
        }
    }

    @Override
    public void onResultSelected(SearchTextMatcher.SearchItem item) {
        MapScreen.openSearchResult(screen, item);
    }

    /**
     * Settings closes first; the Home tab is selected only if the bottom nav exists, and then home
     * is shown.
     */
    public void openHome() {
        MapScreen.closeSettings(screen);
        if (MapScreen.getBottomNav(screen) != null) MapScreen.getBottomNav(screen).selectTab(BottomNavView.Tab.HOME);
        MapScreen.showHome(screen);
        screen.home.showCardSettings(screen.devices);   // Settings › Home chooses the cards
    }

    public void openMap() {
        MapScreen.closeSettings(screen);
        if (MapScreen.getBottomNav(screen) != null) MapScreen.getBottomNav(screen).selectTab(BottomNavView.Tab.MAP);
        // Map settings are shown through the callback passed to switchToMap, tagged
        // ImproveReport.SETTINGS, rather than directly.
        MapScreen.switchToMap(screen, MapScreen.ImproveReport.SETTINGS, () -> MapScreen.showMapSettings(screen));
    }

    public void openRoadbook() {
        MapScreen.closeSettings(screen);
        if (MapScreen.getBottomNav(screen) != null) {
            MapScreen.getBottomNav(screen).selectTab(BottomNavView.Tab.ROADBOOK);
        }
        MapScreen.showRoadbook(screen);
    }

}
