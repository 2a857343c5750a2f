package com.renvaren.dmdplayground.devices.powerbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client connects to a bonded PowerBox over its UART service, reads the box's state
 * lines, and when the C2 input goes on it loads profile 1, switching the box's outputs one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerBoxClientTest {

    private static final String BOX = "AA:BB:CC:00:11:22";

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void c2EdgeLoadsProfileOneOnTheBox() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(BOX)).setBondState(BluetoothDevice.BOND_BONDED);

        PowerBoxClient client = new PowerBoxClient(app);
        client.setC2Function(true, 1);
        client.setProfileSwitch(1, 3, true);
        client.setProfileIdle(1, false);
        List<Integer> profiles = new ArrayList<>();
        client.addListener(new PowerBoxListener() {
            @Override public void onEnabledChanged(boolean connected) { }
            @Override public void onSwitchStateChanged(int n, boolean on) { }
            @Override public void onSecondaryChanged(int n, boolean on) { }
            @Override public void onMasterChanged(boolean idle) { }
            @Override public void onProfileChanged(int profile) { profiles.add(profile); }
            @Override public void onSwitchLabelChanged(int n, String label) { }
            @Override public void onReset() { }
        });

        client.connect(BOX);
        await(() -> client.gatt != null);
        BluetoothGattService uart = new BluetoothGattService(PowerBoxClient.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(PowerBoxClient.RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(PowerBoxClient.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(PowerBoxClient.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        tx.addDescriptor(cccd);
        uart.addCharacteristic(rx);
        uart.addCharacteristic(tx);
        BluetoothGatt gatt = client.gatt;
        shadowOf(gatt).addDiscoverableService(uart);

        // The stack reports the link, the services and the armed notifications.
        client.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        client.gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        client.gattCallback.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS);
        assertTrue(client.isConnected());

        for (String line : new String[]{"SWS:0,0,0,0,0,0", "IDL:1", "CTS:0,0", "CTS:0,1"}) {
            client.gattCallback.onCharacteristicChanged(gatt, tx, line.getBytes(StandardCharsets.UTF_8));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The listener first gets the current state (USR), then the loaded profile.
        assertEquals(List.of(0, 1), profiles);
        assertEquals(1, client.getActiveProfile());

        // Switch n goes at (n - 1) * 200 ms: switch 3 on at 400 ms, the idle state last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals("31", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("80", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }
}
