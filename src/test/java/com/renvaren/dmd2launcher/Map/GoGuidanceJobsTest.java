package com.renvaren.dmd2launcher.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvaren.dmd2launcher.Main;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Map.Router.core.RoutingEngine;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapLayers.MapLayersRootData;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The launcher map's guidance and alerts from Main's start: a Go! route from a geo: link guides the
 *  rider along it, and a wildfire near the rider pops up Main's alert. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main")
public class GoGuidanceJobsTest {

    private static final double LAT = 38.72, LON = -9.14;

    private static boolean settle(Supplier<Boolean> done) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(40); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    private static ModulesController controllerOf(Main main) {
        return ReflectionHelpers.callInstanceMethod(main, "getModulesController");
    }

    /** Taps the bottom menu's map entry and waits for the full-screen map. */
    private static MapInstance openMap(Main main) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        settle(() -> menu.getAdapter() != null);
        menu.scrollToPosition(1);
        assertTrue(settle(() -> menu.findViewHolderForAdapterPosition(1) != null));
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        MapInstance map = controllerOf(main).getMap().getMapInstance();
        Supplier<Boolean> up = () -> map.mapInited && map.isResumed && shownView(main, R.id.TopButtonsBox) != null;
        assertTrue("map up", settle(up) || settle(up));
        return map;
    }

    /** The last shown view with the id. */
    private static View shownView(Main main, int id) {
        View[] found = {null};
        find(main.getWindow().getDecorView(), v -> v.getId() == id, found);
        return found[0];
    }

    private static void find(View v, java.util.function.Predicate<View> match, View[] found) {
        if (!v.isShown()) return;
        if (match.test(v)) found[0] = v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    private static String text(Main main, int id) {
        View v = shownView(main, id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    private static void tap(Main main, int id) {
        View v = shownView(main, id);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** What the map's voice said; the system's speech engine reports itself ready once the map asks for it. */
    private static java.util.List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) return java.util.Collections.emptyList();
        if (shadowOf(tts).getCurrentLanguage() == null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getSpokenTextList();
    }

    @org.junit.Before
    public void freshStorage() {
        // A thread left from the last test may have fixed the shared storage root on its folder, with its files:
        // each test starts, as a new process does, on its own storage with no path kept.
        org.robolectric.shadows.ShadowEnvironment.reset();
        com.renvaren.dmd2launcher.Utility.SDCardUtils.STORAGE_PATH = null;
    }

    @Test
    public void goFromAGeoLinkGuidesTheRiderToThePlace() throws IOException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            File segments = new File(map.getSourceManager().getMapRoutingPath());
            assertTrue(new File(segments, RoutingEngine.segmentName(LON, LAT)).createNewFile());
            map.onLocationChanged(fix(LAT, LON));
            // Another app opens a place 0.8 km north; Navigate, then Go! on the quick route from the fix.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:38.7272,-9.1400")));
            assertTrue(settle(() -> shownView(main, R.id.dialog_distance) != null));
            tap(main, R.id.button_4);
            assertTrue(settle(() -> map.getTripPlannerState() && text(main, R.id.length).matches(".*\\d.*")));
            tap(main, R.id.right_panel_button_finish);
            assertTrue(settle(() -> !map.getTripPlannerState() && !map.getPreferencesManagerMap().getActiveGoRoute().isEmpty()));
            // Riding on, the next instruction shows the distance left and is spoken.
            String destination = main.getString(R.string.map_route_planner_instruction_destination);
            assertTrue(settle(() -> {
                map.onLocationChanged(fix(LAT + 0.0003, LON));
                return text(main, R.id.instruction1_text).contains(destination) && text(main, R.id.instruction1_text2).matches(".*[1-9].*")
                        && spoken().stream().anyMatch(said -> said.startsWith(destination));
            }));
        }
    }

    @Test
    public void aWildfireNearTheRiderPopsUpTheAlert() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FIRMS (the stand-in's data folder) holds a fire of high confidence 1 km north of the rider.
        standin.server.TestServer.start();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            MapInstance map = openMap(main);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
            for (Context context : new Context[]{app, main}) {
                ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(network).setDefaultNetworkActive(true);
                android.net.NetworkCapabilities wifi = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
                shadowOf(wifi).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
                shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
            }
            controllerOf(main).getMap().setPurchased();
            tap(main, R.id.button_map_layers);
            assertTrue(settle(() -> shownView(main, R.id.appsGrid) instanceof android.widget.AdapterView));
            android.widget.AdapterView<?> layers = (android.widget.AdapterView<?>) shownView(main, R.id.appsGrid);
            int at = -1;
            for (int i = 0; i < layers.getAdapter().getCount(); i++) {
                if (main.getString(R.string.map_layers_fire_alerts_title).equals(((MapLayersRootData) layers.getAdapter().getItem(i)).getLayerName())) at = i;
            }
            layers.performItemClick(null, at, at);
            assertTrue(settle(() -> shownView(main, R.id.enable_burn_mode_switch) != null));
            ((android.widget.CompoundButton) shownView(main, R.id.enable_burn_mode_switch)).setChecked(true);
            // The rider rides on near the fire: Main's wildfire alert slides in.
            String title = main.getString(R.string.map_layers_fire_alerts_notification_title);
            assertTrue(settle(() -> {
                map.onLocationChanged(fix(LAT, LON));
                return main.findViewById(R.id.notification_content).isShown()
                        && title.contentEquals(((TextView) main.findViewById(R.id.notification_title_text)).getText());
            }));
        }
    }
}
