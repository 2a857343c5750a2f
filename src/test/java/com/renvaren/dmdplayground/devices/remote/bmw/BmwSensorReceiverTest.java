package com.renvaren.dmdplayground.devices.remote.bmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The BMW sensor box's readings, broadcast by the Wired Devices app, reaching the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class BmwSensorReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BmwSensorReceiver receiver = new BmwSensorReceiver();

    @After
    public void stop() {
        receiver.stop(app);
    }

    private void deliver(List<?> until, int count) throws InterruptedException {
        for (int i = 0; i < 300 && until.size() < count; i++) {
            shadowOf(BmwSensorReceiver.SensorHub.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void sensorBroadcastUpdatesOnlyTheFieldsItCarries() throws Exception {
        List<BmwSensorReceiver.SensorData> got = new ArrayList<>();
        receiver.setListener(got::add);
        receiver.start(app);

        app.sendBroadcast(new Intent("com.renvaren.wireddevices.sensor")
                .putExtra("rpm", 4200).putExtra("gear", 3).putExtra("tpms_front", 2.4f));
        deliver(got, 1);
        BmwSensorReceiver.SensorData d = got.get(0);
        assertEquals(4200, d.rpm);
        assertEquals(3, d.gear);
        assertEquals(2.4f, d.tpmsFront, 0f);
        assertEquals("rear stays 'no data'", -1f, d.tpmsRear, 0f);

        Thread.sleep(60);                                       // past the 20 Hz limit
        app.sendBroadcast(new Intent("com.renvaren.wireddevices.sensor").putExtra("engine_temp", 95));
        deliver(got, 2);
        assertEquals(95, receiver.getCurrentData().engineTemp);
        assertEquals("earlier fields kept", 4200, receiver.getCurrentData().rpm);
        assertTrue(got.size() >= 2);

        // a paused dashboard hears nothing more
        receiver.setPaused(true);
        int before = got.size();
        Thread.sleep(60);
        app.sendBroadcast(new Intent("com.renvaren.wireddevices.sensor").putExtra("rpm", 1000));
        deliver(got, before + 1);
        assertEquals(before, got.size());
        assertEquals(1000, receiver.getCurrentData().rpm);
    }
}
