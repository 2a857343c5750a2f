package com.renvaren.dmd2launcher;

import static com.renvaren.dmd2launcher.MainTest.settle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.RoomDB.EntityLocations;

import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.util.ReflectionHelpers;

/** The home's slots and the launcher's start, as a rider reaches them from Main (and the legacy start's
 *  map download): a favourite place, a second configured system widget, the stand-in's map files and
 *  the crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main", shadows = LauncherSlotsJobsTest.WidgetHost.class)
public class LauncherSlotsJobsTest {

    /** Robolectric's widget host has no system widget service, so the framework's configure start returns
     *  without starting anything: this shadow starts the provider's configure activity as the service does. */
    @Implements(AppWidgetHost.class)
    public static class WidgetHost extends ShadowAppWidgetHost {
        @Implementation
        protected void startAppWidgetConfigureActivityForResult(Activity activity, int appWidgetId, int intentFlags, int requestCode, Bundle options) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId);
            activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).addFlags(intentFlags), requestCode, options);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    /** The process's crash handler before the launcher's start: one that only keeps what is handed on. */
    @Before
    public void plainCrashHandler() {
        // A thread left from the last test may have fixed the shared storage root on its folder, with its files:
        // each test starts, as a new process does, on its own storage with no path kept.
        org.robolectric.shadows.ShadowEnvironment.reset();
        com.renvaren.dmd2launcher.Utility.SDCardUtils.STORAGE_PATH = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
        standin.server.TestServer.stop();
    }

    private SharedPreferences profilePrefs() {
        return app.getSharedPreferences(app.getPackageName() + "_1_preferences", Context.MODE_PRIVATE);
    }

    private static ModulesController controllerOf(Main main) {
        return ReflectionHelpers.callInstanceMethod(main, "getModulesController");
    }

    /** Starts Main with the GPS on and fine location granted, so LocationDMD takes the fixes. */
    private ActivityController<Main> startWithGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Rides north at 12 m/s, one fix each step, letting the shell take each. */
    private void ride(int fixes) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < fixes; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(38.72 + i * 0.0002);
            l.setLongitude(-9.14);
            l.setSpeed(12f);
            l.setAccuracy(4f);
            l.setAltitude(50);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(l);
            settle(() -> false);
        }
    }

    private static View shown(View v, java.util.function.Predicate<View> match) {
        if (!v.isShown()) return null;
        View found = match.test(v) ? v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = shown(((ViewGroup) v).getChildAt(i), match);
                if (in != null) found = in;
            }
        }
        return found;
    }

    private static View shownView(Main main, int id) {
        return shown(main.getWindow().getDecorView(), v -> v.getId() == id);
    }

    private static View shownText(Main main, String text) {
        return shown(main.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void aFavouritePlacePickedAfterSomeFixesStartsTheNavigation() throws Exception {
        // Favourite apps (id 4) on the left, so the map is not on the home; favourite places (id 15) on
        // the right, and a saved place, Sintra Palace.
        profilePrefs().edit().putInt("main_left_widget_1", 4).putInt("main_right_widget_1", 15).commit();
        try (ActivityController<Main> controller = startWithGps()) {
            Main main = controller.get();
            MapInstance map = controllerOf(main).getMap().getMapInstance();
            assertTrue(settle(() -> map.mapInited));
            EntityLocations palace = new EntityLocations();
            palace.setTitle("Sintra Palace");
            palace.setLatitude(38.7976);
            palace.setLongitude(-9.3906);
            CompletableFuture.runAsync(() -> map.getDatabase().daoEntityLocations().insert(palace)).get();
            View places = main.findViewById(R.id.right_widget_container);
            assertTrue(settle(() -> places.findViewById(R.id.app1_icon) != null && places.findViewById(R.id.app1_icon).hasOnClickListeners()));
            // The empty slot offers My Locations; the rider picks the palace, rides a little, then taps it.
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(settle(() -> shownView(main, R.id.appsGrid) instanceof GridView && ((GridView) shownView(main, R.id.appsGrid)).getCount() == 1));
            ((GridView) shownView(main, R.id.appsGrid)).performItemClick(null, 0, 0);
            assertTrue(settle(() -> "Sintra Palace".contentEquals(((TextView) places.findViewById(R.id.app1_name)).getText())));
            ride(4);
            places.findViewById(R.id.app1_icon).performClick();
            assertTrue(settle(() -> map.getTripPlannerState()
                    || shownText(main, app.getString(R.string.map_navigation_selection_dialog_title)) != null));
        }
    }

    private static android.appwidget.AppWidgetProviderInfo provider(String pkg, String label, boolean configured) {
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(pkg, pkg + ".Widget");
        info.initialLayout = android.R.layout.simple_list_item_1;
        if (configured) info.configure = new android.content.ComponentName(pkg, pkg + ".Setup");
        info.providerInfo = new android.content.pm.ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = pkg + ".Widget";
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = pkg;
        return info;
    }

    /** Taps the slot's add button and picks the widget with the label; the host hands out the id. */
    private static void addSystemWidget(Main main, int slot, int id, String label) {
        Object manager = ReflectionHelpers.getField(controllerOf(main), "systemWidgetManager");
        shadowOf((android.appwidget.AppWidgetHost) ReflectionHelpers.getField(manager, "appWidgetHost")).setAppWidgetIdToAllocate(id);
        assertTrue(settle(() -> main.findViewById(slot).findViewById(R.id.add_widget).isShown()));
        main.findViewById(slot).findViewById(R.id.add_widget).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = started(main, Main.REQUEST_APPWIDGET_CREATE);
        try (ActivityController<com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity> picker =
                     Robolectric.buildActivity(com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets.WidgetPickerActivity.PickAppWidgetActivity.class, pick.intent).setup()) {
            android.widget.ListView offered = (android.widget.ListView) ((ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
            for (int i = 0; i < offered.getAdapter().getCount(); i++) {
                if (label.equals(offered.getAdapter().getItem(i))) offered.performItemClick(null, i, i);
            }
            shadowOf(main).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        }
    }

    /** The next activity the launcher started for a result with the request code. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult started(Main main, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] found = {null};
        assertTrue("started for " + requestCode, settle(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.requestCode == requestCode) found[0] = next;
            return found[0] != null;
        }));
        return found[0];
    }

    private static boolean hostsWidget(Main main, int slot) {
        ViewGroup in = main.findViewById(slot).findViewById(R.id.widget_container);
        return in.getChildCount() == 1 && in.getChildAt(0) instanceof android.appwidget.AppWidgetHostView;
    }

    @Test
    public void aSecondSystemWidgetWithASetupIsConfiguredIntoTheRightSlot() {
        // Two apps offer widgets, the second with a setup screen; the launcher may bind widgets.
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(app);
        shadowOf(widgets).addInstalledProvider(provider("org.example.weather", "Weather", false));
        shadowOf(widgets).addInstalledProvider(provider("org.example.notes", "Notes", true));
        shadowOf(widgets).setAllowedToBindAppWidgets(true);
        // System widgets (id 9) in both home slots.
        profilePrefs().edit().putInt("main_left_widget_1", 9).putInt("main_right_widget_1", 9).commit();
        try (ActivityController<Main> controller = startWithGps()) {
            Main main = controller.get();
            addSystemWidget(main, R.id.left_widget_container, 7, "Weather");
            assertTrue(settle(() -> hostsWidget(main, R.id.left_widget_container)));
            addSystemWidget(main, R.id.right_widget_container, 8, "Notes");
            // The notes app's setup screen opens for the new widget; the rider finishes it.
            android.content.Intent setup = started(main, Main.REQUEST_APPWIDGET_SETUP).intent;
            shadowOf(main).receiveResult(setup, android.app.Activity.RESULT_OK,
                    new android.content.Intent().putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
            assertTrue(settle(() -> hostsWidget(main, R.id.right_widget_container)));
            assertTrue(hostsWidget(main, R.id.left_widget_container));
        }
    }

    @Test
    public void theLegacyPortugalAndSpainDownloadFinishesWithItsPointsOfInterest() throws Exception {
        standin.server.TestServer.start();
        MainActivity activity = MainActivityTest.start();
        MainActivityTest.open(activity, "map", "MAPVIEW");
        // The left edge opens the map's left menu, whose map manager lists Europe's maps.
        View edge = activity.findViewById(R.id.left_click_area);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, edge.getLeft() + 4, edge.getTop() + 40, 0));
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, edge.getLeft() + 4, edge.getTop() + 40, 0));
        MainActivityTest.idle(300);
        androidx.recyclerview.widget.RecyclerView menu = activity.findViewById(R.id.LeftScrollRecycler);
        for (int i = 0; i < menu.getAdapter().getItemCount() && activity.findViewById(R.id.europe_button) == null; i++) {
            menu.scrollToPosition(i);
            MainActivityTest.idle(100);
            View item = menu.findViewHolderForAdapterPosition(i).itemView;
            if (activity.getString(R.string.map_manager).contentEquals(((TextView) item.findViewById(R.id.label)).getText())) item.performClick();
            MainActivityTest.idle(500);
        }
        activity.findViewById(R.id.europe_button).performClick();
        org.robolectric.shadows.ShadowStatFs.registerStats(activity.getExternalFilesDir(null) + "/Maps/", 2_000_000, 1_000_000, 1_000_000);
        MainActivityTest.idle(1000);
        android.widget.ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Portugal & Spain".equals(((com.renvaren.dmd2launcher.Map.DataClasses.OfflineMap) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The map, then its points of interest, come from the map store; then the progress panel closes.
        java.io.File poi = new java.io.File(activity.getExternalFilesDir(null), "Maps/SpainPortugal.poi");
        View progress = activity.findViewById(R.id.DownloadProgress);
        for (int i = 0; i < 150 && !(poi.length() > 0 && progress.getVisibility() != View.VISIBLE); i++) {
            MainActivityTest.idle(100);
            Thread.sleep(50);
        }
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(poi.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
             android.database.Cursor pois = db.rawQuery("SELECT data FROM poi_data", null)) {
            assertTrue(pois.getCount() > 0);
        }
        assertTrue(progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aCrashLeavesAReportThatTheNextStartSends() throws Exception {
        standin.server.StandIn server = standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            // A worker thread of the launcher crashes.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("worker crashed");
            });
            worker.start();
            worker.join();
        }
        // Its report is kept in the logs folder.
        java.io.File[] report = {null};
        for (java.io.File f : app.getExternalFilesDir("logs").listFiles((dir, name) -> name.contains("_log_"))) {
            if (com.renvaren.dmd2_crash_report.CrashReport.streamFile_Buffer(f).contains("IllegalStateException: worker crashed")) report[0] = f;
        }
        assertTrue("a report is kept", report[0] != null);
        // The next start sends it to the crash report server, which keeps it: the launcher drops its copy.
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            standin.server.TestServer.await(() -> !report[0].exists());
            assertTrue(!report[0].exists());
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.contains("reportcrash.php")));
        }
    }
}
