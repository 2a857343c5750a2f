package com.renvaren.dmd2launcher.NEW;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renvaren.dmd2launcher.NEW.OBD.ObdService;
import com.renvaren.dmd2launcher.R;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.elm327.Elm327Adapter;

/** NEW.Main's home RPM bar reads the paired ELM327 adapter (the stand-in engine answers at the
 *  socket) through NEW's own ObdService, which the start binds when OBD auto-connect is kept on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main", shadows = RpmBarJobsTest.PairedAdapter.class)
public class RpmBarJobsTest {

    private static final String MAC = "00:1D:A5:68:98:8B";
    static Elm327Adapter engine;

    /** The paired adapter: its SPP socket is served by the ELM327 stand-in. */
    @Implements(BluetoothDevice.class)
    public static class PairedAdapter extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket link = Shadow.extract(socket);
            engine.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            return socket;
        }
    }

    private static boolean settle(Supplier<Boolean> done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    @Test
    public void rpmBarShowsThePairedEnginesRpm() {
        engine = new Elm327Adapter();
        engine.rpm = 5200;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The adapter is paired and OBD auto-connect is kept on: the start binds NEW's service.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_list_preference", MAC).putBoolean("obd_autoconnect", true).commit();
        // The system creates the service and hands its binder to the bind.
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObdService.class), service.onBind(new Intent()));
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            Supplier<TextView> rpm = () -> main.findViewById(R.id.bottom).findViewById(R.id.rpmVal);
            assertTrue(settle(() -> rpm.get() != null && "5200".contentEquals(rpm.get().getText())));
            service.StopService();
        }
    }

    @Test
    public void firstStartRecordsTheEnginesLowestVoltage() {
        engine = new Elm327Adapter();
        engine.voltage = 13.0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_list_preference", MAC).putBoolean("obd_autoconnect", true).commit();
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObdService.class), service.onBind(new Intent()));
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            // No records stored yet, so the first reading is the lowest so far.
            assertTrue(settle(() -> service.getMinVoltage() == 13.0));
            service.StopService();
        }
    }
}
