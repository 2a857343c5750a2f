package com.renvaren.dmdplayground.devices.camera.insta360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.melsatra.inskmp.insble.BleManagerCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.camera.StandInCamera;

/** The Insta360 client finds the camera by its advertisement, connects through the SDK and takes a photo. */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox (an instrumented package of its own), so the SDK this job starts stays out of the SDK's own tests.
@Config(instrumentedPackages = "standin.camera")
public class Insta360ClientTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private Insta360Client client;

    @After
    public void tearDown() {
        if (client != null) client.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        BleManagerCore.INSTANCE.setRadio(null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static byte[] advertisedName(String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(text, 0, record, 2, text.length);
        return record;
    }

    @Test
    public void connectsToTheAdvertisingCameraAndTakesAPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        StandInCamera camera = new StandInCamera();
        BleManagerCore.INSTANCE.setRadio(camera);

        client = new Insta360Client(app);
        client.setListener(new Insta360Client.CameraListener() {
            @Override public void onStateChanged(Insta360Client.ConnectionState state) { heard.add(state.name()); }
            @Override public void onRecordingChanged(boolean recording) {}
            @Override public void onModeChanged(CaptureMode mode) {}
            @Override public void onBatteryChanged(int percent) {}
            @Override public void onChargingChanged(boolean charging) {}
            @Override public void onStorageChanged(long freeSpaceBytes, long totalBytes) {}
            @Override public void onFilesSaved(String[] files) { heard.add("saved " + String.join(",", files)); }
            @Override public void onCameraNameChanged(String name) { heard.add("name " + name); }
            @Override public void onError(String message) { heard.add("error " + message); }
            @Override public void onDataChanged() {}
        });
        client.setCaptureMode(CaptureMode.CAPTURE_NORMAL);
        client.connect(ADDRESS.toLowerCase());

        await(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        ScanResult advert = new ScanResult(adapter.getRemoteDevice(ADDRESS),
                ScanRecord.parseFromBytes(advertisedName("Insta360 X5 Q9")), -60, 0L);
        scans.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        await(client::isReady);

        assertEquals(80, client.getBatteryLevel());
        assertEquals(48_000_000_000L, client.getFreeSpace());
        assertTrue(client.getCaptureModes().contains(CaptureMode.CAPTURE_NORMAL));

        client.toggleRecording();
        await(() -> heard.stream().anyMatch(h -> h.startsWith("saved")));

        // The name is heard from the status snapshot and again when READY hands the listener everything.
        assertEquals(List.of("CONNECTING", "name Insta360 X5", "READY", "name Insta360 X5",
                "saved /DCIM/Camera01/IMG_1.insp"), heard);
    }
}
