package com.renvaren.dmdplayground.hub.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.hub.lora.LoraRiderMerger;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupAlertEngineTest {

    private static final GroupAlertEngine.Settings2 ALERTS =
            new GroupAlertEngine.Settings2(true, 1000, true, 120_000L);

    private static GroupMember rider(double lat, long fixMs) {
        GroupMember m = new GroupMember();
        m.setUserId("u2");
        m.setSharingLocation(true);
        m.setLatitude(lat);
        m.setLongitude(10.0);
        m.setPositionTimeMs(fixMs);
        return m;
    }

    private static List<GroupMember> one(GroupMember m) { return Collections.singletonList(m); }

    /** A LoRa relay packet becomes a group rider that the alert rules then watch. */
    @Test
    public void loraRiderJoinsGroupAndTriggersTooFarOnce() throws Exception {
        long now = System.currentTimeMillis();
        JSONArray relay = new JSONArray().put(new JSONObject()
                .put("user_id_hash", 0xAB).put("status", 0x01 | 0x02)
                .put("lat", 45.0).put("lon", 10.0).put("speed", 36).put("position_age_s", 5));
        List<GroupMember> merged = new LoraRiderMerger().mergeLoraData(null, relay, 0x12);
        assertEquals(1, merged.size());
        GroupMember lora = merged.get(0);
        assertEquals("lora#00AB", lora.getUserId());
        assertEquals(0xAB, LoraRiderMerger.riderHash(lora));

        GroupAlertEngine engine = new GroupAlertEngine();
        assertTrue(engine.update(now, 45.0, 10.0, 0.0, merged, "me", null, ALERTS).isEmpty());
        // ~2.2 km south of the rider, heading north: the rider is ahead and too far.
        List<GroupMember> gone = Collections.singletonList(lora);
        List<GroupAlertEngine.Alert> out = engine.update(now, 44.98, 10.0, 0.0, gone, "me", null, ALERTS);
        assertEquals(1, out.size());
        assertEquals(GroupAlertEngine.AlertType.TOO_FAR, out.get(0).type);
        assertEquals(GroupAlertEngine.Bearing.AHEAD, out.get(0).bearing);
        assertTrue(engine.update(now, 44.98, 10.0, 0.0, gone, "me", null, ALERTS).isEmpty());
    }

    @Test
    public void relayFromSelfOrNotSharingIsNotAdded() throws Exception {
        JSONArray relay = new JSONArray()
                .put(new JSONObject().put("user_id_hash", 0x12).put("status", 1).put("lat", 1).put("lon", 1).put("speed", 0))
                .put(new JSONObject().put("user_id_hash", 0x34).put("status", 0).put("lat", 1).put("lon", 1).put("speed", 0));
        LoraRiderMerger merger = new LoraRiderMerger();
        assertTrue(merger.mergeLoraData(null, relay, 0x12).isEmpty());
        assertEquals(1, merger.stats.skippedSelf);
        assertEquals(1, merger.stats.skippedNoMatch);
    }

    @Test
    public void tooFarRearmsOnlyInsideEightyPercentOfRadius() {
        long now = 1_000_000_000L;
        GroupAlertEngine engine = new GroupAlertEngine();
        GroupMember m = rider(45.0, now - 1000);
        engine.update(now, 45.0, 10.0, null, one(m), "me", null, ALERTS);       // within: armed
        assertEquals(1, engine.update(now, 45.011, 10.0, null, one(m), "me", null, ALERTS).size()); // ~1.2 km
        engine.update(now, 45.008, 10.0, null, one(m), "me", null, ALERTS);     // ~0.9 km: still sent
        assertTrue(engine.update(now, 45.011, 10.0, null, one(m), "me", null, ALERTS).isEmpty());
        engine.update(now, 45.006, 10.0, null, one(m), "me", null, ALERTS);     // ~0.67 km: re-armed
        assertEquals(1, engine.update(now, 45.011, 10.0, null, one(m), "me", null, ALERTS).size());
    }

    @Test
    public void offlineNeedsALiveSightingAndBackOnlineFollows() {
        long now = 1_000_000_000L;
        GroupAlertEngine engine = new GroupAlertEngine();
        GroupMember silent = rider(45.0, now - 200_000L);
        assertTrue(engine.update(now, null, null, null, one(silent), "me", null, ALERTS).isEmpty());

        GroupMember live = rider(45.0, now - 1000L);
        engine.update(now, null, null, null, one(live), "me", null, ALERTS);
        List<GroupAlertEngine.Alert> off = engine.update(now, null, null, null, one(silent), "me", null, ALERTS);
        assertEquals(GroupAlertEngine.AlertType.OFFLINE, off.get(0).type);
        assertTrue(engine.update(now, null, null, null, one(silent), "me", null, ALERTS).isEmpty());
        List<GroupAlertEngine.Alert> back = engine.update(now, null, null, null, one(live), "me", null, ALERTS);
        assertEquals(GroupAlertEngine.AlertType.BACK_ONLINE, back.get(0).type);

        // Excluded riders drop out of the state: no OFFLINE for them later.
        engine.update(now, null, null, null, one(live), "me", Collections.singleton("u2"), ALERTS);
        assertFalse(engine.wasOnline.contains("u2"));
    }

    @Test
    public void movementCountsBySpeedOrDistanceFromAnchor() {
        GroupMovementDetector detector = new GroupMovementDetector();
        GroupMember m = rider(45.0, 1);
        m.setSpeed("3 km/h");
        assertFalse(detector.update(one(m), "me"));                 // first sighting
        m.setLatitude(45.0001);                                     // ~11 m at 3 km/h: jitter
        assertFalse(detector.update(one(m), "me"));
        m.setSpeed("42.5 kph");
        m.setLatitude(45.0002);
        assertTrue(detector.update(one(m), "me"));
        m.setSpeed("0");
        m.setLatitude(45.0006);                                     // ~44 m from the anchor
        assertTrue(detector.update(one(m), "me"));
    }
}
