package com.renvaren.dmdplayground.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The saved device list, kept per profile, re-read at start and re-paired to this unit's dongle. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedDevicesComeBackAfterARestart() {
        DeviceStore store = new DeviceStore(context);
        store.addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55"));
        store.addDevice(new DeviceStore.SavedDevice(DeviceStore.DeviceType.GOPRO_CAMERA, "GoPro 1234", "AA:BB:CC:DD:EE:FF"));

        DeviceStore again = new DeviceStore(context);
        assertEquals(2, again.getDevices().size());
        assertEquals("GoPro 1234", again.findByType(DeviceStore.DeviceType.GOPRO_CAMERA).name);
        again.removeByAddress("00:11:22:33:44:55");
        assertNull(new DeviceStore(context).findByType(DeviceStore.DeviceType.OBD2));
    }

    @Test
    public void obdDongleIsDialledAtThisUnitsBondedTwin() {
        List<DeviceStore.BondedDevice> bonded = Arrays.asList(
                new DeviceStore.BondedDevice("AA:00:00:00:00:01", "OBDII"),
                new DeviceStore.BondedDevice("AA:00:00:00:00:02", "Headset"));
        assertEquals("AA:00:00:00:00:01", DeviceStore.resolvePairedAddress(
                DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55", bonded));
        assertEquals("still bonded: kept", "aa:00:00:00:00:02", DeviceStore.resolvePairedAddress(
                DeviceStore.DeviceType.OBD2, "OBDII", "aa:00:00:00:00:02", bonded));
        assertEquals("only OBD re-resolves", "00:11:22:33:44:55", DeviceStore.resolvePairedAddress(
                DeviceStore.DeviceType.GOPRO_CAMERA, "OBDII", "00:11:22:33:44:55", bonded));
        List<DeviceStore.BondedDevice> twins = Arrays.asList(bonded.get(0),
                new DeviceStore.BondedDevice("AA:00:00:00:00:03", "OBDII"));
        assertEquals("ambiguous name keeps the saved one", "00:11:22:33:44:55", DeviceStore.resolvePairedAddress(
                DeviceStore.DeviceType.OBD2, "OBDII", "00:11:22:33:44:55", twins));
    }

    @Test
    public void malformedEntriesAreSkippedAndFlagged() {
        String key = new DeviceStore(context).storageKey();           // the active profile's list
        context.getSharedPreferences("DeviceStore", Context.MODE_PRIVATE).edit()
                .putString(key, "[{\"type\":\"TOASTER\",\"name\":\"x\",\"address\":\"1\"},"
                        + "{\"type\":\"DMD_TPMS\",\"name\":\"TPMS\",\"address\":\"2\"}]").commit();
        DeviceStore store = new DeviceStore(context);
        assertTrue(store.hasParseErrors());
        assertEquals(1, store.getDevices().size());
    }
}
