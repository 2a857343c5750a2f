package com.renvaren.dmdplayground.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatra.inskmp.insble.BleManagerCore;
import com.renvaren.dmdplayground.MainActivity;
import com.renvaren.dmdplayground.MapScreen;
import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.BatteryVoltageMonitor;
import com.renvaren.dmdplayground.alerts.TpmsWarnings;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.ble.AncsConnection;
import com.renvaren.dmdplayground.devices.camera.AutoConnectPrefs;
import com.renvaren.dmdplayground.devices.camera.dji.DjiCameraClient;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProBle;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProCamera;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProPacketFramer;
import com.renvaren.dmdplayground.devices.camera.gopro.GoProProtocol;
import com.renvaren.dmdplayground.devices.camera.gopro.ui.GoproCardView;
import com.renvaren.dmdplayground.devices.camera.insta360.CameraLens;
import com.renvaren.dmdplayground.devices.camera.insta360.CaptureMode;
import com.renvaren.dmdplayground.devices.camera.insta360.Insta360Client;
import com.renvaren.dmdplayground.devices.camera.insta360.ModeListBuilder;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraStatusView;
import com.renvaren.dmdplayground.devices.remote.QuickActionStore;
import com.renvaren.dmdplayground.devices.remote.RemoteKeymap;
import com.renvaren.dmdplayground.devices.remote.bmw.BmwSensorReceiver;
import com.renvaren.dmdplayground.devices.remote.can.TenereCommands;
import com.renvaren.dmdplayground.devices.remote.obd.ObdClient;
import com.renvaren.dmdplayground.devices.tpms.TpmsHub;
import com.renvaren.dmdplayground.hub.ViewSearch;
import com.renvaren.dmdplayground.utils.UnitUtils;
import com.renvaren.dmdplayground.views.BottomNavView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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

import insta360.messages.CardLocation;
import insta360.messages.CardState;
import insta360.messages.SensorDevice;
import insta360.messages.StorageState;
import okio.ByteString;
import standin.camera.StandInCamera;
import standin.elm327.Elm327Adapter;

/** From MainActivity's start: the DEVICES tab lists the saved devices, and the
 *  Insta360 card's record button wakes the saved camera, connects through the camera SDK and records. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.renvaren.dmdplayground.MainActivity", "standin.camera"},
        qualifiers = "w800dp-h480dp-land")
public class DevicesTabTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private MapScreen screen;
    private ActivityController<MainActivity> controller;

    @Before
    public void skipNativeMapLibrary() {
        Parameters.THREADED_INIT = true;
    }

    @After
    public void tearDown() {
        if (screen != null) for (Insta360Client c : screen.devices.instaClients.values()) c.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        BleManagerCore.INSTANCE.setRadio(null);
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; " + org.robolectric.shadows.ShadowLog.getLogs().stream()
                    .filter(l -> l.tag.startsWith("INSTA")).map(l -> l.msg).reduce("", (a, b) -> a + "\n" + b),
                    System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts with one saved device of each given type, and shows the DEVICES tab. */
    private MainActivity startOnDevicesTab(DeviceStore.SavedDevice... saved) {
        DeviceStore store = new DeviceStore(RuntimeEnvironment.getApplication());
        for (DeviceStore.SavedDevice device : saved) store.addDevice(device);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        screen = activity.moduleManager;
        screen.getBottomNav().selectTab(BottomNavView.Tab.DEVICES);
        return activity;
    }

    @Test
    public void devicesTabShowsTheSavedDevicesByKind() {
        MainActivity activity = startOnDevicesTab(
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.INSTA360_CAMERA, "Insta360 X5", ADDRESS),
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.REMOTE_CONTROLLER, "Handlebar remote", "AA:BB:CC:DD:EE:02"));
        assertSame(screen.devices.getRootView(), activity.chromeHelper.getPrimaryPanel().getChildAt(0));
        assertTrue(screen.devices.getRootView().isShown());
        // Rows in the stored order: the cameras before "other"; each kind under its label.
        assertEquals(activity.getString(R.string.ri2_labelCameras), ((TextView) screen.devices.rows.getChildAt(0)).getText().toString());
        assertSame(screen.devices.instaCards.get(ADDRESS), screen.devices.rows.getChildAt(1));
        assertEquals("Handlebar remote", ((TextView) screen.devices.rows.getChildAt(3)).getText().toString());
    }

    private static byte[] advertisedName(String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        return record;
    }

    /** Finds the camera by its advertisement once the client scans for it. */
    private static void advertise(BluetoothAdapter adapter) throws InterruptedException {
        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(advertisedName("Insta360 X5 Q9")), -60, 0L));
    }

    private static BluetoothAdapter cameraInRange() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleManagerCore.INSTANCE.setRadio(new StandInCamera());
        return adapter;
    }

    @Test
    public void savedInsta360ConnectsAtStartAndItsCardRecords() throws Exception {
        BluetoothAdapter adapter = cameraInRange();
        StandInCamera camera = (StandInCamera) BleManagerCore.INSTANCE.getRadio();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.INSTA360_CAMERA, "Insta360 X5", ADDRESS));
        CameraStatusView card = screen.devices.instaCards.get(ADDRESS);
        Insta360Client client = screen.devices.instaClients.get(ADDRESS);
        Location fix = new Location("gps");
        fix.setLatitude(41.39);
        fix.setLongitude(2.17);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        screen.mapModule.lastLocation = fix;
        advertise(adapter);
        await(() -> "80%".equals(card.batteryText.getText().toString()));
        assertTrue(client.isReady());
        // The camera's clock is set from the phone's fix once it is ready.
        awaitTicks(() -> camera.getLocalTime() > 0);

        card.recordButton.performClick();
        await(() -> "REC".equals(card.statusText.getText().toString()));
        assertTrue(client.isRecording());
        // While it records, the phone's fixes go to the camera.
        awaitTicks(() -> !camera.getGpsRecords().isEmpty());

        // A second tap stops the recording.
        card.recordButton.performClick();
        await(() -> !client.isRecording());
    }

    /** Like await, with the main looper's clock moved on (for the delayed tasks). */
    private static void awaitTicks(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void insta360CardTapOpensTheCameraOptionsAndAChosenModeIsSet() throws Exception {
        BluetoothAdapter adapter = cameraInRange();
        MainActivity activity = startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.INSTA360_CAMERA, "Insta360 X5", ADDRESS));
        CameraStatusView card = screen.devices.instaCards.get(ADDRESS);
        Insta360Client client = screen.devices.instaClients.get(ADDRESS);
        advertise(adapter);
        await(client::isReady);

        card.performClick();
        assertTrue(screen.dialogManager.isShowing());
        CaptureMode chosen = null;
        for (CaptureMode mode : client.getCaptureModes()) {
            if (ModeListBuilder.isSupported(mode) && mode != client.getPersistedCaptureMode()) chosen = mode;
        }
        TextView chip = findText(activity.chromeHelper.getPrimaryPanel(), ModeListBuilder.getLabel(activity, chosen));
        chip.performClick();
        assertFalse(screen.dialogManager.isShowing());
        assertEquals(chosen, client.getPersistedCaptureMode());

        // The lens tabs switch the camera's lens.
        card.performClick();
        CameraLens other = null;
        for (CameraLens lens : client.getLensModes()) if (lens != client.getLens()) other = lens;
        findText(activity.chromeHelper.getPrimaryPanel(), activity.getString(other.labelRes)).performClick();
        StandInCamera camera = (StandInCamera) BleManagerCore.INSTANCE.getRadio();
        await(() -> camera.getSensor() != SensorDevice.SENSOR_DEVICE_ALL);
    }

    @Test
    public void withoutAutoConnectTheRecordButtonWakesTheCameraAndRecords() throws Exception {
        BluetoothAdapter adapter = cameraInRange();
        AutoConnectPrefs.setAutoConnectEnabled(RuntimeEnvironment.getApplication(), "Insta360 X5", false);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.INSTA360_CAMERA, "Insta360 X5", ADDRESS));
        Insta360Client client = screen.devices.instaClients.get(ADDRESS);
        assertEquals(Insta360Client.ConnectionState.IDLE, client.getState());

        screen.devices.instaCards.get(ADDRESS).recordButton.performClick();
        advertise(adapter);
        await(client::isRecording);
    }

    @Test
    public void aDjiCameraThatDoesNotAnswerAndAnInsta360WithNoCardShowTheirErrorsOnTheirRows() throws Exception {
        BluetoothAdapter adapter = cameraInRange();
        StandInCamera camera = (StandInCamera) BleManagerCore.INSTANCE.getRadio();
        camera.setStorage(new StorageState(CardState.STOR_CS_NOCARD, 0L, 0L, CardLocation.STOR_CL_CAMERA_SD, 0L, ByteString.EMPTY));
        // The phone's radio gives up each link to the DJI camera, as when none answers.
        String dji = "60:60:1F:AA:BB:02";
        shadowOf(adapter.getRemoteDevice(dji)).setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, 133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED));
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.INSTA360_CAMERA, "Insta360 X5", ADDRESS),
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", dji));
        await(() -> ViewSearch.text(screen.devices.rows, RuntimeEnvironment.getApplication().getString(R.string.j2_camera_no_answer)) != null);

        // The Insta360 is ready, with no card: its record button's start is refused, and its card says why.
        CameraStatusView card = screen.devices.instaCards.get(ADDRESS);
        advertise(adapter);
        await(() -> "80%".equals(card.batteryText.getText().toString()));
        card.recordButton.performClick();
        await(() -> card.statusText.getText().toString().contains("SD card not present"));
    }

    private static final String GOPRO = "AA:BB:CC:DD:EE:03";

    private static BluetoothGattCharacteristic goproCharacteristic(UUID uuid, boolean notifies) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, notifies
                ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE,
                notifies ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) c.addDescriptor(new BluetoothGattDescriptor(GoProBle.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    @Test
    public void savedGoProConnectsAtStartAndItsCardDotRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.GOPRO_CAMERA, "GoPro Hero", GOPRO));
        GoproCardView card = screen.devices.goproCards.get(GOPRO);
        assertSame(card, screen.devices.rows.getChildAt(1));
        await(() -> !shadowOf(adapter.getRemoteDevice(GOPRO)).getBluetoothGatts().isEmpty());

        // The camera: its FEA6 service, the link, the discovered services and both armed notifications.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(GOPRO)).getBluetoothGatts().get(0);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(GoProBle.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic commandNotify = goproCharacteristic(GoProBle.CHAR_COMMAND_NOTIFY, true);
        BluetoothGattCharacteristic queryNotify = goproCharacteristic(GoProBle.CHAR_QUERY_NOTIFY, true);
        service.addCharacteristic(goproCharacteristic(GoProBle.CHAR_COMMAND_WRITE, false));
        service.addCharacteristic(commandNotify);
        service.addCharacteristic(goproCharacteristic(GoProBle.CHAR_QUERY_WRITE, false));
        service.addCharacteristic(queryNotify);
        shadowOf(gatt).addDiscoverableService(service);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        link.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        link.onDescriptorWrite(gatt, commandNotify.getDescriptor(GoProBle.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGatt.GATT_SUCCESS);
        link.onDescriptorWrite(gatt, queryNotify.getDescriptor(GoProBle.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGatt.GATT_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoProCamera.CameraState.HANDSHAKING, screen.devices.goPros.get(GOPRO).getState());

        // The subscription's answer: not recording, battery 76 %, 3600 s of room left.
        queryNotify.setValue(GoProPacketFramer.splitIntoPackets(new byte[]{0x53, 0x00, 10, 1, 0, 70, 1, 76,
                35, 4, 0, 0, 0x0E, 0x10})[0]);
        link.onCharacteristicChanged(gatt, queryNotify);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(ResourceIds2.goproStatusReady), card.statusView.getText().toString());
        assertEquals("76%", card.batteryView.getText().toString());

        card.statusDot.performClick();
        // Writes go one at a time, 15 ms apart: the toggle follows the subscription and the mode.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertArrayEquals(GoProPacketFramer.splitIntoPackets(GoProProtocol.buildRecordToggle(true))[0],
                shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(app.getString(ResourceIds2.goproStatusRecording), card.statusView.getText().toString());
        // A tap on the card opens its menu.
        card.performClick();
        assertNotNull(ViewSearch.text(dialogRoot(), app.getString(R.string.j2_rename)));
    }

    private static Intent adapterState(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void adapterOffClosesTheSavedCameraAndBackOnTheReconnectLoopDialsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.GOPRO_CAMERA, "GoPro Hero", GOPRO));
        GoProCamera camera = screen.devices.goPros.get(GOPRO);
        assertEquals(GoProCamera.CameraState.CONNECTING, camera.getState());

        app.sendBroadcast(adapterState(BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoProCamera.CameraState.CLOSED, camera.getState());

        // Back on: the loop's pass two seconds later dials the camera again.
        app.sendBroadcast(adapterState(BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertEquals(GoProCamera.CameraState.CLOSED, camera.getState());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(GoProCamera.CameraState.CONNECTING, camera.getState());
    }

    @Test
    public void reconnectLoopBacksOffPerDeviceAndForgetsOneLinkedAgain() {
        String djiAddress = "AA:BB:CC:DD:EE:07";
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DJI_CAMERA, "Osmo Action", djiAddress));
        DjiCameraClient dji = screen.devices.djiClients.get(djiAddress);
        dji.disconnect();
        // The bar's status button goes with the link (one frame's redraw).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        // The saved camera's link drops: the loop takes it up after one step.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(djiAddress)));
        java.util.List<Integer> attempts = new ArrayList<>();
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DevicesView.RECONNECT_STEP_MS));
            attempts.add(screen.devices.reconnectAttempts.get(djiAddress));
            dji.state = DjiCameraClient.State.CLOSED;    // each dial fails
        }
        // Dialled at once, after 5 s, then left 10 s (one pass skipped).
        assertEquals(java.util.Arrays.asList(1, 2, 2, 3), attempts);

        dji.state = DjiCameraClient.State.READY;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DevicesView.RECONNECT_STEP_MS));
        assertTrue(screen.devices.reconnectAttempts.isEmpty());
        assertFalse(screen.devices.mainHandler.hasCallbacks(screen.devices.reconnectRunnable));
    }

    @Test
    public void savedIphoneNotificationGoesFirstOnTheHomeNotifications() throws Exception {
        String phone = "AA:BB:CC:DD:EE:05";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(phone)).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.IPHONE, "Anna's iPhone", phone));
        AncsConnection ancs = screen.devices.iphone;
        await(() -> ancs.gatt != null);

        // The phone's ANCS service: the link; discovery and both subscriptions follow.
        BluetoothGatt gatt = ancs.gatt;
        BluetoothGattService service = new BluetoothGattService(AncsConnection.ancsServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic source = goproCharacteristic(AncsConnection.notificationSourceUuid, true);
        BluetoothGattCharacteristic data = goproCharacteristic(UUID.fromString("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"), true);
        service.addCharacteristic(source);
        service.addCharacteristic(data);
        service.addCharacteristic(goproCharacteristic(UUID.fromString("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9"), false));
        shadowOf(gatt).addDiscoverableService(service);
        ancs.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        assertTrue(ancs.ancsReady);

        // Past the backlog window a new message is announced; its texts come back on the data source.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4100));
        ancs.gattCallback.onCharacteristicChanged(gatt, source, new byte[]{0, 0, 4, 1, 0x2A, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        reply.write(new byte[]{0, 0x2A, 0, 0, 0}, 0, 5);
        String[] texts = {"com.apple.MobileSMS", "Anna", null, "Fuel stop in 10 km"};
        for (int id = 0; id < texts.length; id++) {
            if (texts[id] == null) continue;
            byte[] text = texts[id].getBytes(StandardCharsets.UTF_8);
            reply.write(new byte[]{(byte) id, (byte) text.length, 0}, 0, 3);
            reply.write(text, 0, text.length);
        }
        ancs.gattCallback.onCharacteristicChanged(gatt, data, reply.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
        com.renvaren.dmdplayground.home.views.NotificationItem first = screen.getNotificationItems().get(0);
        assertEquals("Anna", first.title);
        assertEquals("Fuel stop in 10 km", first.body);

        // Removed on the phone: it leaves the list.
        ancs.gattCallback.onCharacteristicChanged(gatt, source, new byte[]{2, 0, 4, 0, 0x2A, 0, 0, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getNotificationItems().isEmpty());
    }

    @Test
    public void maintenanceCardTurnsDueAsTheOdometerPassesTheOilInterval() {
        Application app = RuntimeEnvironment.getApplication();
        com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem oil = com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem.fromType(
                com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem.ItemType.OIL_CHANGE, true, 1_000, System.currentTimeMillis());
        new com.renvaren.dmdplayground.devices.maintenance.MaintenanceStore(app).addItem(oil);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.MAINTENANCE, "Maintenance", ""));
        com.renvaren.dmdplayground.devices.maintenance.MaintenanceCard card = screen.devices.maintenanceCard;
        assertTrue(card.isShown());
        int red = com.renvaren.dmdplayground.utils.ThemeManager.getRedColor();

        // The odometer set to 1,000 km past the service, then 6,500: the oil's 6,000 km are used up.
        screen.locationProvider.setOdometer(2_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(red == card.statusView.getCurrentTextColor());
        screen.locationProvider.setOdometer(7_500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(red, card.statusView.getCurrentTextColor());
        assertTrue(card.statusView.getText().toString().startsWith(
                com.renvaren.dmdplayground.devices.maintenance.MaintenanceText.itemTitle(app, oil)));
    }

    /** The latest dialog's view tree. */
    private static View dialogRoot() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void addButtonSavesAPairedRemoteWhichIsRenamedAndRemovedFromItsRow() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        android.bluetooth.BluetoothDevice remote = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(remote).setName("Handlebar remote");
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(remote));
        startOnDevicesTab();
        // Add, the kind, then the phone's paired remote.
        screen.devices.actionBar.listener.onLocateClicked();
        ViewSearch.text(dialogRoot(), screen.devices.typeLabel(DeviceStore.DeviceType.REMOTE_CONTROLLER)).performClick();
        ViewSearch.text(dialogRoot(), "Handlebar remote").performClick();
        assertEquals(DeviceStore.DeviceType.REMOTE_CONTROLLER, screen.devices.store.findByAddress("AA:BB:CC:DD:EE:02").type);

        // Its row's menu renames it, then removes it.
        ViewSearch.text(screen.devices.rows, "Handlebar remote").performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_rename)).performClick();
        ((android.widget.EditText) ViewSearch.first(dialogRoot(), v -> v instanceof android.widget.EditText)).setText("Left remote");
        ViewSearch.text(dialogRoot(), app.getString(ResourceIds2.resSave)).performClick();
        ViewSearch.text(screen.devices.rows, "Left remote").performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_remove)).performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_remove)).performClick();
        assertTrue(screen.devices.store.getDevices().isEmpty());
        assertEquals(0, screen.devices.rows.getChildCount());
    }

    @Test
    public void fuelCardSetsTheTankRangeAndMaintenanceCardAddsAnItem() {
        Application app = RuntimeEnvironment.getApplication();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.FUEL_SIMULATOR, "Fuel", "FUEL_SIMULATOR"),
                new DeviceStore.SavedDevice(DeviceStore.DeviceType.MAINTENANCE, "Maintenance", "MAINTENANCE"));
        // The card asks the range of a full tank; Mini Launcher hears it.
        screen.devices.fuelView.performClick();
        ((android.widget.EditText) ViewSearch.first(dialogRoot(), v -> v instanceof android.widget.EditText)).setText("300");
        ViewSearch.text(dialogRoot(), app.getString(ResourceIds2.resSave)).performClick();
        double km = UnitUtils.getInstance().isMetricDistance() ? 300 : 300 * 1.609344;   // in the rider's unit
        assertEquals(km, screen.devices.fuel.getRemainingKm(), 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MiniLauncherShare.ACTION_FUEL_RANGE.equals(i.getAction())
                && i.getDoubleExtra("capacityKm", 0) == km));

        // The maintenance card's menu adds the oil change, at the current odometer.
        screen.devices.maintenanceCard.performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_add_item, app.getString(com.renvaren.dmdplayground.devices.maintenance.MaintenanceText.labelRes(
                com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem.ItemType.OIL_CHANGE)))).performClick();
        assertTrue(screen.devices.maintenance.hasType(com.renvaren.dmdplayground.devices.maintenance.MaintenanceItem.ItemType.OIL_CHANGE));
    }

    /** Starts with the saved OBD dongle, which answers from the given engine once the client dials it. */
    private ObdClient startWithDongle(Elm327Adapter engine) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55"));
        ObdClient client = screen.devices.obdClient;
        await(() -> client.transport.socket != null);
        engine.serve(shadowOf(client.transport.socket).getOutputStreamSink(),
                shadowOf(client.transport.socket).getInputStreamFeeder());
        return client;
    }

    @Test
    public void savedObdDongleFeedsTheDashboardRow() throws Exception {
        Elm327Adapter engine = new Elm327Adapter();
        engine.rpm = 3000;
        ObdClient client = startWithDongle(engine);

        // The client polls the row the dashboard shows; the dashboard hears the readings.
        await(() -> screen.devices.obdDashboard.rpm > 0);
        assertEquals(3000, screen.devices.obdDashboard.rpm);
        // A tap on a slot opens the dongle's full panel.
        screen.devices.obdDashboard.tapListener.onSlotTapped(1);
        assertTrue(screen.dialogManager.isShowing());
        client.disconnect();
    }

    /** Starts with the dongle on the given engine and waits, past the alert manager's first 10 s, for the screen's alarm flash. */
    private ObdClient awaitAlarmFlashFrom(Elm327Adapter engine) throws InterruptedException {
        ObdClient client = startWithDongle(engine);
        Thread.sleep(10_100);
        awaitTicks(() -> screen.alarmFlash.animator != null);
        assertEquals(0xFFFF3B30, screen.alarmFlash.glow.color);
        return client;
    }

    @Test
    public void lowDongleVoltageWithTheEngineOffFlashesTheBatteryAlert() throws Exception {
        // Engine off and under 11.8 V for 30 s: the battery is low.
        Elm327Adapter engine = new Elm327Adapter();
        engine.rpm = 0;
        engine.voltage = 11.4;
        awaitAlarmFlashFrom(engine).disconnect();
        assertTrue(screen.devices.batteryMonitor.isActive(BatteryVoltageMonitor.Kind.LOW_BATTERY));
    }

    @Test
    public void coolantOverTheSetLimitFlashesTheCoolantAlert() throws Exception {
        // A charging battery raises nothing; the coolant over its 100 °C limit does.
        new com.renvaren.dmdplayground.alerts.ObdAlertSettings(RuntimeEnvironment.getApplication()).setCoolantLimitC(100);
        Elm327Adapter engine = new Elm327Adapter();
        engine.voltage = 14.0;
        engine.coolantC = 104;
        awaitAlarmFlashFrom(engine).disconnect();
        assertFalse(screen.devices.batteryMonitor.isActive(BatteryVoltageMonitor.Kind.NOT_CHARGING));
    }

    @Test
    public void bmwSyncBoxDashboardListensToTheBoxWhileShown() {
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.REMOTE_CONTROLLER,
                DevicesView.BMW_SYNC_BOX, "AA:BB:CC:DD:EE:04"));
        assertTrue(screen.devices.bmwDashboard.isShown());
        assertTrue(BmwSensorReceiver.SensorHub.hasActiveReceiver());

        screen.getBottomNav().selectTab(BottomNavView.Tab.MAP);
        assertFalse(BmwSensorReceiver.SensorHub.hasActiveReceiver());
    }

    /** The texts a card shows, depth first. */
    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void pairedTpmsSensorsTileShowsTheAdvertisedPressure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TpmsHub(app).rename("80EACA102233", "Rear");
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DMD_TPMS, "TPMS", "AA:BB:CC:DD:EE:05"));
        View tile = screen.devices.rows.getChildAt(1);
        assertTrue(textsOf(tile).contains("Rear"));

        // 2.72 bar from the sensor.
        byte[] adv = {0x02, 0x01, 0x06, 0x0E, (byte) 0xFF,
                0x00, 0x01, (byte) 0x80, (byte) 0xEA, (byte) 0xCA, 0x10, 0x22, 0x33,
                0x10, 0x01, 0x00, (byte) 0x85, 0x50};
        screen.devices.tpmsHub.scanner.callback.onScanResult(1, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:06"), ScanRecord.parseFromBytes(adv), -60, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textsOf(tile).contains(UnitUtils.getInstance().formatPressureScaled(2.72)));
    }

    @Test
    public void lowTpmsPressureFlashesTheScreenOnceTheStartIsPast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new TpmsHub(app).rename("80EACA102233", "Rear");
        TpmsWarnings warnings = new TpmsWarnings(app);
        warnings.setAlarmEnabled("80EACA102233", true);
        warnings.setThresholdBar("80EACA102233", 3.0);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DMD_TPMS, "TPMS", "AA:BB:CC:DD:EE:05"));
        // The alert manager holds every alarm back for its first 10 s.
        Thread.sleep(10_100);

        // 2.72 bar, under the 3.0 bar threshold.
        byte[] adv = {0x02, 0x01, 0x06, 0x0E, (byte) 0xFF,
                0x00, 0x01, (byte) 0x80, (byte) 0xEA, (byte) 0xCA, 0x10, 0x22, 0x33,
                0x10, 0x01, 0x00, (byte) 0x85, 0x50};
        screen.devices.tpmsHub.scanner.callback.onScanResult(1, new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:06"), ScanRecord.parseFromBytes(adv), -60, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.alarmFlash.animator);
        assertEquals(0xFFFF3B30, screen.alarmFlash.glow.color);
    }

    @Test
    public void savedPowerBoxIsDialledAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:00:11:22")).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED);
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DMD_POWERBOX, "PowerBox", "AA:BB:CC:00:11:22"));
        await(() -> screen.devices.powerBox.gatt != null);
        assertEquals("AA:BB:CC:00:11:22", screen.devices.powerBox.gatt.getDevice().getAddress());
    }

    @Test
    public void remoteRowPairsAKeyAndHidesAMenuAction() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.REMOTE_CONTROLLER, "Handlebar remote", "AA:BB:CC:DD:EE:02"));
        // Keys, the section-menu long press, then the remote's next key.
        ViewSearch.text(screen.devices.rows, "Handlebar remote").performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_remote_keys)).performClick();
        RemoteKeymap.KeyAction action = RemoteKeymap.KeyAction.LONG_PRESS_MENU;
        ViewSearch.first(dialogRoot(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(action.label + ":")).performClick();
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_F6));
        assertEquals(android.view.KeyEvent.KEYCODE_F6, new RemoteKeymap(app, "Handlebar remote").getKeyCode(action));

        // The remote menu's first action hidden.
        ViewSearch.text(screen.devices.rows, "Handlebar remote").performClick();
        ViewSearch.text(dialogRoot(), app.getString(R.string.j2_remote_menu_actions)).performClick();
        QuickActionStore actions = new QuickActionStore(app);
        String first = actions.getVisibleActions().get(0);
        ViewSearch.text(dialogRoot(), QuickActionStore.getDisplayLabel(first, app), android.widget.Switch.class).performClick();
        assertTrue(actions.isActionHidden(first));
    }

    @Test
    public void powerBoxRowSetsAProfilesOutputs() {
        Application app = RuntimeEnvironment.getApplication();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.DMD_POWERBOX, "PowerBox", "AA:BB:CC:00:11:22"));
        // The box's row, its profile 1, output 2 on.
        ViewSearch.text(screen.devices.rows, "PowerBox").performClick();
        String profile = app.getString(R.string.j2_powerbox_profile, 1);
        ViewSearch.text(dialogRoot(), profile).performClick();
        ViewSearch.text(dialogRoot(), screen.devices.powerBox.getSwitchName(2), android.widget.Switch.class).performClick();
        assertEquals(0b10, screen.devices.powerBox.getProfileMask(1));
    }

    @Test
    public void canCablePanelShowsTheTenereAbsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startOnDevicesTab(new DeviceStore.SavedDevice(DeviceStore.DeviceType.CAN_CABLE, "CAN cable", "AA:BB:CC:DD:EE:07"));
        View panel = screen.devices.rows.getChildAt(1);
        app.sendBroadcast(new Intent(TenereCommands.ACTION_CAN_RX).putExtra("type", "tenere")
                .putExtra("seen", true).putExtra("present", true).putExtra("abs", "off")
                .putExtra("mode", "remember").putExtra("remembered_off", true));
        await(() -> {
            shadowOf(screen.devices.canCable.thread.getLooper()).idle();
            return textsOf(panel).contains("ABS off");
        });
    }
}
