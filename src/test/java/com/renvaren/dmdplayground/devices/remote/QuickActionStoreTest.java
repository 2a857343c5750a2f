package com.renvaren.dmdplayground.devices.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvaren.dmdplayground.devices.DeviceStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote's quick-action menu store: the saved order, the hidden actions and the camera record keys. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedOrderGetsNewActionsBackAfterTheirPredecessor() {
        List<String> order = QuickActionStore.parseActionOrder("[\"media_next\",\"toggle_tilt_map\",\"toggle_follow\"]");
        // media_play_pause follows media_next, as in the canonical order; the dropped tilt action stays out.
        assertEquals(order.indexOf("media_next") + 1, order.indexOf("media_play_pause"));
        assertFalse(order.contains("toggle_tilt_map"));
        assertEquals(QuickActionStore.quickActionKeys.length, order.size());
        assertEquals(List.of(QuickActionStore.quickActionKeys), QuickActionStore.parseActionOrder("not json"));
    }

    @Test
    public void defaultsHideTheirActionsAndCameraKeysNameTheSavedCamera() {
        QuickActionStore store = new QuickActionStore(app);
        assertTrue(store.isActionHidden("toggle_hillshading"));
        assertFalse(store.getShownActions().contains("toggle_hillshading"));
        store.setActionHidden("toggle_hillshading", false);
        assertTrue(new QuickActionStore(app).getShownActions().contains("toggle_hillshading"));

        new DeviceStore(app).addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.GOPRO_CAMERA, "Helmet cam", "AA:BB:CC:DD:EE:03"));
        String key = QuickActionStore.toCameraRecordKey("AA:BB:CC:DD:EE:03");
        assertEquals("Record \u00b7 Helmet cam", QuickActionStore.getDisplayLabel(key, app));
        assertEquals("Record \u00b7 (forgotten camera)",
                QuickActionStore.getDisplayLabel(QuickActionStore.toCameraRecordKey("11:22:33:44:55:66"), app));
    }
}
