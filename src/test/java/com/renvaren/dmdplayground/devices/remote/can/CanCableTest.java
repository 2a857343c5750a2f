package com.renvaren.dmdplayground.devices.remote.can;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The CAN cable's Ténéré ABS status arriving from the Wired Devices app, and the commands sent back. */
@RunWith(RobolectricTestRunner.class)
public class CanCableTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle(CanCableReceiver rx, boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(rx.thread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tenereStatusBroadcastReachesTheListenerAndCommandsGoBack() throws Exception {
        CanCableReceiver rx = new CanCableReceiver();
        List<TenereCommands.TenereStatus> seen = new ArrayList<>();
        boolean[] done = {false};
        rx.addListener(new CanCableReceiver.CanListener() {
            @Override public void onReading(int pid, double value) { }
            @Override public void onPresence(boolean present, boolean connected) { }
            @Override public void onStatus(TenereCommands.TenereStatus s) { seen.add(s); done[0] = true; }
        });
        rx.start(app);
        Intent asked = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TenereCommands.ACTION_TENERE_CMD, asked.getAction());
        assertEquals("status", asked.getStringExtra("cmd"));
        assertEquals("com.renvaren.wireddevices", asked.getPackage());

        app.sendBroadcast(new Intent(TenereCommands.ACTION_CAN_RX).putExtra("type", "tenere")
                .putExtra("seen", true).putExtra("present", true).putExtra("abs", "off")
                .putExtra("mode", "remember").putExtra("remembered_off", true));
        settle(rx, done);
        TenereCommands.TenereStatus s = seen.get(0);
        assertTrue(s.isOff());
        assertEquals("ABS off", TenereCommands.stateText(app, s));
        assertEquals("Next start: ABS off", TenereCommands.rememberLabel(app, s, s.mode));

        TenereCommands.sendAbs(app, true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("abs_on", sent.get(sent.size() - 1).getStringExtra("cmd"));
        rx.stop(app);
    }

    @Test
    public void statusTextsFollowPresenceAndResult() {
        Intent absent = new Intent().putExtra("seen", true).putExtra("present", false).putExtra("abs", "on");
        TenereCommands.TenereStatus gone = new TenereCommands.TenereStatus(absent);
        assertFalse(gone.present);
        assertEquals("No bike on the CAN cable", TenereCommands.stateText(app, gone));
        assertEquals("", TenereCommands.statusText(app, gone));

        Intent busy = new Intent().putExtra("seen", true).putExtra("present", true).putExtra("abs", "off")
                .putExtra("busy", true).putExtra("result", "weird").putExtra("result_ms", 1000L);
        TenereCommands.TenereStatus b = new TenereCommands.TenereStatus(busy);
        assertFalse("a running sequence is not 'off'", b.isOff());
        assertEquals("", TenereCommands.statusText(app, b));
        assertEquals("Next start: ABS off (forced)", TenereCommands.rememberLabel(app, b, "always_off"));
        assertFalse("never seen is never present", new TenereCommands.TenereStatus(new Intent().putExtra("present", true)).present);
    }
}
