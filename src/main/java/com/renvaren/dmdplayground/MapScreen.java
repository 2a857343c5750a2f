package com.renvaren.dmdplayground;

import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.alerts.FlashOverlay;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.DevicesView;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Client;
import com.renvaren.dmdplayground.devices.camera.insta360.ModeListBuilder;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraOptionsPanel;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraStatusView;
import com.renvaren.dmdplayground.devices.remote.MapJoystick;
import com.renvaren.dmdplayground.devices.remote.RemoteKeyHandler;
import com.renvaren.dmdplayground.devices.remote.RemoteKeymap;
import com.renvaren.dmdplayground.home.HomeLayout;
import com.renvaren.dmdplayground.hub.ContentModerationHelper;
import com.renvaren.dmdplayground.hub.HubAuthenticator;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubLocationSync;
import com.renvaren.dmdplayground.hub.SyncCursorTracker;
import com.renvaren.dmdplayground.hub.LocationUploadQueue;
import com.renvaren.dmdplayground.hub.liveevent.LiveEventManager;
import com.renvaren.dmdplayground.hub.social.FeedView;
import com.renvaren.dmdplayground.map.NavVoice;
import com.renvaren.dmdplayground.map.avoids.AvoidsManager;
import com.renvaren.dmdplayground.map.hubpins.HubPinCategory;
import com.renvaren.dmdplayground.map.hubpins.HubPinOverlay;
import com.renvaren.dmdplayground.map.hubpins.HubPinStore;
import com.renvaren.dmdplayground.migration.MigrationChecker;
import com.renvaren.dmdplayground.profile.AutoSwitcher;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.profile.ProfileSyncManager;
import com.renvaren.dmdplayground.riderreports.RiderReportsManager;
import com.renvaren.dmdplayground.utils.HubHttpClient;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubMenuView;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.hub.groups.GroupDrawings;
import com.renvaren.dmdplayground.hub.groups.GroupSession;
import com.renvaren.dmdplayground.hub.groups.Drawing;
import com.renvaren.dmdplayground.hub.groups.GroupAlertEngine;
import com.renvaren.dmdplayground.hub.groups.GroupMember;
import com.renvaren.dmdplayground.hub.groups.GroupTracker;
import com.renvaren.dmdplayground.hub.groups.MovementTracker;
import com.renvaren.dmdplayground.hub.trips.TripShareManager;
import com.renvaren.dmdplayground.hub.eventday.EventDayEvent;
import com.renvaren.dmdplayground.hub.eventday.EventDayManager;
import com.renvaren.dmdplayground.hub.eventday.EventDayStore;
import com.renvaren.dmdplayground.hub.signature.SigTrackTracker;
import com.renvaren.dmdplayground.hub.navigate.Spot;
import com.renvaren.dmdplayground.license.LicenseChecker;
import com.renvaren.dmdplayground.map.MapFollowManager;
import com.renvaren.dmdplayground.map.LocationProvider;
import com.renvaren.dmdplayground.map.MapLayerManager;
import com.renvaren.dmdplayground.map.MapModule;
import com.renvaren.dmdplayground.map.OnlineLayerManager;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfLayers;
import com.renvaren.dmdplayground.map.geopdf.GeoPdfStore;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxParser;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.SurfaceCache;
import com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager;
import com.renvaren.dmdplayground.map.gpx.SurfaceCacheStore;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.map.offline.MapDownloadManager;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.nav.NavEvent;
import com.renvaren.dmdplayground.nav.NavListener;
import com.renvaren.dmdplayground.nav.PatchRerouteCalculator;
import com.renvaren.dmdplayground.nav.PendingDestination;
import com.renvaren.dmdplayground.nav.RerouteThrottle;
import com.renvaren.dmdplayground.osm.ImproveMapController;
import com.renvaren.dmdplayground.planner.RoutePlanner;
import com.renvaren.dmdplayground.planner.RoutingProfile;
import com.renvaren.dmdplayground.recording.GpxRecordingManager;
import com.renvaren.dmdplayground.recording.views.RecordingPanelView;
import com.renvaren.dmdplayground.roadbook.KeyRepeater;
import com.renvaren.dmdplayground.roadbook.RoadbookController;
import com.renvaren.dmdplayground.services.NavigationForegroundService;
import com.renvaren.dmdplayground.utils.AppUpdateManager;
import com.renvaren.dmdplayground.views.BottomNavView;
import com.renvaren.dmdplayground.views.SettingsView;
import com.renvaren.dmdplayground.views.ThemeSelectorView;
import com.renvaren.dmdplayground.views.AudioSettingsView;
import com.renvaren.dmdplayground.settingssearch.SearchHighlighter;
import com.renvaren.dmdplayground.settingssearch.SearchIndex;
import com.renvaren.dmdplayground.settingssearch.SettingsSearchData;
import com.renvaren.dmdplayground.utils.SettingsRowFactory;
import com.renvaren.dmdplayground.alerts.GpxWarningSettings;
import com.renvaren.dmdplayground.map.views.AlertSettingsView;
import com.renvaren.dmdplayground.map.views.NavigationWarningSettingsView;
import com.renvaren.dmdplayground.map.views.SpeedAlertSettingsView;
import com.renvaren.dmdplayground.map.views.TrackAlertView;
import com.renvaren.dmdplayground.settingssearch.SearchTextMatcher;
import com.renvaren.dmdplayground.utils.AppTheme;
import com.renvaren.dmdplayground.utils.LocaleUtils;
import com.renvaren.dmdplayground.views.DialogManager;
import com.renvaren.dmdplayground.views.FocusNavigator;
import com.renvaren.dmdplayground.views.OnboardingOverlay;
import com.renvaren.dmdplayground.services.ActivityGate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
// Improve the map on the ride, the roadbook's odometer corrections
import android.os.SystemClock;
import com.renvaren.dmdplayground.map.gpx.MapPointDataExtractor;
import com.renvaren.dmdplayground.map.gpx.MapPointDataExtractor.RoadCheck;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.osm.Suggestion;
import com.renvaren.dmdplayground.osm.SuggestionNotifier;
import com.renvaren.dmdplayground.osm.SuggestionTiles;
import com.renvaren.dmdplayground.osm.SurveyRecord;
import com.renvaren.dmdplayground.osm.TrackRecorder;
import com.renvaren.dmdplayground.osm.TrackUtils;
import com.renvaren.dmdplayground.roadbook.RoadbookAdjustPanel;
import com.renvaren.dmdplayground.roadbook.RoadbookCommand;
import com.renvaren.dmdplayground.roadbook.RoadbookConfirmDialog;
import com.renvaren.dmdplayground.utils.UnitUtils;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * The controller MainActivity creates: it builds the parts of the program (map, home dashboard,
 * roadbook, GPX store, hub groups, dialogs), shows the screen of the selected bottom tab in the
 * chrome's primary panel and hands the activity's requests on to the part that does the work.
 */
public class MapScreen {

    /** Zoom level a shown place or group opens at. */
    public static final int PLACE_ZOOM = 15;

    public final MainActivity activity;
    public final DmdPanelLayout chrome;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The music rises with the speed, as the audio page sets it. */
    public final com.renvaren.dmdplayground.audio.SpeedVolumeController speedVolume;

    public final DialogManager dialogManager;
    public final MapModule mapModule;
    public final OnlineLayerManager onlineLayers;
    public final GeoPdfLayers geoPdfLayers;
    public final GpxDataStore gpxStore;
    public final HomeLayout home;
    public final RoadbookController roadbook;
    public final HubApiService hubApi;
    public final HubSessionStore hubSession;
    public final GroupSession groupSession;
    public final ImproveMapController improveMap;
    /** The hub's home page, shown when the program starts as the hub. */
    public final HubMenuView hubMenu;
    public final LicenseChecker licenseChecker;
    public final DeviceStore deviceStore;
    /** The DEVICES tab: the saved devices' cards. */
    public final DevicesView devices;
    /** The alarms of the devices (TPMS), shown as a flash over the primary panel. */
    public final AlertManager alerts;
    public final FlashOverlay alarmFlash;
    public final LocationProvider locationProvider;
    public final GpxRecordingManager recordingManager;
    /** Progress along the GPX files on the map and the navigated route, told every fix. */
    public final GpxProgressTracker progressTracker;
    public final SurfaceCache surfaceCache;
    /** Offline maps and the routing tiles the router downloads when a route needs them. */
    public final MapDownloadManager mapDownloadManager;
    /** Routes between points: on the device over the routing tiles, else on the routing server. */
    public final BRouterClient routerClient;
    /** The four POI slots: the nearest places of each slot ahead, told every fix. */
    public final com.renvaren.dmdplayground.map.PoiManager poiManager;
    /** The offline search: POIs in the .poi files and addresses in the .geocode.db files beside the maps. */
    public final com.renvaren.dmdplayground.map.views.OfflineMapSearch offlineSearch;
    /** The limit of the road under the rider, read from the offline maps at each fix; over it the alerts warn. */
    public final com.renvaren.dmdplayground.map.SpeedLimitDetector speedLimits;
    public com.renvaren.dmdplayground.map.SpeedLimitDetector.SpeedLimitResult speedLimit;
    /** The POI slots' card over the map: shown on the map tab once a slot has a result. */
    public final com.renvaren.dmdplayground.map.views.AutoPoiCard poiCard;
    /** The rider's own places (recent edits, closed places) on the map. */
    public final com.renvaren.dmdplayground.map.places.PlacesLayer placesLayer;
    /** Keys of a saved remote controller: the keymap's map actions act on the map. */
    public final RemoteKeyHandler remoteKeys;
    /** Gamepad and joystick sticks pan the map. */
    public final MapJoystick joystick;
    /** The remote keymap whose action takes the next remote key (the Devices tab's key pairing). */
    public RemoteKeymap pairingKeymap;
    public RemoteKeymap.KeyAction pairingAction;
    /** While set, touches on the screen are swallowed (the remote's "screen touch" quick action). */
    public boolean screenTouchLocked;
    /** The answer to the activity recognition prompt; the activity gate's policy reads it. */
    public boolean activityRecognitionGranted;
    public BottomNavView bottomNav;
    /** The tab whose screen is shown. */
    public BottomNavView.Tab currentTab = BottomNavView.Tab.MAP;
    public BottomNavView.Tab viewMode = BottomNavView.Tab.MAP;
    /** The tab left for the map while in picture-in-picture; restored with the chrome. */
    public BottomNavView.Tab tabBeforePip;
    /** Launched through the hub alias: the hub opens first. */
    public boolean hubMode;
    public boolean inForeground;

    // ---- the parts the screen starts (created in startParts) ----
    /** The hub's saved places. */
    public HubLocationStore hubLocationStore;
    /** The rider's session at a live event of the event day. */
    public LiveEventManager liveEventManager;
    /** Road reports of the riders (the map layer and the rider's own reports). */
    public RiderReportsManager riderReports;
    /** Switches the rider profile when a paired Bluetooth device connects. */
    public AutoSwitcher autoSwitcher;
    /** Spoken turn guidance along the followed route. */
    public NavVoice navVoice;
    /** Places saved on this device, uploaded to the hub when signed in. */
    public LocationUploadQueue locationUploads;
    /** The hub's event feed (the hub's events tile). */
    public FeedView eventFeed;
    /** A hub group's drawings: their card, edit and delete. */
    public GroupDrawings groupDrawings;
    /** The hub's places and services as pin layers on the map (each shown once enabled). */
    public final List<HubPinOverlay> hubPins = new ArrayList<>();
    /** The hub's places synced into hubLocationStore when the hub's "locations" cursor moves on. */
    public HubLocationSync hubLocationSync;
    public SyncCursorTracker hubCursor;
    /** The rider's hub GPX files synced into gpxStore while signed in, at start and on resume. */
    public com.renvaren.dmdplayground.hub.HubGpxSyncManager hubGpxSync;
    /** Saved recordings go up to the hub's "My Recordings"; the queue outlives a restart. */
    public com.renvaren.dmdplayground.recording.RecordingUploader recordingUploads;

    public MapScreen(MainActivity activity, DmdPanelLayout chrome) {
        this.activity = activity;
        this.chrome = chrome;
        this.dialogManager = new DialogManager(activity);
        this.mapModule = new MapModule(activity, true);
        mapModule.setMapListener(new PointCardTaps(this));
        MapLayerManager layers = mapModule.getRasterLayer();
        this.onlineLayers = layers != null
                ? new OnlineLayerManager(activity, mapModule.getMapController(), layers) : null;
        this.geoPdfLayers = new GeoPdfLayers(activity, mapModule.getMapController(), () -> true,
                () -> mapModule.getMapController().layers().size(),
                () -> { if (mapModule.getRasterLayer() != null) mapModule.getRasterLayer().orderLayers(); });
        if (layers != null) {
            layers.setMapOverlay(onlineLayers);
            layers.setExtraLayers(() -> new ArrayList<>(geoPdfLayers.layersByKey.values()));
            layers.ensureOfflineMaps();
        }
        geoPdfLayers.addVisibleLayers();
        this.gpxStore = new GpxDataStore(activity);
        this.home = new HomeLayout(activity);
        this.roadbook = new RoadbookController(activity);
        roadbook.setAdjustTripListener(this::confirmRoadbookTrip); // odometer corrections (below)
        roadbook.setOnTripCardTap(this::openRoadbookAdjust);
        this.hubApi = new HubApiService(activity);
        this.hubSession = new HubSessionStore(activity);
        if (hubSession.hasValidToken()) hubApi.setAccessToken(hubSession.getAuthToken());   // before the roadbook links ask the hub
        this.groupSession = new GroupSession(activity, hubApi, hubSession);
        roadbook.setQuickLinks(this::hubRoadbookLinks); // the hub's collected roadbooks (below)
        this.improveMap = new ImproveMapController(activity.getApplicationContext());
        this.hubMenu = new HubMenuView(activity);
        this.licenseChecker = new LicenseChecker(activity);
        this.deviceRegistrar = new com.renvaren.dmdplayground.license.DeviceRegistrar(activity, hubSession::getAuthToken);
        if (onlineLayers != null) onlineLayers.setLicenseGate(licenseChecker::isLicensed);
        this.deviceStore = new DeviceStore(activity);
        this.alerts = new AlertManager(activity);
        this.speedVolume = new com.renvaren.dmdplayground.audio.SpeedVolumeController(activity, mainHandler);
        this.alarmFlash = new FlashOverlay(activity);
        alarmFlash.attach(chrome.getPanelRow());   // the whole row: in portrait the map has its own panel
        // One glow pulse with its pause takes 370 ms.
        alerts.setStatusTarget((color, durationMs) -> alarmFlash.flash(color, (int) (durationMs / 370)));
        this.devices = new DevicesView(activity, deviceStore, alerts);
        home.showCards(devices);
        if (home.obdCard != null) home.obdCard.setListener(slot -> openObdPanel());
        com.renvaren.dmdplayground.services.NotificationListenerService.setListener(new NotificationCallbacks(this));
        // The home notification card asks for notification access until it is granted
        home.notificationCard.setAccessEnabled(com.renvaren.dmdplayground.utils.NotificationAccessHelper.isListenerEnabled(activity));
        home.notificationCard.setListener(new com.renvaren.dmdplayground.home.views.NotificationWidget.Listener() {
            @Override public void onEnableClick() { com.renvaren.dmdplayground.utils.NotificationAccessHelper.checkRestrictedSettings(activity); }
            @Override public void onItemClick(com.renvaren.dmdplayground.home.views.NotificationItem item) {
                try { if (item != null && item.contentIntent != null) item.contentIntent.send(); }
                catch (android.app.PendingIntent.CanceledException e) { android.util.Log.w("MapScreen", "notification gone: " + item.key); }
            }
        });
        devices.onCameraTap = this::openCameraOptions;
        devices.onIphoneNotification = this::onIphoneNotification;
        devices.cameraLocation = () -> mapModule.lastLocation;
        devices.onToggleMap = () -> getBottomNav().selectTab(BottomNavView.Tab.MAP);   // the devices' toggle
        devices.onBluetoothNeeded = activity::requestBluetoothPermissionsNow;   // asked before a device is added
        devices.onKeyPairing = this::startKeyPairing;   // a remote's key from its menu
        devices.onObdTap = this::openObdPanel;
        this.locationProvider = new LocationProvider(activity);
        // The odometer's totals drain the fuel range and move the maintenance km
        locationProvider.setTotalsListener((odometerKm, tripAKm, tripBKm, revision) -> devices.onOdometer(odometerKm, revision));
        // The home trip card shows the selected trip
        locationProvider.setUiSnapshotListener(trip -> {
            if (home.tripCard != null) home.tripCard.setValues(trip.distance, trip.totalTime, trip.travelTime, trip.stoppedTime, trip.ascent);
        });
        this.recordingManager = new GpxRecordingManager(activity, locationProvider, gpxStore);
        this.recordingPanel = new RecordingPanelView(activity); // the recording panel (below)
        recordingPanel.setListener(new RecordingViewCallbacks(this));
        recordingManager.setListener(new RecordingFeed());
        this.progressTracker = new GpxProgressTracker();
        this.surfaceCache = new SurfaceCache(activity);
        progressTracker.setSurfaceStore(surfaceCache);
        startGpxLayers(); // the library's files on the map
        gpxStore.preload(() -> {
            progressTracker.submitFiles(gpxStore.getAllFiles());
            gpxLayers.refreshAllLayers(gpxStore.getAllFiles());
        });
        this.mapDownloadManager = new MapDownloadManager(activity, new MapDataStore(activity), licenseChecker);
        mapDownloadManager.setListener(new MapDownloadFeed(this));   // the Wi-Fi question, progress, errors, the new map shown
        this.routerClient = new BRouterClient();
        routerClient.setEnvironment(activity, mapDownloadManager);
        routerClient.setRefreshListener(new RouteProgressListener(this)); // routing data fetched on demand
        // Community route suggestions only on a licensed unit.
        com.renvaren.dmdplayground.map.gpx.CommunityRouting.setAvailabilityCheck(communityCheck);
        com.renvaren.dmdplayground.map.gpx.CommunityRoutes.setLicenseGate(communityGate);
        this.routePlanner = new RoutePlanner(activity, routerClient, mapModule.getMapController(), new PlannerHost());
        startTrackNav(); // curve cues and routed turn-by-turn along a followed track
        startRouteAlerts(); // weather and fires along the followed route
        NavCore.instance().listeners.add(countryModules);   // the closures along a followed route
        this.routeSimulator = new com.renvaren.dmdplayground.map.RouteSimulator(mapModule.getFollowManager(), locationProvider);
        locationProvider.setListener(new LocationFeed());
        NavCore.instance().listeners.add(navServiceListener);
        NavCore.instance().listeners.add(sigTrackNav);
        this.remoteKeys = new RemoteKeyHandler(activity);
        remoteKeys.setController(new RemoteMapControl());
        this.joystick = new MapJoystick(activity);
        joystick.setMapView(mapModule.getMapController());
        startParts();
        // The POI slots search the .poi files beside the offline maps, along the followed track.
        this.poiManager = new com.renvaren.dmdplayground.map.PoiManager(activity);
        poiManager.setTrackProvider(progressTracker);
        poiManager.setPoiFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listPoiFiles(activity));
        this.poiCard = new com.renvaren.dmdplayground.map.views.AutoPoiCard(activity);
        poiManager.setListener((groups, raw, mode) -> {
            poiCard.onResults(groups, raw, mode);
            if (currentTab == BottomNavView.Tab.MAP && poiCard.getParent() == null) mapPanel().addView(poiCard,
                    new FrameLayout.LayoutParams(-2, -2, android.view.Gravity.TOP | android.view.Gravity.START));
        });
        android.content.Context app = activity.getApplicationContext();
        com.renvaren.dmdplayground.map.places.MyPlacesManager.getInstance(app).setFileSupplier(
                () -> com.renvaren.dmdplayground.map.offline.MapPreferences.listPoiFiles(app));
        this.placesLayer = new com.renvaren.dmdplayground.map.places.PlacesLayer(activity, mapModule.getMapController(), null, null);
        createOsmNotes();
        createOverlayCards();
        this.offlineSearch = new com.renvaren.dmdplayground.map.views.OfflineMapSearch(activity);
        offlineSearch.setPoiFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listPoiFiles(activity));
        offlineSearch.setGeocodeFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listGeocodeFiles(activity));
        checkMapUpdates();
        this.speedLimits = new com.renvaren.dmdplayground.map.SpeedLimitDetector(activity, this::openOfflineMapSources);
        speedLimits.setResultListener(result -> speedLimit = result);
        // The offline maps' speed cameras ahead of each fix alert as the speed limit does (km/h, as NavVoice reads it)
        this.speedCameras = new com.renvaren.dmdplayground.map.SpeedCameraDetector(activity, this::openOfflineMapSources);
        speedCameras.setListener((key, maxKmh, fix) -> alerts.onSpeedCamera(key, maxKmh, fix.hasSpeed() ? fix.getSpeed() * 3.6f : 0f));
        com.renvaren.dmdplayground.nav.NavCore.instance().publishSpeedCameraDetector(speedCameras);
        this.cameraGate = new com.renvaren.dmdplayground.alerts.CameraLegalityGate(activity);   // the fixes' country opens or closes the cameras
        this.mapToolbar = new com.renvaren.dmdplayground.map.MapToolbar(activity);
        mapToolbar.setListener(new MapActionListener(this));
        createOnlineLayersButton();
        if (getMapPrefs() != null && "auto".equals(getMapPrefs().getMapTheme())) applyAutoTheme();   // auto dark from the start
        // The follow and zoom buttons are built once the map is ready (its callback was handed nothing before).
        mapModule.setReadyCallback(() -> {
            listenToMapButtons();
            if (currentTab == BottomNavView.Tab.MAP) placeMapButtons(mapPanel());
        });
        bottomNav = new BottomNavView(activity, this::setMode);
        placeBars();
        selectTab(this, BottomNavView.Tab.MAP);
        // The first start shows the tour over the screen.
        if (shouldStartTour(this)) startFirstRunTour();
        // Once the map is ready (after what its readiness already runs), its trip-share button opens the trip panel
        Runnable whenReady = mapModule.readyCallback;
        mapModule.setReadyCallback(() -> {
            if (whenReady != null) whenReady.run();
            if (mapModule.getTripShareButton() != null) mapModule.getTripShareButton().setListener(new MapCallbacks(this));
            // The follow manager comes with the ready map: it follows the active track through tunnels, and the demo drive steers it.
            MapFollowManager follow = mapModule.getFollowManager();
            if (follow != null) follow.setTunnelSnapshotProvider(progressTracker::getActiveTrackLine);
            routeSimulator = new com.renvaren.dmdplayground.map.RouteSimulator(follow, locationProvider);
        });
    }

    /**
     * Creates the parts the program runs beside the screens and hands them what they read: the hub
     * client's token refresh, the signed-in rider's hub session, the classic data migration, the
     * hub home page's tiles, live events, road reports, profile switching and sync, spoken
     * guidance, the route filter of the avoided areas and the upload queue of saved places.
     */
    public final void startParts() {
        HubHttpClient.install(new HubAuthenticator(hubSession, hubApi));
        com.renvaren.dmdplayground.hub.SessionExpiredBus.addListener(sessionExpired);
        ContentModerationHelper.setApiService(hubApi);
        boolean signedIn = hubSession.hasValidToken();
        hubLocationStore = new HubLocationStore(activity);
        billing = new com.renvaren.dmdplayground.license.BillingManager(activity, licenseChecker);
        billing.startBilling();
        // On a DMD unit the start offers to register its serial with the signed-in account
        com.renvaren.dmdplayground.license.DeviceRegistration.maybePromptRegistration(activity, deviceRegistrar,
                activity.getPackageName(), hubSession.getUserEmail(), this::showRegistrationPrompt);
        if (MigrationChecker.isMigrationNeeded(activity)) {
            new MigrationChecker(activity, gpxStore, hubLocationStore, new MapDataStore(activity), hubApi,
                    hubSession, licenseChecker, new MigrationFeed()).start();
        }
        hubMenu.setListener(new HubTiles());
        // The hub panel's controller; its map side (HubCallbacks) is not in the build, so it runs without one
        hubController = new com.renvaren.dmdplayground.hub.HubController(activity, hubApi, chrome.getPrimaryPanel(), null,
                locationProvider::getLastLocation, activity::requestPhotoWithLocation);
        liveEventManager = new LiveEventManager(activity, new LiveEventLink());
        liveEventManager.restore();
        startLiveEventScreen();
        if (signedIn) {
            hubApi.getEventDay(new HubApiService.EventListCallback() {
                @Override
                @SuppressWarnings("unchecked")
                public void onResult(List events) {
                    liveEventManager.setEvents(events);
                }

                @Override
                public void onError(String error) { }
            });
            ProfileSyncManager profileSync = ProfileSyncManager.getInstanceWithAccount(activity, hubSession);
            profileSync.setMigrationListener(this::offerMigrationChoice);
            profileSync.start();
            getEventDay(this).start();
        }
        catalogUploader = new com.renvaren.dmdplayground.profile.ProfileCatalogUploader(activity, hubSession);
        catalogUploader.uploadIfNeeded("launch");
        startSignatureSync();
        riderReports = RiderReportsManager.getInstance(activity);
        riderReports.setTokenProvider(hubSession::getAuthToken);
        riderReports.addListener(this::drawRiderReports); // the reports on the map (below)
        autoSwitcher = new AutoSwitcher(activity, mainHandler, new ProfileSwitch());
        autoSwitcher.scanProfiles();
        ProfileManager.getInstance(activity).addListener(profileRefresh);
        navVoice = new NavVoice(activity);
        alerts.setMessageSink(navVoice::speakMessage);   // the rider alerts are spoken
        trackWarnings = new com.renvaren.dmdplayground.alerts.GpxWarningSettings(activity);
        progressTracker.setProgressListener(snapshot -> {
            trackNav.onTick(snapshot);
            NavCore.instance().updateProgress(snapshot);
            Location fix = locationProvider.getLastLocation();
            navVoice.onPositionUpdate(snapshot, fix != null ? fix.getSpeed() : 0f);
            rerouteIfOff(snapshot, fix);
            trackAlerts(snapshot);
        });
        BRouterClient.setAvoidSource(AvoidsManager.createRouteFilter(activity));
        // The avoid zones follow the rider's hub account (edits pushed, the hub's pulled)
        avoidsSync = new com.renvaren.dmdplayground.hub.AvoidsSync(activity, hubApi, hubSession);
        if (signedIn) avoidsSync.triggerSync();
        avoidsOverlay = new com.renvaren.dmdplayground.map.avoids.AvoidsOverlay(activity, mapModule.getMapController(), null);
        avoidsOverlay.start();
        // The rider's hub GeoPDF maps are mirrored on the device at the signed-in start
        if (signedIn) new Thread(() -> com.renvaren.dmdplayground.hub.GeoPdfHubSync.syncMaps(activity, hubApi), "dmd-geopdf-hub").start();
        locationUploads = new LocationUploadQueue(activity, hubApi, hubSession, hubLocationStore);
        locationUploads.setEnabled(signedIn);
        locationUploads.setListener(hubController); // a place uploaded while its editor is open takes its hub id
        if (signedIn) {
            new Thread(() -> {
                locationUploads.seedFromStore();
                mainHandler.post(locationUploads::triggerUpload);
            }, "dmd-place-uploads").start();
        }
        groupDrawings = new GroupDrawings(activity, hubApi, groupSession, new HubCallbackAdapter(this));
        HubPinStore pinStore = new HubPinStore(activity, hubApi);
        for (HubPinCategory category : HubPinCategory.values()) {
            hubPins.add(new HubPinOverlay(activity, category, mapModule.getMapController(), pinStore,
                    () -> mapModule.getMapController().updateMap(true),
                    pin -> showLocation(pin.latitude, pin.longitude, pin.title, null)));
        }
        android.content.IntentFilter storage = new android.content.IntentFilter(android.content.Intent.ACTION_MEDIA_MOUNTED);
        storage.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
        storage.addAction(android.content.Intent.ACTION_MEDIA_REMOVED);
        storage.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
        storage.addDataScheme("file");
        activity.registerReceiver(storageReceiver, storage, android.content.Context.RECEIVER_EXPORTED);
        // The device links follow the adapter, the screen, the power and the bonds
        android.content.IntentFilter links = new android.content.IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
        for (String action : new String[]{android.content.Intent.ACTION_SCREEN_ON, android.content.Intent.ACTION_POWER_CONNECTED,
                android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED, android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED,
                android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED}) links.addAction(action);
        activity.registerReceiver(reconnectReceiver, links, android.content.Context.RECEIVER_NOT_EXPORTED);
        // The hub's sync cursor, polled while signed in, runs the location sync.
        appUpdates = new AppUpdateManager(activity);
        // The silent automatic update check of each start: an update found is offered in its dialog.
        appUpdates.checkForUpdate(new UpdateDialogListener(this));
        // The side apps (LoRa, buttons, SOS, ...) update silently where the installer proxy is present.
        com.renvaren.dmdplayground.utils.SideAppUpdater.getInstance().checkForUpdates(activity);
        hubLocationSync = new HubLocationSync(hubApi, hubLocationStore, hubSession);
        hubLocationSync.setSyncListener(new HubLocationSyncCallback(this)); // the synced places on the map,
        com.renvaren.dmdplayground.hub.LocationImageCache placePhotos = new com.renvaren.dmdplayground.hub.LocationImageCache(activity);
        hubLocationSync.setThumbnailCache(placePhotos); // their photos fetched by the sync and drawn on their pins
        gpxLayers.setHubLocationImageCache(placePhotos);
        hubLocationSync.loadCachedLocations(); // the places stored before are pinned at once, the cursor moved or not
        hubCursor = new SyncCursorTracker(activity, hubApi);
        hubCursor.registerHandler("locations", hubLocationSync::runSync);
        if (signedIn) hubCursor.startPeriodicSync(60_000L);
        checkHubDestination();
        hubGpxSync = new com.renvaren.dmdplayground.hub.HubGpxSyncManager(activity, hubApi, hubSession, gpxStore);
        hubGpxSync.setListener(new HubGpxFeed());
        // The Event Day's files and its ended shares are the Event Day's to keep or drop.
        hubGpxSync.setEventDayFileIds(() -> {
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (EventDayEvent event : getEventDay(this).events()) {
                for (EventDayEvent.EventDayFile file : event.gpxFiles()) ids.add(file.fileId);
            }
            return ids;
        });
        hubGpxSync.setEndedEventShares(new com.renvaren.dmdplayground.hub.HubGpxSyncManager.EndedEventShares() {
            @Override public boolean isEnded(String shareToken, String lastKnownFileId) {
                return getEventDay(MapScreen.this).isEndedEventShare(shareToken, lastKnownFileId);
            }
            @Override public void onListed(java.util.Set<String> grantedTokens) {
                getEventDay(MapScreen.this).onCollectedSharesListed(grantedTokens);
            }
        });
        hubGpxSync.sync();
        if (signedIn) hubGpxSync.startPeriodicSync(60_000L);
        recordingUploads = new com.renvaren.dmdplayground.recording.RecordingUploader(activity, hubApi, hubSession, gpxStore);
        recordingUploads.processQueue();
        // The ride photos queued on the unit go up through the hub client while a hub account is signed in.
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.getInstance(activity).start(hubApi, hubSession::hasValidToken, null);
        // With the screen off and the bike still, GPS, the profile switcher and the hub polling rest.
        activityGate = new ActivityGate(activity, new ServiceLifecycleHandler(this));
        activityGate.start();
        activity.getSystemService(android.net.ConnectivityManager.class).registerDefaultNetworkCallback(uploadsNetwork);
        activity.getSystemService(android.net.ConnectivityManager.class).registerDefaultNetworkCallback(routingNetwork);
    }

    /** A storage card came or went: the maps' storage root is found again and the offline maps re-read. */
    public final MapBroadcastReceiver storageReceiver = new MapBroadcastReceiver(this);

    public static void refreshStorageInfo(MapScreen screen) {
        screen.mapDownloadManager.invalidateFreeSpace();
    }

    public static void refreshMapLayers(MapScreen screen) {
        MapLayerManager layers = screen.mapModule.getRasterLayer();
        if (layers != null && layers.getOfflineMaps() != null) layers.getOfflineMaps().reload();
        screen.poiManager.setPoiFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listPoiFiles(screen.activity));
        screen.offlineSearch.setPoiFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listPoiFiles(screen.activity));
        screen.offlineSearch.setGeocodeFiles(com.renvaren.dmdplayground.map.offline.MapPreferences.listGeocodeFiles(screen.activity));
    }

    public static AutoSwitcher getAutoSwitcher(MapScreen screen) {
        return screen.autoSwitcher;
    }

    public static HubLocationStore getHubLocationStore(MapScreen screen) {
        return screen.hubLocationStore;
    }

    // What HubCallbackAdapter (the group drawings' host) hands on.

    public void showToast(String message) {
        DMDApplication.showToast(message);
    }

    public static android.content.Context getHostContext(MapScreen screen) {
        return screen.activity;
    }

    public static DialogManager getDialogHost(MapScreen screen) {
        return screen.dialogManager;
    }

    public static LocationProvider getLocationSource(MapScreen screen) {
        return screen.locationProvider;
    }

    public static void moveCameraTo(MapScreen screen, double latitude, double longitude) {
        screen.mapModule.moveTo(latitude, longitude, PLACE_ZOOM);
    }

    /**
     * Shows a drawing on the map: the map fits the drawing's bounds ({@code [minLat, minLng, maxLat,
     * maxLng]}); a pin is shown at place zoom.
     */
    public static void drawPath(MapScreen screen, double[] bounds, boolean pin) {
        org.oscim.map.Map map = screen.mapModule.getMapController();
        if (map == null || bounds == null || bounds.length < 4) return;
        if (pin || map.getWidth() <= 0 || map.getHeight() <= 0) {
            moveCameraTo(screen, (bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2);
            return;
        }
        org.oscim.core.MapPosition position = new org.oscim.core.MapPosition();
        position.setByBoundingBox(new org.oscim.core.BoundingBox(bounds[0], bounds[1], bounds[2], bounds[3]),
                map.getWidth(), map.getHeight());
        map.setMapPosition(position);
        map.updateMap(true);
    }

    /** A panel with a title, a body and a row of coloured buttons over the screen. */
    @SuppressWarnings("unchecked")
    public static void showOptionsDialog(MapScreen screen, String title, View content, List buttons,
                                         List colors, boolean dismissOnBackdrop) {
        View root = screen.activity.findViewById(android.R.id.content);
        if (!(root instanceof FrameLayout)) return;
        screen.dialogManager.showOverlayPanel((FrameLayout) root, title, content, buttons, colors, null);
    }

    /** The hub GPX sync's imports, updates and removals reach the map's file list: as the start's files, an
     *  imported or updated file is drawn (again), a replaced or removed one (or a collected copy let go) leaves the map, and the open library lists them. */
    public final class HubGpxFeed implements com.renvaren.dmdplayground.hub.HubGpxSyncManager.SyncListener {
        @Override public void onFileImported(GpxFile gpxFile) { show(gpxFile, null); }
        @Override public void onFileUpdated(GpxFile gpxFile, String oldId, boolean bytesChanged) { show(gpxFile, oldId); }
        @Override public void onFileRemoved(String fileId) { show(null, fileId); }
        @Override public void onSyncComplete() { }
        // A collected copy switched off or dropped on the hub leaves the map and the library (as a hidden or deleted own
        // file does; the sync keeps the bytes of one switched off), unless its row changed meanwhile.
        @Override public void onCollectionCopyRemoved(String localId, String hubId, boolean deleted) {
            GpxFile f = gpxStore.findById(localId);
            if (f == null || hubId == null || !hubId.equals(f.getHubGpxId()) || !f.isHubCollectionCopy() || f.isHubGroupCopy()
                    || f.isRecording() || f.isNavigation() || f.isDirty()) return;
            gpxStore.removeFile(localId);
            show(null, localId);
        }

        void show(GpxFile file, String goneId) {
            if (goneId != null) gpxLayers.removeFileFromMap(goneId);
            if (file != null) gpxLayers.updateFileVisibility(file);
            progressTracker.submitFiles(gpxStore.getAllFiles());
            refreshGpxFolders();
        }
    }

    /** The classic launcher's data carried over: the imported files and places show, the rider is told. */
    public final class MigrationFeed implements MigrationChecker.MigrationCallback {
        @Override public void onLocationsMigrated() { }
        @Override public void onGpxImported() { progressTracker.submitFiles(gpxStore.getAllFiles()); }
        @Override public void onMapsAdopted(int mapCount, long sidecarBytes) { refreshMapList(); }
        @Override public void showStatus(String status) { DMDApplication.showToast(status); }
        @Override public void showSummary(String summary) { showMessage(activity.getString(R.string.migration_done), summary); }
        @Override public void refreshMapList() {
            if (mapModule.getRasterLayer() != null) mapModule.getRasterLayer().ensureOfflineMaps();
        }
    }

    // ---- what hub.signature.SigTrackTestHarness reads of the screen (the signature tracks' self-test) ----
    public SigTrackTracker getSignatureTrackTracker() { return sigTracks; }
    public com.renvaren.dmdplayground.hub.SignatureTrackApi getSignatureTrackApi() { return sigTrackApi; }
    /** The hub's signature-track client, made by startSignatureSync. */
    public com.renvaren.dmdplayground.hub.SignatureTrackApi sigTrackApi;

    // ---- the profile sync's migration conflict ----

    /** While set, the migration conflict is being asked (its dialog is up): no second offer. */
    public boolean migrationDialogShowing;

    /**
     * The hub account already holds profiles while this device's own (or the classic launcher's
     * migrated) profiles wait: the rider keeps this device's or takes the hub's (MigrationDialogListener).
     */
    public void offerMigrationChoice(List<org.json.JSONObject> hubSlots, boolean classicMigrationPending) {
        View content = activity.findViewById(android.R.id.content);
        if (migrationDialogShowing || dialogManager.isShowing() || !(content instanceof FrameLayout)) return;
        migrationDialogShowing = true;
        dialogManager.showConfirm((FrameLayout) content, activity.getString(R.string.migration_conflict_title),
                activity.getString(classicMigrationPending ? R.string.migration_conflict_classic
                        : R.string.migration_conflict_device, hubSlots.size()),
                activity.getString(R.string.migration_keep_device), activity.getString(R.string.migration_use_hub),
                null, new MigrationDialogListener(this));
    }

    public static void setMigrationDialogShowing(MapScreen screen, boolean showing) {
        screen.migrationDialogShowing = showing;
    }

    /** A dialog closed without an answer: the in-screen dialogs leave nothing else to undo. */
    public static void onDialogDismissed(MapScreen screen) {
    }

    // ---- the settings catalog sent to the hub ----

    /** Sends the hub the settings catalog its profiles are written in, at each start: once per version, again when
     *  the catalog changed, never while signed out (the uploader's own rules). */
    public com.renvaren.dmdplayground.profile.ProfileCatalogUploader catalogUploader;

    // ---- the app's self-update ----

    /** Asks the update server for a newer build and installs it. */
    public AppUpdateManager appUpdates;
    /** The newer version the update server offers; null until one is found. */
    public String availableUpdateVersion;
    /** The settings menu while it is open: the update check's status shows on its update row. */
    public SettingsView appSettingsModule;

    /** A newer build is offered: downloaded and handed to the installer once the rider agrees. */
    public void showUpdateDialog(String versionName) {
        View content = activity.findViewById(android.R.id.content);
        if (dialogManager.isShowing() || !(content instanceof FrameLayout)) return;
        dialogManager.showConfirm((FrameLayout) content, activity.getString(R.string.app_update_title),
                activity.getString(R.string.app_update_message_version, versionName), activity.getString(R.string.app_update_install),
                activity.getString(R.string.app_update_later), null, new DialogManager.ConfirmCallback() {
                    @Override public void onPositive() { appUpdates.downloadApk(new UpdateDownload()); }
                    @Override public void onNegative() { }
                });
    }

    /** The update's download: the rider hears when it waits for Wi-Fi or fails; the installer takes over after. */
    public final class UpdateDownload implements AppUpdateManager.DownloadListener {
        @Override public void onProgress(int percent) { }
        @Override public void onDownloaded() { }
        @Override public void onReadyToInstall() { }
        @Override public void onWaitingForWifi() { DMDApplication.showToast(activity.getString(R.string.app_update_waiting_wifi)); }
        @Override public void onError(String message) { DMDApplication.showToast(activity.getString(R.string.app_update_failed, message)); }
        @Override public void onCancelled() { }
    }

    // ---- the root package's map handlers: the group shortcut's (MapEventHandler), the point card's (MapPointInfoListener) ----

    /** The map's group shortcut: a tap opens the active group's screen, a long press the riders live on the hub. */
    public static void handleGroupShortcutClick(MapScreen screen) { screen.openGroupScreen(); }
    public static void handleGroupShortcutLongClick(MapScreen screen) { screen.showLiveRides(); }

    // The point card's listener (MapPointInfoListener, made by openPointCard): navigate, a planned route to the point,
    // a waypoint of the plan, save, the place forms (editPoint / handleFuelOrHours).
    /** The name of the card closed last: the navigation's destination is named by it. */
    public String closedCardName;

    public static void dismissPointInfo(MapScreen screen) {
        screen.closedCardName = screen.pointPanel != null ? screen.pointPanel.name : null;
        closeOverlay(screen);
    }
    public static void navigateTo(MapScreen screen, double lat, double lon) { screen.navigateTo(lat, lon, screen.closedCardName); }
    /** The card's Back closes it. */
    public static void onBackPressed(MapScreen screen) { closePointCard(screen); }
    /** A planned route from the fix to the point, in the route planner. */
    public static void showRouteTo(MapScreen screen, double lat, double lon) {
        closeOverlay(screen);
        if (screen.routePlanner == null) return;
        Location here = screen.locationProvider.getLastLocation();
        screen.routePlanner.startNew();
        if (here != null) screen.routePlanner.addAnchor(new org.oscim.core.GeoPoint(here.getLatitude(), here.getLongitude()));
        screen.routePlanner.addAnchor(new org.oscim.core.GeoPoint(lat, lon));
    }
    /** The point joins the plan only while the planner's editor is open. */
    public boolean addWaypointAt(double lat, double lon, String name) {
        boolean added = routePlanner != null && routePlanner.isEditorActive();
        if (added) routePlanner.addAnchor(new org.oscim.core.GeoPoint(lat, lon));
        return added;
    }
    public static com.renvaren.dmdplayground.map.views.MapPointInfoPanel getPointPanel(MapScreen screen) { return screen.pointPanel; }
    /** Save: the card closes on the point kept to save; the quick-save panel opens on it once the map tab shows. */
    public static void recordLocation(MapScreen screen, double lat, double lon) {
        closeOverlay(screen);
        screen.setPendingLocation(lat, lon);
    }
    public static boolean hasFlag(MapScreen screen, String feature) { return screen.isFeatureAllowed(feature); }
    /** Runs the task over the map, the map tab shown first when no map is on the screen. */
    public static void runWhenReady(MapScreen screen, Runnable task) {
        if (!screen.mapPanel().isShown()) selectTab(screen, BottomNavView.Tab.MAP);
        task.run();
    }
    public static void saveLocation(MapScreen screen, double lat, double lon) {
        screen.pendingLocation = null;
        screen.openLocation(lat, lon);
    }
    /** A looked-up point shows its card. */
    public static void onPoiLookup(MapScreen screen, FrameLayout container, double lat, double lon, boolean isHere) {
        openPointCard(screen, lat, lon, new java.util.LinkedHashMap<>());
    }
    /** "Place here": the place is saved at the point. */
    public static void addPlaceAction(MapScreen screen, String label, String address, double lat, double lon, String actionKey,
                                      java.util.Map extras, boolean isOpen) { screen.openLocation(lat, lon); }
    public static void copyPlaceName(MapScreen screen, double lat, double lon, String name) {
        ((android.content.ClipboardManager) screen.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText(name, name));
    }
    /** The place's other forms, its details page and its route actions are not in this build. */
    public static void handlePlaceAction(MapScreen screen, FrameLayout container, double lat, double lon, String label,
                                         String address, boolean isOpen) { screen.settingsPageUnavailable(); }
    public static void showMoreInfo(MapScreen screen, double lat, double lon) { screen.settingsPageUnavailable(); }
    public static void handleRouteAction(MapScreen screen, FrameLayout container, double lat, double lon, String label,
                                         String address, java.util.Map extras, boolean isOpen) { screen.settingsPageUnavailable(); }

    // ---- the settings menu: MenuActionHandler picks the page ----

    /** Where a panel was opened from (the map's report and settings panels go back there). */
    public enum ImproveReport { QUICK_ACTIONS, SHORTCUT, GPX, SEARCH, SETTINGS }

    /** The settings menu's rows and search results, handed to their pages. */
    public MenuActionHandler settingsMenu;

    /**
     * Opens the settings menu over the tab's screen; its search reads the settings index and back
     * closes the innermost layer (search, sub-page, then the menu).
     */
    public static void openSettings(MapScreen screen) {
        SettingsView menu = new SettingsView(screen.activity, false);
        screen.settingsMenu = new MenuActionHandler(screen);
        menu.setListener(screen.settingsMenu);
        menu.setItemsSupplier(() -> SearchIndex.buildResults(screen.activity, key -> true));
        if (screen.availableUpdateVersion != null) {
            menu.setUpdateStatus(screen.activity.getString(R.string.app_settings_update_available, screen.availableUpdateVersion));
        }
        screen.appSettingsModule = menu;
        screen.showSettingsPage(menu.getRootView());
        screen.activity.setBackHandlerEnabled(true);
    }

    public static SettingsView getSettingsView(MapScreen screen) {
        return screen.appSettingsModule;
    }

    /** A settings page (or the menu, or a hub page) fills the primary panel. */
    public final void showSettingsPage(View page) {
        placePortraitMap(null);
        FrameLayout panel = chrome.getPrimaryPanel();
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
        panel.removeAllViews();
        panel.addView(page, new FrameLayout.LayoutParams(-1, -1));
        mapModule.setCovered(true);
    }

    /** Back from a settings page: the menu again. */
    public final void backToSettings() {
        if (appSettingsModule != null) showSettingsPage(appSettingsModule.getRootView());
        else if (mapSettingsGroup != null) showMapSettingsGroup(this, mapSettingsGroup);   // a map section's page
    }

    public static void closeSettings(MapScreen screen) {
        if (screen.appSettingsModule == null) return;
        screen.appSettingsModule = null;
        screen.settingsMenu = null;
        screen.activity.setBackHandlerEnabled(false);
        screen.chrome.getPrimaryPanel().removeAllViews();
        screen.setMode(screen.currentTab);
    }

    public static void dismissSettingsSearch(MapScreen screen) {
        if (screen.appSettingsModule != null && screen.appSettingsModule.isSearchMode()) screen.appSettingsModule.closeSearch();
    }

    /** A search result opens the page of the setting it names: the index's keys are paths ("global/audio",
     *  "global/display/font", "map/gpx_nav"), the menu's rows the page under "global" or the section's root. */
    public static void openSearchResult(MapScreen screen, SearchTextMatcher.SearchItem item) {
        if (screen.settingsMenu == null) return;
        String[] path = item.resultKey.split("/");
        String page = path.length < 2 || !"global".equals(path[0]) ? "root_" + path[0]
                : "theme".equals(path[1]) ? "app_theme" : "localization".equals(path[1]) ? "localizations" : path[1];
        // The OBD alarms open the OBD settings page; a map result opens its page in the map section.
        if ("devices/alarms".equals(item.resultKey)) screen.openObdSettings();
        else screen.settingsMenu.onItemSelected(page);
        if ("map".equals(path[0]) && path.length > 1) openMapSettingsPage(screen, item.resultKey);
        // A setting inside the page is found on it, scrolled to and flashed.
        if (path.length > 2) SearchHighlighter.highlightText(screen.chrome.getPrimaryPanel(), null, item.title);
    }

    public static void showHome(MapScreen screen) {
        selectTab(screen, BottomNavView.Tab.HOME);
    }

    public static void showRoadbook(MapScreen screen) {
        selectTab(screen, BottomNavView.Tab.ROADBOOK);
    }

    /** The map tab, then what was asked of it. */
    public static void switchToMap(MapScreen screen, ImproveReport origin, Runnable then) {
        selectTab(screen, BottomNavView.Tab.MAP);
        if (then != null) then.run();
    }

    /** The theme page: the app's theme mode and the light map are stored and applied at once. */
    public static void showThemeSettings(MapScreen screen) {
        String[] keys = {"dark", "light", "auto", "app"};
        ThemeSelectorView page = new ThemeSelectorView(screen.activity, keys[AppTheme.getMode()], !AppTheme.isMapDark());
        page.setListener(new ThemeSelectorView.Listener() {
            @Override public void onThemeSelected(String theme) {
                AppTheme.setMode(screen.activity, java.util.Arrays.asList(keys).indexOf(theme));
                screen.onMinorConfigurationChange();
            }
            @Override public void onToggleChanged(boolean useLightMap) { AppTheme.setMapDark(!useLightMap); }
            @Override public void onBackClicked() { screen.backToSettings(); }
        });
        screen.showSettingsPage(page.getView());
    }

    /** The audio page: the voice guidance follows its changes and its test speaks. */
    public static void showAudioSettings(MapScreen screen) {
        AudioSettingsView page = new AudioSettingsView(screen.activity);
        page.setListener(new AudioSettingsView.Listener() {
            @Override public void onBack() { screen.backToSettings(); }
            @Override public void onNavVoiceVolumeChanged(float value) { }
            @Override public void onTestVoice() { screen.navVoice.speakTestVoice(3, false, 500, false); }
            @Override public void onChanged() { screen.navVoice.onSettingChanged(); screen.speedVolume.refreshEnabled(); }
        });
        screen.showSettingsPage(page.getRootView());
    }

    /** The update row asks the update server again; its summary tells the answer. */
    public static void showAppUpdate(MapScreen screen) {
        screen.appUpdates.checkForUpdate(new VersionCheckListener(screen));
    }

    /** Pages whose screens are not in this build: the rider is told. */
    public final void settingsPageUnavailable() {
        DMDApplication.showToast(activity.getString(R.string.settings_page_unavailable));
    }

    /** The background activity, speedometer menu and app sections pages, the settings
     *  catalog's settings of their categories (profile.SettingsCatalog), kept for the active profile. */
    public static void showBackgroundActivitySettings(MapScreen screen) { showCatalogPage(screen, ResourceIds2.i0, "global.background"); }
    public static void showSpeedoMenuSettings(MapScreen screen) { showCatalogPage(screen, ResourceIds2.w0, "global.menu_speedo"); }
    public static void showAppSectionsSettings(MapScreen screen) { showCatalogPage(screen, ResourceIds2.E0, "global.sections"); }

    public static void showCatalogPage(MapScreen screen, int title, String category) {
        screen.showSettingsPage(new com.renvaren.dmdplayground.views.CatalogSettingsPage(screen.activity,
                screen.activity.getString(title), screen::backToSettings).addCatalog(category).getView());
    }

    /** The two user speed alerts (map/warnings/user_speed): each one's switch, limit, flash and voice, in the alerts' settings. */
    public static void showUserSpeedSettings(MapScreen screen) {
        com.renvaren.dmdplayground.alerts.MapWarningSettings w = screen.alerts.getSettings();
        com.renvaren.dmdplayground.views.CatalogSettingsPage page = new com.renvaren.dmdplayground.views.CatalogSettingsPage(
                screen.activity, screen.activity.getString(ResourceIds2.I61), screen::backToSettings);
        page.addSwitch(screen.activity.getString(R.string.user_speed_alert, 1), w.isUserSpeed1Enabled(), w::setUserSpeed1Enabled);
        page.addNumber(screen.activity.getString(R.string.user_speed_limit), w.getUserSpeed1Limit(), w::setUserSpeed1Limit);
        page.addSwitch(screen.activity.getString(R.string.user_speed_flash), w.isUserSpeed1Flash(), w::setUserSpeed1Flash);
        page.addSwitch(screen.activity.getString(R.string.user_speed_voice), w.isUserSpeed1Voice(), w::setUserSpeed1Voice);
        page.addSwitch(screen.activity.getString(R.string.user_speed_alert, 2), w.isUserSpeed2Enabled(), w::setUserSpeed2Enabled);
        page.addNumber(screen.activity.getString(R.string.user_speed_limit), w.getUserSpeed2Limit(), w::setUserSpeed2Limit);
        page.addSwitch(screen.activity.getString(R.string.user_speed_flash), w.isUserSpeed2Flash(), w::setUserSpeed2Flash);
        page.addSwitch(screen.activity.getString(R.string.user_speed_voice), w.isUserSpeed2Voice(), w::setUserSpeed2Voice);
        screen.showSettingsPage(page.getView());
    }

    /** The waypoint alert (map/warnings/waypoint_proximity): its switch, distance, flash, voice, speedometer and repeats
     *  in GpxWarningSettings, the choices as the settings catalog offers them (gpx.warnings.waypoint_proximity). */
    public static void showWaypointProximitySettings(MapScreen screen) {
        GpxWarningSettings w = screen.trackWarnings;
        java.util.Map<String, List<com.renvaren.dmdplayground.profile.SettingsCatalog.Option>> options = new java.util.HashMap<>();
        for (com.renvaren.dmdplayground.profile.SettingsCatalog.Setting s : com.renvaren.dmdplayground.profile.SettingsCatalog.buildSettings(screen.activity)) {
            if ("gpx.warnings.waypoint_proximity".equals(s.category)) options.put(s.key, s.options);
        }
        com.renvaren.dmdplayground.views.CatalogSettingsPage page = new com.renvaren.dmdplayground.views.CatalogSettingsPage(
                screen.activity, screen.activity.getString(ResourceIds2.Gm), screen::backToSettings);
        page.addSwitch(screen.activity.getString(R.string.gpx_warning_waypoint_proximity_enable), w.isWaypointProximityEnabled(), w::setWaypointProximityEnabled);
        page.addChoice(screen.activity.getString(R.string.gpx_warning_waypoint_proximity_distance), options.get("waypoint_proximity_distance_m"),
                String.valueOf(w.getWaypointProximityDistanceM()), v -> w.setWaypointProximityDistanceM(Integer.parseInt(v)));
        page.addSwitch(screen.activity.getString(R.string.gpx_warning_blink_led), w.isWaypointProximityFlash(), w::setWaypointProximityFlash);
        page.addSwitch(screen.activity.getString(R.string.gpx_warning_voice), w.isWaypointProximityVoice(), w::setWaypointProximityVoice);
        page.addSwitch(screen.activity.getString(R.string.gpx_warning_waypoint_proximity_speedo), w.isWaypointProximitySpeedo(), w::setWaypointProximitySpeedo);
        page.addChoice(screen.activity.getString(R.string.gpx_warning_waypoint_proximity_repeat), options.get("waypoint_proximity_repeat"),
                String.valueOf(w.getWaypointProximityRepeat()), v -> w.setWaypointProximityRepeat(Integer.parseInt(v)));
        page.addChoice(screen.activity.getString(R.string.gpx_warning_waypoint_proximity_repeat_delay), options.get("waypoint_proximity_repeat_delay_s"),
                String.valueOf(w.getWaypointProximityRepeatDelayS()), v -> w.setWaypointProximityRepeatDelayS(Integer.parseInt(v)));
        screen.showSettingsPage(page.getView());
    }

    /** The GPX line's look (map/gpx_nav/line_appearance): paved and unpaved stretches, slope colours and the warnings
     *  of steep and unpaved stretches ahead, in the GPX layers. */
    public static void showGpxLineSettings(MapScreen screen) {
        com.renvaren.dmdplayground.map.gpx.GpxMapLayerManager gpx = screen.gpxLayers;
        com.renvaren.dmdplayground.views.CatalogSettingsPage page = new com.renvaren.dmdplayground.views.CatalogSettingsPage(
                screen.activity, screen.activity.getString(ResourceIds2.Bf), screen::backToSettings);
        page.addSwitch(screen.activity.getString(R.string.gpx_show_paved_unpaved), gpx.isShowPavedUnpaved(), gpx::setShowPavedUnpaved);
        page.addSwitch(screen.activity.getString(R.string.gpx_use_slope_coloring), gpx.isUseSlopeColoring(), gpx::setUseSlopeColoring);
        page.addSwitch(screen.activity.getString(R.string.gpx_slope_warnings), gpx.isShowSlopeWarnings(), gpx::setShowSlopeWarnings);
        page.addSwitch(screen.activity.getString(R.string.gpx_unpaved_warnings), gpx.isShowUnpavedWarnings(), gpx::setShowUnpavedWarnings);
        screen.showSettingsPage(page.getView());
    }
    public static void showAutoProfileSettings(MapScreen screen) { screen.autoSwitcher.showSettings(screen.activity); }
    public static void showApkNotice(MapScreen screen, boolean fromSettings) { screen.settingsPageUnavailable(); }
    /** The map data page: where the offline maps are kept; once moved, the map re-reads them. */
    public static void showMapData(MapScreen screen) {
        com.renvaren.dmdplayground.map.views.MapDataPage data = new com.renvaren.dmdplayground.map.views.MapDataPage(screen.activity, () -> {
            refreshStorageInfo(screen);
            refreshMapLayers(screen);
        }, screen::backToSettings);
        // its child in the settings index: the maps' downloads
        data.root.addView(SettingsRowFactory.createNavRow(screen.activity, screen.activity.getString(ResourceIds2.ro0),
                null, null, v -> showMapDownloads(screen)));
        screen.showSettingsPage(data.getView());
    }
    // ---- the network's return (NetworkAvailabilityCallback, registered at the start): the paused map
    // downloads resume, the pending routing tiles are fetched again, and the routes are calculated again ----
    public final NetworkAvailabilityCallback routingNetwork = new NetworkAvailabilityCallback(this);

    /** Hub-fed views of the other version's map (its route and map overlays), reloaded when the network is back;
     *  the v4 map has none of them, so none stands here. Its hub place layers are HubPlacePins (getHubPlacePins). */
    public interface HubFedView { void reloadHubData(); }
    public static HubFedView getRouteOverlay(MapScreen screen) { return null; }
    public static HubFedView getMapOverlay(MapScreen screen) { return null; }

    /** Routes flagged as failed are tried again from the start, without waiting out the backoff. */
    public static void resetRoutingFlags(MapScreen screen) {
        screen.failedRoutes.clear();
        screen.routeBackoff.reset();
    }

    /** Runs after the delay, once the GPX library is loaded. */
    public static void runWhenReady(MapScreen screen, int delayMs, Runnable task) {
        screen.mainHandler.postDelayed(() -> screen.gpxStore.runWhenLoaded(task), delayMs);
    }

    /** New routing data: the routes that have no line yet are calculated again. */
    public static void syncRoutes(MapScreen screen) { refreshRouteLegs(screen); }

    /** The routing state changed (tiles fetched, network lost): the route layers are drawn again. */
    public static void refreshRouting(MapScreen screen) { refreshRouteOverlays(screen); }

    /** A file of the library is drawn again on the map with its current lines. */
    public static void reloadTrack(MapScreen screen, GpxFile file) {
        if (screen.gpxLayers != null) screen.gpxLayers.updateFileVisibility(file);
    }

    /** The hub's GPX library is synced and the live event's unread counts read again. */
    public static void refreshHubData(MapScreen screen) {
        if (screen.hubGpxSync != null) screen.hubGpxSync.sync();
        screen.refreshHubUnread();
    }

    // A hub group file's share (ShareFileCallback), the GPX share's sheet (shareGpxFile) for any type
    /** A file of the cache of that type goes to the share sheet (a hub group file: ShareFileCallback). */
    public static void launchShare(MapScreen screen, File file, String name, String mime) {
        Uri uri = androidx.core.content.FileProvider.getUriForFile(screen.activity, screen.activity.getPackageName() + ".fileprovider", file);
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType(mime).putExtra(android.content.Intent.EXTRA_STREAM, uri)
                .putExtra(android.content.Intent.EXTRA_SUBJECT, name)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        screen.activity.startActivity(android.content.Intent.createChooser(send, screen.activity.getString(R.string.share_file_with)));
    }

    // ---- the SD card prompt's answers (SdRootResolveCallback: maps to the card; SdRootResolver: back inside) ----

    /** The maps folder moves from one root to the other; once moved, {@code mode} names the root and the map re-reads
     *  its files. A failed move keeps the maps and the mode where they were (as the map data page does). */
    public void applyStorageRoot(File from, File to, String mode) {
        if (to == null) return;
        new com.renvaren.dmdplayground.map.offline.MapStorageMigrator().migrateAsync(from, to,
                new com.renvaren.dmdplayground.map.offline.MapStorageMigrator.MigrationListener() {
                    @Override public void onProgress(int percent, long copiedBytes, long totalBytes) { }
                    @Override public void onFinished(boolean success, String error) {
                        if (!success) { showToast(error); return; }
                        com.renvaren.dmdplayground.map.offline.MapStorageLocator.setStorageMode(activity, mode);
                        refreshStorageInfo(MapScreen.this);
                        refreshMapLayers(MapScreen.this);
                    }
                });
    }
    public static void applyMapRoot(MapScreen screen, File from, File to, String mode) { screen.applyStorageRoot(from, to, mode); }
    public static void onSdRootMissing(MapScreen screen) { screen.showToast(screen.activity.getString(R.string.no_sd_card_error)); }
    public static void showOpenSource(MapScreen screen) { screen.settingsPageUnavailable(); }
    // ---- the settings' map section (Settings -> Map, the route toolbar's Warnings):
    // the settings index's groups under "map" as rows, each opening its built page; Back goes up a level ----

    /** The map section's group listed last: a page opened from it goes back to it. */
    public String mapSettingsGroup;

    public static void showMapSettings(MapScreen screen) { showMapSettingsGroup(screen, "map"); }

    /** One group of the index: its child groups as rows, titled and summed up from the index's ids. */
    public static void showMapSettingsGroup(MapScreen screen, String group) {
        screen.mapSettingsGroup = group;
        ScrollView page = new ScrollView(screen.activity);
        page.setBackgroundColor(AppTheme.background());
        LinearLayout list = new LinearLayout(screen.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        String title = null;
        for (SearchIndex.SettingEntry entry : SettingsSearchData.createSearchGroups()) {
            if (entry.key.equals(group)) title = screen.activity.getString(entry.titleResId);
        }
        int up = group.lastIndexOf('/');
        list.addView(SettingsRowFactory.createNavRow(screen.activity, screen.activity.getString(R.string.back), title, null, v -> {
            if (up >= 0) showMapSettingsGroup(screen, group.substring(0, up));
            else openSettings(screen);
        }));
        for (SearchIndex.SettingEntry entry : SettingsSearchData.createSearchGroups()) {
            if (!group.equals(entry.parentKey)) continue;
            list.addView(SettingsRowFactory.createNavRow(screen.activity, screen.activity.getString(entry.titleResId),
                    entry.summaryResId == 0 ? null : screen.activity.getString(entry.summaryResId), null,
                    v -> openMapSettingsPage(screen, entry.key)));
        }
        screen.showSettingsPage(page);
    }

    /** A group's built page; a group without one lists its children, else the rider is told it is not in this build. */
    public static void openMapSettingsPage(MapScreen screen, String key) {
        switch (key) {
            case "map/offline_maps": showMapData(screen); return;
            case "map/offline_maps/download": showMapDownloads(screen); return;
            case "map/online_layers": screen.setMode(BottomNavView.Tab.MAP); showOnlineLayersMenu(screen); return;
            case "map/improve_map": screen.setMode(BottomNavView.Tab.MAP); screen.openImprove(ImproveReport.SETTINGS); return;
            case "map/riding_groups": {
                AlertSettingsView groupAlerts = new AlertSettingsView(screen.activity);
                groupAlerts.setCallback(new AlertSettingsView.Callback2() {
                    @Override public void onBack() { screen.backToSettings(); }
                    @Override public void onChanged() { }
                });
                screen.showSettingsPage(groupAlerts.getView());
                return;
            }
            case "map/warnings/navigation": {
                NavigationWarningSettingsView navigation = new NavigationWarningSettingsView(screen.activity, screen.navVoice.isEnabled());
                navigation.setListener(new NavigationWarningSettingsView.Listener() {
                    @Override public void onBack() { screen.backToSettings(); }
                    @Override public void onPrimaryToggled(boolean on) { screen.navVoice.setEnabled(on); }
                    @Override public void onTertiaryToggled(boolean on) { }
                });
                screen.showSettingsPage(navigation.getRootLayout());
                return;
            }
            case "map/warnings/speed_limit": {
                SpeedAlertSettingsView speedLimit = new SpeedAlertSettingsView(screen.activity);
                speedLimit.setListener(new SpeedAlertSettingsView.SettingsPanelListener() {
                    @Override public void onBackClicked() { screen.backToSettings(); }
                    @Override public void onFirstToggled(boolean isChecked) { }
                    @Override public void onThirdToggled(boolean isChecked) { }
                    @Override public void onSecondToggled(boolean isChecked) { }
                });
                screen.showSettingsPage(speedLimit.getView());
                return;
            }
            case "map/setup/theme": {   // the map's theme mode, as the quick actions' handler sets it (auto: the light sensor)
                ThemeSelectorView page = new ThemeSelectorView(screen.activity, mapPrefs(screen) != null ? mapPrefs(screen).getThemeMode() : null, !AppTheme.isMapDark());
                page.setListener(new ThemeSelectorView.Listener() {
                    @Override public void onThemeSelected(String theme) { new QuickActionsListener(screen).onThemeModeChanged(theme); }
                    @Override public void onToggleChanged(boolean useLightMap) { AppTheme.setMapDark(!useLightMap); }
                    @Override public void onBackClicked() { screen.backToSettings(); }
                });
                screen.showSettingsPage(page.getView());
                return;
            }
            case "map/overlays": showOverlayChoice(screen); return;
            case "map/country_modules":
            case "map/country_modules/portugal":
            case "map/country_modules/catalunya":
            case "map/country_modules/valencia":
            case "map/country_modules/nsw":
            case "map/country_modules/vic":
            case "map/country_modules/france": showWarningRegions(screen, key.substring(key.lastIndexOf('/') + 1)); return;
            case "map/setup/roads":
            case "map/setup/legend": {   // the roads' legend, each road's label zoom, reset
                com.renvaren.dmdplayground.map.views.RoadLegendPanel legend = new com.renvaren.dmdplayground.map.views.RoadLegendPanel(screen.activity,
                        new com.renvaren.dmdplayground.map.road.RoadZoomStore(screen.activity), null, null, null);
                legend.setListener(new com.renvaren.dmdplayground.map.views.RoadLegendPanel.Listener() {
                    @Override public void onBack() { screen.backToSettings(); }
                    @Override public void onRoadSelected(com.renvaren.dmdplayground.map.road.RoadTypes.RoadType road) { legend.select(road.name); }
                    @Override public void onReset() { if (mapPrefs(screen) != null) mapPrefs(screen).applyTheme(); }
                    @Override public void onActionRequested(Runnable action) { action.run(); }
                    @Override public void onModeSelected(com.renvaren.dmdplayground.map.offline.MapStyles.ColorScheme scheme) { }
                });
                screen.showSettingsPage(legend.getView());
                return;
            }
            case "map/setup/scale": {
                // The scales are saved by the page; the map reads them when its view is made (MapModule.initMapView).
                com.renvaren.dmdplayground.map.views.MapScaleSettingsView scales = new com.renvaren.dmdplayground.map.views.MapScaleSettingsView(screen.activity);
                scales.setListener(new com.renvaren.dmdplayground.map.views.MapScaleSettingsView.ScaleCallback() {
                    @Override public void onScaleApplied(float zoom, float textScale, float iconScale) { }
                    @Override public void onBackPressed() { screen.backToSettings(); }
                });
                screen.showSettingsPage(scales.getRootLayout());
                return;
            }
            case "map/warnings/away_from_track": showTrackAlertSettings(screen, TrackAlertView.AlertType.AWAY_FROM_TRACK); return;
            case "map/warnings/wrong_direction": showTrackAlertSettings(screen, TrackAlertView.AlertType.WRONG_DIRECTION); return;
            case "map/warnings/user_speed": showUserSpeedSettings(screen); return;
            case "map/warnings/rider_reports": showCatalogPage(screen, ResourceIds2.WF0, "map.warnings.rider_reports"); return;
            case "map/warnings/waypoint_proximity": showWaypointProximitySettings(screen); return;
            case "map/gpx_nav/line_appearance": showGpxLineSettings(screen); return;
            default:
        }
        for (SearchIndex.SettingEntry entry : SettingsSearchData.createSearchGroups()) {
            if (key.equals(entry.parentKey)) {
                showMapSettingsGroup(screen, key);
                return;
            }
        }
        screen.settingsPageUnavailable();
    }

    /** The away-from-track or wrong-direction page: its trigger, screen-flash and voice rows write GpxWarningSettings,
     *  which the alerts read. The LED row has no setting of its own (the LED blinks with the flash), nor the repeat row. */
    public static void showTrackAlertSettings(MapScreen screen, TrackAlertView.AlertType type) {
        GpxWarningSettings settings = screen.trackWarnings;
        boolean away = type == TrackAlertView.AlertType.AWAY_FROM_TRACK;
        TrackAlertView page = new TrackAlertView(screen.activity, screen.activity.getString(away ? ResourceIds2.qm : ResourceIds2.Tm),
                away ? settings.isAwayFromTrackFlash() : settings.isWrongDirectionFlash(), false,
                away ? settings.isAwayFromTrackVoice() : settings.isWrongDirectionVoice(), false, type, settings.isAwayFromTrackEnabled(), null);
        page.setListener(new TrackAlertView.Listener() {
            @Override public void onHeaderClicked() { screen.backToSettings(); }
            @Override public void onAwayTrackToggled(boolean enabled) { settings.setAwayFromTrackEnabled(enabled); }
            @Override public void onPrimaryToggled(boolean enabled) {
                if (away) settings.setAwayFromTrackFlash(enabled);
                else settings.setWrongDirectionFlash(enabled);
            }
            // The voice row's switch reports here (the page pairs its last two rows crossed).
            @Override public void onQuaternaryToggled(boolean enabled) {
                if (away) settings.setAwayFromTrackVoice(enabled);
                else settings.setWrongDirectionVoice(enabled);
            }
            @Override public void onTertiaryToggled(boolean enabled) { }
            @Override public void onSecondaryToggled(boolean enabled) { }
        });
        screen.showSettingsPage(page.getView());
    }
    // ---- end of the settings' map section ----
    /** The app's language, picked from the shipped ones or the system's; the screen is made again in it. */
    public static void showLanguageSettings(MapScreen screen) {
        List<String> tags = new ArrayList<>(LocaleUtils.getAvailableLanguages(screen.activity));
        tags.add(0, "");
        List<String> names = new ArrayList<>();
        for (String tag : tags) names.add(tag.isEmpty() ? screen.activity.getString(R.string.language_system_default) : LocaleUtils.getDisplayName(tag));
        names.add(screen.activity.getString(ResourceIds2.Q41));   // the voice's language, last
        screen.dialogManager.showChoices(screen.activity.findViewById(android.R.id.content), screen.activity.getString(R.string.localizationsTitle),
                names, null, tags.indexOf(LocaleUtils.getCurrentLanguage()), position -> {
                    if (position == tags.size()) {
                        showVoiceLanguageSettings(screen);
                        return;
                    }
                    if (position < 0 || tags.get(position).equals(LocaleUtils.getCurrentLanguage())) return;
                    LocaleUtils.saveLanguage(screen.activity, tags.get(position));
                    screen.activity.recreate();
                });
    }

    /** The navigation voice's language, from those the voice has words for; "" follows the app's language.
     *  The voice takes the pick at once. */
    public static void showVoiceLanguageSettings(MapScreen screen) {
        List<String> tags = new ArrayList<>(com.renvaren.dmdplayground.utils.VoiceLocaleManager.listVoiceLanguages(screen.activity));
        tags.add(0, "");
        List<String> names = new ArrayList<>();
        for (String tag : tags) names.add(tag.isEmpty() ? screen.activity.getString(R.string.voice_language_app) : LocaleUtils.getDisplayName(tag));
        screen.dialogManager.showChoices(screen.activity.findViewById(android.R.id.content), screen.activity.getString(ResourceIds2.Q41),
                names, null, tags.indexOf(com.renvaren.dmdplayground.utils.VoiceLocaleManager.getVoiceLanguage(screen.activity)), position -> {
                    if (position < 0) return;
                    com.renvaren.dmdplayground.utils.VoiceLocaleManager.saveVoiceLanguage(screen.activity, tags.get(position));
                    screen.navVoice.refreshLocale();
                });
    }

    /** The display page; a new font, accent or size builds the screen again in it. */
    public static void showDisplaySettings(MapScreen screen) {
        screen.showSettingsPage(new com.renvaren.dmdplayground.views.DisplaySettingsView(screen.activity, screen.dialogManager,
                screen::backToSettings, screen.activity::recreate).getView());
    }

    /** The licence row tells the licence found; without one, Subscribe opens the subscription
     *  (LicensePurchaseFlow), and the licence is asked again when the rider comes back. */
    public static void showLicense(MapScreen screen) {
        boolean licensed = screen.licenseChecker.hasAnyEntitlement();
        screen.dialogManager.showConfirm(screen.activity.findViewById(android.R.id.content), screen.activity.getString(R.string.licenseTitle),
                screen.licenseChecker.getLicenseDescription(), screen.activity.getString(licensed ? R.string.ok : R.string.license_subscribe),
                licensed ? null : screen.activity.getString(R.string.cancel), null, new DialogManager.ConfirmCallback() {
                    @Override public void onPositive() { if (!licensed) com.renvaren.dmdplayground.license.LicensePurchaseFlow.launchSubscription(screen.activity); }
                    @Override public void onNegative() { }
                });
    }

    /** The notification apps page; back on the menu, its row counts the hidden apps again. */
    public static void showNotificationApps(MapScreen screen) {
        screen.showSettingsPage(new com.renvaren.dmdplayground.views.NotificationAppsView(screen.activity, () -> {
            if (screen.appSettingsModule != null) screen.appSettingsModule.refreshNotificationCount();
            screen.backToSettings();
        }).getView());
    }

    /** The settings row "report an issue" opens the draft dialog over the screen; a sent
     *  report is kept with the program's diagnostics. */
    public static void showReportIssue(MapScreen screen) {
        com.renvaren.dmdplayground.views.DraftDialogs.showReportDialog(screen.activity, screen.activity.findViewById(android.R.id.content), text -> {
            org.json.JSONObject report = new org.json.JSONObject();
            try { report.put("message", text); } catch (org.json.JSONException ignored) { }
            com.renvaren.dmdplayground.utils.CrashReporter.logEvent("user_report", report);
        });
    }
    // ---- the first-run tour (views.OnboardingOverlay, its choices told to MainTabsListener) ----

    public OnboardingOverlay tourOverlay;
    /** What waits for the tour's end (nothing in this build sets one). */
    public Runnable pendingTourAction;

    /** The tour shows until it is finished or skipped once. */
    public static boolean shouldStartTour(MapScreen screen) {
        return !screen.activity.getSharedPreferences("DMDPlayground", 0).getBoolean("first_run_tour_done", false);
    }

    public void startFirstRunTour() {
        if (tourOverlay == null) tourOverlay = new OnboardingOverlay(activity, new MainTabsListener(this));
        tourOverlay.show(activity.findViewById(android.R.id.content));
    }

    public static void setTourVisible(MapScreen screen, boolean visible) {
        if (!visible) {
            if (screen.tourOverlay != null) screen.tourOverlay.hide();
        } else if (screen.tourOverlay == null || !screen.tourOverlay.isShowing()) {
            screen.startFirstRunTour();
        }
    }

    /** A skipped tour counts as seen. */
    public static void dismissTour(MapScreen screen) {
        screen.activity.getSharedPreferences("DMDPlayground", 0).edit().putBoolean("first_run_tour_done", true).apply();
        screen.pendingTourAction = null;
    }

    public static OnboardingOverlay getTourOverlay(MapScreen screen) { return screen.tourOverlay; }
    public static void setPendingTourAction(MapScreen screen, Runnable action) { screen.pendingTourAction = action; }
    public static MainActivity getHostActivity(MapScreen screen) { return screen.activity; }

    /** The map region the tour offers to download (nothing in this build picks one). */
    public com.renvaren.dmdplayground.map.offline.MapCatalogEntry selectedRegion;
    public static com.renvaren.dmdplayground.map.offline.MapCatalogEntry getSelectedRegion(MapScreen screen) { return screen.selectedRegion; }
    /** The catalog's map file resolved for the rider's position (RegionTileListener) is the region the tour offers;
     *  null when none holds it. */
    public static void handleAreaResolved(MapScreen screen, int zoomLevel, String regionName, String regionPath, List tileList,
                                          com.renvaren.dmdplayground.map.offline.MapCatalogEntry entry) { screen.selectedRegion = entry; }
    public static MapDownloadManager getRegionManager(MapScreen screen) { return screen.mapDownloadManager; }

    /** Unit changes: the roadbook's distances are drawn again. */
    public static void refreshSettingsUi(MapScreen screen) { screen.onMinorConfigurationChange(); }

    /** The settings row "replay the tour": the tour is marked unseen and shown over the closed menu. */
    public static void resetTour(MapScreen screen) {
        screen.activity.getSharedPreferences("DMDPlayground", 0).edit().putBoolean("first_run_tour_done", false).apply();
    }

    public void startTour(boolean replay) {
        closeSettings(this);
        startFirstRunTour();
    }

    /** The hub home page's tiles: each opens its part of the program; the back arrow leaves the hub. */
    public final class HubTiles implements HubMenuView.HubActionListener {
        @Override
        public void onTileClick(String action) {
            switch (action) {
                case "roadbooks": selectTab(MapScreen.this, BottomNavView.Tab.ROADBOOK); break;
                case "locations": selectTab(MapScreen.this, BottomNavView.Tab.HOME); break;
                case "events": showEventFeed(); break;
                case "live": showLiveRides(); break;
                case "services": openHubServices(); break;
                case "gpx": openHubGpx(); break;
                case "signature": openHubNavigate("guides"); break; // the signature tracks
                case "videos": openHubVideos(); break;
                default: DMDApplication.showToast(activity.getString(R.string.hub_page_unavailable)); break;
            }
        }

        @Override
        public void onToggle() {
            enterNavigatorMode();
        }
    }

    /** The hub's events, a page at a time, in the primary panel (the rider's own left out). */
    public void showEventFeed() {
        FrameLayout panel = chrome.getPrimaryPanel();
        if (eventFeed == null) {
            eventFeed = new FeedView(activity);
            eventFeed.setApi(hubApi);
            eventFeed.setPopupParent(panel);
        }
        eventFeed.setExcludedUserId(hubSession.getUserId());
        showSettingsPage(eventFeed.getView());
        eventFeed.loadFirstPage();
    }

    /** What the live-event session reads of the program: the hub, the account, the fix and the battery. */
    public final class LiveEventLink implements LiveEventManager.LiveEventHost {
        @Override public HubApiService getApi() { return hubApi; }
        @Override public boolean isOnline() {
            android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkInfo net = cm != null ? cm.getActiveNetworkInfo() : null;
            return net != null && net.isConnected();
        }
        @Override public String getAccount() { return hubSession.hasValidToken() ? hubSession.getUserId() : null; }
        @Override public Location getLocation() { return locationProvider.getLastLocation(); }
        @Override public LiveEventManager.SosHost getSosHost() { return null; }
        @Override public boolean isSimulated() { return locationProvider.isSimulated(); }
        /** The manager drops the old per-rider switch ("auto_join_start") as obsolete: the hub's answer on the
         *  rider's membership decides whether an event reached in its live window is joined. */
        @Override public boolean isAutoJoinEnabled() { return true; }
        @Override public boolean hasFix() { return locationProvider.getLastLocation() != null; }
        @Override public int getBatteryPercent() {
            android.os.BatteryManager bm = activity.getSystemService(android.os.BatteryManager.class);
            return bm != null ? bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        }
    }

    /** How long the profile switch countdown runs before the switch (this build's choice). */
    public static final long PROFILE_COUNTDOWN_MS = 5_000L;

    /** A switched profile (or its changed map and routing files) is re-read by the parts of the
     *  screen that keep its settings: the units, the trips, the online layers, the planner's routing profile. */
    final ProfileRefreshHandler profileRefresh = new ProfileRefreshHandler(this);

    public static void refreshProfileUi(MapScreen screen) {
        UnitUtils.getInstance().reloadPreferences();
        screen.locationProvider.reloadForActiveProfile();
        if (screen.onlineLayers != null) screen.onlineLayers.reloadForActiveProfile();
        if (screen.routePlanner != null) screen.routePlanner.reloadProfile();
    }

    /**
     * What the profile switcher asks of the screen: no switch while a route is followed or a track
     * recorded; the countdown is told as a toast and runs out after {@link #PROFILE_COUNTDOWN_MS}.
     */
    public final class ProfileSwitch implements AutoSwitcher.SwitchHost {
        final Runnable countdownEnd = () -> autoSwitcher.evaluateSwitch();
        @Override public boolean isBusy() { return isNavigationActive() || isTrackRecording(); }
        @Override public boolean isLocked() { return false; }
        @Override public boolean isAutoSwitchAllowed() { return true; }
        @Override public void switchToSlot(int slot) { ProfileManager.getInstance(activity).setActiveSlot(slot); }
        @Override public void showCountdown(int slot, String slotName, String detail) {
            DMDApplication.showToast(detail);
            mainHandler.removeCallbacks(countdownEnd);
            mainHandler.postDelayed(countdownEnd, PROFILE_COUNTDOWN_MS);
        }
        @Override public void clearCountdown() { mainHandler.removeCallbacks(countdownEnd); }
        @Override public void showNotice(String message) { DMDApplication.showToast(message); }
        @Override public boolean isExcluded(String address) { return false; }
    }

    // ---- tabs ----

    /** Shows the screen of the tab in the primary panel; the map pauses while another tab covers it. */
    public void setMode(BottomNavView.Tab tab) {
        View screen = viewOf(tab);
        FrameLayout panel = tabPanel(tab);
        if (screen == null || panel == null) return;
        currentTab = viewMode = tab;
        hubMode = false;
        if (appSettingsModule != null) {
            // A tab picked while the settings menu is open closes it.
            appSettingsModule = null;
            settingsMenu = null;
            activity.setBackHandlerEnabled(false);
        }
        if (screen.getParent() != panel) {
            if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
            panel.removeAllViews();
            panel.addView(screen, new FrameLayout.LayoutParams(-1, -1));
        }
        if (tab == BottomNavView.Tab.MAP) placeMapButtons(panel);
        if (overlayManager != null) {   // the cards show on the map tab, fed by the devices set up meanwhile
            overlayManager.setMapFullSize(tab == BottomNavView.Tab.MAP);
            syncOverlaySources();
            listenForBmwCards(tab == BottomNavView.Tab.MAP);
        }
        mapModule.setCovered(tab != BottomNavView.Tab.MAP);
        placePortraitMap(tab);
        applyCircleState(0);   // the map's range rings come back with the map
    }

    // ---- the portrait split map ----

    /** Made on the first portrait map tab; it fills the column with the map or splits it with the primary panel. */
    public PortraitMapController portraitMap;

    /** In portrait the map tab's map lies in the tertiary panel, under the primary one and the last tab's screen. */
    public final FrameLayout tabPanel(BottomNavView.Tab tab) {
        return tab == BottomNavView.Tab.MAP && chrome.isPortrait() ? chrome.getTertiaryPanel() : chrome.getPrimaryPanel();
    }

    /** The panel the map lies in: what opens over the map opens there. */
    public final FrameLayout mapPanel() {
        return portraitMap != null && portraitMap.isActive() ? chrome.getTertiaryPanel() : chrome.getPrimaryPanel();
    }

    /** Takes a view off whichever panel holds it (the map's panel changes with the orientation). */
    public static void removeFromPanel(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /** The portrait map tab activates the split; any other screen (or a landscape one) gives the column back. */
    public final void placePortraitMap(BottomNavView.Tab tab) {
        if (tab == BottomNavView.Tab.MAP && chrome.isPortrait()) {
            if (portraitMap == null) portraitMap = new PortraitMapController(activity, chrome,
                    activity.getSharedPreferences("DMDPlayground", 0));
            chrome.getTertiaryPanel().setVisibility(View.VISIBLE);
            if (!portraitMap.isActive()) portraitMap.activate();
            portraitMap.refreshLayout();
        } else if (portraitMap != null && portraitMap.isActive()) {
            portraitMap.deactivate();
            chrome.getTertiaryPanel().setVisibility(View.GONE);
            chrome.getPrimaryPanel().setVisibility(View.VISIBLE);
            chrome.setPanelWeight(chrome.getPrimaryPanel(), 1f);
        }
    }

    public final View viewOf(BottomNavView.Tab tab) {
        switch (tab) {
            case HOME: return home.getRootView();
            case MAP: return mapModule.getMapView();
            case ROADBOOK: return roadbook.getContainer();
            case DEVICES: return devices.getRootView();
            default: return null;
        }
    }

    public BottomNavView.Tab getCurrentTab() {
        return currentTab;
    }

    public static BottomNavView.Tab getCurrentTab(MapScreen screen) {
        return screen.currentTab;
    }

    public static void selectTab(MapScreen screen, BottomNavView.Tab tab) {
        if (screen.bottomNav != null) screen.bottomNav.selectTab(tab);
        else screen.setMode(tab);
    }

    public BottomNavView getBottomNav() {
        return bottomNav;
    }

    public static BottomNavView getBottomNav(MapScreen screen) {
        return screen.bottomNav;
    }

    /** The navigator start: the map tab, with the hub closed. */
    public void enterNavigatorMode() {
        hubMode = false;
        selectTab(this, BottomNavView.Tab.MAP);
    }

    /** The hub start (the .HubLauncher alias): the hub's home page fills the primary panel until a tab is picked. */
    public void enterHubMode() {
        hubMode = true;
        showSettingsPage(hubMenu.getView());
    }

    // ---- picture-in-picture ----

    /** The picture-in-picture window shows the map: an open dialog closes and another tab gives way. */
    public void prepareForPictureInPicture() {
        if (dialogManager.isShowing()) dialogManager.dismissCurrent();
        if (tabBeforePip == null) tabBeforePip = currentTab;
        if (currentTab != BottomNavView.Tab.MAP) setMode(BottomNavView.Tab.MAP);
    }

    /** In picture-in-picture the activity is paused but the map keeps drawing. */
    public void onEnteredPictureInPicture() {
        PipState.setInPipMode(true);
        mapModule.resume();
    }

    /** Back from picture-in-picture (or a declined entry): the tab shown before comes back. */
    public void restoreChrome() {
        PipState.setInPipMode(false);
        BottomNavView.Tab tab = tabBeforePip;
        tabBeforePip = null;
        if (tab != null && tab != currentTab) selectTab(this, tab);
    }

    /** Picture-in-picture on leaving only while a route is followed or a track recorded. */
    public boolean shouldEnterPictureInPicture(boolean navigating, boolean recording) {
        return navigating || recording;
    }

    // ---- what MainActivity hands on ----

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public View getMapView() {
        return mapModule.getMapView();
    }

    public GroupSession getGroupManager() {
        return groupSession;
    }

    /** Remote and D-pad keys move the focus inside the newest overlay or dialog. */
    public boolean handleFocusNavigationKey(KeyEvent event) {
        return FocusNavigator.dispatchKey(event);
    }

    /** Back closes the open dialog first. */
    public void handleBackPressed() {
        if (dialogManager.isShowing()) dialogManager.dismissCurrent();
        else if (settingsMenu != null) settingsMenu.onBack();
    }

    /** Shows a place on the map tab. */
    public void showLocation(double latitude, double longitude, String name, String address) {
        selectTab(this, BottomNavView.Tab.MAP);
        mapModule.moveTo(latitude, longitude, PLACE_ZOOM);
    }

    /**
     * Navigates to a point (a sibling app's request or a map link): the route from the rider's fix is
     * calculated, kept as a navigation GPX file and followed on the map. Without a fix the place is shown.
     */
    public void navigateTo(double latitude, double longitude, String name) {
        Location here = locationProvider.getLastLocation();
        if (here == null) {
            showLocation(latitude, longitude, name, null);
            return;
        }
        String title = name != null && !name.isEmpty() ? name : activity.getString(R.string.navigate_destination);
        String profile = RoutingProfile.defaultProfile().getProfile();
        GpxRoute route = PendingDestination.buildRoute(title, here.getLatitude(), here.getLongitude(),
                latitude, longitude, profile, null);
        routerClient.calculateRouteOn(route.getPoints(), profile, new BRouterClient.RouteCallback() {
            @Override
            public void onRoute(List<GpxPoint> points, List<RouteInstruction> instructions) {
                List<InstructionPoint> turns = new ArrayList<>();
                for (RouteInstruction i : instructions) turns.add(new InstructionPoint(i.startOffset, i.endOffset, i.instruction));
                route.setCalculatedPoints(points);
                route.setInstructionPoints(turns);
                GpxFile file = new GpxFile(title, "");
                file.getRoutes().add(route);
                PendingDestination.applyNames(file, null, null);
                gpxStore.upsertFile(file);
                progressTracker.submitFiles(gpxStore.getAllFiles());
                NavCore.instance().setRoute(file.getId(), profile, false);
                selectTab(MapScreen.this, BottomNavView.Tab.MAP);
            }

            @Override
            public void onError(String error) {
                DMDApplication.showToast(activity.getString(R.string.route_failed, error));
            }
        }, mainHandler::post);
    }

    /** Shows a hub group: it becomes the active group and the map opens. */
    public void showGroup(String groupId, String groupName) {
        groupSession.setActiveGroup(groupId, false);
        groupSession.setActiveGroupName(groupName);
        selectTab(this, BottomNavView.Tab.MAP);
    }

    /** Joins the group of an invite link and shows it. */
    public void joinGroup(String token) {
        if (token == null || token.isEmpty()) {
            DMDApplication.showToast(activity.getString(R.string.group_join_failed));
            return;
        }
        hubApi.joinGroupInviteLink(token, new HubApiService.JoinCallback() {
            @Override
            public void onSuccess(String groupId, String groupName, boolean alreadyMember) {
                showGroup(groupId, groupName);
            }

            @Override
            public void onError(String error) {
                DMDApplication.showToast(activity.getString(R.string.group_join_failed));
            }
        });
    }

    /** Shows a hub place asked for by a sibling app: fetched by id and shown on the map. */
    public void showDiscover(String type, String id) {
        hubApi.getLocation(id, new HubApiService.ObjectCallback() {
            @Override
            public void onSuccess(Object result) {
                Spot spot = (Spot) result;
                showLocation(spot.latitude, spot.longitude, spot.title, spot.address);
            }

            @Override
            public void onError(String message) {
                DMDApplication.showToast(activity.getString(R.string.discover_not_found));
            }
        });
    }

    /** The app's own links ({@code <package>://...}): a group invite or a place, as in the hub's links. */
    public void handleDeepLink(Uri uri) {
        // The map sign-in redirect's scheme is this build's package name, so it arrives here first.
        if (ImproveMapController.isImproveLink(uri)) {
            handleImproveMapLink(uri);
            return;
        }
        String token = uri.getQueryParameter("t");
        String group = uri.getQueryParameter("group_id");
        String place = uri.getQueryParameter("location_id");
        if (token != null) joinGroup(token);
        else if (group != null) showGroup(group, uri.getQueryParameter("group_name"));
        else if (place != null) showDiscover("location", place);
    }

    /** The OpenStreetMap sign-in redirect of the improve-map flow. */
    public void handleImproveMapLink(Uri uri) {
        improveMap.handleOAuthCallback(uri, (user, error) -> DMDApplication.showToast(error == null
                ? activity.getString(R.string.osm_signed_in, String.valueOf(user))
                : activity.getString(R.string.osm_sign_in_failed, error)));
    }

    /** Opens a picked roadbook document on the ROADBOOK tab. */
    public void openRoadbook(File file) {
        selectTab(this, BottomNavView.Tab.ROADBOOK);
        roadbook.loadFile(file);
    }

    /** Adds a GPX file to the store and shows the map. */
    public void openGpxFile(GpxFile file) {
        gpxStore.upsertFile(file);
        selectTab(this, BottomNavView.Tab.MAP);
    }

    /** Imports picked GPX documents off the UI thread; the toast tells how it went. */
    public void importGpxUris(List<Uri> uris) {
        new Thread(() -> {
            List<GpxFile> parsed = new ArrayList<>();
            for (Uri uri : uris) {
                String name = activity.getDisplayName(uri);
                GpxFile file = GpxParser.parseGpx(activity, uri, name != null ? name : uri.getLastPathSegment());
                if (file != null) parsed.add(file);
            }
            mainHandler.post(() -> {
                for (GpxFile file : parsed) {
                    gpxStore.upsertFile(file);
                    gpxLayers.updateFileVisibility(file);
                    calculateRoutes(file, null);
                }
                refreshGpxFolders();
                activity.onImportFinished(!parsed.isEmpty() && parsed.size() == uris.size());
            });
        }, "dmd-gpx-import").start();
    }

    /** A GPX pick the user cancelled: nothing to import. */
    public void onGpxPickCancelled() {
    }

    /** Imports a GPX file the intake staged from a shared or opened document. */
    public void importStagedFile(File file, Uri originalUri) {
        importGpxUris(java.util.Collections.singletonList(Uri.fromFile(file)));
    }

    /** Adds a georeferenced PDF as a map overlay without the panel. */
    public void importGeoPdf(File pdf) {
        geoPdfLayers.importAsync(pdf, pdf.getName(), false, new GeoPdfLayers.GeoPdfImportCallback() {
            @Override
            public void onImported(GeoPdfStore.CatalogEntry entry) {
                activity.onImportFinished(true);
            }

            @Override
            public void onNotGeoreferenced() {
                DMDApplication.showToast(activity.getString(R.string.geopdf_not_georeferenced));
            }

            @Override
            public void onReadFailed() {
                activity.onImportFinished(false);
            }
        });
    }

    /** Shared text that named no file or place: shown as a message. */
    public void showSharedText(String text) {
        showMessage(activity.getString(R.string.shared_text_title), text);
    }

    public void showUnsupportedFile(String kind, String source) {
        showMessage(kind.isEmpty() ? activity.getString(R.string.unsupported_file_title_unknown) : activity.getString(R.string.unsupported_file_title, kind), source);
    }

    public void showConversionFailure(String kind, String reason, String detail) {
        showMessage(reason, kind.equals(detail) ? kind : kind + ": " + detail);
    }

    public final void showMessage(String title, String message) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            DMDApplication.showToast(title);
            return;
        }
        dialogManager.showConfirm((FrameLayout) content, title, message, activity.getString(android.R.string.ok),
                null, null, new DialogManager.ConfirmCallback() {
                    @Override public void onPositive() { }
                    @Override public void onNegative() { }
                });
    }

    /** Each GPS fix moves the map's position and follow camera, the progress along the GPX files and the roadbook. */
    public final class LocationFeed implements LocationProvider.LocationListener2 {
        @Override
        public void onLocation(Location location) {
            mapModule.setLastLocation(location);
            MapFollowManager follow = mapModule.getFollowManager();
            if (follow != null) follow.onLocationChanged(location);
            progressTracker.onLocationUpdate(location);
            sigTracks.onLocation(location);
            roadbook.onLocation(location);
            showRiderReports(location); // the rider reports around the rider
            if (location.hasSpeed()) autoSwitcher.onSpeedSample(location.getSpeed() * 3.6f);
            if (secondMap != null) secondMap.setTarget(location.getLatitude(), location.getLongitude(), location.hasBearing() ? location.getBearing() : Float.NaN);
            getTripShareManager(MapScreen.this).onLocationFix(location);
            poiManager.onLocationChanged(location);
            offlineSearch.setLocation(location.getLatitude(), location.getLongitude());
            speedLimits.onLocationUpdate(location.getLatitude(), location.getLongitude(), location.hasBearing() ? location.getBearing() : Float.NaN);
            osmNotes.loadNotes(location.getLatitude(), location.getLongitude());   // read only while they are on
            overlayManager.onUpdate(locationProvider.currentSnapshot(), location);   // the overlay cards
            // The alert's own settings (flash, voice) decide what it shows; its value is in km/h as NavVoice reads it.
            if (speedLimit != null && speedLimit.limitKmh > 0 && location.hasSpeed() && location.getSpeed() * 3.6f > speedLimit.limitKmh) {
                alerts.onSpeedLimit(location.getSpeed() * 3.6f, speedLimit.limitKmh);
            }
            cameraGate.update(location.getLatitude(), location.getLongitude());
            speedCameras.onLocation(location);
            countryModules.onLocation(location);   // each region's briefing and layers at the start's first fix inside it
            improveMapFix(location);
            feedDirectLines(location);
            checkUserSpeed(location);
            if (location.hasSpeed()) speedVolume.onSpeedChanged(location.getSpeed() * 3.6f);
        }

        @Override public void onStatus(boolean hasLocation, float accuracy) { }

        @Override public void onStopped() { }
    }

    /** Over either of the rider's two speed limits, the speed alert fires (its own cooldown spaces the repeats). */
    public final void checkUserSpeed(Location location) {
        if (!location.hasSpeed()) return;
        float kmh = location.getSpeed() * 3.6f;
        com.renvaren.dmdplayground.alerts.MapWarningSettings limits = alerts.getSettings();
        for (int slot = 1; slot <= 2; slot++) {
            int limit = slot == 1 ? limits.getUserSpeed1Limit() : limits.getUserSpeed2Limit();
            if (limits.isUserSpeedAlerting(slot) && kmh > limit) alerts.onUserSpeed(slot, kmh, limit);
        }
    }

    // ---- rider alerts (the followed track's alerts, each progress tick) ----
    public com.renvaren.dmdplayground.alerts.GpxWarningSettings trackWarnings;
    /** The waypoint last alerted (lat, lon), its repeats so far and when it last alerted. */
    public double alertedWaypointLat = Double.NaN, alertedWaypointLon = Double.NaN;
    public int waypointRepeats;
    public long waypointAlertedAt;
    /** Whether the rider's fixes last matched a loaded line (the away-from-track alert beyond the tracker's reach). */
    public boolean onLoadedLine;

    /** Off the followed line the away-from-track alert fires (its cooldown spaces the repeats); nearer the next
     *  waypoint than the rider's distance, its alert fires once, then the rider's repeats at the rider's delay. */
    public final void trackAlerts(GpxProgressTracker.ProgressSnapshot snapshot) {
        if (snapshot == null) return;
        if (!snapshot.valid) {
            // The tracker lets go of a plain track farther than 1 km from the rider (its progress turns empty): a rider
            // who was on a loaded line has left it, so the alert goes on while a track is still shown.
            boolean shown = false;
            for (GpxFile file : gpxStore.getAllFiles()) shown |= file.isVisible() && !file.getTracks().isEmpty();
            if (onLoadedLine && shown) alerts.onAwayFromTrack();
            else onLoadedLine = false;
            return;
        }
        onLoadedLine = true;
        if (snapshot.offRoute) alerts.onAwayFromTrack();
        if (Double.isNaN(snapshot.waypointLat) || snapshot.waypointDistKm * 1000 > trackWarnings.getWaypointProximityDistanceM()) return;
        long now = System.currentTimeMillis();
        if (snapshot.waypointLat != alertedWaypointLat || snapshot.waypointLon != alertedWaypointLon) {
            alertedWaypointLat = snapshot.waypointLat;
            alertedWaypointLon = snapshot.waypointLon;
            waypointRepeats = 0;
        } else if (waypointRepeats >= trackWarnings.getWaypointProximityRepeat()
                || now - waypointAlertedAt < trackWarnings.getWaypointProximityRepeatDelayS() * 1000L) {
            return;
        } else {
            waypointRepeats++;
        }
        waypointAlertedAt = now;
        alerts.onWaypointProximity(snapshot.waypointName);
    }

    /** While a route is followed the navigation service keeps the program in the foreground. */
    public final NavListener navServiceListener = new NavListener() {
        @Override
        public void onEvent(NavEvent event) {
            if (event == NavEvent.STARTED) NavigationForegroundService.start(activity, null, null);
            else if (event == NavEvent.STOPPED) NavigationForegroundService.stop(activity);
        }
    };

    /** The GPS provider; it starts once location may be read. */
    public LocationProvider getLocationTracker() {
        return locationProvider;
    }

    public boolean isNavigationActive() {
        return NavCore.instance().session.active;
    }

    public boolean isTrackRecording() {
        return recordingManager.getState() == GpxRecordingManager.RecordingState.RECORDING;
    }

    // ---- the track recorder's panel ----
    public final RecordingPanelView recordingPanel;

    public RecordingPanelView getRecordingPanel() {
        return recordingPanel;
    }

    /** Shows the recording panel over the screen, at the recorder's state. */
    public void openRecordingPanel() {
        recordingPanel.close();
        recordingPanel.showState(recordingManager.getState());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(recordingPanel.getRoot(),
                new FrameLayout.LayoutParams(-1, -1));
    }

    /** The recorder's state and figures on the panel. */
    public final class RecordingFeed implements GpxRecordingManager.RecordingListener {
        @Override public void onStateChanged(GpxRecordingManager.RecordingState state) {
            if (recordingPanel.page == null) recordingPanel.showState(state);
            if (toolbarOverlay == ImproveReport.QUICK_ACTIONS) openQuickActions(MapScreen.this);   // its record buttons follow
            if (overlayManager != null) overlayManager.setRecorderState(state.name());   // the recorder card
        }
        @Override public void onStatsChanged(GpxRecordingManager.RecordingStats stats) {
            recordingPanel.setStats(stats);
            if (overlayManager != null) overlayManager.onRecordingState(stats);   // the recording cards
        }
        @Override public void onAutoStart() { }
        @Override public void onPointAdded(double lat, double lon) { }
        @Override public void onRecordingSaved(GpxFile file) { recordingUploads.enqueueRecording(file); }
    }

    // ---- the roadbook's odometer corrections ----
    /** A card's distance tap: the trip as it stands beside the card's, set to the card's on confirm. */
    public final void confirmRoadbookTrip(float totalKm, float partialKm) {
        RoadbookConfirmDialog dialog = new RoadbookConfirmDialog(activity);
        dialog.setValues(UnitUtils.formatDistanceWithUnit(roadbook.getTotalKm()), UnitUtils.formatDistanceWithUnit(totalKm));
        dialog.setListener(new RoadbookConfirmDialog.ConfirmDialogListener() {
            @Override public void onConfirmClicked() {
                roadbook.setTrip(totalKm, partialKm);
                closeOverScreen(dialog);
            }
            @Override public void onCancelClicked() { closeOverScreen(dialog); }
        });
        showOverScreen(dialog);
    }

    /** The trip card's tap: the total (first card) and partial (second) trip, each stepped up or down, or both reset. */
    public final void openRoadbookAdjust() {
        RoadbookAdjustPanel panel = new RoadbookAdjustPanel(activity);
        panel.setListener(new RoadbookAdjustPanel.AdjustPanelListener() {
            @Override public void onFirstAdjusted(boolean total) {
                roadbook.handleAction(total ? RoadbookCommand.INCREASE_TOTAL : RoadbookCommand.INCREASE_PARTIAL);
            }
            @Override public void onSecondAdjusted(boolean total) {
                roadbook.handleAction(total ? RoadbookCommand.DECREASE_TOTAL : RoadbookCommand.DECREASE_PARTIAL);
                panel.refreshValues();
            }
            @Override public void onResetClicked() { roadbook.resetAllTrips(); }
            @Override public void onCloseClicked() { closeOverScreen(panel); }
            @Override public float getFirstValue() { return roadbook.getTotalKm(); }
            @Override public float getSecondValue() { return roadbook.getPartialKm(); }
        });
        showOverScreen(panel);
    }

    public final void showOverScreen(View page) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(page, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void closeOverScreen(View page) {
        if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page);
    }

    // ---- improve the map on the ride ----
    /** The off-road watch of the improve-map mode; the offline maps tell whether a fix is on a road. */
    public final TrackRecorder offRoadWatch = new TrackRecorder();
    public RoadCheck roadCheck;
    /** The community suggestions around the rider (lines riders use that the map lacks or leaves bare). */
    public SuggestionTiles suggestionTiles;
    public final SuggestionNotifier suggestionNotifier = new SuggestionNotifier();

    /**
     * Each fix while the improve-map mode is on: a running missing-road recording takes it and ends
     * back on a mapped road; otherwise the off-road watch asks, once a stretch off every road of the
     * offline maps is long enough, whether to record it as a missing road.
     */
    public final void improveMapFix(Location location) {
        if (!improveMap.isModeOn()) return;
        TrackUtils.TrackPoint point = new TrackUtils.TrackPoint(location.getTime(), location.getLatitude(),
                location.getLongitude(), location.hasAltitude() ? location.getAltitude() : Double.NaN,
                location.hasAccuracy() ? location.getAccuracy() : Double.NaN);
        offerSuggestion(location);
        if (improveMap.isRecording()) {
            if (improveMap.appendPoint(point) || roadAt(point) == RoadCheck.ROAD) {
                improveMap.stopRecording((saved, error) -> {
                    if (saved != null) DMDApplication.showToast(activity.getString(R.string.improve_map_missing_road_saved));
                });
            }
            return;
        }
        if (!offRoadWatch.addPoint(point)) return;
        offRoadWatch.setLastPoint(point);
        int verdict = roadAt(point);
        if (offRoadWatch.onSample(point, verdict != RoadCheck.NO_MAP,
                verdict == RoadCheck.ROAD, SystemClock.elapsedRealtime())) {
            askMissingRoad(location);
        }
    }

    /**
     * While the served suggestions switch is on and the place is not paused, the suggestion ridden
     * along is offered as the rider chose: spoken, or a popup whose Send keeps a missing one's line
     * as a missing-road note.
     */
    public final void offerSuggestion(Location location) {
        improveMap.refreshSuggestSwitch(null);
        double lat = location.getLatitude(), lon = location.getLongitude();
        String notify = improveMap.getSuggestNotify();
        if (!improveMap.isSuggestLive() || "off".equals(notify) || improveMap.isSuggestionInArea(lat, lon)) return;
        if (suggestionTiles == null) suggestionTiles = new SuggestionTiles(activity);
        suggestionTiles.around(lat, lon);
        Suggestion offer = suggestionNotifier.onFix(location.getTime(), lat, lon,
                location.hasBearing() ? location.getBearing() : Double.NaN, suggestionTiles.current());
        if (offer == null) return;
        boolean missing = offer.kind == Suggestion.MISSING_TRACK;
        String text = activity.getString(missing ? R.string.improve_map_suggest_missing : R.string.improve_map_suggest_details, offer.riders);
        if ("voice".equals(notify)) {
            navVoice.speakMessage(text);
            return;
        }
        dialogManager.showConfirm(activity.findViewById(android.R.id.content), activity.getString(R.string.improve_map_suggest_title),
                text, activity.getString(missing ? R.string.improve_map_suggest_send : android.R.string.ok),
                missing ? activity.getString(R.string.improve_map_not_now) : null, null, new DialogManager.DialogCallback() {
                    @Override public void onPositive() {
                        if (!missing) return;
                        List<TrackUtils.TrackPoint> line = new ArrayList<>();
                        for (int i = 0; i < offer.lat.length; i++) {
                            line.add(new TrackUtils.TrackPoint(location.getTime(), offer.lat[i], offer.lon[i], Double.NaN, Double.NaN));
                        }
                        SurveyRecord record = new SurveyRecord();
                        record.rideId = System.currentTimeMillis();
                        record.sessionType = "road";
                        record.latitude = lat;
                        record.longitude = lon;
                        improveMap.finishMissingTrack(record, line, null);
                    }
                    @Override public void onNegative() { }
                });
    }

    /** ROAD, NO_ROAD or NO_MAP at the point, from the .map files of the storage root. */
    public final int roadAt(TrackUtils.TrackPoint point) {
        return roadCheck() != null ? roadCheck.at(point.lat, point.lon) : RoadCheck.NO_MAP;
    }

    /** The main thread's road check of the offline maps, opened once (null: no map yet). */
    public final RoadCheck roadCheck() {
        if (roadCheck == null) roadCheck = openRoadCheck();
        return roadCheck;
    }

    /** A road check of the .map files of the storage root (null: none); its readers serve one thread. */
    public final RoadCheck openRoadCheck() {
        List<MapFileTileSource> sources = new ArrayList<>();
        File[] files = MapStorageLocator.getRoot(activity).listFiles((d, n) -> n.endsWith(".map"));
        for (File f : files != null ? files : new File[0]) {
            MapFileTileSource source = new MapFileTileSource();
            if (source.setMapFile(f.getAbsolutePath())) sources.add(source);
        }
        return MapPointDataExtractor.openRoadCheck(sources, 25.0);
    }

    /** Record the stretch just ridden off the map as a missing road? Not now holds the next ask back ten minutes. */
    public final void askMissingRoad(Location location) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        dialogManager.showConfirm(content, activity.getString(R.string.improve_map_missing_road_title),
                activity.getString(R.string.improve_map_missing_road_message),
                activity.getString(R.string.improve_map_missing_road_record), activity.getString(R.string.improve_map_not_now),
                null, new DialogManager.DialogCallback() {
                    @Override public void onPositive() {
                        SurveyRecord record = new SurveyRecord();
                        record.rideId = System.currentTimeMillis();
                        record.sessionType = "road";
                        record.latitude = location.getLatitude();
                        record.longitude = location.getLongitude();
                        record.bearingDeg = location.hasBearing() ? location.getBearing() : Double.NaN;
                        improveMap.startRecordingFromPoints(record, offRoadWatch.getPoints(), null);
                        offRoadWatch.reset();
                    }
                    @Override public void onNegative() { offRoadWatch.setDeadline(SystemClock.elapsedRealtime()); }
                });
    }

    /** The point card's place edit: the name, and a fuel station's brand, the rider gives go to OSM as a place fix. */
    public static void editPoint(MapScreen screen, FrameLayout container, com.renvaren.dmdplayground.map.gpx.PointTagLookup.GpxPointBuilder point) {
        String category = point.category;
        if (category == null && point.tags.get("amenity") == null) {
            // A bare map point on a road: the road's card, whose tapped tags and notes are kept for OSM.
            android.widget.ScrollView road = new android.widget.ScrollView(screen.activity);
            com.renvaren.dmdplayground.views.RoadInfoView info = new com.renvaren.dmdplayground.views.RoadInfoView(screen.activity, point);
            info.setTrackLoader(screen::loadRecordedTracks);
            // The notes already kept or sent within the road check's reach of the point.
            info.loadSentNotes((query, sent) -> screen.improveMap.mapExecutor.execute(() -> {
                List<SurveyRecord> near = screen.improveMap.getTrackDb().findNearby(query.latitude, query.longitude, 25.0);
                screen.activity.runOnUiThread(() -> sent.accept(near));
            }));
            road.addView(info.getView());
            View done = com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(screen.activity,
                    screen.activity.getString(android.R.string.ok), v -> screen.dialogManager.dismissCurrent());
            screen.dialogManager.showOverlayPanel(container, null, road, java.util.Collections.singletonList(done), null, null);
            return;
        }
        String name = point.tags.get("name");
        com.renvaren.dmdplayground.views.PoiEditForm form = new com.renvaren.dmdplayground.views.PoiEditForm(screen.activity, category, name, false);
        screen.sendPlaceSurvey(container, point.latitude, point.longitude, category, name, form.getRootView(), "place_fix", form::toMap);
    }

    /** The road card's missing-track candidates: the stretches of the rider's recordings that leave the roads of the offline maps near the point. */
    public final void loadRecordedTracks(double lat, double lon, java.util.function.Consumer<com.renvaren.dmdplayground.views.RoadInfoView.CandidateResult> callback) {
        improveMap.mapExecutor.execute(() -> {
            List<com.renvaren.dmdplayground.osm.TrackMatcher.TrackRecord> tracks = new ArrayList<>();
            for (GpxFile file : gpxStore.getAllFiles()) {
                if (!file.isRecording()) continue;
                for (com.renvaren.dmdplayground.map.gpx.GpxTrack track : file.getTracks()) {
                    for (List<GpxPoint> segment : track.getSegments()) {
                        List<TrackUtils.TrackPoint> points = new ArrayList<>();
                        for (GpxPoint p : segment) points.add(new TrackUtils.TrackPoint(p.getTime(), p.getLat(), p.getLon(), p.getEle(), Double.NaN));
                        tracks.add(new com.renvaren.dmdplayground.osm.TrackMatcher.TrackRecord(file.getId(), file.getName(), file.importedAt, points));
                    }
                }
            }
            List<com.renvaren.dmdplayground.osm.TrackMatcher.TrackCandidate> found = new ArrayList<>();
            try (RoadCheck roads = openRoadCheck()) {
                if (roads != null) found.addAll(com.renvaren.dmdplayground.osm.TrackMatcher.findCandidates(tracks, lat, lon, roads::at));
            }
            int near = com.renvaren.dmdplayground.osm.TrackMatcher.countNearbyTracks(tracks, lat, lon);
            activity.runOnUiThread(() -> callback.accept(new com.renvaren.dmdplayground.views.RoadInfoView.CandidateResult(found, near, false)));
        });
    }

    /** The point card's fuel survey; the opening-hours survey has no form in this build. */
    public static void handleFuelOrHours(MapScreen screen, FrameLayout container, double lat, double lng, String label,
                                         String address, String actionKey, String category) {
        if (!"place_fuel".equals(actionKey)) {
            screen.settingsPageUnavailable();
            return;
        }
        com.renvaren.dmdplayground.views.FuelSurveyView survey = new com.renvaren.dmdplayground.views.FuelSurveyView(screen.activity, null);
        screen.sendPlaceSurvey(container, lat, lng, category, label, survey.getView(), actionKey, survey::getSelections);
    }

    /** A place form over the map; Send keeps its answers as a place note of the improve-map store, sent with the others. */
    public final void sendPlaceSurvey(FrameLayout container, double lat, double lon, String category, String name, View form,
                                      String issue, java.util.function.Supplier<java.util.Map> answers) {
        View send = com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(activity, activity.getString(R.string.place_edit_send), v -> {
            dialogManager.dismissCurrent();
            SurveyRecord record = new SurveyRecord();
            record.rideId = System.currentTimeMillis();
            record.sessionType = "remote";
            record.latitude = lat;
            record.longitude = lon;
            record.category = category;
            record.mapName = name;
            record.tagText = com.renvaren.dmdplayground.osm.PoiCategories.toTagText(answers.get());
            improveMap.addNote(record, issue, null);
        });
        View cancel = com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(activity, activity.getString(android.R.string.cancel),
                v -> dialogManager.dismissCurrent());
        dialogManager.showOverlayPanel(container, name, form, java.util.Arrays.asList(cancel, send), null, null);
    }

    // ---- a rider report made from the map: the report picker (RoadConditionPresenter) over the map;
    // a picked report is queued with the rider's position, and the thanks countdown's cancel withdraws it ----
    public com.renvaren.dmdplayground.views.RoadConditionPresenter reportPicker;
    public long lastReportOutbox;

    public final void openRiderReportPicker() {
        closeRiderReportPicker();
        reportPicker = new com.renvaren.dmdplayground.views.RoadConditionPresenter(activity, false,
                UnitUtils.getInstance().isSpeedMetric(), new com.renvaren.dmdplayground.views.RoadConditionPresenter.PresenterCallback() {
            @Override public void onItemSelected(String condition) { }
            @Override public void onDismiss() { closeRiderReportPicker(); }
            @Override public void onCancel() { if (lastReportOutbox > 0) riderReports.undoSubmission(lastReportOutbox); }
            @Override public void onResult(String condition, String type, String subtype) {
                Location here = locationProvider.getLastLocation();
                if (here == null) {
                    DMDApplication.showToast(activity.getString(R.string.rider_report_no_fix));
                    closeRiderReportPicker();
                    return;
                }
                try {
                    org.json.JSONObject body = new org.json.JSONObject().put("type", condition)
                            .put("lat", here.getLatitude()).put("lon", here.getLongitude());
                    if (type != null) body.put(type, subtype);
                    if (here.hasBearing()) body.put("heading", Math.round(here.getBearing()));
                    riderReports.submitReport(body, id -> lastReportOutbox = id);
                } catch (org.json.JSONException e) {
                    return;
                }
                reportPicker.startCountdown(null, true);
            }
        });
        mapPanel().addView(reportPicker.getView(), new FrameLayout.LayoutParams(-1, -1));
        reportPicker.getView().requestFocus();
    }

    /** The report tiles (1024 a world side) around the rider's last fix. */
    public List<String> reportTiles = new ArrayList<>();

    /** Each fix: the reports of the rider's tile and its eight neighbours are loaded (kept 5 minutes) and drawn. */
    public final void showRiderReports(Location at) {
        int tx = com.renvaren.dmdplayground.riderreports.RouteGeometry.lonToTileX(at.getLongitude());
        int ty = com.renvaren.dmdplayground.riderreports.RouteGeometry.latToTileY(at.getLatitude());
        List<String> keys = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) keys.add(com.renvaren.dmdplayground.riderreports.RouteGeometry.tileKey(tx + dx, ty + dy));
        }
        boolean moved = !keys.equals(reportTiles);
        reportTiles = keys;
        riderReports.loadTiles(keys, 5 * 60_000L);
        if (moved) drawRiderReports();
    }

    /** The reports of those tiles as the map layer's markers; none while the rider turned the layer off. */
    public final void drawRiderReports() {
        if (gpxLayers == null) return;
        gpxLayers.setRiderReportMarkers(riderReports.isLayerEnabled() ? riderReports.reportsForTiles(reportTiles) : new ArrayList<>());
    }

    /** A tapped report marker: its type, riders, confirmations, gone count and confidence. */
    public final void showRiderReport(com.renvaren.dmdplayground.riderreports.RiderReport report) {
        showMessage(activity.getString(com.renvaren.dmdplayground.riderreports.RiderReportCatalog.labelRes(report.type)),
                activity.getString(R.string.rider_report_details, report.riderCount, report.confirmCount, report.goneCount,
                        activity.getString("confirmed".equals(report.conf) ? R.string.rider_report_confirmed : R.string.rider_report_unconfirmed)));
    }

    public final void closeRiderReportPicker() {
        if (reportPicker == null) return;
        reportPicker.onDestroy();
        removeFromPanel(reportPicker.getView());
        reportPicker = null;
    }

    // ---- the hub's roadbooks, the rider's own and the collected ones, are links of the ROADBOOK tab's
    // placeholder (the hub's "roadbooks" tile opens the tab); a link's tap downloads its roadbook and opens it ----
    /** The signed-in rider's hub roadbooks, own ones first; null until fetched. */
    public List<com.renvaren.dmdplayground.hub.Roadbook> hubRoadbooks;
    public int hubOwnRoadbooks;
    public boolean hubRoadbooksLoading;

    public final List<com.renvaren.dmdplayground.roadbook.QuickLink> hubRoadbookLinks() {
        List<com.renvaren.dmdplayground.roadbook.QuickLink> links = new ArrayList<>();
        // The empty roadbook tab offers a roadbook document (PDF or OpenRally GPX) picked from the phone
        links.add(new com.renvaren.dmdplayground.roadbook.QuickLink(activity.getString(R.string.roadbook_open_file_or_session_title),
                null, activity::launchRoadbookPicker));
        if (!hubSession.hasValidToken()) return links;
        if (hubRoadbooks == null) {
            loadHubRoadbooks();
            return links;
        }
        for (com.renvaren.dmdplayground.hub.Roadbook rb : hubRoadbooks) {
            String title = rb.getDisplayTitle();
            int i = links.size() - 1;
            links.add(new com.renvaren.dmdplayground.roadbook.QuickLink(title, i == 0 && hubOwnRoadbooks > 0
                    ? activity.getString(R.string.roadbook_hub_own_section)
                    : i == hubOwnRoadbooks ? activity.getString(R.string.roadbook_hub_section) : null,
                    () -> { if (rb.isPdf()) downloadHubPdf(rb); else hubApi.downloadRoadbookContent(rb.getId(), new RoadbookHubCallback(this, rb, title)); }));
        }
        return links;
    }

    public final void loadHubRoadbooks() {
        if (hubRoadbooksLoading) return;
        hubRoadbooksLoading = true;
        // The rider's own roadbooks, then the collected track and PDF ones; a list that fails is left out.
        hubApi.listMyRoadbooks(new HubApiService.ListWithExtrasCallback() {
            @Override public void onSuccess(List own) { loadCollectedRoadbooks(own); }
            @Override public void onError(String error) { loadCollectedRoadbooks(new ArrayList<>()); }
        });
    }

    public final void loadCollectedRoadbooks(List own) {
        hubApi.fetchCollectedRoadbooks(new HubApiService.ListWithExtrasCallback() {
            @Override public void onSuccess(List items) { loadHubPdfs(own, items); }
            @Override public void onError(String error) { loadHubPdfs(own, new ArrayList<>()); }
        });
    }

    /** The PDF roadbooks, own and collected, through the versioned cache; a failed list gives the cached ones. */
    @SuppressWarnings("unchecked")
    public final void loadHubPdfs(List own, List collected) {
        hubPdfs().refreshAsync((local, shared, synced) -> {
            List<com.renvaren.dmdplayground.hub.Roadbook> books = new ArrayList<>(own);
            books.addAll(local);
            int ownCount = books.size();
            books.addAll(collected);
            books.addAll(shared);
            hubRoadbooksLoading = false;
            hubOwnRoadbooks = ownCount;
            hubRoadbooks = books;
            roadbook.refreshQuickLinks();
        });
    }

    /** The hub's PDF roadbooks by version under files/roadbook_pdf_hub; the open one is kept, and a newer copy of it waits. */
    public com.renvaren.dmdplayground.hub.PdfHubCache hubPdfs;

    public final com.renvaren.dmdplayground.hub.PdfHubCache hubPdfs() {
        if (hubPdfs == null) hubPdfs = new com.renvaren.dmdplayground.hub.PdfHubCache(activity.getFilesDir(), hubApi, mainHandler,
                new com.renvaren.dmdplayground.hub.PdfHubCache.RetentionPolicy() {
                    @Override public boolean isKept(String id) {
                        return hubPdfs.pdfFile(id).getAbsolutePath().equals(roadbook.getLastFilePath());   // as the event day's isRoadbookOpen
                    }
                    @Override public void onBookReady(com.renvaren.dmdplayground.hub.Roadbook book) {
                        showToast(activity.getString(R.string.event_day_pdf_update, book.getDisplayTitle()));
                    }
                });
        return hubPdfs;
    }

    /** A hub PDF roadbook: its cached copy, or its current version downloaded (resumed from its part file), then opened. */
    public final void downloadHubPdf(com.renvaren.dmdplayground.hub.Roadbook rb) {
        hubPdfs().requestPdf(rb, com.renvaren.dmdplayground.utils.NetworkMonitor.hasInternetCached(activity),
                new com.renvaren.dmdplayground.hub.PdfHubCache.PdfCallback() {
                    @Override public void onReady(File file) { openRoadbookFile(file, rb.getDisplayTitle(), rb.getDisplayTitle()); }
                    @Override public void onError(String message) { showToast(activity.getString(ResourceIds2.resRoadbookLoadFailed)); }
                });
    }

    public static String sanitizeFileName(String name) {
        return com.renvaren.dmdplayground.roadbook.RoadbookNoteStore.sanitizeFileName(name);
    }

    /** A downloaded roadbook, shown under its hub title. */
    public void openRoadbookFile(File file, String title, String displayTitle) {
        selectTab(this, BottomNavView.Tab.ROADBOOK);
        roadbook.loadFile(file, displayTitle != null ? displayTitle : title);
    }

    /** The Insta360 card's tap: the camera's lenses and capture options, applied by CameraSessionListener. */
    public void openCameraOptions(Insta360Client client) {
        CameraOptionsPanel panel = new CameraOptionsPanel(activity, dialogManager, chrome.getPrimaryPanel());
        CaptureMode last = client.getPersistedCaptureMode();
        panel.showWithModes(ModeListBuilder.buildItems(activity, client.getCaptureModes(), client.isHdrVideoSupported()),
                last, client.isHdrRecordEnabled() && last == CaptureMode.RECORD_NORMAL,
                client.getLensModes(), client.getLens(), new CameraSessionListener(this, client, panel));
    }

    public static void refreshCameraUi(MapScreen screen) {
        for (CameraStatusView card : screen.devices.instaCards.values()) card.updateState();
    }

    // ---- the remote's quick-action menu. The "Long Press - Remote Menu" key opens
    // RemoteMenuView; QuickActionHandler runs its actions on the members below, each pointed at the
    // built part that does the work. What stands nowhere in this version (the map theme files, the
    // recorder overlays, the route overlay, the
    // Portuguese and Victorian warning layers, voice notes) answers null/false, so
    // its action reads "N/A". ----
    public final QuickActionHandler quickActions = new QuickActionHandler(this);
    public int pendingAction = -1;
    public Object pendingTarget;
    public boolean distanceCircles;
    public String quickMapLayer = OnlineLayerManager.OnlineLayerId.ESRI_SATELLITE.name();
    public com.renvaren.dmdplayground.map.fire.CatAlertRepository catAlerts;

    public interface MapThemePrefs { String getMapTheme(); void setMapTheme(String theme); void setRenderThemeFile(String file); }
    public interface RecorderOverlay { void setDistanceCirclesEnabled(boolean on); void setUserSpeedEnabled(boolean on); }
    public interface RouteOverlayHost { void refresh(); }
    public interface DangerLayer { boolean isDangerMapEnabled(); void setDangerMapEnabled(boolean on); boolean isNoRideEnabled(); void setNoRideEnabled(boolean on); }
    public static final class GpxTrip { public GpxPoint skipPoint; public boolean active; public String invertName; }

    public com.renvaren.dmdplayground.devices.remote.RemoteMenuView remoteMenu;

    /**
     * Opens the menu over the tab's screen. The remote's keys move through it (enter runs the
     * focused row, back or escape closes it); the release of the key that opened it is let pass.
     */
    public void openRemoteMenu() {
        com.renvaren.dmdplayground.devices.remote.RemoteMenuView menu = new com.renvaren.dmdplayground.devices.remote.RemoteMenuView(activity, quickActions);
        dialogManager.showOverlayPanel(mapPanel(), activity.getString(R.string.remote_menu_title),
                menu.getView(), new ArrayList<View>(), null, () -> { if (remoteMenu == menu) remoteMenu = null; });
        remoteMenu = menu;
        boolean[] openingKeyHeld = {remoteKeys.pressedKey > 0};
        Runnable[] onBack = new Runnable[1];
        onBack[0] = () -> {
            if (!openingKeyHeld[0]) { dialogManager.dismissCurrent(); return; }
            openingKeyHeld[0] = false;
            FocusNavigator.register(menu.getView(), onBack[0]);
        };
        FocusNavigator.register(menu.getView(), onBack[0]);
        menu.focusFirst();
    }

    public android.content.Context getHostContext() { return activity; }
    public Handler getHandler() { return mainHandler; }
    /** An action that opens a screen closes the menu first. */
    public void prepareAction() { dialogManager.dismissCurrent(); }
    public void setPendingAction(int action) { pendingAction = action; }
    public void clearPendingTarget(Object target) { pendingTarget = target; }

    public OnlineLayerManager getOnlineLayers() { return onlineLayers; }
    /** Online layers are licensed (the layer manager's own gate). */
    public boolean isLayerAvailable() { return licenseChecker.isLicensed(); }
    /** The base layer off (remembered) or back on: the remembered one, else ESRI satellite. */
    public String toggleMapLayer() {
        if (onlineLayers == null) return "N/A";
        OnlineLayerManager.OnlineLayerId active = onlineLayers.getActiveRasterLayer();
        if (active != null) {
            quickMapLayer = active.name();
            onlineLayers.setRasterLayer(null);
            return "Off";
        }
        if (!isLayerAvailable()) return "Off";
        onlineLayers.setRasterLayer(OnlineLayerManager.OnlineLayerId.valueOf(quickMapLayer));
        return "On";
    }
    /** The map theme's mode and render theme file, kept by the offline map's MapPreferences. */
    public MapThemePrefs getMapPrefs() {
        com.renvaren.dmdplayground.map.offline.MapPreferences prefs = mapPrefs(this);
        return prefs == null ? null : new MapThemePrefs() {
            @Override public String getMapTheme() { return prefs.getThemeMode(); }
            @Override public void setMapTheme(String theme) { prefs.setThemeMode(theme); }
            @Override public void setRenderThemeFile(String file) { prefs.setRenderThemeFile(file); }
        };
    }
    /** Auto dark: the ambient light sensor picks the dark or light render theme while the mode is auto. */
    public com.renvaren.dmdplayground.map.LightThemeSensor lightSensor;
    public void applyLightTheme() {
        if (lightSensor != null) lightSensor.stop();
        if (mapPrefs(this) != null) mapPrefs(this).applyTheme();
        onMinorConfigurationChange();
    }
    public void applyAutoTheme() {
        com.renvaren.dmdplayground.map.offline.MapPreferences prefs = mapPrefs(this);
        if (prefs == null) return;
        if (lightSensor == null) {
            lightSensor = new com.renvaren.dmdplayground.map.LightThemeSensor(activity);
            lightSensor.setThemeListener(dark -> {
                if (!"auto".equals(prefs.getThemeMode())) return;
                prefs.setRenderThemeFile(dark ? "topo_dark.xml" : "topo_light.xml");
                prefs.applyTheme();
            });
        }
        lightSensor.setInitialDark("topo_dark.xml".equals(prefs.getRenderThemeFile()));
        lightSensor.start();
        onMinorConfigurationChange();
    }
    public static String getThemeLabel(String theme) {
        return theme == null || theme.isEmpty() ? "" : Character.toUpperCase(theme.charAt(0)) + theme.substring(1);
    }
    /** The app theme toggle: 0 light, 1 dark (the quick action flips from the current look). */
    public void setThemeMode(int mode) {
        AppTheme.setMode(activity, mode == 0 ? AppTheme.MODE_LIGHT : AppTheme.MODE_DARK);
        onMinorConfigurationChange();
    }
    public String getThemeModeLabel() {
        int mode = AppTheme.getMode();
        return mode == AppTheme.MODE_LIGHT ? "Light" : mode == AppTheme.MODE_DARK ? "Dark" : "Auto";
    }

    public boolean isDistanceCircles() { return distanceCircles; }
    public void setDistanceCircles(boolean on) { distanceCircles = on; }
    /** The range rings over the map (made on first use); a tab that covers the map drops them, setMode puts them back. */
    public com.renvaren.dmdplayground.map.views.DistanceCircleView distanceCircleView;
    /** The menu stands in the side panel, beside the map, so its height takes nothing from the rings' area. */
    public void applyCircleState(int menuHeight) {
        FrameLayout panel = mapPanel();
        if (panel == null || currentTab != BottomNavView.Tab.MAP || (distanceCircleView == null && !distanceCircles)) return;
        if (distanceCircleView == null) {
            distanceCircleView = new com.renvaren.dmdplayground.map.views.DistanceCircleView(activity);
            distanceCircleView.setVtmMap(mapModule.getMapController());
            distanceCircleView.setFollowManager(mapModule.getFollowManager());
        }
        if (distanceCircleView.getParent() != panel) {
            if (distanceCircleView.getParent() instanceof ViewGroup) ((ViewGroup) distanceCircleView.getParent()).removeView(distanceCircleView);
            panel.addView(distanceCircleView, new FrameLayout.LayoutParams(-1, -1));
            distanceCircleView.setRunning(false);   // the frame loop ended when the rings left the window
        }
        distanceCircleView.setRunning(distanceCircles);
    }
    public com.renvaren.dmdplayground.map.views.DistanceCircleView getDistanceCircleOverlay() { return distanceCircleView; }
    public RecorderOverlay getMapRecorderOverlay() { return null; }
    public RouteOverlayHost getRouteOverlayHost() { return null; }

    public com.renvaren.dmdplayground.map.fire.CatAlertRepository getCatLayers() {
        if (catAlerts == null) catAlerts = new com.renvaren.dmdplayground.map.fire.CatAlertRepository(activity);
        return catAlerts;
    }
    public boolean isCatAvailable() { return true; }
    /** The speed cameras ahead, published to NavCore. */
    public com.renvaren.dmdplayground.map.SpeedCameraDetector speedCameras;
    /** Where the cameras are allowed: the country of the fixes. */
    public com.renvaren.dmdplayground.alerts.CameraLegalityGate cameraGate;
    /** The Valencian and New South Wales warnings, made on first use. */
    public com.renvaren.dmdplayground.map.fire.CvAlertManager cvAlerts;
    public com.renvaren.dmdplayground.map.fire.NswFireManager nswFires;
    public com.renvaren.dmdplayground.map.fire.CvAlertManager cvAlerts() {
        if (cvAlerts == null) cvAlerts = new com.renvaren.dmdplayground.map.fire.CvAlertManager(activity);
        return cvAlerts;
    }
    public com.renvaren.dmdplayground.map.fire.NswFireManager nswFires() {
        if (nswFires == null) nswFires = new com.renvaren.dmdplayground.map.fire.NswFireManager(activity);
        return nswFires;
    }
    /** The country modules, joined from the start: a start's first fix inside a module's region brings that
     *  region's briefing and layers; a followed route is checked for the closures it crosses. */
    public final CountryModules countryModules = new CountryModules();

    public final class CountryModules implements NavListener {
        /** The regions whose briefing and layers came this start, each at its first fix inside it with its alerts on. */
        public final java.util.Set<String> started = new java.util.HashSet<>();
        /** The text of the briefing or route warning last shown. */
        public String shown;

        public void onLocation(Location fix) {
            double lat = fix.getLatitude(), lon = fix.getLongitude();
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
            com.renvaren.dmdplayground.map.fire.CatAlertRepository cat = getCatLayers();
            cat.autoEnableAlerts(lat, lon);
            if (cat.areAlertsEnabled() && com.renvaren.dmdplayground.map.fire.CatAlertRepository.isInCatalonia(lat, lon) && started.add("catalunya")) {
                cat.loadSnapshot(snapshot -> {
                    if (cat.isClosuresMapEnabled()) onlineLayers.showCatClosuresLayer(snapshot.closures);
                    if (cat.isDangerMapEnabled()) onlineLayers.showCatDangerLayer(
                            (List<com.renvaren.dmdplayground.map.fire.MunicipiBoundaries.Municipi>) snapshot.levels, snapshot.levelMap);
                });
                if (cat.isIncidentsMapEnabled()) cat.fetchIncidents(this::showIncidents);
                if (cat.isStartupBriefEnabled() && !today.equals(cat.getBriefHideDay())) cat.loadBriefing(lat, lon, b -> {
                    List<String> lines = new ArrayList<>();
                    if (b.currentClosure != null) lines.add(activity.getString(R.string.country_brief_closure, b.currentClosure));
                    if (b.countClosures() > 0) lines.add(activity.getString(R.string.country_brief_closures, android.text.TextUtils.join(", ", b.closureNames)));
                    if (b.levelsLoaded) lines.add(activity.getString(R.string.country_brief_danger, b.redCount, b.orangeCount));
                    lines.addAll(b.warnings);
                    brief(ResourceIds2.catalunya_plaalfa_title, lines, () -> cat.setBriefHideDay(today));
                });
            }
            com.renvaren.dmdplayground.map.fire.CvAlertManager cv = cvAlerts();
            cv.autoEnableAlerts(lat, lon);
            if (cv.isAlertsEnabled() && com.renvaren.dmdplayground.map.fire.CvAlertManager.isInRegion(lat, lon) && started.add("valencia")) {
                cv.warmUp();
                if (cv.isDangerMapEnabled()) cv.requestDangerLayer((rings, colors, hasData) -> onlineLayers.showCvDangerLayer(rings, colors));
                if (cv.isIncidentsMapEnabled()) cv.requestIncidents((points, municipalities) -> showIncidents(points));
                if (cv.isStartupBriefEnabled() && !today.equals(cv.getBriefHideDay())) cv.requestBriefing(lat, lon, b -> {
                    List<String> lines = new ArrayList<>();
                    if (b.zoneName != null) lines.add(b.zoneDescription != null ? b.zoneName + " \u2014 " + b.zoneDescription : b.zoneName);
                    if (b.dataReady) lines.add(activity.getString(R.string.country_brief_danger, b.redZoneCount, b.orangeZoneCount));
                    for (com.renvaren.dmdplayground.map.fire.CvAlertManager.AlertItem item : b.emergencies) lines.add(item.text);
                    // The emergencies feed may hold the warning's zone and phenomenon too: the line shows once.
                    for (com.renvaren.dmdplayground.map.fire.CvAlertManager.AlertItem item : b.warnings) if (!lines.contains(item.text)) lines.add(item.text);
                    brief(ResourceIds2.valencia_gva112_title, lines, () -> cv.setBriefHideDay(today));
                });
            }
            com.renvaren.dmdplayground.map.fire.NswFireManager nsw = nswFires();
            nsw.autoEnableIfInside(lat, lon);
            if (nsw.isMasterEnabled() && com.renvaren.dmdplayground.map.fire.NswFireManager.isInNsw(lat, lon) && started.add("nsw")) {
                if (nsw.isIncidentsMapEnabled()) nsw.loadIncidents(incidents -> {
                    List<double[]> rings = new ArrayList<>();
                    List<Integer> colors = new ArrayList<>();
                    for (com.renvaren.dmdplayground.map.fire.NswFireManager.Incident incident : incidents) {
                        if (incident.polygons == null) continue;
                        for (double[] ring : incident.polygons) {
                            rings.add(ring);
                            colors.add(com.renvaren.dmdplayground.map.fire.NswFireManager.colorForLevel(incident.level));
                        }
                    }
                    onlineLayers.showNswPerimeters(rings, colors);
                });
                if (nsw.isStartupBriefEnabled() && !today.equals(nsw.getBriefHideDay())) nsw.loadBriefing(lat, lon, b -> {
                    List<String> lines = new ArrayList<>();
                    if (b.hasData) lines.add(activity.getString(R.string.country_brief_danger, b.severeCount, b.highCount));
                    if (b.fireBanCount > 0) lines.add(activity.getString(R.string.country_brief_bans, android.text.TextUtils.join(", ", b.banDistricts)));
                    if (b.nearestTitle != null) lines.add(activity.getString(R.string.country_brief_nearest, b.nearestTitle, b.nearestDistanceKm));
                    brief(ResourceIds2.australia_nsw_title, lines, () -> nsw.setBriefHideDay(today));
                });
            }
        }

        /** The region's wildfires as fire pins on the map. */
        private void showIncidents(List<double[]> points) {
            List<com.renvaren.dmdplayground.map.RouteFireService.FireDetection> fires = new ArrayList<>();
            for (double[] p : points) fires.add(new com.renvaren.dmdplayground.map.RouteFireService.FireDetection(p[0], p[1]));
            if (!fires.isEmpty()) gpxLayers.updateRouteAlertMarkers(null, fires);
        }

        /** The briefing over the screen: Ok closes it, "Not today" keeps it hidden until tomorrow. */
        private void brief(int region, List<String> lines, Runnable hideToday) {
            if (lines.isEmpty()) return;
            show(activity.getString(ResourceIds2.labelBriefing) + " \u2014 " + activity.getString(region), lines,
                    activity.getString(R.string.country_brief_hide), hideToday);
        }

        private void show(String title, List<String> lines, String negative, Runnable onNegative) {
            View content = activity.findViewById(android.R.id.content);
            if (dialogManager.isShowing() || !(content instanceof FrameLayout)) return;
            shown = android.text.TextUtils.join("\n", lines);
            dialogManager.showConfirm((FrameLayout) content, title, shown, activity.getString(R.string.ok), negative, null,
                    new DialogManager.ConfirmCallback() {
                        @Override public void onPositive() { }
                        @Override public void onNegative() { if (onNegative != null) onNegative.run(); }
                    });
        }

        /** A followed route is checked for the Catalan closures and the Valencian red zones it crosses. */
        @Override public void onEvent(NavEvent event) {
            if (event != NavEvent.STARTED && event != NavEvent.ROUTE_REPLACED) return;
            GpxFile file = gpxStore.findById(NavCore.instance().session.fileId);
            List<double[]> points = new ArrayList<>();
            if (file != null) {
                for (GpxRoute route : file.getRoutes()) {
                    if (route.hasCalculatedRoute()) for (GpxPoint p : route.getCalculatedPoints()) points.add(new double[]{p.getLatitude(), p.getLongitude()});
                }
                for (com.renvaren.dmdplayground.map.gpx.GpxTrack track : file.getTracks()) {
                    for (List<GpxPoint> segment : track.getSegments()) for (GpxPoint p : segment) points.add(new double[]{p.getLatitude(), p.getLongitude()});
                }
            }
            if (points.isEmpty()) return;
            getCatLayers().checkRouteClosures(points, check -> {
                if (!check.closureNames.isEmpty()) show(activity.getString(ResourceIds2.catalunya_plaalfa_title),
                        java.util.Collections.singletonList(activity.getString(R.string.country_route_closures,
                                android.text.TextUtils.join(", ", check.closureNames))), null, null);
            });
            cvAlerts().checkRoute(points, result -> {
                if (!result.zoneNames.isEmpty()) show(activity.getString(ResourceIds2.valencia_gva112_title),
                        java.util.Collections.singletonList(activity.getString(R.string.country_route_closures,
                                android.text.TextUtils.join(", ", result.zoneNames))), null, null);
            });
        }
    }

    private static final String[][] WARNING_REGIONS = {{"portugal", "portugal_avisos"}, {"catalunya", "catalunya_plaalfa"},
            {"valencia", "valencia_gva112"}, {"nsw", "australia_nsw"}, {"vic", "australia_vic"}, {"france", "france_vigilance"}};

    /** Settings › Map › Overlays: the cards of the settings catalog's enabled_overlays picker and the map buttons, each switched on or off. */
    public static void showOverlayChoice(MapScreen screen) {
        List<com.renvaren.dmdplayground.profile.SettingsCatalog.Setting> settings = new ArrayList<>();
        com.renvaren.dmdplayground.profile.SettingsCatalog.addOverlaySettings(screen.activity, settings);
        ScrollView page = new ScrollView(screen.activity);
        page.setBackgroundColor(AppTheme.background());
        LinearLayout list = new LinearLayout(screen.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        java.util.Set<String> enabled = com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.getEnabledOverlays(screen.activity);
        for (com.renvaren.dmdplayground.profile.SettingsCatalog.Setting setting : settings) {
            if (!"enabled_overlays".equals(setting.key)) continue;
            list.addView(SettingsRowFactory.createNavRow(screen.activity, screen.activity.getString(R.string.back), setting.label, null,
                    v -> screen.backToSettings()));
            for (com.renvaren.dmdplayground.profile.SettingsCatalog.Option card : setting.options) {
                com.renvaren.dmdplayground.utils.ThemeToggle toggle = new com.renvaren.dmdplayground.utils.ThemeToggle(screen.activity, enabled.contains(card.value));
                toggle.setListener(on -> com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.setOverlayEnabled(screen.activity, card.value, on));
                LinearLayout row = SettingsRowFactory.createActionRow(screen.activity, card.label, null, null, toggle);
                row.setTag(card.value);
                list.addView(row);
            }
        }
        // The map buttons the manager keeps beside the cards that show only once switched on (the ride photo),
        // named as overlays where the resources do, else by their own title.
        List<com.renvaren.dmdplayground.map.MapButton> buttons = com.renvaren.dmdplayground.map.MapButton.createAll(screen.activity);
        for (String id : com.renvaren.dmdplayground.map.MapOverlayManager.sortedButtonIds) {
            for (com.renvaren.dmdplayground.map.MapButton button : buttons) {
                if (!button.getPlacementId().equals(id) || button.isVisible()) continue;
                int title = screen.activity.getResources().getIdentifier("map_overlay_title_" + id, "string", screen.activity.getPackageName());
                com.renvaren.dmdplayground.utils.ThemeToggle toggle = new com.renvaren.dmdplayground.utils.ThemeToggle(screen.activity, enabled.contains(id));
                toggle.setListener(on -> screen.overlayManager.setOverlayEnabled(id, on));
                LinearLayout row = SettingsRowFactory.createActionRow(screen.activity, screen.activity.getString(title != 0 ? title : button.titleRes), null, null, toggle);
                row.setTag(id);
                list.addView(row);
            }
        }
        screen.showSettingsPage(page);
    }

    /** Settings › Map › Country modules: the warning regions; picking one switches its warnings on, clear switches them off. */
    public static void showWarningRegions(MapScreen screen, String page) {
        com.renvaren.dmdplayground.map.views.WarningRegionView regions = new com.renvaren.dmdplayground.map.views.WarningRegionView(screen.activity);
        for (String[] r : WARNING_REGIONS) if (r[0].equals(page)) regions.setRequestedRegion(r[1]);
        regions.updateSelection(screen.activity.getSharedPreferences("warning_region", 0).getString("region", null));
        regions.setListener(new com.renvaren.dmdplayground.map.views.WarningRegionView.RegionListener() {
            @Override public void onSelected(String region) {
                // No file of the tree holds the Portuguese or Victorian warnings' source (FireAlertManager is kept out).
                if ("portugal_avisos".equals(region) || "australia_vic".equals(region)) { screen.settingsPageUnavailable(); return; }
                onClear();
                screen.activity.getSharedPreferences("warning_region", 0).edit().putString("region", region).apply();
                regions.updateSelection(region);
                if ("catalunya_plaalfa".equals(region)) screen.getCatLayers().setAlertsEnabled(true);
                if ("valencia_gva112".equals(region)) screen.cvAlerts().setAlertsEnabled(true);
                if ("australia_nsw".equals(region)) screen.nswFires().setMasterEnabled(true);
            }
            @Override public void onClear() {
                screen.activity.getSharedPreferences("warning_region", 0).edit().remove("region").apply();
                regions.clearSelection();
                screen.getCatLayers().setAlertsEnabled(false);
                screen.cvAlerts().setAlertsEnabled(false);
                screen.nswFires().setMasterEnabled(false);
            }
        });
        screen.showSettingsPage(regions.getView());
    }
    public DangerLayer getPtLayer() { return null; }
    public boolean isPtAvailable() { return getPtLayer() != null; }
    public DangerLayer getVicLayer() { return null; }
    public boolean isVicAvailable() { return getVicLayer() != null; }

    public MapModule getFollowHost() { return mapModule; }
    /** Toggle follow: a following map stops, a free one follows north up. */
    public MapFollowManager.FollowMode getFollowModeValue() {
        MapFollowManager follow = mapModule.getFollowManager();
        return follow != null && follow.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING
                ? MapFollowManager.FollowMode.NOT_FOLLOWING : MapFollowManager.FollowMode.NORTH_UP;
    }
    public void refreshFollow() { mapModule.getMapController().updateMap(true); }

    public LocationProvider getTripTracker() { return locationProvider; }
    public String getTripLabel() { return locationProvider.getSelectedTrip() == 0 ? "A" : "B"; }
    /** The reset trip is saved at once. */
    public void onTripReset() { locationProvider.resetTripSaveTimer(); }
    public GpxRecordingManager getGpxRecorder() { return recordingManager; }

    public com.renvaren.dmdplayground.nav.NavSession getRoutingPtState() { return isNavigationActive() ? NavCore.instance().session : null; }
    public void stopNavigation() { NavCore.instance().stop(); }
    public void showRoutingProfileDialog() { settingsPageUnavailable(); }
    /** The followed line: its next via point (skipped by the remote) and its file (inverted by the remote). */
    public GpxTrip getGpxTrip() {
        GpxProgressTracker.ProgressSnapshot progress = NavCore.instance().progress;
        if (progress == null || !progress.valid) return null;
        GpxTrip trip = new GpxTrip();
        trip.active = true;
        trip.skipPoint = progress.viaPoint;
        trip.invertName = progress.fileKey;
        return trip;
    }

    /** The via point is left out (disabled) and its route calculated again without it. */
    public void skipRoutePoint(GpxPoint point) {
        GpxFile file = gpxStore.findById(NavCore.instance().session.fileId);
        if (file == null) return;
        for (GpxRoute route : file.getRoutes()) {
            if (!route.getPoints().contains(point)) continue;
            point.setEnabled(false);
            route.setCalculatedPoints(new ArrayList<>());
        }
        gpxStore.upsertFile(file);
        calculateRoutes(file, null);
    }

    /** The file's tracks are followed the other way; its routes run back through their vias, calculated again. */
    public void invertDirection(String fileId) {
        GpxFile file = gpxStore.findById(fileId);
        if (file == null) return;
        for (com.renvaren.dmdplayground.map.gpx.GpxTrack track : file.getTracks()) track.setHighlighted(!track.isHighlighted());
        for (GpxRoute route : file.getRoutes()) {
            java.util.Collections.reverse(route.getPoints());
            route.setCalculatedPoints(new ArrayList<>());
        }
        gpxStore.upsertFile(file);
        calculateRoutes(file, null);
    }

    public GroupSession getHelpHost() { return groupSession; }
    public void openGroupEditor(Object group) { openGroupScreen(); }
    // ---- the phone's notifications (services.NotificationListenerService tells NotificationCallbacks)
    // on the home notification card, newest first ----
    public final List<com.renvaren.dmdplayground.home.views.NotificationItem> notificationItems = new ArrayList<>();

    public List<com.renvaren.dmdplayground.home.views.NotificationItem> getNotificationItems() { return notificationItems; }

    /** The notifications the listener holds, newest first (the iPhone's stay: the listener doesn't hold them). */
    public void refreshNotifications() {
        notificationItems.removeIf(item -> !item.key.startsWith(IPHONE_KEY));
        for (com.renvaren.dmdplayground.home.views.NotificationItem item
                : com.renvaren.dmdplayground.services.NotificationListenerService.getActiveItems()) notificationItems.add(0, item);
        onNotificationItemsChanged();
    }

    /** A posted notification goes first. */
    public void addNotification(com.renvaren.dmdplayground.home.views.NotificationItem item) {
        notificationItems.remove(item);
        notificationItems.add(0, item);
        onNotificationItemsChanged();
    }

    public static final String IPHONE_KEY = "ancs:";
    /** An iPhone notification (ANCS): added or modified goes first on the home card, removed leaves it. */
    public void onIphoneNotification(int uid, int eventId, String app, String title, String message, String category) {
        String key = IPHONE_KEY + uid;
        notificationItems.removeIf(item -> item.key.equals(key));
        if (eventId != 2) {
            notificationItems.add(0, new com.renvaren.dmdplayground.home.views.NotificationItem(key, app, null,
                    title != null ? title : app, message, System.currentTimeMillis(), null));
            showNotifications();
        }
        onNotificationItemsChanged();
    }

    /** Access granted: the card lists notifications instead of asking for access. */
    public void showConnected() { if (home.notificationCard != null) home.notificationCard.setAccessEnabled(true); }
    /** A notification to show shows, in place of the card's access prompt (an iPhone's need no phone access). */
    public void showNotifications() { if (home.notificationCard != null) { home.notificationCard.setAccessEnabled(true); home.notificationCard.setHidden(false); } }
    public void onNotificationItemsChanged() {
        if (home.notificationCard != null) home.notificationCard.setNotifications(new ArrayList<>(notificationItems));
    }

    /** BMW sensor details: the BMW dashboard page over the tab, with the saved dongle's PIDs below its gauges. */
    public void openBmwSync() {
        com.renvaren.dmdplayground.devices.remote.bmw.DashboardPanel panel = new com.renvaren.dmdplayground.devices.remote.bmw.DashboardPanel(activity);
        if (devices.obdClient != null) panel.setDataSource(devices.obdClient.getCapabilityStore());
        panel.setActionListener(new com.renvaren.dmdplayground.devices.remote.bmw.DashboardPanel.ActionListener() {
            @Override public void onButtonClick() { dialogManager.dismissCurrent(); }
            @Override public void onItemClick() { }
            @Override public void onIconClick() { }
        });
        dialogManager.showOverlayPanel(chrome.getPrimaryPanel(), DevicesView.BMW_SYNC_BOX, panel.getView(),
                new ArrayList<View>(), null, panel::stopListening);
    }

    /** A tap on the home OBD gauges: the saved dongle's full OBD panel over the tab. */
    public void openObdPanel() {
        com.renvaren.dmdplayground.devices.remote.obd.ui.ObdPanel panel = new com.renvaren.dmdplayground.devices.remote.obd.ui.ObdPanel(
                activity, devices.obdClient, new com.renvaren.dmdplayground.devices.remote.obd.ObdSlotConfig(activity), false);
        panel.setListener(new com.renvaren.dmdplayground.devices.remote.obd.ui.ObdPanel.PanelListener() {
            @Override public void onCloseClicked() { dialogManager.dismissCurrent(); }
            @Override public void onSettingsClicked() { dialogManager.dismissCurrent(); openObdSettings(); }
            @Override public void onExpandClicked() { }
            @Override public void onGaugeSelected(int slotIndex) { }
        });
        dialogManager.showOverlayPanel(chrome.getPrimaryPanel(), "OBD", panel.getView(), new ArrayList<View>(), null, null);
    }
    /** The OBD panel's settings button: the battery and coolant alert settings, which the alerts read. */
    public void openObdSettings() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        new com.renvaren.dmdplayground.devices.remote.obd.ui.ObdSettingsView(activity,
                new com.renvaren.dmdplayground.devices.remote.obd.ui.ObdSettingsView.SettingsListener() {
                    @Override public void onPrimaryChanged() { }
                    @Override public void onSecondaryChanged() { }
                }).build(page);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        showSettingsPage(scroll);
    }
    public void openImprove(ImproveReport origin) { switchToMap(this, origin, this::openImprovePage); }

    /** The improve-map page over the map: the mode's switch (ImproveMapController's "mode_on", which
     *  the off-road watch reads) and the OpenStreetMap account: sign in through the browser (its redirect comes back
     *  as an improve link), or sign out. */
    public final void openImprovePage() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        android.widget.CheckBox mode = new android.widget.CheckBox(activity);
        mode.setText(R.string.improve_map_mode);
        mode.setTextColor(AppTheme.textPrimary());
        mode.setChecked(improveMap.isModeOn());
        mode.setOnCheckedChangeListener((box, on) -> improveMap.setModeOn(on));
        page.addView(mode);
        com.renvaren.dmdplayground.osm.OsmAccount account = improveMap.getTrackStore();
        android.widget.TextView state = new android.widget.TextView(activity);
        state.setText(account.isSignedIn() ? activity.getString(R.string.osm_signed_in, account.getDisplayName())
                : activity.getString(R.string.osm_not_signed_in));
        state.setTextColor(AppTheme.textSecondary());
        page.addView(state);
        // The saved submissions (place fixes, missing roads, notes) go to OpenStreetMap with the signed-in account.
        if (account.isSignedIn()) page.addView(com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(activity,
                activity.getString(R.string.improve_map_suggest_send), v -> {
            dialogManager.dismissCurrent();
            improveMap.uploadPendingTracks((result, error) -> {
                com.renvaren.dmdplayground.osm.ChangesetUploader.UploadResult sent = (com.renvaren.dmdplayground.osm.ChangesetUploader.UploadResult) result;
                DMDApplication.showToast(sent == null || sent.apiError != null || sent.ioError != null
                        ? activity.getString(R.string.live_event_send_failed)
                        : sent.sentCount + sent.alreadyCount + sent.heldCount + sent.droppedCount == 0
                        ? activity.getString(R.string.improve_map_nothing_to_send)
                        : activity.getString(R.string.improve_map_sent_dropped, sent.sentCount, sent.droppedCount));
            });
        }));
        View sign = com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(activity, activity.getString(account.isSignedIn()
                ? R.string.osm_sign_out : R.string.osm_sign_in), v -> {
            dialogManager.dismissCurrent();
            if (account.isSignedIn()) improveMap.signOut(null);
            else improveMap.openInBrowser(activity, improveMap.createOAuthUrl());
        });
        View close = com.renvaren.dmdplayground.utils.ThemeUtils.createTextButton(activity, activity.getString(android.R.string.ok),
                v -> dialogManager.dismissCurrent());
        dialogManager.showOverlayPanel(mapPanel(), activity.getString(ResourceIds2.WT), page, java.util.Arrays.asList(sign, close), null, null);
    }
    public void openReport(ImproveReport origin) { switchToMap(this, origin, this::openRiderReportPicker); }
    public String handleVoiceNote() { return "N/A"; }

    /** The CAN cable's Ténéré ABS: off when it may be switched off, else back on. */
    public String getTenereAbs() {
        com.renvaren.dmdplayground.devices.remote.can.TenereCommands.TenereStatus s =
                devices.canPanel != null ? devices.canPanel.currentState() : null;
        if (s == null || !s.present) return "N/A";
        if (s.isOff()) { com.renvaren.dmdplayground.devices.remote.can.TenereCommands.sendAbs(activity, true); return "On"; }
        if (!s.canSwitchOff) return "N/A";
        com.renvaren.dmdplayground.devices.remote.can.TenereCommands.sendAbs(activity, false);
        return "Off";
    }
    public String getTenereAbsState() {
        com.renvaren.dmdplayground.devices.remote.can.TenereCommands.TenereStatus s =
                devices.canPanel != null ? devices.canPanel.currentState() : null;
        return s == null ? "N/A" : com.renvaren.dmdplayground.devices.remote.can.TenereCommands.stateText(activity, s);
    }

    /** One saved camera's record key: its Insta360, GoPro or DJI client starts or stops. */
    public String handleCameraRecord(String key) {
        String id = com.renvaren.dmdplayground.devices.remote.QuickActionStore.cameraIdFromKey(key);
        Insta360Client insta = devices.instaClients.get(id);
        com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera gopro = devices.goPros.get(id);
        com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient dji = devices.djiClients.get(id);
        if (insta == null && gopro == null && dji == null) return "N/A";
        boolean was = insta != null ? insta.isRecording() : gopro != null ? gopro.isRecording() : dji.isRecording();
        if (insta != null) insta.toggleRecording(); else if (gopro != null) gopro.toggleRecording(); else dji.toggleRecording();
        return was ? "Stopped" : "Recording";
    }
    public boolean isInstaAvailable() { return !devices.instaClients.isEmpty(); }
    public boolean isInstaRecording() {
        for (Insta360Client c : devices.instaClients.values()) if (c.isRecording()) return true;
        return false;
    }
    /** All Insta360 cameras stop when one records, else all start. */
    public void toggleInstaRecord() {
        boolean stop = isInstaRecording();
        for (Insta360Client c : devices.instaClients.values()) if (c.isRecording() == stop) c.toggleRecording();
    }
    /** The remote's DJI record key asks this: a DJI camera is saved (its client made by the DEVICES tab). */
    public boolean isScreenRecordAvailable() { return !devices.djiClients.isEmpty(); }
    public boolean isDjiRecording() {
        for (com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient c : devices.djiClients.values()) if (c.isRecording()) return true;
        return false;
    }
    /** All DJI cameras stop when one records, else all start (one not linked is woken and records once ready). */
    public void toggleDjiRecord() {
        boolean stop = isDjiRecording();
        for (com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient c : devices.djiClients.values()) if (c.isRecording() == stop) c.toggleRecording();
    }
    public boolean isRecordingAvailable() { return isInstaAvailable() || !devices.goPros.isEmpty() || isScreenRecordAvailable(); }
    public boolean isCameraRecording() {
        for (com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera c : devices.goPros.values()) if (c.isRecording()) return true;
        return isInstaRecording() || isDjiRecording();
    }
    public void startCameraRecording() { recordAllCameras(true); }
    public void stopCameraRecording() { recordAllCameras(false); }
    public final void recordAllCameras(boolean record) {
        for (Insta360Client c : devices.instaClients.values()) if (c.isRecording() != record) c.toggleRecording();
        for (com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera c : devices.goPros.values()) if (c.isRecording() != record) c.toggleRecording();
        for (com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient c : devices.djiClients.values()) if (c.isRecording() != record) c.toggleRecording();
    }

    /** The bottom tabs hidden or shown. */
    public String toggleBottomMenu() {
        if (bottomNav == null) return "N/A";
        boolean hide = bottomNav.getVisibility() == View.VISIBLE;
        bottomNav.setVisibility(hide ? View.GONE : View.VISIBLE);
        return hide ? "Off" : "On";
    }
    /** The app the Switch App action opens. */
    public String performSwitchApp() {
        String pkg = new com.renvaren.dmdplayground.devices.remote.QuickActionStore(activity).getSwitchAppPackage();
        android.content.Intent launch = pkg.isEmpty() ? null : activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return "N/A";
        activity.startActivity(launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        return getSwitchAppName(pkg);
    }
    public String getSwitchAppName(String pkg) {
        try {
            android.content.pm.PackageManager pm = activity.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    /** Bonded devices can be read now: the saved devices' addresses are resolved against them. */
    public void onBluetoothPermissionGranted() {
        deviceStore.repairAddresses();
    }

    /** Starts pairing: the next key of a remote is assigned to the action in its keymap. */
    public void startKeyPairing(RemoteKeymap keymap, RemoteKeymap.KeyAction action) {
        pairingKeymap = keymap;
        pairingAction = action;
    }

    /** While a pairing waits, the next key press is assigned to its action and consumed. */
    public boolean handlePairingKey(KeyEvent event) {
        if (pairingAction == null || pairingKeymap == null) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            pairingKeymap.assignKey(pairingAction, event.getKeyCode());
            pairingAction = null;
            pairingKeymap = null;
        }
        return true;
    }

    /**
     * Keys of a saved remote controller go to the remote key handler with that remote's keymap;
     * keys of any other device are left to the views.
     */
    public boolean handleRemoteKey(KeyEvent event) {
        if (currentTab == BottomNavView.Tab.ROADBOOK && handleRoadbookKey(event)) return true;
        InputDevice device = event.getDevice();
        DeviceStore.SavedDevice remote = device != null ? deviceStore.findRemoteControllerByName(device.getName()) : null;
        if (remote == null) return false;
        if (!remote.name.equals(remoteKeys.getKeymap().getRemoteName())) {
            remoteKeys.setKeymap(new RemoteKeymap(activity, remote.name));
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) remoteKeys.onKeyDown(event.getKeyCode());
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            remoteKeys.onKeyUp(event.getKeyCode());
        }
        return true;
    }

    /**
     * On the roadbook tab the keys bound in the roadbook's settings drive it (scroll, trip
     * adjustments, resets); a held key repeats through the roadbook's own key repeater.
     */
    public boolean handleRoadbookKey(KeyEvent event) {
        KeyRepeater keys = roadbook.getKeyRepeater();
        int code = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) return keys.handleKeyUp(code);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        return event.getRepeatCount() == 0 ? keys.handleKeyDown(code) : keys.repeatKeyCode == code;
    }

    /**
     * A gamepad's hat or left stick pans the map tab: each axis becomes a joystick step of 1..5
     * (up/down, left/right), a centred stick stops the pan.
     */
    public boolean handleGenericMotion(MotionEvent event) {
        if (currentTab != BottomNavView.Tab.MAP || event.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        if (y == 0f && x == 0f) {
            y = event.getAxisValue(MotionEvent.AXIS_Y);
            x = event.getAxisValue(MotionEvent.AXIS_X);
        }
        joystick.processJoy(joystickStep(y, 'U', 'D', 'Y') + joystickStep(x, 'L', 'R', 'X'), "gamepad");
        return true;
    }

    /** One axis as a joystick step: the direction letter and the deflection in fifths, or rest. */
    public static String joystickStep(float value, char negative, char positive, char rest) {
        int magnitude = Math.min(5, Math.round(Math.abs(value) * 5));
        if (magnitude == 0) return rest + "0";
        return (value < 0 ? negative : positive) + String.valueOf(magnitude);
    }

    /** The map actions of a remote's keymap, on the map tab. */
    public final class RemoteMapControl implements RemoteKeyHandler.MapController {
        @Override public boolean isMapMode() { return currentTab == BottomNavView.Tab.MAP; }
        @Override public boolean isMapVisible() { return currentTab == BottomNavView.Tab.MAP; }
        @Override public void panUp() { panMap(0, 1); }
        @Override public void panDown() { panMap(0, -1); }
        @Override public void panLeft() { panMap(1, 0); }
        @Override public void panRight() { panMap(-1, 0); }
        @Override public void zoomIn() { mapModule.zoomIn(); }
        @Override public void zoomOut() { mapModule.zoomOut(); }
        @Override public void toggleFollow() {
            if (mapModule.getFollowManager() != null) mapModule.getFollowManager().cycleFollowMode(false);
        }
        @Override public void cancelNavigation() { NavCore.instance().stop(); }
        /** The long-press "locations" key opens the home dashboard with the saved places. */
        @Override public void showLocations() { selectTab(MapScreen.this, BottomNavView.Tab.HOME); }
        /** The long-press "menu" key takes the focus to the bottom tabs. */
        @Override public void showSectionMenu() { bottomNav.requestFocus(); }
        /** The "Long Press - Remote Menu" key opens the remote's quick-action menu. */
        @Override public void showMessage(String remoteName) { openRemoteMenu(); }
        /** Every key of the remote also moves the focus inside the open overlay or dialog. */
        @Override public void sendKey(int keyCode, boolean isLongPress) {
            FocusNavigator.dispatchKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        @Override public void dispatchUnmappedKey(int keyCode) { }
        @Override public void performLongPress(int longPressKind) { }
        @Override public void releaseKey(int keyCode) { }
    }

    /** Moves the map by a quarter of its size in the given direction. */
    public final void panMap(int dx, int dy) {
        org.oscim.map.Map map = mapModule.getMapController();
        if (map == null) return;
        map.viewport().moveMap(dx * map.getWidth() / 4f, dy * map.getHeight() / 4f);
        map.updateMap(true);
    }

    /** Touches on a locked screen are consumed before they reach any view. */
    public boolean handleDashboardTouch(MotionEvent event) {
        return screenTouchLocked;
    }

    public boolean isScreenTouchLocked() {
        return screenTouchLocked;
    }

    public boolean toggleScreenTouch() {
        screenTouchLocked = !screenTouchLocked;
        DMDApplication.showToast(activity.getString(screenTouchLocked
                ? R.string.screen_touch_locked : R.string.screen_touch_unlocked));
        return true;
    }

    /** The map's followed position, or null before the first fix. */
    public double[] getCurrentLocation() {
        MapFollowManager follow = mapModule.getFollowManager();
        return follow != null && follow.hasPosition()
                ? new double[]{follow.getLatitude(), follow.getLongitude()} : null;
    }

    public void setActivityRecognitionGranted(boolean granted) {
        activityRecognitionGranted = granted;
    }

    public boolean shouldAllowActivityRecognition() {
        return activityRecognitionGranted;
    }

    // ---- the activity gate: GPS and the profile switcher rest while the parked bike's screen is off ----

    public ActivityGate activityGate;

    public static LocationProvider getLocationProvider(MapScreen screen) { return screen.locationProvider; }
    public static GpxRecordingManager getGpxRecorder(MapScreen screen) { return screen.recordingManager; }
    public static ActivityGate getActivityGate(MapScreen screen) { return screen.activityGate; }
    /** A session is set (a route chosen), whether or not it is followed now. */
    public boolean isSessionActive() { return NavCore.instance().session != com.renvaren.dmdplayground.nav.NavSession.EMPTY; }
    public boolean isNavigating() { return isNavigating(this); }
    /** The start is not over while the first-run tour is on screen. */
    public static boolean isStartupBlocked(MapScreen screen) { return screen.tourOverlay != null && screen.tourOverlay.isShowing(); }

    /** While idle the hub's sync polling rests too; it comes back for a signed-in rider. */
    public static void pauseGateActions(MapScreen screen) { screen.hubCursor.cancelSchedule(); screen.hubGpxSync.stopPeriodicSync(); }
    public static void resumeGateActions(MapScreen screen) {
        if (screen.hubSession.hasValidToken()) { screen.hubCursor.startPeriodicSync(60_000L); screen.hubGpxSync.startPeriodicSync(60_000L); }
        screen.checkHubDestination();
    }

    /** Back from a subscribe screen: the licence is asked again for the hub account. */
    public void refreshLicenseState() {
        licenseChecker.checkLicenseIfOnline(hubSession.getUserEmail());
    }

    // ---- the in-app Play purchase. The screen's BillingManager, started with the parts,
    // hands Play's purchases to the licence checker; the sheet offers its two subscriptions once Play has
    // answered with them. Where Play can't be reached it answers no, and LicensePurchaseFlow goes on to the store.
    public com.renvaren.dmdplayground.license.BillingManager billing;

    public boolean openPlayPurchaseSheet() {
        if (!billing.isReadyToPurchase() || billing.getMapviewDetails() == null || billing.getMapview12Details() == null) return false;
        showPurchaseOptions(this);
        return true;
    }

    public static void showPurchaseOptions(MapScreen screen) {
        com.android.billingclient.api.ProductDetails[] products = { screen.billing.getMapviewDetails(), screen.billing.getMapview12Details() };
        screen.dialogManager.showConfirm(screen.activity.findViewById(android.R.id.content), screen.activity.getString(R.string.map_purchase_title),
                null, products[0].getName() + "  " + screen.billing.getFormattedPrice(products[0]),
                products[1].getName() + "  " + screen.billing.getFormattedPrice(products[1]), null, new PurchaseCallback(screen, products));
    }

    public static void launchPurchase(MapScreen screen, com.android.billingclient.api.ProductDetails product) {
        screen.billing.launchPurchaseFlow(screen.activity, product);
    }

    // ---- the device registration prompt, offered at the start on a DMD unit whose serial the
    // rider's account doesn't hold yet (license.DeviceRegistration); Register asks the device registry.
    public final com.renvaren.dmdplayground.license.DeviceRegistrar deviceRegistrar;

    public void showRegistrationPrompt(String account) {
        com.renvaren.dmdplayground.license.DeviceRegistration.markPromptOffered(activity, account);
        dialogManager.showConfirm(activity.findViewById(android.R.id.content), activity.getString(R.string.device_registration_title),
                activity.getString(R.string.device_registration_message, deviceRegistrar.getMaskedSerial(), account),
                activity.getString(R.string.device_registration_register), activity.getString(R.string.device_registration_not_now), null,
                new DeviceRegistrationPromptCallbacks(this, deviceRegistrar, deviceRegistrar.getSerial(), hubSession.getAuthToken()));
    }

    public static void registerDevice(MapScreen screen, com.renvaren.dmdplayground.license.DeviceRegistrar registrar, String serial, String apiKey) {
        android.util.Log.i("DeviceRegistration", "registering " + com.renvaren.dmdplayground.license.DmdDeviceSerial.mask(serial));
        registrar.register(apiKey, screen.hubSession.getUserEmail(), new com.renvaren.dmdplayground.license.DeviceRegistrationManager.ResultCallback() {
            @Override public void onSuccess() { screen.showToast(screen.activity.getString(R.string.device_registration_done)); }
            @Override public void onRefused(String error) { onError(error); }
            @Override public void onError(String error) { screen.showToast(screen.activity.getString(R.string.device_registration_refused, error)); }
        });
    }

    public static void dismissRegistrationPrompt(MapScreen screen) {
        android.util.Log.i("DeviceRegistration", "prompt: dismissed");
    }

    /** After the permission prompts: the GPS starts once location may be read. */
    public void refreshAfterPermissions(boolean userInitiated) {
        if (locationProvider.hasFinePermission()) locationProvider.start();
    }

    public void pauseMap() {
        mapModule.pause();
    }

    public void resumeMap() {
        mapModule.resume();
    }

    public void pauseModules() {
        inForeground = false;
        devices.background = true;   // the reconnect loop keeps only the devices kept alive
        liveEventManager.pause();
        home.onPause();
        roadbook.saveViewerState();
    }

    public void resumeModules() {
        inForeground = true;
        devices.background = false;
        liveEventManager.resume();
        if (eventDay != null) eventDay.onResume();
        home.onResume();
        if (hubGpxSync != null) hubGpxSync.sync();
    }

    public void stopModules() {
        home.onStop();
    }

    /** A change only of theme or UI mode: the screens recolour in place. */
    public void onMinorConfigurationChange() {
        roadbook.onThemeChanged();
    }

    /** The map's toolbar and the tabs: in landscape the toolbar in the bottom bar's gauge section, beside
     *  the tabs; in portrait that section is a fifth of the bar, too narrow for the toolbar, which takes
     *  the side section while the tabs go to the top bar. */
    public void placeBars() {
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        moveInto(mapToolbar.getView(), portrait ? chrome.getSidePanel() : chrome.getGaugePanel());
        moveInto(bottomNav, portrait ? chrome.getTopBar() : chrome.getSidePanel());
    }

    static void moveInto(View view, FrameLayout panel) {
        if (view.getParent() == panel) return;
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        panel.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Before the chrome lays itself out again the open dialog closes (its frame is rebuilt). */
    public void beforeConfigurationChange() {
        if (dialogManager.isShowing()) dialogManager.dismissCurrent();
    }

    /** After the chrome's new layout the tab's screen goes back into the primary panel. */
    public void onConfigurationChanged(Configuration configuration) {
        home.onConfigurationChanged(configuration);
        placeBars();
        if (!hubMode) setMode(currentTab);
    }

    public void destroy() {
        com.renvaren.dmdplayground.services.NotificationListenerService.setListener(null);
        speedVolume.stop();
        billing.release();
        NavCore.instance().listeners.remove(navServiceListener);
        NavCore.instance().listeners.remove(sigTrackNav);
        NavCore.instance().listeners.remove(countryModules);
        if (lightSensor != null) lightSensor.stop();
        speedLimits.onDestroy();
        NavCore.instance().listeners.remove(routeAlertsNav);
        routeAlerts.shutdown();
        if (tileCache != null) tileCache.close();   // the layers' tile cache
        ImproveMapController.getInstance(activity).removeNotesLayerListener(notesSwitch);
        osmNotes.stop();
        overlayManager.release();
        NavCore.instance().listeners.remove(overlayGuidance);
        activity.getSharedPreferences("map_overlays", android.content.Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(overlayChoice);
        if (sigTrackQueue != null) sigTrackQueue.stop();
        sigTracks.shutdown();
        ProfileSyncManager profileSync = ProfileSyncManager.peekInstance();
        if (profileSync != null) profileSync.setMigrationListener(null);
        if (liveEventPanel != null) liveEventPanel.destroy();
        liveEventManager.release();
        autoSwitcher.stop();
        ProfileManager.getInstance(activity).removeListener(profileRefresh);
        activityGate.shutdown();
        navVoice.shutdown();
        poiManager.shutdown();
        for (HubPinOverlay pins : hubPins) pins.destroy();
        activity.unregisterReceiver(storageReceiver);
        activity.unregisterReceiver(reconnectReceiver);
        mainHandler.removeCallbacks(devices.reconnectRunnable);
        if (routePlanner != null) routePlanner.release();
        routeSimulator.stop();
        com.renvaren.dmdplayground.map.gpx.CommunityRouting.clearAvailabilityCheck(communityCheck);
        com.renvaren.dmdplayground.map.gpx.CommunityRoutes.clearLicenseGate(communityGate);
        recordingManager.destroy();
        if (roadCheck != null) roadCheck.close();
        locationProvider.destroy();
        progressTracker.shutdownWorker();
        surfaceCache.shutdown();
        trackNav.close();
        gpxLayers.destroy();
        surfaceStore.onDestroy();
        closeOfflineMapSources();
        mapDownloadManager.destroy();
        mapCatalog.shutdown();
        placesLayer.destroy();
        groupSession.destroy();
        if (tripShareManager != null) tripShareManager.destroy();
        appUpdates.shutdown();
        if (eventDay != null) eventDay.destroy();
        hubCursor.stop();
        com.renvaren.dmdplayground.hub.SessionExpiredBus.removeListener(sessionExpired);
        avoidsSync.stop();
        avoidsOverlay.stop();
        if (layerSync != null) layerSync.shutdown();
        activity.getSystemService(android.net.ConnectivityManager.class).unregisterNetworkCallback(uploadsNetwork);
        activity.getSystemService(android.net.ConnectivityManager.class).unregisterNetworkCallback(routingNetwork);
        hubLocationSync.stop();
        hubGpxSync.destroy();
        com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox.getInstance(activity).stop(hubApi);
        hubApi.shutdown();
        geoPdfLayers.dispose();
        mapModule.destroy();
    }

    // ---- the route planner ----

    /** Plans routes on the map (the map's planner, a GPX route's edit); null once the hub released it. */
    public RoutePlanner routePlanner;

    /** The demo drive: rides a route on simulated fixes that stand for the GPS until it stops. */
    public com.renvaren.dmdplayground.map.RouteSimulator routeSimulator;

    public static RoutePlanner getRoutePlanner(MapScreen screen) {
        return screen.routePlanner;
    }

    public static void setRoutePlannerRef(MapScreen screen, RoutePlanner planner) {
        screen.routePlanner = planner;
    }

    /** A route of a GPX file opens in the planner on the map. */
    public void editRoute(MapScreen screen, GpxFile file, GpxRoute route, int position) {
        if (routePlanner == null) return;
        selectTab(this, BottomNavView.Tab.MAP);
        routePlanner.editRoute(file, position);
    }

    /** The planner's panel lies over the map, it takes the map's touches and its saved plans go to the store. */
    public final class PlannerHost implements RoutePlanner.PlannerCallbacks {
        @Override public boolean isEditable() { return com.renvaren.dmdplayground.utils.NetworkMonitor.hasInternetCached(activity); }
        @Override public void showMessage(String title, String body) { MapScreen.this.showMessage(title, body); }
        @Override public void centerOn(double lat, double lon) { mapModule.moveTo(lat, lon, PLACE_ZOOM); }
        @Override public double[] getCurrentCenter() {
            Location here = locationProvider.getLastLocation();
            return here == null ? null : new double[]{here.getLatitude(), here.getLongitude()};
        }
        @Override public void addOverlay(View view) {
            mapPanel().addView(view, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        }
        @Override public void setTouchListener(View.OnTouchListener listener) { mapModule.getMapView().setOnTouchListener(listener); }
        @Override public void showRoute(GpxFile file) { drawRoute(file); }
        @Override public void drawRoute(GpxFile file) {
            gpxStore.upsertFile(file);
            progressTracker.submitFiles(gpxStore.getAllFiles());
        }
    }

    // ---- the GPX files on the map: lines, colours, surface analysis ----

    /** Draws the library's visible files and their analysis (surface, slopes, overlaps, pins) on the map. */
    public GpxMapLayerManager gpxLayers;
    /** The surface classification of the drawn lines, kept between starts. */
    public SurfaceCacheStore surfaceStore;

    private void startGpxLayers() {
        org.oscim.map.Map map = mapModule.getMapController();
        gpxLayers = new GpxMapLayerManager(activity, map);
        surfaceStore = new SurfaceCacheStore(activity);
        gpxLayers.setSurfaceCacheStore(surfaceStore);
        gpxLayers.setTileSourceProvider(this::openOfflineMapSources);
        gpxLayers.setOnLayersChangedCallback(() -> {
            if (mapModule.getRasterLayer() != null) mapModule.getRasterLayer().orderLayers();
        });
        map.layers().add(gpxLayers.getLineTapLayer());
        gpxLayers.setGpxLineTapListener(this::openRouteToolbar);
        gpxLayers.setRiderReportTapListener(this::showRiderReport);   // a tapped report marker tells its report
        // The active group on the map (GroupFeed); a tap on a group drawing opens its actions; a group kept
        // from the last run is polled again
        groupSession.addListener(new GroupFeed());
        gpxLayers.setGroupDrawingTapListener((drawing, mine) -> {
            groupDrawings.showActions(drawing);
            return true;
        });
        groupSession.restartSession();
    }

    /**
     * The active group's session on the map: its members' markers, their drawings and the group's track,
     * and on each members update the group alerts (too far, offline, head-on) with the group alerts page's settings.
     */
    public final class GroupFeed implements GroupSession.GroupSessionListener {
        public final GroupAlertEngine groupAlerts = new GroupAlertEngine();
        public final GroupTracker headOn = new GroupTracker();
        public final MovementTracker movement = new MovementTracker();

        @Override public void onDeviceChanging(String connectedDeviceName) { }
        @Override public void onMemberNeedsHelp(GroupMember member) { alerts.onGroupHelp(); }
        @Override public void onActiveGpxChanged(String gpxId) {
            gpxLayers.loadGroupActiveGpx(groupSession.getGpxContent(groupSession.getActiveGroupId()));
        }
        @Override public void onDrawingsChanged(List<Drawing> list) { gpxLayers.setGroupDrawings(list); }
        @Override public void onNeedsHelpChanged(boolean z) { }
        @Override public void onSessionStopped() { gpxLayers.removeGroupMemberMarkers(); }

        @Override public void onMembersChanged(List<GroupMember> list) {
            gpxLayers.prefetchMemberAvatars(list);
            gpxLayers.setGroupMemberMarkers(list);
            com.renvaren.dmdplayground.alerts.MapWarningSettings settings = alerts.getSettings();
            long now = System.currentTimeMillis();
            Location fix = locationProvider.getLastLocation();
            Double lat = fix != null ? fix.getLatitude() : null;
            Double lon = fix != null ? fix.getLongitude() : null;
            Double heading = fix != null && fix.hasBearing() ? (double) fix.getBearing() : null;
            String self = groupSession.getSelfId();
            List<GroupAlertEngine.Alert> fired = new ArrayList<>(groupAlerts.update(now, lat, lon, heading, list, self, null,
                    new GroupAlertEngine.Settings2(settings.isGroupFarWarn(), settings.getGroupFarM(),
                            settings.isGroupOfflineWarn(), settings.getGroupOfflineMin() * 60_000L)));
            movement.updateFromItems(list, self, null, now);
            if (settings.isGroupHeadOnWarn() && heading != null) {
                fired.addAll(headOn.findHeadOn(now, new GroupTracker.Motion(lat, lon, heading, fix.getSpeed()), list,
                        movement, null, self, null));
            }
            // Each alert as the rider's name and the page's title of its kind; a head-on one is urgent.
            for (GroupAlertEngine.Alert alert : fired) {
                int title = switch (alert.type) {
                    case TOO_FAR -> ResourceIds2.groupFarWarnTitle;
                    case OFFLINE -> ResourceIds2.groupOfflineWarnTitle;
                    case HEAD_ON -> ResourceIds2.groupHeadOnWarnTitle;
                    case BACK_ONLINE -> R.string.online_status;
                };
                alerts.onGroupRide(alert.member.getName() + ": " + activity.getString(title),
                        alert.type == GroupAlertEngine.AlertType.HEAD_ON);
            }
        }
    }

    // ---- the route toolbar: a tap on a drawn GPX line selects its file and opens the toolbar
    // (map.views.ColorPickerPanel, told to ToolbarListener); its export shares the route as a GPX file ----

    public GpxFile selectedGpxFile;
    public com.renvaren.dmdplayground.map.views.ColorPickerPanel routeToolbar;
    /** The line colour picked last on the toolbar. */
    public String routeColor;

    private boolean openRouteToolbar(com.renvaren.dmdplayground.map.gpx.TappedLinePoint tapped) {
        GpxFile file = gpxStore.findById(tapped.fileId);
        if (file == null) return false;
        closeRouteToolbar();
        selectedGpxFile = file;
        routeToolbar = new com.renvaren.dmdplayground.map.views.ColorPickerPanel(activity, new ToolbarListener(this));
        mapPanel().addView(routeToolbar, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        return true;
    }

    public GpxFile getSelectedGpxFile() { return selectedGpxFile; }

    public Handler getMainHandler() { return mainHandler; }

    /** Background work of the GPX share (ShareGpxCallback's fallback): a thread of its own, as the screen's other jobs. */
    public java.util.concurrent.Executor getExecutor() { return r -> new Thread(r, "dmd-gpx-share").start(); }

    public void closeRouteToolbar() {
        if (routeToolbar != null) mapPanel().removeView(routeToolbar);
        routeToolbar = null;
    }

    /** Shares route {@code index} of the file (the whole file when it has no such route) as a GPX document. */
    public void exportRoute(GpxFile file, int index) {
        if (file == null) return;
        GpxFile out = file;
        if (index < file.getRoutes().size()) {
            GpxRoute route = file.getRoutes().get(index);
            out = new GpxFile(route.getName() != null ? route.getName() : file.getName(), null);
            out.getRoutes().add(route);
        }
        File dir = new File(activity.getCacheDir(), "gpx_shares");
        File gpx = new File(dir, toSafeFileName(out.getName().replaceAll("(?i)\\.gpx$", "") + ".gpx"));
        try {
            dir.mkdirs();
            java.nio.file.Files.write(gpx.toPath(), com.renvaren.dmdplayground.map.gpx.GpxWriter.toGpxBytes(out));
        } catch (Exception e) {
            android.util.Log.w("MapScreen", "GPX export failed", e);
            showToast(activity.getString(ResourceIds2.gpxShareWriteFailed, String.valueOf(e.getMessage())));
            return;
        }
        shareGpxFile(gpx, out.getName());
    }

    /** A GPX file of the cache goes to the share sheet through the app's FileProvider (ShareGpxCallback's share too). */
    public void shareGpxFile(File file, String name) {
        launchShare(this, file, name, "application/gpx+xml");
    }

    /** Each run of characters other than letters, digits, '.', '_' and '-' becomes '_'. */
    public static String toSafeFileName(String name) { return name.replaceAll("[^A-Za-z0-9._\\-]+", "_"); }

    /** The picked colour is kept; applyRouteColor draws the file's routes in it. */
    public void setRouteColor(String color) { routeColor = color; }

    public void applyRouteColor(GpxFile file) {
        if (file == null) return;
        for (GpxRoute route : file.getRoutes()) route.setUserColor(routeColor);
        gpxStore.saveFile(file);
        gpxLayers.removeFileFromMap(file.getId());
        gpxLayers.updateFileVisibility(file);
    }

    /** The selected file leaves the library and the map. */
    public void deleteSelectedRoute() {
        GpxFile file = selectedGpxFile;
        closeRouteToolbar();
        if (file == null) return;
        selectedGpxFile = null;
        gpxStore.removeFile(file.getId());
        gpxLayers.removeFileFromMap(file.getId());
        progressTracker.submitFiles(gpxStore.getAllFiles());
        refreshGpxFolders();
    }

    /** The route opens in the planner; saving writes it back into its file. */
    public void startRouteEditing(GpxFile file, boolean fresh, int index, String trackKey, boolean keepView) {
        editRoute(this, file, file.getRoutes().get(index), index);
    }

    public void restartRouteSaving() { if (routePlanner != null) routePlanner.save(); }

    /** The route's settings, modes, repeat, warnings and help pages are not in this build. */
    public void openRouteSettings() { settingsPageUnavailable(); }
    public void changeRouteMode() { settingsPageUnavailable(); }
    public void repeatRoute(GpxFile file, int index) { settingsPageUnavailable(); }
    public void showRouteWarnings() { showMapSettingsGroup(this, "map/warnings"); }
    public void showRouteHelp() { settingsPageUnavailable(); }

    // ---- the route details: the toolbar's details open map.views.RouteDetailsPanel over the map, its
    // actions told to RouteItemListener: show on the map, edit in the planner, share, save, remove ----

    public com.renvaren.dmdplayground.map.views.RouteDetailsPanel routeDetails;

    public void showRouteDetails(GpxFile file) {
        closeRouteDetails(this);
        selectedGpxFile = file;
        routeDetails = new com.renvaren.dmdplayground.map.views.RouteDetailsPanel(activity, file, new RouteItemListener(this));
        mapPanel().addView(routeDetails, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
    }

    public static void closeRouteDetails(MapScreen screen) {
        if (screen.routeDetails != null) screen.mapPanel().removeView(screen.routeDetails);
        screen.routeDetails = null;
    }

    public static com.renvaren.dmdplayground.map.views.RouteDetailsPanel routeDetailsPanel(MapScreen screen) { return screen.routeDetails; }
    public static DmdPanelLayout panelLayout(MapScreen screen) { return screen.chrome; }

    /** The file's first route opens in the planner. */
    public void openTrackEditor(GpxFile file) {
        if (!file.getRoutes().isEmpty()) startRouteEditing(file, false, 0, file.getName(), true);
    }

    /** The details' Share: the file the details show, whole (each route, track and waypoint). */
    public static void startShare(MapScreen screen) {
        if (screen.selectedGpxFile != null) screen.exportRoute(screen.selectedGpxFile, screen.selectedGpxFile.getRoutes().size());
    }
    public static void saveTrack(MapScreen screen, GpxFile file) { screen.gpxStore.saveFile(file); }

    /** A file holding routes, opened from its details, is followed: the navigation runs along its
     *  routes through their vias, so the remote's skip, invert and finish act on it. */
    public static void followRoutes(MapScreen screen, GpxFile file) {
        if (file.getRoutes().isEmpty()) return;
        String profile = file.getRoutes().get(0).getRoutingProfile();
        NavCore.instance().setRoute(file.getId(), profile != null ? profile : RoutingProfile.defaultProfile().getProfile(), false);
    }

    /** The file is selected, shown on the map, and the map moves to it. */
    public static void selectTrack(MapScreen screen, GpxFile file) {
        screen.selectedGpxFile = file;
        applyTrackSelection(screen, file, true, true, null, true);
    }

    /** The file shows on the map or leaves it (kept in the library when {@code persist}); {@code moveTo} centres it. */
    public static void applyTrackSelection(MapScreen screen, GpxFile file, boolean shown, boolean persist, Runnable onDone, boolean moveTo) {
        file.setVisible(shown);
        if (persist) screen.gpxStore.saveFile(file);
        screen.gpxLayers.updateFileVisibility(file);
        if (moveTo) openTrackOnMap(screen, file, null, -1);
        if (screen.routeDetails != null) screen.routeDetails.refresh();
        if (onDone != null) onDone.run();
    }

    /** The map tab opens on the middle of the file's lines. */
    public static void openTrackOnMap(MapScreen screen, GpxFile file, com.renvaren.dmdplayground.map.gpx.GpxTrack track, int index) {
        double[] bounds = file.getBounds();
        if (bounds == null) return;
        selectTab(screen, BottomNavView.Tab.MAP);
        screen.mapModule.moveTo((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2, PLACE_ZOOM);
    }

    /** After the rider confirms, the file leaves the library and the map. */
    public static void confirmRemoveAll(MapScreen screen, GpxFile file) {
        screen.dialogManager.showConfirm(screen.mapPanel(), file.getName(),
                screen.activity.getString(R.string.route_details_remove_message, file.getName()),
                screen.activity.getString(R.string.route_details_remove), screen.activity.getString(R.string.write_back_cancel),
                null, new GpxDialogCallbacks(screen, file));
    }

    /** The rider confirmed the removal (GpxDialogCallbacks): the details close and the file is deleted. */
    public static void removeTrack(MapScreen screen, GpxFile file) {
        closeRouteDetails(screen);
        screen.selectedGpxFile = file;
        screen.deleteSelectedRoute();
    }

    /** Favourites, waypoint lists, status, track choice, groups, route lists, route options, upgrades and hints of the
     *  details stand nowhere in this build: the rider is told. */
    public static void toggleFavoriteTrack(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void openWaypoints(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void openTrackDetails(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void showStatusDetails(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void selectTracks(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void clearGroup(MapScreen screen) { screen.settingsPageUnavailable(); }
    public static void refreshGroupList(MapScreen screen) { }
    public static void showRoutesList(MapScreen screen, GpxFile file) { screen.settingsPageUnavailable(); }
    public static void applyRouteOptions(MapScreen screen, GpxFile file, boolean fromSelection) { screen.settingsPageUnavailable(); }
    public static void startUpgradeFlow(MapScreen screen, GpxFile file, boolean fromDetails) { screen.settingsPageUnavailable(); }
    public static void openRouteByName(MapScreen screen, String name, String signature) { screen.settingsPageUnavailable(); }
    public static String trackSignature(GpxFile file) { return file.getId(); }

    /** The hub's upload and removal of a library file (the details' hub action). */
    public interface HubTrackService {
        void removeHubTrack(String hubGpxId, Runnable onDone);
        void uploadTrack(GpxFile file, Runnable onDone);
    }

    /** For a signed-in rider, the hub action over the hub library: a library file goes up (HubApiService.uploadGpx) and
     *  keeps the hub's id; a file with a hub id is deleted there (deleteGpx). Signed out there is none. */
    public static HubTrackService hubService(MapScreen screen) {
        if (!screen.hubSession.hasValidToken()) return null;
        return new HubTrackService() {
            @Override public void removeHubTrack(String hubGpxId, Runnable onDone) {
                // A hub listing fetched before the deletion must not bring the file back.
                if (screen.hubGpxSync != null) screen.hubGpxSync.markLocallyDeleted(hubGpxId);
                screen.hubApi.deleteGpx(hubGpxId, new HubApiService.StringCallback() {
                    @Override public void onSuccess(String data) { onDone.run(); }
                    @Override public void onError(String error) { screen.showToast(error); }
                });
            }

            @Override public void uploadTrack(GpxFile file, Runnable onDone) {
                byte[] gpx = com.renvaren.dmdplayground.map.gpx.GpxWriter.toGpxBytes(file);
                String name = file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".gpx") ? file.getName() : file.getName() + ".gpx";
                screen.hubApi.uploadGpx(gpx, name, null, new HubApiService.UploadCallback() {
                    @Override public void onSuccess(String hubGpxId, long modifiedMs) {
                        // A hub listing fetched before the upload must not remove the file as deleted on the hub.
                        if (screen.hubGpxSync != null) screen.hubGpxSync.markRecentlyToggledOn(hubGpxId);
                        file.setHubGpxId(hubGpxId);
                        // The hub's time of the upload, so the sync does not read its own copy as newer.
                        if (modifiedMs > 0) file.setServerModifiedAt(modifiedMs);
                        screen.gpxStore.saveFile(file);
                        onDone.run();
                    }
                    @Override public void onError(String error) { screen.showToast(error); }
                });
            }
        };
    }
    public static ImproveReport toolbarOverlay(MapScreen screen) { return getToolbarOverlay(screen); }
    public static void runHubAction(MapScreen screen, Runnable action, ImproveReport report) { action.run(); }

    /** After the hub action: the file loses the hub id removed from the hub (an upload passes none; its new id is kept). */
    public static void onHubTrackRemoved(MapScreen screen, String fileId, String hubGpxId) {
        GpxFile file = screen.gpxStore.findById(fileId);
        if (file == null || hubGpxId == null || !hubGpxId.equals(file.getHubGpxId())) return;
        file.setHubGpxId(null);
        screen.gpxStore.saveFile(file);
    }

    // ---- GPX folders: the layers button on an empty map opens the library (map.views.GpxFolderView,
    // told to GpxFolderViewListener); a folder's box shows or hides its files together, a file's its own ----

    public com.renvaren.dmdplayground.map.views.GpxFolderView folderView;
    /** The folder view's menu waits for the map tab (GpxFolderViewListener's retry). */
    public boolean menuPending;

    public static void openGpxFolders(MapScreen screen) {
        screen.folderView = new com.renvaren.dmdplayground.map.views.GpxFolderView(screen.activity, new GpxFolderViewListener(screen));
        screen.folderView.setItems(screen.gpxStore.getAllFiles());
        screen.mapPanel().addView(screen.folderView, new FrameLayout.LayoutParams(-1, -1));
        screen.toolbarOverlay = ImproveReport.GPX;
    }

    public static void closeGpxFolders(MapScreen screen) {
        if (screen.folderView != null) screen.mapPanel().removeView(screen.folderView);
        screen.folderView = null;
    }

    /** The library changed (an import, a removal): the open folder view lists it again. */
    public void refreshGpxFolders() { if (folderView != null) folderView.setItems(gpxStore.getAllFiles()); }

    public static com.renvaren.dmdplayground.map.views.GpxFolderView folderView(MapScreen screen) { return screen.folderView; }
    /** The folder view is the library's track list: its boxes follow the files. */
    public static com.renvaren.dmdplayground.map.views.GpxFolderView trackList(MapScreen screen) { return screen.folderView; }
    public static GpxDataStore gpxStore(MapScreen screen) { return screen.gpxStore; }
    public static void dismissOverlay(MapScreen screen) { closeOverlay(screen); }
    public static void toggleTrack(MapScreen screen, GpxFile file, boolean visible) { applyTrackSelection(screen, file, visible, true, null, false); }
    public static void setTracksChecked(MapScreen screen, List<GpxFile> files, boolean visible) {
        for (GpxFile file : files) toggleTrack(screen, file, visible);
    }
    public static void openTrack(MapScreen screen, GpxFile file) { screen.showRouteDetails(file); }
    public static void onImportRequested(MapScreen screen) { screen.activity.launchGpxPicker(); }
    /** The selected file (a name tapped in the view) leaves the library once the rider confirms. */
    public static void onDeleteRequested(MapScreen screen) { if (screen.selectedGpxFile != null) confirmRemoveAll(screen, screen.selectedGpxFile); }
    public static void openReport(MapScreen screen, ImproveReport origin) { screen.openReport(origin); }

    /** No sort of the library stands in this build: the order is the one the rider moved the files into. */
    public interface GpxSortController { void setSortMode(int mode); }
    public static GpxSortController sortController(MapScreen screen) { return null; }
    public static int sortMode(MapScreen screen) { return 0; }

    /** The folder view's menu is the settings menu, opened over the map tab when no route is followed or recorded. */
    public static boolean isBusy(MapScreen screen) { return screen.isNavigationActive() || screen.isTrackRecording(); }
    public static boolean isMenuPending(MapScreen screen) { return screen.menuPending; }
    public static void setMenuPending(MapScreen screen, boolean pending) { screen.menuPending = pending; }
    public static void showMenu(MapScreen screen) { openSettings(screen); }
    public static void showMenuThen(MapScreen screen, ImproveReport origin, Runnable then) { switchToMap(screen, origin, then); }
    public static void afterMenu(MapScreen screen) { screen.menuPending = true; }

    /** The offline maps opened for the surface analysis, and the files (name, size) they were opened from. */
    private List<org.oscim.tiling.source.mapfile.MapFileTileSource> analysisSources = new ArrayList<>();
    private String analysisSourcesKey = "";

    /** The offline maps (.map files of the storage root) that the surface analysis reads the roads from. */
    private synchronized List<org.oscim.tiling.source.mapfile.MapFileTileSource> openOfflineMapSources() {
        File[] files = com.renvaren.dmdplayground.map.offline.MapStorageLocator.getRoot(activity)
                .listFiles((dir, name) -> name.endsWith(".map"));
        StringBuilder key = new StringBuilder();
        if (files != null) for (File f : files) key.append(f.getName()).append(':').append(f.length()).append(';');
        if (!key.toString().equals(analysisSourcesKey)) {
            closeOfflineMapSources();
            analysisSourcesKey = key.toString();
            for (File f : files != null ? files : new File[0]) {
                org.oscim.tiling.source.mapfile.MapFileTileSource source = new org.oscim.tiling.source.mapfile.MapFileTileSource();
                if (source.setMapFile(f.getAbsolutePath()) && source.open().isSuccess()) analysisSources.add(source);
            }
        }
        return new ArrayList<>(analysisSources);
    }

    private synchronized void closeOfflineMapSources() {
        for (org.oscim.tiling.source.mapfile.MapFileTileSource source : analysisSources) source.close();
        analysisSources = new ArrayList<>();
        analysisSourcesKey = "";
    }

    // ---- following a track: curve cues and a routed turn-by-turn window ahead ----

    /** Finds the curves ahead on a followed track and keeps a routed instruction window ahead of the rider. */
    public com.renvaren.dmdplayground.map.gpx.TrackNavManager trackNav;

    private void startTrackNav() {
        trackNav = new com.renvaren.dmdplayground.map.gpx.TrackNavManager(progressTracker, gpxLayers, routerClient,
                work -> work.accept(() -> { }), null, () -> {
                    Location fix = locationProvider.getLastLocation();
                    return fix != null && fix.hasSpeed() ? fix.getSpeed() : 0.0;
                }, this::onCurveCue);
    }

    /** A curve ahead (approach) or at hand (imminent): spoken and/or flashed as the track navigation settings say. */
    private void onCurveCue(int category, int turnDirection, double distance, boolean imminent) {
        int[][] names = {
                {R.string.curve_gentle_left, R.string.curve_gentle_right},
                {R.string.curve_sharp_left, R.string.curve_sharp_right},
                {R.string.curve_hairpin_left, R.string.curve_hairpin_right}};
        String curve = activity.getString(names[Math.max(1, Math.min(3, category)) - 1][turnDirection < 0 ? 0 : 1]);
        if (gpxLayers.isTrackNavCurveAlertVoice()) {
            navVoice.speakIfEnabled(imminent ? curve
                    : activity.getString(R.string.curve_ahead, curve, (int) (Math.round(distance / 10.0) * 10)));
        }
        if (gpxLayers.isTrackNavCurveAlertFlash() && imminent) {
            alarmFlash.flash(category >= 3 ? 0xFFE53935 : 0xFFFFA000, 1);
        }
    }

    // ---- route alerts: weather and fires along the followed route, as pins on the map ----

    public com.renvaren.dmdplayground.map.RouteAlertsManager routeAlerts;

    private void startRouteAlerts() {
        routeAlerts = new com.renvaren.dmdplayground.map.RouteAlertsManager(activity,
                new com.renvaren.dmdplayground.map.RouteWeatherService(), new com.renvaren.dmdplayground.map.RouteFireService());
        com.renvaren.dmdplayground.alerts.MapWarningSettings warnings = alerts.getSettings();
        routeAlerts.setParts(new com.renvaren.dmdplayground.map.RouteAlertsManager.Parts() {
            @Override public boolean weather() { return warnings.isRouteWeather(); }
            @Override public boolean fires() { return warnings.isRouteFires(); }
        });
        NavCore.instance().listeners.add(routeAlertsNav);
    }

    /** A followed route asks for its alerts (at the default checkpoint spacing); the end of the navigation takes them off. */
    public final NavListener routeAlertsNav = new NavListener() {
        @Override public void onEvent(NavEvent event) {
            if (event == NavEvent.STOPPED) {
                routeAlerts.clearIfSource(com.renvaren.dmdplayground.map.RouteAlertsManager.SOURCE_NAVIGATION);
                gpxLayers.updateRouteAlertMarkers(null, null);
            }
            if ((event != NavEvent.STARTED && event != NavEvent.ROUTE_REPLACED) || !routeAlerts.anyPartOn()) return;
            GpxFile file = gpxStore.findById(NavCore.instance().session.fileId);
            List<GpxPoint> line = null;
            if (file != null) {
                for (GpxRoute route : file.getRoutes()) if (line == null && route.hasCalculatedRoute()) line = route.getCalculatedPoints();
                for (com.renvaren.dmdplayground.map.gpx.GpxTrack track : file.getTracks()) {
                    for (List<GpxPoint> segment : track.getSegments()) if (line == null && segment.size() >= 2) line = segment;
                }
            }
            routeAlerts.fetchAlerts(com.renvaren.dmdplayground.map.RouteAlertsManager.SOURCE_NAVIGATION,
                    file != null ? file.getName() : null, true, line, 0, false,
                    new com.renvaren.dmdplayground.map.RouteAlertsManager.AlertsListener() {
                        @Override public void onAlertsReady(com.renvaren.dmdplayground.map.RouteAlertsManager.AlertsData data,
                                                            boolean fromCache) {
                            gpxLayers.updateRouteAlertMarkers(data.getAdverseCheckpoints(), data.fires);
                        }

                        @Override public void onAlertsError(String sourceId, String error) {
                            android.util.Log.w("MapScreen", "Route alerts: " + error);
                        }
                    });
        }
    };

    // ---- rerouting: off the navigated route, the rider is routed back to it ----

    /** Patches a long route from the rider to a rejoin point ahead, escalating to a full reroute. */
    public final PatchRerouteCalculator patchReroute = new PatchRerouteCalculator();
    /** Keeps off-route fixes from rerouting again too soon, too near, or after repeated failures. */
    public final RerouteThrottle rerouteThrottle = new RerouteThrottle();

    /** Off the navigated route, the route is patched back to a rejoin point ahead or calculated again from the
     *  rider through the vias still ahead; the session reports the reroute while it runs. */
    private void rerouteIfOff(GpxProgressTracker.ProgressSnapshot snapshot, Location here) {
        com.renvaren.dmdplayground.nav.NavSession session = NavCore.instance().session;
        if (snapshot == null || !snapshot.offRoute || !session.active || session.rerouting || here == null) return;
        GpxFile file = gpxStore.findById(session.fileId);
        if (file == null || file.getRoutes().isEmpty()) return;
        GpxRoute route = file.getRoutes().get(0);
        double lat = here.getLatitude(), lon = here.getLongitude();
        long now = System.currentTimeMillis();
        RerouteThrottle.DistanceMeter moved =
                (lat2, lon2) -> (float) com.renvaren.dmdplayground.map.gpx.GeoMath.distanceMeters(lat, lon, lat2, lon2);
        if (!rerouteThrottle.shouldRetry(now, moved, lat, lon)) return;
        rerouteThrottle.recordAttempt(now, lat, lon);
        // The rider's reroute method (the reroute settings): 0 back to the line, 1 to the next point, 2 skipping it.
        int method = new com.renvaren.dmdplayground.map.gpx.ReroutePreferences(activity).getDefaultMethod();
        PatchRerouteCalculator.PatchResult patch = method != 0 ? null : patchReroute.tryPatch(route,
                session.profile, lat, lon, here.hasBearing(), here.getBearing(), here.getSpeed(), now);
        patchReroute.setLastAttempt(now);
        List<GpxPoint> vias = new ArrayList<>();
        vias.add(new GpxPoint(lat, lon));
        if (patch != null) {
            vias.add(patch.rejoinPoint);
        } else {
            // The vias still ahead: from the next one the tracker names (or the one after it), else the destination.
            List<GpxPoint> planned = route.getEnabledPoints();
            int next = planned.indexOf(snapshot.viaPoint);
            if (method == 2 && next > 0) next++;
            vias.addAll(planned.subList(next > 0 ? Math.min(next, planned.size() - 1) : planned.size() - 1, planned.size()));
        }
        String profile = session.profile != null ? session.profile : route.getRoutingProfile();
        NavCore.instance().setRerouting(true);
        routerClient.calculateRouteOn(vias, profile, new BRouterClient.RouteCallback() {
            @Override
            public void onRoute(List<GpxPoint> points, List<RouteInstruction> instructions) {
                if (patch != null) {
                    double[] prefix = com.renvaren.dmdplayground.planner.RouteGeometry.cumulativeDistances(points);
                    double[] old = com.renvaren.dmdplayground.planner.RouteGeometry.cumulativeDistances(patch.route);
                    PatchRerouteCalculator.mergeRouteTail(route, patch.route, points,
                            toInstructionPoints(instructions), patch.rejoinIndex, prefix[prefix.length - 1],
                            old[old.length - 1] - patch.rejoinAlong, 1.0);
                } else {
                    route.setCalculatedPoints(points);
                    route.setInstructionPoints(toInstructionPoints(instructions));
                    route.getPoints().set(0, new GpxPoint(lat, lon));
                }
                rerouteThrottle.resetState();
                gpxStore.upsertFile(file);
                progressTracker.submitFiles(gpxStore.getAllFiles());
                NavCore.instance().setRerouting(false);
            }

            @Override
            public void onError(String error) {
                rerouteThrottle.elapsedSince(System.currentTimeMillis());
                patchReroute.incrementRung();
                NavCore.instance().setRerouting(false);
            }
        }, mainHandler::post);
    }

    // ---- routing data fetched on demand: the download's progress, then the routes calculated again ----

    /** The routing data download's progress over the screen while it runs. */
    public com.renvaren.dmdplayground.map.views.ProgressOverlay routeDataProgress;

    public void updateRouteProgress(int completed, int total) {
        View root = activity.findViewById(android.R.id.content);
        if (!(root instanceof FrameLayout)) return;
        String message = activity.getString(R.string.routing_data_progress, completed, total);
        if (routeDataProgress == null) {
            routeDataProgress = new com.renvaren.dmdplayground.map.views.ProgressOverlay(activity);
            routeDataProgress.show((FrameLayout) root, message);
        }
        routeDataProgress.updateProgress(total > 0 ? completed * 100 / total : 0, message);
    }

    public void clearRouteProgressState() {
        if (routeDataProgress != null) routeDataProgress.dismiss();
        routeDataProgress = null;
    }

    /** The routing data arrived: the routes that had none are calculated again. */
    public void onRouteRecalculating() {
        DMDApplication.showToast(activity.getString(R.string.routing_data_ready));
    }

    /** No routing data could be fetched: the routes keep what they had (their last line or their failure). */
    public void onRouteRecovered() {
        DMDApplication.showToast(activity.getString(R.string.routing_data_failed));
    }

    public static void refreshRouteLegs(MapScreen screen) {
        for (GpxFile file : screen.gpxStore.getAllFiles()) screen.calculateRoutes(file, null);
    }

    // ---- route calculation of GPX routes: the queue QueuedRouteCalcCallback advances ----

    /** The licence gates of community routing: the router's community options and the route comparison. */
    public final com.renvaren.dmdplayground.map.gpx.CommunityRouting.AvailabilityCheck communityCheck = this::isCommunityLicensed;
    public final com.renvaren.dmdplayground.map.gpx.CommunityRoutes.LicenseGate communityGate = this::isCommunityLicensed;

    private boolean isCommunityLicensed() {
        return licenseChecker.isLicensed();
    }

    /** Keys (file|route) of the routes whose last calculation failed. */
    public final java.util.Set<String> failedRoutes = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Spaces the followed route's automatic retries. */
    public final com.renvaren.dmdplayground.map.gpx.BackoffTimer routeBackoff = new com.renvaren.dmdplayground.map.gpx.BackoffTimer();

    /** Calculates, one after the other, the routes of a file that have no routed line yet; onDone runs after the last. */
    public void calculateRoutes(GpxFile file, Runnable onDone) {
        java.util.Queue<GpxRoute> queue = new java.util.ArrayDeque<>();
        for (GpxRoute route : file.getRoutes()) {
            if (route.needsRouting() && route.getEnabledPoints().size() >= 2) queue.add(route);
        }
        processNextRoute(this, file, queue, onDone);
    }

    @SuppressWarnings("unchecked")
    public static void processNextRoute(MapScreen screen, GpxFile file, java.util.Queue queue, Runnable onDone) {
        GpxRoute route = (GpxRoute) queue.poll();
        if (route == null) {
            screen.progressTracker.submitFiles(screen.gpxStore.getAllFiles());
            if (onDone != null) onDone.run();
            return;
        }
        String profile = route.getRoutingProfile();
        // Vias left out (skipped) are not routed through.
        List<GpxPoint> vias = route.getEnabledPoints();
        List avoids = BRouterClient.allNogos(vias);
        QueuedRouteCalcCallback callback = new QueuedRouteCalcCallback(screen, true, avoids, route, file, profile, queue, onDone,
                route.isAdventureMode() ? profile : null, route.getDescription(), null, null,
                android.os.SystemClock.elapsedRealtime());
        if (route.isAdventureMode()) {
            screen.routerClient.calculateAdventureRoute(vias, profile, route.getAdventureSettings(), callback);
        } else {
            screen.routerClient.calculateRoute(vias, profile, callback);
        }
    }

    /** The router's turns as the route's instruction points. */
    public static List<InstructionPoint> toInstructionPoints(List instructions) {
        List<InstructionPoint> turns = new ArrayList<>();
        for (Object o : instructions) {
            RouteInstruction i = (RouteInstruction) o;
            turns.add(new InstructionPoint(i.startOffset, i.endOffset, i.instruction));
        }
        return turns;
    }

    public static GpxDataStore getStore(MapScreen screen) {
        return screen.gpxStore;
    }

    public static Handler getUiHandler(MapScreen screen) {
        return screen.mainHandler;
    }

    public static android.content.Context getAppContext(MapScreen screen) {
        return screen.activity;
    }

    public static BRouterClient getRouterClient(MapScreen screen) {
        return screen.routerClient;
    }

    public static com.renvaren.dmdplayground.map.gpx.BackoffTimer getRouteBackoff(MapScreen screen) {
        return screen.routeBackoff;
    }

    /** The route of a re-imported file that stands for the given one (same name). */
    public static GpxRoute rebindRoute(MapScreen screen, GpxFile candidate, GpxRoute route) {
        for (GpxRoute r : candidate.getRoutes()) {
            if (r.getName() != null && r.getName().equals(route.getName())) return r;
        }
        return null;
    }

    /** A calculated route shows on the map and feeds the progress along it. */
    public static void applyRouteResult(MapScreen screen, GpxFile file, GpxRoute route, List avoids) {
        String hubId = file.getHubGpxId();
        screen.failedRoutes.remove((hubId != null ? hubId : file.getId()) + "|" + route.getName());
        screen.progressTracker.submitFiles(screen.gpxStore.getAllFiles());
        screen.gpxLayers.updateFileVisibility(file);
    }

    public static void onRouteUpdated(MapScreen screen) {
        screen.progressTracker.submitFiles(screen.gpxStore.getAllFiles());
    }

    public static void flagFailedRoute(MapScreen screen, String key) {
        screen.failedRoutes.add(key);
    }

    public static void recordRouteFailure(MapScreen screen, GpxFile file, GpxRoute route, String kind,
                                          Object trackInfo, List avoids, String message) {
        android.util.Log.w("RouteCalc", kind + " '" + file.getName() + "' route='" + route.getName() + "' avoids="
                + (avoids == null ? 0 : avoids.size()) + ": " + message);
    }

    /** The route's last line stands in while it does not run through an avoided block; it is marked stale. */
    public static boolean keepLastGoodLine(GpxRoute route, List avoids) {
        if (!route.hasCalculatedRoute()) return false;
        if (avoids != null && BRouterClient.routeCrossesBlocks(avoids, route.getCalculatedPoints())) return false;
        route.setStaleLine(true);
        return true;
    }

    /** The map shows no calculation progress of its own: the progress along the route follows the new line. */
    public static void hideRouteProgress(MapScreen screen) {
    }

    public static void showInstructions(MapScreen screen, List points, List vias) {
        screen.progressTracker.submitFiles(screen.gpxStore.getAllFiles());
    }

    public static boolean isNavigating(MapScreen screen) {
        return NavCore.instance().session.active;
    }

    public static boolean shouldReroute(MapScreen screen, GpxFile file) {
        return isNavigating(screen) && file.getId().equals(NavCore.instance().session.fileId);
    }

    /** The first retry of the followed route is aggressive (at once); later ones wait out the backoff. The retry
     *  calculates the followed file's routes again. */
    public static boolean isAggressiveRetry(MapScreen screen) {
        return screen.routeBackoff.failureCount == 0;
    }

    public static void scheduleRetry(MapScreen screen, boolean aggressive, boolean unreachable) {
        long now = android.os.SystemClock.elapsedRealtime();
        long wait = screen.routeBackoff.extendBackoff(now);
        if (aggressive && !unreachable) wait = 0L;
        screen.mainHandler.postDelayed(() -> {
            GpxFile followed = screen.gpxStore.findById(NavCore.instance().session.fileId);
            if (followed != null && isNavigating(screen)) {
                processNextRoute(screen, followed, new java.util.ArrayDeque<>(followed.getRoutes()), null);
            }
        }, wait);
    }

    /** A route asked for with another profile than the default one is tried once more with the default one. */
    public static boolean tryAlternateRoute(MapScreen screen, GpxFile file, GpxRoute route, List avoids, String message) {
        String fallback = RoutingProfile.defaultProfile().getProfile();
        if (fallback.equals(route.getRoutingProfile()) || route.isAdventureMode()) return false;
        route.setRoutingProfile(fallback);
        screen.calculateRoutes(file, null);
        return true;
    }

    /** Without a router line the vias joined by straight lines stand in, so the route still shows. */
    public static boolean tryFallbackRoute(MapScreen screen, GpxFile file, GpxRoute route, String message, long startedAt) {
        if (route.getPoints().size() < 2 || route.hasCalculatedRoute()) return false;
        route.setStraightLines(true);
        route.setCalculatedPoints(new ArrayList<>(route.getPoints()));
        screen.gpxStore.saveFile(file);
        screen.progressTracker.submitFiles(screen.gpxStore.getAllFiles());
        return true;
    }

    public void promptOfflineMaps() {
        showMessage(activity.getString(R.string.calc_failed_title), BRouterClient.offlineMapsMissingMessage(0));
    }

    public void showAlert(String title, String message) {
        showMessage(title, message);
    }

    public void showMessage(String message) {
        DMDApplication.showToast(message);
    }

    // ---- what the bridges hand on ----

    public static Handler getMainHandler(MapScreen screen) {
        return screen.mainHandler;
    }

    public static android.content.Context getContext(MapScreen screen) {
        return screen.activity;
    }

    public static boolean isInForeground(MapScreen screen) {
        return screen.inForeground;
    }

    // ---- device reconnects. DeviceReconnectReceiver (registered in the constructor)
    // closes the Bluetooth links when the adapter goes off and runs the DEVICES tab's reconnect loop when
    // the adapter, the power or a saved device comes back; DevicesView is its peripheral manager. The one
    // camera controller and BLE controller it also names stand nowhere in this version (each camera has
    // its own client, which the loop and the peripheral manager cover): they answer null. ----
    public final DeviceReconnectReceiver reconnectReceiver = new DeviceReconnectReceiver(this);
    public interface CameraController { boolean usesWifi(); boolean isConnected(); void disconnect(); }
    public interface BleController { boolean isWifiTransport(); void disconnect(); }

    public static DevicesView getDevicesView(MapScreen screen) { return screen.devices; }
    public static com.renvaren.dmdplayground.devices.remote.obd.ObdClient getObdConnection(MapScreen screen) { return screen.devices.obdClient; }
    public static CameraController getCameraController(MapScreen screen) { return null; }
    public static BleController getBleController(MapScreen screen) { return null; }
    public static void connectCamera(MapScreen screen) { }
    public static java.util.Map<String, com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera> getGoProCameras(MapScreen screen) { return screen.devices.goPros; }
    public static java.util.Map<String, Long> getReconnectBackoffs(MapScreen screen) { return screen.devices.reconnectBackoffs; }
    public static java.util.Map<String, Integer> getReconnectAttempts(MapScreen screen) { return screen.devices.reconnectAttempts; }
    public static Runnable getReconnectRunnable(MapScreen screen) { return screen.devices.reconnectRunnable; }
    public static DeviceStore getDeviceStore(MapScreen screen) { return screen.deviceStore; }
    /** A saved device showed up: its wait is dropped and the loop runs now. */
    public static void onBluetoothDeviceSeen(MapScreen screen, String address) {
        if (screen.deviceStore.findByAddress(address) == null) return;
        screen.devices.reconnectBackoffs.remove(address);
        triggerDeviceReconnect(screen);
    }
    public static void triggerDeviceReconnect(MapScreen screen) {
        screen.mainHandler.removeCallbacks(screen.devices.reconnectRunnable);
        screen.mainHandler.post(screen.devices.reconnectRunnable);
    }

    // ---- hub.trips: live trip sharing, read by HubCallbacks and the trip panel ----

    /** Live trip sharing, made on first use (the location feed's first fix makes it and restores a live trip). */
    private TripShareManager tripShareManager;

    public static TripShareManager getTripShareManager(MapScreen screen) {
        if (screen.tripShareManager == null) {
            screen.tripShareManager = new TripShareManager(screen.activity, screen.hubApi, screen.hubSession);
            // The trip panel follows the trip from the start (a restored one too), on the map's button as well.
            screen.tripPanel = new com.renvaren.dmdplayground.hub.trips.TripTracker(screen, screen.tripShareManager, screen.activity::requestPhotoWithLocation);
        }
        return screen.tripShareManager;
    }

    /** The trip panel: start/end a live trip, its photos; opened by the map's trip-share button. */
    public com.renvaren.dmdplayground.hub.trips.TripTracker tripPanel;

    public void openTrips() {
        getTripShareManager(this);
        showSettingsPage(tripPanel.getView());
    }

    public static void handleTripTap(MapScreen screen) { screen.openTrips(); }

    /** A long tap on the trip-share button pauses the live trip, or resumes the paused one. */
    public static void handleTripLongTap(MapScreen screen) {
        TripShareManager trips = getTripShareManager(screen);
        if (trips.getState() == TripShareManager.TripState.LIVE) trips.pause();
        else if (trips.getState() == TripShareManager.TripState.PAUSED) trips.resume();
    }

    /** Runs on the main thread (the trip panel's refresh). */
    public void runOnUi(Runnable r) { mainHandler.post(r); }

    // ---- hub.eventday: the Event Day, read by HubCallbacks ----

    /** The signed-in rider's Event Day: its files on the map, its roadbooks, its cards; made on first use. */
    private EventDayManager eventDay;

    public static EventDayManager getEventDay(MapScreen screen) {
        if (screen.eventDay == null) screen.eventDay = new EventDayManager(screen.new EventDayLink(), new EventDayStore(screen.activity));
        return screen.eventDay;
    }

    /** What the Event Day does on the program: the hub account, the GPX library and map, the roadbook, a card. */
    public final class EventDayLink implements EventDayManager.Host {
        boolean cardShown;
        @Override public String accountId() { return hubSession.hasValidToken() ? hubSession.getUserId() : null; }
        @Override public boolean isOnline() { return com.renvaren.dmdplayground.utils.NetworkMonitor.hasInternetCached(activity); }
        @Override public HubApiService api() { return hubApi; }
        GpxFile libraryFile(String shareId) {
            for (GpxFile f : gpxStore.getAllFiles()) if (shareId.equals(f.getHubGpxId())) return f;
            return null;
        }
        @Override public boolean isGpxInLibrary(String shareId) { return libraryFile(shareId) != null; }
        @Override public boolean isGpxOnMap(String shareId) { GpxFile f = libraryFile(shareId); return f != null && f.isVisible(); }
        @Override public void putGpxOnMap(EventDayEvent.EventDayFile file, File gpx, EventDayManager.Done done) {
            new Thread(() -> {
                GpxFile parsed = null;
                try (java.io.InputStream in = new java.io.FileInputStream(gpx)) {
                    parsed = GpxParser.parseStream(in, file.displayName());
                } catch (java.io.IOException e) { android.util.Log.w("EventDay", "event GPX unreadable: " + e.getMessage()); }
                GpxFile loaded = parsed;
                mainHandler.post(() -> {
                    if (loaded != null) {
                        loaded.setHubGpxId(file.fileId);
                        // An organiser's file is a copy of another rider's: the GPX sync leaves it to the Event Day.
                        loaded.setHubCommunity(!file.ownFile);
                        loaded.setVisible(true);
                        gpxStore.upsertFile(loaded);
                        progressTracker.submitFiles(gpxStore.getAllFiles());
                    }
                    done.onDone(loaded != null);
                });
            }, "dmd-event-gpx").start();
        }
        @Override public void takeGpxOffMap(String shareId) {
            GpxFile f = libraryFile(shareId);
            if (f == null) return;
            f.setVisible(false);
            gpxStore.upsertFile(f);
            progressTracker.submitFiles(gpxStore.getAllFiles());
        }
        @Override public boolean isRoadbookOpen(String roadbookId, File archive) {
            return archive != null && archive.getAbsolutePath().equals(roadbook.getLastFilePath());
        }
        @Override public boolean isAnyRoadbookOpen() { return roadbook.hasRoadbook(); }
        @Override public boolean closeRoadbook(EventDayEvent.EventDayFile file, File archive) {
            if (!isRoadbookOpen(file.fileId, archive)) return false;
            roadbook.closeRoadbook();
            return true;
        }
        @Override public void openRoadbook(EventDayEvent.EventDayFile file, File archive, boolean show) {
            if (archive != null) roadbook.loadFile(archive, file.displayName());
            if (show) selectTab(MapScreen.this, BottomNavView.Tab.ROADBOOK);
        }
        @Override public boolean showRoadbookUpdate(EventDayEvent event, EventDayEvent.EventDayFile file) {
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout)) return false;
            dialogManager.showConfirm((FrameLayout) content, event.title, activity.getString(R.string.event_day_pdf_update, file.displayName()),
                    activity.getString(R.string.event_day_reload), activity.getString(R.string.event_day_later), null,
                    new DialogManager.ConfirmCallback() {
                        @Override public void onPositive() { getEventDay(MapScreen.this).reloadRoadbook(file); }
                        @Override public void onNegative() { }
                    });
            return true;
        }
        @Override public String openRoadbookPath() { return roadbook.getLastFilePath(); }
        @Override public void showStarted(EventDayEvent event, List<EventDayManager.FileState> files) {
            showCard(activity.getString(R.string.event_day_started, event.title), files);
        }
        @Override public void showReminder(EventDayEvent event, long startsInMs, List<EventDayManager.FileState> files) {
            showCard(activity.getString(R.string.event_day_starts_in, event.title, Math.max(1, (startsInMs + 59_999L) / 60_000L)), files);
        }
        @Override public void updateCardFiles(EventDayEvent event, List<EventDayManager.FileState> files) {
            showCard(cardTitle, files);
        }
        @Override public boolean isCardShowing() { return cardShown && dialogManager.isShowing(); }
        @Override public void hideCard() { if (isCardShowing()) dialogManager.dismissCurrent(); cardShown = false; }
        @Override public void dropEventShares(List<String> shares) {
            for (String token : shares) hubApi.removeCollectedGpxShare(token, new HubApiService.StringCallback() {
                @Override public void onSuccess(String data) { }
                @Override public void onError(String error) { android.util.Log.w("EventDay", "event share not dropped: " + error); }
            });
        }
        String cardTitle;
        /** The card: the event's title and a line a file, with the file's state. */
        void showCard(String title, List<EventDayManager.FileState> files) {
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout)) return;
            String[] words = activity.getResources().getStringArray(R.array.event_day_file_states);
            StringBuilder lines = new StringBuilder();
            for (EventDayManager.FileState fs : files) {
                if (lines.length() > 0) lines.append('\n');
                lines.append(fs.file.displayName()).append(": ").append(words[fs.state]);
            }
            if (isCardShowing()) dialogManager.dismissCurrent();
            cardTitle = title;
            cardShown = true;
            dialogManager.showConfirm((FrameLayout) content, title, lines.toString(), activity.getString(android.R.string.ok), null, null,
                    new DialogManager.ConfirmCallback() {
                        @Override public void onPositive() { cardShown = false; }
                        @Override public void onNegative() { cardShown = false; }
                    });
        }
    }

    // ---- hub.signature: signature-track capture ----

    /** Captures the rider's coverage of a hub signature track while its route is navigated. */
    public final SigTrackTracker sigTracks = new SigTrackTracker(DMDApplication.getInstance());
    long sigTrackNavStart;

    /** Navigation of a route arms the tracker with its GPX (one without a sig-track id ends the capture). */
    public final NavListener sigTrackNav = new NavListener() {
        @Override public void onEvent(NavEvent event) {
            if (event == NavEvent.STARTED || event == NavEvent.ROUTE_REPLACED) {
                String fileId = NavCore.instance().session.fileId;
                sigTrackNavStart = android.os.SystemClock.elapsedRealtime();
                sigTracks.onNavigationStarted(fileId != null ? gpxStore.findById(fileId) : null);
            } else if (event == NavEvent.STOPPED) {
                sigTracks.onNavigationEnded((android.os.SystemClock.elapsedRealtime() - sigTrackNavStart) / 1000L);
            }
        }
    };

    // ---- hub.liveevent: the live event's screen and its banners ----

    /** The live event's board and messages, made when first opened. */
    public com.renvaren.dmdplayground.hub.liveevent.LiveEventPanel liveEventPanel;
    /** System notifications of the live event's board. */
    public com.renvaren.dmdplayground.hub.liveevent.LiveEventNotifier notifier;
    boolean bannerShowing;
    final Runnable bannerEnd = this::endBanner;

    void endBanner() {
        if (bannerShowing && dialogManager.isShowing()) dialogManager.dismissCurrent();
        bannerShowing = false;
    }

    /** The live event's board and messages tell the rider of news through banners and notifications. */
    void startLiveEventScreen() {
        notifier = new com.renvaren.dmdplayground.hub.liveevent.LiveEventNotifier(activity);
        liveEventManager.getStateStore().addListener(new LiveEventCallbacks(this));
        liveEventManager.addListener(new LiveEventCallback(this));
    }

    /** A card over the screen for {@code showMs}: its Open button runs {@code open}. */
    public void showBanner(String title, String body, long showMs, Runnable open) {
        showBanner(title, body, showMs, open, () -> { });
    }

    public void showBanner(String title, String body, long showMs, Runnable open, Runnable cancel) {
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) return;
        if (dialogManager.isShowing()) dialogManager.dismissCurrent();
        bannerShowing = true;
        dialogManager.showConfirm((FrameLayout) content, title, body, activity.getString(R.string.live_event_open),
                activity.getString(android.R.string.cancel), null, new DialogManager.ConfirmCallback() {
                    @Override public void onPositive() { bannerShowing = false; open.run(); }
                    @Override public void onNegative() { bannerShowing = false; cancel.run(); }
                    @Override public void onDismiss() { bannerShowing = false; }
                });
        mainHandler.removeCallbacks(bannerEnd);
        mainHandler.postDelayed(bannerEnd, showMs);
    }

    /** The live event's screen on a tab ("board", or "messages" with the thread, null: the rider's own) in the primary panel. */
    public void openHubTab(String page, String item, String tab, String thread) {
        if (liveEventPanel == null) {
            liveEventPanel = new com.renvaren.dmdplayground.hub.liveevent.LiveEventPanel(activity, liveEventManager, dialogManager,
                    (FrameLayout) activity.findViewById(android.R.id.content), activity::requestPhotoWithLocation, locationProvider::getLastLocation);
        }
        showSettingsPage(liveEventPanel.getView());
        liveEventPanel.show(tab, thread);
    }

    /** The unread counts on the live event's tabs. */
    public void refreshHubUnread() {
        if (liveEventPanel != null) liveEventPanel.refreshTabs();
    }

    // The live event's own news (LiveEventCallback, the manager's listener): state, end, refusals and place reminders.
    /** Whether the rider shares the position with the joined event, as the last state said. */
    public boolean liveEventSharing;
    public String liveEventId;

    public boolean isLiveActive() { return liveEventSharing; }

    /** The map's live-event shortcut: the rider's state in the event and how many ride in it. */
    public void refreshLiveControls(boolean redraw) {
        com.renvaren.dmdplayground.map.LiveEventShortcut shortcut = mapModule.getLiveEventButton();
        if (shortcut == null) return;
        if (redraw) shortcut.lastState = null;
        com.renvaren.dmdplayground.hub.liveevent.LiveEvent live = liveEventManager.getLiveState();
        shortcut.setState(liveShortcutState(), live != null ? live.riders.size() : 0);
    }

    com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState liveShortcutState() {
        if (!liveEventManager.isActive()) return com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.NEUTRAL;
        switch (liveEventManager.getEffectiveState()) {
            case SOS: return com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.SOS;
            case HAND: return com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.HELP;
            case FINISHED: return com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.FINISHED;
            default: break;
        }
        if (liveEventManager.isOwnerSharing()) return com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.PAUSED;
        return liveEventSharing ? com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.LIVE
                : com.renvaren.dmdplayground.map.LiveEventShortcut.ShortcutState.JOIN;
    }

    public void refreshLiveMembers() { refreshLiveControls(false); }

    public void updateParticipants(List participants) { refreshLiveControls(false); }

    /** Sharing with the event started or stopped: the shortcut is drawn anew. */
    public void onLiveStateChanged() { refreshLiveControls(true); }

    public void showLiveDialog(String title, String message) { DMDApplication.showPopup(title, message); }

    public void showLiveInfo(String message) { DMDApplication.showToast(message); }

    /** A question over the screen for {@code showMs}; its cancel runs {@code onDecline}. */
    public void showPrompt(String title, String message, long showMs, Runnable onDecline) {
        showBanner(title, message, showMs, () -> { }, onDecline);
    }

    /** "Later" for the event (null: the joined one). */
    public void declineLiveEvent(String eventId, String reason) {
        liveEventManager.dismiss(eventId != null ? eventId : liveEventManager.getLiveState() != null
                ? liveEventManager.getLiveState().eventId : null);
    }

    /** A place of the event coming up (or due): a banner that opens the board. */
    public void applyLiveAlert(com.renvaren.dmdplayground.hub.liveevent.PositionTracker.Alert alert) {
        showBanner(alert.place.title, alert.minutesLeft > 0
                ? activity.getString(R.string.live_event_place_in, (int) alert.minutesLeft)
                : activity.getString(R.string.live_event_place_now), 15_000L, () -> openHubTab(null, null, "board", null));
    }

    // ---- hub.groups: the active group's screen (its title, invite link and invites) ----

    public com.renvaren.dmdplayground.hub.groups.GroupListController groupScreen;

    public void openGroupScreen() {
        groupScreen = new com.renvaren.dmdplayground.hub.groups.GroupListController(activity, hubApi,
                groupSession.getActiveGroupId(), groupSession.getActiveGroupName(), locationProvider::getLastLocation);
        showSettingsPage(groupScreen.getView());
    }

    // ---- hub.live: watching others' live rides, the hub's "live" tile ----

    public com.renvaren.dmdplayground.hub.live.LivePane livePane;

    public void showLiveRides() {
        if (livePane == null) {
            livePane = new com.renvaren.dmdplayground.hub.live.LivePane(activity,
                    new com.renvaren.dmdplayground.hub.live.LiveApi(activity, hubApi), this::openGpxFile);
        }
        showSettingsPage(livePane.getView());
        livePane.load();
    }

    // ---- hub.signature: completion uploads and the personal progress pull ----

    /** Sends each finished signature-track attempt to the hub, with retries; made by startSignatureSync. */
    public com.renvaren.dmdplayground.hub.signature.SigTrackQueue sigTrackQueue;
    boolean personalPullRunning;
    final java.util.Set<String> pendingPullIds = new java.util.HashSet<>();
    final java.util.Set<String> pendingPullStubs = new java.util.HashSet<>();

    /** Starts the completion uploads and, signed in, pulls the rider's personal progress from the hub. */
    void startSignatureSync() {
        sigTrackQueue = new com.renvaren.dmdplayground.hub.signature.SigTrackQueue(activity,
                sigTrackApi = new com.renvaren.dmdplayground.hub.SignatureTrackApi(activity, hubSession), sigTracks.getStore(),
                (state, result) -> mainHandler.post(() -> showMessage(activity.getString(R.string.sig_track_completed, state.trackName))));
        sigTracks.addListener(sigTrackQueue);
        sigTrackQueue.start();
        if (hubSession.hasValidToken()) pullPersonalProgress();
    }

    void pullPersonalProgress() {
        com.renvaren.dmdplayground.hub.signature.PersonalTracker tracker = personalTracker(this);
        if (personalPullRunning || tracker == null) return;
        personalPullRunning = true;
        new com.renvaren.dmdplayground.hub.PersonalProgressApi(activity, hubSession)
                .listRides(new PersonalPullCallback(this, tracker.getStore()));
    }

    public static void setPersonalPullRunning(MapScreen screen, boolean running) { screen.personalPullRunning = running; }
    public static com.renvaren.dmdplayground.hub.signature.PersonalTracker personalTracker(MapScreen screen) {
        AppServices services = DMDApplication.getServices();
        return services != null ? services.getPersonalTracker() : null;
    }
    public static Handler mainHandler(MapScreen screen) { return screen.mainHandler; }
    public static java.util.Set<String> pendingPullIds(MapScreen screen) { return screen.pendingPullIds; }
    public static java.util.Set<String> pendingPullStubs(MapScreen screen) { return screen.pendingPullStubs; }
    /** The pulled rows are merged: no stub waits on the pull any more. */
    public static void onPersonalPullFinished(MapScreen screen) { screen.pendingPullStubs.clear(); }

    // ---- the second map window ----

    /** The second map window over the map; null while it is off. */
    public com.renvaren.dmdplayground.map.second.SecondMapView secondMap;
    public com.renvaren.dmdplayground.map.second.DraggablePanel secondMapPanel;

    /** Opens the second map over the map, on the offline map files, or closes it; true when now open. */
    public boolean toggleSecondMap() {
        if (secondMap != null) {
            secondMapPanel.detach();
            secondMap.destroy();
            secondMap = null;
            secondMapPanel = null;
            return false;
        }
        secondMap = new com.renvaren.dmdplayground.map.second.SecondMapView(activity);
        secondMap.setListener(new com.renvaren.dmdplayground.map.second.SecondMapView.MapListener() {
            @Override public void onPrimaryAction() { toggleSecondMap(); }
            @Override public void onSecondaryAction() { }
        });
        secondMapPanel = new com.renvaren.dmdplayground.map.second.DraggablePanel(
                activity, secondMap.getRootView(), secondMap.getSettings());
        View map = getMapView();
        secondMapPanel.attachTo((ViewGroup) map.getParent(), map);
        File[] files = com.renvaren.dmdplayground.map.offline.MapStorageLocator.getRoot(activity)
                .listFiles((dir, name) -> name.endsWith(".map"));
        secondMap.setMapFiles(files != null ? java.util.Arrays.asList(files) : null, null, 5, 18);
        Location last = mapModule.lastLocation;
        if (last != null) secondMap.setTarget(last.getLatitude(), last.getLongitude(), last.hasBearing() ? last.getBearing() : Float.NaN);
        return true;
    }

    public boolean isSecondMapOn() {
        return secondMap != null;
    }

    // ---- the map's toolbar in the bottom bar (MapActionListener): its compass button opens the map
    // search (map.views.MapView over OfflineMapSearch), a long press the card of the map's centre
    // (MapPointInfoPanel); a search row's tap opens the card of its place ----

    public com.renvaren.dmdplayground.map.MapToolbar mapToolbar;
    /** The overlay the toolbar opened over the map; null: none. */
    public ImproveReport toolbarOverlay;
    public com.renvaren.dmdplayground.map.views.MapView searchView;
    public com.renvaren.dmdplayground.map.views.MapPointInfoPanel pointPanel;

    public static ImproveReport getToolbarOverlay(MapScreen screen) { return screen.toolbarOverlay; }

    public static void closeOverlay(MapScreen screen) {
        if (screen.toolbarOverlay == ImproveReport.QUICK_ACTIONS) screen.dialogManager.dismissCurrent();
        if (screen.searchView != null) {
            removeFromPanel(screen.searchView);
            screen.searchView.worker.shutdownNow();
            screen.searchView = null;
        }
        closePointCard(screen);
        closeLayerPanel(screen);
        closeGpxFolders(screen);
        screen.toolbarOverlay = null;
    }

    public static void closePointCard(MapScreen screen) {
        if (screen.pointPanel != null) removeFromPanel(screen.pointPanel.getView());
        screen.pointPanel = null;
    }

    public static void toggleExpanded(MapScreen screen) { screen.chrome.setExpanded(!screen.chrome.expanded); }

    /** The quick-actions panel over the map, at the recorder's state and the map toggles' states. */
    public static void openQuickActions(MapScreen screen) {
        MapFollowManager.FollowMode follow = screen.mapModule.getFollowManager().getFollowMode();
        com.renvaren.dmdplayground.map.views.MapControlsPanel panel = new com.renvaren.dmdplayground.map.views.MapControlsPanel(
                screen.activity, new QuickActionsListener(screen), screen.recordingManager.getState().name(),
                screen.headingUp, follow != MapFollowManager.FollowMode.NOT_FOLLOWING, screen.distanceCircles,
                ImproveMapController.getInstance(screen.activity).isNotesLayerOn(),
                com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.isHideAllOverlays(screen.activity));
        screen.dialogManager.showOverlayPanel(screen.mapPanel(), screen.activity.getString(R.string.quick_actions_title),
                panel.getView(), new ArrayList<View>(), null, () -> {
                    if (screen.toolbarOverlay == ImproveReport.QUICK_ACTIONS) screen.toolbarOverlay = null;
                });
        screen.toolbarOverlay = ImproveReport.QUICK_ACTIONS;
    }

    // ---- the quick-actions panel's actions (QuickActionsListener), each on the built part that does it.
    // What stands nowhere in this version answers null (a speed view over the map, a notes button, the navigation panel's and the search panel's locate buttons, the
    // track renderer and panel, the modules panel, the hub's tabbed panel) and its branch is skipped. ----
    public enum PanelOrigin { QUICK_ACTIONS }
    public interface LocationOverlay { void setLocateEnabled(boolean on); void setTrackingEnabled(boolean on); }
    public interface LocationController { LocationOverlay getLocationOverlay(); }
    public interface LocatePanel { void setLocateEnabled(boolean on); }
    public interface SpeedView { void setShown(boolean shown); }
    public interface Hud { SpeedView getSpeedView(); }
    public interface CircleSettings { Object getDistanceCirclesSettings(); }
    public interface OverlayHider { void setHideAll(boolean hide); }
    public interface NotesToggle { void setNotesVisible(boolean visible); }
    public interface TrackRenderer { void setTrackMode(String mode); void setTrackColors(int[] colors); }
    public interface TrackModePanel { void setTrackMode(String mode); }
    public interface ThemedPanel { void applyTheme(String style); }
    public interface HubTabs { void showTab(String tab); }

    /** Heading up while the map follows the fix (else north up). */
    public boolean headingUp;
    public boolean speedOverride, speedLimitOverride;
    /** The point the share action saves, and what runs once its quick-save panel closes. */
    public double[] pendingLocation;
    public Runnable locationSaveOnClose;
    public PanelOrigin locationSaveOrigin, tripsOrigin;
    public Runnable tripsOnClose;

    public void showQuickActions() { openQuickActions(this); }
    public void dismissQuickActions() { if (toolbarOverlay == ImproveReport.QUICK_ACTIONS) closeOverlay(this); }
    /** The quick actions open as a panel over the map, never as a flyout. */
    public boolean isFlyoutOpen() { return false; }
    public android.content.Context getContext() { return activity; }
    public LocationProvider getLocationProvider() { return locationProvider; }
    public void handleBack() { handleBackPressed(); }

    public GpxRecordingManager getRecorder() { return recordingManager; }
    public void startRecording() { recordingManager.startRecording(); }
    public void pauseRecording() { recordingManager.pauseRecording(); }
    /** Stopped at once: saved under its name, or dropped when too short. */
    public void stopRecording() { recordingManager.finishOrDiscard(recordingManager.currentRecordingName()); }
    /** The recorder's panel asks the ride's name and questions before it saves. */
    public void confirmStopRecording() {
        openRecordingPanel();
        recordingPanel.stopButton.performClick();
    }

    public void setHeadingUp(boolean on) {
        headingUp = on;
        MapFollowManager follow = mapModule.getFollowManager();
        if (follow.getFollowMode() != MapFollowManager.FollowMode.NOT_FOLLOWING)
            follow.setFollowMode(on ? MapFollowManager.FollowMode.BEARING_UP : MapFollowManager.FollowMode.NORTH_UP);
    }
    /** Locate moves the map to the last fix; tracking is the follow button's following (heading or north up). */
    public final LocationOverlay locateControl = new LocationOverlay() {
        @Override public void setLocateEnabled(boolean on) {
            Location last = locationProvider.getLastLocation();
            if (on && last != null) mapModule.moveTo(last.getLatitude(), last.getLongitude(), PLACE_ZOOM);
        }
        @Override public void setTrackingEnabled(boolean on) {
            mapModule.getFollowManager().setFollowMode(!on ? MapFollowManager.FollowMode.NOT_FOLLOWING
                    : headingUp ? MapFollowManager.FollowMode.BEARING_UP : MapFollowManager.FollowMode.NORTH_UP);
        }
    };
    public LocationController getLocationController() { return () -> locateControl; }
    public void updateLocateButton() {
        if (mapModule.getFollowButton() != null) mapModule.getFollowButton().setFollowMode(mapModule.getFollowManager().getFollowMode());
    }
    public boolean isNavigationPanelOpen() { return false; }
    public LocatePanel getNavigationPanel() { return null; }
    public boolean isSearchPanelOpen() { return searchView != null; }
    public LocatePanel getSearchPanel() { return null; }

    public Hud getHud() { return null; }
    public void setSpeedOverride(boolean on) { speedOverride = on; }
    public void setSpeedLimitOverride(boolean on) { speedLimitOverride = on; }

    /** The range rings take no settings in this build: applying them puts the rings on the map or takes them off. */
    public void setDistanceCirclesEnabled(boolean on) { setDistanceCircles(on); }
    public CircleSettings getSettings() { return () -> null; }
    public void applyDistanceCirclesSettings(Object settings) { applyCircleState(0); }
    public com.renvaren.dmdplayground.map.views.DistanceCircleView getDistanceCirclesOverlay() { return distanceCircleView; }
    /** The flag lives for the session, as the remote's toggle keeps it. */
    public void saveDistanceCirclesEnabled(boolean on) { distanceCircles = on; }

    /** Hiding all overlay cards is the manager's setPlannerEnabled. */
    public OverlayHider getOverlayManager() { return overlayManager == null ? null : overlayManager::setPlannerEnabled; }
    public void updateOverlayButton() { refreshLayerState(this); }
    /** The OSM notes layer's switch (its listener loads or drops the notes). */
    public NotesToggle getNotesLayer() { return ImproveMapController.getInstance(activity)::setNotesLayerVisible; }
    public NotesToggle getNotesButton() { return null; }

    public void setTripsOrigin(PanelOrigin origin) { tripsOrigin = origin; }
    public void setTripsOnClose(Runnable onClose) { tripsOnClose = onClose; }
    /** Opens the quick-save panel on the pending point; once it closes the after-action runs. */
    public void refreshPanels() {
        if (pendingLocation == null) return;
        openLocation(pendingLocation[0], pendingLocation[1]);
        pendingLocation = null;
        quickSaveAfter = locationSaveOnClose;
    }
    public void setPendingLocation(double lat, double lon) { pendingLocation = new double[]{lat, lon}; }
    /** No v4 feature waits for a plan (the licence gates the online layers and the map downloads only). */
    public boolean isFeatureAllowed(String feature) { return true; }
    public void setLocationSaveOrigin(PanelOrigin origin) { locationSaveOrigin = origin; }
    public void setLocationSaveOnClose(Runnable onClose) { locationSaveOnClose = onClose; }

    /** The places saved on the hub are listed on the HOME tab (the hub's "locations" tile). */
    public void openWaypoints(org.oscim.core.GeoPoint center) { selectTab(this, BottomNavView.Tab.HOME); }
    /** The offline maps' page (where they are kept, what is held). */
    public boolean openDownloads() { showMapDownloads(this); return true; }
    public void showHelp() { settingsPageUnavailable(); }
    public void openSettings(PanelOrigin origin, Runnable onClose) { openSettings(this); }
    /** The hub's home page (its tiles). */
    public void openMenu(PanelOrigin origin, Runnable onClose) { showSettingsPage(hubMenu.getView()); }
    public void openHub(PanelOrigin origin, Runnable onClose, boolean inFlyout) { openMenu(origin, onClose); }
    public HubTabs getHubPanel() { return null; }
    /** The hub's pages are made at the start: nothing to load before it opens. */
    public void prepareDiscover() { }
    public void openBadges(PanelOrigin origin, Runnable onClose) { settingsPageUnavailable(); }

    public TrackRenderer getTrackRenderer() { return null; }
    public int[] getTrackColors() { return null; }
    public void refreshTracks() { gpxLayers.refreshAllLayers(gpxStore.getAllFiles()); }
    public TrackModePanel getTrackPanel() { return null; }

    /** The map theme files stand nowhere (the map keeps its built-in theme): the app's light/dark look follows. */
    public com.renvaren.dmdplayground.map.offline.MapPreferences getMapPreferences() { return mapPrefs(this); }
    public void reloadMapTheme() { applyLightTheme(); }
    public void toggleDarkMode() { setThemeMode(AppTheme.getMode() == AppTheme.MODE_DARK ? 0 : 1); }
    public void applyCustomTheme() { applyAutoTheme(); }
    public ThemedPanel getModulesPanel() { return null; }
    public String getThemeStyle(String mode) { return mode; }

    /**
     * The GPX files shown on the map go to the share sheet as one GPX document (the route toolbar's export of a
     * whole file, through the app's FileProvider); with none shown the rider is told so. Nothing opens over the
     * map, so the quick actions are not reopened.
     */
    public void openExport(PanelOrigin origin, Runnable onClose) {
        List<GpxFile> shown = new ArrayList<>();
        for (GpxFile file : gpxStore.getAllFiles()) if (file.isVisible()) shown.add(file);
        if (shown.isEmpty()) { showToast(activity.getString(R.string.quick_export_none)); return; }
        GpxFile out = shown.get(0);
        if (shown.size() > 1) {
            out = new GpxFile(activity.getString(R.string.quick_export_gpx), null);
            for (GpxFile file : shown) {
                out.getRoutes().addAll(file.getRoutes());
                out.getTracks().addAll(file.getTracks());
                out.getWaypoints().addAll(file.getWaypoints());
            }
        }
        exportRoute(out, out.getRoutes().size());
    }

    /** The search panel over the map tab: typed text is looked up in the offline maps' POI and address files. */
    public static void openSearch(MapScreen screen) {
        closeOverlay(screen);
        selectTab(screen, BottomNavView.Tab.MAP);
        com.renvaren.dmdplayground.map.views.MapView panel = new com.renvaren.dmdplayground.map.views.MapView(screen.activity, screen.offlineSearch);
        panel.setListener(new com.renvaren.dmdplayground.map.views.MapView.MapSearchListener() {
            @Override public void addToMyPlaces(double lat, double lon, String name, String category, String phone,
                                                String website, String street, String openingHours, String cuisine) {
                screen.openLocation(lat, lon);
            }
            // The rows are listed in the panel; no pins are dropped for them.
            @Override public void setMyPlacesResults(List<com.renvaren.dmdplayground.map.views.MapView.SearchRow> rows) { }
            @Override public void selectPlace(double lat, double lon, String name) { screen.mapModule.moveTo(lat, lon, PLACE_ZOOM); }
            @Override public void startNavigationTo(double lat, double lon, String name, String category, String phone,
                                                    String website, String street, String openingHours, String cuisine) {
                java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
                if (name != null) tags.put("name", name);
                if (category != null) tags.put("amenity", category);
                openPointCard(screen, lat, lon, tags);
            }
            @Override public void openMoreCategories() { }
            @Override public void onClosed() { closeOverlay(screen); }
        });
        screen.searchView = panel;
        screen.mapPanel().addView(panel, new FrameLayout.LayoutParams(-1, -1));
        screen.toolbarOverlay = ImproveReport.SEARCH;
        panel.input.requestFocus();
    }

    /** No place of a planned route is picked on the map in this build: the toolbar's toggle opens the card. */
    public static String getSelectedPlaceId(MapScreen screen) { return null; }
    public static boolean isPlaceOnRoute(MapScreen screen, String placeId) { return false; }
    public static void addPlace(MapScreen screen, String placeId) { screen.settingsPageUnavailable(); }
    public static void removePlace(MapScreen screen, String placeId) { screen.settingsPageUnavailable(); }

    /** The card of the point at the map's centre. */
    public static void openPlaceCard(MapScreen screen) {
        selectTab(screen, BottomNavView.Tab.MAP);
        org.oscim.core.MapPosition centre = screen.mapModule.getMapController().getMapPosition();
        openPointCard(screen, centre.getLatitude(), centre.getLongitude(), new java.util.LinkedHashMap<>());
    }

    /** The point card on the map itself: a long press opens the card of the pressed point, a tap elsewhere closes the card. */
    static final class PointCardTaps implements MapModule.MapListener {
        private final MapScreen screen;
        PointCardTaps(MapScreen screen) { this.screen = screen; }
        @Override public void onLongPress2(org.oscim.core.GeoPoint p) {
            selectTab(screen, BottomNavView.Tab.MAP);
            openPointCard(screen, p.getLatitude(), p.getLongitude(), new java.util.LinkedHashMap<>());
        }
        @Override public void onSingleTap(org.oscim.core.GeoPoint p) { if (screen.pointPanel != null) closePointCard(screen); }
        @Override public void onTouchMove() { }
        @Override public void onTouchEnd() { }
    }

    /** A point's card at the bottom of the map: navigate, a planned route to it, a waypoint of the plan, save. */
    public static void openPointCard(MapScreen screen, double lat, double lon, java.util.Map<String, String> tags) {
        closePointCard(screen);
        Location here = screen.locationProvider.getLastLocation();
        float[] metres = new float[1];
        if (here != null) Location.distanceBetween(here.getLatitude(), here.getLongitude(), lat, lon, metres);
        com.renvaren.dmdplayground.map.gpx.PointTagLookup.GpxPointBuilder point = new com.renvaren.dmdplayground.map.gpx.PointTagLookup.GpxPointBuilder(lat, lon,
                com.renvaren.dmdplayground.osm.PoiCategories.categoryOf(tags), 0, Double.NaN, tags, 0);
        if (screen.roadCheck() != null) point.roadTags = screen.roadCheck.roadAt(lat, lon);   // the road's card
        com.renvaren.dmdplayground.map.views.MapPointInfoPanel panel = new com.renvaren.dmdplayground.map.views.MapPointInfoPanel(screen.activity,
                point, metres[0] / 1000.0, true);
        panel.setListener(new MapPointInfoListener(screen, lat, lon, screen.mapPanel(), point));
        screen.pointPanel = panel;
        screen.mapPanel().addView(panel.getView(), new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        panel.selectFirst();
    }

    /** The layers button (MapActionListener): what lies over the map is dismissed, the selected route's toolbar and
     *  details with it; a tap that closed those keeps the selection (the library stays shut), the next one drops it. */
    public static void dismissLayers(MapScreen screen) {
        boolean routePanels = screen.routeToolbar != null || screen.routeDetails != null;
        closeOverlay(screen);
        screen.closeRouteToolbar();
        closeRouteDetails(screen);
        if (!routePanels) screen.selectedGpxFile = null;
    }
    /** The route that stays on the map once the layers are dismissed: the one the navigation follows. */
    public static List<GpxFile> getVisibleRoutes(MapScreen screen) {
        List<GpxFile> shown = new ArrayList<>();
        GpxFile followed = isNavigating(screen) ? screen.gpxStore.findById(NavCore.instance().session.fileId) : null;
        if (followed != null && followed.isVisible() && !followed.getRoutes().isEmpty()) shown.add(followed);
        return shown;
    }
    public static GpxFile getSelectedFile(MapScreen screen) { return screen.selectedGpxFile; }   // the route toolbar's file
    public static boolean isMapReady(MapScreen screen) { return screen.currentTab == BottomNavView.Tab.MAP; }
    public static Object getPendingDialog(MapScreen screen) { return screen.dialogManager.isShowing() ? screen.dialogManager : null; }
    public static void openGpxLibrary(MapScreen screen) { openGpxFolders(screen); }   // the GPX library

    // ---- the online layers button on the map (TrackingCallback): a tap turns the base layer off or back
    // on, a long press opens the layers menu (map.views.OnlineLayersMenu with MapControlListener): overlays, the
    // user's tile layers and the tile cache's downloaded areas and size ----

    public com.renvaren.dmdplayground.map.OnlineLayersButton onlineLayersButton;
    public com.renvaren.dmdplayground.map.offline.TileCacheManager tileCache;
    public com.renvaren.dmdplayground.map.views.OnlineLayersMenu layersMenu;
    /** The layer or area picked last in the menu. */
    public String selectedLayerName;
    /** The hub's layer sync: the rider's own tile layers kept on the hub, the layer store's side in syncHost. */
    public com.renvaren.dmdplayground.hub.LayerSync layerSync;
    public com.renvaren.dmdplayground.map.layers.StoreSyncHost syncHost;

    public void createOnlineLayersButton() {
        if (onlineLayers == null) return;
        tileCache = new com.renvaren.dmdplayground.map.offline.TileCacheManager(activity);
        onlineLayers.setTileCacheManager(tileCache);
        onlineLayersButton = new com.renvaren.dmdplayground.map.OnlineLayersButton(activity);
        onlineLayersButton.setListener(new TrackingCallback(this));
        // The button's badge follows every change of the layers (their listener was handed to nothing before).
        onlineLayers.setListener(() -> refreshLayerState(this));
        refreshLayerState(this);
        onlineLayersButton.setButtonVisible(true);
        syncHost = new com.renvaren.dmdplayground.map.layers.StoreSyncHost(activity, onlineLayers, () -> refreshLayerState(this));
        layerSync = new com.renvaren.dmdplayground.hub.LayerSync(activity, hubApi, syncHost, hubSession);
        setSyncEnabled(this, true);
    }

    /** The OSM notes around the rider, read while the menu's switch is on; a note's tap opens its card. */
    public com.renvaren.dmdplayground.map.osmnotes.OsmNotesLayer osmNotes;
    public ImproveMapController.LayerListener notesSwitch;

    public void createOsmNotes() {
        osmNotes = new com.renvaren.dmdplayground.map.osmnotes.OsmNotesLayer(activity, mapModule.getMapController(), null, note -> {
            java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
            tags.put("name", note.date == null || note.date.isEmpty() ? "OSM note " + note.id : note.date);
            openPointCard(this, note.lat, note.lon, tags);
        });
        notesSwitch = visible -> {
            Location last = locationProvider.getLastLocation();
            if (!visible) osmNotes.refresh(false);
            else if (last != null) osmNotes.loadNotes(last.getLatitude(), last.getLongitude());
        };
        ImproveMapController.getInstance(activity).addNotesLayerListener(notesSwitch);
    }

    // ---- the overlay cards on the map tab: MapOverlayManager's cards (those chosen in the
    // map_overlays settings) in a layer over the map, fed at each fix with the trip's values and placed where they
    // fit; a card held 3 s starts placement mode (cards and buttons move, the map stands), its Done button ends it ----

    public com.renvaren.dmdplayground.map.MapOverlayManager overlayManager;
    public android.widget.Button placementDone;

    public void createOverlayCards() {
        overlayManager = new com.renvaren.dmdplayground.map.MapOverlayManager(activity, new FrameLayout(activity));
        overlayManager.setPanel(poiCard);
        overlayManager.setPanelShown(() -> currentTab == BottomNavView.Tab.MAP && poiCard.getParent() != null);
        com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementModeRequestListener(() -> setPlacementMode(true));
        // The cards chosen (or all hidden) change with the settings, a profile or the hub's sync.
        activity.getSharedPreferences("map_overlays", android.content.Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(overlayChoice);
        // The recorder card's buttons reach these under the manager's names: waypoint -> onStart, start -> onStop,
        // resume -> onPause, pause -> onResume, stop -> onReset (paused, the recording panel saves it).
        overlayManager.setRecorderControls(new com.renvaren.dmdplayground.map.MapOverlayManager.RecorderControls() {
            @Override public void onStart() { recordingManager.addWaypoint(null, null); }
            @Override public void onStop() { recordingManager.startRecording(); }
            @Override public void onPause() { recordingManager.resumeRecording(); }
            @Override public void onResume() { recordingManager.pauseRecording(); }
            @Override public void onReset() {
                recordingManager.pauseRecording();
                openRecordingPanel();
            }
        });
        // The media card's previous / next buttons reach these under the manager's names (previous -> onPlay,
        // next -> onMediaPause): they send the media keys as the home tab's media card does.
        overlayManager.setMediaControls(new com.renvaren.dmdplayground.map.MapOverlayManager.MediaControls() {
            @Override public void onPlay() { home.getMediaPanel().skipPrevious(); }
            @Override public void onMediaPause() { home.getMediaPanel().skipNext(); }
        });
        overlayManager.attachMediaControls();
        syncOverlaySources();
        overlayManager.attachRecorderControls();
        overlayManager.setRecorderState(recordingManager.getState().name());
        turnCard = new com.renvaren.dmdplayground.map.views.TurnInstructionView(activity);
        turnCard.setActive(true);
        NavCore.instance().listeners.add(overlayGuidance);
        // The manager places the cards once a follow button is in its panel, or 10 s after it started: the map's
        // follow button sits beside the cards' layer, so the first placement runs when that wait is over.
        mainHandler.postDelayed(overlayManager::schedulePlacement, 10_500);
    }

    /** The devices tab's fuel simulator, TPMS sensors and OBD reader feed their cards (they come with the saved devices). */
    public void syncOverlaySources() {
        if (overlayManager.fuelSimulator != devices.fuel) overlayManager.setFuelSimulator(devices.fuel);
        if (overlayManager.tpmsSource != devices.tpmsHub) overlayManager.setTpmsSource(devices.tpmsHub);
        if (overlayManager.obdSource != devices.obdClient) overlayManager.setObdSource(devices.obdClient);
    }

    public final android.content.SharedPreferences.OnSharedPreferenceChangeListener overlayChoice = (prefs, key) -> {
        if ("enabled_overlays".equals(key) || "hide_all_overlays".equals(key)) overlayManager.reloadCards();
        if ("enabled_overlays".equals(key)) remakeMapShortcuts();
    };

    /** Like the devices tab's BMW dashboard, the map's BMW cards listen to the box only while they show. */
    public void listenForBmwCards(boolean mapShown) {
        boolean shown = false;
        for (String id : overlayManager.cardsById.keySet()) shown |= id.startsWith("bmw_");
        if (mapShown && shown) overlayManager.bmwClient.start(activity.getApplicationContext());
        else overlayManager.bmwClient.stop(activity.getApplicationContext());
    }

    /** The next turn of the followed route or track (or what is left of it) in a card at the map's top end. */
    public com.renvaren.dmdplayground.map.views.TurnInstructionView turnCard;

    /** The followed route's progress: what is left to its end (the destination cards) and the road under the rider. */
    public final NavListener overlayGuidance = new NavListener() {
        @Override
        public void onProgress(GpxProgressTracker.ProgressSnapshot snapshot) {
            turnCard.update(snapshot);
            com.renvaren.dmdplayground.map.gpx.GpxGuidance.GpxState state = new com.renvaren.dmdplayground.map.gpx.GpxGuidance.GpxState();
            state.valid = snapshot != null && snapshot.valid;
            if (state.valid) {
                state.rebuilding = snapshot.offRoute;
                state.distance = snapshot.fileRemainingKm;
                state.etaMillis = snapshot.fileRemainingSec;
                overlayManager.setRoadName(snapshot.streetName, snapshot.streetRef, snapshot.gradeKey);
            }
            overlayManager.onGpxState(state);
        }
    };

    public void setPlacementMode(boolean on) {
        com.renvaren.dmdplayground.map.views.MapOverlayCard.setPlacementMode(on);
        if (on && placementDone == null) {
            placementDone = new android.widget.Button(activity);
            placementDone.setText(R.string.map_placement_done);
            placementDone.setOnClickListener(v -> setPlacementMode(false));
            overlayManager.panel.addView(placementDone, new FrameLayout.LayoutParams(-2, -2,
                    android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));
        } else if (!on && placementDone != null) {
            removeFromPanel(placementDone);
            placementDone = null;
            overlayManager.schedulePlacement();
        }
    }

    /**
     * The map's own buttons over the map tab, above the overlay cards' layer: the layers button, the follow and zoom
     * buttons and the trip-share, live-event and active-group buttons (MapModule's).
     */
    public void placeMapButtons(FrameLayout panel) {
        View[] buttons = {overlayManager != null ? overlayManager.panel : null,
                turnCard != null ? turnCard.getView() : null,
                onlineLayersButton != null ? onlineLayersButton.getView() : null,
                mapModule.getFollowButton() != null ? mapModule.getFollowButton().getView() : null,
                mapModule.getZoomControls() != null ? mapModule.getZoomControls().getView() : null,
                mapModule.getTripShareButton() != null ? mapModule.getTripShareButton().getView() : null,
                mapModule.getLiveEventButton() != null ? mapModule.getLiveEventButton().getView() : null,
                mapModule.getActiveGroupButton() != null ? mapModule.getActiveGroupButton().getView() : null,
                mapModule.getDirectLinesButton() != null ? mapModule.getDirectLinesButton().getView() : null};
        for (View button : buttons) {
            // The map's panel changes with the orientation: a button left in the other one moves over.
            if (button == null || button.getParent() == panel) continue;
            if (button.getParent() != null) removeFromPanel(button);
            panel.addView(button);
        }
        if (mapModule.getTripShareButton() != null) mapModule.getTripShareButton().applyLayout();   // pinned: its own margins
        if (mapModule.getLiveEventButton() != null) mapModule.getLiveEventButton().applyLayoutParams();
        if (mapModule.getActiveGroupButton() != null) mapModule.getActiveGroupButton().applyLayout();
        if (mapModule.getDirectLinesButton() != null) mapModule.getDirectLinesButton().applyLayout();
        if (mapShortcuts == null) mapShortcuts = createMapShortcuts();
        for (com.renvaren.dmdplayground.map.MapButton shortcut : mapShortcuts) {
            if (shortcut.getView().getParent() == panel) continue;
            if (shortcut.getView().getParent() != null) removeFromPanel(shortcut.getView());
            panel.addView(shortcut.getView());
            shortcut.getView().setVisibility(View.VISIBLE);
            shortcut.applyLayout();
        }
    }

    /** The map's shortcut buttons (map.MapButton.createAll, made by nothing): those shown by
     *  default and those the rider enabled among the map overlays ("map_overlays" enabled_overlays); each opens its part. */
    public List<com.renvaren.dmdplayground.map.MapButton> mapShortcuts;

    public final List<com.renvaren.dmdplayground.map.MapButton> createMapShortcuts() {
        List<com.renvaren.dmdplayground.map.MapButton> shown = new ArrayList<>();
        java.util.Set<String> enabled = com.renvaren.dmdplayground.map.views.OverlaySelectionPanel.getEnabledOverlays(activity);
        for (com.renvaren.dmdplayground.map.MapButton button : com.renvaren.dmdplayground.map.MapButton.createAll(activity)) {
            if (!button.isVisible() && !enabled.contains(button.getPlacementId())) continue;
            button.setListener(new com.renvaren.dmdplayground.map.MapButton.MapButtonListener() {
                @Override public void onTap() { onMapShortcut(button.type); }
                @Override public void onLongPress() { }
            });
            shown.add(button);
        }
        return shown;
    }

    /** The rider's choice of map buttons changed: they are made again, on the map at once, else when it shows. */
    public final void remakeMapShortcuts() {
        if (mapShortcuts == null) return;
        FrameLayout shownIn = null;
        for (com.renvaren.dmdplayground.map.MapButton b : mapShortcuts) {
            if (b.getView().getParent() instanceof FrameLayout) shownIn = (FrameLayout) b.getView().getParent();
            removeFromPanel(b.getView());
        }
        mapShortcuts = null;
        if (shownIn != null) placeMapButtons(shownIn);
    }

    public final void onMapShortcut(com.renvaren.dmdplayground.map.MapButton.MapButtonType type) {
        switch (type) {
            case HUB_ROOT: enterHubMode(); break;
            case HUB_GPX: openHubGpx(); break;
            case HUB_LOCATIONS: selectTab(this, BottomNavView.Tab.HOME); break;
            case SATELLITE: quickActions.performAction("toggle_esri_satellite"); break;
            case PLANNER: if (routePlanner != null) routePlanner.startNew(); break;
            case IMPROVE_MAP: openImprove(ImproveReport.SHORTCUT); break;
            case RIDER_REPORT: openReport(ImproveReport.SHORTCUT); break;
            case SECOND_MAP: quickActions.performAction("toggle_second_map"); break;
            // The ride photo: a picked photo goes into the ride-photo outbox with the rider's fix.
            case RIDE_PHOTO: activity.requestPhotoWithLocation(new LocationSnapshotCallback(this)); break;
        }
    }

    /**
     * The map's live-event and active-group buttons (MapModule makes them once the map is ready; nothing handed
     * them a listener): the live event's opens the joined event's screen, else the hub's events; the group's
     * opens the active group's screen, its long press the riders live on the hub.
     */
    public void listenToMapButtons() {
        if (mapModule.getLiveEventButton() != null) {
            mapModule.getLiveEventButton().setListener(new MapEventListener(this));
            refreshLiveControls(true);
        }
        if (mapModule.getActiveGroupButton() != null) mapModule.getActiveGroupButton().setListener(new MapEventHandler(this));
        listenToDirectLines();
    }

    public static void onLiveEventShortcutClick(MapScreen screen) {
        if (screen.liveEventManager.isJoined()) screen.openHubTab(null, null, null, null);
        else screen.showEventFeed();
    }

    public static void onLiveEventShortcutLongClick(MapScreen screen) {
        screen.showEventFeed();
    }

    // ---- direct lines: up to 10 straight lines from the fix to targets, alarming when the rider nears one ----

    public com.renvaren.dmdplayground.map.directline.DirectLineManager directLines;

    /** Once the map is ready: the manager draws its lines on the map, its count is the button's badge, its alarm goes to the alerts. */
    void listenToDirectLines() {
        if (mapModule.getDirectLinesButton() == null) return;
        if (directLines == null) directLines = new com.renvaren.dmdplayground.map.directline.DirectLineManager(activity);
        directLines.attachMap(mapModule.getMapController(), activity.getResources().getDisplayMetrics().density, null);
        directLines.setCountListener(count -> mapModule.getDirectLinesButton().setBadge(count, 0));
        directLines.setProximityListener((target, level, distance) -> alerts.onDirectLineProximity(target.getLabel(),
                level == com.renvaren.dmdplayground.map.directline.ProximityTracker.LEVEL_ARRIVED));
        directLines.notifyCountChanged();
        mapModule.getDirectLinesButton().setListener(new DirectLinesShortcutListener(this));
    }

    /** Each fix moves the lines' start; the alarm's distances are the track warnings' settings. */
    void feedDirectLines(Location location) {
        if (directLines == null) return;
        directLines.setProximityLimits(trackWarnings.isDirectLineProximityEnabled(),
                trackWarnings.getDirectLineProximityFarM(), trackWarnings.getDirectLineProximityNearM());
        directLines.updateUserLocation(location.getLatitude(), location.getLongitude());
    }

    /** The direct lines, nearest first, each with its remove button, and the map's centre added as a new target. */
    public void openDirectLines() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        android.widget.Button add = new android.widget.Button(activity);
        add.setText(R.string.direct_lines_add_centre);
        add.setOnClickListener(v -> {
            org.oscim.core.MapPosition centre = mapModule.getMapController().getMapPosition();
            String label = String.format(java.util.Locale.US, "%.5f, %.5f", centre.getLatitude(), centre.getLongitude());
            if (directLines.addCustomTarget(centre.getLatitude(), centre.getLongitude(), label) == null) {
                showMessage(activity.getString(R.string.direct_lines_full));
            }
            openDirectLines();
        });
        page.addView(add);
        for (Object item : directLines.getTargetsByDistance()) {
            com.renvaren.dmdplayground.map.directline.DirectLineTarget target =
                    ((com.renvaren.dmdplayground.map.directline.DirectLineManager.TargetDistance) item).target;
            double metres = ((com.renvaren.dmdplayground.map.directline.DirectLineManager.TargetDistance) item).distance;
            LinearLayout row = new LinearLayout(activity);
            android.widget.TextView name = new android.widget.TextView(activity);
            name.setText(Double.isNaN(metres) ? target.getLabel()
                    : target.getLabel() + "  " + com.renvaren.dmdplayground.utils.UnitUtils.formatDistance(metres / 1000.0));
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            android.widget.Button remove = new android.widget.Button(activity);
            remove.setText(R.string.direct_lines_remove);
            remove.setOnClickListener(v -> {
                directLines.removeTarget(target.getId());
                openDirectLines();
            });
            row.addView(remove);
            page.addView(row);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        showSettingsPage(scroll);
    }

    /** The button's long press: the lines are drawn again from the last fix. */
    public void refreshOverlays() {
        if (directLines != null) directLines.requestRedraw();
    }

    public String getSelectedName() { return selectedLayerName; }
    public void setSelectedName(String name) { selectedLayerName = name; }

    public static void toggleOnlineLayers(MapScreen screen) {
        screen.toggleMapLayer();
    }

    public static void showOnlineLayersMenu(MapScreen screen) {
        closeOverlay(screen);
        selectTab(screen, BottomNavView.Tab.MAP);
        screen.layersMenu = new com.renvaren.dmdplayground.map.views.OnlineLayersMenu(screen.activity, screen.onlineLayers,
                new MapControlListener(screen));
        screen.mapPanel().addView(screen.layersMenu.getView(), new FrameLayout.LayoutParams(-1, -1));
        screen.toolbarOverlay = ImproveReport.SETTINGS;
        screen.layersMenu.startOfflineUpdate(screen.tileCache);
        screen.layersMenu.startSizeUpdate(screen.tileCache);
    }

    public static void closeLayerPanel(MapScreen screen) {
        if (screen.layersMenu != null) removeFromPanel(screen.layersMenu.getView());
        screen.layersMenu = null;
        if (screen.toolbarOverlay == ImproveReport.SETTINGS) screen.toolbarOverlay = null;
    }

    public static MapScreen selectionState(MapScreen screen) { return screen; }
    public static OnlineLayerManager layerManager(MapScreen screen) { return screen.onlineLayers; }
    public static com.renvaren.dmdplayground.map.views.OnlineLayersMenu layersMenu(MapScreen screen) { return screen.layersMenu; }
    public static com.renvaren.dmdplayground.map.offline.TileCacheManager tileCache(MapScreen screen) { return screen.tileCache; }
    public static com.renvaren.dmdplayground.hub.LayerSync layerSync(MapScreen screen) { return screen.layerSync; }
    public static android.content.Context contextOf(MapScreen screen) { return screen.activity; }
    public static com.renvaren.dmdplayground.map.offline.MapPreferences mapPrefs(MapScreen screen) {
        return screen.mapModule.getRasterLayer() != null ? screen.mapModule.getRasterLayer().getOfflineMaps() : null;
    }

    /** The button's badge counts the layers shown over the map. */
    public static void refreshLayerState(MapScreen screen) {
        List<com.renvaren.dmdplayground.map.ActiveLayerBadge> badges = new ArrayList<>();
        screen.onlineLayers.collectLayerBadges(badges, false);
        if (screen.onlineLayersButton != null) screen.onlineLayersButton.setItems(badges);
    }
    public static void refreshOfflineState(MapScreen screen) { refreshLayerState(screen); }
    public static void refreshHubViews(MapScreen screen) { refreshLayerState(screen); }

    /** A downloaded area on or off: its tiles are shown offline while any area of the layer is on. */
    public static void setDownloadedAreaEnabled(MapScreen screen, String layerId, String areaId, boolean enabled) {
        screen.tileCache.setAreaEnabledAsync(layerId, areaId, enabled, anyOn -> {
            if (anyOn) screen.onlineLayers.showOfflineContentLayer(layerId);
            else screen.onlineLayers.removeOfflineContentLayer(layerId);
            refreshLayerState(screen);
        });
    }
    /** The remote's offline content on: each layer with a downloaded area switched on shows its tiles. */
    public void showOfflineContent() {
        tileCache.getAllDownloadedAreasAsync(byLayer -> {
            for (java.util.Map.Entry<String, List<com.renvaren.dmdplayground.map.offline.TileCacheManager.DownloadedArea>> layer : byLayer.entrySet()) {
                for (com.renvaren.dmdplayground.map.offline.TileCacheManager.DownloadedArea area : layer.getValue()) {
                    if (area.enabled) { onlineLayers.showOfflineContentLayer(layer.getKey()); break; }
                }
            }
            refreshLayerState(this);
        });
    }
    public static void setDownloadedArea(MapScreen screen, String layerId, com.renvaren.dmdplayground.map.offline.TileCacheManager.DownloadedArea area) {
        setDownloadedAreaEnabled(screen, layerId, area.areaId, area.enabled);
    }

    /** Map styles, layer files, layer defaults and the hub's layer sync have no page in this build. */
    public static void importLayerSource(MapScreen screen, String imported, String selectedArea, String fileName) { screen.settingsPageUnavailable(); }
    public static void resetMapStyle(MapScreen screen) { screen.onMinorConfigurationChange(); }
    public static void refreshRouteOverlays(MapScreen screen) { screen.mapModule.getMapController().updateMap(true); }
    public static void resetLayerDefaults(MapScreen screen) { screen.settingsPageUnavailable(); }
    /** The layer sync runs now and every 15 minutes while signed in; the rider's older User Links go first. */
    public static void setSyncEnabled(MapScreen screen, boolean enabled) {
        if (screen.layerSync == null) return;
        if (!enabled) { screen.layerSync.stopPeriodic(); return; }
        com.renvaren.dmdplayground.map.layers.UserLinksMigration.migrate(screen.activity);
        screen.layerSync.startPeriodic(15 * 60_000L);
        screen.layerSync.requestSync();
    }
    /** A tile layer the rider added in the layers menu goes to the hub with the next sync. */
    public static void keepOnHub(MapScreen screen, OnlineLayerManager.CustomRasterEntry entry) {
        if (screen.syncHost == null) return;
        try { screen.syncHost.layerAdded(entry); }
        catch (org.json.JSONException e) { android.util.Log.w("MapScreen", "layer not kept for the hub: " + e.getMessage()); return; }
        screen.layerSync.scheduleSync();
    }
    public static void applySyncFlag(MapScreen screen, boolean enabled) { if (enabled) screen.settingsPageUnavailable(); }
    public static void detectHubLayer(MapScreen screen, String link, org.json.JSONObject auth, com.renvaren.dmdplayground.hub.LayerSync.DetectCallback cb) {
        if (screen.layerSync != null) screen.layerSync.detectLayer(link, auth, cb);
        else cb.onError(screen.activity.getString(R.string.settings_page_unavailable));
    }

    // ---- the map update check of each start (ModulesManager = MapScreen) ----

    public final com.renvaren.dmdplayground.map.offline.MapCatalogClient mapCatalog =
            new com.renvaren.dmdplayground.map.offline.MapCatalogClient();
    public boolean checkingMapUpdates;
    public long lastMapUpdateCheck;
    /** The server's map catalog of the last check (installed maps linked, updates flagged). */
    public List<com.renvaren.dmdplayground.map.offline.MapCatalogEntry> remoteMaps = new ArrayList<>();

    /** Asks the map catalog for updates of the installed maps (MapUpdateCheck takes the answer). */
    public void checkMapUpdates() {
        if (checkingMapUpdates) return;
        checkingMapUpdates = true;
        mapCatalog.fetchMapList(mapDownloadManager.store, new MapUpdateCheck(this));
    }

    /**
     * The offline map downloads as the rider sees them: the Wi-Fi question asked once on mobile data, each map's
     * progress on its row of the downloads page, errors and lost connections told, and a finished map shown on the map at once.
     */
    public static final class MapDownloadFeed implements MapDownloadManager.DownloadListener {
        public final MapScreen screen;

        public MapDownloadFeed(MapScreen screen) {
            this.screen = screen;
        }

        /** The downloads page while it is shown, else null. */
        private View page() {
            View page = screen.mapDownloadsPage;
            return page != null && page.getParent() != null ? page : null;
        }

        @Override public void onDownloadStarted(com.renvaren.dmdplayground.map.offline.MapCatalogEntry entry) {
            View page = page();
            if (page != null) SettingsRowFactory.setRowDescription(page.findViewWithTag(entry.getId()), entry.getSourceUrl());
        }

        @Override public void onDownloadComplete(com.renvaren.dmdplayground.map.offline.MapCatalogEntry entry, boolean wasUpdate) {
            MapScreen.refreshMapLayers(screen);
            onQueueChanged();
        }

        @Override public void onDownloadError(com.renvaren.dmdplayground.map.offline.MapCatalogEntry entry, int errorType, String message) {
            screen.showToast(entry.getCountry() + ": " + message);
        }

        @Override public void onQueueChanged() {
            if (page() != null) MapScreen.showMapDownloads(screen);
        }

        @Override public void onConnectionLost(int waitingCount) {
            screen.showToast(screen.activity.getString(ResourceIds2.connectionLost));
        }

        /** "Allow the download without Wi-Fi?": yes lets downloads use mobile data, no keeps them for Wi-Fi; either way the queue goes on. */
        @Override public void onWifiPrompt() {
            View content = screen.activity.findViewById(android.R.id.content);
            if (!(content instanceof FrameLayout)) return;
            screen.dialogManager.showConfirm((FrameLayout) content, screen.activity.getString(R.string.map_downloads_wifi_title),
                    screen.activity.getString(ResourceIds2.askWifiOnly), screen.activity.getString(R.string.yes),
                    screen.activity.getString(R.string.no), null, new DialogManager.ConfirmCallback() {
                        @Override public void onPositive() { answer(false); }
                        @Override public void onNegative() { answer(true); }
                    });
        }

        private void answer(boolean wifiOnly) {
            com.renvaren.dmdplayground.utils.WifiOnlyPrefs.setEnabled(screen.activity, wifiOnly);
            screen.mapDownloadManager.resumeAfterNetwork(false);
        }
    }
    /** The map download page: the catalog's maps, each downloaded, updated or deleted; read first if no check has. */
    public View mapDownloadsPage;
    public static void showMapDownloads(MapScreen screen) {
        ScrollView page = new ScrollView(screen.activity);
        page.setBackgroundColor(AppTheme.background());
        LinearLayout list = new LinearLayout(screen.activity);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        list.addView(SettingsRowFactory.createNavRow(screen.activity, screen.activity.getString(R.string.back),
                screen.activity.getString(R.string.map_downloads_title), null, v -> screen.backToSettings()));
        MapDataStore store = screen.mapDownloadManager.store;
        if (screen.remoteMaps.isEmpty()) {
            list.addView(SettingsRowFactory.createHintText(screen.activity, screen.activity.getString(R.string.map_downloads_loading), 0));
            screen.mapCatalog.fetchMapList(store, new MapUpdateCheck(screen) {
                @Override public void onSuccess(List maps) {
                    super.onSuccess(maps);
                    if (screen.mapDownloadsPage == page && !maps.isEmpty()) screen.mainHandler.post(() -> showMapDownloads(screen));
                }
                @Override public void onError(String error) {
                    super.onError(error);
                    screen.mainHandler.post(() -> screen.showToast(screen.activity.getString(R.string.map_downloads_failed)));
                }
            });
        }
        for (Object item : screen.remoteMaps) {
            com.renvaren.dmdplayground.map.offline.MapCatalogEntry entry = (com.renvaren.dmdplayground.map.offline.MapCatalogEntry) item;
            com.renvaren.dmdplayground.map.offline.OfflineMap installed = store.findMapById(entry.id);
            boolean update = installed != null && installed.updateAvailable;
            // A row still downloading shows the manager's progress, and has no action until its download ends.
            String state = installed == null ? entry.continent : installed.downloading && !android.text.TextUtils.isEmpty(entry.getSourceUrl())
                    ? entry.getSourceUrl() : screen.activity.getString(installed.downloading
                    ? R.string.map_downloads_queued : update ? R.string.map_downloads_update : R.string.map_downloads_installed);
            LinearLayout row = SettingsRowFactory.createActionRow(screen.activity, entry.country, state, null, null);
            android.widget.Button action = new android.widget.Button(screen.activity);
            action.setText(installed == null ? R.string.map_downloads_download : update ? R.string.map_downloads_update_action : R.string.map_downloads_delete);
            action.setOnClickListener(v -> {
                if (installed != null && !update && !installed.downloading) {
                    new File(MapStorageLocator.getRoot(screen.activity), installed.getFileName()).delete();
                    store.removeMap(installed.getId());
                    entry.linkedMap = null;
                    refreshMapLayers(screen);
                } else {
                    screen.mapDownloadManager.enqueue(entry);
                }
                showMapDownloads(screen);
            });
            if (installed == null || !installed.downloading) row.addView(action);
            row.setTag(entry.id);
            list.addView(row);
        }
        screen.mapDownloadsPage = page;
        screen.showSettingsPage(page);
    }

    public static void setCheckingMapUpdates(MapScreen screen, boolean checking) { screen.checkingMapUpdates = checking; }
    public static void setLastMapUpdateCheck(MapScreen screen, long time) { screen.lastMapUpdateCheck = time; }
    public static void setRemoteMaps(MapScreen screen, List maps) { screen.remoteMaps = maps; }
    public static MapScreen getModulesManager(MapScreen screen) { return screen; }

    /** Flags the installed maps whose catalog sidecars (.poi, .geocode.db, speed cameras) are missing; how many changed. */
    public int scanSidecars(List maps) {
        return mapDownloadManager.refreshSidecarFlags(maps);
    }

    /** The catalog is known: downloads a closing program left unfinished go on. */
    public void setCatalog(List maps) {
        mapDownloadManager.resumeInterrupted(maps);
    }

    /** The installed maps' group changed: the offline maps are read again. */
    public static void refreshMapGroup(MapScreen screen) {
        if (screen.mapModule.getRasterLayer() != null) screen.mapModule.getRasterLayer().ensureOfflineMaps();
    }

    public static void refreshModules(MapScreen screen) {
        refreshMapLayers(screen);
    }

    // ---- saving a place: the quick-save panel, the hub's store and its upload queue ----

    /** The hub panel's controller (made at the start, without its map side while HubCallbacks is out). */
    public com.renvaren.dmdplayground.hub.HubController hubController;
    /** The open quick-save panel, the category last picked in it and what runs once it closes. */
    public com.renvaren.dmdplayground.hub.QuickSavePanel quickSavePanel;
    public String quickSaveCategory;
    public Runnable quickSaveAfter;

    /** The place upload queue follows the network: uploads wait while offline and go once it is back. */
    public final android.net.ConnectivityManager.NetworkCallback uploadsNetwork = new android.net.ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(android.net.Network network) { mainHandler.post(() -> locationUploads.setOnline(true)); }
        @Override public void onLost(android.net.Network network) { mainHandler.post(() -> locationUploads.setOnline(false)); }
    };

    /** Opens the quick-save panel over the map on a point (the remote's "quick save location" action). */
    public void openLocation(double latitude, double longitude) {
        dismissPanel(this, "LOCATION_SAVE");
        quickSavePanel = new com.renvaren.dmdplayground.hub.QuickSavePanel(activity, latitude, longitude,
                quickSaveCategory, new LocationSaveCallback(this));
        mapPanel().addView(quickSavePanel.getView(),
                new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
    }

    public static Runnable getAfterSaveAction(MapScreen screen) {
        return screen.quickSaveAfter;
    }

    public static void dismissPanel(MapScreen screen, String panel) {
        if (!"LOCATION_SAVE".equals(panel) || screen.quickSavePanel == null) return;
        removeFromPanel(screen.quickSavePanel.getView());
        screen.quickSavePanel = null;
        screen.quickSaveAfter = null;
    }

    /** The point being saved is dropped (nothing was stored for it yet). */
    public static void deleteQuickSave(MapScreen screen) {
        dismissPanel(screen, "LOCATION_SAVE");
    }

    /**
     * A saved place is kept in the hub's store under a local id (set on the place), its photo and
     * logo staged where the upload queue takes them from, and queued for upload to the hub.
     */
    public static void stageQuickSave(MapScreen screen, com.renvaren.dmdplayground.hub.Place place, byte[] photo, byte[] logo) {
        String localId = screen.hubLocationStore.insertLocal(place);
        LocationUploadQueue.stagePhotos(screen.activity, localId, new byte[][] {photo, logo});
        screen.locationUploads.enqueueLocation(localId);
        DMDApplication.showToast(screen.activity.getString(R.string.quick_save_saved));
    }

    public static void setQuickSaveCategory(MapScreen screen, String category) {
        screen.quickSaveCategory = category;
    }

    public static com.renvaren.dmdplayground.hub.HubController getHubController(MapScreen screen) {
        return screen.hubController;
    }

    public static boolean isHubExpanded(MapScreen screen) {
        return screen.hubMode;
    }

    public static void expandHub(MapScreen screen) {
        screen.enterHubMode();
    }

    public static void restoreHub(MapScreen screen) {
        screen.enterNavigatorMode();
    }

    // ---- the avoid zones kept in step with the hub account (started in startParts) ----

    public com.renvaren.dmdplayground.hub.AvoidsSync avoidsSync;
    /** The avoid zones (the hub's and the rider's) drawn on the map. */
    public com.renvaren.dmdplayground.map.avoids.AvoidsOverlay avoidsOverlay;

    // ---- the hub session: the sign-in-again prompt on an expired session, the sign-in page ----

    /** The sign-in-again prompt while it covers the screen. */
    public com.renvaren.dmdplayground.hub.HubReauthPrompt reauthPrompt;
    public final com.renvaren.dmdplayground.hub.SessionExpiredBus.Listener sessionExpired = this::showReauthPrompt;

    /** The hub ended the session: the rider is asked over the screen to sign in again, or later. */
    public void showReauthPrompt() {
        View content = activity.findViewById(android.R.id.content);
        if (reauthPrompt != null || !(content instanceof FrameLayout)) return;
        hubSession.setNeedsReauth(true);
        reauthPrompt = new com.renvaren.dmdplayground.hub.HubReauthPrompt(activity,
                new com.renvaren.dmdplayground.hub.HubReauthPrompt.Listener() {
                    @Override public void onSignIn() { closeReauthPrompt(); openHubSignIn(); }
                    @Override public void onLater() { closeReauthPrompt(); }
                });
        ((FrameLayout) content).addView(reauthPrompt.getView());
    }

    public void closeReauthPrompt() {
        if (reauthPrompt != null && reauthPrompt.getView().getParent() instanceof ViewGroup) {
            ((ViewGroup) reauthPrompt.getView().getParent()).removeView(reauthPrompt.getView());
        }
        reauthPrompt = null;
    }

    /** The rider's hub GPX library (the "gpx" tile); signed out, the hub's sign-in page first. */
    public void openHubGpx() {
        if (!hubSession.hasValidToken()) {
            openHubSignIn();
            return;
        }
        com.renvaren.dmdplayground.hub.navigate.CardListPanel list = hubController.gpxPanel(null);
        showSettingsPage(list.getView());
        list.loadNext();
    }

    /**
     * The hub's navigate section (the "services" tile): services first; a card opens its detail page, whose
     * "show on map" puts a service or spot on the map; a catalogue roadbook is fetched (RoadbookHubCallback) and opened in the roadbook tab.
     */
    public void openHubServices() {
        openHubNavigate("services");
    }

    /** The navigate section opened on one of its lists (the "signature" tile opens the signature tracks, "guides"). */
    public void openHubNavigate(String section) {
        com.renvaren.dmdplayground.hub.navigate.CardListPanel list = hubController.navigatePanel(section, item -> {
            if (item instanceof com.renvaren.dmdplayground.hub.Roadbook) {
                com.renvaren.dmdplayground.hub.Roadbook roadbook = (com.renvaren.dmdplayground.hub.Roadbook) item;
                hubApi.downloadRoadbookContent(roadbook.id, new RoadbookHubCallback(this, roadbook, roadbook.getDisplayTitle()));
                return;
            }
            if (item instanceof com.renvaren.dmdplayground.hub.navigate.Spot) {
                com.renvaren.dmdplayground.hub.navigate.Spot spot = (com.renvaren.dmdplayground.hub.navigate.Spot) item;
                showLocation(spot.latitude, spot.longitude, spot.title, spot.getAddress());
                return;
            }
            com.renvaren.dmdplayground.hub.navigate.Poi poi = (com.renvaren.dmdplayground.hub.navigate.Poi) item;
            showLocation(poi.latitude, poi.longitude, poi.title, poi.getLocation());
        });
        showSettingsPage(list.getView());
        list.loadNext();
    }

    /** The hub's videos (the "videos" tile), ten a page; a tapped video opens its link in the app that plays it. */
    public void openHubVideos() {
        com.renvaren.dmdplayground.hub.navigate.CardListPanel list = new com.renvaren.dmdplayground.hub.navigate.CardListPanel(activity,
                activity.getString(ResourceIds2.leds_events_panel_videos),
                (page, callback) -> hubApi.getVideos(page, 10, null, false, new HubApiService.PhotoListCallback() {
                    @Override public void onSuccess(List items, boolean hasMore) { callback.onPage(items, hasMore); }
                    @Override public void onError(String error) { callback.onError(error); }
                }),
                item -> ((com.renvaren.dmdplayground.hub.social.VideoPost) item).title, item -> {
                    String url = ((com.renvaren.dmdplayground.hub.social.VideoPost) item).getPlayableUrl();
                    if (url != null) activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                });
        showSettingsPage(list.getView());
        list.loadNext();
    }

    /** The hub sign-in page in the primary panel; signed in, the hub's home page shows. */
    public void openHubSignIn() {
        hubMode = true;
        showSettingsPage(new com.renvaren.dmdplayground.hub.HubSignInPage(activity, hubApi, hubSession, () -> {
            onHubSignedIn();
            enterHubMode();
        }).getView());
    }

    /** Signed in after the start: what a signed-in start runs begins now (polling and navigate-to, uploads, syncs). */
    public void onHubSignedIn() {
        resumeGateActions(this);
        locationUploads.setEnabled(true);
        avoidsSync.triggerSync();
        hubGpxSync.sync();
        pullPersonalProgress();
        hubRoadbooks = null;   // the roadbook tab's hub links are the new rider's, fetched as its links are built again
        roadbook.refreshQuickLinks();
    }

    // ---- navigate-to: a destination sent from the hub's web page is taken and answered ----

    /** The hub destination last taken, and whether a pushed destination started the navigation. */
    public String hubDestinationId;
    public boolean hubNavActive;

    // The synced hub places on the map (HubLocationSync's listener, HubLocationSyncCallback)
    /** The hub places shown on the map: the map's hub location layer (GpxMapLayerManager) draws them. */
    public final HubPlacePins hubPlacePins = new HubPlacePins();

    public static HubPlacePins getHubPlacePins(MapScreen screen) {
        return screen.gpxLayers == null ? null : screen.hubPlacePins;
    }

    public final class HubPlacePins {
        public void showHubPlaces(List<com.renvaren.dmdplayground.hub.Place> places) {
            List<com.renvaren.dmdplayground.hub.HubLocation> pins = new ArrayList<>();
            for (com.renvaren.dmdplayground.hub.Place place : places) {
                com.renvaren.dmdplayground.hub.HubLocation pin = new com.renvaren.dmdplayground.hub.HubLocation();
                pin.setId(place.getId());
                pin.setTitle(place.getTitle());
                pin.setLatitude(place.getLatitude());
                pin.setLongitude(place.getLongitude());
                pin.setMainCategory(place.getRawMainCategory());
                pin.setThumbnail(place.getThumbnail());
                pins.add(pin);
            }
            gpxLayers.setHubLocationMarkers(pins);
        }

        public void clearHubPlaces() { gpxLayers.removeHubLocationMarkers(); }

        /** The network is back: the places are synced again. */
        public void reloadHubLayers() { hubLocationSync.runSync(); }
    }

    /** The other screen's hub sync status line; the v4 hub pages draw none, so there is none to tell. */
    public interface HubSyncStatus {
        void onSyncFinished();
        void setSyncing(boolean syncing, long lastSyncMs);
    }

    public static HubSyncStatus getHubStatus(MapScreen screen) { return null; }

    /** The clock of the hub's last sync: the GPX sync keeps it. */
    public static com.renvaren.dmdplayground.hub.HubGpxSyncManager getHubGpxSync(MapScreen screen) { return screen.hubGpxSync; }

    // SaveCallback, a hub entry's save: when each entry (by key) was last saved
    public final java.util.Map<String, Long> lastSaveTimes = new java.util.HashMap<>();

    public static java.util.Map<String, Long> getLastSaveTimes(MapScreen screen) { return screen.lastSaveTimes; }

    /** Asks the hub for a destination sent from the web (signed in: at the start, on waking, after signing in). */
    public void checkHubDestination() {
        if (hubSession.hasValidToken()) hubApi.checkNavigateDestination(new NavDestinationListener(this));
    }

    /** A pushed destination does not replace a route the rider already follows. */
    public static boolean isNavSuppressed(MapScreen screen) { return screen.isNavigationActive(); }

    public static String currentDestinationId(MapScreen screen) { return screen.hubDestinationId; }

    public static void setNavActive(MapScreen screen, boolean active) { screen.hubNavActive = active; }

    /** The hub is told the destination was accepted, and the route to it is calculated and followed. */
    public static void startNavigationTo(MapScreen screen, String id, double lat, double lon, String label) {
        screen.hubDestinationId = id;
        screen.hubApi.navigateTo(id, "accepted");
        screen.navigateTo(lat, lon, label);
    }
}
