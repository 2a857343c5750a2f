package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvaren.dmdplayground.devices.ActionBarView;
import com.renvaren.dmdplayground.devices.DeviceStore;
import com.renvaren.dmdplayground.devices.camera.AutoConnectPrefs;
import com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.map.MapButton;
import com.renvaren.dmdplayground.osm.FixDatabase;
import com.renvaren.dmdplayground.osm.OsmAccount;
import com.renvaren.dmdplayground.osm.OsmApiClient;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.utils.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.dji.StandInDjiCamera;

/** The devices and OSM features from MainActivity's start: the devices bar's layout and status buttons,
 *  a DJI camera connected and recording from the DEVICES tab, the OSM sign-in and a saved fix sent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.MainActivity", qualifiers = "w800dp-h480dp-land")
public class DevicesOsmJobsTest {

    private ActivityController<MainActivity> controller;
    private MapScreen screen;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void tearDown() {
        if (screen != null) for (DjiCameraClient c : screen.devices.djiClients.values()) c.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get().moduleManager;
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Like await, with the main looper's clock moved on (the client's and the camera's delayed tasks). */
    private static void awaitTicks(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    private static final String DJI = "60:60:1F:AA:BB:01";

    /** Bluetooth on, and the DJI camera stand-in answers each link the client opens to its address. */
    private static StandInDjiCamera djiCameraInRange() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInDjiCamera camera = new StandInDjiCamera();
        shadowOf(adapter.getRemoteDevice(DJI)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(camera.service);
            shadowOf(gatt).setGattCallback(camera.accept(gatt, shadowOf(gatt).getGattCallback()));
        });
        return camera;
    }

    /** Starts with the saved devices, on the DEVICES tab. */
    private void startOnDevicesTab(DeviceStore.SavedDevice... saved) {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        for (DeviceStore.SavedDevice device : saved) store.addDevice(device);
        start();
        screen.getBottomNav().selectTab(BottomNavView.Tab.DEVICES);
    }

    /** Taps the device's row, then the menu's option. */
    private void menu(String device, int option) {
        ViewSearch.text(screen.devices.rows, device).performClick();
        ViewSearch.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.activity.getString(option)).performClick();
    }

    @Test
    public void theDevicesBarShowsItsLayoutAndStatusButtonsFromTheTabAndTheLinks() throws Exception {
        djiCameraInRange();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", DJI));
        ActionBarView bar = screen.devices.actionBar;
        // The camera is dialled at its start: the status button (a link under way), and the layout button of the rows.
        assertEquals(ActionBarView.StatusMode.OK, bar.statusMode);
        assertEquals(ActionBarView.LayoutMode.TWO_COLUMNS, bar.layoutMode);
        // In landscape: status, layout, arrows, add, the divider and the map toggle.
        assertEquals(6, bar.container.getChildCount());
        ((ViewGroup) bar.container.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(ActionBarView.LayoutMode.COLUMN_AND_MAP, bar.layoutMode);

        // The link comes up: OK. The camera leaves (its link drops) and the loop dials it again in vain: ERROR.
        DjiCameraClient client = screen.devices.djiClients.get(DJI);
        awaitTicks(() -> client.getState() == DjiCameraClient.State.READY);
        assertEquals(ActionBarView.StatusMode.OK, bar.statusMode);
        android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DJI);
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        client.disconnect();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActionBarView.StatusMode.HIDDEN, bar.statusMode);
        // The loop's pass, one step (5 s) on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertEquals(ActionBarView.StatusMode.ERROR, bar.statusMode);
    }

    @Test
    public void aDjiCameraConnectsRecordsAndStopsFromTheDevicesTab() throws Exception {
        StandInDjiCamera camera = djiCameraInRange();
        AutoConnectPrefs.setAutoConnectEnabled(RuntimeEnvironment.getApplication(), "Osmo Action", false);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", DJI));
        DjiCameraClient client = screen.devices.djiClients.get(DJI);
        assertEquals(DjiCameraClient.State.IDLE, client.getState());

        menu("Osmo Action", R.string.j2_connect);
        // READY comes as the client acknowledges the camera's request; the camera takes that acknowledgement next.
        awaitTicks(() -> client.getState() == DjiCameraClient.State.READY && camera.paired);
        assertTrue(camera.paired);

        menu("Osmo Action", R.string.j2_start_recording);
        awaitTicks(client::isRecording);
        assertTrue(camera.recording);
        // The camera's pushes keep the link: it is still up some seconds on, and counts the recorded time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        assertEquals(DjiCameraClient.State.READY, client.getState());
        assertTrue(client.getStatus() >= 7);

        menu("Osmo Action", R.string.j2_stop_recording);
        awaitTicks(() -> !client.isRecording());
        assertTrue(!camera.recording);
    }

    /** Bluetooth goes off, the program closes the linked camera's link: its row tells no "No answer". */
    @Test
    public void aDjiCameraClosedAsBluetoothGoesOffTellsNoError() throws Exception {
        djiCameraInRange();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", DJI));
        DjiCameraClient client = screen.devices.djiClients.get(DJI);
        awaitTicks(() -> client.getState() == DjiCameraClient.State.READY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DjiCameraClient.State.CLOSED, client.getState());
        assertNull(ViewSearch.text(screen.devices.rows, app.getString(R.string.j2_camera_no_answer)));
    }

    private View shortcut(MapButton.MapButtonType type) {
        for (MapButton b : screen.mapShortcuts) if (b.type == type) return b.getView();
        throw new AssertionError(type + " not on the map");
    }

    /** Starts, and signs in from the improve page: the browser's page, then its redirect back with the code (the stand-in hands a token for it). */
    private MainActivity signedInToOsm() throws InterruptedException {
        MainActivity activity = start();
        shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
        ViewSearch.text(screen.mapPanel(), activity.getString(R.string.osm_sign_in)).performClick();
        Uri signIn = shadowOf(activity).getNextStartedActivity().getData();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.renvaren.dmd2launcher:/osm-oauth?code=c1&state="
                + signIn.getQueryParameter("state"))));
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), screen.improveMap.getTrackStore().isSignedIn());
        return activity;
    }

    @Test
    public void aRiderSignedInToOsmFromTheImprovePageSendsASavedPlaceFix() throws Exception {
        FixDatabase.instance = null;
        OsmApiClient.client = null;
        OsmAccount.cachedKey = null;
        OsmAccount.cachedToken = null;
        standin.server.StandIn osm = standin.server.TestServer.start();
        try {
            MainActivity activity = signedInToOsm();

            // A fuel station's fix from the point card's survey (diesel: yes), kept; the improve page sends it.
            MapScreen.handleFuelOrHours(screen, screen.mapPanel(), 46.52, 8.61, "Tamoil", "", "place_fuel", "fuel");
            ViewSearch.text(screen.mapPanel(), activity.getString(ResourceIds2.fuelSurveyYes)).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.place_edit_send)).performClick();
            shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.improve_map_suggest_send)).performClick();
            await(() -> activity.getString(R.string.improve_map_sent_dropped, 1, 0).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(osm.requests.toString(), osm.requests.stream().anyMatch(r -> r.startsWith("POST api.openstreetmap.org/api/0.6/notes")));
        } finally {
            OsmApiClient.client = null;
            OsmAccount.cachedToken = null;
            standin.server.TestServer.stop();
        }
    }

    /** The improve page's Send with nothing saved sends nothing; a name fix on a cafe's card reaches OSM as a note. */
    @Test
    public void aNameFixOnACafesCardReachesOsmAndSendSaysWhatWasSent() throws Exception {
        FixDatabase.instance = null;
        OsmApiClient.client = null;
        OsmAccount.cachedKey = null;
        OsmAccount.cachedToken = null;
        standin.server.TestServer.start();
        try {
            MainActivity activity = signedInToOsm();
            shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.improve_map_suggest_send)).performClick();
            await(() -> activity.getString(R.string.improve_map_nothing_to_send).equals(ShadowToast.getTextOfLatestToast()));

            java.util.Map<String, String> tags = new java.util.LinkedHashMap<>();
            tags.put("name", "Caffe Roma");
            tags.put("amenity", "cafe");
            MapScreen.openPointCard(screen, 46.52, 8.61, tags);
            screen.pointPanel.editButton.performClick();
            ((android.widget.EditText) ViewSearch.first(screen.mapPanel(), v -> v instanceof android.widget.EditText)).setText("Caffe Roma Nuova");
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.place_edit_send)).performClick();
            shortcut(MapButton.MapButtonType.IMPROVE_MAP).performClick();
            ViewSearch.text(screen.mapPanel(), activity.getString(R.string.improve_map_suggest_send)).performClick();
            await(() -> activity.getString(R.string.improve_map_sent_dropped, 1, 0).equals(ShadowToast.getTextOfLatestToast()));
            String notes = new String(standin.server.TestServer.send("GET", "https://api.openstreetmap.org/api/0.6/notes?bbox=8.6,46.51,8.62,46.53",
                    null, "text/plain", null).body, java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(notes, notes.contains("Caffe Roma Nuova"));
        } finally {
            OsmApiClient.client = null;
            OsmAccount.cachedToken = null;
            standin.server.TestServer.stop();
        }
    }
}
