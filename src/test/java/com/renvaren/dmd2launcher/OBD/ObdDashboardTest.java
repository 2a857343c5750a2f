package com.renvaren.dmd2launcher.OBD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Main;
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

/** Main's menu "obd": the dashboard reads a paired ELM327 adapter over Bluetooth SPP (the stand-in
 *  engine answers at the socket) or WunderLinq's broadcasts, and lists and ignores trouble codes. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renvaren.dmd2launcher.Main", shadows = ObdDashboardTest.PairedAdapter.class)
public class ObdDashboardTest {

    private static final int OBD = 3;
    private static final String MAC = "00:1D:A5:68:98:8B";
    public static Elm327Adapter engine;

    /** The paired adapter: its SPP socket is served by the ELM327 stand-in. */
    @Implements(BluetoothDevice.class)
    public static class PairedAdapter extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected ParcelUuid[] getUuids() {
            return new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")};
        }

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
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.get()) return true;
            try { Thread.sleep(30); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return done.get();
    }

    private static void tapMenu(Main main, int position) {
        RecyclerView menu = main.findViewById(R.id.ScrollRecycler);
        settle(() -> menu.getAdapter() != null);
        menu.scrollToPosition(position);
        assertTrue(settle(() -> menu.findViewHolderForAdapterPosition(position) != null));
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void profile(String key, Object value) {
        Context app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(app.getPackageName() + "_" + Main.PREFERENCES_PROFILE_NAME + "_preferences", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    private static void pairAdapter() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        profile("bluetooth_list_preference", MAC);
    }

    private static TextView rpm(Main main) {
        return main.findViewById(R.id.views_container).findViewById(R.id.indicatorRPM_value);
    }

    @Test
    public void dashboardShowsTheEngineOverBluetoothSpp() {
        engine = new Elm327Adapter();
        engine.rpm = 3456;
        pairAdapter();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, OBD);
            // The dashboard shows the RPM to hundreds, as the connector rounds it.
            assertTrue(settle(() -> rpm(main) != null && "3400".contentEquals(rpm(main).getText())));
        }
    }

    @Test
    public void dashboardShowsWunderLinqBroadcastsOnceItsSwitchIsOnInTheSettings() {
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, OBD);
            assertTrue(settle(() -> rpm(main) != null && rpm(main).isShown()));
            main.findViewById(R.id.views_container).findViewById(R.id.main_settings_icon).performClick();
            assertTrue(settle(() -> settings(main) != null && settings(main).findPreference("use_wonderlinq") != null));
            settings(main).findPreference("use_wonderlinq").performClick();
            main.findViewById(R.id.button_container).performClick();
            assertTrue(settle(() -> settings(main) == null));
            Intent data = new Intent("com.blackboxembedded.wunderlinq.ACTION_PERFORMANCE_DATA_AVAILABLE").putExtra("rpm", 5100);
            assertTrue(settle(() -> {
                RuntimeEnvironment.getApplication().sendBroadcast(data);
                return "5100".contentEquals(rpm(main).getText());
            }));
        }
    }

    @Test
    public void fuelRateInLitresPer100MilesReadsAsUsMpg() {
        assertEquals(37.85, com.renvaren.dmd2launcher.OBD.Sensors.SensorFuelRate.convertLPer100MiToMPG(10), 0.01);
    }

    @Test
    public void troubleCodeIsListedAndIgnored() {
        engine = new Elm327Adapter();
        engine.troubleCodes.add("P0301");
        pairAdapter();
        try (ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup()) {
            Main main = controller.get();
            tapMenu(main, OBD);
            assertTrue("error icon lit", settle(() -> rpm(main) != null
                    && Integer.valueOf(R.drawable.obd_dtc_error_on).equals(main.findViewById(R.id.views_container).findViewById(R.id.obd_errors_icon).getTag())));
            View icon = main.findViewById(R.id.views_container).findViewById(R.id.obd_errors_icon);
            icon.performClick();
            assertTrue("codes dialog", settle(() -> codes(main) != null && codes(main).getAdapter().getCount() == 1));
            ListView list = codes(main);
            assertEquals("P0301 : Cylinder 1 misfire", list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
            MaterialSwitch ignore = main.getWindow().getDecorView().findViewById(R.id.ignore_error_switch);
            // The rider switches the code to ignored: the dashboard's error light goes out.
            ignore.setPressed(true);
            ignore.setChecked(true);
            assertTrue("error icon out", settle(() -> Integer.valueOf(R.drawable.obd_dtc_error_none).equals(icon.getTag())));
            // Taken off the ignore list, the code lights the icon again.
            ignore.setChecked(false);
            assertTrue("error icon lit again", settle(() -> Integer.valueOf(R.drawable.obd_dtc_error_on).equals(icon.getTag())));
        }
    }

    private static androidx.preference.PreferenceFragmentCompat settings(Main main) {
        return (androidx.preference.PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("OBD_Settings_Fragment");
    }

    /** The codes list of the open trouble-codes dialog (the nearest list above its ignore switch). */
    private static ListView codes(Main main) {
        View v = main.getWindow().getDecorView().findViewById(R.id.ignore_error_switch);
        while (v != null) {
            if (v.findViewById(R.id.appsGrid) instanceof ListView) return v.findViewById(R.id.appsGrid);
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return null;
    }
}
