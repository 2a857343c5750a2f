package com.renvaren.dmdplayground.devices.tpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.renvaren.dmdplayground.alerts.AlertManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A sensor's advertisement reaches the hub through the scanner's callback, the rider pairs
 * it under a name, the manager finds the pressure under the rider's threshold, tells its listeners and the alert manager
 * flashes the screens red. The alerts package runs on Robolectric's clock, so the startup grace can
 * be passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmdplayground.alerts")
public class TpmsHubTest {

    private static final String SENSOR = "80EACA102233";

    @Test
    public void lowPressureAdvertRaisesTheAlarm() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TpmsHub hub = new TpmsHub(ctx);
        TpmsManager manager = new TpmsManager(ctx, hub);
        hub.setManager(manager);
        AlertManager alerts = new AlertManager(ctx);
        List<Integer> flashes = new ArrayList<>();
        alerts.setStatusTarget((color, ms) -> flashes.add(color));
        manager.setAlertController(alerts);
        List<Integer> events = new ArrayList<>();
        manager.addListener(new TpmsManager.SensorListener() {
            @Override public void onChanged() { }
            @Override public void onSensorEvent(String id, String name, int type, double bar) {
                events.add(type);
                assertEquals("Rear", name);
            }
        });
        manager.start();
        manager.getAlertNotifier().setAlarmEnabled(SENSOR, true);
        manager.getAlertNotifier().setThresholdBar(SENSOR, 2.9);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));

        // 2.72 bar from the sensor, under the 2.9 bar threshold.
        byte[] adv = {0x02, 0x01, 0x06, 0x0E, (byte) 0xFF,
                0x00, 0x01, (byte) 0x80, (byte) 0xEA, (byte) 0xCA, 0x10, 0x22, 0x33,
                0x10, 0x01, 0x00, (byte) 0x85, 0x50};
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"),
                (ScanRecord) parse.invoke(null, (Object) adv), -60, 0L);
        hub.scanner.callback.onScanResult(1, result);
        // Seen but not paired: listed for pairing, no reading for the manager yet.
        assertEquals(SENSOR, hub.getUnpairedSensors().get(0).sensorId);
        assertTrue(events.isEmpty());

        // Pairing under a name hands its last values on.
        hub.rename(SENSOR, "Rear");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.isLowPressure(SENSOR));
        assertEquals(2.72, hub.getStore().get(SENSOR).pressure, 1e-9);
        assertEquals(List.of(1), events);
        assertEquals(List.of(0xFFFF3B30), flashes);
    }
}
