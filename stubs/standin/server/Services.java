package standin.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server part: the services the proxy answers for, one class a service, each made anew at start and reset.
 * A new service is one file in this folder and one line in its group below.
 */
final class Services {

    private Services() {}

    static final List<Class<? extends Service>> ALL = new ArrayList<>();

    static {
        // v4 hub backend
        ALL.add(HubAccounts.class);
        ALL.add(HubPlaces.class);
        ALL.add(HubGpx.class);
        ALL.add(HubAvoids.class);
        ALL.add(HubDirectory.class);
        ALL.add(HubNavigateTo.class);
        ALL.add(HubGeoPdf.class);
        ALL.add(HubEvents.class);
        ALL.add(HubSocial.class);
        ALL.add(HubLayers.class);
        ALL.add(HubDailyQuote.class);
        ALL.add(HubGroups.class);
        ALL.add(LiveEvents.class);
        ALL.add(HubThreads.class);
        ALL.add(PersonalProgress.class);
        ALL.add(SignatureTracks.class);
        ALL.add(RoadReports.class);
        ALL.add(ProfileSync.class);
        ALL.add(Updates.class);
        ALL.add(Licensing.class);
        ALL.add(HubTrips.class);
        // v4 map and route services
        ALL.add(RouteServer.class);
        ALL.add(WeatherServer.class);
        ALL.add(MapCatalog.class);
        ALL.add(PlacesServer.class);
        ALL.add(TileServer.class);
        ALL.add(FireFeeds.class);
        ALL.add(OsmApi.class);
        ALL.add(FenceScan.class);
        // launcher services
        ALL.add(LauncherGroupRide.class);
        ALL.add(LauncherGpxPortal.class);
        ALL.add(LauncherLocations.class);
        ALL.add(LauncherAlerts.class);
        ALL.add(LauncherUpdates.class);
        ALL.add(LauncherMapFiles.class);
        ALL.add(LauncherLicensing.class);
        ALL.add(LauncherWeather.class);
        ALL.add(LauncherCrashReports.class);
        ALL.add(LauncherTiles.class);
    }
}
