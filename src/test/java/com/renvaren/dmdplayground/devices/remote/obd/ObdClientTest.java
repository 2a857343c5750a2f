package com.renvaren.dmdplayground.devices.remote.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.renvaren.dmdplayground.devices.remote.obd.protocol.PidTable;
import com.renvaren.dmdplayground.devices.remote.obd.transport.ConnectionStateListener.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.elm327.Elm327Adapter;

/** The OBD client dials the dongle, initialises it, scans the supported PIDs and polls live values. */
@RunWith(RobolectricTestRunner.class)
public class ObdClientTest {

    @Test
    public void connectScansAndPollsTheEngine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Elm327Adapter engine = new Elm327Adapter();
        engine.rpm = 3000;
        engine.coolantC = 92;

        ObdClient client = new ObdClient(context);
        List<ConnectionState> states = new ArrayList<>();
        client.addListener((state, detail) -> states.add(state));
        client.connect("00:11:22:33:44:55");
        for (int i = 0; i < 500 && client.transport.socket == null; i++) Thread.sleep(10);
        engine.serve(shadowOf(client.transport.socket).getOutputStreamSink(),
                shadowOf(client.transport.socket).getInputStreamFeeder());

        // the capability scan finds what the engine answers; the dashboard then picks what to poll
        for (int i = 0; i < 1500 && !client.capabilityCache.hasName("rpm"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(client.capabilityCache.hasName("coolant_temp"));
        client.updatePollList(List.of(PidTable.findDefinitionByName("rpm")));
        ObdReading rpm = null;
        for (int i = 0; i < 1500 && (rpm == null || !rpm.isValid()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            rpm = client.capabilityCache.getReading("rpm");
            Thread.sleep(10);
        }
        assertTrue(states.contains(ConnectionState.READY));
        assertEquals(3000f, rpm.value, 1f);
        client.disconnect();
        assertEquals(ConnectionState.DISCONNECTED, client.getState());
    }
}
