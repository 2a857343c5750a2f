package com.renvaren.dmdplayground.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.alerts.CameraLegalityGate;
import com.renvaren.dmdplayground.map.gpx.SurfaceTestMap;
import com.renvaren.dmdplayground.map.offline.MapStorageLocator;
import com.renvaren.dmdplayground.map.offline.OfflineMaps;
import com.renvaren.dmdplayground.nav.NavCore;
import com.renvaren.dmdplayground.utils.WifiOnlyPrefs;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import standin.server.StandIn;
import standin.server.TestServer;

/** Map features from MainActivity's start: the offline map downloads, the country modules,
 *  the speed cameras' country. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class MapDownloadsJobsTest {

    private MapScreen screen;

    @Before
    public void start() {
        Parameters.THREADED_INIT = true;
        screen = Robolectric.buildActivity(MainActivity.class).setup().get().moduleManager;
    }

    @After
    public void stop() {
        TestServer.stop();
        NavCore.instance().stop();
        NavCore.instance().listeners.clear();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The rider's row of that text: the row holding it. */
    private static View row(View page, String text) {
        View label = find(page, text);
        assertNotNull(text, label);
        return (View) label.getParent().getParent();
    }

    /**
     * Settings › Map › Offline maps leads to the downloads; the first Download asks the Wi-Fi question, and
     * once the rider allows mobile data the map comes down and is on the map at once.
     */
    @Test
    public void theFirstDownloadAsksAboutWifiAndTheMapShowsAtOnce() throws Exception {
        StandIn server = TestServer.start();
        File andorra = new File(MapStorageLocator.getRoot(screen.activity), "andorra.map");
        try {
            andorra.getParentFile().mkdirs();
            ShadowStatFs.registerStats(andorra.getParentFile(), 500_000, 400_000, 400_000);
            screen.remoteMaps.clear();
            MapScreen.openMapSettingsPage(screen, "map/offline_maps");
            row(screen.chrome.getPrimaryPanel(), screen.activity.getString(ResourceIds2.ro0)).performClick();
            TestServer.await(() -> screen.mapDownloadsPage.findViewWithTag("europe-andorra") != null);
            ViewGroup row = screen.mapDownloadsPage.findViewWithTag("europe-andorra");
            row.getChildAt(row.getChildCount() - 1).performClick();

            TestServer.await(() -> screen.dialogManager.isShowing());
            assertFalse(andorra.exists());
            View content = screen.activity.findViewById(android.R.id.content);
            assertNotNull(find(content, screen.activity.getString(ResourceIds2.askWifiOnly)));
            find(content, screen.activity.getString(R.string.yes)).performClick();
            assertTrue(WifiOnlyPrefs.hasBeenAsked(screen.activity) && !WifiOnlyPrefs.isEnabled(screen.activity));

            TestServer.await(() -> andorra.length() == 196 && !screen.mapDownloadManager.queueRunning);
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET free-maps.mapsvendor.example/New/europe/andorra.map?dmdt=")));
            TestServer.await(() -> screen.mapModule.getRasterLayer().getOfflineMaps().getLoadedCount() == 1);
        } finally {
            andorra.delete();
            new File(OfflineMaps.getRoutingDir(screen.mapDownloadManager.getMapDirectory()), "E0_N40.rd5").delete();
        }
    }

    /**
     * A map still downloading (here waiting on the Wi-Fi question, which asks whether to download without Wi-Fi)
     * shows on its row the state the download manager reports, and no Delete.
     */
    @Test
    public void aDownloadingRowShowsTheDownloadsStateNotDelete() throws Exception {
        TestServer.start();
        File andorra = new File(MapStorageLocator.getRoot(screen.activity), "andorra.map");
        try {
            andorra.getParentFile().mkdirs();
            ShadowStatFs.registerStats(andorra.getParentFile(), 500_000, 400_000, 400_000);
            screen.remoteMaps.clear();
            MapScreen.openMapSettingsPage(screen, "map/offline_maps");
            row(screen.chrome.getPrimaryPanel(), screen.activity.getString(ResourceIds2.ro0)).performClick();
            TestServer.await(() -> screen.mapDownloadsPage.findViewWithTag("europe-andorra") != null);
            ViewGroup row = screen.mapDownloadsPage.findViewWithTag("europe-andorra");
            row.getChildAt(row.getChildCount() - 1).performClick();

            TestServer.await(() -> screen.dialogManager.isShowing());
            assertNotNull(find(screen.activity.findViewById(android.R.id.content), screen.activity.getString(R.string.map_downloads_wifi_title)));
            View waiting = screen.mapDownloadsPage.findViewWithTag("europe-andorra");
            assertNull(find(waiting, screen.activity.getString(R.string.map_downloads_delete)));
            assertNotNull(find(waiting, screen.activity.getString(ResourceIds2.askWifiOnly)));
        } finally {
            screen.mapDownloadManager.cancelAll();
            andorra.delete();
        }
    }

    /**
     * The start's first fix inside Catalonia asks the region's feeds (the stand-in's fire/): the briefing names
     * the closed zone the rider is in, and the closed zones are drawn on the map.
     */
    @Test
    public void aFirstFixInCataloniaShowsTheBriefingAndTheClosedZone() throws Exception {
        StandIn server = TestServer.start();
        screen.new LocationFeed().onLocation(fix(41.43, 2.10));
        TestServer.await(() -> screen.dialogManager.isShowing() && screen.onlineLayers.isCatClosuresShowing());

        View content = screen.activity.findViewById(android.R.id.content);
        assertNotNull(find(content, screen.countryModules.shown));
        assertTrue(screen.countryModules.shown, screen.countryModules.shown.startsWith(
                screen.activity.getString(R.string.country_brief_closure, "Serra de Collserola")));
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("GET feeds.meteoalarm.org/")));
    }

    /** A geocoder that places every fix in France. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setCountryCode("FR");
            return Collections.singletonList(address);
        }
    }

    /** The fixes' country closes the cameras in France: a camera of the offline map ahead alerts nothing. */
    @Test
    @Config(shadows = FranceGeocoder.class)
    public void inFranceNoCameraAlertFires() throws Exception {
        File map = new File(MapStorageLocator.getRoot(screen.activity), "cameras.map");
        map.getParentFile().mkdirs();
        SurfaceTestMap.write(map, 44.999, 6.999, 45.003, 7.009,
                new double[][] {{45.0, 7.0}, {45.0, 7.008}}, new double[] {45.0, 7.006}, "highway=primary");
        try {
            MapScreen.LocationFeed feed = screen.new LocationFeed();
            // The gate flips on the second lookup that agrees; lookups come again 25 km on.
            for (int i = 0; i < 100 && CameraLegalityGate.camerasAllowed(screen.activity); i++) {
                feed.onLocation(fix(44.0 + (i % 2) * 0.3, 5.0));
                Thread.sleep(50);
            }
            assertFalse(CameraLegalityGate.camerasAllowed(screen.activity));

            Location fix = fix(45.0, 7.002);
            fix.setBearing(90f);
            fix.setSpeed(30f);
            feed.onLocation(fix);
            // Nothing is looked up, so the approach stays off and the alert is never called.
            assertFalse(screen.speedCameras.approach.active);
        } finally {
            map.delete();
        }
    }

    private static Location fix(double lat, double lon) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }
}
