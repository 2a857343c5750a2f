package com.renvaren.dmdplayground.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubLocationStore;
import com.renvaren.dmdplayground.hub.HubSessionStore;
import com.renvaren.dmdplayground.map.gpx.GpxDataStore;
import com.renvaren.dmdplayground.map.offline.MapDataStore;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Classic DMD2 data found on first start is carried over (settings, trip counters, the hub
 * session handed over with classic's stored web account), once. The hub answers through the server
 * stand-in (stubs/standin/server).
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationCheckerTest {

    @After
    public void tearDown() throws Exception {
        standin.server.TestServer.stop();
        MigrationChecker.clearCachedMigrationNeeded();
    }

    @Test
    public void classicDataIsCarriedOverOnceAndTheHubSessionHandedOver() throws Exception {
        // The rider's hub account, which classic's web account signs in to.
        standin.server.TestServer.start();
        standin.server.TestServer.service(standin.server.HubAccounts.class).open("Ann", "ann@example.org", "pw");
        Context ctx = RuntimeEnvironment.getApplication();
        // MainActivity sets the units up first thing.
        UnitUtils.init(ctx);
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_preferences", 0).edit()
                .putString("PREFERENCES_PROFILE_NAME", "1").commit();
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_1_location_preferences", 0).edit()
                .putFloat("odo_distance", 1234.5f).commit();
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_1_map_preferences", 0).edit()
                .putString("webapi_email", "ann@example.org").putString("webapi_password", "pw").commit();
        assertTrue(MigrationChecker.isMigrationNeeded(ctx));
        assertFalse(MigrationChecker.hasMigratedData(ctx));

        HubSessionStore account = new HubSessionStore(ctx);
        AtomicReference<String> summary = new AtomicReference<>();
        MigrationChecker checker = new MigrationChecker(ctx, new GpxDataStore(ctx), new HubLocationStore(ctx),
                new MapDataStore(ctx), new HubApiService(ctx), account, null, new MigrationChecker.MigrationCallback() {
                    @Override public void onLocationsMigrated() { }
                    @Override public void onGpxImported() { }
                    @Override public void onMapsAdopted(int mapCount, long sidecarBytes) { }
                    @Override public void showStatus(String status) { }
                    @Override public void showSummary(String s) { summary.set(s); }
                    @Override public void refreshMapList() { }
                });
        checker.start();
        long end = System.currentTimeMillis() + 20_000L;
        while (summary.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("", summary.get());
        assertTrue(MigrationChecker.hasMigratedData(ctx));
        assertFalse(MigrationChecker.isMigrationNeeded(ctx));
        assertEquals(1234.5f, ctx.getSharedPreferences("TripData", 0).getFloat("totalOdometer:p0", 0f), 0f);
        assertEquals(200, standin.server.TestServer.send("GET", "https://api.service.example/api/ios/sync-cursor",
                account.getAuthToken(), "application/json", null).status);
        assertEquals("ann@example.org", account.getUserEmail());
        assertFalse(account.needsReauth());
    }

    /**
     * "Start Clean": classic's files go, the choice is kept; classic's map registry stays when
     * none of its maps could be adopted, so the map files remain recoverable.
     */
    @Test
    public void startCleanRemovesClassicDataButKeepsAnUnadoptedMapRegistry() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("com.renvaren.dmd2launcher_preferences", 0).edit().putString("k", "v").commit();
        android.database.sqlite.SQLiteDatabase maps = ctx.openOrCreateDatabase("dmd2_map_database", 0, null);
        maps.execSQL("CREATE TABLE maps (id TEXT, country TEXT, continent TEXT, size TEXT, url TEXT, date TEXT,"
                + " load INTEGER, downloading INTEGER)");
        maps.execSQL("INSERT INTO maps VALUES ('m1', 'PT', 'europe', '10', 'europe/portugal.map', '', 1, 0)");
        maps.close();
        ctx.openOrCreateDatabase("dmd2_database", 0, null).close();

        MigrationChecker checker = new MigrationChecker(ctx, null, null, new MapDataStore(ctx), null, null, null, null);
        checker.runStartClean();

        assertFalse(MigrationChecker.classicPrefsFile(ctx, "com.renvaren.dmd2launcher_preferences").exists());
        assertFalse(ctx.getDatabasePath("dmd2_database").exists());
        assertTrue("the map file is absent, so the registry is kept", ctx.getDatabasePath("dmd2_map_database").exists());
        assertEquals("clean", MigrationChecker.getMigrationChoice(ctx));
        assertTrue(MigrationChecker.hasMigratedData(ctx));
        assertFalse(MigrationChecker.isMigrationNeeded(ctx));
    }

}
